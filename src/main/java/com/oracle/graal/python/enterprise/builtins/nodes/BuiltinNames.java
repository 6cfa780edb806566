/*
 * Defines one Java String constant, "__graalpython_enterprise__", as a builtin name.
 */
package com.oracle.graal.python.enterprise.builtins.nodes;

public abstract class BuiltinNames {
    public static final String J___GRAALPYTHON_ENTERPRISE__ = "__graalpython_enterprise__";
}
