/*
 * Buffers received voxel column payloads in a bounded lock-free queue and decodes them on one
 * daemon worker thread, handing each decoded section to VoxyBridge.ingest. Callers push payloads
 * with offer and periodically call scheduleProcessing, which either discards the whole backlog
 * (server flag off, bridge unavailable or no level) or submits a single drain task guarded by the
 * processing flag. queueSize is a separate counter kept in step with the queue by every add and
 * poll, and it backs both the MAX_QUEUED bound and queuedCount. shutdown discards pending work and
 * installs a fresh executor, so the same instance keeps working afterwards.
 */
package fr.quatevo.truevanillavoxy.client;

import io.netty.buffer.Unpooled;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_2804;
import net.minecraft.class_2826;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes incoming voxel columns off the render thread into VoxyBridge ingests.
 */
@Environment(EnvType.CLIENT)
final class ColumnProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    /** Upper bound on queued columns; further offers are dropped. */
    static final int MAX_QUEUED = 8000;

    /** Hard cap on sections per column to guard against corrupt payloads. */
    private static final int MAX_SECTIONS = 64;

    private final ConcurrentLinkedQueue<VoxyPayloads.VoxelColumnS2C> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger queueSize = new AtomicInteger();
    /**
     * True from the moment a drain task is submitted until it finishes, so at most one drain is
     * queued or running at a time.
     */
    private final AtomicBoolean processing = new AtomicBoolean();
    /**
     * Volatile because shutdown replaces the executor while other threads may read it.
     */
    private volatile ExecutorService executor = createExecutor();
    private volatile boolean shuttingDown;

    private static ExecutorService createExecutor() {
        return Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "TrueVanillaVoxy-Columns");
            // A daemon thread does not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Silently drops the payload while shutdown runs or once the counter has reached MAX_QUEUED.
     */
    void offer(VoxyPayloads.VoxelColumnS2C payload) {
        if (this.shuttingDown) {
            return;
        }
        if (this.queueSize.get() < MAX_QUEUED) {
            this.queue.add(payload);
            this.queueSize.incrementAndGet();
        }
    }

    int queuedCount() {
        return this.queueSize.get();
    }

    void scheduleProcessing(boolean serverEnabled) {
        if (this.shuttingDown) {
            return;
        }
        if (!serverEnabled || !VoxyBridge.isAvailable()) {
            while (this.queue.poll() != null) {
                this.queueSize.decrementAndGet();
            }
            return;
        }
        // The level is read on the calling thread and captured by the task, so a drain always
        // works against the level that was current when it was scheduled.
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            while (this.queue.poll() != null) {
                this.queueSize.decrementAndGet();
            }
            return;
        }
        if (this.queue.isEmpty()) {
            return;
        }
        if (this.processing.compareAndSet(false, true)) {
            try {
                this.executor.execute(() -> {
                    try {
                        this.drain(level);
                    } finally {
                        this.processing.set(false);
                    }
                });
            } catch (Exception e) {
                this.processing.set(false);
            }
        }
    }

    private void drain(class_638 level) {
        // Looked up once per drain and shared by every class_2826 built below.
        class_2378<class_1959> biomeRegistry = level.method_30349().method_30530(class_7924.field_41236);
        VoxyPayloads.VoxelColumnS2C payload;
        // An interrupt from shutdownNow stops the drain between columns, and shutdown then
        // discards what is left.
        while (!Thread.currentThread().isInterrupted() && (payload = this.queue.poll()) != null) {
            this.queueSize.decrementAndGet();
            // Columns whose dimension differs from the captured level are consumed but ignored.
            if (!level.method_27983().equals(payload.dimension())) {
                continue;
            }
            byte[] data = payload.sectionBytes();
            if (data == null || data.length == 0) {
                continue;
            }
            try {
                class_2540 fbuf = new class_2540(Unpooled.wrappedBuffer(data));
                try {
                    // The count read from the buffer is clamped to 0..MAX_SECTIONS, so a corrupt
                    // 1000 becomes 64 and a negative value becomes 0.
                    int sectionCount = Math.max(0, Math.min(fbuf.method_10816(), MAX_SECTIONS));
                    for (int i = 0; i < sectionCount; i++) {
                        // Each section holds one Y byte, then data read by method_12258, then
                        // block light and then sky light, each as a boolean flag followed by 2048
                        // bytes when the flag is set.
                        byte sectionY = fbuf.readByte();
                        class_2826 section = new class_2826(biomeRegistry);
                        section.method_12258(fbuf);
                        class_2804 blockLight = null;
                        if (fbuf.readBoolean()) {
                            byte[] light = new byte[2048];
                            fbuf.method_52979(light);
                            blockLight = new class_2804(light);
                        }
                        class_2804 skyLight = null;
                        if (fbuf.readBoolean()) {
                            byte[] light = new byte[2048];
                            fbuf.method_52979(light);
                            skyLight = new class_2804(light);
                        }
                        VoxyBridge.ingest(level, section, payload.chunkX(), sectionY, payload.chunkZ(), blockLight, skyLight);
                    }
                } finally {
                    fbuf.release();
                }
            } catch (Exception e) {
                LOGGER.error("[TrueVanillaVoxy] Echec traitement colonne {},{}",
                        payload.chunkX(), payload.chunkZ(), e);
            }
        }
    }

    /**
     * Order matters: setting the flag first makes offer and scheduleProcessing return early, the
     * worker is interrupted, the queue is emptied, and only after waiting up to two seconds is the
     * processing flag reset and a new executor installed.
     */
    void shutdown() {
        this.shuttingDown = true;
        ExecutorService old = this.executor;
        old.shutdownNow();
        while (this.queue.poll() != null) {
            this.queueSize.decrementAndGet();
        }
        try {
            old.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt status that awaitTermination cleared.
            Thread.currentThread().interrupt();
        }
        this.processing.set(false);
        this.executor = createExecutor();
        this.shuttingDown = false;
    }
}
