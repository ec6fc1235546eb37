/*
 * Tests the in-app update path. An update panel on RecorderActivity checks, downloads and tries to
 * install until the install fails at the firmware check, and recovery is shown not to block on a
 * stalled download. Further tests cover strict parsing of the signed release envelope and the feed
 * path, UpdateLease's property handling against an in-memory Device, and recovery of a journaled
 * session and lease after a restart. Before each test the static instance field is reset, so every
 * test builds a fresh installation.
 */
package dev.q05.upperdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInstaller;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstallation() throws Exception {
        // The installation is one per process; each test has an application of its own.
        Field instance = UpdateInstallation.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its access modifier, and passing
        // null as the target works because the field is static.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void panelChecksDownloadsAndStopsAtTheFirmwareGate() throws Exception {
        UpdateServer server = StartRun.serveUpdate(app, "Notes");
        try {
            // The panel belongs to the activity, so the test reaches it through a fully set-up
            // RecorderActivity.
            UpdatePanel panel = Robolectric.buildActivity(RecorderActivity.class).setup().get().updates;
            panel.check();
            // Waiting for enabled() is how the test knows the check has finished before it reads
            // the status.
            StartRun.until(panel::enabled, 15_000);
            assertEquals("Доступна версия 1.1", panel.status);
            // act() moves the flow one step: after a check it downloads, and after a download it
            // tries to install.
            panel.act();
            StartRun.until(panel::enabled, 15_000);
            assertEquals("Версия 1.1 загружена", panel.status);
            panel.act();
            StartRun.until(() -> panel.enabled() && panel.status.startsWith("Не удалось"), 15_000);
            assertEquals("Не удалось установить обновление", panel.status);
            // The detail starts with the same text that an InstallResult with STATUS_FAILURE and
            // UPDATE_UNSUPPORTED produces, so the panel shows the installer's reason.
            assertTrue(panel.detail.startsWith(new AppUpdates.InstallResult(PackageInstaller.STATUS_FAILURE, null, "UPDATE_UNSUPPORTED").failureText()));
            JSONObject telemetry = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "update-installation.json").toPath())));
            // After the failed install, the telemetry file records NONE under
            // property_after_cleanup.
            assertEquals("NONE", telemetry.getString("property_after_cleanup"));
            assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "update-install-audit.ndjson").toPath())).contains("\"install_finished\""));

            // With tampering switched on, the next check ends in the check-failed status instead
            // of reporting an available version.
            server.tamper(true);
            panel.check();
            StartRun.until(panel::enabled, 15_000);
            assertEquals("Не удалось проверить обновления", panel.status);
        } finally {
            server.close();
            // The update origin is a process-wide system property, so finally clears it even when
            // an assertion fails.
            System.clearProperty("dev.q05.upperdvr.update_origin");
        }
    }

    @Test
    public void aDownloadWaitingOnTheServerLeavesRecoveryFree() throws Exception {
        // This server takes the connection and never answers, so the download waits for it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("dev.q05.upperdvr.update_origin", "https://localhost:" + silent.getLocalPort());
            // The release names a 64-hex-digit hash and a size of 10; since the server never
            // answers, these values are never checked against real data.
            AppUpdates.Release release = new AppUpdates.Release(2, "1.1", "ab".repeat(32), 10, "n");
            Thread download = new Thread(() -> { try { AppUpdates.download(app, release); } catch (Exception ignored) {} });
            download.start();
            // accept() returns only once the download has connected, so recover() runs while the
            // download is blocked waiting for a reply.
            try (Socket waiting = silent.accept()) {
                long start = System.nanoTime();
                AppUpdates.recover(app);
                assertTrue(download.isAlive());
                // recover must return within two seconds while the download thread is still alive,
                // so recovery does not wait for the download to end.
                assertTrue(System.nanoTime() - start < 2_000_000_000L);
            }
        } finally {
            System.clearProperty("dev.q05.upperdvr.update_origin");
        }
    }

    /**
     * Signs the UTF-8 manifest JSON with SHA256withECDSA and the test private key, then wraps the
     * Base64 payload and the signature in a JSON object; with pad false, the '=' padding is
     * stripped.
     */
    private static String envelope(JSONObject manifest, boolean pad) throws Exception {
        byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(
                Files.readAllBytes(new File("stubs/release-private.der").toPath()))));
        signer.update(payload);
        String encoded = Base64.getEncoder().encodeToString(payload);
        return new JSONObject().put("payload", pad ? encoded : encoded.replace("=", ""))
                .put("signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
    }

    private static JSONObject manifest() throws Exception {
        // This is the baseline valid manifest, and each negative case below changes one thing in
        // it.
        return new JSONObject().put("schema", 1).put("package_name", "dev.q05.upperdvr").put("version_code", 2)
                .put("version_name", "1.1").put("apk_size", 10).put("apk_sha256", "ab".repeat(32))
                .put("notes", "n").put("published_at", "2026-12-01T10:00:00Z");
    }

    private AppUpdates.Release parse(String document) throws Exception {
        // Parsing checks against the public key shipped in the app's assets and expects the app's
        // own package name.
        byte[] key = Files.readAllBytes(new File("src/main/assets/release-public.der").toPath());
        return AppUpdates.parse(document.getBytes(StandardCharsets.UTF_8), key, "dev.q05.upperdvr");
    }

    @Test
    public void feedIsTakenOnlyWhenSignedCanonicalAndExact() throws Exception {
        AppUpdates.Release release = parse(envelope(manifest(), true));
        // The filename is the version code, a dash, the SHA-256 hex and .apk.
        assertEquals("2-" + "ab".repeat(32) + ".apk", release.filename());

        JSONObject envelope = new JSONObject(envelope(manifest(), true));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        // Flipping the lowest bit of the last signature byte must produce the specific
        // invalid-signature message.
        signature[signature.length - 1] ^= 1;
        envelope.put("signature", Base64.getEncoder().encodeToString(signature));
        assertEquals("Invalid release signature", assertThrows(Exception.class, () -> parse(envelope.toString())).getMessage());
        // An extra top-level field in the envelope is refused even though the signature is valid.
        assertThrows(Exception.class, () -> parse(new JSONObject(envelope(manifest(), true)).put("extra", 1).toString()));

        // Each manifest here is signed correctly but is wrong in one way: another package, the
        // version code as a string, an upper-case hash, schema 2, or an unknown key.
        for (JSONObject wrong : new JSONObject[] {manifest().put("package_name", "other.app"), manifest().put("version_code", "2"),
                manifest().put("apk_sha256", "AB".repeat(32)), manifest().put("schema", 2), manifest().put("more", 1)})
            assertThrows(Exception.class, () -> parse(envelope(wrong, true)));
        JSONObject unpadded = manifest();
        // Notes grow until the standard Base64 of the manifest ends in padding, so stripping it
        // yields a different, unpadded encoding that must be rejected as an encoding error.
        while (!Base64.getEncoder().encodeToString(unpadded.toString().getBytes(StandardCharsets.UTF_8)).endsWith("="))
            unpadded.put("notes", unpadded.getString("notes") + "n");
        assertEquals("Invalid release encoding", assertThrows(IOException.class, () -> parse(envelope(unpadded, false))).getMessage());

        // A feed path with a trailing newline is accepted and returned without it, while
        // upper-case hex or an extra path segment is refused.
        assertEquals("/v1/releases/pilot/" + "0a".repeat(16), AppUpdates.validateFeedPath("/v1/releases/pilot/" + "0a".repeat(16) + "\n"));
        assertThrows(IOException.class, () -> AppUpdates.validateFeedPath("/v1/releases/pilot/" + "0A".repeat(16)));
        assertThrows(IOException.class, () -> AppUpdates.validateFeedPath("/v1/releases/pilot/" + "0a".repeat(16) + "/x"));
    }

    /** A property, boot count and clock of its own, with the record kept in memory. */
    private static final class Device implements UpdateLease.Platform, UpdateLease.Store {
        /**
         * The property starts at "0", the boot count at 3 and elapsed at 1000; the test changes
         * boot and elapsed by hand to stand for a reboot or for time passing.
         */
        String property = "0";
        long boot = 3, elapsed = 1000;
        UpdateLease.Record record;
        public long boot() { return boot; }
        public long elapsed() { return elapsed; }
        public String read() { return property; }
        public void write(String value) { property = value; }
        /**
         * load and save both copy the record, so the lease never shares an object with the stored
         * record.
         */
        public UpdateLease.Record load() { return record == null ? null : record.copy(); }
        public void save(UpdateLease.Record value) { record = value.copy(); }
        public void clear() { record = null; }
    }

    @Test
    public void leaseSetsThePropertyOnlyOnTestedFirmwareAndPutsItBack() throws Exception {
        Device device = new Device();
        UpdateLease lease = new UpdateLease(device, device);
        // With the last argument false and the property at "0", acquire refuses with
        // UNSUPPORTED_FIRMWARE and touches neither the record nor the property.
        assertEquals("UNSUPPORTED_FIRMWARE", assertThrows(IllegalStateException.class, () -> lease.acquire(1, "n", 15_000, false)).getMessage());
        assertNull(device.record);
        assertEquals("0", device.property);

        // A successful acquire sets the property to "1". valid checks the session and the nonce
        // together, and a second acquire while one is held fails with RECOVERY_REQUIRED.
        lease.acquire(1, "n", 15_000, true);
        assertEquals("1", device.property);
        assertTrue(lease.valid(1, "n"));
        assertFalse(lease.valid(1, "other"));
        assertEquals("RECOVERY_REQUIRED", assertThrows(IllegalStateException.class, () -> lease.acquire(2, "m", 15_000, true)).getMessage());
        // elapsed moves from 1000 to 16000, reaching the deadline of 1000 + 15_000, so the lease
        // is no longer valid.
        device.elapsed += 15_000;
        assertFalse(lease.valid(1, "n"));
        // restore puts back the original "0" and clears the record; a second restore finds nothing
        // to do and returns NONE.
        assertEquals(UpdateLease.Cleanup.RESTORED, lease.restore());
        assertEquals("0", device.property);
        assertNull(device.record);
        assertEquals(UpdateLease.Cleanup.NONE, lease.restore());

        lease.acquire(3, "n", 15_000, true);
        // When the property is changed by someone else, restore reports CONFLICT and the record
        // survives, so the next restore, after boot++, reports BOOT_CHANGED.
        device.property = "7";
        assertEquals(UpdateLease.Cleanup.CONFLICT, lease.restore());
        device.boot++;
        assertEquals(UpdateLease.Cleanup.BOOT_CHANGED, lease.restore());

        // With the property already at "1", acquire succeeds even with the last argument false,
        // and restore returns UNTOUCHED and leaves "1" in place.
        device.property = "1";
        lease.acquire(4, "n", 15_000, false);
        assertEquals(UpdateLease.Cleanup.UNTOUCHED, lease.restore());
        assertEquals("1", device.property);
        assertThrows(IllegalStateException.class, () -> lease.acquire(5, "n", 20_000, true));
        // A CONFLICT cleanup does not allow confirmation.
        assertFalse(UpdateLease.allowsConfirmation(UpdateLease.Cleanup.CONFLICT));
    }

    @Test
    public void recoveryAfterARestartForgetsTheSessionAndTheLease() throws Exception {
        // Seeds session 5 with nonce n, plus a lease record from boot 99 whose deadline is long
        // past, as an earlier process would have left them; the audit below expects BOOT_CHANGED
        // for it.
        app.getSharedPreferences("delivery", 0).edit().putInt("install_session", 5).putString("install_nonce", "n").commit();
        app.getSharedPreferences("update_lease", 0).edit().putString("record", new JSONObject().put("original", "0")
                .put("owned", true).put("attempted", true).put("nonce", "n").put("session", 5)
                .put("boot", 99).put("deadline", 1).toString()).commit();
        assertTrue(UpdateInstallation.hasRecoveryWork(app));
        AppUpdates.recover(app);
        File audit = new File(app.getFilesDir(), "update-install-audit.ndjson");
        // The cleanup's audit line is written last.
        StartRun.until(() -> { try { return new String(Files.readAllBytes(audit.toPath())).contains("BOOT_CHANGED"); } catch (IOException e) { return false; } }, 15_000);
        assertFalse(UpdateInstallation.hasRecoveryWork(app));
        // expectedSession returns -1 once the stored install session has been forgotten.
        assertEquals(-1, AppUpdates.expectedSession(app));
        assertTrue(new String(Files.readAllBytes(audit.toPath())).contains("BOOT_CHANGED"));
    }
}
