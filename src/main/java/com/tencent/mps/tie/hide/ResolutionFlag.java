/*
 * Fixed width and height with a mutable enabled flag that starts false.
 */
package com.tencent.mps.tie.hide;

final public class ResolutionFlag {
    public final int height;
    public final int width;
    public boolean enabled;

    public ResolutionFlag(int width, int height) {
        this.height = height;
        this.width = width;
        this.enabled = false;
    }
}
