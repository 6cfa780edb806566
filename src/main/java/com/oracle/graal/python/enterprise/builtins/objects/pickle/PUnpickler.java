/*
 * Turns a pickle byte stream into Python objects, keeping the whole decoder state on the
 * PUnpickler: the PData stack, the marks that fence it, the memo and an input buffer that is
 * either the complete pickle or a window onto a file. The __init__ side configures it through
 * setInputStream or setInput, setInputEncoding, setBuffers and setPersFunc, and clear resets it;
 * input must be set before a load. LoadNode runs the opcode loop: readOpcode takes one byte,
 * dispatch reads that opcode's argument through read, readline or readBytes and pushes or pops the
 * stack, and STOP ends the loop with the top item as result. Global lookups call the unpickler's
 * own find_class method, whose default is FindClassNode, which reads the proto field that PROTO
 * set during the same load.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.builtins.PythonBuiltinClassType.TypeError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.UnpicklingError;
import static com.oracle.graal.python.builtins.PythonBuiltinClassType.ValueError;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.COULD_NOT_FIND_MARK;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.EXT_CODE_LE_0;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.EXT_UNREGISTERED;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.FILE_MUST_HAVE_A_AND_B_ATTRS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.INVALID_LOAD_KEY_CHR;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.INVALID_LOAD_KEY_HEX;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.INV_REG_NOT_2TUPLE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.LONG_PICKLE_HAS_NEG_BYTE_CNT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.MEMO_VALUE_NOT_FOUND_AT_INDEX_D;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.NEG_S_ARG;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.NOT_ENOUGH_BUFFERS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ODD_NR_ITEMS_FOR_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PDATA_UNEXPECTED_MARK_FOUND;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PDATA_UNPICKLING_STACK_UNDERFLOW;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PICKLE_DATA_WAS_TRUNCATED;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PICKLE_STREAM_NO_BUFFERS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PID_NO_FUNC;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PID_PROTO_0;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.RAN_OUT_OF_INPUT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.READ_OVERFLOW;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_ARG_MUST_BE_S_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_CLASS_ARG_DOES_NOT_HAVE_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_CLASS_ARG_MUST_BE_TYPE_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_CLASS_ARG_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_EXCEEDS_MAX_SIZE_N_BYTES;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_EXPECTED_AN_ARG_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_OPCODE_ARG_MUST_BE_QUOTED;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_REQ_STR;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_RETURNED_NEG_SIZE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_RETURNED_NON_BYTES_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_SHOULD_BE_S_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_SHOULD_BE_S_NOT_P_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_STATE_NOT_DICT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.UNSUPPORTED_PICKLE_PROTO;
import static com.oracle.graal.python.nodes.SpecialAttributeNames.T___DICT__;
import static com.oracle.graal.python.nodes.SpecialMethodNames.T___GETINITARGS__;
import static com.oracle.graal.python.nodes.SpecialMethodNames.T___NEW__;
import static com.oracle.graal.python.nodes.SpecialMethodNames.T___SETSTATE__;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.bytes.BytesNodes.ToBytesNode;
import com.oracle.graal.python.builtins.objects.bytes.PByteArray;
import com.oracle.graal.python.builtins.objects.bytes.PBytes;
import com.oracle.graal.python.builtins.objects.common.HashingStorage;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageGetIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorKey;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorNext;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorValue;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.builtins.objects.memoryview.PMemoryView;
import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.graal.python.builtins.objects.set.PSet;
import com.oracle.graal.python.builtins.objects.set.SetNodes;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.builtins.objects.type.TypeNodes.IsTypeNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopListNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPopTupleNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PData.PDataPushNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PDataFactory.PDataPopListNodeFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PDataFactory.PDataPopNodeFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PDataFactory.PDataPopTupleNodeFactory;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PDataFactory.PDataPushNodeFactory;
import com.oracle.graal.python.lib.PyDictGetItem;
import com.oracle.graal.python.lib.PyIterNextNode;
import com.oracle.graal.python.lib.PyMemoryViewFromObject;
import com.oracle.graal.python.lib.PyNumberAsSizeNode;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgs;
import com.oracle.graal.python.lib.PyObjectGetAttr;
import com.oracle.graal.python.lib.PyObjectGetItem;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.lib.PyObjectSetAttr;
import com.oracle.graal.python.lib.PyObjectSetItem;
import com.oracle.graal.python.lib.PyUnicodeCheckExactNode;
import com.oracle.graal.python.lib.PyUnicodeCheckNode;
import com.oracle.graal.python.nodes.ErrorMessages;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.call.CallNode;
import com.oracle.graal.python.nodes.object.BuiltinClassProfiles.IsBuiltinObjectProfile;
import com.oracle.graal.python.nodes.statement.AbstractImportNode;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.runtime.exception.PException;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.runtime.sequence.storage.SequenceStorage;
import com.oracle.graal.python.util.PythonUtils;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GenerateInline;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.api.strings.TruffleString;

/**
 * The Unpickler object.
 * <p>
 * Input: for loads() the whole pickle is in {@code input} ({@code inputLen} bytes, next byte at
 * {@code nextReadIdx}); for a file, {@code read}/{@code readline} (and the optional
 * {@code readinto}/{@code peek}) are the file's bound methods and {@code input} holds what was read
 * ahead of the opcode loop (a FRAME is read in one go). {@code prefetchedIdx} is how much of
 * {@code input} the file has really consumed when {@code peek} was used to read ahead.
 */
public final class PUnpickler extends PythonBuiltinObject {
    /**
     * Starting capacity of the memo, and the smallest array memoClear and setMemo leave in place.
     */
    private static final int MEMO_INITIAL_SIZE = 32;

    /** The unpickling stack and the marks (stack sizes at each MARK). */
    private PData stack = new PData();
    /**
     * Only the first numMarks entries are live; the array doubles in pushMark when full, so the
     * ninth MARK grows it from 8 to 16 slots.
     */
    private int[] marks = new int[8];
    /**
     * marks[numMarks - 1] is the innermost mark, and LoadNode keeps the stack fence equal to it,
     * or 0 when there is none.
     */
    private int numMarks;
    /** The memo: index -> object (null where unset); {@code memoLen} counts set entries. */
    private Object[] memo = new Object[MEMO_INITIAL_SIZE];
    /**
     * Counts non-null slots rather than the highest index, and MEMOIZE uses it as the next index:
     * after PUT 5 on an empty memo memoLen is 1, so a following MEMOIZE writes slot 1.
     */
    private int memoLen;
    /** Input, see the class comment. */
    private byte[] input = new byte[0];
    /**
     * May be less than input.length, since setInput takes an explicit length; bytes past it are
     * never read.
     */
    private int inputLen;
    private int nextReadIdx;
    /**
     * Index up to which the file has been told about consumed bytes; skipConsumed reads
     * nextReadIdx minus this many bytes from the file, and readFromFile sets it to the buffer end
     * when the data came from read or readline, which already consumed it.
     */
    private int prefetchedIdx;
    /**
     * Null for in-memory input, which makes running past inputLen an EOFError or truncation error
     * instead of a file read.
     */
    private Object read;
    /**
     * Optional; when present readBytes uses it to fill the part of a large payload that is not yet
     * buffered.
     */
    private Object readinto;
    private Object readline;
    /**
     * Optional; set back to null for good once a call raises NotImplementedError, after which
     * readFromFile always uses read.
     */
    private Object peek;
    /** persistent_load: the callable set by __init__ or the setter, null when there is none. */
    private Object persFunc;
    /** Iterator over out-of-band buffers, or null when {@code buffers=None}. */
    private Object buffers;
    /** How Python 2 str objects are decoded (encoding "bytes" keeps them as bytes). */
    private TruffleString encoding = T_ASCII;
    /**
     * Passed together with encoding to bytes.decode in decodeString for STRING, BINSTRING and
     * SHORT_BINSTRING.
     */
    private TruffleString errors = T_STRICT;
    /** Protocol seen in the PROTO opcode (0 before it). */
    private int proto;
    /**
     * Only consulted by FindClassNode, and only while proto is below 3, to send module and global
     * names through _compat_pickle.
     */
    private boolean fixImports = true;

    public PUnpickler(Object cls, Shape instanceShape) {
        super(cls, instanceShape);
    }

    public void setFixImports(boolean fixImports) {
        this.fixImports = fixImports;
    }

    public Object getPersFunc() {
        return persFunc;
    }

    public void setPersFunc(Object persFunc) {
        this.persFunc = persFunc;
    }

    public Object getRead() {
        return read;
    }

    /** Replaces the input with {@code len} bytes of {@code bytes}, read from the start. */
    public void setInput(byte[] bytes, int len) {
        // The array is kept rather than copied, so the caller must not change it afterwards;
        // resetting prefetchedIdx to 0 means none of these bytes count as consumed from the file
        // yet.
        this.input = bytes;
        this.inputLen = len;
        this.nextReadIdx = 0;
        this.prefetchedIdx = 0;
    }

    // marks

    public void pushMark(int stackSize) {
        // Doubles only when every slot is in use, so pushes stay amortised constant time.
        if (numMarks == marks.length) {
            marks = Arrays.copyOf(marks, marks.length * 2);
        }
        marks[numMarks++] = stackSize;
    }

