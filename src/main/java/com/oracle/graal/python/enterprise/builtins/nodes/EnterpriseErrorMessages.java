/*
 * Holds the message templates for errors raised by the enterprise struct and pickle builtins. Each
 * template is a TruffleString that tsLiteral builds once, when the class is initialized. Templates
 * carry placeholders such as %s, %d, %c, 0x%02X and %p. Whoever raises the error must supply the
 * values in the order the placeholders appear and give as many values as there are placeholders.
 * The class is abstract and holds only static constants, so it is used without an instance.
 */
package com.oracle.graal.python.enterprise.builtins.nodes;

import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import com.oracle.truffle.api.strings.TruffleString;

/**
 * Error messages shared by the enterprise builtins.
 */
public abstract class EnterpriseErrorMessages {
    /**
     * Takes a name for %s and then an object for %p. The text always refers to argument 1.
     */
    public static final TruffleString ARG_MUST_BE_STR_OR_BYTES = tsLiteral("%s argument 1 must be a str or bytes object, not %p");

    // struct builtins
    public static final TruffleString STRUCT_SIZE_TOO_LONG = tsLiteral("total struct size too long");
    public static final TruffleString REPEAT_COUNT_WITHOUT_FMT = tsLiteral("repeat count given without format specifier");
    /**
     * %s receives the offending format character.
     */
    public static final TruffleString BAD_CHR_IN_STRUCT_FMT = tsLiteral("bad char in struct format: %s");
    /**
     * %s names the required kind; with "an integer" it reads "required argument is not an
     * integer".
     */
    public static final TruffleString ARG_NOT_T = tsLiteral("required argument is not %s");
    public static final TruffleString ARG_O_O_RANGE = tsLiteral("argument out of range");
    /**
     * The first %s is the format code and the second the type name; "c" and "bytes" give "argument
     * for c must be a bytes object".
     */
    public static final TruffleString ARG_FOR_N_MUST_BE = tsLiteral("argument for %s must be a %s object");
    /**
     * Takes a code and two bounds in order; 'b', -128 and 127 give "b format requires -128 <=
     * number <= 127".
     */
    public static final TruffleString FMT_REQ_RANGE = tsLiteral("%s format requires %d <= number <= %d");
    public static final TruffleString STRUCT_NATIVE_NYI = tsLiteral("native support not yet implemented");
    public static final TruffleString STRUCT_CHR_FMT_BYTES_1 = tsLiteral("char format requires a bytes object of length 1");
    public static final TruffleString STRUCT_FMT_NOT_YET_SUPPORTED = tsLiteral("format code: '%s' not yet supported");
    /**
     * Expected count first, actual count second; 3 and 2 give "pack expected 3 items for packing
     * (got 2)".
     */
    public static final TruffleString STRUCT_PACK_EXPECTED_N_ITEMS_GOT_K = tsLiteral("pack expected %d items for packing (got %d)");
    /**
     * This template and the next both take the byte count first and the offset second.
     */
    public static final TruffleString STRUCT_NO_SPACE_TO_PACK_N_BYTES = tsLiteral("no space to pack %d bytes at offset %d");
    public static final TruffleString STRUCT_NOT_ENOUGH_DATA_TO_UNPACK_N_BYTES = tsLiteral("not enough data to unpack %d bytes at offset %d");
    /**
     * Offset first, then buffer length; -20 and 8 give "offset -20 out of range for 8-byte
     * buffer".
     */
    public static final TruffleString STRUCT_OFFSET_OUT_OF_RANGE = tsLiteral("offset %d out of range for %d-byte buffer");
    /**
     * Takes four %d values in order: required size, bytes to pack, offset and actual size. Packing
     * 4 bytes at offset 6 into an 8-byte buffer reads "at least 10 bytes for packing 4 bytes at
     * offset 6 (actual buffer size is 8)".
     */
    public static final TruffleString STRUCT_PACK_INTO_REQ_BUFFER_TO_PACK = tsLiteral(
                    "pack_into requires a buffer of at least %d bytes for packing %d bytes at offset %d (actual buffer size is %d)");
    /**
     * Same argument order as the pack_into template above, worded for reading.
     */
    public static final TruffleString STRUCT_UNPACK_FROM_REQ_AT_LEAST_N_BYTES = tsLiteral(
                    "unpack_from requires a buffer of at least %d bytes for unpacking %d bytes at offset %d (actual buffer size is %d)");
    public static final TruffleString BUFFER_NOT_BYTES_LIKE = tsLiteral("buffer not a bytes like buffer");
    /**
     * %d is the struct size; 4 gives "unpack requires a buffer of 4 bytes".
     */
    public static final TruffleString UNPACK_REQ_A_BUFFER_OF_N_BYTES = tsLiteral("unpack requires a buffer of %d bytes");
    public static final TruffleString STRUCT_ITER_CANNOT_UNPACK_FROM_STRUCT_OF_SIZE_0 = tsLiteral("cannot iteratively unpack with a struct of length 0");
    /**
     * The zero-size case above has no placeholder, while this one takes the struct size; 8 gives
     * "a multiple of 8 bytes".
     */
    public static final TruffleString STRUCT_ITER_UNPACK_REQ_A_BUFFER_OF_A_MUL_OF_BYTES = tsLiteral("iterative unpacking requires a buffer of a multiple of %d bytes");
    /**
     * %s takes the type name of the released object.
     */
    public static final TruffleString OP_FORBIDDEN_ON_OBJECT = tsLiteral("operation forbidden on released %s object");

