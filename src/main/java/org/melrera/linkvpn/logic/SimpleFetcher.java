package org.melrera.linkvpn.logic;

/**
 * Gate for the fetches charon makes through the app (certificate checks and the like): they are
 * allowed only while a connection is being run, and refused during a teardown.
 */
public class SimpleFetcher
{
    private static volatile boolean mDisabled;

    public static void enable()
    {
        mDisabled = false;
    }

    public static void disable()
    {
        mDisabled = true;
    }
}
