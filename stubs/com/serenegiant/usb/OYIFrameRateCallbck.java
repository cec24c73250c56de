/* Stand-in for the UVC camera library (not served by any registry): told the preview's frames per second once a second. */
package com.serenegiant.usb;

public abstract class OYIFrameRateCallbck {
    public abstract void resultFrameRate(int frameRate);
}
