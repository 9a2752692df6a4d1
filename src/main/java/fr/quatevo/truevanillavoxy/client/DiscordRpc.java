/*
 * Publishes a Discord Rich Presence activity showing the player count of a fixed game server.
 * start launches one daemon thread whose loop, once per minute, pings the server for its status
 * and reopens the IPC connection to the local Discord client when needed. It sends SET_ACTIVITY
 * only when the details text changed or the connection is new. IpcConnection performs the
 * handshake and the length-prefixed framing, while UnixSocket and WindowsPipe supply the byte
 * transport. Only the loop thread touches the connection field, and any failure closes it so that
 * the next pass reconnects.
 */
package fr.quatevo.truevanillavoxy.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimal Discord Rich Presence client. Talks to the local Discord client over
 * its IPC pipe.
 */
@Environment(EnvType.CLIENT)
final class DiscordRpc {

    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    private static final String CLIENT_ID = "YOUR_DISCORD_CLIENT_ID";
    private static final String SERVER_HOST = "play.server.example";
    private static final int SERVER_PORT = 25565;

    private static final String LARGE_IMAGE = "https://img.example/logo.png";
    private static final String LARGE_TEXT = "play.server.example";
    private static final String LARGE_URL = "https://www.server.example/";
    private static final String BUTTON_LABEL = "Rejoindre !";
    private static final String BUTTON_URL = "https://www.server.example/";

    private static final long UPDATE_INTERVAL_MS = 60_000L;
    /**
     * Captured once at class load, so the elapsed time shown counts from then and does not restart
     * when the connection is reopened.
     */
    private static final long startTimestamp = System.currentTimeMillis();

    private static volatile boolean running = false;
    private static IpcConnection connection;

    private DiscordRpc() {
    }

