/*
 * Implements the Struct methods and properties on top of a PStruct's parsed codes. pack and
 * pack_into go through packInternal, which writes each value at offset + code.offset + r *
 * code.size. unpack, unpack_from and iter_unpack read values back in the same order through
 * unpackInternal, using unpackFromBuffer for acquired buffers. Buffer arguments arrive already
 * acquired by the argument clinic conversions. Every path therefore releases them in a finally
 * block, or for iter_unpack hands them to the iterator. checkedStart holds the offset rules that
 * pack_into and unpack_from share.
 */
package com.oracle.graal.python.enterprise.builtins.objects.struct;

import static com.oracle.graal.python.builtins.PythonBuiltinClassType.StructError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.TypeError;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_ITER_CANNOT_UNPACK_FROM_STRUCT_OF_SIZE_0;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_ITER_UNPACK_REQ_A_BUFFER_OF_A_MUL_OF_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_NOT_ENOUGH_DATA_TO_UNPACK_N_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_NO_SPACE_TO_PACK_N_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_OFFSET_OUT_OF_RANGE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_PACK_EXPECTED_N_ITEMS_GOT_K;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_PACK_INTO_REQ_BUFFER_TO_PACK;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_UNPACK_FROM_REQ_AT_LEAST_N_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.UNPACK_REQ_A_BUFFER_OF_N_BYTES;
import static com.oracle.graal.python.util.PythonUtils.TS_ENCODING;

import java.util.List;

import com.oracle.graal.python.annotations.ArgumentClinic;
import com.oracle.graal.python.annotations.ArgumentClinic.ClinicConversion;
import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.enterprise.builtins.objects.iterator.PStructUnpackIterator;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructNodes.PackValueNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructNodes.UnpackValueNode;
import com.oracle.graal.python.nodes.ErrorMessages;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonBinaryClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonTernaryClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonVarargsBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentCastNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentClinicProvider;
import com.oracle.graal.python.nodes.function.builtins.clinic.JavaIntConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ReadableBufferConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.WritableBufferConversionNode;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

