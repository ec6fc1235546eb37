/*
 * The start's reader of the clips it recorded: walks a .ts file in 188-byte packets and reports
 * whether its PAT (with a valid CRC), PMT and video PES packets are there, how many PES start
 * in it, how many of them are key frames and the time span their PTS cover.
 */
package dev.q05.upperdvr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

final class TsCheck {
    static String describe(File file) throws IOException {
        long[] found = scan(file);
        return "pat=" + found[0] + " pmt=" + found[1] + " pes=" + found[2] + " keyframes=" + found[3] + " broken=" + found[4]
                + String.format(" span=%.1fs", found[5] / 1000.0);
    }

    /** PAT, PMT, PES and key-frame counts, broken packets and the PTS span in milliseconds. */
    static long[] scan(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int pat = 0, pmt = 0, pes = 0, keys = 0, broken = 0;
        long first = -1, last = -1;
        for (int at = 0; at + 188 <= data.length; at += 188) {
            if (data[at] != 0x47) { broken++; continue; }
            int pid = ((data[at + 1] & 0x1f) << 8) | (data[at + 2] & 0xff);
            boolean start = (data[at + 1] & 0x40) != 0;
            int payload = at + 4 + ((data[at + 3] & 0x20) != 0 ? 1 + (data[at + 4] & 0xff) : 0);
            if (pid == 0 && TsWriter.crc(Arrays.copyOfRange(data, at + 5, at + 21), 16) == 0) pat++;
            else if (pid == 0x1000 && data[at + 5] == 2) pmt++;
            else if (pid == 0x100 && start && data[payload] == 0 && data[payload + 1] == 0 && data[payload + 2] == 1
                    && (data[payload + 3] & 0xff) == 0xe0) {
                pes++;
                if ((data[at + 5] & 0x40) != 0) keys++;
                int p = payload + 9;
                long pts = ((long) (data[p] & 0x0e) << 29) | ((data[p + 1] & 0xff) << 22) | ((data[p + 2] & 0xfe) << 14)
                        | ((data[p + 3] & 0xff) << 7) | ((data[p + 4] & 0xff) >> 1);
                if (first < 0) first = pts;
                last = pts;
            }
        }
        return new long[] {pat, pmt, pes, keys, broken, (last - first) / 90};
    }
}
