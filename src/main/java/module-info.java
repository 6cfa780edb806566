/**
 * Declares the enterprise GraalPy module. It reads the core Python module, Truffle, polyglot and
 * several shadowed libraries. It also registers its pickle, struct and enterprise-module builtins
 * as PythonBuiltins service providers for ServiceLoader to find.
 */
module org.graalvm.py.enterprise {
    // A transitive requires also makes the dependency readable to every module that requires this
    // one.
    requires transitive com.oracle.truffle.regex;
    requires transitive com.oracle.truffle.tools.profiler;
    requires transitive com.oracle.truffle.truffle_nfi;
    requires transitive com.oracle.truffle.truffle_nfi_libffi;
    // jdk.unsupported and the three Bouncy Castle modules below are required without transitive,
    // so modules that read this one do not read them through it.
    requires jdk.unsupported;
    requires org.bouncycastle.pkix;
    requires org.bouncycastle.provider;
    requires org.bouncycastle.util;
    requires transitive org.graalvm.collections;
    requires transitive org.graalvm.llvm.api;
    requires transitive org.graalvm.nativeimage;
    requires transitive org.graalvm.polyglot;
    requires transitive org.graalvm.py;
    requires transitive org.graalvm.shadowed.icu4j;
    requires transitive org.graalvm.shadowed.org.json;
    requires transitive org.graalvm.shadowed.xz;
    requires transitive org.graalvm.truffle;
    requires transitive org.graalvm.word;

    // javac rejects the declaration unless each listed class is public with a public no-argument
    // constructor or a public static provider method. No package is exported, so other modules
    // reach these classes only through ServiceLoader.
    provides com.oracle.graal.python.builtins.PythonBuiltins with
                    com.oracle.graal.python.enterprise.builtins.objects.pickle.UnpicklerBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.pickle.PickleBufferBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.struct.StructBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.pickle.PicklerMemoProxyBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.struct.StructUnpackIteratorBuiltins,
                    com.oracle.graal.python.enterprise.builtins.modules.PickleModuleBuiltins,
                    com.oracle.graal.python.enterprise.builtins.modules.GraalPythonEnterpriseModuleBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.pickle.UnpicklerMemoProxyBuiltins,
                    com.oracle.graal.python.enterprise.builtins.objects.pickle.PicklerBuiltins,
                    com.oracle.graal.python.enterprise.builtins.modules.StructModuleBuiltins;
}
