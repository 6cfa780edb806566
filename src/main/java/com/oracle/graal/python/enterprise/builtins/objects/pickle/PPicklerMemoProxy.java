/*
 * Holds one PPickler as a Python-visible object, fixed at construction, so memo operations on this
 * object reach that pickler's memo through getPickler.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.truffle.api.object.Shape;

/** Pickler.memo: a view of the memo of its pickler. */
public final class PPicklerMemoProxy extends PythonBuiltinObject {
    private final PPickler pickler;

    public PPicklerMemoProxy(Object cls, Shape instanceShape, PPickler pickler) {
        super(cls, instanceShape);
        this.pickler = pickler;
    }

    public PPickler getPickler() {
        return pickler;
    }
}
