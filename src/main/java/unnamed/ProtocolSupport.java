/*
 * Bundles many small interface implementations in one class. The int type chosen at construction
 * selects the behavior wherever a method switches on it: type 24 reads media from an
 * AssetFileDescriptor slice, and type 19 builds a loader from Uri to AssetFileDescriptor. The
 * boolean constructor and newInstance both give type 28. Static helpers binary-search a sorted,
 * newline-separated byte list for a dotted name, turn a protocol list into length-prefixed names,
 * and map a TLS version string to its enum.
 */
package unnamed;

import ads_mobile_sdk.dg3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import okio.Buffer;
import okio.ByteString;

public final class ProtocolSupport implements OpenHelperFactory, TrackerFactory, ResultSink, ScrollListener, SplitStrategy, LoaderFactory, AnalyticsLogger, MediaSourceSetter, ByteSliceOps, InstanceFactory, ValueLookup {

    public static volatile ProtocolSupport instance;
    public final int type;

    public static ProtocolSupport cachedInstance;

    public ProtocolSupport(int type) {
        this.type = type;
    }

    public ProtocolSupport(boolean flag) {
        this.type = 28;
    }

    // Binary search over newline-separated entries for the one matching the given labels
    public static final String findLine(ByteString list, ByteString[] labels, int labelIndex) {
        // Preconditions: lines in list are sorted by unsigned byte order, and every line,
        // including the last, ends with a 10 byte, because the forward scan stops only on that
        // byte. The labels from labelIndex onward are compared as if joined with '.'. A line is
        // returned only when it equals that whole dotted name; otherwise the result is null.
        ByteString wildcard = SuffixDatabase.wildcardLabel;
        int high = list.size();
        int low = 0;
        while (low < high) {
            int mid;
            // Steps back from the midpoint to the previous newline (or to -1 at the start), so
            // start lands on the first byte of a whole line. end is then found by scanning forward
            // to the next newline.
            for (mid = (low + high) / 2; mid > -1 && list.getByte(mid) != 10; mid--) {}
            int start = mid + 1;
            int offset = 1;
            int end;
            while (true) {
                end = start + offset;
                if (list.getByte(end) == 10) {
                    break;
                }
                offset++;
            }
            int lineLength = end - start;
            int currentLabel = labelIndex;
            int expectDot = 0;
            int labelByte = 0;
            int lineByte = 0;
            int compare;
            // Compares the dotted name with the line byte by byte. After a label's last byte,
            // labelByte becomes -1 and expectDot 1, so the next round compares a '.' and the
            // increment brings labelByte back to 0 for the next label. Example: labels a and b
            // against line a.b match a, then '.', then b, and stop with compare 0 when the line
            // runs out.
            while (true) {
                int value;
                if (expectDot != 0) {
                    // '.' between two labels
                    value = 46;
                    expectDot = 0;
                } else {
                    byte labelValue = labels[currentLabel].getByte(labelByte);
                    byte[] emptyBytes = ByteUtils.emptyBytes;
                    value = labelValue & 0xFF;
                }
                byte lineValue = list.getByte(start + lineByte);
                byte[] emptyBytes = ByteUtils.emptyBytes;
                compare = value - (lineValue & 0xFF);
                if (compare != 0) {
                    break;
                }
                lineByte++;
                labelByte++;
                if (lineByte == lineLength) {
                    break;
                }
                if (labels[currentLabel].size() != labelByte) {
                    continue;
                }
                if (currentLabel == labels.length - 1) {
                    break;
                }
                currentLabel++;
                labelByte = -1;
                expectDot = 1;
            }
            // compare > 0 means the name sorts after this line, so the search moves past end.
            // compare < 0 falls through to high = mid.
            if (compare >= 0) {
                if (compare > 0) {
                    low = end + 1;
                    continue;
                }
                // Every compared byte matched, so length decides. labelRemaining counts the
                // unmatched name bytes, with dots not counted. Equal remainders return the line, a
                // longer name moves right, and a shorter one moves left. In the a.b example both
                // remainders are 0.
                int lineRemaining = lineLength - lineByte;
                int labelRemaining = labels[currentLabel].size() - labelByte;
                currentLabel++;
                int labelCount = labels.length;
                for (; currentLabel < labelCount; currentLabel++) {
                    labelRemaining += labels[currentLabel].size();
                }
                if (labelRemaining >= lineRemaining) {
                    if (labelRemaining <= lineRemaining) {
                        return list.substring(start, lineLength + start).string(CharsetConstants.defaultCharset);
                    }
                    low = end + 1;
                    continue;
                }
            }
            high = mid;
        }
        return null;
    }

