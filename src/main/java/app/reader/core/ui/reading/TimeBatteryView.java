/*
 * Draws a status line of battery level and clock time over a PdfPageView's page, at the bottom
 * left inside the page descriptor's padding. Two broadcast receivers are registered on attach and
 * unregistered on detach. They feed the battery level into a BatteryDrawable and refresh the time
 * text in a TextDrawable, and each update invalidates the view so draw() repaints. draw() first
 * lets the frame draw its children. It then stops early for a one-shot skip, when the status line
 * is switched off, when there is no host document, or when the descriptor is expanded or visible.
 * Otherwise it lays out both drawables using Rects borrowed from a pool.
 */
package app.reader.core.ui.reading;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.widget.FrameLayout;

import app.reader.core.util.Strings;
import com.app.reader.ui.widget.TextDrawable;
import app.pdf.layout.page.PageDescriptor;
import app.pdf.layout.page.PageSpan;
import app.pdf.layout.page.LayoutInfo;
import app.core.ui.scroll.DisplayUtils;

public class TimeBatteryView extends FrameLayout {
    private final PdfPageView host;
    private final TextDrawable timeDrawable;
    private final BatteryDrawable batteryDrawable;
    /**
     * Only intents whose action equals the decoded string are handled; if the decoded extra is
     * missing, the level passed on is 0.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Strings.decode("").equals(action)) {
                int level = intent.getIntExtra(Strings.decode(""), 0);
                updateBattery(level);
            }
        }
    };
    /**
     * Every intent this receiver gets refreshes the time text; the intent's contents are never
     * read.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime(currentTimeText());
        }
    };
    /**
     * Starts on; setShowTimeAndBattery is the only thing that changes it.
     */
    private boolean showTimeAndBattery = true;
    /**
     * One-shot flag: set by skipNextDraw and cleared by the next draw().
     */
    private boolean drawSkipped = false;

    public TimeBatteryView(Context context, PdfPageView host) {
        super(context);
        this.host = host;
        this.batteryDrawable = new BatteryDrawable(getContext());
        this.timeDrawable = new TextDrawable(getContext());
        this.timeDrawable.getPaint().setSubpixelText(true);
        // This paint size also sets the height of both drawable boxes in draw().
        this.timeDrawable.getPaint().setTextSize(host.getDocument().getViewport().textSize);
        this.timeDrawable.getPaint().setAntiAlias(true);
        this.timeDrawable.setTextSize(19);
        // A ViewGroup is marked will-not-draw by default and then only dispatches to its children,
        // so without this line the overridden draw() would not run.
        setWillNotDraw(false);
        setDrawingCacheEnabled(false);
        setAnimationCacheEnabled(false);
    }

    private String currentTimeText() {
        // Chooses one of two format patterns from the system 24-hour setting and formats the
        // current wall-clock time with it.
        if (DateFormat.is24HourFormat(getContext())) {
            return (String) DateFormat.format(Strings.decode(""), System.currentTimeMillis());
        }
        return (String) DateFormat.format(Strings.decode(""), System.currentTimeMillis());
    }

    /**
     * The next draw() still draws the children but leaves out the status line, then clears the
     * flag so the pass after that draws normally.
     */
    public void skipNextDraw() {
        drawSkipped = true;
    }

    protected void updateBattery(int level) {
        batteryDrawable.setBatteryLevel(level);
        invalidate();
    }

    protected void updateTime(String time) {
        timeDrawable.setText(currentTimeText());
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawSkipped) {
            drawSkipped = false;
            return;
        }
        if (!showTimeAndBattery) {
            return;
        }
        // If host page is null or document has not been set yet,
        // just ignore.
        PdfPageView pageView = host;
        if (pageView == null || host.getDocument() == null) {
            return;
        }

        // Find page descriptor and layout info.
        PageDescriptor descriptor = host.getDocument().getLayoutInfo();
        LayoutInfo layout = host.getDocument().getViewport();

        // A descriptor that is expanded, or whose visible field is set, gets no status line.
        if (descriptor.isExpanded()) {
            return;
        }

        if (descriptor.visible) {
            return;
        }

        // Prepare bounds of outset and padding.
        Rect padding = descriptor.padding;

        // Draw status view. The view is aligned to the bottom left corner of phone, but within padding.
        int top = getHeight() - getPaddingBottom() - padding.bottom;

        // The battery icon is made shorter than the text row by dpToPx of 2 dp.
        batteryDrawable.setBatteryHeight(layout.textSize - DisplayUtils.dpToPx(getContext(), 2.0F));

        // Both Rects are borrowed from DisplayUtils.rectPool and returned at the end of this
        // method, after the drawables have used them.
        Rect batteryBounds = DisplayUtils.rectPool.acquire();
        // The battery box starts at the view's left padding plus the descriptor's left padding and
        // is as wide as the drawable's intrinsic width.
        batteryBounds.set(getPaddingLeft() + padding.left,
                top,
                getPaddingLeft() + padding.left + batteryDrawable.getIntrinsicWidth(),
                top + (int) timeDrawable.getPaint().getTextSize());

        Rect timeBounds = DisplayUtils.rectPool.acquire();
        // The time box starts 8 dp to the right of the battery box and reaches the right edge
        // inside both right paddings.
        timeBounds.set(batteryBounds.right + DisplayUtils.dpToPx(getContext(), 8.0F), top,
                getWidth() - getPaddingRight() - padding.right,
                (int) timeDrawable.getPaint().getTextSize() + top);

        batteryDrawable.setBounds(batteryBounds);
        batteryDrawable.draw(canvas);

        timeDrawable.setBounds(timeBounds);
        timeDrawable.draw(canvas);

        DisplayUtils.rectPool.release(timeBounds);
        DisplayUtils.rectPool.release(batteryBounds);
    }

    protected PageSpan getCurrentPageAnchor() {
        return host.getPageBounds().getSpan();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receivers are active only while the view is attached; updateTime fills in the clock
        // at once instead of waiting for the first broadcast.
        getContext().registerReceiver(batteryReceiver, new IntentFilter(Strings.decode("")));
        getContext().registerReceiver(timeReceiver, new IntentFilter(Strings.decode("")));
        updateTime(currentTimeText());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This unregisters the same two receivers registered in onAttachedToWindow, pairing each
        // call.
        getContext().unregisterReceiver(batteryReceiver);
        getContext().unregisterReceiver(timeReceiver);
    }

    public void setShowTimeAndBattery(boolean on) {
        // Repaints only when the value really changes.
        if (showTimeAndBattery != on) {
            showTimeAndBattery = on;
            invalidate();
        }
    }

    /**
     * One color is shared by the time text and the battery icon.
     */
    public void setTimeAndBatteryColor(int color) {
        timeDrawable.getPaint().setColor(color);
        batteryDrawable.setColor(color);
        invalidate();
    }
}
