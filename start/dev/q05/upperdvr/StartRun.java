/*
 * The host's start: with the EVS stand-in registered, an SD card volume holding Evs/ and the camera
 * and all-files permissions granted, opens RecorderActivity through its launcher intent under
 * Robolectric's native graphics and drives it through its own UI by taps at the places it draws
 * them, printing what the screen and the recording service report.
 */
package dev.q05.upperdvr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.AvcEncoderShadow;
import standin.EvsService;
import standin.PlaybackParamsShadow;
import standin.SurfaceParcelShadow;
import standin.UpdateServer;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h544dp-land-mdpi", shadows = {SurfaceParcelShadow.class, AvcEncoderShadow.class, PlaybackParamsShadow.class})
public class StartRun {
    // Set once in start() and read by tap(), which scales every tap by its scale, and by the
    // album, settings and update steps. Any tap made before it is assigned would throw a
    // NullPointerException.
    RecorderActivity activity;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // serveUpdate changes process-wide state, a system property and the default SSL socket
        // factory, so it runs before any app component exists.
        UpdateServer server = serveUpdate(app, "Stand-in release");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        EvsService evs = EvsService.install();
        // The card is a fresh temporary folder with an Evs/ subfolder. It is registered both as a
        // removable storage volume and as an external directory for Environment.
        File card = mountCard(app, Files.createTempDirectory("sdcard").toFile());
        ShadowEnvironment.addExternalDir(card.getAbsolutePath());
        // The service is built by hand and its binder is registered for its component name. A
        // bindService from the activity then reaches this very instance, so its fields can be read
        // directly.
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(null));
        // Launching through the package's launch intent checks that the manifest's launcher entry
        // resolves to RecorderActivity. setup() takes it through create, start, resume and
        // visible.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<RecorderActivity> controller = Robolectric.buildActivity(RecorderActivity.class, launch).setup();
        activity = controller.get();
        System.out.println("START activity=" + activity.getClass().getSimpleName() + " archive=" + StorageRoots.find(app));
        // engineVersion turning positive is taken as the sign of a connection. until() gives up
        // silently after 5 s, so the next line prints whatever state was reached.
        until(() -> service.engineVersion > 0, 5000);
        System.out.println("START connected: evs client=" + evs.client + " state=" + service.state() + " status=" + service.status);

        // The same design point is tapped again after the clips are written. The waits that follow
        // show it toggles recording on and then off.
        tap(400, 990);
        until(() -> service.state() == RecordingStatus.State.RECORDING, 5000);
        System.out.println("START record tapped: state=" + service.state() + " evs native recording=" + evs.recording);
        // The one-second pump gives the photo work time to finish before the status is printed.
        tap(336, 206);
        pump(1000);
        System.out.println("START photo tapped: status=" + service.status);
        // A ClipStore over the service's root supplies both folders read below: directory for
        // clips and photos for stills.
        ClipStore store = new ClipStore(service.root());
        File clips = store.directory;
        // Waits for at least two names containing ".ts". The default limit of 150 s can be
        // overridden with the system property clips.wait, which Long.getLong reads.
        until(() -> count(clips) >= 2, Long.getLong("clips.wait", 150_000));
        // Lets the second clip grow for five more seconds before recording is stopped.
        pump(5000);
        tap(400, 990);
        until(() -> service.state() == RecordingStatus.State.OFF, 8000);
        pump(1000);
        System.out.println("START stop tapped: state=" + service.state() + " status=" + service.status
                + " evs native recording=" + evs.recording + " options=" + evs.recordingOptions + " frames drawn=" + evs.frames);
        // files() sorts by path, so clips print in name order. TsCheck.describe adds each clip's
        // packet counts and PTS span.
        for (File clip : files(clips)) System.out.println("START clip " + clip.getName() + " bytes=" + clip.length() + " " + TsCheck.describe(clip));
        for (File photo : files(store.photos)) System.out.println("START photo " + photo.getName() + " bytes=" + photo.length());

        File root = service.root();
        // The copy has the same bytes as the first clip under a fixed name in the same folder. It
        // is reported as the stock clip, and its deletion is refused in album().
        File stock = new File(clips, "HV_NOR_20261224_101500_A_1.ts");
        Files.copy(files(clips)[0].toPath(), stock.toPath());
        // The head unit's decoder: the stand-in encoder's slices hold no picture and Robolectric
        // decodes no video, so each clip plays for its PTS span and shows the cameras' picture.
        Bitmap picture = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(files(store.photos)[0].getPath()), 384, 216, true);
        for (File clip : files(clips)) {
            // Each clip, the copy included, is given a player duration equal to its PTS span in
            // milliseconds from scan()[5], with no preparation delay. A span of 60 000 ms plays as
            // 60 s.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo((int) TsCheck.scan(clip)[5], 0));
            // The picture is registered as the frame at time 0 at 384 x 216, so thumbnails asked
            // for at that size get the cameras' image.
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(clip.getPath()), 0, 384, 216, picture);
        }
        System.out.println("START placed stock clip " + stock.getName());
        screenshot("recorder", activity.getWindow().getDecorView());
        String[] cameras = {"front", "rear", "left", "right"};
        // Design coordinates of the four lens taps, in the same order as cameras.
        float[][] lenses = {{430, 340}, {430, 835}, {310, 587}, {550, 587}};
        for (int camera = 0; camera < 4; camera++) {
            tap(lenses[camera][0], lenses[camera][1]);
            System.out.println("START camera picker: " + cameras[camera] + " lens tapped, selected=" + activity.selected);
            screenshot("camera-picker-" + cameras[camera], activity.getWindow().getDecorView());
        }
        // This point takes the x of the front and rear taps and the y of the left and right taps,
        // the middle of the four.
        tap(430, 587);
        // album needs the root to find protected copies, and the update and power steps run after
        // it on the same activity.
        album(root);
        settings(service);
        updates(server);
        screenshot("update-panel", activity.getWindow().getDecorView());
        power(app, service);

        // The activity is torn down through its controller. The hand-built service gets onDestroy
        // directly, and the final pump lets posted work run.
        controller.pause().stop().destroy();
        service.onDestroy();
        pump(500);
    }

    /** The album's tabs, protection, playback with its controls, sharing, export and delete. */
    void album(File root) throws Exception {
        // The first card of every list sits at design point (828, 433). That point is tapped to
        // select cards and to open playback.
        Gallery gallery = tab(2000, 88, "own videos");
        pump(1500);
        screenshot("album", activity.getWindow().getDecorView());
        // A protected clip is expected under root/SAVED_PATH by name, and the original should no
        // longer exist.
        File chosen = toggleProtection(gallery);
        File saved = new File(root, ClipStore.SAVED_PATH + "/" + chosen.getName());
        System.out.println("START album protect: " + ShadowToast.getTextOfLatestToast() + " moved=" + saved.isFile() + " left=" + chosen.exists());
        // The protected list's first card is toggled back, so the same file should return to its
        // folder.
        toggleProtection(tab(297, 334, "protected videos"));
        System.out.println("START album unprotect: " + ShadowToast.getTextOfLatestToast() + " back=" + chosen.isFile() + " saved=" + saved.exists());
        tab(297, 446, "stock videos");
        tap(828, 433);
        PlaybackView stockPlayback = (PlaybackView) activity.album;
        System.out.println("START playback stock clip " + stockPlayback.file.getName());
        // (2400, 76) is the delete tap. For the stock clip it only shows a toast, while for an own
        // clip at 220 it opens a confirmation dialog.
        tap(2400, 76);
        System.out.println("START playback stock delete refused: " + ShadowToast.getTextOfLatestToast() + " exists=" + stockPlayback.file.exists());
        tap(144, 70);
        tap(297, 222);
        Gallery own = (Gallery) activity.album;
        // The card tap waits until the list has finished loading, or it could hit an empty layout.
        until(() -> !own.busy, 5000);
        tap(828, 433);
        PlaybackView playback = (PlaybackView) activity.album;
        // The player only gets a surface through compose(), and prepared is awaited after it.
        compose(playback.video);
        until(() -> playback.prepared, 5000);
        System.out.println("START playback " + playback.file.getName() + " prepared=" + playback.prepared + " playing=" + playback.media.isPlaying());
        // The same point is tapped at 185 to resume, and isPlaying is printed after each tap.
        tap(1700, 970);
        System.out.println("START playback pause: playing=" + playback.media.isPlaying());
        tap(1688, 850);
        System.out.println("START playback seek to middle: position=" + playback.media.getCurrentPosition() + " of " + playback.media.getDuration());
        tap(2300, 970);
        // Picks the third entry of the speed menu. The chosen speed, the player's speed and
        // whether the unavailable toast appeared are then printed side by side.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        pump(200);
        System.out.println("START playback speed: chosen " + playback.speed + ", player " + playback.media.getPlaybackParams().getSpeed() + ", unavailable toast " + ShadowToast.showedToast("Скорость недоступна"));
        screenshot("playback-paused", activity.getWindow().getDecorView());
        tap(1700, 970);
        System.out.println("START playback play: playing=" + playback.media.isPlaying());
        // Design points of the five view buttons. The angle is printed after each button to show
        // which one it selected.
        int[][] views = {{472, 314}, {472, 822}, {342, 553}, {602, 553}, {472, 553}};
        for (int view = 0; view < 5; view++) {
            tap(views[view][0], views[view][1]);
            System.out.println("START playback view button " + view + ": angle=" + playback.angle);
            screenshot("playback-view-" + view, activity.getWindow().getDecorView());
        }
        // Previous and next replace activity.album with a new PlaybackView. A new view without a
        // player is composed before waiting for it to be prepared.
        tap(1500, 970);
        System.out.println("START playback previous: " + ((PlaybackView) activity.album).file.getName());
        tap(1860, 970);
        PlaybackView current = (PlaybackView) activity.album;
        if (current.media == null) compose(current.video);
        until(() -> current.prepared, 5000);
        System.out.println("START playback next: " + current.file.getName() + " playing=" + current.media.isPlaying());

        tap(1800, 76);
        // The share tap starts a chooser that wraps the send intent in EXTRA_INTENT. Its
        // EXTRA_STREAM Uri is read through the content resolver and compared byte for byte with
        // the file.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        byte[] read;
        try (InputStream input = activity.getContentResolver().openInputStream(shared)) { read = input.readAllBytes(); }
        System.out.println("START playback share: " + shared + " type=" + activity.getContentResolver().getType(shared)
                + " read=" + read.length + " bytes, same as file=" + Arrays.equals(read, Files.readAllBytes(current.file.toPath())));

        tap(2100, 76);
        Intent create = shadowOf(activity).getNextStartedActivity();
        File exported = Files.createTempFile("export", ".ts").toFile();
        // The export request is answered with a file Uri to a temporary file. The wait ends once
        // its length matches the clip's, or after 5 s.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        until(() -> exported.length() == current.file.length(), 5000);
        pump(200);
        System.out.println("START playback export " + create.getAction() + " " + create.getType() + ": " + ShadowToast.getTextOfLatestToast()
                + " bytes=" + exported.length());

        // The file is kept before deleting, because activity.album becomes the Gallery once the
        // delete is confirmed.
        File deleted = current.file;
        tap(2400, 76);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(500);
        System.out.println("START playback delete " + deleted.getName() + ": exists=" + deleted.exists()
                + " album back=" + (activity.album instanceof Gallery));
        tab(956, 68, "own photos");
        tap(828, 433);
        PlaybackView photo = (PlaybackView) activity.album;
        // The photo is loaded asynchronously, so the wait runs until its bitmap is set.
        until(() -> photo.bitmap != null, 5000);
        System.out.println("START photo view " + photo.file.getName() + " " + photo.bitmap.getWidth() + "x" + photo.bitmap.getHeight());
        screenshot("photo", activity.getWindow().getDecorView());
        tap(144, 70);
        tap(144, 70);
        pump(200);
    }

    /** Taps an album tab and prints what it lists once loaded. */
    Gallery tab(float x, float y, String name) {
        // Returns the list that activity.album holds after the tap, waiting until busy clears so
        // the summary and rows are final.
        tap(x, y);
        Gallery gallery = (Gallery) activity.album;
        until(() -> !gallery.busy, 5000);
        System.out.println("START album " + name + ": " + gallery.summary.getText() + " rows=" + headings(gallery));
        return gallery;
    }

    /** Selects the first card, taps protect (or unprotect) and confirms; returns the card's file. */
    File toggleProtection(Gallery gallery) {
        // Needs at least one card. With an empty selection, iterator().next() throws
        // NoSuchElementException.
        tap(2363, 68);
        tap(828, 433);
        System.out.println("START album select: " + gallery.selection.getText());
        File chosen = gallery.selected.iterator().next();
        tap(1784, 1038);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !gallery.busy, 5000);
        pump(300);
        return chosen;
    }

    /** The settings panel, the recording badge and the author dialog. */
    void settings(RecorderService service) throws Exception {
        tap(2300, 88);
        screenshot("settings", activity.getWindow().getDecorView());
        // Overlay permission is granted before the tap at (2250, 540) and the album taps, so the
        // badge printed at 267 reflects that state.
        ShadowSettings.setCanDrawOverlays(true);
        tap(2250, 540);
        tap(2000, 88);
        tap(2000, 88);
        pump(300);
        System.out.println("START overlay with widget on, album open: badge=" + badge());
        // With the permission withdrawn, record(false) is called on the service directly and the
        // badge is read again.
        ShadowSettings.setCanDrawOverlays(false);
        service.record(false);
        pump(300);
        System.out.println("START overlay without overlay permission: badge=" + badge());
        // The permission is restored before the author dialog, so later steps run with overlays
        // allowed.
        ShadowSettings.setCanDrawOverlays(true);
        tap(144, 70);
        tap(2300, 88);
        tap(1600, 711);
        Dialog author = ShadowDialog.getLatestDialog();
        System.out.println("START author dialog shown=" + author.isShowing());
        screenshot("author-dialog", author.getWindow().getDecorView());
        author.dismiss();
        tap(2300, 88);
    }

    /** The recording badge's text in the window manager, or null when none is shown. */
    static String badge() {
        // Walks every view added through the window manager and returns the content description of
        // the first one with the badge prefix.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews())
            if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("Наш регистратор"))
                return view.getContentDescription().toString();
        return null;
    }

    /** Head unit power broadcasts: 2 pauses automatic recording, 1 resumes it, junk is dropped. */
    void power(Application app, RecorderService service) {
        String action = "android.intent.action.WT_POWER_STATUS";
        // Each broadcast is followed by a pump so the receiver runs before the saved power_paused
        // flag is read.
        app.sendBroadcast(new Intent(action).putExtra("PowerStatus", 2));
        pump(300);
        System.out.println("START power 2: paused=" + RecorderService.settings(app).getBoolean("power_paused", false));
        // The same value sent as a String instead of an int is expected to be ignored, leaving the
        // flag unchanged.
        app.sendBroadcast(new Intent(action).putExtra("PowerStatus", "1"));
        pump(300);
        System.out.println("START power \"1\" as text: dropped, paused=" + RecorderService.settings(app).getBoolean("power_paused", false));
        app.sendBroadcast(new Intent(action).putExtra("PowerStatus", 1));
        pump(300);
        Intent started;
        // Drains the queue of started services, skipping intents from earlier steps, until one
        // carries the AUTO action or the queue is empty.
        do started = shadowOf(app).getNextStartedService(); while (started != null && !RecorderService.AUTO.equals(started.getAction()));
        System.out.println("START power 1: paused=" + RecorderService.settings(app).getBoolean("power_paused", false)
                + " started=" + (started == null ? null : started.getAction()));
        // Robolectric does not deliver started-service intents, so the AUTO intent is handed to
        // the same service instance with start id 1.
        if (started != null) service.onStartCommand(started, 0, 1);
        until(() -> service.state() == RecordingStatus.State.RECORDING, 5000);
        System.out.println("START power 1 recording: state=" + service.state());
        // Recording is stopped again so the teardown begins from OFF.
        service.record(false);
        until(() -> service.state() == RecordingStatus.State.OFF, 8000);
    }

    /**
     * Robolectric draws no window through a hardware renderer, so no TextureView gets its
     * SurfaceTexture; the start hands the player's view one as the window compositor would.
     */
    static void compose(TextureView view) {
        SurfaceTexture texture = new SurfaceTexture(false);
        view.setSurfaceTexture(texture);
        // The view's owner must already have set a listener, or this throws. The size passed is
        // the view's laid-out size.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    // Builds one bracket per row, for example "[A: 3][B: 1]" for rows with three and one items.
    static String headings(Gallery gallery) {
        StringBuilder text = new StringBuilder();
        for (Gallery.Row row : gallery.rows) text.append("[").append(row.heading).append(": ").append(row.items.size()).append("]");
        return text.toString();
    }

    // Writes target/screens/<name>.png relative to the working directory, overwriting an earlier
    // shot with the same name.
    static void screenshot(String name, View view) throws IOException {
        File folder = new File("target/screens");
        folder.mkdirs();
        // The view must be laid out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // A TextureView leaves a transparent hole where its video would show; the screen is black
        // behind it.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, null);
        File file = new File(folder, name + ".png");
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        try (FileOutputStream output = new FileOutputStream(file)) { screen.compress(Bitmap.CompressFormat.PNG, 100, output); }
        System.out.println("START screenshot " + file);
    }

    /**
     * The update panel in settings: check, download and install against the update-server
     * stand-in, then a check against a tampered feed signature.
     */
    void updates(UpdateServer server) throws Exception {
        // panel.enabled() is used as the sign that a step has finished. Each wait returns silently
        // on timeout, and the print shows the state reached.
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
        // Installing also waits until the status no longer starts with the finishing prefix, so
        // the printed status is the final one.
        until(() -> panel.enabled() && !panel.status.startsWith("Завершение"), 30_000);
        System.out.println("START update install: " + panel.status + " / " + panel.detail);
        File files = activity.getFilesDir();
        // Both files are read from the app's files folder and must exist, or readAllBytes and
        // readAllLines throw.
        System.out.println("START update-installation.json " + new String(Files.readAllBytes(new File(files, "update-installation.json").toPath())));
        for (String line : Files.readAllLines(new File(files, "update-install-audit.ndjson").toPath()))
            System.out.println("START audit " + line);
        // After the tamper switch, the same check tap runs against a feed whose signature no
        // longer matches.
        server.tamper(true);
        tap(1600, 620);
        until(() -> panel.enabled(), 20_000);
        System.out.println("START tampered feed: " + panel.status + " / " + panel.detail);
        errors();
        server.close();
    }

    /** Prints the reasons that the update panel logged with its failures and clears them. */
    static void errors() {
        // Only entries under the tag Q05Dvr that carry a throwable and start with "Update panel"
        // are printed. clear() then drops all logs, so the next call sees only new failures.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Q05Dvr"))
            if (item.throwable != null && item.msg.startsWith("Update panel")) System.out.println("START log " + item.msg + ": " + item.throwable);
        ShadowLog.clear();
    }

    /** Starts the update-server stand-in with version 1.1, points the app at it and trusts its release. */
    static UpdateServer serveUpdate(Application app, String notes) throws Exception {
        UpdateServer server = new UpdateServer(AppUpdates.feedPath(app), new File("target/update-2.apk"), 2, "1.1", notes);
        System.setProperty("dev.q05.upperdvr.update_origin", server.origin());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust());
        trustRelease(app);
        return server;
    }

    /**
     * The head unit's package manager: the installed app and the release that the stand-in serves
     * share one release signer, and installs from this app are allowed. Robolectric reads no APK,
     * so the archive's package data is declared for the names the app gives its downloads.
     */
    static void trustRelease(Application app) throws Exception {
        // The release signer is built from the raw bytes of the app's public DER asset. The same
        // SigningInfo is given to the installed package and to the archive.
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
        // Download names are guessed as the URL-safe, unpadded Base64 of the package name, an
        // underscore, and a seconds timestamp.
        String prefix = "base64-" + Base64.getUrlEncoder().withoutPadding().encodeToString(app.getPackageName().getBytes()) + "_";
        long now = System.currentTimeMillis() / 1000;
        // Declares archive data for each second of the next hour, 3600 paths in all. From now =
        // 1000 this covers _1000.apk through _4599.apk, so any download named within that hour
        // resolves.
        for (long second = now; second < now + 3600; second++)
            manager.setPackageArchiveInfo(new File(app.getCacheDir(), "q05-updates/" + prefix + second + ".apk").getPath(), archive);
    }

    /** Mounts the folder as the head unit's removable SD card, holding the Evs/ archive. */
    static File mountCard(Application app, File card) {
        // Evs/ is created before the volume is registered, so the card already holds it when the
        // app first looks.
        new File(card, "Evs").mkdirs();
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("sd", card, "SD", UserHandle.getUserHandleForUid(0), "mounted")
                        .setIsRemovable(true).build());
        return card;
    }

    // Returns regular files only, sorted by pathname. An unreadable or missing folder gives an
    // empty array instead of null.
    static File[] files(File dir) {
        File[] found = dir.listFiles(File::isFile);
        if (found == null) return new File[0];
        Arrays.sort(found);
        return found;
    }

    // Counts names containing ".ts" anywhere, whether or not they are regular files.
    static int count(File dir) {
        File[] found = dir.listFiles((d, name) -> name.contains(".ts"));
        return found == null ? 0 : found.length;
    }

    /** A tap at design coordinates of the 2560-wide layout. */
    void tap(float x, float y) {
        // Design coordinates are multiplied by the activity's scale. With a scale of 0.5, (400,
        // 990) lands at (200, 495).
        float scale = activity.scale;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * scale, y * scale, 0);
        // The up event is timed 50 ms after the down at the same point, so the two form a single
        // tap, and the 200 ms pump lets its handlers run.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * scale, y * scale, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(down);
        activity.getWindow().getDecorView().dispatchTouchEvent(up);
        pump(200);
    }

    // Always idles at least once, even for 0 ms. It counts wall time, so pump(1000) makes about
    // twenty 50 ms rounds.
    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do { idle(); } while (System.currentTimeMillis() < end);
    }

    // Checks the condition before the first idle, so a condition that already holds costs nothing.
    // On timeout it returns without any signal.
    static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) idle();
    }

    private static void idle() {
        // Each round sleeps 50 ms of real time for background threads and then advances the main
        // looper's clock by 50 ms. An interrupt is re-flagged, and the looper still advances.
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
