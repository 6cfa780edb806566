/*
 * Converts one Python value to raw bytes and back, for struct-style packing, at a caller-chosen
 * offset of a byte array. PackValueNode picks a path from the format code's group (integer, float,
 * bool, bytes, pointer) and the value's Java type. Typed fast paths go first; a generic object
 * path converts through Python truth, float conversion or GetLongNode's `__index__` handling.
 * UnpackValueNode reads the same layouts back as int, long, PInt, double, boolean or bytes. Byte
 * order comes from FormatAlignment through one of two shared NumericSupport instances, range
 * failures raise StructError, and nothing here checks that the buffer has room at offset.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import static com.oracle.graal.python.builtins.PythonBuiltinClassType.NotImplementedError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.OverflowError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.StructError;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ARG_FOR_N_MUST_BE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ARG_NOT_T;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ARG_O_O_RANGE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.FMT_REQ_RANGE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_CHR_FMT_BYTES_1;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_FMT_NOT_YET_SUPPORTED;

import java.math.BigInteger;

import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.bytes.PBytes;
import com.oracle.graal.python.builtins.objects.bytes.PBytesLike;
import com.oracle.graal.python.builtins.objects.floats.PFloat;
import com.oracle.graal.python.builtins.objects.ints.PInt;
import com.oracle.graal.python.lib.CanBeDoubleNode;
import com.oracle.graal.python.lib.PyFloatAsDoubleNode;
import com.oracle.graal.python.lib.PyIndexCheckNode;
import com.oracle.graal.python.lib.PyLongAsLongNode;
import com.oracle.graal.python.lib.PyLongCheckNode;
import com.oracle.graal.python.lib.PyNumberIndexNode;
import com.oracle.graal.python.lib.PyObjectIsTrueNode;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.object.BuiltinClassProfiles.IsBuiltinObjectProfile;
import com.oracle.graal.python.nodes.util.CastToJavaBigIntegerNode;
import com.oracle.graal.python.runtime.PythonOptions;
import com.oracle.graal.python.runtime.exception.PException;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.util.NumericSupport;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Cached.Shared;
import com.oracle.truffle.api.dsl.ImportStatic;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.profiles.InlinedConditionProfile;
import com.oracle.truffle.api.profiles.PrimitiveValueProfile;
import com.oracle.truffle.api.profiles.ValueProfile;

/**
 * Nodes that pack one value into, or unpack one value from, the bytes of a struct.
 */
public final class StructNodes {

    /**
     * Private constructor: the class only groups the nested node classes and is never
     * instantiated.
     */
    private StructNodes() {
    }

    /**
     * Holds the format-group guards shared by both nodes; importing PythonOptions makes
     * getCallSiteInlineCacheMaxDepth usable in the packBytes limit expression.
     */
    @ImportStatic(PythonOptions.class)
    public abstract static class StructBaseNode extends PNodeWithContext {
        /**
         * Exactly two NumericSupport objects exist, so the cached guards `numericSupport ==
         * getNumericSupport(formatAlignment)` can compare by identity, and a cache limit of 3
         * always covers both byte orders.
         */
        private static final NumericSupport BIG_ENDIAN = NumericSupport.bigEndian();
        private static final NumericSupport LITTLE_ENDIAN = NumericSupport.littleEndian();

        public static NumericSupport getNumericSupport(FormatAlignment formatAlignment) {
            // Any alignment that does not report big-endian, whatever its mode, gets the
            // little-endian instance.
            return formatAlignment.isBigEndian() ? BIG_ENDIAN : LITTLE_ENDIAN;
        }

        /**
         * Integer sizes (1, 2, 4, 8) times byte orders.
         */
        public static int getNumBytesLimit() {
            // Used as the limit of unpack8Cached, which keeps one instance per (numBytes,
            // numericSupport) pair, so every pair can stay cached without falling back to unpack8.
            return 8;
        }

        /**
         * The twelve integer codes; '?' and 'P' are left out on purpose because they have their
         * own paths in both nodes.
         */
        public static boolean isFmtInteger(FormatCode formatCode) {
            switch (formatCode.formatDef.format) {
                case 'b':
                case 'B':
                case 'h':
                case 'H':
                case 'i':
                case 'I':
                case 'l':
                case 'L':
                case 'q':
                case 'Q':
                case 'n':
                case 'N':
                    return true;
                default:
                    return false;
            }
        }

