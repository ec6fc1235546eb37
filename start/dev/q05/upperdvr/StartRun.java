/*
 * The host's start: with the EVS stand-in registered, an SD card volume holding Evs/ and the camera
 * and all-files permissions granted, opens RecorderActivity through its launcher intent under
 * Robolectric's native graphics and drives it through its own UI by taps at the places it draws
 * them, printing what the screen and the recording service report.
 */
package dev.q05.upperdvr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.AvcEncoderShadow;
import standin.EvsService;
import standin.SurfaceParcelShadow;
import standin.UpdateServer;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h544dp-land-mdpi", shadows = {SurfaceParcelShadow.class, AvcEncoderShadow.class})
public class StartRun {
    RecorderActivity activity;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String feed;
        try (java.io.InputStream input = app.getAssets().open("update-feed.txt")) { feed = new String(input.readAllBytes()).trim(); }
        UpdateServer server = new UpdateServer(feed, new File("target/update-2.apk"), 2, "1.1", "Stand-in release");
        System.setProperty("dev.q05.upperdvr.update_origin", server.origin());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        trustRelease(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        EvsService evs = EvsService.install();
        File card = Files.createTempDirectory("sdcard").toFile();
        ShadowEnvironment.addExternalDir(card.getAbsolutePath());
        new File(card, "Evs").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", card, "SD", UserHandle.getUserHandleForUid(0), "mounted")
                        .setIsRemovable(true).build());
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, launch).setup();
        activity = controller.get();
        System.out.println("START activity=" + activity.getClass().getSimpleName() + " archive=" + StorageRoots.find(app));
        until(() -> service.engineVersion > 0, 5000);
        System.out.println("START connected: evs client=" + evs.client + " state=" + service.state() + " status=" + service.status);

        tap(400, 990);
        until(() -> service.state() == RecordingStatus.State.RECORDING, 5000);
        System.out.println("START record tapped: state=" + service.state() + " evs native recording=" + evs.recording);
        tap(336, 206);
        pump(1000);
        System.out.println("START photo tapped: status=" + service.status);
        File clips = new ClipStore(service.root()).directory;
        until(() -> count(clips) >= 2, Long.getLong("clips.wait", 150_000));
        tap(400, 990);
        until(() -> service.state() == RecordingStatus.State.OFF, 8000);
        pump(1000);
        System.out.println("START stop tapped: state=" + service.state() + " status=" + service.status
                + " evs native recording=" + evs.recording + " options=" + evs.recordingOptions + " frames drawn=" + evs.frames);
        for (File clip : files(clips)) System.out.println("START clip " + clip.getName() + " bytes=" + clip.length() + " " + TsCheck.describe(clip));
        for (File photo : files(new ClipStore(service.root()).photos)) System.out.println("START photo " + photo.getName() + " bytes=" + photo.length());

        updates(server);

        controller.pause().stop().destroy();
        service.onDestroy();
        pump(500);
    }

    /**
     * The update panel in settings: check, download and install against the update-server
     * stand-in, then a check against a tampered feed signature.
     */
    void updates(UpdateServer server) throws Exception {
        UpdatePanel panel = activity.updates;
        tap(2300, 88);
        tap(1600, 620);
        until(() -> panel.enabled(), 20_000);
        System.out.println("START update check: " + panel.status + " / " + panel.detail + " action=" + panel.action());
        tap(2186, 710);
        until(() -> panel.enabled(), 20_000);
        System.out.println("START update download: " + panel.status + " / " + panel.detail + " action=" + panel.action());
        errors();
        tap(2186, 710);
        until(() -> panel.enabled() && !panel.status.startsWith("Завершение"), 30_000);
        System.out.println("START update install: " + panel.status + " / " + panel.detail);
        File files = activity.getFilesDir();
        System.out.println("START update-installation.json " + new String(Files.readAllBytes(new File(files, "update-installation.json").toPath())));
        for (String line : Files.readAllLines(new File(files, "update-install-audit.ndjson").toPath()))
            System.out.println("START audit " + line);
        server.tamper(true);
        tap(1600, 620);
        until(() -> panel.enabled(), 20_000);
        System.out.println("START tampered feed: " + panel.status + " / " + panel.detail);
        errors();
        server.close();
    }

    /** Prints the reasons that the update panel logged with its failures and clears them. */
    static void errors() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Q05Dvr"))
            if (item.throwable != null && item.msg.startsWith("Update panel")) System.out.println("START log " + item.msg + ": " + item.throwable);
        ShadowLog.clear();
    }

    /**
     * The head unit's package manager: the installed app and the release that the stand-in serves
     * share one release signer, and installs from this app are allowed. Robolectric reads no APK,
     * so the archive's package data is declared for the names the app gives its downloads.
     */
    static void trustRelease(Application app) throws Exception {
        Signature signer = new Signature(Files.readAllBytes(new File("src/main/assets/release-public.der").toPath()));
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] {signer});
        ShadowPackageManager manager = shadowOf(app.getPackageManager());
        manager.getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        manager.setCanRequestPackageInstalls(true);
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.versionName = "1.1";
        archive.setLongVersionCode(2);
        archive.signingInfo = signing;
        String prefix = "base64-" + Base64.getUrlEncoder().withoutPadding().encodeToString(app.getPackageName().getBytes()) + "_";
        long now = System.currentTimeMillis() / 1000;
        for (long second = now; second < now + 3600; second++)
            manager.setPackageArchiveInfo(new File(app.getCacheDir(), "q05-updates/" + prefix + second + ".apk").getPath(), archive);
    }

    static File[] files(File dir) {
        File[] found = dir.listFiles(File::isFile);
        if (found == null) return new File[0];
        Arrays.sort(found);
        return found;
    }

    static int count(File dir) {
        File[] found = dir.listFiles((d, name) -> name.contains(".ts"));
        return found == null ? 0 : found.length;
    }

    /** A tap at design coordinates of the 2560-wide layout. */
    void tap(float x, float y) {
        float scale = activity.scale;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * scale, y * scale, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        activity.getWindow().getDecorView().dispatchTouchEvent(up);
        pump(200);
    }

    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do { idle(); } while (System.currentTimeMillis() < end);
    }

    static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    private static void idle() {
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
