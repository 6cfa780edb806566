/*
 * Builds the Truffle nodes behind the pickle module's builtins. These cover the buffer, pickler
 * and unpickler constructors, the two memo proxies, and dump, dumps, load and loads. Each factory
 * hands out a node whose execute method reads a state bitfield and takes a fast path through
 * children cached on an earlier call; otherwise it falls to executeAndSpecialize, which creates
 * those children, records the active specialization in the state bits and calls the
 * implementation. The buffer constructor and loads first cache up to three receiver-specific
 * libraries, then switch to an uncached library. Dump, dumps and load read arguments through
 * ReadArgumentNode children and pack their inlined helpers' state into spare bits of their own
 * state word; loads keeps that state in its cache entries.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAcquireLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.builtins.objects.module.PythonModule;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickleBuffer;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickler;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPicklerFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPicklerMemoProxy;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpickler;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpicklerFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpicklerMemoProxy;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectGetIterNodeGen;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.lib.PyObjectLookupAttrNodeGen;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.PRaiseNodeGen;
import com.oracle.graal.python.nodes.argument.ReadArgumentNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.strings.TruffleString;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Container for one nested NodeFactory per builtin. Each factory is a stateless singleton, so the
 * same instance can be handed to any number of callers, and each create call still yields a fresh
 * node with its own state.
 */
@GeneratedBy(PickleModuleBuiltins.class)
@SuppressWarnings("unused")
public final class PickleModuleBuiltinsFactory {

