package com.solvilio.dataman.sdk.discovery;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Finds the readers attached over USB, as devices or as accessories.
 */
public class UsbDiscoverer
{
	/**
	 * A device counts as a reader when it has a CDC data interface, the one the SDK's USB link
	 * talks through.
	 * @return The readers keyed by device name, as UsbManager.getDeviceList keys them.
	 */
	public static HashMap<String, UsbDevice> getDataManDevices(Context context)
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
		for (UsbDevice device : usbManager.getDeviceList().values())
		{
			for (int i = 0; i < device.getInterfaceCount(); i++)
			{
				if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA)
				{
					devices.put(device.getDeviceName(), device);
					break;
				}
			}
		}
		return devices;
	}

	/**
	 * Every attached accessory counts as a reader.
	 * @return The accessories, an empty array when there are none.
	 */
	public static UsbAccessory[] getDataManAccessories(Context context)
	{
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbAccessory[] accessories = usbManager.getAccessoryList();
		return accessories != null ? accessories : new UsbAccessory[0];
	}
}
