/*
 * Helpers that size, create, copy and decode bitmaps. Nearly every allocation or decode goes
 * through decodeWithRetry, which allows exactly one more attempt. The retry comes after an
 * OutOfMemoryError, or after a null decode while process PSS is above 90% of the memory class.
 * Before it, registered MemoryListener objects are told OutOfMemory, System.gc is requested and
 * the thread sleeps 200 ms. Each public decoder wraps its BitmapFactory call in a BitmapSource so
 * the identical call can be repeated. The listener list is static, shared by all callers and
 * guarded by locking on the list itself.
 */
package app.graphics.bitmap;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Debug;
import android.view.View;

import java.util.LinkedList;

import app.reader.core.util.Strings;

public class BitmapUtils {

    /**
     * Guarded by synchronizing on the list itself; addListener rejects duplicates.
     */
    private static final LinkedList<MemoryListener> listeners = new LinkedList<MemoryListener>();

    /**
     * Width times height times bytes per pixel, so a 100x50 ARGB_8888 bitmap gives 20000; a null
     * bitmap gives 0.
     */
    public static int getBitmapByteCount(Bitmap bitmap) {
        return bitmap ==null?0:( bitmap.getWidth ()*bitmap.getHeight ()*getBytesPerPixel(bitmap.getConfig()));
    }

    /**
     * Same arithmetic for a bitmap not yet allocated, e.g. 200x100 RGB_565 gives 40000 bytes.
     */
    public static int getAllocationByteCount(final int width, final int height, final Bitmap.Config config) {
        return width * height * getBytesPerPixel(config);
    }

    private BitmapUtils ()
    {
    }


    public static int getBytesPerPixel (Bitmap.Config format)
    {
        // Configs not listed fall to the default, which fails the assert when assertions are
        // enabled and otherwise counts 4 bytes per pixel.
        switch (format)
        {
            case ALPHA_8: return 1;
            case ARGB_4444: return 2;
            case RGB_565: return 2;
            case ARGB_8888: return 4;
            default:
                assert false;
                return 4;
        }
    }

    @TargetApi(14)
    public static int getMaxBitmapWidth(Canvas canvas) {
        // Below API 14 the canvas cannot be queried, so 2048 is used as the limit.
        return Build.VERSION.SDK_INT >= 14 ? canvas.getMaximumBitmapWidth() : 2048;
    }

    @TargetApi(14)
    public static int getMaxBitmapHeight(Canvas canvas) {
        return Build.VERSION.SDK_INT >= 14 ? canvas.getMaximumBitmapHeight() : 2048;
    }

