// Hote d'exemple : fait la part du jeu et de Fabric Loader (charge le mod depuis fabric.mod.json,
// monde et joueur, connexion au serveur remplacant, ticks) et raconte ce qui se passe.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import fr.quatevo.truevanillavoxy.client.VoxyPayloads;
import discord.DiscordIpcServer;
import gameserver.GameServer;
import me.cortex.voxy.client.VoxyClientInstance;
import me.cortex.voxy.commonImpl.VoxyCommon;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_761;

/**
 * Builds the client, player and world in the shape the mod reads them, wires the client to an
 * in-process GameServer, and drives both only through explicit ticks.
 */
public final class Host {
    public final class_310 client = class_310.method_1551();
    public final class_746 player = new class_746();
    public final GameServer server = new GameServer();

    /** The game folder, a world whose chunks within loadedRadius of the player are loaded, Voxy. */
    public Host(Path gameDirectory, int loadedRadius) {
        // This is a static field, so the last Host built sets the game folder for every instance,
        // and it is assigned before VoxyCommon.createInstance() runs.
        VoxyClientInstance.gameDirectory = gameDirectory;
        VoxyCommon.createInstance();
        this.client.field_1769 = new class_761();
        this.client.field_1724 = this.player;
        // The world uses class_1937.field_25179, the dimension GameServer.dimension starts with,
        // so the columns the server sends match the player's world until a test changes both.
        this.client.field_1687 = new class_638(class_1937.field_25179, loadedRadius);
    }

    /** As Fabric Loader does: each client entrypoint of fabric.mod.json, created and initialized. */
    public static void loadMod() throws Exception {
        // The file is read from the classpath root. If it is absent, the stream is null and the
        // InputStreamReader constructor throws NullPointerException.
        try (var reader = new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            var entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
            // Each entry must be a class-name string of a ClientModInitializer with a no-argument
            // constructor. Any other entry throws, and the entries before it stay initialized.
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance())
                        .onInitializeClient();
            }
        }
    }

    public void join(boolean singleplayer) {
        // This is set before the JOIN event fires. With true, no handshake reaches the server, as
        // handshakeCarriesTheVoxyBitOnlyInMultiplayer checks.
        this.client.singleplayer = singleplayer;
        ClientPlayNetworking.connect(this.server);
        // The JOIN listeners run here. With join(false), the handshake is already in
        // server.handshakes when join returns.
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(new class_634(), null, this.client);
    }

    /** Client and server ticks, in turn. */
    public void tick(int ticks) {
        // The client ticks first in each round, so requests it sends are answered by that round's
        // server tick. A loop that ticks only the client leaves them queued on the server.
        for (int i = 0; i < ticks; i++) {
            this.client.tick();
            this.server.tick();
        }
    }

    public void disconnect() {
        // The DISCONNECT event fires before connect(null) clears the server connection.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), this.client);
        ClientPlayNetworking.connect(null);
    }

    /** What reached Voxy, one line per section: world x y z blockCount blockLight skyLight. */
    public List<String> ingested() throws IOException {
        Path file = ((VoxyClientInstance) VoxyCommon.getInstance()).ingestedFile();
        // Until Voxy has written its ingested file, this returns an empty list instead of failing
        // on a missing file.
        return Files.exists(file) ? Files.readAllLines(file) : List.of();
    }

    /** Client ticks until Voxy holds every section the server sent (5 s at most). */
    public List<String> awaitIngested() throws Exception {
        // Only the client ticks here, so no new requests are answered. The loop returns on either
        // test, so after 5 s a short list comes back as it is, and callers compare it with
        // sectionsSent.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(5)) {
            this.client.tick();
            List<String> lines = ingested();
            if (lines.size() >= this.server.sectionsSent || System.currentTimeMillis() > end) {
                return lines;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Files.createTempDirectory("truevanillavoxy-game"), 5);
        GameServer server = host.server;
        // Columns out to ring 8 are in LOD range, but only rings up to 7 are generated. Ring 8
        // columns are therefore answered as not generated and counted in answers[2].
        server.lodDistance = 8;
        server.generatedRadius = 7;
        // The status listener and the Discord socket are started before loadMod, in the same order
        // DiscordRpcTest uses.
        server.listenForStatus();
        DiscordIpcServer discord = DiscordIpcServer.start();
        loadMod();

        host.join(false);
        host.tick(1);
        var handshake = server.handshakes.get(0);
        System.out.printf("Handshake recu par le serveur : protocole %d, capacites %d%n",
                handshake.protocolVersion(), handshake.capabilities());

        // Frame 0 is the IPC handshake and frame 1 is the SET_ACTIVITY command, whose args hold
        // the activity.
        System.out.println("Activite recue par Discord : " + discord.await(2).get(1).json().getAsJsonObject("args").get("activity"));

        host.tick(300);
        System.out.printf("Demandes de colonnes : %d ; reponses : %d colonnes, %d a jour, %d non generees, %d limitees%n",
                server.received.size(), server.answers[3], server.answers[1], server.answers[2], server.answers[0]);
        List<String> sections = host.awaitIngested();
        System.out.printf("Sections envoyees : %d ; recues par Voxy : %d (la premiere : %s)%n",
                server.sectionsSent, sections.size(), sections.get(0));

        server.changeColumn(1, 2);
        int before = server.received.size();
        host.tick(40);
        System.out.printf("Colonne 1,2 modifiee ; demandes suivantes : %s%n",
                server.received.subList(before, server.received.size()).stream()
                        .map(r -> VoxyPayloads.unpackX(r.position()) + "," + VoxyPayloads.unpackZ(r.position())).toList());

        before = server.received.size();
        // Moving 60 chunks east while only the client ticks leaves the new scan's requests queued
        // on the server. Moving back with one client tick shows how many of them the client
        // cancels.
        host.player.blockX += 16 * 60;
        for (int i = 0; i < 20; i++) {
            host.client.tick(); // le serveur prend du retard : les demandes du nouveau scan restent en vol
        }
        int inFlight = server.received.size() - before;
        host.player.blockX -= 16 * 60;
        host.client.tick();
        System.out.printf("Joueur parti a 60 chunks puis revenu : %d demande(s) en vol, %d annulee(s)%n",
                inFlight, server.cancelled.size());
        Path storage = ((VoxyClientInstance) VoxyCommon.getInstance()).getStorageBasePath();
        System.out.printf("Stockage Voxy du serveur %s : %s%n", storage, Files.exists(storage) ? "present" : "absent");
        server.revoke();
        // One round lets the client handle the config that revoke() sent with enabled set to
        // false.
        host.tick(1);
        System.out.printf("Permission retiree : stockage %s, rendu Voxy redemarre %d fois%n",
                Files.exists(storage) ? "toujours present" : "supprime", host.client.field_1769.voxyRendererStarts);

        host.disconnect();
        System.out.println("Deconnecte.");
    }
}
