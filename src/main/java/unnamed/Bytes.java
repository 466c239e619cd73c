/*
 * Static helpers for null checks, a 64-to-32-bit hash fold, a shared UTF-8 charset and an empty
 * byte array.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public abstract class Bytes {
    public static final Charset UTF_8;
    public static final byte[] EMPTY_BYTES;

    static {
        Charset.forName("US-ASCII");
        UTF_8 = Charset.forName("UTF-8");
        Charset.forName("ISO-8859-1");
        EMPTY_BYTES = new byte[0];
        ByteBuffer.wrap(EMPTY_BYTES);
        kq input = new kq(EMPTY_BYTES, 0, 0, false);
        try {
            input.e(0);
        } catch (InvalidProtocolBufferException exception) {
            Logger.log(exception);
        }
    }

    /**
     * Returns at once for a non-null object. Otherwise it hands the message to Validation.fail.
     */
    public static void checkNotNull(Object o, String s) {
        if (o != null) {
            return;
        }
        Validation.fail(s);
    }

    /**
     * XORs the high 32 bits into the low ones before truncating, so both halves affect the result.
     * For example, 1L<<32 gives 1.
     */
    public static int hashLong(long l) {
        return (int) (l ^ l >>> 32);
    }
}
