/* Stand-in for the UVC camera library (not served by any registry): the camera's hardware button callback. */
package com.serenegiant.usb;

public interface IButtonCallback {
    void onButton(int button, int state);
}
