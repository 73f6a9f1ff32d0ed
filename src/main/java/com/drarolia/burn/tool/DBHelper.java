/*
 * Keeps the app's local SQLite data in seven tables, all created at once in onCreate. Writers
 * build ContentValues keyed by column name, and most of them overwrite by primary key. Readers
 * either walk a Cursor directly or go through querySQL, which turns each row into a column-to-text
 * map. fill then copies that map into an entity through ReflactHelper, so a value only lands when
 * an entity field has exactly the column's name. Every method opens its handle on demand through
 * SQLiteOpenHelper's getReadableDatabase or getWritableDatabase.
 */
package com.drarolia.burn.tool;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.AddressBook;
import com.drarolia.burn.entity.Clock;
import com.drarolia.burn.entity.WalletMessage;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 本地数据库：闹钟、地址簿、钱包账户、转账记录、重发记录、钱包消息、运动轨迹
 * </pre>
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "burn.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which is empty, so a schema change also
     * needs migration code there.
     */
    private static final int DB_VERSION = 1;

    /** 运动闹钟，列名同 Clock 的字段 */
    public static final String TABLE_CLOCK = "clock";
    /** 地址簿，列名同 AddressBook 的字段 */
    public static final String TABLE_ADDRESSBOOK = "addressbook";
    /** 代币转账记录缓存，每个地址+代币一行 */
    public static final String TABLE_TRANSFERLOG = "transferlog";
    /** 已重发的转账，age 为 yyyyMMdd */
    public static final String TABLE_RESENDTRANSFER = "resendtransfer";
    /** 钱包账户，列名同 WalletAccounts 的字段 */
    public static final String TABLE_WALLETACCOUNTS = "walletaccounts";
    /** 钱包消息，列名同 WalletMessage 的字段，另加所属地址 address */
    public static final String TABLE_NEWS = "news";
    /** 运动轨迹点，每行一个 JSON 数组 */
    public static final String TABLE_MAPDATA = "mapdata";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All columns are text except the timestamps; querySQL reads every value back as a string
        // and ReflactHelper converts it to the field's type.
        db.execSQL("create table " + TABLE_CLOCK + "(id text primary key, time text, cycles text,"
                + " temperature text, skycon text, pm text, status text, createTime integer, updateTime integer)");
        db.execSQL("create table " + TABLE_ADDRESSBOOK + "(address text primary key, name text, mobile text,"
                + " email text, remark text)");
        // The composite key keeps one row per address and token pair, which is what lets the
        // replace in saveTransferLogSql overwrite instead of adding rows.
        db.execSQL("create table " + TABLE_TRANSFERLOG + "(address text, tokenaddress text, jsonlog text,"
                + " primary key(address, tokenaddress))");
        db.execSQL("create table " + TABLE_RESENDTRANSFER + "(tx_hash text primary key, age text)");
        db.execSQL("create table " + TABLE_WALLETACCOUNTS + "(address text primary key, walletname text,"
                + " mnemonic text, pwdnote text, balancejson text)");
        // read defaults to 0, so a row inserted without it counts as unread in querySysNewsCount.
        db.execSQL("create table " + TABLE_NEWS + "(id text primary key, address text, alias text, title text,"
                + " content text, json text, sendTime integer, read integer default 0)");
        // AUTOINCREMENT keeps _id rising in insert order and never reuses values, even after
        // mapDataClear, so ordering by _id returns points in the order they were written.
        db.execSQL("create table " + TABLE_MAPDATA + "(_id integer primary key autoincrement, data text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 只有第 1 版，没有要迁移的表
    }

    // ---------------------------------------------------------------- 通用

    /**
     * 查询，每行为 列名→文本值；没有结果时为空列表
     */
    public ArrayList<HashMap<String, String>> querySQL(String sql, String[] args) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            // getString returns integer columns as decimal text, e.g. a sendTime of 42 becomes
            // "42", and returns null for NULL columns.
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<String, String>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cursor.getString(i));
                }
                list.add(row);
            }
        } finally {
            // Closing in finally frees the cursor even when reading a row throws.
            cursor.close();
        }
        return list;
    }

    /**
     * 在一个事务中执行全部语句，任一失败则全部回滚
     */
    public boolean executeTransactionSQLBoolean(ArrayList<String> sqlList) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String sql : sqlList) {
                db.execSQL(sql);
            }
            // This is reached only after every statement has run; without the success mark,
            // endTransaction rolls everything back.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Any failing statement lands here, which skips setTransactionSuccessful, so the whole
            // batch is undone and the method returns false.
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- 闹钟

    /**
     * 新增或按 id 覆盖一个闹钟
     */
    public boolean clockToSql(Clock clock) {
        ContentValues cv = new ContentValues();
        cv.put("id", clock.getId());
        cv.put("time", clock.getTime());
        cv.put("cycles", clock.getCycles());
        cv.put("temperature", clock.getTemperature());
        cv.put("skycon", clock.getSkycon());
        cv.put("pm", clock.getPm());
        cv.put("status", clock.getStatus());
        cv.put("createTime", clock.getCreateTime());
        cv.put("updateTime", clock.getUpdateTime());
        // CONFLICT_REPLACE deletes the row with the same id before inserting, so every column is
        // rewritten; insertWithOnConflict returns -1 on failure, which becomes false.
        return getWritableDatabase().insertWithOnConflict(TABLE_CLOCK, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * 全部闹钟，按创建时间排列。闹钟不分用户，userId 不参与查询。
     * 结果同时作为 Clock 的共享列表，编辑页在此列表上增改
     */
    public ArrayList<Clock> quereyClock(Context context, String userId) {
        ArrayList<Clock> clocks = new ArrayList<Clock>();
        // The context and userId arguments play no part in the query; rows come back oldest
        // createTime first.
        for (HashMap<String, String> row : querySQL("select * from " + TABLE_CLOCK + " order by createTime", null)) {
            Clock clock = new Clock();
            // Columns that match no Clock field are ignored, and NULL columns leave the field at
            // its default.
            fill(new ReflactHelper<Clock>(clock), row);
            clocks.add(clock);
        }
        // Clock receives this same list object, so additions made to it through Clock also show in
        // the returned list.
        Clock.setClocks(clocks);
        return clocks;
    }

    // ---------------------------------------------------------------- 地址簿与钱包账户

    /**
     * 新增或按地址覆盖一条地址簿
     */
    public boolean addressbookToSql(AddressBook book) {
        ContentValues cv = new ContentValues();
        cv.put("address", book.getAddress());
        cv.put("name", book.getName());
        cv.put("mobile", book.getMobile());
        cv.put("email", book.getEmail());
        cv.put("remark", book.getRemark());
        // An existing entry with the same address is replaced whole, including any columns left
        // unset in cv.
        return getWritableDatabase().insertWithOnConflict(TABLE_ADDRESSBOOK, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /**
     * 该地址的钱包账户是否已保存
     */
    public boolean selectAccountByaddress(String address) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "select count(*) from " + TABLE_WALLETACCOUNTS + " where address=?", new String[]{address});
        try {
            // count(*) always yields one row; moveToFirst guards against an empty cursor, and any
            // count above zero means the account is saved.
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * 保存某地址某代币最近一次的转账记录回复；db 为空时用本库
     */
    public void saveTransferLogSql(String address, String tokenaddress, String json, SQLiteDatabase db) {
        // A caller can pass a handle it already holds, for example inside its own transaction;
        // with null the write stands alone.
        if (db == null) {
            db = getWritableDatabase();
        }
        ContentValues cv = new ContentValues();
        cv.put("address", address);
        cv.put("tokenaddress", tokenaddress);
        cv.put("jsonlog", json);
        // Only the latest json per address and token survives. A failure returns -1, which this
        // method ignores.
        db.insertWithOnConflict(TABLE_TRANSFERLOG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---------------------------------------------------------------- 钱包消息

    /**
     * 保存服务器消息（属于当前钱包地址）。已有的消息按 id 更新内容，保留已读状态
     */
    public void newsAddSql(ArrayList<WalletMessage> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (WalletMessage m : list) {
                ContentValues cv = new ContentValues();
                // Every message is filed under the current SystemConfig.address, and the update
                // also moves an already stored id to that address.
                cv.put("address", SystemConfig.address);
                cv.put("alias", m.getAlias());
                cv.put("title", m.getTitle());
                cv.put("content", m.getContent());
                cv.put("json", m.getJson());
                cv.put("sendTime", m.getSendTime());
                // update returns the number of changed rows; zero means the id is new, so only
                // then are id and read added and the row inserted. Because read is written only on
                // insert, a message already marked read stays read when the server sends it again.
                if (db.update(TABLE_NEWS, cv, "id=?", new String[]{m.getId()}) == 0) {
                    cv.put("id", m.getId());
                    cv.put("read", m.isRead() ? 1 : 0);
                    db.insert(TABLE_NEWS, null, cv);
                }
            }
            // The batch commits as a whole; an exception anywhere in the loop skips this line and
            // endTransaction rolls back every row.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 标为已读：all 为 false 时只标这一条，为 true 时标记它所属地址的全部消息
     */
    public void newsUpdateSql(WalletMessage message, boolean all) {
        if (all) {
            // The subquery looks up the address of the given message, so every message under that
            // address is marked. An unknown id makes the subquery NULL, and then no row matches.
            getWritableDatabase().execSQL("update " + TABLE_NEWS + " set read=1 where address="
                    + "(select address from " + TABLE_NEWS + " where id=?)", new Object[]{message.getId()});
        } else {
            getWritableDatabase().execSQL("update " + TABLE_NEWS + " set read=1 where id=?",
                    new Object[]{message.getId()});
        }
    }

    /**
     * 该地址的消息，最新的在前；没有时为空列表
     */
    public ArrayList<WalletMessage> querySysNews(String address) {
        ArrayList<WalletMessage> list = new ArrayList<WalletMessage>();
        for (HashMap<String, String> row : querySQL("select * from " + TABLE_NEWS
                + " where address=? order by sendTime desc", new String[]{address})) {
            WalletMessage message = new WalletMessage();
            // read comes back as "1" or "0", which ReflactHelper turns into true or false for a
            // boolean field.
            fill(new ReflactHelper<WalletMessage>(message), row);
            list.add(message);
        }
        return list;
    }

    /**
     * 该地址的未读消息数
     */
    public int querySysNewsCount(String address) {
        Cursor cursor = getReadableDatabase().rawQuery("select count(*) from " + TABLE_NEWS
                + " where address=? and read=0", new String[]{address});
        try {
            // count(*) yields exactly one row; the 0 fallback only covers a cursor with no rows.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // ---------------------------------------------------------------- 运动轨迹

    /**
     * 追加一个轨迹点
     */
    public void mapDataToSql(String data) {
        ContentValues cv = new ContentValues();
        cv.put("data", data);
        // Each call adds a new row; insert returns -1 on failure, and that result is ignored.
        getWritableDatabase().insert(TABLE_MAPDATA, null, cv);
    }

    /**
     * 全部轨迹点，按写入顺序
     */
    public ArrayList<String> quereyMapData(Context context) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().rawQuery("select data from " + TABLE_MAPDATA + " order by _id", null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Removes every stored track point in one statement.
     */
    public void mapDataClear() {
        getWritableDatabase().delete(TABLE_MAPDATA, null, null);
    }

    /**
     * 按字段名从一行取值
     */
    private static void fill(ReflactHelper<?> helper, HashMap<String, String> row) {
        // getFields lists only the entity's own instance fields, and each is looked up in the row
        // by exact name, e.g. column sendTime fills field sendTime.
        for (String field : helper.getFields()) {
            if (row.get(field) != null) {
                helper.setFieldValue(field, row.get(field));
            }
        }
    }
}
