/*
 * Draws a gift card: a frame whose child views, found by id after inflation, show a label, the
 * giver's avatar, a message and a sender line, with a hairline divider drawn under them.
 * setGiftCart fills the avatar, message and sender text from a Gift, and setStatusColor tints the
 * texts and divider and redraws. onDraw reads the space and sender views' positions, so it relies
 * on onFinishInflate having bound them.
 */
package app.reader.core.ui.reading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.reader.core.ui.widget.AvatarView;
import app.reader.ui.widget.GiftMessageView;
import app.reader.ui.widget.TimeFormatter;
import app.cloud.books.Gift;
import app.reader.res.AppResources;
import app.core.ui.scroll.ScrollContainer;
import app.core.ui.scroll.DisplayUtils;

public class GiftCardView extends FrameLayout {

    private TextView labelView;
    private View spaceView;
    private GiftMessageView messageView;
    private TextView fromView;
    /**
     * The paint and path are reused across draws; the path is reset each time instead of being
     * reallocated.
     */
    private Paint linePaint = new Paint();
    private Path linePath = new Path();

    public GiftCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, so without this the divider would never appear; a
        // stroke width of 0 gives a hairline.
        setWillNotDraw(false);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(0);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Notch half-width is 10dp; the centre lies within the padding, e.g. width 400 with 20px
        // side padding gives centerX 20 + 360 / 2 = 200.
        int triSize = DisplayUtils.dpToPx(getContext(), 10.0f);
        int top = getPaddingTop();
        int left = getPaddingLeft();
        int right = getPaddingRight();

        // Divider with a notch pointing up at the space view's center
        int centerX = left + (getWidth() - left - right) / 2;
        // Integer halves: a space view from 100 to 140 with top padding 0 and a 30px notch gives
        // centerY 120 - 15 = 105, so the apex sits at 105 and the baseline at 136.
        float centerY = top + (spaceView.getTop() + spaceView.getBottom()) / 2 - triSize / 2;

        linePath.reset();
        linePath.moveTo(left, centerY + triSize + 1);
        linePath.lineTo(centerX - triSize, centerY + triSize + 1);
        linePath.lineTo(centerX, centerY);
        linePath.lineTo(centerX + triSize, centerY + triSize + 1);
        linePath.lineTo(getWidth() - right, centerY + triSize + 1);

        // Straight line under the sender text
        float fromY = fromView.getBottom() + 1 + top;
        // moveTo starts a separate subpath, so this line is not joined to the notched divider.
        linePath.moveTo(left, fromY);
        linePath.lineTo(getWidth() - right, fromY);

        canvas.drawPath(linePath, linePaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        labelView = (TextView) findViewById(AppResources.IdRes.reading__gift_view__label);
        spaceView = findViewById(AppResources.IdRes.reading__gift_view__space);
        messageView = (GiftMessageView) findViewById(AppResources.IdRes.reading__gift_view__msg);
        fromView = (TextView) findViewById(AppResources.IdRes.reading__gift_view__from);
        ScrollContainer overScrollView = (ScrollContainer) findViewById(AppResources.IdRes.reading__gift_view__scroll);
        overScrollView.setMaxOverScrollHeight(DisplayUtils.getOverScrollHeight(getContext()));
    }

    public void setGiftCart(Gift gift) {
        // The avatar is looked up on each call rather than cached in onFinishInflate.
        AvatarView avatarView = (AvatarView) findViewById(AppResources.IdRes.reading__gift_view__face);
        avatarView.setUser(gift.getGiver());
        messageView.setText(gift.getMessage());
        // Falls back to the user id when the nickname is null or empty.
        String name = TextUtils.isEmpty(gift.getGiver().mNickName) ? gift.getGiver().mUserId : gift.getGiver().mNickName;
        fromView.setText(getResources().getString(AppResources.StringRes.reading__gift_view__from,
                name, TimeFormatter.format(getContext(), gift.getWordUpdatedTime().getTime(), false)));
    }

    public void setStatusColor(int color) {
        // Label and message get the colour with its alpha doubled and capped: alpha 96 becomes
        // 192, alpha 200 becomes 255; the sender text and lines keep the original.
        int messageColor = Color.argb(Math.min(255, Color.alpha(color) * 2), Color.red(color), Color.green(color), Color.blue(color));
        labelView.setTextColor(messageColor);
        messageView.setTextColor(messageColor);
        fromView.setTextColor(color);
        linePaint.setColor(color);
        // Redraws so the divider picks up the new paint colour.
        invalidate();
    }

}
