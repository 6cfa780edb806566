/*
 * Maps the leading byte order character of a struct format to one of four shared instances. Each
 * instance is a pair of flags: whether the order is big-endian, and whether sizes and alignment
 * are native or standard. NATIVE and NATIVE_ORDER take their byte order from the JVM's native
 * order.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import java.nio.ByteOrder;

/**
 * The byte order and sizing rule chosen by the first character of a struct format: {@code @}
 * (native order, sizes and alignment, also the default), {@code =} (native order, standard sizes),
 * {@code <} (little-endian), {@code >} and {@code !} (big-endian, network).
 */
public final class FormatAlignment {
    /**
     * This is read once when the class loads, from ByteOrder.nativeOrder().
     */
    private static final boolean NATIVE_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    static final FormatAlignment NATIVE = new FormatAlignment(NATIVE_BIG_ENDIAN, true);
    static final FormatAlignment NATIVE_ORDER = new FormatAlignment(NATIVE_BIG_ENDIAN, false);
    static final FormatAlignment LITTLE_ENDIAN = new FormatAlignment(false, false);
    static final FormatAlignment BIG_ENDIAN = new FormatAlignment(true, false);

    private final boolean bigEndian;
    private final boolean nativeSizing;

    /**
     * The constructor is private, so only the four constants exist and instances can be compared
     * with ==.
     */
    private FormatAlignment(boolean bigEndian, boolean nativeSizing) {
        this.bigEndian = bigEndian;
        this.nativeSizing = nativeSizing;
    }

    /**
     * The alignment for the byte order character {@code c}, or {@code null} if {@code c} is none.
     */
    public static FormatAlignment fromChar(int c) {
        switch (c) {
            case '@':
                return NATIVE;
            case '=':
                return NATIVE_ORDER;
            case '<':
                return LITTLE_ENDIAN;
            case '>':
            case '!':
                return BIG_ENDIAN;
            default:
                // Any other character gives null, including a format character such as 'i', which
                // means the format has no order prefix.
                return null;
        }
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    /**
     * Native sizes and alignment ({@code @}).
     */
    public boolean isNative() {
        return nativeSizing;
    }
}
