/*
 * Turns a Python object graph into pickle opcodes, appending them to the PPickler's output and
 * keeping the pickler's memo, framing and fast-mode depth up to date as it goes. save is the
 * recursive entry point. It first commits a full frame, then tries, in order, the persistent id, a
 * memo hit, reducer_override, the exact-type savers, the dispatch table, classes as globals, and
 * finally __reduce_ex__ or __reduce__, whose result goes to saveReduce or saveGlobal. Each object
 * is memoized right after the opcode that creates it and before its contents are saved, so a
 * nested reference back to it becomes a GET instead of endless recursion. copyreg is imported on
 * first use and kept for the rest of the saver's life.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ARGS_0_FROM_S_ARGS_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANNOT_EXTRACT_RAW_BUFFER_FROM_NON_CONTIGUOUS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANNOT_PICKLE_S_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_MODULE_S_USING_PROTO_D;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_P_ATTR_LOOKUP_FAIL_S_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_P_EXT_CODE_OO_RANGE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_P_EXT_CODE_P_NOT_AN_INT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_P_NOT_SAME_OBJ_AS_S_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.FAST_MEMO_CANT_PICKLE_CYCLIC_OBJ_P_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.LEN_OF_S_MUST_BE_D_NOT_D;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.OP_FORBIDDEN_ON_OBJECT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PICKLEBUFF_CANNOT_PICKLE_WITH_PROTO5;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.PIDS_MUST_BE_ASCII_STRS;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_ELEM_REDUCE_MUST_BE_S_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_ITEM_FROM_S_MUST_BE_S_NOT_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_ITEM_REDUCE_MUST_BE_S;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.S_SHOULD_BE_A_S_NOT_A_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.TUPLE_RET_BY_REDUCE_2_6;
import static com.oracle.graal.python.util.PythonUtils.TS_ENCODING;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.PNotImplemented;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.builtins.objects.ellipsis.PEllipsis;
import com.oracle.graal.python.builtins.objects.floats.PFloat;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.builtins.objects.ints.PInt;
import com.oracle.graal.python.builtins.objects.memoryview.PMemoryView;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.builtins.objects.type.PythonBuiltinClass;
import com.oracle.graal.python.builtins.objects.type.TypeNodes.IsTypeNode;
import com.oracle.graal.python.lib.GetNextNode;
import com.oracle.graal.python.lib.PyCallableCheckNode;
import com.oracle.graal.python.lib.PyIterCheckNodeGen;
import com.oracle.graal.python.lib.PyObjectCallMethodObjArgs;
import com.oracle.graal.python.lib.PyObjectGetAttr;
import com.oracle.graal.python.lib.PyObjectGetItem;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectIsTrueNode;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.lib.PyObjectReprAsTruffleStringNode;
import com.oracle.graal.python.lib.PyObjectStrAsTruffleStringNode;
import com.oracle.graal.python.lib.PyTupleCheckNode;
import com.oracle.graal.python.lib.PyUnicodeCheckNode;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.call.CallNode;
import com.oracle.graal.python.nodes.classes.IsSubtypeNode;
import com.oracle.graal.python.nodes.object.BuiltinClassProfiles.IsBuiltinObjectProfile;
import com.oracle.graal.python.nodes.object.GetClassNode;
import com.oracle.graal.python.nodes.object.IsNode;
import com.oracle.graal.python.nodes.statement.AbstractImportNode;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.runtime.PythonContext;
import com.oracle.graal.python.runtime.exception.PException;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.runtime.sequence.storage.SequenceStorage;
import com.oracle.graal.python.util.PythonUtils;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.api.strings.TruffleStringIterator;

/**
 * One dump's save loop, as {@code save} and its helpers in pickle.py: the same opcodes in the same
 * order, so the output equals pickle._dumps's. Slow path only: it runs behind the boundary of
 * {@link PPickler.SaveNode} and reaches Python through uncached nodes.
 */
final class PicklerSaver {
    /**
     * Largest number of items grouped under one MARK for APPENDS, SETITEMS or ADDITEMS; batch
     * stops reading at this count, and the batching loops go on only while a full batch came back.
     */
    private static final int BATCHSIZE = 1000;
    /**
     * In fast mode, the nesting depth from which fastEnter starts recording containers by identity
     * to catch cycles; shallower levels are not checked.
     */
    private static final int FAST_NESTING_LIMIT = 50;

    private static final byte MARK = '(';
    private static final byte POP = '0';
    private static final byte POP_MARK = '1';
    private static final byte BINPERSID = 'Q';
    private static final byte REDUCE = 'R';
    private static final byte BUILD = 'b';
    private static final byte APPEND = 'a';
    private static final byte APPENDS = 'e';
    private static final byte SETITEM = 's';
    private static final byte SETITEMS = 'u';
    private static final byte TUPLE = 't';
    private static final byte EMPTY_TUPLE = ')';
    private static final byte NEWOBJ = (byte) 0x81;
    /**
     * Indexed by element count: 0 gives EMPTY_TUPLE, and 1 to 3 give the TUPLE1 to TUPLE3 opcodes.
     * saveTuple indexes it only with 1 to 3, and saveReduce with 2 to build the (obj, state) pair
     * for a state setter.
     */
    private static final byte[] TUPLE_N = {EMPTY_TUPLE, (byte) 0x85, (byte) 0x86, (byte) 0x87};
    private static final byte EMPTY_SET = (byte) 0x8f;
    private static final byte ADDITEMS = (byte) 0x90;
    private static final byte FROZENSET = (byte) 0x91;
    private static final byte NEWOBJ_EX = (byte) 0x92;
    private static final byte STACK_GLOBAL = (byte) 0x93;
    private static final byte MEMOIZE = (byte) 0x94;
    private static final byte NEXT_BUFFER = (byte) 0x97;
    private static final byte READONLY_BUFFER = (byte) 0x98;

    private static final TruffleString T_REDUCE_EX = tsLiteral("__reduce_ex__");
    private static final TruffleString T_REDUCE = tsLiteral("__reduce__");
    private static final TruffleString T_QUALNAME = tsLiteral("__qualname__");
    private static final TruffleString T_NAME = tsLiteral("__name__");
    private static final TruffleString T_MODULE = tsLiteral("__module__");
    private static final TruffleString T_CLASS = tsLiteral("__class__");
    private static final TruffleString T_NEW = tsLiteral("__new__");
    private static final TruffleString T_ITEMS = tsLiteral("items");
    private static final TruffleString T_GET = tsLiteral("get");
    private static final TruffleString T_COPY = tsLiteral("copy");
    private static final TruffleString T_MAIN = tsLiteral("__main__");
    private static final TruffleString T_LATIN1 = tsLiteral("latin1");
    private static final TruffleString T_CODECS = tsLiteral("codecs");
    private static final TruffleString T_ENCODE = tsLiteral("encode");
    private static final TruffleString T_FUNCTOOLS = tsLiteral("functools");
    private static final TruffleString T_PARTIAL = tsLiteral("partial");
    private static final TruffleString T_GETATTR = tsLiteral("getattr");
    private static final TruffleString T_COPYREG = tsLiteral("copyreg");
    private static final TruffleString T_DISPATCH_TABLE = tsLiteral("dispatch_table");
    private static final TruffleString T_EXTENSION_REGISTRY = tsLiteral("_extension_registry");
    private static final TruffleString T_COMPAT_PICKLE = tsLiteral("_compat_pickle");
    private static final TruffleString T_REVERSE_NAME_MAPPING = tsLiteral("REVERSE_NAME_MAPPING");
    private static final TruffleString T_REVERSE_IMPORT_MAPPING = tsLiteral("REVERSE_IMPORT_MAPPING");
    /**
     * The %d receives how many values were read before the iterator ran out, 0 or 1, as counted by
     * pair.
     */
    private static final TruffleString T_NOT_ENOUGH_VALUES = tsLiteral("not enough values to unpack (expected 2, got %d)");
    private static final TruffleString T_TOO_MANY_VALUES = tsLiteral("too many values to unpack (expected 2)");