@CoreFunctions(extendClasses = PythonBuiltinClassType.PStruct)
public final class StructBuiltins extends PythonBuiltins {

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return StructBuiltinsFactory.getFactories();
    }

    /**
     * args is consumed in code order, one value per repeat, so args.length must equal getLen() or
     * the loop runs past its end. Both callers check this before calling.
     */
    static void packInternal(VirtualFrame frame, PStruct self, PackValueNode packValueNode, Object[] args, byte[] buffer, int offset) {
        FormatCode[] codes = self.getCodes();
        FormatAlignment formatAlignment = self.getFormatAlignment();
        int k = 0;
        for (FormatCode code : codes) {
            for (int r = 0; r < code.repeat; r++) {
                // For example, a code with offset 4, size 2 and repeat 3 at base offset 0 writes
                // to bytes 4, 6 and 8.
                packValueNode.execute(frame, code, formatAlignment, args[k++], buffer, offset + code.offset + r * code.size);
            }
        }
    }

    /**
     * Where {@code size} bytes at {@code offset} of a buffer of {@code bufferLen} bytes start; a
     * negative offset counts from the end. As in CPython, {@code tooNearEnd} is raised first for a
     * negative offset nearer the end than {@code size}, then the offset's range is checked, then
     * {@code tooSmall} when the bytes don't fit.
     */
    static int checkedStart(Node inliningTarget, int offset, int size, int bufferLen, TruffleString tooNearEnd, TruffleString tooSmall, PRaiseNode.Lazy raiseNode) {
        // Worked with bufferLen 10 and size 4: offset -4 gives start 6, which fits exactly. Offset
        // -2 raises tooNearEnd because 2 < 4. Offset -12 raises out of range because -12 + 10 < 0.
        // Offset 8 raises tooSmall, needing 12 bytes.
        int start = offset;
        if (start < 0) {
            if (-start < size) {
                throw raiseNode.get(inliningTarget).raise(StructError, tooNearEnd, size, offset);
            }
            if (start + bufferLen < 0) {
                throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_OFFSET_OUT_OF_RANGE, offset, bufferLen);
            }
            start += bufferLen;
        }
        // A positive offset past the end also lands here, because bufferLen - start is then
        // negative.
        if (bufferLen - start < size) {
            // The sum is taken as long so that a start near Integer.MAX_VALUE plus size cannot
            // overflow in the message.
            throw raiseNode.get(inliningTarget).raise(StructError, tooSmall, (long) size + start, size, start, bufferLen);
        }
        return start;
    }

    /**
     * The values of one packed struct that starts at {@code offset} of {@code bytes}.
     */
    public static Object[] unpackInternal(PStruct self, UnpackValueNode unpackValueNode, byte[] bytes, int offset) {
        FormatCode[] codes = self.getCodes();
        FormatAlignment formatAlignment = self.getFormatAlignment();
        // values has exactly getLen() slots, and the loops fill each slot once in code order.
        Object[] values = new Object[self.getLen()];
        int k = 0;
        for (FormatCode code : codes) {
            for (int r = 0; r < code.repeat; r++) {
                values[k++] = unpackValueNode.execute(code, formatAlignment, bytes, offset + code.offset + r * code.size);
            }
        }
        return values;
    }

    /**
     * Acquired buffers are read from their own array where they have one, else from a copy of the
     * needed range.
     */
    static Object[] unpackFromBuffer(PStruct self, Object buffer, int offset, PythonBufferAccessLibrary bufferLib, UnpackValueNode unpackValueNode) {
        // With an internal array, the offset indexes that array directly. Without one, only
        // getSize() bytes from offset are copied and read from 0. Callers must first ensure that
        // offset + getSize() lies within the buffer.
        if (bufferLib.hasInternalByteArray(buffer)) {
            return unpackInternal(self, unpackValueNode, bufferLib.getInternalByteArray(buffer), offset);
        }
        return unpackInternal(self, unpackValueNode, bufferLib.getCopyOfRange(buffer, offset, offset + self.getSize()), 0);
    }

    @Builtin(name = "pack", minNumOfPositionalArgs = 1, takesVarArgs = true, takesVarKeywordArgs = true)
    @GenerateNodeFactory
    public abstract static class StructPackNode extends PythonVarargsBuiltinNode {

        @Specialization
        Object pack(VirtualFrame frame, PStruct self, Object[] args, PKeyword[] keywords,
                        @Cached PackValueNode packValueNode,
                        @Cached PythonObjectFactory factory) {
            // Keywords are accepted by the signature only so that passing them gives this specific
            // TypeError.
            if (keywords.length != 0) {
                throw raise(TypeError, ErrorMessages.S_TAKES_NO_KEYWORD_ARGS, "Struct.pack()");
            }
            if (args.length != self.getLen()) {
                throw raise(StructError, STRUCT_PACK_EXPECTED_N_ITEMS_GOT_K, self.getLen(), args.length);
            }
            // A new Java array is zero-filled, so bytes that no code writes, such as padding, stay
            // 0.
            byte[] bytes = new byte[self.getSize()];
            packInternal(frame, self, packValueNode, args, bytes, 0);
            return factory.createBytes(bytes);
        }
    }

    @Builtin(name = "pack_into", minNumOfPositionalArgs = 3, numOfPositionalOnlyArgs = 3, parameterNames = {"$self", "buffer", "offset"}, takesVarArgs = true)
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.WritableBuffer)
    @ArgumentClinic(name = "offset", conversion = ClinicConversion.Int)
    @GenerateNodeFactory
    public abstract static class StructPackIntoNode extends PythonClinicBuiltinNode {

        public abstract Object execute(VirtualFrame frame, PStruct self, Object buffer, int offset, Object[] args);

        @Specialization(limit = "3")
        Object packInto(VirtualFrame frame, PStruct self, Object buffer, int offset, Object[] args,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary("buffer") PythonBufferAccessLibrary bufferLib,
                        @Cached PackValueNode packValueNode,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // The try block covers the count check as well, so the acquired buffer is released on
            // every exit.
            try {
                int size = self.getSize();
                if (args.length != self.getLen()) {
                    throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_PACK_EXPECTED_N_ITEMS_GOT_K, self.getLen(), args.length);
                }
                // The range is checked before anything is packed. Values are packed into a
                // temporary array and copied only at the end, so a value that fails to convert
                // leaves the target buffer unchanged.
                int start = checkedStart(inliningTarget, offset, size, bufferLib.getBufferLength(buffer), STRUCT_NO_SPACE_TO_PACK_N_BYTES, STRUCT_PACK_INTO_REQ_BUFFER_TO_PACK, raiseNode);
                byte[] bytes = new byte[size];
                packInternal(frame, self, packValueNode, args, bytes, 0);
                bufferLib.writeFromByteArray(buffer, start, bytes, 0, size);
                return PNone.NONE;
            } finally {
                bufferLib.release(buffer, frame, indirectCallData);
            }
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructPackIntoNodeClinicProvider.INSTANCE;
        }

        public static StructPackIntoNode create() {
            return StructBuiltinsFactory.StructPackIntoNodeFactory.create(null);
        }
    }

    @Builtin(name = "unpack", minNumOfPositionalArgs = 2, numOfPositionalOnlyArgs = 2, parameterNames = {"$self", "buffer"})
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @GenerateNodeFactory
    public abstract static class StructUnpackNode extends PythonBinaryClinicBuiltinNode {

        public abstract Object execute(VirtualFrame frame, PStruct self, Object buffer);

        @Specialization(limit = "3")
        Object unpack(VirtualFrame frame, PStruct self, Object buffer,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary("buffer") PythonBufferAccessLibrary bufferLib,
                        @Cached UnpackValueNode unpackValueNode,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            try {
                // unpack needs exactly getSize() bytes, not at least that many; a 4-byte struct
                // rejects 5 bytes.
                if (bufferLib.getBufferLength(buffer) != self.getSize()) {
                    throw raiseNode.get(inliningTarget).raise(StructError, UNPACK_REQ_A_BUFFER_OF_N_BYTES, self.getSize());
                }
                // The offset is 0 because the length has just been shown to equal the size.
                return factory.createTuple(unpackFromBuffer(self, buffer, 0, bufferLib, unpackValueNode));
            } finally {
                bufferLib.release(buffer, frame, indirectCallData);
            }
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructUnpackNodeClinicProvider.INSTANCE;
        }
    }

    @Builtin(name = "iter_unpack", minNumOfPositionalArgs = 2, numOfPositionalOnlyArgs = 2, parameterNames = {"$self", "buffer"})
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @GenerateNodeFactory
    public abstract static class StructIterUnpackNode extends PythonBinaryClinicBuiltinNode {

        public abstract Object execute(VirtualFrame frame, PStruct self, Object buffer);

        @Specialization(limit = "3")
        Object iterUnpack(VirtualFrame frame, PStruct self, Object buffer,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary("buffer") PythonBufferAccessLibrary bufferLib,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            int size = self.getSize();
            // A size of 0 would make the modulo below throw ArithmeticException, so it is rejected
            // first.
            if (size == 0) {
                // There is no finally block here. The buffer is released by hand before each
                // raise, because on success it must stay acquired for the iterator.
                bufferLib.release(buffer, frame, indirectCallData);
                throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_ITER_CANNOT_UNPACK_FROM_STRUCT_OF_SIZE_0);
            }
            // For example, size 4 with 10 bytes leaves 2 over and is rejected. An empty buffer
            // passes this check.
            if (bufferLib.getBufferLength(buffer) % size != 0) {
                bufferLib.release(buffer, frame, indirectCallData);
                throw raiseNode.get(inliningTarget).raise(StructError, STRUCT_ITER_UNPACK_REQ_A_BUFFER_OF_A_MUL_OF_BYTES, size);
            }
            // the iterator owns the buffer from here on and releases it when it is exhausted
            PythonBuiltinClassType cls = PythonBuiltinClassType.PStructUnpackIterator;
            return factory.trace(new PStructUnpackIterator(cls, factory.getShape(cls), self, buffer));
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            // iter_unpack uses the same conversion for buffer as unpack.
            return StructUnpackNodeClinicProvider.INSTANCE;
        }
    }

    @Builtin(name = "unpack_from", minNumOfPositionalArgs = 2, parameterNames = {"$self", "buffer", "offset"})
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @ArgumentClinic(name = "offset", conversion = ClinicConversion.Int, defaultValue = "0")
    @GenerateNodeFactory
    public abstract static class StructUnpackFromNode extends PythonTernaryClinicBuiltinNode {

        public abstract Object execute(VirtualFrame frame, PStruct self, Object buffer, int offset);

        @Specialization(limit = "3")
        Object unpackFrom(VirtualFrame frame, PStruct self, Object buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary("buffer") PythonBufferAccessLibrary bufferLib,
                        @Cached UnpackValueNode unpackValueNode,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            try {
                int size = self.getSize();
                // unpack_from needs at least size bytes after start; any bytes beyond that are
                // ignored.
                int start = checkedStart(inliningTarget, offset, size, bufferLib.getBufferLength(buffer), STRUCT_NOT_ENOUGH_DATA_TO_UNPACK_N_BYTES, STRUCT_UNPACK_FROM_REQ_AT_LEAST_N_BYTES,
                                raiseNode);
                // start has already been resolved, so a negative offset counted from the end
                // reaches unpackFromBuffer as a plain index.
                return factory.createTuple(unpackFromBuffer(self, buffer, start, bufferLib, unpackValueNode));
            } finally {
                bufferLib.release(buffer, frame, indirectCallData);
            }
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructUnpackFromNodeClinicProvider.INSTANCE;
        }
    }

    /**
     * Struct's sixth method in CPython 3.10 is {@code __sizeof__}; here it gives the packed size.
     */
    @Builtin(name = "__sizeof__", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class StructCalcSizeNode extends PythonUnaryBuiltinNode {
        @Specialization
        Object calcSize(PStruct self) {
            // The same packed size that the size property returns.
            return self.getSize();
        }
    }

    @Builtin(name = "size", minNumOfPositionalArgs = 1, isGetter = true)
    @GenerateNodeFactory
    public abstract static class GetStructSizeNode extends PythonBuiltinNode {
        @Specialization
        Object get(PStruct self) {
            return self.getSize();
        }
    }

    @Builtin(name = "format", minNumOfPositionalArgs = 1, isGetter = true)
    @GenerateNodeFactory
    public abstract static class GetStructFormat extends PythonBuiltinNode {
        @Specialization
        Object get(PStruct self,
                        @Cached TruffleString.FromByteArrayNode fromBytes,
                        @Cached TruffleString.SwitchEncodingNode switchEncoding) {
            // The stored format bytes are decoded as US-ASCII and then switched to the runtime's
            // string encoding.
            return switchEncoding.execute(fromBytes.execute(self.getFormat(), TruffleString.Encoding.US_ASCII), TS_ENCODING);
        }
    }

    /**
     * Argument conversions of Struct.pack_into: index 1 a writable buffer, index 2 an int.
     */
    static final class StructPackIntoNodeClinicProvider extends ArgumentClinicProvider {
        static final StructPackIntoNodeClinicProvider INSTANCE = new StructPackIntoNodeClinicProvider();

        private StructPackIntoNodeClinicProvider() {
            super(1, 5, 1, 1, 6);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            switch (argIndex) {
                case 1:
                    // "pack_into" names the function in conversion error messages.
                    return WritableBufferConversionNode.create("pack_into");
                case 2:
                    return JavaIntConversionNode.create(false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }

    /**
     * Argument conversions of Struct.unpack and Struct.iter_unpack: index 1 a readable buffer.
     */
    static final class StructUnpackNodeClinicProvider extends ArgumentClinicProvider {
        static final StructUnpackNodeClinicProvider INSTANCE = new StructUnpackNodeClinicProvider();

        private StructUnpackNodeClinicProvider() {
            super(1, 1, 1, 1, 2);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            // Only index 1 is converted here; every other index keeps the base provider's
            // behaviour.
            return argIndex == 1 ? ReadableBufferConversionNode.create(false) : super.createCastNode(argIndex, builtin);
        }
    }

    /**
     * Argument conversions of Struct.unpack_from: index 1 a readable buffer, index 2 an int
     * defaulting to 0.
     */
    static final class StructUnpackFromNodeClinicProvider extends ArgumentClinicProvider {
        static final StructUnpackFromNodeClinicProvider INSTANCE = new StructUnpackFromNodeClinicProvider();

        private StructUnpackFromNodeClinicProvider() {
            super(1, 5, 1, 1, 6);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            switch (argIndex) {
                case 1:
                    return ReadableBufferConversionNode.create(false);
                case 2:
                    // When offset is omitted it becomes 0, matching the annotation's defaultValue.
                    return JavaIntConversionNode.create(0, false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }
}
