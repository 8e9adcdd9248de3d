/*
 * Shows the share platforms in a grid on a rounded card, with a cancel button below. Both report
 * to one ShareChoiceListener: a tapped platform passes its shareKey, and cancel passes null. The
 * adapter reads the sharePlatforms field each time it is asked, so the grid stays empty until
 * setSharePlatforms supplies a list and notifies the adapter.
 */
package account.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.core.ui.scroll.DisplayUtils;
import com.bookreader.core.ui.GridItemView;
import app.core.ui.scroll.ListAdapterBase;
import com.bookreader.core.ui.PageGridView;
import app.reader.ui.widget.RoundedDrawable;
import com.bookreader.res.R;

public class ShareChoiceView extends FrameLayout {
    private final PageGridView gridView;
    private ListAdapterBase adapter;
    private List<ShareChooser.SharePlatform> sharePlatforms;

	public ShareChoiceView(Context context, final ShareChooser.ShareChoiceListener listener) {
		super(context);
		View viewContainer = LayoutInflater.from(getContext()).inflate(R.layout.account__share_choice_view, this, false);
		// The card gets the dialog colour with corners rounded to 6 dp, converted to pixels for
		// the current screen.
		int cornerRadius = DisplayUtils.dpToPx(getContext(), 6.0f);
		int color = getContext().getResources().getColor(R.color.general__shared__dialog);
		viewContainer.setBackgroundDrawable(new RoundedDrawable(new ColorDrawable(color), cornerRadius));
		addView(viewContainer);
		
		TextView title = (TextView) findViewById(R.id.account__share_choice_view__title);
		TextPaint paint = title.getPaint();
		paint.setFakeBoldText(true);
		
		gridView = (PageGridView) findViewById(R.id.account__share_choice_view__grid);
		// Asks the grid for columns about 80 dp wide.
		gridView.setDesiredColumnWidth(DisplayUtils.dpToPx(getContext(), 80.0f));
		adapter = new ListAdapterBase() {

            @Override
            public Object getItem(int index) {
                return getShareItem(index);
            }

            public ShareChooser.SharePlatform getShareItem(int index) {
                // With no list set, the adapter reports a count of zero, and this returns null
                // rather than failing.
                return sharePlatforms == null ? null : sharePlatforms.get(index);
            }

            @Override
            public int getCount() {
				return sharePlatforms == null ? 0 : sharePlatforms.size();
			}

			@Override
			public View getView(int index, View view, ViewGroup parent) {
				// A recycled item view is reused when one is passed in; a new one is inflated only
				// when it is null.
				if(view == null) view = LayoutInflater.from(ShareChoiceView.this.getContext()).inflate(R.layout.account__share_choice_item_view, parent, false);
				
				ImageView icon = (ImageView) view.findViewById(R.id.account__share_choice_item_view__icon);
				TextView text = (TextView) view.findViewById(R.id.account__share_choice_item_view__text);
				
				ShareChooser.SharePlatform item = getShareItem(index);
				icon.setImageResource(item.iconRes);
				text.setText(item.label);
				icon.setContentDescription(item.label);
				return view;
			}
		};
		gridView.setAdapter(adapter);
		gridView.setThumbEnabled(true);
		gridView.setMaxOverScrollHeight(DisplayUtils.getOverScrollHeight(getContext()));
		gridView.setOnItemClickListener(new GridItemView.OnItemClickListener() {
			@Override
			public void onItemClick(GridItemView parent, View view, int position) {
				// With a null listener, taps are ignored.
				if(listener == null) return;
				ShareChooser.SharePlatform item = (ShareChooser.SharePlatform) adapter.getItem(position);
				// Only the platform's shareKey is passed on. Cancel passes null, which is how the
				// listener tells the two cases apart.
				listener.onChoiced(item.shareKey);
			}
		});
		
		TextView cancel = (TextView) findViewById(R.id.account__share_choice_view__cancel);
		cancel.getPaint().setFakeBoldText(true);
		Drawable drawable = getContext().getResources().getDrawable(R.drawable.general__shared__dialog_button_background);
		// The cancel button gets its own background with an 8 dp corner radius.
		int radius = DisplayUtils.dpToPx(getContext(), 8.0f);
		cancel.setBackgroundDrawable(new RoundedDrawable(drawable, radius, 12));
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(listener == null) return;
				listener.onChoiced(null);
			}
		});
	}

    public void setSharePlatforms(List<ShareChooser.SharePlatform> sharePlatforms){
        // Keeps the given list as the adapter's data and notifies the adapter so the grid rebuilds
        // its items from it.
        this.sharePlatforms = sharePlatforms;
        adapter.notifyDataChanged();
    }
}
