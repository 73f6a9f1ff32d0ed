/*
 * Encrypts and decrypts strings for exchange with the server, using DES in ECB mode with PKCS5
 * padding and carrying the ciphertext as Base64 text. Both directions build a new Cipher and the
 * same fixed key on every call, and any failure is reported as null.
 */
package com.drarolia.burn.tool;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * <pre>
 *     project  : BurnReal
 *     des      : 与服务器约定的 DES 加解密（DES/ECB/PKCS5Padding，Base64 文本）
 * </pre>
 */
public class DES {

    /**
     * DESKeySpec takes the first 8 bytes of this string's UTF-8 form as the key, so the server
     * must use the same text.
     */
    private static final String KEY = "burn2018";
    private static final String CIPHER = "DES/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 加密，返回 Base64（每 76 字符换行，调用方自行去掉 "\n"）；失败返回 null
     */
    public static String encryptDES(String text) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // PKCS5 pads to a multiple of 8 bytes, e.g. 5 bytes of text become 8 bytes of
            // ciphertext, which encode to 12 Base64 characters plus the newline that DEFAULT adds.
            return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 解密 Base64 密文（可带换行）；失败返回 null
     */
    public static String decryptDES(String text) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKey key() throws Exception {
        return SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(UTF8)));
    }
}
