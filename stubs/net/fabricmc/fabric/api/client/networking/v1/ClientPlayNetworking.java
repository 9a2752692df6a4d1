// Remplacant de Fabric API : paquets personnalises du client, encodes en octets vers le serveur
// connecte, et decodes a leur retour pour le recepteur de leur identifiant.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Where send() delivers the encoded bytes; null while not connected. */
    private static volatile BiConsumer<class_2960, byte[]> server;

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
                                                                        PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(class_8710 payload) {
        BiConsumer<class_2960, byte[]> target = server;
        if (target == null) {
            throw new IllegalStateException("Impossible d'envoyer un paquet hors connexion");
        }
        class_2960 id = payload.method_56479().id();
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id);
        if (codec == null) {
            throw new IllegalStateException("Paquet C2S non enregistre: " + id);
        }
        target.accept(id, class_9139.toBytes(codec, payload));
    }

    /** Host side: the server the client now sends to, or null on disconnect. */
    public static void connect(BiConsumer<class_2960, byte[]> target) {
        server = target;
    }

    /** Server side: bytes the server sent, decoded and handed to the receiver of that id. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 id, byte[] data) {
        class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            return; // canal inconnu du client : ignore
        }
        handler.receive(class_9139.fromBytes(codec, data), class_310::method_1551);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
