/*
 * Hashes a byte array with MD5 and gives the 16-byte digest as 32 lowercase hex characters.
 */
package shz.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import shz.PRException;

public final class Coder {
    private Coder() {
        throw new IllegalStateException();
    }

    /**
     * @return MD5摘要的十六进制字符串
     */
    public static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // NoSuchAlgorithmException is checked, so it is rethrown unchecked, kept as the
            // PRException's cause.
            throw PRException.of(e);
        }
    }
}
