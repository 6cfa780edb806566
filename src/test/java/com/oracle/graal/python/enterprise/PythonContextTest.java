/*
 * Gives each test class one shared Python Context. A subclass's setup calls open, which builds the
 * Context, defines err and runs the prelude. check then runs each snippet with the guard line in
 * front, and close disposes of the Context after all tests. Calling check before open finds no
 * Context.
 */
package com.oracle.graal.python.enterprise;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.AfterAll;

/**
 * One polyglot Context for "python" per test class, as the host itself loads this module. A check
 * is Python code that asserts; its first line makes sure the Java module, not a fallback, is used.
 */
abstract class PythonContextTest {
    private static Context context;
    private static String guard;

    /**
     * Opens the Context with {@code err(f, exc, msg)}, which expects {@code f()} to raise
     * {@code exc} with the message {@code msg}, and then runs the class's prelude.
     */
    static void open(String prelude, String guardLine) {
        context = Context.newBuilder("python").allowAllAccess(true).option("engine.WarnInterpreterOnly", "false").build();
        // The newline keeps the guard a statement of its own ahead of the snippet's first line.
        guard = guardLine + "\n";
        context.eval("python", """
                        def err(f, exc, msg):
                            try:
                                f()
                            except exc as e:
                                assert str(e) == msg, str(e)
                                return True
                            raise AssertionError('no ' + exc.__name__ + ': ' + msg)
                        """ + prelude);
    }

    @AfterAll
    static void close() {
        context.close();
    }

    static void check(String snippet) {
        context.eval("python", guard + snippet);
    }
}
