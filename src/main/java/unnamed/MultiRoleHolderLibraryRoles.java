package unnamed;

import android.content.ClipDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.work.impl.WorkDatabase;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/** Library roles taken out of MultiRoleHolder: no job of the app reaches them. Out of the build (README). */
final class MultiRoleHolderLibraryRoles {
    public static final BasicInfoProvider FALLBACK_INFO = new BasicInfoProvider(1);
    public static final String[] DATA_PROJECTION = {"_data"};
    /**
     * Builds the default value for the given kind. Kind 11 leaves value null, and any kind not
     * listed gets a composite message-info provider.
     */
    public MultiRoleHolder(int i) {
        this.kind = i;
        switch (i) {
            case 4:
                // API 26 and later get the newer node provider.
                if (Build.VERSION.SDK_INT >= 26) {
                    this.value = new NodeProviderApi26(this);
                    return;
                } else {
                    this.value = new NodeProviderBase(this);
                    return;
                }
            case 7:
                this.value = new AtomicInteger(0);
                return;
            case 11:
                return;
            case 18:
                this.value = new ByteSourceAdapter(19);
                return;
            case 20:
                this.value = new ConcurrentHashMap(16);
                return;
            case 26:
                this.value = new AtomicBoolean(false);
                return;
            case 27:
                this.value = new StreamSourceAdapter(27);
                return;
            case 28:
                this.value = EntryMap.create();
                return;
            default:
                MessageInfoProvider descriptorProvider;
                SchemaRegistry registry = SchemaRegistry.INSTANCE;
                // Use the descriptor-based provider when it is on the classpath, else the fallback.
                try {
                    descriptorProvider = (MessageInfoProvider) Class.forName("com.google.crypto.tink.shaded.protobuf.DescriptorMessageInfoFactory").getDeclaredMethod("getInstance", new Class[0]).invoke(null, new Object[0]);
                } catch (Exception e) {
                    // Any reflection failure falls back, not only a missing class.
                    descriptorProvider = FALLBACK_INFO;
                }
                MessageInfoProvider[] providers = {BasicInfoProvider.DEFAULT, descriptorProvider};
                CompositeInfoProvider composite = new CompositeInfoProvider();
                composite.providers = providers;
                Charset charset = ProtoChecks.UTF_8;
                this.value = composite;
                return;
        }
    }

    /**
     * Links both ways: the sink's writer points back to this holder, so nested messages are
     * written through it.
     */
    public MultiRoleHolder(CodedSink output) {
        this.kind = 13;
        ProtoChecks.checkNotNull(output, "output");
        this.value = output;
        output.writer = this;
    }

    public MultiRoleHolder(ColorStateList colorStateList, ColorStateList colorStateList2, ColorStateList colorStateList3, int i, ShapeModel shape, Rect rect) {
        this.kind = 12;
        // Each inset of the rect must be non-negative.
        Checks.checkNonNegative(rect.left);
        Checks.checkNonNegative(rect.top);
        Checks.checkNonNegative(rect.right);
        Checks.checkNonNegative(rect.bottom);
        this.value = shape;
    }

    public MultiRoleHolder(Uri uri, ClipDescription clipDescription, Uri uri2) {
        this.kind = 29;
        if (Build.VERSION.SDK_INT >= 25) {
            this.value = new ContentInfoApi25(uri, clipDescription, uri2);
        } else {
            this.value = new ContentInfoFallback(uri, clipDescription, uri2, 5);
        }
    }

    public static MultiRoleHolder fromStyleResource(Context context, int i) {
        // A style resource id of 0 is rejected up front.
        Checks.checkArgument("Cannot create a CalendarItemStyle with a styleResId of 0", i != 0);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(i, Styleables.CALENDAR_ITEM);
        // Rect takes attribute indices 0, 2, 1 and 3 as left, top, right and bottom; a missing
        // attribute counts as 0.
        Rect rect = new Rect(obtainStyledAttributes.getDimensionPixelOffset(0, 0), obtainStyledAttributes.getDimensionPixelOffset(2, 0), obtainStyledAttributes.getDimensionPixelOffset(1, 0), obtainStyledAttributes.getDimensionPixelOffset(3, 0));
        ColorStateList fillColor = ResourceUtils.getColorStateList(context, obtainStyledAttributes, 4);
        ColorStateList textColor = ResourceUtils.getColorStateList(context, obtainStyledAttributes, 9);
        ColorStateList strokeColor = ResourceUtils.getColorStateList(context, obtainStyledAttributes, 7);
        int dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(8, 0);
        ShapeModel shape = ShapeModel.builder(context, obtainStyledAttributes.getResourceId(5, 0), obtainStyledAttributes.getResourceId(6, 0)).build();
        // Recycle only after every attribute has been read.
        obtainStyledAttributes.recycle();
        return new MultiRoleHolder(fillColor, textColor, strokeColor, dimensionPixelSize, shape, rect);
    }

