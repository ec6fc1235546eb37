/*
 * Holds a compile-time constant flag, DEMO, set to false.
 */
package dev.q05.upperdvr;

final class BuildMode {
    static final boolean DEMO = false;
}
