/*
 * An abstract frame layout for share content views. It sets a fixed light background and requires
 * subclasses to report readiness and expose a reason text view.
 */
package account.share;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class ShareBaseView extends FrameLayout {

    public abstract boolean isReady();

    public ShareBaseView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(250, 247, 242));
    }

    public abstract TextView getReasonView();
}
