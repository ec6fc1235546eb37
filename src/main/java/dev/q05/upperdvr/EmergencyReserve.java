/*
 * Sizes the emergency archive and derives the free space the recorder must keep. scan() walks four
 * emergency directories under the canonical root and adds up their file lengths with overflow
 * checks. It throws on symlinks, paths that resolve outside the root, unreadable directories, more
 * than 12 levels or more than 100,000 entries. requiredFree() turns that total into 3/7 of it,
 * rounded up, plus fixed margins, with a 1 GiB floor.
 */
package dev.q05.upperdvr;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class EmergencyReserve {
    static final long MIN_FREE = 1024L * 1024L * 1024L;
    private static final String[] relative = {"Evs/URGENCY", "Evs/EVT", "Evs/PHO",
            "Evs/SENTRY"};
    static final long OEM_OFFSET = 100L * 1024L * 1024L;
    static final long MIB = 1024L * 1024L;
    static final long MARGIN = 256L * MIB;

    // Требуемый свободный объём: 3/7 аварийного архива с округлением вверх
    // плюс MARGIN и OEM_OFFSET, но не меньше MIN_FREE.
    static long requiredFree(long emergencyBytes) throws IOException {
        if (emergencyBytes < 0) {
            throw new IOException("Некорректный размер аварийного архива");
        }
        long sevenths = emergencyBytes / 7L;
        long remainder = emergencyBytes % 7L;
        // Splitting into multiples of 7 and a remainder avoids computing 3 × emergencyBytes, which
        // could overflow. Example: for 10 bytes, sevenths = 1 and remainder = 3, so
        // roundedRemainder = (9 + 6) / 7 = 2 and whole = 3 + 2 = 5, which is ceil(30 / 7). Adding
        // 356 MiB still leaves less than 1 GiB, so the result is 1 GiB.
        long roundedRemainder = (3L * remainder + 6L) / 7L;
        long threeSevenths = Math.multiplyExact(sevenths, 3L);
        long whole = add(threeSevenths, roundedRemainder);
        return Math.max(MIN_FREE, add(whole, MARGIN + OEM_OFFSET));
    }

    static long scan(File root) throws IOException {
        File canonicalRoot = root.getCanonicalFile();
        long total = 0;
        // One counter shared by every recursive call, so the 100,000 limit covers all four
        // directories together.
        int[] visits = new int[1];
        for (String name : relative) {
            File directory = new File(canonicalRoot, name);
            total = add(total, size(directory, canonicalRoot, 0, visits));
        }
        return total;
    }

    private static long size(File file, File root, int depth, int[] visits)
            throws IOException {
        if (++visits[0] > 100_000 || depth > 12) {
            throw new IOException("Слишком большой каталог аварийных записей");
        }
        // Symlinks are rejected instead of followed, so nothing outside the archive is counted.
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Ссылка в каталоге аварийных записей");
        }
        String path = file.getCanonicalPath();
        // The trailing separator requires the path to lie strictly below the root, so a sibling
        // such as root + "X" does not match.
        String prefix = root.getPath() + File.separator;
        if (!path.startsWith(prefix)) {
            throw new IOException("Каталог вне SD-карты");
        }
        // A missing emergency directory counts as 0 bytes.
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("Не удалось прочитать аварийный архив");
        }
        long total = 0;
        for (File child : children) {
            total = add(total, size(child, root, depth + 1, visits));
        }
        return total;
    }

    private static long add(long left, long right) throws IOException {
        // Negative sizes or a sum above Long.MAX_VALUE throw instead of wrapping around.
        if (left < 0 || right < 0 || left > Long.MAX_VALUE - right) {
            throw new IOException("Некорректный размер архива");
        }
        return left + right;
    }
}
