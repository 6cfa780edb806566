/*
 * Holds a reference to the unpickler whose memo this Python-level object exposes. The reference is
 * fixed at construction, so every access through getUnpickler reaches that unpickler's current
 * memo.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.truffle.api.object.Shape;

/** Unpickler.memo: a view of the memo of its unpickler. */
public final class PUnpicklerMemoProxy extends PythonBuiltinObject {
    private final PUnpickler unpickler;

    public PUnpicklerMemoProxy(Object cls, Shape instanceShape, PUnpickler unpickler) {
        super(cls, instanceShape);
        this.unpickler = unpickler;
    }

    public PUnpickler getUnpickler() {
        return unpickler;
    }
}