    /**
     * Used as the location of raised exceptions and handed on to PickleUtils.getDottedPath.
     */
    private final Node node;
    /**
     * The pickler owns the output buffer, the framing state, the memo, the fast-mode counters and
     * the options this saver reads: persistent id, reducer override, buffer callback, dispatch
     * table and isFixImports.
     */
    private final PPickler p;
    /**
     * Fixed for the whole dump; nearly every saver branches on it to choose between opcodes.
     */
    private final int proto;
    /**
     * memo.get returns a negative index for an object not yet seen, and memoize stores memo.size()
     * as the next index.
     */
    private final PPickler.MemoTable memo;
    private final PythonObjectFactory factory = PythonObjectFactory.getUncached();
    /**
     * Null until copyregAttr first needs copyreg, then the imported module is kept here.
     */
    private Object copyreg;

    /**
     * The memo is fetched once here, so every save in this dump reads and writes the same table.
     */
    PicklerSaver(Node node, PPickler pickler, int proto) {
        this.node = node;
        this.p = pickler;
        this.proto = proto;
        this.memo = pickler.getMemo();
    }

    // ---- helpers

    private PException raise(PythonBuiltinClassType type, TruffleString msg, Object... args) {
        // Never returns normally; the PException return type lets callers write throw raise(...)
        // so the compiler sees that the branch ends.
        throw PRaiseNode.raiseUncached(node, type, msg, args);
    }

    private static Object call(Object callable, Object... args) {
        return CallNode.getUncached().execute(callable, args);
    }

    private static Object lookup(Object obj, TruffleString name) {
        return PyObjectLookupAttr.executeUncached(obj, name);
    }

    private static Object getAttr(Object obj, TruffleString name) {
        return PyObjectGetAttr.executeUncached(obj, name);
    }

    private static Object builtinType(PythonBuiltinClassType type) {
        // Resolves the builtin class object in the current context, for use as a callable in
        // reduce tuples.
        return PythonContext.get(null).lookupType(type);
    }

    private static Object importAttr(TruffleString module, TruffleString name) {
        return getAttr(AbstractImportNode.importModule(module), name);
    }

    private static boolean isType(Object cls, PythonBuiltinClassType type) {
        // A builtin class can show up either as the enum constant or as a PythonBuiltinClass
        // wrapping it, so both forms are compared. Only an exact match counts: a subclass of list,
        // say, fails here and is pickled through the reduce path.
        return cls == type || (cls instanceof PythonBuiltinClass && ((PythonBuiltinClass) cls).getType() == type);
    }

    private static boolean is(Object a, Object b) {
        return IsNode.getUncached().execute(a, b);
    }

    private static boolean matches(PException e, PythonBuiltinClassType type) {
        return IsBuiltinObjectProfile.profileObjectUncached(e.getUnreifiedException(), type);
    }

    private static TruffleString str(Object obj) {
        return PyObjectStrAsTruffleStringNode.executeUncached(obj);
    }

    private static Object[] tupleItems(Object tuple) {
        // The caller must pass a PTuple; the cast fails otherwise.
        SequenceStorage storage = ((PTuple) tuple).getSequenceStorage();
        Object[] items = new Object[storage.length()];
        for (int i = 0; i < items.length; i++) {
            // getItemNormalized returns each element as a Python-level object even when the
            // storage keeps primitives.
            items[i] = storage.getItemNormalized(i);
        }
        return items;
    }

    private PTuple tuple(Object... items) {
        return factory.createTuple(items);
    }

    /** The next item of an iterator, or null at its end. */
    private static Object next(Object iterator) {
        // Only StopIteration is turned into null; expectUncached rethrows any other exception, so
        // an error inside a user iterator aborts the dump.
        try {
            return GetNextNode.getUncached().execute(iterator);
        } catch (PException e) {
            e.expectUncached(PythonBuiltinClassType.StopIteration);
            return null;
        }
    }

    /** Up to BATCHSIZE items of the iterator. */
    private static ArrayList<Object> batch(Object iterator) {
        ArrayList<Object> items = new ArrayList<>();
        Object item;
        // The size is checked before next is called, so at most BATCHSIZE items are taken from the
        // iterator. A list shorter than BATCHSIZE therefore means the iterator is exhausted; 2500
        // items come out as batches of 1000, 1000 and 500.
        while (items.size() < BATCHSIZE && (item = next(iterator)) != null) {
            items.add(item);
        }
        return items;
    }

    private Object copyregAttr(TruffleString name) {
        // Imported on first use only, so dumps that never touch copyreg do not import it.
        if (copyreg == null) {
            copyreg = AbstractImportNode.importModule(T_COPYREG);
        }
        return getAttr(copyreg, name);
    }

    private void write(byte b) {
        p.write(b);
    }

    private void write(byte[] b) {
        p.write(b);
    }

    /**
     * Writes the low n bytes of value, least significant first; 300 with n = 2 gives 0x2c 0x01.
     */
    private void writeLE(long value, int n) {
        for (int i = 0; i < n; i++) {
            p.write((byte) (value >>> (8 * i)));
        }
    }

    /**
     * The line form of the text protocol: opcode, text, newline. getBytes with ISO_8859_1 turns
     * characters above 0xff into '?', so callers that need exact text first check it with isAscii.
     */
    private void writeAscii(char op, String text) {
        p.write((byte) op);
        p.write(text.getBytes(StandardCharsets.ISO_8859_1));
        p.write((byte) '\n');
    }

    /**
     * Builds the opcode followed by n as a size-byte little-endian count; op 'B', n = 300, size 4
     * gives 'B' 2c 01 00 00.
     */
    private static byte[] header(byte op, long n, int size) {
        byte[] result = new byte[1 + size];
        result[0] = op;
        for (int i = 0; i < size; i++) {
            result[1 + i] = (byte) (n >>> (8 * i));
        }
        return result;
    }

    /** A counted opcode: in one piece, or for big data outside the frame (write_large_bytes). */
    private void writeCounted(byte op, byte[] data, int size) {
        byte[] head = header(op, data.length, size);
        // At or above FRAME_SIZE_TARGET, head and data go to writeLarge separately so a big
        // payload is not copied into the current frame; smaller data is simply appended.
        if (data.length >= PPickler.FRAME_SIZE_TARGET) {
            p.writeLarge(head, data);
        } else {
            write(head);
            write(data);
        }
    }

