/*
 * Gives the memo proxy its Python methods. clear empties the owning unpickler's memo in place,
 * while copy and __reduce__ build a new dict from it. memoToDict is the shared step that turns the
 * index-addressed memo array into a dict of {index: object}. The dict never aliases the array, so
 * changing the dict has no effect on the unpickler.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.nodes.SpecialMethodNames.J___REDUCE__;

import java.util.List;

import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.common.EconomicMapStorage;
import com.oracle.graal.python.builtins.objects.common.HashingStorage;
import com.oracle.graal.python.builtins.objects.common.HashingStorageNodes.HashingStorageSetItem;
import com.oracle.graal.python.builtins.objects.dict.PDict;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.Node;

@CoreFunctions(extendClasses = PythonBuiltinClassType.UnpicklerMemoProxy)
public final class UnpicklerMemoProxyBuiltins extends PythonBuiltins {
    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return UnpicklerMemoProxyBuiltinsFactory.getFactories();
    }

    /** The memo as a dict {index: object}. */
    static PDict memoToDict(PUnpickler unpickler, Node inliningTarget, HashingStorageSetItem setItem, PythonObjectFactory factory) {
        // null slots are holes and are skipped. For example, the memo [a, null, c] becomes {0: a,
        // 2: c}. The storage is created with getMemoLen() as its starting size.
        Object[] memo = unpickler.getMemoArray();
        HashingStorage storage = EconomicMapStorage.create(unpickler.getMemoLen());
        for (int i = 0; i < memo.length; i++) {
            if (memo[i] != null) {
                // setItem may return a different storage object, so the result is reassigned on
                // every step. The frame is null because this helper has none to pass.
                storage = setItem.execute(null, inliningTarget, storage, i, memo[i]);
            }
        }
        return factory.createDict(storage);
    }

    @Builtin(name = "clear", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class UnpicklerMemoProxyClearNode extends PythonUnaryBuiltinNode {
        @Specialization
        Object clear(PUnpicklerMemoProxy self) {
            // This acts on the wrapped unpickler, so the emptied memo shows through every proxy of
            // it and in later loads.
            self.getUnpickler().memoClear();
            return PNone.NONE;
        }
    }

    @Builtin(name = "copy", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class UnpicklerMemoProxyCopyNode extends PythonUnaryBuiltinNode {
        @Specialization
        Object copy(PUnpicklerMemoProxy self,
                        @Bind("this") Node inliningTarget,
                        @Cached HashingStorageSetItem setItem,
                        @Cached PythonObjectFactory factory) {
            return memoToDict(self.getUnpickler(), inliningTarget, setItem, factory);
        }
    }

    /** {@code (dict, (copy,))}: a memo proxy pickles as a copy of the memo. */
    @Builtin(name = J___REDUCE__, minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class UnpicklerMemoProxyReduceNode extends PythonUnaryBuiltinNode {
        @Specialization
        Object reduce(PUnpicklerMemoProxy self,
                        @Bind("this") Node inliningTarget,
                        @Cached HashingStorageSetItem setItem,
                        @Cached PythonObjectFactory factory) {
            // The copy is taken now, so unpickling the result gives a plain dict holding the memo
            // as it was at reduce time, not a proxy.
            PDict copy = memoToDict(self.getUnpickler(), inliningTarget, setItem, factory);
            return factory.createTuple(new Object[]{PythonBuiltinClassType.PDict, factory.createTuple(new Object[]{copy})});
        }
    }
}
