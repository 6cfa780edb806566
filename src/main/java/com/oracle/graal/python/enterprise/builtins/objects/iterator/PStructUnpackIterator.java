/*
 * Holds the state of one struct iter_unpack iteration: the struct whose format drives unpacking,
 * the buffer it reads, a mutable index that callers advance through setIndex, and a one-way
 * exhausted flag.
 */
package com.oracle.graal.python.enterprise.builtins.objects.iterator;

import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.graal.python.enterprise.builtins.objects.struct.PStruct;
import com.oracle.truffle.api.object.Shape;

/**
 * The iterator of {@code iter_unpack}: it holds the acquired buffer until it is exhausted, then
 * releases it.
 */
public final class PStructUnpackIterator extends PythonBuiltinObject {
    private final PStruct struct;
    private final Object buffer;
    /**
     * Starts at 0 from the field default; only callers move it, through setIndex.
     */
    private int index;
    /**
     * One-way: setExhausted has no way to clear it, so once set it stays set.
     */
    private boolean exhausted;

    public PStructUnpackIterator(Object cls, Shape instanceShape, PStruct struct, Object buffer) {
        super(cls, instanceShape);
        this.struct = struct;
        this.buffer = buffer;
    }

    public PStruct getStruct() {
        return struct;
    }

    public Object getBuffer() {
        return buffer;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isExhausted() {
        return exhausted;
    }

    public void setExhausted() {
        this.exhausted = true;
    }
}