        /**
         * The three float codes are told apart later only by numBytes (2, 4 or 8) in
         * packDoubleValue and unpackFloat8, not by the character.
         */
        public static boolean isFmtFloat(FormatCode formatCode) {
            char c = formatCode.formatDef.format;
            return c == 'e' || c == 'f' || c == 'd';
        }

        public static boolean isFmtBoolean(FormatCode formatCode) {
            return formatCode.formatDef.format == '?';
        }

        /**
         * 'c' is one byte, 's' a fixed-width field and 'p' a field whose first byte holds the
         * length, as packBytesValue and unpackBytes lay them out.
         */
        public static boolean isFmtBytes(FormatCode formatCode) {
            char c = formatCode.formatDef.format;
            return c == 'c' || c == 's' || c == 'p';
        }

        public static boolean isFmtVoidPtr(FormatCode formatCode) {
            return formatCode.formatDef.format == 'P';
        }

        /**
         * Only UnpackValueNode guards on this. In PackValueNode any code not caught earlier
         * reaches the default branch of packObjectValue, which handles it as an integer.
         */
        public static boolean isSupportedFormat(FormatCode formatCode) {
            return isFmtInteger(formatCode) || isFmtFloat(formatCode) || isFmtBoolean(formatCode) || isFmtBytes(formatCode) || isFmtVoidPtr(formatCode);
        }
    }

    /**
     * Packs one value at {@code offset} of {@code buffer}, by the format code's rules.
     */
    public abstract static class PackValueNode extends StructBaseNode {
        /**
         * The DSL tries the typed specializations first; any other value goes to packObjectCached,
         * and packObject replaces that once a second byte order is seen.
         */
        public abstract void execute(VirtualFrame frame, FormatCode formatCode, FormatAlignment formatAlignment, Object value, byte[] buffer, int offset);

