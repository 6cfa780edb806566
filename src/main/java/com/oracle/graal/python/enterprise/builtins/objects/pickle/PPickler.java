/*
 * Serializes Python objects into pickle opcodes held in a growable byte array owned by the
 * pickler. DumpNode drives one dump: it writes the PROTO header, turns framing on for protocol 4
 * and above, runs SaveNode, whose PicklerSaver emits opcodes through write and reserve, then
 * writes STOP and commits the last frame. reserve opens a frame lazily on the first write after a
 * commit, and commitFrame either fills in or removes the header it reserved. MemoTable maps
 * already pickled objects to indices by identity after normalising strings, numbers and builtin
 * types. setProtocol must run before setBufferCallback, which checks the protocol.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.BUFFCB_NEEDS_PROTO_GE_5;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.FILE_MUST_HAVE_WRITE_ATTR;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PICKLE_PROTO_MUST_BE_LE;

import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.bytes.PBytes;
import com.oracle.graal.python.builtins.objects.object.PythonBuiltinObject;
import com.oracle.graal.python.lib.PyFloatAsDoubleNode;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgs;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.nodes.PNodeWithContext;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.call.CallNode;
import com.oracle.graal.python.runtime.ExecutionContext.IndirectCallContext;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.PythonContext;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateInline;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.object.Shape;
import com.oracle.truffle.api.strings.TruffleString;

/**
 * The Pickler object. The opcodes go to an in-memory output buffer; with a file ({@link #write}
 * set) the buffer is flushed to {@code file.write} by {@link FlushToFileNode} at the end of a dump
 * (and by the save loop whenever a frame is committed, so big pickles stream out).
 * <p>
 * Framing (protocol 4+): {@link #write} leaves room for a FRAME header when a frame starts
 * ({@code frameStart} is its offset, -1 outside a frame); {@link #commitFrame} fills the header in,
 * or drops it when the frame is shorter than {@link #FRAME_SIZE_MIN}.
 */
public final class PPickler extends PythonBuiltinObject {
    public static final int DEFAULT_PROTOCOL = 4;
    public static final int HIGHEST_PROTOCOL = 5;
    public static final byte OP_FRAME = (byte) 0x95;
    /**
     * One FRAME opcode byte followed by an 8-byte payload length.
     */
    public static final int FRAME_HEADER_SIZE = 9;
    /**
     * A frame whose payload is shorter than this loses its header in commitFrame, so tiny dumps
     * carry no FRAME opcode.
     */
    public static final int FRAME_SIZE_MIN = 4;
    public static final int FRAME_SIZE_TARGET = 64 * 1024;
    private static final int MAX_OUTPUT = Integer.MAX_VALUE - 8;

    /** Protocol in effect; {@code bin} is {@code proto > 0} (writable through Pickler.bin). */
    private int proto;
    private int bin;
    /** Python 3 to 2 name mapping for GLOBAL: {@code fix_imports && proto < 3}. */
    private boolean fixImports;
    /** The memo: object -> memo index, by identity. */
    private MemoTable memo = new MemoTable();
    /** Output buffer and the used length. */
    private byte[] output = new byte[64];
    private int outputLen;
    /** True while dumping with protocol >= 4; {@code frameStart} is -1 outside a frame. */
    private boolean framing;
    private int frameStart = -1;
    /** Bound {@code file.write}; null for dumps() and before __init__. */
    private Object write;
    /** persistent_id: the callable set by __init__ or the setter, null when there is none. */
    private Object persFunc;
    /** dispatch_table set by __init__ or the setter (a mapping), null means copyreg's table. */
    private Object dispatchTable;
    /** reducer_override looked up on the pickler at the start of each dump, cleared after. */
    private Object reducerOverride;
    /** buffer_callback (protocol 5), null when None. */
    private Object bufferCallback;
    /** Fast mode (Pickler.fast): no memo, and a nesting depth counter with its own cycle check. */
    private int fast;
    private int fastNesting;
    private IdentityHashMap<Object, Object> fastMemo;

    public PPickler(Object cls, Shape instanceShape) {
        super(cls, instanceShape);
    }

    public boolean isBin() {
        return bin != 0;
    }

    public int getBin() {
        return bin;
    }

    public void setBin(int bin) {
        this.bin = bin;
    }

    public boolean isFixImports() {
        return fixImports;
    }

    public MemoTable getMemo() {
        return memo;
    }

    public void setMemo(MemoTable memo) {
        this.memo = memo;
    }

    public Object getWrite() {
        return write;
    }

    public Object getPersFunc() {
        return persFunc;
    }

    public void setPersFunc(Object persFunc) {
        this.persFunc = persFunc;
    }

    public Object getDispatchTable() {
        return dispatchTable;
    }

