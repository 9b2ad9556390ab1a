package com.elreto.klduanju.utils;

import java.security.SecureRandom;

/**
 * Helpers for the server-signed SDK login parameters.
 */
public final class SignUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private SignUtil() {
    }

    /**
     * A fresh random 32-character hex string for each request.
     */
    public static String nonce() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
