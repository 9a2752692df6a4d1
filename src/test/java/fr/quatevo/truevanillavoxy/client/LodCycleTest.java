/*
 * Runs the whole LOD cycle against a GameServer: the handshake and config, ring-by-ring column
 * requests, answers and their retries, cancellation on a move or a dimension change, revocation
 * and disconnection. Each test builds a fresh Host in its own temporary game folder. Tests choose
 * between host.tick, which answers requests, and client-only ticks, which leave requests in flight
 * on the server. Voxy ingestion is checked through the lines of Host.ingested().
 */
package fr.quatevo.truevanillavoxy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;
import host.Host;
import me.cortex.voxy.client.VoxyClientInstance;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod as the example host loads it, joined to the stand-in server (LOD 6, chunks loaded to ring 5). */
class LodCycleTest {
    @TempDir
    Path game;
    Host host;
    GameServer server;

    /**
     * The mod's entrypoints are created once for the class, and each test only builds a new Host
     * and world on top of them.
     */
    @BeforeAll
    static void loadMod() throws Exception {
        Host.loadMod();
    }

    @BeforeEach
    void newWorld() {
        host = new Host(game, 5);
        server = host.server;
    }

    @AfterEach
    void leave() {
        host.client.tick();
        host.disconnect();
    }

    private void clientTicks(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host.client.tick();
        }
    }

    /**
     * Matches the exact packed position and counts repeats, so 2 means the column was asked a
     * second time.
     */
    private long timesRequested(int x, int z) {
        return server.received.stream().filter(r -> r.position() == VoxyPayloads.packPosition(x, z)).count();
    }

    /**
     * This is the Chebyshev ring around 0,0. For example, 4,-4 is ring 4 and -6,6 is ring 6.
     */
    private static int ring(long position) {
        return Math.max(Math.abs(VoxyPayloads.unpackX(position)), Math.abs(VoxyPayloads.unpackZ(position)));
    }

    @Test
    void handshakeCarriesTheVoxyBitOnlyInMultiplayer() {
        host.join(true);
        assertTrue(server.handshakes.isEmpty());
        host.disconnect();

        host.join(false);
        assertEquals(List.of(new VoxyPayloads.HandshakeC2S(15, 1)), server.handshakes);
    }

    @Test
    void columnsWithinLodDistanceAreRequestedAndIngested() throws Exception {
        host.join(false);
        clientTicks(40); // le serveur ne repond pas : les demandes restent en vol
        // With eight as the default syncConcurrency and the server never answering, exactly eight
        // requests are in flight.
        assertEquals(server.syncConcurrency, server.received.size());

        host.tick(400);
        List<Long> positions = server.received.stream().map(GameServer.Request::position).toList();
        assertEquals(positions.size(), positions.stream().distinct().count());
        assertTrue(positions.stream().allMatch(p -> ring(p) <= 6 && ring(p) != 5), "anneau 5 charge localement, 6 maximum");
        assertTrue(positions.contains(VoxyPayloads.packPosition(4, -4)));
        assertTrue(positions.contains(VoxyPayloads.packPosition(-6, 6)));

        // Column 1,0 has 1 + floorMod(1, 3) = 2 sections. Section 0 holds 1 + floorMod(16, 4096) =
        // 17 blocks with block light because it is even, and section 1 holds 18 without block
        // light. That gives the two lines below.
        List<String> sections = host.awaitIngested();
        assertEquals(server.sectionsSent, sections.size());
        assertTrue(sections.contains("minecraft:overworld 1 0 0 17 true true"));
        assertTrue(sections.contains("minecraft:overworld 1 1 0 18 false true"));
    }

    @Test
    void ringsStillQueuedWhenTheScanIsReplacedAreAskedLater() {
        server.syncConcurrency = 30; // budget 100 : anneaux 0 a 4, puis l'anneau 6 au-dela de l'anneau 5 charge
        host.join(false);
        clientTicks(40); // le serveur ne repond pas : le second scan remplace la file
        host.tick(200);
        // Rings 0 to 4 hold 1 + 8 + 16 + 24 + 32 = 81 columns and ring 6 holds 48, so 129 distinct
        // positions, with ring 5 left out.
        assertEquals(1 + 8 + 16 + 24 + 32 + 48, server.received.stream().map(GameServer.Request::position).distinct().count());
    }

    @Test
    void anAnswerLostPastTheTimeoutIsAskedAgain() throws Exception {
        host.join(false);
        host.tick(400);
        server.changeColumn(2, 2);
        clientTicks(40); // le serveur ne repond plus : la colonne reste en vol, ses anneaux sont confirmes
        assertEquals(2, timesRequested(2, 2));
        // The 10.1 s sleep must outlast the client's timeout for the in-flight request for 2,2.
        // Otherwise the third request never comes.
        Thread.sleep(10_100);
        clientTicks(20);
        host.tick(40);
        assertEquals(3, timesRequested(2, 2));
    }

    @Test
    void anotherProtocolVersionGetsNoRequests() {
        // The client still sends its one handshake, but the version 14 in the config answer stops
        // it from sending any column request.
        server.protocolVersion = 14;
        host.join(false);
        host.tick(100);
        assertEquals(1, server.handshakes.size());
        assertTrue(server.received.isEmpty());
    }

    @Test
    void notGeneratedUpToDateAndDirtyColumns() {
        server.generatedRadius = 2;
        host.join(false);
        host.tick(400);
        server.send(VoxyPayloads.DirtyColumnsS2C.TYPE, VoxyPayloads.DirtyColumnsS2C.CODEC,
                new VoxyPayloads.DirtyColumnsS2C(new long[]{VoxyPayloads.packPosition(1, 1)})); // rien n'a change
        server.changeColumn(2, 2);
        host.tick(60);
        server.changeColumn(0, 0); // le scan repart du centre
        host.tick(60);

        assertTrue(server.answers[2] > 0);
        // Rings beyond generatedRadius 2 are answered as not generated, and even the scan
        // restarted from 0,0 must not ask for them again.
        assertTrue(server.received.stream().filter(r -> ring(r.position()) > 2)
                .allMatch(r -> timesRequested(VoxyPayloads.unpackX(r.position()), VoxyPayloads.unpackZ(r.position())) == 1));
        assertEquals(1, server.answers[1]);
        assertEquals(2, timesRequested(1, 1));
        assertEquals(2, timesRequested(2, 2));
        GameServer.Request again = server.received.stream()
                .filter(r -> r.position() == VoxyPayloads.packPosition(2, 2)).reduce((a, b) -> b).orElseThrow();
        assertTrue(again.timestamp() > 0);
    }

    @Test
    void rateLimitedColumnsAreAskedAgainAfterOneSkippedScan() {
        host.join(false);
        // With the limit at 0, servedInWindow >= syncRateLimit holds for every request, so each
        // one is answered with kind 0.
        server.syncRateLimit = 0; // annonce 100 au handshake, puis refuse tout
        List<Integer> ticksWithRequests = new ArrayList<>();
        for (int tick = 1; tick <= 70; tick++) {
            int before = server.received.size();
            host.tick(1);
            if (tick == 30) {
                server.syncRateLimit = 100;
            }
            if (server.received.size() > before) {
                ticksWithRequests.add(tick);
            }
        }
        assertTrue(server.answers[0] > 0);
        // The first requests go out on tick 20. None follow from tick 25 to 59, even though the
        // limit is back at 100 from tick 30. The rate-limited columns return on tick 60.
        assertEquals(20, ticksWithRequests.get(0));
        assertTrue(ticksWithRequests.stream().noneMatch(t -> t >= 25 && t < 60), ticksWithRequests.toString());
        assertTrue(ticksWithRequests.contains(60));
        assertEquals(2, timesRequested(0, 0));
    }

    @Test
    void movingFarCancelsTheRequestsInFlight() {
        host.join(false);
        clientTicks(20);
        List<Integer> inFlight = server.received.stream().map(GameServer.Request::id).toList();
        host.player.blockX = 16 * 100;
        host.client.tick();
        // Cancellations may arrive in any order, so they are sorted before being compared with the
        // ids in the order they were sent.
        assertEquals(inFlight, server.cancelled.stream().sorted().toList());
    }

    @Test
    void dimensionChangeCancelsAndStartsOver() {
        host.join(false);
        clientTicks(20);
        // Both the client's world and the server's dimension switch to field_25180 before the
        // tick. Every in-flight id must then be cancelled and 0,0 asked again in the new world.
        host.client.field_1687 = new class_638(class_1937.field_25180, 5);
        server.dimension = class_1937.field_25180;
        host.client.tick();
        assertEquals(server.received.stream().map(GameServer.Request::id).sorted().toList(), server.cancelled.stream().sorted().toList());
        host.tick(40);
        assertEquals(2, timesRequested(0, 0));
    }

    @Test
    void disconnectStopsAllRequests() {
        host.join(false);
        host.tick(30);
        int sent = server.received.size();
        host.disconnect();
        ClientPlayNetworking.connect(server); // une demande envoyee atteindrait encore le serveur
        host.tick(100);
        assertEquals(sent, server.received.size());
    }

    @Test
    void revocationPurgesThisServersLods() throws Exception {
        host.join(false);
        host.tick(100);
        assertFalse(host.awaitIngested().isEmpty());
        VoxyInstance before = VoxyCommon.getInstance();
        Path storage = ((VoxyClientInstance) before).getStorageBasePath();
        assertTrue(Files.isDirectory(storage));

        server.revoke();
        host.tick(1);
        class_761 renderer = host.client.field_1769;
        // Revocation deletes this server's storage folder and creates a new Voxy instance. The
        // renderer keeps rendering after being started once, and no request follows.
        assertFalse(Files.exists(storage));
        assertNotNull(VoxyCommon.getInstance());
        assertNotSame(before, VoxyCommon.getInstance());
        assertTrue(renderer.voxyRendering);
        assertEquals(1, renderer.voxyRendererStarts);
        int sent = server.received.size();
        host.tick(60);
        assertEquals(sent, server.received.size());
    }

    @Test
    void otherDimensionAndCorruptColumnsIngestNothingAndTheNextStillDoes() throws Exception {
        host.join(false);
        host.client.tick();
        // Une section : Y 3, 5 blocs, un seul etat, un seul biome, sans lumiere.
        byte[] section = {1, 3, 0, 5, 0, 1, 0, 0, 0, 0, 0, 0};
        // Column 100 is in another dimension and 101 is a truncated copy. Only 102 may produce a
        // line, and it must still be ingested after the two rejected ones.
        sendColumn(100, class_1937.field_25180, section);
        sendColumn(101, class_1937.field_25179, new byte[]{1, 3, 0});
        sendColumn(102, class_1937.field_25179, section);
        List<String> lines = List.of();
        // This polls for up to 5 s, ticking the client each time, until the first line appears.
        for (long end = System.currentTimeMillis() + 5000; lines.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            host.client.tick();
            lines = host.ingested();
        }
        assertEquals(List.of("minecraft:overworld 102 3 102 5 false false"), lines);
    }

    private void sendColumn(int xz, net.minecraft.class_5321<class_1937> dimension, byte[] sections) {
        // Request id -1 and timestamp 1 send the column unasked, as if the server had pushed it.
        server.send(VoxyPayloads.VoxelColumnS2C.TYPE, VoxyPayloads.VoxelColumnS2C.CODEC,
                new VoxyPayloads.VoxelColumnS2C(-1, xz, xz, dimension, 1, sections));
    }
}
