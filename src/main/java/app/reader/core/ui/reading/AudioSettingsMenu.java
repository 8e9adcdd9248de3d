/*
 * A menu page of audio-playback controls over the reader: a background tap that closes it, a pause
 * button, a rollback button and a synchronous toggle. The controls act on the PdfPageView feature
 * taken from the host context, and that view is also told when the menu shows and hides. Rollback
 * does not act at once: it stores a Runnable and hides the menu, and onDetachFromStub runs it once
 * the menu is gone. A playback listener is registered only between attach and detach.
 */
package app.reader.core.ui.reading;

import android.view.LayoutInflater;
import android.view.View;

import framework.page.BasePage;
import framework.page.PageHost;
import app.audio.playback.PlayState;
import app.audio.playback.PlaybackBinder;
import app.pdf.layout.page.Range;
import app.client.reader.stats.Analytics;
import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class AudioSettingsMenu extends BasePage {

	private final View contentView;
	private final PdfPageView audioService;
	private final PlaybackBinder.Callback playbackListener;
	/**
	 * Set by setPendingAction, then run once and cleared in onDetachFromStub; a second call before
	 * hiding replaces the first.
	 */
	private Runnable pendingAction = null;
	
	public AudioSettingsMenu(PageHost host) {
		super(host);

		audioService = getContext().queryFeature(PdfPageView.class);
		
		contentView = LayoutInflater.from(getContext()).inflate(
				AppResources.LayoutIds.reading__audio_settings_view, null);
		setContentView(contentView);

		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestHideMenu();
			}
		});
		
		
		findViewById(AppResources.IdRes.reading__audio_settings_view__pause).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Logging and invalidateView happen only while playback is running; the menu hides
			    // either way.
			    if (PlaybackBinder.getInstance().isPlaying()) {
                    Analytics.getInstance().logEvent(Strings.lookup(""),
                            Strings.lookup(""));

                    audioService.invalidateView();
                }

				requestHideMenu();
			}
		});
		
		// Read once here so the toggle starts in the page view's current state.
		boolean isSync = audioService.isSynchronous();
		findViewById(AppResources.IdRes.reading__audio_settings_view__rollback).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setPendingAction(new Runnable() {
					@Override
					public void run() {
						Analytics.getInstance().logEvent(Strings.lookup(""),
								Strings.lookup(""));
						
						Range range = PlaybackBinder.getInstance().getCurrentTrack();
						if (range != null) {
							audioService.seekTo(range);
						}
					}
				});
			}
		});
		
		final View syncView = findViewById(AppResources.IdRes.reading__audio_settings_view__synchronous);
		syncView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The selected state is flipped first, so the logged value and the value pushed to
				// the page view are both the new state.
				syncView.setSelected(!syncView.isSelected());
				Analytics.getInstance().logEvent(Strings.lookup(""),
						syncView.isSelected() ? Strings.lookup("") : Strings.lookup(""));
				audioService.setSynchronous(syncView.isSelected());
			}
		});
		// setSelected does not fire the click listener, so the initial state is neither logged nor
		// written back.
		syncView.setSelected(isSync);
		
		playbackListener = new PlaybackBinder.Callback() {
			
			@Override
			public void onTrackChanged(Range newRange) {
		
				
			}
			
			@Override
			public void onStateChanged(PlayState state) {
		
			}
			
			@Override
			public void onGroupFinished(int groupId) {
		
			}
		};
	}
	
	private void setPendingAction(Runnable pendingAction) {
		this.pendingAction = pendingAction;
		
		requestHideMenu();
	}
	
	@Override
	protected void onAttachToStub() {
		super.onAttachToStub();

		audioService.onMenuShown();
		
		PlaybackBinder.getInstance().addListener(playbackListener);
	}
	
	@Override
	protected void onDetachFromStub() {
		super.onDetachFromStub();

		PlaybackBinder.getInstance().removeListener(playbackListener);
		audioService.onMenuHidden();
		
		// Runs after listener removal and onMenuHidden, so the rollback seek happens with the menu
		// already closed.
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}

}
