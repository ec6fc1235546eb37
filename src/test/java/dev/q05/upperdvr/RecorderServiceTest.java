/*
 * Tests the recording service and the helpers around it. The first test runs a full record, photo
 * and stop cycle against an installed EvsService. The others cover the gate that switches native
 * recording off and later restores it and its settings from a journal, the freshness rule for
 * camera timestamps, clip rotation and protection in ClipStore, and the free-space reserve derived
 * from the emergency archive.
 */
package dev.q05.upperdvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.AvcEncoderShadow;
import standin.EvsService;
import standin.SurfaceParcelShadow;

@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {
    /**
     * TemporaryFolder gives each test its own directory and removes it afterwards, so card and
     * store files never carry over between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {SurfaceParcelShadow.class, AvcEncoderShadow.class})
    public void recordsClipAndPhotoThenHandsRecordingBack() throws Exception {
        EvsService evs = EvsService.install();
        File card = StartRun.mountCard(RuntimeEnvironment.getApplication(), folder.newFolder("card"));
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        // The wait for a positive engineVersion comes before any command is sent to the service.
        StartRun.until(() -> service.engineVersion > 0, 10_000);
        service.record(true);
        StartRun.until(() -> service.state() == RecordingStatus.State.RECORDING, 10_000);
        assertEquals(RecordingStatus.State.RECORDING, service.state());
        // While the app records, native recording on the EvsService must stay switched off.
        assertFalse(evs.recording);
        // The pause gives the recording time to write frames, so the clip inspected below has real
        // content.
        Thread.sleep(1500);
        service.photo();
        StartRun.until(() -> "Фото сохранено".equals(service.status), 10_000);
        service.record(false);
        // Stopping must both return the state to OFF and hand native recording back, so the wait
        // covers both conditions at once.
        StartRun.until(() -> service.state() == RecordingStatus.State.OFF && evs.recording, 10_000);
        ClipStore store = new ClipStore(card);
        File[] clips = store.directory.listFiles();
        assertEquals(1, clips.length);
        // The clip name is the Q05_UPPER_ prefix, digit groups of eight, six and three, and a _G
        // suffix with a .ts extension.
        assertTrue(clips[0].getName().matches("Q05_UPPER_\\d{8}_\\d{6}_\\d{3}_G\\.ts"));
        byte[] ts = Files.readAllBytes(clips[0].toPath());
        // 188 is the MPEG transport stream packet size and 0x47 its sync byte, so sync bytes at
        // offsets 0 and 376 show the file is packet-aligned and longer than three packets.
        assertTrue(ts.length > 188 * 3 && ts[0] == 0x47 && ts[188 * 2] == 0x47);
        assertEquals(1, store.photos.listFiles().length);
        assertTrue(evs.recording);
        // Native recording is handed back with exactly this name pattern and target directory.
        assertEquals(Arrays.asList("HV_NOR_%Y%m%d_%H%M%S", "/Evs/CYCLE/DVR/"), evs.recordingOptions);
        // After a clean stop the handover journal no longer holds a restore entry, so a later
        // process finds nothing to undo.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("native_recording_handover", 0).contains("restore"));
        service.onDestroy();
    }

    @Test
    public void gateJournalsNativeSettingsAndRestoresThemAfterARestart() throws Exception {
        EvsService evs = EvsService.install();
        evs.watermark = false;
        evs.voice = true;
        // The callback ignores every event; only the client's connection to the installed
        // EvsService matters here.
        EvsClient client = new EvsClient((command, code, data) -> {});
        client.connect("test");
        // acquire switches native recording off and journals the watermark and voice settings as
        // they stand at that moment.
        new NativeRecordingGate(RuntimeEnvironment.getApplication(), client).acquire();
        assertFalse(evs.recording);
        // Changing the settings after acquire shows that restore writes back the journaled values
        // instead of keeping the current ones.
        evs.watermark = true;
        evs.voice = false;
        // A new gate stands for the next process, which finds only the journal.
        NativeRecordingGate next = new NativeRecordingGate(RuntimeEnvironment.getApplication(), client);
        next.restore();
        assertTrue(evs.recording);
        assertFalse(evs.watermark);
        assertTrue(evs.voice);
        // A second restore, with the journal already used, must not switch native recording back
        // on.
        evs.recording = false;
        next.restore();
        assertFalse(evs.recording);

        // With native recording already off there is nothing to hand back.
        new NativeRecordingGate(RuntimeEnvironment.getApplication(), client).acquire();
        next.restore();
        assertFalse(evs.recording);
        client.close();
    }

    @Test
    public void cameraFeedsAreFreshOnlyUnder1500MsAndNotFromTheFuture() {
        // A frame 1499 ms old is fresh and one 1500 ms old is not; a time 1 ms ahead of now is
        // rejected, and fresh(1_000, 0) is false even though the gap is only 1000.
        assertTrue(CameraFreshness.fresh(10_000, 8_501));
        assertFalse(CameraFreshness.fresh(10_000, 8_500));
        assertFalse(CameraFreshness.fresh(10_000, 10_001));
        assertFalse(CameraFreshness.fresh(1_000, 0));
        // all is true only when every listed time is fresh, so a single zero fails the whole set.
        assertTrue(CameraFreshness.all(10_000, 10_000, 9_000, 8_600));
        assertFalse(CameraFreshness.all(10_000, 10_000, 9_000, 0));
    }

    /**
     * Writes a zero-filled file of the given size and sets its modification time, so each test
     * controls how old every clip looks.
     */
    private static File file(File dir, String name, int bytes, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[bytes]); }
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void rotationDeletesOldestCycleClipsAndKeepsProtectedOnes() throws Exception {
        File root = folder.newFolder("root");
        File cycle = new File(root, "Evs/CYCLE/DVR");
        long old = System.currentTimeMillis() - 3_600_000;
        long[] free = {0};
        // This store's free-space supplier always reports 0; it is used here only for protect and
        // for deleteOwn.
        ClipStore store = new ClipStore(root, () -> free[0]);
        File oldest = file(cycle, "Q05_UPPER_20260101_000000_000_G.ts", 10, old);
        File thumb = file(cycle, "Q05_UPPER_20260101_000000_000_G.png", 1, old);
        File stock = file(cycle, "HV_NOR_20260101_000100_A_1.ts", 10, old + 1000);
        File fresh = file(cycle, "HV_NOR_20260101_000200_A_2.ts", 10, System.currentTimeMillis());
        File part = file(cycle, "Q05_UPPER_20260101_000300_000_G.ts.part", 10, old);
        File other = file(cycle, "notes.ts", 10, old);
        // protect(file, true) moves the clip from CYCLE/DVR into Evs/Q05_SAVED/DVR and returns the
        // new path, while a stock HV_NOR clip is refused with an IOException.
        File kept = store.protect(file(cycle, "Q05_UPPER_20260101_000400_000_G.ts", 10, old), true);
        assertEquals(new File(root, "Evs/Q05_SAVED/DVR/Q05_UPPER_20260101_000400_000_G.ts"), kept);
        assertTrue(store.isProtected(kept));
        assertThrows(IOException.class, () -> store.protect(stock, true));

        // Each deletion frees 10 bytes in this store's view.
        ClipStore counting = new ClipStore(root, () -> 100 - 10L * cycle.list((d, n) -> n.endsWith(".ts")).length);
        counting.retain(70);
        assertFalse(oldest.exists());
        assertFalse(thumb.exists());
        assertTrue(stock.exists() && fresh.exists() && part.exists() && other.exists() && kept.exists());
        // retain(80) then removes stock, the next oldest. For retain(90), fresh, notes.ts and the
        // .part file all survive, so it fails with an IOException.
        counting.retain(80);
        assertFalse(stock.exists());
        assertThrows(IOException.class, () -> counting.retain(90));
        assertTrue(fresh.exists() && kept.exists());

        // deleteOwn refuses a stock clip and a protected clip; after protect(kept, false) moves
        // the clip back, the delete goes through.
        assertThrows(IOException.class, () -> store.deleteOwn(fresh));
        assertThrows(IOException.class, () -> store.deleteOwn(kept));
        File back = store.protect(kept, false);
        store.deleteOwn(back);
        assertFalse(back.exists());
    }

    @Test
    public void reserveIsThreeSeventhsOfTheEmergencyArchiveWithMarginsAndA1GibFloor() throws Exception {
        long mib = 1024L * 1024L;
        // An empty archive gives the MIN_FREE floor. A 7 GiB archive needs 3 GiB plus 356 MiB, one
        // more archive byte raises the result by exactly one byte, and a negative size throws.
        assertEquals(EmergencyReserve.MIN_FREE, EmergencyReserve.requiredFree(0));
        assertEquals(3 * 1024 * mib + 356 * mib, EmergencyReserve.requiredFree(7 * 1024 * mib));
        assertEquals(3 * 1024 * mib + 356 * mib + 1, EmergencyReserve.requiredFree(7 * 1024 * mib + 1));
        assertThrows(IOException.class, () -> EmergencyReserve.requiredFree(-1));
        File root = folder.newFolder("archive");
        // scan sums the files under Evs/URGENCY, including subfolders, and under Evs/PHO, giving
        // 300 + 50 = 350; the 1000-byte clip in CYCLE is left out.
        file(new File(root, "Evs/URGENCY/a"), "x.ts", 300, 0);
        file(new File(root, "Evs/PHO"), "y.jpg", 50, 0);
        file(new File(root, "Evs/CYCLE/DVR"), "z.ts", 1000, 0);
        assertEquals(350, EmergencyReserve.scan(root));
    }
}
