// Remplacant de Voxy : l'instance Voxy courante, arretee et recreee a la demande.
package me.cortex.voxy.commonImpl;

import me.cortex.voxy.client.VoxyClientInstance;

public final class VoxyCommon {
    private static volatile VoxyInstance instance;

    private VoxyCommon() {
    }

    public static VoxyInstance getInstance() {
        return instance;
    }

    public static void shutdownInstance() {
        instance = null;
    }

    public static void createInstance() {
        instance = new VoxyClientInstance();
    }
}