    /** Pops the last mark; the caller checks {@code numMarks > 0} first. */
    public int popMark() {
        // LoadNode.marker performs the numMarks check and then recomputes the stack fence from the
        // remaining marks.
        return marks[--numMarks];
    }

    // memo

    public Object[] getMemoArray() {
        // The live array, not a copy, so writes through it change the memo; it may be longer than
        // memoLen and holds null at unset indices.
        return memo;
    }

    public int getMemoLen() {
        return memoLen;
    }

    /** The object at {@code idx}, or null. */
    public Object memoGet(long idx) {
        // Negative or out-of-range indices, such as a LONG_BINGET of 4294967295, give null rather
        // than an exception, which LoadNode.pushMemo turns into an UnpicklingError.
        return idx >= 0 && idx < memo.length ? memo[(int) idx] : null;
    }

    public void memoPut(int idx, Object value) {
        // Grows to the larger of idx + 1 and twice the length: from 32 slots PUT 40 gives 64,
        // while PUT 200 gives 201.
        if (idx >= memo.length) {
            memo = Arrays.copyOf(memo, Math.max(idx + 1, memo.length * 2));
        }
        // Only a previously empty slot adds to memoLen, so overwriting an index keeps the count
        // and the next MEMOIZE index unchanged.
        if (memo[idx] == null) {
            memoLen++;
        }
        memo[idx] = value;
    }

    public void memoClear() {
        // Allocates a new array instead of clearing the old one, so an array obtained earlier
        // through getMemoArray keeps its contents.
        memo = new Object[MEMO_INITIAL_SIZE];
        memoLen = 0;
    }

    /** Replaces the memo by the given index -> object array, which the caller hands over. */
    public void setMemo(Object[] newMemo) {
        // An array shorter than 32 is copied into a 32-slot one; a longer one is used as is, so
        // later changes by the caller would show in the memo.
        memo = newMemo.length >= MEMO_INITIAL_SIZE ? newMemo : Arrays.copyOf(newMemo, MEMO_INITIAL_SIZE);
        // memoLen is recounted from non-null entries, so gaps in the handed-over array are not
        // counted: an array with entries at 0 and 9 gives memoLen 2.
        int n = 0;
        for (Object o : memo) {
            if (o != null) {
                n++;
            }
        }
        memoLen = n;
    }

    // set up

