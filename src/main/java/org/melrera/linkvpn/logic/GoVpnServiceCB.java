/*
 * Callback handed to the native command layer that lets native code keep its sockets out of the
 * VPN through the Android service; it also defines the numeric result codes that the connection
 * classes check.
 */
package org.melrera.linkvpn.logic;

import android.net.VpnService;

import cmd.VpnServiceCB;

public class GoVpnServiceCB implements VpnServiceCB {

    private VpnService service;

    public static final int SuperSuccess=0;
    public static final int ErrorConfig=1;
    public static final int ErrorConnection=2;
    public static final int ErrorRunner=3;
    public static final int ErrorBreak = 4;

    public GoVpnServiceCB(VpnService service){
        this.service = service;
    }

    /**
     * Creates no interface here: it always returns -1 and only prints when the service is a
     * CharonVpnService.
     */
    @Override
    public long makeTUN() {
        if(service instanceof CharonVpnService){

            System.out.println("makeTUN.............");

        }

        return -1;
    }

    /**
     * Narrows the descriptor to int and asks VpnService to send that socket's traffic outside the
     * tunnel, returning its success flag.
     */
    @Override
    public boolean protect(long s) {

        System.out.println("fd protect in java............."+s);

        return this.service.protect((int)s);
    }


}
