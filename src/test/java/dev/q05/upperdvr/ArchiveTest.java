/*
 * Robolectric tests for the archive side of the app, run against a card folder that
 * StartRun.mountCard mounts. They cover five things: the album's day grouping, protect and delete
 * actions; the album's empty text when no card is present; clip playback with seeking, speed,
 * sharing and stepping; the grants and read-only access of ClipProvider; and the rules for the
 * overlay badge. The last test shows how the power status broadcast sets and clears the
 * power_paused flag that RecorderService reads. Tests open RecorderActivity, wait with loaded()
 * until the gallery stops loading, and then act on the gallery or the playback view directly.
 */
package dev.q05.upperdvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import standin.PlaybackParamsShadow;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each fake clip holds four bytes starting with 0x47, the MPEG transport stream sync byte, so
     * the tests can compare served content byte for byte.
     */
    private static File clip(File card, String folder, String name) throws IOException {
        File dir = new File(card, folder);
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[] {0x47, 1, 2, 3}); }
        return file;
    }

    /**
     * The album loads in the background, so the helper waits until busy clears, with 40_000 as the
     * limit passed to StartRun.until.
     */
    private static Gallery loaded(RecorderActivity activity) throws InterruptedException {
        Gallery gallery = (Gallery) activity.album;
        StartRun.until(() -> !gallery.busy, 40_000);
        return gallery;
    }

    @Test
    public void albumGroupsByDayProtectsAndDeletesOwnClipsOnly() throws Exception {
        File card = StartRun.mountCard(app, folder.newFolder("card"));
        // Minute m from 0 to 4 puts 10m000 in the time field, which gives five clips ten minutes
        // apart on the same day, all in the app's naming.
        for (int minute = 0; minute < 5; minute++) clip(card, "Evs/CYCLE/DVR", "Q05_UPPER_20261225_10" + minute + "000_000_G.ts");
        File older = clip(card, "Evs/CYCLE/DVR", "Q05_UPPER_20261224_235959_000_G.ts");
        File stock = clip(card, "Evs/CYCLE/DVR", "HV_NOR_20261224_101500_A_1.ts");
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        activity.showAlbum(false);
        Gallery gallery = loaded(activity);
        // The count of six means the five same-day clips plus the older one are listed, while the
        // stock recorder's HV_NOR clip is not.
        assertEquals(6, gallery.files.size());
        // The first row holds four of the later day's clips, the second row has an empty heading,
        // and the third row is headed by the earlier day and starts with the older clip.
        assertEquals(3, gallery.rows.size());
        assertEquals("25 декабря 2026", gallery.rows.get(0).heading);
        assertEquals(4, gallery.rows.get(0).items.size());
        assertEquals("", gallery.rows.get(1).heading);
        assertEquals("24 декабря 2026", gallery.rows.get(2).heading);
        assertEquals(older, gallery.rows.get(2).items.get(0).file);

        gallery.selected.add(older);
        // mutate(true) protects the selection, which moves it into Evs/Q05_SAVED/DVR and out of
        // this listing, so five files remain; mutate(false) then deletes one of them.
        gallery.mutate(true);
        gallery = loaded(activity);
        assertTrue(new File(card, "Evs/Q05_SAVED/DVR/" + older.getName()).isFile());
        assertEquals(5, gallery.files.size());
        gallery.selected.add(gallery.files.get(0).file);
        File first = gallery.files.get(0).file;
        gallery.mutate(false);
        gallery = loaded(activity);
        assertFalse(first.exists());
        assertEquals(4, gallery.files.size());

        // In the listing that show(activity, false, 2) opens, the stock clip comes first. Deleting
        // it leaves the file on the card, because only the app's own clips are deleted.
        Gallery.show(activity, false, 2);
        gallery = loaded(activity);
        assertEquals(stock, gallery.files.get(0).file);
        gallery.selected.add(stock);
        gallery.mutate(false);
        loaded(activity);
        assertTrue(stock.exists());
    }

    @Test
    public void albumWithoutSdCardSaysSo() throws Exception {
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        // No card was mounted in this test, so the album shows the visible empty text instead of
        // rows.
        activity.showAlbum(true);
        Gallery gallery = loaded(activity);
        assertEquals("Подключите SD-карту регистратора", gallery.empty.getText().toString());
        assertEquals(View.VISIBLE, gallery.empty.getVisibility());
    }

    @Test
    @Config(shadows = PlaybackParamsShadow.class)
    public void playbackPlaysSeeksStepsAndSharesAClip() throws Exception {
        File card = StartRun.mountCard(app, folder.newFolder("card"));
        File newer = clip(card, "Evs/CYCLE/DVR", "Q05_UPPER_20261225_101000_000_G.ts");
        File older = clip(card, "Evs/CYCLE/DVR", "Q05_UPPER_20261225_100000_000_G.ts");
        // Only the newer clip gets media info, with a 60 s duration, so it is the one that can
        // prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(newer.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        RecorderActivity activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        Gallery.open(activity, newer, false);
        PlaybackView playback = (PlaybackView) activity.album;
        StartRun.compose(playback.video);
        StartRun.pump(400);
        assertTrue(playback.prepared && playback.media.isPlaying());
        playback.toggle();
        assertFalse(playback.media.isPlaying());
        // Seeking to 90 s on a 60 s clip ends at the 60 s mark.
        playback.seek(90_000);
        StartRun.pump(400);
        assertEquals(60_000, playback.media.getCurrentPosition());
        StartRun run = new StartRun();
        run.activity = activity;
        // The tap opens a dialog; picking its first item must set speed 0.5 without showing the
        // speed-unavailable toast.
        run.tap(2300, 970);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(.5f, playback.media.getPlaybackParams().getSpeed(), 0);
        assertFalse(ShadowToast.showedToast("Скорость недоступна"));
        playback.share();
        // share() starts a chooser, so the actual send intent is the one inside EXTRA_INTENT. It
        // must carry a read grant, and its stream URI must serve the clip's exact bytes.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(newer.toPath()), input.readAllBytes());
        }
        // The list runs newest first, so next(1) goes from the newer clip to the older one. A
        // further next(1) at the end of the list stays on the older clip.
        playback.next(1);
        assertEquals(older, ((PlaybackView) activity.album).file);
        ((PlaybackView) activity.album).next(1);
        assertEquals(older, ((PlaybackView) activity.album).file);
    }

    @Test
    public void providerServesOnlyGrantedArchiveFilesReadOnly() throws Exception {
        File card = StartRun.mountCard(app, folder.newFolder("card"));
        File photo = clip(card, "Evs/URGENCY/PHO", "Q05_UPPER_20261225_100000_000.png");
        File outside = clip(card, "Evs/OTHER", "Q05_UPPER_20261225_100000_000_G.ts");
        File nested = clip(card, "Evs/CYCLE/DVR/deeper", "Q05_UPPER_20261225_100000_000_G.ts");
        ContentResolver resolver = app.getContentResolver();
        Uri granted = ClipProvider.grant(app, photo);
        assertEquals("dev.q05.upperdvr.clips", granted.getAuthority());
        assertFalse(granted.toString().contains(photo.getName()));
        assertEquals("image/png", resolver.getType(granted));
        try (InputStream input = resolver.openInputStream(granted)) { assertEquals(4, input.readAllBytes().length); }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(granted));
        Uri unknown = granted.buildUpon().path("/" + java.util.UUID.randomUUID()).build();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(unknown));
        assertEquals("application/octet-stream", resolver.getType(unknown));
        assertEquals("Файл вне архива", assertThrows(IOException.class, () -> ClipProvider.grant(app, outside)).getMessage());
        assertThrows(IOException.class, () -> ClipProvider.grant(app, nested));
        assertThrows(IOException.class, () -> ClipProvider.grant(app, new File(photo.getParentFile(), "missing.png")));
        photo.delete();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(granted));
    }

    @Test
    public void badgeShowsOnlyWithWidgetSettingAndOverlayPermissionWhilePreviewIsHidden() {
        // The badge needs three things: the ENABLED setting, permission to draw overlays, and the
        // preview hidden, which is passed as false in update's second argument. If any one of them
        // is missing, StartRun.badge() returns null.
        RecorderOverlay overlay = new RecorderOverlay(app);
        ShadowSettings.setCanDrawOverlays(true);
        overlay.update(RecordingStatus.State.RECORDING, false);
        assertNull(StartRun.badge());
        RecorderService.settings(app).edit().putBoolean(RecorderOverlay.ENABLED, true).commit();
        overlay.update(RecordingStatus.State.RECORDING, false);
        assertEquals("Наш регистратор: Запись", StartRun.badge());
        overlay.update(RecordingStatus.State.SLEEP, true);
        assertNull(StartRun.badge());
        overlay.update(RecordingStatus.State.SLEEP, false);
        assertEquals("Наш регистратор: Сон", StartRun.badge());
        ShadowSettings.setCanDrawOverlays(false);
        overlay.update(RecordingStatus.State.SLEEP, false);
        assertNull(StartRun.badge());
    }

    @Test
    public void powerStatusPausesOnTwoAndThreeAndResumesOnOne() {
        RecorderPowerReceiver receiver = new RecorderPowerReceiver();
        String action = "android.intent.action.WT_POWER_STATUS";
        for (int status : new int[] {2, 3}) {
            // The preferences are cleared on each pass, so statuses 2 and 3 each set the pause
            // from a clean state.
            RecorderService.settings(app).edit().clear().commit();
            receiver.onReceive(app, new Intent(action).putExtra("PowerStatus", status));
            assertTrue(RecorderService.settings(app).getBoolean("power_paused", false));
        }
        // A string "1", the statuses 4 and 0, a missing extra and a foreign action all leave the
        // pause set and start no service.
        for (Intent junk : new Intent[] {new Intent(action).putExtra("PowerStatus", "1"), new Intent(action).putExtra("PowerStatus", 4),
                new Intent(action).putExtra("PowerStatus", 0), new Intent(action), new Intent("other").putExtra("PowerStatus", 1)})
            receiver.onReceive(app, junk);
        assertTrue(RecorderService.settings(app).getBoolean("power_paused", false));
        assertNull(shadowOf(app).getNextStartedService());
        // Only the integer status 1 clears the pause and starts the service with the AUTO action.
        receiver.onReceive(app, new Intent(action).putExtra("PowerStatus", 1));
        assertFalse(RecorderService.settings(app).getBoolean("power_paused", true));
        assertEquals(RecorderService.AUTO, shadowOf(app).getNextStartedService().getAction());

        RecorderService.settings(app).edit().putBoolean("power_paused", true).commit();
        // launchAutomatically returns before starting anything while power_paused is set.
        RecorderService.launchAutomatically(app, "boot");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
