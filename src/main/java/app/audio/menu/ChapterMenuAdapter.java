/*
 * Feeds the audio player's chapter menu: reload pulls the chapter list from the cloud chapter book
 * and tells the list to refresh, and getView renders each row from that list. A row shows the
 * title, duration and update time through the player page's formatters, and colours the title of
 * the chapter the page reports as current. Its icon comes from the page's player together with the
 * chapter's purchase, download and VIP state. Until reload runs, the list is empty and no rows
 * show.
 */
package app.audio.menu;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import app.reader.core.util.Strings;
import app.cloud.books.PrivilegeManager;
import app.book.model.ChapterEntry;
import app.book.model.CloudChapterBook;
import fenrivio.pdfc99c2a.pa08f09d3.R;
import app.core.ui.scroll.ListAdapterBase;

class ChapterMenuAdapter extends ListAdapterBase {
    
    private final CloudChapterBook source;
    /**
     * Starts empty so getCount returns zero before the first reload; reload replaces the whole
     * reference.
     */
    private List<ChapterEntry> chapters = new LinkedList<>();
    final AudioPlayerPage page;

    public ChapterMenuAdapter(AudioPlayerPage audioPlayerPage, CloudChapterBook chapterBookData) {
        page = audioPlayerPage;
        source = chapterBookData;
    }

    public void reload() {
        this.chapters = this.source.getChapters();
        // Notifying after the swap makes the list ask again for the count and the rows from the
        // new list.
        notifyDataChanged();
    }

    @Override
    public int getCount() {
        return this.chapters.size();
    }

    @Override
    public Object getItem(int position) {
        return this.chapters.get(position);
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // A recycled row is reused as it is; only new rows are inflated.
        if (contentView == null) {
            contentView = LayoutInflater.from(page.getContext()).inflate(R.layout.audio__audio_player_view__menu_item_view, parent, false);
        }
        ChapterEntry audio = (ChapterEntry) getItem(position);
        TextView activity = (TextView) contentView.findViewById(R.id.audio__audio_player_view__menu_item_view__chapter_name);
        activity.setText(audio.title);
        TextView data_length = (TextView) contentView.findViewById(R.id.audio__audio_player_view__menu_item_view__chapter_length);
        // Duration and endTime are scaled from seconds to milliseconds after widening to long, so
        // the int product cannot overflow; e.g. a duration of 90 becomes 90000 ms.
        data_length.setText(String.format(page.getString(R.string.audio__audio_menu_view__chapter_length), new Object[]{page.minuteFormat.format(Long.valueOf(((long) audio.duration) * 1000))}));
        ((TextView) contentView.findViewById(R.id.audio__audio_player_view__menu_item_view__update_time)).setText(page.dateFormat.format(Long.valueOf(((long) audio.endTime) * 1000)));
        // The current chapter's title gets its own colour; every other row gets the second colour.
        if (page.getCurrentChapterIndex(source) == position) {
            activity.setTextColor(Color.parseColor(Strings.decode("")));
        } else {
            activity.setTextColor(Color.parseColor(Strings.decode("")));
        }
        View image_view = contentView.findViewById(R.id.audio__audio_player_view__menu_item_view__play);
        // A chapter with no known purchase state counts as purchased.
        boolean purchased = source.chapterPurchaseState(position).getOrDefault(Boolean.valueOf(true));
        // Chapters that cannot be played show the unpurchased icon
        if (purchased || source.isChapterDownloaded(audio.id) || (source.isVipFree2() && PrivilegeManager.getInstance().isVip())) {
            if (page.mPlayer.isCurrentIndex(position)) {
                if (page.mPlayer.isPlaying()) {
                    AnimationDrawable frameAnimation = (AnimationDrawable) page.getDrawable(R.drawable.audio__audio_menu_view__playing);
                    image_view.setBackgroundDrawable(frameAnimation);
                    if (page.mPlayer.isPlaying()) {
                        frameAnimation.start();
                    }
                } else {
                    image_view.clearAnimation();
                    image_view.setBackgroundResource(R.drawable.audio__audio_menu_view__pause);
                }
            } else {
                image_view.clearAnimation();
                image_view.setBackgroundResource(R.drawable.audio__audio_menu_view__play);
            }
        } else {
            image_view.clearAnimation();
            image_view.setBackgroundResource(R.drawable.audio__audio_menu_view__unpurchased);
        }
        return contentView;
    }
}
