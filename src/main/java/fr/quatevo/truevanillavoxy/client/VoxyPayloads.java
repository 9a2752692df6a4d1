/*
 * Defines the custom network payloads exchanged with a sync server under "vss:" identifiers: four
 * server-to-client records (session config, voxel column, dirty columns, batch response) and four
 * client-to-server records (bandwidth update, cancel, batch chunk request, handshake). Each record
 * pairs a TYPE identifier with a CODEC whose encoder and decoder walk the same fields in the same
 * order, and method_56479 hands back that TYPE. Some decoders cap their element counts or string
 * and array lengths. Static helpers pack column coordinates into one long key and unpack it, test
 * a column against a square range around the player, and give the current time in whole seconds.
 */
package fr.quatevo.truevanillavoxy.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/**
 * Pure data/codec classes for the voxy-sync-server custom payloads
 * (protocol version 15).
 */
@Environment(EnvType.CLIENT)
public final class VoxyPayloads {

    /** Protocol version for voxy-sync-server compatibility. */
    public static final int PROTOCOL_VERSION = 15;

    /** Response types carried by {@link BatchResponseS2C}. */
    public static final byte RESPONSE_RATE_LIMITED = 0;
    public static final byte RESPONSE_UP_TO_DATE = 1;
    public static final byte RESPONSE_NOT_GENERATED = 2;

    private VoxyPayloads() {}