    /**
     * bundle must be non-null. Example: name "open" with bundle {id=5} gives JSON with name "open"
     * and parameters {"id":5}.
     */
    public static String buildEventJson(String str, Bundle bundle) throws JSONException {
        JSONObject event = new JSONObject();
        JSONObject parameters = new JSONObject();
        for (String key : bundle.keySet()) {
            parameters.put(key, bundle.get(key));
        }
        event.put("name", str);
        event.put("parameters", parameters);
        return event.toString();
    }

    @Override
    public boolean perform(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) this.value;
        // Does nothing unless DrawerLayout.k accepts the view and g(view) is not 2. Returns
        // whether b(view) ran.
        if (!DrawerLayout.k(view) || drawerLayout.g(view) == 2) {
            return false;
        }
        drawerLayout.b(view);
        return true;
    }

    @Override
    public Object apply() {
        return (androidx.activity.result.a) this.value;
    }

    @Override
    public void onActivityResult(Object obj) {
        ResultEnvelope result = (ResultEnvelope) obj;
        androidx.fragment.app.s manager = (androidx.fragment.app.s) this.value;
        // Takes the most recent pending launch, so results pair with launches in last-in,
        // first-out order.
        PendingFragmentLaunch launch = (PendingFragmentLaunch) manager.C.pollLast();
        // An empty queue means no launch is waiting, so the result is logged and dropped.
        if (launch == null) {
            Log.w("FragmentManager", "No Activities were started for result for " + this);
            return;
        }
        String str = launch.who;
        int i = launch.requestCode;
        Fragment fragment = manager.c.c(str);
        if (fragment == null) {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment " + str);
            return;
        }
        fragment.onActivityResult(i, result.resultCode, result.data);
    }

    @Override
    public int readUInt16() throws IOException {
        // High byte comes first in the stream.
        int high = readUInt8() << 8;
        // Example: bytes 0x12 then 0x34 give 0x1234.
        return readUInt8() | high;
    }

    @Override
    public void setBreadcrumbHandler(BreadcrumbSink sink) {
        this.value = sink;
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Registered Firebase Analytics event receiver for breadcrumbs", null);
        }
    }

    @Override
    public Object create() {
        DependencyBundle bundle = (DependencyBundle) this.value;
        return new BackendFactory((BackendRegistry) bundle.first, (ClockedContext) bundle.second);
    }

    @Override
    public short readUInt8() throws IOException {
        // -1 marks the end of the stream and becomes an exception, not a value.
        int read = ((InputStream) this.value).read();
        if (read != -1) {
            return (short) read;
        }
        throw new EndOfStreamException();
    }

    @Override
    public Object get() {
        Context context = (Context) ((ContextHolder) this.value).context;
        TimeSource timeSource = new TimeSource(26);
        TimeSource otherTimeSource = new TimeSource(23);
        return new ClockedContext(context, timeSource, otherTimeSource, 18);
    }

    @Override
    public ResourceFetcher buildFetcher(AssetManager assetManager, String str) {
        return new AssetPathFetcher(assetManager, str, 1);
    }

    @Override
    public int read(int i, byte[] buffer) throws IOException {
        InputStream inputStream = (InputStream) this.value;
        int total = 0;
        int lastRead = 0;
        // Loops because one read may return fewer bytes than asked.
        while (total < i) {
            int read = inputStream.read(buffer, total, i - total);
            if (read == -1) {
                lastRead = read;
                break;
            }
            lastRead = read;
            total += read;
        }
        // A stream that ends partway returns the short count. Only an end with nothing read
        // throws. Asking for 0 bytes returns 0 without reading.
        if (total != 0 || lastRead != -1) {
            return total;
        }
        throw new EndOfStreamException();
    }

    @Override
    public Cursor query(Uri uri) {
        // The image id is the URI's last path segment, bound as a query argument.
        String[] selectionArgs = new String[1];
        selectionArgs[0] = uri.getLastPathSegment();
        ContentResolver contentResolver = (ContentResolver) this.value;
        // Restricted to thumbnails of kind 1; the projection asks only for the _data column.
        return contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, DATA_PROJECTION, "kind = 1 AND image_id = ?", selectionArgs, null);
    }

    @Override
    public void onAnalyticsEvent(String str, Bundle bundle) {
        BreadcrumbSink sink = (BreadcrumbSink) this.value;
        // With no registered sink, events are dropped.
        if (sink != null) {
            try {
                String buildEventJson = buildEventJson(str, bundle);
                // Breadcrumb text is "$A$:" followed by the event JSON.
                StringBuilder builder = new StringBuilder("$A$:");
                builder.append(buildEventJson);
                String breadcrumb = builder.toString();
                CrashCore core = sink.core;
                // Timestamp is milliseconds since the core's start time, not wall-clock time.
                long elapsed = System.currentTimeMillis() - core.startTime;
                ((TaskQueue) core.workers.worker).submit(new BreadcrumbLogTask(core, elapsed, breadcrumb));
            } catch (JSONException e) {
                // A serialization failure drops only this event.
                Log.w("FirebaseCrashlytics", "Unable to serialize Firebase Analytics event to breadcrumb.", null);
            }
        }
    }

    public AccessibilityNodeWrapper createNodeInfo(int i) {
        return null;
    }

    public AccessibilityNodeWrapper findFocus(int i) {
        return null;
    }

    /**
     * Read and write run in one transaction, so the increment is applied as a unit.
     */
    public int incrementPreference(String str) {
        WorkDatabase workDatabase = (WorkDatabase) this.value;
        workDatabase.beginTransaction();
        int current;
        try {
            Long stored = ((KeyValueDaoImpl) workDatabase.preferenceDao()).getLongValue(str);
            int i = 0;
            // A missing key counts as 0. A stored long outside int range is truncated by
            // intValue().
            if (stored != null) {
                current = stored.intValue();
            } else {
                current = 0;
            }
            // Wrap around to 0 instead of overflowing.
            int next = current != Integer.MAX_VALUE ? current + 1 : i;
            KeyValueDao preferenceDao = workDatabase.preferenceDao();
            KeyValueEntry entry = new KeyValueEntry(str, next);
            ((KeyValueDaoImpl) preferenceDao).insertEntry(entry);
            workDatabase.setTransactionSuccessful();
        } finally {
            // Always ends the transaction; without setTransactionSuccessful the write rolls back.
            workDatabase.endTransaction();
        }
        // Returns the value from before the increment. Example: a missing key returns 0 and stores
        // 1; a stored MAX_VALUE returns MAX_VALUE and stores 0.
        return current;
    }

    /**
     * Runs under the controller's lock, so concurrent uncaught exceptions are handled one at a
     * time.
     */
    public void handleUncaughtException(SettingsSource settings, Thread thread, Throwable th) {
        CrashController controller = (CrashController) this.value;
        synchronized (controller) {
            String str = "Handling uncaught exception \"" + th + "\" from thread " + thread.getName();
            if (Log.isLoggable("FirebaseCrashlytics", 3)) {
                Log.d("FirebaseCrashlytics", str, null);
            }
            ThreadGuards.assertWorkerThread();
            long currentTimeMillis = System.currentTimeMillis();
            Task task = ((TaskQueue) controller.workers.worker).submit(new CrashHandlingTask(controller, currentTimeMillis, th, thread, settings));
            try {
                // Blocks until the queued task finishes. A timeout or any other failure is logged,
                // not rethrown.
                TaskUtils.await(task);
            } catch (TimeoutException e) {
                Log.e("FirebaseCrashlytics", "Cannot send reports. Timed out while fetching settings.", null);
            } catch (Exception e2) {
                Log.e("FirebaseCrashlytics", "Error handling uncaught exception", e2);
            }
        }
    }

    public boolean performAction(int i, int i2, Bundle bundle) {
        return false;
    }

    @Override
    public long skip(long j) throws IOException {
        InputStream inputStream = (InputStream) this.value;
        // A negative count skips nothing.
        if (j < 0) {
            return 0;
        }
        long remaining = j;
        while (remaining > 0) {
            long skip = inputStream.skip(remaining);
            if (skip <= 0) {
                // skip() made no progress; read one byte to tell a stall from the end.
                if (inputStream.read() == -1) {
                    break;
                }
                skip = 1;
            }
            remaining -= skip;
        }
        // Bytes actually skipped; this is less than j only when the stream ended.
        return j - remaining;
    }


    @Override
    public Task then(Object obj) {
        AppSettings settings = (AppSettings) obj;
        StartupTask startupTask = (StartupTask) this.value;
        // Null settings skip sending cached reports but still return a successful task.
        if (settings == null) {
            Log.w("FirebaseCrashlytics", "Received null app settings at app startup. Cannot send cached reports", null);
            return Tasks.forResult(null);
        }
        CrashController controller = (CrashController) startupTask.controller;
        // Reports are prepared, then sent, then reportsSent is completed, in that order.
        CrashController.prepareReports(controller);
        controller.reportSender.sendReports(null, (TaskQueue) controller.workers.worker);
        controller.reportsSent.trySetResult(null);
        return Tasks.forResult(null);
    }

    /**
     * Adds values under key. An empty array adds nothing and creates no entry. A null key throws
     * with the values listed, e.g. "null key in entry: null=[a, b]".
     */
    public void putAllEntries(Object[] values, Object key) {
        Iterable<Object> asList = Arrays.asList((Object[]) values);
        EntryMap entryMap = (EntryMap) this.value;
        if (key != null) {
            Collection collection = (Collection) entryMap.get(key);
            // For an existing collection, append each value, rejecting null values.
            if (collection != null) {
                for (Object item : asList) {
                    Checks.checkEntryNotNull(key, item);
                    collection.add(item);
                }
                return;
            }
            Iterator it = asList.iterator();
            // A new list is created only when there is at least one value.
            if (it.hasNext()) {
                EntryList entries = EntryList.create();
                while (it.hasNext()) {
                    Object next = it.next();
                    Checks.checkEntryNotNull(key, next);
                    entries.add(next);
                }
                entryMap.put(key, entries);
                return;
            }
            return;
        }
        StringBuilder message = new StringBuilder("null key in entry: null=");
        Iterator it2 = asList.iterator();
        StringBuilder joined = new StringBuilder("[");
        boolean first = true;
        while (it2.hasNext()) {
            if (!first) {
                joined.append(", ");
            }
            joined.append(it2.next());
            first = false;
        }
        joined.append(']');
        message.append(joined.toString());
        throw new NullPointerException(message.toString());
    }

    @Override
    public ResourceLoader build(LoaderRegistry registry) {
        // Kinds 6 and 18 have their own loaders. Every other kind must hold a StreamSourceAdapter.
        switch (this.kind) {
            case 6:
                return new AssetUriResourceLoader(0, (AssetManager) this.value, this);
            case 18:
                return new ByteSourceLoader((ByteSourceAdapter) this.value, 1);
            default:
                return new StreamSourceLoader((StreamSourceAdapter) this.value);
        }
    }

    public void writeMessage(int i, Object obj, MessageSerializer serializer) {
        CodedSink output = (CodedSink) this.value;
        BaseMessage message = (BaseMessage) obj;
        // Group encoding: a start tag (wire type 3), the fields, then an end tag (wire type 4)
        // with the same field number.
        output.writeTag(i, 3);
        serializer.writeTo(message, output.writer);
        output.writeTag(i, 4);
    }

    public void writeMessageWithLength(int i, Object obj, MessageSerializer serializer) {
        BaseMessage message = (BaseMessage) obj;
        CodedSink output = (CodedSink) this.value;
        // Length-delimited (wire type 2): the size varint must come before the body, so the size
        // is computed first.
        output.writeTag(i, 2);
        output.writeVarint(message.getSerializedSize(serializer));
        // Writes through this holder, which wraps the same sink.
        serializer.writeTo(message, this);
    }
}
