/*
 * Shows note text in a bubble popup placed around a target rectangle. show picks either a plain
 * justified text view or a renderer-backed note view, while showAnnotation also records a comment
 * note and its listener so a click on the content reports that note. Both paths size the view to a
 * capped width and let the text set its height before handing it to the popup.
 */
package app.reader.core.ui.reading;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import app.reader.core.util.DisplaySettings;
import app.reader.core.util.Strings;
import app.reader.util.CommonUtils;
import app.reader.ui.widget.JustifiedTextView;
import app.book.model.CommentNote;
import app.book.model.Note;
import app.pdf.layout.page.RendererProvider;
import app.pdf.layout.page.TileRenderer;
import app.reader.res.AppResources;

public class NotePopup implements NoteRenderer {
    private final PdfPageView settings;
    private View.OnClickListener clickListener;
    private NoteBubblePopup popup = null;
    private Activity activity = null;
    /**
     * Set only by showAnnotation and cleared by show, so a click reports a note only for popups
     * opened through showAnnotation.
     */
    private Note annotation;
    private NoteActionListener listener;

    public NotePopup(Activity activityContainer, PdfPageView setting, Runnable dismissAction) {
        this.activity = activityContainer;
        this.settings = setting;
        this.clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click on the content closes the popup first; the note callback fires only
                // when a comment note and listener are stored.
                popup.dismiss();
                if (null != annotation && null != listener) {
                    if (annotation instanceof CommentNote) {
                        listener.onNoteClick((CommentNote) annotation);
                    }
                }
            }
        };
        popup = new NoteBubblePopup(this.activity, clickListener, setting);
        // Touching outside closes the popup, and the caller's dismiss action is handed to it.
        popup.setCancelOnTouchOutside(true);
        popup.setDismissAction(dismissAction);
    }

    public void showText(Rect target, String text, boolean noCht) {
        final JustifiedTextView view = new JustifiedTextView(activity);
        // Character conversion from the page renderer is set up unless noCht is true;
        // showAnnotation passes true for comment text.
        if (!noCht) {
            view.setChsToChtChars(settings.getAnimator().getPageRenderer());
        }
        view.setTextPixelSize(settings.getSpacing());
        view.setText(text);
        view.setGravity(Gravity.FILL);
        int color = activity.getResources().getColor(AppResources.ColorRes.reading__shared__note_background);
        view.setTextColor(DisplaySettings.isNightMode() ? Color.parseColor(Strings.lookup("")) : color);
        view.setOnClickListener(clickListener);
        DisplayMetrics metrix = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrix);

        // Width is the screen width less 60dp, capped at 320dp: a 1080px screen at density 3 gives
        // min(900, 960) = 900px.
        int minWidth = Math.min(metrix.widthPixels - CommonUtils.dpToPx(activity, 60.0f), CommonUtils.dpToPx(activity, 320.0f));
        // An exact width with unspecified height lets the text wrap at that width and report the
        // height it needs.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(minWidth,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        int widthSize = view.getMeasuredWidth();
        int heightSize = view.getMeasuredHeight();

        popup.showContent(view, widthSize, heightSize, true);
        popup.showAroundRect(target);
    }

    public void showTextNote(Rect target, TileRenderer text) {

        final SimpleNoteView view = new SimpleNoteView(activity, text);
        view.setTextSize(settings.getSpacing());
        int color = activity.getResources().getColor(AppResources.ColorRes.reading__shared__note_background);
        view.setTextColor(DisplaySettings.isNightMode() ? Color.parseColor(Strings.lookup("")) : color);
        view.setOnClickListener(clickListener);

        DisplayMetrics metrix = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrix);

        int minWidth = Math.min(metrix.widthPixels - CommonUtils.dpToPx(activity, 60.0f), CommonUtils.dpToPx(activity, 320.0f));

        view.setMaxWidth(minWidth);
        view.measure(
                View.MeasureSpec.makeMeasureSpec(minWidth,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        int widthSize = view.getMeasuredWidth();
        int heightSize = view.getMeasuredHeight();
        popup.showContent(view, widthSize, heightSize, true);
        popup.showAroundRect(target);
    }

    @Override
    public void show(Rect target, RendererProvider text) {
        // A show request while the popup is already visible is ignored.
        if (isShowing()) {
            return;
        }
        // Clears any stored note so a click on this generic content does not report an earlier
        // annotation.
        annotation = null;
        // A provider with no renderer is shown as its name in plain text.
        if (null == text.createRenderer()) {
            showText(target, text.getName(), false);
        } else {
            showTextNote(target, text.createRenderer());
        }
    }

    public void showAnnotation(Note annotation, Rect target, NoteActionListener listener) {
        // Non-comment notes are ignored, leaving the stored note and listener unchanged.
        if (annotation instanceof CommentNote) {
            this.annotation = annotation;
            this.listener = listener;
            showText(target, ((CommentNote) this.annotation).getText(), true);
        }
    }

    public boolean isShowing() {
        return popup.isShowing();
    }
}
