/*
 * Makes PPickleBuffer objects usable through PythonBufferAcquireLibrary by registering an export
 * with two implementations that both forward hasBuffer and acquire to the PPickleBuffer's own
 * methods. The cached implementation is a node that creates its helper children (a buffer access
 * library, an acquire library and a raise node) on the first acquire call and reuses them
 * afterwards. The uncached implementation creates nothing and passes the libraries' uncached
 * instances on every call. Either kind of instance can serve any PPickleBuffer receiver, because
 * neither one stores the receiver it was created for.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAcquireLibrary;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(PPickleBuffer.class)
final class PPickleBufferGen {

    /**
     * Each factory is resolved once, when the class is initialized; the dynamic dispatch factory
     * is used only inside assertions.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);
    private static final LibraryFactory<PythonBufferAcquireLibrary> PYTHON_BUFFER_ACQUIRE_LIBRARY_ = LibraryFactory.resolve(PythonBufferAcquireLibrary.class);

    static {
        // The static initializer runs this registration when the class is first initialized, so
        // library lookups for a PPickleBuffer receiver can only reach these exports after that
        // point.
        LibraryExport.register(PPickleBuffer.class, new PythonBufferAcquireLibraryExports());
    }

    private PPickleBufferGen() {
    }

    @GeneratedBy(PPickleBuffer.class)
    private static final class PythonBufferAcquireLibraryExports extends LibraryExport<PythonBufferAcquireLibrary> {

        private PythonBufferAcquireLibraryExports() {
            super(PythonBufferAcquireLibrary.class, PPickleBuffer.class, false, false, 0);
        }

        @Override
        protected PythonBufferAcquireLibrary createUncached(Object receiver) {
            // The receiver is only checked here and is not stored, so the returned library accepts
            // any PPickleBuffer.
            assert receiver instanceof PPickleBuffer;
            return new Uncached();
        }

        @Override
        protected PythonBufferAcquireLibrary createCached(Object receiver) {
            assert receiver instanceof PPickleBuffer;
            return new Cached();
        }

        @GeneratedBy(PPickleBuffer.class)
        private static final class Cached extends PythonBufferAcquireLibrary {
            /**
             * Bit 0 is set once all three children below have been installed. Because the field is
             * compilation-final, compiled code treats its current value as a constant and must be
             * invalidated before it changes.
             */
            @CompilationFinal private int state_0_;
            /**
             * The three children start out null and are installed by executeAndSpecialize. They
             * are assigned only once.
             */
            @Node.Child private PythonBufferAccessLibrary bufferLib_;
            @Node.Child private PythonBufferAcquireLibrary acquireLib_;
            @Node.Child private PRaiseNode raise_;

            protected Cached() {

            }

            @Override
            public boolean accepts(Object receiver) {
                // The export is bound statically to the receiver class, so a PPickleBuffer that
                // also reports a dynamic dispatch target would conflict with it; the assertion
                // catches that case.
                assert !(receiver instanceof PPickleBuffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null :
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PPickleBuffer;
            }

            @Override
            public boolean hasBuffer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Cached libraries are nodes and have to be adopted into an AST before they are
                // used. The assertion checks that a parent exists.
                assert assertAdopted(this);
                PPickleBuffer pickleBuffer = (PPickleBuffer) receiver;
                // hasBuffer needs no cached helpers, so it takes no part in the specialization
                // state and never triggers it.
                return pickleBuffer.hasBuffer();
            }

            @Override
            public Object acquire(Object receiver, int flags) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted(this);
                PPickleBuffer pickleBuffer = (PPickleBuffer) receiver;
                int state_0 = state_0_;
                // The fast path runs only when the state bit is set and all three children read
                // back non-null. Each field is loaded into a local once, so one consistent set of
                // children is passed on.
                if (state_0 != 0) {
                    PythonBufferAccessLibrary bufferLib;
                    if ((bufferLib = this.bufferLib_) != null) {
                        PythonBufferAcquireLibrary acquireLib;
                        if ((acquireLib = this.acquireLib_) != null) {
                            PRaiseNode raise;
                            if ((raise = this.raise_) != null) {
                                return pickleBuffer.acquire(flags, bufferLib, acquireLib, raise);
                            }
                        }
                    }
                }
                // The node tree is about to change, so any compiled code that assumed the
                // uninitialized state is invalidated and execution continues in the interpreter.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(pickleBuffer, flags);
            }

            private Object executeAndSpecialize(PPickleBuffer pickleBuffer, int flags) {
                int state_0 = state_0_;
                // createDispatched(3) returns a library node that specializes for up to three
                // receiver classes before it falls back to a generic dispatch. insert adopts it as
                // a child of this node.
                PythonBufferAccessLibrary bufferLib = insert(PYTHON_BUFFER_ACCESS_LIBRARY_.createDispatched(3));
                Objects.requireNonNull(bufferLib, "Specialization 'acquire(PPickleBuffer, int, PythonBufferAccessLibrary, PythonBufferAcquireLibrary, PRaiseNode)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // The fence orders the construction of the child before the store that publishes
                // it. Without it, another thread reading bufferLib_ could see a reference to a
                // node that is not fully initialized.
                VarHandle.storeStoreFence();
                this.bufferLib_ = bufferLib;
                PythonBufferAcquireLibrary acquireLib = insert(PYTHON_BUFFER_ACQUIRE_LIBRARY_.createDispatched(3));
                Objects.requireNonNull(acquireLib, "Specialization 'acquire(PPickleBuffer, int, PythonBufferAccessLibrary, PythonBufferAcquireLibrary, PRaiseNode)' cache 'acquireLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.acquireLib_ = acquireLib;
                PRaiseNode raise = insert(PRaiseNode.create());
                Objects.requireNonNull(raise, "Specialization 'acquire(PPickleBuffer, int, PythonBufferAccessLibrary, PythonBufferAcquireLibrary, PRaiseNode)' cache 'raise' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.raise_ = raise;
                // The bit is set only after all three children are stored, so the fast path never
                // sees the flag without the children. On the first call, for example, state 0
                // becomes 1 and getCost switches from UNINITIALIZED to MONOMORPHIC.
                state_0 = state_0 | 0b1 /* add SPECIALIZED */;
                state_0_ = state_0;
                // The first call uses the fresh locals directly instead of re-reading the fields.
                return pickleBuffer.acquire(flags, bufferLib, acquireLib, raise);
            }

            @Override
            public NodeCost getCost() {
                // There is only one specialization, so any non-zero state reports MONOMORPHIC.
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                return NodeCost.MONOMORPHIC;
            }

        }

        @GeneratedBy(PPickleBuffer.class)
        @DenyReplace
        private static final class Uncached extends PythonBufferAcquireLibrary {

            protected Uncached() {

            }

            /**
             * The boundary keeps the instanceof check and the assertion out of compiled code.
             */
            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof PPickleBuffer) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null :
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof PPickleBuffer;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false means this library cannot be inserted as a child node, so one
                // instance can be used from anywhere without a parent.
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            public boolean hasBuffer(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PPickleBuffer pickleBuffer = (PPickleBuffer) receiver;
                return pickleBuffer.hasBuffer();
            }

            @TruffleBoundary
            @Override
            public Object acquire(Object receiver, int flags) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                PPickleBuffer pickleBuffer = (PPickleBuffer) receiver;
                // Every call passes the uncached variants of both libraries and the raise node.
                // Nothing is specialized, which is why getCost reports MEGAMORPHIC.
                return pickleBuffer.acquire(flags, PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(), PYTHON_BUFFER_ACQUIRE_LIBRARY_.getUncached(),
                                PRaiseNode.getUncached());
            }
        }

    }
}
