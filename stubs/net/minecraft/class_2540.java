// Remplacant de Minecraft : PacketByteBuf, les encodages de Minecraft sur un ByteBuf de netty.
package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Minecraft's PacketByteBuf extends netty's ByteBuf; this stub only wraps one and exposes a few of
 * its methods.
 */
public class class_2540 {
    final ByteBuf buf;

    public class_2540(ByteBuf buf) {
        this.buf = buf;
    }

    // --- VarInt / VarLong : 7 bits par octet, poids faibles d'abord, bit haut = suite ---

    public void method_10804(int value) {
        method_10791(value & 0xFFFFFFFFL);
    }

    public int method_10816() {
        return (int) readVar(5);
    }

    public void method_10791(long value) {
        while ((value & ~0x7FL) != 0) {
            this.buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        this.buf.writeByte((int) value);
    }

    public long method_10792() {
        return readVar(10);
    }

    private long readVar(int maxBytes) {
        long value = 0;
        for (int i = 0; ; i++) {
            if (i == maxBytes) {
                throw new IllegalStateException("VarInt trop long (plus de " + maxBytes + " octets)");
            }
            byte b = this.buf.readByte();
            value |= (long) (b & 0x7F) << (i * 7);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    // --- Types fixes, gros-boutistes ---

    public void method_52964(boolean value) {
        // The write methods here return nothing, whereas Minecraft's return the buffer for
        // chaining.
        this.buf.writeBoolean(value);
    }

    public void method_53002(int value) {
        this.buf.writeInt(value);
    }

    public void method_52974(long value) {
        this.buf.writeLong(value);
    }

    public void method_52997(int value) {
        this.buf.writeByte(value);
    }

    public boolean readBoolean() {
        return this.buf.readBoolean();
    }

    public int readInt() {
        return this.buf.readInt();
    }

    public long readLong() {
        return this.buf.readLong();
    }

    public byte readByte() {
        return this.buf.readByte();
    }

    public boolean isReadable() {
        return this.buf.isReadable();
    }

    public boolean release() {
        return this.buf.release();
    }

    // --- Chaines et tableaux : longueur VarInt puis octets ---

    public void method_10814(String value) {
        // No length check, while Minecraft rejects strings over 32767 characters with an
        // EncoderException.
        method_10813(value.getBytes(StandardCharsets.UTF_8));
    }

    public String method_10800(int maxLength) {
        int bytes = method_10816();
        if (bytes > maxLength * 3 || bytes < 0) {
            // Minecraft throws netty's DecoderException here, not IllegalStateException.
            throw new IllegalStateException("Chaine trop longue: " + bytes + " octets, max " + maxLength * 3);
        }
        byte[] data = new byte[bytes];
        method_52979(data);
        String value = new String(data, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("Chaine trop longue: " + value.length() + " caracteres, max " + maxLength);
        }
        return value;
    }

    public void method_10813(byte[] value) {
        method_10804(value.length);
        this.buf.writeBytes(value);
    }

    public byte[] method_10803(int maxLength) {
        int length = method_10816();
        if (length > maxLength || length < 0) {
            throw new IllegalStateException("Tableau trop long: " + length + ", max " + maxLength);
        }
        byte[] data = new byte[length];
        method_52979(data);
        return data;
    }

    public void method_52979(byte[] into) {
        this.buf.readBytes(into);
    }
}
