// Stand-in for the Kingdee Cosmic platform's kd.bos.login.utils.StringUtils: string tests and random words.
package kd.bos.login.utils;

import java.security.SecureRandom;

public class StringUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** n random letters and digits. */
    public static String randomWord(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return s.toString();
    }
}
