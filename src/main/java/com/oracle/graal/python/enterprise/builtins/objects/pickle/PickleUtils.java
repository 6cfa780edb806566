/*
 * Provides two helpers for the pickler and unpickler builtins. One turns the attribute-lookup
 * marker for a missing value into Java null, which their optional fields use to mean unset. The
 * other splits a dotted qualified name into TruffleString parts and refuses, with AttributeError,
 * any path that goes through a function's local scope.
 */
package com.oracle.graal.python.enterprise.builtins.objects.pickle;

import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_ATTR_S_OF_P;
import static com.oracle.graal.python.enterprise.builtins.nodes.EnterpriseErrorMessages.CANT_PICKLE_LOCAL_OBJ_S;

import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.util.PythonUtils;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

/** Helpers shared by the pickler and the unpickler. */
public final class PickleUtils {
    private PickleUtils() {
    }

    /**
     * Maps PNone.NO_VALUE, which an attribute lookup yields when the attribute is absent, to null.
     * Any other value, None included, passes through unchanged.
     */
    static Object noValueToNull(Object value) {
        return value == PNone.NO_VALUE ? null : value;
    }

    /**
     * Splits a qualified name at the dots; a {@code <locals>} part cannot be reached, which raises
     * AttributeError ({@code obj} is the object the path starts from, or null when unknown).
     */
    @TruffleBoundary
    public static TruffleString[] getDottedPath(Node node, Object obj, TruffleString name) {
        // The limit -1 keeps empty parts, so "a..b" gives ["a", "", "b"] and "" gives [""]. The
        // array therefore always has at least one element.
        String[] parts = name.toJavaStringUncached().split("\\.", -1);
        TruffleString[] result = new TruffleString[parts.length];
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("<locals>")) {
                // Without a starting object the message names only the local object; with one, it
                // also names that object. For example, "f.<locals>.g" raises at its second part.
                if (obj == null) {
                    throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.AttributeError, CANT_PICKLE_LOCAL_OBJ_S, name);
                }
                throw PRaiseNode.raiseUncached(node, PythonBuiltinClassType.AttributeError, CANT_PICKLE_ATTR_S_OF_P, name, obj);
            }
            result[i] = PythonUtils.toTruffleStringUncached(parts[i]);
        }
        return result;
    }
}
