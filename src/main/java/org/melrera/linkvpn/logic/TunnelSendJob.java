/*
 * Copies packets from the VPN interface to the tunnel. Each blocking read of the interface
 * descriptor becomes one type-2 frame whose length field is the packet size plus one. A failure in
 * reading or writing closes the whole connection through the parent.
 */
package org.melrera.linkvpn.logic;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import unnamed.SslTunnel;

public class TunnelSendJob extends Thread {
    /**
     * Static, so one lock covers every send job and heartbeat in the process and keeps each
     * frame's bytes together on the shared tunnel.
     */
    public static final Object SEND_LOCK = new Object();
    private boolean stop = false;
    private SslTunnel sslTunnel;
    private TcpConnection parentThread;
    private ParcelFileDescriptor iface;

    public TunnelSendJob(TcpConnection parentThread, ParcelFileDescriptor iface, SslTunnel sslTunnel) {
        this.parentThread = parentThread;
        this.iface = iface;
        this.sslTunnel = sslTunnel;
    }

    /**
     * Nulls the tunnel after closing it, so a second close leaves it alone.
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
            ByteBuffer msgSend = ByteBuffer.allocate(1680);
            FileInputStream fileInputStream = new FileInputStream(iface.getFileDescriptor());
            while (!stop) {
                byte[] data = new byte[1680];
                int len = fileInputStream.read(data);
                // A 60-byte packet gives a length field of 61 and a 65-byte write; reads returning
                // zero or less write nothing.
                if (len > 0) {
                    synchronized (SEND_LOCK) {
                        // length(4 byte) + msgtype(1 byte) + body(len byte)
                        ((Buffer) msgSend.putInt(1 + len).put((byte) 2).put(data, 0, len)).flip();
                        sslTunnel.write(msgSend);
                        ((Buffer) msgSend).clear();
                    }
                }
            }
        } catch (Throwable e) {
            parentThread.stopConnection();
            return;
        }
    }
}
