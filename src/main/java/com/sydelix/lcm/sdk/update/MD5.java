/*
 * Computes MD5 digests of a string or of a file's contents and renders them as lower-case hex;
 * both paths share one digest factory and one hex formatter.
 */
package com.sydelix.lcm.sdk.update;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5 {

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask turns a signed byte such as -1 into 255, so it prints as ff instead of a
            // sign-extended value, and %02x pads 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String encode2Hex(String text) {
        try {
            // The IOException branch only satisfies the checked UnsupportedEncodingException of
            // getBytes; a null text throws NullPointerException.
            return hex(digest().digest(text.getBytes("UTF-8")));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's digest, or null when it cannot be read. */
    public static String fileCheckSum(String path) {
        MessageDigest md = digest();
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                // Reads in 8 KB chunks, so the file is never held whole in memory.
                for (int n; (n = in.read(buffer)) > 0;) {
                    md.update(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A missing or unreadable file yields null instead of an exception, so callers must
            // check for null before comparing.
            return null;
        }
        return hex(md.digest());
    }
}
