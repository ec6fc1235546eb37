/*
 * Installs a verified update APK through a PackageInstaller session. The firmware check comes
 * first, then an UpdateLease prepares the head unit's installer property for at most 15 s, with
 * its record persisted so that recovery after a restart can put the property back. Results from
 * the installer, the preparation timeout and boot broadcasts arrive through dispatch; each step is
 * written to UpdateAudit and to the telemetry file that InstallResult.diagnosticText reads, and
 * every outcome is handed to AppUpdates.deliver.
 */
package dev.q05.upperdvr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateInstallation {
    /**
     * This is the alarm broadcast action fired at the lease deadline; dispatch turns it into an
     * UPDATE_TIMEOUT failure for the current session.
     */
    static final String TIMEOUT = "dev.q05.upperdvr.UPDATE_PREPARATION_TIMEOUT";
    /** The head unit installer's preparation property that the lease sets to 1 and puts back. */
    static final String PROPERTY = "persist.sys.q05.install_prepared";
    /**
     * This duration is passed to lease.acquire and bounds how long the property stays prepared.
     */
    private static final long LEASE_MS = 15_000L;
    /**
     * This is the process-wide instance created lazily by the synchronized get.
     */
    private static UpdateInstallation instance;

    private final Context context;
    private final SharedPreferences delivery;
    private final UpdateLease lease;
    /**
     * A single worker thread serialises dispatch and recover, so installer results, timeouts and
     * recovery never run their cleanup at the same time.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Keys build up across phases, and each phase rewrites the whole file with everything
     * collected so far.
     */
    private final JSONObject telemetry = new JSONObject();

    private UpdateInstallation(Context context) {
        this.context = context;
        delivery = context.getSharedPreferences("delivery", Context.MODE_PRIVATE);
        SharedPreferences records = context.getSharedPreferences("update_lease", Context.MODE_PRIVATE);
        lease = new UpdateLease(new UpdateLease.Platform() {
            public long boot() { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0); }
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public String read() throws Exception { return property("get", PROPERTY); }
            public void write(String value) throws Exception { property("set", PROPERTY, value); }
        }, new UpdateLease.Store() {
            public UpdateLease.Record load() throws Exception {
                // No stored record means there is no lease to recover. A stored record with a
                // missing field makes the JSON getters throw instead.
                String saved = records.getString("record", null);
                if (saved == null) return null;
                JSONObject json = new JSONObject(saved);
                UpdateLease.Record record = new UpdateLease.Record();
                record.original = json.getString("original");
                record.owned = json.getBoolean("owned");
                record.attempted = json.getBoolean("attempted");
                record.nonce = json.getString("nonce");
                record.session = json.getInt("session");
                record.boot = json.getLong("boot");
                record.deadline = json.getLong("deadline");
                return record;
            }
            public void save(UpdateLease.Record record) throws Exception {
                String json = new JSONObject().put("original", record.original).put("owned", record.owned)
                        .put("attempted", record.attempted).put("nonce", record.nonce).put("session", record.session)
                        .put("boot", record.boot).put("deadline", record.deadline).toString();
                // commit() writes synchronously, and a false result is turned into an exception so
                // that the lease does not go on with an unsaved record.
                if (!records.edit().putString("record", json).commit()) throw new IllegalStateException("LEASE_NOT_SAVED");
            }
            public void clear() throws Exception {
                if (!records.edit().clear().commit()) throw new IllegalStateException("LEASE_NOT_CLEARED");
            }
        });
    }

    static synchronized UpdateInstallation get(Context context) {
        if (instance == null) instance = new UpdateInstallation(context.getApplicationContext());
        return instance;
    }

    static boolean hasRecoveryWork(Context context) {
        // Recovery is needed while either an expected installer session or a saved lease record
        // remains.
        return AppUpdates.expectedSession(context) >= 0
                || context.getSharedPreferences("update_lease", Context.MODE_PRIVATE).contains("record");
    }

    /** android.os.SystemProperties is hidden, so it is reached through reflection. */
    private static String property(String method, String... arguments) throws Exception {
        Class<?> properties = Class.forName("android.os.SystemProperties");
        // One argument calls SystemProperties.get(key) and returns its string. Two arguments call
        // set(key, value) and return null.
        if (arguments.length == 1) return (String) properties.getMethod(method, String.class).invoke(null, arguments[0]);
        properties.getMethod(method, String.class, String.class).invoke(null, arguments[0], arguments[1]);
        return null;
    }

    void install(AppUpdates.Release release, File apk) throws Exception {
        // The order matters here. The firmware check happens before any session exists. The
        // session id is stored before the lease touches the property. The alarm is armed before
        // the APK is written.
        phase("firmware_check", "apk_filename", apk.getName());
        UpdateAudit.record(context, "install_requested", new JSONObject().put("version", release.code));
        if (!UpdateRoute.firmwarePreparation(Build.VERSION.SDK_INT, Build.FINGERPRINT, Build.MODEL)) {
            failure(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_UNSUPPORTED"));
            return;
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        int session = installer.createSession(params);
        // commit() puts the session id on disk before the lease changes the property.
        delivery.edit().putInt("install_session", session).commit();
        phase("session_created", "session", session);
        String nonce = UUID.randomUUID().toString();
        UpdateLease.Record record;
        try {
            // The refusal message selects the reported code: RECOVERY_REQUIRED becomes
            // UPDATE_RECOVERY_REQUIRED, UNSUPPORTED_FIRMWARE becomes UPDATE_UNSUPPORTED, and any
            // other message becomes UPDATE_PREPARATION_DENIED. failure() then abandons the new
            // session. Exceptions of other types propagate to the caller.
            record = lease.acquire(session, nonce, LEASE_MS, UpdateLease.maxPlatform(Build.VERSION.SDK_INT, Build.FINGERPRINT));
        } catch (IllegalStateException refused) {
            UpdateAudit.record(context, "lease_refused", new JSONObject().put("reason", refused.getMessage()));
            failure(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null,
                    "RECOVERY_REQUIRED".equals(refused.getMessage()) ? "UPDATE_RECOVERY_REQUIRED"
                    : "UNSUPPORTED_FIRMWARE".equals(refused.getMessage()) ? "UPDATE_UNSUPPORTED"
                    : "UPDATE_PREPARATION_DENIED"));
            return;
        }
        // The nonce is kept so that the installer result can check with lease.valid that it
        // belongs to this lease.
        delivery.edit().putString("install_nonce", nonce).commit();
        UpdateAudit.record(context, "lease_acquired", new JSONObject().put("session", session).put("owned", record.owned));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // At record.deadline, elapsed realtime wakes the device and sends TIMEOUT for this
        // session.
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, record.deadline, broadcast(TIMEOUT, session));
        try (PackageInstaller.Session writer = installer.openSession(session);
             InputStream input = new FileInputStream(apk)) {
            try (OutputStream output = writer.openWrite("base.apk", 0, apk.length())) {
                // The APK is copied in 64 KiB chunks, and fsync makes the written bytes durable
                // before commit.
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
                writer.fsync(output);
            }
            // The installer reports back through the INSTALL_RESULT broadcast for this session.
            writer.commit(broadcast(AppUpdates.INSTALL_RESULT, session).getIntentSender());
        }
        phase("committed");
        UpdateAudit.record(context, "session_committed", new JSONObject().put("session", session));
    }

    private PendingIntent broadcast(String action, int session) {
        Intent intent = new Intent(action).setClass(context, UpdateInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        // Using action.hashCode as the request code keeps the TIMEOUT and INSTALL_RESULT intents
        // distinct, and FLAG_UPDATE_CURRENT refreshes the session extra on reuse. FLAG_MUTABLE
        // lets the installer add its status extras.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /** Ends the installation with the given result: the session is abandoned and the lease restored. */
    void failure(AppUpdates.InstallResult value) {
        finish(value, true);
    }

    void recover(String reason) {
        work.execute(() -> {
            UpdateAudit.record(context, "recovery_started", json("reason", reason));
            // This restores the lease and abandons any open session. A restore result other than
            // NONE that does not allow confirmation is reported as UPDATE_RESTORE_FAILED.
            UpdateLease.Cleanup cleanup = cleanup(true);
            AppUpdates.recoveryFinished();
            if (cleanup != UpdateLease.Cleanup.NONE && !UpdateLease.allowsConfirmation(cleanup))
                AppUpdates.deliver(context, new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_RESTORE_FAILED"));
        });
    }

    void dispatch(Intent intent, Runnable done) {
        work.execute(() -> {
            try {
                String action = intent.getAction();
                // A missing session extra reads as -1, which the session checks below treat as a
                // mismatch.
                int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                if (AppUpdates.INSTALL_RESULT.equals(action)) {
                    // Results for any session other than the expected one are ignored; done still
                    // runs in the finally block.
                    if (session != AppUpdates.expectedSession(context)) return;
                    // A missing status counts as a failure.
                    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    phase("installer_result", "android_status", status, "android_message", message == null ? "<empty>" : message);
                    UpdateAudit.record(context, "installer_result", new JSONObject().put("status", status).put("message", message));
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        // The installer has taken the prepared session, so the property goes back
                        // before the user is asked to confirm.
                        boolean valid = lease.valid(session, delivery.getString("install_nonce", ""));
                        UpdateLease.Cleanup cleanup = lease.restore();
                        phase("confirmation", "property_after_cleanup", cleanup.name());
                        if (!valid) finish(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_TIMEOUT"), true);
                        else if (!UpdateLease.allowsConfirmation(cleanup)) finish(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_RESTORE_FAILED"), true);
                        else AppUpdates.deliver(context, new AppUpdates.InstallResult(status,
                                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class), message));
                    } else finish(new AppUpdates.InstallResult(status, null, message), status != PackageInstaller.STATUS_SUCCESS);
                } else if (TIMEOUT.equals(action)) {
                    // A timeout counts only while its session is still the expected one.
                    if (session == AppUpdates.expectedSession(context))
                        finish(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_TIMEOUT"), true);
                } else {
                    // Any other action, such as a boot broadcast, restores the lease and abandons
                    // the session.
                    UpdateAudit.record(context, "recovery_started", json("reason", action));
                    cleanup(true);
                }
            } catch (Exception e) {
                Log.e("Q05Update", "Install result", e);
            } finally {
                // done runs on every path, including early returns and exceptions.
                done.run();
            }
        });
    }

    private void finish(AppUpdates.InstallResult value, boolean abandon) {
        UpdateLease.Cleanup cleanup = cleanup(abandon);
        AppUpdates.InstallResult result = value;
        // A FAILED or CONFLICT restore keeps the status but replaces the message with
        // UPDATE_RESTORE_FAILED.
        if (cleanup == UpdateLease.Cleanup.FAILED || cleanup == UpdateLease.Cleanup.CONFLICT)
            result = new AppUpdates.InstallResult(value.status, null, "UPDATE_RESTORE_FAILED");
        UpdateAudit.record(context, "install_finished", json("message", result.message));
        AppUpdates.deliver(context, result);
    }

    /** Restores the lease, abandons a session still open when asked, and forgets the session. */
    private UpdateLease.Cleanup cleanup(boolean abandon) {
        UpdateLease.Cleanup cleanup = lease.restore();
        int session = AppUpdates.expectedSession(context);
        if (abandon && session >= 0) {
            // abandonSession throws when the session is already gone, and that case is only
            // logged.
            try { context.getPackageManager().getPackageInstaller().abandonSession(session); }
            catch (RuntimeException gone) { Log.d("Q05Update", "Session already closed"); }
        }
        // The stored session and nonce are forgotten only after NONE, a restore that allows
        // confirmation, or BOOT_CHANGED. For any other result they stay stored.
        if (cleanup == UpdateLease.Cleanup.NONE || UpdateLease.allowsConfirmation(cleanup)
                || cleanup == UpdateLease.Cleanup.BOOT_CHANGED)
            delivery.edit().remove("install_session").remove("install_nonce").commit();
        phase("cleanup", "property_after_cleanup", cleanup.name());
        UpdateAudit.record(context, "lease_cleanup", json("cleanup", cleanup.name()));
        return cleanup;
    }

    private static JSONObject json(String key, Object value) {
        // If put throws, an empty object is returned instead. A null value also leaves the object
        // empty, because org.json's put removes the key for null.
        try { return new JSONObject().put(key, value); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Records the phase and the given key/value pairs in filesDir/update-installation.json. */
    private synchronized void phase(String phase, Object... values) {
        try {
            telemetry.put("phase", phase);
            // Values are read as key/value pairs, and a trailing unpaired value is ignored. For
            // example, ("session_created", "session", 5) sets phase and session and keeps earlier
            // keys. The method is synchronized because install's caller thread and the worker both
            // call it.
            for (int index = 0; index + 1 < values.length; index += 2) telemetry.put((String) values[index], values[index + 1]);
            java.nio.file.Files.write(new File(context.getFilesDir(), "update-installation.json").toPath(),
                    telemetry.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.d("Q05Update", "Telemetry unavailable");
        }
    }
}
