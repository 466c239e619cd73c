package org.melrera.linkvpn.logic;

/**
 * The gate CharonVpnService opens around a connection and closes for its teardown, for the fetches
 * charon makes through the app (certificate checks and the like). Only the native IKEv2 library
 * fetches, and nothing here does, so there is nothing to gate.
 */
public class SimpleFetcher
{
    public static void enable()
    {
    }

    public static void disable()
    {
    }
}
