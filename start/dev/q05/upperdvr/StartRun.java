/*
 * The host's start: opens RecorderActivity through its launcher intent under Robolectric, with
 * camera permission granted and an SD card volume holding Evs/, binds the recording service as the
 * activity does and prints what the screen and the service report.
 */
package dev.q05.upperdvr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File card = Files.createTempDirectory("sdcard").toFile();
        new File(card, "Evs").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", card, "SD", UserHandle.getUserHandleForUid(0), "mounted")
                        .setIsRemovable(true).build());
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, launch).setup();
        RecorderActivity activity = controller.get();
        System.out.println("START activity=" + activity.getClass().getSimpleName() + " archive=" + StorageRoots.find(app));
        for (int step = 0; step < 20; step++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("START service state=" + service.state() + " status=" + service.status);
        controller.pause().stop().destroy();
        service.onDestroy();
    }
}
