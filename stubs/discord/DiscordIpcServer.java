// Remplacant du client Discord : son socket IPC local ($XDG_RUNTIME_DIR/discord-ipc-0), qui repond
// d'une trame a chaque trame recue et garde ce qu'on lui a envoye.
package discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiscordIpcServer {
    /** Opcode 0 handshake, 1 command; the JSON that came with it. */
    public record Frame(int opcode, JsonObject json) {
    }

    public final List<Frame> received = new CopyOnWriteArrayList<>();

    /** Listens until the JVM ends. */
    public static DiscordIpcServer start() throws IOException {
        Path dir = Path.of(System.getenv("XDG_RUNTIME_DIR"));
        Files.createDirectories(dir);
        Path socket = dir.resolve("discord-ipc-0");
        Files.deleteIfExists(socket);
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socket));
        DiscordIpcServer discord = new DiscordIpcServer();
        Thread thread = new Thread(() -> discord.serve(channel), "Discord-IPC");
        thread.setDaemon(true);
        thread.start();
        return discord;
    }

    /** The frames received once there are that many, or after 5 s. */
    public List<Frame> await(int frames) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; this.received.size() < frames && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        return this.received;
    }

    private void serve(ServerSocketChannel channel) {
        while (channel.isOpen()) {
            try (SocketChannel client = channel.accept()) {
                while (true) {
                    ByteBuffer header = readFully(client, 8);
                    int opcode = header.getInt();
                    ByteBuffer body = readFully(client, header.getInt());
                    JsonObject json = JsonParser.parseString(StandardCharsets.UTF_8.decode(body).toString()).getAsJsonObject();
                    this.received.add(new Frame(opcode, json));
                    JsonObject reply = new JsonObject();
                    if (opcode == 0) {
                        // Discord's READY dispatch also carries a data object with the version,
                        // config and user. This stub sends only cmd and evt.
                        reply.addProperty("cmd", "DISPATCH");
                        reply.addProperty("evt", "READY");
                    } else {
                        // Every opcode other than 0 gets an opcode-1 echo of cmd and nonce with no
                        // data. Discord answers a ping with a pong and closes on a close frame.
                        reply.add("cmd", json.get("cmd"));
                        reply.add("nonce", json.get("nonce"));
                    }
                    byte[] data = reply.toString().getBytes(StandardCharsets.UTF_8);
                    ByteBuffer frame = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
                    frame.putInt(1).putInt(data.length).put(data).flip();
                    while (frame.hasRemaining()) {
                        client.write(frame);
                    }
                }
            } catch (IOException e) {
                // Le client est parti : on attend le suivant.
            }
        }
    }

    private static ByteBuffer readFully(SocketChannel client, int length) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            if (client.read(buf) < 0) {
                throw new IOException("socket ferme");
            }
        }
        return buf.flip();
    }
}
