/*
 * Builds an options panel with a seek bar, an animation toggle and an auto-brightness toggle, all
 * acting on the PdfPageView feature taken from the page context. Each listener writes to that
 * controller first and then calls refreshViews, which reads the animation state, brightness mode
 * and scale back into the widgets. The widgets therefore show the controller's state rather than
 * keeping their own. Dragging the bar sets the zoom level between the two bounds from
 * getMatrixValues, and starting a drag forces manual brightness.
 */
package app.reader.core.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.duokan.reader.ReaderEnv;

import app.ui.welcome.UserGuideDisplayer;
import app.reader.main.ui.welcome.UserGuides.UserGuideStep;
import app.reader.res.AppResources;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.DisplayUtils;
import framework.page.BrightnessMode;

public class BrightnessOptionsView extends BasePage {
  private final PdfPageView readerController;
  private final ViewGroup contentLayout;

  private final SeekBar brightnessSeekBar;
  private final View slideShowAnimButton;

  public BrightnessOptionsView(PageHost host) {
    super(host);

    readerController = getContext().queryFeature(PdfPageView.class);
    // Inflating with a null parent drops the root's XML layout parameters, so explicit ones are
    // set just below.
    contentLayout = (ViewGroup) LayoutInflater.from(getContext())

        .inflate(AppResources.LayoutIds.reading__reading_options_view_slide_show, null);

    // On HD builds the panel is 400dp wide, converted to pixels for this context; otherwise it
    // fills the parent width. The height always wraps the content.
    contentLayout.setLayoutParams(new ViewGroup.LayoutParams(
        ReaderEnv.get().forHd() ? DisplayUtils.dpToPx(getContext(), 400f) : ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    setContentView(contentLayout);

    brightnessSeekBar = (SeekBar) findViewById(AppResources.IdRes.reading__reading_options_view__seek_brightness);
    if (ReaderEnv.get().forHd()) {

      brightnessSeekBar.setProgressDrawable(getDrawable(AppResources.DrawableIds.general__shared__seek_bar_dark));
    }

    slideShowAnimButton = findViewById(AppResources.IdRes.reading__reading_options_view__slide_show_anim);
    slideShowAnimButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // A selected button means the simple animation is on, so a click turns it off.
        // refreshViews then sets the selection again from the controller's state.
        readerController.setAnimationMode(v.isSelected() ? AnimationMode.NONE : AnimationMode.SIMPLE);
        refreshViews();
      }
    });

    brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // progress 0..1000 maps linearly onto the [min, max] range
          float[] values = readerController.getMatrixValues();
          // Example: with bounds 1 and 3 and progress 500, scale is 1 + 2 × 0.5 = 2. Only user
          // drags change the zoom, so setProgress calls from refreshViews don't feed back here.
          float scale = values[0] + (values[1] - values[0]) * (progress / 1000f);
          readerController.setZoomLevel(scale);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Touching the bar first shows its user-guide step. It then switches to manual brightness,
        // so refreshViews gives the bar its normal drawable.
        getContext().queryFeature(UserGuideDisplayer.class).show(getContext(), UserGuideStep.SEEK_READING_BRIGHTNESS);
        if (readerController.getBrightnessMode() != BrightnessMode.MANUAL) {
          readerController.setBrightnessMode(BrightnessMode.MANUAL);
          refreshViews();
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    findViewById(AppResources.IdRes.reading__reading_options_view__auto_brightness).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Selected means system brightness is active, so a click returns to manual; an unselected
        // button switches to system brightness.
        if (v.isSelected()) {
          readerController.setBrightnessMode(BrightnessMode.MANUAL);
          refreshViews();
        } else {

          readerController.setBrightnessMode(BrightnessMode.SYSTEM);
          refreshViews();
        }
      }
    });

    // Runs last because it reads both widget fields, which are assigned only above.
    refreshViews();
  }

  private final void refreshViews() {

    slideShowAnimButton.setSelected(readerController.getGestureState() == AnimationMode.SIMPLE);
    if (readerController.getBrightnessMode() == BrightnessMode.MANUAL) {
      brightnessSeekBar.setProgressDrawable(getDrawable(AppResources.DrawableIds.reading__reading_options_view__seek_brightness_normal));
    } else {
      brightnessSeekBar.setProgressDrawable(getDrawable(AppResources.DrawableIds.reading__reading_options_view__seek_brightness_disabled));
    }

    float[] values = readerController.getMatrixValues();
    // This is the inverse of the mapping in onProgressChanged: a scale of 2 within bounds 1 and 3
    // gives 0.5, stored as progress 500.
    float progress = (readerController.getScale() - values[0]) / (values[1] - values[0]);
    brightnessSeekBar.setProgress(Math.round(progress * 1000));
  }
}
