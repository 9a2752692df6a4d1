/*
 * Looks up two static Voxy methods by reflection, then forwards each received section, with its
 * chunk coordinates and both light arrays, to Voxy's raw ingestion for the world of a class_638.
 * init() must succeed before ingest() can do anything, and isAvailable() reports whether it has.
 * When the Voxy classes are not on the classpath, available stays false and a warning is logged
 * instead of an exception escaping.
 */
package fr.quatevo.truevanillavoxy.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2804;
import net.minecraft.class_2826;
import net.minecraft.class_638;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transmet les sections recues a l'ingestion de Voxy.
 *
 * <p>API Voxy resolue par reflexion.
 */
@Environment(EnvType.CLIENT)
final class VoxyBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    /**
     * These handles are assigned only inside init(), which holds the class lock.
     */
    private static MethodHandle worldIdentifierOf; // WorldIdentifier.of(class_1937)
    private static MethodHandle rawIngest;         // VoxelIngestService.rawIngest(...)
    /**
     * The field is volatile so isAvailable() sees init()'s write without taking the lock. It is
     * written last, so a true value means both handles are assigned.
     */
    private static volatile boolean available = false;

    private VoxyBridge() {
    }

    /** Resolve the Voxy API by reflection; a missing Voxy is logged once. */
    static synchronized void init() {
        // Once a lookup has succeeded, later calls return here. After a failure, each call tries
        // the lookup again.
        if (available) return;
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();

            Class<?> worldIdentifier = Class.forName("me.cortex.voxy.commonImpl.WorldIdentifier");
            // asType turns the WorldIdentifier result into Object, so this class holds and passes
            // the identifier without naming Voxy's type.
            worldIdentifierOf = lk.findStatic(worldIdentifier, "of",
                    MethodType.methodType(worldIdentifier, class_1937.class))
                    .asType(MethodType.methodType(Object.class, class_1937.class));

            Class<?> ingestService = Class.forName("me.cortex.voxy.common.world.service.VoxelIngestService");
            // The first parameter is widened to Object in the same way, so the Object from
            // worldIdentifierOf can be passed in. The handle casts it back on each call.
            rawIngest = lk.findStatic(ingestService, "rawIngest",
                    MethodType.methodType(boolean.class, worldIdentifier, class_2826.class,
                            int.class, int.class, int.class, class_2804.class, class_2804.class))
                    .asType(MethodType.methodType(boolean.class, Object.class, class_2826.class,
                            int.class, int.class, int.class, class_2804.class, class_2804.class));
            available = true;
        } catch (Throwable t) {
            LOGGER.warn("[TrueVanillaVoxy] Voxy introuvable, aucune colonne ne sera ingeree: {}", t.toString());
        }
    }

    static boolean isAvailable() {
        return available;
    }

    /** Hands one section to Voxy for that world; a failure is logged and the caller goes on. */
    static void ingest(class_638 level, class_2826 section, int chunkX, int sectionY, int chunkZ,
                       class_2804 blockLight, class_2804 skyLight) {
        try {
            // If init() never succeeded, the handle is null and this throws NullPointerException,
            // which the catch below logs per section.
            Object world = worldIdentifierOf.invoke(level);
            boolean ingested = (boolean) rawIngest.invoke(world, section, chunkX, sectionY, chunkZ, blockLight, skyLight);
            // A section Voxy refuses is only logged at debug level and is not retried.
            if (!ingested) {
                LOGGER.debug("[TrueVanillaVoxy] Section {},{},{} refusee par Voxy", chunkX, sectionY, chunkZ);
            }
        } catch (Throwable t) {
            // With three placeholders filled, SLF4J treats the trailing Throwable as the exception
            // and logs its stack trace.
            LOGGER.error("[TrueVanillaVoxy] Echec ingestion section {},{},{}", chunkX, sectionY, chunkZ, t);
        }
    }
}
