/*
 * Reports whether a string is null, empty, or made only of characters that trim removes.
 */
package com.torvetor.client.activitys;

class StringUtils {

    public static boolean isBlank(String str) {
        return (str == null || str.trim().length() == 0);
    }
}
