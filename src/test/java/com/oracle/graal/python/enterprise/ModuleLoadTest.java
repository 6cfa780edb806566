/*
 * Checks that the Python context loads the enterprise module and that every builtins class it adds
 * is wired into the struct and _pickle modules. The setup confirms that the public struct and
 * pickle names are the same objects as the accelerated ones.
 */
package com.oracle.graal.python.enterprise;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModuleLoadTest extends PythonContextTest {
    @BeforeAll
    static void setUp() {
        // The identity checks fail if pickle or struct fell back to their pure-Python definitions.
        open("import io, struct, pickle, _struct, _pickle, __graalpython_enterprise__", "assert struct.pack is _struct.pack and pickle.Pickler is _pickle.Pickler");
    }

    @Test
    void hostLoadsEveryBuiltinsClass() {
        // Each pair is a type and an attribute that only its builtins class provides. iter_unpack
        // over empty bytes yields the iterator type without consuming anything, and the memo types
        // are reached through fresh Pickler and Unpickler instances.
        check("""
                        types = [(_struct.Struct, 'unpack'), (type(_struct.iter_unpack('b', b'')), '__length_hint__'),
                                 (_pickle.Pickler, 'dump'), (type(_pickle.Pickler(io.BytesIO()).memo), 'copy'), (_pickle.Unpickler, 'load'),
                                 (type(_pickle.Unpickler(io.BytesIO()).memo), 'copy'), (_pickle.PickleBuffer, 'raw')]
                        assert all(hasattr(t, name) for t, name in types) and _struct.error is _struct.StructError
                        assert pickle.Unpickler is _pickle.Unpickler and pickle.PickleBuffer is _pickle.PickleBuffer
                        assert pickle.dumps is _pickle.dumps and pickle.PicklingError is _pickle.PicklingError
                        """);
    }
}
