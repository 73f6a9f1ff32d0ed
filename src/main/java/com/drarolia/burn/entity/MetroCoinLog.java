/*
 * Describes one transfer record: hash, token, addresses, amount, status and time, all kept as
 * text. The class also carries one static list of such records, plus a lazily created shared
 * instance. The list accessors are instance methods but read and write the static field, so any
 * record object, not only the one from getInstance, reaches the same list.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 转账记录实体类
 * </pre>
 */

public class MetroCoinLog implements Serializable {

    /**
     * Fixed so that serialized records stay readable while the fields are unchanged. The static
     * instance and the static list are not part of a record's serialized state.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Created on the first getInstance call and kept for the process; holds no record data of its
     * own beyond the same fields as any other record.
     */
    private static MetroCoinLog metroCoinLog;
    /**
     * Backs the instance accessors below, so every holder of the singleton sees one list.
     */
    private static ArrayList<MetroCoinLog> metroCoinLogList;

    public static MetroCoinLog getInstance() {
        if (metroCoinLog == null) {
            metroCoinLog = new MetroCoinLog();
        }
        return metroCoinLog;
    }

    /**
     * Null until setMetroCoinLogList has been called. The list returned is the stored one, so
     * changes to it are seen by every caller.
     */
    public ArrayList<MetroCoinLog> getMetroCoinLogList() {
        return metroCoinLogList;
    }

    /**
     * Stores the given reference as is for all instances; passing null clears the shared list.
     */
    public void setMetroCoinLogList(ArrayList<MetroCoinLog> metroCoinLogList) {
        MetroCoinLog.metroCoinLogList = metroCoinLogList;
    }

    private String txHash; //交易哈希
    private String token; //代币，如 Erc20(BURN)
    private String from; //转出地址
    private String to; //转入地址
    private String value; //数量
    private String isError; //null 处理中，"0" 成功，"1" 失败
    private String age; //时间

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsError() {
        return isError;
    }

    public void setIsError(String isError) {
        this.isError = isError;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
