/*
 * Builds random alphanumeric strings, each character drawn from the 62 in CHARS by one shared
 * SecureRandom.
 */
package com.fenreria.sdk;

import java.security.SecureRandom;

public class RandomStrings {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * A length of zero returns an empty string; a negative length throws.
     */
    public static String generate(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
