/*
 * Truffle nodes and their factories that run four builtins of a PStructUnpackIterator by calling
 * static methods of StructUnpackIteratorBuiltins: createNew, iter, lenHint, and next or
 * nextExhausted. Each node keeps an int bit set, state_0_, of the specializations it has
 * activated. execute first tries the active specializations with their guards. If none matches, it
 * deoptimizes and calls executeAndSpecialize, which creates the cached helper nodes, publishes
 * them, sets a state bit and then runs the builtin. The length-hint and next nodes keep a chain of
 * at most three per-buffer library caches, then switch to an uncached library. getFactories hands
 * all four factories to whoever registers the builtins.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.enterprise.builtins.objects.iterator.PStructUnpackIterator;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructUnpackIteratorBuiltins.IterNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructUnpackIteratorBuiltins.LengthHintNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructUnpackIteratorBuiltins.NewNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructUnpackIteratorBuiltins.NextNode;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.PRaiseNodeGen;
import com.oracle.graal.python.nodes.argument.ReadArgumentNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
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

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holder for the four node factories; it has no instance state, only the shared buffer library
 * factory and nested static classes.
 */
@GeneratedBy(StructUnpackIteratorBuiltins.class)
public final class StructUnpackIteratorBuiltinsFactory {

    /**
     * Resolved once and shared by every node here: create(receiver) gives a cached library
     * specialized to one buffer kind, and getUncached gives a library that dispatches on each
     * call.
     */
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<NodeFactory<? extends PythonBuiltinBaseNode>> getFactories() {
        // Always four factories in this order: new, iter, length hint, next. Arrays.asList returns
        // a fixed-size list backed by the array, so callers cannot add or remove entries.
        return Arrays.asList(new NodeFactory[]{NewNodeFactory.getInstance(), IterNodeFactory.getInstance(),
                LengthHintNodeFactory.getInstance(), NextNodeFactory.getInstance()});
    }

    /**
     * Factory for the constructor node, whose arguments are read by three ReadArgumentNode
     * children instead of being passed to execute.
     */
    @GeneratedBy(StructUnpackIteratorBuiltins.NewNode.class)
    protected static final class NewNodeFactory implements NodeFactory<NewNode> {

        private static final NewNodeFactory NEW_NODE_FACTORY_INSTANCE = new NewNodeFactory();

        private NewNodeFactory() {
        }

