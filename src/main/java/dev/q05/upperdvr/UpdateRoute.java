/*
 * Passes the firmware preparation check straight to UpdateLease.knownFirmware.
 */
package dev.q05.upperdvr;

final class UpdateRoute {
	static boolean firmwarePreparation(int sdk, String fingerprint, String model) {
		return UpdateLease.knownFirmware(sdk, fingerprint, model);
	}
}
