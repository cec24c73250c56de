/* Stand-in for the UVC camera library (not served by any registry): receives each preview frame. */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /** frame holds one frame in the pixel format asked for (NV21 or NV12). */
    void onFrame(ByteBuffer frame);
}
