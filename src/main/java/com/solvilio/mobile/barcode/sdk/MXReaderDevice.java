/*
 * Reader device for a reader reached over USB, built on a DataManSystem made for MX devices and
 * handed to initDMS. Availability comes from the USB devices and accessories that UsbDiscoverer
 * reports. Attach and detach broadcasts are forwarded to the registered listener once
 * startAvailabilityListening has run, until stopAvailabilityListening. For MX-1500 and MX-1502
 * device types, light control uses its own command set instead of the base class one.
 */
package com.solvilio.mobile.barcode.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import com.solvilio.dataman.sdk.DataManSystem;
import com.solvilio.dataman.sdk.DmccResponse;
import com.solvilio.dataman.sdk.discovery.UsbDiscoverer;

import java.util.HashMap;

class MXReaderDevice extends ReaderDevice {
    MXReaderDevice(Context ctx) {
        DataManSystem dms = DataManSystem.createDataManSystemForMXDevice(ctx);
        // Keeps the application context, which getAvailability and the receiver registration use
        // later.
        this.ctx = ctx.getApplicationContext();
        initDMS(dms);
    }

    @Override
    public Availability getAvailability() {
        HashMap<String, UsbDevice> dataManDevices = UsbDiscoverer.getDataManDevices(ctx);
        UsbAccessory[] dataManAccessories = UsbDiscoverer.getDataManAccessories(ctx);
        // If either lookup returns null the state is UNKNOWN. Otherwise it is AVAILABLE when at
        // least one device or accessory exists, e.g. 0 devices and 1 accessory gives AVAILABLE.
        if (dataManDevices != null && dataManAccessories != null)
            return (dataManDevices.size() <= 0 && dataManAccessories.length <= 0) ?
                    Availability.UNAVAILABLE : Availability.AVAILABLE;
        else
            return Availability.UNKNOWN;
    }

    @Override
    protected void connectImpl() {
        dms.connect();
    }

    @Override
    protected LightCommand getLightCommand() {
        // MX-1500 and MX-1502 drive the lights through LIGHT.DIRECT with four ON/OFF values, all
        // switched together.
        return isMX1500() ? new LightCommand() {
            @Override
            public String setAll(boolean on) {
                return String.format("SET LIGHT.DIRECT %s", on ? "ON ON ON ON" : "OFF OFF OFF OFF");
            }

            @Override
            public String set(boolean[] enabled) {
                return null;
            }

            @Override
            public String get() {
                return "GET LIGHT.DIRECT";
            }

            @Override
            public boolean isOn(DmccResponse response) {
                // True only when the payload is exactly four ONs, so a mixed state reads as off.
                return "ON ON ON ON".equals(response.getPayLoad());
            }
        } : super.getLightCommand();
    }

    private boolean isMX1500() {
        return "MX-1500".equals(deviceType) || "MX-1502".equals(deviceType);
    }

    private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The receiver does not say whether the event was an attach or a detach, so the
            // listener has to query availability itself.
            if (readerDeviceListener != null)
                readerDeviceListener.onAvailabilityChanged(MXReaderDevice.this);
        }
    };

    @Override
    public boolean startAvailabilityListening() {
        boolean started = false;
        try {
            // The same receiver is registered under two filters, and the single unregisterReceiver
            // call in stopAvailabilityListening removes both.
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_ATTACHED"));
            ctx.registerReceiver(attachReceiver, new IntentFilter("com.solvilio.mxconnect.action.MX_DETACHED"));
            // Any exception from registration is swallowed and reported as false.
            started = true;
        } catch (Exception e) {
        }
        return started;
    }

    @Override
    public void stopAvailabilityListening() {
        try {
            // Swallows the exception Android throws when the receiver is not registered.
            ctx.unregisterReceiver(attachReceiver);
        } catch (Exception e) {
        }
    }

    private Context ctx;
}
