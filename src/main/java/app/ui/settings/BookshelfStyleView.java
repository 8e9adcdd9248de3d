/*
 * Lets the user choose one of three bookshelf layouts, List, Simple or Tradition, shown as three
 * tappable panels. Both the page and its nested popup read the stored type from the shared
 * PageRange instance and highlight the matching panel. Each keeps the current choice in its own
 * bookShelfType field, which the tap handlers compare and update. The page only records taps
 * locally and writes the choice once the receive button is pressed, then navigates on. The popup
 * writes every tap immediately and also toggles the bookshelf item style kept in ReaderEnv.
 */
package app.ui.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import framework.page.BasePage;
import framework.page.PageHost;
import app.bookshelf.explorer.MenuDownPopup;
import android.view.LayoutInflater;
import app.core.ui.scroll.DisplayUtils;
import app.reader.core.ui.ReaderFeature;
import app.reader.core.util.Strings;
import app.book.model.PageRange;
import app.reader.ui.widget.TitleBar;
import app.reader.res.AppResources.ColorRes;
import app.reader.res.AppResources.DrawableIds;
import app.reader.res.AppResources.IdRes;
import app.reader.res.AppResources.LayoutIds;
import app.reader.res.AppResources.StringRes;

public class BookshelfStyleView extends BasePage {
    
    private final LinearLayout firstLayout;
    private final TextView firstTitle;
    private final ImageView firstImage;
    private final LinearLayout secondLayout;
    private final TextView secondTitle;
    private final ImageView secondImage;
    private final LinearLayout thirdLayout;
    private final TextView thirdTitle;
    private final ImageView thirdImage;
    private final Button receiveButton;

    /**
     * The pending choice on this page; it starts as the stored type and is written back to
     * PageRange only by the receive button.
     */
    private ReaderEnv.BookShelfType bookShelfType;