    // pickle builtins/common
    public static final TruffleString PICKLE_PROTO_MUST_BE_LE = tsLiteral("pickle protocol must be <= %d");
    /**
     * %d is the rejected protocol number, whereas PICKLE_PROTO_MUST_BE_LE takes the upper limit
     * instead.
     */
    public static final TruffleString UNSUPPORTED_PICKLE_PROTO = tsLiteral("unsupported pickle protocol: %d");
    public static final TruffleString FILE_MUST_HAVE_WRITE_ATTR = tsLiteral("file must have a 'write' attribute");
    public static final TruffleString BUFFCB_NEEDS_PROTO_GE_5 = tsLiteral("buffer_callback needs protocol >= 5");
    /**
     * Two %s values, the two attribute names, in the order they should appear.
     */
    public static final TruffleString FILE_MUST_HAVE_A_AND_B_ATTRS = tsLiteral("file must have '%s' and '%s' attributes");
    /**
     * A name for %s first, then an object for %p.
     */
    public static final TruffleString INIT_CALLED_WITH = tsLiteral("%s.__init__() was not called by %p.__init__()");
    /**
     * Filled as attribute name, first allowed kind, second allowed kind, then the offending object
     * for %p.
     */
    public static final TruffleString ATTR_MUST_BE_A_OR_B_NOT_C = tsLiteral("'%s' attribute must be a %s object or %s, not %p");
    /**
     * %s is the attribute name whose values failed the check.
     */
    public static final TruffleString VALUES_MUST_BE_2TUPLES = tsLiteral("'%s' values must be 2-item tuples");
    public static final TruffleString ATTR_MUST_BE_A_CALLABLE = tsLiteral("%s must be a callable taking %s");
    /**
     * Its text matches PID_PROTO_0 word for word, and changing one leaves the other as it is.
     */
    public static final TruffleString PIDS_MUST_BE_ASCII_STRS = tsLiteral("persistent IDs in protocol 0 must be ASCII strings");