        @Override
        public Class<NewNode> getNodeClass() {
            return NewNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Three argument readers, executed in this order for arguments0_, arguments1_ and
            // arguments2_.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // One create signature, a single ReadArgumentNode array, which createNode checks
            // against.
            return Arrays.asList(
                    Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public NewNode createNode(java.lang.Object... arguments) {
            // Accepts exactly one argument that is a ReadArgumentNode array or null; an empty
            // argument list, two arguments or a wrong type all throw IllegalArgumentException.
            if (arguments.length == 1 &&
                    (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        protected static NodeFactory<NewNode> getInstance() {
            return NEW_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static NewNode create(
                ReadArgumentNode[] arguments) {
            return new NewNodeGen(
                    arguments);
        }

        @GeneratedBy(StructUnpackIteratorBuiltins.NewNode.class)
        protected static final class NewNodeGen extends NewNode {

            /**
             * Bit 0b1 means createNew is active. The field is compilation-final, so compiled code
             * treats it as a constant, and every change must come after a deoptimization.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            /**
             * Raise node handed to createNew; it is written before the state bit so the fast path
             * can rely on it.
             */
            @Child private PRaiseNode raiseNode_;

            private NewNodeGen(
                    ReadArgumentNode[] arguments) {
                // Missing entries become null and extra entries are ignored; for example a
                // two-element array leaves arguments2_ null.
                this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
                this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
                this.arguments2_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
            }

            @Override
            public Object execute(
                    VirtualFrame frameValue) {
                int state_0 = state_0_;
                // All three children are read before any dispatch, in the same order, so their
                // side effects do not depend on which path runs next.
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                // Fast path: the bit must be set, the second value must be an Object[] (positional
                // arguments) and the third a PKeyword[] (keywords). The first value can be
                // anything.
                if (state_0 != 0 /* is-active createNew(Object, Object[], PKeyword[], PRaiseNode) */
                        && arguments1Value_ instanceof Object[] && arguments2Value_ instanceof PKeyword[]) {
                    Object[] arguments1Value__ = (Object[]) arguments1Value_;
                    PKeyword[] arguments2Value__ = (PKeyword[]) arguments2Value_;
                    PRaiseNode raiseNode__ = this.raiseNode_;
                    // Checks the field as well as the bit, so a thread that sees the bit before
                    // the cached node falls through to specialization instead of passing null.
                    if (raiseNode__ != null) {
                        return StructUnpackIteratorBuiltins.NewNode.createNew(arguments0Value_, arguments1Value__, arguments2Value__, raiseNode__);
                    }
                }
                // Leaves compiled code and discards it, because executeAndSpecialize changes the
                // compilation-final state.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arguments0Value_, arguments1Value_, arguments2Value_);
            }

            /**
             * Slow path that runs in the interpreter. It adds the single specialization and runs
             * it, or reports values that no specialization can handle.
             */
            private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value,
                    Object arguments2Value) {
                int state_0 = state_0_;
                if ((arguments1Value instanceof Object[])) {
                    Object[] arguments1Value_ = (Object[]) arguments1Value;
                    if (arguments2Value instanceof PKeyword[]) {
                        PKeyword[] arguments2Value_ = (PKeyword[]) arguments2Value;
                        // insert adopts the new raise node as a child of this node, so it takes
                        // part in the AST.
                        PRaiseNode raiseNode__ = insert(PRaiseNode.create());
                        java.util.Objects.requireNonNull(raiseNode__,
                                "Specialization 'createNew(Object, Object[], PKeyword[], PRaiseNode)' cache 'raiseNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        // Makes sure the raise node is fully constructed before another thread can
                        // see it through raiseNode_.
                        VarHandle.storeStoreFence();
                        this.raiseNode_ = raiseNode__;
                        // The state bit is set only after the field is published, in the order
                        // that the null check in execute expects.
                        this.state_0_ = state_0 = state_0 | 0b1 /* add createNew(Object, Object[], PKeyword[], PRaiseNode) */;
                        return StructUnpackIteratorBuiltins.NewNode.createNew(arguments0Value, arguments1Value_, arguments2Value_, raiseNode__);
                    }
                }
                // Reached only when the second value is not an Object[] or the third is not a
                // PKeyword[]. The exception carries the three children and their values for the
                // error report.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, arguments0Value, arguments1Value, arguments2Value);
            }

            /**
             * With one possible specialization, a set bit means MONOMORPHIC and zero means nothing
             * has run yet.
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
    }

    /**
     * Factory for the iter node. Its single argument is passed straight to execute, so there are
     * no children to supply.
     */
    @GeneratedBy(StructUnpackIteratorBuiltins.IterNode.class)
    public static final class IterNodeFactory implements NodeFactory<IterNode> {

        private static final IterNodeFactory ITER_NODE_FACTORY_INSTANCE = new IterNodeFactory();

        private IterNodeFactory() {
        }

        @Override
        public Class<IterNode> getNodeClass() {
            return IterNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // One execute argument besides the frame, described with the plain Node class because
            // no child node produces it.
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // The only create signature takes no arguments.
            return Arrays.asList(
                    Collections.<Class<?>>emptyList());
        }

        @Override
        public IterNode createNode(java.lang.Object... arguments) {
            // Any argument at all is rejected with IllegalArgumentException.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<IterNode> getInstance() {
            return ITER_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static IterNode create() {
            return new IterNodeGen();
        }

        @GeneratedBy(StructUnpackIteratorBuiltins.IterNode.class)
        public static final class IterNodeGen extends IterNode {

            /**
             * Bit 0b1 means iter(PStructUnpackIterator) is active.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;

            private IterNodeGen() {
            }

            @Override
            public Object execute(
                    VirtualFrame frameValue,
                    Object arg0Value) {
                int state_0 = state_0_;
                // Once active, any PStructUnpackIterator goes straight to iter without leaving
                // compiled code.
                if (state_0 != 0 /* is-active iter(PStructUnpackIterator) */
                        && arg0Value instanceof PStructUnpackIterator) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    return StructUnpackIteratorBuiltins.IterNode.iter(arg0Value_);
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value);
            }

            private Object executeAndSpecialize(Object arg0Value) {
                int state_0 = state_0_;
                if ((arg0Value instanceof PStructUnpackIterator)) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    // The specialization caches nothing, so setting the bit is enough and no fence
                    // is needed.
                    this.state_0_ = state_0 = state_0 | 0b1 /* add iter(PStructUnpackIterator) */;
                    return StructUnpackIteratorBuiltins.IterNode.iter(arg0Value_);
                }
                // The null entry stands for the argument because no child node produced it; any
                // value that is not a PStructUnpackIterator ends here.
                throw new UnsupportedSpecializationException(this, new Node[] {null}, arg0Value);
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
    }

    @GeneratedBy(StructUnpackIteratorBuiltins.LengthHintNode.class)
    public static final class LengthHintNodeFactory implements NodeFactory<LengthHintNode> {

        private static final LengthHintNodeFactory LENGTH_HINT_NODE_FACTORY_INSTANCE = new LengthHintNodeFactory();

        private LengthHintNodeFactory() {
        }

        @Override
        public Class<LengthHintNode> getNodeClass() {
            return LengthHintNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                    Collections.<Class<?>>emptyList());
        }

        @Override
        public LengthHintNode createNode(java.lang.Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<LengthHintNode> getInstance() {
            return LENGTH_HINT_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static LengthHintNode create() {
            return new LengthHintNodeGen();
        }

        /**
         * Node for the length hint. It needs a buffer library for the iterator's buffer and tries
         * per-buffer cached libraries before falling back to an uncached one.
         */
        @GeneratedBy(StructUnpackIteratorBuiltins.LengthHintNode.class)
        public static final class LengthHintNodeGen extends LengthHintNode {

            /**
             * Gives atomic access to lenHint0_cache, with volatile reads and compare-and-set, so
             * that threads specializing at the same time do not lose chain entries.
             */
            static final ReferenceField<LenHint0Data> LEN_HINT0_CACHE_UPDATER = ReferenceField.create(MethodHandles.lookup(), "lenHint0_cache", LenHint0Data.class);

            /**
             * Bit 0b1 means the cached chain is active, and bit 0b10 means the uncached fallback
             * is active. Once 0b10 is set, 0b1 is cleared and never set again.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            /**
             * Head of a linked list of LenHint0Data, each holding a library that accepts one
             * buffer kind. New entries are put at the head.
             */
            @Child @UnsafeAccessedField private LenHint0Data lenHint0_cache;

            private LengthHintNodeGen() {
            }

            @Override
            @ExplodeLoop
            public Object execute(
                    VirtualFrame frameValue,
                    Object arg0Value) {
                int state_0 = state_0_;
                if (state_0 != 0 /* is-active lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) || lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */
                        && arg0Value instanceof PStructUnpackIterator) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    if ((state_0 & 0b1) != 0 /* is-active lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */) {
                        {
                            // Walks the chain and uses the first entry whose library accepts the
                            // iterator's buffer. If none does, control moves on to the uncached
                            // check.
                            LenHint0Data s0_ = this.lenHint0_cache;
                            while (s0_ != null) {
                                if ((s0_.bufferLib_.accepts(arg0Value_.getBuffer()))) {
                                    return StructUnpackIteratorBuiltins.LengthHintNode.lenHint(arg0Value_, s0_.bufferLib_);
                                }
                                s0_ = s0_.next_;
                            }
                        }
                    }
                    // The uncached path goes through a boundary method, so the library lookup is
                    // kept out of compiled code.
                    if ((state_0 & 0b10) != 0 /* is-active lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */) {
                        return lenHint1Boundary(state_0, arg0Value_);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value);
            }

            /**
             * Outside compilation, this looks up an uncached library for this buffer. It sets this
             * node as the encapsulating node for the length of the call, so uncached code can find
             * a location, and restores the previous one in finally even if lenHint throws.
             */
            @TruffleBoundary
            private Object lenHint1Boundary(int state_0,
                    PStructUnpackIterator arg0Value) {
                Node prev_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                prev_ = encapsulating_.set(this);
                try {
                    PythonBufferAccessLibrary bufferLib__ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(arg0Value.getBuffer());
                    return StructUnpackIteratorBuiltins.LengthHintNode.lenHint(arg0Value, bufferLib__);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Returns lenHint's int result, which execute boxes. It is tried only when the fast
             * path failed: either no state was active, or no chain entry accepted the buffer.
             */
            private int executeAndSpecialize(Object arg0Value) {
                int state_0 = state_0_;
                if ((arg0Value instanceof PStructUnpackIterator)) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    // New chain entries are added only while the uncached fallback is inactive;
                    // after the switch, every call takes the uncached path.
                    if ((state_0 & 0b10) == 0 /* is-not lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */) {
                        while (true) {
                            // Counts chain entries that were scanned; with three entries present
                            // and none accepting, no fourth is added. For example, a fourth
                            // distinct buffer kind reaches the fallback.
                            int lenHint0_threshold_ = 0;
                            // Volatile read of the current head, kept in s0_original_ as the value
                            // the compare-and-set expects.
                            LenHint0Data s0_ = LEN_HINT0_CACHE_UPDATER.getVolatile(this);
                            LenHint0Data s0_original_ = s0_;
                            while (s0_ != null) {
                                if ((s0_.bufferLib_.accepts(arg0Value_.getBuffer()))) {
                                    break;
                                }
                                s0_ = s0_.next_;
                                lenHint0_threshold_++;
                            }
                            // A miss with fewer than three entries creates a node that links to
                            // the old head, so older entries stay reachable behind it.
                            if (s0_ == null && lenHint0_threshold_ < 3) {
                                s0_ = insert(new LenHint0Data(s0_original_));
                                PythonBufferAccessLibrary bufferLib__ = s0_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg0Value_.getBuffer()));
                                java.util.Objects.requireNonNull(bufferLib__,
                                        "Specialization 'lenHint(PStructUnpackIterator, PythonBufferAccessLibrary)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s0_.bufferLib_ = bufferLib__;
                                // another thread changed the cache meanwhile; start over
                                if (!LEN_HINT0_CACHE_UPDATER.compareAndSet(this, s0_original_, s0_)) {
                                    continue;
                                }
                                // The bit is set only after the entry is in the chain, so execute
                                // never sees the bit with a chain that lacks the entry.
                                this.state_0_ = state_0 = state_0 | 0b1 /* add lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */;
                            }
                            // s0_ is non-null either because an existing entry accepted the buffer
                            // or because one was just added.
                            if (s0_ != null) {
                                return StructUnpackIteratorBuiltins.LengthHintNode.lenHint(arg0Value_, s0_.bufferLib_);
                            }
                            // Reached only when the chain is full and nothing accepted the buffer;
                            // control drops to the uncached fallback below.
                            break;
                        }
                    }
                    PythonBufferAccessLibrary bufferLib__ = null;
                    Node prev_ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    prev_ = encapsulating_.set(this);
                    try {
                        bufferLib__ = (PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(arg0Value_.getBuffer()));
                        // The chain is dropped and bit 0b1 is swapped for 0b10, so from now on
                        // execute uses only lenHint1Boundary.
                        this.lenHint0_cache = (null);
                        this.state_0_ = state_0 = state_0 & 0xfffffffe /* remove lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */;
                        this.state_0_ = state_0 = state_0 | 0b10 /* add lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */;
                        return StructUnpackIteratorBuiltins.LengthHintNode.lenHint(arg0Value_, bufferLib__);
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null}, arg0Value);
            }

            /**
             * MONOMORPHIC when exactly one bit is set and the chain has at most one entry. For
             * example, state 0b10 with a null chain after the switch gives MONOMORPHIC, and two
             * chain entries give POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 - 1)) == 0 /* is-single lenHint(PStructUnpackIterator, PythonBufferAccessLibrary) */) {
                        {
                            LenHint0Data cache = this.lenHint0_cache;
                            if ((cache == null || cache.next_ == null)) {
                                return NodeCost.MONOMORPHIC;
                            }
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            @GeneratedBy(StructUnpackIteratorBuiltins.LengthHintNode.class)
            @DenyReplace
            private static final class LenHint0Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * The next older entry, or null at the tail.
                 */
                @Child LenHint0Data next_;
                @Child PythonBufferAccessLibrary bufferLib_;

                LenHint0Data(LenHint0Data next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }
        }
    }

    @GeneratedBy(StructUnpackIteratorBuiltins.NextNode.class)
    public static final class NextNodeFactory implements NodeFactory<NextNode> {

        private static final NextNodeFactory NEXT_NODE_FACTORY_INSTANCE = new NextNodeFactory();

        private NextNodeFactory() {
        }

        @Override
        public Class<NextNode> getNodeClass() {
            return NextNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(
                    Collections.<Class<?>>emptyList());
        }

        @Override
        public NextNode createNode(java.lang.Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<NextNode> getInstance() {
            return NEXT_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static NextNode create() {
            return new NextNodeGen();
        }

        /**
         * Node for next. It raises through nextExhausted once the iterator is exhausted; otherwise
         * it unpacks the next value with a cached per-buffer chain, then an uncached-library
         * variant.
         */
        @GeneratedBy(StructUnpackIteratorBuiltins.NextNode.class)
        public static final class NextNodeGen extends NextNode {

            /**
             * State field updaters for the inlined lazy raise nodes; each points at an int field
             * inside Next0Data or Next1Data, not inside this node.
             */
            private static final InlineSupport.StateField NEXT0__NEXT_NODE_NEXT0_STATE_0_UPDATER = InlineSupport.StateField.create(Next0Data.lookup_(), "next0_state_0_");
            private static final InlineSupport.StateField NEXT1__NEXT_NODE_NEXT1_STATE_0_UPDATER = InlineSupport.StateField.create(Next1Data.lookup_(), "next1_state_0_");

            /**
             * Bit 0b1 means nextExhausted is active, 0b10 means the cached chain in next0_cache is
             * active, and 0b100 means the single uncached-library entry in next1_cache is active.
             * 0b10 and 0b100 never hold together after the switch.
             */
            @CompilerDirectives.CompilationFinal private int state_0_;
            /**
             * Raise node used only by nextExhausted; it is written before bit 0b1 is set.
             */
            @Child private PRaiseNode nextExhausted_raiseNode_;
            /**
             * Chain of at most three Next0Data entries, changed atomically through
             * NEXT0_CACHE_UPDATER.
             */
            @Child @UnsafeAccessedField private Next0Data next0_cache;
            /**
             * Single entry used once the chain has been given up; it is published with a fence
             * rather than compare-and-set.
             */
            @Child private Next1Data next1_cache;

            private NextNodeGen() {
            }

            @Override
            @ExplodeLoop
            public Object execute(
                    VirtualFrame frameValue,
                    Object arg0Value) {
                int state_0 = state_0_;
                if (state_0 != 0 /* is-active nextExhausted(PStructUnpackIterator, PRaiseNode) || next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) || next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */
                        && arg0Value instanceof PStructUnpackIterator) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    // The exhausted check comes first, so an exhausted iterator raises through
                    // nextExhausted and never reaches a next specialization.
                    if ((state_0 & 0b1) != 0 /* is-active nextExhausted(PStructUnpackIterator, PRaiseNode) */) {
                        PRaiseNode raiseNode__ = this.nextExhausted_raiseNode_;
                        // The null check covers a thread that sees bit 0b1 before the raise node
                        // was written.
                        if (raiseNode__ != null && arg0Value_.isExhausted()) {
                            return StructUnpackIteratorBuiltins.NextNode.nextExhausted(arg0Value_, raiseNode__);
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                        {
                            Next0Data s1_ = this.next0_cache;
                            while (s1_ != null) {
                                // An entry matches only when its library accepts the buffer and
                                // the iterator is not exhausted.
                                if ((s1_.bufferLib_.accepts(arg0Value_.getBuffer()))
                                        && !arg0Value_.isExhausted()) {
                                    // The entry itself is the inlining target, which holds the
                                    // state and child of the inlined lazy raise node used by next.
                                    Node inliningTarget__ = s1_;
                                    return StructUnpackIteratorBuiltins.NextNode.next(frameValue, arg0Value_, inliningTarget__, s1_.indirectCallData_, s1_.unpackValueNode_, s1_.bufferLib_, s1_.factory_, INLINED_NEXT0_RAISE_NODE_);
                                }
                                s1_ = s1_.next_;
                            }
                        }
                    }
                    // Fallback entry: it keeps the indirect call data, unpack node and factory,
                    // but the buffer library is looked up uncached on every call.
                    if ((state_0 & 0b100) != 0 /* is-active next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */) {
                        Next1Data s2_ = this.next1_cache;
                        if (s2_ != null) {
                            if (!arg0Value_.isExhausted()) {
                                // Marks this node as the encapsulating node while uncached library
                                // code runs, and restores the previous one in finally.
                                Node prev_ = null;
                                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                                prev_ = encapsulating_.set(this);
                                try {
                                    Node inliningTarget__ = s2_;
                                    PythonBufferAccessLibrary bufferLib__ = (PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached());
                                    return StructUnpackIteratorBuiltins.NextNode.next(frameValue, arg0Value_, inliningTarget__, s2_.indirectCallData_, s2_.unpackValueNode_, bufferLib__, s2_.factory_, INLINED_NEXT1_RAISE_NODE_);
                                } finally {
                                    encapsulating_.set(prev_);
                                }
                            }
                        }
                    }
                }
                // A non-iterator argument, an empty state, or a guard miss in every active path
                // ends here.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value);
            }

            /**
             * Tries specializations in a fixed order: exhausted first, then the cached chain while
             * bit 0b100 is unset, then the uncached-library entry.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value) {
                int state_0 = state_0_;
                if ((arg0Value instanceof PStructUnpackIterator)) {
                    PStructUnpackIterator arg0Value_ = (PStructUnpackIterator) arg0Value;
                    // The exhausted specialization can be active alongside either next variant,
                    // since it depends only on the iterator's flag.
                    if (arg0Value_.isExhausted()) {
                        PRaiseNode raiseNode__ = insert(PRaiseNode.create());
                        java.util.Objects.requireNonNull(raiseNode__,
                                "Specialization 'nextExhausted(PStructUnpackIterator, PRaiseNode)' cache 'raiseNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        // Publishes a fully constructed raise node before the field write that
                        // makes it visible.
                        VarHandle.storeStoreFence();
                        this.nextExhausted_raiseNode_ = raiseNode__;
                        this.state_0_ = state_0 = state_0 | 0b1 /* add nextExhausted(PStructUnpackIterator, PRaiseNode) */;
                        return StructUnpackIteratorBuiltins.NextNode.nextExhausted(arg0Value_, raiseNode__);
                    }
                    // Set to whichever data node runs next, because the inlined raise node keeps
                    // its state there.
                    Node inliningTarget__ = null;
                    // The chain is consulted or extended only before the switch to Next1Data.
                    if ((state_0 & 0b100) == 0) {
                        while (true) {
                            // Limit of three entries, as in the length-hint node: a fourth buffer
                            // kind not accepted by the chain falls through.
                            int next0_threshold_ = 0;
                            Next0Data s1_ = NEXT0_CACHE_UPDATER.getVolatile(this);
                            Next0Data s1_original_ = s1_;
                            while (s1_ != null) {
                                if ((s1_.bufferLib_.accepts(arg0Value_.getBuffer()))
                                        && !arg0Value_.isExhausted()) {
                                    inliningTarget__ = s1_;
                                    break;
                                }
                                s1_ = s1_.next_;
                                next0_threshold_++;
                            }
                            // A new entry is built only for a miss on a non-exhausted iterator
                            // while fewer than three entries exist. It links to the old head.
                            if (s1_ == null && !arg0Value_.isExhausted() && next0_threshold_ < 3) {
                                s1_ = insert(new Next0Data(s1_original_));
                                inliningTarget__ = s1_;
                                // Indirect call data is created for the new entry, not for this
                                // node, so each entry has its own.
                                IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s1_));
                                java.util.Objects.requireNonNull(indirectCallData__,
                                        "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.indirectCallData_ = indirectCallData__;
                                StructNodes.UnpackValueNode unpackValueNode__ = (s1_.insert(StructNodesFactory.UnpackValueNodeGen.create()));
                                java.util.Objects.requireNonNull(unpackValueNode__,
                                        "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.unpackValueNode_ = unpackValueNode__;
                                PythonBufferAccessLibrary bufferLib__ = (s1_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(arg0Value_.getBuffer())));
                                java.util.Objects.requireNonNull(bufferLib__,
                                        "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.bufferLib_ = bufferLib__;
                                PythonObjectFactory factory__ = (s1_.insert(PythonObjectFactory.create()));
                                java.util.Objects.requireNonNull(factory__,
                                        "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                s1_.factory_ = factory__;
                                // another thread changed the cache meanwhile; start over
                                if (!NEXT0_CACHE_UPDATER.compareAndSet(this, s1_original_, s1_)) {
                                    continue;
                                }
                                // The bit is set only after a successful compare-and-set, so it
                                // never refers to an entry that was not installed.
                                this.state_0_ = state_0 = state_0 | 0b10 /* add next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */;
                            }
                            if (s1_ != null) {
                                return StructUnpackIteratorBuiltins.NextNode.next(frameValue, arg0Value_, inliningTarget__, s1_.indirectCallData_, s1_.unpackValueNode_, s1_.bufferLib_, s1_.factory_, INLINED_NEXT0_RAISE_NODE_);
                            }
                            // A full chain with no accepting entry leads to the uncached-library
                            // fallback below.
                            break;
                        }
                    }
                    PythonBufferAccessLibrary bufferLib__ = null;
                    Node prev_ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    prev_ = encapsulating_.set(this);
                    try {
                        // Repeats the exhausted guard of this specialization before building the
                        // fallback entry.
                        if (!arg0Value_.isExhausted()) {
                            Next1Data s2_ = (insert(new Next1Data()));
                            inliningTarget__ = s2_;
                            IndirectCallData indirectCallData__ = (IndirectCallData.createFor(s2_));
                            java.util.Objects.requireNonNull(indirectCallData__,
                                    "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s2_.indirectCallData_ = indirectCallData__;
                            StructNodes.UnpackValueNode unpackValueNode__ = (s2_.insert(StructNodesFactory.UnpackValueNodeGen.create()));
                            java.util.Objects.requireNonNull(unpackValueNode__,
                                    "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'unpackValueNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s2_.unpackValueNode_ = unpackValueNode__;
                            // The library is obtained without a receiver, so it dispatches on the
                            // buffer at each call rather than being tied to one buffer kind.
                            bufferLib__ = (PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached());
                            PythonObjectFactory factory__ = (s2_.insert(PythonObjectFactory.create()));
                            java.util.Objects.requireNonNull(factory__,
                                    "Specialization 'next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s2_.factory_ = factory__;
                            // Makes the Next1Data fields visible before the entry is published
                            // through next1_cache.
                            VarHandle.storeStoreFence();
                            this.next1_cache = s2_;
                            // The chain is dropped and bit 0b10 is swapped for 0b100, so later
                            // calls use only next1_cache. For example, this happens on the fourth
                            // distinct buffer kind.
                            this.next0_cache = null;
                            this.state_0_ = state_0 = state_0 & 0xfffffffd /* remove next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */;
                            this.state_0_ = state_0 = state_0 | 0b100 /* add next(VirtualFrame, PStructUnpackIterator, Node, IndirectCallData, UnpackValueNode, PythonBufferAccessLibrary, PythonObjectFactory, Lazy) */;
                            return StructUnpackIteratorBuiltins.NextNode.next(frameValue, arg0Value_, inliningTarget__, indirectCallData__, unpackValueNode__, bufferLib__, factory__, INLINED_NEXT1_RAISE_NODE_);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Reached for any argument that is not a PStructUnpackIterator.
                throw new UnsupportedSpecializationException(this, new Node[] {null}, arg0Value);
            }

            /**
             * One bit and at most one chain entry give MONOMORPHIC. For example, state 0b100 with
             * a null chain gives MONOMORPHIC, while state 0b11 (exhausted plus chain) gives
             * POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = state_0_;
                if (state_0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state_0 & (state_0 - 1)) == 0 /* is-single */) {
                        {
                            Next0Data cache = this.next0_cache;
                            if ((cache == null || cache.next_ == null)) {
                                return NodeCost.MONOMORPHIC;
                            }
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Atomic access to next0_cache for volatile reads and compare-and-set while the chain
             * is extended.
             */
            static final ReferenceField<Next0Data> NEXT0_CACHE_UPDATER = ReferenceField.create(java.lang.invoke.MethodHandles.lookup(), "next0_cache", Next0Data.class);

            /**
             * One cached next entry. It also serves as the inlining target of
             * INLINED_NEXT0_RAISE_NODE_, whose state and child live in the two unsafe-accessed
             * fields.
             */
            @GeneratedBy(StructUnpackIteratorBuiltins.NextNode.class)
            @DenyReplace
            private static final class Next0Data extends Node implements DSLSupport.SpecializationDataNode {

                @Child Next0Data next_;
                /**
                 * Bit 0 holds the inlined lazy raise node's state, through subUpdater(0, 1).
                 */
                @CompilationFinal @UnsafeAccessedField private int next0_state_0_;
                /**
                 * Storage for the raise node that the inlined lazy raise node creates when it
                 * first raises.
                 */
                @Child @UnsafeAccessedField private Node next0_raiseNode__field1_;
                /**
                 * Compilation-final rather than a child, because IndirectCallData is created for
                 * this entry and is not itself a node here.
                 */
                @CompilationFinal IndirectCallData indirectCallData_;
                @Child StructNodes.UnpackValueNode unpackValueNode_;
                @Child PythonBufferAccessLibrary bufferLib_;
                @Child PythonObjectFactory factory_;

                Next0Data(Next0Data next) {
                    this.next_ = next;
                }

                /**
                 * Gives the static updaters access to this class's private fields.
                 */
                private static java.lang.invoke.MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * Fallback entry with no chain link and no cached buffer library, since the library is
             * looked up uncached on every call.
             */
            @GeneratedBy(StructUnpackIteratorBuiltins.NextNode.class)
            @DenyReplace
            private static final class Next1Data extends Node implements DSLSupport.SpecializationDataNode {

                /**
                 * Bit 0 holds the state of the inlined lazy raise node used by
                 * INLINED_NEXT1_RAISE_NODE_.
                 */
                @CompilationFinal @UnsafeAccessedField private int next1_state_0_;
                @Child @UnsafeAccessedField private Node next1_raiseNode__field1_;
                @CompilationFinal IndirectCallData indirectCallData_;
                @Child StructNodes.UnpackValueNode unpackValueNode_;
                @Child PythonObjectFactory factory_;

                Next1Data() {
                }

                private static java.lang.invoke.MethodHandles.Lookup lookup_() {
                    return MethodHandles.lookup();
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }

            /**
             * One shared inlined raise node for every chain entry. Its per-node state and child
             * live in the Next0Data passed as inliningTarget, so the same static instance serves
             * every entry.
             */
            private static final PRaiseNode.Lazy INLINED_NEXT0_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineTarget.create(PRaiseNode.Lazy.class, NEXT0__NEXT_NODE_NEXT0_STATE_0_UPDATER.subUpdater(0, 1), ReferenceField.create(Next0Data.lookup_(), "next0_raiseNode__field1_", Node.class)));
            /**
             * Same as the line above for the fallback path, bound to the fields of Next1Data.
             */
            private static final PRaiseNode.Lazy INLINED_NEXT1_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineTarget.create(PRaiseNode.Lazy.class, NEXT1__NEXT_NODE_NEXT1_STATE_0_UPDATER.subUpdater(0, 1), ReferenceField.create(Next1Data.lookup_(), "next1_raiseNode__field1_", Node.class)));
        }
    }
}