    // ---- the memo

    private void memoize(Object obj) {
        // In fast mode nothing is memoized: no PUT or MEMOIZE is written and the table stays
        // empty, so a shared object is written again each time it is met, and only fastEnter
        // guards against cycles.
        if (p.getFast() != 0) {
            return;
        }
        // The index is the current table size, so indices are dense in memoization order. MEMOIZE
        // carries no index at all, and the reader takes the length of its own memo, so the two
        // counts must stay in step.
        int idx = memo.size();
        if (proto >= 4) {
            write(MEMOIZE);
        } else if (p.isBin()) {
            // BINPUT with a one-byte index below 256, otherwise LONG_BINPUT with four bytes; index
            // 300 gives 'r' 2c 01 00 00.
            if (idx < 256) {
                write((byte) 'q');
                write((byte) idx);
            } else {
                write((byte) 'r');
                writeLE(idx, 4);
            }
        } else {
            // Protocol 0's PUT spells the index in decimal, one line per entry.
            writeAscii('p', Integer.toString(idx));
        }
        // Recorded only after the opcode has been written, so any later save of the same object,
        // including one nested inside its contents, emits a GET of this index.
        memo.set(obj, idx);
    }

    /**
     * Mirrors memoize's encodings: BINGET 'h' below 256, LONG_BINGET 'j' with four bytes, or the
     * text GET 'g' with a decimal line.
     */
    private void writeGet(int idx) {
        if (p.isBin()) {
            if (idx < 256) {
                write((byte) 'h');
                write((byte) idx);
            } else {
                write((byte) 'j');
                writeLE(idx, 4);
            }
        } else {
            writeAscii('g', Integer.toString(idx));
        }
    }

    private void fastEnter(Object obj) {
        // Only in fast mode. Every container entered raises the depth, and from depth 50 on it is
        // also put in an identity map; meeting an object that is already in the map means it is
        // being pickled inside itself, which raises ValueError. Each call has to be paired with
        // fastLeave on the same object to keep the depth and the map in step.
        if (p.getFast() != 0) {
            p.setFastNesting(p.getFastNesting() + 1);
            if (p.getFastNesting() >= FAST_NESTING_LIMIT) {
                IdentityHashMap<Object, Object> fastMemo = p.getFastMemo();
                if (fastMemo == null) {
                    fastMemo = new IdentityHashMap<>();
                    p.setFastMemo(fastMemo);
                }
                if (fastMemo.put(obj, obj) != null) {
                    // The message gets the object and its identity hash in hex.
                    throw raise(PythonBuiltinClassType.ValueError, FAST_MEMO_CANT_PICKLE_CYCLIC_OBJ_P_S, obj, "0x" + Integer.toHexString(System.identityHashCode(obj)));
                }
            }
        }
    }

    private void fastLeave(Object obj) {
        if (p.getFast() != 0) {
            // The threshold is tested before the depth is lowered, so the entry removed is the one
            // fastEnter put in at this same depth.
            if (p.getFastNesting() >= FAST_NESTING_LIMIT) {
                p.getFastMemo().remove(obj);
            }
            p.setFastNesting(p.getFastNesting() - 1);
        }
    }

    // ---- save

