/*
 * Specialized Truffle nodes for struct-style packing: one turns a Python object into a Java long,
 * one writes a single value into a byte array at an offset according to a format code and
 * alignment, and one reads a single value back out. Each node keeps int bit sets recording which
 * of its cases are active, plus per-case caches. execute tests those bits and guards on the fast
 * path. When nothing matches, it invalidates compiled code and calls executeAndSpecialize, which
 * picks a case, records it in state and runs it. The pack node's object cases use the
 * long-conversion node, created on demand and shared.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.bytes.PBytesLike;
import com.oracle.graal.python.builtins.objects.floats.PFloat;
import com.oracle.graal.python.builtins.objects.ints.PInt;
import com.oracle.graal.python.lib.CanBeDoubleNode;
import com.oracle.graal.python.lib.CanBeDoubleNodeGen;
import com.oracle.graal.python.lib.PyFloatAsDoubleNode;
import com.oracle.graal.python.lib.PyFloatAsDoubleNodeGen;
import com.oracle.graal.python.lib.PyIndexCheckNode;
import com.oracle.graal.python.lib.PyIndexCheckNodeGen;
import com.oracle.graal.python.lib.PyLongAsLongNode;
import com.oracle.graal.python.lib.PyLongAsLongNodeGen;
import com.oracle.graal.python.lib.PyLongCheckNode;
import com.oracle.graal.python.lib.PyLongCheckNodeGen;
import com.oracle.graal.python.lib.PyNumberIndexNode;
import com.oracle.graal.python.lib.PyNumberIndexNodeGen;
import com.oracle.graal.python.lib.PyObjectIsTrueNode;
import com.oracle.graal.python.lib.PyObjectIsTrueNodeGen;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.PRaiseNodeGen;
import com.oracle.graal.python.nodes.object.BuiltinClassProfiles;
import com.oracle.graal.python.nodes.object.BuiltinClassProfilesFactory;
import com.oracle.graal.python.nodes.util.CastToJavaBigIntegerNode;
import com.oracle.graal.python.nodes.util.CastToJavaBigIntegerNodeGen;
import com.oracle.graal.python.runtime.PythonOptions;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.runtime.object.PythonObjectFactoryNodeGen;
import com.oracle.graal.python.util.NumericSupport;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.DSLSupport;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.oracle.truffle.api.profiles.PrimitiveValueProfile;
import com.oracle.truffle.api.profiles.ValueProfile;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder for three final node classes. Each has a private constructor and a static create(), so
 * create() is the only way callers obtain instances.
 */
@GeneratedBy(StructNodes.class)
public final class StructNodesFactory {

    /**
     * Resolved once for the whole holder. The pack node uses it in three ways: create(value) for a
     * library cached for one receiver, createDispatched(2) for a library that dispatches among up
     * to two receiver kinds, and getUncached(value) on the uncached bytes path.
     */
    private static final LibraryFactory<PythonBufferAccessLibrary> PYTHON_BUFFER_ACCESS_LIBRARY_ = LibraryFactory.resolve(PythonBufferAccessLibrary.class);

    /**
     * Has a single way to run, so execute forwards straight to StructNodes.GetLongNode.get with
     * the six inlined helpers and this node as their owner. No state bit selects between cases,
     * which is why getCost always reports MONOMORPHIC.
     */
    @GeneratedBy(StructNodes.GetLongNode.class)
    public static final class GetLongNodeGen extends StructNodes.GetLongNode {

