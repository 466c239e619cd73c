/*
 * Copies packets from the tunnel to the VPN interface. It reads frames with TcpConnection.readMsg
 * and writes the body of each type-2 frame to the interface, dropping other types. Any failure,
 * including the tunnel being closed by close, stops the whole connection through the parent.
 */
package org.melrera.linkvpn.logic;

import android.os.ParcelFileDescriptor;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import unnamed.SslTunnel;

public class TunnelReceiveJob extends Thread {
    private boolean stop = false;
    private SslTunnel sslTunnel;
    private TcpConnection parentThread;
    private ParcelFileDescriptor iface;

    public TunnelReceiveJob(TcpConnection parentThread, ParcelFileDescriptor iface, SslTunnel sslTunnel) {
        this.parentThread = parentThread;
        this.iface = iface;
        this.sslTunnel = sslTunnel;
    }

    /**
     * Send and receive share one tunnel, so whichever job closes first closes it; the other finds
     * the channel shut and only sets its flag and interrupts.
     */
    public void close() {
        this.stop = true;

        if (sslTunnel != null) {
            try {
                if (sslTunnel.channel.isOpen()) {
                    sslTunnel.close();
                    sslTunnel = null;
                }
            } catch (Throwable ignored) {
            }
        }

        if (!isInterrupted()) {
            interrupt();
        }
    }

    @Override
    public void run() {
        try {
            // The buffer carries leftover bytes of the next frame across readMsg calls.
            ByteBuffer msgRecv = ByteBuffer.allocate(Integer.BYTES + 1800);
            FileOutputStream fileOutputStream = new FileOutputStream(iface.getFileDescriptor());
            SuperMsg msg;
            while (!stop) {
                msg = TcpConnection.readMsg(sslTunnel, msgRecv);
                if (msg.msgType == 2)
                    fileOutputStream.write(msg.data);
            }
        } catch (Throwable e) {
            parentThread.stopConnection();
            return;
        }
    }
}
