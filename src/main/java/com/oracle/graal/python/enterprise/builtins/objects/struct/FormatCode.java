/*
 * Describes the layout of packed struct data. FormatDef gives one format character's size and
 * alignment, taken from a fixed table for the chosen byte order mode. FormatCode places a run of
 * that character at an offset, with an element size and a repeat count. Packing and unpacking walk
 * the codes and, for each repeat r, touch the bytes at offset + r * size.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

/**
 * One item of a parsed struct format: what it is ({@link FormatDef}), where it lies in the packed
 * data and how many bytes it takes. A repeat count on {@code s} and {@code p} gives one code of that
 * many bytes; on any other format character it gives one code of that many values, each
 * {@code size} bytes after the one before.
 */
public final class FormatCode {

    /**
     * A format character with its size and alignment in one byte order mode.
     */
    public static final class FormatDef {
        // format characters with native and standard sizes, native alignment: c, size, std, align
        private static final int[][] TABLE = {
                        {'x', 1, 1, 1}, {'c', 1, 1, 1}, {'b', 1, 1, 1}, {'B', 1, 1, 1}, {'?', 1, 1, 1},
                        {'h', 2, 2, 2}, {'H', 2, 2, 2}, {'i', 4, 4, 4}, {'I', 4, 4, 4},
                        {'l', 8, 4, 8}, {'L', 8, 4, 8}, {'q', 8, 8, 8}, {'Q', 8, 8, 8},
                        {'n', 8, -1, 8}, {'N', 8, -1, 8}, {'e', 2, 2, 2}, {'f', 4, 4, 4},
                        {'d', 8, 8, 8}, {'s', 1, 1, 1}, {'p', 1, 1, 1}, {'P', 8, -1, 8}};

        public final char format;
        public final int size;
        public final int alignment;

        private FormatDef(char format, int size, int alignment) {
            this.format = format;
            this.size = size;
            this.alignment = alignment;
        }

        /**
         * The definition of {@code c} under {@code align}, or {@code null} if {@code c} is not a
         * format character there ({@code n}, {@code N} and {@code P} exist only natively).
         */
        public static FormatDef lookup(int c, FormatAlignment align) {
            for (int[] e : TABLE) {
                if (e[0] == c) {
                    // Native mode takes the native size column and any other mode the standard
                    // one. For example, 'l' is 8 bytes under '@' and 4 under '<'.
                    int size = align.isNative() ? e[1] : e[2];
                    // A standard size of -1 marks a character with no standard form, so it gives
                    // null outside native mode. Alignment is 0 outside native mode: 'q' aligns to
                    // 8 under '@' and to 0 under '='.
                    return size < 0 ? null : new FormatDef((char) c, size, align.isNative() ? e[3] : 0);
                }
            }
            return null;
        }

        public boolean isSigned() {
            // Only these lowercase integer codes count as signed. 'c', '?', 'x', 's', 'p', 'e',
            // 'f', 'd' and all uppercase codes are not.
            return format == 'b' || format == 'h' || format == 'i' || format == 'l' || format == 'q' || format == 'n';
        }
    }

    public final FormatDef formatDef;
    public final int offset;
    /**
     * The byte step between consecutive repeats; the pack and unpack loops advance by this for
     * each r.
     */
    public final int size;
    /**
     * The number of values this code contributes; the sum of repeat over all codes must equal
     * PStruct.getLen().
     */
    public final int repeat;

    FormatCode(FormatDef formatDef, int offset, int size, int repeat) {
        this.formatDef = formatDef;
        this.offset = offset;
        this.size = size;
        this.repeat = repeat;
    }

    public static FormatCode create(FormatDef formatDef, int offset, int size, int repeat) {
        return new FormatCode(formatDef, offset, size, repeat);
    }

    /**
     * The number of bytes this item takes in the packed data.
     */
    public int numBytes() {
        return size;
    }
}
