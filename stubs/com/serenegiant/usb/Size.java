/* Stand-in for the UVC camera library (not served by any registry): one preview size. */
package com.serenegiant.usb;

public class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
