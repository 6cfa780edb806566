/*
 * Gives the Pickler's memo proxy its clear, copy and __reduce__ methods. All three act on the memo
 * of the wrapped pickler, not on any state of the proxy's own. memoToDict turns that memo's
 * entries into a new dict mapping id(obj) to (index, obj), the layout the Pickler memo setter
 * reads back. This lets copy() output be assigned to another pickler's memo. clear goes straight
 * to the shared table, so it empties the pickler's memo itself.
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
import com.oracle.graal.python.builtins.objects.object.ObjectNodes.GetIdNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.PythonUnaryBuiltinNode;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;

@CoreFunctions(extendClasses = PythonBuiltinClassType.PicklerMemoProxy)
public final class PicklerMemoProxyBuiltins extends PythonBuiltins {
    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        return PicklerMemoProxyBuiltinsFactory.getFactories();
    }

    /** The memo as a dict {id(obj): (index, obj)}. */
    static PDict memoToDict(VirtualFrame frame, PPickler pickler, Node inliningTarget, GetIdNode getIdNode, HashingStorageSetItem setItem, PythonObjectFactory factory) {
        // Each entry is read as [object, index]. For example, an entry [x, 3] becomes the dict
        // item id(x): (3, x).
        Object[][] entries = pickler.getMemo().entries();
        // The storage is presized to the entry count, and an empty memo yields an empty dict.
        HashingStorage storage = EconomicMapStorage.create(entries.length);
        for (Object[] entry : entries) {
            Object value = factory.createTuple(new Object[]{entry[1], entry[0]});
            // setItem may return a different storage object, so the result is reassigned each time
            // and the final storage is wrapped.
            storage = setItem.execute(frame, inliningTarget, storage, getIdNode.execute(entry[0]), value);
        }
        return factory.createDict(storage);
    }

    @Builtin(name = "clear", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PicklerMemoProxyClearNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object clear(PPicklerMemoProxy self) {
            self.getPickler().getMemo().clear();
            return PNone.NONE;
        }
    }

    /**
     * copy() returns a snapshot dict built at call time, so entries memoized later do not appear
     * in it.
     */
    @Builtin(name = "copy", minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PicklerMemoProxyCopyNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object copy(VirtualFrame frame, PPicklerMemoProxy self,
                        @Bind("this") Node inliningTarget,
                        @Cached GetIdNode getIdNode,
                        @Cached HashingStorageSetItem setItem,
                        @Cached PythonObjectFactory factory) {
            return memoToDict(frame, self.getPickler(), inliningTarget, getIdNode, setItem, factory);
        }
    }

    /** {@code (dict, (copy,))}: a memo proxy pickles as a copy of the memo. */
    @Builtin(name = J___REDUCE__, minNumOfPositionalArgs = 1)
    @GenerateNodeFactory
    public abstract static class PicklerMemoProxyReduceNode extends PythonUnaryBuiltinNode {
        @Specialization
        static Object reduce(VirtualFrame frame, PPicklerMemoProxy self,
                        @Bind("this") Node inliningTarget,
                        @Cached GetIdNode getIdNode,
                        @Cached HashingStorageSetItem setItem,
                        @Cached PythonObjectFactory factory) {
            PDict copy = memoToDict(frame, self.getPickler(), inliningTarget, getIdNode, setItem, factory);
            // Unpickling a proxy calls dict(snapshot) and yields a plain dict, not a proxy tied to
            // any pickler.
            return factory.createTuple(new Object[]{PythonBuiltinClassType.PDict, factory.createTuple(new Object[]{copy})});
        }
    }
}
