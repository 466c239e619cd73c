/*
 * Keeps an idle tunnel alive. It wakes every second and, once more than 30 seconds have passed
 * since its last heartbeat, writes an 8-byte frame: length 4, type 0 and three bytes of value 1.
 * Writes hold TunnelSendJob.SEND_LOCK so they never interleave with data frames.
 */
package org.melrera.linkvpn.logic;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

import unnamed.SslTunnel;

public class TunnelHeartbeatJob extends Thread {
    private SslTunnel sslTunnel;
    /**
     * Set at construction, so the first heartbeat goes out after about 30 seconds; data frames do
     * not reset it.
     */
    private long lastTime = System.currentTimeMillis();
    private boolean stop = false;

    public TunnelHeartbeatJob(SslTunnel sslTunnel) {
        this.sslTunnel = sslTunnel;
    }

    /**
     * The interrupt wakes the sleep, and the InterruptedException ends the loop.
     */
    public void close() {
        stop = true;
        interrupt();
    }

    @Override
    public void run() {
        final ByteBuffer msgSend = ByteBuffer.allocate(1680);
        byte[] empty = new byte[3];
        Arrays.fill(empty, (byte) 1);

        try {
            while (!stop) {
                sleep(1000);
                // 每隔30秒发送一次心跳
                if (System.currentTimeMillis() - lastTime > 30 * 1000) {
                    synchronized (TunnelSendJob.SEND_LOCK) {
                        // length(4 byte) + msgtype(1 byte) + body(3 byte)
                        ((Buffer) msgSend.putInt(4).put((byte) 0).put(empty, 0, 3)).flip();

                        sslTunnel.write(msgSend);
                        ((Buffer) msgSend).clear();
                        lastTime = System.currentTimeMillis();
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
    }
}