    public BookshelfStyleView(PageHost host) {
        super(host);

        setContentView(LayoutIds.personal__bookshelf_style_view);
        { // titlebar
            TitleBar titleBar = (TitleBar) findViewById(IdRes.personal__bookshelf_style_view__header);
            titleBar.setLeftTitle(StringRes.personal__bookshelf_style_view__header);
        }
        View title = findViewById(IdRes.personal__bookshelf_style_view__title);
        firstLayout = (LinearLayout) findViewById(IdRes.personal__bookshelf_style_view__first);
        secondLayout = (LinearLayout) findViewById(IdRes.personal__bookshelf_style_view__second);
        thirdLayout = (LinearLayout) findViewById(IdRes.personal__bookshelf_style_view__third);
        firstTitle = (TextView) findViewById(IdRes.personal__bookshelf_style_view__first_title);
        secondTitle = (TextView) findViewById(IdRes.personal__bookshelf_style_view__second_title);
        thirdTitle = (TextView) findViewById(IdRes.personal__bookshelf_style_view__third_title);
        firstImage = (ImageView) findViewById(IdRes.personal__bookshelf_style_view__first_image);
        secondImage = (ImageView) findViewById(IdRes.personal__bookshelf_style_view__second_image);
        thirdImage = (ImageView) findViewById(IdRes.personal__bookshelf_style_view__third_image);

        secondImage.setImageResource(DrawableIds.personal__bookshelf_style_view__simple_image);
        thirdImage.setImageResource(DrawableIds.personal__bookshelf_style_view__classic_image);

        // Converts 20 dp to pixels for the screen density (e.g. 40 px at density 2.0); the result
        // is used below as the title's top and bottom padding.
        int padding = DisplayUtils.dipToPx(getContext(), 20.0f);
        firstTitle.setText(StringRes.personal__bookshelf_style_view__recommend_style);
        firstImage.setImageResource(DrawableIds.personal__bookshelf_style_view__recommend_image);
        secondTitle.setText(StringRes.personal__bookshelf_style_view__simple_style);
        thirdTitle.setText(StringRes.personal__bookshelf_style_view__classic_style);

        title.setPadding(0, padding,0,padding);

        receiveButton = (Button) findViewById(IdRes.personal__bookshelf_style_view__receive);

        bookShelfType = PageRange.getInstance().getBookShelfType();

        // Panels map in order List, Simple, Tradition; any stored type other than List or Simple,
        // Tradition included, highlights the third panel.
        if (ReaderEnv.BookShelfType.List == bookShelfType) {
            selectList();
        } else if (ReaderEnv.BookShelfType.Simple == bookShelfType) {
            selectSimple();
        } else { // default Tradition
            selectClassic();

        }


        firstLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap on the already highlighted panel does nothing, so the backgrounds are not
                // reset for no change.
                if (ReaderEnv.BookShelfType.List == bookShelfType) {
                    return;
                }

                selectList();

                // Only the local choice changes here; nothing is persisted until the receive
                // button is pressed.
                bookShelfType = ReaderEnv.BookShelfType.List;
            }
        });
        secondLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ReaderEnv.BookShelfType.Simple == bookShelfType) {
                    return;
                }

                selectSimple();

                bookShelfType = ReaderEnv.BookShelfType.Simple;
            }
        });
        thirdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ReaderEnv.BookShelfType.Tradition == bookShelfType) {
                    return;
                }

                selectClassic();

                bookShelfType = ReaderEnv.BookShelfType.Tradition;
            }
        });

        // Commits the pending choice. The button is greyed and made unclickable first so it can't
        // be pressed again on this page. The type is then stored in PageRange, and navigation goes
        // through the ReaderFeature queried from the context.
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 按钮置灰并禁用
                receiveButton.setBackgroundColor(getResources().getColor(ColorRes.general__shared__cccccc));
                receiveButton.setClickable(false);

                PageRange.getInstance().setBookShelfType(bookShelfType);

                ReaderFeature navigator = getContext().queryFeature(ReaderFeature.class);
                navigator.navigate(Strings.resolve(""), null, false, null);
            }
        });

    }


    /**
     * Highlights the first (List) panel and its title and unhighlights the other two. Each select
     * method sets all six backgrounds, so the result doesn't depend on which panel was highlighted
     * before.
     */
    private void selectList() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    /**
     * Same pattern as selectList, with only the second (Simple) panel and title highlighted.
     */
    private void selectSimple() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    /**
     * Same pattern, with only the third (Tradition) panel and title highlighted; this is also what
     * the constructor falls back to for any stored type other than List or Simple.
     */
    private void selectClassic() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
    }

    /**
     * Popup for choosing the bookshelf layout (List, Simple or Tradition) and toggling whether items
     * show reading progress. The chosen layout is stored through the shelf (PageRange), and the item
     * style through ReaderEnv.
     */
    public static class Popup extends MenuDownPopup {
        /**
         * The popup's current type; every tap handler updates this field and PageRange together,
         * right after repainting the panels.
         */
        private ReaderEnv.BookShelfType bookShelfType;
        private final LinearLayout classicLayout;
        private final TextView classicTitle;
        private final LinearLayout recommendLayout;
        private final TextView recommendTitle;
        private final LinearLayout showProgressLayout;
        private final LinearLayout simpleLayout;
        private final TextView simpleTitle;

        public Popup(PageHost host) {
            super(host);
            // The content is inflated without a parent and handed to the popup by addMenuContent
            // at the end of the constructor, after all listeners and initial states are set.
            View contentView = LayoutInflater.from(getContext()).inflate(LayoutIds.personal__bookshelf_popup_style_view, null, false);
            this.recommendLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__recommend);
            this.simpleLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__simple);
            this.classicLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__classic);
            this.recommendTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__recommend_title);
            this.simpleTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__simple_title);
            this.classicTitle = (TextView) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__classic_title);
            this.showProgressLayout = (LinearLayout) contentView.findViewById(IdRes.personal__bookshelf_popup_style_view__show_read_progress);
            this.bookShelfType = PageRange.getInstance().getBookShelfType();
            ReaderEnv.BookShelfType bookShelfType = this.bookShelfType;
            // Same mapping as the page: List highlights the recommend panel, Simple the simple
            // panel, and anything else the classic panel.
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
                    // Ignores a tap on the active panel; otherwise it highlights the panel and,
                    // unlike the page, persists the new type right away.
                    if (ReaderEnv.BookShelfType.List == Popup.this.bookShelfType) {
                        return;
                    }
                    Popup.this.selectRecommendStyle();
                    Popup.this.bookShelfType = ReaderEnv.BookShelfType.List;
                    PageRange.getInstance().setBookShelfType(Popup.this.bookShelfType);
                }
            });
            this.simpleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ReaderEnv.BookShelfType.Simple == Popup.this.bookShelfType) {
                        return;
                    }
                    Popup.this.selectSimpleStyle();
                    Popup.this.bookShelfType = ReaderEnv.BookShelfType.Simple;
                    PageRange.getInstance().setBookShelfType(Popup.this.bookShelfType);
                }
            });
            this.classicLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ReaderEnv.BookShelfType.Tradition == Popup.this.bookShelfType) {
                        return;
                    }
                    Popup.this.selectTraditionalStyle();
                    Popup.this.bookShelfType = ReaderEnv.BookShelfType.Tradition;
                    PageRange.getInstance().setBookShelfType(Popup.this.bookShelfType);
                }
            });
            // Toggles the item style between simple and traditional (with reading progress)
            this.showProgressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the stored item style: SIMPLE becomes TRADITIONAL and any other value
                    // becomes SIMPLE. The selected state is then reread from ReaderEnv, so it is
                    // true exactly when the style is not SIMPLE.
                    ReaderEnv.get().setBookshelfItemStyle(ReaderEnv.get().getBookshelfItemStyle() == ReaderEnv.BookshelfItemStyle.SIMPLE ? ReaderEnv.BookshelfItemStyle.TRADITIONAL : ReaderEnv.BookshelfItemStyle.SIMPLE);
                    Popup.this.showProgressLayout.setSelected(ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE);
                }
            });
            // The initial selected state follows the same rule, e.g. a stored TRADITIONAL style
            // shows the toggle as selected.
            this.showProgressLayout.setSelected(ReaderEnv.get().getBookshelfItemStyle() != ReaderEnv.BookshelfItemStyle.SIMPLE);
            addMenuContent(contentView);
        }

        /**
         * Highlights the recommend (List) panel and title and clears the other two; like the
         * page's methods, it sets all six backgrounds each time.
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
}
