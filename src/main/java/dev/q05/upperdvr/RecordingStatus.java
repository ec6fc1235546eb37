/*
 * The recorder's states, shown by the activity and by RecorderOverlay's badge.
 */
package dev.q05.upperdvr;

final class RecordingStatus {
    enum State { OFF, WAITING, RECORDING, SLEEP, ERROR }
}
