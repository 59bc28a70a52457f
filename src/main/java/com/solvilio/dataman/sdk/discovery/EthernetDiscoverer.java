package com.solvilio.dataman.sdk.discovery;

import com.solvilio.dataman.sdk.cognamer.CogNamerDevice;

/**
 * Holds the listener type that the Xamarin binding's Java peer implements
 * (mono.com.solvilio.dataman.sdk.discovery). This version of the SDK has no Ethernet discovery, so
 * nothing here finds devices or calls the listener.
 */
public class EthernetDiscoverer
{
    /**
     * Method used to indicate that a DataMan device has been detected on the network.
     */
    public interface OnDataManDeviceDetectedListener
    {
        /**
         * @param device The detected device.
         */
        public void onDataManDeviceDetected(CogNamerDevice device);
    }
}
