package com.mivorio.dev786971.fatimatachtoukt.app909825;

public final class ObjectHelper {

    private ObjectHelper() {
    }

    /**
     * equals that accepts nulls: two nulls are equal.
     */
    public static boolean equal(final Object a, final Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
