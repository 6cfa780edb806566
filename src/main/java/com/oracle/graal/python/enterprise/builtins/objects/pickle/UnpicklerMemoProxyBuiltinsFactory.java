/*
 * Provides the factories and the specialized nodes for three one-argument builtins on
 * PUnpicklerMemoProxy: clear, copy and reduce. getFactories hands out the three singleton
 * factories, and each factory's createNode builds a fresh node from an empty argument list. Each
 * node's execute takes a fast path once bit 0b1 of its state is set and the argument is a
 * PUnpicklerMemoProxy. Otherwise it leaves compiled code and calls executeAndSpecialize, which
 * sets that bit and creates any cached child before running the operation. An argument of any
 * other type ends in UnsupportedSpecializationException.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodesFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyClearNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyCopyNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyReduceNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Serves only as a holder for the three nested factory classes and the static getFactories list.
 */
@GeneratedBy(UnpicklerMemoProxyBuiltins.class)
public final class UnpicklerMemoProxyBuiltinsFactory {

    /**
     * The list order is clear, copy, reduce. Arrays.asList returns a fixed-size list, so callers
     * cannot add or remove factories from it.
     */
    public static List<NodeFactory<? extends PythonUnaryBuiltinNode>> getFactories() {
        return Arrays.asList(UnpicklerMemoProxyClearNodeFactory.getInstance(), UnpicklerMemoProxyCopyNodeFactory.getInstance(), UnpicklerMemoProxyReduceNodeFactory.getInstance());
    }

    @GeneratedBy(UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyClearNode.class)
    public static final class UnpicklerMemoProxyClearNodeFactory implements NodeFactory<UnpicklerMemoProxyClearNode> {

        /**
         * Single shared instance. The private constructor below keeps any other from being made,
         * so getInstance always returns this object.
         */
        private static final UnpicklerMemoProxyClearNodeFactory INSTANCE = new UnpicklerMemoProxyClearNodeFactory();

        private UnpicklerMemoProxyClearNodeFactory() {
        }

