/*
 * Finds the archive root shared by the recorder, the album and ClipProvider: the first storage
 * volume that holds Evs/, by its mount path or by its name under /storage, else ClipStore's scan
 * of /storage.
 */
package dev.q05.upperdvr;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;

final class StorageRoots {
    static File find(Context context) {
        StorageManager storage = context.getSystemService(StorageManager.class);
        if (storage != null) for (StorageVolume volume : storage.getStorageVolumes()) {
            File found = VolumePath.find(volume.getDirectory(), volume.getUuid(), new File("/storage"));
            if (found != null) return found;
        }
        return ClipStore.findRoot();
    }
}
