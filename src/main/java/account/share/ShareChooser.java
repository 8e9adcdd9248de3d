package account.share;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.core.reader.domain.account.oauth.OauthHelper;
import app.reader.res.AppResources;

/** Where a share can go (the platforms that the choice view offers), and who hears the choice. */
public class ShareChooser {
    /** A place to share to: its icon, its name and the key that the share dialog goes by. */
    public static class SharePlatform {
        public final int iconRes;
        public final String label;
        public final String shareKey;

        public SharePlatform(int iconRes, String label, String shareKey) {
            this.iconRes = iconRes;
            this.label = label;
            this.shareKey = shareKey;
        }
    }

    /** Hears the platform picked (its key), or null when the user cancelled. */
    public interface ShareChoiceListener {
        void onChoiced(String shareKey);
    }

    /** The platforms offered: Weibo. */
    public static List<SharePlatform> getPlatforms(Context context) {
        // A new list is built on every call, so a caller may change it without affecting other
        // callers.
        List<SharePlatform> platforms = new ArrayList<>();
        // Weibo is the only platform offered. Its share key is the OAuth provider name, which is
        // what the share dialog receives.
        platforms.add(new SharePlatform(AppResources.DrawableIds.account__share_choice_item_view__weibo,
                context.getString(AppResources.StringRes.share_name_sina), OauthHelper.PROVIDER_WEIBO));
        return platforms;
    }
}
