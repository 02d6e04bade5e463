/*
 * A static helper: areEqual calls a.equals(b) only when a is non-null, so b may always be null.
 */
package com.fenvivo.edotarisnafullmp3;

/** Null-safe comparison. */
final class EqualityUtils {

    private EqualityUtils() {
    }

    /** True when both are null or a.equals(b). */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
