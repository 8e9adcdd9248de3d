/*
 * Fills each page of the recommendation pager from one RecommendBook in the list passed at
 * construction. It keeps BasePagerAdapter's count and view handling but overrides instantiateItem
 * to bind data. For each position it inflates a new item layout, loads the cover drawable by
 * resource name, sets the text fields, turns the score into a star rating and connects the open
 * button to the shared listener. The list needs at least as many entries as the count given to
 * bindViewPager, because positions index straight into it.
 */
package app.reader.core.ui.personal.recommend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.reader.core.util.Strings;
import app.reader.res.AppResources;

public class RecommendBookAdapter extends BasePagerAdapter {

    private Context mContext;
    private List<RecommendBook> mRecommendBeans;

    public RecommendBookAdapter(Context context,
                                List<RecommendBook> recommendBooks,
                                OnBookClickListener listener) {
        super(context, listener);
        this.mContext = context;
        this.mRecommendBeans = recommendBooks;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View itemView = itemView();

        // The pager passes positions from 0 to the bound count minus one; a list shorter than that
        // count throws IndexOutOfBoundsException here.
        RecommendBook recommendBean = mRecommendBeans.get(position);
        final ImageView coverIv =
                (ImageView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_book_cover);
        TextView titleTv =
                (TextView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_title);
        TextView authorTv =
                (TextView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_author);
        StarRatingBar ratingBar =
                (StarRatingBar) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_rating);
        TextView scoreTextView =
                (TextView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_score);
        TextView contentTextView =
                (TextView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_content);
        final TextView openBookTextView =
                (TextView) itemView.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_open_book);
        // getIdentifier returns 0 when no resource of that name exists, and getDrawable then
        // throws Resources.NotFoundException.
        int bookId = mContext.getResources().getIdentifier(
                recommendBean.getCover(),
                Strings.decode(""), mContext.getPackageName());
        coverIv.setImageDrawable(mContext.getResources().getDrawable(bookId));
        titleTv.setText(recommendBean.getTitle());
        authorTv.setText(recommendBean.getAuthor());
        scoreTextView.setText(recommendBean.getScore());
        contentTextView.setText(recommendBean.getContent());
        container.addView(itemView);

        // Rounds the score to a whole number and then halves it for the star bar. Example: "7.6"
        // rounds to 8 and gives 4.0 stars, while "7.4" rounds to 7 and gives 3.5, which the half
        // step can show. A score that is not a number throws NumberFormatException here, after the
        // view has already been added to the container.
        float score = Float.parseFloat(recommendBean.getScore());
        double roundScore = Math.round(score);
        ratingBar.setStar((float) (roundScore * ((float) 5 / 10)));
        ratingBar.setStepSize(StarRatingBar.StepSize.half);

        // Stores the page position, appended to a prefix, as a tag under the auto-log extra-info
        // id.
        openBookTextView.setTag(AppResources.IdRes.tag_auto_log__extra_info, Strings.decode("") + position);
        openBookTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every page calls the same listener with no arguments; this call passes on no
                // information about which book was chosen.
                mListener.openBook();
            }
        });

        return itemView;
    }

    /**
     * Inflates with a null parent, so the view comes back unattached, ready for instantiateItem to
     * add it.
     */
    @Override
    protected View itemView() {
        return LayoutInflater.from(mContext).
                inflate(AppResources.LayoutIds.surfing__newbie_books_viewpager__item, null);
    }
}
