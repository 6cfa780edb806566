/*
 * Node factories for the struct module builtins, built on Truffle DSL specialization. Each builtin
 * node keeps a bit set in state_0_ recording which specializations are live. Its fast path tests
 * those bits and its cached children; on a miss it deoptimizes into executeAndSpecialize, which
 * creates the children, sets the bit and calls the matching static method in StructModuleBuiltins.
 * ConstructStructNode turns a format object into a PStruct. GetStructNode is inlined into the
 * pack, pack-into, unpack, iter-unpack, unpack-from and calc-size nodes, borrowing three bits of
 * their state_0_ to cache one PStruct per format, and getFactories hands the eight builtin
 * factories to the module.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.bytes.PBytes;
import com.oracle.graal.python.builtins.objects.module.PythonModule;
import com.oracle.graal.python.builtins.objects.str.PString;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.CalcSizeNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.ClearCacheNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.ConstructStructNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.GetStructNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.IterUnpackNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.PackIntoNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.PackNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.UnpackFromNode;
import com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins.UnpackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.PStruct;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructIterUnpackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructPackIntoNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructPackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructUnpackFromNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructUnpackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltinsFactory;
import com.oracle.graal.python.enterprise.builtins.util.ASCIIUtils;
import com.oracle.graal.python.nodes.PGuards;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.argument.ReadArgumentNode;
import com.oracle.graal.python.nodes.attributes.ReadAttributeFromObjectNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNodeGen;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.DSLSupport.SpecializationDataNode;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.InlineSupport.InlineTarget;
import com.oracle.truffle.api.dsl.InlineSupport.ReferenceField;
import com.oracle.truffle.api.dsl.InlineSupport.RequiredField;
import com.oracle.truffle.api.dsl.InlineSupport.RequiredFields;
import com.oracle.truffle.api.dsl.InlineSupport.StateField;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.api.strings.TruffleString.CopyToByteArrayNode;
import com.oracle.truffle.api.strings.TruffleString.GetCodeRangeNode;
import com.oracle.truffle.api.strings.TruffleString.SwitchEncodingNode;
import com.oracle.truffle.api.utilities.TruffleWeakReference;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holder for one factory per builtin plus the inline-only GetStructNodeGen. The factories carry no
 * state fields of their own; each createNode call builds a fresh node whose specialization state
 * starts at zero, so everything a node learns about its arguments lives in that node instance and
 * is never shared through the factory.
 */
@GeneratedBy(StructModuleBuiltins.class)
public final class StructModuleBuiltinsFactory {

    /**
     * Public factory for ConstructStructNode, which every other builtin here except ClearCacheNode
     * creates as a child to turn a format argument into a PStruct. Unlike the others its
     * getInstance is public, and it is the first entry returned by getFactories.
     */
    @GeneratedBy(StructModuleBuiltins.ConstructStructNode.class)
    public static final class ConstructStructNodeFactory implements NodeFactory<ConstructStructNode> {

        /**
         * Single shared factory instance; the private constructor below keeps it the only one.
         */
        private static final ConstructStructNodeFactory CONSTRUCT_STRUCT_NODE_FACTORY_INSTANCE = new ConstructStructNodeFactory();

        /**
         * Specialization bits in state_0_: 0b1 ASCII TruffleString, 0b10 PString, 0b100 PBytes
         * with a cached buffer library, 0b1000 PBytes with the uncached library, 0b10000 fallback
         * for everything else. Bits 5 to 12 belong to the inlined CastToTruffleStringNode used by
         * the PString path. Several bits can be live together, for example 0b00101 after both an
         * ASCII string and a PBytes format, which is why getCost can report POLYMORPHIC.
         */
        @GeneratedBy(StructModuleBuiltins.ConstructStructNode.class)
        public static final class ConstructStructNodeGen extends ConstructStructNode {

