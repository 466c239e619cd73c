/*
 * Carries TLS over a SocketChannel through an SSLEngine, using three buffers: netIn holds
 * ciphertext read but not yet unwrapped, netOut holds one wrapped record until it is flushed, and
 * plainIn holds decrypted bytes not yet returned. read and write each go through handshake first,
 * which completes once under its own lock. Reads are serialized on readLock and writes on
 * writeLock, which afterRecord and close also take before wrapping.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

/**
 * TLS over a blocking SocketChannel, driven by an SSLEngine: write sends plain bytes as TLS
 * records, read returns the plain bytes of the records that arrive. The handshake runs on the
 * first read or write. One thread may read while another writes.
 */
public class SslTunnel implements Closeable {
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

    public final SocketChannel channel;
    private final SSLEngine engine;
    /**
     * Stays in write mode between calls; the compact after each unwrap keeps a partial record at
     * the front for the next channel read.
     */
    private final ByteBuffer netIn;
    private final ByteBuffer netOut;
    /**
     * Also kept in write mode, so position() is the count of decrypted bytes waiting for a caller.
     */
    private final ByteBuffer plainIn;
    private final Object readLock = new Object();
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Object handshakeLock = new Object();
    private volatile boolean handshakeDone = false;

    public SslTunnel(SocketChannel channel, SSLEngine engine, SslSessionConfig config) {
        this.channel = channel;
        this.engine = engine;
        // The session's sizes fit one whole TLS record in netIn and netOut, and its plaintext in
        // plainIn.
        int packetSize = engine.getSession().getPacketBufferSize();
        this.netIn = ByteBuffer.allocate(packetSize);
        this.netOut = ByteBuffer.allocate(packetSize);
        this.plainIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    /**
     * Reads plain bytes into dst; returns how many, or -1 once the peer has closed.
     */
    public int read(ByteBuffer dst) throws ClosedChannelException, SSLException, SslTunnelException {
        try {
            handshake();
            synchronized (readLock) {
                while (true) {
                    if (plainIn.position() > 0) {
                        plainIn.flip();
                        // With 100 bytes buffered and room for 30 in dst, count is 30, and 70
                        // bytes stay in plainIn for the next read.
                        int count = Math.min(plainIn.remaining(), dst.remaining());
                        // put would throw if the source held more than dst can take, so a
                        // duplicate limited to count bytes is copied and plainIn is advanced by
                        // hand.
                        ByteBuffer part = plainIn.duplicate();
                        part.limit(part.position() + count);
                        dst.put(part);
                        plainIn.position(plainIn.position() + count);
                        plainIn.compact();
                        return count;
                    }
                    netIn.flip();
                    SSLEngineResult result = engine.unwrap(netIn, plainIn);
                    netIn.compact();
                    switch (result.getStatus()) {
                        case OK:
                            // OK can produce no plaintext, as with a post-handshake message;
                            // afterRecord answers any request it carries, and the loop then
                            // unwraps again or returns the new bytes.
                            afterRecord(result);
                            break;
                        // No whole record yet: one blocking channel read appends to netIn, and end
                        // of stream becomes -1.
                        case BUFFER_UNDERFLOW:
                            if (channel.read(netIn) < 0) {
                                return -1;
                            }
                            break;
                        case CLOSED:
                            afterRecord(result);
                            return -1;
                        // BUFFER_OVERFLOW, meaning a record too big for the emptied plainIn, ends
                        // up here as an exception.
                        default:
                            throw new SslTunnelException("unwrap " + result.getStatus());
                    }
                }
            }
        } catch (IOException e) {
            throw failure(e);
        }
    }

    /**
     * Sends all remaining bytes of src; returns how many were sent.
     */
    public int write(ByteBuffer src) throws ClosedChannelException, SSLException, SslTunnelException {
        try {
            handshake();
        } catch (IOException e) {
            throw failure(e);
        }
        // Held for the whole loop so that one call's records leave back to back, with no
        // afterRecord or close record between them.
        writeLock.lock();
        try {
            int written = 0;
            while (src.hasRemaining()) {
                netOut.clear();
                // Each wrap takes at most one record's worth of plaintext, so a large src needs
                // several turns.
                SSLEngineResult result = engine.wrap(src, netOut);
                if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                    throw new ClosedChannelException();
                }
                if (result.getStatus() != SSLEngineResult.Status.OK) {
                    throw new SslTunnelException("wrap " + result.getStatus());
                }
                written += result.bytesConsumed();
                flush();
            }
            return written;
        } catch (IOException e) {
            throw failure(e);
        } finally {
            writeLock.unlock();
        }
    }