    // pickle builtins/objects
    public static final TruffleString CANNOT_PICKLE_S_P = tsLiteral("can't pickle '%s' object: %p");
    /**
     * CANNOT_PICKLE_S_P starts with %s, but here both placeholders are %p, so the first value is
     * an object rather than a string.
     */
    public static final TruffleString CANNOT_PICKLE_P_P = tsLiteral("can't pickle '%p' object: %p");
    public static final TruffleString S_SHOULD_BE_A_S_NOT_A_P = tsLiteral("%s should be a %s not a %p");
    public static final TruffleString MEMO_ID_TOO_LARGE_FOR_S = tsLiteral("memo id too large for %s");
    public static final TruffleString MEMO_KEY_MUST_BE_INT = tsLiteral("memo key must be integers");
    public static final TruffleString MEMO_KEY_MUST_BE_POS_INT = tsLiteral("memo key must be positive integers.");
    /**
     * %s names what is too large; "string" gives "string too large to pickle".
     */
    public static final TruffleString S_TO_LARGE_TO_PICKLE = tsLiteral("%s too large to pickle");
    public static final TruffleString SER_OVER_4GB = tsLiteral("serializing a bytes object larger than 4 GiB requires pickle protocol 4 or higher");
    /**
     * The object for %p comes first and the %s text second.
     */
    public static final TruffleString FAST_MEMO_CANT_PICKLE_CYCLIC_OBJ_P_S = tsLiteral("fast mode: can't pickle cyclic objects including object type %p at %s");
    public static final TruffleString PICKLEBUFF_CANNOT_PICKLE_WITH_PROTO5 = tsLiteral("PickleBuffer can only pickled with protocol >= 5");
    public static final TruffleString CANT_PICKLE_LOCAL_OBJ_S = tsLiteral("Can't pickle local object %s");
    public static final TruffleString CANT_PICKLE_ATTR_S_OF_P = tsLiteral("Can't pickle local attribute %s on %p");
    public static final TruffleString UNABLE_TO_GET_S = tsLiteral("unable to get %s");
    /**
     * Takes one object for %p and then two strings for the lookup name and where it was looked up.
     */
    public static final TruffleString CANT_PICKLE_P_ATTR_LOOKUP_FAIL_S_S = tsLiteral("Can't pickle %p: attribute lookup %s on %s failed");
    /**
     * The two %s values are printed joined by a dot.
     */
    public static final TruffleString CANT_PICKLE_P_NOT_SAME_OBJ_AS_S_S = tsLiteral("Can't pickle %p: it's not the same object as %s.%s");
    /**
     * Both placeholders are %p: the object being pickled and the extension code value.
     */
    public static final TruffleString CANT_PICKLE_P_EXT_CODE_P_NOT_AN_INT = tsLiteral("Can't pickle %p: extension code %p isn't an integer");
    /**
     * Same first value as above, but the code is printed with %d.
     */
    public static final TruffleString CANT_PICKLE_P_EXT_CODE_OO_RANGE = tsLiteral("Can't pickle %p: extension code %d is out of range");
    /**
     * %s for the module identifier, %d for the protocol number.
     */
    public static final TruffleString CANT_PICKLE_MODULE_S_USING_PROTO_D = tsLiteral("can't pickle module identifier '%s' using pickle protocol %d");
    /**
     * No placeholders: the accepted range 2 through 6 is written into the text, so the text must
     * change with any code that checks that length.
     */
    public static final TruffleString TUPLE_RET_BY_REDUCE_2_6 = tsLiteral("tuple returned by __reduce__ must contain 2 through 6 elements");
    /**
     * Two %s, a position word and the required kind; "first" and "callable" give "first item of
     * the tuple returned by __reduce__ must be callable".
     */
    public static final TruffleString S_ITEM_REDUCE_MUST_BE_S = tsLiteral("%s item of the tuple returned by __reduce__ must be %s");
    public static final TruffleString S_ITEM_FROM_S_MUST_BE_S_NOT_P = tsLiteral("%s item from %s argument tuple must be %s, not %p");
    public static final TruffleString S_ELEM_REDUCE_MUST_BE_S_NOT_P = tsLiteral("%s element of the tuple returned by __reduce__ must be %s, not %p");
    /**
     * Expected length comes before actual; "args", 2 and 3 give "length of the args argument tuple
     * must be exactly 2, not 3".
     */
    public static final TruffleString LEN_OF_S_MUST_BE_D_NOT_D = tsLiteral("length of the %s argument tuple must be exactly %d, not %d");
    public static final TruffleString ARGS_0_FROM_S_ARGS_S = tsLiteral("args[0] from %s args %s");

    // pickle builtins/objects/pickledata
    public static final TruffleString PDATA_UNEXPECTED_MARK_FOUND = tsLiteral("unexpected MARK found");
    public static final TruffleString PDATA_UNPICKLING_STACK_UNDERFLOW = tsLiteral("unpickling stack underflow");

