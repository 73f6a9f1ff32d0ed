/*
 * Describes one token held in the wallet: name, balance text, numeric worth and contract address.
 * The class also keeps one static list of these for the app to share. Per-token fields are filled
 * by Gson matching field names, so renaming a field changes which JSON key it reads.
 */
package com.drarolia.burn.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 钱包代币实体类（由 Gson 按字段名解析）
 * </pre>
 */

public class MetroWallet implements Serializable {

    /**
     * Fixed so serialized tokens stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Static, so neither Gson nor serialization touches it.
     */
    private static ArrayList<MetroWallet> metroWalletList;

    /**
     * Null until setMetroWalletList runs. It returns the stored list itself, not a copy.
     */
    public static ArrayList<MetroWallet> getMetroWalletList() {
        return metroWalletList;
    }

    public static void setMetroWalletList(ArrayList<MetroWallet> metroWalletList) {
        MetroWallet.metroWalletList = metroWalletList;
    }

    private String name; //代币名称
    private String balance; //余额
    /**
     * A primitive double, so a token whose reply lacks a worth reads 0.0 rather than null.
     */
    private double worth; //价值
    private String tokenAddress; //代币合约地址

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public double getWorth() {
        return worth;
    }

    public void setWorth(double worth) {
        this.worth = worth;
    }

    public String getTokenAddress() {
        return tokenAddress;
    }

    public void setTokenAddress(String tokenAddress) {
        this.tokenAddress = tokenAddress;
    }
}
