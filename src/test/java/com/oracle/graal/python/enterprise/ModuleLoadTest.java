package com.oracle.graal.python.enterprise;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.polyglot.Context;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModuleLoadTest {
    private static Context context;

    @BeforeAll
    static void open() {
        context = Context.newBuilder("python").allowAllAccess(true).option("engine.WarnInterpreterOnly", "false").build();
    }

    @AfterAll
    static void close() {
        context.close();
    }

    @Test
    void hostLoadsEveryBuiltinsClass() {
        assertTrue(context.eval("python", String.join("\n",
                        "import io, struct, pickle, _struct, _pickle, __graalpython_enterprise__",
                        "types = [(_struct.Struct, 'unpack'), (type(_struct.iter_unpack('b', b'')), '__length_hint__'),",
                        "         (_pickle.Pickler, 'dump'), (type(_pickle.Pickler(io.BytesIO()).memo), 'copy'), (_pickle.Unpickler, 'load'),",
                        "         (type(_pickle.Unpickler(io.BytesIO()).memo), 'copy'), (_pickle.PickleBuffer, 'raw')]",
                        "(all(hasattr(t, name) for t, name in types)",
                        " and struct.pack is _struct.pack and _struct.error is _struct.StructError",
                        " and pickle.Pickler is _pickle.Pickler and pickle.Unpickler is _pickle.Unpickler",
                        " and pickle.PickleBuffer is _pickle.PickleBuffer and pickle.dumps is _pickle.dumps",
                        " and pickle.PicklingError is _pickle.PicklingError)")).asBoolean());
    }
}
