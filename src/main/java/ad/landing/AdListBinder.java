/*
 * Wires an ad list into a view tree in a fixed order. bind first records the renderer's class name
 * with AutoLogger against the parent view. It then asks the renderer whether it accepts the data
 * and, only if so, lets it fill the content container. Finally it hooks the close button to the
 * listener.
 */
package ad.landing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.reader.res.AppResources;
import app.view.autolog.AutoLogger;
import app.reader.core.util.Strings;

/**
 * 廣告列表綁定器
 */
public class AdListBinder {

    private final AdRenderer renderer;

    // ===== 建構子 =====

    public AdListBinder(AdRenderer renderer) {
        this.renderer = renderer;
    }

    // ===== 公開方法 =====

    /**
     * 綁定廣告列表到視圖
     * @param context 應用上下文
     * @param data 廣告資料
     * @param parentView 父視圖
     * @param listener 廣告互動監聽器
     * @return 是否成功綁定
     */
    public boolean bind(Context context, AdItemList data, ViewGroup parentView, AdActionListener listener) {
        // The root is looked up inside parentView, and the content container and close button are
        // then looked up under it.
        ViewGroup rootView = (ViewGroup) parentView.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__root);

        // This runs before the canRender check, so the renderer name is recorded against
        // parentView even when binding is refused.
        AutoLogger.getInstance().putExtraInfo(
            Strings.decrypt(""),
            renderer.getClass().getSimpleName(),
            parentView
        );

        // 檢查是否可以渲染
        if (!renderer.canRender(data)) {
            // On refusal nothing is rendered and no close handler is set; the caller gets false
            // and decides what to do with the view.
            return false;
        }

        LinearLayout content = (LinearLayout) rootView.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__content);
        renderer.render(context, data, rootView, content, listener);

        // 關閉按鈕
        View closeButton = rootView.findViewById(AppResources.IdRes.reading__taobao_item_ad_view__close);
        // The close button is optional in the layout; without it binding still succeeds.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // The listener may be null; clicks are then ignored rather than failing.
                    if (listener != null) {
                        listener.onClose(clickedView);
                    }
                }
            });
        }

        return true;
    }
}
