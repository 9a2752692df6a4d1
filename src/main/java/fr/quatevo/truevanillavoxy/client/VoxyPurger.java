/*
 * Wipes the local LOD data of a Voxy mod at runtime without a compile-time dependency: init finds
 * its classes by name and caches method handles in static fields. purgeCurrentServer calls init
 * first and captures the instance's storage path. It stops the renderer when the world renderer
 * implements the render-system interface, then shuts the instance down and deletes the storage
 * tree. Finally it recreates an empty instance and restarts the renderer if it was stopped.
 * Failures are logged and reported as a false return instead of being thrown.
 */
package fr.quatevo.truevanillavoxy.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purge les LODs du serveur courant de l'arbre Voxy, sur revocation de
 * permission.
 *
 * <p>API Voxy resolue par reflexion.
 */
@Environment(EnvType.CLIENT)
final class VoxyPurger {
    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    /**
     * These handles are written only inside init and are read by purgeCurrentServer once ready is
     * true.
     */
    private static MethodHandle getInstance;        // VoxyCommon.getInstance()
    private static MethodHandle shutdownInstance;   // VoxyCommon.shutdownInstance()
    private static MethodHandle createInstance;     // VoxyCommon.createInstance()
    private static MethodHandle getStorageBasePath; // VoxyClientInstance.getStorageBasePath()
    private static Class<?> renderSystemInterface;  // IGetVoxyRenderSystem
    private static MethodHandle shutdownRenderer;   // rs.shutdownRenderer()
    private static MethodHandle createRenderer;     // rs.createRenderer()
    /**
     * Set only after every handle resolves. A failed init leaves it false, so the next call tries
     * resolution again.
     */
    private static boolean ready = false;

    private VoxyPurger() {
    }

    /** Resolve the Voxy API by reflection. @return true if Voxy is available. */
    static synchronized boolean init() {
        if (ready) return true;
        try {
            MethodHandles.Lookup lk = MethodHandles.lookup();

            // VoxyCommon.getInstance()/shutdownInstance()/createInstance()
            Class<?> voxyCommon = Class.forName("me.cortex.voxy.commonImpl.VoxyCommon");
            Class<?> voxyInstance = Class.forName("me.cortex.voxy.commonImpl.VoxyInstance");
            // asType widens the receiver and return types to Object, so callers can invoke these
            // handles with untyped references and need no compile-time view of the Voxy classes.
            getInstance = lk.findStatic(voxyCommon, "getInstance",
                    MethodType.methodType(voxyInstance))
                    .asType(MethodType.methodType(Object.class));
            shutdownInstance = lk.findStatic(voxyCommon, "shutdownInstance",
                    MethodType.methodType(void.class));
            createInstance = lk.findStatic(voxyCommon, "createInstance",
                    MethodType.methodType(void.class));

            Class<?> clientInstance = Class.forName("me.cortex.voxy.client.VoxyClientInstance");
            getStorageBasePath = lk.findVirtual(clientInstance, "getStorageBasePath",
                    MethodType.methodType(Path.class))
                    .asType(MethodType.methodType(Path.class, Object.class));

            renderSystemInterface = Class.forName("me.cortex.voxy.client.core.IGetVoxyRenderSystem");
            shutdownRenderer = lk.findVirtual(renderSystemInterface, "shutdownRenderer",
                    MethodType.methodType(void.class))
                    .asType(MethodType.methodType(void.class, Object.class));
            createRenderer = lk.findVirtual(renderSystemInterface, "createRenderer",
                    MethodType.methodType(void.class))
                    .asType(MethodType.methodType(void.class, Object.class));
            // Any missing class or method throws before this line, so a partial resolution never
            // counts as ready.
            ready = true;
        } catch (Throwable t) {
            LOGGER.warn("[TrueVanillaVoxy] Purge Voxy indisponible (API introuvable): {}", t.toString());
            ready = false;
        }
        return ready;
    }

    /**
     * Shut Voxy down, delete its storage directory (the current server's
     * hierarchy), then recreate an empty Voxy instance.
     *
     * @return true on success, false if Voxy is unavailable or the purge
     *         failed.
     */
    static boolean purgeCurrentServer() {
        if (!init()) {
            return false;
        }
        class_310 mc = class_310.method_1551();
        try {
            // Resolved before anything is torn down.
            Object instance = getInstance.invoke();
            Path basePath = null;
            // With no instance, or no path returned, basePath stays null and the delete step below
            // is skipped.
            if (instance != null && getStorageBasePath != null) {
                try {
                    basePath = (Path) getStorageBasePath.invoke(instance);
                } catch (Throwable ignored) {
                    // No storage path: the deletion is skipped.
                }
            }

            Object worldRenderer = mc.field_1769;
            boolean rendererStopped = false;
            // The renderer is stopped only when the world renderer object implements the
            // interface. Only in that case is it recreated after the purge.
            if (worldRenderer != null && renderSystemInterface.isInstance(worldRenderer)) {
                shutdownRenderer.invoke(worldRenderer);
                rendererStopped = true;
            }

            // The instance is shut down before its directory is deleted, and it is recreated only
            // after the deletion.
            shutdownInstance.invoke();

            // Stays true when there is no path, so a purge with nothing to delete still reports
            // success.
            boolean deleted = true;
            if (basePath != null) {
                deleted = deleteRecursively(basePath);
                if (deleted) LOGGER.info("[TrueVanillaVoxy] LODs du serveur supprimes du disque: {}", basePath);
            }

            // Recree une instance vide, puis le renderer s'il a ete arrete.
            createInstance.invoke();
            // The instance is recreated before the renderer is, reversing the shutdown order.
            if (rendererStopped) {
                createRenderer.invoke(worldRenderer);
            }

            LOGGER.info("[TrueVanillaVoxy] Tous les LODs serveur ont ete decharges (permission retiree)");
            // The instance and renderer are recreated even when deletion failed. The caller then
            // gets false, but Voxy keeps running.
            return deleted;
        } catch (Throwable t) {
            LOGGER.error("[TrueVanillaVoxy] Echec de la purge des LODs Voxy", t);
            return false;
        }
    }

    /** @return false when any path stays on disk. */
    private static boolean deleteRecursively(Path root) {
        // A missing root counts as already deleted.
        if (!Files.exists(root)) {
            return true;
        }
        // A one-element array lets the lambda below record failures, since a local variable
        // captured by a lambda must be effectively final.
        boolean[] deleted = {true};
        try (Stream<Path> walk = Files.walk(root)) {
            // In reverse order a child path sorts before its parent, for example root/a/b.bin,
            // then root/a, then root. Each directory is therefore empty by the time it is deleted.
            // A failure on one path is logged and the walk goes on.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException e) {
                    deleted[0] = false;
                    LOGGER.warn("[TrueVanillaVoxy] Impossible de supprimer {}: {}", p, e.getMessage());
                }
            });
        } catch (IOException | UncheckedIOException e) {
            // Files.walk reports an unreadable subdirectory as UncheckedIOException.
            LOGGER.warn("[TrueVanillaVoxy] Echec parcours du dossier {}: {}", root, e.getMessage());
            // Once the walk itself fails, the result is false no matter how many files were
            // already removed.
            return false;
        }
        return deleted[0];
    }
}
