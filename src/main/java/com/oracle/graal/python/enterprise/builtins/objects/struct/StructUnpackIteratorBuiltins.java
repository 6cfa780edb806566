/*
 * Supplies the Python-level methods of the iterator that struct iter_unpack returns: it cannot be
 * constructed directly, it is its own iterator, it estimates how many records remain, and it
 * yields one tuple per struct-sized record. All state lives in the PStructUnpackIterator: the
 * buffer, the struct, the current byte index and an exhausted flag. Each __next__ call unpacks at
 * the index and then advances it by the struct size. When too few bytes remain for a full record,
 * __next__ sets the flag and releases the buffer. From then on, neither __next__ nor
 * __length_hint__ reads the buffer again.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import static com.oracle.graal.python.builtins.PythonBuiltinClassType.TypeError;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANNOT_CREATE_P_OBJECTS;

import java.util.List;

import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.enterprise.builtins.objects.iterator.PStructUnpackIterator;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructNodes.UnpackValueNode;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;

@CoreFunctions(extendClasses = PythonBuiltinClassType.PStructUnpackIterator)
public final class StructUnpackIteratorBuiltins extends PythonBuiltins {

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        // The factory list is generated by the Truffle DSL from every @GenerateNodeFactory class
        // nested here.
        return StructUnpackIteratorBuiltinsFactory.getFactories();
    }

    @Builtin(name = "__new__", minNumOfPositionalArgs = 1, takesVarArgs = true, takesVarKeywordArgs = true)
    @GenerateNodeFactory
    public abstract static class NewNode extends PythonBuiltinNode {
        /**
         * There is no successful path: the type is only created internally, so any Python call of
         * __new__ ends in a TypeError that names the requested type.
         */
        @Specialization
        static Object createNew(Object type, @SuppressWarnings("unused") Object[] args, @SuppressWarnings("unused") PKeyword[] kwargs,
                        @Cached PRaiseNode raiseNode) {
            throw raiseNode.raise(TypeError, CANNOT_CREATE_P_OBJECTS, type);
        }
    }

    @Builtin(name = "__iter__", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class IterNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object iter(PStructUnpackIterator self) {
            return self;
        }
    }

    @Builtin(name = "__length_hint__", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class LengthHintNode extends PythonUnaryBuiltinNode {
        /**
         * The limit lets up to three buffer library specializations be cached for the different
         * buffer kinds seen here.
         */
        @Specialization(limit = "3")
        static int lenHint(PStructUnpackIterator self,
                        @CachedLibrary("self.getBuffer()") PythonBufferAccessLibrary bufferLib) {
            // Exhaustion is checked first because the buffer was already released when the flag
            // was set, so its length must not be queried afterwards.
            if (self.isExhausted()) {
                return 0;
            }
            // the host does not stop a bytearray from shrinking under the iterator
            return Math.max(0, (bufferLib.getBufferLength(self.getBuffer()) - self.getIndex()) / self.getStruct().getSize());
        }
    }

    @Builtin(name = "__next__", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class NextNode extends PythonUnaryBuiltinNode {
        /**
         * Once exhausted, every call raises StopIteration without touching the buffer, so the
         * release in the other specialization happens at most once.
         */
        @Specialization(guards = "self.isExhausted()")
        static Object nextExhausted(@SuppressWarnings("unused") PStructUnpackIterator self,
                        @Cached PRaiseNode raiseNode) {
            throw raiseNode.raiseStopIteration();
        }

        /**
         * The guard splits on the same flag as the specialization above, so each call goes to
         * exactly one of them.
         */
        @Specialization(guards = "!self.isExhausted()", limit = "3")
        static Object next(VirtualFrame frame, PStructUnpackIterator self,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @Cached UnpackValueNode unpackValueNode,
                        @CachedLibrary("self.getBuffer()") PythonBufferAccessLibrary bufferLib,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            Object buffer = self.getBuffer();
            PStruct struct = self.getStruct();
            int index = self.getIndex();
            // Take a buffer length of 8, size 4 and index 4: 8 > 8 is false, so bytes 4 to 7 are
            // unpacked. On the next call 12 > 8 is true. A trailing partial record is never
            // unpacked.
            if (index + struct.getSize() > bufferLib.getBufferLength(buffer)) {
                // The flag is set before the release so that any later call, even after an
                // exception, takes the exhausted path instead of releasing again.
                self.setExhausted();
                bufferLib.release(buffer, frame, indirectCallData);
                throw raiseNode.get(inliningTarget).raiseStopIteration();
            }
            Object[] values = StructBuiltins.unpackFromBuffer(struct, buffer, index, bufferLib, unpackValueNode);
            // The index moves only after a successful unpack, so a failure inside unpackFromBuffer
            // leaves the iterator at the same record.
            self.setIndex(index + struct.getSize());
            return factory.createTuple(values);
        }
    }
}
