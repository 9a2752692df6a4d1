// Remplacant de Voxy : l'identifiant d'un monde pour Voxy, sa dimension.
package me.cortex.voxy.commonImpl;

import net.minecraft.class_1937;
import net.minecraft.class_5321;

public record WorldIdentifier(class_5321<class_1937> dimension) {
    public static WorldIdentifier of(class_1937 world) {
        return new WorldIdentifier(world.method_27983());
    }

    @Override
    public String toString() {
        return this.dimension.method_29177().toString();
    }
}
