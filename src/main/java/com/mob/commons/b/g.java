/*
 * Reads identifier values from a content provider and caches each one in an entry with its own key
 * and expiry time. Each public getter holds the object lock, returns the cached value while its
 * expiry is in the future, and otherwise queries the provider using the entry key as a selection
 * argument. When a read reports a status other than 1000, a broadcast receiver is registered once,
 * and matching broadcasts reset an entry's expiry so the next call queries again. A fifth entry
 * caches a flag, fetched by a separate forced query and counted as set when its value is "0".
 */
package com.mob.commons.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class g extends f {

	/**
	 * c_4, d, e and f back the four getters, and g_3 holds the flag value.
	 */
	private g.a c_4;
	private g.a d;
	private g.a e;
	private g.a f;
	private g.a g_3;
	private BroadcastReceiver h;

	public g(Context context) {
		super(context);
		c_4 = new g.a(com.mob.commons.i.a(71));
		d = new g.a(com.mob.commons.i.a(69));
		e = new g.a(com.mob.commons.i.a(70));
		f = new g.a(com.mob.commons.i.a(75));
		g_3 = new g.a(com.mob.commons.i.a(125));
	}

	/**
	 * Each getter returns null until the inherited context is set. The mapping is: b reads f, e
	 * reads d, f reads c_4 and g reads e.
	 */
	@Override
	public synchronized String b() {
		if (a_3 == null) {
			return null;
		}
		return a(a_3.getApplicationContext(), f, false);
	}

	@Override
	public synchronized String e() {
		if (a_3 == null) {
			return null;
		}
		return a(a_3.getApplicationContext(), d, false);
	}

	@Override
	public synchronized String f() {
		if (a_3 == null) {
			return null;
		}
		return a(a_3.getApplicationContext(), c_4, false);
	}

	@Override
	public synchronized String g() {
		if (a_3 == null) {
			return null;
		}
		return a(a_3.getApplicationContext(), e, false);
	}

	// refreshed为true时跳过缓存，直接查询
	private String a(Context context, g.a entry, boolean refreshed) {
		// When refreshed is true, the cache is skipped, and only the value is stored, with no
		// expiry update or receiver check. The flag lookup uses this mode.
		if (entry == null) {
			return null;
		}
		// 参数false，且缓存未过期，则返回
		if (!refreshed && entry.b()) {
			return entry.c;
		}

		// Every key uses the same provider address. The key is passed as the only selection
		// argument, with a null selection.
		Uri uri = Uri.parse(com.mob.commons.i.a(124));
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, null, null, new String[] { entry.a }, null);
			if (c != null) {
				// The moveToFirst result is ignored. On an empty cursor the read throws, the catch
				// below logs it, and null is returned.
				c.moveToFirst();
				String value = null;
				int columnIndex = c.getColumnIndex(com.mob.commons.i.a(126));
				if(columnIndex>=0) {
					value = c.getString(columnIndex);
					// The value is cached even when it is null, replacing any earlier value.
					entry.a(value);
				}
				// Expiry and status are only read on normal reads, so a forced query never changes
				// an entry's lifetime.
				if (!refreshed) {
					int timeIndex = c.getColumnIndex(com.mob.commons.i.a(130));
					if (timeIndex >= 0) {
						long time = c.getLong(timeIndex);
						// 读取当前可用时间
						entry.a(time);
					}
					// 注册广播
					int statusIndex = c.getColumnIndex(com.mob.commons.i.a(119));
					if (statusIndex >= 0) {
						int status = c.getInt(statusIndex);
						// For example, if the cached flag is "1", a(false) returns false and
						// a(true) queries the flag again fresh.
						if (1000 != status) {
							j();
							if (!a(false)) {
								a(true);
							}
						}
					}
				}
				return value;
			} else {
				// A null cursor on a forced query caches "1", so the flag reads as not set until
				// it is queried again.
				if (refreshed) {
					// 写入缓存值
					entry.a("1");
				}
				if (a(false)) {
					a(true);
				}
			}
		} catch (Throwable t) {
			// Any failure is reported through the shared handler and ends in a null return.
			com.mob.commons.b.c.a().a(t);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	// 收到广播时让对应缓存失效
	private void j() {
		// The receiver is created and registered only once, while h is null. Registration failures
		// are silently ignored.
		try {
			if (h == null) {
				IntentFilter ifilter = new IntentFilter();
				ifilter.addAction(com.mob.commons.i.a(131));
				h = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (context == null || intent == null) {
							return;
						}
						try {
							int respCode = intent.getIntExtra(com.mob.commons.i.a(127), 0);
							boolean avaliable = false;
							// A broadcast counts only when its code is 2 and its package list
							// contains this app's package.
							if (respCode == 2) {
								ArrayList<String> packages = intent.getStringArrayListExtra(com.mob.commons.i.a(128));
								if (packages != null) {
									avaliable = packages.contains(context.getPackageName());
								}
							}
							if (avaliable) {
								String type = intent.getStringExtra(com.mob.commons.i.a(129));
								if (type != null) {
									if (type.equals(com.mob.commons.i.a(71))) {
										// An expiry of 0 makes b() false, so the next getter call
										// queries again. The old value stays cached until then.
										c_4.a(0L);
									} else if (type.equals(com.mob.commons.i.a(69))) {
										d.a(0L);
									} else if (type.equals(com.mob.commons.i.a(70))) {
										e.a(0L);
									} else if (type.equals(com.mob.commons.i.a(75))) {
										f.a(0L);
									}
								}
							}
						} catch (Throwable t) {
						}
					}
				};
				// The third argument requires senders to hold the given permission. The null
				// scheduler runs onReceive on the main thread.
				a_3.registerReceiver(h, ifilter, com.mob.commons.i.a(132), null);
			}
		} catch (Throwable t) {
		}
	}

	private boolean a(boolean refreshed){
		if(refreshed||g_3==null||g_3.a()==null){
			// 参数为true，或缓存为空
			String val = a(a_3, g_3, true);
			// Only the exact string "0" counts as set. A null result counts as not set.
			return val!=null&&"0".equals(val);
		}else{
			return g_3.a().equals("0");
		}
	}

	// 缓存实体
	public static class a {
		// 有效期
		private long b;
		// 内容
		private String c;
		// 标识
		private String a;

		/**
		 * The key is fixed at construction. The expiry starts at 0, which is always in the past,
		 * so the first read always queries.
		 */
		public a(String key) {
			this.a = key;
		}

		public void a(long expire) {
			this.b = expire;
		}

		public String a() {
			return this.c;
		}

		public void a(String value) {
			this.c = value;
		}

		// 有效期未到时为true
		public boolean b() {
			// The expiry is compared against wall-clock milliseconds, so an expiry of 0 or any
			// past time forces a new query.
			return this.b > System.currentTimeMillis();
		}

	}
}
