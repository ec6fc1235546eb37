/*
 * Checks under Robolectric that the package's launch intent opens RecorderActivity and that the
 * activity sets up with its chrome in place. It also checks that every drawable the screens fetch
 * by resource name exists and has a nonzero intrinsic width.
 */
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
        // getLaunchIntentForPackage returns null when the manifest declares no launcher entry, so
        // the null check comes before the component is read.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(RecorderActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through its whole start-up lifecycle, so chrome must be
        // assigned by the time it returns.
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class, launch).setup().get();
        assertNotNull(activity.chrome);
        assertTrue(activity.getResources().getIdentifier("dvr_ic_album", "drawable", activity.getPackageName()) != 0);
    }

    @Test
    public void everyDrawableTheScreensLookUpByNameExists() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // These names are resolved from strings at run time, so a renamed or removed drawable is
        // caught only here; getIdentifier returns 0 for a name that does not exist.
        for (String name : ("c3b_dvr_icon_close c3b_dvr_ic_all_setup dvr_ic_screenshot dvr_ic_album dvr_ic_viewing_group "
                + "dvr_ic_viewing_front dvr_ic_viewing_back dvr_ic_viewing_left dvr_ic_viewing_right dvr_bg_front dvr_bg_below "
                + "dvr_bg_left dvr_bg_right dvr_bg_center ic_caui_icon_com_lens_u ic_caui_icon_com_lens_d ic_caui_icon_com_lens_l "
                + "ic_caui_icon_com_lens_r album_common_bg_front album_common_bg_below album_common_bg_left album_common_bg_right "
                + "album_common_bg_center caui_ic_play_media_skip_previous caui_ic_play_media_pause_outlined "
                + "caui_ic_play_media_play_arrow caui_ic_play_media_skip_next caui_ic_play_media_fast_forward author_support_qr").split(" ")) {
            int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
            assertTrue(name, id != 0);
            // A positive intrinsic width shows the resource really loads as a sized drawable, not
            // merely that an ID exists for it.
            assertTrue(name, context.getDrawable(id).getIntrinsicWidth() > 0);
        }
    }
}
