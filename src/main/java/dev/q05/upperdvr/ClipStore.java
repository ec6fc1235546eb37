/*
 * Manages the recorder's archive on a storage root. New clips are created as .ts.part files in the
 * cycle directory and renamed to .ts when finished, and finished clips can be moved into or out of
 * the saved directory. Before each new clip, and whenever maintainReserve runs, the store computes
 * how much free space must remain from the size of the emergency directories. It then deletes the
 * oldest cycle clips and their PNG thumbnails until that amount plus the write headroom is free.
 * Instance methods synchronize on the store, and reserve upkeep and protection also take the
 * static ARCHIVE_LOCK, which is shared by every store in the process.
 */
package dev.q05.upperdvr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.function.LongSupplier;

final class ClipStore {
    /**
     * Marks files this recorder created; deleteOwn, protect and complete act only on names with
     * this prefix.
     */
    static final String PREFIX = "Q05_UPPER_";
    static final String SAVED_PATH = "Evs/Q05_SAVED/DVR";
    /**
     * Starting value of requiredReserve until the first scan replaces it.
     */
    static final long RESERVE = 1024L * 1024L * 1024L;
    /**
     * Extra space freed beyond the reserve so that the next clip can be written before the reserve
     * is hit again.
     */
    static final long WRITE_HEADROOM = 128L * 1024L * 1024L;
    /**
     * Static, so stores built for the same root in one process still serialize deletions and moves
     * against each other.
     */
    static final Object ARCHIVE_LOCK = new Object();

    private final File root;
    final File directory;
    final File photos;
    final File saved;
    /**
     * Reports free bytes; it is read again after every deletion to decide whether to continue.
     */
    private final LongSupplier space;
    private long requiredReserve = RESERVE;
    private long lastScanNs;
    private boolean scanned;

    ClipStore(File root) throws IOException {
        this(root, null);
    }

