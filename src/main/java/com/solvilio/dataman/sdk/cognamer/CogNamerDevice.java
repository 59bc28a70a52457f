package com.solvilio.dataman.sdk.cognamer;

/**
 * A device found through CogNamer. Only named by the Xamarin binding's Java peer
 * (EthernetDiscoverer.OnDataManDeviceDetectedListener); this version of the SDK gives it no content.
 */
public class CogNamerDevice
{
}
