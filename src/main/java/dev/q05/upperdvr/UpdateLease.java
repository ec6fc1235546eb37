package dev.q05.upperdvr;

public final class UpdateLease {
    static final String TESTED_FINGERPRINT = "";
    static boolean knownFirmware(int sdk, String fingerprint, String model) {
        return TESTED_FINGERPRINT.equals(fingerprint);
    }
    static boolean maxPlatform(int sdk, String fingerprint) {
        return sdk == android.os.Build.VERSION_CODES.R && TESTED_FINGERPRINT.equals(fingerprint);
    }
    private static final int MAX_DURATION_MS = 15_000;
    public enum Cleanup { NONE, UNTOUCHED, RESTORED, BOOT_CHANGED, CONFLICT, FAILED }

    public interface Platform {
        long boot() throws Exception;
        long elapsed();
        String read() throws Exception;
        void write(String value) throws Exception;
    }

    public interface Store {
        Record load() throws Exception;
        void save(Record record) throws Exception;
        void clear() throws Exception;
    }

    public static final class Record {
        public String original;
        public boolean owned, attempted;
        public String nonce;
        public int session;
        public long boot, deadline;

        public Record copy() {
            Record copy = new Record();
            copy.original = original;
            copy.owned = owned;
            copy.attempted = attempted;
            copy.nonce = nonce;
            copy.session = session;
            copy.boot = boot;
            copy.deadline = deadline;
            return copy;
        }
    }

    private final Platform platform;
    private final Store store;

    public UpdateLease(Platform platform, Store store) {
        this.platform = platform;
        this.store = store;
    }

    public synchronized Record acquire(int session, String nonce, long duration, boolean experimental)
            throws Exception {
        if (store.load() != null) throw new IllegalStateException("RECOVERY_REQUIRED");
        long boot = platform.boot();
        if (boot < 0 || session < 0 || nonce == null || nonce.isEmpty()
                || duration <= 0 || duration > MAX_DURATION_MS) {
            throw new IllegalStateException("INVALID_LEASE_BOUNDARY");
        }
        String original = platform.read();
        if (!original.equals("") && !original.equals("0") && !original.equals("1")) {
            throw new IllegalStateException("UNEXPECTED_PROPERTY");
        }
        Record record = new Record();
        record.original = original;
        record.session = session;
        record.nonce = nonce;
        record.boot = boot;
        record.deadline = platform.elapsed() + duration;
        record.owned = !original.equals("1"); // An existing 1 is left as it is.
        if (record.owned && !experimental) throw new IllegalStateException("UNSUPPORTED_FIRMWARE");
        // Acquire: persist recovery facts before the single recognized mutation.
        store.save(record.copy());
        if (!record.owned) return record;
        if (!platform.read().equals(original)) {
            store.clear(); // Nothing was written yet.
            throw new IllegalStateException("CONCURRENT_CHANGE");
        }
        if (platform.boot() != boot || platform.elapsed() >= record.deadline) {
            throw new IllegalStateException("EXPIRED_BEFORE_WRITE");
        }
        record.attempted = true;
        store.save(record.copy()); // Ambiguous write means restore must be attempted.
        platform.write("1");
        if (!platform.read().equals("1")) throw new IllegalStateException("WRITE_NOT_VERIFIED");
        if (platform.boot() != boot || platform.elapsed() >= record.deadline) {
            throw new IllegalStateException("EXPIRED_AFTER_WRITE");
        }
        return record;
    }

    public synchronized boolean valid(int session, String nonce) throws Exception {
        Record record = store.load();
        return record != null && record.session == session && record.nonce.equals(nonce)
                && record.boot == platform.boot() && platform.elapsed() < record.deadline;
    }

    public synchronized Cleanup restore() {
        try {
            Record record = store.load();
            if (record == null) return Cleanup.NONE;
            long boot = platform.boot();
            if (boot < 0) return Cleanup.FAILED;
            if (boot != record.boot) {
                store.clear();
                return Cleanup.BOOT_CHANGED;
            }
            if (!record.owned || !record.attempted) {
                store.clear(); // No write was attempted.
                return Cleanup.UNTOUCHED;
            }
            if (!record.original.equals("") && !record.original.equals("0")) return Cleanup.FAILED;
            String current = platform.read();
            if (!current.equals(record.original) && !current.equals("1")) return Cleanup.CONFLICT;
            if (!current.equals(record.original)) platform.write(record.original);
            if (!platform.read().equals(record.original)) return Cleanup.FAILED;
            store.clear();
            return Cleanup.RESTORED;
        } catch (Exception e) {
            return Cleanup.FAILED;
        }
    }

    public static boolean allowsConfirmation(Cleanup cleanup) {
        return cleanup == Cleanup.RESTORED || cleanup == Cleanup.UNTOUCHED;
    }
}