    @TargetApi(11)
    private static long getMemoryClassBytes(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Strings.get(""));
        // From API 11 the large memory class is used, so the 90% threshold in decodeWithRetry is
        // measured against that budget.
        int memClass = Build.VERSION.SDK_INT >= 11 ? am.getLargeMemoryClass() : am.getMemoryClass();
        // The memory class is in megabytes: 256 becomes 268435456 bytes.
        return memClass * 1024L * 1024L;
    }

    private static long getProcessPssBytes(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Strings.get(""));
        int[] mypid = new int[] { android.os.Process.myPid() };
        Debug.MemoryInfo[] memblocks = am.getProcessMemoryInfo(mypid);
        // Only the Dalvik PSS of this process is counted, scaled from kilobytes to bytes.
        return 1024L * ((long) memblocks[0].dalvikPss);
    }

    public static Bitmap decodeResource(Context context, final int id) {
        return decodeResourceWithOptions(context, id, null);
    }
    public static Bitmap decodeResourceWithOptions(final Context context, final int id, final BitmapFactory.Options options) {
        return decodeWithRetry(context, new BitmapSource() {
            @Override
            public Bitmap produce() {
                return BitmapFactory.decodeResource(context.getResources(), id, options);
            }
        }, options);
    }

    public static Bitmap decodeFile(Context context, final String path) {
        return decodeWithRetry(context, new BitmapSource() {
            @Override
            public Bitmap produce() {
                return BitmapFactory.decodeFile(path);
            }
        }, null);
    }

    public static Bitmap decodeSampledFile(final Context context, final String path, final int reqWidth, final int reqHeight) {
        return decodeWithRetry(context, new BitmapSource() {
            @Override
            public Bitmap produce() {
                return decodeFileSampled(context, path, reqWidth, reqHeight);
            }
        }, null);
    }

    // Retries once after notifying listeners when memory runs low or an OutOfMemoryError occurs
    private static Bitmap decodeWithRetry(Context context, BitmapSource source, BitmapFactory.Options options) {
        try {
            Bitmap result = source.produce();
            // A null result is examined only for real decodes with a context. Bounds-only decodes
            // return null normally, and createBitmap and copyBitmap pass a null context, so they
            // skip this branch.
            if ((options == null || !options.inJustDecodeBounds) && result == null && context != null) {
                long usedMemory = getProcessPssBytes(context);
                long maxMemory = getMemoryClassBytes(context);
                // Example: 230 MB used of a 256 MB class gives about 0.898, just under the
                // threshold, so the retry runs without notifying listeners.
                float ratio = (float) usedMemory / (float) maxMemory;
                if (ratio > 0.9F) {
                    notifyListeners(MemoryListener.MemoryLevel.OutOfMemory);
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException ignored) { }
                }
                // The second attempt runs whether or not listeners were notified, and its result,
                // possibly null, is returned unchanged.
                result = source.produce();
            }
            return result;
        } catch (OutOfMemoryError e) {
            notifyListeners(MemoryListener.MemoryLevel.OutOfMemory);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException ignored) { }
            // Only one retry: an OutOfMemoryError thrown by this call propagates to the caller.
            Bitmap result = source.produce();
            return result;
        }
    }

    public static Bitmap decodeByteArray(Context context, final byte[] byteArray,
                                         final int offset, final int length) {
        return decodeByteArrayWithOptions(context, byteArray, offset, length, null);
    }

    public static Bitmap decodeByteArrayWithOptions(Context context, final byte[] byteArray,
                                                    final int offset, final int length,
                                                    final BitmapFactory.Options options) {
        return decodeWithRetry(context, new BitmapSource() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public Bitmap produce() {
                // inBitmap reuse is passed through only on API 16 and above.
                if (Build.VERSION.SDK_INT >= 16 && options != null && options.inBitmap != null) {
                    return BitmapFactory.decodeByteArray(byteArray, offset, length, options);
                } else {
                    // Otherwise inBitmap is cleared on the caller's own options object, so the
                    // change is still visible after the call.
                    if (Build.VERSION.SDK_INT >= 11 && options!=null)
                        options.inBitmap = null;
                    return BitmapFactory.decodeByteArray(byteArray, offset, length, options);
                }
            }
        }, options);
    }

    public static Bitmap captureView(View view) {
        // Focus and pressed state are dropped first so the snapshot is drawn without them.
        view.clearFocus();
        view.setPressed(false);
        // createBitmap raises sizes to at least 1, so a view with zero width or height yields a
        // 1x1 bitmap.
        Bitmap bitmap = BitmapUtils.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static void notifyListeners(MemoryListener.MemoryLevel level) {
        LinkedList<MemoryListener> batch;
        synchronized (BitmapUtils.listeners) {
            // Copying under the lock lets callbacks run without holding it, so a listener may call
            // addListener during notification without a ConcurrentModificationException.
            batch = new LinkedList<MemoryListener>(BitmapUtils.listeners);
        }
        for (MemoryListener listener : batch) {
            listener.onMemoryLevel(level);
        }
        // A GC is requested after each notification, before the caller's retry.
        System.gc();
    }

    public static void addListener(MemoryListener listener) {
        synchronized (BitmapUtils.listeners) {
            if (!BitmapUtils.listeners.contains(listener)) {
                BitmapUtils.listeners.add(listener);
            }
        }
    }

    public static Bitmap createBitmap(final int width, final int height, final Bitmap.Config config) {
        return decodeWithRetry(null, new BitmapSource() {
            @Override
            public Bitmap produce() {
                // Zero or negative sizes are raised to 1, which Bitmap.createBitmap would
                // otherwise reject.
                return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), config);
            }
        }, null);
    }

    public static Bitmap copyBitmap(final Bitmap bitmap) {
        return decodeWithRetry(null, new BitmapSource() {
            public Bitmap produce() {
                // A null context means only the OutOfMemoryError retry applies to this copy.
                return Bitmap.createBitmap(bitmap);
            }
        }, null);
    }

    static Bitmap decodeFileSampled (Context context, String filename,int reqWidth, int reqHeight)
    {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);

        // Calculate inSampleSize
        int width=  options.outWidth;
        int height= options.outHeight;
        int scale = 1;
        // The scale grows by one per pass until both divided sizes fit. A 1000x800 image with a
        // 300x300 request tries 2 (500x400), then 3 (333x266), then 4 (250x200), so inSampleSize
        // becomes 4.
        while (width> reqWidth || height> reqHeight)
        {
            width= options.outWidth/++scale;
            height= options.outHeight/scale;
        }
        options.inSampleSize= scale;

        options.inJustDecodeBounds = false;
        // RGB_565 stores 2 bytes per pixel instead of 4.
        options.inPreferredConfig= Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(filename, options);
    }

    public static Bitmap createBitmapWithRetry(final int width, final int height, final Bitmap.Config config) {
        int w = Math.max(width, 1);
        int h = Math.max(height, 1);
        // Counts failures. Together with the retry inside createBitmap, the loop allows four
        // calls, sleeping 50, 100 and 150 ms between them, and rethrows the fourth failure.
        int tries = 0;
        while (true) {
            try {
                return createBitmap(w, h, config);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                if (tries >= 3) {
                    throw e;
                }
                try {
                    System.gc();
                    Thread.sleep(50 * (tries + 1));
                } catch (InterruptedException ignored) { }
                tries++;
            }
        }
    }
}
