/* Stand-in for the UVC camera library (not served by any registry): lists the plugged cameras; a pick asks permission for it. */
package com.serenegiant.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

import java.util.List;

public class CameraDialog extends DialogFragment {
    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();
        void onDialogResult(boolean canceled);
    }

    public static CameraDialog showDialog(Activity parent) {
        CameraDialog dialog = new CameraDialog();
        dialog.show(parent.getFragmentManager(), "CameraDialog");
        return dialog;
    }

    private CameraDialogParent parent() {
        return (CameraDialogParent) getActivity();
    }

    /** Cameras are the devices that match the app's xml/device_filter (all devices when it has none). */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        USBMonitor monitor = parent().getUSBMonitor();
        int filterId = getResources().getIdentifier("device_filter", "xml", getActivity().getPackageName());
        List<DeviceFilter> filters = filterId != 0 ? DeviceFilter.getDeviceFilters(getActivity(), filterId) : null;
        List<UsbDevice> devices = monitor.getDeviceList(filters != null && !filters.isEmpty() ? filters.get(0) : null);
        CharSequence[] names = new CharSequence[devices.size()];
        for (int i = 0; i < names.length; i++) {
            UsbDevice device = devices.get(i);
            names[i] = device.getProductName() != null ? device.getProductName() : device.getDeviceName();
        }
        // A tap on a name asks permission and calls onDialogResult(false) at once; the library's
        // dialog instead picks from a spinner and acts only on its OK button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(names.length > 0 ? "Select a camera" : "No camera found")
                .setItems(names, (dialog, which) -> {
                    monitor.requestPermission(devices.get(which));
                    parent().onDialogResult(false);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        parent().onDialogResult(true);
    }
}
