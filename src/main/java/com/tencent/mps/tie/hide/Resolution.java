/*
 * Immutable width and height pair, with no validation of either value.
 */
package com.tencent.mps.tie.hide;

final public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
