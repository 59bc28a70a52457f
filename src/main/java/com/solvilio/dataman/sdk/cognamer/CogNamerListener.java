package com.solvilio.dataman.sdk.cognamer;

import java.net.InetSocketAddress;

import com.solvilio.dataman.sdk.cognamer.packets.CogNamerPacket;

/**
 * Holds the listener type that the Xamarin binding's Java peer implements
 * (mono.com.solvilio.dataman.sdk.cognamer). This version of the SDK receives no CogNamer packets, so
 * nothing here listens on the network or calls the listener.
 */
public class CogNamerListener
{
    /**
     * Method used to indicate that a CogNamer packet has arrived.
     */
    public interface OnCogNamerPacketArrivedListener
    {
        /**
         * @param packet The packet that arrived.
         * @param address The address it came from.
         */
        public void onCogNamerPacketArrived(CogNamerPacket packet, InetSocketAddress address);
    }
}