    /** Looks up the file's read methods: read and readline are required. */
    public void setInputStream(VirtualFrame frame, Node inliningTarget, PRaiseNode.Lazy raiseNode, PyObjectLookupAttr lookup, Object file) {
        // All four are looked up before any check; missing attributes come back as NO_VALUE, and
        // peek and readinto may be missing.
        Object p = lookup.execute(frame, inliningTarget, file, T_PEEK);
        Object ri = lookup.execute(frame, inliningTarget, file, T_READINTO);
        Object r = lookup.execute(frame, inliningTarget, file, T_READ);
        Object rl = lookup.execute(frame, inliningTarget, file, T_READLINE);
        // Raised before any field is assigned, so a failed call leaves the earlier file methods
        // and input as they were.
        if (r == PNone.NO_VALUE || rl == PNone.NO_VALUE) {
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, FILE_MUST_HAVE_A_AND_B_ATTRS, "read", "readline");
        }
        // Absent optional methods are stored as null, which is the test readFromFile and readBytes
        // apply.
        this.peek = PickleUtils.noValueToNull(p);
        this.readinto = PickleUtils.noValueToNull(ri);
        this.read = r;
        this.readline = rl;
        // Drops any in-memory input so the next load starts reading from the file.
        setInput(new byte[0], 0);
    }

    public void setInputEncoding(TruffleString enc, TruffleString err) {
        this.encoding = enc;
        this.errors = err;
    }

    /** None or no value (the default) means no buffers; anything else is iterated. */
    public void setBuffers(VirtualFrame frame, Node inliningTarget, PyObjectGetIter getIter, Object buffersArg) {
        // Only None and the missing argument select the no-buffers state, in which NEXT_BUFFER
        // raises an UnpicklingError.
        if (buffersArg == PNone.NONE || buffersArg == PNone.NO_VALUE) {
            this.buffers = null;
        } else {
            // The iterator is created now, so a non-iterable argument fails at setup; loads do not
            // reset it, so buffers taken by one load are gone for the next.
            this.buffers = getIter.execute(frame, inliningTarget, buffersArg);
        }
    }

    /** Resets everything __init__ sets, for a second __init__ call. */
    public void clear() {
        // Leaves encoding, errors and fixImports untouched; those change only through their own
        // setters.
        stack = new PData();
        numMarks = 0;
        memoClear();
        setInput(new byte[0], 0);
        read = null;
        readinto = null;
        readline = null;
        peek = null;
        persFunc = null;
        buffers = null;
        proto = 0;
    }

    static final TruffleString T_ASCII = tsLiteral("ASCII");
    static final TruffleString T_STRICT = tsLiteral("strict");
    static final TruffleString T_PEEK = tsLiteral("peek");
    static final TruffleString T_READINTO = tsLiteral("readinto");
    static final TruffleString T_READ = tsLiteral("read");
    static final TruffleString T_READLINE = tsLiteral("readline");

    /**
     * Unpickles one object: runs the opcodes up to STOP and returns the top of the stack; for a
     * file read ahead with peek, it then reads from the file what was consumed of the look ahead.
     * Objects are made, called and filled through the same Python-level operations as pickle.py's
     * _Unpickler uses; the errors are those of the C accelerator.
     */
    @GenerateInline(false)
    public abstract static class LoadNode extends PNodeWithContext {
        /**
         * Size asked of peek, 8192 * 16 = 131072 bytes; only requests smaller than this go through
         * a peek look-ahead.
         */
        private static final int PREFETCH = 8192 * 16;
        /**
         * Marker value for readFromFile meaning call readline instead of read(n); being negative
         * it cannot equal a byte count.
         */
        private static final long READ_WHOLE_LINE = -1;
        /**
         * Largest memo index or byte array length accepted; anything larger raises MemoryError
         * before allocating.
         */
        private static final int MAX_ARRAY = Integer.MAX_VALUE - 8;

        @Child private CallNode callNode = CallNode.create();
        @Child private PyObjectCallMethodObjArgs callMethod = PyObjectCallMethodObjArgs.create();
        @Child private PyObjectGetAttr getAttr = PyObjectGetAttr.create();
        @Child private PyObjectLookupAttr lookupAttr = PyObjectLookupAttr.create();
        @Child private PyObjectSetItem setItem = PyObjectSetItem.create();
        @Child private PyObjectSetAttr setAttr = PyObjectSetAttr.create();
        @Child private PyIterNextNode iterNext = PyIterNextNode.create();
        @Child private PyNumberAsSizeNode asSize = PyNumberAsSizeNode.create();
        @Child private PyMemoryViewFromObject memoryView = PyMemoryViewFromObject.create();
        @Child private ToBytesNode toBytes = ToBytesNode.create();
        @Child private SetNodes.AddNode setAdd = SetNodes.AddNode.create();
        @Child private PDataPushNode push = PDataPushNodeFactory.create();
        @Child private PDataPopNode pop = PDataPopNodeFactory.create();
        @Child private PDataPopTupleNode popTuple = PDataPopTupleNodeFactory.create();
        @Child private PDataPopListNode popList = PDataPopListNodeFactory.create();
        @Child private PythonObjectFactory factory = PythonObjectFactory.create();
        @Child private PRaiseNode raiseNode = PRaiseNode.create();
        @Child private IsBuiltinObjectProfile errorProfile = IsBuiltinObjectProfile.create();

        public abstract Object execute(VirtualFrame frame, PUnpickler unpickler);

        @Specialization
        Object load(VirtualFrame frame, PUnpickler self) {
            // Every load starts with an empty stack, no marks, no fence and protocol 0, so
            // leftovers of an earlier or failed load are dropped; the memo is not reset, so
            // entries from earlier loads on the same Unpickler stay visible to GET.
            self.numMarks = 0;
            self.stack.setMarkSet(false);
            self.stack.setFence(0);
            self.stack.setSize(0);
            self.proto = 0;
            int op;
            // readOpcode returns the byte as 0 to 255 and '.' is STOP; an empty stream raises
            // EOFError from readOpcode before any opcode runs.
            while ((op = readOpcode(frame, self)) != '.') {
                dispatch(frame, self, op);
            }
            // Before returning, the file is told how much of a peek look-ahead was used, so its
            // position ends right after STOP.
            skipConsumed(frame, self);
            return pop.execute(self.stack);
        }

        /**
         * Each case first reads its argument bytes from the input, then pushes, pops or rewrites
         * stack items; the fence set by MARK keeps pops from reaching below the innermost mark.
         */
        private void dispatch(VirtualFrame frame, PUnpickler self, int op) {
            PData stack = self.stack;
            switch (op) {
                case 0x80: { // PROTO
                    // One unsigned byte; anything up to HIGHEST_PROTOCOL, including 0, is
                    // accepted, and the value changes how FindClassNode resolves names later in
                    // this load.
                    int proto = readU8(frame, self);
                    if (proto > PPickler.HIGHEST_PROTOCOL) {
                        throw raiseNode.raise(ValueError, UNSUPPORTED_PICKLE_PROTO, proto);
                    }
                    self.proto = proto;
                    break;
                }
                case 0x95: { // FRAME
                    // read makes the whole frame available in the buffer, pulling it from the file
                    // when needed, and the index is then moved back by frameLen so the frame's
                    // opcodes are decoded from the buffer; the int cast is lossless because read
                    // succeeded.
                    long frameLen = readSize8(frame, self, "FRAME length");
                    read(frame, self, frameLen);
                    self.nextReadIdx -= (int) frameLen;
                    break;
                }
                case 'N':
                    push.execute(stack, PNone.NONE);
                    break;
                case 0x88: // NEWTRUE
                case 0x89: // NEWFALSE
                    push.execute(stack, op == 0x88);
                    break;
                case 'I': { // INT: "00" and "01" are Python 2's False and True
                    byte[] line = readTextArg(frame, self);
                    // The length drops the newline; base 8 makes a leading zero mean octal, so
                    // "010" gives 8 while "10" gives 10.
                    Object value = parseInt(frame, line, line.length - 1, 8);
                    // Only exactly two digits count: "00\n" becomes False and "01\n" True, whereas
                    // "0\n", "1\n" or "001\n" stay ints.
                    if (line.length == 3 && value instanceof Integer && ((int) value == 0 || (int) value == 1)) {
                        value = (int) value == 1;
                    }
                    push.execute(stack, value);
                    break;
                }
                case 'J': // BININT
                    // le already sign-extends 4 bytes, so BININT is a signed 32-bit value: ff ff
                    // ff ff gives -1.
                    push.execute(stack, (int) readLE(frame, self, 4));
                    break;
                case 'K': // BININT1
                    // BININT1 is unsigned, 0 to 255.
                    push.execute(stack, readU8(frame, self));
                    break;
                case 'M': // BININT2
                    // le gives 0 to 65535 for two bytes, so the int cast loses nothing.
                    push.execute(stack, (int) readLE(frame, self, 2));
                    break;
                case 'L': { // LONG, with or without Python 2's trailing L
                    byte[] line = readTextArg(frame, self);
                    // readTextArg guarantees at least one byte before the newline, so line[len -
                    // 1] exists; "123L\n" is parsed as "123", "123\n" unchanged.
                    int len = line.length - 1;
                    push.execute(stack, parseInt(frame, line, line[len - 1] == 'L' ? len - 1 : len, 0));
                    break;
                }
                case 0x8a: // LONG1
                case 0x8b: { // LONG4
                    int n = op == 0x8a ? 1 : 4;
                    // LONG1 takes an unsigned byte, but LONG4 a signed 32-bit length, so a length
                    // with its top bit set is negative and rejected.
                    int size = n == 1 ? readU8(frame, self) : (int) readLE(frame, self, 4);
                    if (size < 0) {
                        throw raiseNode.raise(UnpicklingError, LONG_PICKLE_HAS_NEG_BYTE_CNT);
                    }
                    int s = read(frame, self, size);
                    // An empty payload means 0; otherwise the bytes are little-endian two's
                    // complement, so ff gives -1 and ff 00 gives 255, and toInt picks the
                    // narrowest representation.
                    push.execute(stack, size == 0 ? 0 : toInt(decodeLong(self.input, s, size)));
                    break;
                }
                case 'F': { // FLOAT
                    byte[] line = readTextArg(frame, self);
                    // Calls float on the line's bytes without the newline, so parsing and its
                    // errors are Python's own float conversion.
                    push.execute(stack, callNode.execute(frame, PythonBuiltinClassType.PFloat, factory.createBytes(line, line.length - 1)));
                    break;
                }
                case 'G': // BINFLOAT, big-endian
                    // readLE reads little-endian and reverseBytes turns that into the big-endian
                    // value: 3f f0 00 00 00 00 00 00 becomes 0x3ff0000000000000, which is 1.0.
                    push.execute(stack, Double.longBitsToDouble(Long.reverseBytes(readLE(frame, self, 8))));
                    break;
                case 'S': { // STRING: a quoted Python 2 str repr
                    // STRING uses readline rather than readTextArg, so an empty argument falls to
                    // the length check; both ends need the same quote, so 'abc' is accepted while
                    // "abc' and a line of a single quote are rejected.
                    byte[] line = readline(frame, self);
                    int len = line.length - 1;
                    if (len < 2 || line[0] != line[len - 1] || (line[0] != '\'' && line[0] != '"')) {
                        throw raiseNode.raise(UnpicklingError, S_OPCODE_ARG_MUST_BE_QUOTED, "STRING");
                    }
                    Object codecs = FindClassNode.importModule(T__CODECS);
                    // The quotes are cut off and _codecs.escape_decode resolves backslash escapes;
                    // it returns a tuple whose first item is the resulting bytes.
                    Object decoded = callMethod.executeCached(frame, codecs, T_ESCAPE_DECODE, factory.createBytes(Arrays.copyOfRange(line, 1, len - 1)));
                    push.execute(stack, decodeString(frame, self, tupleItems(decoded)[0]));
                    break;
                }
                case 'T': // BINSTRING
                    // The mask reads the 4-byte length as unsigned, so ff ff ff ff asks for
                    // 4294967295 bytes rather than -1.
                    push.execute(stack, decodeString(frame, self, factory.createBytes(readBytes(frame, self, readLE(frame, self, 4) & 0xffffffffL))));
                    break;
                case 'U': // SHORT_BINSTRING
                    push.execute(stack, decodeString(frame, self, factory.createBytes(readBytes(frame, self, readU8(frame, self)))));
                    break;
                case 'C': // SHORT_BINBYTES
                    push.execute(stack, factory.createBytes(readBytes(frame, self, readU8(frame, self))));
                    break;
                case 'B': // BINBYTES
                    push.execute(stack, factory.createBytes(readBytes(frame, self, readLE(frame, self, 4) & 0xffffffffL)));
                    break;
                case 0x8e: // BINBYTES8
                    push.execute(stack, factory.createBytes(readBytes(frame, self, readSize8(frame, self, "BINBYTES"))));
                    break;
                case 0x96: // BYTEARRAY8
                    push.execute(stack, factory.createByteArray(readBytes(frame, self, readSize8(frame, self, "BYTEARRAY8"))));
                    break;
                case 'V': { // UNICODE
                    byte[] line = readline(frame, self);
                    Object bytes = factory.createBytes(line, line.length - 1);
                    push.execute(stack, callMethod.executeCached(frame, bytes, T_DECODE, T_RAW_UNICODE_ESCAPE));
                    break;
                }
                case 0x8c: { // SHORT_BINUNICODE
                    int size = readU8(frame, self);
                    // Decodes straight from the input buffer at the returned offset; surrogatepass
                    // lets encoded lone surrogates through rather than failing.
                    int s = read(frame, self, size);
                    push.execute(stack, decodeUtf8(frame, self.input, s, size, T_SURROGATEPASS));
                    break;
                }
                case 'X': { // BINUNICODE
                    // Unsigned 32-bit length; the later int cast is lossless because read only
                    // returns once that many bytes sit in the int-indexed buffer.
                    long size = readLE(frame, self, 4) & 0xffffffffL;
                    int s = read(frame, self, size);
                    push.execute(stack, decodeUtf8(frame, self.input, s, (int) size, T_SURROGATEPASS));
                    break;
                }
                case 0x8d: { // BINUNICODE8
                    long size = readSize8(frame, self, "BINUNICODE");
                    int s = read(frame, self, size);
                    push.execute(stack, decodeUtf8(frame, self.input, s, (int) size, T_SURROGATEPASS));
                    break;
                }
                case 0x97: { // NEXT_BUFFER
                    if (self.buffers == null) {
                        throw raiseNode.raise(UnpicklingError, PICKLE_STREAM_NO_BUFFERS);
                    }
                    // iterNext yields null once the iterator is exhausted, which means the pickle
                    // asks for more buffers than were given.
                    Object buf = iterNext.execute(frame, self.buffers);
                    if (buf == null) {
                        throw raiseNode.raise(UnpicklingError, NOT_ENOUGH_BUFFERS);
                    }
                    push.execute(stack, buf);
                    break;
                }
                case 0x98: { // READONLY_BUFFER
                    // The top item is wrapped as a memoryview; if writable it is replaced in place
                    // by view.toreadonly(), and if already read-only the original top object stays
                    // unchanged rather than the view.
                    checkTop(stack);
                    PMemoryView view = memoryView.execute(frame, stack.top());
                    if (!view.isReadOnly()) {
                        stack.set(stack.getSize() - 1, callMethod.executeCached(frame, view, T_TOREADONLY));
                    }
                    break;
                }
                case '(': // MARK
                    // The current size becomes both a new mark and the fence, so checkTop and
                    // hasItemsFrom reject operations that would reach items pushed before this
                    // MARK.
                    self.pushMark(stack.getSize());
                    stack.setMarkSet(true);
                    stack.setFence(stack.getSize());
                    break;
                case ')': // EMPTY_TUPLE
                    push.execute(stack, factory.createEmptyTuple());
                    break;
                case 't': { // TUPLE
                    // marker pops the mark; everything above it forms the tuple, so a mark of 2
                    // with 5 items gives a 3-tuple. LIST below uses the same rule.
                    int mark = marker(self);
                    push.execute(stack, popTuple.execute(stack, stack.getSize() - mark));
                    break;
                }
                case 0x85: // TUPLE1
                case 0x86: // TUPLE2
                case 0x87: // TUPLE3
                    // op - 0x84 maps TUPLE1, TUPLE2 and TUPLE3 to 1, 2 and 3 items.
                    push.execute(stack, popTuple.execute(stack, op - 0x84));
                    break;
                case ']': // EMPTY_LIST
                    push.execute(stack, factory.createList());
                    break;
                case 'l': { // LIST
                    int mark = marker(self);
                    push.execute(stack, popList.execute(stack, stack.getSize() - mark));
                    break;
                }
                case '}': // EMPTY_DICT
                    push.execute(stack, factory.createDict());
                    break;
                case 'd': { // DICT
                    int mark = marker(self);
                    int size = stack.getSize();
                    // Items above the mark must pair up, checked before any dict is built; keys
                    // sit at even offsets from the mark and values after them, so mark 0 with 4
                    // items gives two pairs, and a repeated key keeps its last value.
                    if ((size - mark) % 2 != 0) {
                        throw raiseNode.raise(UnpicklingError, ODD_NR_ITEMS_FOR_S, "DICT");
                    }
                    PDict dict = factory.createDict();
                    for (int k = mark + 1; k < size; k += 2) {
                        setItem.executeCached(frame, dict, stack.get(k - 1), stack.get(k));
                    }
                    stack.setSize(mark);
                    push.execute(stack, dict);
                    break;
                }
                case 0x8f: // EMPTY_SET
                    push.execute(stack, factory.createSet());
                    break;
                case 0x91: { // FROZENSET
                    int mark = marker(self);
                    // The items above the mark become a tuple passed to frozenset, so duplicates
                    // collapse there.
                    PTuple items = popTuple.execute(stack, stack.getSize() - mark);
                    push.execute(stack, callNode.execute(frame, PythonBuiltinClassType.PFrozenSet, items));
                    break;
                }
                case 'a': // APPEND
                    // APPEND treats just the top item as the run to add; the list below it must
                    // itself be above the fence.
                    doAppend(frame, stack, stack.getSize() - 1);
                    break;
                case 'e': // APPENDS
                    doAppend(frame, stack, marker(self));
                    break;
                case 's': // SETITEM
                    // SETITEM treats the top two items as one key and value pair for the mapping
                    // below them.
                    doSetItems(frame, stack, stack.getSize() - 2);
                    break;
                case 'u': // SETITEMS
                    doSetItems(frame, stack, marker(self));
                    break;
                case 0x90: // ADDITEMS
                    doAddItems(frame, stack, marker(self));
                    break;
                case '0': { // POP: pops a mark when the top is one
                    int size = stack.getSize();
                    // When nothing was pushed since the innermost MARK, its recorded size equals
                    // the stack size and POP discards that mark instead of an item.
                    if (self.numMarks > 0 && self.marks[self.numMarks - 1] == size) {
                        marker(self);
                    } else {
                        pop.execute(stack);
                    }
                    break;
                }
                case '1': // POP_MARK
                    // Truncates to the mark, dropping every item pushed since the matching MARK.
                    stack.setSize(marker(self));
                    break;
                case '2': // DUP
                    checkTop(stack);
                    push.execute(stack, stack.top());
                    break;
                case 'g': { // GET
                    byte[] line = readTextArg(frame, self);
                    // Decimal text index; a negative or unset index finds nothing in memoGet and
                    // raises the not-found error.
                    long idx = toIndex(frame, parseInt(frame, line, line.length - 1, 10));
                    pushMemo(self, idx);
                    break;
                }
                case 'h': // BINGET
                    pushMemo(self, readU8(frame, self));
                    break;
                case 'j': // LONG_BINGET
                    // Unsigned 32-bit index, so no value here is negative.
                    pushMemo(self, readLE(frame, self, 4) & 0xffffffffL);
                    break;
                case 'p': { // PUT
                    byte[] line = readTextArg(frame, self);
                    // The argument line is read before the stack is checked, so an underflow is
                    // reported only after the line is consumed.
                    checkTop(stack);
                    long idx = toIndex(frame, parseInt(frame, line, line.length - 1, 10));
                    // A negative PUT index is a ValueError; a huge one becomes a MemoryError in
                    // memoPut.
                    if (idx < 0) {
                        throw raiseNode.raise(ValueError, NEG_S_ARG, "PUT");
                    }
                    memoPut(self, idx);
                    break;
                }
                case 'q': { // BINPUT
                    int idx = readU8(frame, self);
                    checkTop(stack);
                    memoPut(self, idx);
                    break;
                }
                case 'r': { // LONG_BINPUT
                    long idx = readLE(frame, self, 4) & 0xffffffffL;
                    checkTop(stack);
                    memoPut(self, idx);
                    break;
                }
                case 0x94: // MEMOIZE
                    checkTop(stack);
                    // Uses the count of filled slots as the next index: after PUTs 0, 1 and 2
                    // memoLen is 3, so MEMOIZE writes slot 3.
                    memoPut(self, self.memoLen);
                    break;
                case 'c': { // GLOBAL
                    // Module and name are separate lines decoded as strict UTF-8 without newlines,
                    // then resolved by the unpickler's own find_class, which a subclass may
                    // override.
                    Object module = decodeUtf8(frame, readTextArg(frame, self), T_STRICT);
                    Object name = decodeUtf8(frame, readTextArg(frame, self), T_STRICT);
                    push.execute(stack, findClass(frame, self, module, name));
                    break;
                }
                case 0x93: { // STACK_GLOBAL
                    // Popped in reverse push order, name first; both must be exactly str, so str
                    // subclasses are rejected as well.
                    Object name = pop.execute(stack);
                    Object module = pop.execute(stack);
                    if (!isExactStr(module) || !isExactStr(name)) {
                        throw raiseNode.raise(UnpicklingError, S_REQ_STR, "STACK_GLOBAL");
                    }
                    push.execute(stack, findClass(frame, self, module, name));
                    break;
                }
                case 0x82: // EXT1
                    loadExtension(frame, self, readU8(frame, self));
                    break;
                case 0x83: // EXT2
                    // EXT2 codes are unsigned, 1 to 65535, while EXT4 codes are signed, so one
                    // with its top bit set is negative and rejected by loadExtension.
                    loadExtension(frame, self, (int) readLE(frame, self, 2));
                    break;
                case 0x84: // EXT4
                    loadExtension(frame, self, (int) readLE(frame, self, 4));
                    break;
                case 'R': { // REDUCE
                    // Args are on top and the callable below; the result of callable(*args)
                    // replaces both.
                    Object args = pop.execute(stack);
                    Object callable = pop.execute(stack);
                    if (!(args instanceof PTuple)) {
                        throw raiseNode.raise(TypeError, ErrorMessages.S_MUST_BE_S, "argument list", "a tuple");
                    }
                    push.execute(stack, callNode.execute(frame, callable, tupleItems(args)));
                    break;
                }
                case 0x81: // NEWOBJ
                case 0x92: // NEWOBJ_EX
                    loadNewObj(frame, stack, op == 0x92);
                    break;
                case 'o': { // OBJ: MARK cls args... OBJ
                    int mark = marker(self);
                    // At least the class must sit above the mark; a MARK followed directly by OBJ
                    // underflows.
                    if (stack.getSize() - mark < 1) {
                        throw underflow(stack);
                    }
                    // The class is the first item above the mark and the rest are arguments: a
                    // mark of 3 with 6 items gives the class at 3 and two arguments.
                    PTuple args = popTuple.execute(stack, stack.getSize() - mark - 1);
                    Object cls = pop.execute(stack);
                    push.execute(stack, instantiate(frame, cls, args));
                    break;
                }
                case 'i': { // INST: MARK args... INST module name
                    int mark = marker(self);
                    // Module and name must be ASCII, and the class is looked up before the
                    // arguments are popped, so a failing lookup leaves them on the stack.
                    Object module = decodeAscii(frame, readTextArg(frame, self));
                    Object name = decodeAscii(frame, readTextArg(frame, self));
                    Object cls = findClass(frame, self, module, name);
                    PTuple args = popTuple.execute(stack, stack.getSize() - mark);
                    push.execute(stack, instantiate(frame, cls, args));
                    break;
                }
                case 'b': // BUILD
                    loadBuild(frame, stack);
                    break;
                case 'P': { // PERSID
                    // Checked before the argument line is read, so without persistent_load the id
                    // line stays unread when the error is raised.
                    if (self.persFunc == null) {
                        throw raiseNode.raise(UnpicklingError, PID_NO_FUNC);
                    }
                    byte[] line = readline(frame, self);
                    // asciiString gives null when any byte is above 0x7f, which is reported as the
                    // protocol 0 persistent id error.
                    TruffleString pid = asciiString(line, line.length - 1);
                    if (pid == null) {
                        throw raiseNode.raise(UnpicklingError, PID_PROTO_0);
                    }
                    push.execute(stack, callNode.execute(frame, self.persFunc, pid));
                    break;
                }
                case 'Q': { // BINPERSID
                    if (self.persFunc == null) {
                        throw raiseNode.raise(UnpicklingError, PID_NO_FUNC);
                    }
                    // BINPERSID takes any object from the stack as the id, with no type
                    // restriction.
                    Object pid = pop.execute(stack);
                    push.execute(stack, callNode.execute(frame, self.persFunc, pid));
                    break;
                }
                default:
                    // Printable ASCII other than a quote or backslash is reported as a character,
                    // every other byte value in hex.
                    throw raiseNode.raise(UnpicklingError, op >= 0x20 && op <= 0x7e && op != '\'' && op != '\\' ? INVALID_LOAD_KEY_CHR : INVALID_LOAD_KEY_HEX, op);
            }
        }

        // opcode families

        private PException underflow(PData stack) {
            // Raises rather than returns, and callers write throw underflow(...) so the compiler
            // sees the branch end; the message depends on whether a mark is active.
            throw raiseNode.raise(UnpicklingError, stack.isMarkSet() ? PDATA_UNEXPECTED_MARK_FOUND : PDATA_UNPICKLING_STACK_UNDERFLOW);
        }

        private void checkTop(PData stack) {
            // At least one item must lie above the fence, so an item pushed before the innermost
            // MARK never counts as the top.
            if (stack.getSize() <= stack.getFence()) {
                throw underflow(stack);
            }
        }

        /** Pops the last mark and returns the stack size it recorded. */
        private int marker(PUnpickler self) {
            // After popping, the fence falls back to the next outer mark, or 0 with none left:
            // marks [2, 5] return 5 and leave fence 2.
            if (self.numMarks < 1) {
                throw raiseNode.raise(UnpicklingError, COULD_NOT_FIND_MARK);
            }
            int mark = self.popMark();
            self.stack.setMarkSet(self.numMarks != 0);
            self.stack.setFence(self.numMarks != 0 ? self.marks[self.numMarks - 1] : 0);
            return mark;
        }

        private void pushMemo(PUnpickler self, long idx) {
            Object value = self.memoGet(idx);
            // null covers both an unset slot and an out-of-range index.
            if (value == null) {
                throw raiseNode.raise(UnpicklingError, MEMO_VALUE_NOT_FOUND_AT_INDEX_D, idx);
            }
            push.execute(self.stack, value);
        }

        private void memoPut(PUnpickler self, long idx) {
            // For example LONG_BINPUT 4294967295 exceeds MAX_ARRAY and raises MemoryError instead
            // of growing the memo; the top item is stored without being popped.
            if (idx > MAX_ARRAY) {
                throw raiseNode.raiseMemoryError();
            }
            self.memoPut((int) idx, self.stack.top());
        }

        /** Whether items are above {@code x}; {@code x} must be above the fence and not above the top. */
        private boolean hasItemsFrom(PData stack, int x) {
            // x equal to the size means nothing to add, so callers return with the stack
            // unchanged; x at or below the fence would place the container under the innermost
            // mark.
            if (x > stack.getSize() || x <= stack.getFence()) {
                throw underflow(stack);
            }
            return x < stack.getSize();
        }

        /** Items from {@code x} to the top go to the list below them (extend, else append). */
        private void doAppend(VirtualFrame frame, PData stack, int x) {
            if (!hasItemsFrom(stack, x)) {
                return;
            }
            int len = stack.getSize();
            // The container sits just below the first item; if it has extend, all items are popped
            // into one list and passed in a single call.
            Object list = stack.get(x - 1);
            Object extend = lookupAttr.executeCached(frame, list, T_EXTEND);
            if (extend != PNone.NO_VALUE) {
                callNode.execute(frame, extend, popList.execute(stack, len - x));
                return;
            }
            // Without extend, each item is appended singly; the finally truncates even when an
            // append raises, so no added item stays on the stack.
            Object append = getAttr.executeCached(frame, list, T_APPEND);
            try {
                for (int i = x; i < len; i++) {
                    callNode.execute(frame, append, stack.get(i));
                }
            } finally {
                stack.setSize(x);
            }
        }

        /** Key/value pairs from {@code x} to the top go into the mapping below them. */
        private void doSetItems(VirtualFrame frame, PData stack, int x) {
            if (!hasItemsFrom(stack, x)) {
                return;
            }
            int len = stack.getSize();
            // An odd count raises before any assignment: x 3 with size 6 leaves three items and is
            // rejected.
            if ((len - x) % 2 != 0) {
                throw raiseNode.raise(UnpicklingError, ODD_NR_ITEMS_FOR_S, "SETITEMS");
            }
            Object dict = stack.get(x - 1);
            try {
                // Keys at even offsets from x, values right after them; later duplicates overwrite
                // earlier ones.
                for (int i = x + 1; i < len; i += 2) {
                    setItem.executeCached(frame, dict, stack.get(i - 1), stack.get(i));
                }
            } finally {
                stack.setSize(x);
            }
        }

        private void doAddItems(VirtualFrame frame, PData stack, int mark) {
            if (!hasItemsFrom(stack, mark)) {
                return;
            }
            int len = stack.getSize();
            Object set = stack.get(mark - 1);
            // a set (or subclass) takes the items directly, as C's _PySet_Update, not through an overridden method
            Object add = set instanceof PSet ? null : getAttr.executeCached(frame, set, T_ADD);
            try {
                for (int i = mark; i < len; i++) {
                    if (add == null) {
                        setAdd.execute(frame, (PSet) set, stack.get(i));
                    } else {
                        callNode.execute(frame, add, stack.get(i));
                    }
                }
            } finally {
                stack.setSize(mark);
            }
        }

        /** OBJ and INST: {@code cls(*args)}, or {@code cls.__new__(cls)} for a class with no args and no __getinitargs__. */
        private Object instantiate(VirtualFrame frame, Object cls, PTuple args) {
            Object[] items = tupleItems(args);
            // Only a type with no arguments and no __getinitargs__ is created through __new__
            // alone, skipping __init__; any other case calls cls(*args), including a non-type
            // callable with no arguments.
            if (items.length == 0 && isType(cls) && lookupAttr.executeCached(frame, cls, T___GETINITARGS__) == PNone.NO_VALUE) {
                return callNode.execute(frame, getAttr.executeCached(frame, cls, T___NEW__), cls);
            }
            return callNode.execute(frame, cls, items);
        }

        /** NEWOBJ ({@code cls args}) and NEWOBJ_EX ({@code cls args kwargs}): {@code cls.__new__(cls, *args, **kwargs)}. */
        private void loadNewObj(VirtualFrame frame, PData stack, boolean ex) {
            String name = ex ? "NEWOBJ_EX" : "NEWOBJ";
            // Pops in reverse push order: kwargs for NEWOBJ_EX only, then args, then the class;
            // NEWOBJ checks args before the class, NEWOBJ_EX after it, so the reported error
            // differs between the two.
            Object kwargs = ex ? pop.execute(stack) : null;
            Object args = pop.execute(stack);
            if (!ex && !(args instanceof PTuple)) {
                throw raiseNode.raise(UnpicklingError, S_EXPECTED_AN_ARG_S, name, "tuple.");
            }
            Object cls = pop.execute(stack);
            if (!isType(cls)) {
                if (ex) {
                    throw raiseNode.raise(UnpicklingError, S_CLASS_ARG_MUST_BE_TYPE_NOT_P, name, cls);
                }
                throw raiseNode.raise(UnpicklingError, S_CLASS_ARG_S, name, "isn't a type object");
            }
            // __new__ is looked up on the class and called with the class prepended, so
            // cls.__new__(cls, 1, 2) results from args (1, 2).
            Object newFunc = lookupAttr.executeCached(frame, cls, T___NEW__);
            if (newFunc == PNone.NO_VALUE) {
                if (ex) {
                    throw raiseNode.raise(UnpicklingError, S_CLASS_ARG_DOES_NOT_HAVE_S, name, "__new__");
                }
                throw raiseNode.raise(UnpicklingError, S_CLASS_ARG_S, name, "has NULL tp_new");
            }
            PKeyword[] keywords = PKeyword.EMPTY_KEYWORDS;
            if (ex) {
                if (!(args instanceof PTuple)) {
                    throw raiseNode.raise(UnpicklingError, S_ARG_MUST_BE_S_NOT_P, "NEWOBJ_EX args", "tuple", args);
                }
                if (!(kwargs instanceof PDict)) {
                    throw raiseNode.raise(UnpicklingError, S_ARG_MUST_BE_S_NOT_P, "NEWOBJ_EX kwargs", "dict", kwargs);
                }
                // Every keyword key must be a str, checked while converting; a non-str key raises
                // TypeError.
                keywords = toKeywords(this, (PDict) kwargs);
            }
            Object[] items = tupleItems(args);
            Object[] newArgs = new Object[items.length + 1];
            newArgs[0] = cls;
            System.arraycopy(items, 0, newArgs, 1, items.length);
            push.execute(stack, callNode.execute(frame, newFunc, newArgs, keywords));
        }

        /** BUILD: {@code inst.__setstate__(state)}, else state (and slot state) into the instance. */
        private void loadBuild(VirtualFrame frame, PData stack) {
            // State and instance must both lie above the fence: with fence 0 and one item, 1 - 2
            // is below 0 and underflows.
            if (stack.getSize() - 2 < stack.getFence()) {
                throw underflow(stack);
            }
            Object state = pop.execute(stack);
            // The instance stays on the stack; only the state is consumed.
            Object inst = stack.top();
            Object setstate = lookupAttr.executeCached(frame, inst, T___SETSTATE__);
            // When __setstate__ exists it receives the state unchanged, even a 2-tuple, and
            // nothing else happens.
            if (setstate != PNone.NO_VALUE) {
                callNode.execute(frame, setstate, state);
                return;
            }
            Object slotstate = null;
            // Only a tuple of exactly two is split into state and slot state; other tuples stay as
            // state and then fail the dict check.
            if (state instanceof PTuple && ((PTuple) state).getSequenceStorage().length() == 2) {
                Object[] pair = tupleItems(state);
                state = pair[0];
                slotstate = pair[1];
            }
            // A None state skips the dict part, so (None, slotstate) sets only attributes; dict
            // items go into inst.__dict__ through setitem, bypassing attribute setting.
            if (state != PNone.NONE) {
                if (!(state instanceof PDict)) {
                    throw raiseNode.raise(UnpicklingError, S_STATE_NOT_DICT, "");
                }
                Object dict = getAttr.executeCached(frame, inst, T___DICT__);
                Object[] items = dictItems((PDict) state);
                for (int i = 0; i < items.length; i += 2) {
                    setItem.executeCached(frame, dict, items[i], items[i + 1]);
                }
            }
            if (slotstate != null) {
                if (!(slotstate instanceof PDict)) {
                    throw raiseNode.raise(UnpicklingError, S_STATE_NOT_DICT, "slot ");
                }
                Object[] items = dictItems((PDict) slotstate);
                // Slot state goes through setattr, so each key is set as an attribute on the
                // instance itself.
                for (int i = 0; i < items.length; i += 2) {
                    setAttr.executeCached(frame, inst, items[i], items[i + 1]);
                }
            }
        }

        /** EXT1/2/4: copyreg's extension cache, else its inverted registry through find_class. */
        private void loadExtension(VirtualFrame frame, PUnpickler self, int code) {
            // Code 0 and negative EXT4 codes are rejected before copyreg is imported.
            if (code <= 0) {
                throw raiseNode.raise(UnpicklingError, EXT_CODE_LE_0);
            }
            Object copyreg = FindClassNode.importModule(T_COPYREG);
            Object cache = getAttr.executeCached(frame, copyreg, T_EXTENSION_CACHE);
            // dictGet yields null both for a missing code and when the cache is not a dict, so
            // either case falls back to the inverted registry.
            Object obj = dictGet(cache, code);
            if (obj == null) {
                Object pair = dictGet(getAttr.executeCached(frame, copyreg, T_INVERTED_REGISTRY), code);
                if (pair == null) {
                    throw raiseNode.raise(ValueError, EXT_UNREGISTERED, code);
                }
                Object[] names = pair instanceof PTuple ? tupleItems(pair) : null;
                // The registry entry must be a tuple of exactly two str, the module and the name.
                if (names == null || names.length != 2 || !isStr(names[0]) || !isStr(names[1])) {
                    throw raiseNode.raise(ValueError, INV_REG_NOT_2TUPLE, code);
                }
                obj = findClass(frame, self, names[0], names[1]);
                // The resolved object is cached under its code, so later EXT opcodes with the same
                // code skip find_class.
                setItem.executeCached(frame, cache, code, obj);
            }
            push.execute(self.stack, obj);
        }

        private Object findClass(VirtualFrame frame, PUnpickler self, Object module, Object name) {
            // Dispatches through the unpickler object's own find_class attribute, so a Python
            // subclass override takes part in GLOBAL, STACK_GLOBAL, INST and EXT.
            return callMethod.executeCached(frame, self, T_FIND_CLASS, module, name);
        }

        // values

        /** Python 2 str: bytes with {@code encoding='bytes'}, else decoded. */
        private Object decodeString(VirtualFrame frame, PUnpickler self, Object bytes) {
            // The comparison is exact and case-sensitive against "bytes"; any other encoding
            // decodes through bytes.decode(encoding, errors).
            if (isBytesEncoding(self.encoding)) {
                return bytes;
            }
            return callMethod.executeCached(frame, bytes, T_DECODE, self.encoding, self.errors);
        }

        private Object decodeUtf8(VirtualFrame frame, byte[] line, TruffleString errors) {
            // The length drops the trailing newline of a line argument.
            return decodeUtf8(frame, line, 0, line.length - 1, errors);
        }

        private Object decodeUtf8(VirtualFrame frame, byte[] bytes, int start, int len, TruffleString errors) {
            // Fast path through the strict Java decoder; when it fails, Python's bytes.decode with
            // the given error handler produces the result or raises the usual UnicodeDecodeError.
            TruffleString s = utf8String(bytes, start, len);
            if (s != null) {
                return s;
            }
            return callMethod.executeCached(frame, factory.createBytes(Arrays.copyOfRange(bytes, start, start + len)), T_DECODE, T_UTF8, errors);
        }

        private Object decodeAscii(VirtualFrame frame, byte[] line) {
            // Same two-step scheme for ASCII; the slow path always uses strict errors.
            TruffleString s = asciiString(line, line.length - 1);
            if (s != null) {
                return s;
            }
            return callMethod.executeCached(frame, factory.createBytes(line, line.length - 1), T_DECODE, T_ASCII, T_STRICT);
        }

        /**
         * The text argument ({@code len} bytes) of LONG ({@code base} 0: int(text, 0)), GET and PUT
         * (10: int(text, 10)) and INT (8: C's strtol with base 0, a leading 0 means octal).
         */
        private Object parseInt(VirtualFrame frame, byte[] line, int len, int base) {
            // The Java fast path handles plain decimal or leading-zero octal text; anything else
            // goes to int(bytes, base) with base 8 mapped to 0, so INT "0x1f" reaches Python's int
            // and gives 31.
            BigInteger value = parseDecimal(line, len, base);
            if (value != null) {
                return toInt(value);
            }
            return callNode.execute(frame, PythonBuiltinClassType.PInt, factory.createBytes(line, len), base == 8 ? 0 : base);
        }

        private Object toInt(BigInteger value) {
            // Narrowest form: bitLength below 32 gives an Integer, below 64 a Long, else a Python
            // int, so 2^31 with bitLength 32 becomes a Long.
            if (value.bitLength() < 32) {
                return value.intValue();
            } else if (value.bitLength() < 64) {
                return value.longValue();
            }
            return factory.createInt(value);
        }

        private long toIndex(VirtualFrame frame, Object value) {
            // Integer and Long pass straight through; a big Python int is converted by asSize.
            return value instanceof Integer ? (int) value : value instanceof Long ? (long) value : asSize.executeExactCached(frame, value);
        }

        // reading

        private int readOpcode(VirtualFrame frame, PUnpickler self) {
            // Bytes still in the buffer are served first; at its end a file is asked for one byte,
            // which readFromFile places at index 0 of a new buffer.
            if (self.nextReadIdx < self.inputLen) {
                return self.input[self.nextReadIdx++] & 0xff;
            }
            // Without a file, running out means EOFError rather than the truncation error other
            // reads give.
            if (self.read == null || readFromFile(frame, self, 1) < 1) {
                throw raiseNode.raise(PythonBuiltinClassType.EOFError, RAN_OUT_OF_INPUT);
            }
            self.nextReadIdx = 1;
            return self.input[0] & 0xff;
        }

        /** Makes {@code n} bytes available in {@code input} and returns where they start. */
        private int read(VirtualFrame frame, PUnpickler self, long n) {
            // Fast path when the buffer already holds n bytes past the current index.
            if (n <= self.inputLen - self.nextReadIdx) {
                int start = self.nextReadIdx;
                self.nextReadIdx += (int) n;
                return start;
            }
            // Guards the sum of the index and n against long overflow.
            if (n > Long.MAX_VALUE - self.nextReadIdx) {
                throw raiseNode.raise(UnpicklingError, READ_OVERFLOW);
            }
            // With peek, bytes left in the old buffer were never consumed from the file, so the
            // refill returns them again before the new ones.
            if (self.read == null || readFromFile(frame, self, n) < n) {
                throw truncated();
            }
            // After a refill the requested bytes start at index 0 of the new buffer.
            self.nextReadIdx = (int) n;
            return 0;
        }

        /** An 8-byte little-endian size, which must fit a signed 64-bit size. */
        private long readSize8(VirtualFrame frame, PUnpickler self, String name) {
            // readLE returns the 8 bytes as a signed long, so a size with its top bit set comes
            // out negative and raises OverflowError.
            long size = readLE(frame, self, 8);
            if (size < 0) {
                throw raiseNode.raise(PythonBuiltinClassType.OverflowError, S_EXCEEDS_MAX_SIZE_N_BYTES, name, Long.MAX_VALUE);
            }
            return size;
        }

        private int readU8(VirtualFrame frame, PUnpickler self) {
            int start = read(frame, self, 1);
            return self.input[start] & 0xff;
        }

        private long readLE(VirtualFrame frame, PUnpickler self, int n) {
            int start = read(frame, self, n);
            // Values keep le's signedness: 4 and 8 bytes signed, 1 and 2 unsigned.
            return le(self.input, start, n);
        }

        /** A line, with its newline. */
        private byte[] readline(VirtualFrame frame, PUnpickler self) {
            // Scans the buffer for a newline and returns a copy up to and including it, advancing
            // past it.
            for (int i = self.nextReadIdx; i < self.inputLen; i++) {
                if (self.input[i] == '\n') {
                    byte[] line = Arrays.copyOfRange(self.input, self.nextReadIdx, i + 1);
                    self.nextReadIdx = i + 1;
                    return line;
                }
            }
            if (self.read == null) {
                throw truncated();
            }
            // When the buffer has no complete line, the file's readline supplies one; a partial
            // line left in a peek buffer is not yet consumed from the file, so readline returns it
            // whole.
            int n = readFromFile(frame, self, READ_WHOLE_LINE);
            // An empty result or a last line without newline means the pickle ended inside a text
            // argument.
            if (n == 0 || self.input[n - 1] != '\n') {
                throw truncated();
            }
            self.nextReadIdx = n;
            return Arrays.copyOf(self.input, n);
        }

        /** A line holding at least one byte before its newline. */
        private byte[] readTextArg(VirtualFrame frame, PUnpickler self) {
            byte[] line = readline(frame, self);
            // A length below 2 means the line holds only its newline, an empty argument.
            if (line.length < 2) {
                throw truncated();
            }
            return line;
        }

        /** {@code n} bytes as a new array; from a file, what is not read ahead comes through readinto (else read). */
        private byte[] readBytes(VirtualFrame frame, PUnpickler self, long n) {
            int inBuffer = self.inputLen - self.nextReadIdx;
            if (n <= inBuffer) {
                int start = read(frame, self, n);
                // Returns a copy, so the object built from it stays valid after the buffer is
                // replaced.
                return Arrays.copyOfRange(self.input, start, start + (int) n);
            }
            if (self.read == null) {
                throw truncated();
            }
            // Checked only for file input; in-memory input longer than the buffer has already
            // raised truncation.
            if (n > MAX_ARRAY) {
                throw raiseNode.raiseMemoryError();
            }
            byte[] result = new byte[(int) n];
            // Buffered bytes are copied first and marked consumed, and skipConsumed tells the
            // file, so the rest is read from the right position: for n 10 with 4 buffered, 6 more
            // come from the file.
            System.arraycopy(self.input, self.nextReadIdx, result, 0, inBuffer);
            self.nextReadIdx = self.inputLen;
            int missing = (int) n - inBuffer;
            skipConsumed(frame, self);
            byte[] data;
            if (self.readinto == null) {
                // read(missing) must give a bytes object of at least the missing length, else
                // truncation.
                Object obj = callNode.execute(frame, self.read, missing);
                if (!(obj instanceof PBytes)) {
                    throw raiseNode.raise(ValueError, S_RETURNED_NON_BYTES_P, "read()", obj);
                }
                data = toBytes.execute(frame, obj);
            } else {
                // readinto fills a fresh bytearray of exactly the missing size; a reported count
                // below it is treated as truncation.
                PByteArray buf = factory.createByteArray(new byte[missing]);
                int got = asSize.executeExactCached(frame, callNode.execute(frame, self.readinto, buf));
                if (got < 0) {
                    throw raiseNode.raise(ValueError, S_RETURNED_NEG_SIZE, "readinto()");
                }
                data = got < missing ? null : toBytes.execute(frame, buf);
            }
            if (data == null || data.length < missing) {
                throw truncated();
            }
            System.arraycopy(data, 0, result, inBuffer, missing);
            return result;
        }

        /**
         * Replaces the input with what the file gives: a whole line, or {@code n} bytes (with peek,
         * a look ahead that is only consumed later by {@link #skipConsumed}). Returns the number of
         * bytes now available.
         */
        private int readFromFile(VirtualFrame frame, PUnpickler self, long n) {
            // Used look-ahead is consumed from the file before anything new is requested from it.
            skipConsumed(frame, self);
            Object data;
            if (n == READ_WHOLE_LINE) {
                data = callNode.execute(frame, self.readline);
            } else {
                // Only requests smaller than PREFETCH try a peek; peek may give fewer bytes than
                // asked, and then read(n) follows.
                if (self.peek != null && n < PREFETCH) {
                    Object peeked = null;
                    try {
                        peeked = callNode.execute(frame, self.peek, PREFETCH);
                    } catch (PException e) {
                        e.expect(this, PythonBuiltinClassType.NotImplementedError, errorProfile);
                        self.peek = null;
                    }
                    if (peeked != null) {
                        byte[] bytes = toBytes.execute(frame, peeked);
                        // The look-ahead becomes the buffer with prefetchedIdx 0, so none of it
                        // counts as consumed; when it covers n, n is returned although more bytes
                        // may be buffered.
                        self.setInput(bytes, bytes.length);
                        if (n <= bytes.length) {
                            return (int) n;
                        }
                    }
                }
                data = callNode.execute(frame, self.read, n);
            }
            byte[] bytes = toBytes.execute(frame, data);
            self.setInput(bytes, bytes.length);
            // Data from read or readline has already been consumed from the file, so all of it is
            // marked accounted for and skipConsumed will not read it again.
            self.prefetchedIdx = bytes.length;
            return bytes.length;
        }

        /** Reads from the file what was taken from a peek look ahead. */
        private void skipConsumed(VirtualFrame frame, PUnpickler self) {
            // Counts bytes used from a peek buffer since the last sync: 100 peeked bytes with 37
            // used give read(37) and prefetchedIdx 37; after read or readline the difference is 0
            // and nothing is read; the returned data is discarded.
            int consumed = self.nextReadIdx - self.prefetchedIdx;
            if (consumed > 0 && self.read != null) {
                callNode.execute(frame, self.read, consumed);
                self.prefetchedIdx = self.nextReadIdx;
            }
        }

        private PException truncated() {
            throw raiseNode.raise(UnpicklingError, PICKLE_DATA_WAS_TRUNCATED);
        }

        // boundary helpers

        /** Little-endian, {@code n} bytes (1, 2, 4 or 8), signed for 4 and 8, unsigned for 1 and 2. */
        private static long le(byte[] b, int start, int n) {
            // Builds the value from the highest byte down, so 01 02 gives 0x0201 = 513; for 4
            // bytes the int cast sign-extends, so ff ff ff ff gives -1, while 8 bytes are signed
            // as a long.
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = (v << 8) | (b[start + i] & 0xff);
            }
            return n == 4 ? (int) v : v;
        }

        /** LONG1/LONG4: little-endian two's complement. */
        @TruffleBoundary
        private static BigInteger decodeLong(byte[] b, int start, int n) {
            // Reversed into big-endian order for BigInteger's two's complement constructor; the
            // LONG1/LONG4 caller handles the zero-length case before this.
            byte[] bigEndian = new byte[n];
            for (int i = 0; i < n; i++) {
                bigEndian[i] = b[start + n - 1 - i];
            }
            return new BigInteger(bigEndian);
        }

        /** Digits with optional sign and surrounding blanks, decimal but for a leading 0 (see parseInt), else null. */
        @TruffleBoundary
        private static BigInteger parseDecimal(byte[] b, int len, int base) {
            // ISO-8859-1 maps each byte to one char; after stripping and an optional sign, a
            // leading 0 followed by more characters selects base, anything else radix 10, so INT
            // "-017" gives -15 and "0" gives 0.
            String s = new String(b, 0, len, StandardCharsets.ISO_8859_1).strip();
            int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
            int radix = s.length() > i + 1 && s.charAt(i) == '0' ? base : 10;
            // Null for a bare sign or empty text, and for radix 0 (LONG with a leading zero),
            // leaving those cases to Python's int.
            if (i == s.length() || radix == 0) {
                return null;
            }
            for (int k = i; k < s.length(); k++) {
                // Only digits below the radix pass: '8' in an octal string returns null so Python
                // reports it.
                if (s.charAt(k) < '0' || s.charAt(k) >= '0' + radix) {
                    return null;
                }
            }
            return new BigInteger(s, radix);
        }

        @TruffleBoundary
        private static TruffleString asciiString(byte[] b, int len) {
            for (int i = 0; i < len; i++) {
                // Any byte with its high bit set is negative as a Java byte, so only pure ASCII is
                // converted.
                if (b[i] < 0) {
                    return null;
                }
            }
            return PythonUtils.toTruffleStringUncached(new String(b, 0, len, StandardCharsets.ISO_8859_1));
        }

        /** Strict UTF-8, or null (the caller decodes through Python for errors and surrogates). */
        @TruffleBoundary
        private static TruffleString utf8String(byte[] b, int start, int len) {
            try {
                // A fresh decoder reports malformed input by throwing rather than substituting,
                // and Java's UTF-8 decoder rejects encoded surrogates, which sends them to the
                // Python surrogatepass path.
                return PythonUtils.toTruffleStringUncached(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b, start, len)).toString());
            } catch (CharacterCodingException e) {
                return null;
            }
        }

        @TruffleBoundary
        private static boolean isBytesEncoding(TruffleString encoding) {
            return encoding.toJavaStringUncached().equals("bytes");
        }

        @TruffleBoundary
        private static Object[] tupleItems(Object tuple) {
            // A copy of the items, so changes to the result do not touch the tuple; callers check
            // the type before calling, except STRING, where escape_decode's result is used
            // directly.
            return ((PTuple) tuple).getSequenceStorage().getCopyOfInternalArray();
        }

        /** A dict's items as key, value, key, value, ... */
        @TruffleBoundary
        private static Object[] dictItems(PDict dict) {
            // Flattened in the dict's iteration order, so loadBuild and toKeywords read pairs at
            // offsets 2i and 2i + 1.
            ArrayList<Object> items = new ArrayList<>();
            HashingStorage storage = dict.getDictStorage();
            HashingStorageIterator it = HashingStorageGetIterator.executeUncached(storage);
            while (HashingStorageIteratorNext.executeUncached(storage, it)) {
                items.add(HashingStorageIteratorKey.executeUncached(storage, it));
                items.add(HashingStorageIteratorValue.executeUncached(storage, it));
            }
            return items.toArray();
        }

        @TruffleBoundary
        private static PKeyword[] toKeywords(Node node, PDict kwargs) {
            Object[] items = dictItems(kwargs);
            PKeyword[] keywords = new PKeyword[items.length / 2];
            for (int i = 0; i < keywords.length; i++) {
                // Str subclasses pass the check and are converted to plain strings for the keyword
                // names.
                if (!isStr(items[2 * i])) {
                    throw PRaiseNode.raiseUncached(node, TypeError, ErrorMessages.KEYWORDS_S_MUST_BE_STRINGS, "__new__()");
                }
                keywords[i] = new PKeyword(CastToTruffleStringNode.executeUncached(items[2 * i]), items[2 * i + 1]);
            }
            return keywords;
        }

        @TruffleBoundary
        private static Object dictGet(Object dict, Object key) {
            // A non-dict argument gives null, the same as a missing key.
            return dict instanceof PDict ? PyDictGetItem.executeUncached((PDict) dict, key) : null;
        }

        @TruffleBoundary
        private static boolean isType(Object obj) {
            return IsTypeNode.executeUncached(obj);
        }

        @TruffleBoundary
        private static boolean isStr(Object obj) {
            return PyUnicodeCheckNode.executeUncached(obj);
        }

        @TruffleBoundary
        private static boolean isExactStr(Object obj) {
            return PyUnicodeCheckExactNode.executeUncached(obj);
        }

        static final TruffleString T_FIND_CLASS = tsLiteral("find_class");
        static final TruffleString T_DECODE = tsLiteral("decode");
        static final TruffleString T_EXTEND = tsLiteral("extend");
        static final TruffleString T_APPEND = tsLiteral("append");
        static final TruffleString T_ADD = tsLiteral("add");
        static final TruffleString T_TOREADONLY = tsLiteral("toreadonly");
        static final TruffleString T__CODECS = tsLiteral("_codecs");
        static final TruffleString T_ESCAPE_DECODE = tsLiteral("escape_decode");
        static final TruffleString T_COPYREG = tsLiteral("copyreg");
        static final TruffleString T_EXTENSION_CACHE = tsLiteral("_extension_cache");
        static final TruffleString T_INVERTED_REGISTRY = tsLiteral("_inverted_registry");
        static final TruffleString T_UTF8 = tsLiteral("utf-8");
        static final TruffleString T_SURROGATEPASS = tsLiteral("surrogatepass");
        static final TruffleString T_RAW_UNICODE_ESCAPE = tsLiteral("raw-unicode-escape");
    }

    /**
     * The default {@code Unpickler.find_class}: maps Python 2 names (protocol < 3 with fix_imports)
     * through {@code _compat_pickle}, imports the module and gets the (dotted, from protocol 4)
     * attribute.
     */
    public abstract static class FindClassNode extends PNodeWithContext {
        @Child private PyObjectGetAttr getAttr = PyObjectGetAttr.create();

        public abstract Object execute(VirtualFrame frame, PUnpickler unpickler, TruffleString moduleName, TruffleString globalName);

        @Specialization
        Object find(VirtualFrame frame, PUnpickler unpickler, TruffleString moduleName, TruffleString globalName) {
            TruffleString mod = moduleName;
            TruffleString name = globalName;
            // proto is whatever the PROTO opcode set during the current load, so mapping applies
            // to protocol 0 to 2 pickles only when fixImports is on.
            if (unpickler.proto < 3 && unpickler.fixImports) {
                TruffleString[] mapped = mapName(this, moduleName, globalName);
                mod = mapped[0];
                name = mapped[1];
            }
            Object module = importModule(mod);
            // From protocol 4 the name may be dotted, and each part from PickleUtils.getDottedPath
            // is fetched from the previous object in turn; below 4 the whole name is a single
            // attribute.
            if (unpickler.proto >= 4) {
                Object obj = module;
                for (TruffleString part : PickleUtils.getDottedPath(this, module, name)) {
                    obj = getAttr.executeCached(frame, obj, part);
                }
                return obj;
            }
            return getAttr.executeCached(frame, module, name);
        }

        @TruffleBoundary
        private static Object importModule(TruffleString name) {
            // The first import makes sure the module is loaded; since importing "a.b" yields the
            // top-level package, the module itself is then taken from sys.modules under its full
            // name.
            AbstractImportNode.importModule(name);
            // the import gives the top-level package; the module itself is sys.modules[name]
            return PyObjectGetItem.executeUncached(PyObjectGetAttr.executeUncached(AbstractImportNode.importModule(T_SYS), T_MODULES), name);
        }

        /** (module, name) after _compat_pickle's NAME_MAPPING, else IMPORT_MAPPING. */
        @TruffleBoundary
        static TruffleString[] mapName(Node node, TruffleString moduleName, TruffleString globalName) {
            Object compat = importModule(T_COMPAT_PICKLE);
            Object nameMapping = PyObjectGetAttr.executeUncached(compat, T_NAME_MAPPING);
            Object key = PythonObjectFactory.getUncached().createTuple(new Object[]{moduleName, globalName});
            // NAME_MAPPING is keyed by the (module, name) tuple, and an attribute that is not a
            // dict counts as having no entry.
            Object item = nameMapping instanceof PDict ? PyDictGetItem.executeUncached((PDict) nameMapping, key) : null;
            if (item != null) {
                // A hit must be a 2-tuple of str; anything else raises RuntimeError rather than
                // being ignored.
                if (!(item instanceof PTuple) || ((PTuple) item).getSequenceStorage().length() != 2) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.RuntimeError, S_SHOULD_BE_S_NOT_P, "_compat_pickle.NAME_MAPPING", "2-tuples", item);
                }
                SequenceStorage s = ((PTuple) item).getSequenceStorage();
                Object m = s.getItemNormalized(0);
                Object n = s.getItemNormalized(1);
                if (!PyUnicodeCheckNode.executeUncached(m) || !PyUnicodeCheckNode.executeUncached(n)) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.RuntimeError, S_SHOULD_BE_S_NOT_P_P, "_compat_pickle.NAME_MAPPING", "pairs of str", m, n);
                }
                return new TruffleString[]{CastToTruffleStringNode.executeUncached(m), CastToTruffleStringNode.executeUncached(n)};
            }
            Object importMapping = PyObjectGetAttr.executeUncached(compat, T_IMPORT_MAPPING);
            // IMPORT_MAPPING is keyed by module name alone and replaces only the module, keeping
            // the global name.
            item = importMapping instanceof PDict ? PyDictGetItem.executeUncached((PDict) importMapping, moduleName) : null;
            if (item != null) {
                if (!PyUnicodeCheckNode.executeUncached(item)) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.RuntimeError, S_SHOULD_BE_S_NOT_P, "_compat_pickle.IMPORT_MAPPING", "strings", item);
                }
                return new TruffleString[]{CastToTruffleStringNode.executeUncached(item), globalName};
            }
            // With no entry in either mapping, both names are returned unchanged.
            return new TruffleString[]{moduleName, globalName};
        }

        static final TruffleString T_COMPAT_PICKLE = tsLiteral("_compat_pickle");
        static final TruffleString T_SYS = tsLiteral("sys");
        static final TruffleString T_MODULES = tsLiteral("modules");
        static final TruffleString T_NAME_MAPPING = tsLiteral("NAME_MAPPING");
        static final TruffleString T_IMPORT_MAPPING = tsLiteral("IMPORT_MAPPING");
    }
}
