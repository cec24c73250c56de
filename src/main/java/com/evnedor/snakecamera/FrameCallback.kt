/*
 * Implements the frame callback with a handler that ignores every received frame buffer.
 */
package com.evnedor.snakecamera

import com.serenegiant.usb.IFrameCallback

import java.nio.ByteBuffer

internal class FrameCallback : IFrameCallback {

    override fun onFrame(frame: ByteBuffer?) {
    }
}
