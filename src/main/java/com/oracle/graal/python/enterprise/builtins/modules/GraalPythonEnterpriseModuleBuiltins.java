/*
 * Defines a builtin module through the @CoreFunctions annotation that binds no functions of its
 * own.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import java.util.Collections;
import java.util.List;

import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.enterprise.builtins.nodes.BuiltinNames;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.truffle.api.dsl.NodeFactory;

/**
 * The marker module {@code __graalpython_enterprise__}: its presence tells that this module's
 * builtins are loaded. It defines no functions.
 */
@CoreFunctions(defineModule = BuiltinNames.J___GRAALPYTHON_ENTERPRISE__)
public final class GraalPythonEnterpriseModuleBuiltins extends PythonBuiltins {
    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        // The empty list keeps the module free of functions; any factory returned here would
        // become a callable in the module.
        return Collections.emptyList();
    }
}
