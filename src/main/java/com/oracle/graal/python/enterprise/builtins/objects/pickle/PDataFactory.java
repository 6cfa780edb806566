/*
 * Supplies the node factories and concrete node classes for four stack operations on PData: pop,
 * push, pop into a tuple and pop into a list. Each factory is a single shared instance whose
 * createNode accepts only an empty argument list, and each node's execute hands its arguments to
 * the pop, push, popTuple or popList method of the node class it extends. The pop and push nodes
 * pass an inlined lazy raise node whose flags live in their own state field. The tuple and list
 * nodes create a PythonObjectFactory child on first execution, mark it in bit 0 of state and reuse
 * it on later calls.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.builtins.objects.list.PList;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataBaseNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopListNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopTupleNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPushNode;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.PRaiseNodeGen;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@GeneratedBy(PData.class)
public final class PDataFactory {

    /**
     * Returns the factories in a fixed order (pop, push, pop-tuple, pop-list); Arrays.asList
     * yields a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<NodeFactory<? extends PDataBaseNode>> getFactories() {
        return Arrays.asList(PDataPopNodeFactory.getInstance(), PDataPushNodeFactory.getInstance(), PDataPopTupleNodeFactory.getInstance(), PDataPopListNodeFactory.getInstance());
    }

    @GeneratedBy(PDataPopNode.class)
    public static final class PDataPopNodeFactory implements NodeFactory<PDataPopNode> {

        /**
         * The constructor is private, so this instance, reached through getInstance, is the only
         * PDataPopNodeFactory.
         */
        private static final PDataPopNodeFactory P_DATA_POP_NODE_FACTORY_INSTANCE = new PDataPopNodeFactory();

        private PDataPopNodeFactory() {
        }

        @Override
        public Class<PDataPopNode> getNodeClass() {
            return PDataPopNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // One entry, matching the single PData parameter of execute.
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // A single empty signature: the node takes no constructor arguments, which is why
            // createNode only accepts zero arguments.
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public PDataPopNode createNode(Object... arguments) {
            // An empty varargs call creates a node; any argument at all, for example
            // createNode(data), falls through to the exception.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<PDataPopNode> getInstance() {
            return P_DATA_POP_NODE_FACTORY_INSTANCE;
        }

        @GeneratedBy(PDataPopNode.class)
        public static final class PDataPopNodeGen extends PDataPopNode {

            /**
             * Updater over the int field named "state"; the raise node below is given bit 0 of it
             * through subUpdater(0, 1).
             */
            private static final InlineSupport.StateField STATE_PDataPopNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
            /**
             * Binds the lazy raise node to this node's fields: its one-bit flag sits in bit 0 of
             * state and the node it creates on demand is stored in raiseNode, so no separate raise
             * node object is built up front.
             */
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                    new InlineSupport.InlinableField[]{STATE_PDataPopNode_UPDATER.subUpdater(0, 1),
                    InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode", Node.class)}));

            /**
             * Read and written through the updater above; CompilationFinal lets compiled code
             * treat its value as a constant.
             */
            @InlineSupport.UnsafeAccessedField
            @CompilerDirectives.CompilationFinal
            private int state;
            /**
             * Holds the raise node once the inlined lazy node first needs it; null until then.
             */
            @Node.Child
            @InlineSupport.UnsafeAccessedField
            private Node raiseNode;

            private PDataPopNodeGen() {
            }

            @Override
            public Object execute(PData data) {
                // The node itself is the inlining target, so INLINED_RAISE_NODE reads and writes
                // state and raiseNode on this instance.
                Node inliningTarget = this;
                return pop(data, inliningTarget, INLINED_RAISE_NODE);
            }

            /**
             * Reported as MONOMORPHIC from the start, because execute has only one path and
             * nothing to specialize.
             */
            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }
        }

        @NeverDefault
        public static PDataPopNode create() {
            return new PDataPopNodeFactory.PDataPopNodeGen();
        }
    }

    @GeneratedBy(PDataPushNode.class)
    public static final class PDataPushNodeFactory implements NodeFactory<PDataPushNode> {

        /**
         * Only instance, reachable through getInstance because the constructor is private.
         */
        private static final PDataPushNodeFactory P_DATA_PUSH_NODE_FACTORY_INSTANCE = new PDataPushNodeFactory();

        private PDataPushNodeFactory() {
        }

        @Override
        public Class<PDataPushNode> getNodeClass() {
            return PDataPushNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Two entries, matching the PData and value parameters of execute.
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public PDataPushNode createNode(Object... arguments) {
            // As with the pop factory, only a call with no arguments creates a node.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<PDataPushNode> getInstance() {
            return P_DATA_PUSH_NODE_FACTORY_INSTANCE;
        }

        @GeneratedBy(PDataPushNode.class)
        public static final class PDataPushNodeGen extends PDataPushNode {

            /**
             * Bit 0 of state is handed to the inlined raise node; this node keeps no other flags.
             */
            private static final InlineSupport.StateField STATE_PDataPushNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
            /**
             * The raise node's flag and the child it creates later live in this node's state and
             * raiseNode fields.
             */
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                    new InlineSupport.InlinableField[]{STATE_PDataPushNode_UPDATER.subUpdater(0, 1),
                    InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode", Node.class)}));

            @InlineSupport.UnsafeAccessedField
            @CompilerDirectives.CompilationFinal
            private int state;
            @Node.Child
            @InlineSupport.UnsafeAccessedField
            private Node raiseNode;

            private PDataPushNodeGen() {
            }

            @Override
            public void execute(PData data, Object value) {
                // Passing this as the inlining target ties the raise node's storage to this
                // instance.
                Node inliningTarget = this;
                push(data, value, inliningTarget, INLINED_RAISE_NODE);
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MONOMORPHIC;
            }
        }

        @NeverDefault
        public static PDataPushNode create() {
            return new PDataPushNodeFactory.PDataPushNodeGen();
        }
    }

    @GeneratedBy(PDataPopTupleNode.class)
    public static final class PDataPopTupleNodeFactory implements NodeFactory<PDataPopTupleNode> {

        /**
         * Only instance, reachable through getInstance.
         */
        private static final PDataPopTupleNodeFactory P_DATA_POP_TUPLE_NODE_FACTORY_INSTANCE = new PDataPopTupleNodeFactory();

        private PDataPopTupleNodeFactory() {
        }

        @Override
        public Class<PDataPopTupleNode> getNodeClass() {
            return PDataPopTupleNode.class;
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
        public PDataPopTupleNode createNode(Object... arguments) {
            // Zero arguments create a node; anything else throws.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<PDataPopTupleNode> getInstance() {
            return P_DATA_POP_TUPLE_NODE_FACTORY_INSTANCE;
        }

        @GeneratedBy(PDataPopTupleNode.class)
        public static final class PDataPopTupleNodeGen extends PDataPopTupleNode {

            /**
             * Bit 0 marks that the factory child is set, so the raise node is given bit 1 through
             * subUpdater(1, 1); giving it bit 0 would make the two flags collide.
             */
            private static final InlineSupport.StateField STATE_PDataPopTupleNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state");
            private static final PRaiseNode.Lazy INLINED_RAISE_NODE = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                    new InlineSupport.InlinableField[]{STATE_PDataPopTupleNode_UPDATER.subUpdater(1, 1),
                    InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode", Node.class)}));

            @InlineSupport.UnsafeAccessedField
            @CompilerDirectives.CompilationFinal
            private int state;
            /**
             * Object factory created and adopted on the first execute, then reused by every later
             * call.
             */
            @Node.Child
            private PythonObjectFactory factory;
            @Node.Child
            @InlineSupport.UnsafeAccessedField
            private Node raiseNode;

            private PDataPopTupleNodeGen() {
            }

            @Override
            public PTuple execute(PData data, int count) {
                // Fast path: bit 0 set and a non-null factory mean the node is specialized, so
                // popTuple runs at once.
                int state = this.state;
                if ((state & 0b1) != 0) {
                    PythonObjectFactory factory = this.factory;
                    if (factory != null) {
                        Node inliningTarget = this;
                        return popTuple(data, count, inliningTarget, factory, INLINED_RAISE_NODE);
                    }
                }
                // Any other case leaves compiled code and invalidates it, because state is
                // CompilationFinal and compiled code must be rebuilt to see the new value.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(data, count);
            }

            private PTuple executeAndSpecialize(PData data, int count) {
                int state = this.state;
                Node inliningTarget = null;
                inliningTarget = this;
                // insert adopts the new factory as a child of this node before it is stored.
                PythonObjectFactory factory = insert(PythonObjectFactory.create());
                Objects.requireNonNull(factory, "Specialization 'popTuple(PData, int, Node, PythonObjectFactory, Lazy)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // Makes sure the factory's own writes become visible before the field that
                // publishes it, so another thread reading this.factory sees a fully built object.
                VarHandle.storeStoreFence();
                this.factory = factory;
                // Bit 0 is set only after the factory is stored, so a reader that sees the bit
                // also finds the factory; execute still checks for null.
                state = state | 0b1;
                this.state = state;
                // The first call pops with the fresh factory, giving the same result the fast path
                // gives on later calls.
                return popTuple(data, count, inliningTarget, factory, INLINED_RAISE_NODE);
            }

            @Override
            public NodeCost getCost() {
                int state;
                state = this.state;
                // Bit 0 clear means executeAndSpecialize has not run yet.
                if ((state & 0b1) == 0 /* is-uninitialized */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

        @NeverDefault
        public static PDataPopTupleNode create() {
            return new PDataPopTupleNodeFactory.PDataPopTupleNodeGen();
        }
    }

    @GeneratedBy(PDataPopListNode.class)
    public static final class PDataPopListNodeFactory implements NodeFactory<PDataPopListNode> {

        /**
         * Only instance, reachable through getInstance.
         */
        private static final PDataPopListNodeFactory P_DATA_POP_LIST_NODE_FACTORY_INSTANCE = new PDataPopListNodeFactory();

        private PDataPopListNodeFactory() {
        }

        @Override
        public Class<PDataPopListNode> getNodeClass() {
            return PDataPopListNode.class;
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
        public PDataPopListNode createNode(Object... arguments) {
            // Only an empty argument list is accepted.
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        public static NodeFactory<PDataPopListNode> getInstance() {
            return P_DATA_POP_LIST_NODE_FACTORY_INSTANCE;
        }

        @GeneratedBy(PDataPopListNode.class)
        public static final class PDataPopListNodeGen extends PDataPopListNode {

            /**
             * Only bit 0 is ever set, so execute and getCost test for any nonzero value; this node
             * has no raise node sharing the field.
             */
            @CompilerDirectives.CompilationFinal
            private int state;
            /**
             * Created and adopted on the first execute, then reused.
             */
            @Node.Child
            private PythonObjectFactory factory;

            private PDataPopListNodeGen() {
            }

            @Override
            public PList execute(PData data, int count) {
                int state = this.state;
                // A nonzero state together with a non-null factory selects the fast path straight
                // into popList.
                if (state != 0) {
                    PythonObjectFactory factory = this.factory;
                    if (factory != null) {
                        return popList(data, count, factory);
                    }
                }
                // Not yet specialized: leave compiled code and invalidate it before state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(data, count);
            }

            private PList executeAndSpecialize(PData data, int count) {
                int state = this.state;
                // insert adopts the factory into the tree, and the null check below turns a null
                // result into an immediate error.
                PythonObjectFactory factory = insert(PythonObjectFactory.create());
                Objects.requireNonNull(factory, "Specialization 'popList(PData, int, PythonObjectFactory)' cache 'factory' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // Publishes the factory's contents before the field is written, so concurrent
                // readers never see a half-built factory.
                VarHandle.storeStoreFence();
                this.factory = factory;
                state = state | 0b1;
                this.state = state;
                // The first call finishes through the same popList path that later fast-path calls
                // use.
                return popList(data, count, factory);
            }

            @Override
            public NodeCost getCost() {
                int state;
                state = this.state;
                // Zero state means no call has specialized the node yet.
                if (state == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }

        @NeverDefault
        public static PDataPopListNode create() {
            return new PDataPopListNodeFactory.PDataPopListNodeGen();
        }
    }
}