    public void setDispatchTable(Object dispatchTable) {
        this.dispatchTable = dispatchTable;
    }

    public Object getReducerOverride() {
        return reducerOverride;
    }

    public void setReducerOverride(Object reducerOverride) {
        this.reducerOverride = reducerOverride;
    }

    public Object getBufferCallback() {
        return bufferCallback;
    }

    public int getFast() {
        return fast;
    }

    public void setFast(int fast) {
        this.fast = fast;
    }

    public int getFastNesting() {
        return fastNesting;
    }

    public void setFastNesting(int fastNesting) {
        this.fastNesting = fastNesting;
    }

    public IdentityHashMap<Object, Object> getFastMemo() {
        return fastMemo;
    }

    public void setFastMemo(IdentityHashMap<Object, Object> fastMemo) {
        this.fastMemo = fastMemo;
    }

    public boolean isFraming() {
        return framing;
    }

    /** Length of the open frame's payload, 0 when no frame is open. */
    public int getFrameLength() {
        // Example: with frameStart 10 and outputLen 30, the payload is 30 - 10 - 9 = 11 bytes.
        return frameStart == -1 ? 0 : outputLen - frameStart - FRAME_HEADER_SIZE;
    }

    /** Sets protocol and fix_imports: a negative protocol means the highest one. */
    public void setProtocol(Node inliningTarget, PRaiseNode.Lazy raiseNode, int protocol, boolean fixImportsArg) {
        // Example: protocol -1 gives 5, bin 1 and fixImports false; protocol 2 with fix_imports
        // true gives bin 1 and fixImports true.
        int p = protocol < 0 ? HIGHEST_PROTOCOL : protocol;
        if (p > HIGHEST_PROTOCOL) {
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.ValueError, PICKLE_PROTO_MUST_BE_LE, HIGHEST_PROTOCOL);
        }
        this.proto = p;
        this.bin = p > 0 ? 1 : 0;
        this.fixImports = fixImportsArg && p < 3;
    }

    /** Looks up {@code file.write}; the file must have it. */
    public void setOutputStream(VirtualFrame frame, Node inliningTarget, PRaiseNode.Lazy raiseNode, PyObjectLookupAttr lookup, Object file) {
        Object w = lookup.execute(frame, inliningTarget, file, T_WRITE);
        // NO_VALUE is the lookup's marker for a missing attribute, so a file without write fails
        // here and not at the first flush.
        if (w == PNone.NO_VALUE) {
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, FILE_MUST_HAVE_WRITE_ATTR);
        }
        this.write = w;
    }

    /** None (or no value) means no callback; a callback needs protocol 5. */
    public void setBufferCallback(Node inliningTarget, PRaiseNode.Lazy raiseNode, Object callback) {
        // Both NONE and NO_VALUE count as no callback, so omitting the argument and passing None
        // behave the same.
        if (callback == PNone.NONE || callback == PNone.NO_VALUE) {
            this.bufferCallback = null;
            return;
        }
        // Reads proto, so setProtocol has to run before this method or the check sees a stale
        // protocol.
        if (proto < 5) {
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.ValueError, BUFFCB_NEEDS_PROTO_GE_5);
        }
        this.bufferCallback = callback;
    }

    /** Drops all output, e.g. at the start of Pickler.dump. */
    public void clearBuffer() {
        outputLen = 0;
        frameStart = -1;
        // Keeps a buffer of up to 64 KiB for reuse and drops a larger one back to 64 bytes, so one
        // big dump does not pin a large array.
        if (output.length > 64 * 1024) {
            output = new byte[64];
        }
    }

    /** Takes the output as bytes and empties the buffer. */
    public PBytes getOutputBuffer(PythonObjectFactory factory) {
        // The bytes are copied before clearBuffer runs, because clearBuffer may replace the array.
        byte[] bytes = Arrays.copyOf(output, outputLen);
        clearBuffer();
        return factory.createBytes(bytes);
    }

    public void write(byte b) {
        // Goes through reserve, so even a single opcode byte can be the write that opens a new
        // frame.
        int pos = reserve(1);
        output[pos] = b;
    }

    public void write(byte[] bytes) {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int offset, int len) {
        int pos = reserve(len);
        System.arraycopy(bytes, offset, output, pos, len);
    }

    /**
     * Makes room for {@code len} bytes and returns where they go; when framing and no frame is
     * open, it first opens one, leaving room for its header.
     */
    public int reserve(int len) {
        // Example: with framing on, no frame open, outputLen 2 and len 3, n is 12, frameStart
        // becomes 2, pos is 11, and outputLen ends at 14.
        boolean newFrame = framing && frameStart == -1;
        int n = newFrame ? len + FRAME_HEADER_SIZE : len;
        // The sum is taken in long so that it cannot wrap; past MAX_OUTPUT a Java OutOfMemoryError
        // is thrown instead of a Python exception.
        if ((long) outputLen + n > MAX_OUTPUT) {
            CompilerDirectives.transferToInterpreter();
            throw new OutOfMemoryError();
        }
        // Capacity is ensured for the header and the data together before either is placed.
        if (outputLen + n > output.length) {
            grow(outputLen + n);
        }
        if (newFrame) {
            frameStart = outputLen;
            outputLen += FRAME_HEADER_SIZE;
        }
        int pos = outputLen;
        outputLen += len;
        return pos;
    }

    private void grow(int required) {
        CompilerDirectives.transferToInterpreter();
        // Grows to the larger of the required size and double the current length, capped at
        // MAX_OUTPUT, so repeated small writes stay amortised.
        output = Arrays.copyOf(output, (int) Math.min(MAX_OUTPUT, Math.max(required, output.length * 2L)));
    }

    /**
     * Writes a big header and payload outside any frame: the open frame is committed first, and
     * the next write opens a new one (pickle.py's write_large_bytes).
     */
    public void writeLarge(byte[] header, byte[] payload) {
        // Any open frame is closed first, so the large write never lands inside a frame.
        commitFrame();
        boolean wasFraming = framing;
        // With framing off, reserve opens no frame for the header or payload; framing is restored
        // afterwards so that the next ordinary write opens a fresh frame.
        framing = false;
        write(header);
        write(payload);
        framing = wasFraming;
    }

    /** Closes the open frame: writes FRAME and its 8-byte length, or drops the header of a too short frame. */
    public void commitFrame() {
        // Does nothing outside framing or when the last commit left no frame open, so calling it
        // twice is harmless.
        if (!framing || frameStart == -1) {
            return;
        }
        int frameLen = getFrameLength();
        if (frameLen >= FRAME_SIZE_MIN) {
            output[frameStart] = OP_FRAME;
            long l = frameLen;
            // The length is stored little-endian over 8 bytes; for example, 300 is written as
            // 0x2C, 0x01 and six zero bytes.
            for (int i = 0; i < 8; i++) {
                output[frameStart + 1 + i] = (byte) (l >>> (8 * i));
            }
        } else {
            // Slides the payload down over the reserved header; for example, with frameStart 2 and
            // a 3-byte payload, bytes 11 to 13 move to 2 to 4 and outputLen drops from 14 to 5.
            System.arraycopy(output, frameStart + FRAME_HEADER_SIZE, output, frameStart, frameLen);
            outputLen -= FRAME_HEADER_SIZE;
        }
        // Marks no frame open, so the next reserve under framing starts a new one.
        frameStart = -1;
    }

    /** Resets everything __init__ sets, for a second __init__ call. */
    public void clear() {
        // proto, bin and fixImports are not reset here.
        memo.clear();
        clearBuffer();
        write = null;
        persFunc = null;
        dispatchTable = null;
        reducerOverride = null;
        bufferCallback = null;
        fast = 0;
        fastNesting = 0;
        fastMemo = null;
        framing = false;
    }

    static final TruffleString T_WRITE = tsLiteral("write");

    /**
     * The pickler memo: object -> memo index, by identity. The memo keeps the objects alive, as the
     * memo of pickle.py does. Strings, numbers and builtin types are keyed as the host's {@code id()}
     * sees them: equal strings and numbers share one id, and a builtin type is one object.
     */
    public static final class MemoTable {
        /**
         * Identity keys: two equal but distinct objects get separate entries unless key()
         * normalises them first.
         */
        private final IdentityHashMap<Object, Integer> map = new IdentityHashMap<>();
        /** The first instance seen of each string or number value, which is its key in map. */
        private final HashMap<Object, Object> values = new HashMap<>();

        private Object key(Object obj, boolean add) {
            // Equal strings, numbers and booleans collapse to the first instance seen; for
            // example, a second TruffleString with the same content resolves to the first one and
            // finds its index.
            if (obj instanceof TruffleString || obj instanceof Number || obj instanceof Boolean) {
                // A lookup with add false leaves values untouched, so for an unseen value it
                // returns obj itself, which then misses the map.
                Object k = add ? values.putIfAbsent(obj, obj) : values.get(obj);
                return k == null ? obj : k;
            }
            if (obj instanceof PythonBuiltinClassType) {
                // The enum constant is replaced by the context's class object, so the enum and the
                // class share one memo entry.
                return PythonContext.get(null).lookupType((PythonBuiltinClassType) obj);
            }
            return obj;
        }

        /** The memo index of {@code obj}, or -1. */
        @TruffleBoundary
        public int get(Object obj) {
            Integer idx = map.get(key(obj, false));
            return idx == null ? -1 : idx;
        }

        @TruffleBoundary
        public void set(Object obj, int idx) {
            // add is true, so this is the only path that registers a value's first instance in
            // values.
            map.put(key(obj, true), idx);
        }

        @TruffleBoundary
        public int size() {
            return map.size();
        }

        @TruffleBoundary
        public void clear() {
            map.clear();
            // Both maps are cleared together, so that values never keeps a canonical instance for
            // an entry that map has dropped.
            values.clear();
        }

        @TruffleBoundary
        public MemoTable copy() {
            MemoTable result = new MemoTable();
            // The new table gets its own maps, so later set or clear calls on either table do not
            // affect the other; the key objects themselves are shared.
            result.map.putAll(map);
            result.values.putAll(values);
            return result;
        }

        /** A snapshot of the entries (object, index). */
        @TruffleBoundary
        public Object[][] entries() {
            Object[][] result = new Object[map.size()][];
            int i = 0;
            // IdentityHashMap iteration order is unspecified, so the snapshot is not sorted by
            // memo index.
            for (Map.Entry<Object, Integer> e : map.entrySet()) {
                result[i++] = new Object[]{e.getKey(), e.getValue()};
            }
            return result;
        }
    }

    /**
     * Pickles one object: {@code save(obj)} of pickle.py. The pickling loop (memo, persistent_id,
     * reducer_override, the per-type savers, dispatch_table / copyreg, __reduce_ex__ and
     * save_reduce, globals, framing boundaries) is {@link PicklerSaver}, run behind a boundary.
     */
    @GenerateInline(false)
    public abstract static class SaveNode extends PNodeWithContext {
        /**
         * @param protocol the protocol to write, the pickler's own one.
         */
        public abstract void execute(VirtualFrame frame, PPickler self, Object object, int protocol);

        @Specialization
        @SuppressWarnings("unused")
        void saveGeneric(VirtualFrame frame, PPickler self, Object object, int protocol,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @Cached PyFloatAsDoubleNode asDoubleNode,
                        @Cached CallNode callNode,
                        @Cached PyObjectCallMethodObjArgs callMethod) {
            // Enter and exit bracket the boundary call so that Python code called during saving
            // gets the caller's frame context; finally makes the exit happen even when pickling
            // raises.
            Object state = IndirectCallContext.enter(frame, indirectCallData);
            try {
                saveBoundary(this, self, object, protocol);
            } finally {
                IndirectCallContext.exit(frame, indirectCallData, state);
            }
        }

        @TruffleBoundary
        private static void saveBoundary(Node node, PPickler self, Object object, int protocol) {
            // The fast-mode nesting depth and cycle map start fresh for every top-level save.
            self.fastNesting = 0;
            self.fastMemo = null;
            new PicklerSaver(node, self, protocol).save(object, false);
        }
    }

    /**
     * One dump: PROTO header (protocol 2+), framing (4+), the object, STOP, and the last frame
     * committed. The caller sets {@code reducerOverride} before; it is cleared here afterwards.
     */
    @GenerateInline(false)
    public abstract static class DumpNode extends PNodeWithContext {
        public abstract void execute(VirtualFrame frame, PPickler pickler, Object obj);

        @Specialization
        void dump(VirtualFrame frame, PPickler pickler, Object obj,
                        @Cached SaveNode saveNode) {
            try {
                // Protocols 0 and 1 write no PROTO header, and only protocol 4 and above frame.
                if (pickler.proto >= 2) {
                    pickler.write(OP_PROTO);
                    pickler.write((byte) pickler.proto);
                    if (pickler.proto >= 4) {
                        pickler.framing = true;
                    }
                }
                saveNode.execute(frame, pickler, obj, pickler.proto);
                // STOP is written before the commit so that it falls inside the last frame.
                pickler.write(OP_STOP);
                pickler.commitFrame();
            } finally {
                // Runs even when saving fails, so that a later dump does not start with framing on
                // or a stale reducer_override.
                pickler.framing = false;
                pickler.reducerOverride = null;
            }
        }
    }

    public static final byte OP_PROTO = (byte) 0x80;
    public static final byte OP_STOP = '.';

    /** Writes the output buffer to {@code file.write} and empties it. */
    public abstract static class FlushToFileNode extends PNodeWithContext {
        @Child private CallNode callNode = CallNode.create();
        @Child private PythonObjectFactory factory = PythonObjectFactory.create();

        public abstract void execute(VirtualFrame frame, PPickler self);

        @Specialization
        void flush(VirtualFrame frame, PPickler self) {
            // Holds only when setOutputStream has run; it stays null for a pickler that returns
            // bytes.
            assert self.write != null;
            // The argument is built first, so the buffer is already empty when file.write is
            // called.
            callNode.execute(frame, self.write, self.getOutputBuffer(factory));
        }
    }
}
