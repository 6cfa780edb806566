/*
 * Provides concrete nodes for two PUnpickler operations, finding a class by module and global name
 * and loading. Neither node holds state: each execute forwards its arguments unchanged to the find
 * or load method, and getCost always reports MONOMORPHIC. Each create() returns a new instance.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpickler.FindClassNode;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpickler.LoadNode;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.strings.TruffleString;

@GeneratedBy(PUnpickler.class)
public final class PUnpicklerFactory {

    @GeneratedBy(FindClassNode.class)
    public static final class FindClassNodeGen extends FindClassNode {

        private FindClassNodeGen() {
        }

        @Override
        public Object execute(VirtualFrame frame, PUnpickler unpickler, TruffleString moduleName, TruffleString globalName) {
            // Both names are passed as TruffleStrings exactly as received, with no caching or
            // conversion at this level.
            return find(frame, unpickler, moduleName, globalName);
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static FindClassNode create() {
            return new FindClassNodeGen();
        }
    }

    @GeneratedBy(LoadNode.class)
    public static final class LoadNodeGen extends LoadNode {

        private LoadNodeGen() {
        }

        @Override
        public Object execute(VirtualFrame frame, PUnpickler unpickler) {
            // Nothing is cached, so every call goes directly to load with the same frame and
            // unpickler.
            return load(frame, unpickler);
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.MONOMORPHIC;
        }

        @NeverDefault
        public static LoadNode create() {
            return new LoadNodeGen();
        }
    }
}
