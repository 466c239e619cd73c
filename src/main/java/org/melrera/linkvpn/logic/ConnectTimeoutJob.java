/*
 * Watchdog thread that sleeps for the timeout, then stops and interrupts the connection if it has
 * not connected by then.
 */
package org.melrera.linkvpn.logic;

import unnamed.Logger;

public class ConnectTimeoutJob extends Thread{
    private TcpConnection vpnConnection;

    private long timeout;

    public ConnectTimeoutJob(TcpConnection vpnConnection, long timeout){
        this.vpnConnection=vpnConnection;
        this.timeout=timeout;
    }

    public void run() {
        try {
            // If this thread is interrupted while sleeping, the check is skipped and the error is
            // only logged.
            Thread.sleep(timeout);

            if (!vpnConnection.isConnected()) {
                vpnConnection.stopConnection(false);
                vpnConnection.interrupt();
            }
        }catch (InterruptedException e){
            Logger.logError(e);
        }
    }
}
