/*
 * Binds the Python methods and attributes of the Unpickler type to nodes that act on a PUnpickler.
 * __init__ must run first: it installs the read callable that load checks for, and also the
 * encoding, the error mode, out-of-band buffers, fix_imports and any persistent_load found on the
 * instance. find_class converts its two names to str and passes them to PUnpickler.FindClassNode.
 * The memo and persistent_load properties read and replace state held on the same PUnpickler that
 * load uses, so changing them between loads changes what later loads see.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATRIBUTE_DELETION_NOT_SUPPORTED;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATTR_MUST_BE_A_CALLABLE;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.ATTR_MUST_BE_A_OR_B_NOT_C;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.INIT_CALLED_WITH;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.MEMO_KEY_MUST_BE_INT;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.MEMO_KEY_MUST_BE_POS_INT;
import static com.oracle.graal.python.nodes.SpecialMethodNames.J___INIT__;
import static com.oracle.graal.python.util.PythonUtils.tsLiteral;

import java.util.Arrays;
import java.util.List;

import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.common.HashingStorage;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageGetIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIterator;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorKey;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorNext;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageIteratorValue;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.builtins.objects.getsetdescriptor.DescriptorDeleteMarker;
import com.oracle.graal.python.lib.PyCallableCheckNode;
import com.oracle.graal.python.lib.PyLongCheckNode;
import com.oracle.graal.python.lib.PyNumberAsSizeNode;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectIsTrueNode;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.nodes.ErrorMessages;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonBinaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonTernaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.nodes.util.CannotCastException;
import com.oracle.graal.python.nodes.util.CastToTruffleStringNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

@CoreFunctions(extendClasses = PythonBuiltinClassType.Unpickler)
public final class UnpicklerBuiltins extends PythonBuiltins {
    /**
     * The attribute that __init__ looks up on the instance, and the name reported in the
     * AttributeError when the persistent_load getter finds nothing stored.
     */
    static final TruffleString T_PERSISTENT_LOAD = tsLiteral("persistent_load");

    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        // The list comes from the Truffle DSL processing of the @GenerateNodeFactory node classes
        // below; a node class without that annotation is not registered.
        return UnpicklerBuiltinsFactory.getFactories();
    }

    /** Argument {@code name} of {@code function} as a str, else TypeError. */
    static TruffleString strArg(Node inliningTarget, CastToTruffleStringNode castToString, PRaiseNode.Lazy raiseNode, Object value, String function, String name) {
        try {
            return castToString.execute(inliningTarget, value);
        } catch (CannotCastException e) {
            // function and name only shape the message. Any value that CastToTruffleStringNode
            // cannot turn into a string ends here, for example an int passed as encoding.
            throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ErrorMessages.S_BRACKETS_ARG_S_MUST_BE_S_NOT_P, function, name, "str", value);
        }
    }

    /** Unpickler(file, *, fix_imports=True, encoding="ASCII", errors="strict", buffers=()). */
    @Builtin(name = J___INIT__, minNumOfPositionalArgs = 2, parameterNames = {"$self", "file"}, keywordOnlyNames = {"fix_imports", "encoding", "errors", "buffers"})
    @GenerateNodeFactory
    public abstract static class UnpicklerInitNode extends PythonBuiltinNode {
        @Specialization
        static Object init(VirtualFrame frame, PUnpickler self, Object file, Object fixImports, Object encoding, Object errors, Object buffers,
                        @Bind("this") Node inliningTarget,
                        @Cached PyObjectIsTrueNode isTrueNode,
                        @Cached CastToTruffleStringNode castToString,
                        @Cached PyObjectLookupAttr lookup,
                        @Cached PyObjectGetIter getIter,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // A non-null read callable marks an unpickler that __init__ has already set up.
            // Calling __init__ again clears that state before the new file is installed.
            if (self.getRead() != null) {
                self.clear();
            }
            // This runs before the encoding and errors checks, so a bad file raises first even
            // when encoding is also invalid.
            self.setInputStream(frame, inliningTarget, raiseNode, lookup, file);
            // An omitted keyword arrives as PNone.NO_VALUE and takes the default T_ASCII or
            // T_STRICT. Any value that is passed, None included, goes through strArg and must
            // convert to a str.
            TruffleString enc = encoding == PNone.NO_VALUE ? PUnpickler.T_ASCII : strArg(inliningTarget, castToString, raiseNode, encoding, "Unpickler", "encoding");
            TruffleString err = errors == PNone.NO_VALUE ? PUnpickler.T_STRICT : strArg(inliningTarget, castToString, raiseNode, errors, "Unpickler", "errors");
            self.setInputEncoding(enc, err);
            // buffers is passed through as given, NO_VALUE included; setBuffers receives an
            // iterator node so that it can walk any iterable.
            self.setBuffers(frame, inliningTarget, getIter, buffers);
            // An omitted fix_imports counts as true. Otherwise its Python truth value is used, so
            // 0 or an empty list turns it off.
            self.setFixImports(fixImports == PNone.NO_VALUE || isTrueNode.execute(frame, inliningTarget, fixImports));
            // PickleUtils.noValueToNull maps the lookup result before it is stored. The getter
            // below treats a stored null as unset and raises AttributeError.
            self.setPersFunc(PickleUtils.noValueToNull(lookup.execute(frame, inliningTarget, self, T_PERSISTENT_LOAD)));
            return PNone.NONE;
        }
    }

    @Builtin(name = "load", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class UnpicklerLoadNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object load(VirtualFrame frame, PUnpickler self,
                        @Bind("this") Node inliningTarget,
                        @Cached PUnpickler.LoadNode loadNode,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // A null read callable means __init__ has not set an input for this object, so load
            // raises UnpicklingError instead of reading.
            if (self.getRead() == null) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.UnpicklingError, INIT_CALLED_WITH, "Unpickler", self);
            }
            // All decoding is done by PUnpickler.LoadNode, using the state that __init__ and the
            // property setters left on self.
            return loadNode.execute(frame, self);
        }
    }

    @Builtin(name = "find_class", minNumOfPositionalArgs = 3, parameterNames = {"$self", "module_name", "global_name"})
    @GenerateNodeFactory
    public abstract static class UnpicklerFindClassNode extends PythonTernaryBuiltinNode {
        @Specialization
        static Object findClass(VirtualFrame frame, PUnpickler self, Object moduleName, Object globalName,
                        @Bind("this") Node inliningTarget,
                        @Cached CastToTruffleStringNode castToString,
                        @Cached PUnpickler.FindClassNode findClassNode,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // Java evaluates the arguments left to right, so when both names are invalid the
            // TypeError names module_name.
            return findClassNode.execute(frame, self, strArg(inliningTarget, castToString, raiseNode, moduleName, "find_class", "module_name"),
                            strArg(inliningTarget, castToString, raiseNode, globalName, "find_class", "global_name"));
        }
    }

    @Builtin(name = "memo", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true, allowsDelete = true)
    @GenerateNodeFactory
    public abstract static class UnpicklerMemoNode extends PythonBinaryBuiltinNode {
        /**
         * One node serves get, set and delete. The getter passes NO_VALUE as value, and delete
         * passes DescriptorDeleteMarker.INSTANCE.
         */
        @Specialization
        static Object memo(PUnpickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            if (value == PNone.NO_VALUE) {
                // Each read wraps self in a new proxy that holds the live unpickler, not a
                // snapshot, so calling clear() on any proxy empties this unpickler's memo.
                return factory.trace(new PUnpicklerMemoProxy(PythonBuiltinClassType.UnpicklerMemoProxy, factory.getShape(PythonBuiltinClassType.UnpicklerMemoProxy), self));
            }
            if (value == DescriptorDeleteMarker.INSTANCE) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATRIBUTE_DELETION_NOT_SUPPORTED);
            }
            // Assigning a proxy copies the other unpickler's memo array. Later changes to either
            // memo do not show in the other, but the stored objects themselves are shared.
            if (value instanceof PUnpicklerMemoProxy) {
                Object[] other = ((PUnpicklerMemoProxy) value).getUnpickler().getMemoArray();
                self.setMemo(Arrays.copyOf(other, other.length));
            } else if (value instanceof PDict) {
                // memoFromDict builds the whole array before setMemo runs, so a bad key raises and
                // leaves the current memo untouched.
                self.setMemo(memoFromDict(inliningTarget, (PDict) value));
            } else {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATTR_MUST_BE_A_OR_B_NOT_C, "memo", "UnpicklerMemoProxy", "dict", value);
            }
            return PNone.NONE;
        }

        /** A memo from a dict {index: object}. */
        @TruffleBoundary
        private static Object[] memoFromDict(Node node, PDict dict) {
            // The array starts empty and grows to fit each index. It takes the larger of idx + 1
            // and double the current length, and slots with no key stay null. Example with keys
            // 0..4 in order: lengths go 1, 2, 4, 4, 8. With keys 3 then 0: the length becomes 4
            // and index 0 already fits.
            Object[] memo = new Object[0];
            HashingStorage storage = dict.getDictStorage();
            HashingStorageIterator it = HashingStorageGetIterator.executeUncached(storage);
            while (HashingStorageIteratorNext.executeUncached(storage, it)) {
                Object key = HashingStorageIteratorKey.executeUncached(storage, it);
                // Only Python ints are accepted as keys; the first key of another type aborts with
                // TypeError.
                if (!PyLongCheckNode.executeUncached(key)) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.TypeError, MEMO_KEY_MUST_BE_INT);
                }
                int idx = PyNumberAsSizeNode.executeExactUncached(key);
                if (idx < 0) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.ValueError, MEMO_KEY_MUST_BE_POS_INT);
                }
                if (idx >= memo.length) {
                    memo = Arrays.copyOf(memo, Math.max(idx + 1, memo.length * 2));
                }
                // Dict keys are distinct, so each slot is written at most once.
                memo[idx] = HashingStorageIteratorValue.executeUncached(storage, it);
            }
            return memo;
        }
    }

    @Builtin(name = "persistent_load", minNumOfPositionalArgs = 1, maxNumOfPositionalArgs = 2, isGetter = true, isSetter = true, allowsDelete = true)
    @GenerateNodeFactory
    public abstract static class UnpicklerPersistentLoadNode extends PythonBinaryBuiltinNode {
        @Specialization
        static Object persistentLoad(PUnpickler self, Object value,
                        @Bind("this") Node inliningTarget,
                        @Cached PyCallableCheckNode callableCheck,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // null means no persistent_load was found at __init__ and none has been assigned
            // since; this is reported as AttributeError.
            if (value == PNone.NO_VALUE) {
                if (self.getPersFunc() == null) {
                    throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.AttributeError, T_PERSISTENT_LOAD);
                }
                return self.getPersFunc();
            }
            // Deletion is refused, so once a callable is set it can only be replaced by another
            // callable, never removed.
            if (value == DescriptorDeleteMarker.INSTANCE) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATRIBUTE_DELETION_NOT_SUPPORTED);
            }
            // Only callability is checked here; the number of parameters the callable takes is
            // not.
            if (!callableCheck.execute(inliningTarget, value)) {
                throw raiseNode.get(inliningTarget).raise(PythonBuiltinClassType.TypeError, ATTR_MUST_BE_A_CALLABLE, "persistent_load", "one argument");
            }
            self.setPersFunc(value);
            return PNone.NONE;
        }
    }
}
