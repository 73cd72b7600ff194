/*
 * Encrypts and decrypts with AES in CBC mode using a text key: every public helper turns its key
 * string into UTF-8 bytes and passes it to encryptWithKey or decryptWithKey. Encryption pads the
 * plaintext with the nested Pkcs7 helper, runs the cipher, and returns the result as Base64 text
 * bytes without line breaks. Decryption reverses that order: it Base64-decodes first and strips
 * the padding last. The IV is taken from the first 16 bytes of the key, so both directions need
 * the same key string. Any failure is rethrown as an unchecked RuntimeException.
 */
package com.torsato.config;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Used here only as the Pkcs7 block size, so padded plaintext lengths are always multiples of
     * 32.
     */
    private static final int KEY_LENGTH = 32;

    private AesUtils() {

    }


    /**
     * 使用密钥加密
     *
     * @param content    需要加密的内容
     * @param aesTextKey 密钥
     * @return byte[]
     */
    public static byte[] encrypt(byte[] content, String aesTextKey) {
        byte[] aesKey = aesTextKey.getBytes(UTF_8);
        return encryptWithKey(content, aesKey);
    }

    /**
     * 使用密钥加密返回string类型
     *
     * @param content    需要加密的字符串
     * @param aesTextKey 密钥
     */
    public static String encryptToString(String content, String aesTextKey) {
        // The encrypted bytes are Base64 ASCII, so decoding them as UTF-8 gives the Base64 string
        // unchanged.
        return new String(encryptWithKey(content.getBytes(UTF_8), aesTextKey.getBytes(UTF_8)), UTF_8);
    }

    /**
     * 使用密钥加密
     *
     * @param content    需要加密的字符串
     * @param aesTextKey 密钥
     */
    public static byte[] encryptString(String content, String aesTextKey) {
        byte[] aesKey = aesTextKey.getBytes(UTF_8);
        return encryptWithKey(content.getBytes(UTF_8), aesKey);
    }

    /**
     * 使用密钥加密
     *
     * @param content    需要加密的字符串
     * @param aesTextKey 密钥
     */
    public static byte[] encryptWithCharset(String content, String charset, String aesTextKey) {
        // Only the plaintext uses the given charset; the key is always read as UTF-8.
        return encryptWithKey(content.getBytes(Charset.forName(charset)), aesTextKey.getBytes(UTF_8));
    }

    /**
     * 使用密钥解密String
     *
     * @param content    需要解密的字符串
     * @param aesTextKey 密钥
     */
    public static byte[] decryptString(String content, String aesTextKey) {
        byte[] aesKey = aesTextKey.getBytes(UTF_8);
        // content must be the Base64 text, because decryptWithKey Base64-decodes these UTF-8 bytes
        // before decrypting.
        return decryptWithKey(content.getBytes(UTF_8), aesKey);
    }

    /**
     * 使用密钥解密
     *
     * @param content    需要解密的内容
     * @param aesTextKey 密钥
     */
    public static byte[] decrypt(byte[] content, String aesTextKey) {
        byte[] aesKey = aesTextKey.getBytes(UTF_8);
        return decryptWithKey(content, aesKey);
    }

    /**
     * 使用密钥解密返回string类型
     *
     * @param content    需要解密的内容
     * @param aesTextKey 密钥
     */
    public static String decryptToString(byte[] content, String aesTextKey) {
        return new String(decryptWithKey(content, aesTextKey.getBytes(UTF_8)), UTF_8);
    }

    /**
     * 使用密钥解密
     *
     * @param content    需要解密的内容
     * @param aesTextKey 密钥
     */
    public static String decryptWithCharset(byte[] content, String aesTextKey, String charset) {
        // The charset applies only to turning the decrypted bytes into text; the key is still read
        // as UTF-8.
        return new String(decryptWithKey(content, aesTextKey.getBytes(UTF_8)), Charset.forName(charset));
    }

    /**
     * AES加密
     *
     * @param clearTextUTF8 明文字节
     * @param aesKey        Aes key
     * @return base64 encoded ciphertext
     */
    public static byte[] encryptWithKey(byte[] clearTextUTF8, byte[] aesKey) {
        try {
            Cipher encryptor = Cipher.getInstance("AES/CBC/NoPadding");

            // AES accepts only 16-, 24- or 32-byte keys; any other length makes init throw, and
            // the catch below wraps that error.
            SecretKeySpec key = new SecretKeySpec(aesKey, "AES");
            // A key shorter than 16 bytes makes this constructor throw, and that error is wrapped
            // by the same catch.
            IvParameterSpec iv = new IvParameterSpec(aesKey, 0, 16);
            encryptor.init(Cipher.ENCRYPT_MODE, key, iv);
            // The cipher is set to NoPadding, which needs input in multiples of 16 bytes, so
            // padding is applied here first. Pkcs7 pads to multiples of 32, which meets that rule:
            // 5 bytes of plaintext become 32 bytes.
            return Base64.encode(encryptor.doFinal(Pkcs7.pad(clearTextUTF8)), Base64.NO_WRAP);
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * AES解密.
     *
     * @param envelope base64 encoded AES envelope
     * @param aesKey   AES key
     * @return decrypted content.
     */
    public static byte[] decryptWithKey(byte[] envelope, byte[] aesKey) {
        try {
            Cipher decryptor = Cipher.getInstance("AES/CBC/NoPadding");
            SecretKeySpec key_spec = new SecretKeySpec(aesKey, "AES");

            // Decryption must use the same IV as encryptWithKey, which is the first 16 key bytes.
            IvParameterSpec iv = new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16));
            decryptor.init(Cipher.DECRYPT_MODE, key_spec, iv);
            // If the decoded length is not a multiple of 16, doFinal throws and the error is
            // wrapped below.
            return Pkcs7.unpad(decryptor.doFinal(Base64.decode(envelope, Base64.NO_WRAP)));
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    static class Pkcs7 {

        /**
         * Mutable static state shared by pad and unpad, so a change here affects both.
         */
        static int blockSize = KEY_LENGTH;

        /**
         * Pads data
         */
        static byte[] pad(byte[] src) {
            int count = src.length;
            // Worked example: 5 bytes gives 32 - 5 = 27 bytes of padding, for 32 in total; 32
            // bytes gives a full extra block of 32, for 64 in total.
            int pad = blockSize - (count % blockSize);

            if (pad == 0) {
                pad = blockSize;
            }

            // Each pad byte holds the pad count, which is at most 32 and so fits in one byte.
            byte b = (byte) (pad & 0xFF);
            byte[] pads = new byte[pad];

            for (int i = 0; i < pad; i++) {
                pads[i] = b;
            }
            byte[] res = new byte[count + pad];
            System.arraycopy(src, 0, res, 0, count);
            System.arraycopy(pads, 0, res, count, pad);

            return res;
        }

        /**
         * unpad data.
         */
        static byte[] unpad(byte[] decrypted) {
            // The last byte is read as the pad count. Because Java bytes are signed, values above
            // 127 come out negative and the range check below rejects them. An empty array throws
            // here, and decryptWithKey wraps that error.
            int n = decrypted[decrypted.length - 1];

            // A count outside 1..blockSize returns the data unchanged instead of failing. A valid
            // count such as 27 drops the last 27 bytes.
            if (n < 1 || n > blockSize) {
                n = 0;
            }
            if (n > 0) {
                decrypted = Arrays.copyOfRange(decrypted, 0, decrypted.length - n);
            }
            return decrypted;
        }
    }
}
