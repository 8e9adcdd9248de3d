package app.ui.settings;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duokan.reader.ReaderEnv;

import framework.page.BasePage;
import framework.page.PageHost;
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

        int padding = DisplayUtils.dipToPx(getContext(), 20.0f);
        firstTitle.setText(StringRes.personal__bookshelf_style_view__recommend_style);
        firstImage.setImageResource(DrawableIds.personal__bookshelf_style_view__recommend_image);
        secondTitle.setText(StringRes.personal__bookshelf_style_view__simple_style);
        thirdTitle.setText(StringRes.personal__bookshelf_style_view__classic_style);

        title.setPadding(0, padding,0,padding);

        receiveButton = (Button) findViewById(IdRes.personal__bookshelf_style_view__receive);

        bookShelfType = PageRange.getInstance().getBookShelfType();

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

                if (ReaderEnv.BookShelfType.List == bookShelfType) {
                    return;
                }

                selectList();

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


    private void selectList() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    private void selectSimple() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
    }

    private void selectClassic() {
        firstLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        firstTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        secondLayout.setBackgroundResource(DrawableIds.general__shared__layout_unselected_bg);
        secondTitle.setBackgroundResource(DrawableIds.general__shared__title_unselected_bg);
        thirdLayout.setBackgroundResource(DrawableIds.general__shared__layout_selected_bg);
        thirdTitle.setBackgroundResource(DrawableIds.general__shared__title_selected_bg);
    }

}
