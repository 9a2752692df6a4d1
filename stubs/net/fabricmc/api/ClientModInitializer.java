// Remplacant de Fabric Loader : point d'entree client d'un mod.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
