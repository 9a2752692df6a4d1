package fr.quatevo.truevanillavoxy.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Point d'entrée client : enregistrement des paquets, handshake à la connexion,
 * réception de la configuration de session, requêtes de colonnes et transmission
 * des colonnes reçues au traitement.
 *
 * Cycle :
 *  1. Types de paquets C2S et S2C enregistrés auprès de Fabric.
 *  2. Connexion Play (hors solo) : le client annonce son protocole et ses capacités.
 *  3. Le serveur répond par la configuration de session, `enabled` compris.
 *     Le client stocke le tout.
 *  4. Le tick client fait avancer le scan sous surveillance backpressure.
 *  5. Les réponses S2C arrivent via `client.execute()` et mettent à jour la queue/cache.
 *  6. Les colonnes reçues sont confiées à `ColumnProcessor`.
 */
@Environment(EnvType.CLIENT)
public final class TrueVanillaVoxyClient implements ClientModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    private static volatile boolean serverEnabled = false;
    private static volatile LodRequestManager requestManager;
    private static final ColumnProcessor columnProcessor = new ColumnProcessor();

    @Override
    public void onInitializeClient() {
        VoxyBridge.init();
        registerPayloadTypes();
        registerReceivers();
        registerLifecycle();
        DiscordRpc.start();
        LOGGER.info("[TrueVanillaVoxy] Client initialise (protocole VSS v{})", VoxyPayloads.PROTOCOL_VERSION);
    }

    // --- Enregistrement des types de paquets ---

    private static void registerPayloadTypes() {
        PayloadTypeRegistry.playC2S().register(VoxyPayloads.HandshakeC2S.TYPE, VoxyPayloads.HandshakeC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(VoxyPayloads.BatchChunkRequestC2S.TYPE, VoxyPayloads.BatchChunkRequestC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(VoxyPayloads.CancelRequestC2S.TYPE, VoxyPayloads.CancelRequestC2S.CODEC);
        PayloadTypeRegistry.playC2S().register(VoxyPayloads.BandwidthUpdateC2S.TYPE, VoxyPayloads.BandwidthUpdateC2S.CODEC);
        PayloadTypeRegistry.playS2C().register(VoxyPayloads.SessionConfigS2C.TYPE, VoxyPayloads.SessionConfigS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(VoxyPayloads.BatchResponseS2C.TYPE, VoxyPayloads.BatchResponseS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(VoxyPayloads.DirtyColumnsS2C.TYPE, VoxyPayloads.DirtyColumnsS2C.CODEC);
        PayloadTypeRegistry.playS2C().register(VoxyPayloads.VoxelColumnS2C.TYPE, VoxyPayloads.VoxelColumnS2C.CODEC);
    }

    // --- Enregistrement des récepteurs ---

    private static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(VoxyPayloads.SessionConfigS2C.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                LOGGER.info("[TrueVanillaVoxy] Config session recue (protocole v{}, distance LOD: {} chunks, actif: {})",
                        payload.protocolVersion(), payload.lodDistanceChunks(), payload.enabled());
                // The version must equal PROTOCOL_VERSION exactly. On a mismatch, ticking and
                // processing scheduling run with serverEnabled false.
                if (payload.protocolVersion() != VoxyPayloads.PROTOCOL_VERSION) {
                    LOGGER.warn("[TrueVanillaVoxy] Protocole serveur incompatible v{} (client: v{})",
                            payload.protocolVersion(), VoxyPayloads.PROTOCOL_VERSION);
                    serverEnabled = false;
                    return;
                }
                boolean wasEnabled = serverEnabled;
                serverEnabled = payload.enabled();
                if (payload.enabled()) {
                    // Each enabled config builds a new manager, so all tracking state starts
                    // empty.
                    requestManager = new LodRequestManager(payload);
                } else {
                    requestManager = null;
                    if (wasEnabled) {
                        // Transition actif -> inactif : purge des colonnes reçues de ce serveur.
                        LOGGER.info("[TrueVanillaVoxy] LODs desactives par le serveur - dechargement des chunks recus");
                        // Processing is stopped before the stored columns of this server are
                        // purged.
                        columnProcessor.shutdown();
                        VoxyPurger.purgeCurrentServer();
                    } else {
                        // Inactif des la premiere configuration recue.
                        LOGGER.info("[TrueVanillaVoxy] LODs desactives par le serveur (permission manquante ?)");
                    }
                }
            });
        });

        // BatchResponse : reponses sans contenu (limite de debit, a jour, non genere) par requestId.
        ClientPlayNetworking.registerGlobalReceiver(VoxyPayloads.BatchResponseS2C.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                // The volatile field is read once, so the whole batch uses one manager even if a
                // new config replaces it meanwhile.
                LodRequestManager manager = requestManager;
                if (manager == null) return;
                for (int i = 0; i < payload.count(); i++) {
                    int requestId = payload.requestIds()[i];
                    byte type = payload.responseTypes()[i];
                    switch (type) {
                        // Any other response byte is only logged.
                        case VoxyPayloads.RESPONSE_RATE_LIMITED -> manager.onRateLimited(requestId);
                        case VoxyPayloads.RESPONSE_UP_TO_DATE -> manager.onUpToDate(requestId);
                        case VoxyPayloads.RESPONSE_NOT_GENERATED -> manager.onNotGenerated(requestId);
                        default -> LOGGER.warn("[TrueVanillaVoxy] Type de reponse inconnu: {}", type);
                    }
                }
            });
        });

        // DirtyColumns : colonnes modifiees cote serveur, revalidees au prochain scan.
        ClientPlayNetworking.registerGlobalReceiver(VoxyPayloads.DirtyColumnsS2C.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                LodRequestManager manager = requestManager;
                if (manager != null) manager.onDirtyColumns(payload.dirtyPositions());
            });
        });

        // COLUMN : met a jour le suivi de la requete puis confie la colonne a `ColumnProcessor`.
        ClientPlayNetworking.registerGlobalReceiver(VoxyPayloads.VoxelColumnS2C.TYPE, (payload, context) -> {
            context.client().execute(() -> {
                LodRequestManager manager = requestManager;
                if (manager != null) {
                    manager.onColumnReceived(payload.requestId(), payload.columnTimestamp());
                }
                // The column is handed to processing even when no manager exists.
                columnProcessor.offer(payload);
            });
        });
    }

    // --- Cycle de la connexion ---

    private static void registerLifecycle() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // State is reset on every join, so settings from the previous server are never reused.
            serverEnabled = false;
            requestManager = null;

            // Handshake : annonce du protocole et des capacites au serveur.
            if (class_310.method_1551().method_1542()) return; // solo

            try {
                // Capability bit 1 is set only when VoxyBridge reports availability.
                int capabilities = VoxyBridge.isAvailable() ? 1 : 0;
                ClientPlayNetworking.send(new VoxyPayloads.HandshakeC2S(VoxyPayloads.PROTOCOL_VERSION, capabilities));
                LOGGER.info("[TrueVanillaVoxy] Handshake envoye au serveur");
            } catch (Exception e) {
                // Serveur sans TrueVanillaVoxy : cas normal, journalise en debug.
                LOGGER.debug("[TrueVanillaVoxy] Handshake impossible (serveur sans TrueVanillaVoxy): {}", e.getMessage());
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            LodRequestManager manager = requestManager;
            if (manager != null) manager.disconnect();
            // The processor is shut down on every disconnect, even when no manager was active.
            columnProcessor.shutdown();
            serverEnabled = false;
            requestManager = null;
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            LodRequestManager manager = requestManager;
            // Requests run only with both a manager and serverEnabled. Processing scheduling runs
            // every tick and receives the flag.
            if (manager != null && serverEnabled) manager.tick(columnProcessor.queuedCount());
            columnProcessor.scheduleProcessing(serverEnabled);
        });
    }
}
