/*
 * Builds the executable nodes for eight struct built-ins, StructPackNode through GetStructFormat,
 * each through a singleton NodeFactory whose create method returns a fresh node. Every node works
 * the same way. execute first tests bits in its @CompilationFinal state_0_ field and calls the
 * parent class's specialization method with helpers it has already cached. On a miss it
 * deoptimizes, and executeAndSpecialize creates the helpers, publishes them, sets the state bit
 * and makes the call. The four buffer-reading nodes keep a chain of at most three entries, each
 * tied to one buffer-library specialization. Past that, they switch for good to a single entry
 * that uses the uncached buffer library. getFactories hands all eight factories to the caller in
 * one list.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.PRaiseNodeGen;
import com.oracle.graal.python.nodes.argument.ReadArgumentNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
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
 * Holds one nested factory per node type. Apart from those classes, the only members are the
 * shared buffer library factory and getFactories.
 */
@GeneratedBy(StructBuiltins.class)
public final class StructBuiltinsFactory {

    /**
     * Creates StructPackNode instances. The node takes no construction arguments, so its only node
     * signature is an empty list.
     */
    @GeneratedBy(StructBuiltins.StructPackNode.class)
    public static final class StructPackNodeFactory implements NodeFactory<StructBuiltins.StructPackNode> {

        /**
         * The one instance that getInstance returns. The private constructor keeps every caller on
         * this object.
         */
        private static final StructPackNodeFactory STRUCT_PACK_NODE_FACTORY_INSTANCE = new StructPackNodeFactory();

        /**
         * Has a single specialization that needs a PStruct receiver. Its PackValueNode and
         * PythonObjectFactory helpers are created on the first call and reused by every later call
         * on this node.
         */
        @GeneratedBy(StructBuiltins.StructPackNode.class)
        public static final class StructPackNodeGen extends StructBuiltins.StructPackNode {

            /**
             * Bit 0 set means pack has been specialized and both helper fields have been written.
             * Zero means the node has not run yet, and getCost reports that case as UNINITIALIZED.
             */
            @CompilationFinal private int state_0_;
            /**
             * Stays null until the first PStruct call. It is written only after insert has adopted
             * the node, so a reader sees either null or an adopted child.
             */
            @Child private StructNodes.PackValueNode packValueNode_;
            @Child private PythonObjectFactory factory_;

            private StructPackNodeGen() {
            }

            /**
             * Fast path. If bit 0 is set, the receiver is a PStruct and both helpers are non-null,
             * it calls pack directly. Any other case, including a receiver of another type, goes
             * to executeAndSpecialize, which throws for a receiver that is not a PStruct.
             */
            @Override
            public Object execute(VirtualFrame frameValue, Object arg0Value, Object[] arg1Value, PKeyword[] arg2Value) {
                int state_0 = state_0_;
                if ((state_0 & 0x1) != 0 /* is-active pack(PStruct, Object[], PKeyword[], PackValueNode, PythonObjectFactory) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        StructNodes.PackValueNode packValueNode__ = this.packValueNode_;
                        // A null helper sends the call to the slow path rather than into pack with
                        // a missing argument.
                        if (packValueNode__ != null) {
                            PythonObjectFactory factory__ = this.factory_;
                            if (factory__ != null) {
                                return pack(frameValue, arg0Value_, arg1Value, arg2Value, packValueNode__, factory__);
                            }
                        }
                    }
                }
                // Deoptimizes before state_0_ can change. Compiled code has treated the
                // @CompilationFinal state as a constant, so it must be discarded first.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * Creates and publishes both helpers, sets bit 0 and calls pack. If the receiver is
             * not a PStruct, it raises UnsupportedSpecializationException carrying the three
             * argument values.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object[] arg1Value, PKeyword[] arg2Value) {
                int state_0 = state_0_;
                if (arg0Value instanceof PStruct) {
                    PStruct arg0Value_ = (PStruct) arg0Value;
                    {
                        // insert adopts the new node as a child of this node, so it already has a
                        // parent when pack executes it.
                        StructNodes.PackValueNode packValueNode__ = insert((StructNodesFactory.PackValueNodeGen.create()));
                        // The cache must never hold a default value. A null helper would look the
                        // same as the unpublished state the fast path tests for, so a null result
                        // fails here with a message.
                        packValueNode__ = Objects.requireNonNull(packValueNode__, "Specialization 'pack(VirtualFrame, PStruct, Object[], PKeyword[], PackValueNode, PythonObjectFactory)' cache 'packValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        // The store-store fence makes the node's construction writes visible
                        // before the field write, so a thread that reads packValueNode_ sees an
                        // initialized node.
                        VarHandle.storeStoreFence();
                        this.packValueNode_ = packValueNode__;
                        // Created after packValueNode_ is published. The fast path needs both
                        // fields non-null, so a reader that sees only the first still takes the
                        // slow path.
                        PythonObjectFactory factory__ = insert((PythonObjectFactory.create()));
                        factory__ = Objects.requireNonNull(factory__, "Specialization 'pack(VirtualFrame, PStruct, Object[], PKeyword[], PackValueNode, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.factory_ = factory__;
                        // Bit 0 is set only after both fields are written, so from the next call
                        // on the fast path's state test and its field reads agree.
                        state_0 = state_0_ = state_0 | 0x1;
                        return pack(frameValue, arg0Value_, arg1Value, arg2Value, packValueNode__, factory__);
                    }
                }
                // No argument child nodes exist here, hence the three nulls. The values are the
                // actual arguments that failed to match.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, new Object[] {arg0Value, arg1Value, arg2Value});
            }

            /**
             * With only one specialization there are only two outcomes: state 0 is UNINITIALIZED
             * and any other state is MONOMORPHIC.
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

        private StructPackNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructPackNode> getNodeClass() {
            return StructBuiltins.StructPackNode.class;
        }

        /**
         * Three plain Node entries, one for each execute argument after the frame: receiver,
         * positional array and keyword array.
         */
        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class, Node.class);
        }

        /**
         * One empty signature, meaning create takes no arguments.
         */
        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList());
        }

        /**
         * Accepts only an empty argument array, matching getNodeSignatures. Any other arity throws
         * IllegalArgumentException.
         */
        @Override
        public StructBuiltins.StructPackNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructPackNode> getInstance() {
            return STRUCT_PACK_NODE_FACTORY_INSTANCE;
        }

