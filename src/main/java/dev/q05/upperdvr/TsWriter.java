package dev.q05.upperdvr;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** Small ISO/IEC 13818-1 H.264 MPEG-TS writer. */
final class TsWriter implements Closeable {
    private final OutputStream out;
    private int patCC, pmtCC, videoCC;
    private long lastTables = -1;

    TsWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file), 256 * 1024);
    }
    static int crc(byte[] data, int end) {
        int value = 0xffffffff;
        for (int i = 0; i < end; i++) {
            value ^= (data[i] & 0xff) << 24;
            for (int bit = 0; bit < 8; bit++) {
                value = (value << 1) ^ ((value < 0) ? 0x04c11db7 : 0);
            }
        }
        return value;
    }
    private void section(int pid, byte[] body, int cc) throws IOException {
        byte[] data = new byte[body.length + 4];
        System.arraycopy(body, 0, data, 0, body.length);
        int checksum = crc(data, body.length);
        byte[] packet = new byte[188]; Arrays.fill(packet, (byte) 0xff);
        packet[0] = 0x47; packet[1] = (byte) (0x40 | (pid >> 8)); packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | cc); packet[4] = 0;
        System.arraycopy(body, 0, packet, 5, body.length);
        int offset = 5 + body.length;
        packet[offset++] = (byte) (checksum >> 24); packet[offset++] = (byte) (checksum >> 16);
        packet[offset++] = (byte) (checksum >> 8); packet[offset] = (byte) checksum;
        out.write(packet);
    }
    private void tables() throws IOException {
        byte[] pat = {0x00, (byte) 0xb0, 0x0d, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                0x00, 0x01, (byte) 0xf0, 0x00};
        section(0, pat, patCC++ & 0x0f);
        byte[] pmt = {0x02, (byte) 0xb0, 0x12, 0x00, 0x01, (byte) 0xc1, 0x00, 0x00,
                (byte) 0xe1, 0x00, (byte) 0xf0, 0x00, 0x1b, (byte) 0xe1, 0x00, (byte) 0xf0, 0x00};
        section(0x1000, pmt, pmtCC++ & 0x0f);
    }
    static byte[] annexB(byte[] input) {
        if (input.length < 4 || (input[0] == 0 && input[1] == 0
                && (input[2] == 1 || (input[2] == 0 && input[3] == 1)))) return input;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int offset = 0;
        while (offset + 4 <= input.length) {
            int length = ((input[offset] & 0xff) << 24)
                    | ((input[offset + 1] & 0xff) << 16)
                    | ((input[offset + 2] & 0xff) << 8) | (input[offset + 3] & 0xff);
            offset += 4;
            if (length <= 0 || length > input.length - offset) {
                throw new IllegalArgumentException("Invalid AVC NAL length");
            }
            result.write(0); result.write(0); result.write(0); result.write(1);
            result.write(input, offset, length);
            offset += length;
        }
        if (offset != input.length) throw new IllegalArgumentException("Truncated AVC NAL");
        return result.toByteArray();
    }
    void frame(byte[] data, long microseconds, boolean key) throws IOException {
        long pts = Math.max(0, microseconds) * 90L / 1000L;
        if (lastTables < 0 || pts - lastTables >= 9000 || key) { tables(); lastTables = pts; }
        ByteArrayOutputStream pes = new ByteArrayOutputStream(data.length + 20);
        pes.write(new byte[] {0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, (byte) 0x80, 5});
        pes.write((int)(0x21 | ((pts >> 29) & 0x0e)));
        pes.write((int)(pts >> 22) & 0xff);
        pes.write((int)(0x01 | ((pts >> 14) & 0xfe)));
        pes.write((int)(pts >> 7) & 0xff);
        pes.write((int)(0x01 | ((pts << 1) & 0xfe)));
        pes.write(new byte[] {0, 0, 0, 1, 0x09, (byte) 0xf0});
        pes.write(data);
        byte[] bytes = pes.toByteArray();
        int offset = 0; boolean first = true;
        while (offset < bytes.length) {
            int payload = Math.min(first ? 176 : 184, bytes.length - offset);
            int stuffing = 184 - payload;
            byte[] packet = new byte[188]; Arrays.fill(packet, (byte) 0xff);
            packet[0] = 0x47; packet[1] = (byte) (0x01 | (first ? 0x40 : 0));
            packet[2] = 0; packet[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | (videoCC++ & 0x0f));
            int index = 4;
            if (stuffing > 0) {
                packet[index++] = (byte) (stuffing - 1);
                if (stuffing > 1) packet[index++] = (byte) (first
                        ? (key ? 0x40 : 0) | 0x10 : 0x00);
                if (first) {
                    packet[index++] = (byte) (pts >> 25); packet[index++] = (byte) (pts >> 17);
                    packet[index++] = (byte) (pts >> 9); packet[index++] = (byte) (pts >> 1);
                    packet[index++] = (byte) (((pts & 1) << 7) | 0x7e); packet[index++] = 0;
                }
                index = 4 + stuffing;
            }
            System.arraycopy(bytes, offset, packet, index, payload);
            out.write(packet); offset += payload; first = false;
        }
    }
    @Override public void close() throws IOException { out.close(); }
}
