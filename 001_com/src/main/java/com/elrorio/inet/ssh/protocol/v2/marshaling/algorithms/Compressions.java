/*
 * Provides predefined compression entries and helpers that register them into a
 * ComponentCompressionFactory. ZLIB builds a new compressor or decompressor on every call and
 * chooses it by mode alone, so both directions behave alike. Registration order sets the order of
 * compressions(): on an empty factory, initAll and initAllClient both give none, then zlib.
 */
package com.elrorio.inet.ssh.protocol.v2.marshaling.algorithms;

public class Compressions {

    public static final ComponentCompressionFactory.Entry NONE =
        ComponentCompressionFactory.Entry.NONE;

    public static final ComponentCompressionFactory.Entry ZLIB = new ComponentCompressionFactory.Entry("zlib") {
        @Override
        public Compression clientToServerCompressionFor(CompressionFactory.Mode mode) {
            return mode == CompressionFactory.Mode.COMPRESSION ? new ZlibCompressor() : new ZlibDecompressor();
        }

        @Override
        public Compression serverToClientCompressionFor(CompressionFactory.Mode mode) {
            return mode == CompressionFactory.Mode.COMPRESSION ? new ZlibCompressor() : new ZlibDecompressor();
        }
    };

    /**
     * Lists the entries in the order none, zlib.
     */
    public static final ComponentCompressionFactory.Entry[] ALL = {
        NONE,
        ZLIB};

    /**
     * Registers only none; initOptional adds zlib.
     */
    public static ComponentCompressionFactory initRequired(ComponentCompressionFactory factory) {
        factory.set(NONE);

        return factory;
    }

    public static ComponentCompressionFactory initOptional(ComponentCompressionFactory factory) {
        factory.set(ZLIB);

        return factory;
    }

    public static ComponentCompressionFactory initAll(ComponentCompressionFactory factory) {
        return initOptional(initRequired(factory));
    }

    /**
     * On an empty factory this has the same effect as initAll, done in a single set call.
     */
    public static ComponentCompressionFactory initAllClient(ComponentCompressionFactory factory) {
        return factory.set(NONE, ZLIB);
    }

    private Compressions() {
    }

}
