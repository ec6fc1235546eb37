/*
 * Finds an archive root, meaning a directory holding an Evs subdirectory: either the direct path,
 * or a named volume under the volumes directory.
 */
package dev.q05.upperdvr;

import java.io.File;

final class VolumePath {
	static File find(File direct, String volume, File volumes) {
		if(hasArchive(direct)) {
			return direct;
		}
		// The name must be 1 to 128 letters, digits or hyphens starting with a letter or digit, so
		// it cannot hold separators or dots.
		if(volume == null || !volume.matches("[A-Za-z0-9][A-Za-z0-9-]{0,127}")) {
			return null;
		}
		File candidate = new File(volumes, volume);
		return hasArchive(candidate) ? candidate : null;
	}

	private static boolean hasArchive(File root) {
		return root != null && new File(root, "Evs").isDirectory();
	}
}
