package app.launch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.duokan.reader.DkApp;

import java.net.URISyntaxException;

import app.reader.core.log.LogLevel;
import app.reader.core.log.Logger;
import ad.landing.AdManager;
import ad.landing.ItemInfo;
import ad.landing.PackageChecker;
import app.reader.core.util.Strings;

/**
 * @use An implementation of the {@link Launcher} interface.
 * @note Constructor - {@link ContextLauncher#ContextLauncher(Context, ItemInfo)}.
 *
 */
public class ContextLauncher implements Launcher
{
    /** The context to host the launcher. */
    private final Context context;

    /** The config info. */
    private final ItemInfo config;

    /**
     * Constructs one new context launcher.
     *
     * @param context The context to host the launcher.
     * @param config The config info.
     */
    public ContextLauncher(Context context, ItemInfo config)
    {
        this.context = context;
        this.config = config;
    }

    /** Keeps a parsed intent-uri from addressing this app's own components or granting uri access. */
    private static void restrictIntent(Intent intent, String ownPackage)
    {
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(ownPackage))
        {
            intent.setComponent(null);
        }
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    }

    @Override
    public void launch()
    {
        Intent intent = new Intent();
        boolean launch = true;
        boolean isPackage = PackageChecker.isPackageInstalled(this.context, this.config.origin);
        if (!isPackage)
        {
            launch = false;
            intent.setAction(Strings.decode(""));
            intent.setData(Uri.parse(this.config.imageUrl));
        }
        else if (!TextUtils.isEmpty(this.config.color))
        {
            try
            {
                launch = this.config.level == ItemInfo.TYPE_TWO;
                intent = Intent.parseUri(this.config.color, 0);
                restrictIntent(intent, this.context.getPackageName());
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            intent = this.context.getPackageManager().getLaunchIntentForPackage(this.config.origin);
        }

        if (DkApp.get().getTopActivity() != null)
        {
            try
            {
                if (launch)
                {
                    AdManager.getInstance().trackLaunch(this.config);
                }

                DkApp.get().getTopActivity().startActivity(intent);
            }
            catch (Exception e)
            {
                // if we got an error, track it.
                if (launch)
                {
                    AdManager.getInstance().trackLaunchFailure(this.config);
                }

                // log the error.
                Logger.getInstance().log(LogLevel.ERROR, Strings.decode(""), Strings.decode(""), e);
            }
            finally
            {
                if (launch)
                {
                    // track on finished.
                    AdManager.getInstance().trackLaunchFinish(this.config);
                }
            }
        }
    }
}