    /**
     * Drops every HTTP_1_0 entry and returns the protocolName strings of the rest in their
     * original order. protocols.getClass() throws on a null list.
     */
    public static ArrayList filterProtocols(List protocols) {
        protocols.getClass();

        Iterable iterable = (Iterable) protocols;
        ArrayList filtered = new ArrayList<>();
        for (Object item : iterable) {
            if ((HttpProtocol) item != HttpProtocol.HTTP_1_0) {
                filtered.add(item);
            }
        }

        ArrayList names = new ArrayList<>(CollectionUtils.sizeOrDefault(filtered, 10));
        int size = filtered.size();
        int index = 0;
        while (index < size) {
            Object item = filtered.get(index);
            index++;
            names.add(((HttpProtocol) item).protocolName);
        }

        return names;
    }

    /**
     * Each kept name becomes one length byte followed by its UTF-8 bytes, concatenated in list
     * order. A list whose only kept name is "h2" yields the bytes 2, 'h', '2'.
     */
    public static byte[] encodeProtocols(List protocols) {
        protocols.getClass();
        Buffer result = new Buffer();

        for (Object item : filterProtocols(protocols)) {
            String protocol = (String) item;
            result.writeByte(protocol.length());
            result.writeUtf8(protocol);

        }
        return result.readByteArray();
    }

    /**
     * Switches on hashCode and confirms each case with equals, since different strings can share a
     * hash. Only SSLv3, TLSv1, TLSv1.1, TLSv1.2 and TLSv1.3 map to a value. Any other string goes
     * to ErrorReporter.fail, and null is returned if that call returns.
     */
    public static TlsProtocolVersion tlsVersionOf(String version) {
        version.getClass();
        switch (version.hashCode()) {
            case 79201641:
                if (version.equals("SSLv3")) {
                    return TlsProtocolVersion.SSL_3_0;
                }
                break;
            case 79923350:
                if (version.equals("TLSv1")) {
                    return TlsProtocolVersion.TLS_1_0;
                }
                break;
            case -503070503:
                if (version.equals("TLSv1.1")) {
                    return TlsProtocolVersion.TLS_1_1;
                }
                break;
            case -503070502:
                if (version.equals("TLSv1.2")) {
                    return TlsProtocolVersion.TLS_1_2;
                }
                break;
            case -503070501:
                if (version.equals("TLSv1.3")) {
                    return TlsProtocolVersion.TLS_1_3;
                }
                break;
            default:
                break;
        }
        ErrorReporter.fail("Unexpected TLS version: ".concat(version));
        return null;
    }

    @Override
    public byte byteAt(dg3 data, int n) {
        return data.a(n);
    }

    @Override
    public InstanceFactory newInstance() {
        return new ProtocolSupport(false);
    }

    @Override
    public dg3 copyRange(dg3 data, int start, int end) {
        // Accepts only 0 <= start <= end <= data.a.length and throws IndexOutOfBoundsException
        // otherwise. The result is a new dg3 over a copy of bytes start through end-1. For
        // example, start 2 and end 5 copy 3 bytes, and an empty range gives a zero-length array.
        if (0 <= start && start <= end) {
            if (end <= data.a.length) {
                if (!(start <= end && end <= data.a.length)) {
                    throw new IndexOutOfBoundsException();
                }

                int n = end - start;
                byte[] destination;
                if (n == 0) {
                    destination = new byte[0];
                } else {
                    destination = new byte[n];
                    System.arraycopy(data.a, start, destination, 0, n);
                }

                return new dg3(destination);
            }
        }

        throw new IndexOutOfBoundsException();
    }

