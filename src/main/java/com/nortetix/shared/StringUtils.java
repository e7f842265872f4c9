/*
 * Null-tolerant emptiness test, so null and "" both count as empty.
 */
package com.nortetix.shared;

public class StringUtils {

    /**
     * True when the string is neither null nor empty.
     */
    public static boolean nonEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