    /**
     * Resolved once and shared by the buffer-constructor nodes. create(receiver) yields a library
     * specialized for the kind of that receiver, which is stored in a cache entry; getUncached()
     * yields the generic form used after a node stops caching per receiver.
     */
    private static final LibraryFactory<PythonBufferAcquireLibrary> PYTHON_BUFFER_ACQUIRE_LIBRARY_ = LibraryFactory.resolve(PythonBufferAcquireLibrary.class);
    /**
     * Same arrangement for the buffer access library, which only the loads node uses: a
     * specialized library per cache entry while fewer than three kinds have been seen, and the
     * uncached library afterwards.
     */
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);

    /**
     * Returns a fixed-size list over the nine factory singletons. Arrays.asList wraps the array
     * directly, so elements could be replaced through the list but its size cannot change.
     */
    public static List<NodeFactory<? extends PythonBuiltinBaseNode>> getFactories() {
        return Arrays.asList(new NodeFactory[]{ConstructPickleBufferNodeFactory.getInstance(),
                        ConstructPicklerNodeFactory.getInstance(), ConstructPicklerMemoProxyNodeFactory.getInstance(),
                        ConstructUnpicklerMemoProxyNodeFactory.getInstance(), ConstructUnpicklerNodeFactory.getInstance(),
                        PickleDumpNodeFactory.getInstance(), PickleDumpsNodeFactory.getInstance(),
                        PickleLoadNodeFactory.getInstance(), PickleLoadsNodeFactory.getInstance()});
    }

    /**
     * Factory for the node that builds a PPickleBuffer from a second argument, using a
     * buffer-acquire library chosen per kind of that argument.
     */
    @GeneratedBy(PickleModuleBuiltins.ConstructPickleBufferNode.class)
    @SuppressWarnings("unused")
    static final class ConstructPickleBufferNodeFactory implements NodeFactory<PickleModuleBuiltins.ConstructPickleBufferNode> {

        /**
         * The one instance handed out by getInstance; the private constructor keeps any other
         * instance from being made.
         */
        private static final ConstructPickleBufferNodeFactory CONSTRUCT_PICKLE_BUFFER_NODE_FACTORY_INSTANCE = new ConstructPickleBufferNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.ConstructPickleBufferNode.class)
        static final class ConstructPickleBufferNodeGen extends PickleModuleBuiltins.ConstructPickleBufferNode {

            /**
             * Updater for construct0_cache, used for the volatile read and the compare-and-set
             * that prepend a new entry. If two threads specialize at once, only one install of a
             * given head succeeds, and the other retries instead of overwriting it and losing an
             * entry.
             */
            static final InlineSupport.ReferenceField<Construct0Data> CONSTRUCT0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                            "construct0_cache",
                            Construct0Data.class);
            /**
             * Bit 0 is set while the per-receiver chain is in use; bit 1 is set once the node has
             * switched to the uncached library. The switch clears bit 0, so the bits are not both
             * set after it. The field is compilation-final, so compiled code folds it as a
             * constant and every write to it must follow transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Head of a singly linked list of at most three entries, newest first. Each entry
             * pairs a library that accepts one kind of second argument with its own call data and
             * object factory.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Construct0Data construct0_cache;

            /**
             * Call data and factory for the uncached path. Both are written only after a
             * store-store fence, and execute treats a null in either as not yet ready and goes on
             * to specialize.
             */
            @CompilerDirectives.CompilationFinal private IndirectCallData construct1_indirectCallData_;
            @Node.Child private PythonObjectFactory construct1_factory_;

            private ConstructPickleBufferNodeGen() {
            }

            /**
             * ExplodeLoop lets partial evaluation unroll the walk over construct0_cache. That is
             * bounded here because the chain never holds more than three entries.
             */
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                // The state is read once into a local, so each test below sees the same snapshot
                // even if another thread specializes meanwhile.
                int state_0 = state_0_;
                if (state_0 != 0 /* is-active construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */) {
                    if ((state_0 & 0b1) != 0 /* is-active construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */) {
                        // Returns through the first entry whose library accepts arg1Value. Entries
                        // are prepended, so the kind cached most recently is tried first.
                        for (Construct0Data s0_ = construct0_cache; s0_ != null; s0_ = s0_.next_) {
                            if ((s0_.acquireLib_.accepts(arg1Value))) {
                                return PickleModuleBuiltins.ConstructPickleBufferNode.construct(frameValue, arg0Value, arg1Value, s0_.indirectCallData_, s0_.acquireLib_, s0_.factory_);
                            }
                        }
                    }
                    // The uncached path needs no receiver check, since the uncached library
                    // handles any receiver; it only waits until both of its fields have been
                    // published.
                    if ((state_0 & 0b10) != 0 /* is-active construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */) {
                        IndirectCallData indirectCallData__ = this.construct1_indirectCallData_;
                        if (indirectCallData__ != null) {
                            PythonObjectFactory factory__ = this.construct1_factory_;
                            if (factory__ != null) {
                                // Sets this node as the encapsulating node while the uncached
                                // library runs. That library has no parent in the tree, so errors
                                // and source locations are attributed to this call site. The
                                // finally restores the previous node even when construct throws.
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    PythonBufferAcquireLibrary acquireLib__ = PYTHON_BUFFER_ACQUIRE_LIBRARY_.getUncached();
                                    return PickleModuleBuiltins.ConstructPickleBufferNode.construct(frameValue, arg0Value, arg1Value, indirectCallData__, acquireLib__, factory__);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // No cached path matched. Compiled code is discarded and invalidated before
                // specializing, because specialization rewrites compilation-final fields that the
                // compiled code had treated as constants.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value);
            }

            @SuppressWarnings("static-method")
            private PPickleBuffer executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                int state_0 = state_0_;
                // Per-receiver caching is attempted only while the uncached path is off. Once bit
                // 1 is set, every later miss skips this loop and goes straight to the generic
                // block.
                if ((state_0 & 0b10) == 0 /* is-not construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */) {
                    // The loop repeats only when the compare-and-set below loses a race. Each pass
                    // starts from a fresh volatile read, so the new entry always links onto the
                    // current head.
                    while (true) {
                        int count0_ = 0;
                        Construct0Data s0_ = CONSTRUCT0_CACHE_UPDATER.getVolatile(this);
                        Construct0Data s0_original = s0_;
                        // count0_ ends as the number of entries passed without a match. When s0_
                        // ends null it therefore equals the chain length.
                        while (s0_ != null) {
                            if ((s0_.acquireLib_.accepts(arg1Value))) {
                                break;
                            }
                            s0_ = s0_.next_;
                            count0_++;
                        }
                        // Worked case: the first three distinct buffer kinds each add an entry,
                        // with count0_ at 0, 1 and 2. A fourth unaccepted kind walks three
                        // entries, so count0_ is 3 and no entry is added. s0_ stays null and
                        // control reaches the uncached block.
                        if (s0_ == null && count0_ < (3)) {
                            // The new entry's next_ is the head read earlier, so it becomes the
                            // new head and the older entries stay reachable behind it.
                            s0_ = insert(new Construct0Data(s0_original));
                            // Call data is created for the entry node rather than for this node,
                            // so each cached kind gets its own.
                            IndirectCallData indirectCallData__ = IndirectCallData.createFor(s0_);
                            Objects.requireNonNull(indirectCallData__, "Specialization 'construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.indirectCallData_ = indirectCallData__;
                            // The library is created for this exact argument, which is what makes
                            // accepts return true for later arguments of the same kind.
                            PythonBufferAcquireLibrary acquireLib__1 = s0_.insert(PYTHON_BUFFER_ACQUIRE_LIBRARY_.create(arg1Value));
                            Objects.requireNonNull(acquireLib__1, "Specialization 'construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory)' cache 'acquireLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.acquireLib_ = acquireLib__1;
                            PythonObjectFactory factory__ = s0_.insert((PythonObjectFactory.create()));
                            Objects.requireNonNull(factory__, "Specialization 'construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s0_.factory_ = factory__;
                            // The filled entry is published only if the head is still the one read
                            // at the start of the pass. On failure the loop restarts, and the
                            // unlinked entry is simply dropped.
                            if (!CONSTRUCT0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                continue;
                            }
                            // The bit is set only after the entry is visible in the chain, so
                            // execute never sees bit 0 with an empty chain from this path.
                            state_0 = state_0 | 0b1 /* add construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */;
                            this.state_0_ = state_0;
                        }
                        // s0_ is non-null here either because the walk found an accepting entry or
                        // because one was just installed.
                        if (s0_ != null) {
                            return PickleModuleBuiltins.ConstructPickleBufferNode.construct(frameValue, arg0Value, arg1Value, s0_.indirectCallData_, s0_.acquireLib_, s0_.factory_);
                        }
                        break;
                    }
                }
                {
                    // Generic block, reached once the chain holds three entries and none accepts,
                    // or when bit 1 is already set.
                    PythonBufferAcquireLibrary acquireLib__2 = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        // The call data here belongs to this node, since the generic path has no
                        // entry node of its own.
                        IndirectCallData indirectCallData__ = IndirectCallData.createFor(this);
                        Objects.requireNonNull(indirectCallData__, "Specialization 'construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        // The fence orders the writes that built the call data before the store
                        // into the field. A thread that reads the field as non-null therefore sees
                        // a fully built object.
                        VarHandle.storeStoreFence();
                        this.construct1_indirectCallData_ = indirectCallData__;
                        acquireLib__2 = PYTHON_BUFFER_ACQUIRE_LIBRARY_.getUncached();
                        PythonObjectFactory factory__1 = insert((PythonObjectFactory.create()));
                        Objects.requireNonNull(factory__1, "Specialization 'construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.construct1_factory_ = factory__1;
                        // Dropping the chain lets its entries be collected. Together with clearing
                        // bit 0, it makes execute use only the uncached path from now on.
                        this.construct0_cache = null;
                        // Worked state: starting from 0b1, masking with 0xfffffffe gives 0b0, and
                        // or-ing in 0b10 then gives 0b10.
                        state_0 = state_0 & 0xfffffffe /* remove construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */;
                        state_0 = state_0 | 0b10 /* add construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) > construct(VirtualFrame, Object, Object, IndirectCallData, PythonBufferAcquireLibrary, PythonObjectFactory) */;
                        this.state_0_ = state_0;
                        return PickleModuleBuiltins.ConstructPickleBufferNode.construct(frameValue, arg0Value, arg1Value, indirectCallData__, acquireLib__2, factory__1);
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
            }

            /**
             * State 0 reports uninitialized. One active bit with at most one chain entry counts as
             * monomorphic, which includes the uncached state because its chain is null. Anything
             * else is polymorphic.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    // state & (state - 1) clears the lowest set bit, so it is zero exactly when
                    // one bit is set. For example, 0b10 & 0b01 is 0, while 0b11 & 0b10 is 0b10.
                    if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                        Construct0Data s0_ = construct0_cache;
                        if (s0_ == null || s0_.next_ == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * One cache entry. DenyReplace keeps the entry from being replaced in the tree. Insert
             * adopts it as a child of the node, so the library and factory inserted into it are
             * adopted in turn.
             */
            @GeneratedBy(PickleModuleBuiltins.ConstructPickleBufferNode.class)
            @DenyReplace
            private static final class Construct0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * The entry added before this one, or null for the oldest. It is a child link, so
                 * the whole chain hangs under the owning node.
                 */
                @Node.Child Construct0Data next_;
                @CompilerDirectives.CompilationFinal IndirectCallData indirectCallData_;
                @Node.Child PythonBufferAcquireLibrary acquireLib_;
                @Node.Child PythonObjectFactory factory_;

                Construct0Data(Construct0Data next_) {
                    this.next_ = next_;
                }

                /**
                 * Entries report NONE so they add nothing of their own; the owning node's getCost
                 * accounts for the chain.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

        }

        private ConstructPickleBufferNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.ConstructPickleBufferNode> getNodeClass() {
            return PickleModuleBuiltins.ConstructPickleBufferNode.class;
        }

        /**
         * Two Node entries stand for the two values execute receives besides the frame; this node
         * has no argument children.
         */
        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class);
        }

        /**
         * One constructor signature with no parameters, which matches the only form createNode
         * accepts.
         */
        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        /**
         * Only an empty argument list is accepted; any argument at all makes this throw
         * IllegalArgumentException.
         */
        @Override
        public PickleModuleBuiltins.ConstructPickleBufferNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.ConstructPickleBufferNode> getInstance() {
            return CONSTRUCT_PICKLE_BUFFER_NODE_FACTORY_INSTANCE;
        }

        /**
         * Each call builds a fresh node with state 0, so the node's first execute always runs
         * executeAndSpecialize.
         */
        @NeverDefault
        public static PickleModuleBuiltins.ConstructPickleBufferNode create() {
            return new ConstructPickleBufferNodeGen();
        }

    }

    /**
     * Factory for the node that builds a PPickler from positional and keyword arguments. It has
     * one specialization whose only cached value is an object factory.
     */
    @GeneratedBy(PickleModuleBuiltins.ConstructPicklerNode.class)
    @SuppressWarnings("unused")
    static final class ConstructPicklerNodeFactory implements NodeFactory<PickleModuleBuiltins.ConstructPicklerNode> {

        private static final ConstructPicklerNodeFactory CONSTRUCT_PICKLER_NODE_FACTORY_INSTANCE = new ConstructPicklerNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.ConstructPicklerNode.class)
        static final class ConstructPicklerNodeGen extends PickleModuleBuiltins.ConstructPicklerNode {

            /**
             * Bit 0 is set once factory_ holds its object factory; this node uses no other bits.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;

            @Node.Child private PythonObjectFactory factory_;

            private ConstructPicklerNodeGen() {
            }

            /**
             * No argument is type-checked, so the only miss is a call made before factory_ has
             * been published. The frame is not passed on to construct.
             */
            @Override
            public Object execute(
                            VirtualFrame frameValue,
                            Object arg0Value,
                            Object[] arg1Value,
                            PKeyword[] arg2Value) {
                int state_0 = state_0_;
                if (state_0 != 0 /* is-active construct(Object, Object[], PKeyword[], PythonObjectFactory) */) {
                    PythonObjectFactory factory__ = this.factory_;
                    if (factory__ != null) {
                        return construct(arg0Value, arg1Value, arg2Value, factory__);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Has no guards, so it always succeeds and never throws
             * UnsupportedSpecializationException. It creates the object factory, fences, publishes
             * it, sets bit 0 and then constructs the pickler.
             */
            private PPickler executeAndSpecialize(
                            Object arg0Value,
                            Object[] arg1Value,
                            PKeyword[] arg2Value) {
                int state_0 = state_0_;
                PythonObjectFactory factory__ = insert((PythonObjectFactory.create()));
                Objects.requireNonNull(factory__, "Specialization 'construct(Object, Object[], PKeyword[], PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // The fence makes the fully built factory visible before the field that execute
                // tests for null.
                VarHandle.storeStoreFence();
                this.factory_ = factory__;
                state_0 = state_0 | 0b1 /* add construct(Object, Object[], PKeyword[], PythonObjectFactory) */;
                this.state_0_ = state_0;
                return construct(arg0Value, arg1Value, arg2Value, factory__);
            }

            /**
             * Only two outcomes are possible here, since there is a single specialization with no
             * polymorphic cache.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private ConstructPicklerNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.ConstructPicklerNode> getNodeClass() {
            return PickleModuleBuiltins.ConstructPicklerNode.class;
        }

        /**
         * Three Node entries correspond to the three values execute takes after the frame: the
         * first argument, the positional array and the keyword array.
         */
        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        /**
         * Like the other argument-free factories, this accepts only an empty argument list.
         */
        @Override
        public PickleModuleBuiltins.ConstructPicklerNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.ConstructPicklerNode> getInstance() {
            return CONSTRUCT_PICKLER_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.ConstructPicklerNode create() {
            return new ConstructPicklerNodeGen();
        }

    }

    /**
     * Factory for the node that wraps an existing PPickler in a PPicklerMemoProxy.
     */
    @GeneratedBy(PickleModuleBuiltins.ConstructPicklerMemoProxyNode.class)
    @SuppressWarnings("unused")
    static final class ConstructPicklerMemoProxyNodeFactory implements NodeFactory<PickleModuleBuiltins.ConstructPicklerMemoProxyNode> {

        private static final ConstructPicklerMemoProxyNodeFactory CONSTRUCT_PICKLER_MEMO_PROXY_NODE_FACTORY_INSTANCE = new ConstructPicklerMemoProxyNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.ConstructPicklerMemoProxyNode.class)
        static final class ConstructPicklerMemoProxyNodeGen extends PickleModuleBuiltins.ConstructPicklerMemoProxyNode {

            @CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Object factory created on the first call whose second argument is a PPickler.
             */
            @Node.Child private PythonObjectFactory factory_;

            private ConstructPicklerMemoProxyNodeGen() {
            }

            /**
             * The fast path also requires arg1Value to be a PPickler. Any other second value
             * misses every time and reaches executeAndSpecialize, which throws.
             */
            @Override
            public Object execute(
                            VirtualFrame frameValue,
                            Object arg0Value,
                            Object arg1Value) {
                int state_0 = state_0_;
                if (state_0 != 0 /* is-active construct(Object, PPickler, PythonObjectFactory) */) {
                    if (arg1Value instanceof PPickler) {
                        PPickler arg1Value_ = (PPickler) arg1Value;
                        PythonObjectFactory factory__ = this.factory_;
                        if (factory__ != null) {
                            return construct(arg0Value, arg1Value_, factory__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Checks the same PPickler guard as execute. The factory is created, fenced and
             * published only when the guard holds, so a failing call leaves the state at its
             * previous value.
             */
            private PPicklerMemoProxy executeAndSpecialize(
                            Object arg0Value,
                            Object arg1Value) {
                int state_0 = state_0_;
                if (arg1Value instanceof PPickler) {
                    PPickler arg1Value_ = (PPickler) arg1Value;
                    PythonObjectFactory factory__ = insert((PythonObjectFactory.create()));
                    Objects.requireNonNull(factory__, "Specialization 'construct(Object, PPickler, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.factory_ = factory__;
                    state_0 = state_0 | 0b1 /* add construct(Object, PPickler, PythonObjectFactory) */;
                    this.state_0_ = state_0;
                    return construct(arg0Value, arg1Value_, factory__);
                }
                // The child array holds nulls because the values arrive as execute parameters, not
                // from child nodes. The exception carries the values for the error report; for
                // example, an integer passed as the second argument ends here.
                throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value, arg1Value);
            }

            /**
             * Monomorphic once the single specialization has run, otherwise uninitialized.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private ConstructPicklerMemoProxyNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.ConstructPicklerMemoProxyNode> getNodeClass() {
            return PickleModuleBuiltins.ConstructPicklerMemoProxyNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public PickleModuleBuiltins.ConstructPicklerMemoProxyNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.ConstructPicklerMemoProxyNode> getInstance() {
            return CONSTRUCT_PICKLER_MEMO_PROXY_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.ConstructPicklerMemoProxyNode create() {
            return new ConstructPicklerMemoProxyNodeGen();
        }

    }

    /**
     * Factory for the node that wraps an existing PUnpickler in a PUnpicklerMemoProxy. It has the
     * same shape as the pickler memo-proxy factory, with PUnpickler as the guard type.
     */
    @GeneratedBy(PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode.class)
    @SuppressWarnings("unused")
    static final class ConstructUnpicklerMemoProxyNodeFactory implements NodeFactory<PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode> {

        private static final ConstructUnpicklerMemoProxyNodeFactory CONSTRUCT_UNPICKLER_MEMO_PROXY_NODE_FACTORY_INSTANCE = new ConstructUnpicklerMemoProxyNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode.class)
        static final class ConstructUnpicklerMemoProxyNodeGen extends PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode {

            @CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Object factory created on the first call whose second argument is a PUnpickler.
             */
            @Node.Child private PythonObjectFactory factory_;

            private ConstructUnpicklerMemoProxyNodeGen() {
            }

            @Override
            public Object execute(
                            VirtualFrame frameValue,
                            Object arg0Value,
                            Object arg1Value) {
                int state_0 = state_0_;
                // Both the state bit and the PUnpickler type must hold; a call with any other
                // second value goes to executeAndSpecialize and ends in an exception there.
                if (state_0 != 0 /* is-active construct(Object, PUnpickler, PythonObjectFactory) */) {
                    if (arg1Value instanceof PUnpickler) {
                        PUnpickler arg1Value_ = (PUnpickler) arg1Value;
                        PythonObjectFactory factory__ = this.factory_;
                        if (factory__ != null) {
                            return construct(arg0Value, arg1Value_, factory__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Checks the PUnpickler guard first; only then does it create and publish the factory.
             * Otherwise it throws UnsupportedSpecializationException with null child entries,
             * because the arguments come straight from execute.
             */
            private PUnpicklerMemoProxy executeAndSpecialize(
                            Object arg0Value,
                            Object arg1Value) {
                int state_0 = state_0_;
                if (arg1Value instanceof PUnpickler) {
                    PUnpickler arg1Value_ = (PUnpickler) arg1Value;
                    PythonObjectFactory factory__ = insert((PythonObjectFactory.create()));
                    Objects.requireNonNull(factory__, "Specialization 'construct(Object, PUnpickler, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.factory_ = factory__;
                    state_0 = state_0 | 0b1 /* add construct(Object, PUnpickler, PythonObjectFactory) */;
                    this.state_0_ = state_0;
                    return construct(arg0Value, arg1Value_, factory__);
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null, null}, arg0Value, arg1Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private ConstructUnpicklerMemoProxyNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode> getNodeClass() {
            return PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode> getInstance() {
            return CONSTRUCT_UNPICKLER_MEMO_PROXY_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.ConstructUnpicklerMemoProxyNode create() {
            return new ConstructUnpicklerMemoProxyNodeGen();
        }

    }

    /**
     * Factory for the node that builds a PUnpickler from positional and keyword arguments. Like
     * the pickler constructor, it has one unguarded specialization.
     */
    @GeneratedBy(PickleModuleBuiltins.ConstructUnpicklerNode.class)
    @SuppressWarnings("unused")
    static final class ConstructUnpicklerNodeFactory implements NodeFactory<PickleModuleBuiltins.ConstructUnpicklerNode> {

        private static final ConstructUnpicklerNodeFactory CONSTRUCT_UNPICKLER_NODE_FACTORY_INSTANCE = new ConstructUnpicklerNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.ConstructUnpicklerNode.class)
        static final class ConstructUnpicklerNodeGen extends PickleModuleBuiltins.ConstructUnpicklerNode {

            @CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Object factory published once by the first call; execute uses it only when it is
             * non-null.
             */
            @Node.Child private PythonObjectFactory factory_;

            private ConstructUnpicklerNodeGen() {
            }

            @Override
            public Object execute(
                            VirtualFrame frameValue,
                            Object arg0Value,
                            Object[] arg1Value,
                            PKeyword[] arg2Value) {
                int state_0 = state_0_;
                // Any argument types are accepted, so this misses only before the first
                // specialization has stored factory_.
                if (state_0 != 0 /* is-active construct(Object, Object[], PKeyword[], PythonObjectFactory) */) {
                    PythonObjectFactory factory__ = this.factory_;
                    if (factory__ != null) {
                        return construct(arg0Value, arg1Value, arg2Value, factory__);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value, arg2Value);
            }

            /**
             * Always succeeds: it creates the factory, fences, publishes, sets bit 0 and
             * constructs the unpickler.
             */
            private PUnpickler executeAndSpecialize(
                            Object arg0Value,
                            Object[] arg1Value,
                            PKeyword[] arg2Value) {
                int state_0 = state_0_;
                PythonObjectFactory factory__ = insert((PythonObjectFactory.create()));
                Objects.requireNonNull(factory__, "Specialization 'construct(Object, Object[], PKeyword[], PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.factory_ = factory__;
                state_0 = state_0 | 0b1 /* add construct(Object, Object[], PKeyword[], PythonObjectFactory) */;
                this.state_0_ = state_0;
                return construct(arg0Value, arg1Value, arg2Value, factory__);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private ConstructUnpicklerNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.ConstructUnpicklerNode> getNodeClass() {
            return PickleModuleBuiltins.ConstructUnpicklerNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public PickleModuleBuiltins.ConstructUnpicklerNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.ConstructUnpicklerNode> getInstance() {
            return CONSTRUCT_UNPICKLER_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.ConstructUnpicklerNode create() {
            return new ConstructUnpicklerNodeGen();
        }

    }

    /**
     * Factory for the dump builtin node, which reads six arguments from the frame through
     * ReadArgumentNode children.
     */
    @GeneratedBy(PickleModuleBuiltins.PickleDumpNode.class)
    @SuppressWarnings("unused")
    static final class PickleDumpNodeFactory implements NodeFactory<PickleModuleBuiltins.PickleDumpNode> {

        private static final PickleDumpNodeFactory PICKLE_DUMP_NODE_FACTORY_INSTANCE = new PickleDumpNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.PickleDumpNode.class)
        static final class PickleDumpNodeGen extends PickleModuleBuiltins.PickleDumpNode {

            /**
             * Gives the inlined helpers access to slices of state_0_. Bit 0 is this node's own
             * specialization bit, bits 1 to 5 belong to the attribute lookup and bit 6 to the
             * raise helper, so the slices never overlap.
             */
            private static final InlineSupport.StateField STATE_0_PickleDumpNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Six argument readers, filled from the constructor's array. Execute evaluates all of
             * them, in order 0 to 5, on every call before any guard is checked.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            @Child private ReadArgumentNode arguments4_;
            @Child private ReadArgumentNode arguments5_;
            /**
             * The inlined helpers update their bits of this field through the updater rather than
             * by normal field access, which is why the field is marked as accessed that way.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

            /**
             * These three children are created together on the first call that passes the type
             * guards. Execute takes the fast path only when all three are non-null.
             */
            @Child private PPickler.DumpNode dumpNode_;
            @Child private PPickler.FlushToFileNode flushToFileNode_;
            @Child private PythonObjectFactory factory_;

            /**
             * Static and shared by every node of this class, this helper holds no per-node data
             * itself. It reads and writes bits 1 to 5 of state_0_ and the ten lookup__field slots
             * of whichever node is passed as the inlining target.
             */
            private static final PyObjectLookupAttr INLINED_LOOKUP_ = PyObjectLookupAttrNodeGen.inline(
                            InlineSupport.InlineTarget.create(PyObjectLookupAttr.class,
                                            PickleDumpNodeGen.STATE_0_PickleDumpNode_UPDATER.subUpdater(1, 5),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field1_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field2_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field3_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field4_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field5_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field6_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field7_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field8_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field9_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field10_", Node.class)));
            /**
             * Node slots owned by the inlined attribute lookup. They are filled only through its
             * ReferenceField updaters and are adopted as children of this node.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field1_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field2_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field3_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field4_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field5_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field6_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field7_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field8_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field9_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field10_;
            /**
             * The raise helper is inlined the same way, using bit 6 of state_0_ and the single
             * slot raiseNode__field1_.
             */
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(
                            InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                                            PickleDumpNodeGen.STATE_0_PickleDumpNode_UPDATER.subUpdater(6, 1),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode__field1_", Node.class)));
            @Node.Child @InlineSupport.UnsafeAccessedField private Node raiseNode__field1_;

            /**
             * The array first passes through createCasts, which this node inherits. A null array
             * leaves all six children null, and an array with fewer than six elements leaves the
             * trailing children null.
             */
            private PickleDumpNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
                this.arguments4_ = arguments_ != null && 4 < arguments_.length ? arguments_[4] : null;
                this.arguments5_ = arguments_ != null && 5 < arguments_.length ? arguments_[5] : null;
            }

            @Override
            public Object execute(VirtualFrame frameValue) {
                // The state is read once before the argument readers run, and that one snapshot is
                // used for the guard below.
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                Object arguments4Value_ = this.arguments4_.execute(frameValue);
                Object arguments5Value_ = this.arguments5_.execute(frameValue);
                // The fast path needs the dump bit, a PythonModule first argument, an Integer
                // fourth and a Boolean fifth. The Integer and Boolean are unboxed to int and
                // boolean for the call, while the second, third and sixth values pass on unchecked
                // as Objects.
                if ((state_0 & 0b1) != 0 /* is-active dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy) */
                                && arguments0Value_ instanceof PythonModule && arguments3Value_ instanceof Integer) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    int arguments3Value__ = (Integer) arguments3Value_;
                    if (arguments4Value_ instanceof Boolean) {
                        boolean arguments4Value__ = (Boolean) arguments4Value_;
                        PPickler.DumpNode dumpNode__ = this.dumpNode_;
                        if (dumpNode__ != null) {
                            PPickler.FlushToFileNode flushToFileNode__ = this.flushToFileNode_;
                            if (flushToFileNode__ != null) {
                                PythonObjectFactory factory__ = this.factory_;
                                if (factory__ != null) {
                                    // The inlining target is this node, because the inlined lookup
                                    // and raise helpers keep their state in this node's state_0_
                                    // and field slots.
                                    Node inliningTarget__ = this;
                                    return PickleModuleBuiltins.PickleDumpNode.dump(frameValue, arguments0Value__, arguments1Value_, arguments2Value_, arguments3Value__, arguments4Value__, arguments5Value_, inliningTarget__, dumpNode__, flushToFileNode__, INLINED_LOOKUP_, factory__, INLINED_RAISE_NODE_);
                                }
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_, arguments4Value_, arguments5Value_);
            }

            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value, Object arg5Value) {
                int state_0 = state_0_;
                Node inliningTarget__2 = null;
                // These are the same type guards as the fast path. If any fails, no child is
                // created, the state is untouched and the method throws.
                if (arg0Value instanceof PythonModule && arg3Value instanceof Integer) {
                    PythonModule cond0_ = (PythonModule) arg0Value;
                    int arg3Value_ = (Integer) arg3Value;
                    if (arg4Value instanceof Boolean) {
                        boolean arg4Value_ = (Boolean) arg4Value;
                        inliningTarget__2 = this;
                        // insert adopts the new node as a child before it is stored, and the fence
                        // after the null check makes it fully visible before execute can read it.
                        PPickler.DumpNode dumpNode_shared = insert((PPicklerFactory.DumpNodeGen.create()));
                        Objects.requireNonNull(dumpNode_shared, "Specialization 'dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy)' cache 'dumpNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.dumpNode_ = dumpNode_shared;
                        PPickler.FlushToFileNode flushToFileNode__1 = insert((PPicklerFactory.FlushToFileNodeGen.create()));
                        Objects.requireNonNull(flushToFileNode__1, "Specialization 'dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy)' cache 'flushToFileNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.flushToFileNode_ = flushToFileNode__1;
                        PythonObjectFactory factory__1 = insert((PythonObjectFactory.create()));
                        Objects.requireNonNull(factory__1, "Specialization 'dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.factory_ = factory__1;
                        // Bit 0 is set only after all three children are published, so a fast-path
                        // reader that sees the bit also finds the children non-null.
                        state_0 = state_0 | 0b1 /* add dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy) */;
                        this.state_0_ = state_0;
                        return PickleModuleBuiltins.PickleDumpNode.dump(frameValue, cond0_, arg1Value, arg2Value, arg3Value_, arg4Value_, arg5Value, inliningTarget__2, dumpNode_shared, flushToFileNode__1, INLINED_LOOKUP_, factory__1, INLINED_RAISE_NODE_);
                    }
                }
                // The six argument children are reported with the values, so the failure can be
                // tied to the nodes that produced them. For example, a fourth value that is a Long
                // rather than an Integer fails the instanceof test and ends here.
                throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_, this.arguments4_, this.arguments5_}, arg0Value, arg1Value, arg2Value, arg3Value, arg4Value, arg5Value);
            }

            /**
             * Only bit 0 is tested. The higher bits belong to the inlined helpers and say nothing
             * about whether this node has specialized.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b1) == 0 /* is-not dump(VirtualFrame, PythonModule, Object, Object, int, boolean, Object, Node, DumpNode, FlushToFileNode, PyObjectLookupAttr, PythonObjectFactory, Lazy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private PickleDumpNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.PickleDumpNode> getNodeClass() {
            return PickleModuleBuiltins.PickleDumpNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Six ReadArgumentNode entries, one for each argument child that the node evaluates in
            // execute.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        /**
         * Accepts exactly one argument that is either a ReadArgumentNode array or null. A null is
         * passed on to the constructor, which then leaves every child null.
         */
        @Override
        public PickleModuleBuiltins.PickleDumpNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.PickleDumpNode> getInstance() {
            return PICKLE_DUMP_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.PickleDumpNode create(ReadArgumentNode[] arguments) {
            return new PickleDumpNodeGen(arguments);
        }

    }

    /**
     * Factory for the dumps builtin node, which reads five arguments and needs no attribute
     * lookup.
     */
    @GeneratedBy(PickleModuleBuiltins.PickleDumpsNode.class)
    @SuppressWarnings("unused")
    static final class PickleDumpsNodeFactory implements NodeFactory<PickleModuleBuiltins.PickleDumpsNode> {

        private static final PickleDumpsNodeFactory PICKLE_DUMPS_NODE_FACTORY_INSTANCE = new PickleDumpsNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.PickleDumpsNode.class)
        static final class PickleDumpsNodeGen extends PickleModuleBuiltins.PickleDumpsNode {

            /**
             * The state word is split into bit 0 for this node's specialization and bit 1 for the
             * inlined raise helper.
             */
            private static final InlineSupport.StateField STATE_0_PickleDumpsNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Five argument readers; all are evaluated on every call, in order, before the guards
             * run.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            @Child private ReadArgumentNode arguments4_;
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

            /**
             * Children created together by the first call that passes the guards; the fast path
             * requires both to be non-null.
             */
            @Child private PPickler.DumpNode dumpNode_;
            @Child private PythonObjectFactory factory_;

            /**
             * The raise helper uses bit 1 of state_0_ and the slot raiseNode__field1_ of the node
             * given as the inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(
                            InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                                            PickleDumpsNodeGen.STATE_0_PickleDumpsNode_UPDATER.subUpdater(1, 1),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode__field1_", Node.class)));
            @Node.Child @InlineSupport.UnsafeAccessedField private Node raiseNode__field1_;

            /**
             * Same construction as the dump node, but with five slots; missing or null entries
             * leave the corresponding children null.
             */
            private PickleDumpsNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
                this.arguments4_ = arguments_ != null && 4 < arguments_.length ? arguments_[4] : null;
            }

            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                Object arguments4Value_ = this.arguments4_.execute(frameValue);
                // The fast path needs the dumps bit, a PythonModule first argument, an Integer
                // third and a Boolean fourth. The second and fifth values pass on unchecked.
                if ((state_0 & 0b1) != 0 /* is-active dump(VirtualFrame, PythonModule, Object, int, boolean, Object, Node, DumpNode, PythonObjectFactory, Lazy) */
                                && arguments0Value_ instanceof PythonModule && arguments2Value_ instanceof Integer) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    int arguments2Value__ = (Integer) arguments2Value_;
                    if (arguments3Value_ instanceof Boolean) {
                        boolean arguments3Value__ = (Boolean) arguments3Value_;
                        PPickler.DumpNode dumpNode__ = this.dumpNode_;
                        if (dumpNode__ != null) {
                            PythonObjectFactory factory__ = this.factory_;
                            if (factory__ != null) {
                                // The inlining target is this node, since the raise helper stores
                                // its state in this node's fields.
                                Node inliningTarget__ = this;
                                return PickleModuleBuiltins.PickleDumpsNode.dump(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, arguments4Value_, inliningTarget__, dumpNode__, factory__, INLINED_RAISE_NODE_);
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_, arguments4Value_);
            }

            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value) {
                int state_0 = state_0_;
                Node inliningTarget__2 = null;
                // Checks the same guards as execute. If they pass, it builds and publishes the
                // dump node and object factory before setting bit 0; if not, it throws.
                if (arg0Value instanceof PythonModule && arg2Value instanceof Integer) {
                    PythonModule cond0_ = (PythonModule) arg0Value;
                    int arg2Value_ = (Integer) arg2Value;
                    if (arg3Value instanceof Boolean) {
                        boolean arg3Value_ = (Boolean) arg3Value;
                        inliningTarget__2 = this;
                        PPickler.DumpNode dumpNode_shared = insert((PPicklerFactory.DumpNodeGen.create()));
                        Objects.requireNonNull(dumpNode_shared, "Specialization 'dump(VirtualFrame, PythonModule, Object, int, boolean, Object, Node, DumpNode, PythonObjectFactory, Lazy)' cache 'dumpNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.dumpNode_ = dumpNode_shared;
                        PythonObjectFactory factory__1 = insert((PythonObjectFactory.create()));
                        Objects.requireNonNull(factory__1, "Specialization 'dump(VirtualFrame, PythonModule, Object, int, boolean, Object, Node, DumpNode, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.factory_ = factory__1;
                        state_0 = state_0 | 0b1 /* add dump(VirtualFrame, PythonModule, Object, int, boolean, Object, Node, DumpNode, PythonObjectFactory, Lazy) */;
                        this.state_0_ = state_0;
                        return PickleModuleBuiltins.PickleDumpsNode.dump(frameValue, cond0_, arg1Value, arg2Value_, arg3Value_, arg4Value, inliningTarget__2, dumpNode_shared, factory__1, INLINED_RAISE_NODE_);
                    }
                }
                // Reports the five argument children and their values; a third value that is not
                // an Integer, such as a float object, leads here.
                throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_, this.arguments4_}, arg0Value, arg1Value, arg2Value, arg3Value, arg4Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                // Only the node's own bit is tested; bit 1 belongs to the raise helper.
                if ((state_0 & 0b1) == 0 /* is-not dump(VirtualFrame, PythonModule, Object, int, boolean, Object, Node, DumpNode, PythonObjectFactory, Lazy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private PickleDumpsNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.PickleDumpsNode> getNodeClass() {
            return PickleModuleBuiltins.PickleDumpsNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Five ReadArgumentNode entries, matching the five argument children.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        /**
         * Accepts one array argument or null; any other shape throws IllegalArgumentException.
         */
        @Override
        public PickleModuleBuiltins.PickleDumpsNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.PickleDumpsNode> getInstance() {
            return PICKLE_DUMPS_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.PickleDumpsNode create(ReadArgumentNode[] arguments) {
            return new PickleDumpsNodeGen(arguments);
        }

    }

    /**
     * Factory for the load builtin node, which reads six arguments and uses inlined lookup,
     * iterator and raise helpers.
     */
    @GeneratedBy(PickleModuleBuiltins.PickleLoadNode.class)
    @SuppressWarnings("unused")
    static final class PickleLoadNodeFactory implements NodeFactory<PickleModuleBuiltins.PickleLoadNode> {

        private static final PickleLoadNodeFactory PICKLE_LOAD_NODE_FACTORY_INSTANCE = new PickleLoadNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.PickleLoadNode.class)
        static final class PickleLoadNodeGen extends PickleModuleBuiltins.PickleLoadNode {

            /**
             * The state word is split as follows: bit 0 is this node's specialization, bits 1 to 5
             * the attribute lookup, bits 6 and 7 the iterator helper, and bit 8 the raise helper.
             */
            private static final InlineSupport.StateField STATE_0_PickleLoadNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Six argument readers, all evaluated in order on each call.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            @Child private ReadArgumentNode arguments4_;
            @Child private ReadArgumentNode arguments5_;
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;

            /**
             * Load node and object factory, both created on the first call that passes the type
             * guards; the fast path requires both to be non-null.
             */
            @Child private PUnpickler.LoadNode loadNode_;
            @Child private PythonObjectFactory factory_;

            /**
             * Static helper that works on bits 1 to 5 of the target node's state and its ten
             * lookup slots, so one instance serves every load node.
             */
            private static final PyObjectLookupAttr INLINED_LOOKUP_ = PyObjectLookupAttrNodeGen.inline(
                            InlineSupport.InlineTarget.create(PyObjectLookupAttr.class,
                                            PickleLoadNodeGen.STATE_0_PickleLoadNode_UPDATER.subUpdater(1, 5),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field1_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field2_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field3_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field4_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field5_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field6_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field7_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field8_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field9_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "lookup__field10_", Node.class)));
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field1_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field2_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field3_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field4_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field5_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field6_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field7_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field8_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field9_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node lookup__field10_;
            /**
             * The iterator helper takes the two bits right after the lookup's five (bits 6 and 7)
             * plus the two getIter slots.
             */
            private static final PyObjectGetIter INLINED_GET_ITER_ = PyObjectGetIterNodeGen.inline(
                            InlineSupport.InlineTarget.create(PyObjectGetIter.class,
                                            PickleLoadNodeGen.STATE_0_PickleLoadNode_UPDATER.subUpdater(6, 2),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIter__field1_", Node.class),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getIter__field2_", Node.class)));
            @Node.Child @InlineSupport.UnsafeAccessedField private Node getIter__field1_;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node getIter__field2_;
            /**
             * The raise helper takes bit 8, the next free bit after the iterator helper's.
             */
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(
                            InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                                            PickleLoadNodeGen.STATE_0_PickleLoadNode_UPDATER.subUpdater(8, 1),
                                            InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode__field1_", Node.class)));
            @Node.Child @InlineSupport.UnsafeAccessedField private Node raiseNode__field1_;

            /**
             * Same construction as the other argument-reading nodes: createCasts is applied first,
             * and absent entries leave null children.
             */
            private PickleLoadNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
                this.arguments4_ = arguments_ != null && 4 < arguments_.length ? arguments_[4] : null;
                this.arguments5_ = arguments_ != null && 5 < arguments_.length ? arguments_[5] : null;
            }

            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                Object arguments4Value_ = this.arguments4_.execute(frameValue);
                Object arguments5Value_ = this.arguments5_.execute(frameValue);
                // The fast path needs the load bit, a PythonModule first argument, a Boolean
                // third, and TruffleStrings as fourth and fifth. The second and sixth values pass
                // on unchecked.
                if ((state_0 & 0b1) != 0 /* is-active load(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, Node, LoadNode, PyObjectLookupAttr, PyObjectGetIter, PythonObjectFactory, Lazy) */
                                && arguments0Value_ instanceof PythonModule && arguments2Value_ instanceof Boolean) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    boolean arguments2Value__ = (Boolean) arguments2Value_;
                    if (arguments3Value_ instanceof TruffleString && arguments4Value_ instanceof TruffleString) {
                        TruffleString arguments3Value__ = (TruffleString) arguments3Value_;
                        TruffleString arguments4Value__ = (TruffleString) arguments4Value_;
                        PUnpickler.LoadNode loadNode__ = this.loadNode_;
                        if (loadNode__ != null) {
                            PythonObjectFactory factory__ = this.factory_;
                            if (factory__ != null) {
                                // The inlining target is this node, because all three inlined
                                // helpers keep their state in this node's fields.
                                Node inliningTarget__ = this;
                                return PickleModuleBuiltins.PickleLoadNode.load(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, arguments4Value__, arguments5Value_, inliningTarget__, loadNode__, INLINED_LOOKUP_, INLINED_GET_ITER_, factory__, INLINED_RAISE_NODE_);
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_, arguments4Value_, arguments5Value_);
            }

            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value, Object arg5Value) {
                int state_0 = state_0_;
                Node content_inliningTarget__1 = null;
                // Checks the same guards as execute. Only when all four type checks pass are the
                // load node and factory created, fenced and published, after which bit 0 is set.
                if (arg0Value instanceof PythonModule && arg2Value instanceof Boolean) {
                    PythonModule cond0_ = (PythonModule) arg0Value;
                    boolean arg2Value_ = (Boolean) arg2Value;
                    if (arg3Value instanceof TruffleString && arg4Value instanceof TruffleString) {
                        TruffleString arg3Value_ = (TruffleString) arg3Value;
                        TruffleString arg4Value_ = (TruffleString) arg4Value;
                        content_inliningTarget__1 = this;
                        PUnpickler.LoadNode loadNode__ = insert((PUnpicklerFactory.LoadNodeGen.create()));
                        Objects.requireNonNull(loadNode__, "Specialization 'load(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, Node, LoadNode, PyObjectLookupAttr, PyObjectGetIter, PythonObjectFactory, Lazy)' cache 'loadNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.loadNode_ = loadNode__;
                        PythonObjectFactory factory__1 = insert((PythonObjectFactory.create()));
                        Objects.requireNonNull(factory__1, "Specialization 'load(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, Node, LoadNode, PyObjectLookupAttr, PyObjectGetIter, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.factory_ = factory__1;
                        state_0 = state_0 | 0b1 /* add load(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, Node, LoadNode, PyObjectLookupAttr, PyObjectGetIter, PythonObjectFactory, Lazy) */;
                        this.state_0_ = state_0;
                        return PickleModuleBuiltins.PickleLoadNode.load(frameValue, cond0_, arg1Value, arg2Value_, arg3Value_, arg4Value_, arg5Value, content_inliningTarget__1, loadNode__, INLINED_LOOKUP_, INLINED_GET_ITER_, factory__1, INLINED_RAISE_NODE_);
                    }
                }
                // Reports the six children and values. A fourth value that is not a TruffleString,
                // for example, fails the instanceof test here.
                throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_, this.arguments4_, this.arguments5_}, arg0Value, arg1Value, arg2Value, arg3Value, arg4Value, arg5Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                // The lookup, iterator and raise bits above bit 0 do not affect the reported cost.
                if ((state_0 & 0b1) == 0 /* is-not load(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, Node, LoadNode, PyObjectLookupAttr, PyObjectGetIter, PythonObjectFactory, Lazy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private PickleLoadNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.PickleLoadNode> getNodeClass() {
            return PickleModuleBuiltins.PickleLoadNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public PickleModuleBuiltins.PickleLoadNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.PickleLoadNode> getInstance() {
            return PICKLE_LOAD_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PickleModuleBuiltins.PickleLoadNode create(ReadArgumentNode[] arguments) {
            return new PickleLoadNodeGen(arguments);
        }

    }

    /**
     * Factory for the loads builtin node. It combines fixed type guards on four arguments with a
     * per-kind cache of buffer access libraries for the second argument.
     */
    @GeneratedBy(PickleModuleBuiltins.PickleLoadsNode.class)
    @SuppressWarnings("unused")
    static final class PickleLoadsNodeFactory implements NodeFactory<PickleModuleBuiltins.PickleLoadsNode> {

        private static final PickleLoadsNodeFactory PICKLE_LOADS_NODE_FACTORY_INSTANCE = new PickleLoadsNodeFactory();

        @GeneratedBy(PickleModuleBuiltins.PickleLoadsNode.class)
        static final class PickleLoadsNodeGen extends PickleModuleBuiltins.PickleLoadsNode {

            /**
             * These state updaters point into the cache-entry classes rather than this node, so
             * each entry carries its own state word for its inlined iterator helper. lookup_
             * supplies a Lookup that can reach those private fields.
             */
            private static final InlineSupport.StateField LOADS0__PICKLE_LOADS_NODE_LOADS0_STATE_0_UPDATER = InlineSupport.StateField.create(Loads0Data.lookup_(), "loads0_state_0_");
            private static final InlineSupport.StateField LOADS1__PICKLE_LOADS_NODE_LOADS1_STATE_0_UPDATER = InlineSupport.StateField.create(Loads1Data.lookup_(), "loads1_state_0_");
            /**
             * Updater for loads0_cache, used for the volatile read and compare-and-set when a new
             * entry is prepended, in the same way as in the buffer constructor.
             */
            static final InlineSupport.ReferenceField<Loads0Data> LOADS0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                            "loads0_cache",
                            Loads0Data.class);
            /**
             * This iterator helper uses bits 0 and 1 of loads0_state_0_ and the two getIter slots
             * of a Loads0Data. It must therefore be called with that entry, not this node, as the
             * inlining target.
             */
            private static final PyObjectGetIter INLINED_LOADS0_GET_ITER_ = PyObjectGetIterNodeGen.inline(
                            InlineSupport.InlineTarget.create(PyObjectGetIter.class,
                                            PickleLoadsNodeGen.LOADS0__PICKLE_LOADS_NODE_LOADS0_STATE_0_UPDATER.subUpdater(0, 2),
                                            InlineSupport.ReferenceField.create(Loads0Data.lookup_(), "loads0_getIter__field1_", Node.class),
                                            InlineSupport.ReferenceField.create(Loads0Data.lookup_(), "loads0_getIter__field2_", Node.class)));
            /**
             * This is the counterpart for the uncached path: bits 0 and 1 of loads1_state_0_ and
             * the two getIter slots of the Loads1Data entry.
             */
            private static final PyObjectGetIter INLINED_LOADS1_GET_ITER_ = PyObjectGetIterNodeGen.inline(
                            InlineSupport.InlineTarget.create(PyObjectGetIter.class,
                                            PickleLoadsNodeGen.LOADS1__PICKLE_LOADS_NODE_LOADS1_STATE_0_UPDATER.subUpdater(0, 2),
                                            InlineSupport.ReferenceField.create(Loads1Data.lookup_(), "loads1_getIter__field1_", Node.class),
                                            InlineSupport.ReferenceField.create(Loads1Data.lookup_(), "loads1_getIter__field2_", Node.class)));
            /**
             * Six argument readers, evaluated in order on every call before any guard.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            @Child private ReadArgumentNode arguments4_;
            @Child private ReadArgumentNode arguments5_;
            /**
             * Bit 0 is set while the per-kind chain is in use and bit 1 once the uncached path is
             * active. The switch clears bit 0, so the two bits are not set together afterwards. No
             * inlined helper writes here, since each helper's bits live in its cache entry.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;

            /**
             * Chain of at most three entries, newest first, each holding an access library that
             * accepts one kind of second argument.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Loads0Data loads0_cache;

            /**
             * The single entry for the uncached path. It is stored last, after a fence, and
             * execute treats null as not yet ready.
             */
            @Child private Loads1Data loads1_cache;

            private PickleLoadsNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
                this.arguments4_ = arguments_ != null && 4 < arguments_.length ? arguments_[4] : null;
                this.arguments5_ = arguments_ != null && 5 < arguments_.length ? arguments_[5] : null;
            }

            /**
             * The loop over the chain is unrolled during partial evaluation; the chain length is
             * capped at three, so the unrolled code stays bounded.
             */
            @ExplodeLoop
            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                Object arguments4Value_ = this.arguments4_.execute(frameValue);
                Object arguments5Value_ = this.arguments5_.execute(frameValue);
                // state_0 != 0 means one of the two paths may apply. The type guards are shared by
                // both paths, so they are checked once before either path is tried.
                if (state_0 != 0 && arguments0Value_ instanceof PythonModule && arguments2Value_ instanceof Boolean) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    boolean arguments2Value__ = (Boolean) arguments2Value_;
                    if (arguments3Value_ instanceof TruffleString && arguments4Value_ instanceof TruffleString) {
                        TruffleString arguments3Value__ = (TruffleString) arguments3Value_;
                        TruffleString arguments4Value__ = (TruffleString) arguments4Value_;
                        if ((state_0 & 0b1) != 0) {
                            // The first entry whose library accepts the second argument is used.
                            // Because entries are prepended, the newest kind is tried first.
                            for (Loads0Data s0_ = loads0_cache; s0_ != null; s0_ = s0_.next_) {
                                if (s0_.bufferLib_.accepts(arguments1Value_)) {
                                    // The inlining target is the matching entry, since the inlined
                                    // iterator helper stores its state in that entry's fields, not
                                    // in this node.
                                    Node inliningTarget__ = s0_;
                                    return PickleModuleBuiltins.PickleLoadsNode.loads(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, arguments4Value__, arguments5Value_, s0_.bufferLib_, inliningTarget__, s0_.indirectCallData_, s0_.loadNode_, INLINED_LOADS0_GET_ITER_, s0_.factory_);
                                }
                            }
                        }
                        // On the uncached path any second argument is accepted; the only condition
                        // is that loads1_cache has been published.
                        if ((state_0 & 0b10) != 0) {
                            Loads1Data s1_ = this.loads1_cache;
                            if (s1_ != null) {
                                // This node is set as the encapsulating node while the uncached
                                // library runs, because that library has no parent of its own. The
                                // finally restores the previous node even if loads throws.
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                    // The inlining target is the Loads1Data entry, whose state
                                    // word and slots back INLINED_LOADS1_GET_ITER_.
                                    Node inliningTarget__ = s1_;
                                    return PickleModuleBuiltins.PickleLoadsNode.loads(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, arguments4Value__, arguments5Value_, bufferLib__, inliningTarget__, s1_.indirectCallData_, s1_.loadNode_, INLINED_LOADS1_GET_ITER_, s1_.factory_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // No path matched, so compiled code is invalidated before specialization rewrites
                // compilation-final state and cache fields.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_, arguments4Value_, arguments5Value_);
            }

            @SuppressWarnings("static-method")
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value, Object arg3Value, Object arg4Value, Object arg5Value) {
                int state_0 = state_0_;
                // Specialization checks the same four type guards first. If any fails, nothing is
                // cached and the method falls through to the throw at the end.
                if (arg0Value instanceof PythonModule && arg2Value instanceof Boolean) {
                    PythonModule cond0_ = (PythonModule) arg0Value;
                    boolean arg2Value_ = (Boolean) arg2Value;
                    if (arg3Value instanceof TruffleString && arg4Value instanceof TruffleString) {
                        TruffleString arg3Value_ = (TruffleString) arg3Value;
                        TruffleString arg4Value_ = (TruffleString) arg4Value;
                        Node inliningTarget__ = null;
                        // The chain is tried only while the uncached path is inactive. After the
                        // switch, every miss goes straight to the uncached block.
                        if ((state_0 & 0b10) == 0) {
                            while (true) {
                                int count0_ = 0;
                                Loads0Data s0_ = LOADS0_CACHE_UPDATER.getVolatile(this);
                                Loads0Data s0_original = s0_;
                                // The walk counts entries passed without a match; when none
                                // matches, count0_ equals the chain length.
                                while (s0_ != null) {
                                    if (s0_.bufferLib_.accepts(arg1Value)) {
                                        inliningTarget__ = s0_;
                                        break;
                                    }
                                    s0_ = s0_.next_;
                                    count0_++;
                                }
                                // Worked case: with no entries, count0_ is 0 and a first entry is
                                // added. Later misses raise count0_ to 1 and 2 and add a second
                                // and third entry. At 3 entries no entry is added and the uncached
                                // block takes over.
                                if (s0_ == null && count0_ < (3)) {
                                    // The new entry links to the head read at the start of the
                                    // pass, so it becomes the new head.
                                    s0_ = insert(new Loads0Data(s0_original));
                                    // The access library is created for this exact second
                                    // argument, so accepts matches later arguments of the same
                                    // kind.
                                    PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg1Value));
                                    Objects.requireNonNull(bufferLib__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.bufferLib_ = bufferLib__;
                                    // The new entry becomes the inlining target, since its own
                                    // state word holds the iterator helper's bits.
                                    inliningTarget__ = s0_;
                                    // Call data is created for the entry node, so each cached kind
                                    // has its own.
                                    IndirectCallData indirectCallData__ = IndirectCallData.createFor(s0_);
                                    Objects.requireNonNull(indirectCallData__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.indirectCallData_ = indirectCallData__;
                                    PUnpickler.LoadNode loadNode__ = s0_.insert((PUnpicklerFactory.LoadNodeGen.create()));
                                    Objects.requireNonNull(loadNode__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'loadNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.loadNode_ = loadNode__;
                                    PythonObjectFactory factory__ = s0_.insert((PythonObjectFactory.create()));
                                    Objects.requireNonNull(factory__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s0_.factory_ = factory__;
                                    // The entry is installed only if the head has not changed
                                    // since the volatile read. Otherwise the loop retries with a
                                    // fresh read and drops this entry.
                                    if (!LOADS0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        continue;
                                    }
                                    // Bit 0 is set after the entry is visible, so execute finds a
                                    // non-empty chain whenever it sees the bit.
                                    state_0 = state_0 | 0b1;
                                    this.state_0_ = state_0;
                                }
                                // s0_ is non-null here after either a match in the walk or a
                                // successful install.
                                if (s0_ != null) {
                                    return PickleModuleBuiltins.PickleLoadsNode.loads(frameValue, cond0_, arg1Value, arg2Value_, arg3Value_, arg4Value_, arg5Value, s0_.bufferLib_, inliningTarget__, s0_.indirectCallData_, s0_.loadNode_, INLINED_LOADS0_GET_ITER_, s0_.factory_);
                                }
                                break;
                            }
                        }
                        // Uncached block, entered once the chain holds three entries and none
                        // accepts, or when bit 1 is already set.
                        Node inliningTarget__1 = null;
                        PythonBufferAccessLibrary bufferLib__ = null;
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            // A new Loads1Data is created each time this block runs. Bit 1 and a
                            // non-null loads1_cache send execute down the uncached path, so this
                            // normally happens once per node.
                            Loads1Data s1_ = insert(new Loads1Data());
                            bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                            inliningTarget__1 = s1_;
                            // The call data is tied to the Loads1Data entry, like the iterator
                            // helper's state.
                            IndirectCallData indirectCallData__ = IndirectCallData.createFor(s1_);
                            Objects.requireNonNull(indirectCallData__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.indirectCallData_ = indirectCallData__;
                            PUnpickler.LoadNode loadNode__ = s1_.insert((PUnpicklerFactory.LoadNodeGen.create()));
                            Objects.requireNonNull(loadNode__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'loadNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.loadNode_ = loadNode__;
                            PythonObjectFactory factory__ = s1_.insert((PythonObjectFactory.create()));
                            Objects.requireNonNull(factory__, "Specialization 'loads(VirtualFrame, PythonModule, Object, boolean, TruffleString, TruffleString, Object, PythonBufferAccessLibrary, Node, IndirectCallData, LoadNode, PyObjectGetIter, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s1_.factory_ = factory__;
                            // One fence covers every write into the entry. That is enough because
                            // readers reach those fields only through loads1_cache, which is
                            // stored after the fence.
                            VarHandle.storeStoreFence();
                            this.loads1_cache = s1_;
                            // Clearing the chain frees its entries, and clearing bit 0 below keeps
                            // execute from consulting the chain again.
                            this.loads0_cache = null;
                            // Worked state: from 0b1, masking with 0xfffffffe gives 0b0, and
                            // or-ing in 0b10 gives 0b10.
                            state_0 = state_0 & 0xfffffffe;
                            state_0 = state_0 | 0b10;
                            this.state_0_ = state_0;
                            return PickleModuleBuiltins.PickleLoadsNode.loads(frameValue, cond0_, arg1Value, arg2Value_, arg3Value_, arg4Value_, arg5Value, bufferLib__, inliningTarget__1, indirectCallData__, loadNode__, INLINED_LOADS1_GET_ITER_, factory__);
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                }
                // Reports the six children and the values. For example, a third value that is not
                // a Boolean ends here without any cache being created.
                throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_, this.arguments4_, this.arguments5_}, arg0Value, arg1Value, arg2Value, arg3Value, arg4Value, arg5Value);
            }

            /**
             * Same rule as the buffer constructor: uninitialized at state 0; monomorphic with one
             * active bit and at most one chain entry, which includes the uncached state; otherwise
             * polymorphic.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 - 1)) == 0 /* is-single-active  */) {
                        Loads0Data s0_ = this.loads0_cache;
                        if (s0_ == null || s0_.next_ == null) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * One cache entry per accepted kind of second argument. Besides its cached children,
             * it holds its own state word and two slots for the inlined iterator helper.
             * DenyReplace keeps the entry from being replaced in the tree.
             */
            @GeneratedBy(PickleModuleBuiltins.PickleLoadsNode.class)
            @DenyReplace
            private static final class Loads0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * The entry added before this one, or null for the oldest; as a child link it
                 * keeps the whole chain adopted under the owning node.
                 */
                @Child Loads0Data next_;
                /**
                 * State word for INLINED_LOADS0_GET_ITER_, of which that helper uses bits 0 and 1.
                 * Keeping it per entry gives each cached kind its own iterator-helper state.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int loads0_state_0_;

                /**
                 * Access library created for one receiver kind; its accepts result decides whether
                 * this entry serves a call.
                 */
                @Child PythonBufferAccessLibrary bufferLib_;
                @CompilerDirectives.CompilationFinal IndirectCallData indirectCallData_;
                @Child PUnpickler.LoadNode loadNode_;
                @Child PythonObjectFactory factory_;

                /**
                 * Slots filled only by the inlined iterator helper through its ReferenceField
                 * updaters.
                 */
                @Node.Child @InlineSupport.UnsafeAccessedField private Node loads0_getIter__field1_;
                @Node.Child @InlineSupport.UnsafeAccessedField private Node loads0_getIter__field2_;

                Loads0Data(Loads0Data next_) {
                    this.next_ = next_;
                }

                /**
                 * Returns a Lookup created inside this class, which the static updaters in the
                 * outer node need in order to reach the private fields above.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                /**
                 * Entries report NONE; the owning node accounts for the chain in its own getCost.
                 */
                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * The single entry for the uncached path. It has no next_ link and no library field,
             * because the uncached library is fetched on every call.
             */
            @GeneratedBy(PickleModuleBuiltins.PickleLoadsNode.class)
            @DenyReplace
            private static final class Loads1Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * State word for INLINED_LOADS1_GET_ITER_, which uses bits 0 and 1 of it.
                 */
                @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int loads1_state_0_;

                @CompilerDirectives.CompilationFinal IndirectCallData indirectCallData_;
                @Child PUnpickler.LoadNode loadNode_;
                @Child PythonObjectFactory factory_;

                /**
                 * Slots used only by the inlined iterator helper on the uncached path.
                 */
                @Node.Child @InlineSupport.UnsafeAccessedField private Node loads1_getIter__field1_;
                @Node.Child @InlineSupport.UnsafeAccessedField private Node loads1_getIter__field2_;

                Loads1Data() {
                }

                /**
                 * Supplies a Lookup with access to this class's private state word and slots, for
                 * the updaters declared in the outer node.
                 */
                private static MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

        }

        private PickleLoadsNodeFactory() {
        }

        @Override
        public Class<PickleModuleBuiltins.PickleLoadsNode> getNodeClass() {
            return PickleModuleBuiltins.PickleLoadsNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Six ReadArgumentNode entries, matching the six argument children read in execute.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        /**
         * Accepts exactly one argument that is a ReadArgumentNode array or null; any other form
         * throws IllegalArgumentException.
         */
        @Override
        public PickleModuleBuiltins.PickleLoadsNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PickleModuleBuiltins.PickleLoadsNode> getInstance() {
            return PICKLE_LOADS_NODE_FACTORY_INSTANCE;
        }

        /**
         * Each call builds a fresh node with state 0 and empty caches, so its first execute always
         * goes through executeAndSpecialize.
         */
        @NeverDefault
        public static PickleModuleBuiltins.PickleLoadsNode create(ReadArgumentNode[] arguments) {
            return new PickleLoadsNodeGen(arguments);
        }

    }

}
