// Remplacant de Minecraft : Biome, type seulement.
package net.minecraft;

public final class class_1959 {
    private class_1959() {
    }
}