        @Override
        public Class<UnpicklerMemoProxyClearNode> getNodeClass() {
            return UnpicklerMemoProxyClearNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Reports one execution entry typed as the generic Node class, matching the single
            // argument that execute receives.
            return Arrays.asList(Node.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<List<Class<?>>> getNodeSignatures() {
            // One creation signature with no parameters, which is why createNode accepts only an
            // empty argument array.
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public UnpicklerMemoProxyClearNode createNode(Object... arguments) {
            // Example: createNode() returns a new clear node, while createNode(x) with one or more
            // arguments throws IllegalArgumentException.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<UnpicklerMemoProxyClearNode> getInstance() {
            return INSTANCE;
        }

        @NeverDefault
        public static UnpicklerMemoProxyClearNode create() {
            // Every call allocates a separate node with state 0. Nodes are not shared, because
            // each keeps its own specialization state.
            return new UnpicklerMemoProxyClearNodeGen();
        }

        @GeneratedBy(UnpicklerMemoProxyClearNode.class)
        public static final class UnpicklerMemoProxyClearNodeGen extends UnpicklerMemoProxyClearNode {

            /**
             * Specialization bits: 0 means no call has happened yet, and 0b1 means the clear case
             * is active. Compiled code treats this field as a constant, so it may only change
             * after compiled code has been invalidated.
             */
            @CompilerDirectives.CompilationFinal private int state;

            private UnpicklerMemoProxyClearNodeGen() {
            }

            @Override
            public Object execute(VirtualFrame frameValue, Object selfArg) {
                int state_ = this.state;
                // Fast path: taken only after a first call has set the bit, and only when the
                // argument is again a PUnpicklerMemoProxy.
                if (state_ != 0 /* is-active clear(PUnpicklerMemoProxy) */ && selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    return clear(self);
                }
                // Leaves compiled code and discards it, because the compiled code assumed the
                // current state and the next step may change it.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(selfArg);
            }

            private Object executeAndSpecialize(Object selfArg) {
                int state_ = this.state;
                if (selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    // The bit is stored before clear runs, so it stays set even if clear throws.
                    // Later calls then use the fast path. No code here ever resets the bit.
                    this.state = state_ = state_ | 0b1 /* add-active clear(PUnpicklerMemoProxy) */;
                    return clear(self);
                }
                // Any argument that is not a PUnpicklerMemoProxy, including null, ends here. The
                // single null entry means no child node produced the argument.
                throw new UnsupportedSpecializationException(this, new Node[] {null}, selfArg);
            }

            @Override
            public NodeCost getCost() {
                int state_ = this.state;
                // State 0 reports the node as uninitialized. Any set bit means exactly one
                // specialization is in use.
                if (state_ == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

    }

    @GeneratedBy(UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyCopyNode.class)
    public static final class UnpicklerMemoProxyCopyNodeFactory implements NodeFactory<UnpicklerMemoProxyCopyNode> {

        private static final UnpicklerMemoProxyCopyNodeFactory INSTANCE = new UnpicklerMemoProxyCopyNodeFactory();

        private UnpicklerMemoProxyCopyNodeFactory() {
        }

        @Override
        public Class<UnpicklerMemoProxyCopyNode> getNodeClass() {
            return UnpicklerMemoProxyCopyNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public UnpicklerMemoProxyCopyNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<UnpicklerMemoProxyCopyNode> getInstance() {
            return INSTANCE;
        }

        @NeverDefault
        public static UnpicklerMemoProxyCopyNode create() {
            return new UnpicklerMemoProxyCopyNodeGen();
        }

        @GeneratedBy(UnpicklerMemoProxyCopyNode.class)
        public static final class UnpicklerMemoProxyCopyNodeGen extends UnpicklerMemoProxyCopyNode {

            /**
             * Updater over this node's own state field, found by name through the lookup, so
             * renaming the field would break class initialization.
             */
            private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
            /**
             * One static set-item node shared by every copy node. Its per-node data lives in bits
             * 1 to 6 of this node's state, through subUpdater(1, 6), and in the five setItemField
             * references. Bit 0 stays free for the copy flag. The shared node reads the fields of
             * whichever node is passed as inliningTarget.
             */
            private static final HashingStorageNodes.HashingStorageSetItem INLINED_SET_ITEM = HashingStorageNodesFactory.HashingStorageSetItemNodeGen.inline(InlineSupport.InlineTarget.create(HashingStorageNodes.HashingStorageSetItem.class, STATE_UPDATER.subUpdater(1, 6), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField4", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField5", Node.class)));

            /**
             * Bit 0 marks the copy case as active. Bits 1 to 6 belong to the inlined set-item node
             * and must not be changed by this class directly.
             */
            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
            /**
             * The five setItemField slots hold child nodes for the inlined set-item logic. They
             * are reached by name through ReferenceField rather than by direct reads.
             */
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField1;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField2;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField3;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField4;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField5;
            /**
             * Cached object factory, null until the first specialization inserts it.
             */
            @Node.Child private PythonObjectFactory factory;

            private UnpicklerMemoProxyCopyNodeGen() {
            }

            @Override
            public Object execute(VirtualFrame frameValue, Object selfArg) {
                int state_ = state;
                if ((state_ & 0b1) != 0 /* is-active copy(PUnpicklerMemoProxy) */ && selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    PythonObjectFactory factoryValue = this.factory;
                    // Even with the state bit set, a null factory sends the call to
                    // executeAndSpecialize instead of passing null into copy.
                    if (factoryValue != null) {
                        // Passing this node as the inlining target makes INLINED_SET_ITEM read its
                        // state bits and child fields from this node instead of from a node of its
                        // own.
                        Node inliningTarget = this;
                        return copy(self, inliningTarget, INLINED_SET_ITEM, factoryValue);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(selfArg);
            }

            private Object executeAndSpecialize(Object selfArg) {
                int state_ = state;
                if (selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    Node inliningTarget = this;
                    // insert adopts the new factory as a child, so it belongs to this node's tree
                    // before it is stored.
                    PythonObjectFactory factoryValue = this.insert((PythonObjectFactory.create()));
                    // The factory cache is declared never to hold null, so a null result fails
                    // here rather than turning into a null check on every later call.
                    factoryValue = Objects.requireNonNull(factoryValue, "Specialization 'copy(PUnpicklerMemoProxy, Node, HashingStorageSetItem, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // The fence keeps the stores made while creating and adopting the factory
                    // ordered before the store that publishes it, and before the state bit is
                    // written.
                    VarHandle.storeStoreFence();
                    this.factory = factoryValue;
                    // The bit is combined with any existing bits using OR, so bits 1 to 6 already
                    // set by the inlined set-item node are kept.
                    state_ = state_ | 0b1 /* add-active copy(PUnpicklerMemoProxy) */;
                    state = state_;
                    return copy(self, inliningTarget, INLINED_SET_ITEM, factoryValue);
                }
                // Reached for every argument that is not a PUnpicklerMemoProxy. No factory is
                // created on this path, so the state is unchanged.
                throw new UnsupportedSpecializationException(this, new Node[] {null}, selfArg);
            }

            @Override
            public NodeCost getCost() {
                int state_ = state;
                // Only bit 0 decides the cost. Bits held by the inlined set-item node do not make
                // the node count as initialized.
                if ((state_ & 0b1) == 0 /* is-not-active copy(PUnpicklerMemoProxy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

    }

    @GeneratedBy(UnpicklerMemoProxyBuiltins.UnpicklerMemoProxyReduceNode.class)
    public static final class UnpicklerMemoProxyReduceNodeFactory implements NodeFactory<UnpicklerMemoProxyReduceNode> {

        /**
         * Singleton handed out by getInstance and listed last in getFactories.
         */
        private static final UnpicklerMemoProxyReduceNodeFactory INSTANCE = new UnpicklerMemoProxyReduceNodeFactory();

        private UnpicklerMemoProxyReduceNodeFactory() {
        }

        @Override
        public Class<UnpicklerMemoProxyReduceNode> getNodeClass() {
            return UnpicklerMemoProxyReduceNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public UnpicklerMemoProxyReduceNode createNode(Object... arguments) {
            // As with the other two factories, only an empty argument array is accepted, and
            // anything else throws IllegalArgumentException.
            if (arguments.length == 0) {
                return create();
            } else {
                throw new IllegalArgumentException("Invalid create signature.");
            }
        }

        public static NodeFactory<UnpicklerMemoProxyReduceNode> getInstance() {
            return INSTANCE;
        }

        @NeverDefault
        public static UnpicklerMemoProxyReduceNode create() {
            return new UnpicklerMemoProxyReduceNodeGen();
        }

        @GeneratedBy(UnpicklerMemoProxyReduceNode.class)
        public static final class UnpicklerMemoProxyReduceNodeGen extends UnpicklerMemoProxyReduceNode {

            /**
             * The reduce node uses the same state layout as the copy node: bit 0 for its own case
             * and bits 1 to 6 for the inlined set-item node.
             */
            private static final InlineSupport.StateField STATE_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
            /**
             * A separate static set-item instance for reduce nodes. It also keeps its per-node
             * data in the state bits and setItemField slots of the node passed to it.
             */
            private static final HashingStorageNodes.HashingStorageSetItem INLINED_SET_ITEM = HashingStorageNodesFactory.HashingStorageSetItemNodeGen.inline(InlineSupport.InlineTarget.create(HashingStorageNodes.HashingStorageSetItem.class, STATE_UPDATER.subUpdater(1, 6), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField1", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField2", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField3", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField4", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "setItemField5", Node.class)));

            @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField1;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField2;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField3;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField4;
            @Node.Child @InlineSupport.UnsafeAccessedField private Node setItemField5;
            /**
             * Null until the first reduce call reaches executeAndSpecialize. The fast path checks
             * it before use.
             */
            @Node.Child private PythonObjectFactory factory;

            private UnpicklerMemoProxyReduceNodeGen() {
            }

            @Override
            public Object execute(VirtualFrame frameValue, Object selfArg) {
                int state_ = state;
                // Both the bit and the argument type must match. A non-proxy argument falls
                // through even after specialization and then fails in executeAndSpecialize.
                if ((state_ & 0b1) != 0 /* is-active reduce(PUnpicklerMemoProxy) */ && selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    PythonObjectFactory factoryValue = this.factory;
                    if (factoryValue != null) {
                        Node inliningTarget = this;
                        return reduce(self, inliningTarget, INLINED_SET_ITEM, factoryValue);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(selfArg);
            }

            private Object executeAndSpecialize(Object selfArg) {
                int state_ = state;
                if (selfArg instanceof PUnpicklerMemoProxy) {
                    PUnpicklerMemoProxy self = (PUnpicklerMemoProxy) selfArg;
                    Node inliningTarget = this;
                    // A fresh factory is inserted as a child on each pass through here. After the
                    // first pass the fast path normally applies, so this happens again only if the
                    // factory was seen as null.
                    PythonObjectFactory factoryValue = this.insert((PythonObjectFactory.create()));
                    factoryValue = Objects.requireNonNull(factoryValue, "Specialization 'reduce(PUnpicklerMemoProxy, Node, HashingStorageSetItem, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    // Orders the factory's setup before it is published through the factory field
                    // and the state bit, so a thread that sees the bit set does not read a
                    // half-initialized factory.
                    VarHandle.storeStoreFence();
                    this.factory = factoryValue;
                    state_ = state_ | 0b1 /* add-active reduce(PUnpicklerMemoProxy) */;
                    // Once this bit is set, reduce calls with a proxy argument stay in the fast
                    // path.
                    state = state_;
                    return reduce(self, inliningTarget, INLINED_SET_ITEM, factoryValue);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null}, selfArg);
            }

            @Override
            public NodeCost getCost() {
                int state_ = state;
                // Checks bit 0 alone. Bits held by the inlined set-item node do not affect the
                // reported cost.
                if ((state_ & 0b1) == 0 /* is-not-active reduce(PUnpicklerMemoProxy) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

    }
}
