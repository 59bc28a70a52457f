package com.solvilio.dataman.sdk.cognamer.packets;

/**
 * A CogNamer packet. Only named by the Xamarin binding's Java peer
 * (CogNamerListener.OnCogNamerPacketArrivedListener); this version of the SDK gives it no content.
 */
public class CogNamerPacket
{
}
