// Stand-in for the app's backend: token wallets (create, import, password, export), balances,
// transfers with their log and messages, points exchange, gas fee, coin log, and the QR code PNGs.
package com.drarolia.burn.server;

import com.drarolia.burn.server.BackendServer.Call;
import com.drarolia.burn.server.BackendServer.Fail;
import com.drarolia.burn.server.BackendServer.Raw;
import com.drarolia.burn.server.BackendServer.State;
import com.drarolia.burn.server.BackendServer.User;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static com.drarolia.burn.server.BackendServer.FAIL;
import static com.drarolia.burn.server.BackendServer.map;

public final class WalletApi {
    private static final int PAGE = 10;
    private static final String[] WORDS = ("ability able absorb abstract access accident across action actor adapt "
            + "advance affair again agent agree ahead alarm album alert alley almost alpha amount anchor ancient angle "
            + "animal answer apple april arena armor arrow artist aspect atom autumn avocado badge balance bamboo banner "
            + "basket battle beach beauty become bicycle bird blanket blossom bonus border bottle bridge brisk bronze").split(" ");
    /** The exchange contract's address: points become BURN sent from here. */
    static final String EXCHANGE = "0x" + BackendServer.sha256("burn-exchange-contract").substring(0, 40);

    /** A token the wallets hold. `logName` is how transfer logs name it. */
    public static final class TokenType {
        public String name, logName, tokenAddress;
        public BigDecimal priceUsd;

        TokenType(String name, String logName, String tokenAddress, String priceUsd) {
            this.name = name;
            this.logName = logName;
            this.tokenAddress = tokenAddress;
            this.priceUsd = new BigDecimal(priceUsd);
        }
    }

    /** A wallet the server made; it keeps the secrets so they can be exported and imported. */
    public static final class Wallet {
        public String address, mnemonic, privateKey, password, userId;
    }

    /** One transfer on the chain. */
    public static final class Transfer {
        public String txHash, from, to, value, tokenAddress, gasPrice, remarks;
        /** "0" mined, "1" failed on the chain (nothing moved). */
        public String isError = "0";
        public long time, blockNumber;
    }

    /** A message for an address (alias), fetched by getNews. */
    public static final class Message {
        public String id, alias, title, content, json;
        public long sendTime;
    }

    private WalletApi() {
    }

    static void register(final BackendServer s) {
        final State st = s.state();
        st.tokenTypes.add(new TokenType("ETH", "ETH", "0x0000000000000000000000000000000000000000", "480"));
        st.tokenTypes.add(new TokenType("BURN", "Erc20(BURN)",
                "0x" + BackendServer.sha256("burn-token").substring(0, 40), "0.15"));

        s.route("POST", "api/wallet/create", c -> {
            String password = BackendServer.undes(c.need("pwd"), "pwd");
            StringBuilder words = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                words.append(i == 0 ? "" : " ").append(WORDS[BackendServer.RANDOM.nextInt(WORDS.length)]);
            }
            Wallet w = new Wallet();
            w.mnemonic = words.toString();
            // The phrase is twelve words drawn at random from a short list with no checksum, and
            // the key is its SHA-256. Unlike BIP-39, which uses a 2048-word list with a checksum
            // and derives keys through a seed, this means standard wallet software can't rebuild
            // the same key from the phrase.
            w.privateKey = BackendServer.sha256(w.mnemonic);
            // The address is the SHA-256 of the key text, cut to 40 hex digits. Unlike Ethereum,
            // it is not the last 20 bytes of the Keccak-256 hash of the public key.
            w.address = "0x" + BackendServer.sha256("address:" + w.privateKey).substring(0, 40);
            st.wallets.put(w.address, w);
            attach(st, w, c.user, password);
            return map("address", w.address, "mnemonic", BackendServer.des(w.mnemonic));
        });