        /**
         * Each call returns a new node with state 0. The node specializes on its own first
         * execution.
         */
        @NeverDefault
        public static StructBuiltins.StructPackNode create() {
            return new StructPackNodeGen();
        }

    }

    /**
     * Creates StructPackIntoNode instances. The node reads its four arguments either through
     * ReadArgumentNode children or from values the caller passes to the typed execute.
     */
    @GeneratedBy(StructBuiltins.StructPackIntoNode.class)
    public static final class StructPackIntoNodeFactory implements NodeFactory<StructBuiltins.StructPackIntoNode> {

        /**
         * The single factory instance, shared through getInstance.
         */
        private static final StructPackIntoNodeFactory STRUCT_PACK_INTO_NODE_FACTORY_INSTANCE = new StructPackIntoNodeFactory();

        @GeneratedBy(StructBuiltins.StructPackIntoNode.class)
        @DenyReplace
        private static final class PackInto0Data extends Node implements SpecializationDataNode {

            @Child PackInto0Data next_;
            @CompilationFinal @UnsafeAccessedField private int packInto0_state_0_;
            @Child StructNodes.PackValueNode packValueNode_;
            /**
             * Its accepts test decides whether this entry handles a given buffer object, on both
             * the fast path and the slow path.
             */
            @Child PythonBufferAccessLibrary bufferLib_;
            /**
             * Created for this entry node rather than the outer node, and never replaced after the
             * entry is published.
             */
            @CompilationFinal IndirectCallData indirectCallData_;
            /**
             * Storage for the raise node that INLINED_PACK_INTO0_RAISE_NODE_ creates on first use
             * when this entry is the inlining target.
             */
            @Child @UnsafeAccessedField private Node packInto0_raiseNode__field1_;

            PackInto0Data(PackInto0Data next_) {
                this.next_ = next_;
            }

            /**
             * Reports no cost of its own. The outer node's getCost accounts for the chain length
             * instead.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Gives the outer class a lookup with private access to this class. The field updaters
             * need it to reach the private state and raise-node fields.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }
        /**
         * Dispatches each call either through the cached chain (state bit 0) or through a single
         * set of uncached helpers kept in this node's own fields (state bit 1). The specialization
         * is the parent's packInto, which receives the struct, the buffer object, an int and the
         * value array.
         */
        @GeneratedBy(StructBuiltins.StructPackIntoNode.class)
        public static final class StructPackIntoNodeGen extends StructBuiltins.StructPackIntoNode {

            /**
             * Updater over each entry's private state field. The subUpdater(0, 1) below gives the
             * cached raise node one bit of it.
             */
            private static final InlineSupport.StateField PACK_INTO0_STATE_0_UPDATER = InlineSupport.StateField.create(PackInto0Data.lookup_(), "packInto0_state_0_");
            /**
             * Updater over this node's own state_0_. It is needed because the uncached raise node
             * keeps its state inside that field.
             */
            private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Atomic access to the chain head, used by the slow path's volatile read and
             * compareAndSet.
             */
            static final InlineSupport.ReferenceField<PackInto0Data> PACK_INTO0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packInto0_cache", PackInto0Data.class);
            /**
             * One static raise node shared by all chain entries. Each call passes the entry as the
             * inlining target, so the state bit and raise node it touches belong to that entry.
             */
            private static final PRaiseNode.Lazy INLINED_PACK_INTO0_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, PACK_INTO0_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(PackInto0Data.lookup_(), "packInto0_raiseNode__field1_", Node.class)));
            // the uncached variant keeps its inlined raise node state in bit 2 of state_0_
            private static final PRaiseNode.Lazy INLINED_PACK_INTO1_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, STATE_0_UPDATER.subUpdater(2, 1), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packInto1_raiseNode__field1_", Node.class)));

            /**
             * Argument reader children. Any slot beyond the end of the constructor's array stays
             * null.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            /**
             * Bit 0 marks the chain active, bit 1 the uncached path active, and bit 2 holds the
             * uncached raise state. Bits 0 and 1 are not set together after specializing, because
             * switching to bit 1 clears bit 0 and bit 0 is only added while bit 1 is clear.
             */
            @CompilationFinal @UnsafeAccessedField private int state_0_;
            /**
             * Head of the chain. It is replaced atomically when an entry is prepended and set to
             * null when the node switches to the uncached path.
             */
            @Child @UnsafeAccessedField private PackInto0Data packInto0_cache;
            /**
             * Stays null until the uncached path is first specialized. The fast path checks it and
             * packInto1_packValueNode_ for null before using either.
             */
            @CompilationFinal private IndirectCallData packInto1_indirectCallData_;
            @Child private StructNodes.PackValueNode packInto1_packValueNode_;
            /**
             * Raise-node storage for the uncached path. INLINED_PACK_INTO1_RAISE_NODE_ addresses
             * it with this node as the inlining target.
             */
            @Child @UnsafeAccessedField private Node packInto1_raiseNode__field1_;

            /**
             * Passes the argument nodes through the parent's createCasts, then takes elements 0 to
             * 3. A null array leaves all four slots null.
             */
            private StructPackIntoNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
            }

            /**
             * Typed entry point. The caller already supplies a PStruct, an int and an Object[], so
             * the only check left is which entry's library accepts the buffer object.
             */
            @Override
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue, PStruct arguments0Value, Object arguments1Value, int arguments2Value, Object[] arguments3Value) {
                PackInto0Data s0_;
                int state_0 = state_0_;
                // Goes straight to the slow path when neither specialization bit is set. The mask
                // 0b11 leaves out bit 2, so the raise state on its own never counts as active.
                if ((state_0 & 0b11) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) || specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                    if ((state_0 & 0b1) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                        s0_ = packInto0_cache;
                        // Walks the chain newest first. Because the loop is exploded and the chain
                        // never grows past three entries, compiled code gets one accepts test per
                        // entry.
                        while (s0_ != null) {
                            if (s0_.bufferLib_.accepts(arguments1Value)) {
                                {
                                    // The matched entry is the inlining target, so any raise node
                                    // state used by packInto lands in that entry.
                                    Node inliningTarget__ = s0_;
                                    return packInto(frameValue, arguments0Value, arguments1Value, arguments2Value, arguments3Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.packValueNode_, INLINED_PACK_INTO0_RAISE_NODE_);
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // The uncached library handles any buffer object, so this branch has no
                    // accepts test.
                    if ((state_0 & 0b10) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                        IndirectCallData indirectCallData__ = this.packInto1_indirectCallData_;
                        if (indirectCallData__ != null) {
                            StructNodes.PackValueNode packValueNode__ = this.packInto1_packValueNode_;
                            if (packValueNode__ != null) {
                                // While the uncached library runs, this node is set as the
                                // encapsulating node, so calls that have no node of their own
                                // report their location here. The finally block restores the
                                // previous value even if packInto throws.
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    Node inliningTarget__ = this;
                                    PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                    return packInto(frameValue, arguments0Value, arguments1Value, arguments2Value, arguments3Value, inliningTarget__, indirectCallData__, bufferLib__, packValueNode__, INLINED_PACK_INTO1_RAISE_NODE_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // Reached when nothing active matched. It deoptimizes so that executeAndSpecialize
                // can change the compiled-in state.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value, arguments1Value, arguments2Value, arguments3Value);
            }

            /**
             * Frame entry point. It evaluates all four argument readers, in order 0 to 3, before
             * any state test, then checks each value's type. For example, a Long in slot 2 fails
             * the Integer test, reaches executeAndSpecialize, and throws
             * UnsupportedSpecializationException there.
             */
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue) {
                PackInto0Data s0_;
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                if ((state_0 & 0b11) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) || specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                    if (arguments0Value_ instanceof PStruct) {
                        PStruct arguments0Value__ = (PStruct) arguments0Value_;
                        // Only a boxed Integer passes here. The unboxed value is what packInto
                        // receives.
                        if (arguments2Value_ instanceof Integer) {
                            int arguments2Value__ = (int) arguments2Value_;
                            if (arguments3Value_ instanceof Object[]) {
                                Object[] arguments3Value__ = (Object[]) arguments3Value_;
                                // Same chain walk as in the typed execute, applied to the values
                                // just read from the frame.
                                if ((state_0 & 0b1) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                                    s0_ = packInto0_cache;
                                    while (s0_ != null) {
                                        if (s0_.bufferLib_.accepts(arguments1Value_)) {
                                            {
                                                Node inliningTarget__ = s0_;
                                                return packInto(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.packValueNode_, INLINED_PACK_INTO0_RAISE_NODE_);
                                            }
                                        }
                                        s0_ = s0_.next_;
                                    }
                                }
                                // Uncached branch. Both helper fields must be non-null, since they
                                // are published one after the other.
                                if ((state_0 & 0b10) != 0 /* is-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                                    IndirectCallData indirectCallData__ = this.packInto1_indirectCallData_;
                                    if (indirectCallData__ != null) {
                                        StructNodes.PackValueNode packValueNode__ = this.packInto1_packValueNode_;
                                        if (packValueNode__ != null) {
                                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                            Node prev_ = encapsulating_.set(this);
                                            try {
                                                Node inliningTarget__ = this;
                                                PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                                return packInto(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, arguments3Value__, inliningTarget__, indirectCallData__, bufferLib__, packValueNode__, INLINED_PACK_INTO1_RAISE_NODE_);
                                            } finally {
                                                encapsulating_.set(prev_);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Deoptimizes before the slow path. The values read above are passed on so the
                // readers are not evaluated a second time.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_);
            }

            /**
             * Chooses between reusing or adding a chain entry and switching to the uncached path.
             * Either way it then calls packInto with the helpers it chose.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arguments0Value, Object arguments1Value, Object arguments2Value, Object arguments3Value) {
                PackInto0Data s0_;
                int state_0 = state_0_;
                if (arguments0Value instanceof PStruct) {
                    PStruct arguments0Value_ = (PStruct) arguments0Value;
                    if (arguments2Value instanceof Integer) {
                        int arguments2Value_ = (int) arguments2Value;
                        if (arguments3Value instanceof Object[]) {
                            Object[] arguments3Value_ = (Object[]) arguments3Value;
                            {
                                // Set to whichever entry is found or added, then passed to
                                // packInto as the inlining target.
                                Node inliningTarget__ = null;
                                // Once the uncached path is active, the chain is no longer
                                // searched or extended, and setup goes straight to the uncached
                                // code below.
                                if ((state_0 & 0b10) == 0 /* is-not-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                                    // Retry loop. A failed compareAndSet means another thread has
                                    // changed the chain head, so the search starts again from the
                                    // new head.
                                    while (true) {
                                        int count0_ = 0;
                                        // Volatile read of the head, so the search sees every
                                        // entry another thread has already published.
                                        s0_ = PACK_INTO0_CACHE_UPDATER.getVolatile(this);
                                        PackInto0Data s0_original = s0_;
                                        // Looks for an entry whose library accepts the buffer
                                        // object. When none does, count0_ ends as the number of
                                        // entries tried.
                                        while (s0_ != null) {
                                            if (s0_.bufferLib_.accepts(arguments1Value)) {
                                                inliningTarget__ = s0_;
                                                break;
                                            }
                                            count0_++;
                                            s0_ = s0_.next_;
                                        }
                                        // Adds an entry only when none matched and fewer than
                                        // three exist. With two non-matching entries, count0_ is 2
                                        // and a third entry is prepended. With three, count0_ is
                                        // 3, s0_ stays null, and control falls through to the
                                        // uncached setup.
                                        if (s0_ == null && count0_ < 3) {
                                            // The new entry's next_ is the head read above, so it
                                            // goes at the front and the older entries stay
                                            // reachable.
                                            s0_ = this.<PackInto0Data> insert(new PackInto0Data(s0_original));
                                            inliningTarget__ = s0_;
                                            // The call data is tied to the new entry, which is
                                            // also the node passed as inlining target.
                                            IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s0_));
                                            s0_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            // create(arguments1Value) returns a library
                                            // specialized to this buffer object. Its accepts test
                                            // later matches other buffers that the same
                                            // specialization handles.
                                            PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arguments1Value));
                                            s0_.bufferLib_ = Objects.requireNonNull(bufferLib__, "Specialization 'packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            StructNodes.PackValueNode packValueNode__ = s0_.insert((StructNodesFactory.PackValueNodeGen.create()));
                                            s0_.packValueNode_ = Objects.requireNonNull(packValueNode__, "Specialization 'packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy)' cache 'packValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            // Publishes the entry only if the head is still the
                                            // one this search began from. Otherwise the loop
                                            // rereads and searches again, and this entry is not
                                            // stored.
                                            if (!PACK_INTO0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                                continue;
                                            }
                                            // Bit 0 is set after the entry is visible, so the next
                                            // fast-path call finds it.
                                            state_0 = state_0_ = state_0 | 0b1 /* add-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */;
                                        }
                                        // s0_ is non-null here if an existing entry matched or a
                                        // new one was published. It is null only when the
                                        // three-entry limit was reached.
                                        if (s0_ != null) {
                                            return packInto(frameValue, arguments0Value_, arguments1Value, arguments2Value_, arguments3Value_, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.packValueNode_, INLINED_PACK_INTO0_RAISE_NODE_);
                                        }
                                        break;
                                    }
                                }
                                // Uncached setup. It builds the helpers with this node as the
                                // encapsulating node, publishes them, drops the chain, and moves
                                // the state from bit 0 to bit 1.
                                PythonBufferAccessLibrary bufferLib__ = null;
                                Node inliningTarget__1 = null;
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    inliningTarget__1 = this;
                                    // createFor(this): on this path the call data belongs to the
                                    // outer node, since there is no separate entry node.
                                    IndirectCallData indirectCallData__ = (IndirectCallData.createFor(this));
                                    indirectCallData__ = Objects.requireNonNull(indirectCallData__, "Specialization 'packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    // Orders the call data's construction before the field write
                                    // that the fast path reads.
                                    VarHandle.storeStoreFence();
                                    this.packInto1_indirectCallData_ = indirectCallData__;
                                    // The uncached library is not stored. It is fetched again on
                                    // every uncached fast-path call.
                                    bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                    StructNodes.PackValueNode packValueNode__ = (StructNodesFactory.PackValueNodeGen.create());
                                    packValueNode__ = this.<StructNodes.PackValueNode> insert((packValueNode__));
                                    packValueNode__ = Objects.requireNonNull(packValueNode__, "Specialization 'packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy)' cache 'packValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    // Publishes the pack helper only after insert has adopted it
                                    // and the null check has passed.
                                    VarHandle.storeStoreFence();
                                    this.packInto1_packValueNode_ = packValueNode__;
                                    // Drops every chain entry. Later calls do not use the chain,
                                    // because bit 0 is cleared next and the slow path skips the
                                    // chain once bit 1 is set.
                                    this.packInto0_cache = null;
                                    // Clears bit 0 with the mask 0xfffffffe and sets bit 1,
                                    // keeping bit 2. For example, 0b101 becomes 0b110 and 0b001
                                    // becomes 0b010.
                                    state_0 = state_0_ = (state_0 & 0xfffffffe /* remove-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) | 0b10 /* add-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */;
                                    return packInto(frameValue, arguments0Value_, arguments1Value, arguments2Value_, arguments3Value_, inliningTarget__1, indirectCallData__, bufferLib__, packValueNode__, INLINED_PACK_INTO1_RAISE_NODE_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // Reached when the struct is not a PStruct, the offset is not an Integer, or the
                // values are not an Object[]. The argument nodes are reported together with their
                // values.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_, arguments2_, arguments3_}, new Object[] {arguments0Value, arguments1Value, arguments2Value, arguments3Value});
            }

            /**
             * Bits 0 and 1 are masked, so the raise state in bit 2 never changes the result. x &
             * (x - 1) is zero only when x has at most one bit set; for example 0b10 & 0b01 = 0.
             * Even with only bit 0 set, a chain of two or more entries reports POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b11) == 0 /* is-not-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) && is-not-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state_0 & 0b11) & ((state_0 & 0b11) - 0b1)) == 0 /* is-single-active specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) || specializations.packInto(VirtualFrame, PStruct, Object, int, Object[], Node, IndirectCallData, PythonBufferAccessLibrary, PackValueNode, Lazy) */) {
                        PackInto0Data s0_ = packInto0_cache;
                        if ((s0_ == null || s0_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

        }

        private StructPackIntoNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructPackIntoNode> getNodeClass() {
            return StructBuiltins.StructPackIntoNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Four ReadArgumentNode entries, one for each argument child the constructor fills.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // One signature: a single ReadArgumentNode array.
            return Arrays.asList(
                        Arrays.asList(ReadArgumentNode[].class));
        }

        /**
         * Accepts exactly one argument, which must be null or a ReadArgumentNode array. A null
         * array reaches the constructor, which then leaves every argument slot null.
         */
        @Override
        public StructBuiltins.StructPackIntoNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructPackIntoNode> getInstance() {
            return STRUCT_PACK_INTO_NODE_FACTORY_INSTANCE;
        }

        /**
         * Each call builds a new node around the given argument readers, with no specialization
         * active.
         */
        @NeverDefault
        public static StructBuiltins.StructPackIntoNode create(ReadArgumentNode[] arguments) {
            return new StructPackIntoNodeGen(arguments);
        }

    }

    /**
     * Creates StructUnpackNode instances. The struct and the buffer object come in as execute
     * arguments, not through argument children.
     */
    @GeneratedBy(StructBuiltins.StructUnpackNode.class)
    public static final class StructUnpackNodeFactory implements NodeFactory<StructBuiltins.StructUnpackNode> {

        private static final StructUnpackNodeFactory STRUCT_UNPACK_NODE_FACTORY_INSTANCE = new StructUnpackNodeFactory();

        /**
         * Chain entry for the unpack specialization. It holds a buffer library for one kind of
         * buffer object plus the UnpackValueNode, object factory, call data and raise-node storage
         * used with it. Entries are linked newest first.
         */
        @GeneratedBy(StructBuiltins.StructUnpackNode.class)
        @DenyReplace
        private static final class Unpack0Data extends Node implements SpecializationDataNode {

            @Child Unpack0Data next_;
            /**
             * Bit 0 is this entry's raise state, reached through UNPACK0_STATE_0_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int unpack0_state_0_;
            @Child StructNodes.UnpackValueNode unpackValueNode_;
            /**
             * Decides through accepts whether this entry handles a buffer object.
             */
            @Child PythonBufferAccessLibrary bufferLib_;
            @Child PythonObjectFactory factory_;
            /**
             * Created for this entry node when the entry is built.
             */
            @CompilationFinal IndirectCallData indirectCallData_;
            @Child @UnsafeAccessedField private Node unpack0_raiseNode__field1_;

            Unpack0Data(Unpack0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Private-access lookup that the outer class uses to build updaters over this entry's
             * private fields.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }
        /**
         * Uses the same chain-then-uncached scheme as the pack-into node. Here, though, the
         * uncached helpers and that path's raise state live in a separate Unpack1Data node, so
         * state_0_ carries only bits 0 and 1.
         */
        @GeneratedBy(StructBuiltins.StructUnpackNode.class)
        public static final class StructUnpackNodeGen extends StructBuiltins.StructUnpackNode {

            /**
             * Updater over each chain entry's state field, narrowed to bit 0 for the cached raise
             * node below.
             */
            private static final InlineSupport.StateField UNPACK0_STATE_0_UPDATER = InlineSupport.StateField.create(Unpack0Data.lookup_(), "unpack0_state_0_");
            /**
             * Updater over the single uncached entry's state field.
             */
            private static final InlineSupport.StateField UNPACK1_STATE_0_UPDATER = InlineSupport.StateField.create(Unpack1Data.lookup_(), "unpack1_state_0_");
            /**
             * Atomic access to the chain head for the slow path's volatile read and compareAndSet.
             */
            static final InlineSupport.ReferenceField<Unpack0Data> UNPACK0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "unpack0_cache", Unpack0Data.class);
            /**
             * Raise node for chain entries. It keeps its state in bit 0 of the entry passed as
             * inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_UNPACK0_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, UNPACK0_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(Unpack0Data.lookup_(), "unpack0_raiseNode__field1_", Node.class)));
            /**
             * Raise node for the uncached path. Its state lives in Unpack1Data, so that path must
             * pass its Unpack1Data node as the inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_UNPACK1_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, UNPACK1_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(Unpack1Data.lookup_(), "unpack1_raiseNode__field1_", Node.class)));

            @CompilationFinal private int state_0_;
            /**
             * Chain head, replaced atomically on insertion and set to null when the node switches
             * to the uncached path.
             */
            @Child @UnsafeAccessedField private Unpack0Data unpack0_cache;
            /**
             * The single uncached entry. Its fields are all set before it is published, and bit 1
             * is set afterwards.
             */
            @Child private Unpack1Data unpack1_cache;

            private StructUnpackNodeGen() {
            }

            /**
             * Typed entry point for a PStruct receiver. It tries each chain entry's accepts test,
             * then the uncached entry, and only then falls to the slow path.
             */
            @Override
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue, PStruct arg0Value, Object arg1Value) {
                Unpack0Data s0_;
                Unpack1Data s1_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                    if ((state_0 & 0b1) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        s0_ = unpack0_cache;
                        while (s0_ != null) {
                            if (s0_.bufferLib_.accepts(arg1Value)) {
                                {
                                    Node inliningTarget__ = s0_;
                                    return unpack(frameValue, arg0Value, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK0_RAISE_NODE_);
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        s1_ = unpack1_cache;
                        // A null entry sends the call to the slow path instead of into unpack.
                        if (s1_ != null) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                // Unlike in the pack-into node, the inlining target here is the
                                // Unpack1Data node, because that is where
                                // INLINED_UNPACK1_RAISE_NODE_ keeps its state.
                                Node inliningTarget__ = s1_;
                                // The uncached library handles any buffer object, so no accepts
                                // test is needed before this call.
                                PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                return unpack(frameValue, arg0Value, arg1Value, inliningTarget__, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK1_RAISE_NODE_);
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // Deoptimizes before executeAndSpecialize changes the compiled-in state.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value);
            }

            /**
             * Untyped entry point. It also checks that the receiver is a PStruct; a receiver of
             * any other type goes to executeAndSpecialize, which throws.
             */
            @ExplodeLoop
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                Unpack0Data s0_;
                Unpack1Data s1_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        if ((state_0 & 0b1) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                            s0_ = unpack0_cache;
                            while (s0_ != null) {
                                if (s0_.bufferLib_.accepts(arg1Value)) {
                                    {
                                        Node inliningTarget__ = s0_;
                                        return unpack(frameValue, arg0Value_, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK0_RAISE_NODE_);
                                    }
                                }
                                s0_ = s0_.next_;
                            }
                        }
                        if ((state_0 & 0b10) != 0 /* is-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                            s1_ = unpack1_cache;
                            if (s1_ != null) {
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    Node inliningTarget__ = s1_;
                                    PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                    return unpack(frameValue, arg0Value_, arg1Value, inliningTarget__, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK1_RAISE_NODE_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // Reached on the first call, on a buffer the chain does not accept, or for a
                // receiver that is not a PStruct.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value);
            }

            /**
             * Reuses or adds a chain entry while the uncached path is inactive and the chain has
             * room; otherwise it builds the Unpack1Data entry. Either way it then calls unpack
             * with the chosen helpers.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                Unpack0Data s0_;
                int state_0 = state_0_;
                if (arg0Value instanceof PStruct) {
                    PStruct arg0Value_ = (PStruct) arg0Value;
                    {
                        Node inliningTarget__ = null;
                        // With bit 1 set, the chain is skipped entirely and a new Unpack1Data
                        // entry is built below.
                        if ((state_0 & 0b10) == 0 /* is-not-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                            // Retries after a failed compareAndSet, rereading the head that
                            // another thread changed.
                            while (true) {
                                int count0_ = 0;
                                s0_ = UNPACK0_CACHE_UPDATER.getVolatile(this);
                                Unpack0Data s0_original = s0_;
                                // Searches newest first. count0_ counts the entries that did not
                                // accept the buffer.
                                while (s0_ != null) {
                                    if (s0_.bufferLib_.accepts(arg1Value)) {
                                        inliningTarget__ = s0_;
                                        break;
                                    }
                                    count0_++;
                                    s0_ = s0_.next_;
                                }
                                // At most three entries. With one non-matching entry, count0_ is 1
                                // and a second entry is added. With three, nothing is added and
                                // setup continues below with the uncached entry.
                                if (s0_ == null && count0_ < 3) {
                                    // The new entry's next_ is the head read above, so it becomes
                                    // the new front.
                                    s0_ = this.<Unpack0Data> insert(new Unpack0Data(s0_original));
                                    inliningTarget__ = s0_;
                                    IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s0_));
                                    s0_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    // A library specialized to this buffer object. Later calls
                                    // reuse it for any buffer it accepts.
                                    PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg1Value));
                                    s0_.bufferLib_ = Objects.requireNonNull(bufferLib__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    StructNodes.UnpackValueNode unpackValueNode__ = s0_.insert(StructNodesFactory.UnpackValueNodeGen.create());
                                    s0_.unpackValueNode_ = Objects.requireNonNull(unpackValueNode__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    PythonObjectFactory factory__ = s0_.insert((PythonObjectFactory.create()));
                                    s0_.factory_ = Objects.requireNonNull(factory__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    // Publishes only if the head is unchanged since the volatile
                                    // read; otherwise the search restarts.
                                    if (!UNPACK0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        continue;
                                    }
                                    // Bit 0 is set after the entry is published, so the fast path
                                    // can find it.
                                    state_0 = state_0_ = state_0 | 0b1 /* add-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */;
                                }
                                // Null only when the limit was reached. In that case control
                                // leaves the loop for the uncached setup.
                                if (s0_ != null) {
                                    return unpack(frameValue, arg0Value_, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK0_RAISE_NODE_);
                                }
                                break;
                            }
                        }
                        PythonBufferAccessLibrary bufferLib__ = null;
                        Node inliningTarget__1 = null;
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            // Builds a new Unpack1Data adopted by this node. Its fields are filled
                            // before the fence below publishes it.
                            Unpack1Data s1_ = this.<Unpack1Data> insert(new Unpack1Data());
                            inliningTarget__1 = s1_;
                            // The call data belongs to the Unpack1Data node, which is also this
                            // path's inlining target.
                            IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s1_));
                            s1_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            // Fetched here for this call only. Fast-path calls fetch it again each
                            // time.
                            bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                            StructNodes.UnpackValueNode unpackValueNode__ = s1_.insert(StructNodesFactory.UnpackValueNodeGen.create());
                            s1_.unpackValueNode_ = Objects.requireNonNull(unpackValueNode__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            PythonObjectFactory factory__ = s1_.insert((PythonObjectFactory.create()));
                            s1_.factory_ = Objects.requireNonNull(factory__, "Specialization 'unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            // Orders every write into s1_ before the store to unpack1_cache, so a
                            // fast-path reader of that field sees a filled entry.
                            VarHandle.storeStoreFence();
                            this.unpack1_cache = s1_;
                            // Drops the chain. It is not rebuilt, because later slow-path runs
                            // skip the chain while bit 1 is set.
                            this.unpack0_cache = null;
                            // Clears bit 0 and sets bit 1. For example, 0b01 becomes 0b10.
                            state_0 = state_0_ = (state_0 & 0xfffffffe /* remove-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) | 0b10 /* add-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */;
                            return unpack(frameValue, arg0Value_, arg1Value, inliningTarget__1, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK1_RAISE_NODE_);
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                }
                // Reached only when the receiver is not a PStruct. There are no argument child
                // nodes to report.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null}, new Object[] {arg0Value, arg1Value});
            }

            /**
             * No mask is needed because state_0_ uses only bits 0 and 1. Examples: 0b01 with one
             * chain entry is MONOMORPHIC; 0b01 with two entries is POLYMORPHIC; 0b10 is
             * MONOMORPHIC because the chain is then null.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 - 0b1)) == 0 /* is-single-active specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        Unpack0Data s0_ = unpack0_cache;
                        if ((s0_ == null || s0_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

        }
        /**
         * Helpers for the uncached unpack path. It has no buffer library field, because that path
         * fetches the uncached library on every call, and no next_, because there is only one such
         * entry.
         */
        @GeneratedBy(StructBuiltins.StructUnpackNode.class)
        @DenyReplace
        private static final class Unpack1Data extends Node implements SpecializationDataNode {

            /**
             * Bit 0 holds the uncached path's raise state, reached through
             * UNPACK1_STATE_0_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int unpack1_state_0_;
            @Child StructNodes.UnpackValueNode unpackValueNode_;
            @Child PythonObjectFactory factory_;
            @CompilationFinal IndirectCallData indirectCallData_;
            @Child @UnsafeAccessedField private Node unpack1_raiseNode__field1_;

            Unpack1Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Private-access lookup used by the outer class's updaters for this class's state and
             * raise-node fields.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }

        private StructUnpackNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructUnpackNode> getNodeClass() {
            return StructBuiltins.StructUnpackNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Two plain Node entries: the struct and the buffer object.
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList());
        }

        @Override
        public StructBuiltins.StructUnpackNode createNode(Object... arguments) {
            // Only an empty argument array is accepted; any other arity throws
            // IllegalArgumentException.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructUnpackNode> getInstance() {
            return STRUCT_UNPACK_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.StructUnpackNode create() {
            return new StructUnpackNodeGen();
        }

    }

    /**
     * Creates StructIterUnpackNode instances. The specialization takes call data, a buffer
     * library, an object factory and a raise node, but no UnpackValueNode.
     */
    @GeneratedBy(StructBuiltins.StructIterUnpackNode.class)
    public static final class StructIterUnpackNodeFactory implements NodeFactory<StructBuiltins.StructIterUnpackNode> {

        private static final StructIterUnpackNodeFactory STRUCT_ITER_UNPACK_NODE_FACTORY_INSTANCE = new StructIterUnpackNodeFactory();

        /**
         * Chain entry for iterUnpack: a buffer library for one kind of buffer object plus an
         * object factory, call data and raise-node storage. Entries are linked newest first.
         */
        @GeneratedBy(StructBuiltins.StructIterUnpackNode.class)
        @DenyReplace
        private static final class IterUnpack0Data extends Node implements SpecializationDataNode {

            @Child IterUnpack0Data next_;
            /**
             * Bit 0 is this entry's raise state, changed only through
             * ITER_UNPACK0_STATE_0_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int iterUnpack0_state_0_;
            @Child PythonObjectFactory factory_;
            /**
             * Its accepts test picks this entry for a buffer object.
             */
            @Child PythonBufferAccessLibrary bufferLib_;
            @CompilationFinal IndirectCallData indirectCallData_;
            @Child @UnsafeAccessedField private Node iterUnpack0_raiseNode__field1_;

            IterUnpack0Data(IterUnpack0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Private-access lookup used to build updaters over this entry's private fields.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }
        /**
         * Uses the same layout as the pack-into node: the uncached path's helpers are fields of
         * this node, and its raise state shares state_0_ as bit 2.
         */
        @GeneratedBy(StructBuiltins.StructIterUnpackNode.class)
        public static final class StructIterUnpackNodeGen extends StructBuiltins.StructIterUnpackNode {

            /**
             * Updater over each entry's state field. Bit 0 of it belongs to the cached raise node.
             */
            private static final InlineSupport.StateField ITER_UNPACK0_STATE_0_UPDATER = InlineSupport.StateField.create(IterUnpack0Data.lookup_(), "iterUnpack0_state_0_");
            /**
             * Updater over this node's state_0_, used for the uncached raise state stored in bit
             * 2.
             */
            private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Atomic access to the chain head for the slow path.
             */
            static final InlineSupport.ReferenceField<IterUnpack0Data> ITER_UNPACK0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iterUnpack0_cache", IterUnpack0Data.class);
            /**
             * Shared by all chain entries. State and raise node are taken from whichever entry is
             * passed as inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_ITER_UNPACK0_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, ITER_UNPACK0_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(IterUnpack0Data.lookup_(), "iterUnpack0_raiseNode__field1_", Node.class)));
            // the uncached variant keeps its inlined raise node state in bit 2 of state_0_
            private static final PRaiseNode.Lazy INLINED_ITER_UNPACK1_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, STATE_0_UPDATER.subUpdater(2, 1), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "iterUnpack1_raiseNode__field1_", Node.class)));

            @CompilationFinal @UnsafeAccessedField private int state_0_;
            /**
             * Chain head, replaced atomically and set to null on the switch to the uncached path.
             */
            @Child @UnsafeAccessedField private IterUnpack0Data iterUnpack0_cache;
            /**
             * Uncached helpers, null until the first uncached specialization. The fast path
             * requires both to be non-null.
             */
            @Child private PythonObjectFactory iterUnpack1_factory_;
            @CompilationFinal private IndirectCallData iterUnpack1_indirectCallData_;
            @Child @UnsafeAccessedField private Node iterUnpack1_raiseNode__field1_;

            private StructIterUnpackNodeGen() {
            }

            /**
             * Typed entry point for a PStruct receiver. It walks the chain, then tries the
             * uncached path, and otherwise deoptimizes.
             */
            @Override
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue, PStruct arg0Value, Object arg1Value) {
                IterUnpack0Data s0_;
                int state_0 = state_0_;
                // Masked to bits 0 and 1, so bit 2 on its own does not make any specialization
                // count as active.
                if ((state_0 & 0b11) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) || specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                    if ((state_0 & 0b1) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                        s0_ = iterUnpack0_cache;
                        while (s0_ != null) {
                            if (s0_.bufferLib_.accepts(arg1Value)) {
                                {
                                    Node inliningTarget__ = s0_;
                                    return iterUnpack(frameValue, arg0Value, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.factory_, INLINED_ITER_UNPACK0_RAISE_NODE_);
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // Both uncached helpers must be non-null. They are published call data first,
                    // then factory, and bit 1 is set only after both.
                    if ((state_0 & 0b10) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                        IndirectCallData indirectCallData__ = iterUnpack1_indirectCallData_;
                        if (indirectCallData__ != null) {
                            PythonObjectFactory factory__ = iterUnpack1_factory_;
                            if (factory__ != null) {
                                // Sets this node as encapsulating node for the uncached library,
                                // then restores the previous one in finally.
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                Node prev_ = encapsulating_.set(this);
                                try {
                                    // This node is the inlining target here, matching where
                                    // INLINED_ITER_UNPACK1_RAISE_NODE_ keeps its state.
                                    Node inliningTarget__ = this;
                                    PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                    return iterUnpack(frameValue, arg0Value, arg1Value, inliningTarget__, indirectCallData__, bufferLib__, factory__, INLINED_ITER_UNPACK1_RAISE_NODE_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value);
            }

            /**
             * Untyped entry point. A receiver that is not a PStruct goes to executeAndSpecialize,
             * which throws.
             */
            @ExplodeLoop
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                IterUnpack0Data s0_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) || specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        if ((state_0 & 0b1) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                            s0_ = iterUnpack0_cache;
                            while (s0_ != null) {
                                if (s0_.bufferLib_.accepts(arg1Value)) {
                                    {
                                        Node inliningTarget__ = s0_;
                                        return iterUnpack(frameValue, arg0Value_, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.factory_, INLINED_ITER_UNPACK0_RAISE_NODE_);
                                    }
                                }
                                s0_ = s0_.next_;
                            }
                        }
                        if ((state_0 & 0b10) != 0 /* is-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                            IndirectCallData indirectCallData__ = iterUnpack1_indirectCallData_;
                            if (indirectCallData__ != null) {
                                PythonObjectFactory factory__ = iterUnpack1_factory_;
                                if (factory__ != null) {
                                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                    Node prev_ = encapsulating_.set(this);
                                    try {
                                        Node inliningTarget__ = this;
                                        PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                        return iterUnpack(frameValue, arg0Value_, arg1Value, inliningTarget__, indirectCallData__, bufferLib__, factory__, INLINED_ITER_UNPACK1_RAISE_NODE_);
                                    } finally {
                                        encapsulating_.set(prev_);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached on first use, on an unaccepted buffer, or for a receiver that is not a
                // PStruct.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value);
            }

            /**
             * Reuses or adds a chain entry, up to three, while bit 1 is clear; otherwise it
             * switches to the uncached helpers in this node's fields.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                IterUnpack0Data s0_;
                int state_0 = state_0_;
                if (arg0Value instanceof PStruct) {
                    PStruct arg0Value_ = (PStruct) arg0Value;
                    {
                        Node inliningTarget__ = null;
                        // Once bit 1 is set, the chain search is skipped and the uncached helpers
                        // are rebuilt below.
                        if ((state_0 & 0b10) == 0 /* is-not-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                            while (true) {
                                int count0_ = 0;
                                s0_ = ITER_UNPACK0_CACHE_UPDATER.getVolatile(this);
                                IterUnpack0Data s0_original = s0_;
                                // Stops at the first entry whose library accepts the buffer.
                                // count0_ counts the misses before it.
                                while (s0_ != null) {
                                    if (s0_.bufferLib_.accepts(arg1Value)) {
                                        inliningTarget__ = s0_;
                                        break;
                                    }
                                    count0_++;
                                    s0_ = s0_.next_;
                                }
                                // With three entries that all miss, count0_ is 3, no entry is
                                // added and s0_ remains null.
                                if (s0_ == null && count0_ < 3) {
                                    // Prepends the new entry in front of the head read above.
                                    s0_ = this.<IterUnpack0Data> insert(new IterUnpack0Data(s0_original));
                                    inliningTarget__ = s0_;
                                    IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s0_));
                                    s0_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg1Value));
                                    s0_.bufferLib_ = Objects.requireNonNull(bufferLib__, "Specialization 'iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    PythonObjectFactory factory__ = s0_.insert((PythonObjectFactory.create()));
                                    s0_.factory_ = Objects.requireNonNull(factory__, "Specialization 'iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    // A changed head means a concurrent insertion, so the search
                                    // is repeated with the new chain.
                                    if (!ITER_UNPACK0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                        continue;
                                    }
                                    // Bit 0 is set after a successful publish, so the next call's
                                    // fast path sees the entry.
                                    state_0 = state_0_ = state_0 | 0b1 /* add-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */;
                                }
                                // A null s0_ means the chain is full, and control moves on to the
                                // uncached setup.
                                if (s0_ != null) {
                                    return iterUnpack(frameValue, arg0Value_, arg1Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.factory_, INLINED_ITER_UNPACK0_RAISE_NODE_);
                                }
                                break;
                            }
                        }
                        PythonBufferAccessLibrary bufferLib__ = null;
                        Node inliningTarget__1 = null;
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            // Created for this node, since the uncached path has no data node of
                            // its own.
                            IndirectCallData indirectCallData__ = (IndirectCallData.createFor(this));
                            indirectCallData__ = Objects.requireNonNull(indirectCallData__, "Specialization 'iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            // Orders the call data's construction before publishing it to
                            // iterUnpack1_indirectCallData_.
                            VarHandle.storeStoreFence();
                            this.iterUnpack1_indirectCallData_ = indirectCallData__;
                            bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                            PythonObjectFactory factory__ = (PythonObjectFactory.create());
                            // This node is the inlining target, so the raise state goes into bit 2
                            // of state_0_.
                            inliningTarget__1 = this;
                            factory__ = this.<PythonObjectFactory> insert((factory__));
                            factory__ = Objects.requireNonNull(factory__, "Specialization 'iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            // Publishes the factory only after insert has adopted it.
                            VarHandle.storeStoreFence();
                            this.iterUnpack1_factory_ = factory__;
                            // Releases the chain; bit 0 is cleared next.
                            this.iterUnpack0_cache = null;
                            // Keeps bit 2 while moving from bit 0 to bit 1. For example, 0b001
                            // becomes 0b010 and 0b101 becomes 0b110.
                            state_0 = state_0_ = (state_0 & 0xfffffffe /* remove-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) | 0b10 /* add-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */;
                            return iterUnpack(frameValue, arg0Value_, arg1Value, inliningTarget__1, indirectCallData__, bufferLib__, factory__, INLINED_ITER_UNPACK1_RAISE_NODE_);
                        } finally {
                            encapsulating_.set(prev_);
                        }
                    }
                }
                // Reached only when the receiver is not a PStruct.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null}, new Object[] {arg0Value, arg1Value});
            }

            /**
             * Masked to bits 0 and 1, like the pack-into node, so the raise state never affects
             * the reported cost. A chain of two or more entries reports POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if ((state_0 & 0b11) == 0 /* is-not-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) && is-not-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if (((state_0 & 0b11) & ((state_0 & 0b11) - 0b1)) == 0 /* is-single-active specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) || specializations.iterUnpack(VirtualFrame, PStruct, Object, Node, IndirectCallData, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                        IterUnpack0Data s0_ = iterUnpack0_cache;
                        if ((s0_ == null || s0_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

        }

        private StructIterUnpackNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructIterUnpackNode> getNodeClass() {
            return StructBuiltins.StructIterUnpackNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Two plain Node entries: the struct and the buffer object.
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList());
        }

        @Override
        public StructBuiltins.StructIterUnpackNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructIterUnpackNode> getInstance() {
            return STRUCT_ITER_UNPACK_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.StructIterUnpackNode create() {
            return new StructIterUnpackNodeGen();
        }

    }

    /**
     * Creates StructUnpackFromNode instances. Their specialization takes an int as the third
     * execute argument, in addition to the struct and the buffer object.
     */
    @GeneratedBy(StructBuiltins.StructUnpackFromNode.class)
    public static final class StructUnpackFromNodeFactory implements NodeFactory<StructBuiltins.StructUnpackFromNode> {

        private static final StructUnpackFromNodeFactory STRUCT_UNPACK_FROM_NODE_FACTORY_INSTANCE = new StructUnpackFromNodeFactory();

        /**
         * Chain entry for unpackFrom: a buffer library for one kind of buffer object plus an
         * UnpackValueNode, an object factory, call data and raise-node storage. Entries are linked
         * newest first.
         */
        @GeneratedBy(StructBuiltins.StructUnpackFromNode.class)
        @DenyReplace
        private static final class UnpackFrom0Data extends Node implements SpecializationDataNode {

            @Child UnpackFrom0Data next_;
            /**
             * Bit 0 is this entry's raise state, reached through UNPACK_FROM0_STATE_0_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int unpackFrom0_state_0_;
            @Child StructNodes.UnpackValueNode unpackValueNode_;
            /**
             * Chooses this entry, through accepts, for a buffer object.
             */
            @Child PythonBufferAccessLibrary bufferLib_;
            @Child PythonObjectFactory factory_;
            @CompilationFinal IndirectCallData indirectCallData_;
            @Child @UnsafeAccessedField private Node unpackFrom0_raiseNode__field1_;

            UnpackFrom0Data(UnpackFrom0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            /**
             * Private-access lookup that the outer class's updaters need.
             */
            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }
        /**
         * Uses the same scheme as the unpack node: a chain of at most three entries, then a
         * separate UnpackFrom1Data node for the uncached path. state_0_ uses bits 0 and 1 only.
         */
        @GeneratedBy(StructBuiltins.StructUnpackFromNode.class)
        public static final class StructUnpackFromNodeGen extends StructBuiltins.StructUnpackFromNode {

            /**
             * Updater over each entry's state field. Bit 0 belongs to the cached raise node.
             */
            private static final InlineSupport.StateField UNPACK_FROM0_STATE_0_UPDATER = InlineSupport.StateField.create(UnpackFrom0Data.lookup_(), "unpackFrom0_state_0_");
            /**
             * Updater over the uncached entry's state field.
             */
            private static final InlineSupport.StateField UNPACK_FROM1_STATE_0_UPDATER = InlineSupport.StateField.create(UnpackFrom1Data.lookup_(), "unpackFrom1_state_0_");
            /**
             * Atomic access to the chain head for the slow path's volatile read and compareAndSet.
             */
            static final InlineSupport.ReferenceField<UnpackFrom0Data> UNPACK_FROM0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "unpackFrom0_cache", UnpackFrom0Data.class);
            /**
             * Cached-path raise node. Its state goes into the entry passed as inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_UNPACK_FROM0_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, UNPACK_FROM0_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(UnpackFrom0Data.lookup_(), "unpackFrom0_raiseNode__field1_", Node.class)));
            /**
             * Uncached-path raise node. Its state goes into UnpackFrom1Data, so that node must be
             * the inlining target.
             */
            private static final PRaiseNode.Lazy INLINED_UNPACK_FROM1_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class, UNPACK_FROM1_STATE_0_UPDATER.subUpdater(0, 1), InlineSupport.ReferenceField.create(UnpackFrom1Data.lookup_(), "unpackFrom1_raiseNode__field1_", Node.class)));

            /**
             * Bit 0 marks the chain active and bit 1 the UnpackFrom1Data path active.
             */
            @CompilationFinal private int state_0_;
            @Child @UnsafeAccessedField private UnpackFrom0Data unpackFrom0_cache;
            /**
             * Single uncached entry. It is filled before being published, and bit 1 is set
             * afterwards.
             */
            @Child private UnpackFrom1Data unpackFrom1_cache;

            private StructUnpackFromNodeGen() {
            }

            /**
             * Untyped entry point with the same checks and dispatch as executeWithoutClinic below:
             * the struct must be a PStruct and the third argument an Integer, otherwise the slow
             * path throws.
             */
            @ExplodeLoop
            protected Object execute1(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                UnpackFrom0Data s0_;
                UnpackFrom1Data s1_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        // Only a boxed Integer passes. Another box, such as Long, goes to
                        // executeAndSpecialize and fails there.
                        if (arg2Value instanceof Integer) {
                            int arg2Value_ = (int) arg2Value;
                            if ((state_0 & 0b1) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                                s0_ = unpackFrom0_cache;
                                // Chain walk, newest first, bounded at three entries.
                                while (s0_ != null) {
                                    if (s0_.bufferLib_.accepts(arg1Value)) {
                                        {
                                            Node inliningTarget__ = s0_;
                                            return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK_FROM0_RAISE_NODE_);
                                        }
                                    }
                                    s0_ = s0_.next_;
                                }
                            }
                            if ((state_0 & 0b10) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                                s1_ = unpackFrom1_cache;
                                if (s1_ != null) {
                                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                    Node prev_ = encapsulating_.set(this);
                                    try {
                                        // The UnpackFrom1Data node is the inlining target, because
                                        // that is where INLINED_UNPACK_FROM1_RAISE_NODE_ keeps its
                                        // state.
                                        Node inliningTarget__ = s1_;
                                        PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                        return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK_FROM1_RAISE_NODE_);
                                    } finally {
                                        encapsulating_.set(prev_);
                                    }
                                }
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * Typed entry point. The struct and the int are already typed, so only the buffer
             * object is tested, through each entry's accepts.
             */
            @Override
            @ExplodeLoop
            public Object execute(VirtualFrame frameValue, PStruct arg0Value, Object arg1Value, int arg2Value) {
                UnpackFrom0Data s0_;
                UnpackFrom1Data s1_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                    if ((state_0 & 0b1) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        s0_ = unpackFrom0_cache;
                        while (s0_ != null) {
                            if (s0_.bufferLib_.accepts(arg1Value)) {
                                {
                                    Node inliningTarget__ = s0_;
                                    return unpackFrom(frameValue, arg0Value, arg1Value, arg2Value, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK_FROM0_RAISE_NODE_);
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        s1_ = unpackFrom1_cache;
                        if (s1_ != null) {
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                Node inliningTarget__ = s1_;
                                PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                return unpackFrom(frameValue, arg0Value, arg1Value, arg2Value, inliningTarget__, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK_FROM1_RAISE_NODE_);
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // Reached on the first call or when no active path handles the buffer object.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * Untyped entry point. It checks the same types as execute1 before dispatching.
             */
            @ExplodeLoop
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                UnpackFrom0Data s0_;
                UnpackFrom1Data s1_;
                int state_0 = state_0_;
                if ((state_0 & 0b11) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        if (arg2Value instanceof Integer) {
                            int arg2Value_ = (int) arg2Value;
                            if ((state_0 & 0b1) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                                s0_ = unpackFrom0_cache;
                                while (s0_ != null) {
                                    if (s0_.bufferLib_.accepts(arg1Value)) {
                                        {
                                            Node inliningTarget__ = s0_;
                                            return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK_FROM0_RAISE_NODE_);
                                        }
                                    }
                                    s0_ = s0_.next_;
                                }
                            }
                            if ((state_0 & 0b10) != 0 /* is-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                                s1_ = unpackFrom1_cache;
                                if (s1_ != null) {
                                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                    Node prev_ = encapsulating_.set(this);
                                    try {
                                        Node inliningTarget__ = s1_;
                                        PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                        return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK_FROM1_RAISE_NODE_);
                                    } finally {
                                        encapsulating_.set(prev_);
                                    }
                                }
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * Checks the struct and the int again, then reuses or adds a chain entry while bit 1
             * is clear and the chain has room; otherwise it builds UnpackFrom1Data.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                UnpackFrom0Data s0_;
                int state_0 = state_0_;
                if (arg0Value instanceof PStruct) {
                    PStruct arg0Value_ = (PStruct) arg0Value;
                    if (arg2Value instanceof Integer) {
                        int arg2Value_ = (int) arg2Value;
                        {
                            Node inliningTarget__ = null;
                            // With the uncached path active, the chain is skipped and a new
                            // UnpackFrom1Data is built.
                            if ((state_0 & 0b10) == 0 /* is-not-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                                while (true) {
                                    int count0_ = 0;
                                    // Volatile read so the search sees entries that other threads
                                    // have already published.
                                    s0_ = UNPACK_FROM0_CACHE_UPDATER.getVolatile(this);
                                    UnpackFrom0Data s0_original = s0_;
                                    while (s0_ != null) {
                                        if (s0_.bufferLib_.accepts(arg1Value)) {
                                            inliningTarget__ = s0_;
                                            break;
                                        }
                                        count0_++;
                                        s0_ = s0_.next_;
                                    }
                                    // Adds an entry only below three. For example, count0_ 2 adds
                                    // the third entry, while count0_ 3 leads to the uncached
                                    // setup.
                                    if (s0_ == null && count0_ < 3) {
                                        // Prepends the entry; its next_ is the previous head.
                                        s0_ = this.<UnpackFrom0Data> insert(new UnpackFrom0Data(s0_original));
                                        inliningTarget__ = s0_;
                                        IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s0_));
                                        s0_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        // Library specialized to this buffer object, reused for
                                        // every buffer it accepts.
                                        PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg1Value));
                                        s0_.bufferLib_ = Objects.requireNonNull(bufferLib__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        StructNodes.UnpackValueNode unpackValueNode__ = s0_.insert(StructNodesFactory.UnpackValueNodeGen.create());
                                        s0_.unpackValueNode_ = Objects.requireNonNull(unpackValueNode__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        PythonObjectFactory factory__ = s0_.insert((PythonObjectFactory.create()));
                                        s0_.factory_ = Objects.requireNonNull(factory__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                        // Publishes only if the head has not moved; otherwise the
                                        // search restarts.
                                        if (!UNPACK_FROM0_CACHE_UPDATER.compareAndSet(this, s0_original, s0_)) {
                                            continue;
                                        }
                                        // Marks the chain active after the entry is in place.
                                        state_0 = state_0_ = state_0 | 0b1 /* add-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */;
                                    }
                                    if (s0_ != null) {
                                        return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__, s0_.indirectCallData_, s0_.bufferLib_, s0_.unpackValueNode_, s0_.factory_, INLINED_UNPACK_FROM0_RAISE_NODE_);
                                    }
                                    break;
                                }
                            }
                            PythonBufferAccessLibrary bufferLib__ = null;
                            Node inliningTarget__1 = null;
                            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                            Node prev_ = encapsulating_.set(this);
                            try {
                                // New uncached entry adopted by this node. All its fields are set
                                // before the fence.
                                UnpackFrom1Data s1_ = this.<UnpackFrom1Data> insert(new UnpackFrom1Data());
                                inliningTarget__1 = s1_;
                                IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s1_));
                                s1_.indirectCallData_ = Objects.requireNonNull(indirectCallData__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached();
                                StructNodes.UnpackValueNode unpackValueNode__ = s1_.insert(StructNodesFactory.UnpackValueNodeGen.create());
                                s1_.unpackValueNode_ = Objects.requireNonNull(unpackValueNode__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                PythonObjectFactory factory__ = s1_.insert((PythonObjectFactory.create()));
                                s1_.factory_ = Objects.requireNonNull(factory__, "Specialization 'unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                // Orders the writes into s1_ before the store to unpackFrom1_cache
                                // that the fast path reads.
                                VarHandle.storeStoreFence();
                                this.unpackFrom1_cache = s1_;
                                // Releases the chain. Later slow-path runs skip it while bit 1 is
                                // set.
                                this.unpackFrom0_cache = null;
                                // Moves the state from bit 0 to bit 1. For example, 0b01 becomes
                                // 0b10.
                                state_0 = state_0_ = (state_0 & 0xfffffffe /* remove-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) | 0b10 /* add-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */;
                                return unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value_, inliningTarget__1, s1_.indirectCallData_, bufferLib__, s1_.unpackValueNode_, s1_.factory_, INLINED_UNPACK_FROM1_RAISE_NODE_);
                            } finally {
                                encapsulating_.set(prev_);
                            }
                        }
                    }
                }
                // Reached when the struct is not a PStruct or the third argument is not an
                // Integer.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, new Object[] {arg0Value, arg1Value, arg2Value});
            }

            /**
             * Unmasked test, since only bits 0 and 1 are used. A single active bit with at most
             * one chain entry is MONOMORPHIC; two or more chain entries make it POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 - 0b1)) == 0 /* is-single-active specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) || specializations.unpackFrom(VirtualFrame, PStruct, Object, int, Node, IndirectCallData, PythonBufferAccessLibrary, UnpackValueNode, PythonObjectFactory, Lazy) */) {
                        UnpackFrom0Data s0_ = unpackFrom0_cache;
                        if ((s0_ == null || s0_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

        }
        /**
         * Helpers for the uncached unpackFrom path. It has no buffer library field and no next_,
         * since each call fetches the uncached library and only one such entry exists.
         */
        @GeneratedBy(StructBuiltins.StructUnpackFromNode.class)
        @DenyReplace
        private static final class UnpackFrom1Data extends Node implements SpecializationDataNode {

            /**
             * Bit 0 holds the uncached path's raise state, reached through
             * UNPACK_FROM1_STATE_0_UPDATER.
             */
            @CompilationFinal @UnsafeAccessedField private int unpackFrom1_state_0_;
            @Child StructNodes.UnpackValueNode unpackValueNode_;
            @Child PythonObjectFactory factory_;
            @CompilationFinal IndirectCallData indirectCallData_;
            @Child @UnsafeAccessedField private Node unpackFrom1_raiseNode__field1_;

            UnpackFrom1Data() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            private static MethodHandles.Lookup lookup_() {
                return MethodHandles.lookup();
            }

        }

        private StructUnpackFromNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructUnpackFromNode> getNodeClass() {
            return StructBuiltins.StructUnpackFromNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Three plain Node entries: the struct, the buffer object and the int.
            return Arrays.asList(Node.class, Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList());
        }

        @Override
        public StructBuiltins.StructUnpackFromNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructUnpackFromNode> getInstance() {
            return STRUCT_UNPACK_FROM_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.StructUnpackFromNode create() {
            return new StructUnpackFromNodeGen();
        }

    }

    /**
     * Creates StructCalcSizeNode instances. Their one specialization needs no cached helpers.
     */
    @GeneratedBy(StructBuiltins.StructCalcSizeNode.class)
    public static final class StructCalcSizeNodeFactory implements NodeFactory<StructBuiltins.StructCalcSizeNode> {

        private static final StructCalcSizeNodeFactory STRUCT_CALC_SIZE_NODE_FACTORY_INSTANCE = new StructCalcSizeNodeFactory();

        /**
         * state_0_ only records that calcSize has run; getCost reports from it.
         */
        @GeneratedBy(StructBuiltins.StructCalcSizeNode.class)
        public static final class StructCalcSizeNodeGen extends StructBuiltins.StructCalcSizeNode {

            @CompilationFinal private int state_0_;

            private StructCalcSizeNodeGen() {
            }

            /**
             * Calls calcSize directly for a PStruct. Any other argument deoptimizes and then fails
             * in executeAndSpecialize.
             */
            @Override
            public Object execute(VirtualFrame frameValue, Object arg0Value) {
                int state_0 = state_0_;
                if ((state_0 & 0x1) != 0 /* is-active calcSize(PStruct) */) {
                    if (arg0Value instanceof PStruct) {
                        PStruct arg0Value_ = (PStruct) arg0Value;
                        return calcSize(arg0Value_);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value);
            }

            /**
             * Sets bit 0 and calls calcSize for a PStruct. Otherwise it throws
             * UnsupportedSpecializationException with the argument value.
             */
            private Object executeAndSpecialize(Object arg0Value) {
                int state_0 = state_0_;
                if (arg0Value instanceof PStruct) {
                    PStruct arg0Value_ = (PStruct) arg0Value;
                    // Bit 0 is set before the call, so later PStruct calls take the fast path.
                    state_0 = state_0_ = state_0 | 0x1;
                    return calcSize(arg0Value_);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null}, new Object[] {arg0Value});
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

        private StructCalcSizeNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.StructCalcSizeNode> getNodeClass() {
            return StructBuiltins.StructCalcSizeNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList());
        }

        @Override
        public StructBuiltins.StructCalcSizeNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.StructCalcSizeNode> getInstance() {
            return STRUCT_CALC_SIZE_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.StructCalcSizeNode create() {
            return new StructCalcSizeNodeGen();
        }

    }

    /**
     * Creates GetStructSizeNode instances, which read their single argument through a
     * ReadArgumentNode child.
     */
    @GeneratedBy(StructBuiltins.GetStructSizeNode.class)
    public static final class GetStructSizeNodeFactory implements NodeFactory<StructBuiltins.GetStructSizeNode> {

        private static final GetStructSizeNodeFactory GET_STRUCT_SIZE_NODE_FACTORY_INSTANCE = new GetStructSizeNodeFactory();

        @GeneratedBy(StructBuiltins.GetStructSizeNode.class)
        public static final class GetStructSizeNodeGen extends StructBuiltins.GetStructSizeNode {

            @Child private ReadArgumentNode arguments0_;
            @CompilationFinal private int state_0_;

            /**
             * Takes element 0 as it is, without createCasts. A null or empty array leaves the
             * child null.
             */
            private GetStructSizeNodeGen(ReadArgumentNode[] arguments) {
                this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            }

            /**
             * Evaluates the argument reader on every call before the state test, then calls get
             * for a PStruct.
             */
            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                if ((state_0 & 0x1) != 0 /* is-active get(PStruct) */) {
                    if (arguments0Value_ instanceof PStruct) {
                        PStruct arguments0Value__ = (PStruct) arguments0Value_;
                        return get(arguments0Value__);
                    }
                }
                // Passes the value already read, so the reader is not evaluated a second time.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arguments0Value_);
            }

            private Object executeAndSpecialize(Object arguments0Value) {
                int state_0 = state_0_;
                if (arguments0Value instanceof PStruct) {
                    PStruct arguments0Value_ = (PStruct) arguments0Value;
                    // Marks get as active; there are no helpers to publish.
                    state_0 = state_0_ = state_0 | 0x1;
                    return get(arguments0Value_);
                }
                // Reports the argument reader together with the value that was not a PStruct.
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, new Object[] {arguments0Value});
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

        private GetStructSizeNodeFactory() {
        }

        @Override
        public Class<StructBuiltins.GetStructSizeNode> getNodeClass() {
            return StructBuiltins.GetStructSizeNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // One ReadArgumentNode entry, matching the single argument child.
            return Arrays.asList(ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public StructBuiltins.GetStructSizeNode createNode(Object... arguments) {
            // Accepts one argument that is null or a ReadArgumentNode array; a null array leaves
            // the child null.
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.GetStructSizeNode> getInstance() {
            return GET_STRUCT_SIZE_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.GetStructSizeNode create(ReadArgumentNode[] arguments) {
            return new GetStructSizeNodeGen(arguments);
        }

    }

    /**
     * Creates GetStructFormat nodes, which read their argument through a ReadArgumentNode child
     * and pass two TruffleString helper nodes to get.
     */
    @GeneratedBy(StructBuiltins.GetStructFormat.class)
    public static final class GetStructFormatFactory implements NodeFactory<StructBuiltins.GetStructFormat> {

        private static final GetStructFormatFactory GET_STRUCT_FORMAT_FACTORY_INSTANCE = new GetStructFormatFactory();

        /**
         * Its single specialization caches a FromByteArrayNode and a SwitchEncodingNode, created
         * on the first PStruct call.
         */
        @GeneratedBy(StructBuiltins.GetStructFormat.class)
        public static final class GetStructFormatNodeGen extends StructBuiltins.GetStructFormat {

            @Child private ReadArgumentNode arguments0_;
            /**
             * Null until first published. The fast path checks this field and switchEncoding_
             * before calling get.
             */
            @Child private TruffleString.FromByteArrayNode fromBytes_;
            @Child private TruffleString.SwitchEncodingNode switchEncoding_;
            /**
             * Bit 0 means both helpers are published; zero means the node has not run yet.
             */
            @CompilationFinal private int state_0_;

            private GetStructFormatNodeGen(ReadArgumentNode[] arguments) {
                this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            }

            /**
             * Reads the argument first, then calls get on the fast path when bit 0 is set, the
             * value is a PStruct, and both helpers are present.
             */
            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                if ((state_0 & 0x1) != 0 /* is-active get(PStruct, FromByteArrayNode, SwitchEncodingNode) */) {
                    if (arguments0Value_ instanceof PStruct) {
                        PStruct arguments0Value__ = (PStruct) arguments0Value_;
                        TruffleString.FromByteArrayNode fromBytes__ = this.fromBytes_;
                        // A null helper sends the call to executeAndSpecialize rather than passing
                        // null into get.
                        if (fromBytes__ != null) {
                            TruffleString.SwitchEncodingNode switchEncoding__ = this.switchEncoding_;
                            if (switchEncoding__ != null) {
                                return get(arguments0Value__, fromBytes__, switchEncoding__);
                            }
                        }
                    }
                }
                // Deoptimizes before the state and helper fields can change.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arguments0Value_);
            }

            /**
             * Creates, adopts and publishes both helpers, then sets bit 0 and calls get. If the
             * value is not a PStruct, it throws.
             */
            private Object executeAndSpecialize(Object arguments0Value) {
                int state_0 = state_0_;
                if (arguments0Value instanceof PStruct) {
                    PStruct arguments0Value_ = (PStruct) arguments0Value;
                    {
                        // insert adopts the new node before publishing, so it has a parent by the
                        // time get runs.
                        TruffleString.FromByteArrayNode fromBytes__ = insert((TruffleString.FromByteArrayNode.create()));
                        // The cache must never be null. A null would look like the unpublished
                        // state the fast path tests for.
                        fromBytes__ = Objects.requireNonNull(fromBytes__, "Specialization 'get(PStruct, FromByteArrayNode, SwitchEncodingNode)' cache 'fromBytes' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        // Orders the helper's construction before the field write that fast-path
                        // readers see.
                        VarHandle.storeStoreFence();
                        this.fromBytes_ = fromBytes__;
                        TruffleString.SwitchEncodingNode switchEncoding__ = insert((TruffleString.SwitchEncodingNode.create()));
                        switchEncoding__ = Objects.requireNonNull(switchEncoding__, "Specialization 'get(PStruct, FromByteArrayNode, SwitchEncodingNode)' cache 'switchEncoding' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.switchEncoding_ = switchEncoding__;
                        // Bit 0 is set only after both helpers are published.
                        state_0 = state_0_ = state_0 | 0x1;
                        return get(arguments0Value_, fromBytes__, switchEncoding__);
                    }
                }
                throw new UnsupportedSpecializationException(this, new Node[] {arguments0_}, new Object[] {arguments0Value});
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

        private GetStructFormatFactory() {
        }

        @Override
        public Class<StructBuiltins.GetStructFormat> getNodeClass() {
            return StructBuiltins.GetStructFormat.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                        Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public StructBuiltins.GetStructFormat createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<StructBuiltins.GetStructFormat> getInstance() {
            return GET_STRUCT_FORMAT_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static StructBuiltins.GetStructFormat create(ReadArgumentNode[] arguments) {
            return new GetStructFormatNodeGen(arguments);
        }

    }

    /**
     * Resolved once and shared by every node above. create(receiver) gives a library specialized
     * to one buffer object, and getUncached gives one that handles any buffer object.
     */
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);

    /**
     * Returns the eight singletons in a fixed order: pack, pack-into, unpack, iter-unpack,
     * unpack-from, calc-size, size getter and format getter. Each call builds a new fixed-size
     * list over the same instances.
     */
    public static List<NodeFactory<? extends PythonBuiltinBaseNode>> getFactories() {
        return Arrays.asList(StructPackNodeFactory.getInstance(),
                        StructPackIntoNodeFactory.getInstance(),
                        StructUnpackNodeFactory.getInstance(),
                        StructIterUnpackNodeFactory.getInstance(),
                        StructUnpackFromNodeFactory.getInstance(),
                        StructCalcSizeNodeFactory.getInstance(),
                        GetStructSizeNodeFactory.getInstance(),
                        GetStructFormatFactory.getInstance());
    }

}
