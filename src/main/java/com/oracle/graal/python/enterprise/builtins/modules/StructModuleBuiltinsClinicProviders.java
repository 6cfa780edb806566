/*
 * Supplies argument-clinic providers for four struct builtins: unpack_from, unpack, iter_unpack
 * and pack_into. Each is a singleton with a private constructor that passes five constants to
 * ArgumentClinicProvider. Its createCastNode returns a buffer or int conversion for one or two
 * argument indices and defers every other index to the base class. Two pairs share their base
 * constants: unpack_from with pack_into, and unpack with iter_unpack.
 */
package com.oracle.graal.python.enterprise.builtins.modules;

import com.oracle.graal.python.nodes.function.PythonBuiltinBaseNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentCastNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ArgumentClinicProvider;
import com.oracle.graal.python.nodes.function.builtins.clinic.JavaIntConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.ReadableBufferConversionNode;
import com.oracle.graal.python.nodes.function.builtins.clinic.WritableBufferConversionNode;

/**
 * Holds no state; the nested providers are reached through their INSTANCE fields.
 */
public class StructModuleBuiltinsClinicProviders {

    /**
     * Index 2 is a readable buffer and index 3 an int. PackIntoNodeClinicProviderGen uses the same
     * indices but a writable buffer and an int conversion without the 0 argument, so the two are
     * not interchangeable.
     */
    public static final class UnpackFromNodeClinicProviderGen extends ArgumentClinicProvider {
        /**
         * The only instance, since the constructor is private.
         */
        public static final UnpackFromNodeClinicProviderGen INSTANCE = new UnpackFromNodeClinicProviderGen();

        private UnpackFromNodeClinicProviderGen() {
            // PackIntoNodeClinicProviderGen passes exactly these five constants too, so only
            // createCastNode tells the two apart.
            super(3, 11, 3, 3, 12);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            switch (argIndex) {
                case 2:
                    return ReadableBufferConversionNode.create(false);
                case 3:
                    // A call with argIndex 3 gets this int conversion; argIndex 0, 1 or 4 goes to
                    // super instead.
                    return JavaIntConversionNode.create(0, false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }

    /**
     * Its constants and cast mapping are the same as IterUnpackNodeClinicProviderGen's. The two
     * are still separate classes, so a change to one does not carry over to the other.
     */
    public static final class UnpackNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final UnpackNodeClinicProviderGen INSTANCE = new UnpackNodeClinicProviderGen();

        private UnpackNodeClinicProviderGen() {
            super(3, 3, 3, 3, 4);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            // Only index 2 is converted, to a readable buffer; every other index, including 3,
            // uses the base provider's cast node.
            return argIndex == 2 ? ReadableBufferConversionNode.create(false) : super.createCastNode(argIndex, builtin);
        }
    }

    public static final class IterUnpackNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final IterUnpackNodeClinicProviderGen INSTANCE = new IterUnpackNodeClinicProviderGen();

        private IterUnpackNodeClinicProviderGen() {
            super(3, 3, 3, 3, 4);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            return argIndex == 2 ? ReadableBufferConversionNode.create(false) : super.createCastNode(argIndex, builtin);
        }
    }

    /**
     * Same indices as UnpackFromNodeClinicProviderGen, but pack_into writes: index 2 is a writable
     * buffer, and the int conversion has no default.
     */
    public static final class PackIntoNodeClinicProviderGen extends ArgumentClinicProvider {
        public static final PackIntoNodeClinicProviderGen INSTANCE = new PackIntoNodeClinicProviderGen();

        private PackIntoNodeClinicProviderGen() {
            super(3, 11, 3, 3, 12);
        }

        @Override
        public ArgumentCastNode createCastNode(int argIndex, PythonBuiltinBaseNode builtin) {
            switch (argIndex) {
                case 2:
                    // This conversion is given the builtin name "pack_into", while the readable
                    // conversions in this file take only a boolean.
                    return WritableBufferConversionNode.create("pack_into");
                case 3:
                    return JavaIntConversionNode.create(false);
                default:
                    return super.createCastNode(argIndex, builtin);
            }
        }
    }
}
