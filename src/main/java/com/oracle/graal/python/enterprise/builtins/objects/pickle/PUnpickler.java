package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.FILE_MUST_HAVE_A_AND_B_ATTRS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_SHOULD_BE_S_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_SHOULD_BE_S_NOT_P_P;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.util.Arrays;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.lib.PyDictGetItem;
import com.oracle.graal.python.lib.PyObjectGetAttr;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.lib.PyUnicodeCheckNode;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.statement.AbstractImportNode;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.runtime.sequence.storage.SequenceStorage;
import com.oracle.truffle.api.CompilerDirectives;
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
    private static final int MEMO_INITIAL_SIZE = 32;

    /** The unpickling stack and the marks (stack sizes at each MARK). */
    private PData stack = new PData();
    private int[] marks = new int[8];
    private int numMarks;
    /** The memo: index -> object (null where unset); {@code memoLen} counts set entries. */
    private Object[] memo = new Object[MEMO_INITIAL_SIZE];
    private int memoLen;
    /** Input, see the class comment. */
    private byte[] input = new byte[0];
    private int inputLen;
    private int nextReadIdx;
    private int prefetchedIdx;
    private Object read;
    private Object readinto;
    private Object readline;
    private Object peek;
    /** persistent_load: the callable set by __init__ or the setter, null when there is none. */
    private Object persFunc;
    /** Iterator over out-of-band buffers, or null when {@code buffers=None}. */
    private Object buffers;
    /** How Python 2 str objects are decoded (encoding "bytes" keeps them as bytes). */
    private TruffleString encoding = T_ASCII;
    private TruffleString errors = T_STRICT;
    /** Protocol seen in the PROTO opcode (0 before it). */
    private int proto;
    private boolean fixImports = true;

    public PUnpickler(Object cls, Shape instanceShape) {
        super(cls, instanceShape);
    }

    public PData getStack() {
        return stack;
    }

    public int getProto() {
        return proto;
    }

    public void setProto(int proto) {
        this.proto = proto;
    }

    public boolean isFixImports() {
        return fixImports;
    }

    public void setFixImports(boolean fixImports) {
        this.fixImports = fixImports;
    }

    public TruffleString getEncoding() {
        return encoding;
    }

    public TruffleString getErrors() {
        return errors;
    }

    public Object getPersFunc() {
        return persFunc;
    }

    public void setPersFunc(Object persFunc) {
        this.persFunc = persFunc;
    }

    public Object getBuffers() {
        return buffers;
    }

    public Object getRead() {
        return read;
    }

    public Object getReadinto() {
        return readinto;
    }

    public Object getReadline() {
        return readline;
    }

    public Object getPeek() {
        return peek;
    }

    public byte[] getInput() {
        return input;
    }

    public int getInputLen() {
        return inputLen;
    }

    public int getNextReadIdx() {
        return nextReadIdx;
    }

    public void setNextReadIdx(int nextReadIdx) {
        this.nextReadIdx = nextReadIdx;
    }

    public int getPrefetchedIdx() {
        return prefetchedIdx;
    }

    public void setPrefetchedIdx(int prefetchedIdx) {
        this.prefetchedIdx = prefetchedIdx;
    }

    /** Replaces the input with {@code len} bytes of {@code bytes}, read from the start. */
    public void setInput(byte[] bytes, int len) {
        this.input = bytes;
        this.inputLen = len;
        this.nextReadIdx = 0;
        this.prefetchedIdx = 0;
    }

    // marks

    public int getNumMarks() {
        return numMarks;
    }

    public void pushMark(int stackSize) {
        if (numMarks == marks.length) {
            marks = Arrays.copyOf(marks, marks.length * 2);
        }
        marks[numMarks++] = stackSize;
    }

    /** Pops the last mark; the caller checks {@code getNumMarks() > 0} first. */
    public int popMark() {
        return marks[--numMarks];
    }

    // memo

    public Object[] getMemoArray() {
        return memo;
    }

    public int getMemoLen() {
        return memoLen;
    }

    /** The object at {@code idx}, or null. */
    public Object memoGet(long idx) {
        return idx >= 0 && idx < memo.length ? memo[(int) idx] : null;
    }

    public void memoPut(int idx, Object value) {
        if (idx >= memo.length) {
            memo = Arrays.copyOf(memo, Math.max(idx + 1, memo.length * 2));
        }
        if (memo[idx] == null) {
            memoLen++;
        }
        memo[idx] = value;
    }

    public void memoClear() {
        memo = new Object[MEMO_INITIAL_SIZE];
        memoLen = 0;
    }

    /** Replaces the memo by a copy of the given index -> object array. */
    public void setMemo(Object[] newMemo) {
        memo = newMemo.length >= MEMO_INITIAL_SIZE ? newMemo : Arrays.copyOf(newMemo, MEMO_INITIAL_SIZE);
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
        Object p = lookup.execute(frame, inliningTarget, file, T_PEEK);
        Object ri = lookup.execute(frame, inliningTarget, file, T_READINTO);
        Object r = lookup.execute(frame, inliningTarget, file, T_READ);
        Object rl = lookup.execute(frame, inliningTarget, file, T_READLINE);
        if (r == PNone.NO_VALUE || rl == PNone.NO_VALUE) {
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, FILE_MUST_HAVE_A_AND_B_ATTRS, "read", "readline");
        }
        this.peek = p == PNone.NO_VALUE ? null : p;
        this.readinto = ri == PNone.NO_VALUE ? null : ri;
        this.read = r;
        this.readline = rl;
        setInput(new byte[0], 0);
    }

    public void setInputEncoding(TruffleString enc, TruffleString err) {
        this.encoding = enc;
        this.errors = err;
    }

    /** None means no buffers; no value means the default {@code ()}; anything else is iterated. */
    public void setBuffers(VirtualFrame frame, Node inliningTarget, PyObjectGetIter getIter, Object buffersArg, Object emptyTuple) {
        if (buffersArg == PNone.NONE) {
            this.buffers = null;
        } else {
            this.buffers = getIter.execute(frame, inliningTarget, buffersArg == PNone.NO_VALUE ? emptyTuple : buffersArg);
        }
    }

    /** Resets everything __init__ sets, for a second __init__ call. */
    public void clear() {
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
     * file read ahead with peek, it then reads the consumed part ({@code prefetchedIdx}) from it.
     */
    @GenerateInline(false)
    public abstract static class LoadNode extends PNodeWithContext {
        public abstract Object execute(VirtualFrame frame, PUnpickler unpickler);

        @Specialization
        Object load(VirtualFrame frame, PUnpickler unpickler) {
            throw CompilerDirectives.shouldNotReachHere("not implemented");
        }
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
            if (unpickler.proto < 3 && unpickler.fixImports) {
                TruffleString[] mapped = mapName(this, moduleName, globalName);
                mod = mapped[0];
                name = mapped[1];
            }
            Object module = importModule(mod);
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
            return AbstractImportNode.importModule(name);
        }

        /** (module, name) after _compat_pickle's NAME_MAPPING, else IMPORT_MAPPING. */
        @TruffleBoundary
        static TruffleString[] mapName(Node node, TruffleString moduleName, TruffleString globalName) {
            Object compat = importModule(T_COMPAT_PICKLE);
            Object nameMapping = PyObjectGetAttr.executeUncached(compat, T_NAME_MAPPING);
            Object key = PythonObjectFactory.getUncached().createTuple(new Object[]{moduleName, globalName});
            Object item = nameMapping instanceof PDict ? PyDictGetItem.executeUncached((PDict) nameMapping, key) : null;
            if (item != null) {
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
            item = importMapping instanceof PDict ? PyDictGetItem.executeUncached((PDict) importMapping, moduleName) : null;
            if (item != null) {
                if (!PyUnicodeCheckNode.executeUncached(item)) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.RuntimeError, S_SHOULD_BE_S_NOT_P, "_compat_pickle.IMPORT_MAPPING", "strings", item);
                }
                return new TruffleString[]{CastToTruffleStringNode.executeUncached(item), globalName};
            }
            return new TruffleString[]{moduleName, globalName};
        }

        static final TruffleString T_COMPAT_PICKLE = tsLiteral("_compat_pickle");
        static final TruffleString T_NAME_MAPPING = tsLiteral("NAME_MAPPING");
        static final TruffleString T_IMPORT_MAPPING = tsLiteral("IMPORT_MAPPING");
    }
}