    @Override
    public Object userPopulationOf(int i) {
        ads_mobile_sdk.j52 population = ads_mobile_sdk.j52.a(i);
        // When j52.a gives null for i, USER_POPULATION_UNSPECIFIED is returned instead of null.
        if (population == null) {
            return ads_mobile_sdk.j52.USER_POPULATION_UNSPECIFIED;
        }
        return population;
    }

    @Override
    public OpenHelper createResource(OpenHelperConfig config) {
        // The casts throw ClassCastException if config holds a context, name or callback of
        // another type.
        Context context = (Context) config.context;
        DatabaseOpenHelper instance = new DatabaseOpenHelper(context, (String) config.name, (OpenHelperCallback) config.callback, config.useNoBackupDirectory);
        return instance;
    }

    @Override
    public Object newTracker() {
        return new EventTracker();
    }

    @Override
    public void onReady() {}

    @Override
    public void onEvent(int event, Object ext) {}

    @Override
    public void setExtractorSource(MediaExtractor mediaExtractor, Object obj) throws IOException {
        // Type 24 expects an AssetFileDescriptor and passes its descriptor with start offset and
        // length, so only that slice is read. Every other type expects a ParcelFileDescriptor and
        // reads the whole descriptor.
        switch (this.type) {
            case 24:
                AssetFileDescriptor assetObj = (AssetFileDescriptor) obj;
                mediaExtractor.setDataSource(assetObj.getFileDescriptor(), assetObj.getStartOffset(), assetObj.getLength());
                break;
            default:
                mediaExtractor.setDataSource(((ParcelFileDescriptor) obj).getFileDescriptor());
        }
    }

    @Override
    public byte[] copyBytes(byte[] data, int from, int to) {
        // The third argument is a length, not an end index: from 4 and to 3 copy bytes 4, 5 and 6.
        return Arrays.copyOfRange(data, from, to + from);
    }

    @Override
    public void logAnalyticsEvent(Bundle bundle) {
        // Ignores the bundle and only writes a debug line when the FirebaseCrashlytics tag is
        // loggable at level 3 (DEBUG).
        if (Log.isLoggable("FirebaseCrashlytics", 3)) Log.d("FirebaseCrashlytics", "Skipping logging Crashlytics event to Firebase, no Firebase Analytics", null);
    }

    @Override
    public void setRetrieverSource(MediaMetadataRetriever retriever, Object obj) {
        // Same type split as setExtractorSource: an AssetFileDescriptor slice for type 24, a whole
        // ParcelFileDescriptor otherwise.
        switch (this.type) {
            case 24:
                AssetFileDescriptor assetObj = (AssetFileDescriptor) obj;
                retriever.setDataSource(assetObj.getFileDescriptor(), assetObj.getStartOffset(), assetObj.getLength());
                break;
            default:
                retriever.setDataSource(((ParcelFileDescriptor) obj).getFileDescriptor());
        }
    }

    @Override
    public void onScrollLimit(int position, int limit, int direction, boolean reached) {
    }

    @Override
    public void onScrollProgress(int position, int start, int end, int total) {

    }

    @Override
    public DataLoader createDecoder(LoaderRegistry registry) {
        // Type 19 wraps a loader from Uri to AssetFileDescriptor with 0; any other type wraps one
        // from RemoteUrl to InputStream with 1.
        switch (this.type) {
            case 19:
                return new WrappingLoader(registry.build(Uri.class, AssetFileDescriptor.class), 0);
            default:
                return new WrappingLoader(registry.build(RemoteUrl.class, InputStream.class), 1);
        }
    }

    @Override
    public Iterator matchIterator(TextSplitter splitter, CharSequence text) {

        return new SplitIterator(splitter, text);
    }
}
