// Remplacant du serveur de jeu et de son plugin voxy-sync-server (protocole 15) : il repond au
// handshake, sert les demandes de colonnes a son propre tick et signale les colonnes modifiees.
package gameserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import fr.quatevo.truevanillavoxy.client.VoxyPayloads;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class GameServer implements BiConsumer<class_2960, byte[]> {
    private static final int WINDOW_TICKS = 20;

    // --- Reglages ---
    public int protocolVersion = 15;
    public boolean enabled = true;
    public int lodDistance = 6;
    public int syncRateLimit = 100;
    public int syncConcurrency = 8;
    public int generationRateLimit = 20;
    public int generationConcurrency = 2;
    public boolean generationEnabled = false;
    public long playerBandwidthLimit = 1 << 20;
    /** Columns within this many chunks of 0,0 (Chebyshev) are generated. */
    public int generatedRadius = 1000;
    /** Players shown by the server list ping. */
    public int playersOnline = 3;
    public int maxPlayers = 20;
    /** The dimension the player is in, which the columns sent belong to. */
    public class_5321<class_1937> dimension = class_1937.field_25179;

    // --- Ce que le serveur a recu et repondu ---
    public final List<VoxyPayloads.HandshakeC2S> handshakes = new ArrayList<>();
    public final List<Request> received = new ArrayList<>();
    public final List<Integer> cancelled = new ArrayList<>();
    /** Answers sent, by kind: 0 rate limited, 1 up to date, 2 not generated, 3 column. */
    public final int[] answers = new int[4];
    public int sectionsSent;

    private final List<Request> queue = new ArrayList<>();
    private final Map<Long, Long> columnTimestamps = new HashMap<>();
    private final long createdAt = VoxyPayloads.epochSeconds();
    private int ticks;
    private int servedInWindow;

    public record Request(int id, long position, long timestamp) {
    }

    /** What the client sent, decoded with the mod's own codecs. */
    @Override
    public void accept(class_2960 id, byte[] bytes) {
        if (id.equals(VoxyPayloads.HandshakeC2S.TYPE.id())) {
            this.handshakes.add(class_9139.fromBytes(VoxyPayloads.HandshakeC2S.CODEC, bytes));
            sendConfig();
        } else if (id.equals(VoxyPayloads.BatchChunkRequestC2S.TYPE.id())) {
            VoxyPayloads.BatchChunkRequestC2S batch = class_9139.fromBytes(VoxyPayloads.BatchChunkRequestC2S.CODEC, bytes);
            for (int i = 0; i < batch.count(); i++) {
                Request request = new Request(batch.requestIds()[i], batch.positions()[i], batch.timestamps()[i]);
                this.queue.add(request);
                this.received.add(request);
            }
        } else if (id.equals(VoxyPayloads.CancelRequestC2S.TYPE.id())) {
            int requestId = class_9139.fromBytes(VoxyPayloads.CancelRequestC2S.CODEC, bytes).requestId();
            this.queue.removeIf(r -> r.id() == requestId);
            this.cancelled.add(requestId);
        }
    }

    /** One server tick: every queued request is answered, within the rate limit of the window. */
    public void tick() {
        if (++this.ticks % WINDOW_TICKS == 0) {
            this.servedInWindow = 0;
        }
        byte[] types = new byte[this.queue.size()];
        int[] ids = new int[this.queue.size()];
        int count = 0;
        for (Request request : this.queue) {
            int x = VoxyPayloads.unpackX(request.position());
            int z = VoxyPayloads.unpackZ(request.position());
            byte type;
            if (this.servedInWindow >= this.syncRateLimit) {
                type = 0;
            } else {
                this.servedInWindow++;
                long timestamp = timestampOf(request.position());
                if (Math.max(Math.abs(x), Math.abs(z)) > this.generatedRadius) {
                    type = 2;
                } else if (request.timestamp() >= timestamp) {
                    type = 1;
                } else {
                    this.answers[3]++;
                    send(VoxyPayloads.VoxelColumnS2C.TYPE, VoxyPayloads.VoxelColumnS2C.CODEC, new VoxyPayloads.VoxelColumnS2C(
                            request.id(), x, z, this.dimension, timestamp, columnSections(x, z)));
                    continue;
                }
            }
            this.answers[type]++;
            types[count] = type;
            ids[count++] = request.id();
        }
        this.queue.clear();
        if (count > 0) {
            send(VoxyPayloads.BatchResponseS2C.TYPE, VoxyPayloads.BatchResponseS2C.CODEC,
                    new VoxyPayloads.BatchResponseS2C(types, ids, count));
        }
    }

    /** Minecraft's server list ping on 127.0.0.1:25565, answered until the JVM ends. */
    public void listenForStatus() throws IOException {
        ServerSocket socket = new ServerSocket(25565, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket client = socket.accept()) {
                    answerStatus(client);
                } catch (IOException e) {
                    // Ping interrompu : on attend le suivant.
                }
            }
        }, "GameServer-Status");
        thread.setDaemon(true);
        thread.start();
    }

    /** Handshake and status request, each a VarInt length and a body; the answer is the status JSON. */
    private void answerStatus(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        in.readFully(new byte[readVarInt(in)]);
        in.readFully(new byte[readVarInt(in)]);
        ByteBuf body = Unpooled.buffer();
        class_2540 response = new class_2540(body);
        response.method_10804(0);
        response.method_10814("{\"players\":{\"online\":" + this.playersOnline + ",\"max\":" + this.maxPlayers + "}}");
        ByteBuf packet = Unpooled.buffer();
        new class_2540(packet).method_10804(body.readableBytes());
        packet.writeBytes(body);
        packet.readBytes(client.getOutputStream(), packet.readableBytes());
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.readUnsignedByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** A block changed in that column: its timestamp rises and the client is told. */
    public void changeColumn(int x, int z) {
        long position = VoxyPayloads.packPosition(x, z);
        this.columnTimestamps.put(position, timestampOf(position) + 1);
        send(VoxyPayloads.DirtyColumnsS2C.TYPE, VoxyPayloads.DirtyColumnsS2C.CODEC,
                new VoxyPayloads.DirtyColumnsS2C(new long[]{position}));
    }

    /** The player lost the permission. */
    public void revoke() {
        this.enabled = false;
        sendConfig();
    }

    public <T extends class_8710> void send(class_8710.class_9154<T> type, class_9139<class_2540, T> codec, T payload) {
        ClientPlayNetworking.receive(type.id(), class_9139.toBytes(codec, payload));
    }

    private void sendConfig() {
        send(VoxyPayloads.SessionConfigS2C.TYPE, VoxyPayloads.SessionConfigS2C.CODEC, new VoxyPayloads.SessionConfigS2C(
                this.protocolVersion, this.enabled, this.lodDistance, 0, this.syncRateLimit, this.syncConcurrency,
                this.generationRateLimit, this.generationConcurrency, this.generationEnabled, this.playerBandwidthLimit));
    }

    private long timestampOf(long position) {
        return this.columnTimestamps.getOrDefault(position, this.createdAt);
    }

    /**
     * 1 + floorMod(x + z, 3) sections, Y 0 upwards; section i holds 1 + floorMod(16x + z + i, 4096)
     * blocks of one state, block light on even sections, sky light on all.
     */
    private byte[] columnSections(int x, int z) {
        ByteBuf raw = Unpooled.buffer();
        class_2540 buf = new class_2540(raw);
        int sections = 1 + Math.floorMod(x + z, 3);
        this.sectionsSent += sections;
        buf.method_10804(sections);
        for (int i = 0; i < sections; i++) {
            buf.method_52997(i);
            raw.writeShort(1 + Math.floorMod(16 * x + z + i, 4096));
            writeSingleValue(buf, 1); // etats de blocs
            writeSingleValue(buf, 0); // biomes
            buf.method_52964(i % 2 == 0);
            if (i % 2 == 0) {
                raw.writeZero(2048);
            }
            buf.method_52964(true);
            raw.writeZero(2048);
        }
        byte[] bytes = new byte[raw.readableBytes()];
        raw.readBytes(bytes);
        return bytes;
    }

    /** A paletted container of one value: 0 bits, the value, no longs. */
    private static void writeSingleValue(class_2540 buf, int value) {
        buf.method_52997(0);
        buf.method_10804(value);
        buf.method_10804(0);
    }
}
