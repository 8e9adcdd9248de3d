package app.client.reader.domain.community;

import android.content.Context;

import com.duokan.reader.DkApp;

/** Whether the user reads in the community (the preference "community_mode" of "app_config", off unless set). */
public class CommunityManager {
    private static final CommunityManager instance = new CommunityManager();

    public static CommunityManager getInstance() {
        return instance;
    }

    public boolean isCommunity() {
        // Read on every call, so a changed preference counts at once.
        return DkApp.get().getSharedPreferences("app_config", Context.MODE_PRIVATE).getBoolean("community_mode", false);
    }
}
