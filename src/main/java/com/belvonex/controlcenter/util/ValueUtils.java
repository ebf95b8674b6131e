/*
 * Small value helpers: a null-tolerant equality test and the minimum of one or more longs.
 */
package com.belvonex.controlcenter.util;

public abstract class ValueUtils {

    public static boolean equalsNullSafe(Object value1, Object value2) {
        // Two nulls count as equal; otherwise value1's equals decides.
        return value1 != null ? (value2 != null && value1.equals(value2)) : value2 == null;
    }

    /**
     * Throws on an empty argument list; minOf(5, -2, 3) returns -2.
     */
    public static long minOf(long... values) {
        if(values.length < 1)
            throw new IllegalArgumentException("values must have at least 1 item");
        long min = values[0];
        for(int i=1;i<values.length; ++i) {
            min = Math.min(min, values[i]);
        }
        return min;
    }
}
