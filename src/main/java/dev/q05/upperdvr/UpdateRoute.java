/*
 * Passes the firmware preparation check straight to UpdateLease.knownFirmware.
 */
package dev.q05.upperdvr;

final class UpdateRoute {
	static boolean firmwarePreparation(int version, String manufacturer, String brand) {
		return UpdateLease.knownFirmware(version, manufacturer, brand);
	}
}
