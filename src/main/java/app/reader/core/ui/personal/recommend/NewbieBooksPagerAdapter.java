/*
 * Builds one ViewPager page per recommended book, showing its cover, title, author, score, star
 * rating, an open-book button and a vertical RecyclerView of reader comments served by the inner
 * CommentAdapter. instantiateItem inflates a fresh page through itemView, binds it from the list
 * entry at that position, adds it to the container and returns the same view as the page key.
 * Cover and avatar images come from resource names stored on the beans, which are resolved to ids
 * in this app's package with Resources.getIdentifier. Button clicks go to the listener held by
 * BasePagerAdapter.
 */
package app.reader.core.ui.personal.recommend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

import app.reader.core.util.Strings;
import app.reader.ui.widget.AvatarMaskDrawable;
import app.reader.res.AppResources;
import app.reader.res.AppResources.DrawableIds;

public class NewbieBooksPagerAdapter extends BasePagerAdapter {
    private Context mContext;
    /**
     * The caller's list is stored as given and indexed directly by pager position, so every
     * position the pager asks for must be within its size.
     */
    private List<RecommendBook> mRecommendBeans;

    public NewbieBooksPagerAdapter(Context context, List<RecommendBook> recommendBeans, OnBookClickListener listener) {
        super(context, listener);
        this.mContext = context;
        this.mRecommendBeans = recommendBeans;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each call inflates a brand-new view; pages are not recycled by this adapter.
        View item = itemView();
        RecommendBook bean = mRecommendBeans.get(position);

        ImageView cover = (ImageView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_book_cover);
        TextView title = (TextView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_title);
        TextView author = (TextView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_author);
        TextView score = (TextView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_score);
        StarRatingBar ratingBar = (StarRatingBar) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__item_rating);
        TextView openBookBtn = (TextView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__another_item_open_book);
        RecyclerView recyclerView = (RecyclerView) item.findViewById(AppResources.IdRes.surfing__newbie_books_viewpager__another_item_listview);

        // The bean's cover holds a resource name, not an id, so it is looked up at runtime in this
        // app's package before the drawable is loaded.
        int resId = mContext.getResources().getIdentifier(bean.getCover(), Strings.fromPlain(""), mContext.getPackageName());
        cover.setImageDrawable(mContext.getResources().getDrawable(resId));
        title.setText(bean.getTitle());
        author.setText(bean.getAuthor());
        score.setText(bean.getScore());

        // Each page gets its own CommentAdapter and layout manager bound to this book, so pages
        // share no list state.
        CommentAdapter adapter = new CommentAdapter(mContext, bean);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // PagerAdapter requires the page to be added to the container here; the returned view is
        // also used as the key for this position.
        container.addView(item);

        // The score must parse as a float, or parseFloat throws NumberFormatException. Example:
        // "8.6" rounds to 9, and halving gives 4.5 stars, so a score of 10 fills 5 stars.
        float starNum = Math.round(Float.parseFloat(bean.getScore()));
        ratingBar.setStar((float) (starNum * 0.5));
        ratingBar.setStepSize(StarRatingBar.StepSize.half);

        // The page position is attached as a string tag under the auto-log extra-info key.
        openBookBtn.setTag(AppResources.IdRes.tag_auto_log__extra_info, Strings.fromPlain("") + position);
        openBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.openBook();
            }
        });

        return item;
    }

    @Override
    protected View itemView() {
        // With a null parent the root's layout_ attributes are dropped; the container supplies
        // layout params when the view is added.
        View view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.surfing__newbie_books_viewpager__another_item, null);
        return view;
    }

    /**
     * Lists the comments of a single book, reading both the count and each row from getCommends on
     * every call.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        private Context mContext;
        private RecommendBook mRecommendBean;

        public CommentAdapter(Context context, RecommendBook recommendBean) {
            this.mContext = context;
            this.mRecommendBean = recommendBean;
        }

        @Override
        public int getItemCount() {
            // An empty comment list shows no rows.
            return mRecommendBean.getCommends().size();
        }

        @Override
        public CommentAdapter.CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attachToRoot false keeps the row's layout params and lets
            // RecyclerView attach the row itself.
            View view = LayoutInflater.from(mContext).inflate(AppResources.LayoutIds.surfing__newbie_books_recommend_commends_item, parent, false);
            return new CommentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final CommentViewHolder holder, int position) {
            RecommendBook.BookComment commentBean = mRecommendBean.getCommends().get(position);
            // Avatars are stored as resource names and resolved the same way as book covers.
            int resId = mContext.getResources().getIdentifier(commentBean.getAvatar(), Strings.fromPlain(""), mContext.getPackageName());

            holder.mUserName.setText(commentBean.getUserName());
            holder.mComments.setText(commentBean.getCommend());

            // Clips the loaded avatar to the rounded mask shape
            SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The loaded bitmap becomes the source drawable and the rounded button shape
                    // is the mask, combined with SRC_IN.
                    Drawable mask = mContext.getResources().getDrawable(DrawableIds.general__shared__round_btn_4_normal);
                    AvatarMaskDrawable amd = new AvatarMaskDrawable(mask, new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    amd.setSourceDrawable(new BitmapDrawable(resource));
                    holder.mAvatar.setImageDrawable(amd);
                }
            };

            // The request uses the application context, and the guest avatar placeholder stays in
            // place until the bitmap is delivered to the target.
            Glide.with(mContext.getApplicationContext())
                    .load(resId)
                    .asBitmap()
                    .placeholder(DrawableIds.comment__guest_avatar)
                    .into(target);

        }

        /**
         * Looks up the three child views once per holder so that binding a row needs no further
         * findViewById calls.
         */
        class CommentViewHolder extends RecyclerView.ViewHolder {
            private ImageView mAvatar;
            private TextView mUserName;
            private TextView mComments;

            CommentViewHolder(View v) {
                super(v);
                mAvatar = (ImageView) v.findViewById(AppResources.IdRes.surfing__newbie_books_recommend_commends_item__avatar);
                mUserName = (TextView) v.findViewById(AppResources.IdRes.surfing__newbie_books_recommend_commends_item__username);
                mComments = (TextView) v.findViewById(AppResources.IdRes.surfing__newbie_books_recommend_commends_item__commends);
            }
        }
    }

}
