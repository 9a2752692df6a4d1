// Remplacant de Minecraft : ClientPlayerEntity, sa position en blocs et sa mort.
package net.minecraft;

public class class_746 {
    public volatile int blockX;
    public volatile int blockZ;
    public volatile boolean dead;

    public boolean method_29504() {
        return this.dead;
    }

    public int method_31477() {
        return this.blockX;
    }

    public int method_31479() {
        return this.blockZ;
    }
}
