// Remplacant de Minecraft : ChunkSection, lue au format reseau de Minecraft 1.21.1 et gardee telle quelle.
package net.minecraft;

public final class class_2826 {
    public short blockCount;
    public Container blockStates;
    public Container biomes;

    public class_2826(class_2378<class_1959> biomeRegistry) {
    }

    /** Non-air block count, then the block-state container and the biome container. */
    public void method_12258(class_2540 buf) {
        this.blockCount = buf.buf.readShort();
        this.blockStates = Container.read(buf);
        this.biomes = Container.read(buf);
    }

    /** A paletted container: bits per entry, palette (one value when 0 bits), packed longs. */
    public record Container(int bits, int[] palette, long[] data) {
        static Container read(class_2540 buf) {
            int bits = buf.readByte();
            int[] palette = new int[bits == 0 ? 1 : buf.method_10816()];
            for (int i = 0; i < palette.length; i++) {
                palette[i] = buf.method_10816();
            }
            long[] data = new long[buf.method_10816()];
            for (int i = 0; i < data.length; i++) {
                data[i] = buf.readLong();
            }
            return new Container(bits, palette, data);
        }
    }
}
