/*
 * Maps a tap inside a view rectangle to a camera index: a tap outside gives -1, any mode other
 * than 4 gives 4, and mode 4 splits the rectangle into quadrants 0 to 3.
 */
package dev.q05.upperdvr;

final class CameraTap {
    static int select(int mode, float x, float y, float left, float top,
                      float width, float height) {
        if (x < left || x >= left + width || y < top || y >= top + height) {
            return -1;
        }
        if (mode != 4) {
            return 4;
        }

        boolean rightSide = x - left >= width / 2f;
        boolean rearSide = y - top >= height / 2f;
        // Left and right add 0 or 1, and the upper and lower halves add 0 or 2, so a tap in the
        // lower right quadrant gives 1 + 2 = 3.
        return (rightSide ? 1 : 0) + (rearSide ? 2 : 0);
    }
}
