package dev.q05.upperdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderScreenTest {
    @Test
    public void launcherStartsRecorderActivity() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(RecorderActivity.class.getName(), launch.getComponent().getClassName());
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, launch).setup().get();
        assertNotNull(activity.chrome);
        assertTrue(activity.getResources().getIdentifier("dvr_ic_album", "drawable", activity.getPackageName()) != 0);
    }
}
