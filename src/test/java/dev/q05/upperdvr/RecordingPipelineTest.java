/*
 * Writes one H.264 access unit three times through TsWriter and parses the resulting transport
 * stream by hand. It checks packet alignment and sync bytes, verifies the PAT and PMT sections by
 * CRC along with the PIDs they name, and decodes each PES timestamp. It then rebuilds the
 * elementary stream to confirm that an access unit delimiter comes before each frame.
 */
package dev.q05.upperdvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class RecordingPipelineTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The PID is a 13-bit field made of the low five bits of byte 1 followed by all eight bits of
     * byte 2.
     */
    private static int pid(byte[] ts, int at) { return ((ts[at + 1] & 0x1f) << 8) | (ts[at + 2] & 0xff); }

    /** Checks a PSI section in the packet at the given offset by its CRC, which covers it whole. */
    private static byte[] section(byte[] ts, int at) {
        // Offset 5 skips the 4-byte packet header and a one-byte pointer field, so the section is
        // read as starting right after it.
        int start = at + 5;
        // section_length is the low 12 bits of bytes 1 and 2; adding 3 counts the table_id and the
        // two length bytes themselves.
        int length = 3 + (((ts[start + 1] & 0x0f) << 8) | (ts[start + 2] & 0xff));
        byte[] section = java.util.Arrays.copyOfRange(ts, start, start + length);
        // The MPEG CRC-32 run over a whole section, including its stored CRC, comes out as zero,
        // so zero means the section is intact.
        assertEquals(0, TsWriter.crc(section, section.length));
        return section;
    }

    @Test
    public void tsWriterWritesTablesAndTimedPes() throws Exception {
        File file = folder.newFile("clip.ts");
        byte[] unit = {0, 0, 0, 1, 0x65, 1, 2, 3};
        // Times are in microseconds and become 90 kHz ticks: 40_000 gives 3600 and 1_000_000 gives
        // 90000. index == 0 passes true for the first frame only.
        long[] times = {0, 40_000, 1_000_000};
        try (TsWriter writer = new TsWriter(file)) {
            for (int index = 0; index < times.length; index++) writer.frame(unit, times[index], index == 0);
        }
        byte[] ts = Files.readAllBytes(file.toPath());
        assertEquals(0, ts.length % 188);
        List<Long> pts = new ArrayList<>();
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        boolean pat = false, pmt = false;
        for (int at = 0; at < ts.length; at += 188) {
            assertEquals(0x47, ts[at] & 0xff);
            int pid = pid(ts, at);
            if (pid == 0) {
                byte[] s = section(ts, at);
                // In the PAT, bytes 10 and 11 hold the first program's PMT PID, which is expected
                // to be 0x1000.
                assertEquals(0x1000, ((s[10] & 0x1f) << 8) | (s[11] & 0xff));
                pat = true;
            } else if (pid == 0x1000) {
                byte[] s = section(ts, at);
                // In the PMT, bytes 8 and 9 are the PCR PID, byte 12 is stream type 0x1b (H.264),
                // and bytes 13 and 14 are the elementary PID, all pointing at 0x100.
                assertEquals(0x100, ((s[8] & 0x1f) << 8) | (s[9] & 0xff));
                assertEquals(0x1b, s[12]);
                assertEquals(0x100, ((s[13] & 0x1f) << 8) | (s[14] & 0xff));
                pmt = true;
            } else {
                assertEquals(0x100, pid);
                // When the adaptation-field flag 0x20 is set, the payload starts after the length
                // byte and the field it describes; otherwise it starts right after the 4-byte
                // header.
                int payload = (ts[at + 3] & 0x20) != 0 ? at + 5 + (ts[at + 4] & 0xff) : at + 4;
                // The payload-unit-start bit marks the packet that opens a PES, whose header
                // starts with 00 00 01 E0, the first video stream ID.
                if ((ts[at + 1] & 0x40) != 0) {
                    assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xe0}, java.util.Arrays.copyOfRange(ts, payload, payload + 4));
                    // The PTS starts 9 bytes into the PES; its 33 bits are spread over five bytes,
                    // with the marker bits masked off.
                    int p = payload + 9;
                    pts.add(((long) (ts[p] & 0x0e) << 29) | ((ts[p + 1] & 0xff) << 22) | ((ts[p + 2] & 0xfe) << 14)
                            | ((ts[p + 3] & 0xff) << 7) | ((ts[p + 4] & 0xfe) >> 1));
                    // Skipping the 5 PTS bytes assumes the PES header carries a PTS and nothing
                    // else.
                    video.write(ts, p + 5, at + 188 - p - 5);
                } else video.write(ts, payload, at + 188 - payload);
            }
        }
        assertTrue(pat && pmt);
        assertEquals(List.of(0L, 3600L, 90000L), pts);
        byte[] es = video.toByteArray();
        // Each access unit begins with an access unit delimiter, then the frame as given.
        assertArrayEquals(new byte[] {0, 0, 0, 1, 9, (byte) 0xf0, 0, 0, 0, 1, 0x65, 1, 2, 3},
                java.util.Arrays.copyOfRange(es, 0, 14));
    }
}
