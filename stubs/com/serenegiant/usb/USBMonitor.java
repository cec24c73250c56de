/* Stand-in for the UVC camera library (not served by any registry): watches Android's UsbManager for cameras, asks permission and opens them. */
package com.serenegiant.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class USBMonitor {
    /** The broadcast that answers a permission request (EXTRA_DEVICE, EXTRA_PERMISSION_GRANTED). */
    public static final String ACTION_USB_PERMISSION = "com.serenegiant.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);
        void onDettach(UsbDevice device);
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
        void onCancel(UsbDevice device);
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, UsbControlBlock> mCtrlBlocks = new HashMap<>();
    private final Set<String> mAsked = new HashSet<>();
    private boolean mRegistered, mDestroyed;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (!mAsked.remove(device.getDeviceName())) return;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) processConnect(device);
                else mListener.onCancel(device);
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                mListener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbControlBlock block;
                synchronized (mCtrlBlocks) {
                    block = mCtrlBlocks.get(device.getDeviceName());
                }
                if (block != null) block.close();
                mListener.onDettach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context.getApplicationContext();
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    /** Starts watching; every camera already plugged in is reported through onAttach. */
    public synchronized void register() {
        if (mDestroyed || mRegistered) return;
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        else mContext.registerReceiver(mReceiver, filter);
        mRegistered = true;
        for (UsbDevice device : getDeviceList()) mHandler.post(() -> {
            if (mRegistered) mListener.onAttach(device);
        });
    }

    public synchronized void unregister() {
        if (!mRegistered) return;
        mRegistered = false;
        mContext.unregisterReceiver(mReceiver);
    }

    public synchronized void destroy() {
        unregister();
        mDestroyed = true;
        List<UsbControlBlock> blocks;
        synchronized (mCtrlBlocks) {
            blocks = new ArrayList<>(mCtrlBlocks.values());
        }
        for (UsbControlBlock block : blocks) block.close();
    }

    public List<UsbDevice> getDeviceList() {
        return new ArrayList<>(mUsbManager.getDeviceList().values());
    }

    public List<UsbDevice> getDeviceList(DeviceFilter filter) {
        List<UsbDevice> result = new ArrayList<>();
        for (UsbDevice device : getDeviceList()) if (filter == null || filter.matches(device)) result.add(device);
        return result;
    }

    /** Connects at once when permission is held, else asks the user; the answer comes back as a broadcast. */
    public void requestPermission(UsbDevice device) {
        if (device == null || mDestroyed) return;
        if (mUsbManager.hasPermission(device)) {
            mHandler.post(() -> processConnect(device));
        } else {
            mAsked.add(device.getDeviceName());
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE));
        }
    }

    private void processConnect(UsbDevice device) {
        if (mDestroyed) return;
        UsbControlBlock block;
        boolean createNew = false;
        synchronized (mCtrlBlocks) {
            block = mCtrlBlocks.get(device.getDeviceName());
            if (block == null) {
                UsbDeviceConnection connection = mUsbManager.openDevice(device);
                if (connection == null) {
                    mListener.onCancel(device);
                    return;
                }
                block = new UsbControlBlock(this, device, connection);
                mCtrlBlocks.put(device.getDeviceName(), block);
                createNew = true;
            }
        }
        mListener.onConnect(device, block, createNew);
    }

    void onClosed(UsbControlBlock block) {
        synchronized (mCtrlBlocks) {
            if (mCtrlBlocks.get(block.mDevice.getDeviceName()) == block) mCtrlBlocks.remove(block.mDevice.getDeviceName());
        }
        mHandler.post(() -> mListener.onDisconnect(block.mDevice, block));
    }

    /** An open camera: its device and the connection to it. */
    public static final class UsbControlBlock {
        private final USBMonitor mMonitor;
        final UsbDevice mDevice;
        private final CameraConnection mConnection;
        private boolean mClosed;

        UsbControlBlock(USBMonitor monitor, UsbDevice device, UsbDeviceConnection connection) {
            mMonitor = monitor;
            mDevice = device;
            mConnection = new CameraConnection(device, connection);
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public UsbDeviceConnection getConnection() {
            return mConnection;
        }

        public void claimInterface(UsbInterface intf) {
            mConnection.claimInterface(intf, true);
        }

        /** Closes the connection once and reports onDisconnect. */
        public void close() {
            synchronized (this) {
                if (mClosed) return;
                mClosed = true;
            }
            mConnection.close();
            mMonitor.onClosed(this);
        }

        boolean isClosed() {
            return mClosed;
        }

        /** The camera's button was pressed: the next read of interface 0's first endpoint returns this packet. */
        void postStatus(byte[] packet) {
            mConnection.postStatus(packet);
        }
    }

    /**
     * The camera's side of the connection. Reads of interface 0's first endpoint (the camera's status endpoint)
     * wait up to their timeout for a status packet and return -1 when none came; other transfers go to the
     * connection UsbManager opened.
     */
    private static final class CameraConnection extends UsbDeviceConnection {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;
        private byte[] mStatus;
        private boolean mClosed;

        CameraConnection(UsbDevice device, UsbDeviceConnection connection) {
            super(device);
            mDevice = device;
            mConnection = connection;
        }

        synchronized void postStatus(byte[] packet) {
            mStatus = packet;
            notifyAll();
        }

        private boolean isStatusEndpoint(UsbEndpoint endpoint) {
            return mDevice.getInterfaceCount() > 0 && mDevice.getInterface(0).getEndpointCount() > 0
                    && mDevice.getInterface(0).getEndpoint(0).getAddress() == endpoint.getAddress();
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Reads of the status endpoint never reach the device. They wait only for a packet
            // handed to postStatus, unlike the platform's connection, which transfers from the
            // endpoint itself. A timeout of 0, which the platform treats as no limit, waits just 1
            // ms here.
            if (!isStatusEndpoint(endpoint)) return mClosed ? -1 : mConnection.bulkTransfer(endpoint, buffer, length, timeout);
            synchronized (this) {
                long end = System.currentTimeMillis() + Math.max(timeout, 1);
                while (mStatus == null && !mClosed && System.currentTimeMillis() < end) {
                    try {
                        wait(Math.max(1, end - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
                if (mStatus == null || mClosed) return -1;
                int n = Math.min(length, mStatus.length);
                System.arraycopy(mStatus, 0, buffer, 0, n);
                mStatus = null;
                return n;
            }
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            return !mClosed && mConnection.claimInterface(intf, force);
        }

        @Override
        public void close() {
            synchronized (this) {
                mClosed = true;
                notifyAll();
            }
            mConnection.close();
        }
    }
}
