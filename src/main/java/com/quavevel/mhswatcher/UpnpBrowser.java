/*
 * Connects a caller to the cling Android UPnP service. InitUpnp binds the service, and once the
 * binding arrives, the connection replays the devices already in the registry to the handler. It
 * then subscribes the registry listener for later remote additions and removals, and starts a
 * network search. deinitUpnp removes the listener and releases the binding. setDeviceChangeHandler
 * has to come before InitUpnp, because every callback calls mHandler without a null check.
 */
package com.quavevel.mhswatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

/**
 * Binds the Android UPnP service and reports the devices on the network to a handler.
 */
public class UpnpBrowser {

    public interface DeviceChangeHandler {
        void onDeviceAdded(Device device);

        void onDeviceRemoved(Device device);

        void onServiceConnected();
    }

    private final Context mContext;
    private DeviceChangeHandler mHandler;
    private AndroidUpnpService mUpnpService;

    /**
     * Only remote additions and removals are overridden, so local devices reach the handler only
     * through the replay in onServiceConnected.
     */
    private final DefaultRegistryListener mRegistryListener = new DefaultRegistryListener() {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            mHandler.onDeviceAdded(device);
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            mHandler.onDeviceRemoved(device);
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUpnpService = (AndroidUpnpService) service;
            // The handler hears of the connection before any device, so it can already use
            // getUpnpService when the first onDeviceAdded arrives.
            mHandler.onServiceConnected();

            // Devices already known, then every later change, then a fresh search.
            for (Device device : mUpnpService.getRegistry().getDevices()) {
                mHandler.onDeviceAdded(device);
            }
            mUpnpService.getRegistry().addListener(mRegistryListener);
            // Answers to this search come in through the listener registered on the line before.
            mUpnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes getUpnpService return null and makes deinitUpnp skip
            // the listener removal.
            mUpnpService = null;
        }
    };

    public UpnpBrowser(Context context) {
        mContext = context;
    }

    public void setDeviceChangeHandler(DeviceChangeHandler handler) {
        mHandler = handler;
    }

    public void InitUpnp() {
        mContext.bindService(new Intent(mContext, AndroidUpnpServiceImpl.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Call only after InitUpnp, because unbindService throws IllegalArgumentException for a
     * connection that was never bound.
     */
    public void deinitUpnp() {
        if (mUpnpService != null) {
            mUpnpService.getRegistry().removeListener(mRegistryListener);
        }
        mContext.unbindService(mServiceConnection);
        mUpnpService = null;
    }

    /**
     * Null before the connection arrives, and after a disconnect or deinitUpnp.
     */
    public AndroidUpnpService getUpnpService() {
        return mUpnpService;
    }
}