    /** S2C session config. */
    @Environment(EnvType.CLIENT)
    public record SessionConfigS2C(
        int protocolVersion,
        boolean enabled,
        int lodDistanceChunks,
        int serverCapabilities,
        int syncRateLimit,
        int syncConcurrency,
        int generationRateLimit,
        int generationConcurrency,
        boolean generationEnabled,
        long playerBandwidthLimit
    ) implements class_8710 {
        public static final class_8710.class_9154<SessionConfigS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:session_config"));
        /**
         * Ten fields go out in a fixed order and the decoder reads them back in that same order:
         * method_10816 mirrors method_10804, readBoolean mirrors method_52964 and method_10792
         * mirrors method_10791. Moving a field on one side only shifts every later field.
         */
        public static final class_9139<class_2540, SessionConfigS2C> CODEC = class_9139.method_56437(
            (v, b) -> {
                b.method_10804(v.protocolVersion);
                b.method_52964(v.enabled);
                b.method_10804(v.lodDistanceChunks);
                b.method_10804(v.serverCapabilities);
                b.method_10804(v.syncRateLimit);
                b.method_10804(v.syncConcurrency);
                b.method_10804(v.generationRateLimit);
                b.method_10804(v.generationConcurrency);
                b.method_52964(v.generationEnabled);
                b.method_10791(v.playerBandwidthLimit);
            },
            b -> new SessionConfigS2C(
                b.method_10816(), b.readBoolean(), b.method_10816(), b.method_10816(),
                b.method_10816(), b.method_10816(), b.method_10816(), b.method_10816(),
                b.readBoolean(), b.method_10792()
            )
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C voxel column (section data). */
    @Environment(EnvType.CLIENT)
    public record VoxelColumnS2C(
        int requestId,
        int chunkX,
        int chunkZ,
        class_5321<class_1937> dimension,
        long columnTimestamp,
        byte[] sectionBytes
    ) implements class_8710 {
        public static final class_8710.class_9154<VoxelColumnS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:voxel_column"));

        /**
         * The three built-in dimension keys get fixed small codes. D_CUSTOM tells the reader that
         * a dimension identifier string comes next on the wire.
         */
        private static final int D_OVERWORLD  = 0;
        private static final int D_THE_NETHER = 1;
        private static final int D_THE_END    = 2;
        private static final int D_CUSTOM     = -1;

        public static final class_9139<class_2540, VoxelColumnS2C> CODEC = class_9139.method_56437(
            (v, b) -> {
                b.method_10804(v.requestId);
                b.method_53002(v.chunkX);
                b.method_53002(v.chunkZ);
                // A dimension such as "example:mining" maps to D_CUSTOM, so the encoder writes -1
                // and then the identifier text.
                int dimId = ordinalOf(v.dimension);
                b.method_10804(dimId);
                if (dimId == D_CUSTOM) {
                    b.method_10814(v.dimension.method_29177().toString());
                }
                b.method_52974(v.columnTimestamp);
                b.method_10813(v.sectionBytes);
            },
            b -> {
                int requestId = b.method_10816();
                int cx = b.readInt();
                int cz = b.readInt();
                // Every code other than 0, 1 or 2 falls to the default branch, not just -1. That
                // branch reads an identifier string of at most 256 characters and builds a key
                // under class_7924.field_41223.
                class_5321<class_1937> dim = switch (b.method_10816()) {
                    case D_OVERWORLD -> class_1937.field_25179;
                    case D_THE_NETHER -> class_1937.field_25180;
                    case D_THE_END -> class_1937.field_25181;
                    default -> class_5321.method_29179(class_7924.field_41223, class_2960.method_60654(b.method_10800(256)));
                };
                long ts = b.readLong();
                // The decoder refuses section arrays longer than 2,097,152 bytes.
                byte[] sections = b.method_10803(2_097_152);
                return new VoxelColumnS2C(requestId, cx, cz, dim, ts, sections);
            }
        );

        /**
         * The result is the section array length plus a fixed 25 for the other fields, so a
         * 1,000-byte section array gives 1,025.
         */
        public int estimatedBytes() {
            return this.sectionBytes.length + 25; // 4+4+4+4+8+1
        }

        /**
         * This compares with ==, so only the exact key instances held in class_1937's static
         * fields count as built-in; any other key encodes as D_CUSTOM together with its
         * identifier.
         */
        private static int ordinalOf(class_5321<class_1937> dim) {
            if (dim == class_1937.field_25179) return D_OVERWORLD;
            if (dim == class_1937.field_25180) return D_THE_NETHER;
            if (dim == class_1937.field_25181) return D_THE_END;
            return D_CUSTOM;
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C list of dirty column positions. */
    @Environment(EnvType.CLIENT)
    public record DirtyColumnsS2C(long[] dirtyPositions) implements class_8710 {
        public static final class_8710.class_9154<DirtyColumnsS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:dirty_columns"));
        public static final class_9139<class_2540, DirtyColumnsS2C> CODEC = class_9139.method_56437(
            (v, b) -> {
                // The length goes first so the decoder knows how many longs follow.
                b.method_10804(v.dirtyPositions.length);
                for (long pos : v.dirtyPositions) b.method_52974(pos);
            },
            b -> {
                // The decoder takes at most 10,240 entries. A larger count still yields an array
                // of only 10,240 positions.
                int count = Math.min(b.method_10816(), 10240);
                long[] positions = new long[count];
                for (int i = 0; i < count; i++) positions[i] = b.readLong();
                return new DirtyColumnsS2C(positions);
            }
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** S2C batch of column request responses (type + requestId). */
    @Environment(EnvType.CLIENT)
    public record BatchResponseS2C(
        byte[] responseTypes,
        int[] requestIds,
        int count
    ) implements class_8710 {
        public static final class_8710.class_9154<BatchResponseS2C> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:batch_response"));
        public static final class_9139<class_2540, BatchResponseS2C> CODEC = class_9139.method_56437(
            (v, b) -> {
                // This writes exactly count entries, each a type byte followed by a request id, so
                // both arrays must hold at least count elements.
                b.method_10804(v.count);
                for (int i = 0; i < v.count; i++) {
                    b.method_52997(v.responseTypes[i]);
                    b.method_10804(v.requestIds[i]);
                }
            },
            b -> {
                // The count is capped at 4,096. Both arrays are sized to that capped count, and
                // the record's count matches their length.
                int count = Math.min(b.method_10816(), 4096);
                byte[] types = new byte[count];
                int[] ids = new int[count];
                for (int i = 0; i < count; i++) {
                    types[i] = b.readByte();
                    ids[i] = b.method_10816();
                }
                return new BatchResponseS2C(types, ids, count);
            }
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S desired bandwidth rate. */
    @Environment(EnvType.CLIENT)
    public record BandwidthUpdateC2S(long desiredRate) implements class_8710 {
        public static final class_8710.class_9154<BandwidthUpdateC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:bandwidth_update"));
        public static final class_9139<class_2540, BandwidthUpdateC2S> CODEC = class_9139.method_56437(
            (v, b) -> b.method_10791(v.desiredRate),
            b -> new BandwidthUpdateC2S(b.method_10792())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S cancel a pending column request. */
    @Environment(EnvType.CLIENT)
    public record CancelRequestC2S(int requestId) implements class_8710 {
        public static final class_8710.class_9154<CancelRequestC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:cancel_request"));
        public static final class_9139<class_2540, CancelRequestC2S> CODEC = class_9139.method_56437(
            (v, b) -> b.method_10804(v.requestId),
            b -> new CancelRequestC2S(b.method_10816())
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S batch request of columns to sync server-side. */
    @Environment(EnvType.CLIENT)
    public record BatchChunkRequestC2S(
        int[] requestIds,
        long[] positions,     // packed (chunkX << 32) | (chunkZ & 0xFFFFFFFF)
        long[] timestamps,
        int count
    ) implements class_8710 {
        public static final class_8710.class_9154<BatchChunkRequestC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:batch_chunk_req"));
        public static final class_9139<class_2540, BatchChunkRequestC2S> CODEC = class_9139.method_56437(
            (v, b) -> {
                // Each entry goes out as request id, packed position, then timestamp. All three
                // arrays must hold at least count elements.
                b.method_10804(v.count);
                for (int i = 0; i < v.count; i++) {
                    b.method_10804(v.requestIds[i]);
                    b.method_52974(v.positions[i]);
                    b.method_52974(v.timestamps[i]);
                }
            },
            b -> {
                // The decoded count sizes all three arrays directly, and the loop reads one triple
                // per entry in the encoder's order.
                int count = b.method_10816();
                int[] ids = new int[count];
                long[] pos = new long[count];
                long[] ts = new long[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = b.method_10816();
                    pos[i] = b.readLong();
                    ts[i] = b.readLong();
                }
                return new BatchChunkRequestC2S(ids, pos, ts, count);
            }
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** C2S handshake: protocol version and capability bits. */
    @Environment(EnvType.CLIENT)
    public record HandshakeC2S(int protocolVersion, int capabilities)
            implements class_8710 {
        public static final class_8710.class_9154<HandshakeC2S> TYPE =
            new class_8710.class_9154<>(class_2960.method_60654("vss:handshake_c2s"));
        public static final class_9139<class_2540, HandshakeC2S> CODEC = class_9139.method_56437(
            (v, b) -> {
                b.method_10804(v.protocolVersion);
                b.method_10804(v.capabilities);
            },
            // capabilities optional on the wire: defaults to 0 when absent.
            b -> new HandshakeC2S(b.method_10816(),
                    b.isReadable() ? b.method_10816() : 0)
        );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /** Pack a column position into a single long key. */
    public static long packPosition(int cx, int cz) {
        // The mask stops a negative cz from sign-extending over the high half. For example, cx=1
        // and cz=-1 give 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    public static int unpackX(long packed) {
        // The signed shift brings back negative X values, so 0xFFFFFFFF00000005 unpacks to X = -1.
        return (int) (packed >> 32);
    }

    public static int unpackZ(long packed) {
        // The narrowing cast keeps only the low 32 bits, which is exactly the Z stored by
        // packPosition.
        return (int) packed;
    }

    /** Chebyshev distance between a column and the player's center column. */
    public static boolean isOutOfRange(long packed, int playerCx, int playerCz, int distance) {
        // For a column at (10, 3), a player at (0, 0) and a distance of 8, the larger gap is 10,
        // which is greater than 8, so the result is true. A gap equal to the distance counts as in
        // range.
        int dx = Math.abs(unpackX(packed) - playerCx);
        int dz = Math.abs(unpackZ(packed) - playerCz);
        return Math.max(dx, dz) > distance;
    }

    /** Current time in epoch seconds. */
    public static long epochSeconds() {
        // Integer division drops the milliseconds, so 1,999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000;
    }
}
