/*
 * Holds a compiled struct: the format bytes, the parsed codes, the alignment, the total byte size
 * and the value count, all final and set once at construction. The format and codes arrays are
 * compilation-final, so compiled code may treat their elements as constants. They must not be
 * modified after the object is built.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.object.Shape;

/**
 * A {@code _struct.Struct}: the format as given (ASCII bytes) and its parsed form.
 */
public final class PStruct extends PythonBuiltinObject {
    @CompilationFinal(dimensions = 1) private final byte[] format;
    @CompilationFinal(dimensions = 1) private final FormatCode[] codes;
    private final FormatAlignment formatAlignment;
    private final int size;
    /**
     * This must equal the sum of repeat over codes. unpackInternal allocates exactly len slots and
     * fills one per repeat.
     */
    private final int len;

    public PStruct(Object cls, Shape instanceShape, byte[] format, FormatAlignment formatAlignment, FormatCode[] codes, int size, int len) {
        super(cls, instanceShape);
        this.format = format;
        this.formatAlignment = formatAlignment;
        this.codes = codes;
        this.size = size;
        this.len = len;
    }

    public byte[] getFormat() {
        return format;
    }

    public FormatCode[] getCodes() {
        return codes;
    }

    public FormatAlignment getFormatAlignment() {
        return formatAlignment;
    }

    /**
     * The number of bytes of packed data ({@code calcsize}).
     */
    public int getSize() {
        return size;
    }

    /**
     * The number of values that pack takes and unpack gives.
     */
    public int getLen() {
        return len;
    }
}
