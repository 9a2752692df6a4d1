// Remplacant de Voxy : l'ingestion d'une section, notee dans le stockage de l'instance courante.
package me.cortex.voxy.common.world.service;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import me.cortex.voxy.client.VoxyClientInstance;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.minecraft.class_2804;
import net.minecraft.class_2826;

/**
 * Unlike Voxy, which converts the section into LOD voxels, this stub only appends one text line
 * per section to ingested.txt.
 */
public final class VoxelIngestService {
    private VoxelIngestService() {
    }

    /** False when there is no Voxy instance to take the section. */
    public static synchronized boolean rawIngest(WorldIdentifier world, class_2826 section, int chunkX, int sectionY,
                                                 int chunkZ, class_2804 blockLight, class_2804 skyLight) {
        if (!(VoxyCommon.getInstance() instanceof VoxyClientInstance instance)) {
            return false;
        }
        String line = world + " " + chunkX + " " + sectionY + " " + chunkZ + " " + section.blockCount
                + " " + (blockLight != null) + " " + (skyLight != null) + "\n";
        try {
            Files.createDirectories(instance.getStorageBasePath());
            Files.writeString(instance.ingestedFile(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }
}
