package app.ui.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import app.reader.core.util.Strings;
import app.reader.core.ui.ReaderFeature;
import app.reader.ui.widget.JustifiedTextView;
import app.reader.ui.widget.LoadState;
import app.reader.ui.widget.RoundRectCornerDrawable;
import app.reader.ui.widget.RowDivider;
import com.app.reader.ui.widget.SampleTextView;
import app.reader.ui.widget.TitleBar;
import app.cloud.books.NoteAnnotation;
import app.book.model.NoteColorPalette;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;
import framework.page.FeatureHost;
import app.core.ui.scroll.DisplayUtils;

public abstract class NotesInfoView extends LinearLayout {
    protected LoadState listView;
    protected TitleBar headerView;
    protected SimpleDateFormat dateFormat;
    protected List<NoteAnnotation> notes;

    /**
     * Initializes a new instance of the NotesInfoView class.
     * @param context The context of this view.
     */
    public NotesInfoView(Context context) {
        super(context);
        dateFormat = new SimpleDateFormat(Strings.decode(""));
        notes = new LinkedList<NoteAnnotation>();

        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(getResources().getColor(ColorRes.general__shared__ffffff));

        headerView = new TitleBar(getContext());
        headerView.setLeftTitle(getHeaderViewTitle());

        addView(headerView);
        addView(getListView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /**
     * Creates a new adapter for notes list.
     * @return An adapter for notes list.
     */
    private LoadState.ListViewAdapter createAdapter() {
        return new LoadState.ListViewAdapter() {

            @Override
            protected void clear() {
                notes.clear();
            }

            @Override
            public int getCount() {
                return notes.size();
            }

            @Override
            public NoteAnnotation getItem(int position) {
                return notes.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView;
                if (item == null) {
                    LayoutInflater inflaterService = LayoutInflater.from(getContext());
                    item = inflaterService.inflate(LayoutIds.personal__notes_info_item_view, null);
                }

                bindNoteAnnotation(item, position);
                return item;
            }

            @Override
            protected void loadPage(int page) {
                NotesInfoView.this.loadPage(page);
            }

            @Override
            protected boolean loadMore() {
                NotesInfoView.this.loadPage(notes.size() + 1);
                return true;
            }
        };
    }

    /**
     * Gets the list view of notes.
     * @return The list view of notes.
     */
    private LoadState getListView() {
        if (listView == null) {
            listView = new LoadState(getContext());
            listView.setBackgroundColor(Color.WHITE);

            ReaderFeature readerFeature = FeatureHost.from(getContext()).queryFeature(ReaderFeature.class);
            int padding = (readerFeature == null) ? 0 : readerFeature.getTheme().getPagePaddingBottom();
            listView.setListPadding(0, 0, 0, padding);

            RowDivider divider = new RowDivider(getResources().getColor(ColorRes.general__shared__cccccc));
            listView.setRowDivider(new InsetDrawable(divider,
                    DisplayUtils.dpToPx(getContext(), 15.0f),
                    0,
                    DisplayUtils.dpToPx(getContext(), 15.0f),
                    0));

            View notesHeaderView = inflate(getContext(), LayoutIds.personal__notes_info_header_view, null);
            initHeaderView(notesHeaderView);

            listView.setHatBodyView(notesHeaderView);
            listView.setAdapter(createAdapter());
        }

        return listView;
    }

    protected void updateHeader() {
        headerView.setLeftTitle(getHeaderViewTitle());
        int count = listView.getAdapter().getCount();
        ((TextView) listView.findViewById(IdRes.personal__notes_info_header_view__count)).setText(String.format(
                getContext().getString(StringRes.personal__reading_notes_header_view__count), count));
    }

    /**
     * Loads notes.
     * @param page The index to load; loading more passes the current note count plus one.
     */
    protected abstract void loadPage(int page);

    /**
     * Initializes the header view of note list.
     * @param headerCountView The inflated header view, which holds the note count.
     */
    protected abstract void initHeaderView(View headerCountView);

    /**
     * Binds the note item.
     * @param itemView A view corresponds to a note item.
     * @param position Position of the note item.
     */
    protected void bindNoteAnnotation(View itemView, int position) {
        final NoteAnnotation item = notes.get(position);
        int color = (int) item.getColor();
        ImageView colorView = (ImageView) itemView.findViewById(IdRes.personal__notes_info_item_view__color);
        colorView.setImageDrawable(new ColorDrawable(NoteColorPalette.getInstance().validColor(color)));

        RoundRectCornerDrawable buttonDrawable = new RoundRectCornerDrawable();
        buttonDrawable.setColor(NoteColorPalette.getInstance().validColor(color));
        View sample = itemView.findViewById(IdRes.personal__notes_info_item_view__read);
        sample.setBackgroundDrawable(buttonDrawable);

        TextView time = (TextView) itemView.findViewById(IdRes.personal__notes_info_item_view__time);
        time.setText(dateFormat.format(item.getCreateTime()));

        SampleTextView text = (SampleTextView) itemView.findViewById(IdRes.personal__notes_info_item_view__sample);
        text.setText(item.getSample());

        JustifiedTextView note = (JustifiedTextView) itemView.findViewById(IdRes.personal__notes_info_item_view__note);
        if (TextUtils.isEmpty(item.getNoteText())) {
            note.setVisibility(View.GONE);
        } else {
            note.setText(item.getNoteText());
            note.setVisibility(View.VISIBLE);
        }
    }

    public void refresh() {
        listView.reload();
    }

    /**
     * Gets the title of header view.
     * @return The title.
     */
    protected String getHeaderViewTitle() {
        return getResources().getString(StringRes.personal__reading_note_info_view__title);
    }
}
