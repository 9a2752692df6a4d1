/*
 * Checks the mod's payload codecs. Each payload is written and read back, a custom dimension is
 * carried by its identifier, readers cap oversized counts, and a handshake without capabilities
 * still decodes. It also checks the position packing and the ring-range helper used by the request
 * scan.
 */
package fr.quatevo.truevanillavoxy.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_9139;

import org.junit.jupiter.api.Test;

class VoxyPayloadsTest {

    /** Written, read back and written again: the same bytes. */
    private static <T> T roundTrip(class_9139<class_2540, T> codec, T value) {
        byte[] bytes = class_9139.toBytes(codec, value);
        T read = class_9139.fromBytes(codec, bytes);
        // Records compare array fields by reference, so bytes are compared instead, and
        // assertEquals is kept for payloads without arrays.
        assertArrayEquals(bytes, class_9139.toBytes(codec, read));
        return read;
    }

    @Test
    void everyPayloadReadsBackWhatWasWritten() {
        var config = new VoxyPayloads.SessionConfigS2C(15, true, 32, 3, 100, 8, 20, 2, true, 5_000_000_000L);
        assertEquals(config, roundTrip(VoxyPayloads.SessionConfigS2C.CODEC, config));
        var column = roundTrip(VoxyPayloads.VoxelColumnS2C.CODEC,
                new VoxyPayloads.VoxelColumnS2C(300, -7, 12, class_1937.field_25180, 1_700_000_000L, new byte[]{1, 2, 3}));
        // Reading back a vanilla dimension yields the same constant, not just an equal key.
        assertSame(class_1937.field_25180, column.dimension());
        assertEquals(-7, column.chunkX());
        roundTrip(VoxyPayloads.DirtyColumnsS2C.CODEC, new VoxyPayloads.DirtyColumnsS2C(new long[]{1L, -2L}));
        roundTrip(VoxyPayloads.BatchResponseS2C.CODEC, new VoxyPayloads.BatchResponseS2C(new byte[]{0, 2}, new int[]{5, 70000}, 2));
        roundTrip(VoxyPayloads.BandwidthUpdateC2S.CODEC, new VoxyPayloads.BandwidthUpdateC2S(1L << 40));
        roundTrip(VoxyPayloads.CancelRequestC2S.CODEC, new VoxyPayloads.CancelRequestC2S(9));
        roundTrip(VoxyPayloads.BatchChunkRequestC2S.CODEC,
                new VoxyPayloads.BatchChunkRequestC2S(new int[]{1, 2}, new long[]{3L, -4L}, new long[]{-1L, 6L}, 2));
        assertEquals(new VoxyPayloads.HandshakeC2S(15, 1),
                roundTrip(VoxyPayloads.HandshakeC2S.CODEC, new VoxyPayloads.HandshakeC2S(15, 1)));

        long packed = VoxyPayloads.packPosition(-5, -1);
        assertEquals(-5, VoxyPayloads.unpackX(packed));
        assertEquals(-1, VoxyPayloads.unpackZ(packed));
        assertFalse(VoxyPayloads.isOutOfRange(VoxyPayloads.packPosition(2, -2), 0, 0, 2));
        // At center 0,0 and radius 2, the point 2,-2 is inside although its Euclidean distance is
        // about 2.83, and 2,-3 is outside. The test is on the larger of the two offsets.
        assertTrue(VoxyPayloads.isOutOfRange(VoxyPayloads.packPosition(2, -3), 0, 0, 2));
    }

    @Test
    void customDimensionTravelsAsItsIdentifier() {
        class_5321<class_1937> moon = class_5321.method_29179(class_7924.field_41223, class_2960.method_60654("lune:orbite"));
        var column = roundTrip(VoxyPayloads.VoxelColumnS2C.CODEC,
                new VoxyPayloads.VoxelColumnS2C(1, 0, 0, moon, 1, new byte[0]));
        // A custom key comes back equal but is not checked for identity, unlike field_25180 above.
        assertEquals(moon, column.dimension());
        assertEquals("lune:orbite", column.dimension().method_29177().toString());
    }

    @Test
    void readersCapTheirCounts() {
        var dirty = class_9139.fromBytes(VoxyPayloads.DirtyColumnsS2C.CODEC, class_9139.toBytes(
                VoxyPayloads.DirtyColumnsS2C.CODEC, new VoxyPayloads.DirtyColumnsS2C(new long[10241])));
        // The writer sends all 10241 positions, but the reader keeps only 10240.
        assertEquals(10240, dirty.dirtyPositions().length);
        var batch = class_9139.fromBytes(VoxyPayloads.BatchResponseS2C.CODEC, class_9139.toBytes(
                VoxyPayloads.BatchResponseS2C.CODEC, new VoxyPayloads.BatchResponseS2C(new byte[4097], new int[4097], 4097)));
        // The cap of 4096 applies both to count and to the length of the arrays read.
        assertEquals(4096, batch.count());
        assertEquals(4096, batch.requestIds().length);
    }

    @Test
    void handshakeWithoutCapabilitiesReadsZero() {
        // A body holding only the version byte reads as capabilities 0 instead of failing.
        assertEquals(new VoxyPayloads.HandshakeC2S(15, 0), class_9139.fromBytes(VoxyPayloads.HandshakeC2S.CODEC, new byte[]{15}));
    }
}
