/*
 * Describes one wallet account: address, name, recovery phrase, password hint and cached balance
 * JSON. It also keeps a static slot for the account in use. getInstance only reads that slot and
 * never creates an object, so it returns null until setAccounts has stored one.
 */
package com.drarolia.burn.entity;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 钱包账户实体类（字段名同钱包账户表的列）
 * </pre>
 */

public class WalletAccounts {

    /**
     * The account set last; getInstance returns it and is null until setAccounts is called.
     */
    private static WalletAccounts accounts;

    /**
     * Returns the stored account or null, never a new object.
     */
    public static WalletAccounts getInstance() {
        return accounts;
    }

    /**
     * Passing null empties the slot, and later getInstance calls return null.
     */
    public static void setAccounts(WalletAccounts accounts) {
        WalletAccounts.accounts = accounts;
    }

    private String address; //钱包地址 0x…
    private String walletname; //钱包名称
    private String mnemonic; //助记词
    private String pwdnote; //密码提示
    /**
     * Raw JSON text; it must be parsed before use, and it stays null until set.
     */
    private String balancejson; //余额JSON

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getWalletname() {
        return walletname;
    }

    public void setWalletname(String walletname) {
        this.walletname = walletname;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public void setMnemonic(String mnemonic) {
        this.mnemonic = mnemonic;
    }

    public String getPwdnote() {
        return pwdnote;
    }

    public void setPwdnote(String pwdnote) {
        this.pwdnote = pwdnote;
    }

    public String getBalancejson() {
        return balancejson;
    }

    public void setBalancejson(String balancejson) {
        this.balancejson = balancejson;
    }
}
