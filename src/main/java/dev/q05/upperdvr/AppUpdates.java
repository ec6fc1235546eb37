/*
 * Checks a signed release feed over HTTPS, downloads and verifies an APK, and hands it to
 * UpdateInstallation, then relays install results back to the UI on the main thread. check reads
 * the feed path from assets, verifies the envelope's ECDSA signature against a bundled key, and
 * returns a Release only when its version code exceeds the installed one. download caches the APK,
 * and verifyApk checks size, SHA-256, package, version and signer before install delegates. The
 * static installing and recovering flags are set under the class lock so only one installation or
 * recovery runs at a time, and deliver clears them once a final status arrives.
 */
package dev.q05.upperdvr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
    /**
     * Bound to the main looper so deliver runs listener callbacks and updates listener and
     * unhandled on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String PACKAGE = "dev.q05.upperdvr";
    /**
     * Byte caps enforced by copy: the signed envelope is limited to 32 KiB (the same cap bounds
     * the telemetry file read in diagnosticText), and the APK and its manifest apk_size to 32 MiB.
     */
    private static final int MAX_MANIFEST = 32 * 1024;
    private static final int MAX_APK = 32 * 1024 * 1024;
    static final String INSTALL_RESULT = "dev.q05.upperdvr.APK_INSTALL_RESULT";
    /**
     * Every request is this origin plus a path: the feed path from assets, or "/apk/" plus the
     * release filename. The system property dev.q05.upperdvr.update_origin may point requests at
     * another server, such as a stand-in on this machine.
     */
    static final String ORIGIN = "https://updates.example";

    /**
     * A result that arrives while no listener is attached is parked in unhandled, which holds only
     * the latest one, until observe replays it.
     */
    private static Consumer<InstallResult> listener;
    private static InstallResult unhandled;
    /**
     * Volatile so installing() can read them without the lock; every write happens inside a
     * class-level lock.
     */
    private static volatile boolean installing;
    private static volatile boolean recovering;
    /** Serializes download apart from the class lock, which guards only the two flags above. */
    private static final Object DOWNLOADS = new Object();

    private AppUpdates() {}

    /**
     * Replaces the listener, and passing null detaches it. A parked result is cleared before it is
     * handed to the new target, so each parked result is replayed at most once.
     */
    static void observe(Consumer<InstallResult> target) {
        listener = target;
        if (target != null && unhandled != null) {
            InstallResult value = unhandled;
            unhandled = null;
            target.accept(value);
        }
    }

    static boolean installing() { return installing || recovering; }

    /**
     * Test-and-set under the same monitor as the static synchronized methods, so two callers
     * cannot both start; a caller that gets false must not proceed. install does not set this flag
     * itself.
     */
    static boolean beginInstallation() {
        synchronized (AppUpdates.class) {
            if (installing || recovering) return false;
            installing = true;
            return true;
        }
    }

    private static android.content.SharedPreferences state(Context context) {
        return context.getSharedPreferences("delivery", Context.MODE_PRIVATE);
    }

    static int expectedSession(Context context) {
        return state(context).getInt("install_session", -1);
    }

    /**
     * Starts recovery only when nothing is running and UpdateInstallation reports pending work;
     * recovering stays true until recoveryFinished or a final delivered status clears it.
     */
    static synchronized void recover(Context context) {
        if (installing || recovering || !UpdateInstallation.hasRecoveryWork(context)) return;
        recovering = true;
        UpdateInstallation.get(context).recover("activity_open");
    }

    /**
     * Reports an aborted status with no confirmation intent and an empty message through the same
     * failure path that report uses.
     */
    static void abandon(Context context) {
        UpdateInstallation.get(context).failure(new InstallResult(
                PackageInstaller.STATUS_FAILURE_ABORTED, null, ""));
    }

    private static synchronized void finishInstallation() {
        installing = false;
        recovering = false;
    }

    static synchronized void recoveryFinished() { recovering = false; }

    static void report(Context context, InstallResult value) { UpdateInstallation.get(context).failure(value); }

    /**
     * A pending-user-action status keeps both flags set, because the installation continues after
     * the user confirms; any other status ends installation and recovery before the listener sees
     * it.
     */
    static void deliver(Context context, InstallResult value) {
        MAIN.post(() -> {
            if (value.status != PackageInstaller.STATUS_PENDING_USER_ACTION) finishInstallation();
            if (listener == null) unhandled = value; else listener.accept(value);
        });
    }

    /**
     * Requests signing certificates so that signingInfo is filled in for signers() during APK
     * verification.
     */
    static PackageInfo installed(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
    }

    static long version(PackageInfo info) {
        return info.getLongVersionCode();
    }

    /**
     * Records an audit event before connecting. A 404 means nothing is published and yields null;
     * because redirects are disabled, a 3xx also counts as unavailable and throws. The body is
     * capped at MAX_MANIFEST.
     */
    static Release check(Context context) throws Exception {
        String path = feedPath(context);
        UpdateAudit.record(context, "manifest_requested", new JSONObject().put("path", path));
        HttpsURLConnection connection = connect(path);
        try {
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status != 200) throw new IOException("Сервер обновлений недоступен: " + status);
            try (InputStream input = connection.getInputStream()) {
                return checkedRelease(context, path, readLimited(input, MAX_MANIFEST), "dvr");
            }
        } finally {
            connection.disconnect();
        }
    }

    static String channelLabel(Context context) {
        return "Канал регистратора";
    }

    /**
     * The public key asset is read with a 512-byte cap. The audit event and the stored channel are
     * written only after parse accepts the signature and manifest.
     */
    private static Release checkedRelease(Context context, String path,
                                          byte[] payload, String channel) throws Exception {
        try (InputStream key = context.getAssets().open("release-public.der")) {
            Release release = parse(payload, readLimited(key, 512), context.getPackageName());
            UpdateAudit.record(context, "manifest_verified", new JSONObject()
                    .put("path", path).put("version", release.code).put("apk_sha256", release.hash));
            state(context).edit().putString("update_channel", channel).apply();
            // For example, release code 42 against installed 41 returns the release; 41 or lower
            // returns null.
            return release.code > version(installed(context)) ? release : null;
        }
    }

    /**
     * Trim removes a trailing newline from the asset file. Only "/v1/releases/pilot/" followed by
     * exactly 32 lowercase hex characters passes; uppercase hex or an extra path segment is
     * rejected.
     */
    static String validateFeedPath(String value) throws IOException {
        String path = value.trim();
        if (!path.matches("/v1/releases/pilot/[a-f0-9]{32}")) {
            throw new IOException("Invalid update feed");
        }
        return path;
    }

    static String feedPath(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("update-feed.txt")) {
            return validateFeedPath(new String(readLimited(input, 256), StandardCharsets.UTF_8));
        }
    }

    /**
     * The envelope must contain exactly two keys. The signature is checked over the raw decoded
     * payload bytes before any manifest field is read, so an unsigned or altered payload is never
     * parsed.
     */
    static Release parse(byte[] document, byte[] publicKey, String packageName) throws Exception {
        JSONObject envelope = new JSONObject(new String(document, StandardCharsets.UTF_8));
        if (envelope.length() != 2) throw new IOException("Invalid signed release envelope");
        byte[] payload = decode(envelope.getString("payload"));
        byte[] signature = decode(envelope.getString("signature"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new IOException("Invalid release signature");
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long code = integer(manifest, "version_code");
        long bytes = integer(manifest, "apk_size");
        String name = manifest.getString("version_name");
        String hash = manifest.getString("apk_sha256");
        String notes = manifest.getString("notes");
        // Only the format is checked: the parsed instant is discarded, and a malformed timestamp
        // throws.
        Instant.parse(manifest.getString("published_at"));
        // Exactly 8 keys are allowed, namely the seven read above plus schema. The version code
        // bounds make the int cast below lossless, and notes are limited by code points, not
        // chars.
        if (manifest.length() != 8 || integer(manifest, "schema") != 1
                || !packageName.equals(manifest.getString("package_name")) || code <= 0
                || code > Integer.MAX_VALUE || bytes <= 0 || bytes > MAX_APK
                || !name.matches("[A-Za-z0-9][A-Za-z0-9._+-]{0,39}")
                || !hash.matches("[a-f0-9]{64}") || notes.codePointCount(0, notes.length()) > 2000) {
            throw new IOException("Invalid release manifest");
        }
        return new Release((int) code, name, hash, bytes, notes);
    }

    /**
     * The round trip rejects non-canonical Base64. The decoder accepts text without "=" padding,
     * but re-encoding adds the padding, so the strings differ and the value is refused. Characters
     * outside the alphabet make decode throw.
     */
    private static byte[] decode(String encoded) throws IOException {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        if (!Base64.getEncoder().encodeToString(bytes).equals(encoded)) throw new IOException("Invalid release encoding");
        return bytes;
    }

    /**
     * Accepts only integral JSON numbers, so a value such as 3.0 or a quoted "3" fails.
     */
    private static long integer(JSONObject object, String name) throws Exception {
        Object raw = object.get(name);
        if (!(raw instanceof Integer) && !(raw instanceof Long)) throw new IOException("Expected a release number");
        return ((Number) raw).longValue();
    }

    /**
     * Holds the download lock, not the class lock that recover and finishInstallation take on the
     * main thread, so concurrent downloads run one after another and the UI never waits for one.
     * The local name embeds the current second, so files from earlier calls differ from output and
     * are removed by the sweep of leftover .apk and .part files.
     */
    static File download(Context context, Release release) throws Exception {
        synchronized (DOWNLOADS) {
            File directory = new File(context.getCacheDir(), "q05-updates");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Update storage unavailable");
            }
            File output = new File(directory, release.installerFilename());
            File[] leftovers = directory.listFiles();
            if (leftovers != null) for (File leftover : leftovers) {
                if (!output.equals(leftover) && (leftover.getName().endsWith(".apk") || leftover.getName().endsWith(".part"))) {
                    leftover.delete();
                }
            }
            // A file already at output is reused only if it passes full verification; otherwise it is
            // deleted and downloaded again.
            if (output.isFile()) {
                try {
                    verifyApk(context, release, output);
                    return output;
                } catch (Exception invalid) {
                    java.nio.file.Files.deleteIfExists(output.toPath());
                }
            }
            // The temporary file sits in the same directory so ATOMIC_MOVE stays within one
            // filesystem. copy throws if more than release.bytes arrive, and a shorter body fails the
            // count check. The sync makes the bytes durable before the rename.
            File temporary = File.createTempFile("update-", ".part", directory);
            HttpsURLConnection connection = connect("/apk/" + release.filename());
            try {
                if (connection.getResponseCode() != 200) throw new IOException("APK unavailable");
                try (InputStream input = connection.getInputStream();
                     FileOutputStream file = new FileOutputStream(temporary)) {
                    if (copy(input, file, release.bytes, null) != release.bytes) throw new IOException("APK incomplete");
                    file.getFD().sync();
                }
                java.nio.file.Files.move(temporary.toPath(), output.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                // Verification after the move: a file with the wrong hash or signer is deleted so it
                // cannot be reused later.
                try {
                    verifyApk(context, release, output);
                } catch (Exception invalid) {
                    java.nio.file.Files.deleteIfExists(output.toPath());
                    throw invalid;
                }
                return output;
            } finally {
                temporary.delete();
                connection.disconnect();
            }
        }
    }

    private static int signingFlag() {
        return PackageManager.GET_SIGNING_CERTIFICATES;
    }

    private static android.content.pm.Signature[] signers(PackageInfo info) {
        return info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
    }

    /**
     * Checks run from cheapest to costliest: size, then a streamed SHA-256 with no output stream,
     * then the archive's package metadata against the installed app.
     */
    private static void verifyApk(Context context, Release release, File apk) throws Exception {
        if (apk.length() != release.bytes) throw new IOException("Unexpected APK size");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            if (copy(input, null, release.bytes, digest) != release.bytes) throw new IOException("APK incomplete");
        }
        StringBuilder actual = new StringBuilder();
        // Lowercase two-digit hex so the result matches the manifest's lowercase hash; for example
        // byte -1 becomes "ff" through the 0xFF mask.
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        if (!release.hash.contentEquals(actual)) throw new IOException("APK checksum mismatch");
        PackageInfo current = installed(context);
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(
                apk.getPath(), signingFlag());
        android.content.pm.Signature[] currentSigners = signers(current);
        // The archive must have the same package, a version code equal to the release and above
        // the installed one, and the manifest's version name. The installed app must have exactly
        // one signer, and the archive's signers must equal it.
        if (archive == null || !current.packageName.equals(archive.packageName)
                || version(archive) != release.code || version(current) >= release.code
                || !release.name.equals(archive.versionName) || currentSigners == null
                || currentSigners.length != 1
                || !Arrays.equals(currentSigners, signers(archive))) {
            throw new IOException("APK is not a signed update of this app");
        }
    }

    /**
     * Verifies again because the cached file could change between download and install, then
     * requires permission to request package installs before handing off.
     */
    static void install(Context context, Release release, File apk) throws Exception {
        verifyApk(context, release, apk);
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new IOException("Install permission required");
        }
        UpdateInstallation.get(context).install(release, apk);
    }

    /**
     * With redirects off, only responses from ORIGIN are accepted. Timeouts are in milliseconds,
     * and caching is disabled so a stale feed is not reused.
     */
    private static HttpsURLConnection connect(String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("dev.q05.upperdvr.update_origin", ORIGIN) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(10000);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Collects the whole stream in memory; the limit in copy is what bounds its size.
     */
    private static byte[] readLimited(InputStream input, long limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output, limit, null);
        return output.toByteArray();
    }

    /**
     * The running total is checked before writing or hashing, so an over-limit chunk is never
     * passed on. With limit 100, reads of 64 and 64 give 128 and throw before the second write.
     * Output and digest may each be null.
     */
    private static long copy(InputStream input, OutputStream output,
                             long limit, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        for (int read; (read = input.read(buffer)) != -1; ) {
            total += read;
            if (total > limit) throw new IOException("Update response too large");
            if (output != null) output.write(buffer, 0, read);
            if (digest != null) digest.update(buffer, 0, read);
        }
        return total;
    }

    /**
     * Holds manifest fields only after parse has accepted them; code fits in an int.
     */
    static final class Release {
        final int code;
        final String name;
        final String hash;
        final long bytes;
        final String notes;

        Release(int code, String name, String hash, long bytes, String notes) {
            this.code = code;
            this.name = name;
            this.hash = hash;
            this.bytes = bytes;
            this.notes = notes;
        }

        /**
         * Remote APK name: version code 7 with hash h gives "7-h.apk".
         */
        String filename() { return code + "-" + hash + ".apk"; }

        /**
         * Local cache name, distinct from filename: a fixed prefix, URL-safe unpadded Base64 of
         * PACKAGE, an underscore and the current Unix time in seconds.
         */
        String installerFilename() {
            String encoded = Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(PACKAGE.getBytes(StandardCharsets.UTF_8));
            return "base64-" + encoded + "_" + (System.currentTimeMillis() / 1000L) + ".apk";
        }
    }

    /**
     * status is a PackageInstaller status; confirmation carries the intent for a pending user
     * action, and abandon passes null.
     */
    static final class InstallResult {
        final int status;
        final Intent confirmation;
        final String message;

        InstallResult(int status, Intent confirmation, String message) {
            this.status = status;
            this.confirmation = confirmation;
            this.message = message;
        }

        /**
         * Known message codes are tested first, then installer message substrings, then the
         * status; a null message falls straight through to the status switch.
         */
        String failureText() {
            if ("UPDATE_RESTORE_FAILED".equals(message) || "UPDATE_RECOVERY_REQUIRED".equals(message)) {
                return "Подготовка установки не завершилась. Открой приложение снова и повтори обновление.";
            }
            if ("UPDATE_PREPARATION_DENIED".equals(message)) {
                return "ГУ не разрешила подготовить установку. Обновление не установлено.";
            }
            if ("UPDATE_TIMEOUT".equals(message)) {
                return "Установщик не ответил вовремя. Повтори установку обновления.";
            }
            if ("UPDATE_UNSUPPORTED".equals(message)) {
                return "На этой прошивке установка из приложения недоступна. Скачай APK своей версии с нашего сайта.";
            }
            if (message != null && (message.contains("Vecentek failed to verify apk file name")
                    || message.contains("Illegal base64 character 2d"))) {
                return "Установщик этой прошивки отклонил установку из приложения. "
                        + "Скачай APK своей версии с нашего сайта и открой его через установщик ГУ.";
            }
            switch (status) {
                case PackageInstaller.STATUS_FAILURE_INVALID:
                    return "Установщик ГУ отклонил скачанный APK. Повтори загрузку обновления.";
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    return "ГУ не хватило места для установки APK.";
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                    return "Установщик ГУ считает APK несовместимым с устройством.";
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                    return "Установщик ГУ обнаружил конфликт с текущей версией приложения.";
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                    return "Системный установщик ГУ заблокировал установку APK.";
                default:
                    return "Android не смог установить обновление.";
            }
        }

        /**
         * Appends diagnostic lines built from the installation telemetry JSON in the files
         * directory. A missing, oversized or unparsable file leaves an empty object, so the
         * defaults apply, such as stage "pre-session" and "?".
         */
        String diagnosticText(Context context) {
            StringBuilder text = new StringBuilder(failureText());
            JSONObject telemetry = new JSONObject();
            try {
                File file = new File(context.getFilesDir(), "update-installation.json");
                if (file.isFile() && file.length() <= MAX_MANIFEST) {
                    telemetry = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                            file.toPath()), StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {}
            String stage = telemetry.optString("phase", "pre-session");
            // Line breaks become spaces to keep the message on one line, and messages over 96
            // chars are cut to 96 plus an ellipsis.
            String rawMessage = message == null || message.isEmpty() ? "<empty>"
                    : message.replace('\n', ' ').replace('\r', ' ');
            String safeMessage = rawMessage.length() > 96
                    ? rawMessage.substring(0, 96) + "…" : rawMessage;
            String after = telemetry.has("property_after_cleanup")
                    ? telemetry.optString("property_after_cleanup", "?") : "?";
            String apk = telemetry.optString("apk_filename", "?");
            // Keeps the last 41 chars behind an ellipsis, 42 in total; the fingerprint below keeps
            // 35, for 36 in total.
            if (apk.length() > 42) apk = "…" + apk.substring(apk.length() - 41);
            String fp = android.os.Build.FINGERPRINT == null ? "?" : android.os.Build.FINGERPRINT;
            if (fp.length() > 36) fp = "…" + fp.substring(fp.length() - 35);
            text.append("\nOTA: stage=").append(stage).append(" status=").append(status)
                    .append(" msg=").append(safeMessage);
            text.append("\nHU: device=").append(android.os.Build.DEVICE)
                    .append(" sdk=").append(android.os.Build.VERSION.SDK_INT).append(" fp=").append(fp);
            text.append("\nVecentek: after=").append(after).append(" apk=").append(apk);
            // The installer line appears only when the telemetry recorded an android_status.
            if (telemetry.has("android_status")) {
                text.append("\nInstaller: status=")
                        .append(telemetry.optInt("android_status", -1))
                        .append(" msg=")
                        .append(telemetry.optString("android_message", "<empty>"));
            }
            return text.toString();
        }
    }
}
