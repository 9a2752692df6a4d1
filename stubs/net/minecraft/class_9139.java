// Remplacant de Minecraft : PacketCodec, un encodeur et un decodeur sur un tampon.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Minecraft's PacketCodec has no toBytes or fromBytes; these byte-array helpers belong to this
 * stub only.
 */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    static <B, V> class_9139<B, V> method_56437(Encoder<B, V> encoder, Decoder<B, V> decoder) {
        return new class_9139<>() {
            @Override
            public V decode(B buf) {
                return decoder.decode(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.encode(value, buf);
            }
        };
    }

    /** The bytes that the codec writes for that value. */
    static <V> byte[] toBytes(class_9139<class_2540, V> codec, V value) {
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(new class_2540(buf), value);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    static <V> V fromBytes(class_9139<class_2540, V> codec, byte[] bytes) {
        return codec.decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
    }

    @FunctionalInterface
    interface Encoder<B, V> {
        void encode(V value, B buf);
    }

    @FunctionalInterface
    interface Decoder<B, V> {
        V decode(B buf);
    }
}
