/*
 * Adds the raw and release methods to the PickleBuffer type. Both work on the buffer view the
 * PPickleBuffer holds, and a null view marks an object that has been released. raw rejects a
 * released or non-contiguous view, then builds a memoryview of the PickleBuffer and casts it to
 * unsigned bytes. release drops the view once and hands the underlying buffer back through the
 * buffer library, so a later raw call fails with ValueError. The node factories are generated from
 * the annotated inner classes and returned by getNodeFactories.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANNOT_EXTRACT_RAW_BUFFER_FROM_NON_CONTIGUOUS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.OP_FORBIDDEN_ON_OBJECT;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.util.List;

import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.memoryview.PMemoryView;
import com.oracle.graal.python.lib.PyMemoryViewFromObject;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgs;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

@CoreFunctions(extendClasses = PythonBuiltinClassType.PickleBuffer)
public final class PickleBufferBuiltins extends PythonBuiltins {
    /**
     * These are the method name and format code for the cast in raw: cast("B") flattens any shape
     * to one dimension of unsigned bytes.
     */
    static final TruffleString T_CAST = tsLiteral("cast");
    static final TruffleString T_B = tsLiteral("B");

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return PickleBufferBuiltinsFactory.getFactories();
    }

    /** A one-dimensional unsigned byte memoryview of the wrapped buffer. */
    @Builtin(name = "raw", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PickleBufferRawNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object raw(VirtualFrame frame, PPickleBuffer self,
                        @Bind("this") Node inliningTarget,
                        @Cached PyMemoryViewFromObject memoryViewNode,
                        @Cached PyObjectCallMethodObjArgs callMethod,
                        @Cached PRaiseNode.Lazy raiseNode) {
            Object view = self.getView();
            // A null view means release has already run, so there is nothing left to expose.
            if (view == null) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.ValueError, OP_FORBIDDEN_ON_OBJECT, "PickleBuffer");
            }
            // Only memoryview views are checked for contiguity, and other view objects skip this
            // check. A view that is neither C- nor Fortran-contiguous has no single run of bytes
            // to return.
            if (view instanceof PMemoryView && !((PMemoryView) view).isCContiguous() && !((PMemoryView) view).isFortranContiguous()) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.BufferError, CANNOT_EXTRACT_RAW_BUFFER_FROM_NON_CONTIGUOUS);
            }
            // The memoryview is taken of the PickleBuffer itself, not of the stored view, then
            // cast to B. For example, a C-contiguous 2x3 view of int16 comes out as a flat 12-byte
            // view.
            PMemoryView mv = memoryViewNode.execute(frame, self);
            return callMethod.execute(frame, inliningTarget, mv, T_CAST, T_B);
        }
    }

    /** Releases the wrapped buffer; later use raises ValueError. */
    @Builtin(name = "release", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PickleBufferReleaseNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object release(VirtualFrame frame, PPickleBuffer self,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary(limit = "3") PythonBufferAccessLibrary bufferLib) {
            Object view = self.getView();
            // Releasing twice is harmless, because the second call finds no view and just returns
            // None.
            if (view != null) {
                // The object is marked released before the underlying buffer is released, so it
                // already counts as released if that second step raises.
                self.setReleased();
                bufferLib.release(view, frame, indirectCallData);
            }
            return PNone.NONE;
        }
    }
}
