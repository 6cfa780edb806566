/*
 * Tests whether a TruffleString holds only ASCII characters, using its cached code range.
 */
package com.oracle.graal.python.enterprise.builtins.util;

import static com.oracle.graal.python.util.PythonUtils.TS_ENCODING;

import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.api.strings.TruffleString.CodeRange;
import com.oracle.truffle.api.strings.TruffleString.GetCodeRangeNode;

/**
 * Helpers for strings that must consist of ASCII characters only.
 */
public final class ASCIIUtils {

    /**
     * The class only holds static helpers, so it cannot be instantiated.
     */
    private ASCIIUtils() {
    }

    /**
     * Whether every code point of {@code str} is below 128.
     */
    public static boolean isAscii(TruffleString str, GetCodeRangeNode getCodeRangeNode) {
        // Only an exact CodeRange.ASCII counts, so any wider range such as LATIN_1 gives false.
        return getCodeRangeNode.execute(str, TS_ENCODING) == CodeRange.ASCII;
    }
}
