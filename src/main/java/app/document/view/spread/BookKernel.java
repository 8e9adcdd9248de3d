/*
 * Holds one process-wide DkEpubLib kernel, set up once through initialize and then fetched with
 * getInstance. The constructor records the kernel and temp directories from the reader
 * environment, initializes the kernel with its directory, and only then passes the display size
 * and density.
 */
package app.document.view.spread;

import android.content.Context;
import android.util.DisplayMetrics;

import com.duokan.kernel.epublib.DkEpubLib;
import com.duokan.reader.ReaderEnv;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class BookKernel implements PlaybackControl {

    private final String kernelDirectory;
    private final String tempDirectory;

    private final DkEpubLib kernel;



    private static final SingletonHolder holder = new SingletonHolder();

    /**
     * Must run before getInstance, which casts whatever the holder stores.
     */
    public static void initialize( Context context, ReaderEnv env ) {
        holder.set( new BookKernel( context, env ) );
    }

    private static BookKernel instance = null;

    public static BookKernel getInstance( ) {
        return (BookKernel) holder.get( );
    }

    protected BookKernel( Context context, ReaderEnv env ) {
        this.kernel			    = new DkEpubLib( );
        this.kernelDirectory    = env.getKernelDirectory( ).getAbsolutePath( );
        this.tempDirectory	    = env.getTempDirectory( ).getPath( );

        this.kernel.initialize( this.kernelDirectory );

        DisplayMetrics     metrics = context.getResources( ).getDisplayMetrics( );
        // The shorter side goes first and the longer second, so a 1920x1080 landscape screen and
        // its portrait form both give 1080, 1920.
        kernel.setDeviceParams( Math.min( metrics.widthPixels, metrics.heightPixels )
                , Math.max( metrics.widthPixels, metrics.heightPixels )
                , 0xFFFF
                , metrics.densityDpi
        );
    }

    /**
     * Used to stamp positions with the kernel version that produced them.
     */
    public String getKernelVersion2( ) {
        return this.getKernel( ).getKernelVersion( );
    }

    public String getKernelDirectory() {
        return this.kernelDirectory;
    }

    public String getTempDirectory() {
        return this.tempDirectory;
    }

    public DkEpubLib getKernel() {
        assert this.kernel != null;
        return this.kernel;
    }
}
