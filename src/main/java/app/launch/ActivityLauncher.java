package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

import ad.landing.ItemInfo;
import app.reader.core.util.Strings;

/**
 * @use An implementation of the {@link Launcher} interface.
 * @note Constructor - {@link ActivityLauncher#ActivityLauncher(Activity, ItemInfo)}.
 *
 */
public class ActivityLauncher implements Launcher
{
    /** The activity to host the launcher. */
    private final Activity activity;

    /** The config info. */
    private final ItemInfo config;

    /**
     * Constructs one new activity launcher.
     *
     * @param activity The activity to host the launcher.
     * @param config The config info.
     */
    public ActivityLauncher(Activity activity, ItemInfo config)
    {
        this.activity = activity;
        this.config = config;
    }

    /** Try to open url via web. */
    private boolean tryOpenUrl()
    {
        try
        {
            if (TextUtils.isEmpty(this.config.imageUrl))
            {
                return false;
            }

            Intent i = new Intent();
            Uri uri = Uri.parse(this.config.imageUrl);
            i.setAction(Strings.decode(""));
            i.setData(uri);

            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(i, 0);
            if (list != null && list.size() > 0)
            {
                this.activity.startActivity(i);
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        return false;
    }

    /** Try to open app via intent-uri. */
    private boolean tryOpenIntentUri()
    {
        try
        {
            if (TextUtils.isEmpty(this.config.color))
            {
                return false;
            }

            Intent intent = Intent.parseUri(this.config.color, 0);
            restrictIntent(intent, this.activity.getPackageName());
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list != null && list.size() > 0)
            {
                this.activity.startActivity(intent);
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        return false;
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
        if (this.activity == null)
        {
            return;
        }

        // try to use intent-uri first
        if (!tryOpenIntentUri())
        {
            // if failed, try to open url.
            tryOpenUrl();
        }
    }
}
