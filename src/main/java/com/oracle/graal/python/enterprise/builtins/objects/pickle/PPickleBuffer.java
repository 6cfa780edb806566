/*
 * Exposes a PickleBuffer as a buffer provider. hasBuffer always answers true, and acquire forwards
 * to whichever object owns the stored view, so callers never receive the stored view itself. After
 * setReleased clears the view, every acquire raises ValueError. The view field is the only state
 * that these paths share.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.OP_FORBIDDEN_ON_OBJECT;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAcquireLibrary;
import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.object.Shape;

/**
 * PickleBuffer: wraps a buffer of another object for out-of-band pickling. {@code view} is the
 * buffer acquired (read-only request) from the wrapped object when the PickleBuffer was made; it is
 * null after release(). Acquiring a buffer of the PickleBuffer acquires one of the wrapped object
 * (the owner of {@code view}) with the flags asked for, so a writable request works for a writable
 * object.
 */
@ExportLibrary(PythonBufferAcquireLibrary.class)
public final class PPickleBuffer extends PythonBuiltinObject {
    /**
     * Not final, because setReleased clears it; a null value is the only record that the buffer
     * was released.
     */
    private Object view;

    public PPickleBuffer(Object cls, Shape instanceShape, Object view) {
        super(cls, instanceShape);
        this.view = view;
    }

    /** The acquired buffer, or null once released. */
    public Object getView() {
        return view;
    }

    /** Forgets the buffer; the caller releases it through the buffer library. */
    public void setReleased() {
        this.view = null;
    }

    @ExportMessage
    boolean hasBuffer() {
        // True even after release; a released buffer is refused in acquire instead.
        return true;
    }

    @ExportMessage
    Object acquire(int flags,
                    @CachedLibrary(limit = "3") PythonBufferAccessLibrary bufferLib,
                    @CachedLibrary(limit = "3") PythonBufferAcquireLibrary acquireLib,
                    @Cached PRaiseNode raise) {
        // This check must come first, because getOwner needs a live view.
        if (view == null) {
            throw raise.raise(PythonBuiltinClassType.ValueError, OP_FORBIDDEN_ON_OBJECT, "PickleBuffer");
        }
        // Acquires from the owner instead of reusing view, so the new buffer honours the flags
        // asked for now and not the read-only request that view was made with.
        return acquireLib.acquire(bufferLib.getOwner(view), flags);
    }
}
