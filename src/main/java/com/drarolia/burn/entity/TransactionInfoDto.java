/*
 * Describes one transaction's details: sender, receiver, fee, remark, hash and block number, all
 * as strings. The class also holds one static slot for the details currently shown. That slot is
 * filled only through setTransactionInfoDto, with no lazy creation.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 交易详情实体类（api/wallet/transactioninfo 的 data）
 * </pre>
 */

public class TransactionInfoDto {

    /**
     * Unlike the getInstance classes, nothing creates this slot; it stays null until set.
     */
    private static TransactionInfoDto transactionInfoDto;

    /**
     * Returns whatever was last stored, possibly null. Callers must check before reading fields.
     */
    public static TransactionInfoDto getTransactionInfoDto() {
        return transactionInfoDto;
    }

    public static void setTransactionInfoDto(TransactionInfoDto transactionInfoDto) {
        TransactionInfoDto.transactionInfoDto = transactionInfoDto;
    }

    private String from; //转出地址
    private String to; //转入地址
    private String gasPrice; //矿工费
    private String remarks; //备注
    private String txHash; //交易哈希
    private String blockNumber; //区块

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

    public String getGasPrice() {
        return gasPrice;
    }

    public void setGasPrice(String gasPrice) {
        this.gasPrice = gasPrice;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public String getTxHash() {
        return txHash;
    }

    public void setTxHash(String txHash) {
        this.txHash = txHash;
    }

    public String getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(String blockNumber) {
        this.blockNumber = blockNumber;
    }
}
