package ad.landing;

import android.view.View;

/**
 * 廣告互動監聽器
 */
public interface AdActionListener {

    /**
     * 廣告項目被點擊時調用
     */
    void onItemClick(View view, LandingPageInfo itemData);

    /**
     * 關閉按鈕被點擊時調用
     */
    void onClose(View view);
}