        /**
         * A Java long passes unsignedBits false, so a negative value for an unsigned code is
         * rejected. For example, -1 with 'I' raises the out-of-range message, while -1 with 'B'
         * raises "ubyte format requires 0 <= number <= 255".
         */
        @Specialization(guards = {"isFmtInteger(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static void packLong(FormatCode formatCode, FormatAlignment formatAlignment, long value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            // Profiling signedness lets compiled code keep only the branch of packLongValue that
            // this site actually uses.
            packLongValue(inliningTarget, formatCode, formatAlignment, value, profileSigned.profile(inliningTarget, formatCode.formatDef.isSigned()), false, buffer, offset, numericSupport,
                            raiseNode);
        }

        /**
         * An int is widened to long and gets exactly the same checks as packLong.
         */
        @Specialization(guards = {"isFmtInteger(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static void packInt(FormatCode formatCode, FormatAlignment formatAlignment, int value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packLongValue(inliningTarget, formatCode, formatAlignment, value, profileSigned.profile(inliningTarget, formatCode.formatDef.isSigned()), false, buffer, offset, numericSupport,
                            raiseNode);
        }

        /**
         * A PInt may exceed the long range, so it goes through BigInteger, where unsigned values
         * up to 2^64-1 can still be packed.
         */
        @Specialization(guards = {"isFmtInteger(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static void packPInt(FormatCode formatCode, FormatAlignment formatAlignment, PInt value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached CastToJavaBigIntegerNode toJavaBigIntegerNode,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packBigInteger(inliningTarget, formatCode, formatAlignment, toJavaBigIntegerNode.execute(inliningTarget, value), buffer, offset, numericSupport, raiseNode);
        }

        /**
         * Java doubles skip the generic conversion; the width and rounding rules live in
         * packDoubleValue.
         */
        @Specialization(guards = {"isFmtFloat(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static void packFloat(FormatCode formatCode, FormatAlignment formatAlignment, double value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packDoubleValue(inliningTarget, formatCode, formatAlignment, value, buffer, offset, numericSupport, raiseNode);
        }

        /**
         * Unwraps the PFloat's double; no `__float__` lookup happens on this path.
         */
        @Specialization(guards = {"isFmtFloat(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static void packPFloat(FormatCode formatCode, FormatAlignment formatAlignment, PFloat value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packDoubleValue(inliningTarget, formatCode, formatAlignment, value.getValue(), buffer, offset, numericSupport, raiseNode);
        }

        /**
         * One byte, so byte order does not matter and no NumericSupport is needed; the value is
         * stored as 0 or 1.
         */
        @Specialization(guards = "isFmtBoolean(formatCode)")
        static void packBoolean(@SuppressWarnings("unused") FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, boolean value, byte[] buffer, int offset) {
            buffer[offset] = (byte) (value ? 1 : 0);
        }

        /**
         * The buffer library is cached per value class up to the call-site limit; formatProfile is
         * shared with the generic path so both profile the same character.
         */
        @Specialization(guards = "isFmtBytes(formatCode)", limit = "getCallSiteInlineCacheMaxDepth()")
        static void packBytes(FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, PBytesLike value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Shared @Cached("createEqualityProfile()") PrimitiveValueProfile formatProfile,
                        @CachedLibrary("value") PythonBufferAccessLibrary bufferLib,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packBytesValue(inliningTarget, formatCode, formatProfile.profile(formatCode.formatDef.format), value, buffer, offset, bufferLib, raiseNode);
        }

        /**
         * Caches one byte order only (limit 1); a call with the other order makes packObject
         * replace this specialization.
         */
        @Specialization(guards = "numericSupport == getNumericSupport(formatAlignment)", limit = "1")
        static void packObjectCached(VirtualFrame frame, FormatCode formatCode, FormatAlignment formatAlignment, Object value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Shared @Cached GetLongNode getLongNode,
                        @Shared @Cached CastToJavaBigIntegerNode toJavaBigIntegerNode,
                        @Shared @Cached CanBeDoubleNode canBeDoubleNode,
                        @Shared @Cached PyFloatAsDoubleNode asDoubleNode,
                        @Shared @Cached PyObjectIsTrueNode isTrueNode,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached("createEqualityProfile()") PrimitiveValueProfile formatProfile,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @SuppressWarnings("unused") @Shared @Cached IsBuiltinObjectProfile errorProfile,
                        @Shared @CachedLibrary(limit = "2") PythonBufferAccessLibrary bufferLib,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packObjectValue(frame, formatCode, formatAlignment, value, buffer, offset, inliningTarget, getLongNode, toJavaBigIntegerNode, canBeDoubleNode, asDoubleNode, isTrueNode, numericSupport,
                            formatProfile, profileSigned, bufferLib, raiseNode);
        }

        /**
         * Generic fallback: it looks up the NumericSupport on every call instead of caching it.
         */
        @Specialization(replaces = "packObjectCached")
        static void packObject(VirtualFrame frame, FormatCode formatCode, FormatAlignment formatAlignment, Object value, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Shared @Cached GetLongNode getLongNode,
                        @Shared @Cached CastToJavaBigIntegerNode toJavaBigIntegerNode,
                        @Shared @Cached CanBeDoubleNode canBeDoubleNode,
                        @Shared @Cached PyFloatAsDoubleNode asDoubleNode,
                        @Shared @Cached PyObjectIsTrueNode isTrueNode,
                        @Shared @Cached("createEqualityProfile()") PrimitiveValueProfile formatProfile,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @SuppressWarnings("unused") @Shared @Cached IsBuiltinObjectProfile errorProfile,
                        @Shared @CachedLibrary(limit = "2") PythonBufferAccessLibrary bufferLib,
                        @Shared @Cached PRaiseNode.Lazy raiseNode) {
            packObjectValue(frame, formatCode, formatAlignment, value, buffer, offset, inliningTarget, getLongNode, toJavaBigIntegerNode, canBeDoubleNode, asDoubleNode, isTrueNode,
                            getNumericSupport(formatAlignment), formatProfile, profileSigned, bufferLib, raiseNode);
        }

        /**
         * Converts an arbitrary object according to the format character. Each branch either
         * writes the field or throws, so a return always means the bytes at offset were written.
         */
        private static void packObjectValue(VirtualFrame frame, FormatCode formatCode, FormatAlignment formatAlignment, Object value, byte[] buffer, int offset, Node inliningTarget,
                        GetLongNode getLongNode, CastToJavaBigIntegerNode toJavaBigIntegerNode, CanBeDoubleNode canBeDoubleNode, PyFloatAsDoubleNode asDoubleNode, PyObjectIsTrueNode isTrueNode,
                        NumericSupport numericSupport, PrimitiveValueProfile formatProfile, InlinedConditionProfile profileSigned,
                        PythonBufferAccessLibrary bufferLib, PRaiseNode.Lazy raiseNode) {
            // Profiling the character lets a site that always sees one code fold this switch down
            // to a single branch.
            char format = formatProfile.profile(formatCode.formatDef.format);
            switch (format) {
                case 'c':
                case 's':
                case 'p':
                    // Bytes codes accept only bytes-like values; 'c' gets its own one-byte
                    // message, and 's' and 'p' name the code and require bytes.
                    if (value instanceof PBytesLike) {
                        packBytesValue(inliningTarget, formatCode, format, value, buffer, offset, bufferLib, raiseNode);
                    } else if (format == 'c') {
                        throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_CHR_FMT_BYTES_1);
                    } else {
                        throw raiseNode.get(inliningTarget).raise(StructError, ARG_FOR_N_MUST_BE, charName(format), "bytes");
                    }
                    return;
                case '?':
                    // Uses Python truth, so any object packs: an empty list stores 0 and a
                    // non-empty string stores 1. `__bool__` may run, which is why the frame is
                    // passed.
                    buffer[offset] = (byte) (isTrueNode.execute(frame, inliningTarget, value) ? 1 : 0);
                    return;
                case 'e':
                case 'f':
                case 'd': {
                    // Objects that cannot become a double are rejected up front with StructError
                    // instead of the conversion's own error.
                    if (!canBeDoubleNode.execute(inliningTarget, value)) {
                        throw raiseNode.get(inliningTarget).raise(StructError, ARG_NOT_T, "a float");
                    }
                    double d;
                    // Any Python exception raised during the conversion itself is also replaced by
                    // the same StructError.
                    try {
                        d = asDoubleNode.execute(frame, inliningTarget, value);
                    } catch (PException e) {
                        // like CPython, any error of the conversion
                        throw raiseNode.get(inliningTarget).raise(StructError, ARG_NOT_T, "a float");
                    }
                    packDoubleValue(inliningTarget, formatCode, formatAlignment, d, buffer, offset, numericSupport, raiseNode);
                    return;
                }
                case 'P':
                    // A PInt is accepted from -2^63 up to 2^64-1. For example, 2^64 has bitLength
                    // 65 and fails, and -2^63-1 has bitLength 64 while negative and fails. 2^64-1
                    // passes, and its longValue is -1, so its bit pattern is stored.
                    if (value instanceof PInt) {
                        BigInteger v = toJavaBigIntegerNode.execute(inliningTarget, value);
                        if (v.bitLength() > 64 || (v.signum() < 0 && v.bitLength() > 63)) {
                            throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
                        }
                        numericSupport.putLong(buffer, offset, v.longValue(), formatCode.numBytes());
                    } else {
                        // Non-PInt values go through GetLongNode in signed mode, so negative
                        // pointers are allowed and overflow past the long range raises
                        // StructError.
                        numericSupport.putLong(buffer, offset, getLongNode.execute(frame, value, true), formatCode.numBytes());
                    }
                    return;
                // Integer codes; a PInt goes through packBigInteger so that values at or above
                // 2^63 can still be packed for unsigned codes.
                default:
                    // the integer codes ('x' makes no code)
                    if (value instanceof PInt) {
                        packBigInteger(inliningTarget, formatCode, formatAlignment, toJavaBigIntegerNode.execute(inliningTarget, value), buffer, offset, numericSupport, raiseNode);
                    } else {
                        // unsignedBits is true for unsigned codes other than 'B' and little-endian
                        // 'H'. For these, GetLongNode runs unsigned, accepts 0 to 2^64-1 and
                        // returns the bit pattern, which packLongValue must not read as a negative
                        // number.
                        boolean signed = profileSigned.profile(inliningTarget, formatCode.formatDef.isSigned());
                        // unsigned values that CPython reads as a C unsigned long come back as their bit pattern
                        boolean unsignedBits = !signed && !convertsAsLong(formatCode, formatAlignment);
                        long v = getLongNode.execute(frame, value, !unsignedBits);
                        packLongValue(inliningTarget, formatCode, formatAlignment, v, signed, unsignedBits, buffer, offset, numericSupport, raiseNode);
                    }
            }
        }

        /**
         * Lays out the three bytes codes. For 's', fields longer than the value keep whatever the
         * buffer already held past the copied bytes, because this method writes only the copied
         * bytes.
         */
        private static void packBytesValue(Node inliningTarget, FormatCode formatCode, char format, Object value, byte[] buffer, int offset, PythonBufferAccessLibrary bufferLib,
                        PRaiseNode.Lazy raiseNode) {
            int n = bufferLib.getBufferLength(value);
            if (format == 'c') {
                // 'c' needs a real PBytes of length exactly 1, so a one-byte bytearray is rejected
                // here even though it is bytes-like.
                if (!(value instanceof PBytes) || n != 1) {
                    throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_CHR_FMT_BYTES_1);
                }
                buffer[offset] = bufferLib.readByte(value, 0);
            } else if (format == 's') {
                // 's' truncates silently: a 5-byte value in a 3-byte field copies 3 bytes.
                bufferLib.readIntoByteArray(value, 0, buffer, offset, Math.min(n, formatCode.size));
            } else if (formatCode.size > 0) {
                // 'p' keeps the first byte for the length, so at most size-1 data bytes fit. For
                // size 10 and b"abc", m is 3, data goes to offset+1..offset+3 and the prefix is 3.
                // The prefix is capped at 255, so for size 300 and 299 data bytes it stores 255. A
                // size of 0 writes nothing.
                int m = Math.min(n, formatCode.size - 1);
                bufferLib.readIntoByteArray(value, 0, buffer, offset + 1, m);
                buffer[offset] = (byte) Math.min(m, 255);
            }
        }

        /**
         * Range-checks a long for the code's width and then stores it. When unsignedBits is true,
         * the long is a 64-bit unsigned bit pattern and may be negative.
         */
        static void packLongValue(Node inliningTarget, FormatCode formatCode, FormatAlignment formatAlignment, long value, boolean signed, boolean unsignedBits, byte[] buffer, int offset,
                        NumericSupport numericSupport, PRaiseNode.Lazy raiseNode) {
            int numBytes = formatCode.numBytes();
            if (signed) {
                // Signed 8-byte codes need no check, since every long fits. Narrower ones accept
                // -2^(8n-1) to 2^(8n-1)-1; for 'h' (n = 2) that is -32768 to 32767.
                if (numBytes < 8) {
                    long max = (1L << (numBytes * 8 - 1)) - 1;
                    if (value < -max - 1 || value > max) {
                        throw rangeError(inliningTarget, formatCode, formatAlignment, -max - 1, max, raiseNode);
                    }
                }
            } else if (!unsignedBits || numBytes < 8) {
                // Unsigned widths below 8 bytes allow 0 to 2^(8n)-1, for 'H' that is 65535. An
                // 8-byte check happens only when the value is not a bit pattern, where any
                // non-negative long is in range.
                long max = numBytes < 8 ? (1L << (numBytes * 8)) - 1 : Long.MAX_VALUE;
                // Which message a negative value gets depends on whether its path matches
                // convertsAsLong. A Java -1 for 'I' (unsignedBits false, not converted as long)
                // gets the generic out-of-range error. A PInt of 2^63 for 'I' (unsignedBits true)
                // falls to rangeError with 0 to 4294967295.
                if (value < 0 && unsignedBits == convertsAsLong(formatCode, formatAlignment)) {
                    // a C long above LONG_MAX, or a negative int for a C unsigned long
                    throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
                } else if (value < 0 || value > max) {
                    throw rangeError(inliningTarget, formatCode, formatAlignment, 0, max, raiseNode);
                }
            }
            // Only values that passed the checks above reach the store, written numBytes wide in
            // numericSupport's byte order.
            numericSupport.putLong(buffer, offset, value, numBytes);
        }

        /**
         * Splits a BigInteger three ways: values fitting a long use the normal checks; positive
         * values of up to 64 bits for unsigned codes use their bit pattern; anything else is out
         * of range. For example, 2^64-1 with 'Q' stores all ones, while with 'I' it reaches
         * packLongValue and fails its range check.
         */
        static void packBigInteger(Node inliningTarget, FormatCode formatCode, FormatAlignment formatAlignment, BigInteger value, byte[] buffer, int offset, NumericSupport numericSupport,
                        PRaiseNode.Lazy raiseNode) {
            boolean signed = formatCode.formatDef.isSigned();
            if (PInt.bigIntegerFitsInLong(value)) {
                packLongValue(inliningTarget, formatCode, formatAlignment, PInt.longValue(value), signed, false, buffer, offset, numericSupport, raiseNode);
            } else if (!signed && value.signum() > 0 && value.bitLength() <= 64) {
                packLongValue(inliningTarget, formatCode, formatAlignment, PInt.longValue(value), false, true, buffer, offset, numericSupport, raiseNode);
            } else {
                throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
            }
        }

        /**
         * Like CPython, 'B' and little-endian 'H' read the value as a C long, so that negative values
         * get the range message; the other unsigned codes read it as a C unsigned long.
         */
        private static boolean convertsAsLong(FormatCode formatCode, FormatAlignment formatAlignment) {
            // Decides both GetLongNode's signed mode in packObjectValue and which of the two range
            // messages packLongValue raises.
            char c = formatCode.formatDef.format;
            return c == 'B' || (c == 'H' && !formatAlignment.isBigEndian());
        }

        /**
         * Declared to return PException so callers can write `throw rangeError(...)`, but it
         * always throws itself. Only 'b', 'B' and little-endian 'h'/'H' get spelled-out names;
         * big-endian 'h' or 'i' is shown as the quoted character, such as 'i'.
         */
        private static PException rangeError(Node inliningTarget, FormatCode formatCode, FormatAlignment formatAlignment, long min, long max, PRaiseNode.Lazy raiseNode) {
            char c = formatCode.formatDef.format;
            String name;
            if (c == 'b') {
                name = "byte";
            } else if (c == 'B') {
                name = "ubyte";
            } else if (c == 'h' && !formatAlignment.isBigEndian()) {
                name = "short";
            } else if (c == 'H' && !formatAlignment.isBigEndian()) {
                name = "ushort";
            } else {
                name = charName(c);
            }
            throw raiseNode.get(inliningTarget).raise(StructError, FMT_REQ_RANGE, name, min, max);
        }

        /**
         * 4-byte values take the cast path when native or non-finite, and 8-byte values always
         * store their raw bits. Half-float NaN is written directly; every other case, including
         * finite non-native 4-byte values, goes to putDouble, which is handed raiseNode and may
         * raise through it.
         */
        static void packDoubleValue(Node inliningTarget, FormatCode formatCode, FormatAlignment formatAlignment, double value, byte[] buffer, int offset, NumericSupport numericSupport,
                        PRaiseNode.Lazy raiseNode) {
            int numBytes = formatCode.numBytes();
            if (numBytes == 4 && (formatAlignment.isNative() || !Double.isFinite(value))) {
                // a native float is a C cast: too large values become infinities; infinities and
                // NaN (with sign and payload) pack as they are in every mode
                numericSupport.putInt(buffer, offset, Float.floatToRawIntBits((float) value));
            } else if (numBytes == 8) {
                // Raw bits keep NaN payloads and signed zeros exactly as they are.
                numericSupport.putLong(buffer, offset, Double.doubleToRawLongBits(value));
            } else if (Double.isNaN(value)) {
                // the half-float quiet NaN of value's sign
                numericSupport.putShort(buffer, offset, (short) (Double.doubleToRawLongBits(value) < 0 ? 0xfe00 : 0x7e00));
            } else {
                // Remaining cases are finite 4-byte non-native values and all 2-byte non-NaN
                // values.
                numericSupport.putDouble(inliningTarget, buffer, offset, value, numBytes, raiseNode);
            }
        }

        /**
         * Used only to build error messages; the boundary keeps string concatenation out of
         * compiled code. 's' becomes "'s'".
         */
        @TruffleBoundary
        static String charName(char c) {
            return "'" + c + "'";
        }
    }

    /**
     * Unpacks the value at {@code offset} of {@code buffer}, by the format code's rules.
     */
    public abstract static class UnpackValueNode extends StructBaseNode {
        /**
         * Takes no frame, because unpacking never calls back into Python code.
         */
        public abstract Object execute(FormatCode formatCode, FormatAlignment formatAlignment, byte[] buffer, int offset);

        /**
         * Caches numBytes and the byte order per instance, up to getNumBytesLimit instances.
         */
        @Specialization(guards = {"isFmtInteger(formatCode)", "numBytes == formatCode.numBytes()", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "getNumBytesLimit()")
        static Object unpack8Cached(FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("formatCode.numBytes()") int numBytes,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport,
                        @Shared @Cached InlinedConditionProfile profilePIntResult,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @Shared @Cached PythonObjectFactory.Lazy factory) {
            return unpackInteger(inliningTarget, buffer, offset, numBytes, profileSigned.profile(inliningTarget, formatCode.formatDef.isSigned()), numericSupport, profilePIntResult, factory);
        }

        /**
         * Generic replacement that reads numBytes and byte order on every call.
         */
        @Specialization(guards = "isFmtInteger(formatCode)", replaces = "unpack8Cached")
        static Object unpack8(FormatCode formatCode, FormatAlignment formatAlignment, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Shared @Cached InlinedConditionProfile profilePIntResult,
                        @Shared @Cached InlinedConditionProfile profileSigned,
                        @Shared @Cached PythonObjectFactory.Lazy factory) {
            return unpackInteger(inliningTarget, buffer, offset, formatCode.numBytes(), profileSigned.profile(inliningTarget, formatCode.formatDef.isSigned()),
                            getNumericSupport(formatAlignment), profilePIntResult, factory);
        }

        /**
         * The width picks the float type: 2 bytes half, 4 bytes float widened to double, anything
         * else double.
         */
        @Specialization(guards = {"isFmtFloat(formatCode)", "numericSupport == getNumericSupport(formatAlignment)"}, limit = "3")
        static Object unpackFloat8(FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, byte[] buffer, int offset,
                        @Cached("getNumericSupport(formatAlignment)") NumericSupport numericSupport) {
            switch (formatCode.numBytes()) {
                case 2:
                    double h = numericSupport.getHalfFloat(buffer, offset);
                    // The half-float reader's NaN carries no sign, so the sign is copied from the
                    // raw short: a stored 0xfe00 reads as a negative short and yields a negative
                    // NaN.
                    return Double.isNaN(h) ? Math.copySign(h, numericSupport.getShort(buffer, offset)) : h;
                case 4:
                    return (double) numericSupport.getFloat(buffer, offset);
                default:
                    return numericSupport.getDouble(buffer, offset);
            }
        }

        /**
         * Only native alignment has a pointer path here. A read value with the top bit set is
         * negative as a long and becomes a PInt holding the unsigned value.
         */
        @Specialization(guards = {"isFmtVoidPtr(formatCode)", "formatAlignment.isNative()"})
        static Object unpackVoidPtr(FormatCode formatCode, FormatAlignment formatAlignment, byte[] buffer, int offset,
                        @SuppressWarnings("unused") @Shared @Cached PRaiseNode raiseNode) {
            long v = getNumericSupport(formatAlignment).getLongUnsigned(buffer, offset, formatCode.numBytes());
            return v >= 0 ? (Object) v : createUnsigned(v);
        }

        @Specialization(guards = "isFmtBoolean(formatCode)")
        static Object unpackBool(@SuppressWarnings("unused") FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, byte[] buffer, int offset) {
            // Any non-zero byte reads as true, so a stored 2 unpacks as True.
            return buffer[offset] != 0;
        }

        @Specialization(guards = "isFmtBytes(formatCode)")
        static Object unpackBytes(FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, byte[] buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("createIdentityProfile()") ValueProfile formatProfile,
                        @Shared @Cached PythonObjectFactory.Lazy factory) {
            // Profiling by identity lets compiled code treat the FormatDef, and so its format
            // character, as a constant.
            FormatCode.FormatDef def = formatProfile.profile(formatCode.formatDef);
            int start = offset;
            int n = formatCode.size;
            // For 'p' the first byte is read unsigned and capped at size-1, so in a 10-byte field
            // a prefix of 200 gives 9 bytes. With size 0 the prefix is not read and empty bytes
            // are returned.
            if (def.format == 'p' && n > 0) {
                start++;
                n = Math.min(buffer[offset] & 0xff, n - 1);
            }
            byte[] bytes = new byte[n];
            System.arraycopy(buffer, start, bytes, 0, n);
            return factory.get(inliningTarget).createBytes(bytes);
        }

        /**
         * Every code outside the five supported groups fails with NotImplementedError naming the
         * character.
         */
        @Specialization(guards = "!isSupportedFormat(formatCode)")
        static Object unpackUnsupported(FormatCode formatCode, @SuppressWarnings("unused") FormatAlignment formatAlignment, @SuppressWarnings("unused") byte[] buffer,
                        @SuppressWarnings("unused") int offset,
                        @Shared @Cached PRaiseNode raiseNode) {
            throw raiseNode.raise(NotImplementedError, STRUCT_FMT_NOT_YET_SUPPORTED, PackValueNode.charName(formatCode.formatDef.format));
        }

        /**
         * Reads numBytes as unsigned, then sign-extends for signed codes by shifting left and
         * back. For 2 bytes of 0xFFFF the shift is 48 and the result is -1; for 8 bytes the shift
         * is 0 and the value is unchanged.
         */
        private static Object unpackInteger(Node inliningTarget, byte[] buffer, int offset, int numBytes, boolean signed, NumericSupport numericSupport,
                        InlinedConditionProfile profilePIntResult, PythonObjectFactory.Lazy factory) {
            long v = numericSupport.getLongUnsigned(buffer, offset, numBytes);
            if (signed) {
                int shift = 64 - numBytes * 8;
                v = (v << shift) >> shift;
            } else if (profilePIntResult.profile(inliningTarget, v < 0)) {
                return factory.get(inliningTarget).createInt(PInt.longToUnsignedBigInteger(v));
            }
            // Results that fit a Java int are returned as int: every 1- and 2-byte value and
            // signed 4-byte values. Unsigned 4-byte values reach 4294967295 and stay long.
            return numBytes <= 2 || (signed && numBytes == 4) ? (Object) (int) v : (Object) v;
        }

        /**
         * unpackVoidPtr has no cached factory, so the uncached one is used behind a boundary.
         */
        @TruffleBoundary
        private static Object createUnsigned(long v) {
            return PythonObjectFactory.getUncached().createInt(PInt.longToUnsignedBigInteger(v));
        }
    }

    /**
     * Converts an object to a Java long as CPython's struct module does: the object must be an int
     * or have {@code __index__}. With {@code signed} false the value must fit in 64 unsigned bits
     * and is returned as its bit pattern.
     */
    public abstract static class GetLongNode extends PNodeWithContext {
        /**
         * signed chooses whether to return a Java long in the long range, or an unsigned 64-bit
         * value as its bit pattern.
         */
        public abstract long execute(VirtualFrame frame, Object value, boolean signed);

        @Specialization
        static long get(VirtualFrame frame, Object value, boolean signed,
                        @Bind("this") Node inliningTarget,
                        @Cached IsBuiltinObjectProfile errorProfile,
                        @Cached PyIndexCheckNode indexCheckNode,
                        @Cached PyLongCheckNode pyLongCheckNode,
                        @Cached PyNumberIndexNode indexNode,
                        @Cached PyLongAsLongNode pyLongAsLongNode,
                        @Cached PRaiseNode.Lazy raiseNode) {
            Object v = value;
            // Python ints skip `__index__`; anything else must support `__index__` or fails with
            // StructError, not TypeError.
            if (!pyLongCheckNode.execute(inliningTarget, v)) {
                if (!indexCheckNode.execute(inliningTarget, v)) {
                    throw raiseNode.get(inliningTarget).raise(StructError, ARG_NOT_T, "an integer");
                }
                v = indexNode.execute(frame, inliningTarget, v);
            }
            // In unsigned mode a PInt must be non-negative and at most 64 bits wide; its longValue
            // is the bit pattern, so 2^64-1 returns -1.
            if (!signed && v instanceof PInt) {
                PInt p = (PInt) v;
                if (p.isNegative() || p.bitLength() > 64) {
                    throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
                }
                return p.longValue();
            }
            // Values not handled above go through the long conversion: overflow errors become
            // StructError and every other Python exception is rethrown unchanged.
            long result;
            try {
                result = pyLongAsLongNode.execute(frame, inliningTarget, v);
            } catch (PException e) {
                if (!errorProfile.profileException(inliningTarget, e, OverflowError)) {
                    throw e;
                }
                throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
            }
            // In unsigned mode small negative ints that reach this point, such as a Java -1, are
            // rejected here.
            if (!signed && result < 0) {
                throw raiseNode.get(inliningTarget).raise(StructError, ARG_O_O_RANGE);
            }
            return result;
        }
    }
}
