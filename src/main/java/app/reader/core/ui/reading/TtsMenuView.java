/*
 * Runs a text-to-speech control menu page over the reader. Speech pauses while the menu is
 * attached and resumes when it detaches. Speaker choice, stop, speed and sleep-timer changes go to
 * the PdfPageView feature looked up through the context. Both seek bars snap values chosen by the
 * user to one of the steps 0, 100, 200, 300 or 400. A speed step maps linearly onto 0.6–2.0, and a
 * timer step maps onto "off" or 15–60 minutes. On first activation, refreshUi loads the current
 * speaker name, speed and timer into the widgets using the inverse mappings.
 */
package app.reader.core.ui.reading;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.res.R;
import app.speech.tts.TtsManager;
import framework.page.BasePage;
import framework.page.PageHost;

@SuppressLint("InflateParams")
public class TtsMenuView extends BasePage {
    /**
     * Fetched from the context while the page is built; every listener and lifecycle hook below
     * calls it.
     */
    private final PdfPageView controller = getContext().queryFeature(PdfPageView.class);
    private final View menuView;
    private final TextView speakerNameView;
    private final SeekBar speedBar;
    private final SeekBar timerBar;

    public TtsMenuView(PageHost host) {
        super(host);
        // Inflating with a null parent means the root tag's layout params are not applied; the
        // SuppressLint annotation silences the lint warning about this.
        this.menuView = LayoutInflater.from(getContext()).inflate(R.layout.reading__tts_menu_view, null);

        setContentView(menuView);
        // A tap on the menu area that no child button takes closes the menu.
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide menu.
                requestDetach();
            }
        });

        speakerNameView = (TextView) findViewById(R.id.reading__tts_menu_view__default);
        speakerNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.selectDefaultSpeaker();
            }
        });
        TextView textOther = (TextView) findViewById(R.id.reading__tts_menu_view__other);
        textOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.selectOtherSpeaker();
            }
        });
        findViewById(R.id.reading__tts_menu_view__stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop TTS.
                runBeforeDetach(new Runnable() {
                    @Override
                    public void run() {
                        controller.stopSpeaking();
                    }
                });
                requestDetach();
            }
        });
        speedBar = (SeekBar) findViewById(R.id.reading__tts_menu_view__speed_bar);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // dragging is true from touch start until the first change made by the user, so only
            // that first change is snapped; later changes in the same drag are not.
            private boolean dragging = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (dragging) {
                    int newProgress;
                    // Rounds to the nearest hundred: 149 becomes 100, 150 becomes 200, and
                    // anything from 350 up becomes 400.
                    if (progress < 50) {
                        newProgress = 0;
                    } else if (progress < 150) {
                        newProgress = 100;
                    } else if (progress < 250) {
                        newProgress = 200;
                    } else if (progress < 350) {
                        newProgress = 300;
                    } else {
                        newProgress = 400;
                    }
                    // setProgress from code calls onProgressChanged again with fromUser false,
                    // which returns at once, so this does not recurse.
                    speedBar.setProgress(newProgress);
                    dragging = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Speech pauses as soon as a drag starts; the new speed is applied only when the
                // drag ends.
                controller.pauseSpeaking();
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = speedBar.getProgress();
                // Linear map from 0–400 onto 0.6–2.0: progress 200 gives 0.5 × 1.4 + 0.6 = 1.3.
                float pitch = progress / 400f;
                float newPitch = pitch * (2.0f - 0.6f) + 0.6f;
                controller.setSpeed(newPitch);
            }
        });

        timerBar = (SeekBar) findViewById(R.id.reading__tts_menu_view__timer_bar);
        timerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                // Every change made by the user snaps here, unlike the speed bar, which snaps only
                // the first change of each drag.
                if (progress < 50) {
                    timerBar.setProgress(0);
                } else if (progress < 150) {
                    timerBar.setProgress(100);
                } else if (progress < 250) {
                    timerBar.setProgress(200);
                } else if (progress < 350) {
                    timerBar.setProgress(300);
                } else {
                    timerBar.setProgress(400);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 100, 200 and 300 give 15, 30 and 45 minutes in ms (100 gives 900000). 0 passes
                // Integer.MAX_VALUE, which refreshUi reads back as no timer. Any other value falls
                // to 60 minutes.
                switch (timerBar.getProgress()) {
                    case 0:
                        controller.setTimer(Integer.MAX_VALUE);
                        break;
                    case 100:
                        controller.setTimer(15 * 60 * 1000);
                        break;
                    case 200:
                        controller.setTimer(30 * 60 * 1000);
                        break;
                    case 300:
                        controller.setTimer(45 * 60 * 1000);
                        break;
                    default:
                        controller.setTimer(60 * 60 * 1000);
                        break;
                }
            }
        });
    }

    private void refreshUi() {
        // Query current TTS parameters.
        float currentSpeed = controller.getSpeed();
        TtsManager.TtsSpeaker defaultSpeaker = TtsManager.getInstance().getCurrentSpeaker();
        // An empty or null nickname falls back to the default label string.
        if (!TextUtils.isEmpty(defaultSpeaker.mNickname)) {
            speakerNameView.setText(defaultSpeaker.mNickname);
        } else {
            speakerNameView.setText(getString(R.string.reading__tts_menu_view__default));
        }
        // Inverse of the speed mapping in onStopTrackingTouch: 1.3 gives (1.3 − 0.6) / 1.4 = 0.5,
        // so progress 200. The int cast truncates, so a speed between steps leaves the bar off a
        // step.
        float progress = (currentSpeed - 0.6f) / (2.0f - 0.6f);
        speedBar.setProgress((int) (progress * 400));

        // Query current count down setting.
        int count = controller.getTimerMillis();
        // Integer.MAX_VALUE stands for no timer and is shown at step 0.
        if (count < Integer.MAX_VALUE) {
            // Milliseconds are scaled against one hour onto 0–400 and rounded: 30 minutes gives
            // 0.5 × 400 = 200.
            timerBar.setProgress(Math.round((count / (float) (60 * 60 * 1000)) * 400));
        } else {
            timerBar.setProgress(0);
        }
    }

    @Override
    protected void onActive(boolean huh) {
        super.onActive(huh);
        // Only when huh is true; later activations keep whatever the widgets already show.
        if (huh) {
            // On first activation, fill the menu with current TTS information.
            refreshUi();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Speech pauses for as long as the menu is attached.
        controller.pauseSpeaking();
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        // Speech resumes whenever the menu detaches, including after the stop button's
        // runBeforeDetach task.
        controller.resumeSpeaking();
    }
}
