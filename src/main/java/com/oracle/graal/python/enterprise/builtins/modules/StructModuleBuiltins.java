/*
 * Implements the _struct module by turning a format given as str or bytes into a PStruct, then
 * delegating packing and unpacking to the Struct nodes. A format is parsed by reading an optional
 * alignment prefix, then repeat counts and codes. Module functions first get the Struct through
 * GetStructNode, which reuses parsed Structs from a per-module HashMap keyed by format content,
 * plus a per-call-site cache for one constant format when only one context exists. Where the
 * clinic has already acquired a buffer, a failure to build the Struct releases that buffer before
 * the error propagates. The map holds at most MAXCACHE entries and is emptied whole when full or
 * on _clearcache.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import static com.oracle.graal.python.builtins.PythonBuiltinClassType.StructError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.TypeError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.UnicodeEncodeError;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ARG_MUST_BE_STR_OR_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.BAD_CHR_IN_STRUCT_FMT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.REPEAT_COUNT_WITHOUT_FMT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.STRUCT_SIZE_TOO_LONG;
import static com.oracle.graal.python.enterprise.builtins.util.ASCIIUtils.isAscii;
import static com.oracle.graal.python.util.PythonUtils.TS_ENCODING;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.oracle.graal.python.annotations.ArgumentClinic;
import com.oracle.graal.python.annotations.ArgumentClinic.ClinicConversion;
import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.Python3Core;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.bytes.PBytes;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.builtins.objects.module.PythonModule;
import com.oracle.graal.python.builtins.objects.str.PString;
import com.oracle.graal.python.enterprise.builtins.objects.struct.FormatAlignment;
import com.oracle.graal.python.enterprise.builtins.objects.struct.FormatCode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.PStruct;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructIterUnpackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructPackIntoNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructPackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructUnpackFromNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins.StructUnpackNode;
import com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltinsFactory;
import com.oracle.graal.python.nodes.ErrorMessages;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.attributes.ReadAttributeFromObjectNode;
import com.oracle.graal.python.nodes.call.CallNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonBinaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonQuaternaryClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonTernaryClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentClinicProvider;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.runtime.exception.PException;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Cached.Shared;
import com.oracle.truffle.api.dsl.GenerateCached;
import com.oracle.truffle.api.dsl.GenerateInline;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.object.HiddenKey;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.api.strings.TruffleString.CopyToByteArrayNode;
import com.oracle.truffle.api.strings.TruffleString.GetCodeRangeNode;
import com.oracle.truffle.api.strings.TruffleString.SwitchEncodingNode;

@CoreFunctions(defineModule = "_struct")
public final class StructModuleBuiltins extends PythonBuiltins {

    /**
     * The module keeps its Struct objects per format under this key, as CPython's module state
     * does; {@code _clearcache} empties it.
     */
    private static final HiddenKey STRUCT_CACHE = new HiddenKey("structCache");
    /**
     * Cache capacity; once 100 entries exist, the map is cleared entirely before the next
     * insertion, so it never holds more than 100.
     */
    private static final int MAXCACHE = 100;

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return StructModuleBuiltinsFactory.getFactories();
    }

    @Override
    public void initialize(Python3Core core) {
        super.initialize(core);
        // Both error and StructError name the same exception type, so except clauses using either
        // name catch the same errors.
        addBuiltinConstant("error", StructError);
        addBuiltinConstant("StructError", StructError);
    }

    /**
     * Parses format into a new Struct of class cls; GetStructNode also calls execute directly,
     * always with the builtin PStruct class.
     */
    @Builtin(name = "Struct", constructsClass = PythonBuiltinClassType.PStruct, minNumOfPositionalArgs = 2, parameterNames = {"$cls", "format"})
    @GenerateNodeFactory
    public abstract static class ConstructStructNode extends PythonBinaryBuiltinNode {

        public abstract PStruct execute(Object cls, Object format);

        // Fast path for an ASCII TruffleString: re-encoding to US-ASCII makes every character
        // exactly one byte for createStruct.
        @Specialization(guards = "isAscii(format, getCodeRangeNode)")
        static PStruct struct(Object cls, TruffleString format,
                        @Bind("this") Node inliningTarget,
                        @Shared @Cached CopyToByteArrayNode copyToByteArrayNode,
                        @Shared @Cached SwitchEncodingNode switchEncodingNode,
                        @Shared @Cached GetCodeRangeNode getCodeRangeNode,
                        @Shared @Cached PythonObjectFactory factory) {
            TruffleString ascii = switchEncodingNode.execute(format, TruffleString.Encoding.US_ASCII);
            return createStruct(inliningTarget, cls, copyToByteArrayNode.execute(ascii, TruffleString.Encoding.US_ASCII), factory);
        }

        // A str subclass instance is first cast to its TruffleString and checked for ASCII here,
        // since the guard of the first specialization cannot see inside a PString.
        @Specialization
        static PStruct struct(Object cls, PString format,
                        @Bind("this") Node inliningTarget,
                        @Cached CastToTruffleStringNode castToTruffleStringNode,
                        @Shared @Cached CopyToByteArrayNode copyToByteArrayNode,
                        @Shared @Cached SwitchEncodingNode switchEncodingNode,
                        @Shared @Cached GetCodeRangeNode getCodeRangeNode,
                        @Shared @Cached PythonObjectFactory factory) {
            TruffleString str = castToTruffleStringNode.execute(inliningTarget, format);
            if (!isAscii(str, getCodeRangeNode)) {
                throw raiseNotAscii(inliningTarget, str);
            }
            TruffleString ascii = switchEncodingNode.execute(str, TruffleString.Encoding.US_ASCII);
            return createStruct(inliningTarget, cls, copyToByteArrayNode.execute(ascii, TruffleString.Encoding.US_ASCII), factory);
        }

        // The bytes are copied, so the Struct owns its format array; bytes need no ASCII check,
        // and any byte value goes to the parser.
        @Specialization(limit = "1")
        static PStruct struct(Object cls, PBytes format,
                        @Bind("this") Node inliningTarget,
                        @CachedLibrary("format") PythonBufferAccessLibrary bufferLib,
                        @Shared @Cached PythonObjectFactory factory) {
            return createStruct(inliningTarget, cls, bufferLib.getCopiedByteArray(format), factory);
        }

        // Reached for non-ASCII TruffleStrings and for every type other than str and bytes; the
        // first get UnicodeEncodeError like the PString case, all others TypeError.
        @Specialization(guards = {"!isPBytes(format)", "!isPString(format)", "!isAsciiTruffleString(format, getCodeRangeNode)"})
        static PStruct fallback(@SuppressWarnings("unused") Object cls, Object format,
                        @SuppressWarnings("unused") @Shared @Cached GetCodeRangeNode getCodeRangeNode,
                        @Cached PRaiseNode raiseNode) {
            if (format instanceof TruffleString) {
                throw raiseNotAscii(raiseNode, (TruffleString) format);
            }
            throw raiseNode.raise(TypeError, ARG_MUST_BE_STR_OR_BYTES, "Struct()", format);
        }

        // Used in the fallback guard so that an ASCII TruffleString always takes the first
        // specialization and never the fallback.
        static boolean isAsciiTruffleString(Object format, GetCodeRangeNode getCodeRangeNode) {
            return format instanceof TruffleString && isAscii((TruffleString) format, getCodeRangeNode);
        }

        // Builds UnicodeEncodeError("ascii", format, start, start + 1, "ordinal not in
        // range(128)") for the first non-ASCII character; callers pass only strings that failed
        // the ASCII check, so the scan stops before the end.
        @TruffleBoundary
        private static PException raiseNotAscii(Node raisingNode, TruffleString format) {
            String s = format.toJavaStringUncached();
            int pos = 0;
            while (s.codePointAt(pos) < 128) {
                pos += Character.charCount(s.codePointAt(pos));
            }
            int cpPos = s.codePointCount(0, pos);
            Object[] args = {TruffleString.fromJavaStringUncached("ascii", TS_ENCODING), format, cpPos, cpPos + 1,
                            TruffleString.fromJavaStringUncached("ordinal not in range(128)", TS_ENCODING)};
            // The exception object is created by calling the exception type with args, then raised
            // as a Python exception.
            throw PRaiseNode.raiseExceptionObject(raisingNode, CallNode.getUncached().execute(UnicodeEncodeError, args));
        }

        /**
         * Parses the format as CPython's struct module does and builds the Struct.
         */
        @TruffleBoundary
        static PStruct createStruct(Node inliningTarget, Object cls, byte[] format, PythonObjectFactory factory) {
            int i = 0;
            // An empty format has no prefix and gives a Struct of size 0 with no codes. A leading
            // alignment character is consumed; otherwise native '@' alignment applies and the
            // first byte is parsed as a code.
            FormatAlignment formatAlignment = format.length > 0 ? FormatAlignment.fromChar(format[0]) : null;
            if (formatAlignment != null) {
                i++;
            } else {
                formatAlignment = FormatAlignment.fromChar('@');
            }
            List<FormatCode> codes = new ArrayList<>();
            long size = 0;
            int len = 0;
            while (i < format.length) {
                int c = format[i++] & 0xff;
                // Spaces and the control bytes 9 to 13 are skipped only between fields; after a
                // repeat count the next byte is taken as the code, so "3 i" fails at the space.
                if (c == ' ' || (c >= '\t' && c <= '\r')) {
                    continue;
                }
                long num = 1;
                // Reads a decimal repeat count; for "12h", num is 1 and then 12. The bound is
                // checked after each digit, so the long num is rejected before it can overflow. A
                // count with nothing after it, as in "3", raises.
                if (c >= '0' && c <= '9') {
                    num = c - '0';
                    while (i < format.length && format[i] >= '0' && format[i] <= '9') {
                        num = num * 10 + (format[i++] - '0');
                        if (num > Integer.MAX_VALUE) {
                            throw PRaiseNode.raiseUncached(inliningTarget, StructError, STRUCT_SIZE_TOO_LONG);
                        }
                    }
                    if (i == format.length) {
                        throw PRaiseNode.raiseUncached(inliningTarget, StructError, REPEAT_COUNT_WITHOUT_FMT);
                    }
                    c = format[i++] & 0xff;
                }
                // A NUL byte gets its own error rather than the generic bad-character one.
                if (c == 0) {
                    throw PRaiseNode.raiseUncached(inliningTarget, StructError, ErrorMessages.EMBEDDED_NULL_CHARACTER);
                }
                // The definition gives the byte size and alignment of the code under the chosen
                // alignment mode; unknown bytes yield null.
                FormatCode.FormatDef def = FormatCode.FormatDef.lookup(c, formatAlignment);
                if (def == null) {
                    throw PRaiseNode.raiseUncached(inliningTarget, StructError, BAD_CHR_IN_STRUCT_FMT, String.valueOf((char) c));
                }
                // Pads size up to the next multiple of the code's alignment: with size 5 and
                // alignment 4, (4 - 1) - (5 - 1) % 4 = 3 gives 8, and an aligned size such as 8
                // adds 3 - 7 % 4 = 0. This also happens when num is 0.
                if (def.alignment > 1 && size > 0) {
                    size += (def.alignment - 1) - (size - 1) % def.alignment;
                }
                // Checked before adding, so size always fits in an int; num is at most
                // Integer.MAX_VALUE and the product is computed in long, so the check itself
                // cannot overflow.
                if (num * def.size > Integer.MAX_VALUE - size) {
                    throw PRaiseNode.raiseUncached(inliningTarget, StructError, STRUCT_SIZE_TOO_LONG);
                }
                // s and p form a single value of num bytes: "10s" makes one code of size 10 and
                // count 1, and adds one value.
                if (def.format == 's' || def.format == 'p') {
                    codes.add(FormatCode.create(def, (int) size, (int) num, 1));
                    len++;
                } else if (def.format != 'x' && num > 0) {
                    codes.add(FormatCode.create(def, (int) size, def.size, (int) num));
                    len += (int) num;
                }
                // Moves size past this field, for "3i" by three times the size of i, so the next
                // field's padding starts from here.
                size += num * def.size;
            }
            // size becomes what calcsize returns, and len is the number of values the format
            // describes, one per s or p field and num per other code.
            return factory.trace(new PStruct(cls, factory.getShape(cls), format, formatAlignment, codes.toArray(new FormatCode[0]), (int) size, len));
        }
    }

    /**
     * Returns the Struct for a format, first from a per-call-site cache and otherwise from the
     * module map, building it through constructNode when neither has it.
     */
    @GenerateInline
    @GenerateCached(false)
    abstract static class GetStructNode extends PNodeWithContext {

        abstract PStruct execute(Node inliningTarget, PythonModule struct, Object format, ConstructStructNode constructNode);

        static boolean eq(TruffleString a, TruffleString b, TruffleString.EqualNode eqNode) {
            return eqNode.execute(a, b, TS_ENCODING);
        }

        /**
         * A Struct is kept in the node only in a single context, since nodes can be shared between
         * contexts; formats are compared by content through eqNode, and the Struct is held weakly.
         */
        @Specialization(guards = {"isSingleContext()", "eq(format, cachedFormat, eqNode)"}, limit = "1")
        static PStruct doCachedString(@SuppressWarnings("unused") PythonModule struct, @SuppressWarnings("unused") TruffleString format,
                        @SuppressWarnings("unused") ConstructStructNode constructNode,
                        @SuppressWarnings("unused") @Cached("format") TruffleString cachedFormat,
                        @SuppressWarnings("unused") @Cached TruffleString.EqualNode eqNode,
                        @Cached(value = "getStructInternal(struct, format, constructNode)", weak = true) PStruct cachedStruct) {
            return cachedStruct;
        }

        /**
         * Same for bytes formats; the guard copies the bytes on every call to compare them with
         * the cached copy.
         */
        @Specialization(guards = {"isSingleContext()", "equals(bufferLib.getCopiedByteArray(format), cachedFormat)"}, limit = "1")
        static PStruct doCachedBytes(@SuppressWarnings("unused") PythonModule struct, @SuppressWarnings("unused") PBytes format,
                        @SuppressWarnings("unused") ConstructStructNode constructNode,
                        @SuppressWarnings("unused") @CachedLibrary("format") PythonBufferAccessLibrary bufferLib,
                        @SuppressWarnings("unused") @Cached(value = "bufferLib.getCopiedByteArray(format)", dimensions = 1) byte[] cachedFormat,
                        @Cached(value = "getStructInternal(struct, format, constructNode)", weak = true) PStruct cachedStruct) {
            return cachedStruct;
        }

        /**
         * Once a call site sees a second format, it switches here for good and relies only on the
         * module map.
         */
        @Specialization(replaces = {"doCachedString", "doCachedBytes"})
        static PStruct doGeneric(PythonModule struct, Object format, ConstructStructNode constructNode,
                        @Cached ReadAttributeFromObjectNode readAttributeFromObjectNode) {
            return lookupOrCreate(struct, readAttributeFromObjectNode.execute(struct, STRUCT_CACHE), format, constructNode);
        }

        /**
         * Initializer of the cached Struct in the two specializations above; it runs when that
         * specialization is set up and goes through the same module map.
         */
        @TruffleBoundary
        static PStruct getStructInternal(PythonModule struct, Object format, ConstructStructNode constructNode) {
            return lookupOrCreate(struct, ReadAttributeFromObjectNode.getUncached().execute(struct, STRUCT_CACHE), format, constructNode);
        }

        @TruffleBoundary
        @SuppressWarnings("unchecked")
        private static PStruct lookupOrCreate(PythonModule struct, Object cacheObject, Object format, ConstructStructNode constructNode) {
            // A str subclass is keyed by its TruffleString, so it shares the entry of an equal
            // plain string; bytes are wrapped in a ByteBuffer because arrays compare by identity,
            // while ByteBuffer equality and hash follow the contents.
            Object key;
            if (format instanceof TruffleString) {
                key = format;
            } else if (format instanceof PString) {
                key = CastToTruffleStringNode.executeUncached(format);
            } else if (format instanceof PBytes) {
                key = ByteBuffer.wrap(PythonBufferAccessLibrary.getUncached().getCopiedByteArray(format));
            } else {
                // Other types are never cached, and constructNode's fallback raises for every one
                // of them.
                return constructNode.execute(PythonBuiltinClassType.PStruct, format);
            }
            HashMap<Object, PStruct> cache;
            // The first lookup on a module finds no map and creates and stores one.
            if (cacheObject instanceof HashMap) {
                cache = (HashMap<Object, PStruct>) cacheObject;
            } else {
                cache = new HashMap<>();
                struct.setAttribute(STRUCT_CACHE, cache);
            }
            // _clearcache takes the same lock; construction runs inside it, and a format that
            // raises leaves no entry behind.
            synchronized (cache) {
                PStruct result = cache.get(key);
                if (result == null) {
                    result = constructNode.execute(PythonBuiltinClassType.PStruct, format);
                    // When the map is full, a new format empties it first, so the 101st distinct
                    // format starts a fresh map that holds only itself.
                    if (cache.size() >= MAXCACHE) {
                        cache.clear();
                    }
                    cache.put(key, result);
                }
                return result;
            }
        }
    }

    /**
     * The Struct for {@code format}; the acquired buffer is given back when the format turns out to
     * be wrong.
     */
    private static PStruct getStructReleasing(Node inliningTarget, GetStructNode getStructNode, PythonModule struct, Object format, ConstructStructNode constructStructNode, Object buffer) {
        try {
            return getStructNode.execute(inliningTarget, struct, format, constructStructNode);
        } catch (PException e) {
            // Only a failed lookup releases the buffer here; after a successful one, the buffer
            // goes on to the Struct node.
            releaseUncached(buffer);
            throw e;
        }
    }

    @TruffleBoundary
    private static void releaseUncached(Object buffer) {
        PythonBufferAccessLibrary.getUncached().release(buffer);
    }

    /**
     * The values to pack come as varargs and no buffer is involved, so GetStructNode is called
     * directly without a release path.
     */
    @Builtin(name = "pack", minNumOfPositionalArgs = 2, numOfPositionalOnlyArgs = 2, parameterNames = {"$mod", "format"}, declaresExplicitSelf = true, takesVarArgs = true)
    @GenerateNodeFactory
    public abstract static class PackNode extends PythonBuiltinNode {
        @Specialization
        static Object pack(VirtualFrame frame, PythonModule struct, Object format, Object[] args,
                        @Bind("this") Node inliningTarget,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached GetStructNode getStructNode,
                        @Cached StructPackNode structPackNode) {
            return structPackNode.execute(frame, getStructNode.execute(inliningTarget, struct, format, constructStructNode), args, PKeyword.EMPTY_KEYWORDS);
        }
    }

    /**
     * The clinic converts buffer to a writable buffer and offset to int before the specialization
     * runs; getStructReleasing gives the buffer back if the format is rejected.
     */
    @Builtin(name = "pack_into", minNumOfPositionalArgs = 4, numOfPositionalOnlyArgs = 4, parameterNames = {"$mod", "format", "buffer", "offset"}, declaresExplicitSelf = true, takesVarArgs = true)
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.WritableBuffer)
    @ArgumentClinic(name = "offset", conversion = ClinicConversion.Int)
    @GenerateNodeFactory
    public abstract static class PackIntoNode extends PythonClinicBuiltinNode {
        @Specialization
        static Object packInto(VirtualFrame frame, PythonModule struct, Object format, Object buffer, int offset, Object[] args,
                        @Bind("this") Node inliningTarget,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached GetStructNode getStructNode,
                        @Cached("create()") StructPackIntoNode structPackNode) {
            PStruct s = getStructReleasing(inliningTarget, getStructNode, struct, format, constructStructNode, buffer);
            return structPackNode.execute(frame, s, buffer, offset, args);
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructModuleBuiltinsClinicProviders.PackIntoNodeClinicProviderGen.INSTANCE;
        }
    }

    /**
     * All three parameters are positional-only, unlike unpack_from.
     */
    @Builtin(name = "unpack", minNumOfPositionalArgs = 3, numOfPositionalOnlyArgs = 3, parameterNames = {"$mod", "format", "buffer"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @GenerateNodeFactory
    public abstract static class UnpackNode extends PythonTernaryClinicBuiltinNode {
        @Specialization
        static Object unpack(VirtualFrame frame, PythonModule struct, Object format, Object buffer,
                        @Bind("this") Node inliningTarget,
                        @Cached GetStructNode getStructNode,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached StructUnpackNode structUnpackNode) {
            PStruct s = getStructReleasing(inliningTarget, getStructNode, struct, format, constructStructNode, buffer);
            return structUnpackNode.execute(frame, s, buffer);
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructModuleBuiltinsClinicProviders.UnpackNodeClinicProviderGen.INSTANCE;
        }
    }

    /**
     * Like unpack, the buffer is acquired by the clinic and released by getStructReleasing if the
     * format fails.
     */
    @Builtin(name = "iter_unpack", minNumOfPositionalArgs = 3, numOfPositionalOnlyArgs = 3, parameterNames = {"$mod", "format", "buffer"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @GenerateNodeFactory
    public abstract static class IterUnpackNode extends PythonTernaryClinicBuiltinNode {
        @Specialization
        static Object iterUnpack(VirtualFrame frame, PythonModule struct, Object format, Object buffer,
                        @Bind("this") Node inliningTarget,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached GetStructNode getStructNode,
                        @Cached("create()") StructIterUnpackNode iterUnpackNode) {
            PStruct s = getStructReleasing(inliningTarget, getStructNode, struct, format, constructStructNode, buffer);
            return iterUnpackNode.execute(frame, s, buffer);
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructModuleBuiltinsClinicProviders.IterUnpackNodeClinicProviderGen.INSTANCE;
        }
    }

    /**
     * Only $mod and format are positional-only, so buffer and offset may also be passed by
     * keyword; offset defaults to 0.
     */
    @Builtin(name = "unpack_from", minNumOfPositionalArgs = 3, numOfPositionalOnlyArgs = 2, parameterNames = {"$mod", "format", "buffer", "offset"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "buffer", conversion = ClinicConversion.ReadableBuffer)
    @ArgumentClinic(name = "offset", conversion = ClinicConversion.Int, defaultValue = "0")
    @GenerateNodeFactory
    public abstract static class UnpackFromNode extends PythonQuaternaryClinicBuiltinNode {
        @Specialization
        static Object unpackFrom(VirtualFrame frame, PythonModule struct, Object format, Object buffer, int offset,
                        @Bind("this") Node inliningTarget,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached GetStructNode getStructNode,
                        @Cached StructUnpackFromNode structUnpackNode) {
            PStruct s = getStructReleasing(inliningTarget, getStructNode, struct, format, constructStructNode, buffer);
            return structUnpackNode.execute(frame, s, buffer, offset);
        }

        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return StructModuleBuiltinsClinicProviders.UnpackFromNodeClinicProviderGen.INSTANCE;
        }
    }

    /**
     * Returns the padded total computed by createStruct without touching any buffer; for a format
     * seen before, this is only a cache lookup.
     */
    @Builtin(name = "calcsize", minNumOfPositionalArgs = 2, numOfPositionalOnlyArgs = 2, parameterNames = {"$mod", "format"}, declaresExplicitSelf = true)
    @GenerateNodeFactory
    public abstract static class CalcSizeNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object calcSize(PythonModule struct, Object format,
                        @Bind("this") Node inliningTarget,
                        @Cached ConstructStructNode constructStructNode,
                        @Cached GetStructNode getStructNode) {
            return getStructNode.execute(inliningTarget, struct, format, constructStructNode).getSize();
        }
    }

    @Builtin(name = "_clearcache", minNumOfPositionalArgs = 1, parameterNames = {"$mod"}, declaresExplicitSelf = true)
    @GenerateNodeFactory
    public abstract static class ClearCacheNode extends PythonUnaryBuiltinNode {
        @Specialization
        Object clearCache(PythonModule struct,
                        @Cached ReadAttributeFromObjectNode readNode) {
            // Before any cached lookup has run on this module there is no map, and clear does
            // nothing.
            clear(readNode.execute(struct, STRUCT_CACHE));
            return PNone.NONE;
        }

        @TruffleBoundary
        private static void clear(Object cache) {
            if (cache instanceof HashMap) {
                // Locks the map as lookupOrCreate does, so clearing never interleaves with a
                // lookup or an insertion.
                synchronized (cache) {
                    ((HashMap<?, ?>) cache).clear();
                }
            }
        }
    }
}