    ClipStore(File root, LongSupplier space) throws IOException {
        if (root == null) {
            throw new IOException("Нет SD-карты");
        }
        this.root = root;
        directory = new File(root, "Evs/CYCLE/DVR");
        photos = new File(root, "Evs/URGENCY/PHO");
        saved = new File(root, SAVED_PATH);
        // By default it reads the usable space of the cycle directory, but a supplier can be
        // passed in its place.
        this.space = space == null ? directory::getUsableSpace : space;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Нет доступа к каталогу записи");
        }
    }

    /**
     * Returns the first directory under /storage, other than emulated and self, that has an Evs
     * subdirectory. With several such mounts, the result depends on the order listFiles returns
     * them in.
     */
    static File findRoot() {
        File[] mounts = new File("/storage").listFiles();
        if (mounts == null) {
            return null;
        }
        for (File mount : mounts) {
            if (mount.isDirectory() && !mount.getName().equals("emulated")
                    && !mount.getName().equals("self")
                    && new File(mount, "Evs").isDirectory()) {
                return mount;
            }
        }
        return null;
    }

    synchronized File next() throws IOException {
        // Forcing a rescan for every new clip means the reserve always reflects the current
        // emergency archive before recording starts.
        maintainReserve(true);
        // The name carries the current time down to milliseconds, so two calls in the same
        // millisecond collide and the second one throws.
        String name = PREFIX + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                .format(new Date()) + "_G.ts.part";
        File file = new File(directory, name);
        if (!file.createNewFile()) {
            throw new IOException("Имя ролика занято");
        }
        return file;
    }

    synchronized void maintainReserve(boolean forced) throws IOException {
        synchronized (ARCHIVE_LOCK) {
        // Сканирование аварийных каталогов без принудительного пересчёта
        // повторяем не чаще раза в 60 секунд.
        long nowNs = System.nanoTime();
        // The first call always scans; after that, a call that is not forced rescans only once 60
        // s (60,000,000,000 ns) have passed.
        if (forced || !scanned || nowNs - lastScanNs >= 60_000_000_000L) {
            long emergency = EmergencyReserve.scan(root);
            requiredReserve = EmergencyReserve.requiredFree(emergency);
            lastScanNs = nowNs;
            scanned = true;
        }

        // Unforced calls act only once free space drops below the reserve, but they then free up
        // to the reserve plus 128 MiB, so deletion does not run again on every small write.
        if (!forced && space.getAsLong() >= requiredReserve) {
            return;
        }
        // Guards the addition below, which would otherwise overflow into a negative target.
        if (requiredReserve > Long.MAX_VALUE - WRITE_HEADROOM) {
            throw new IOException("Резерв архива слишком велик");
        }
        retain(requiredReserve + WRITE_HEADROOM);
        }
    }

    // Удаляет старые ролики кольца и их PNG-миниатюры, пока свободного места меньше needed.
    synchronized void retain(long needed) throws IOException {
        synchronized (ARCHIVE_LOCK) {
        if (space.getAsLong() >= needed) {
            return;
        }
        // Only finished .ts names count, so the .ts.part file being recorded and all files outside
        // the cycle directory are never candidates.
        File[] files = directory.listFiles((parent, name) -> cycleName(name));
        if (files == null) {
            throw new IOException("SD-карта недоступна");
        }
        // Oldest modification time first, with the name breaking ties so the order is stable.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName));
        File canonicalDirectory = directory.getCanonicalFile();
        // Stops as soon as enough space is free or the list runs out.
        for (int index = 0; space.getAsLong() < needed && index < files.length; index++) {
            File file = files[index];
            // Skips entries whose canonical location is not directly in the cycle directory, such
            // as links that point elsewhere.
            if (!file.isFile()
                    || !file.getCanonicalFile().getParentFile().equals(canonicalDirectory)) {
                continue;
            }
            // Свежие штатные ролики HV_NOR_ не трогаем две минуты.
            if (file.getName().startsWith("HV_NOR_")
                    && System.currentTimeMillis() - file.lastModified() < 120_000L) {
                continue;
            }
            if (!file.delete()) {
                throw new IOException("Не удалось удалить старый ролик");
            }
            // Удаляем и PNG-миниатюру удалённого ролика.
            File thumbnail = new File(directory, file.getName().replace(".ts", ".png"));
            if (thumbnail.isFile()
                    && thumbnail.getCanonicalFile().getParentFile().equals(canonicalDirectory)
                    && !thumbnail.delete()) {
                throw new IOException("Не удалось удалить миниатюру");
            }
        }
        // Reached when every eligible clip is gone but space is still short; only the cycle
        // directory was touched.
        if (space.getAsLong() < needed) {
            throw new IOException("Не хватает места для записи и резерва. "
                    + "Защищённые и аварийные записи сохранены");
        }
        }
    }

    static boolean cycleName(String name) {
        // Own clips need the prefix and the .ts ending; vendor clips must match the full HV_NOR_
        // pattern of date, time, one capital letter and a number.
        return (name.startsWith(PREFIX) && name.endsWith(".ts"))
                // Штатные ролики HV_NOR_ тоже входят в циклическое кольцо.
                || name.matches("HV_NOR_[0-9]{8}_[0-9]{6}_[A-Z]_[0-9]+\\.ts");
    }

    boolean isProtected(File file) throws IOException {
        return file.getCanonicalFile().getParentFile()
                .equals(saved.getCanonicalFile());
    }

    // Переносит завершённый ролик и его миниатюру между CYCLE и Q05_SAVED под ARCHIVE_LOCK.
    File protect(File file, boolean protectedState) throws IOException {
        synchronized (ARCHIVE_LOCK) {
        // true moves a clip from the cycle directory into saved, false moves it back.
        File from = (protectedState ? directory : saved).getCanonicalFile();
        File to = (protectedState ? saved : directory).getCanonicalFile();
        // Only finished clips with our prefix that sit directly in the source directory may move.
        if (!file.getCanonicalFile().getParentFile().equals(from)
                || !file.getName().startsWith(PREFIX)
                || !file.getName().endsWith(".ts")) {
            throw new IOException("Защита доступна только для завершённых записей нашего регистратора");
        }
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("Нет доступа к защищённому архиву");
        }
        File target = new File(to, file.getName());
        // An existing target is never overwritten, and if the rename fails the clip stays where it
        // was.
        if (target.exists() || !file.renameTo(target)) {
            throw new IOException("Не удалось переместить ролик. Защита не изменена");
        }
        // The thumbnail is looked for next to the clip in the source directory, and one already at
        // the target is left alone.
        File thumbnail = new File(from, file.getName().replace(".ts", ".png"));
        File thumbnailTarget = new File(to, thumbnail.getName());
        if (thumbnail.isFile() && !thumbnailTarget.exists()) {
            // Ошибка переноса миниатюры не отменяет защиту.
            thumbnail.renameTo(thumbnailTarget);
        }
        return target;
        }
    }

    // Переименовывает .part в готовый .ts, только если это наш ролик и имя ещё не занято.
    synchronized File complete(File part) throws IOException {
        // For a name ending in .ts.part, dropping ".part" yields the .ts name, e.g. a_G.ts.part
        // becomes a_G.ts.
        File finished = new File(directory, part.getName().replace(".part", ""));
        if (!part.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                || !part.getName().startsWith(PREFIX) || !part.getName().endsWith(".ts.part")) {
            throw new IOException("Wrong clip owner");
        }
        // Refuses to overwrite a finished clip with the same name.
        if (finished.exists() || !part.renameTo(finished)) {
            throw new IOException("Не удалось завершить ролик");
        }
        return finished;
    }

    // Удаляет только файлы с нашим префиксом из каталога кольца или фото; штатный архив не трогает.
    synchronized void deleteOwn(File file) throws IOException {
        String name = file.getName();
        // Names without our prefix, or with any ending other than .ts or .png, are refused before
        // any file system access.
        if (!name.startsWith(PREFIX) || (!name.endsWith(".ts") && !name.endsWith(".png"))) {
            throw new IOException("Штатный архив защищён");
        }
        File parent = file.getCanonicalFile().getParentFile();
        if (!parent.equals(directory.getCanonicalFile()) && !parent.equals(photos.getCanonicalFile())) {
            throw new IOException("Wrong parent");
        }
        if (!file.delete()) {
            throw new IOException("Не удалось удалить файл");
        }
        if (name.endsWith(".ts")) {
            // The thumbnail is looked for only in the cycle directory, and a failed thumbnail
            // delete is ignored.
            File thumbnail = new File(directory, name.replace(".ts", ".png"));
            if (thumbnail.exists()) {
                thumbnail.delete();
            }
        }
    }
}