    /**
     * Synchronized together with the running check, so concurrent calls start only one thread.
     */
    static synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(DiscordRpc::loop, "TrueVanillaVoxy-DiscordRPC");
        thread.setDaemon(true);
        thread.start();
    }

    private static void loop() {
        // Null means the activity must be sent on the next successful pass.
        String lastDetails = null;
        while (running) {
            try {
                // Fetched on every pass before connecting. It never throws and returns the host
                // name when the server can't be queried.
                String details = fetchPlayerCountDetails();

                if (connection == null || !connection.isOpen()) {
                    connection = IpcConnection.connect(CLIENT_ID);
                    if (connection != null) {
                        LOGGER.info("[TrueVanillaVoxy] Discord RPC connecte");
                        // Cleared so a new connection always receives the activity, even when the
                        // text has not changed.
                        lastDetails = null;
                    }
                }

                if (connection != null && (lastDetails == null || !lastDetails.equals(details))) {
                    connection.setActivity(buildActivity(details));
                    lastDetails = details;
                }
            } catch (Exception e) {
                LOGGER.debug("[TrueVanillaVoxy] Discord RPC: {}", e.toString());
                closeQuietly();
            }
            try {
                // The full interval is slept even after an error, so reconnect attempts happen at
                // most once per minute.
                Thread.sleep(UPDATE_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Clears the field before closing, so the loop's next check sees no connection.
     */
    private static void closeQuietly() {
        IpcConnection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    /**
     * Only details varies between calls. The start timestamp is the fixed class-load time in
     * milliseconds.
     */
    private static JsonObject buildActivity(String details) {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", 0); // "Joue a ..."

        activity.addProperty("details", details);

        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", startTimestamp);
        activity.add("timestamps", timestamps);

        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", LARGE_IMAGE);
        assets.addProperty("large_text", LARGE_TEXT);
        assets.addProperty("large_url", LARGE_URL);
        activity.add("assets", assets);

        JsonArray buttons = new JsonArray();
        JsonObject button = new JsonObject();
        button.addProperty("label", BUTTON_LABEL);
        button.addProperty("url", BUTTON_URL);
        buttons.add(button);
        activity.add("buttons", buttons);

        return activity;
    }

    /** Returns a Discord-style player count line, falling back to the host. */
    private static String fetchPlayerCountDetails() {
        // Speaks the game's server-list status exchange. Every packet is a VarInt length followed
        // by a packet id and its fields: first a handshake (host, unsigned short port, next state
        // 1), then an empty status request, then the reply, which carries one length-prefixed JSON
        // string.
        try (Socket socket = new Socket()) {
            // Both the connect and each read give up after 4000 ms, so an unreachable server only
            // delays this pass.
            socket.connect(new InetSocketAddress(SERVER_HOST, SERVER_PORT), 4000);
            socket.setSoTimeout(4000);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake (next state = status).
            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(handshake);
            h.writeByte(0x00); // packet id
            writeVarInt(h, -1); // protocol version
            byte[] host = SERVER_HOST.getBytes(StandardCharsets.UTF_8);
            writeVarInt(h, host.length);
            h.write(host);
            h.writeShort(SERVER_PORT);
            writeVarInt(h, 1); // next state = status

            // The handshake is built in its own buffer first because its length prefix must be
            // written before it.
            writeVarInt(out, handshake.size());
            out.write(handshake.toByteArray());
            // Status request.
            writeVarInt(out, 1);
            out.writeByte(0x00);
            out.flush();

            // Only the JSON string of the reply is used, so the outer length and the packet id are
            // read and discarded.
            readVarInt(in); // packet length
            readVarInt(in); // packet id
            int jsonLength = readVarInt(in);
            // Rejects a non-positive length or one above 2 MiB before allocating the array.
            if (jsonLength <= 0 || jsonLength > 2 * 1024 * 1024) {
                throw new IOException("taille JSON invalide");
            }
            byte[] jsonBytes = new byte[jsonLength];
            in.readFully(jsonBytes);

            JsonObject status = JsonParser.parseString(new String(jsonBytes, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject players = status.getAsJsonObject("players");
            // Missing or non-numeric fields throw and fall through to the host-name fallback. For
            // example, online 3 and max 20 give "3/20 Joueurs en ligne".
            int online = players.get("online").getAsInt();
            int max = players.get("max").getAsInt();
            return online + "/" + max + " Joueurs en ligne";
        } catch (Exception e) {
            return SERVER_HOST;
        }
    }

    /**
     * Writes seven bits per byte, lowest group first, with the high bit set on every byte but the
     * last. 300 becomes 0xAC 0x02. The unsigned shift makes negative values end after five bytes,
     * so -1 becomes FF FF FF FF 0F.
     */
    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value & 0x7F);
    }

    /**
     * Inverse of writeVarInt: 0xAC 0x02 gives 44 | 2 << 7 = 300. A sixth byte makes size exceed 5
     * and throws.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0;
        int size = 0;
        int b;
        do {
            b = in.readUnsignedByte();
            value |= (b & 0x7F) << (size++ * 7);
            if (size > 5) {
                throw new IOException("varint trop long");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Minimal Discord IPC transport (Unix domain socket or Windows named pipe). */
    @Environment(EnvType.CLIENT)
    private abstract static class IpcConnection {

        /**
         * Sends the version 1 handshake with the client id and waits for one reply frame, whose
         * content is discarded. On an IOException the transport is closed and null is returned.
         */
        static IpcConnection connect(String clientId) {
            IpcConnection c = openTransport();
            if (c == null) {
                return null;
            }
            try {
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", clientId);
                c.writeFrame(0, handshake.toString());
                c.readFrame();
                return c;
            } catch (IOException e) {
                c.close();
                return null;
            }
        }

        /**
         * On Windows it tries the pipes numbered 0 to 9 in order and the first one that opens
         * wins. Elsewhere it scans each directory for sockets 0 to 9, skips paths that don't
         * exist, and closes any channel that fails to connect. It returns null when nothing
         * connects.
         */
        private static IpcConnection openTransport() {
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("win")) {
                for (int i = 0; i < 10; i++) {
                    try {
                        RandomAccessFile pipe = new RandomAccessFile("\\\\?\\pipe\\discord-ipc-" + i, "rw");
                        return new WindowsPipe(pipe);
                    } catch (Exception ignored) {
                    }
                }
                return null;
            }
            for (Path dir : unixSocketDirs()) {
                for (int i = 0; i < 10; i++) {
                    Path candidate = dir.resolve("discord-ipc-" + i);
                    if (!Files.exists(candidate)) {
                        continue;
                    }
                    SocketChannel channel = null;
                    try {
                        channel = SocketChannel.open(StandardProtocolFamily.UNIX);
                        channel.connect(UnixDomainSocketAddress.of(candidate));
                        return new UnixSocket(channel);
                    } catch (Exception ignored) {
                        try {
                            if (channel != null) channel.close();
                        } catch (IOException ignoredClose) {
                        }
                    }
                }
            }
            return null;
        }

        /**
         * For each environment variable that is set, it adds the base directory and then its two
         * sandbox subdirectories, keeping that order; /tmp is always added last. Several variables
         * pointing to the same place simply produce repeated entries.
         */
        private static List<Path> unixSocketDirs() {
            List<Path> dirs = new ArrayList<>();
            for (String env : new String[]{"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                String value = System.getenv(env);
                if (value != null) {
                    Path base = Path.of(value);
                    dirs.add(base);
                    dirs.add(base.resolve("app/com.discordapp.Discord"));
                    dirs.add(base.resolve("snap.discord"));
                }
            }
            dirs.add(Path.of("/tmp"));
            return dirs;
        }

        /**
         * Implementations must send every remaining byte.
         */
        abstract void write(ByteBuffer buf) throws IOException;

        /**
         * Implementations must fill the buffer completely or throw.
         */
        abstract void readFully(ByteBuffer buf) throws IOException;

        abstract boolean isOpen();

        abstract void close();

        /**
         * A frame is a little-endian int opcode, an int byte length, then the UTF-8 JSON. For
         * example, "{}" with opcode 1 is 10 bytes, with a length field of 2.
         */
        final void writeFrame(int opcode, String json) throws IOException {
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buf = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(opcode);
            buf.putInt(data.length);
            buf.put(data);
            buf.flip();
            write(buf);
        }

        /**
         * Only consumes a reply: the opcode is ignored and the body is read and thrown away. A
         * length outside 0..1 MiB throws before allocating.
         */
        final void readFrame() throws IOException {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            readFully(header);
            header.flip();
            header.getInt(); // opcode
            int length = header.getInt();
            if (length < 0 || length > 1024 * 1024) {
                throw new IOException("frame IPC invalide");
            }
            ByteBuffer body = ByteBuffer.allocate(length);
            readFully(body);
        }

        void setActivity(JsonObject activity) throws IOException {
            JsonObject args = new JsonObject();
            // Sends this process's pid, and the nonce string comes from System.nanoTime. Exactly
            // one reply frame is then read as the acknowledgement.
            args.addProperty("pid", ProcessHandle.current().pid());
            args.add("activity", activity);

            JsonObject payload = new JsonObject();
            payload.addProperty("cmd", "SET_ACTIVITY");
            payload.add("args", args);
            payload.addProperty("nonce", Long.toString(System.nanoTime()));

            writeFrame(1, payload.toString());
            readFrame(); // acknowledgement
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class UnixSocket extends IpcConnection {

        private final SocketChannel channel;

        UnixSocket(SocketChannel channel) {
            this.channel = channel;
        }

        @Override
        void write(ByteBuffer buf) throws IOException {
            // A channel write may send only part of the buffer, so it loops until nothing remains.
            while (buf.hasRemaining()) {
                channel.write(buf);
            }
        }

        @Override
        void readFully(ByteBuffer buf) throws IOException {
            while (buf.hasRemaining()) {
                // A read of -1 means the peer closed the socket, which becomes an IOException that
                // the loop handles.
                if (channel.read(buf) < 0) {
                    throw new IOException("socket ferme");
                }
            }
        }

        @Override
        boolean isOpen() {
            return channel.isOpen();
        }

        @Override
        void close() {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class WindowsPipe extends IpcConnection {

        private final RandomAccessFile pipe;
        /**
         * isOpen reports only this flag, and only close clears it. A pipe broken by the peer
         * therefore still counts as open until a read or write fails and the loop closes it.
         */
        private volatile boolean open = true;

        WindowsPipe(RandomAccessFile pipe) {
            this.pipe = pipe;
        }

        @Override
        void write(ByteBuffer buf) throws IOException {
            // Copies the remaining bytes out of the buffer, which advances its position, then
            // writes them in one call.
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            pipe.write(bytes);
        }

        @Override
        void readFully(ByteBuffer buf) throws IOException {
            // Blocks until every requested byte has arrived, or throws when the pipe ends first.
            byte[] bytes = new byte[buf.remaining()];
            pipe.readFully(bytes);
            buf.put(bytes);
        }

        @Override
        boolean isOpen() {
            return open;
        }

        @Override
        void close() {
            open = false;
            try {
                pipe.close();
            } catch (IOException ignored) {
            }
        }
    }
}
