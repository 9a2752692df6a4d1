// Remplacant de Minecraft : ChunkNibbleArray, 2048 octets de lumiere d'une section.
package net.minecraft;

public final class class_2804 {
    public final byte[] bytes;

    public class_2804(byte[] bytes) {
        this.bytes = bytes;
    }
}
