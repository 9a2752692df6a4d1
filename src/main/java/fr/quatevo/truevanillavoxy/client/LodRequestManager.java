package fr.quatevo.truevanillavoxy.client;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_746;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Boucle de scan actif côté client : parcourt les colonnes autour du joueur
 * dans la distance de LOD et construit les demandes envoyées au serveur.
 *
 * Stratégie en spirale (du centre vers l'extérieur) :
 *  - Le scan parcourt le plateau couche par couche (ring 0, 1, 2, ...).
 *  - Hors de la zone forcée, une colonne dont le chunk est chargé localement est validée
 *    sans demande au serveur.
 *  - Sinon une demande est enfilée si la colonne est inconnue, sale, à retenter ou pas
 *    encore validée cette session ; les colonnes non générées (0) sont ignorées.
 *    Le premier anneau à scanner n'avance que sur les couches entièrement satisfaites.
 *  - Arrêt à la distance LOD de la configuration de session, ou au budget épuisé.
 *  - La file se draine au fil du temps (backpressure), l'arrivée d'un payload libère le slot.
 *
 * Thread : tout le traitement (tick, scan, drainQueue, sendBatch, sweep) s'exécute
 * sur le client thread ; les callbacks réseau (onColumnReceived, onUpToDate, onNotGenerated,
 * onRateLimited, onDirtyColumns) arrivent via client.execute() depuis le Netty thread, donc
 * aucune section d'accès concurrent sur les collections internes n'est nécessaire.
 */
@Environment(EnvType.CLIENT)
final class LodRequestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("TrueVanillaVoxy");

    /**
     * Ten seconds.
     */
    private static final long TIMEOUT_NANOS = 10_000_000_000L;
    private static final int SCAN_INTERVAL_TICKS = 20;
    private static final int MIN_SEND_PER_TICK = 16;
    private static final int MAX_SEND_PER_TICK = 1024;

    /** Rayon où les colonnes passent par le serveur même si le chunk est chargé localement. */
    private static final int FORCE_LOD_RADIUS = 4;

    private final VoxyPayloads.SessionConfigS2C config;

    // === État de la réconciliation (persisté entre chunks) ===
    // Valeur = timestamp : >0 ok, 0 non généré, -1 pas encore envoyé
    private final Long2LongOpenHashMap columnTimestamps = new Long2LongOpenHashMap();
    // Colonnes signalées modifiées par le serveur, à revalider.
    private final LongOpenHashSet dirtyColumns = new LongOpenHashSet();
    // Colonnes à retenter après une réponse de limite de débit.
    private final LongOpenHashSet rateLimitRetry = new LongOpenHashSet();
    // Colonnes déjà validées cette session (UP_TO_DATE, colonne reçue ou chunk chargé localement).
    private final LongOpenHashSet validatedThisSession = new LongOpenHashSet();

    // === Pending tracking (IDs de vie limitée, incrémentés à chaque envoi) ===
    // position (long packed X/Z) -> instant d'envoi (System.nanoTime)
    private final Long2LongOpenHashMap pendingSendTime = new Long2LongOpenHashMap();
    // requestId -> position
    private final Int2LongOpenHashMap requestIdToPos = new Int2LongOpenHashMap();
    // position -> requestId
    private final Long2IntOpenHashMap posToRequestId = new Long2IntOpenHashMap();
    // Compteur monotone des ids de demande (assignés dans sendBatch).
    private int nextRequestId = 0;

    // === Position de suivi ===
    private int lastChunkX = Integer.MIN_VALUE, lastChunkZ = Integer.MIN_VALUE;
    private class_5321<class_1937> lastDimension;

    // === Scan spirale ===

    // Premier anneau de la spirale encore à scanner.
    // Réinitialisé à 0 à chaque changement de position joueur, de colonnes sales ou d'envoi expiré.
    private int confirmedRing = 0;
    /**
     * Starting at INTERVAL - 1 makes the first tick scan immediately.
     */
    private int scanTickCounter = SCAN_INTERVAL_TICKS - 1;
    private boolean skipNextScan = false;

    // === Queue d'envoi (backpressure) ===
    private long[] queuePositions = new long[0];
    private long[] queueTimestamps = new long[0];
    private int queueSize = 0;
    private int queueIndex = 0;

    // Limite d'envoi par tick (protection charge réseau), ajustée selon le nombre de colonnes
    // enfilées au dernier scan.
    private int maxSendPerTick = MIN_SEND_PER_TICK;

    // Buffers réutilisés pour les batch, pas de ré-allocation par tick. sendBatch construit
    // une copie exacte du format de paquet à partir de ces tampons.
    private int[] sendIds = new int[MAX_SEND_PER_TICK];
    private long[] sendPositions = new long[MAX_SEND_PER_TICK];
    private long[] sendTimestamps = new long[MAX_SEND_PER_TICK];

    LodRequestManager(VoxyPayloads.SessionConfigS2C config) {
        // These defaults are the miss sentinels that get/remove return. -1 is an unknown column,
        // Long.MIN_VALUE is an unknown request id, and -1 is a position with no id.
        this.columnTimestamps.defaultReturnValue(-1L);
        this.requestIdToPos.defaultReturnValue(Long.MIN_VALUE);
        this.posToRequestId.defaultReturnValue(-1);
        this.config = config;
    }

    // --- Tick principal ---

    /**
     * @param columnQueueSize taille courante du backlog de colonnes en attente de traitement
     *                        local ; réduit le budget de scan ou le suspend au-delà d'une limite.
     */
    void tick(int columnQueueSize) {
        if (!config.enabled()) return;

        class_310 mc = class_310.method_1551();
        class_746 player = mc.field_1724;
        class_638 world = mc.field_1687;
        if (player == null || player.method_29504() || world == null) return;

        // An arithmetic shift floors negative block coordinates, so -1 maps to chunk -1.
        int playerCx = player.method_31477() >> 4;
        int playerCz = player.method_31479() >> 4;

        // Si le joueur a changé dimension, toutes les colonnes connues sont périmées.
        class_5321<class_1937> dim = world.method_27983();
        // lastDimension is null on the first tick, so no reset happens then.
        if (lastDimension != null && !dim.equals(lastDimension)) {
            onDimensionChange();
        }
        lastDimension = dim;

        // Position chunk a changé -> l'état hors de portée est purgé, la spirale redémarre au centre.
        if (playerCx != lastChunkX || playerCz != lastChunkZ) {
            // Keeps a 32-chunk margin beyond the LOD distance, so short movements do not discard
            // state.
            int pruneDistance = effectiveLodDistance() + 32;
            pruneTimestamps(playerCx, playerCz, pruneDistance);
            prunePositions(dirtyColumns, playerCx, playerCz, pruneDistance);
            prunePositions(rateLimitRetry, playerCx, playerCz, pruneDistance);
            prunePositions(validatedThisSession, playerCx, playerCz, pruneDistance);
            pruneAndCancelPending(playerCx, playerCz, pruneDistance);
            lastChunkX = playerCx;
            lastChunkZ = playerCz;
            confirmedRing = 0;
            // After a reset to 0, the next scan runs a full interval later.
            scanTickCounter = 0;
        }

        // A backlog of 6000 or more skips scanning, the timeout sweep and draining for this tick.
        if (columnQueueSize >= 6000) return;

        if (++scanTickCounter >= SCAN_INTERVAL_TICKS) {
            scanTickCounter = 0;
            if (skipNextScan) {
                // Une réponse de limite de débit vient d'arriver ; laisser passer un cycle
                // de scan, puis reprendre.
                skipNextScan = false;
            } else {
                // For example, concurrency 32 gives 128; with a rate limit of 100 the budget is
                // 100.
                int budget = Math.min(config.syncConcurrency() * 4, config.syncRateLimit());
                // Réduction progressive du budget de requêtes si le backlog local grandit,
                // sans jamais descendre à zéro : le halt strict au-dessus du seuil est déjà
                // couvert par la garde plus haut dans cette méthode.
                if (columnQueueSize > 0) {
                    int halt = 6000;
                    // The budget shrinks linearly with the backlog. Budget 100 with backlog 1500
                    // gives 100 × 0.75 = 75. Backlog 5990 gives round(0.17) = 0, which max lifts
                    // to 1.
                    budget = Math.max(1, Math.round(budget * Math.max(0.0f, 1.0f - (float) columnQueueSize / halt)));
                }
                int queued = scan(playerCx, playerCz, world, budget);
                if (queued > 0) {
                    // Spreads the queued columns over the next scan interval, rounding up. 100
                    // queued gives 5, raised to 16. 40000 queued gives 2000, capped at 1024. The
                    // cap keeps drainQueue within the sendIds/sendPositions buffers.
                    maxSendPerTick = Math.min(MAX_SEND_PER_TICK, Math.max(MIN_SEND_PER_TICK, (queued + SCAN_INTERVAL_TICKS - 1) / SCAN_INTERVAL_TICKS));
                }
            }
            timeoutSweep();
        }

        if (queueIndex < queueSize) {
            int sent = drainQueue();
            if (sent > 0) sendBatch(sent);
        }
    }

    // --- Scan spirale ---

    private int scan(int playerCx, int playerCz, class_638 world, int budget) {
        int lodDistance = effectiveLodDistance();
        // The queue arrays only grow, so a smaller budget reuses them.
        if (queuePositions.length < budget) {
            queuePositions = new long[budget];
            queueTimestamps = new long[budget];
        }
        int count = 0;

        // Des colonnes sont à retenter après limitation de débit : la spirale repart du centre
        // pour les retrouver.
        if (!rateLimitRetry.isEmpty()) confirmedRing = 0;

        int localConfirmed = confirmedRing;

        for (int ring = localConfirmed; ring <= lodDistance; ring++) {
            if (ring == 0) {
                // Centre : envoyé selon l'état de la colonne, sans raccourci chunk local.
                long center = VoxyPayloads.packPosition(playerCx, playerCz);
                if (!pendingSendTime.containsKey(center)) {
                    long ts = columnTimestamps.get(center);
                    boolean mustSend = (ts == -1L)
                            || dirtyColumns.contains(center)
                            || rateLimitRetry.contains(center)
                            || !validatedThisSession.contains(center);
                    // Ring 0 is counted as done whether or not the centre was queued. A timestamp
                    // of 0 (not generated) is never queued.
                    if (mustSend && ts != 0L && count < budget) {
                        queuePositions[count] = center;
                        queueTimestamps[count] = ts;
                        count++;
                    }
                }
                localConfirmed = ring + 1;
                continue;
            }

            boolean satisfied = true;
            // Rings 1 to FORCE_LOD_RADIUS go to the server even when the chunk is loaded locally.
            boolean inForceZone = ring <= FORCE_LOD_RADIUS;
            int ringPerim = 8 * ring;

            for (int k = 0; k < ringPerim; k++) {
                // The budget check comes before this cell is visited. confirmedRing keeps its last
                // value, so this ring is walked again on the next scan.
                if (count >= budget) {
                    // Budget épuisé : l'anneau courant reste à confirmer au prochain scan.
                    confirmedRing = localConfirmed;
                    queueSize = count;
                    queueIndex = 0;
                    return count;
                }
                // Each ring r has 8r cells walked as four edges of 2r cells. For r = 1, k = 0..7
                // gives edges 0..3 with offsets 0..1, covering the eight neighbours once each.
                int edge = k / (2 * ring);
                int offset = k % (2 * ring);
                int cx, cz;

                switch (edge) {
                    case 0 -> { cx = playerCx - ring + offset; cz = playerCz - ring; }
                    case 1 -> { cx = playerCx + ring; cz = playerCz - ring + offset; }
                    case 2 -> { cx = playerCx + ring - offset; cz = playerCz + ring; }
                    default -> { cx = playerCx - ring; cz = playerCz + ring - offset; }
                }

                // Chunk chargé localement (hors zone forcée) : pas besoin du serveur.
                if (!inForceZone && world.method_2935().method_12123(cx, cz)) {
                    long packed = VoxyPayloads.packPosition(cx, cz);
                    // Aucun envoi serveur nécessaire ; horodatage local si la colonne est encore inconnue.
                    if (columnTimestamps.get(packed) == -1L) {
                        columnTimestamps.put(packed, VoxyPayloads.epochSeconds());
                    }
                    // Satisfaction immédiate de la colonne (le contenu local fait foi).
                    validatedThisSession.add(packed);
                    continue;
                }

                long packed = VoxyPayloads.packPosition(cx, cz);

                // An in-flight column is skipped without clearing satisfied, so it does not hold
                // the ring back.
                if (pendingSendTime.containsKey(packed)) continue;

                // Décision d'envoi : colonne fiable -> sauter.
                long ts = columnTimestamps.get(packed);
                boolean mustSend = (ts == -1L)
                        || dirtyColumns.contains(packed)
                        || rateLimitRetry.contains(packed)
                        || !validatedThisSession.contains(packed);
                // Not-generated columns are skipped and never re-requested while their timestamp
                // stays 0. onDirtyColumns ignores them, so only pruning or a dimension change
                // clears this.
                if (ts == 0L) {
                    continue;
                }
                if (!mustSend) continue;

                satisfied = false;
                queuePositions[count] = packed;
                queueTimestamps[count] = ts;
                count++;
            }

            if (satisfied && localConfirmed == ring) {
                localConfirmed = ring + 1;
            }
        }

        confirmedRing = localConfirmed;
        queueSize = count;
        queueIndex = 0;
        return count;
    }

    // --- Distance LOD ---

    private int effectiveLodDistance() {
        return config.lodDistanceChunks();
    }

    // --- Drain ---

    private int drainQueue() {
        // One timestamp is shared by every request in this batch.
        long now = System.nanoTime();
        int count = 0;
        while (count < maxSendPerTick && queueIndex < queueSize) {
            // Draining stops for this tick once the number of in-flight requests reaches
            // syncConcurrency.
            if (pendingSendTime.size() >= config.syncConcurrency()) break; // backpressure
            long packed = queuePositions[queueIndex];
            long timestamp = queueTimestamps[queueIndex];
            queueIndex++;
            if (pendingSendTime.containsKey(packed)) continue;
            sendPositions[count] = packed;
            sendTimestamps[count] = timestamp;
            pendingSendTime.put(packed, now);
            rateLimitRetry.remove(packed);
            dirtyColumns.remove(packed);
            count++;
        }
        return count;
    }

    private void sendBatch(int count) {
        // Un identifiant de vie limitée est assigné à chaque demande du batch et mémorisé
        // pour corréler les réponses qui reviendront plus tard sous cet id.
        for (int i = 0; i < count; i++) {
            int id = nextRequestId++;
            sendIds[i] = id;
            requestIdToPos.put(id, sendPositions[i]);
            posToRequestId.put(sendPositions[i], id);
        }
        // Copies are taken because the send buffers are overwritten on the next batch.
        try {
            // Le paquet reçoit des copies aux dimensions exactes du batch.
            int[] ids = new int[count];
            long[] positions = new long[count];
            long[] timestamps = new long[count];
            System.arraycopy(sendIds, 0, ids, 0, count);
            System.arraycopy(sendPositions, 0, positions, 0, count);
            System.arraycopy(sendTimestamps, 0, timestamps, 0, count);
            ClientPlayNetworking.send(new VoxyPayloads.BatchChunkRequestC2S(ids, positions, timestamps, count));
        } catch (Exception e) {
            // Envoi échoué -> retirer les entrées pour ne pas créer de spectres.
            LOGGER.error("[TrueVanillaVoxy] Echec envoi batch de requetes", e);
            // Rolling back frees the concurrency slots at once instead of waiting for the timeout.
            for (int i = 0; i < count; i++) {
                removeByRequestId(sendIds[i]);
            }
        }
    }

    // --- Réponses serveur ---

    void onColumnReceived(int requestId, long columnTimestamp) {
        long packed = removeByRequestId(requestId);
        // Long.MIN_VALUE means the id is not tracked: it timed out, was pruned, was cancelled or
        // was already answered. The late response is dropped without touching any state.
        if (packed == Long.MIN_VALUE) return;
        // Une réponse fraîche satisfait la revalidation de session.
        dirtyColumns.remove(packed);
        columnTimestamps.put(packed, columnTimestamp);
        validatedThisSession.add(packed);
    }

    void onUpToDate(int requestId) {
        long packed = removeByRequestId(requestId);
        if (packed == Long.MIN_VALUE) return;
        validatedThisSession.add(packed);
        // An existing timestamp is kept; the local clock is used only for an unknown column.
        if (columnTimestamps.get(packed) == -1L) {
            columnTimestamps.put(packed, VoxyPayloads.epochSeconds());
        }
    }

    void onNotGenerated(int requestId) {
        long packed = removeByRequestId(requestId);
        if (packed == Long.MIN_VALUE) return;
        columnTimestamps.put(packed, 0L);
    }

    void onRateLimited(int requestId) {
        long packed = removeByRequestId(requestId);
        if (packed != Long.MIN_VALUE) rateLimitRetry.add(packed);
        // Set even when the id is unknown, so one scan cycle is always skipped.
        skipNextScan = true;
    }

    void onDirtyColumns(long[] packedPositions) {
        boolean any = false;
        for (long p : packedPositions) {
            long ts = columnTimestamps.get(p);
            // Only columns with a positive timestamp are marked dirty. Unknown (-1) and
            // not-generated (0) positions are ignored.
            if (ts > 0L) {
                dirtyColumns.add(p);
                any = true;
            }
        }
        if (any) {
            // Une colonne connue a des donnees potentiellement perimees :
            // la spirale reprend au centre pour piocher la revalidation.
            confirmedRing = 0;
            scanTickCounter = 0;
        }
    }

    // --- Suivi interne ---

    /** Retire un requestId des collections de suivi ; retourne la position ou Long.MIN_VALUE. */
    private long removeByRequestId(int requestId) {
        long packed = requestIdToPos.remove(requestId);
        if (packed == Long.MIN_VALUE) return Long.MIN_VALUE;
        posToRequestId.remove(packed);
        pendingSendTime.remove(packed);
        return packed;
    }

    /** Balaye les envois en attente plus vieux que le délai d'expiration et les libère. */
    private void timeoutSweep() {
        long now = System.nanoTime();
        var iterator = pendingSendTime.long2LongEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            // Comparing a difference of nanoTime values stays correct across wrap-around. An
            // expired entry frees a concurrency slot without a cancel being sent. A later answer
            // for it hits the Long.MIN_VALUE path in removeByRequestId, so the column is asked
            // for again from the centre of the spiral.
            if (now - entry.getLongValue() > TIMEOUT_NANOS) {
                long packed = entry.getLongKey();
                int id = posToRequestId.remove(packed);
                if (id != -1) requestIdToPos.remove(id);
                iterator.remove();
                validatedThisSession.remove(packed);
                confirmedRing = 0;
            }
        }
    }

    /** Purge les envois en attente hors de portée et annule côté serveur les demandes
     * encore en vol pour ces positions. */
    private void pruneAndCancelPending(int playerCx, int playerCz, int pruneDistance) {
        var iterator = pendingSendTime.long2LongEntrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            long packed = entry.getLongKey();
            if (VoxyPayloads.isOutOfRange(packed, playerCx, playerCz, pruneDistance)) {
                int id = posToRequestId.remove(packed);
                if (id != -1) {
                    requestIdToPos.remove(id);
                    sendCancel(id);
                }
                iterator.remove();
            }
        }
    }

    private void sendCancel(int requestId) {
        try { ClientPlayNetworking.send(new VoxyPayloads.CancelRequestC2S(requestId)); }
        catch (Exception ignored) {}
    }

    private void pruneTimestamps(int playerCx, int playerCz, int pruneDistance) {
        var iterator = columnTimestamps.long2LongEntrySet().iterator();
        while (iterator.hasNext()) {
            if (VoxyPayloads.isOutOfRange(iterator.next().getLongKey(), playerCx, playerCz, pruneDistance)) {
                iterator.remove();
            }
        }
    }

    private void prunePositions(LongOpenHashSet set, int playerCx, int playerCz, int pruneDistance) {
        var iter = set.iterator();
        while (iter.hasNext()) {
            if (VoxyPayloads.isOutOfRange(iter.nextLong(), playerCx, playerCz, pruneDistance)) {
                iter.remove();
            }
        }
    }

    // --- Changement de dimension ---

    private void onDimensionChange() {
        // Cancels are sent first because the ids are read from posToRequestId, which is cleared
        // just below.
        posToRequestId.long2IntEntrySet().forEach(e -> sendCancel(e.getIntValue()));
        columnTimestamps.clear();
        dirtyColumns.clear();
        rateLimitRetry.clear();
        validatedThisSession.clear();
        pendingSendTime.clear();
        requestIdToPos.clear();
        posToRequestId.clear();
        // Dropping the queue stops positions from the old dimension from being sent.
        queueSize = 0;
        queueIndex = 0;
        confirmedRing = 0;
        scanTickCounter = 0;
        skipNextScan = false;
    }

    // --- Déconnexion ---

    void disconnect() {
        pendingSendTime.clear();
        requestIdToPos.clear();
        posToRequestId.clear();
    }

    // --- Accesseurs observabilité ---

    int pendingCount() { return pendingSendTime.size(); }
    int knownColumns() { return columnTimestamps.size(); }
}
