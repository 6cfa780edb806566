/*
 * Defines the Python-facing methods and properties of the Pickler type over a PPickler. __init__
 * sets the protocol, output file and buffer callback, plus the optional persistent_id and
 * dispatch_table hooks. dump checks that __init__ ran, resets the output buffer, picks up
 * reducer_override, runs the dump and flushes to the file. The remaining getters and setters
 * expose memo, persistent_id, dispatch_table, fast and bin, where a null field on the PPickler
 * stands for an unset hook. The memo setter reads the {id: (index, object)} dicts that
 * PicklerMemoProxyBuiltins produces.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATRIBUTE_DELETION_NOT_SUPPORTED;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATTR_MUST_BE_A_CALLABLE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATTR_MUST_BE_A_OR_B_NOT_C;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.INIT_CALLED_WITH;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.VALUES_MUST_BE_2TUPLES;
import static com.oracle.graal.python.nodes.SpecialMethodNames.J___INIT__;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.util.List;

import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.common.HashingStorage;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageGetIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorNext;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorValue;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.builtins.objects.getsetdescriptor.DescriptorDeleteMarker;
import com.oracle.graal.python.builtins.objects.tuple.PTuple;
import com.oracle.graal.python.lib.PyCallableCheckNode;
import com.oracle.graal.python.lib.PyLongAsIntNode;
import com.oracle.graal.python.lib.PyObjectIsTrueNode;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.nodes.ErrorMessages;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonBinaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.graal.python.runtime.sequence.storage.SequenceStorage;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

@CoreFunctions(extendClasses = PythonBuiltinClassType.Pickler)
public final class PicklerBuiltins extends PythonBuiltins {
    /**
     * These hook names are looked up on the pickler object itself, so a subclass that defines them
     * as methods or attributes supplies them.
     */
    static final TruffleString T_PERSISTENT_ID = tsLiteral("persistent_id");
    static final TruffleString T_DISPATCH_TABLE = tsLiteral("dispatch_table");
    static final TruffleString T_REDUCER_OVERRIDE = tsLiteral("reducer_override");

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return PicklerBuiltinsFactory.getFactories();
    }

    /** Pickler(file, protocol=None, fix_imports=True, buffer_callback=None). */
    @Builtin(name = J___INIT__, minNumOfPositionalArgs = 2, parameterNames = {"$self", "file", "protocol", "fix_imports", "buffer_callback"})
    @GenerateNodeFactory
    public abstract static class PicklerInitNode extends PythonBuiltinNode {
        @Specialization
        static Object init(VirtualFrame frame, PPickler self, Object file, Object protocol, Object fixImports, Object bufferCallback,
                        @Bind("this") Node inliningTarget,
                        @Cached PyLongAsIntNode asIntNode,
                        @Cached PyObjectIsTrueNode isTrueNode,
                        @Cached PyObjectLookupAttr lookup,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // A non-null write means __init__ already ran on this object, and clearing first lets
            // re-initialisation start from an empty state.
            if (self.getWrite() != null) {
                self.clear();
            }
            // An absent or None protocol takes the default; any other value must convert to a Java
            // int or the conversion raises.
            int proto = protocol == PNone.NO_VALUE || protocol == PNone.NONE ? PPickler.DEFAULT_PROTOCOL : asIntNode.execute(frame, inliningTarget, protocol);
            // fix_imports defaults to true only when it is omitted; an explicit None is falsy and
            // turns it off.
            boolean fix = fixImports == PNone.NO_VALUE || isTrueNode.execute(frame, inliningTarget, fixImports);
            self.setProtocol(inliningTarget, raiseNode, proto, fix);
            self.setOutputStream(frame, inliningTarget, raiseNode, lookup, file);
            self.setBufferCallback(inliningTarget, raiseNode, bufferCallback);
            // Fast mode is off after every __init__. In PicklerSaver a non-zero value turns off
            // memoization and switches on cycle tracking for deep nesting.
            self.setFast(0);
            // A missing hook is stored as null. The saver reads that as no persistent id function
            // and, for the dispatch table, falls back to copyreg's table.
            self.setPersFunc(PickleUtils.noValueToNull(lookup.execute(frame, inliningTarget, self, T_PERSISTENT_ID)));
            self.setDispatchTable(PickleUtils.noValueToNull(lookup.execute(frame, inliningTarget, self, T_DISPATCH_TABLE)));
            return PNone.NONE;
        }
    }

    /**
     * dump(obj) writes one pickle of obj to the file given to __init__.
     */
    @Builtin(name = "dump", minNumOfPositionalArgs = 2, parameterNames = {"$self", "obj"})
    @GenerateNodeFactory
    public abstract static class PicklerDumpNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object dump(VirtualFrame frame, PPickler self, Object obj,
                        @Bind("this") Node inliningTarget,
                        @Cached PyObjectLookupAttr lookup,
                        @Cached PPickler.DumpNode dumpNode,
                        @Cached PPickler.FlushToFileNode flushToFileNode,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // write is null here when __init__ has not set up an output stream for this object.
            if (self.getWrite() == null) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.PicklingError, INIT_CALLED_WITH, "Pickler", self);
            }
            // Each dump starts from an empty output buffer.
            self.clearBuffer();
            // reducer_override is looked up on each dump rather than once in __init__, so
            // assigning it after construction still takes effect.
            self.setReducerOverride(PickleUtils.noValueToNull(lookup.execute(frame, inliningTarget, self, T_REDUCER_OVERRIDE)));
            dumpNode.execute(frame, self, obj);
            flushToFileNode.execute(frame, self);
            return PNone.NONE;
        }
    }

    /**
     * clear_memo() empties the pickler's memo table in place.
     */
    @Builtin(name = "clear_memo", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PicklerClearMemoNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object clear(PPickler self) {
            self.getMemo().clear();
            return PNone.NONE;
        }
    }

    /**
     * The memo property's getter returns a fresh proxy over this pickler, and its setter accepts a
     * proxy or a dict. Deleting it is refused.
     */
    @Builtin(name = "memo", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true, allowsDelete = true)
    @GenerateNodeFactory
    public abstract static class PicklerMemoNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object memo(PPickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Each read builds a new proxy object, but every proxy reads the same pickler's memo,
            // so two reads give equal content but are not identical objects.
            if (value == PNone.NO_VALUE) {
                return factory.trace(new PPicklerMemoProxy(PythonBuiltinClassType.PicklerMemoProxy, factory.getShape(PythonBuiltinClassType.PicklerMemoProxy), self));
            }
            if (value == DescriptorDeleteMarker.INSTANCE) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATRIBUTE_DELETION_NOT_SUPPORTED);
            }
            // A proxy supplies its pickler's table through copy(), and a dict is rebuilt entry by
            // entry in memoFromDict. Any other type raises TypeError.
            if (value instanceof PPicklerMemoProxy) {
                self.setMemo(((PPicklerMemoProxy) value).getPickler().getMemo().copy());
            } else if (value instanceof PDict) {
                self.setMemo(memoFromDict(inliningTarget, (PDict) value));
            } else {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATTR_MUST_BE_A_OR_B_NOT_C, "memo", "PicklerMemoProxy", "dict", value);
            }
            return PNone.NONE;
        }

        /** A memo from a dict {id: (index, object)}, as made by memo.copy(). */
        @TruffleBoundary
        private static PPickler.MemoTable memoFromDict(Node node, PDict dict) {
            // The dict's keys are ignored, and each entry is keyed by the object inside its value.
            // So {123: (0, x)} becomes the memo entry x -> 0 whatever 123 was.
            PPickler.MemoTable memo = new PPickler.MemoTable();
            HashingStorage storage = dict.getDictStorage();
            HashingStorageIterator it = HashingStorageGetIterator.executeUncached(storage);
            while (HashingStorageIteratorNext.executeUncached(storage, it)) {
                Object value = HashingStorageIteratorValue.executeUncached(storage, it);
                // Every value must be a tuple of exactly two items. Because setMemo runs only
                // after this loop returns, a bad entry leaves the pickler's current memo
                // untouched.
                if (!(value instanceof PTuple) || ((PTuple) value).getSequenceStorage().length() != 2) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.TypeError, VALUES_MUST_BE_2TUPLES, "memo");
                }
                SequenceStorage s = ((PTuple) value).getSequenceStorage();
                // The index must convert to a Java int; an out-of-range value raises from the
                // conversion.
                int idx = PyLongAsIntNode.executeUncached(s.getItemNormalized(0));
                memo.set(s.getItemNormalized(1), idx);
            }
            return memo;
        }
    }

    /**
     * The persistent_id property is backed by the same field that __init__ fills from a
     * persistent_id attribute or method.
     */
    @Builtin(name = "persistent_id", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true, allowsDelete = true)
    @GenerateNodeFactory
    public abstract static class PicklerPersistentIdNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object persistentId(PPickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PyCallableCheckNode callableCheck,
                        @Cached PRaiseNode.Lazy raiseNode) {
            if (value == PNone.NO_VALUE) {
                // An unset hook raises AttributeError on read instead of returning None, as if the
                // attribute did not exist.
                if (self.getPersFunc() == null) {
                    throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.AttributeError, T_PERSISTENT_ID);
                }
                return self.getPersFunc();
            }
            if (value == DescriptorDeleteMarker.INSTANCE) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATRIBUTE_DELETION_NOT_SUPPORTED);
            }
            // Only callables are accepted here.
            if (!callableCheck.execute(inliningTarget, value)) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATTR_MUST_BE_A_CALLABLE, "persistent_id", "one argument");
            }
            self.setPersFunc(value);
            return PNone.NONE;
        }
    }

    /**
     * The dispatch_table property accepts any value. Deleting it resets it to unset, after which
     * the saver uses copyreg's table.
     */
    @Builtin(name = "dispatch_table", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true, allowsDelete = true)
    @GenerateNodeFactory
    public abstract static class PicklerDispatchTableNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object dispatchTable(PPickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Get and delete share the unset check, so deleting an unset table raises
            // AttributeError just as reading it does.
            if (value == PNone.NO_VALUE || value == DescriptorDeleteMarker.INSTANCE) {
                if (self.getDispatchTable() == null) {
                    throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.AttributeError, ErrorMessages.OBJ_P_HAS_NO_ATTR_S, self, T_DISPATCH_TABLE);
                }
                if (value == PNone.NO_VALUE) {
                    return self.getDispatchTable();
                }
                self.setDispatchTable(null);
                return PNone.NONE;
            }
            // There is no type check here. A value that cannot be indexed fails only when the
            // saver first looks a class up in it during a dump.
            self.setDispatchTable(value);
            return PNone.NONE;
        }
    }

    /**
     * The fast property is an int flag, and in PicklerSaver any non-zero value turns off
     * memoization.
     */
    @Builtin(name = "fast", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true)
    @GenerateNodeFactory
    public abstract static class PicklerFastNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object fast(VirtualFrame frame, PPickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PyLongAsIntNode asIntNode) {
            if (value == PNone.NO_VALUE) {
                return self.getFast();
            }
            // The value is converted to a Java int, so True becomes 1 and a non-integer raises.
            self.setFast(asIntNode.execute(frame, inliningTarget, value));
            return PNone.NONE;
        }
    }

    /**
     * The bin property reads and writes the pickler's bin value. PicklerSaver reads it through
     * isBin to choose between binary and text opcodes.
     */
    @Builtin(name = "bin", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true)
    @GenerateNodeFactory
    public abstract static class PicklerBinNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object bin(VirtualFrame frame, PPickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PyLongAsIntNode asIntNode) {
            if (value == PNone.NO_VALUE) {
                return self.getBin();
            }
            self.setBin(asIntNode.execute(frame, inliningTarget, value));
            return PNone.NONE;
        }
    }
}