    /** Hands the three kinds of failure on as they are and any other I/O error as an SslTunnelException. */
    private static SslTunnelException failure(IOException e) throws ClosedChannelException, SSLException, SslTunnelException {
        // Throws the three declared types directly, so each caller's throw failure(e) compiles as
        // ending every path; only other IOExceptions come back wrapped.
        if (e instanceof ClosedChannelException) {
            throw (ClosedChannelException) e;
        }
        if (e instanceof SSLException) {
            throw (SSLException) e;
        }
        if (e instanceof SslTunnelException) {
            throw (SslTunnelException) e;
        }
        return new SslTunnelException(String.valueOf(e.getMessage()));
    }

    /**
     * Sends close_notify when no write is in progress, then closes the channel, which also ends a
     * read that is waiting on it.
     */
    @Override
    public void close() throws IOException {
        // Done first so that the wrap below yields close_notify and any later wrap reports CLOSED.
        engine.closeOutbound();
        // If a writer holds the lock, close_notify is skipped instead of waiting; failures while
        // sending it are ignored, so the channel is closed either way.
        if (writeLock.tryLock()) {
            try {
                netOut.clear();
                engine.wrap(EMPTY, netOut);
                flush();
            } catch (IOException ignored) {
            } finally {
                writeLock.unlock();
            }
        }
        channel.close();
    }

    private void flush() throws IOException {
        netOut.flip();
        while (netOut.hasRemaining()) {
            channel.write(netOut);
        }
    }

    /**
     * Runs each delegated engine task on the calling thread until none remain.
     */
    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /**
     * Answers what a record received after the handshake asks for (a key update, a close).
     */
    private void afterRecord(SSLEngineResult result) throws IOException {
        SSLEngineResult.HandshakeStatus status = result.getHandshakeStatus();
        if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
            runTasks();
            status = engine.getHandshakeStatus();
        }
        // The engine has a record to send back, such as a key-update answer or close_notify; it is
        // wrapped and flushed under writeLock.
        if (status == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
            writeLock.lock();
            try {
                netOut.clear();
                engine.wrap(EMPTY, netOut);
                flush();
            } finally {
                writeLock.unlock();
            }
        }
    }

    private void handshake() throws IOException {
        if (handshakeDone) {
            return;
        }
        synchronized (handshakeLock) {
            if (handshakeDone) {
                return;
            }
            engine.beginHandshake();
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            while (status != SSLEngineResult.HandshakeStatus.FINISHED
                    && status != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                SSLEngineResult result;
                switch (status) {
                    case NEED_WRAP:
                        netOut.clear();
                        result = engine.wrap(EMPTY, netOut);
                        flush();
                        if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new SslTunnelException("closed during handshake");
                        }
                        status = result.getHandshakeStatus();
                        break;
                    case NEED_UNWRAP:
                        netIn.flip();
                        // Application data that arrives with the final handshake flight stays in
                        // plainIn and is served by the first read.
                        result = engine.unwrap(netIn, plainIn);
                        netIn.compact();
                        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                            if (channel.read(netIn) < 0) {
                                throw new SslTunnelException("end of stream during handshake");
                            }
                        } else if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                            throw new SslTunnelException("closed during handshake");
                        }
                        status = result.getHandshakeStatus();
                        break;
                    case NEED_TASK:
                        runTasks();
                        status = engine.getHandshakeStatus();
                        break;
                    default:
                        throw new SslTunnelException("handshake " + status);
                }
            }
            // Reached only when the loop ends in FINISHED or NOT_HANDSHAKING; an exception leaves
            // the flag false, so the next read or write starts the handshake again.
            handshakeDone = true;
        }
    }
}
