// Remplacant de Minecraft : ClientChunkManager, les chunks charges dans un rayon autour du joueur.
package net.minecraft;

public final class class_631 {
    private final int loadedRadius;

    class_631(int loadedRadius) {
        this.loadedRadius = loadedRadius;
    }

    public boolean method_12123(int x, int z) {
        class_746 player = class_310.method_1551().field_1724;
        return player != null
                && Math.max(Math.abs(x - (player.method_31477() >> 4)), Math.abs(z - (player.method_31479() >> 4))) <= this.loadedRadius;
    }
}