    /** save(obj): {@code persSaved} is set for a persistent id itself, which is not looked up again. */
    void save(Object obj, boolean persSaved) {
        // A frame that has reached its target size is closed before anything for obj is written.
        // If the pickler has a write callable, the finished buffer is handed to it at once, so
        // output reaches the file frame by frame.
        if (p.isFraming() && p.getFrameLength() >= PPickler.FRAME_SIZE_TARGET) {
            p.commitFrame();
            if (p.getWrite() != null) {
                call(p.getWrite(), p.getOutputBuffer(factory));
            }
        }
        // The persistent id is tried before the memo. persSaved keeps the id itself from being
        // passed to persistent_id again when savePers pickles it; a result of None means obj is
        // pickled normally.
        if (!persSaved && p.getPersFunc() != null) {
            Object pid = call(p.getPersFunc(), obj);
            if (pid != PNone.NONE) {
                savePers(pid);
                return;
            }
        }
        // A memo hit only references the earlier copy; nothing about obj is re-evaluated.
        int idx = memo.get(obj);
        if (idx >= 0) {
            writeGet(idx);
            return;
        }
        // reducer_override takes priority over every builtin saver. Only NotImplemented lets the
        // normal dispatch run; any other result is treated as a reduce value.
        Object rv = PNotImplemented.NOT_IMPLEMENTED;
        if (p.getReducerOverride() != null) {
            rv = call(p.getReducerOverride(), obj);
        }
        if (rv == PNotImplemented.NOT_IMPLEMENTED) {
            Object cls = GetClassNode.executeUncached(obj);
            // The exact-type savers cover builtin atoms and containers and write their own
            // opcodes, skipping any reduce call.
            if (saveByType(obj, cls)) {
                return;
            }
            // A pickler-level dispatch table replaces copyreg.dispatch_table entirely; the two are
            // not merged.
            Object reduce = dispatchTableGet(cls);
            if (reduce != null) {
                rv = call(reduce, obj);
            } else if (IsSubtypeNode.getUncached().execute(cls, PythonBuiltinClassType.PythonClass)) {
                saveGlobal(obj, null);
                return;
            } else if ((reduce = lookup(obj, T_REDUCE_EX)) != PNone.NO_VALUE) {
                // __reduce_ex__ receives the protocol, so an object can return a different
                // reduction depending on the protocol.
                rv = call(reduce, proto);
            } else if ((reduce = lookup(obj, T_REDUCE)) != PNone.NO_VALUE) {
                rv = call(reduce);
            } else {
                throw raise(PythonBuiltinClassType.PicklingError, CANNOT_PICKLE_S_P, str(getAttr(cls, T_NAME)), obj);
            }
        }
        // A string result names a global, and obj is saved by reference under that name.
        if (PyUnicodeCheckNode.executeUncached(rv)) {
            saveGlobal(obj, rv);
            return;
        }
        if (!PyTupleCheckNode.executeUncached(rv)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_SHOULD_BE_A_S_NOT_A_P, "__reduce__ result", "string or tuple", rv);
        }
        Object[] items = tupleItems(rv);
        // Padded with None to six entries: function, args, state, list items, dict items and state
        // setter. A result of (cls, (1,)) leaves the last four as None.
        if (items.length < 2 || items.length > 6) {
            throw raise(PythonBuiltinClassType.PicklingError, TUPLE_RET_BY_REDUCE_2_6);
        }
        Object[] all = new Object[6];
        for (int i = 0; i < 6; i++) {
            all[i] = i < items.length ? items[i] : PNone.NONE;
        }
        saveReduce(all[0], all[1], all[2], all[3], all[4], all[5], obj);
    }

    /** The private dispatch_table, else copyreg's: the reducer for {@code cls}, or null. */
    private Object dispatchTableGet(Object cls) {
        // No entry for cls shows up as KeyError and returns null; any other lookup error
        // propagates.
        Object table = p.getDispatchTable() != null ? p.getDispatchTable() : copyregAttr(T_DISPATCH_TABLE);
        try {
            return PyObjectGetItem.executeUncached(table, cls);
        } catch (PException e) {
            e.expectUncached(PythonBuiltinClassType.KeyError);
            return null;
        }
    }

    /** The dispatch of pickle.py by exact type; false when the type has no saver. */
    private boolean saveByType(Object obj, Object cls) {
        if (isType(cls, PythonBuiltinClassType.PNone)) {
            write((byte) 'N');
        } else if (isType(cls, PythonBuiltinClassType.Boolean)) {
            // From protocol 2 on, NEWTRUE and NEWFALSE; before that, the INT opcode with "01" or
            // "00", which a reader maps back to True or False.
            boolean value = (Boolean) obj;
            if (proto >= 2) {
                write(value ? (byte) 0x88 : (byte) 0x89);
            } else {
                writeAscii('I', value ? "01" : "00");
            }
        } else if (isType(cls, PythonBuiltinClassType.PInt)) {
            // An int arrives as a PInt for large values or as a boxed Java number otherwise; both
            // become a BigInteger so saveLong handles a single representation.
            saveLong(obj instanceof PInt ? ((PInt) obj).getValue() : BigInteger.valueOf(((Number) obj).longValue()));
        } else if (isType(cls, PythonBuiltinClassType.PFloat)) {
            saveFloat(obj);
        } else if (isType(cls, PythonBuiltinClassType.PBytes)) {
            // The saver works on a copied byte array, a snapshot of the object's contents at this
            // point.
            saveBytes(obj, PythonBufferAccessLibrary.getUncached().getCopiedByteArray(obj));
        } else if (isType(cls, PythonBuiltinClassType.PByteArray)) {
            saveByteArray(obj, PythonBufferAccessLibrary.getUncached().getCopiedByteArray(obj));
        } else if (isType(cls, PythonBuiltinClassType.PickleBuffer)) {
            savePickleBuffer((PPickleBuffer) obj);
        } else if (isType(cls, PythonBuiltinClassType.PString)) {
            saveStr(obj);
        } else if (isType(cls, PythonBuiltinClassType.PTuple)) {
            saveTuple(obj);
        } else if (isType(cls, PythonBuiltinClassType.PList)) {
            // The empty list is created and memoized before any element is saved, so an element
            // that refers back to the list becomes a GET.
            fastEnter(obj);
            if (p.isBin()) {
                write((byte) ']');
            } else {
                write(MARK);
                write((byte) 'l');
            }
            memoize(obj);
            batchAppends(obj);
            fastLeave(obj);
        } else if (isType(cls, PythonBuiltinClassType.PDict)) {
            fastEnter(obj);
            if (p.isBin()) {
                write((byte) '}');
            } else {
                write(MARK);
                write((byte) 'd');
            }
            memoize(obj);
            // The pairs come from calling the dict's items() method, in the order that method
            // yields them.
            batchSetItems(PyObjectCallMethodObjArgs.executeUncached(obj, T_ITEMS));
            fastLeave(obj);
        } else if (isType(cls, PythonBuiltinClassType.PSet)) {
            saveSet(obj);
        } else if (isType(cls, PythonBuiltinClassType.PFrozenSet)) {
            saveFrozenSet(obj);
        } else if (isType(cls, PythonBuiltinClassType.PFunction)) {
            // Functions are always pickled by reference to their module and qualified name.
            saveGlobal(obj, null);
        } else if (isType(cls, PythonBuiltinClassType.PythonClass)) {
            saveType(obj);
        } else {
            return false;
        }
        return true;
    }

    private void savePers(Object pid) {
        // Binary protocols pickle the id as an ordinary object and follow it with BINPERSID;
        // protocol 0 writes it as a text line after 'P', which is why the id must be ASCII.
        if (p.isBin()) {
            save(pid, true);
            write(BINPERSID);
        } else {
            String text = str(pid).toJavaStringUncached();
            if (!isAscii(text)) {
                throw raise(PythonBuiltinClassType.PicklingError, PIDS_MUST_BE_ASCII_STRS);
            }
            writeAscii('P', text);
        }
    }

    // ---- atoms

    private void saveLong(BigInteger value) {
        if (p.isBin()) {
            // Non-negative values of at most 16 bits use BININT1 for up to 255 and BININT2
            // otherwise; bitLength up to 31 covers every signed 32-bit value, which goes to
            // BININT. For example 300 gives 'M' 2c 01, and -1 gives 'J' ff ff ff ff.
            if (value.signum() >= 0 && value.bitLength() <= 16) {
                int v = value.intValue();
                if (v <= 0xff) {
                    write((byte) 'K');
                    write((byte) v);
                } else {
                    write((byte) 'M');
                    writeLE(v, 2);
                }
                return;
            }
            if (value.bitLength() <= 31) {
                write((byte) 'J');
                writeLE(value.intValue(), 4);
                return;
            }
        }
        // toByteArray yields minimal big-endian two's complement, reversed here into
        // little-endian. 2^31 gives 00 80 00 00 00, which becomes 00 00 00 80 00 and is written as
        // 8a 05 followed by those five bytes. Zero gets an empty payload, 8a 00.
        if (proto >= 2) {
            // encode_long: minimal little-endian two's complement, none for zero
            byte[] be = value.signum() == 0 ? new byte[0] : value.toByteArray();
            byte[] encoded = new byte[be.length];
            for (int i = 0; i < be.length; i++) {
                encoded[i] = be[be.length - 1 - i];
            }
            if (encoded.length < 256) {
                write((byte) 0x8a);
                write((byte) encoded.length);
            } else {
                write((byte) 0x8b);
                writeLE(encoded.length, 4);
            }
            write(encoded);
        } else if (value.bitLength() <= 31) {
            writeAscii('I', value.toString());
        } else {
            writeAscii('L', value.toString() + "L");
        }
    }

    private void saveFloat(Object obj) {
        if (p.isBin()) {
            double value = obj instanceof PFloat ? ((PFloat) obj).getValue() : (Double) obj;
            // BINFLOAT holds the eight bytes of the IEEE 754 double in big-endian order; raw bits
            // keep any NaN payload. Protocol 0 writes the float's repr after 'F'.
            long bits = Double.doubleToRawLongBits(value);
            write((byte) 'G');
            for (int i = 7; i >= 0; i--) {
                write((byte) (bits >>> (8 * i)));
            }
        } else {
            writeAscii('F', PyObjectReprAsTruffleStringNode.executeUncached(obj).toJavaStringUncached());
        }
    }

    private void saveBytes(Object obj, byte[] data) {
        // Before protocol 3 there is no bytes opcode. Empty bytes reduce to bytes(), and anything
        // else to codecs.encode(text, 'latin1'), where text is the data decoded as Latin-1;
        // because Latin-1 maps each byte to one code point, b'\xff' becomes codecs.encode('\xff',
        // 'latin1').
        if (proto < 3) {
            if (data.length == 0) {
                saveReduce(builtinType(PythonBuiltinClassType.PBytes), tuple(), obj);
            } else {
                TruffleString latin1 = PythonUtils.toTruffleStringUncached(new String(data, StandardCharsets.ISO_8859_1));
                saveReduce(importAttr(T_CODECS, T_ENCODE), tuple(latin1, T_LATIN1), obj);
            }
            return;
        }
        // SHORT_BINBYTES with a one-byte length up to 255 bytes, otherwise BINBYTES with a
        // four-byte length, which writeCounted can send outside the frame.
        if (data.length <= 0xff) {
            write((byte) 'C');
            write((byte) data.length);
            write(data);
        } else {
            writeCounted((byte) 'B', data, 4);
        }
        memoize(obj);
    }

    private void saveByteArray(Object obj, byte[] data) {
        // BYTEARRAY8 exists only from protocol 5 on. Earlier protocols reduce to
        // bytearray(bytes(data)), or to bytearray() when empty, so the data travels as a bytes
        // object.
        if (proto < 5) {
            Object type = builtinType(PythonBuiltinClassType.PByteArray);
            saveReduce(type, data.length == 0 ? tuple() : tuple(factory.createBytes(data)), obj);
            return;
        }
        writeCounted((byte) 0x96, data, 8);
        memoize(obj);
    }

    private void savePickleBuffer(PPickleBuffer obj) {
        // A PickleBuffer needs protocol 5. A null view means the buffer has been released, and a
        // non-contiguous memoryview cannot be flattened into raw bytes.
        if (proto < 5) {
            throw raise(PythonBuiltinClassType.PicklingError, PICKLEBUFF_CANNOT_PICKLE_WITH_PROTO5);
        }
        Object view = obj.getView();
        if (view == null) {
            throw raise(PythonBuiltinClassType.ValueError, OP_FORBIDDEN_ON_OBJECT, "PickleBuffer");
        }
        if (view instanceof PMemoryView && !((PMemoryView) view).isCContiguous() && !((PMemoryView) view).isFortranContiguous()) {
            throw raise(PythonBuiltinClassType.BufferError, CANNOT_EXTRACT_RAW_BUFFER_FROM_NON_CONTIGUOUS);
        }
        PythonBufferAccessLibrary lib = PythonBufferAccessLibrary.getUncached();
        boolean readonly = lib.isReadonly(view);
        // With no buffer callback every buffer goes in-band. Otherwise the callback gets the
        // PickleBuffer, and a truthy result keeps the data in-band, while a falsy one writes only
        // NEXT_BUFFER, followed by READONLY_BUFFER for a read-only view, and no data.
        boolean inBand = p.getBufferCallback() == null || PyObjectIsTrueNode.getUncached().execute(null, null, call(p.getBufferCallback(), obj));
        if (inBand) {
            // In-band data is written as a fresh bytes object for a read-only view and as a
            // bytearray otherwise. The fresh object is what gets memoized, not the PickleBuffer,
            // so saving the same PickleBuffer twice writes its data twice.
            byte[] data = lib.getCopiedByteArray(view);
            if (readonly) {
                saveBytes(factory.createBytes(data), data);
            } else {
                saveByteArray(factory.createByteArray(data), data);
            }
        } else {
            write(NEXT_BUFFER);
            if (readonly) {
                write(READONLY_BUFFER);
            }
        }
    }

    private void saveStr(Object obj) {
        TruffleString value = CastToTruffleStringNode.executeUncached(obj);
        if (p.isBin()) {
            // The UTF-8 length decides the opcode: SHORT_BINUNICODE only from protocol 4 and up to
            // 255 bytes, otherwise BINUNICODE with a four-byte length. Protocol 0 writes a
            // raw-unicode-escape line after 'V'.
            byte[] encoded = encodeUtf8(value);
            if (encoded.length <= 0xff && proto >= 4) {
                write((byte) 0x8c);
                write((byte) encoded.length);
                write(encoded);
            } else {
                writeCounted((byte) 'X', encoded, 4);
            }
        } else {
            write((byte) 'V');
            write(rawUnicodeEscape(value));
            write((byte) '\n');
        }
        memoize(obj);
    }

    /** UTF-8 with surrogates passed through (the 'surrogatepass' error handler). */
    private static byte[] encodeUtf8(TruffleString value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TruffleStringIterator it = value.createCodePointIteratorUncached(TS_ENCODING);
        while (it.hasNext()) {
            // Encodes each code point by hand; surrogate code points from 0xD800 to 0xDFFF fall
            // into the three-byte branch like any other BMP value. 'é' (0xE9) gives c3 a9, and a
            // lone 0xD800 gives ed a0 80.
            int c = it.nextUncached();
            if (c < 0x80) {
                out.write(c);
            } else if (c < 0x800) {
                out.write(0xc0 | (c >> 6));
                out.write(0x80 | (c & 0x3f));
            } else if (c < 0x10000) {
                out.write(0xe0 | (c >> 12));
                out.write(0x80 | ((c >> 6) & 0x3f));
                out.write(0x80 | (c & 0x3f));
            } else {
                out.write(0xf0 | (c >> 18));
                out.write(0x80 | ((c >> 12) & 0x3f));
                out.write(0x80 | ((c >> 6) & 0x3f));
                out.write(0x80 | (c & 0x3f));
            }
        }
        return out.toByteArray();
    }

    /** Protocol 0's text: raw-unicode-escape, with \, NUL, \n, \r and \x1a escaped too. */
    private static byte[] rawUnicodeEscape(TruffleString value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TruffleStringIterator it = value.createCodePointIteratorUncached(TS_ENCODING);
        while (it.hasNext()) {
            int c = it.nextUncached();
            String escape;
            if (c == '\\' || c == 0 || c == '\n' || c == '\r' || c == 0x1a || (c >= 0x100 && c < 0x10000)) {
                escape = String.format("\\u%04x", c);
            } else if (c >= 0x10000) {
                escape = String.format("\\U%08x", c);
            } else {
                out.write(c);
                continue;
            }
            out.writeBytes(escape.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out.toByteArray();
    }

    // ---- containers

    private void saveTuple(Object obj) {
        // An empty tuple is never memoized; every occurrence writes its own opcode.
        Object[] items = tupleItems(obj);
        int n = items.length;
        if (n == 0) {
            if (p.isBin()) {
                write(EMPTY_TUPLE);
            } else {
                write(MARK);
                write(TUPLE);
            }
            return;
        }
        // From protocol 2 on, tuples of 1 to 3 items need no MARK: the items are pushed and TUPLE1
        // to TUPLE3 collects them.
        if (n <= 3 && proto >= 2) {
            for (Object item : items) {
                save(item, false);
            }
            // Saving the items may already have memoized this tuple, when an item refers back to
            // it, as in t = ([],) followed by t[0].append(t). Then the n pushed items are popped
            // and the memoized tuple is fetched, so only one tuple object exists after loading.
            int idx = memo.get(obj);
            if (idx >= 0) {
                for (int i = 0; i < n; i++) {
                    write(POP);
                }
                writeGet(idx);
            } else {
                write(TUPLE_N[n]);
                memoize(obj);
            }
            return;
        }
        // The general form is MARK, the items, then TUPLE, which collects everything above the
        // mark.
        write(MARK);
        for (Object item : items) {
            save(item, false);
        }
        int idx = memo.get(obj);
        if (idx >= 0) {
            // the tuple is recursive: drop what is on the stack and get it from the memo
            if (p.isBin()) {
                write(POP_MARK);
            } else {
                // Protocol 0 has no POP_MARK, so n + 1 single POPs remove the n items and the
                // mark.
                for (int i = 0; i <= n; i++) {
                    write(POP);
                }
            }
            writeGet(idx);
            return;
        }
        write(TUPLE);
        memoize(obj);
    }

    /**
     * Protocol 0 emits one APPEND per item. Binary protocols group up to BATCHSIZE items as MARK,
     * items, APPENDS; a single-item batch uses APPEND without a mark, and an empty batch writes
     * nothing. With 1001 items the output is one MARK...APPENDS group followed by one item and
     * APPEND; exactly 1000 items end with an empty batch.
     */
    private void batchAppends(Object items) {
        Object it = PyObjectGetIter.executeUncached(items);
        if (!p.isBin()) {
            Object item;
            while ((item = next(it)) != null) {
                save(item, false);
                write(APPEND);
            }
            return;
        }
        while (true) {
            ArrayList<Object> batch = batch(it);
            if (batch.size() > 1) {
                write(MARK);
                for (Object item : batch) {
                    save(item, false);
                }
                write(APPENDS);
            } else if (batch.size() == 1) {
                save(batch.get(0), false);
                write(APPEND);
            }
            if (batch.size() < BATCHSIZE) {
                return;
            }
        }
    }

    /** Unpacks a (key, value) item. */
    private Object[] pair(Object item) {
        // A two-element tuple is split directly; any other value is iterated like a Python unpack
        // assignment and raises ValueError if it does not yield exactly two values.
        if (item instanceof PTuple && ((PTuple) item).getSequenceStorage().length() == 2) {
            return tupleItems(item);
        }
        Object it = PyObjectGetIter.executeUncached(item);
        Object[] result = new Object[2];
        for (int i = 0; i < 2; i++) {
            if ((result[i] = next(it)) == null) {
                throw raise(PythonBuiltinClassType.ValueError, T_NOT_ENOUGH_VALUES, i);
            }
        }
        // A third next call checks that the item has nothing left, which consumes one more value
        // from the item's iterator.
        if (next(it) != null) {
            throw raise(PythonBuiltinClassType.ValueError, T_TOO_MANY_VALUES);
        }
        return result;
    }

    /**
     * Same batching as batchAppends, with a key and a value saved per item and SETITEM or SETITEMS
     * at the end. Each item is unpacked just before its pair is saved, so a malformed item raises
     * after the earlier pairs have already been written.
     */
    private void batchSetItems(Object items) {
        Object it = PyObjectGetIter.executeUncached(items);
        if (!p.isBin()) {
            Object item;
            while ((item = next(it)) != null) {
                Object[] kv = pair(item);
                save(kv[0], false);
                save(kv[1], false);
                write(SETITEM);
            }
            return;
        }
        while (true) {
            ArrayList<Object> batch = batch(it);
            if (batch.size() > 1) {
                write(MARK);
            }
            for (Object item : batch) {
                Object[] kv = pair(item);
                save(kv[0], false);
                save(kv[1], false);
            }
            if (batch.size() > 1) {
                write(SETITEMS);
            } else if (batch.size() == 1) {
                write(SETITEM);
            }
            if (batch.size() < BATCHSIZE) {
                return;
            }
        }
    }

    private void saveSet(Object obj) {
        // Before protocol 4 there are no set opcodes, so the set is reduced to set(list(obj)),
        // with the list built eagerly by calling list on it.
        if (proto < 4) {
            Object list = call(builtinType(PythonBuiltinClassType.PList), obj);
            saveReduce(builtinType(PythonBuiltinClassType.PSet), tuple(list), obj);
            return;
        }
        // The empty set is memoized before its items are saved, so an element whose state refers
        // back to the set resolves to a GET.
        write(EMPTY_SET);
        memoize(obj);
        Object it = PyObjectGetIter.executeUncached(obj);
        while (true) {
            ArrayList<Object> batch = batch(it);
            // Unlike lists, a single-item batch still uses MARK and ADDITEMS, since there is no
            // opcode that adds a single element.
            if (batch.size() > 0) {
                write(MARK);
                for (Object item : batch) {
                    save(item, false);
                }
                write(ADDITEMS);
            }
            if (batch.size() < BATCHSIZE) {
                return;
            }
        }
    }

    private void saveFrozenSet(Object obj) {
        // A frozenset cannot exist before its items, so all of them are pushed after one MARK,
        // with no batching, and FROZENSET builds it; an empty one is just MARK FROZENSET.
        if (proto < 4) {
            Object list = call(builtinType(PythonBuiltinClassType.PList), obj);
            saveReduce(builtinType(PythonBuiltinClassType.PFrozenSet), tuple(list), obj);
            return;
        }
        write(MARK);
        Object it = PyObjectGetIter.executeUncached(obj);
        Object item;
        while ((item = next(it)) != null) {
            save(item, false);
        }
        int idx = memo.get(obj);
        // If an item referred back to this frozenset, it was memoized while the items were saved;
        // POP_MARK drops the pushed items and the memoized copy is used instead.
        if (idx >= 0) {
            write(POP_MARK);
            writeGet(idx);
            return;
        }
        write(FROZENSET);
        memoize(obj);
    }

    // ---- globals

    private void saveType(Object obj) {
        // type(None), type(NotImplemented) and type(Ellipsis) are reduced to a call of type on the
        // singleton, which rebuilds the class without an importable name. Every other exact type
        // is pickled as a global.
        Object type = builtinType(PythonBuiltinClassType.PythonClass);
        if (isType(obj, PythonBuiltinClassType.PNone)) {
            saveReduce(type, tuple(PNone.NONE), obj);
        } else if (isType(obj, PythonBuiltinClassType.PNotImplemented)) {
            saveReduce(type, tuple(PNotImplemented.NOT_IMPLEMENTED), obj);
        } else if (isType(obj, PythonBuiltinClassType.PEllipsis)) {
            saveReduce(type, tuple(PEllipsis.INSTANCE), obj);
        } else {
            saveGlobal(obj, null);
        }
    }

    /** The module of a global: its __module__, else the module in sys.modules that holds it. */
    private Object whichModule(Object obj, TruffleString[] path) {
        // A usable __module__ wins. Otherwise a copy of sys.modules is scanned, skipping __main__,
        // __mp_main__ and None entries, and the first module whose path leads to this same object
        // is returned. An AttributeError on the path just skips that module, and "__main__" is the
        // fallback.
        Object moduleName = lookup(obj, T_MODULE);
        if (moduleName != PNone.NO_VALUE && moduleName != PNone.NONE) {
            return moduleName;
        }
        // A copy is iterated so that attribute lookups which import or register modules cannot
        // change the dict while it is being iterated.
        Object modules = PyObjectCallMethodObjArgs.executeUncached(PythonContext.get(null).getSysModules(), T_COPY);
        Object it = PyObjectGetIter.executeUncached(PyObjectCallMethodObjArgs.executeUncached(modules, T_ITEMS));
        Object item;
        while ((item = next(it)) != null) {
            Object[] kv = pair(item);
            String name = str(kv[0]).toJavaStringUncached();
            if (name.equals("__main__") || name.equals("__mp_main__") || kv[1] == PNone.NONE) {
                continue;
            }
            try {
                if (is(getDeep(kv[1], path)[0], obj)) {
                    return kv[0];
                }
            } catch (PException e) {
                e.expectUncached(PythonBuiltinClassType.AttributeError);
            }
        }
        return T_MAIN;
    }

    /** The object at {@code path} in {@code module}, and its parent. */
    private static Object[] getDeep(Object module, TruffleString[] path) {
        // The parent is the object one step before the last; for a one-part path it is the module
        // itself. The path Outer, Inner gives Inner and Outer.
        Object obj = module;
        Object parent = module;
        for (TruffleString part : path) {
            parent = obj;
            obj = getAttr(obj, part);
        }
        return new Object[]{obj, parent};
    }

    private void saveGlobal(Object obj, Object nameArg) {
        Object name = nameArg;
        // A name given by a reduce string is used as is; otherwise __qualname__, falling back to
        // __name__, whose lookup raises AttributeError if that is missing too.
        if (name == null) {
            name = lookup(obj, T_QUALNAME);
            if (name == PNone.NO_VALUE) {
                name = getAttr(obj, T_NAME);
            }
        }
        TruffleString[] path = PickleUtils.getDottedPath(node, null, str(name));
        Object moduleName = whichModule(obj, path);
        Object module;
        Object[] found;
        // The module is fetched from sys.modules after importing it, which yields the named
        // submodule itself. Only ImportError, KeyError and AttributeError become PicklingError;
        // any other exception propagates unchanged.
        try {
            TruffleString moduleStr = str(moduleName);
            AbstractImportNode.importModule(moduleStr);
            module = PyObjectGetItem.executeUncached(PythonContext.get(null).getSysModules(), moduleStr);
            found = getDeep(module, path);
        } catch (PException e) {
            if (!matches(e, PythonBuiltinClassType.ImportError) && !matches(e, PythonBuiltinClassType.KeyError) && !matches(e, PythonBuiltinClassType.AttributeError)) {
                throw e;
            }
            throw raise(PythonBuiltinClassType.PicklingError, CANT_PICKLE_P_ATTR_LOOKUP_FAIL_S_S, obj, name, moduleName);
        }
        // The object found by that name must be the very same object; a class redefined or
        // shadowed under the same name fails here.
        if (!is(found[0], obj)) {
            throw raise(PythonBuiltinClassType.PicklingError, CANT_PICKLE_P_NOT_SAME_OBJ_AS_S_S, obj, moduleName, name);
        }
        // From protocol 2 on, copyreg's extension registry is checked with the full qualified
        // name; a hit writes an EXT opcode and returns without memoizing.
        if (proto >= 2) {
            Object code = PyObjectCallMethodObjArgs.executeUncached(copyregAttr(T_EXTENSION_REGISTRY), T_GET, tuple(moduleName, name));
            if (code != PNone.NONE) {
                saveExtension(obj, code);
                return;
            }
        }
        // For a top-level object the parent is the module, and the name shrinks to its last path
        // part.
        Object parent = found[1];
        Object lastName = path[path.length - 1];
        if (is(parent, module)) {
            name = lastName;
        }
        // Protocol 4 pushes the module and the possibly dotted name as strings, and STACK_GLOBAL
        // resolves them.
        if (proto >= 4) {
            save(moduleName, false);
            save(name, false);
            write(STACK_GLOBAL);
        } else if (!is(parent, module)) {
            // Before protocol 4 a nested object is rebuilt as getattr(parent, last name), so the
            // parent must itself be picklable. Passing null keeps saveReduce from memoizing,
            // leaving the single memoize at the end to cover every branch.
            saveReduce(importAttr(tsLiteral("builtins"), T_GETATTR), tuple(parent, lastName), null);
        } else if (proto >= 3) {
            // Protocol 3 uses the text GLOBAL opcode with UTF-8 module and name lines.
            write((byte) 'c');
            write(encodeUtf8(str(moduleName)));
            write((byte) '\n');
            write(encodeUtf8(str(name)));
            write((byte) '\n');
        } else {
            // When isFixImports is true, module and name are mapped through _compat_pickle: the
            // (module, name) table first, and otherwise the module-only table.
            if (p.isFixImports()) {
                Object mapped = PyObjectCallMethodObjArgs.executeUncached(importAttr(T_COMPAT_PICKLE, T_REVERSE_NAME_MAPPING), T_GET, tuple(moduleName, name));
                if (mapped != PNone.NONE) {
                    Object[] pair = pair(mapped);
                    moduleName = pair[0];
                    name = pair[1];
                } else {
                    mapped = PyObjectCallMethodObjArgs.executeUncached(importAttr(T_COMPAT_PICKLE, T_REVERSE_IMPORT_MAPPING), T_GET, moduleName);
                    if (mapped != PNone.NONE) {
                        moduleName = mapped;
                    }
                }
            }
            String module8 = str(moduleName).toJavaStringUncached();
            String name8 = str(name).toJavaStringUncached();
            // GLOBAL lines for protocols 0 to 2 must be ASCII; anything else raises instead of
            // being written with replaced characters.
            if (!isAscii(module8) || !isAscii(name8)) {
                throw raise(PythonBuiltinClassType.PicklingError, CANT_PICKLE_MODULE_S_USING_PROTO_D, module8 + "." + name8, proto);
            }
            writeAscii('c', module8);
            // The name line is written by hand because writeAscii would add a second opcode byte.
            write(name8.getBytes(StandardCharsets.ISO_8859_1));
            write((byte) '\n');
        }
        // Memoized after whichever opcode was written; only the extension path returns before this
        // point.
        memoize(obj);
    }

    /**
     * Checks UTF-16 chars, so any non-BMP character, stored as surrogates above 0x7f, is also
     * rejected.
     */
    private static boolean isAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }

    private void saveExtension(Object obj, Object codeObj) {
        // The code must be int-like: a boxed Java integer, a PInt or a Boolean.
        if (!(codeObj instanceof Integer || codeObj instanceof Long || codeObj instanceof PInt || codeObj instanceof Boolean)) {
            throw raise(PythonBuiltinClassType.PicklingError, CANT_PICKLE_P_EXT_CODE_P_NOT_AN_INT, obj, codeObj);
        }
        BigInteger big = codeObj instanceof PInt ? ((PInt) codeObj).getValue() : BigInteger.valueOf(codeObj instanceof Boolean ? ((Boolean) codeObj ? 1 : 0) : ((Number) codeObj).longValue());
        // Only 1 through 2^31 - 1 are accepted; zero and negative values are out of range.
        if (big.signum() <= 0 || big.bitLength() > 31) {
            throw raise(PythonBuiltinClassType.PicklingError, CANT_PICKLE_P_EXT_CODE_OO_RANGE, obj, big.longValue());
        }
        int code = big.intValue();
        // EXT1, EXT2 or EXT4 according to size; code 300 gives 0x83 2c 01.
        if (code <= 0xff) {
            write((byte) 0x82);
            write((byte) code);
        } else if (code <= 0xffff) {
            write((byte) 0x83);
            writeLE(code, 2);
        } else {
            write((byte) 0x84);
            writeLE(code, 4);
        }
    }

    // ---- reduce

    private void saveReduce(Object func, Object args, Object obj) {
        // The short form, with state, list items, dict items and state setter all None.
        saveReduce(func, args, PNone.NONE, PNone.NONE, PNone.NONE, PNone.NONE, obj);
    }

    /** save_reduce: {@code obj} is null when the result is not memoized. */
    private void saveReduce(Object func, Object args, Object state, Object listItems, Object dictItems, Object stateSetter, Object obj) {
        if (!PyCallableCheckNode.executeUncached(func)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_ITEM_REDUCE_MUST_BE_S, "first", "callable");
        }
        if (!PyTupleCheckNode.executeUncached(args)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_ITEM_REDUCE_MUST_BE_S, "second", "a tuple");
        }
        // PyIterCheck needs an actual iterator, so a plain list given as list items is rejected.
        if (listItems != PNone.NONE && !PyIterCheckNodeGen.getUncached().execute(null, listItems)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_ELEM_REDUCE_MUST_BE_S_NOT_P, "fourth", "an iterator", listItems);
        }
        if (dictItems != PNone.NONE && !PyIterCheckNodeGen.getUncached().execute(null, dictItems)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_ELEM_REDUCE_MUST_BE_S_NOT_P, "fifth", "an iterator", dictItems);
        }
        if (stateSetter != PNone.NONE && !PyCallableCheckNode.executeUncached(stateSetter)) {
            throw raise(PythonBuiltinClassType.PicklingError, S_ELEM_REDUCE_MUST_BE_S_NOT_P, "sixth", "a function", stateSetter);
        }
        // __name__ is read only from protocol 2 on, so at protocols 0 and 1 a __newobj__ or
        // __newobj_ex__ function is pickled through the generic REDUCE branch like any other
        // callable.
        String funcName = "";
        if (proto >= 2) {
            Object n = lookup(func, T_NAME);
            if (PyUnicodeCheckNode.executeUncached(n)) {
                funcName = str(n).toJavaStringUncached();
            }
        }
        Object[] argItems = tupleItems(args);
        // args must be exactly (cls, positional tuple, keyword dict), and cls must be obj's own
        // class.
        if (funcName.equals("__newobj_ex__")) {
            if (argItems.length != 3) {
                throw raise(PythonBuiltinClassType.PicklingError, LEN_OF_S_MUST_BE_D_NOT_D, "NEWOBJ_EX", 3, argItems.length);
            }
            Object cls = argItems[0];
            Object clsArgs = argItems[1];
            Object kwargs = argItems[2];
            if (!IsTypeNode.executeUncached(cls)) {
                throw raise(PythonBuiltinClassType.PicklingError, S_ITEM_FROM_S_MUST_BE_S_NOT_P, "first", "NEWOBJ_EX", "a class", cls);
            }
            if (!PyTupleCheckNode.executeUncached(clsArgs)) {
                throw raise(PythonBuiltinClassType.PicklingError, S_ITEM_FROM_S_MUST_BE_S_NOT_P, "second", "NEWOBJ_EX", "a tuple", clsArgs);
            }
            if (!(kwargs instanceof PDict)) {
                throw raise(PythonBuiltinClassType.PicklingError, S_ITEM_FROM_S_MUST_BE_S_NOT_P, "third", "NEWOBJ_EX", "a dict", kwargs);
            }
            checkNewobjClass(cls, obj, "__newobj_ex__");
            // From protocol 4 on, NEWOBJ_EX calls cls.__new__ directly. Earlier protocols pickle
            // functools.partial(cls.__new__, cls, *args, **kwargs) and call it with no arguments
            // through REDUCE.
            if (proto >= 4) {
                save(cls, false);
                save(clsArgs, false);
                save(kwargs, false);
                write(NEWOBJ_EX);
            } else {
                Object[] positional = tupleItems(clsArgs);
                Object[] partialArgs = new Object[positional.length + 2];
                partialArgs[0] = getAttr(cls, T_NEW);
                partialArgs[1] = cls;
                System.arraycopy(positional, 0, partialArgs, 2, positional.length);
                Object it = PyObjectGetIter.executeUncached(PyObjectCallMethodObjArgs.executeUncached(kwargs, T_ITEMS));
                ArrayList<PKeyword> keywords = new ArrayList<>();
                Object item;
                while ((item = next(it)) != null) {
                    Object[] kv = pair(item);
                    // Keyword names are converted with str before they become PKeyword names.
                    keywords.add(new PKeyword(str(kv[0]), kv[1]));
                }
                Object partial = CallNode.getUncached().execute(importAttr(T_FUNCTOOLS, T_PARTIAL), partialArgs, keywords.toArray(new PKeyword[0]));
                save(partial, false);
                save(tuple(), false);
                write(REDUCE);
            }
        } else if (funcName.equals("__newobj__")) {
            // With an empty args tuple cls is None, which fails the type check, so rest is never
            // given a negative length.
            Object cls = argItems.length > 0 ? argItems[0] : PNone.NONE;
            if (!IsTypeNode.executeUncached(cls)) {
                throw raise(PythonBuiltinClassType.PicklingError, ARGS_0_FROM_S_ARGS_S, "__newobj__", "is not a type");
            }
            checkNewobjClass(cls, obj, "__newobj__");
            // NEWOBJ takes the class and an argument tuple and calls cls.__new__(cls, *rest).
            save(cls, false);
            Object[] rest = new Object[argItems.length - 1];
            System.arraycopy(argItems, 1, rest, 0, rest.length);
            save(tuple(rest), false);
            write(NEWOBJ);
        } else {
            // The generic case saves the callable and its argument tuple and calls one with the
            // other through REDUCE.
            save(func, false);
            save(args, false);
            write(REDUCE);
        }
        // Saving func or args may already have memoized obj when an argument refers back to it;
        // the freshly built copy is then popped and the memoized one fetched.
        if (obj != null) {
            int idx = memo.get(obj);
            if (idx >= 0) {
                // recursive: drop the new object and get the memoized one
                write(POP);
                writeGet(idx);
            } else {
                memoize(obj);
            }
        }
        // List and dict items are added after memoization, so an item may refer back to obj.
        if (listItems != PNone.NONE) {
            batchAppends(listItems);
        }
        if (dictItems != PNone.NONE) {
            batchSetItems(dictItems);
        }
        // Without a state setter, BUILD applies the state to obj. With one, setter, obj and state
        // are pushed and TUPLE2 with REDUCE calls setter(obj, state); the final POP discards its
        // return value, leaving obj on top of the stack. Since obj was normally memoized just
        // above, saving it here writes a GET.
        if (state != PNone.NONE) {
            if (stateSetter == PNone.NONE) {
                save(state, false);
                write(BUILD);
            } else {
                save(stateSetter, false);
                save(obj, false);
                save(state, false);
                write(TUPLE_N[2]);
                write(REDUCE);
                write(POP);
            }
        }
    }

    private void checkNewobjClass(Object cls, Object obj, String funcName) {
        // Runs only when obj is given; the class in the arguments must be identical to
        // obj.__class__.
        if (obj != null && !is(cls, getAttr(obj, T_CLASS))) {
            throw raise(PythonBuiltinClassType.PicklingError, ARGS_0_FROM_S_ARGS_S, funcName, "has the wrong class");
        }
    }
}
