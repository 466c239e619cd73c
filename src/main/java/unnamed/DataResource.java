/*
 * Wraps exactly one byte array, File or Bitmap. The constructor used fixes kind as 0, 1 or 2, and
 * each getter switches on it, with any kind other than 0 or 1 taking the bitmap branch. getSize
 * reports the array length, 1 for any file, or BitmapUtils.getByteSize for a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;

public final class DataResource implements ResourceWrapper {
    public final Object value;
    public final int kind;

    public DataResource(byte[] data) {
        kind = 0;
        // The byte and File constructors reject null; the Bitmap constructor stores its argument
        // without a check.
        ArgumentChecks.checkNotNull(data, "Argument must not be null");
        value = data;
    }

    public DataResource(File file) {
        kind = 1;
        ArgumentChecks.checkNotNull(file, "Argument must not be null");
        value = file;
    }

    public DataResource(Bitmap bitmap) {
        kind = 2;
        value = bitmap;
    }

    private final void releaseBytes() {}

    private final void releaseFile() {}

    private final void releaseBitmap() {}

    @Override
    public final void recycle() {
        int kind = this.kind;
    }

    @Override
    public final int getSize() {
        switch(this.kind) {
            case 0:
                return ((byte[])value).length;
            case 1:
                return 1;
            default:
                return BitmapUtils.getByteSize((Bitmap)value);
        }
    }

    @Override
    public final Class getResourceClass() {
        switch(this.kind) {
            case 0:
                return byte[].class;
            case 1:
                // For a file this is the stored object's runtime class, which may be a File
                // subclass rather than File.class itself.
                return ((File)value).getClass();
            default:
                return Bitmap.class;
        }
    }

    @Override
    public final Object get() {
        switch(kind) {
            case 0:
                return (byte[]) value;
            case 1:
                return (File) value;
            default:
                return (Bitmap) value;
        }
    }
}
