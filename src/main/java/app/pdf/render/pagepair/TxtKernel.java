/*
 * Keeps one text kernel per process: init builds an instance that initializes a DkTxtLib in the
 * environment's kernel directory and stores it in a SingletonHolder, and getInstance casts back
 * whatever the holder holds. Callers of getInstance depend on init having run first.
 */
package app.pdf.render.pagepair;

import android.content.Context;

import com.duokan.kernel.txtlib.DkTxtLib;
import com.duokan.reader.ReaderEnv;

import app.reader.common.util.PlaybackControl;
import app.reader.common.util.SingletonHolder;

public class TxtKernel implements PlaybackControl {
    public static void init(Context context, ReaderEnv env) {
        directoryHolder.set(new TxtKernel(context, env));
    }

    public static TxtKernel getInstance() { return (TxtKernel) directoryHolder.get(); }

    protected TxtKernel(Context context, ReaderEnv env) {
        this.directory = env.getKernelDirectory().getAbsolutePath();
        // lib comes from a field initializer, so it already exists when the constructor body
        // initializes it with the directory.
        this.lib.initialize(this.directory);
    }

    public DkTxtLib getLib() {
        assert this.lib != null;
        return this.lib;
    }

    public String getDirectory() { return this.directory; }

    private static final SingletonHolder directoryHolder = new SingletonHolder();

    private final DkTxtLib lib = new DkTxtLib();
    private final String directory;
}
