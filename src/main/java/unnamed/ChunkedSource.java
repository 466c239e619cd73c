/*
 * Reads an HTTP chunked body one chunk at a time. Before each chunk, read parses the hex size line
 * and its optional extensions, then passes at most the remaining chunk bytes to BodySource.read. A
 * zero-size chunk ends the body, after which the trailer headers are read and the response is
 * finished. close drains whatever is left and marks the carrier failed if draining does not
 * succeed.
 */
package unnamed;

import java.io.IOException;
import java.net.ProtocolException;

import okio.Buffer;
import okio.BufferedSource;

public final class ChunkedSource extends BodySource {
    public final HttpStreamCodec connection;
    /**
     * -1 means no chunk header has been read yet; 0 means the current chunk's data is used up and
     * the next size line is due.
     */
    public long chunkSize;
    public boolean moreChunks;

    public ChunkedSource(HttpStreamCodec connection, RequestUrl url) {
        super(connection, url);
        this.chunkSize = -1L;
        this.moreChunks = true;
        this.connection = connection;
    }

    @Override
    public final long read(Buffer sink, long byteCount) {
        try {
            PurchaseCallback reader = this.connection.reader;

            if (byteCount < 0L) {
                ArgumentErrors.fail(MiscUtil.prefixed(byteCount, "byteCount < 0: "));
                return 0L;
            } else if (this.closed) {
                StateErrors.fail("closed");
                return 0L;
            } else if (!this.moreChunks) {
                return -1L;
            } else {
                if (this.chunkSize == 0L || this.chunkSize == -1L) {
                    // For every chunk after the first, the CRLF that ends the previous chunk's
                    // data must be consumed before the next size line.
                    if (this.chunkSize != -1L) {
                        ((BufferedSource) reader.source).readUtf8LineStrict();
                    }

                    try {
                        this.chunkSize = ((BufferedSource) reader.source).readHexadecimalUnsignedLong();
                        String extensions = CharSeqUtil.trim(((BufferedSource) reader.source).readUtf8LineStrict()).toString();
                        // The trimmed rest of the line must be empty or start with ";": "1a;x=y"
                        // gives size 26 with extensions ";x=y", while "1a z" is rejected.
                        if (this.chunkSize < 0L
                                || extensions.length() > 0 && !StringMatch.startsWith(extensions, ";", false)) {
                            StringBuilder message = new StringBuilder();
                            message.append("expected chunk size and optional extensions but was \"").append(this.chunkSize).append(extensions).append('\"');
                            throw new ProtocolException(message.toString());
                        }
                    } catch (NumberFormatException e) {
                        throw new ProtocolException(e.getMessage());
                    }

                    // A zero size marks the last chunk, so the trailer headers are read and handed
                    // to finishResponse.
                    if (this.chunkSize == 0L) {
                        this.moreChunks = false;
                        this.finishResponse(this.connection.headerParser.readHeaders());
                    }

                    if (!this.moreChunks) {
                        return -1L;
                    }
                }

                // Limiting the request to chunkSize keeps the read from running into the next size
                // line.
                long read = super.read(sink, Math.min(byteCount, this.chunkSize));
                // End of stream inside a chunk marks the carrier failed and finishes without
                // trailers before throwing.
                if (read == -1L) {
                    this.connection.carrier.markFailed();
                    ProtocolException exception = new ProtocolException("unexpected end of stream");
                    this.finishResponse(HttpStreamCodec.NO_TRAILERS);
                    throw exception;
                } else {
                    this.chunkSize -= read;
                    return read;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions such as ProtocolException pass through unchanged despite the read
            // signature.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void close() {
        if (this.closed) {
            return;
        }
        if (this.moreChunks) {
            boolean success;
            try {
                // Tries to drain the unread chunks with a limit of 100; an IOException counts as
                // failure.
                success = TimeUtil.discard(this, 100);
            } catch (IOException e) {
                success = false;
            }

            if (!success) {
                this.connection.carrier.markFailed();
                this.finishResponse(HttpStreamCodec.NO_TRAILERS);
            }
        }

        this.closed = true;
    }

    // Rethrows checked exceptions without declaring them on the overridden signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
