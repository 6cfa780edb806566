/*
 * Implements the _pickle module in two groups. One group is the class constructors for Pickler,
 * Unpickler, their memo proxies and PickleBuffer. The other is the one-shot dump, dumps, load and
 * loads functions, each of which builds a fresh PPickler or PUnpickler, configures it through its
 * setters and then hands it to the shared DumpNode or LoadNode. The ArgumentClinic annotations
 * convert the arguments and fill in defaults, so the specializations receive ready int, boolean
 * and TruffleString values.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import java.util.List;

import com.oracle.graal.python.annotations.ArgumentClinic;
import com.oracle.graal.python.annotations.ArgumentClinic.ClinicConversion;
import com.oracle.graal.python.builtins.Builtin;
import com.oracle.graal.python.builtins.CoreFunctions;
import com.oracle.graal.python.builtins.PythonBuiltinClassType;
import com.oracle.graal.python.builtins.PythonBuiltins;
import com.oracle.graal.python.builtins.objects.PNone;
import com.oracle.graal.python.builtins.objects.buffer.BufferFlags;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAccessLibrary;
import com.oracle.graal.python.builtins.objects.buffer.PythonBufferAcquireLibrary;
import com.oracle.graal.python.builtins.objects.function.PKeyword;
import com.oracle.graal.python.builtins.objects.module.PythonModule;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickleBuffer;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPickler;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PPicklerMemoProxy;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpickler;
import com.oracle.graal.python.enterprise.builtins.objects.pickle.PUnpicklerMemoProxy;
import com.oracle.graal.python.lib.PyObjectGetIter;
import com.oracle.graal.python.lib.PyObjectLookupAttr;
import com.oracle.graal.python.nodes.PRaiseNode;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.PythonBinaryBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonClinicBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.PythonVarargsBuiltinNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentClinicProvider;
import com.oracle.graal.python.runtime.IndirectCallData;
import com.oracle.graal.python.runtime.object.PythonObjectFactory;
import com.oracle.truffle.api.dsl.Bind;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.strings.TruffleString;

@CoreFunctions(defineModule = "_pickle")
public final class PickleModuleBuiltins extends PythonBuiltins {
    @Override
    protected List<? extends NodeFactory<? extends PythonBuiltinBaseNode>> getNodeFactories() {
        // Supplies the node factories for the @Builtin classes nested below; this is how the
        // module's names get bound.
        return PickleModuleBuiltinsFactory.getFactories();
    }

    /**
     * Always builds an instance of the builtin Pickler type itself, never a subclass; the one-shot
     * functions use this, while ConstructPicklerNode takes the class from the caller.
     */
    static PPickler createPickler(PythonObjectFactory factory) {
        return factory.trace(new PPickler(PythonBuiltinClassType.Pickler, factory.getShape(PythonBuiltinClassType.Pickler)));
    }

    /**
     * Unpickler counterpart of createPickler, used only by load and loads, so they never see a
     * user subclass.
     */
    static PUnpickler createUnpickler(PythonObjectFactory factory) {
        return factory.trace(new PUnpickler(PythonBuiltinClassType.Unpickler, factory.getShape(PythonBuiltinClassType.Unpickler)));
    }

    @Builtin(name = "PickleBuffer", minNumOfPositionalArgs = 2, parameterNames = {"$cls", "obj"}, constructsClass = PythonBuiltinClassType.PickleBuffer)
    @GenerateNodeFactory
    public abstract static class ConstructPickleBufferNode extends PythonBinaryBuiltinNode {
        // Caches a buffer-acquire library for up to three different receiver kinds at this call
        // site.
        @Specialization(limit = "3")
        static PPickleBuffer construct(VirtualFrame frame, Object cls, Object object,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @CachedLibrary("object") PythonBufferAcquireLibrary acquireLib,
                        @Cached PythonObjectFactory factory) {
            // The full read-only view is acquired before the PickleBuffer is created, so a failure
            // here leaves no half-built object, and the PickleBuffer holds the view rather than
            // the original object.
            Object view = acquireLib.acquire(object, BufferFlags.PyBUF_FULL_RO, frame, indirectCallData);
            return factory.trace(new PPickleBuffer(cls, factory.getShape(cls), view));
        }
    }

    /** Pickler.__new__; the arguments are taken by Pickler.__init__. */
    @Builtin(name = "Pickler", minNumOfPositionalArgs = 1, takesVarArgs = true, takesVarKeywordArgs = true, constructsClass = PythonBuiltinClassType.Pickler)
    @GenerateNodeFactory
    public abstract static class ConstructPicklerNode extends PythonVarargsBuiltinNode {
        /**
         * The new pickler holds only its class and shape; protocol, output stream and buffer
         * callback stay unset until the initializer runs.
         */
        @Specialization
        PPickler construct(Object cls, @SuppressWarnings("unused") Object[] arguments, @SuppressWarnings("unused") PKeyword[] keywords,
                        @Cached PythonObjectFactory factory) {
            return factory.trace(new PPickler(cls, factory.getShape(cls)));
        }
    }

    @Builtin(name = "PicklerMemoProxy", minNumOfPositionalArgs = 2, parameterNames = {"$cls", "pickler"}, constructsClass = PythonBuiltinClassType.PicklerMemoProxy)
    @GenerateNodeFactory
    public abstract static class ConstructPicklerMemoProxyNode extends PythonBinaryBuiltinNode {
        // Only a PPickler argument matches this specialization, and the proxy is built around that
        // pickler object itself.
        @Specialization
        PPicklerMemoProxy construct(Object cls, PPickler pickler,
                        @Cached PythonObjectFactory factory) {
            return factory.trace(new PPicklerMemoProxy(cls, factory.getShape(cls), pickler));
        }
    }

    @Builtin(name = "UnpicklerMemoProxy", minNumOfPositionalArgs = 2, parameterNames = {"$cls", "unpickler"}, constructsClass = PythonBuiltinClassType.UnpicklerMemoProxy)
    @GenerateNodeFactory
    public abstract static class ConstructUnpicklerMemoProxyNode extends PythonBinaryBuiltinNode {
        // Only a PUnpickler argument matches; the proxy wraps that unpickler object itself.
        @Specialization
        PUnpicklerMemoProxy construct(Object cls, PUnpickler unpickler,
                        @Cached PythonObjectFactory factory) {
            return factory.trace(new PUnpicklerMemoProxy(cls, factory.getShape(cls), unpickler));
        }
    }

    /** Unpickler.__new__; the arguments are taken by Unpickler.__init__. */
    @Builtin(name = "Unpickler", minNumOfPositionalArgs = 1, takesVarArgs = true, takesVarKeywordArgs = true, constructsClass = PythonBuiltinClassType.Unpickler)
    @GenerateNodeFactory
    public abstract static class ConstructUnpicklerNode extends PythonVarargsBuiltinNode {
        @Specialization
        PUnpickler construct(Object cls, @SuppressWarnings("unused") Object[] arguments, @SuppressWarnings("unused") PKeyword[] keywords,
                        @Cached PythonObjectFactory factory) {
            return factory.trace(new PUnpickler(cls, factory.getShape(cls)));
        }
    }

    /**
     * protocol is converted to int, and both an omitted argument and None give 4; fix_imports
     * defaults to true; buffer_callback has no conversion and arrives as given.
     */
    @Builtin(name = "dump", minNumOfPositionalArgs = 3, parameterNames = {"$mod", "obj", "file", "protocol"}, keywordOnlyNames = {"fix_imports", "buffer_callback"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "protocol", conversion = ClinicConversion.Int, defaultValue = "4", useDefaultForNone = true)
    @ArgumentClinic(name = "fix_imports", conversion = ClinicConversion.Boolean, defaultValue = "true")
    @GenerateNodeFactory
    public abstract static class PickleDumpNode extends PythonClinicBuiltinNode {
        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return PickleModuleBuiltinsClinicProviders.PickleDumpNodeClinicProviderGen.INSTANCE;
        }

        @Specialization
        static Object dump(VirtualFrame frame, @SuppressWarnings("unused") PythonModule self, Object obj, Object file, int protocol, boolean fixImports, Object bufferCallback,
                        @Bind("this") Node inliningTarget,
                        @Cached PPickler.DumpNode dumpNode,
                        @Cached PPickler.FlushToFileNode flushToFileNode,
                        @Cached PyObjectLookupAttr lookup,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // A fresh pickler per call, so nothing it keeps carries over from one dump call to the
            // next.
            PPickler pickler = createPickler(factory);
            // Every setter gets the raise node, and all of them run before dumpNode. A bad
            // protocol, file or callback therefore raises before any object is pickled.
            pickler.setProtocol(inliningTarget, raiseNode, protocol, fixImports);
            pickler.setOutputStream(frame, inliningTarget, raiseNode, lookup, file);
            pickler.setBufferCallback(inliningTarget, raiseNode, bufferCallback);
            dumpNode.execute(frame, pickler, obj);
            // Runs only after dumpNode has finished, once the pickler holds the complete output
            // for obj, and pushes that output to the file.
            flushToFileNode.execute(frame, pickler);
            // dump returns None; its result reaches the caller only through the file.
            return PNone.NONE;
        }
    }

    /**
     * Same conversions and defaults as dump, but there is no file parameter, so protocol is the
     * second positional parameter.
     */
    @Builtin(name = "dumps", minNumOfPositionalArgs = 2, parameterNames = {"$mod", "obj", "protocol"}, keywordOnlyNames = {"fix_imports", "buffer_callback"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "protocol", conversion = ClinicConversion.Int, defaultValue = "4", useDefaultForNone = true)
    @ArgumentClinic(name = "fix_imports", conversion = ClinicConversion.Boolean, defaultValue = "true")
    @GenerateNodeFactory
    public abstract static class PickleDumpsNode extends PythonClinicBuiltinNode {
        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return PickleModuleBuiltinsClinicProviders.PickleDumpsNodeClinicProviderGen.INSTANCE;
        }

        @Specialization
        static Object dump(VirtualFrame frame, @SuppressWarnings("unused") PythonModule self, Object obj, int protocol, boolean fixImports, Object bufferCallback,
                        @Bind("this") Node inliningTarget,
                        @Cached PPickler.DumpNode dumpNode,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            // No output stream is ever set on this pickler. The pickled data stays in the
            // pickler's own buffer, and after dumping it is returned as a new object built by
            // factory.
            PPickler pickler = createPickler(factory);
            pickler.setProtocol(inliningTarget, raiseNode, protocol, fixImports);
            pickler.setBufferCallback(inliningTarget, raiseNode, bufferCallback);
            dumpNode.execute(frame, pickler, obj);
            return pickler.getOutputBuffer(factory);
        }
    }

    /**
     * encoding and errors are converted to TruffleString with the defaults T_ASCII_UPPERCASE and
     * T_STRICT; buffers is not converted and is only handed to setBuffers.
     */
    @Builtin(name = "load", minNumOfPositionalArgs = 2, parameterNames = {"$mod", "file"}, keywordOnlyNames = {"fix_imports", "encoding", "errors", "buffers"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "fix_imports", conversion = ClinicConversion.Boolean, defaultValue = "true")
    @ArgumentClinic(name = "encoding", conversion = ClinicConversion.TString, defaultValue = "T_ASCII_UPPERCASE")
    @ArgumentClinic(name = "errors", conversion = ClinicConversion.TString, defaultValue = "T_STRICT")
    @GenerateNodeFactory
    public abstract static class PickleLoadNode extends PythonClinicBuiltinNode {
        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return PickleModuleBuiltinsClinicProviders.PickleLoadNodeClinicProviderGen.INSTANCE;
        }

        @Specialization
        static Object load(VirtualFrame frame, @SuppressWarnings("unused") PythonModule self, Object file, boolean fixImports, TruffleString encoding, TruffleString errors, Object buffers,
                        @Bind("this") Node inliningTarget,
                        @Cached PUnpickler.LoadNode loadNode,
                        @Cached PyObjectLookupAttr lookup,
                        @Cached PyObjectGetIter getIter,
                        @Cached PythonObjectFactory factory,
                        @Cached PRaiseNode.Lazy raiseNode) {
            PUnpickler unpickler = createUnpickler(factory);
            // Input, text decoding, out-of-band buffers and fix_imports are all set before
            // loadNode reads anything; the file is passed together with the attribute lookup node.
            unpickler.setInputStream(frame, inliningTarget, raiseNode, lookup, file);
            unpickler.setInputEncoding(encoding, errors);
            // buffers is turned into an iterator through getIter, and the frame is passed along
            // because that step can run Python code.
            unpickler.setBuffers(frame, inliningTarget, getIter, buffers);
            unpickler.setFixImports(fixImports);
            return loadNode.execute(frame, unpickler);
        }
    }

    /**
     * data is positional-only and is converted by the clinic into a readable buffer, which this
     * node must release; the keyword-only options and their defaults match load.
     */
    @Builtin(name = "loads", minNumOfPositionalArgs = 2, numOfPositionalOnlyArgs = 2, parameterNames = {"$mod", "data"}, keywordOnlyNames = {"fix_imports", "encoding", "errors",
                    "buffers"}, declaresExplicitSelf = true)
    @ArgumentClinic(name = "data", conversion = ClinicConversion.ReadableBuffer)
    @ArgumentClinic(name = "fix_imports", conversion = ClinicConversion.Boolean, defaultValue = "true")
    @ArgumentClinic(name = "encoding", conversion = ClinicConversion.TString, defaultValue = "T_ASCII_UPPERCASE")
    @ArgumentClinic(name = "errors", conversion = ClinicConversion.TString, defaultValue = "T_STRICT")
    @GenerateNodeFactory
    public abstract static class PickleLoadsNode extends PythonClinicBuiltinNode {
        @Override
        protected ArgumentClinicProvider getArgumentClinic() {
            return PickleModuleBuiltinsClinicProviders.PickleLoadsNodeClinicProviderGen.INSTANCE;
        }

        // Caches a buffer access library for up to three kinds of data object at this call site.
        @Specialization(limit = "3")
        static Object loads(VirtualFrame frame, @SuppressWarnings("unused") PythonModule self, Object data, boolean fixImports, TruffleString encoding, TruffleString errors, Object buffers,
                        @CachedLibrary("data") PythonBufferAccessLibrary bufferLib,
                        @Bind("this") Node inliningTarget,
                        @Cached("createFor(this)") IndirectCallData indirectCallData,
                        @Cached PUnpickler.LoadNode loadNode,
                        @Cached PyObjectGetIter getIter,
                        @Cached PythonObjectFactory factory) {
            // The try covers every step after the clinic acquired the buffer, so the finally
            // releases it whether loading returns or raises.
            try {
                PUnpickler unpickler = createUnpickler(factory);
                // The length is passed separately because getInternalOrCopiedByteArray may hand
                // back the buffer's internal array, whose size need not match the data; the
                // unpickler is told to read getBufferLength bytes.
                unpickler.setInput(bufferLib.getInternalOrCopiedByteArray(data), bufferLib.getBufferLength(data));
                unpickler.setInputEncoding(encoding, errors);
                unpickler.setBuffers(frame, inliningTarget, getIter, buffers);
                unpickler.setFixImports(fixImports);
                return loadNode.execute(frame, unpickler);
            } finally {
                // Runs on every path, so neither a bad option nor a failing load keeps the buffer
                // acquired.
                bufferLib.release(data, frame, indirectCallData);
            }
        }
    }
}
