package app.ui.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import app.book.model.CloudBookDownloader;
import app.bookshelf.explorer.MenuDownPopup;
import app.res.AppResources.DrawableIds;
import app.res.AppResources.IdRes;
import app.res.AppResources.LayoutIds;
import app.ui.page.PageHost;

/**
 * Popup for choosing the bookshelf layout (List, Simple or Tradition) and toggling whether items
 * show reading progress. The chosen layout is stored through CloudBookDownloader, and the item
 * style through ReaderEnv.
 */
public class BookshelfStyleView extends MenuDownPopup {
    private ReaderEnv.BookShelfType bookShelfType;
    private final LinearLayout classicLayout;
    private final TextView classicTitle;
    private final LinearLayout recommendLayout;
    private final TextView recommendTitle;
    private final LinearLayout showProgressLayout;
    private final LinearLayout simpleLayout;
    private final TextView simpleTitle;

    public BookshelfStyleView(PageHost host) {
        super(host);
        View contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.personal__bookshelf_popup_style_view, null, false);
        this.recommendLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__recommend);
        this.simpleLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__simple);
        this.classicLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__classic);
        this.recommendTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__recommend_title);
        this.simpleTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__simple_title);
        this.classicTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__classic_title);
        this.showProgressLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__show_read_progress);
        // This caches the stored type so clicks can compare against it. Any value other than List
        // or Simple, including null, is highlighted as the classic style.
        this.bookShelfType = CloudBookDownloader.getInstance().getBookShelfType();
        ReaderEnv.BookShelfType bookShelfType = this.bookShelfType;
        if (ReaderEnv.BookShelfType.List == bookShelfType) {
            selectRecommendStyle();
        } else if (ReaderEnv.BookShelfType.Simple == bookShelfType) {
            selectSimpleStyle();
        } else {
            selectTraditionalStyle();
        }
        this.recommendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the style that is already active does nothing, so the setting is not
                // written again.
                if (ReaderEnv.BookShelfType.List == BookshelfStyleView.this.bookShelfType) {
                    return;
                }
                // The highlight is updated first, then the cached field, then the stored setting.
                // The field must change before the next tap, or the early return above would
                // compare against the old type.
                BookshelfStyleView.this.selectRecommendStyle();
                BookshelfStyleView.this.bookShelfType = ReaderEnv.BookShelfType.List;
                CloudBookDownloader.getInstance().setBookShelfType(BookshelfStyleView.this.bookShelfType);
            }
        });
        this.simpleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ReaderEnv.BookShelfType.Simple == BookshelfStyleView.this.bookShelfType) {
                    return;
                }
                BookshelfStyleView.this.selectSimpleStyle();
                BookshelfStyleView.this.bookShelfType = ReaderEnv.BookShelfType.Simple;
                CloudBookDownloader.getInstance().setBookShelfType(BookshelfStyleView.this.bookShelfType);
            }
        });
        this.classicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ReaderEnv.BookShelfType.Tradition == BookshelfStyleView.this.bookShelfType) {
                    return;
                }
                BookshelfStyleView.this.selectTraditionalStyle();
                BookshelfStyleView.this.bookShelfType = ReaderEnv.BookShelfType.Tradition;
                CloudBookDownloader.getInstance().setBookShelfType(BookshelfStyleView.this.bookShelfType);
            }
        });
        // Toggles the item style between simple and traditional (with reading progress)
        this.showProgressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This flips the item style: SIMPLE becomes TRADITIONAL, and any other value
                // becomes SIMPLE.
                ReaderEnv.get().setBookshelfItemStyle(ReaderEnv.get().getBookshelfItemStyle() == ReaderEnv.BookshelfItemStyle.SIMPLE ? ReaderEnv.BookshelfItemStyle.TRADITIONAL : ReaderEnv.BookshelfItemStyle.SIMPLE);
                // The selected state is re-read from ReaderEnv instead of derived locally, so the
                // checkbox shows whatever value was actually stored.
                BookshelfStyleView.this.showProgressLayout.setSelected(ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE);
            }
        });
        // This sets the initial check state on the same rule as the click handler: selected
        // whenever the style is not SIMPLE.
        this.showProgressLayout.setSelected(ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE);
        addMenuContent(contentView);
    }

    /**
     * Exactly one of the three layout/title pairs gets the selected backgrounds. The two matching
     * methods below keep the same rule for the other styles.
     */
    private void selectRecommendStyle() {
        this.recommendLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        this.recommendTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        this.simpleLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.simpleTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        this.classicLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.classicTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    private void selectSimpleStyle() {
        this.recommendLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.recommendTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        this.simpleLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        this.simpleTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        this.classicLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.classicTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    private void selectTraditionalStyle() {
        this.recommendLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.recommendTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        this.simpleLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        this.simpleTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        this.classicLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        this.classicTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
    }
}