        s.route("POST", "api/wallet/import", c -> {
            String password = BackendServer.undes(c.need("password"), "password");
            String mnemonic = c.p("mnemonic") == null ? null
                    : BackendServer.undes(c.p("mnemonic"), "mnemonic").trim().toLowerCase().replaceAll("\\s+", " ");
            String key = c.p("privateKey") == null ? null
                    : BackendServer.undes(c.p("privateKey"), "privateKey").trim().toLowerCase().replaceAll("^0x", "");
            for (Wallet w : st.wallets.values()) {
                if (w.mnemonic.equals(mnemonic) || w.privateKey.equals(key)) {
                    attach(st, w, c.user, password);
                    return map("address", w.address);
                }
            }
            throw new Fail(FAIL, mnemonic == null && key == null ? "请输入助记词或私钥" : "助记词或私钥不正确");
        });

        s.route("POST", "api/wallet/updatepwd", c -> {
            Wallet w = st.wallets.get(c.need("address"));
            if (w == null || !c.user.userId.equals(w.userId)) {
                throw new Fail(FAIL, "钱包不存在");
            }
            if (!w.password.equals(BackendServer.undes(c.need("oldPwd"), "oldPwd"))) {
                throw new Fail(FAIL, "原密码错误");
            }
            w.password = BackendServer.undes(c.need("newPwd"), "newPwd");
            return null;
        });

        s.route("POST", "api/wallet/exportprivatekey", c -> BackendServer.des(unlocked(st, c).privateKey));

