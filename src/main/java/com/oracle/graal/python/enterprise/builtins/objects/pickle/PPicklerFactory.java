/*
 * Provides the concrete nodes for three PPickler operations. FlushToFileNodeGen has no state and
 * calls flush directly. SaveNodeGen has a single specialization, saveGeneric; it creates an
 * IndirectCallData and a CallNode on its first execute. It also hosts two inlined nodes, a
 * float-to-double conversion and a method call, whose state lives in bits of this node's state_0_
 * and whose children live in this node's reference fields. DumpNodeGen creates its own SaveNode
 * child on its first execute and then passes it to dump on every call. Each create() returns a
 * new, unshared instance.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickler.DumpNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickler.FlushToFileNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickler.SaveNode;
import com.oracle.graal.python.lib.PyFloatAsDoubleNode;
import com.oracle.graal.python.lib.PyFloatAsDoubleNodeGen;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgs;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgsNodeGen;
import com.oracle.graal.python.nodes.call.CallNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.dsl.InlineSupport.UnsafeAccessedField;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(PPickler.class)
public final class PPicklerFactory {

    @GeneratedBy(FlushToFileNode.class)
    public static final class FlushToFileNodeGen extends FlushToFileNode {

        private FlushToFileNodeGen() {
        }

        @Override
        public void execute(VirtualFrame frame, PPickler self) {
            // There are no cached arguments, so execute forwards straight to flush and never
            // specializes.
            flush(frame, self);
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static FlushToFileNode create() {
            return new FlushToFileNodeGen();
        }
    }

    @GeneratedBy(SaveNode.class)
    public static final class SaveNodeGen extends SaveNode {

        /**
         * This updater exposes state_0_ to the inlined nodes, so that they can share one int
         * instead of keeping their own state fields.
         */
        private static final StateField STATE_0_SaveNode_UPDATER = StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * subUpdater(1, 7) gives the inlined float conversion 7 bits starting at bit 1, which is
         * bits 1–7. Its two children are kept in asDoubleNode__field1_ and asDoubleNode__field2_.
         */
        private static final PyFloatAsDoubleNode INLINED_AS_DOUBLE_NODE_ = PyFloatAsDoubleNodeGen.inline(InlineTarget.create(PyFloatAsDoubleNode.class, STATE_0_SaveNode_UPDATER.subUpdater(1, 7),
                        ReferenceField.create(MethodHandles.lookup(), "asDoubleNode__field1_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "asDoubleNode__field2_", Node.class)));
        /**
         * subUpdater(8, 10) gives the inlined method call 10 bits starting at bit 8, which is bits
         * 8–17. Bit 0 stays reserved for the saveGeneric flag, so the three ranges never overlap.
         */
        private static final PyObjectCallMethodObjArgs INLINED_CALL_METHOD_ = PyObjectCallMethodObjArgsNodeGen.inline(InlineTarget.create(PyObjectCallMethodObjArgs.class,
                        STATE_0_SaveNode_UPDATER.subUpdater(8, 10),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field1_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field2_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field3_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field4_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field5_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field6_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field7_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field8_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field9_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field10_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field11_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field12_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field13_", Node.class),
                        ReferenceField.create(MethodHandles.lookup(), "callMethod__field14_", Node.class)));
        /**
         * Bit layout: bit 0 is the saveGeneric flag, bits 1–7 belong to the float conversion and
         * bits 8–17 belong to the method call. This node's own code only ever tests or sets bit 0.
         */
        @CompilationFinal @UnsafeAccessedField private int state_0_;
        /**
         * This is not a child node, so it is stored without insert. It is created once, on the
         * first execute.
         */
        @CompilationFinal private IndirectCallData indirectCallData_;
        /**
         * These fields are located by their names as strings in the static initializers above, so
         * renaming any of them without updating those strings makes the lookup fail when the class
         * is initialized.
         */
        @Node.Child @UnsafeAccessedField private Node asDoubleNode__field1_;
        @Node.Child @UnsafeAccessedField private Node asDoubleNode__field2_;
        /**
         * This is a normal adopted child, unlike the inlined helpers, and it is shared by every
         * call after the first.
         */
        @Node.Child private CallNode callNode_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field1_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field2_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field3_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field4_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field5_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field6_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field7_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field8_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field9_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field10_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field11_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field12_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field13_;
        @Node.Child @UnsafeAccessedField private Node callMethod__field14_;

        private SaveNodeGen() {
        }

        @Override
        public void execute(VirtualFrame frame, PPickler self, Object object, int protocol) {
            int state_0 = state_0_;
            // Only bit 0 is tested here, because bits 1–17 may already be set by the inlined nodes
            // and say nothing about whether saveGeneric is ready.
            if ((state_0 & 0b1) != 0 /* is-active saveGeneric(VirtualFrame, PPickler, Object, int, Node, IndirectCallData, PyFloatAsDoubleNode, CallNode, PyObjectCallMethodObjArgs) */) {
                IndirectCallData indirectCallData_shared = this.indirectCallData_;
                if (indirectCallData_shared != null) {
                    CallNode callNode__ = this.callNode_;
                    if (callNode__ != null) {
                        // Passing this node as the inlining target lets the static inlined helpers
                        // find their state and children in this instance's fields.
                        Node inliningTarget = this;
                        saveGeneric(frame, self, object, protocol, inliningTarget, indirectCallData_shared, INLINED_AS_DOUBLE_NODE_, callNode__, INLINED_CALL_METHOD_);
                        return;
                    }
                }
            }
            // Compiled code that assumed the unspecialized state is discarded before the node
            // changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(frame, self, object, protocol);
        }

        private void executeAndSpecialize(VirtualFrame frame, PPickler self, Object object, int protocol) {
            int state_0 = state_0_;
            Node inliningTarget = null;
            inliningTarget = this;
            // IndirectCallData is created for this node specifically and then cached for all later
            // calls.
            IndirectCallData indirectCallData = IndirectCallData.createFor(this);
            Objects.requireNonNull(indirectCallData,
                            "Specialization 'saveGeneric(VirtualFrame, PPickler, Object, int, Node, IndirectCallData, PyFloatAsDoubleNode, CallNode, PyObjectCallMethodObjArgs)' cache 'indirectCallData' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            // The fence makes sure the object is fully constructed before the field store makes it
            // visible to other threads.
            VarHandle.storeStoreFence();
            this.indirectCallData_ = indirectCallData;
            CallNode callNode = insert(CallNode.create());
            Objects.requireNonNull(callNode,
                            "Specialization 'saveGeneric(VirtualFrame, PPickler, Object, int, Node, IndirectCallData, PyFloatAsDoubleNode, CallNode, PyObjectCallMethodObjArgs)' cache 'callNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            VarHandle.storeStoreFence();
            this.callNode_ = callNode;
            // OR-ing in bit 0 keeps any bits 1–17 that the inlined nodes may already hold. A plain
            // assignment would wipe their state.
            state_0 = state_0 | 0b1 /* add SPECIALIZED saveGeneric(VirtualFrame, PPickler, Object, int, Node, IndirectCallData, PyFloatAsDoubleNode, CallNode, PyObjectCallMethodObjArgs) */;
            state_0_ = state_0;
            // The locals just created are used for this first call; later calls take the fast path
            // in execute.
            saveGeneric(frame, self, object, protocol, inliningTarget, indirectCallData, INLINED_AS_DOUBLE_NODE_, callNode, INLINED_CALL_METHOD_);
        }

        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            // As in execute, only bit 0 counts; non-zero bits that belong to the inlined helpers
            // alone do not make the node MONOMORPHIC.
            if ((state_0 & 0b1) == 0) {
                return NodeCost.UNINITIALIZED;
            }
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static SaveNode create() {
            return new SaveNodeGen();
        }
    }

    @GeneratedBy(DumpNode.class)
    public static final class DumpNodeGen extends DumpNode {

        /**
         * Bit 0 is set once saveNode_ is installed. This node has no inlined helpers, so the whole
         * int can be compared with zero.
         */
        @CompilationFinal private int state_0_;
        @Node.Child private SaveNode saveNode_;

        private DumpNodeGen() {
        }

        @Override
        public void execute(VirtualFrame frame, PPickler pickler, Object obj) {
            int state_0 = state_0_;
            // Both the flag and a non-null child are required. A set flag with a null child would
            // fall through to specialization again.
            if (state_0 != 0) {
                SaveNode saveNode__ = this.saveNode_;
                if (saveNode__ != null) {
                    dump(frame, pickler, obj, saveNode__);
                    return;
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(frame, pickler, obj);
        }

        private void executeAndSpecialize(VirtualFrame frame, PPickler pickler, Object obj) {
            int state_0 = state_0_;
            // Each DumpNode creates its own SaveNode, so SaveNode specializations are not shared
            // between dump sites.
            SaveNode saveNode = insert(SaveNodeGen.create());
            Objects.requireNonNull(saveNode,
                            "Specialization 'dump(VirtualFrame, PPickler, Object, SaveNode)' cache 'saveNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            // The fence publishes the SaveNode only after it is fully constructed.
            VarHandle.storeStoreFence();
            this.saveNode_ = saveNode;
            state_0 = state_0 | 0b1 /* add SPECIALIZED dump(VirtualFrame, PPickler, Object, SaveNode) */;
            state_0_ = state_0;
            // The first call hands the new child directly to dump.
            dump(frame, pickler, obj, saveNode);
        }

        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if (state_0 == 0) {
                return NodeCost.UNINITIALIZED;
            }
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static DumpNode create() {
            return new DumpNodeGen();
        }
    }
}