    // pickle modules/unpickle
    public static final TruffleString READ_OVERFLOW = tsLiteral("read would overflow (invalid bytecode)");
    public static final TruffleString PICKLE_DATA_WAS_TRUNCATED = tsLiteral("pickle data was truncated");
    public static final TruffleString LONG_PICKLE_HAS_NEG_BYTE_CNT = tsLiteral("LONG pickle has negative byte count");
    /**
     * %s names the item and %d the byte limit.
     */
    public static final TruffleString S_EXCEEDS_MAX_SIZE_N_BYTES = tsLiteral("%s exceeds system's maximum size of %d bytes");
    /**
     * %s is the method name and %p the object it returned.
     */
    public static final TruffleString S_RETURNED_NON_BYTES_P = tsLiteral("%s returned non-bytes object (%p)");
    public static final TruffleString S_RETURNED_NEG_SIZE = tsLiteral("%s returned negative size");
    public static final TruffleString PICKLE_STREAM_NO_BUFFERS = tsLiteral("pickle stream refers to out-of-band data but no *buffers* argument was given");
    public static final TruffleString NOT_ENOUGH_BUFFERS = tsLiteral("not enough out-of-band buffers");
    public static final TruffleString COULD_NOT_FIND_MARK = tsLiteral("could not find MARK");
    public static final TruffleString ODD_NR_ITEMS_FOR_S = tsLiteral("odd number of items for %s");
    public static final TruffleString S_OPCODE_ARG_MUST_BE_QUOTED = tsLiteral("the %s opcode argument must be quoted");
    public static final TruffleString NEG_S_ARG = tsLiteral("negative %s argument");
    public static final TruffleString S_REQ_STR = tsLiteral("%s requires str");

    // pickle modules/_loads
    public static final TruffleString PID_PROTO_0 = tsLiteral("persistent IDs in protocol 0 must be ASCII strings");
    /**
     * The text contains a \n, so this message prints on two lines.
     */
    public static final TruffleString PID_NO_FUNC = tsLiteral(
                    "A load persistent id instruction was encountered,\nbut no persistent_load function was specified");

    // pickle modules/loadedStacksitem
    public static final TruffleString S_EXPECTED_AN_ARG_S = tsLiteral("%s expected an arg %s");
    public static final TruffleString S_CLASS_ARG_S = tsLiteral("%s class argument %s");
    public static final TruffleString S_CLASS_ARG_MUST_BE_TYPE_NOT_P = tsLiteral("%s class argument must be a type, not %p");
    public static final TruffleString S_ARG_MUST_BE_S_NOT_P = tsLiteral("%s argument must be a %s, not %p");
    public static final TruffleString S_CLASS_ARG_DOES_NOT_HAVE_S = tsLiteral("%s class argument doesn't have %s");
    public static final TruffleString S_STATE_NOT_DICT = tsLiteral("%sstate is not a dictionary");
    public static final TruffleString EXT_CODE_LE_0 = tsLiteral("EXT specifies code <= 0");
    public static final TruffleString EXT_UNREGISTERED = tsLiteral("unregistered extension code %d");
    /**
     * %d is the extension code used as the registry index.
     */
    public static final TruffleString INV_REG_NOT_2TUPLE = tsLiteral("_inverted_registry[%d] isn't a 2-tuple of strings");
    /**
     * The two invalid-load-key templates differ only in how the key is shown. %c prints it as a
     * character, while 0x%02X prints at least two uppercase hex digits, so a key byte of 10 reads
     * '0x0A' and 255 reads '0xFF'.
     */
    public static final TruffleString INVALID_LOAD_KEY_CHR = tsLiteral("invalid load key, '%c'.");
    public static final TruffleString INVALID_LOAD_KEY_HEX = tsLiteral("invalid load key, '0x%02X'.");
    public static final TruffleString S_SHOULD_BE_S_NOT_P = tsLiteral("%s values should be %s, not %p");
    /**
     * Like the template above, but takes two %p values printed as a pair in parentheses.
     */
    public static final TruffleString S_SHOULD_BE_S_NOT_P_P = tsLiteral("%s values should be %s, not (%p, %p)");

    // shared
    public static final TruffleString RAN_OUT_OF_INPUT = tsLiteral("Ran out of input");
    public static final TruffleString CANNOT_EXTRACT_RAW_BUFFER_FROM_NON_CONTIGUOUS = tsLiteral("cannot extract raw buffer from non-contiguous buffer");
    /**
     * %d is the memo index that was looked up.
     */
    public static final TruffleString MEMO_VALUE_NOT_FOUND_AT_INDEX_D = tsLiteral("Memo value not found at index %d");
    /**
     * %p is the type whose instances cannot be created.
     */
    public static final TruffleString CANNOT_CREATE_P_OBJECTS = tsLiteral("Cannot create %p objects");
    public static final TruffleString ATRIBUTE_DELETION_NOT_SUPPORTED = tsLiteral("attribute deletion is not supported");
}
