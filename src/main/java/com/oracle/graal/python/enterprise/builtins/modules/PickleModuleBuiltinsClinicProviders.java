/*
 * Supplies the argument-clinic setup for four pickle builtins: dumps, load, dump and loads. Each
 * one is a singleton subclass of ArgumentClinicProvider. Each subclass passes five fixed constants
 * to the base constructor and overrides createCastNode. That method maps a positional argument
 * index to the node that converts the argument before the builtin body runs. Only the listed
 * indices get a Java int, a boolean, a readable buffer or a string with a default; any other index
 * falls through to the base class.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import com.oracle.graal.python.nodes.StringLiterals;
import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentCastNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentClinicProvider;
import com.oracle.graal.python.nodes.function.builtins.clinic.JavaBooleanConverterNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.JavaIntConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ReadableBufferConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.TruffleStringConverterWithDefaultValueNode;

public class PickleModuleBuiltinsClinicProviders {

    public static final class PickleDumpsNodeClinicProviderGen extends ArgumentClinicProvider {
        /**
         * The constructor is private, so this field is the only instance and every caller shares
         * it.
         */
        public static final PickleDumpsNodeClinicProviderGen INSTANCE = new PickleDumpsNodeClinicProviderGen();

        private PickleDumpsNodeClinicProviderGen() {
            // The other three providers pass different sets of five constants, so these cannot be
            // copied between them.
            super(27, 23, 19, 19, 12);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            // For dumps, index 2 becomes a Java int and index 3 a Java boolean. For example,
            // argIndex 5 reaches the default branch and gets whatever the base provider returns.
            switch (argIndex) {
                case 2:
                    return JavaIntConversionNode.create(4, true);
                case 3:
                    return JavaBooleanConverterNode.create(false, true);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }

    public static final class PickleLoadNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final PickleLoadNodeClinicProviderGen INSTANCE = new PickleLoadNodeClinicProviderGen();

        private PickleLoadNodeClinicProviderGen() {
            super(39, 35, 35, 35, 28);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            // load has no int conversion. Index 2 is a boolean, and indices 3 and 4 are strings
            // that fall back to a StringLiterals constant.
            switch (argIndex) {
                case 2:
                    return JavaBooleanConverterNode.create(false, true);
                case 3:
                    // The builtin name "load" is passed along with the default. loads passes
                    // "loads" at the same two indices.
                    return TruffleStringConverterWithDefaultValueNode.create("load", StringLiterals.T_ASCII_UPPERCASE, false);
                case 4:
                    return TruffleStringConverterWithDefaultValueNode.create("load", StringLiterals.T_STRICT, false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }

    public static final class PickleDumpNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final PickleDumpNodeClinicProviderGen INSTANCE = new PickleDumpNodeClinicProviderGen();

        private PickleDumpNodeClinicProviderGen() {
            super(55, 47, 39, 39, 24);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            // dump uses the same int and boolean conversions as dumps, shifted up by one index: 3
            // and 4 instead of 2 and 3.
            switch (argIndex) {
                case 3:
                    return JavaIntConversionNode.create(4, true);
                case 4:
                    return JavaBooleanConverterNode.create(false, true);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }

    public static final class PickleLoadsNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final PickleLoadsNodeClinicProviderGen INSTANCE = new PickleLoadsNodeClinicProviderGen();

        private PickleLoadsNodeClinicProviderGen() {
            super(37, 33, 33, 33, 30);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            switch (argIndex) {
                case 1:
                    // Only loads converts index 1, into a readable buffer; load leaves index 1 to
                    // the base conversion.
                    return ReadableBufferConversionNode.create(false);
                case 2:
                    return JavaBooleanConverterNode.create(false, true);
                case 3:
                    // Indices 2 to 4 match load's mapping except for the "loads" name string.
                    return TruffleStringConverterWithDefaultValueNode.create("loads", StringLiterals.T_ASCII_UPPERCASE, false);
                case 4:
                    return TruffleStringConverterWithDefaultValueNode.create("loads", StringLiterals.T_STRICT, false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }
}