            /**
             * Field handle onto state_0_ itself, so the inlined cast node can read and write its
             * own slice of this int through a sub-updater instead of owning a separate state
             * field.
             */
            private static final InlineSupport.StateField STATE_0_ConstructStructNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Atomic access to struct2_cache. executeAndSpecialize publishes a new Struct2Data
             * with compareAndSet against the value it first read, so if two threads specialize at
             * once only one entry is installed and the losing thread loops and re-reads the
             * winner's entry.
             */
            static final InlineSupport.ReferenceField<Struct2Data> STRUCT2_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "struct2_cache", Struct2Data.class);
            /**
             * One static instance serves every ConstructStructNodeGen: subUpdater(5, 8) places its
             * state in 8 bits starting at bit 5 of the host's state_0_, and its two children live
             * in the struct1_castToTruffleStringNode fields. It always works on the host passed as
             * inliningTarget at call time, which is why a static instance is enough.
             */
            private static final CastToTruffleStringNode INLINED_STRUCT1_CAST_TO_TRUFFLE_STRING_NODE_ = CastToTruffleStringNodeGen.inline(InlineSupport.InlineTarget.create(CastToTruffleStringNode.class, STATE_0_ConstructStructNode_UPDATER.subUpdater(5, 8), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "struct1_castToTruffleStringNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "struct1_castToTruffleStringNode__field2_", Node.class)));
            /**
             * Compilation-final, so compiled code folds the bits as constants; every write happens
             * in executeAndSpecialize after transferToInterpreterAndInvalidate, which throws away
             * compiled code built on the old value.
             */
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            /**
             * Shared caches: the TruffleString and PString paths use the same copy, encoding,
             * code-range and object-factory children, the PBytes paths reuse factory, and the
             * fallback reuses getCodeRangeNode. Whichever path specializes first creates a child
             * and later paths pick it up; null means the child has not been created yet.
             */
            @Child private CopyToByteArrayNode copyToByteArrayNode;
            @Child private SwitchEncodingNode switchEncodingNode;
            @Child private GetCodeRangeNode getCodeRangeNode;
            @Child private PythonObjectFactory factory;
            /**
             * Child slots owned by the inlined cast node; only
             * INLINED_STRUCT1_CAST_TO_TRUFFLE_STRING_NODE_ reads or writes them, through the
             * reference fields given to it at class initialization.
             */
            @Child @InlineSupport.UnsafeAccessedField private Node struct1_castToTruffleStringNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node struct1_castToTruffleStringNode__field2_;
            /**
             * The single cached buffer-library holder for the 0b100 PBytes path. It is set to null
             * when the node moves to the uncached 0b1000 path, so a non-null value implies bit
             * 0b1000 has not been set.
             */
            @Child @InlineSupport.UnsafeAccessedField private Struct2Data struct2_cache;
            /**
             * Raise node used only by the fallback specialization; it is created the first time
             * the fallback is chosen.
             */
            @Child private PRaiseNode fallback0_raiseNode_;

            private ConstructStructNodeGen() {
            }

            /**
             * Fast path with a frame. Live specializations are tried in the order 0b1, 0b10,
             * PBytes, fallback, and a branch is taken only if its children are non-null and its
             * guard holds; anything else deoptimizes and respecializes. Example: with state 0b1, a
             * non-ASCII TruffleString fails the isAscii guard, skips the PString and PBytes tests,
             * fails the fallback bit test and reaches executeAndSpecialize, which then turns on
             * the fallback.
             */
            @Override
            public Object execute(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                int state_0 = this.state_0_;
                // The mask 0b11111 looks only at the five specialization bits and ignores bits 5
                // to 12 of the inlined cast node, so only specialization bits decide whether any
                // fast path is tried.
                if ((state_0 & 0b11111) != 0 /* is-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                    // The instanceof test sits next to the bit test so a node specialized for
                    // strings still falls through cheaply when handed a PString or PBytes.
                    if ((state_0 & 0b1) != 0 /* is-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */ && arg1Value instanceof TruffleString) {
                        TruffleString arg1Value_ = (TruffleString) arg1Value;
                        CopyToByteArrayNode copyToByteArrayNode__ = this.copyToByteArrayNode;
                        // Each child is read once into a local and null-checked, so the guard and
                        // the call use the same instance even if the field is being published
                        // concurrently by another thread's specialization.
                        if (copyToByteArrayNode__ != null) {
                            SwitchEncodingNode switchEncodingNode__ = this.switchEncodingNode;
                            if (switchEncodingNode__ != null) {
                                GetCodeRangeNode getCodeRangeNode__ = this.getCodeRangeNode;
                                if (getCodeRangeNode__ != null) {
                                    PythonObjectFactory factory__ = this.factory;
                                    if (factory__ != null) {
                                        // Only ASCII TruffleStrings take this path; a
                                        // TruffleString with any non-ASCII character falls through
                                        // every branch and ends in the fallback after
                                        // respecialization.
                                        if (ASCIIUtils.isAscii((arg1Value_), getCodeRangeNode__)) {
                                            // The node passes itself as inliningTarget, the host
                                            // that inlined callees read their state and children
                                            // from.
                                            Node inliningTarget__ = this;
                                            return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_, inliningTarget__, copyToByteArrayNode__, switchEncodingNode__, getCodeRangeNode__, factory__);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // PString needs no content guard here: any PString is accepted and converted
                    // at call time by the inlined cast node.
                    if ((state_0 & 0b10) != 0 /* is-active struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */ && arg1Value instanceof PString) {
                        PString arg1Value_1 = (PString) arg1Value;
                        CopyToByteArrayNode copyToByteArrayNode_ = this.copyToByteArrayNode;
                        if (copyToByteArrayNode_ != null) {
                            SwitchEncodingNode switchEncodingNode_ = this.switchEncodingNode;
                            if (switchEncodingNode_ != null) {
                                GetCodeRangeNode getCodeRangeNode_ = this.getCodeRangeNode;
                                if (getCodeRangeNode_ != null) {
                                    PythonObjectFactory factory_ = this.factory;
                                    if (factory_ != null) {
                                        Node inliningTarget__1 = this;
                                        // The inlined cast node is handed over together with this
                                        // node as target, so the conversion reads and writes bits
                                        // 5 to 12 of this node's state_0_ and its two struct1
                                        // child fields.
                                        return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_1, inliningTarget__1, INLINED_STRUCT1_CAST_TO_TRUFFLE_STRING_NODE_, copyToByteArrayNode_, switchEncodingNode_, getCodeRangeNode_, factory_);
                                    }
                                }
                            }
                        }
                    }
                    // 0b1100 tests both PBytes bits with one check; the cached-library branch
                    // comes first and the uncached branch catches any PBytes the cached library
                    // does not accept.
                    if ((state_0 & 0b1100) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */ && arg1Value instanceof PBytes) {
                        PBytes arg1Value_2 = (PBytes) arg1Value;
                        if ((state_0 & 0b100) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */) {
                            // The cache is read once; after the switch to the uncached path it is
                            // null and this branch is skipped even if the bit were still read as
                            // set.
                            Struct2Data s2_ = this.struct2_cache;
                            if (s2_ != null) {
                                PythonObjectFactory factory__1 = this.factory;
                                if (factory__1 != null) {
                                    // A buffer library created for one receiver answers accepts
                                    // only for receivers it can handle; a PBytes it rejects falls
                                    // to the 0b1000 test or, if that bit is off, to
                                    // respecialization, which then moves the node to the uncached
                                    // path.
                                    if ((s2_.bufferLib_.accepts((arg1Value_2)))) {
                                        Node inliningTarget__2 = this;
                                        return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_2, inliningTarget__2, s2_.bufferLib_, factory__1);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b1000) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */) {
                            PythonObjectFactory factory__2 = this.factory;
                            if (factory__2 != null) {
                                {
                                    // The uncached call runs behind a boundary method; state_0 is
                                    // passed along but not used there.
                                    return struct3Boundary(state_0, arg0Value, arg1Value_2, factory__2);
                                }
                            }
                        }
                    }
                    // The fallback is tried last so that any live typed specialization wins first.
                    if ((state_0 & 0b10000) != 0 /* is-active fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                        GetCodeRangeNode getCodeRangeNode = this.getCodeRangeNode;
                        if (getCodeRangeNode != null) {
                            PRaiseNode raiseNode__ = this.fallback0_raiseNode_;
                            if (raiseNode__ != null) {
                                // The fallback guard is the negation of every other guard, so a
                                // live fallback bit never captures a PBytes, a PString or an ASCII
                                // TruffleString; those still go to their own branches or
                                // respecialize.
                                if (!PGuards.isPBytes(arg1Value) && !PGuards.isPString(arg1Value) && !(StructModuleBuiltins.ConstructStructNode.isAsciiTruffleString(arg1Value, getCodeRangeNode))) {
                                    return StructModuleBuiltins.ConstructStructNode.fallback(arg0Value, arg1Value, getCodeRangeNode, raiseNode__);
                                }
                            }
                        }
                    }
                }
                // state_0_ and the children are compilation-final, so before changing them the
                // code must leave compiled code; invalidation makes the next compilation see the
                // new bits.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Runs the uncached PBytes path behind a TruffleBoundary so the compiler does not
             * inline the uncached library. The current node is set as the encapsulating node for
             * the duration of the call, so code inside can find a location node, and the previous
             * one is restored in finally even when struct throws.
             */
            @TruffleBoundary
            private Object struct3Boundary(int state_0, Object arg0Value, PBytes arg1Value_,
                            PythonObjectFactory factory__2) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    Node inliningTarget__2 = this;
                    // getUncached picks a library for this particular receiver at call time, which
                    // is why this path can take any PBytes without an accepts check.
                    PythonBufferAccessLibrary bufferLib__ = StructModuleBuiltinsFactory.PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(arg1Value_);
                    return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_, inliningTarget__2, bufferLib__, factory__2);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Frame-less entry that returns PStruct directly, for callers holding this node as a
             * child; it has the same dispatch as the framed execute and differs only in calling
             * struct3Boundary0, which is typed to PStruct.
             */
            @Override
            public PStruct execute(Object arg0Value, Object arg1Value) {
                int state_0 = this.state_0_;
                // Same five-bit mask as the framed entry; bits of the inlined cast node do not
                // count as a live specialization.
                if ((state_0 & 0b11111) != 0 /* is-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                    if ((state_0 & 0b1) != 0 /* is-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */ && arg1Value instanceof TruffleString) {
                        TruffleString arg1Value_ = (TruffleString) arg1Value;
                        CopyToByteArrayNode copyToByteArrayNode__ = this.copyToByteArrayNode;
                        if (copyToByteArrayNode__ != null) {
                            SwitchEncodingNode switchEncodingNode__ = this.switchEncodingNode;
                            if (switchEncodingNode__ != null) {
                                GetCodeRangeNode getCodeRangeNode__ = this.getCodeRangeNode;
                                if (getCodeRangeNode__ != null) {
                                    PythonObjectFactory factory__ = this.factory;
                                    if (factory__ != null) {
                                        // As in the framed path, the ASCII check is repeated on
                                        // every call because the bit only says an ASCII string was
                                        // seen once, not that this one is ASCII.
                                        if (ASCIIUtils.isAscii((arg1Value_), getCodeRangeNode__)) {
                                            Node inliningTarget__ = this;
                                            return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_, inliningTarget__, copyToByteArrayNode__, switchEncodingNode__, getCodeRangeNode__, factory__);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b10) != 0 /* is-active struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */ && arg1Value instanceof PString) {
                        PString arg1Value_1 = (PString) arg1Value;
                        CopyToByteArrayNode copyToByteArrayNode_ = this.copyToByteArrayNode;
                        if (copyToByteArrayNode_ != null) {
                            SwitchEncodingNode switchEncodingNode_ = this.switchEncodingNode;
                            if (switchEncodingNode_ != null) {
                                GetCodeRangeNode getCodeRangeNode_ = this.getCodeRangeNode;
                                if (getCodeRangeNode_ != null) {
                                    PythonObjectFactory factory_ = this.factory;
                                    if (factory_ != null) {
                                        Node inliningTarget__1 = this;
                                        // The PString call again hands over the static inlined
                                        // cast node with this node as its target.
                                        return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_1, inliningTarget__1, INLINED_STRUCT1_CAST_TO_TRUFFLE_STRING_NODE_, copyToByteArrayNode_, switchEncodingNode_, getCodeRangeNode_, factory_);
                                    }
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b1100) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */ && arg1Value instanceof PBytes) {
                        PBytes arg1Value_2 = (PBytes) arg1Value;
                        if ((state_0 & 0b100) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */) {
                            Struct2Data s2_ = this.struct2_cache;
                            if (s2_ != null) {
                                PythonObjectFactory factory__1 = this.factory;
                                if (factory__1 != null) {
                                    // Cached library guard; a mismatch falls through to the
                                    // uncached bit or to respecialization.
                                    if ((s2_.bufferLib_.accepts((arg1Value_2)))) {
                                        Node inliningTarget__2 = this;
                                        return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_2, inliningTarget__2, s2_.bufferLib_, factory__1);
                                    }
                                }
                            }
                        }
                        if ((state_0 & 0b1000) != 0 /* is-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */) {
                            PythonObjectFactory factory__2 = this.factory;
                            if (factory__2 != null) {
                                {
                                    // Uncached PBytes formats are served here once bit 0b1000 is
                                    // set.
                                    return struct3Boundary0(state_0, arg0Value, arg1Value_2, factory__2);
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b10000) != 0 /* is-active fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                        GetCodeRangeNode getCodeRangeNode = this.getCodeRangeNode;
                        if (getCodeRangeNode != null) {
                            PRaiseNode raiseNode__ = this.fallback0_raiseNode_;
                            if (raiseNode__ != null) {
                                // Same negated guard as the framed path, so the fallback only sees
                                // arguments no other specialization accepts.
                                if (!PGuards.isPBytes(arg1Value) && !PGuards.isPString(arg1Value) && !(StructModuleBuiltins.ConstructStructNode.isAsciiTruffleString(arg1Value, getCodeRangeNode))) {
                                    return StructModuleBuiltins.ConstructStructNode.fallback(arg0Value, arg1Value, getCodeRangeNode, raiseNode__);
                                }
                            }
                        }
                    }
                }
                // Leave compiled code before the specialization state changes.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Boundary twin of struct3Boundary for the frame-less entry, returning PStruct; the
             * encapsulating node is swapped in and restored in finally the same way.
             */
            @TruffleBoundary
            private PStruct struct3Boundary0(int state_0, Object arg0Value, PBytes arg1Value_,
                            PythonObjectFactory factory__2) {
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    Node inliningTarget__2 = this;
                    PythonBufferAccessLibrary bufferLib__ = StructModuleBuiltinsFactory.PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(arg1Value_);
                    return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_, inliningTarget__2, bufferLib__, factory__2);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            /**
             * Slow path: tests the cases in the same order as the fast path, creates and publishes
             * any missing shared child, sets the bit of the case it picks and calls it. The bit is
             * written to state_0_ only after the children are stored, so a reader that sees the
             * bit also finds its children non-null. UnsupportedSpecializationException is thrown
             * when no guard accepts the arguments.
             */
            private PStruct executeAndSpecialize(Object arg0Value, Object arg1Value) {
                int state_0 = this.state_0_;
                // inliningTarget stays null unless a branch commits to its specialization, and is
                // then set to this node.
                Node inliningTarget__ = null;
                if (arg1Value instanceof TruffleString) {
                    TruffleString arg1Value_ = (TruffleString) arg1Value;
                    GetCodeRangeNode getCodeRangeNode_shared = this.getCodeRangeNode;
                    GetCodeRangeNode getCodeRangeNode_;
                    if (getCodeRangeNode_shared != null) {
                        getCodeRangeNode_ = getCodeRangeNode_shared;
                    } else {
                        // The code-range node is needed to evaluate the ASCII guard itself, so it
                        // is created before the check; it is stored in the field only if the check
                        // passes, otherwise the fallback branch below looks it up or creates one
                        // again.
                        getCodeRangeNode_ = insert(GetCodeRangeNode.create());
                        if (getCodeRangeNode_ == null) {
                            // A null from create would be indistinguishable from the
                            // not-yet-created state of the shared field, so it is rejected
                            // outright instead of being stored.
                            throw new IllegalStateException("Specialization 'struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'getCodeRangeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    // Example: "<i" is ASCII and commits to bit 0b1; a string with any non-ASCII
                    // character skips this block and, not being PString or PBytes, is handled by
                    // the fallback below.
                    if (ASCIIUtils.isAscii((arg1Value_), getCodeRangeNode_)) {
                        inliningTarget__ = this;
                        CopyToByteArrayNode copyToByteArrayNode_shared = this.copyToByteArrayNode;
                        CopyToByteArrayNode copyToByteArrayNode_;
                        if (copyToByteArrayNode_shared != null) {
                            copyToByteArrayNode_ = copyToByteArrayNode_shared;
                        } else {
                            copyToByteArrayNode_ = insert(CopyToByteArrayNode.create());
                            if (copyToByteArrayNode_ == null) {
                                throw new IllegalStateException("Specialization 'struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'copyToByteArrayNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                            }
                        }
                        // Stores only if still null, so a child already published by another
                        // specialization is kept; the store-store fence makes the child's own
                        // fields visible before the reference to it is.
                        if (this.copyToByteArrayNode == null) {
                            VarHandle.storeStoreFence();
                            this.copyToByteArrayNode = copyToByteArrayNode_;
                        }
                        SwitchEncodingNode switchEncodingNode_shared = this.switchEncodingNode;
                        SwitchEncodingNode switchEncodingNode_;
                        if (switchEncodingNode_shared != null) {
                            switchEncodingNode_ = switchEncodingNode_shared;
                        } else {
                            switchEncodingNode_ = insert(SwitchEncodingNode.create());
                            if (switchEncodingNode_ == null) {
                                throw new IllegalStateException("Specialization 'struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'switchEncodingNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                            }
                        }
                        if (this.switchEncodingNode == null) {
                            VarHandle.storeStoreFence();
                            this.switchEncodingNode = switchEncodingNode_;
                        }
                        if (this.getCodeRangeNode == null) {
                            VarHandle.storeStoreFence();
                            this.getCodeRangeNode = getCodeRangeNode_;
                        }
                        PythonObjectFactory factory_shared = this.factory;
                        PythonObjectFactory factory_;
                        if (factory_shared != null) {
                            factory_ = factory_shared;
                        } else {
                            factory_ = insert(PythonObjectFactory.create());
                            if (factory_ == null) {
                                throw new IllegalStateException("Specialization 'struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'factory' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                            }
                        }
                        if (this.factory == null) {
                            VarHandle.storeStoreFence();
                            this.factory = factory_;
                        }
                        // Bit 0b1 is added to the bits read at the start, leaving other live
                        // specializations and the cast node's bits as they were.
                        state_0 = state_0 | 0b1 /* add-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */;
                        state_0_ = state_0;
                        return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_, inliningTarget__, copyToByteArrayNode_, switchEncodingNode_, getCodeRangeNode_, factory_);
                    }
                }
                Node inliningTarget__1 = null;
                // Any PString qualifies with no further guard; its conversion happens inside the
                // called method through the inlined cast node.
                if (arg1Value instanceof PString) {
                    PString arg1Value_1 = (PString) arg1Value;
                    inliningTarget__1 = this;
                    // The four shared children are looked up or created in the same way as for the
                    // TruffleString case, so whichever of the two runs first supplies them to the
                    // other.
                    CopyToByteArrayNode copyToByteArrayNode_shared = this.copyToByteArrayNode;
                    CopyToByteArrayNode copyToByteArrayNode_;
                    if (copyToByteArrayNode_shared != null) {
                        copyToByteArrayNode_ = copyToByteArrayNode_shared;
                    } else {
                        copyToByteArrayNode_ = insert(CopyToByteArrayNode.create());
                        if (copyToByteArrayNode_ == null) {
                            throw new IllegalStateException("Specialization 'struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'copyToByteArrayNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.copyToByteArrayNode == null) {
                        VarHandle.storeStoreFence();
                        this.copyToByteArrayNode = copyToByteArrayNode_;
                    }
                    SwitchEncodingNode switchEncodingNode_1_shared = this.switchEncodingNode;
                    SwitchEncodingNode switchEncodingNode_1;
                    if (switchEncodingNode_1_shared != null) {
                        switchEncodingNode_1 = switchEncodingNode_1_shared;
                    } else {
                        switchEncodingNode_1 = insert(SwitchEncodingNode.create());
                        if (switchEncodingNode_1 == null) {
                            throw new IllegalStateException("Specialization 'struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'switchEncodingNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.switchEncodingNode == null) {
                        VarHandle.storeStoreFence();
                        this.switchEncodingNode = switchEncodingNode_1;
                    }
                    GetCodeRangeNode getCodeRangeNode_1_shared = this.getCodeRangeNode;
                    GetCodeRangeNode getCodeRangeNode_1;
                    if (getCodeRangeNode_1_shared != null) {
                        getCodeRangeNode_1 = getCodeRangeNode_1_shared;
                    } else {
                        getCodeRangeNode_1 = insert(GetCodeRangeNode.create());
                        if (getCodeRangeNode_1 == null) {
                            throw new IllegalStateException("Specialization 'struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'getCodeRangeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.getCodeRangeNode == null) {
                        VarHandle.storeStoreFence();
                        this.getCodeRangeNode = getCodeRangeNode_1;
                    }
                    PythonObjectFactory factory_1_shared = this.factory;
                    PythonObjectFactory factory_1;
                    if (factory_1_shared != null) {
                        factory_1 = factory_1_shared;
                    } else {
                        factory_1 = insert(PythonObjectFactory.create());
                        if (factory_1 == null) {
                            throw new IllegalStateException("Specialization 'struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory)' contains a shared cache with name 'factory' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    if (this.factory == null) {
                        VarHandle.storeStoreFence();
                        this.factory = factory_1;
                    }
                    // Bit 0b10 becomes live; from now on the fast path serves every PString
                    // without returning here.
                    state_0 = state_0 | 0b10 /* add-active struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) */;
                    state_0_ = state_0;
                    return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_1, inliningTarget__1, INLINED_STRUCT1_CAST_TO_TRUFFLE_STRING_NODE_, copyToByteArrayNode_, switchEncodingNode_1, getCodeRangeNode_1, factory_1);
                }
                // PBytes always ends in this block: either the cached library serves it or the
                // uncached path below does, so PBytes never reaches the fallback or the exception.
                if (arg1Value instanceof PBytes) {
                    PBytes arg1Value_2 = (PBytes) arg1Value;
                    Node inliningTarget__2 = null;
                    // The cached-library attempt is skipped for good once 0b1000 is set, so a node
                    // that went uncached never returns to the cached path.
                    if ((state_0 & 0b1000) == 0 /* is-not-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */) {
                        // The loop only repeats after a lost compareAndSet; every other path
                        // leaves by return or break.
                        while (true) {
                            int count2_ = 0;
                            // Volatile read, paired with the compareAndSet below, so the entry
                            // checked is the one currently published.
                            Struct2Data s2_ = STRUCT2_CACHE_UPDATER.getVolatile(this);
                            Struct2Data s2_original = s2_;
                            if (s2_ != null) {
                                PythonObjectFactory factory_2 = this.factory;
                                // An existing entry is reused only if the shared factory exists
                                // and its library accepts this PBytes.
                                if (factory_2 != null && (s2_.bufferLib_.accepts((arg1Value_2)))) {
                                    inliningTarget__2 = this;
                                } else {
                                    // count2_ counts entries that did not match. The limit is one,
                                    // so any miss means the single slot is taken: a first PBytes
                                    // creates the entry, a second one the library rejects gives
                                    // count2_ = 1, 1 < 1 fails, and control breaks out to the
                                    // uncached path.
                                    count2_++;
                                    s2_ = null;
                                }
                            }
                            if (s2_ == null) {
                                if (count2_ < (1)) {
                                    // The holder is inserted into this node before its library is
                                    // inserted into the holder, so the library is adopted into the
                                    // tree under this node.
                                    s2_ = this.insert(new Struct2Data());
                                    inliningTarget__2 = this;
                                    // create binds the library to this receiver; later receivers
                                    // pass only if accepts says so.
                                    PythonBufferAccessLibrary bufferLib__ = s2_.insert(StructModuleBuiltinsFactory.PYTHON_BUFFER_ACCESS_LIBRARY_.create((arg1Value_2)));
                                    Objects.requireNonNull(bufferLib__, "Specialization 'struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                    s2_.bufferLib_ = bufferLib__;
                                    PythonObjectFactory factory_2_shared = this.factory;
                                    PythonObjectFactory factory_2;
                                    if (factory_2_shared != null) {
                                        factory_2 = factory_2_shared;
                                    } else {
                                        factory_2 = s2_.insert(PythonObjectFactory.create());
                                        if (factory_2 == null) {
                                            throw new IllegalStateException("Specialization 'struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory)' contains a shared cache with name 'factory' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                        }
                                    }
                                    if (this.factory == null) {
                                        this.factory = factory_2;
                                    }
                                    // Publishes only if the cache still holds the value read at
                                    // the top of the loop; otherwise another thread changed it and
                                    // the whole check is redone.
                                    if (!STRUCT2_CACHE_UPDATER.compareAndSet(this, s2_original, s2_)) {
                                        continue;
                                    }
                                    // Bit 0b100 is set only after a successful publish, so a live
                                    // bit always has an entry behind it.
                                    state_0 = state_0 | 0b100 /* add-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */;
                                    state_0_ = state_0;
                                }
                            }
                            // Reached both when an existing entry matched and when a new one was
                            // published; the shared factory field is passed directly.
                            if (s2_ != null) {
                                return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_2, inliningTarget__2, s2_.bufferLib_, this.factory);
                            }
                            break;
                        }
                    }
                    // Uncached path, reached when the one-entry cache is full or the node is
                    // already uncached. The uncached library is used, struct2_cache is dropped and
                    // bit 0b100 is replaced by 0b1000, so from then on every PBytes goes through
                    // the boundary methods. Example: state 0b00100 becomes (0b00100 & 0xfffffffb)
                    // | 0b1000 = 0b01000.
                    PythonBufferAccessLibrary bufferLib__1 = null;
                    Node inliningTarget__3 = null;
                    // Same encapsulating-node handling as in the boundary methods, restored in
                    // finally even if struct throws.
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        inliningTarget__3 = this;
                        {
                            bufferLib__1 = StructModuleBuiltinsFactory.PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(arg1Value_2);
                            PythonObjectFactory factory_2_shared1 = this.factory;
                            PythonObjectFactory factory_2;
                            if (factory_2_shared1 != null) {
                                factory_2 = factory_2_shared1;
                            } else {
                                factory_2 = insert(PythonObjectFactory.create());
                                if (factory_2 == null) {
                                    throw new IllegalStateException("Specialization 'struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory)' contains a shared cache with name 'factory' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                }
                            }
                            if (this.factory == null) {
                                VarHandle.storeStoreFence();
                                this.factory = factory_2;
                            }
                            // Dropping the cached entry lets its library be collected and keeps
                            // the fast path from trying it ahead of the uncached branch.
                            STRUCT2_CACHE_UPDATER.set(this, null);
                            state_0 = state_0 & 0xfffffffb /* remove-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */;
                            state_0 = state_0 | 0b1000 /* add-active struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) */;
                            // Both bit changes are written in one store, so no reader sees both
                            // PBytes bits cleared at the same moment.
                            state_0_ = state_0;
                            return StructModuleBuiltins.ConstructStructNode.struct(arg0Value, arg1Value_2, inliningTarget__3, bufferLib__1, factory_2);
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                }
                // Mirrors the fast-path fallback guard; the shared code-range node is needed first
                // because isAsciiTruffleString takes it as an argument.
                if (!PGuards.isPBytes(arg1Value) && !PGuards.isPString(arg1Value)) {
                    GetCodeRangeNode getCodeRangeNode_2_shared = this.getCodeRangeNode;
                    GetCodeRangeNode getCodeRangeNode_2;
                    if (getCodeRangeNode_2_shared != null) {
                        getCodeRangeNode_2 = getCodeRangeNode_2_shared;
                    } else {
                        getCodeRangeNode_2 = insert(GetCodeRangeNode.create());
                        if (getCodeRangeNode_2 == null) {
                            throw new IllegalStateException("Specialization 'fallback(Object, Object, GetCodeRangeNode, PRaiseNode)' contains a shared cache with name 'getCodeRangeNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                        }
                    }
                    // An ASCII TruffleString can only reach this test if it failed earlier, so
                    // requiring non-ASCII here keeps the fallback from taking what bit 0b1
                    // handles.
                    if (!(StructModuleBuiltins.ConstructStructNode.isAsciiTruffleString(arg1Value, getCodeRangeNode_2))) {
                        if (this.getCodeRangeNode == null) {
                            VarHandle.storeStoreFence();
                            this.getCodeRangeNode = getCodeRangeNode_2;
                        }
                        // Unlike the shared children, the raise node belongs to the fallback
                        // alone, so it is created here without a shared lookup.
                        PRaiseNode raiseNode__ = this.insert(PRaiseNode.create());
                        Objects.requireNonNull(raiseNode__, "Specialization 'fallback(Object, Object, GetCodeRangeNode, PRaiseNode)' cache 'raiseNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.fallback0_raiseNode_ = raiseNode__;
                        // The fallback bit is added alongside any other live bits; typed
                        // specializations stay active.
                        state_0 = state_0 | 0b10000 /* add-active fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */;
                        state_0_ = state_0;
                        return StructModuleBuiltins.ConstructStructNode.fallback(arg0Value, arg1Value, getCodeRangeNode_2, raiseNode__);
                    }
                }
                // No guard matched; the null entries record that these arguments arrived as
                // execute parameters rather than from child nodes.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null}, arg0Value, arg1Value);
            }

            /**
             * Reads only bits 0 to 4. (s & (s - 1)) clears the lowest set bit, so it is zero
             * exactly when one bit is set: 0b00100 gives 0b00100 & 0b00011 = 0, MONOMORPHIC, while
             * 0b00101 gives 0b00101 & 0b00100 = 0b00100, POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b11111) == 0 /* is-uninitialized struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else if (((state_0 & 0b11111) & ((state_0 & 0b11111) - 1)) == 0 /* is-single-active struct(Object, TruffleString, Node, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PString, Node, CastToTruffleStringNode, CopyToByteArrayNode, SwitchEncodingNode, GetCodeRangeNode, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || struct(Object, PBytes, Node, PythonBufferAccessLibrary, PythonObjectFactory) || fallback(Object, Object, GetCodeRangeNode, PRaiseNode) */) {
                    return NodeCost.MONOMORPHIC;
                } else {
                    return NodeCost.POLYMORPHIC;
                }
            }

            /**
             * Holder node for the cached PBytes library, published as one unit so the library and
             * its entry change together. DenyReplace keeps it from being replaced in the tree, and
             * cost NONE keeps it from counting as a specialization of its own.
             */
            @GeneratedBy(StructModuleBuiltins.ConstructStructNode.class)
            @DenyReplace
            private static final class Struct2Data extends Node implements SpecializationDataNode {

                /**
                 * The library bound to the first PBytes receiver seen; set once, right after the
                 * holder is created and before it is published.
                 */
                @Child PythonBufferAccessLibrary bufferLib_;

                Struct2Data() {
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

            }
        }

        private ConstructStructNodeFactory() {
        }

        @Override
        public Class<ConstructStructNode> getNodeClass() {
            return ConstructStructNode.class;
        }

        /**
         * Two Node entries, one for each argument of the two-argument execute methods.
         */
        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // A single empty signature: the node is created with no constructor arguments,
            // matching createNode below.
            return Arrays.asList(Arrays.asList());
        }

        /**
         * Accepts only an empty argument list; any other shape is rejected with
         * IllegalArgumentException.
         */
        @Override
        public ConstructStructNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        /**
         * Public accessor to the shared factory, also used by getFactories.
         */
        public static NodeFactory<ConstructStructNode> getInstance() {
            return CONSTRUCT_STRUCT_NODE_FACTORY_INSTANCE;
        }

        /**
         * Every call returns a new unspecialized node; this is how the other builtins create their
         * ConstructStructNode child.
         */
        @NeverDefault
        public static ConstructStructNode create() {
            return new ConstructStructNodeGen();
        }

    }

    /**
     * Inline-only form of GetStructNode: there is no standalone node to insert, only Inlined,
     * which reads and writes state and children kept in the host node through the InlineTarget
     * handed to inline. It is not a builtin factory, so it is absent from getFactories.
     */
    @GeneratedBy(StructModuleBuiltins.GetStructNode.class)
    static final class GetStructNodeGen {

        /**
         * Bits of its 3-bit state: 0b1 cached TruffleString format, 0b10 generic, 0b100 cached
         * PBytes format. In every host shown here these three bits sit at bits 1 to 3 of the
         * host's state_0_, so the host's own bit 0 is untouched.
         */
        @GeneratedBy(StructModuleBuiltins.GetStructNode.class)
        @DenyReplace
        private static final class Inlined extends GetStructNode {

            /**
             * Accessor for the host's state bits; every read and write goes through it with the
             * inliningTarget passed in.
             */
            private final InlineSupport.StateField state_0_;
            private final InlineSupport.ReferenceField<CachedStringData> cachedString_cache;
            private final InlineSupport.ReferenceField<CachedBytesData> cachedBytes_cache;
            private final InlineSupport.ReferenceField<ReadAttributeFromObjectNode> generic_readAttributeFromObjectNode_;

            /**
             * Field 0 is the 3-bit state and fields 1 to 3 are the three references, in the order
             * the RequiredFields annotation on inline lists them; a host must supply them in that
             * order.
             */
            private Inlined(InlineSupport.InlineTarget target) {
                assert target.getTargetClass().isAssignableFrom(GetStructNode.class);
                this.state_0_ = target.getState(0, 3);
                this.cachedString_cache = target.getReference(1, CachedStringData.class);
                this.cachedBytes_cache = target.getReference(2, CachedBytesData.class);
                this.generic_readAttributeFromObjectNode_ = target.getReference(3, ReadAttributeFromObjectNode.class);
            }

            /**
             * Fast path checks the string cache, then the bytes cache, then generic. A cached
             * entry is used only if the format equals the stored key and the weakly held PStruct
             * is still alive. Example: an entry made for "<i" serves a later call with an equal
             * but distinct TruffleString "<i", while "<h" misses and respecializes.
             */
            @Override
            PStruct execute(Node inliningTarget, PythonModule struct, Object format, ConstructStructNode constructNode) {
                int state_0 = this.state_0_.get(inliningTarget);
                // A state of zero means nothing is live yet, so every first call goes straight to
                // executeAndSpecialize.
                if (state_0 != 0) {
                    if ((state_0 & 0b1) != 0 /* is-active doCachedString(PythonModule, TruffleString, ConstructStructNode, TruffleString, EqualNode, PStruct) */ && format instanceof TruffleString) {
                        TruffleString formatCast = (TruffleString) format;
                        CachedStringData s0_ = this.cachedString_cache.get(inliningTarget);
                        if (s0_ != null) {
                            // The entry was only created under isSingleContext, and this assertion
                            // checks that the answer has not changed since.
                            assert DSLSupport.assertIdempotence(isSingleContext());
                            if ((eq(formatCast, s0_.cachedFormat_, s0_.eqNode_))) {
                                // The PStruct is held weakly; once it is collected, get returns
                                // null and the call respecializes instead of using a dead entry.
                                PStruct cachedStructGen__ = s0_.weakCachedStructGen__.get();
                                if (cachedStructGen__ != null) {
                                    {
                                        return StructModuleBuiltins.GetStructNode.doCachedString(struct, formatCast, constructNode, s0_.cachedFormat_, s0_.eqNode_, cachedStructGen__);
                                    }
                                }
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0 /* is-active doCachedBytes(PythonModule, PBytes, ConstructStructNode, PythonBufferAccessLibrary, byte[], PStruct) */ && format instanceof PBytes) {
                        PBytes formatCast1 = (PBytes) format;
                        CachedBytesData s1_ = this.cachedBytes_cache.get(inliningTarget);
                        if (s1_ != null) {
                            // The stored library must accept this PBytes before its byte array can
                            // be read.
                            if ((s1_.bufferLib_.accepts((formatCast1)))) {
                                assert DSLSupport.assertIdempotence(isSingleContext());
                                // The key is compared by content with Arrays.equals, so any PBytes
                                // holding the same bytes hits the entry, not just the object first
                                // seen.
                                if ((Arrays.equals(s1_.bufferLib_.getCopiedByteArray(formatCast1), s1_.cachedFormat_))) {
                                    PStruct cachedStructGen__1 = s1_.weakCachedStructGen__.get();
                                    if (cachedStructGen__1 != null) {
                                        {
                                            return StructModuleBuiltins.GetStructNode.doCachedBytes(struct, formatCast1, constructNode, s1_.bufferLib_, s1_.cachedFormat_, cachedStructGen__1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Generic needs no guard beyond its child existing; once live it takes every
                    // format the caches do not.
                    if ((state_0 & 0b10) != 0 /* is-active doGeneric(PythonModule, Object, ConstructStructNode, ReadAttributeFromObjectNode) */) {
                        ReadAttributeFromObjectNode readAttributeFromObjectNode__ = this.generic_readAttributeFromObjectNode_.get(inliningTarget);
                        if (readAttributeFromObjectNode__ != null) {
                            return StructModuleBuiltins.GetStructNode.doGeneric(struct, format, constructNode, readAttributeFromObjectNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(inliningTarget, struct, format, constructNode);
            }

            /**
             * Cached variants are tried only while generic is off; each allows one entry and only
             * in a single context. A second distinct format, a collected struct, or a
             * multi-context engine ends in the generic path, which drops both caches and clears
             * their bits: state 0b101 becomes (0b101 & 0xfffffffa) | 0b10 = 0b010.
             */
            private PStruct executeAndSpecialize(Node inliningTarget, PythonModule struct, Object format, ConstructStructNode constructNode) {
                int state_0 = this.state_0_.get(inliningTarget);
                PStruct cachedStructGen__ = null;
                if ((state_0 & 0b10) == 0 /* is-not-active doGeneric(PythonModule, Object, ConstructStructNode, ReadAttributeFromObjectNode) */) {
                    if (format instanceof TruffleString) {
                        TruffleString formatCast = (TruffleString) format;
                        // The loop repeats only after a lost compareAndSet on the cache reference.
                        while (true) {
                            int count0_ = 0;
                            // Volatile read of the host's reference field, matched by the
                            // compareAndSet below.
                            CachedStringData s0_ = this.cachedString_cache.getVolatile(inliningTarget);
                            CachedStringData s0_original = s0_;
                            if (s0_ != null) {
                                assert DSLSupport.assertIdempotence(isSingleContext());
                                if ((eq(formatCast, s0_.cachedFormat_, s0_.eqNode_))) {
                                    cachedStructGen__ = s0_.weakCachedStructGen__.get();
                                    // A match whose struct has been collected counts as a miss,
                                    // and with the limit of one it leads to the generic path.
                                    if (cachedStructGen__ == null) {
                                        count0_++;
                                        s0_ = null;
                                    }
                                } else {
                                    count0_++;
                                    s0_ = null;
                                }
                            }
                            if (s0_ == null) {
                                // Both the one-entry limit and single-context execution are
                                // required; otherwise no entry is made and the format goes
                                // generic.
                                if (count0_ < (1) && isSingleContext()) {
                                    TruffleString cachedFormat__ = (formatCast);
                                    // The equality node is created before the entry because the
                                    // guard is evaluated once more with the new key before the
                                    // entry is built.
                                    TruffleString.EqualNode eqNode__ = inliningTarget.insert(TruffleString.EqualNode.create());
                                    if ((eq(formatCast, cachedFormat__, eqNode__))) {
                                        // getStructInternal runs once here to produce the PStruct
                                        // to cache; wrapping it in TruffleWeakReference means the
                                        // node does not keep that struct alive.
                                        TruffleWeakReference<PStruct> weakCachedStructGen___ = new TruffleWeakReference<>(getStructInternal(struct, formatCast, constructNode));
                                        cachedStructGen__ = weakCachedStructGen___.get();
                                        // If the struct is already gone at this point no entry is
                                        // made; the loop then breaks and the format goes to the
                                        // generic path.
                                        if (cachedStructGen__ != null) {
                                            s0_ = inliningTarget.insert(new CachedStringData());
                                            s0_.weakCachedStructGen__ = (weakCachedStructGen___);
                                            s0_.cachedFormat_ = (cachedFormat__);
                                            Objects.requireNonNull(s0_.insert(eqNode__), "Specialization 'doCachedString(PythonModule, TruffleString, ConstructStructNode, TruffleString, EqualNode, PStruct)' cache 'eqNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            s0_.eqNode_ = eqNode__;
                                            // Publishes only if the reference still holds the
                                            // value read at the top; otherwise another thread
                                            // published first and the check is redone.
                                            if (!this.cachedString_cache.compareAndSet(inliningTarget, s0_original, s0_)) {
                                                continue;
                                            }
                                            // Bit 0b1 is written only after the entry is
                                            // published.
                                            state_0 = state_0 | 0b1 /* add-active doCachedString(PythonModule, TruffleString, ConstructStructNode, TruffleString, EqualNode, PStruct) */;
                                            this.state_0_.set(inliningTarget, state_0);
                                        }
                                    }
                                }
                            }
                            if (s0_ != null) {
                                // Returns with the struct from the weak reference read above,
                                // which stays strongly held for this call.
                                return StructModuleBuiltins.GetStructNode.doCachedString(struct, formatCast, constructNode, s0_.cachedFormat_, s0_.eqNode_, cachedStructGen__);
                            }
                            break;
                        }
                    }
                }
                PStruct cachedStructGen__1 = null;
                if ((state_0 & 0b10) == 0 /* is-not-active doGeneric(PythonModule, Object, ConstructStructNode, ReadAttributeFromObjectNode) */) {
                    // Bytes formats follow the same scheme, keyed on their byte content instead of
                    // string equality.
                    if (format instanceof PBytes) {
                        PBytes formatCast1 = (PBytes) format;
                        while (true) {
                            int count1_ = 0;
                            CachedBytesData s1_ = this.cachedBytes_cache.getVolatile(inliningTarget);
                            CachedBytesData s1_original = s1_;
                            if (s1_ != null) {
                                // A stored library that rejects this PBytes counts as a miss just
                                // like a different key.
                                if ((s1_.bufferLib_.accepts((formatCast1)))) {
                                    assert DSLSupport.assertIdempotence(isSingleContext());
                                    if ((Arrays.equals(s1_.bufferLib_.getCopiedByteArray(formatCast1), s1_.cachedFormat_))) {
                                        cachedStructGen__1 = s1_.weakCachedStructGen__.get();
                                        // A matching key whose struct has been collected is also
                                        // treated as a miss.
                                        if (cachedStructGen__1 == null) {
                                            count1_++;
                                            s1_ = null;
                                        }
                                    } else {
                                        count1_++;
                                        s1_ = null;
                                    }
                                } else {
                                    count1_++;
                                    s1_ = null;
                                }
                            }
                            if (s1_ == null) {
                                // As for strings, a new entry requires a free slot and a single
                                // context.
                                if (count1_ < (1) && isSingleContext()) {
                                    // The library is created bound to this receiver and inserted
                                    // into the host before being moved into the entry.
                                    PythonBufferAccessLibrary bufferLib__ = inliningTarget.insert(StructModuleBuiltinsFactory.PYTHON_BUFFER_ACCESS_LIBRARY_.create((formatCast1)));
                                    // The content read through the library becomes the cache key
                                    // compared on later calls.
                                    byte[] cachedFormat__1 = ((bufferLib__.getCopiedByteArray(formatCast1)));
                                    if ((Arrays.equals(bufferLib__.getCopiedByteArray(formatCast1), cachedFormat__1))) {
                                        // The struct for these bytes is produced once and held
                                        // weakly, as for string keys.
                                        TruffleWeakReference<PStruct> weakCachedStructGen___1 = new TruffleWeakReference<>(getStructInternal(struct, formatCast1, constructNode));
                                        cachedStructGen__1 = weakCachedStructGen___1.get();
                                        if (cachedStructGen__1 != null) {
                                            s1_ = inliningTarget.insert(new CachedBytesData());
                                            s1_.weakCachedStructGen__ = (weakCachedStructGen___1);
                                            Objects.requireNonNull(s1_.insert(bufferLib__), "Specialization 'doCachedBytes(PythonModule, PBytes, ConstructStructNode, PythonBufferAccessLibrary, byte[], PStruct)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                                            s1_.bufferLib_ = bufferLib__;
                                            s1_.cachedFormat_ = cachedFormat__1;
                                            // Same compare-and-retry publish as for the string
                                            // cache.
                                            if (!this.cachedBytes_cache.compareAndSet(inliningTarget, s1_original, s1_)) {
                                                continue;
                                            }
                                            // Bit 0b100 becomes live only after the entry is
                                            // visible.
                                            state_0 = state_0 | 0b100 /* add-active doCachedBytes(PythonModule, PBytes, ConstructStructNode, PythonBufferAccessLibrary, byte[], PStruct) */;
                                            this.state_0_.set(inliningTarget, state_0);
                                        }
                                    }
                                }
                            }
                            if (s1_ != null) {
                                return StructModuleBuiltins.GetStructNode.doCachedBytes(struct, formatCast1, constructNode, s1_.bufferLib_, s1_.cachedFormat_, cachedStructGen__1);
                            }
                            break;
                        }
                    }
                }
                // Every format that missed the caches ends here, whatever its type; doGeneric
                // receives the module and a ReadAttributeFromObjectNode instead of a cached
                // struct.
                ReadAttributeFromObjectNode readAttributeFromObjectNode__ = inliningTarget.insert(ReadAttributeFromObjectNode.create());
                Objects.requireNonNull(readAttributeFromObjectNode__, "Specialization 'doGeneric(PythonModule, Object, ConstructStructNode, ReadAttributeFromObjectNode)' cache 'readAttributeFromObjectNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                // The fence makes the new child's fields visible before the reference to it is
                // stored in the host.
                VarHandle.storeStoreFence();
                this.generic_readAttributeFromObjectNode_.set(inliningTarget, readAttributeFromObjectNode__);
                // Both cache references are cleared so their entries and keys can be collected;
                // the fast path then never tries them again because their bits are cleared below.
                this.cachedString_cache.set(inliningTarget, null);
                this.cachedBytes_cache.set(inliningTarget, null);
                // 0xfffffffa clears bits 0 and 2, the two cached specializations, in one step
                // before generic is set.
                state_0 = state_0 & 0xfffffffa /* remove-active doCachedBytes(PythonModule, PBytes, ConstructStructNode, PythonBufferAccessLibrary, byte[], PStruct) && doCachedString(PythonModule, TruffleString, ConstructStructNode, TruffleString, EqualNode, PStruct) */;
                state_0 = state_0 | 0b10 /* add-active doGeneric(PythonModule, Object, ConstructStructNode, ReadAttributeFromObjectNode) */;
                this.state_0_.set(inliningTarget, state_0);
                return StructModuleBuiltins.GetStructNode.doGeneric(struct, format, constructNode, readAttributeFromObjectNode__);
            }

            /**
             * Returning false keeps this shared inlined instance out of any node tree; every child
             * it creates is inserted into the inliningTarget instead.
             */
            @Override
            public boolean isAdoptable() {
                return false;
            }

        }

        /**
         * Entry for one cached TruffleString format: the weak struct, the key string and the
         * equality node that compares later formats with the key.
         */
        @GeneratedBy(StructModuleBuiltins.GetStructNode.class)
        @DenyReplace
        private static final class CachedStringData extends Node implements SpecializationDataNode {

            /**
             * Compilation-final so compiled code treats the weak reference itself as a constant;
             * the struct behind it can still be collected.
             */
            @CompilationFinal TruffleWeakReference<PStruct> weakCachedStructGen__;
            @CompilationFinal TruffleString cachedFormat_;
            @Child TruffleString.EqualNode eqNode_;

            CachedStringData() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Entry for one cached PBytes format: the weak struct, the library bound to the first
         * receiver and the key bytes.
         */
        @GeneratedBy(StructModuleBuiltins.GetStructNode.class)
        @DenyReplace
        private static final class CachedBytesData extends Node implements SpecializationDataNode {

            @CompilationFinal TruffleWeakReference<PStruct> weakCachedStructGen__;
            @Child PythonBufferAccessLibrary bufferLib_;
            /**
             * dimensions = 1 lets compiled code treat the key bytes as constants too, not only the
             * array reference.
             */
            @CompilationFinal(dimensions = 1) byte[] cachedFormat_;

            CachedBytesData() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * The annotation states what a host must provide: 3 state bits and three Node reference
         * fields. Each host in this document passes subUpdater(1, 3) of its state_0_ and the
         * fields getStructNode__field1_ to getStructNode__field3_.
         */
        @NeverDefault
        public static GetStructNode inline(@RequiredFields({@RequiredField(bits = 3, value = StateField.class), @RequiredField(type = Node.class, value = ReferenceField.class), @RequiredField(type = Node.class, value = ReferenceField.class), @RequiredField(type = Node.class, value = ReferenceField.class)}) InlineTarget target) {
            return new Inlined(target);
        }

    }

    /**
     * Factory for the pack builtin; unlike most builtins here it takes argument nodes, so
     * createNode expects a ReadArgumentNode array.
     */
    @GeneratedBy(StructModuleBuiltins.PackNode.class)
    static final class PackNodeFactory implements NodeFactory<PackNode> {

        private static final PackNodeFactory PACK_NODE_FACTORY_INSTANCE = new PackNodeFactory();

        /**
         * Bit 0 of state_0_ is the only specialization; bits 1 to 3 belong to the inlined
         * GetStructNode.
         */
        @GeneratedBy(StructModuleBuiltins.PackNode.class)
        static final class PackNodeGen extends PackNode {

            private static final InlineSupport.StateField STATE_0_PackNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            /**
             * Static inlined GetStructNode shared by all PackNodeGen instances; its state and
             * children live in each instance's state_0_ bits 1 to 3 and getStructNode fields.
             */
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_PackNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            /**
             * Argument readers for the module, the format and the values array, evaluated in this
             * order on every call.
             */
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child private ConstructStructNode constructStructNode_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;
            @Child private StructPackNode structPackNode_;

            /**
             * Each slot takes the array element at its index, or null when the array is null or
             * too short, so a short array leaves later slots empty.
             */
            private PackNodeGen(ReadArgumentNode[] arguments) {
                this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
                this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
                this.arguments2_ = arguments != null && 2 < arguments.length ? arguments[2] : null;
            }

            /**
             * All three arguments are evaluated in order before any check, so reading them happens
             * once per call on either path. The specialization needs a PythonModule first and an
             * Object[] third; the format in between may be anything and is resolved by the inlined
             * GetStructNode.
             */
            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = this.state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                if ((state_0 & 0b1) != 0 /* is-active pack(VirtualFrame, PythonModule, Object, Object[], Node, ConstructStructNode, GetStructNode, StructPackNode) */ && arguments0Value_ instanceof PythonModule && arguments2Value_ instanceof Object[]) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    Object[] arguments2Value__ = (Object[]) arguments2Value_;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructPackNode structPackNode__ = this.structPackNode_;
                        if (structPackNode__ != null) {
                            Node inliningTarget__ = this;
                            // Passes both the construct child and the inlined GetStructNode, with
                            // this node as the target whose fields the inlined node uses.
                            return StructModuleBuiltins.PackNode.pack(frameValue, arguments0Value__, arguments1Value_, arguments2Value__, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structPackNode__);
                        }
                    }
                }
                // A miss hands the values already read to executeAndSpecialize, so the argument
                // nodes are not run twice.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_);
            }

            /**
             * Creates a fresh ConstructStructNode and StructPackNode, publishes both behind
             * store-store fences, then sets bit 0; after that the fast path serves every call
             * whose argument types match.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arguments0Value, Object arguments1Value,
                            Object arguments2Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arguments0Value instanceof PythonModule) {
                    PythonModule arguments0Value_ = (PythonModule) arguments0Value;
                    if (arguments2Value instanceof Object[]) {
                        Object[] arguments2Value_ = (Object[]) arguments2Value;
                        inliningTarget__ = this;
                        ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                        Objects.requireNonNull(constructStructNode__, "Specialization 'pack(VirtualFrame, PythonModule, Object, Object[], Node, ConstructStructNode, GetStructNode, StructPackNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.constructStructNode_ = constructStructNode__;
                        StructPackNode structPackNode__ = this.insert((StructBuiltinsFactory.StructPackNodeFactory.create()));
                        Objects.requireNonNull(structPackNode__, "Specialization 'pack(VirtualFrame, PythonModule, Object, Object[], Node, ConstructStructNode, GetStructNode, StructPackNode)' cache 'structPackNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.structPackNode_ = structPackNode__;
                        state_0 = state_0 | 0b1 /* add-active pack(VirtualFrame, PythonModule, Object, Object[], Node, ConstructStructNode, GetStructNode, StructPackNode) */;
                        this.state_0_ = state_0;
                        return StructModuleBuiltins.PackNode.pack(frameValue, arguments0Value_, arguments1Value, arguments2Value_, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structPackNode__);
                    }
                }
                // Thrown when the first argument is not a PythonModule or the third is not an
                // Object[]; the argument nodes are reported with the values.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_}, arguments0Value, arguments1Value, arguments2Value);
            }

            /**
             * With one specialization, any set bit 0 means MONOMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized pack(VirtualFrame, PythonModule, Object, Object[], Node, ConstructStructNode, GetStructNode, StructPackNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private PackNodeFactory() {
        }

        @Override
        public Class<PackNode> getNodeClass() {
            return PackNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            // Three ReadArgumentNode entries, one per argument slot filled by the constructor.
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            // One constructor signature taking the ReadArgumentNode array.
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public PackNode createNode(Object... arguments) {
            // A null array is accepted and leaves every slot empty; any other argument shape is
            // rejected.
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PackNode> getInstance() {
            return PACK_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PackNode create(ReadArgumentNode[] arguments) {
            return new PackNodeGen(arguments);
        }

    }

    /**
     * Factory for the pack-into builtin, built like PackNodeFactory but with five argument slots.
     */
    @GeneratedBy(StructModuleBuiltins.PackIntoNode.class)
    static final class PackIntoNodeFactory implements NodeFactory<PackIntoNode> {

        private static final PackIntoNodeFactory PACK_INTO_NODE_FACTORY_INSTANCE = new PackIntoNodeFactory();

        /**
         * Bit 0 of state_0_ is the only specialization; bits 1 to 3 are the inlined
         * GetStructNode's.
         */
        @GeneratedBy(StructModuleBuiltins.PackIntoNode.class)
        static final class PackIntoNodeGen extends PackIntoNode {

            private static final InlineSupport.StateField STATE_0_PackIntoNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_PackIntoNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            @Child private ReadArgumentNode arguments0_;
            @Child private ReadArgumentNode arguments1_;
            @Child private ReadArgumentNode arguments2_;
            @Child private ReadArgumentNode arguments3_;
            @Child private ReadArgumentNode arguments4_;
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child private ConstructStructNode constructStructNode_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;
            @Child private StructPackIntoNode structPackNode_;

            /**
             * The argument array goes through createCasts before the slots are filled; a null
             * array skips that step and leaves all five slots null.
             */
            private PackIntoNodeGen(ReadArgumentNode[] arguments) {
                ReadArgumentNode[] arguments_ = arguments != null ? this.createCasts(arguments) : null;
                this.arguments0_ = arguments_ != null && 0 < arguments_.length ? arguments_[0] : null;
                this.arguments1_ = arguments_ != null && 1 < arguments_.length ? arguments_[1] : null;
                this.arguments2_ = arguments_ != null && 2 < arguments_.length ? arguments_[2] : null;
                this.arguments3_ = arguments_ != null && 3 < arguments_.length ? arguments_[3] : null;
                this.arguments4_ = arguments_ != null && 4 < arguments_.length ? arguments_[4] : null;
            }

            /**
             * Five arguments are read in order; the fast path needs a PythonModule first, a boxed
             * Integer fourth, unboxed to int, and an Object[] fifth, while the second and third
             * pass through untyped.
             */
            @Override
            public Object execute(VirtualFrame frameValue) {
                int state_0 = this.state_0_;
                Object arguments0Value_ = this.arguments0_.execute(frameValue);
                Object arguments1Value_ = this.arguments1_.execute(frameValue);
                Object arguments2Value_ = this.arguments2_.execute(frameValue);
                Object arguments3Value_ = this.arguments3_.execute(frameValue);
                Object arguments4Value_ = this.arguments4_.execute(frameValue);
                if ((state_0 & 0b1) != 0 /* is-active packInto(VirtualFrame, PythonModule, Object, Object, int, Object[], Node, ConstructStructNode, GetStructNode, StructPackIntoNode) */ && arguments0Value_ instanceof PythonModule && arguments3Value_ instanceof Integer) {
                    PythonModule arguments0Value__ = (PythonModule) arguments0Value_;
                    int arguments3Value__ = (int) ((Integer) arguments3Value_);
                    // The Object[] test is nested after the int unboxing, so both must hold before
                    // the cached children are read.
                    if (arguments4Value_ instanceof Object[]) {
                        Object[] arguments4Value__ = (Object[]) arguments4Value_;
                        ConstructStructNode constructStructNode__ = this.constructStructNode_;
                        if (constructStructNode__ != null) {
                            StructPackIntoNode structPackNode__ = this.structPackNode_;
                            if (structPackNode__ != null) {
                                Node inliningTarget__ = this;
                                return StructModuleBuiltins.PackIntoNode.packInto(frameValue, arguments0Value__, arguments1Value_, arguments2Value_, arguments3Value__, arguments4Value__, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structPackNode__);
                            }
                        }
                    }
                }
                // Values already read go to the slow path, so the argument nodes are not run
                // again.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arguments0Value_, arguments1Value_, arguments2Value_, arguments3Value_, arguments4Value_);
            }

            /**
             * Same types checked as in the fast path; on a match both children are created and
             * published before bit 0 is set.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arguments0Value, Object arguments1Value,
                            Object arguments2Value, Object arguments3Value, Object arguments4Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arguments0Value instanceof PythonModule) {
                    PythonModule arguments0Value_ = (PythonModule) arguments0Value;
                    if (arguments3Value instanceof Integer) {
                        int arguments3Value_ = (int) ((Integer) arguments3Value);
                        if (arguments4Value instanceof Object[]) {
                            Object[] arguments4Value_ = (Object[]) arguments4Value;
                            inliningTarget__ = this;
                            ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                            Objects.requireNonNull(constructStructNode__, "Specialization 'packInto(VirtualFrame, PythonModule, Object, Object, int, Object[], Node, ConstructStructNode, GetStructNode, StructPackIntoNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            VarHandle.storeStoreFence();
                            this.constructStructNode_ = constructStructNode__;
                            // The pack-into child comes from StructPackIntoNode.create rather than
                            // a factory in StructBuiltinsFactory.
                            StructPackIntoNode structPackNode__ = this.insert((StructPackIntoNode.create()));
                            Objects.requireNonNull(structPackNode__, "Specialization 'packInto(VirtualFrame, PythonModule, Object, Object, int, Object[], Node, ConstructStructNode, GetStructNode, StructPackIntoNode)' cache 'structPackNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            VarHandle.storeStoreFence();
                            this.structPackNode_ = structPackNode__;
                            state_0 = state_0 | 0b1 /* add-active packInto(VirtualFrame, PythonModule, Object, Object, int, Object[], Node, ConstructStructNode, GetStructNode, StructPackIntoNode) */;
                            this.state_0_ = state_0;
                            return StructModuleBuiltins.PackIntoNode.packInto(frameValue, arguments0Value_, arguments1Value, arguments2Value, arguments3Value_, arguments4Value_, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structPackNode__);
                        }
                    }
                }
                // All five argument nodes are reported, since these values came from them.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_, this.arguments2_, this.arguments3_, this.arguments4_}, arguments0Value, arguments1Value, arguments2Value, arguments3Value, arguments4Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized packInto(VirtualFrame, PythonModule, Object, Object, int, Object[], Node, ConstructStructNode, GetStructNode, StructPackIntoNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private PackIntoNodeFactory() {
        }

        @Override
        public Class<PackIntoNode> getNodeClass() {
            return PackIntoNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class, ReadArgumentNode.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList(ReadArgumentNode[].class));
        }

        @Override
        public PackIntoNode createNode(Object... arguments) {
            if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof ReadArgumentNode[])) {
                return create((ReadArgumentNode[]) arguments[0]);
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<PackIntoNode> getInstance() {
            return PACK_INTO_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static PackIntoNode create(ReadArgumentNode[] arguments) {
            return new PackIntoNodeGen(arguments);
        }

    }

    /**
     * Factory for the unpack builtin; its node takes arguments as execute parameters, so it has no
     * constructor arguments.
     */
    @GeneratedBy(StructModuleBuiltins.UnpackNode.class)
    static final class UnpackNodeFactory implements NodeFactory<UnpackNode> {

        private static final UnpackNodeFactory UNPACK_NODE_FACTORY_INSTANCE = new UnpackNodeFactory();

        /**
         * Bit 0 of state_0_ is the only specialization; bits 1 to 3 are the inlined
         * GetStructNode's.
         */
        @GeneratedBy(StructModuleBuiltins.UnpackNode.class)
        static final class UnpackNodeGen extends UnpackNode {

            private static final InlineSupport.StateField STATE_0_UnpackNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_UnpackNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;
            @Child private ConstructStructNode constructStructNode_;
            @Child private StructUnpackNode structUnpackNode_;

            private UnpackNodeGen() {
            }

            /**
             * execute1 and executeWithoutClinic share the same dispatch: a PythonModule first
             * argument is all the single specialization needs, and the format and the data
             * argument pass through untyped.
             */
            protected Object execute1(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructUnpackNode structUnpackNode__ = this.structUnpackNode_;
                        if (structUnpackNode__ != null) {
                            Node inliningTarget__ = this;
                            // Argument order here puts the inlined GetStructNode before the
                            // construct child, unlike pack and pack-into.
                            return StructModuleBuiltins.UnpackNode.unpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, INLINED_GET_STRUCT_NODE_, constructStructNode__, structUnpackNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            @Override
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructUnpackNode structUnpackNode__ = this.structUnpackNode_;
                        if (structUnpackNode__ != null) {
                            Node inliningTarget__ = this;
                            return StructModuleBuiltins.UnpackNode.unpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, INLINED_GET_STRUCT_NODE_, constructStructNode__, structUnpackNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * On a PythonModule, creates and publishes the construct and unpack children, then
             * sets bit 0 and calls unpack.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value,
                            Object arg2Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    inliningTarget__ = this;
                    ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                    Objects.requireNonNull(constructStructNode__, "Specialization 'unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.constructStructNode_ = constructStructNode__;
                    StructUnpackNode structUnpackNode__ = this.insert((StructBuiltinsFactory.StructUnpackNodeFactory.create()));
                    Objects.requireNonNull(structUnpackNode__, "Specialization 'unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode)' cache 'structUnpackNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.structUnpackNode_ = structUnpackNode__;
                    state_0 = state_0 | 0b1 /* add-active unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode) */;
                    this.state_0_ = state_0;
                    return StructModuleBuiltins.UnpackNode.unpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, INLINED_GET_STRUCT_NODE_, constructStructNode__, structUnpackNode__);
                }
                // The null array entries record that the arguments came as parameters, not from
                // child nodes.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, arg0Value, arg1Value, arg2Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized unpack(VirtualFrame, PythonModule, Object, Object, Node, GetStructNode, ConstructStructNode, StructUnpackNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private UnpackNodeFactory() {
        }

        @Override
        public Class<UnpackNode> getNodeClass() {
            return UnpackNode.class;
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
        public UnpackNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<UnpackNode> getInstance() {
            return UNPACK_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static UnpackNode create() {
            return new UnpackNodeGen();
        }

    }

    /**
     * Factory for the iter-unpack builtin, built like the unpack factory.
     */
    @GeneratedBy(StructModuleBuiltins.IterUnpackNode.class)
    static final class IterUnpackNodeFactory implements NodeFactory<IterUnpackNode> {

        private static final IterUnpackNodeFactory ITER_UNPACK_NODE_FACTORY_INSTANCE = new IterUnpackNodeFactory();

        /**
         * Bit 0 is the iter-unpack specialization; bits 1 to 3 belong to the inlined
         * GetStructNode.
         */
        @GeneratedBy(StructModuleBuiltins.IterUnpackNode.class)
        static final class IterUnpackNodeGen extends IterUnpackNode {

            private static final InlineSupport.StateField STATE_0_IterUnpackNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_IterUnpackNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child private ConstructStructNode constructStructNode_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;
            @Child private StructIterUnpackNode iterUnpackNode_;

            private IterUnpackNodeGen() {
            }

            /**
             * Needs only a PythonModule first argument; the other two are passed to iterUnpack
             * untyped.
             */
            protected Object execute1(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructIterUnpackNode iterUnpackNode__ = this.iterUnpackNode_;
                        if (iterUnpackNode__ != null) {
                            Node inliningTarget__ = this;
                            return StructModuleBuiltins.IterUnpackNode.iterUnpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, iterUnpackNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            @Override
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructIterUnpackNode iterUnpackNode__ = this.iterUnpackNode_;
                        if (iterUnpackNode__ != null) {
                            Node inliningTarget__ = this;
                            return StructModuleBuiltins.IterUnpackNode.iterUnpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, iterUnpackNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value);
            }

            /**
             * Creates the construct child and a StructIterUnpackNode, publishes both, then marks
             * bit 0.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value,
                            Object arg2Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    inliningTarget__ = this;
                    ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                    Objects.requireNonNull(constructStructNode__, "Specialization 'iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.constructStructNode_ = constructStructNode__;
                    StructIterUnpackNode iterUnpackNode__ = this.insert((StructBuiltinsFactory.StructIterUnpackNodeFactory.create()));
                    Objects.requireNonNull(iterUnpackNode__, "Specialization 'iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode)' cache 'iterUnpackNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.iterUnpackNode_ = iterUnpackNode__;
                    state_0 = state_0 | 0b1 /* add-active iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode) */;
                    this.state_0_ = state_0;
                    return StructModuleBuiltins.IterUnpackNode.iterUnpack(frameValue, arg0Value_, arg1Value, arg2Value, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, iterUnpackNode__);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null}, arg0Value, arg1Value, arg2Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized iterUnpack(VirtualFrame, PythonModule, Object, Object, Node, ConstructStructNode, GetStructNode, StructIterUnpackNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private IterUnpackNodeFactory() {
        }

        @Override
        public Class<IterUnpackNode> getNodeClass() {
            return IterUnpackNode.class;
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
        public IterUnpackNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<IterUnpackNode> getInstance() {
            return ITER_UNPACK_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static IterUnpackNode create() {
            return new IterUnpackNodeGen();
        }

    }

    /**
     * Factory for the unpack-from builtin; the node takes four execute parameters.
     */
    @GeneratedBy(StructModuleBuiltins.UnpackFromNode.class)
    static final class UnpackFromNodeFactory implements NodeFactory<UnpackFromNode> {

        private static final UnpackFromNodeFactory UNPACK_FROM_NODE_FACTORY_INSTANCE = new UnpackFromNodeFactory();

        /**
         * Bit 0 is the unpack-from specialization; bits 1 to 3 belong to the inlined
         * GetStructNode.
         */
        @GeneratedBy(StructModuleBuiltins.UnpackFromNode.class)
        static final class UnpackFromNodeGen extends UnpackFromNode {

            private static final InlineSupport.StateField STATE_0_UnpackFromNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_UnpackFromNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child private ConstructStructNode constructStructNode_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;
            @Child private StructUnpackFromNode structUnpackNode_;

            private UnpackFromNodeGen() {
            }

            @Override
            protected Object executeWithoutClinic(VirtualFrame frameValue, Object arg0Value, Object arg1Value, Object arg2Value, Object arg3Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active unpackFrom(VirtualFrame, PythonModule, Object, Object, int, Node, ConstructStructNode, GetStructNode, StructUnpackFromNode) */ && arg0Value instanceof PythonModule && arg3Value instanceof Integer) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    int arg3Value_ = (int) ((Integer) arg3Value);
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        StructUnpackFromNode structUnpackNode__ = this.structUnpackNode_;
                        if (structUnpackNode__ != null) {
                            Node inliningTarget__ = this;
                            return StructModuleBuiltins.UnpackFromNode.unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value, arg3Value_, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structUnpackNode__);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(frameValue, arg0Value, arg1Value, arg2Value, arg3Value);
            }

            /**
             * Same type checks as the fast path; children are published before bit 0 is set.
             */
            private Object executeAndSpecialize(VirtualFrame frameValue, Object arg0Value, Object arg1Value,
                            Object arg2Value, Object arg3Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    if (arg3Value instanceof Integer) {
                        int arg3Value_ = (int) ((Integer) arg3Value);
                        inliningTarget__ = this;
                        ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                        Objects.requireNonNull(constructStructNode__, "Specialization 'unpackFrom(VirtualFrame, PythonModule, Object, Object, int, Node, ConstructStructNode, GetStructNode, StructUnpackFromNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.constructStructNode_ = constructStructNode__;
                        StructUnpackFromNode structUnpackNode__ = this.insert((StructBuiltinsFactory.StructUnpackFromNodeFactory.create()));
                        Objects.requireNonNull(structUnpackNode__, "Specialization 'unpackFrom(VirtualFrame, PythonModule, Object, Object, int, Node, ConstructStructNode, GetStructNode, StructUnpackFromNode)' cache 'structUnpackNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                        VarHandle.storeStoreFence();
                        this.structUnpackNode_ = structUnpackNode__;
                        state_0 = state_0 | 0b1 /* add-active unpackFrom(VirtualFrame, PythonModule, Object, Object, int, Node, ConstructStructNode, GetStructNode, StructUnpackFromNode) */;
                        this.state_0_ = state_0;
                        return StructModuleBuiltins.UnpackFromNode.unpackFrom(frameValue, arg0Value_, arg1Value, arg2Value, arg3Value_, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_, structUnpackNode__);
                    }
                }
                // Reached when the module or the int argument has the wrong type.
                throw new UnsupportedSpecializationException(this, new Node[] {null, null, null, null}, arg0Value, arg1Value, arg2Value, arg3Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized unpackFrom(VirtualFrame, PythonModule, Object, Object, int, Node, ConstructStructNode, GetStructNode, StructUnpackFromNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private UnpackFromNodeFactory() {
        }

        @Override
        public Class<UnpackFromNode> getNodeClass() {
            return UnpackFromNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class, Node.class, Node.class, Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public UnpackFromNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<UnpackFromNode> getInstance() {
            return UNPACK_FROM_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static UnpackFromNode create() {
            return new UnpackFromNodeGen();
        }

    }

    /**
     * Factory for the calc-size builtin.
     */
    @GeneratedBy(StructModuleBuiltins.CalcSizeNode.class)
    static final class CalcSizeNodeFactory implements NodeFactory<CalcSizeNode> {

        private static final CalcSizeNodeFactory CALC_SIZE_NODE_FACTORY_INSTANCE = new CalcSizeNodeFactory();

        /**
         * Needs only the construct child and the inlined GetStructNode; bit 0 is its
         * specialization and bits 1 to 3 belong to the inlined node.
         */
        @GeneratedBy(StructModuleBuiltins.CalcSizeNode.class)
        static final class CalcSizeNodeGen extends CalcSizeNode {

            private static final InlineSupport.StateField STATE_0_CalcSizeNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
            private static final GetStructNode INLINED_GET_STRUCT_NODE_ = GetStructNodeGen.inline(InlineSupport.InlineTarget.create(GetStructNode.class, STATE_0_CalcSizeNode_UPDATER.subUpdater(1, 3), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field1_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field2_", Node.class), InlineSupport.ReferenceField.create(MethodHandles.lookup(), "getStructNode__field3_", Node.class)));
            @CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
            @Child private ConstructStructNode constructStructNode_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field1_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field2_;
            @Child @InlineSupport.UnsafeAccessedField private Node getStructNode__field3_;

            private CalcSizeNodeGen() {
            }

            /**
             * Any PythonModule first argument takes the fast path; the format is resolved inside
             * calcSize.
             */
            @Override
            public Object execute(VirtualFrame frameValue, Object arg0Value, Object arg1Value) {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) != 0 /* is-active calcSize(PythonModule, Object, Node, ConstructStructNode, GetStructNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ConstructStructNode constructStructNode__ = this.constructStructNode_;
                    if (constructStructNode__ != null) {
                        Node inliningTarget__ = this;
                        return StructModuleBuiltins.CalcSizeNode.calcSize(arg0Value_, arg1Value, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value, arg1Value);
            }

            /**
             * Creates and publishes the construct child, sets bit 0, then calls calcSize.
             */
            private Object executeAndSpecialize(Object arg0Value, Object arg1Value) {
                int state_0 = this.state_0_;
                Node inliningTarget__ = null;
                if (arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    inliningTarget__ = this;
                    ConstructStructNode constructStructNode__ = this.insert((ConstructStructNodeFactory.create()));
                    Objects.requireNonNull(constructStructNode__, "Specialization 'calcSize(PythonModule, Object, Node, ConstructStructNode, GetStructNode)' cache 'constructStructNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.constructStructNode_ = constructStructNode__;
                    state_0 = state_0 | 0b1 /* add-active calcSize(PythonModule, Object, Node, ConstructStructNode, GetStructNode) */;
                    this.state_0_ = state_0;
                    return StructModuleBuiltins.CalcSizeNode.calcSize(arg0Value_, arg1Value, inliningTarget__, constructStructNode__, INLINED_GET_STRUCT_NODE_);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null, null}, arg0Value, arg1Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if ((state_0 & 0b1) == 0 /* is-uninitialized calcSize(PythonModule, Object, Node, ConstructStructNode, GetStructNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private CalcSizeNodeFactory() {
        }

        @Override
        public Class<CalcSizeNode> getNodeClass() {
            return CalcSizeNode.class;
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
        public CalcSizeNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<CalcSizeNode> getInstance() {
            return CALC_SIZE_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static CalcSizeNode create() {
            return new CalcSizeNodeGen();
        }

    }

    /**
     * Factory for the clear-cache builtin.
     */
    @GeneratedBy(StructModuleBuiltins.ClearCacheNode.class)
    static final class ClearCacheNodeFactory implements NodeFactory<ClearCacheNode> {

        private static final ClearCacheNodeFactory CLEAR_CACHE_NODE_FACTORY_INSTANCE = new ClearCacheNodeFactory();

        /**
         * Inlines nothing, so state_0_ is a plain field and any nonzero value means its single
         * specialization is live.
         */
        @GeneratedBy(StructModuleBuiltins.ClearCacheNode.class)
        static final class ClearCacheNodeGen extends ClearCacheNode {

            @CompilationFinal private int state_0_;
            /**
             * Attribute reader handed to clearCache; created on the first call with a
             * PythonModule.
             */
            @Child private ReadAttributeFromObjectNode readNode_;

            private ClearCacheNodeGen() {
            }

            /**
             * The fast path needs a PythonModule and the reader child; clearCache is called on
             * this node.
             */
            @Override
            public Object execute(VirtualFrame frameValue, Object arg0Value) {
                int state_0 = this.state_0_;
                if (state_0 != 0 /* is-active clearCache(PythonModule, ReadAttributeFromObjectNode) */ && arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ReadAttributeFromObjectNode readNode__ = this.readNode_;
                    if (readNode__ != null) {
                        return clearCache(arg0Value_, readNode__);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return executeAndSpecialize(arg0Value);
            }

            /**
             * Creates the reader, publishes it behind a fence, sets the bit and calls clearCache;
             * a non-module argument throws.
             */
            private Object executeAndSpecialize(Object arg0Value) {
                int state_0 = this.state_0_;
                if (arg0Value instanceof PythonModule) {
                    PythonModule arg0Value_ = (PythonModule) arg0Value;
                    ReadAttributeFromObjectNode readNode__ = this.insert((ReadAttributeFromObjectNode.create()));
                    Objects.requireNonNull(readNode__, "Specialization 'clearCache(PythonModule, ReadAttributeFromObjectNode)' cache 'readNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                    VarHandle.storeStoreFence();
                    this.readNode_ = readNode__;
                    state_0 = state_0 | 0b1 /* add-active clearCache(PythonModule, ReadAttributeFromObjectNode) */;
                    this.state_0_ = state_0;
                    return clearCache(arg0Value_, readNode__);
                }
                throw new UnsupportedSpecializationException(this, new Node[] {null}, arg0Value);
            }

            @Override
            public NodeCost getCost() {
                int state_0 = this.state_0_;
                if (state_0 == 0 /* is-uninitialized clearCache(PythonModule, ReadAttributeFromObjectNode) */) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    return NodeCost.MONOMORPHIC;
                }
            }

        }

        private ClearCacheNodeFactory() {
        }

        @Override
        public Class<ClearCacheNode> getNodeClass() {
            return ClearCacheNode.class;
        }

        @Override
        public List<Class<? extends Node>> getExecutionSignature() {
            return Arrays.asList(Node.class);
        }

        @Override
        public List<List<Class<?>>> getNodeSignatures() {
            return Arrays.asList(Arrays.asList());
        }

        @Override
        public ClearCacheNode createNode(Object... arguments) {
            if (arguments.length == 0) {
                return create();
            }
            throw new IllegalArgumentException("Invalid create signature.");
        }

        static NodeFactory<ClearCacheNode> getInstance() {
            return CLEAR_CACHE_NODE_FACTORY_INSTANCE;
        }

        @NeverDefault
        public static ClearCacheNode create() {
            return new ClearCacheNodeGen();
        }

    }

    /**
     * Resolved once and used for both cached libraries bound to one receiver (create) and uncached
     * lookup (getUncached) by ConstructStructNodeGen and GetStructNode.
     */
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);

    /**
     * Returns the eight builtin factories with ConstructStructNode first; GetStructNodeGen is not
     * included because it exists only inlined into the other nodes.
     */
    public static List<NodeFactory<? extends PythonBuiltinBaseNode>> getFactories() {
        return Arrays.asList(ConstructStructNodeFactory.getInstance(), PackNodeFactory.getInstance(), PackIntoNodeFactory.getInstance(), UnpackNodeFactory.getInstance(), IterUnpackNodeFactory.getInstance(), UnpackFromNodeFactory.getInstance(), CalcSizeNodeFactory.getInstance(), ClearCacheNodeFactory.getInstance());
    }

}
