// Remplacant de Minecraft : ClientWorld, avec ses chunks charges et ses registres.
package net.minecraft;

public class class_638 extends class_1937 {
    private final class_631 chunkManager;
    private final class_5455 registryManager = new class_5455();

    /** loadedRadius: the chunks loaded round the player, as the view distance gives them. */
    public class_638(class_5321<class_1937> dimension, int loadedRadius) {
        super(dimension);
        this.chunkManager = new class_631(loadedRadius);
    }

    public class_631 method_2935() {
        return this.chunkManager;
    }

    public class_5455 method_30349() {
        return this.registryManager;
    }
}