        s.route("POST", "api/wallet/exportkeystore", c -> {
            Wallet w = unlocked(st, c);
            // Version-3 layout; the key is sealed with DES under the first 8 bytes of SHA-256(password).
            String seal = BackendServer.sha256(w.password).substring(0, 16);
            // A real version-3 keystore seals the key with aes-128-ctr under a key from scrypt or
            // PBKDF2, with a Keccak-256 MAC. So standard keystore readers can't decrypt this
            // output.
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(seal), "DES"));
            String text = BackendServer.toHex(cipher.doFinal(unhex(w.privateKey)));
            return BackendServer.toJson(map("version", 3, "id", BackendServer.sha256(w.address).substring(0, 32),
                    "address", w.address.substring(2), "crypto", map("cipher", "des-ecb", "ciphertext", text,
                            "kdf", "sha256", "mac", BackendServer.sha256(seal + text))));
        });

        s.route("POST", "api/wallet/balance", c -> {
            String address = address(c, "address");
            List<Object> list = new ArrayList<Object>();
            for (TokenType t : st.tokenTypes) {
                BigDecimal balance = balance(st, address, t.tokenAddress);
                list.add(map("name", t.name, "balance", balance.stripTrailingZeros().toPlainString(),
                        "worth", balance.multiply(t.priceUsd).doubleValue(), "tokenAddress", t.tokenAddress));
            }
            return list;
        });

        s.route("GET", "api/wallet/getgasfee", c -> gas());

        s.route("POST", "api/wallet/transaction", c -> {
            String from = address(c, "from");
            String to = address(c, "to");
            TokenType t = tokenType(st, c.need("token"));
            BigDecimal value = c.number("value");
            Wallet w = st.wallets.get(from);
            if (w == null || !c.user.userId.equals(w.userId)) {
                throw new Fail(FAIL, "钱包不存在");
            }
            if (!w.password.equals(BackendServer.undes(c.need("pwd"), "pwd"))) {
                throw new Fail(FAIL, "钱包密码错误");
            }
            if (value.signum() <= 0) {
                throw new Fail(FAIL, "转账金额必须大于0");
            }
            if (balance(st, from, t.tokenAddress).compareTo(value) < 0) {
                throw new Fail(FAIL, "余额不足");
            }
            String gasPrice = c.p("gasPrice") != null ? c.p("gasPrice") : (String) gas().get("gasPrice");
            Transfer tx = transfer(st, from, to, t, value, gasPrice, c.p("remarks"));
            return map("txHash", tx.txHash);
        });

        s.route("POST", "api/wallet/token/transfers", c -> {
            String address = address(c, "address");
            String token = c.need("token");
            int page = c.p("pageNo") == null ? 1 : c.number("pageNo").intValue();
            List<Object> rows = new ArrayList<Object>();
            int skip = (page - 1) * PAGE;
            for (Transfer tx : newestFirst(st, address)) {
                if (tx.tokenAddress.equals(token) && skip-- <= 0 && rows.size() < PAGE) {
                    rows.add(log(st, tx));
                }
            }
            return rows;
        });

        s.route("POST", "api/wallet/adderss/transfers", c -> {
            List<Object> rows = new ArrayList<Object>();
            for (Transfer tx : newestFirst(st, address(c, "address"))) {
                rows.add(log(st, tx));
            }
            return rows;
        });

        s.route("POST", "api/wallet/transactioninfo", c -> {
            String hash = c.need("TxHash");
            for (Transfer tx : st.transfers) {
                if (tx.txHash.equals(hash)) {
                    Map<String, Object> m = log(st, tx);
                    m.put("gasPrice", tx.gasPrice);
                    m.put("remarks", tx.remarks == null ? "" : tx.remarks);
                    m.put("blockNumber", String.valueOf(tx.blockNumber));
                    return m;
                }
            }
            throw new Fail(FAIL, "交易不存在");
        });

        s.route("GET", "api/wallet/getNews", c -> {
            String alias = address(c, "alias");
            long since = c.p("sendtime") == null ? 0 : c.number("sendtime").longValue();
            List<Object> list = new ArrayList<Object>();
            for (int i = st.messages.size() - 1; i >= 0; i--) {
                Message m = st.messages.get(i);
                if (m.alias.equals(alias) && m.sendTime > since) {
                    list.add(map("id", m.id, "alias", m.alias, "title", m.title, "content", m.content, "json", m.json,
                            "sendTime", m.sendTime));
                }
            }
            return list;
        });

        s.route("POST", "api/wallet/user/walletexchangeapply", c -> {
            String address = address(c, "address");
            BigDecimal coin = c.number("coin");
            if (!address.equalsIgnoreCase(c.user.walletAddress)) {
                throw new Fail(FAIL, "钱包地址不是您的钱包");
            }
            int quota = Integer.parseInt(st.sysParams.get("exchangeQuota"));
            if (coin.compareTo(BigDecimal.valueOf(quota)) < 0 || coin.compareTo(c.user.totalCoin) > 0) {
                throw new Fail(FAIL, "积分不足，积分需要达到" + quota + "才可兑换");
            }
            c.user.totalCoin = c.user.totalCoin.subtract(coin);
            SportApi.CoinLog log = new SportApi.CoinLog();
            log.userId = c.user.userId;
            log.distance = "0";
            log.coin = "-" + coin.toPlainString();
            log.action = "EXCHANGE";
            log.createTime = st.now();
            st.coinLogs.add(log);
            if ("1".equals(st.sysParams.get("contractExecuteStatus"))) {
                transfer(st, EXCHANGE, address, st.tokenTypes.get(1), coin, (String) gas().get("gasPrice"), "积分圈存");
            } else {
                st.pendingExchanges.add(new String[]{c.user.userId, address, coin.toPlainString()});
            }
            return true;
        });

        s.route("GET", "api/wallet/user/coinlog/more", c -> {
            int n = c.p("n") == null ? 50 : c.number("n").intValue();
            List<Object> list = new ArrayList<Object>();
            for (int i = st.coinLogs.size() - 1; i >= 0 && list.size() < n; i--) {
                SportApi.CoinLog log = st.coinLogs.get(i);
                if (log.userId.equals(c.user.userId)) {
                    list.add(map("distance", log.distance, "coin", log.coin, "action", log.action,
                            "createTime", log.createTime));
                }
            }
            return map("coinlist", list, "totalCoin", c.user.totalCoin.toPlainString());
        });
    }

    /** GET /common/util/qrcode?data=...: a PNG QR code of `data`. */
    static Raw qrCode(Call c) throws Exception {
        if (!c.path.equals("common/util/qrcode") || c.p("data") == null) {
            return Raw.html(404, "Not Found", "缺少data参数");
        }
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix m = new QRCodeWriter().encode(c.p("data"), BarcodeFormat.QR_CODE, 300, 300, hints);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Raw(200, "image/png", out.toByteArray());
    }

    /** Gives the wallet to the user with a new password; a former owner loses it. */
    private static void attach(State st, Wallet w, User u, String password) {
        User old = w.userId == null ? null : st.users.get(w.userId);
        if (old != null && w.address.equals(old.walletAddress)) {
            old.walletAddress = "";
        }
        w.userId = u.userId;
        w.password = password;
        u.walletAddress = w.address;
    }

    /** The caller's wallet, once `pwd` (DES) is its password. */
    private static Wallet unlocked(State st, Call c) {
        Wallet w = st.wallets.get(c.user.walletAddress);
        if (w == null) {
            throw new Fail(FAIL, "您还没有钱包");
        }
        if (!w.password.equals(BackendServer.undes(c.need("pwd"), "pwd"))) {
            throw new Fail(FAIL, "钱包密码错误");
        }
        return w;
    }

    private static Map<String, Object> gas() {
        BigDecimal gwei = new BigDecimal("20");
        int limit = 60000;
        return map("gasPrice", gwei.toPlainString(), "gasLimit", String.valueOf(limit),
                "gasFee", gwei.multiply(BigDecimal.valueOf(limit)).movePointLeft(9).stripTrailingZeros().toPlainString());
    }

    /** Moves the value, logs the transfer and leaves the receiver a message. */
    private static Transfer transfer(State st, String from, String to, TokenType t, BigDecimal value, String gasPrice,
                                     String remarks) {
        if (!from.equals(EXCHANGE)) {
            holdings(st, from).put(t.tokenAddress, balance(st, from, t.tokenAddress).subtract(value));
        }
        holdings(st, to).put(t.tokenAddress, balance(st, to, t.tokenAddress).add(value));
        Transfer tx = new Transfer();
        tx.txHash = "0x" + BackendServer.hex(32);
        tx.from = from;
        tx.to = to;
        tx.value = value.stripTrailingZeros().toPlainString();
        tx.tokenAddress = t.tokenAddress;
        tx.gasPrice = gasPrice;
        tx.remarks = remarks;
        tx.time = st.now();
        tx.blockNumber = ++st.block;
        st.transfers.add(tx);
        Message m = new Message();
        m.id = BackendServer.hex(8);
        m.alias = to;
        m.title = "收款通知";
        m.content = "您收到 " + tx.value + " " + t.name;
        m.json = BackendServer.toJson(map("txHash", tx.txHash, "tokenName", t.logName, "toAddress", to,
                "fromAddress", from, "transferValue", tx.value, "isError", "0"));
        m.sendTime = tx.time;
        st.messages.add(m);
        return tx;
    }

    /** A transfer as the app's MetroCoinLog. */
    private static Map<String, Object> log(State st, Transfer tx) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        f.setTimeZone(BackendServer.ZONE);
        return map("txHash", tx.txHash, "token", tokenType(st, tx.tokenAddress).logName, "from", tx.from, "to", tx.to,
                "value", tx.value, "isError", tx.isError, "age", f.format(new Date(tx.time)));
    }

    private static List<Transfer> newestFirst(State st, String address) {
        List<Transfer> list = new ArrayList<Transfer>();
        for (int i = st.transfers.size() - 1; i >= 0; i--) {
            Transfer tx = st.transfers.get(i);
            if (tx.from.equalsIgnoreCase(address) || tx.to.equalsIgnoreCase(address)) {
                list.add(tx);
            }
        }
        return list;
    }

    private static Map<String, BigDecimal> holdings(State st, String address) {
        Map<String, BigDecimal> m = st.balances.get(address);
        if (m == null) {
            m = new HashMap<String, BigDecimal>();
            st.balances.put(address, m);
        }
        return m;
    }

    private static BigDecimal balance(State st, String address, String token) {
        BigDecimal b = holdings(st, address).get(token);
        return b == null ? BigDecimal.ZERO : b;
    }

    private static TokenType tokenType(State st, String tokenAddress) {
        for (TokenType t : st.tokenTypes) {
            if (t.tokenAddress.equalsIgnoreCase(tokenAddress)) {
                return t;
            }
        }
        throw new Fail(FAIL, "未知的代币");
    }

    /** An "0x" + 40 hex address parameter, lower-cased as the server stores addresses. */
    private static String address(Call c, String key) {
        String a = c.need(key).trim();
        if (!a.matches("0x[0-9a-fA-F]{40}")) {
            throw new Fail(FAIL, "地址格式错误");
        }
        return a.toLowerCase();
    }

    private static byte[] unhex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
