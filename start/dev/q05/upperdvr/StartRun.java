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
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.AvcEncoderShadow;
import standin.EvsService;
import standin.SurfaceParcelShadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h544dp-land-mdpi", shadows = {SurfaceParcelShadow.class, AvcEncoderShadow.class})
public class StartRun {
    RecorderActivity activity;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        until(() -> count(clips) >= 2, 150_000);
        tap(400, 990);
        until(() -> service.state() == RecordingStatus.State.OFF, 8000);
        pump(1000);
        System.out.println("START stop tapped: state=" + service.state() + " status=" + service.status
                + " evs native recording=" + evs.recording + " options=" + evs.recordingOptions + " frames drawn=" + evs.frames);
        for (File clip : files(clips)) System.out.println("START clip " + clip.getName() + " bytes=" + clip.length() + " " + TsCheck.describe(clip));
        for (File photo : files(new ClipStore(service.root()).photos)) System.out.println("START photo " + photo.getName() + " bytes=" + photo.length());

        controller.pause().stop().destroy();
        service.onDestroy();
        pump(500);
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