        /**
         * Both ints are bit sets split among the inlined helpers by subUpdater(offset, length),
         * and the ranges must not overlap. state_0_ holds the error profile in bits 0–21, the
         * index check in 22–28 and the raise node in bit 29, so 30 of its 32 bits are used.
         * state_1_ holds the long check in 0–4, the index conversion in 5–10 and the long
         * conversion in 11–17.
         */
        private static final InlineSupport.StateField STATE_0_GetLongNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlineSupport.StateField STATE_1_GetLongNode_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        /**
         * Inlined helpers are static singletons that keep no fields of their own. They read and
         * write their state through the updater ranges and the reference fields named here, always
         * on the node passed as owner. The field names are resolved by string lookup at class
         * initialization, so renaming a field below without changing the string here breaks that
         * lookup.
         */
        private static final BuiltinClassProfiles.IsBuiltinObjectProfile INLINED_ERROR_PROFILE_ = BuiltinClassProfilesFactory.IsBuiltinObjectProfileNodeGen.inline(InlineSupport.InlineTarget.create(BuiltinClassProfiles.IsBuiltinObjectProfile.class,
                                GetLongNodeGen.STATE_0_GetLongNode_UPDATER.subUpdater(0, 22),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "errorProfile__field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "errorProfile__field2_", Node.class)));
        private static final PyIndexCheckNode INLINED_INDEX_CHECK_NODE_ = PyIndexCheckNodeGen.inline(InlineSupport.InlineTarget.create(PyIndexCheckNode.class,
                                GetLongNodeGen.STATE_0_GetLongNode_UPDATER.subUpdater(22, 7),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexCheckNode__field1_", Node.class)));
        private static final PyLongCheckNode INLINED_PY_LONG_CHECK_NODE_ = PyLongCheckNodeGen.inline(InlineSupport.InlineTarget.create(PyLongCheckNode.class,
                                GetLongNodeGen.STATE_1_GetLongNode_UPDATER.subUpdater(0, 5),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "pyLongCheckNode__field1_", Node.class)));
        /**
         * The index conversion is the largest helper here: six state bits and five child slots.
         */
        private static final PyNumberIndexNode INLINED_INDEX_NODE_ = PyNumberIndexNodeGen.inline(InlineSupport.InlineTarget.create(PyNumberIndexNode.class,
                                GetLongNodeGen.STATE_1_GetLongNode_UPDATER.subUpdater(5, 6),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexNode__field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexNode__field2_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexNode__field3_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexNode__field4_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "indexNode__field5_", Node.class)));
        private static final PyLongAsLongNode INLINED_PY_LONG_AS_LONG_NODE_ = PyLongAsLongNodeGen.inline(InlineSupport.InlineTarget.create(PyLongAsLongNode.class,
                                GetLongNodeGen.STATE_1_GetLongNode_UPDATER.subUpdater(11, 7),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "pyLongAsLongNode__field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "pyLongAsLongNode__field2_", Node.class)));
        /**
         * The lazy raise node takes a single state bit, bit 29, and one child slot.
         */
        private static final PRaiseNode.Lazy INLINED_RAISE_NODE_ = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                                GetLongNodeGen.STATE_0_GetLongNode_UPDATER.subUpdater(29, 1),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode__field1_", Node.class)));

        /**
         * CompilationFinal lets compiled code fold the current bit pattern as a constant. That
         * only holds if every state change is followed by invalidation of compiled code.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        /**
         * Child slots owned by the inlined helpers. They are typed as Node so each helper can
         * store whatever node it needs, and they are reached only through the reference fields
         * above.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Node errorProfile__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node errorProfile__field2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexCheckNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node pyLongCheckNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexNode__field2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexNode__field3_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexNode__field4_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node indexNode__field5_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node pyLongAsLongNode__field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node pyLongAsLongNode__field2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node raiseNode__field1_;

        private GetLongNodeGen() {
        }

        /**
         * The helpers keep no state of their own, so passing this is what binds all their profiles
         * and child nodes to this instance.
         */
        @Override
        public long execute(VirtualFrame frameValue, Object valueValue, boolean signedValue) {
            return StructNodes.GetLongNode.get(frameValue, valueValue, signedValue, this, INLINED_ERROR_PROFILE_, INLINED_INDEX_CHECK_NODE_, INLINED_PY_LONG_CHECK_NODE_, INLINED_INDEX_NODE_, INLINED_PY_LONG_AS_LONG_NODE_, INLINED_RAISE_NODE_);
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MONOMORPHIC;
        }

        /**
         * NeverDefault records that create() never returns null, so a caller may cache the result
         * in a field where null marks "not yet created".
         */
        @NeverDefault
        public static StructNodes.GetLongNode create() {
            return new GetLongNodeGen();
        }
    }

    /**
     * Dispatches on the Java type of the value together with the kind of format. Long, Integer and
     * PInt go to integer packing, Double and PFloat to float packing, Boolean to boolean packing,
     * PBytesLike to bytes packing, and any other combination to an object case. Bits 0–9 of
     * state_0_ mark the ten cases in that order: bit 6 is the cached bytes case, bit 7 the
     * uncached bytes case, bit 8 the cached object case and bit 9 the uncached object case.
     */
    @GeneratedBy(StructNodes.PackValueNode.class)
    public static final class PackValueNodeGen extends StructNodes.PackValueNode {

        /**
         * Above the case bits, state_0_ holds the signed profile in bits 10–11, the raise node in
         * 12, the big-integer cast in 13–22 and the can-be-double check in 23–29. state_1_ holds
         * the as-double conversion in 0–6 and the truth test in 7–21. state_2_ holds the error
         * profile in 0–21.
         */
        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        private static final InlineSupport.StateField STATE_1_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_1_");
        private static final InlineSupport.StateField STATE_2_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_2_");
        /**
         * These updaters give each cache head volatile reads and compare-and-set. Two threads
         * specializing at once therefore cannot both install a new head: the one whose
         * compareAndSet fails rereads the head and searches again.
         */
        static final InlineSupport.ReferenceField<PackLongData> PACK_LONG_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packLong_cache", PackLongData.class);
        static final InlineSupport.ReferenceField<PackIntData> PACK_INT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packInt_cache", PackIntData.class);
        static final InlineSupport.ReferenceField<PackPIntData> PACK_P_INT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packPInt_cache", PackPIntData.class);
        static final InlineSupport.ReferenceField<PackFloatData> PACK_FLOAT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packFloat_cache", PackFloatData.class);
        static final InlineSupport.ReferenceField<PackPFloatData> PACK_P_FLOAT_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packPFloat_cache", PackPFloatData.class);
        static final InlineSupport.ReferenceField<PackBytes0Data> PACK_BYTES0_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "packBytes0_cache", PackBytes0Data.class);
        static final InlineSupport.ReferenceField<PackObjectCachedData> PACK_OBJECT_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(),
                        "packObjectCached_cache", PackObjectCachedData.class);
        /**
         * The signed profile and the raise node are single instances handed to every case that
         * takes them. A branch recorded while packing a Long therefore also shapes the Integer and
         * object cases.
         */
        private static final InlinedConditionProfile INLINED_PROFILE_SIGNED = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class, PackValueNodeGen.STATE_0_UPDATER.subUpdater(10, 2)));
        private static final PRaiseNode.Lazy INLINED_RAISE_NODE = PRaiseNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PRaiseNode.Lazy.class,
                                PackValueNodeGen.STATE_0_UPDATER.subUpdater(12, 1),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "raiseNode_field1_", Node.class)));
        /**
         * The big-integer cast is used by packPInt and by both object cases.
         */
        private static final CastToJavaBigIntegerNode INLINED_TO_JAVA_BIG_INTEGER_NODE = CastToJavaBigIntegerNodeGen.inline(InlineSupport.InlineTarget.create(CastToJavaBigIntegerNode.class,
                                PackValueNodeGen.STATE_0_UPDATER.subUpdater(13, 10),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "toJavaBigIntegerNode_field1_", Node.class)));
        /**
         * The can-be-double check, as-double conversion, truth test and error profile are passed
         * only to the two object cases, which must classify arbitrary values themselves.
         */
        private static final CanBeDoubleNode INLINED_CAN_BE_DOUBLE_NODE = CanBeDoubleNodeGen.inline(InlineSupport.InlineTarget.create(CanBeDoubleNode.class,
                                PackValueNodeGen.STATE_0_UPDATER.subUpdater(23, 7),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "canBeDoubleNode_field1_", Node.class)));
        private static final PyFloatAsDoubleNode INLINED_AS_DOUBLE_NODE = PyFloatAsDoubleNodeGen.inline(InlineSupport.InlineTarget.create(PyFloatAsDoubleNode.class,
                                PackValueNodeGen.STATE_1_UPDATER.subUpdater(0, 7),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "asDoubleNode_field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "asDoubleNode_field2_", Node.class)));
        private static final PyObjectIsTrueNode INLINED_IS_TRUE_NODE = PyObjectIsTrueNodeGen.inline(InlineSupport.InlineTarget.create(PyObjectIsTrueNode.class,
                                PackValueNodeGen.STATE_1_UPDATER.subUpdater(7, 15),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "isTrueNode_field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "isTrueNode_field2_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "isTrueNode_field3_", Node.class)));
        private static final BuiltinClassProfiles.IsBuiltinObjectProfile INLINED_ERROR_PROFILE = BuiltinClassProfilesFactory.IsBuiltinObjectProfileNodeGen.inline(InlineSupport.InlineTarget.create(BuiltinClassProfiles.IsBuiltinObjectProfile.class,
                                PackValueNodeGen.STATE_2_UPDATER.subUpdater(0, 22),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "errorProfile_field1_", Node.class),
                                InlineSupport.ReferenceField.create(MethodHandles.lookup(), "errorProfile_field2_", Node.class)));

        /**
         * Each bit set is read once per call into a local. Writes happen only in
         * executeAndSpecialize, after invalidation.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_1_;
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node raiseNode_field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node toJavaBigIntegerNode_field1_;
        /**
         * formatProfile, getLongNode and bufferLib are shared caches. Whichever case first needs
         * one creates and stores it, and later cases reuse that instance. null means "not yet
         * created", which is why each initializer is checked never to return null. formatProfile
         * is shared by both bytes cases and both object cases; the other two are shared by the
         * object cases.
         */
        @CompilerDirectives.CompilationFinal private PrimitiveValueProfile formatProfile;
        @Node.Child private StructNodes.GetLongNode getLongNode;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node canBeDoubleNode_field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node asDoubleNode_field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node asDoubleNode_field2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node isTrueNode_field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node isTrueNode_field2_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node isTrueNode_field3_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node errorProfile_field1_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node errorProfile_field2_;
        @Node.Child private PythonBufferAccessLibrary bufferLib;
        /**
         * Heads of per-case linked lists. A new entry is prepended with next_ pointing at the old
         * head. Single entries are never removed: a whole list is dropped only when an uncached
         * case takes over from a cached one.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private PackLongData packLong_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackIntData packInt_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackPIntData packPInt_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackFloatData packFloat_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackPFloatData packPFloat_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackBytes0Data packBytes0_cache;
        @Node.Child @InlineSupport.UnsafeAccessedField private PackObjectCachedData packObjectCached_cache;

        private PackValueNodeGen() {
        }

        /**
         * Tries the active cases in the same fixed order used when specializing, and the first
         * whose guards hold wins. For example, a Long with an integer format whose NumericSupport
         * for alignValue is already in the packLong list runs packLong and returns. ExplodeLoop
         * unrolls the list walks in compiled code, which works because every list has a bounded
         * length.
         */
        @Override
        @ExplodeLoop
        public void execute(VirtualFrame frameValue, FormatCode fmtValue, FormatAlignment alignValue, Object valueValue, byte[] receiverValue, int offsetValue) {
            // One read of the field keeps all bit tests in this call consistent, even if another
            // thread specializes meanwhile.
            int state_0 = state_0_;
            // Only bits 0–9 mark cases; higher bits belong to inlined helpers and must not make
            // the node look active.
            if ((state_0 & 0b1111111111) != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-active packLong(FormatCode, FormatAlignment, long, byte[], int, Node, NumericSupport, InlinedConditionProfile, Lazy) */ && valueValue instanceof Long) {
                    long valueValue_ = (long) valueValue;
                    if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                        PackLongData s0_ = packLong_cache;
                        while (s0_ != null) {
                            // Entries are matched by identity against
                            // getNumericSupport(alignValue). So there is one entry per distinct
                            // NumericSupport seen at this site, up to three.
                            if (s0_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    StructNodes.PackValueNode.packLong(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, s0_.numericSupport_, INLINED_PROFILE_SIGNED, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                }
                // Same pattern as the Long case, with its own list: an Integer value, an integer
                // format and a matching NumericSupport entry.
                if ((state_0 & 0b10) != 0 /* is-active packInt(FormatCode, FormatAlignment, int, byte[], int, Node, NumericSupport, InlinedConditionProfile, Lazy) */ && valueValue instanceof Integer) {
                    int valueValue_ = (int) valueValue;
                    if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                        PackIntData s1_ = packInt_cache;
                        while (s1_ != null) {
                            if (s1_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    StructNodes.PackValueNode.packInt(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, s1_.numericSupport_, INLINED_PROFILE_SIGNED, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s1_ = s1_.next_;
                        }
                    }
                }
                // PInt values also need an integer format. They additionally get the big-integer
                // cast, presumably for values too wide for a primitive.
                if ((state_0 & 0b100) != 0 /* is-active packPInt(FormatCode, FormatAlignment, PInt, byte[], int, Node, NumericSupport, CastToJavaBigIntegerNode, Lazy) */ && valueValue instanceof PInt) {
                    PInt valueValue_ = (PInt) valueValue;
                    if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                        PackPIntData s2_ = packPInt_cache;
                        while (s2_ != null) {
                            if (s2_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    StructNodes.PackValueNode.packPInt(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, s2_.numericSupport_, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s2_ = s2_.next_;
                        }
                    }
                }
                // Double values need a float format and a NumericSupport entry. No signed profile
                // is passed here.
                if ((state_0 & 0b1000) != 0 /* is-active packFloat(FormatCode, FormatAlignment, double, byte[], int, Node, NumericSupport, Lazy) */ && valueValue instanceof Double) {
                    double valueValue_ = (double) valueValue;
                    if (StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                        PackFloatData s3_ = packFloat_cache;
                        while (s3_ != null) {
                            if (s3_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    StructNodes.PackValueNode.packFloat(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, s3_.numericSupport_, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s3_ = s3_.next_;
                        }
                    }
                }
                // PFloat mirrors the Double case with its own list.
                if ((state_0 & 0b10000) != 0 /* is-active packPFloat(FormatCode, FormatAlignment, PFloat, byte[], int, Node, NumericSupport, Lazy) */ && valueValue instanceof PFloat) {
                    PFloat valueValue_ = (PFloat) valueValue;
                    if (StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                        PackPFloatData s4_ = packPFloat_cache;
                        while (s4_ != null) {
                            if (s4_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    StructNodes.PackValueNode.packPFloat(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, s4_.numericSupport_, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s4_ = s4_.next_;
                        }
                    }
                }
                // Boolean packing needs no cache and no helper nodes, so only the value type and a
                // boolean format guard it.
                if ((state_0 & 0b100000) != 0 /* is-active packBoolean(FormatCode, FormatAlignment, boolean, byte[], int) */ && valueValue instanceof Boolean) {
                    boolean valueValue_ = (boolean) valueValue;
                    if (StructNodes.StructBaseNode.isFmtBoolean(fmtValue)) {
                        StructNodes.PackValueNode.packBoolean(fmtValue, alignValue, valueValue_, receiverValue, offsetValue);
                        return;
                    }
                }
                // Mask 0b11000000 covers both bytes cases, so the PBytesLike cast is done once for
                // both.
                if ((state_0 & 0b11000000) != 0 /* is-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) || packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */ && valueValue instanceof PBytesLike) {
                    PBytesLike valueValue_ = (PBytesLike) valueValue;
                    if ((state_0 & 0b1000000) != 0 /* is-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */) {
                        PackBytes0Data s6_ = packBytes0_cache;
                        while (s6_ != null) {
                            PrimitiveValueProfile formatProfileThis_ = this.formatProfile;
                            // An entry matches when its library accepts this particular value, so
                            // distinct bytes-like representations get distinct entries.
                            // formatProfile is checked for non-null because it is shared and is
                            // created during the same specialization step.
                            if (formatProfileThis_ != null && s6_.bufferLib_.accepts(valueValue_) && StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                                {
                                    StructNodes.PackValueNode.packBytes(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, this, formatProfileThis_, s6_.bufferLib_, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                            s6_ = s6_.next_;
                        }
                    }
                    // The uncached bytes case takes any bytes-like value with a bytes format. It
                    // replaces the cached list once that list has reached its depth limit.
                    if ((state_0 & 0b10000000) != 0 /* is-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */) {
                        PrimitiveValueProfile formatProfileThis_1 = this.formatProfile;
                        if (formatProfileThis_1 != null && StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                            packBytes1Boundary(state_0, fmtValue, alignValue, valueValue_, receiverValue, offsetValue, formatProfileThis_1);
                            return;
                        }
                    }
                }
                // The object cases accept any value, including a Long or Double whose typed case
                // did not match, for example a Long paired with a float format. The shared caches
                // are re-read and checked for non-null before use, so a node caught
                // mid-specialization never passes null helpers.
                if ((state_0 & 0b1100000000) != 0 /* is-active packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) || packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */) {
                    // The cached object case also requires that its single stored NumericSupport
                    // equals the one for alignValue.
                    if ((state_0 & 0b100000000) != 0 /* is-active packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */) {
                        PackObjectCachedData s10_ = packObjectCached_cache;
                        if (s10_ != null) {
                            StructNodes.GetLongNode getLongNodeThis_1 = this.getLongNode;
                            if (getLongNodeThis_1 != null) {
                                PrimitiveValueProfile formatProfileThis_3 = this.formatProfile;
                                if (formatProfileThis_3 != null) {
                                    PythonBufferAccessLibrary bufferLibThis_2 = this.bufferLib;
                                    if (bufferLibThis_2 != null) {
                                        if (s10_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                            {
                                                StructNodes.PackValueNode.packObjectCached(frameValue, fmtValue, alignValue, valueValue, receiverValue, offsetValue, this, getLongNodeThis_1, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_CAN_BE_DOUBLE_NODE,
                                                                INLINED_AS_DOUBLE_NODE, INLINED_IS_TRUE_NODE, s10_.numericSupport_, formatProfileThis_3, INLINED_PROFILE_SIGNED, INLINED_ERROR_PROFILE, bufferLibThis_2, INLINED_RAISE_NODE);
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The uncached object case has no key. It runs for any value once its bit is
                    // set, using whatever alignment arrives.
                    if ((state_0 & 0b1000000000) != 0 /* is-active packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */) {
                        StructNodes.GetLongNode getLongNodeThis_ = this.getLongNode;
                        if (getLongNodeThis_ != null) {
                            PrimitiveValueProfile formatProfileThis_2 = this.formatProfile;
                            if (formatProfileThis_2 != null) {
                                PythonBufferAccessLibrary bufferLibThis_1 = this.bufferLib;
                                if (bufferLibThis_1 != null) {
                                    StructNodes.PackValueNode.packObject(frameValue, fmtValue, alignValue, valueValue, receiverValue, offsetValue, this, getLongNodeThis_, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_CAN_BE_DOUBLE_NODE, INLINED_AS_DOUBLE_NODE,
                                                    INLINED_IS_TRUE_NODE, formatProfileThis_2, INLINED_PROFILE_SIGNED, INLINED_ERROR_PROFILE, bufferLibThis_1, INLINED_RAISE_NODE);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // No active case matched. This discards compiled code that assumed the current state,
            // then specializes in the interpreter; the next call sees the new state bits.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            executeAndSpecialize(frameValue, fmtValue, alignValue, valueValue, receiverValue, offsetValue);
            return;
        }

        /**
         * Runs behind a TruffleBoundary so the uncached library lookup and call are not compiled
         * into the caller. The encapsulating node is set to this for the duration and restored in
         * finally, so uncached operations that need a location see this node, and the previous
         * node is restored even when packBytes throws.
         */
        @CompilerDirectives.TruffleBoundary
        private void packBytes1Boundary(int state_0, FormatCode fmtValue, FormatAlignment alignValue, PBytesLike valueValue_, byte[] receiverValue, int offsetValue, PrimitiveValueProfile formatProfileThis_) {
            PythonBufferAccessLibrary bufferLibThis_;
            Node thisValue7;
            EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
            Node encapsulatingNode_ = encapsulating_.set(this);
            try {
                thisValue7 = this;
                bufferLibThis_ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(valueValue_);
                StructNodes.PackValueNode.packBytes(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, thisValue7, formatProfileThis_, bufferLibThis_, INLINED_RAISE_NODE);
                return;
            } finally {
                encapsulating_.set(encapsulatingNode_);
            }
        }

        /**
         * Runs in the interpreter after invalidation. It walks the cases in the same order as
         * execute. For the first case whose type and format guards hold, it finds or adds a cache
         * entry, sets that case's state bit and runs it. A typed case whose list is full is
         * skipped, so its value ends up in the object cases at the end.
         */
        private void executeAndSpecialize(VirtualFrame frameValue, FormatCode fmtValue, FormatAlignment alignValue, Object valueValue, byte[] receiverValue, int offsetValue) {
            int state_0 = state_0_;
            // thisValue is the owner passed to inlined helpers. It stays null until a case is
            // chosen, and every chosen branch sets it to this.
            Node thisValue = null;
            if (valueValue instanceof Long) {
                long valueValue_ = (long) valueValue;
                if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                    // Retry loop. When compareAndSet loses a race, continue rereads the head and
                    // repeats the search, so an entry added by another thread is found instead of
                    // being duplicated.
                    while (true) {
                        // Counts entries that did not match. With limit 3, a fourth distinct
                        // NumericSupport adds nothing, and the Long falls through to the object
                        // cases.
                        int s0_packLong_thisCount = 0;
                        // The volatile read pairs with the compareAndSet below and makes entries
                        // fully initialized by other threads visible.
                        PackLongData s0_packLong_cache = PACK_LONG_CACHE_UPDATER.getVolatile(this);
                        PackLongData s0_packLong_original = s0_packLong_cache;
                        while (s0_packLong_cache != null) {
                            if (s0_packLong_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s0_packLong_thisCount++;
                            s0_packLong_cache = s0_packLong_cache.next_;
                        }
                        PackLongData s0_packLong_;
                        if (s0_packLong_cache == null) {
                            NumericSupport thisValue_ = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            if (thisValue_ == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s0_packLong_thisCount < 3 /* Limit */) {
                                // insert adopts the new entry as a child of this node before
                                // publication. Its next_ is the head read above, so the entry
                                // becomes the new head.
                                s0_packLong_ = this.insert(new PackLongData(s0_packLong_original));
                                {
                                    thisValue = this;
                                }
                                s0_packLong_.numericSupport_ = thisValue_;
                                s0_packLong_cache = s0_packLong_;
                                // Publishes only if the head is still the one read at the start;
                                // otherwise the list changed and the search restarts.
                                if (!PACK_LONG_CACHE_UPDATER.compareAndSet(this, s0_packLong_original, s0_packLong_)) {
                                    continue;
                                }
                                // The state bit is set only after a successful publish, so execute
                                // never finds the bit set with an empty list from this path.
                                state_0 = state_0 | 0b1 /* add-active packLong(FormatCode, FormatAlignment, long, byte[], int, Node, NumericSupport, InlinedConditionProfile, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                        // Non-null here means a matching entry was found or one was just added.
                        // null means the list was full, so the remaining cases are tried.
                        if (s0_packLong_cache != null) {
                            StructNodes.PackValueNode.packLong(fmtValue, alignValue, valueValue_, receiverValue, offsetValue, thisValue, s0_packLong_cache.numericSupport_, INLINED_PROFILE_SIGNED, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
            }
            // Integer values follow the Long steps against the packInt list, limit 3.
            if (valueValue instanceof Integer) {
                int valueValue_1 = (int) valueValue;
                if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                    while (true) {
                        int s1_packInt_thisCount = 0;
                        PackIntData s1_packInt_cache = PACK_INT_CACHE_UPDATER.getVolatile(this);
                        PackIntData s1_packInt_original = s1_packInt_cache;
                        while (s1_packInt_cache != null) {
                            if (s1_packInt_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s1_packInt_thisCount++;
                            s1_packInt_cache = s1_packInt_cache.next_;
                        }
                        PackIntData s1_packInt_;
                        if (s1_packInt_cache == null) {
                            NumericSupport thisValue_1 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            if (thisValue_1 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s1_packInt_thisCount < 3 /* Limit */) {
                                s1_packInt_ = this.insert(new PackIntData(s1_packInt_original));
                                {
                                    thisValue = this;
                                }
                                s1_packInt_.numericSupport_ = thisValue_1;
                                s1_packInt_cache = s1_packInt_;
                                if (!PACK_INT_CACHE_UPDATER.compareAndSet(this, s1_packInt_original, s1_packInt_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b10 /* add-active packInt(FormatCode, FormatAlignment, int, byte[], int, Node, NumericSupport, InlinedConditionProfile, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s1_packInt_cache != null) {
                            StructNodes.PackValueNode.packInt(fmtValue, alignValue, valueValue_1, receiverValue, offsetValue, thisValue, s1_packInt_cache.numericSupport_, INLINED_PROFILE_SIGNED, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
            }
            // PInt values follow the same steps against the packPInt list, limit 3.
            if (valueValue instanceof PInt) {
                PInt valueValue_2 = (PInt) valueValue;
                if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                    while (true) {
                        int s2_packPInt_thisCount = 0;
                        PackPIntData s2_packPInt_cache = PACK_P_INT_CACHE_UPDATER.getVolatile(this);
                        PackPIntData s2_packPInt_original = s2_packPInt_cache;
                        while (s2_packPInt_cache != null) {
                            if (s2_packPInt_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s2_packPInt_thisCount++;
                            s2_packPInt_cache = s2_packPInt_cache.next_;
                        }
                        PackPIntData s2_packPInt_;
                        if (s2_packPInt_cache == null) {
                            NumericSupport thisValue_2 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            if (thisValue_2 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s2_packPInt_thisCount < 3 /* Limit */) {
                                s2_packPInt_ = this.insert(new PackPIntData(s2_packPInt_original));
                                {
                                    thisValue = this;
                                }
                                s2_packPInt_.numericSupport_ = thisValue_2;
                                s2_packPInt_cache = s2_packPInt_;
                                if (!PACK_P_INT_CACHE_UPDATER.compareAndSet(this, s2_packPInt_original, s2_packPInt_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b100 /* add-active packPInt(FormatCode, FormatAlignment, PInt, byte[], int, Node, NumericSupport, CastToJavaBigIntegerNode, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s2_packPInt_cache != null) {
                            StructNodes.PackValueNode.packPInt(fmtValue, alignValue, valueValue_2, receiverValue, offsetValue, thisValue, s2_packPInt_cache.numericSupport_, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
            }
            // Double values need a float format and use the packFloat list, limit 3.
            if (valueValue instanceof Double) {
                double valueValue_3 = (double) valueValue;
                if (StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                    while (true) {
                        int s3_packFloat_thisCount = 0;
                        PackFloatData s3_packFloat_cache = PACK_FLOAT_CACHE_UPDATER.getVolatile(this);
                        PackFloatData s3_packFloat_original = s3_packFloat_cache;
                        while (s3_packFloat_cache != null) {
                            if (s3_packFloat_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s3_packFloat_thisCount++;
                            s3_packFloat_cache = s3_packFloat_cache.next_;
                        }
                        PackFloatData s3_packFloat_;
                        if (s3_packFloat_cache == null) {
                            NumericSupport thisValue_3 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            if (thisValue_3 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s3_packFloat_thisCount < 3 /* Limit */) {
                                s3_packFloat_ = this.insert(new PackFloatData(s3_packFloat_original));
                                {
                                    thisValue = this;
                                }
                                s3_packFloat_.numericSupport_ = thisValue_3;
                                s3_packFloat_cache = s3_packFloat_;
                                if (!PACK_FLOAT_CACHE_UPDATER.compareAndSet(this, s3_packFloat_original, s3_packFloat_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b1000 /* add-active packFloat(FormatCode, FormatAlignment, double, byte[], int, Node, NumericSupport, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s3_packFloat_cache != null) {
                            StructNodes.PackValueNode.packFloat(fmtValue, alignValue, valueValue_3, receiverValue, offsetValue, thisValue, s3_packFloat_cache.numericSupport_, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
            }
            // PFloat values use the packPFloat list with the same limit.
            if (valueValue instanceof PFloat) {
                PFloat valueValue_4 = (PFloat) valueValue;
                if (StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                    while (true) {
                        int s4_packPFloat_thisCount = 0;
                        PackPFloatData s4_packPFloat_cache = PACK_P_FLOAT_CACHE_UPDATER.getVolatile(this);
                        PackPFloatData s4_packPFloat_original = s4_packPFloat_cache;
                        while (s4_packPFloat_cache != null) {
                            if (s4_packPFloat_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s4_packPFloat_thisCount++;
                            s4_packPFloat_cache = s4_packPFloat_cache.next_;
                        }
                        PackPFloatData s4_packPFloat_;
                        if (s4_packPFloat_cache == null) {
                            NumericSupport thisValue_4 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            if (thisValue_4 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s4_packPFloat_thisCount < 3 /* Limit */) {
                                s4_packPFloat_ = this.insert(new PackPFloatData(s4_packPFloat_original));
                                {
                                    thisValue = this;
                                }
                                s4_packPFloat_.numericSupport_ = thisValue_4;
                                s4_packPFloat_cache = s4_packPFloat_;
                                if (!PACK_P_FLOAT_CACHE_UPDATER.compareAndSet(this, s4_packPFloat_original, s4_packPFloat_)) {
                                    continue;
                                }
                                state_0 = state_0 | 0b10000 /* add-active packPFloat(FormatCode, FormatAlignment, PFloat, byte[], int, Node, NumericSupport, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                        if (s4_packPFloat_cache != null) {
                            StructNodes.PackValueNode.packPFloat(fmtValue, alignValue, valueValue_4, receiverValue, offsetValue, thisValue, s4_packPFloat_cache.numericSupport_, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
            }
            // Boolean packing has no cache, so its bit is set and the value packed directly,
            // without a retry loop.
            if (valueValue instanceof Boolean) {
                boolean valueValue_5 = (boolean) valueValue;
                if (StructNodes.StructBaseNode.isFmtBoolean(fmtValue)) {
                    state_0 = state_0 | 0b100000 /* add-active packBoolean(FormatCode, FormatAlignment, boolean, byte[], int) */;
                    state_0_ = state_0;
                    StructNodes.PackValueNode.packBoolean(fmtValue, alignValue, valueValue_5, receiverValue, offsetValue);
                    return;
                }
            }
            if (valueValue instanceof PBytesLike) {
                PBytesLike valueValue_6 = (PBytesLike) valueValue;
                PrimitiveValueProfile formatProfileThis_;
                PythonBufferAccessLibrary bufferLibThis_;
                // Once the uncached bytes case is active, the cached list is never consulted or
                // extended again here.
                if ((state_0 & 0b10000000) == 0 /* is-not-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */) {
                    while (true) {
                        int s6_packBytes0_thisCount = 0;
                        PackBytes0Data s6_packBytes0_cache = PACK_BYTES0_CACHE_UPDATER.getVolatile(this);
                        PackBytes0Data s6_packBytes0_original = s6_packBytes0_cache;
                        while (s6_packBytes0_cache != null) {
                            formatProfileThis_ = this.formatProfile;
                            if (formatProfileThis_ != null && s6_packBytes0_cache.bufferLib_.accepts(valueValue_6) && StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                                {
                                    thisValue = this;
                                }
                                break;
                            }
                            s6_packBytes0_thisCount++;
                            s6_packBytes0_cache = s6_packBytes0_cache.next_;
                        }
                        // A new library entry is added only for a bytes format and only while the
                        // list is shorter than the call-site inline cache depth option. Past that
                        // depth, control reaches the uncached case below.
                        if (s6_packBytes0_cache == null && StructNodes.StructBaseNode.isFmtBytes(fmtValue) && s6_packBytes0_thisCount < PythonOptions.getCallSiteInlineCacheMaxDepth()) {
                            s6_packBytes0_cache = this.insert(new PackBytes0Data(s6_packBytes0_original));
                            {
                                thisValue = this;
                            }
                            formatProfileThis_ = this.formatProfile;
                            // The shared formatProfile is created by whichever case first needs
                            // it. The null check keeps the rule that null means "not created".
                            if (formatProfileThis_ == null) {
                                formatProfileThis_ = PrimitiveValueProfile.createEqualityProfile();
                                if (formatProfileThis_ == null) {
                                    throw new IllegalStateException("Specialization 'packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'formatProfile' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                }
                                this.formatProfile = formatProfileThis_;
                            }
                            // The library is created for this value and adopted as a child of the
                            // entry, not of this node. It is dropped together with the entry list.
                            bufferLibThis_ = s6_packBytes0_cache.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.create(valueValue_6));
                            // The cached library must not be null, because a null bufferLib_ would
                            // fail later in accepts.
                            bufferLibThis_ = Objects.requireNonNull(bufferLibThis_, "Specialization 'packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy)' cache 'bufferLib' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                            s6_packBytes0_cache.bufferLib_ = bufferLibThis_;
                            if (!PACK_BYTES0_CACHE_UPDATER.compareAndSet(this, s6_packBytes0_original, s6_packBytes0_cache)) {
                                continue;
                            }
                            state_0 = state_0 | 0b1000000 /* add-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */;
                            state_0_ = state_0;
                        }
                        if (s6_packBytes0_cache != null) {
                            // Reads this.formatProfile, which is non-null here: it was either
                            // found or stored in the branch above.
                            StructNodes.PackValueNode.packBytes(fmtValue, alignValue, valueValue_6, receiverValue, offsetValue, thisValue, this.formatProfile, s6_packBytes0_cache.bufferLib_, INLINED_RAISE_NODE);
                            return;
                        }
                        break;
                    }
                }
                // Uncached bytes case. The encapsulating node is set while the uncached library is
                // obtained and used, and restored in finally.
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node encapsulatingNode_ = encapsulating_.set(this);
                try {
                    if (StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                        thisValue = this;
                        formatProfileThis_ = this.formatProfile;
                        if (formatProfileThis_ == null) {
                            formatProfileThis_ = PrimitiveValueProfile.createEqualityProfile();
                            if (formatProfileThis_ == null) {
                                throw new IllegalStateException("Specialization 'packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'formatProfile' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                            }
                            // The fence orders the profile's construction before its publication,
                            // so a thread reading formatProfile in execute never sees a partly
                            // built profile.
                            VarHandle.storeStoreFence();
                            this.formatProfile = formatProfileThis_;
                        }
                        bufferLibThis_ = PYTHON_BUFFER_ACCESS_LIBRARY_.getUncached(valueValue_6);
                        // Switching to the uncached case drops the cached list, clears bit 6 and
                        // sets bit 7, so execute stops walking entries that can no longer grow.
                        // For example, state 0b01000000 becomes 0b10000000, other bits unchanged.
                        this.packBytes0_cache = null;
                        state_0 = (state_0 & ~0b1000000 /* remove-inactive packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */) | 0b10000000 /* add-active packBytes(FormatCode, FormatAlignment, PBytesLike, byte[], int, Node, PrimitiveValueProfile, PythonBufferAccessLibrary, Lazy) */;
                        state_0_ = state_0;
                        StructNodes.PackValueNode.packBytes(fmtValue, alignValue, valueValue_6, receiverValue, offsetValue, thisValue, formatProfileThis_, bufferLibThis_, INLINED_RAISE_NODE);
                        return;
                    }
                } finally {
                    encapsulating_.set(encapsulatingNode_);
                }
            }
            // The cached object case is tried only until the uncached object case has been
            // activated.
            if ((state_0 & 0b1000000000) == 0 /* is-not-active packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */) {
                while (true) {
                    int s10_packObjectCached_thisCount = 0;
                    PackObjectCachedData s10_packObjectCached_cache = PACK_OBJECT_CACHED_CACHE_UPDATER.getVolatile(this);
                    PackObjectCachedData s10_packObjectCached_original = s10_packObjectCached_cache;
                    // The cached object case holds at most one entry (limit 1). It is reused only
                    // when all three shared caches exist and its NumericSupport equals the one for
                    // alignValue. Otherwise the count becomes 1, nothing is added, and the
                    // uncached object case takes over.
                    if (s10_packObjectCached_cache != null) {
                        StructNodes.GetLongNode getLongNodeThis_ = this.getLongNode;
                        if (getLongNodeThis_ != null) {
                            PrimitiveValueProfile formatProfileThis_;
                            formatProfileThis_ = this.formatProfile;
                            if (formatProfileThis_ != null) {
                                PythonBufferAccessLibrary bufferLibThis_;
                                bufferLibThis_ = this.bufferLib;
                                if (bufferLibThis_ != null && s10_packObjectCached_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                                    thisValue = this;
                                } else {
                                    s10_packObjectCached_thisCount++;
                                    s10_packObjectCached_cache = null;
                                }
                            } else {
                                s10_packObjectCached_thisCount++;
                                s10_packObjectCached_cache = null;
                            }
                        } else {
                            s10_packObjectCached_thisCount++;
                            s10_packObjectCached_cache = null;
                        }
                    }
                    if (s10_packObjectCached_cache == null && s10_packObjectCached_thisCount < 1 /* Limit */) {
                        NumericSupport thisValue_5 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                        if (thisValue_5 == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                            PackObjectCachedData s10_packObjectCached_ = this.insert(new PackObjectCachedData());
                            {
                                thisValue = this;
                            }
                            // Reuses the shared long-conversion node if another case made it,
                            // otherwise creates one. It is stored into this.getLongNode only while
                            // that field is still null, so the first stored instance stays.
                            StructNodes.GetLongNode getLongNodeSharedValue_ = this.getLongNode;
                            StructNodes.GetLongNode getLongNodeThis_1;
                            if (getLongNodeSharedValue_ != null) {
                                getLongNodeThis_1 = getLongNodeSharedValue_;
                            } else {
                                getLongNodeThis_1 = s10_packObjectCached_.insert(GetLongNodeGen.create());
                                if (getLongNodeThis_1 == null) {
                                    throw new IllegalStateException("Specialization 'packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'getLongNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                }
                            }
                            if (this.getLongNode == null) {
                                this.getLongNode = getLongNodeThis_1;
                            }
                            s10_packObjectCached_.numericSupport_ = thisValue_5;
                            PrimitiveValueProfile formatProfileThis_1;
                            formatProfileThis_1 = this.formatProfile;
                            if (formatProfileThis_1 == null) {
                                formatProfileThis_1 = PrimitiveValueProfile.createEqualityProfile();
                                if (formatProfileThis_1 == null) {
                                    throw new IllegalStateException("Specialization 'packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'formatProfile' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                }
                                this.formatProfile = formatProfileThis_1;
                            }
                            PythonBufferAccessLibrary bufferLibThis_1;
                            bufferLibThis_1 = this.bufferLib;
                            if (bufferLibThis_1 == null) {
                                // The dispatched library caches up to two receiver kinds, because
                                // the object cases may see many value types.
                                bufferLibThis_1 = s10_packObjectCached_.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.createDispatched(2));
                                if (bufferLibThis_1 == null) {
                                    throw new IllegalStateException("Specialization 'packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'bufferLib' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                                }
                            }
                            if (this.bufferLib == null) {
                                this.bufferLib = bufferLibThis_1;
                            }
                            s10_packObjectCached_cache = s10_packObjectCached_;
                            // As with the list caches, losing the race restarts the loop. A
                            // concurrently installed entry is then checked against this alignment.
                            if (!PACK_OBJECT_CACHED_CACHE_UPDATER.compareAndSet(this, s10_packObjectCached_original, s10_packObjectCached_)) {
                                continue;
                            }
                            state_0 = state_0 | 0b100000000 /* add-active packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */;
                            this.state_0_ = state_0;
                        }
                    }
                    if (s10_packObjectCached_cache != null) {
                        // Reads the shared fields directly; they were stored just above or by an
                        // earlier specialization.
                        StructNodes.PackValueNode.packObjectCached(frameValue, fmtValue, alignValue, valueValue, receiverValue, offsetValue, thisValue, getLongNode, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_CAN_BE_DOUBLE_NODE, INLINED_AS_DOUBLE_NODE,
                                        INLINED_IS_TRUE_NODE, s10_packObjectCached_cache.numericSupport_, formatProfile, INLINED_PROFILE_SIGNED, INLINED_ERROR_PROFILE, bufferLib, INLINED_RAISE_NODE);
                        return;
                    }
                    break;
                }
            }
            // Uncached object case, the fallback for every value that no earlier case took. Each
            // shared cache is created on demand and published after a store-store fence.
            thisValue = null;
            thisValue = this;
            StructNodes.GetLongNode getLongNodeSharedValue_1 = this.getLongNode;
            StructNodes.GetLongNode getLongNodeThis_2;
            if (getLongNodeSharedValue_1 != null) {
                getLongNodeThis_2 = getLongNodeSharedValue_1;
            } else {
                getLongNodeThis_2 = this.insert(GetLongNodeGen.create());
                if (getLongNodeThis_2 == null) {
                    throw new IllegalStateException("Specialization 'packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'getLongNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.getLongNode == null) {
                VarHandle.storeStoreFence();
                this.getLongNode = getLongNodeThis_2;
            }
            PrimitiveValueProfile formatProfileThis_2;
            formatProfileThis_2 = this.formatProfile;
            if (formatProfileThis_2 == null) {
                formatProfileThis_2 = PrimitiveValueProfile.createEqualityProfile();
                if (formatProfileThis_2 == null) {
                    throw new IllegalStateException("Specialization 'packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'formatProfile' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
                VarHandle.storeStoreFence();
                this.formatProfile = formatProfileThis_2;
            }
            PythonBufferAccessLibrary bufferLibThis_2;
            bufferLibThis_2 = this.bufferLib;
            if (bufferLibThis_2 == null) {
                bufferLibThis_2 = this.insert(PYTHON_BUFFER_ACCESS_LIBRARY_.createDispatched(2));
                if (bufferLibThis_2 == null) {
                    throw new IllegalStateException("Specialization 'packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy)' contains a shared cache with name 'bufferLib' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.bufferLib == null) {
                VarHandle.storeStoreFence();
                this.bufferLib = bufferLibThis_2;
            }
            // The cached object entry is dropped, bit 8 cleared and bit 9 set. For example,
            // 0b100000001 (packLong plus cached object) becomes 0b1000000001.
            this.packObjectCached_cache = null;
            state_0 = (state_0 & ~0b100000000 /* remove-inactive packObjectCached(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, NumericSupport, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */) | 0b1000000000 /* add-active packObject(VirtualFrame, FormatCode, FormatAlignment, Object, byte[], int, Node, GetLongNode, CastToJavaBigIntegerNode, CanBeDoubleNode, PyFloatAsDoubleNode, PyObjectIsTrueNode, PrimitiveValueProfile, InlinedConditionProfile, IsBuiltinObjectProfile, PythonBufferAccessLibrary, Lazy) */;
            state_0_ = state_0;
            StructNodes.PackValueNode.packObject(frameValue, fmtValue, alignValue, valueValue, receiverValue, offsetValue, thisValue, getLongNodeThis_2, INLINED_TO_JAVA_BIG_INTEGER_NODE, INLINED_CAN_BE_DOUBLE_NODE, INLINED_AS_DOUBLE_NODE,
                            INLINED_IS_TRUE_NODE, formatProfileThis_2, INLINED_PROFILE_SIGNED, INLINED_ERROR_PROFILE, bufferLibThis_2, INLINED_RAISE_NODE);
            return;
        }

        /**
         * UNINITIALIZED when none of bits 0–9 is set. MONOMORPHIC when exactly one is set and no
         * list has a second entry. For example, only packLong active with entries for two
         * NumericSupports gives POLYMORPHIC, and so do any two active cases.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if ((state_0 & 0b1111111111) == 0 /* is-empty */) {
                return NodeCost.UNINITIALIZED;
            } else {
                int count1_ = 0;
                // bitCount over the ten case bits counts active cases; helper bits above bit 9 are
                // masked out.
                count1_ += Integer.bitCount(state_0 & 0b1111111111 /* is-active */);
                if (count1_ == 1) {
                    PackLongData s0_ = this.packLong_cache;
                    PackIntData s1_ = this.packInt_cache;
                    PackPIntData s2_ = this.packPInt_cache;
                    PackFloatData s3_ = this.packFloat_cache;
                    PackPFloatData s4_ = this.packPFloat_cache;
                    PackBytes0Data s6_ = this.packBytes0_cache;
                    if ((s0_ == null || s0_.next_ == null)
                                    && (s1_ == null || s1_.next_ == null)
                                    && (s2_ == null || s2_.next_ == null)
                                    && (s3_ == null || s3_.next_ == null)
                                    && (s4_ == null || s4_.next_ == null)
                                    && (s6_ == null || s6_.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Always returns a fresh, uninitialized node with all state bits zero.
         */
        @NeverDefault
        public static StructNodes.PackValueNode create() {
            return new PackValueNodeGen();
        }

        /**
         * One entry of the packLong list: the NumericSupport key, matched by identity, and next_
         * as a child so the whole chain belongs to the node tree. DenyReplace forbids Node.replace
         * on entries, and NONE keeps them out of cost reporting.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackLongData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackLongData next_;
            /**
             * Written once before the entry is published and never changed afterwards, so compiled
             * code may fold it.
             */
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackLongData(PackLongData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * packInt list entry with the same layout and rules as the packLong entry.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackIntData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackIntData next_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackIntData(PackIntData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * packPInt list entry with the same layout and rules.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackPIntData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackPIntData next_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackPIntData(PackPIntData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * packFloat list entry with the same layout and rules.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackFloatData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackFloatData next_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackFloatData(PackFloatData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * packPFloat list entry with the same layout and rules.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackPFloatData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackPFloatData next_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackPFloatData(PackPFloatData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Entry of the cached bytes list. It is keyed not by a stored value but by its library's
         * accepts check.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackBytes0Data extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child PackBytes0Data next_;
            /**
             * A child library created for the first value that added this entry; later values
             * match if this library accepts them.
             */
            @Node.Child PythonBufferAccessLibrary bufferLib_;

            PackBytes0Data(PackBytes0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Single-entry cache, so there is no next_ link. It holds only the NumericSupport that the
         * cached object case was specialized for.
         */
        @GeneratedBy(StructNodes.PackValueNode.class)
        @DenyReplace
        private static final class PackObjectCachedData extends Node implements DSLSupport.SpecializationDataNode {

            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            PackObjectCachedData() {
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }
    }

    /**
     * Chooses a reading case from the format code and alignment alone, never from the buffer
     * contents. The cases cover integer formats, float formats, a void-pointer format under native
     * alignment, boolean, bytes, and any unsupported format. Bits 0–6 of state_0_ mark
     * unpack8Cached, unpack8, unpackFloat8, unpackVoidPtr, unpackBool, unpackBytes and
     * unpackUnsupported in that order. Bits 7–8 and 9–10 hold the two condition profiles, and bit
     * 11 the lazy object factory.
     */
    @GeneratedBy(StructNodes.UnpackValueNode.class)
    public static final class UnpackValueNodeGen extends StructNodes.UnpackValueNode {

        private static final InlineSupport.StateField STATE_0_UPDATER = InlineSupport.StateField.create(MethodHandles.lookup(), "state_0_");
        /**
         * Volatile reads and compareAndSet on these heads let threads add list entries without
         * losing each other's work.
         */
        static final InlineSupport.ReferenceField<Unpack8CachedData> UNPACK8_CACHED_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "unpack8Cached_cache",
                        Unpack8CachedData.class);
        static final InlineSupport.ReferenceField<UnpackFloat8Data> UNPACK_FLOAT8_CACHE_UPDATER = InlineSupport.ReferenceField.create(MethodHandles.lookup(), "unpackFloat8_cache",
                        UnpackFloat8Data.class);
        /**
         * Both condition profiles and the factory are passed to both integer cases; the factory is
         * also passed to unpackBytes.
         */
        private static final InlinedConditionProfile INLINED_PROFILE_P_INT_RESULT = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class,
                        UnpackValueNodeGen.STATE_0_UPDATER.subUpdater(7, 2)));
        private static final InlinedConditionProfile INLINED_PROFILE_SIGNED = InlinedConditionProfile.inline(InlineSupport.InlineTarget.create(InlinedConditionProfile.class,
                        UnpackValueNodeGen.STATE_0_UPDATER.subUpdater(9, 2)));
        private static final PythonObjectFactory.Lazy INLINED_FACTORY = PythonObjectFactoryNodeGen.LazyNodeGen.inline(InlineSupport.InlineTarget.create(PythonObjectFactory.Lazy.class,
                        UnpackValueNodeGen.STATE_0_UPDATER.subUpdater(11, 1),
                        InlineSupport.ReferenceField.create(MethodHandles.lookup(), "factory_field1_", Node.class)));

        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private int state_0_;
        @Node.Child @InlineSupport.UnsafeAccessedField private Node factory_field1_;
        /**
         * Shared by unpackVoidPtr and unpackUnsupported; the first of them to specialize creates
         * it.
         */
        @Node.Child private PRaiseNode raiseNode;
        /**
         * Head of the integer list. Each entry is keyed by byte width and NumericSupport.
         */
        @Node.Child @InlineSupport.UnsafeAccessedField private Unpack8CachedData unpack8Cached_cache;
        /**
         * A plain CompilationFinal reference rather than a child, because float entries are
         * ordinary objects, not nodes.
         */
        @CompilerDirectives.CompilationFinal @InlineSupport.UnsafeAccessedField private UnpackFloat8Data unpackFloat8_cache;
        /**
         * Identity profile passed to unpackBytes; it is non-null exactly when the bytes case has
         * specialized.
         */
        @CompilerDirectives.CompilationFinal private ValueProfile unpackBytes_formatProfile_;

        private UnpackValueNodeGen() {
        }

        /**
         * Checks the cases in specialization order and returns the first match. Integer formats
         * try the cached list only while bit 0 is still set; bit 0 is cleared when the generic
         * integer case takes over.
         */
        @Override
        @ExplodeLoop
        public Object execute(FormatCode fmtValue, FormatAlignment alignValue, byte[] bufferValue, int offsetValue) {
            // One read keeps the tests in this call consistent with each other.
            int state_0 = state_0_;
            if ((state_0 & 0b1111111) != 0 /* is-active */) {
                if ((state_0 & 0b1) != 0 /* is-active unpack8Cached(FormatCode, FormatAlignment, byte[], int, Node, int, NumericSupport, InlinedConditionProfile, InlinedConditionProfile, Lazy) */ && StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                    Unpack8CachedData s0_ = unpack8Cached_cache;
                    while (s0_ != null) {
                        // An entry matches on both the format's byte width and the alignment's
                        // NumericSupport. For example, a 4-byte format read under two alignments
                        // with different NumericSupports needs two entries.
                        if (s0_.numBytes_ == fmtValue.numBytes() && s0_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                            {
                                return StructNodes.UnpackValueNode.unpack8Cached(fmtValue, alignValue, bufferValue, offsetValue, this, s0_.numBytes_, s0_.numericSupport_, INLINED_PROFILE_P_INT_RESULT, INLINED_PROFILE_SIGNED, INLINED_FACTORY);
                            }
                        }
                        s0_ = s0_.next_;
                    }
                }
                // The generic integer case takes any integer format without keying on width or
                // alignment.
                if ((state_0 & 0b10) != 0 /* is-active unpack8(FormatCode, FormatAlignment, byte[], int, Node, InlinedConditionProfile, InlinedConditionProfile, Lazy) */ && StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                    return StructNodes.UnpackValueNode.unpack8(fmtValue, alignValue, bufferValue, offsetValue, this, INLINED_PROFILE_P_INT_RESULT, INLINED_PROFILE_SIGNED, INLINED_FACTORY);
                }
                if ((state_0 & 0b100) != 0 /* is-active unpackFloat8(FormatCode, FormatAlignment, byte[], int, NumericSupport) */ && StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                    UnpackFloat8Data s2_ = unpackFloat8_cache;
                    while (s2_ != null) {
                        // Float entries match on NumericSupport only, up to three per site.
                        if (s2_.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                            {
                                return StructNodes.UnpackValueNode.unpackFloat8(fmtValue, alignValue, bufferValue, offsetValue, s2_.numericSupport_);
                            }
                        }
                        s2_ = s2_.next_;
                    }
                }
                if ((state_0 & 0b1000) != 0 /* is-active unpackVoidPtr(FormatCode, FormatAlignment, byte[], int, PRaiseNode) */) {
                    PRaiseNode raiseNodeThis_ = this.raiseNode;
                    // Void pointers are read only under native alignment; with any other alignment
                    // this case does not match.
                    if (raiseNodeThis_ != null && StructNodes.StructBaseNode.isFmtVoidPtr(fmtValue) && alignValue.isNative()) {
                        return StructNodes.UnpackValueNode.unpackVoidPtr(fmtValue, alignValue, bufferValue, offsetValue, raiseNodeThis_);
                    }
                }
                if ((state_0 & 0b10000) != 0 /* is-active unpackBool(FormatCode, FormatAlignment, byte[], int) */ && StructNodes.StructBaseNode.isFmtBoolean(fmtValue)) {
                    return StructNodes.UnpackValueNode.unpackBool(fmtValue, alignValue, bufferValue, offsetValue);
                }
                if ((state_0 & 0b100000) != 0 /* is-active unpackBytes(FormatCode, FormatAlignment, byte[], int, Node, ValueProfile, Lazy) */) {
                    ValueProfile formatProfileThis_ = this.unpackBytes_formatProfile_;
                    // The profile must exist, since it is set in the same step that activates this
                    // case.
                    if (formatProfileThis_ != null && StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                        {
                            return StructNodes.UnpackValueNode.unpackBytes(fmtValue, alignValue, bufferValue, offsetValue, this, formatProfileThis_, INLINED_FACTORY);
                        }
                    }
                }
                if ((state_0 & 0b1000000) != 0 /* is-active unpackUnsupported(FormatCode, FormatAlignment, byte[], int, PRaiseNode) */) {
                    PRaiseNode raiseNodeThis_1 = this.raiseNode;
                    // Negated guard: this case catches formats for which isSupportedFormat is
                    // false and passes it the shared raise node.
                    if (raiseNodeThis_1 != null && !StructNodes.StructBaseNode.isSupportedFormat(fmtValue)) {
                        return StructNodes.UnpackValueNode.unpackUnsupported(fmtValue, alignValue, bufferValue, offsetValue, raiseNodeThis_1);
                    }
                }
            }
            // No active case matched, so compiled code is invalidated and the call specializes in
            // the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(fmtValue, alignValue, bufferValue, offsetValue);
        }

        /**
         * Same case order as execute. An integer format first looks for or adds a cached entry. If
         * the list already holds getNumBytesLimit() entries, it falls to the generic integer case,
         * which permanently replaces the cached one.
         */
        private Object executeAndSpecialize(FormatCode fmtValue, FormatAlignment alignValue, byte[] bufferValue, int offsetValue) {
            int state_0 = state_0_;
            Node thisValue = null;
            // Once the generic integer case is active, no more cached entries are created.
            if ((state_0 & 0b10) == 0 /* is-not-active unpack8(FormatCode, FormatAlignment, byte[], int, Node, InlinedConditionProfile, InlinedConditionProfile, Lazy) */ && StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                while (true) {
                    int s0_unpack8Cached_thisCount = 0;
                    // The volatile head read pairs with the compareAndSet below.
                    Unpack8CachedData s0_unpack8Cached_cache = UNPACK8_CACHED_CACHE_UPDATER.getVolatile(this);
                    Unpack8CachedData s0_unpack8Cached_original = s0_unpack8Cached_cache;
                    while (s0_unpack8Cached_cache != null) {
                        // The same two-part key as in execute, so a hit here is the entry execute
                        // would have used.
                        if (s0_unpack8Cached_cache.numBytes_ == fmtValue.numBytes() && s0_unpack8Cached_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                            {
                                thisValue = this;
                            }
                            break;
                        }
                        s0_unpack8Cached_thisCount++;
                        s0_unpack8Cached_cache = s0_unpack8Cached_cache.next_;
                    }
                    Unpack8CachedData s0_;
                    if (s0_unpack8Cached_cache == null) {
                        int thisValue_ = fmtValue.numBytes();
                        if (thisValue_ == fmtValue.numBytes()) {
                            NumericSupport thisValue_2 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                            // The limit comes from getNumBytesLimit() rather than a fixed
                            // constant.
                            if (thisValue_2 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s0_unpack8Cached_thisCount < StructNodes.StructBaseNode.getNumBytesLimit()) {
                                // Adopted as a child before publication, with next_ set to the
                                // head read above.
                                s0_ = this.insert(new Unpack8CachedData(s0_unpack8Cached_original));
                                {
                                    thisValue = this;
                                }
                                s0_.numBytes_ = thisValue_;
                                s0_.numericSupport_ = thisValue_2;
                                s0_unpack8Cached_cache = s0_;
                                // Losing the race restarts the search so an entry added
                                // concurrently can be reused.
                                if (!UNPACK8_CACHED_CACHE_UPDATER.compareAndSet(this, s0_unpack8Cached_original, s0_)) {
                                    continue;
                                }
                                // The state bit is set only after the entry is published.
                                state_0 = state_0 | 0b1 /* add-active unpack8Cached(FormatCode, FormatAlignment, byte[], int, Node, int, NumericSupport, InlinedConditionProfile, InlinedConditionProfile, Lazy) */;
                                state_0_ = state_0;
                            }
                        }
                    }
                    if (s0_unpack8Cached_cache != null) {
                        return StructNodes.UnpackValueNode.unpack8Cached(fmtValue, alignValue, bufferValue, offsetValue, thisValue, s0_unpack8Cached_cache.numBytes_, s0_unpack8Cached_cache.numericSupport_, INLINED_PROFILE_P_INT_RESULT,
                                        INLINED_PROFILE_SIGNED, INLINED_FACTORY);
                    }
                    break;
                }
            }
            if (StructNodes.StructBaseNode.isFmtInteger(fmtValue)) {
                thisValue = this;
                // Switching to the generic integer case clears the cached list and bit 0 and sets
                // bit 1. For example, state 0b10001 (cached integers and booleans) becomes
                // 0b10010.
                this.unpack8Cached_cache = null;
                state_0 = (state_0 & 0b11111111111111111111111111111110 /* remove-inactive unpack8Cached(FormatCode, FormatAlignment, byte[], int, Node, int, NumericSupport, InlinedConditionProfile, InlinedConditionProfile, Lazy) */) | 0b10 /* add-active unpack8(FormatCode, FormatAlignment, byte[], int, Node, InlinedConditionProfile, InlinedConditionProfile, Lazy) */;
                state_0_ = state_0;
                return StructNodes.UnpackValueNode.unpack8(fmtValue, alignValue, bufferValue, offsetValue, thisValue, INLINED_PROFILE_P_INT_RESULT, INLINED_PROFILE_SIGNED, INLINED_FACTORY);
            }
            if (StructNodes.StructBaseNode.isFmtFloat(fmtValue)) {
                while (true) {
                    int s2_unpackFloat8_thisCount = 0;
                    UnpackFloat8Data s2_unpackFloat8_cache = UNPACK_FLOAT8_CACHE_UPDATER.getVolatile(this);
                    UnpackFloat8Data s2_unpackFloat8_original = s2_unpackFloat8_cache;
                    // A matching float entry is used at once, without changing state.
                    while (s2_unpackFloat8_cache != null) {
                        if (s2_unpackFloat8_cache.numericSupport_ == StructNodes.StructBaseNode.getNumericSupport(alignValue)) {
                            {
                                return StructNodes.UnpackValueNode.unpackFloat8(fmtValue, alignValue, bufferValue, offsetValue, s2_unpackFloat8_cache.numericSupport_);
                            }
                        }
                        s2_unpackFloat8_thisCount++;
                        s2_unpackFloat8_cache = s2_unpackFloat8_cache.next_;
                    }
                    // At limit 3 no entry is added, and the later checks are tried.
                    if (s2_unpackFloat8_cache == null) {
                        NumericSupport thisValue_3 = StructNodes.StructBaseNode.getNumericSupport(alignValue);
                        if (thisValue_3 == StructNodes.StructBaseNode.getNumericSupport(alignValue) && s2_unpackFloat8_thisCount < 3 /* Limit */) {
                            // Float entries are plain objects, so there is no insert;
                            // compareAndSet alone publishes them.
                            s2_unpackFloat8_cache = new UnpackFloat8Data(s2_unpackFloat8_original);
                            s2_unpackFloat8_cache.numericSupport_ = thisValue_3;
                            if (!UNPACK_FLOAT8_CACHE_UPDATER.compareAndSet(this, s2_unpackFloat8_original, s2_unpackFloat8_cache)) {
                                continue;
                            }
                            state_0 = state_0 | 0b100 /* add-active unpackFloat8(FormatCode, FormatAlignment, byte[], int, NumericSupport) */;
                            state_0_ = state_0;
                        }
                    }
                    if (s2_unpackFloat8_cache != null) {
                        return StructNodes.UnpackValueNode.unpackFloat8(fmtValue, alignValue, bufferValue, offsetValue, s2_unpackFloat8_cache.numericSupport_);
                    }
                    break;
                }
            }
            // The raise node is shared with the unsupported case: it is created only if neither
            // case has made it, and published after a fence.
            if (StructNodes.StructBaseNode.isFmtVoidPtr(fmtValue) && alignValue.isNative()) {
                PRaiseNode raiseNodeValue;
                PRaiseNode raiseNodeSharedValue_ = this.raiseNode;
                if (raiseNodeSharedValue_ != null) {
                    raiseNodeValue = raiseNodeSharedValue_;
                } else {
                    raiseNodeValue = this.insert(PRaiseNode.create());
                    if (raiseNodeValue == null) {
                        throw new IllegalStateException("Specialization 'unpackVoidPtr(FormatCode, FormatAlignment, byte[], int, PRaiseNode)' contains a shared cache with name 'raiseNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.raiseNode == null) {
                    VarHandle.storeStoreFence();
                    this.raiseNode = raiseNodeValue;
                }
                state_0 = state_0 | 0b1000 /* add-active unpackVoidPtr(FormatCode, FormatAlignment, byte[], int, PRaiseNode) */;
                state_0_ = state_0;
                return StructNodes.UnpackValueNode.unpackVoidPtr(fmtValue, alignValue, bufferValue, offsetValue, raiseNodeValue);
            }
            // Boolean unpacking has no cache; setting its bit is enough.
            if (StructNodes.StructBaseNode.isFmtBoolean(fmtValue)) {
                state_0 = state_0 | 0b10000 /* add-active unpackBool(FormatCode, FormatAlignment, byte[], int) */;
                state_0_ = state_0;
                return StructNodes.UnpackValueNode.unpackBool(fmtValue, alignValue, bufferValue, offsetValue);
            }
            if (StructNodes.StructBaseNode.isFmtBytes(fmtValue)) {
                thisValue = this;
                // The identity profile is built in the interpreter and stored after a fence, so
                // execute sees a fully built profile.
                ValueProfile formatProfileThis_ = ValueProfile.createIdentityProfile();
                Objects.requireNonNull(formatProfileThis_,
                                "Specialization 'unpackBytes(FormatCode, FormatAlignment, byte[], int, Node, ValueProfile, Lazy)' cache 'formatProfile' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
                VarHandle.storeStoreFence();
                this.unpackBytes_formatProfile_ = formatProfileThis_;
                state_0 = state_0 | 0b100000 /* add-active unpackBytes(FormatCode, FormatAlignment, byte[], int, Node, ValueProfile, Lazy) */;
                state_0_ = state_0;
                return StructNodes.UnpackValueNode.unpackBytes(fmtValue, alignValue, bufferValue, offsetValue, thisValue, formatProfileThis_, INLINED_FACTORY);
            }
            // Only formats that isSupportedFormat rejects reach this case; it reuses or creates
            // the shared raise node.
            if (!StructNodes.StructBaseNode.isSupportedFormat(fmtValue)) {
                PRaiseNode raiseNodeValue1;
                PRaiseNode raiseNodeSharedValue_1 = this.raiseNode;
                if (raiseNodeSharedValue_1 != null) {
                    raiseNodeValue1 = raiseNodeSharedValue_1;
                } else {
                    raiseNodeValue1 = this.insert(PRaiseNode.create());
                    if (raiseNodeValue1 == null) {
                        throw new IllegalStateException("Specialization 'unpackUnsupported(FormatCode, FormatAlignment, byte[], int, PRaiseNode)' contains a shared cache with name 'raiseNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.raiseNode == null) {
                    VarHandle.storeStoreFence();
                    this.raiseNode = raiseNodeValue1;
                }
                state_0 = state_0 | 0b1000000 /* add-active unpackUnsupported(FormatCode, FormatAlignment, byte[], int, PRaiseNode) */;
                state_0_ = state_0;
                return StructNodes.UnpackValueNode.unpackUnsupported(fmtValue, alignValue, bufferValue, offsetValue, raiseNodeValue1);
            }
            // Reached only when no case's guard holds for this format and alignment; the exception
            // carries the four arguments for the error report.
            throw new UnsupportedSpecializationException(this, new Node[]{null, null, null, null}, new Object[]{fmtValue, alignValue, bufferValue, offsetValue});
        }

        /**
         * UNINITIALIZED with no case bits, MONOMORPHIC with a single case and at most one entry in
         * each list, otherwise POLYMORPHIC.
         */
        @Override
        public NodeCost getCost() {
            int state_0 = state_0_;
            if ((state_0 & 0b1111111) == 0 /* is-empty */) {
                return NodeCost.UNINITIALIZED;
            } else {
                // x & (x - 1) clears the lowest set bit. For example, 0b100 & 0b011 = 0 means one
                // active case, while 0b101 & 0b100 = 0b100 means two.
                if ((state_0 & 0b1111111 & (state_0 & 0b1111111) - 1) == 0 /* is-single */) {
                    Unpack8CachedData s0_ = this.unpack8Cached_cache;
                    UnpackFloat8Data s2_ = this.unpackFloat8_cache;
                    if ((s0_ == null || s0_.next_ == null)
                                    && (s2_ == null || s2_.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Always returns a fresh node with no active case.
         */
        @NeverDefault
        public static StructNodes.UnpackValueNode create() {
            return new UnpackValueNodeGen();
        }

        /**
         * Integer list entry. It is keyed by byte width and NumericSupport, with next_ as a child
         * so the whole list belongs to the node tree.
         */
        @GeneratedBy(StructNodes.UnpackValueNode.class)
        @DenyReplace
        private static final class Unpack8CachedData extends Node implements DSLSupport.SpecializationDataNode {

            @Node.Child Unpack8CachedData next_;
            /**
             * Both keys are written before the entry is published and never change afterwards.
             */
            @CompilerDirectives.CompilationFinal int numBytes_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            Unpack8CachedData(Unpack8CachedData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

        }

        /**
         * Not a Node, so it needs no adoption into the tree. next_ is final, and the key is set
         * once before compareAndSet publishes the entry.
         */
        @GeneratedBy(StructNodes.UnpackValueNode.class)
        @DenyReplace
        private static final class UnpackFloat8Data implements DSLSupport.SpecializationDataNode {

            @CompilerDirectives.CompilationFinal final UnpackFloat8Data next_;
            @CompilerDirectives.CompilationFinal NumericSupport numericSupport_;

            UnpackFloat8Data(UnpackFloat8Data next_) {
                this.next_ = next_;
            }

        }
    }
}
