// Remplacant de Voxy : l'instance client, dont le stockage LOD est le dossier du serveur courant.
package me.cortex.voxy.client;

import java.nio.file.Path;

import me.cortex.voxy.commonImpl.VoxyInstance;

public class VoxyClientInstance extends VoxyInstance {
    /** Set by the host: the game folder, and the server whose LODs this instance holds. */
    public static volatile Path gameDirectory = Path.of(".");
    public static volatile String serverName = "localhost";

    private final Path storage = gameDirectory.resolve(".voxy").resolve("saves").resolve(serverName);

    public Path getStorageBasePath() {
        return this.storage;
    }

    /** One line per ingested section: world x y z blockCount blockLight skyLight. */
    public Path ingestedFile() {
        return this.storage.resolve("ingested.txt");
    }
}
