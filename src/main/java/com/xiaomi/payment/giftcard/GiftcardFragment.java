/*
 * Hosts three gift card tabs in a ViewPager, with a row of three header labels above it. Tabs use
 * types 1 to 3 and pager positions 0 to 2. indexToType adds one to go from a position to a type,
 * and header clicks subtract one to go back. Selecting a page recolors all three headers so that
 * only the current one shows the selected color. Each page is a GiftcardTabFragment that gets the
 * host's arguments plus its own type.
 */
package com.xiaomi.payment.giftcard;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.xiaomi.payment.platform.R;

public class GiftcardFragment extends BaseFragment {

    private ViewPager mGiftcardPagerView;
    private GiftcardFragmentPagerAdapter mGiftcardFragmentPagerAdapter;
    private TextView mAvailableTextView;
    private TextView mUsedTextView;
    private TextView mUnavailableTextView;

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_giftcard_container, null);
        mGiftcardPagerView = (ViewPager) view.findViewById(R.id.giftcard_pager);
        mAvailableTextView = (TextView) view.findViewById(R.id.available_text);
        mUnavailableTextView = (TextView) view.findViewById(R.id.unavailable_text);
        mUsedTextView = (TextView) view.findViewById(R.id.used_text);
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);
        setTitle(R.string.mibi_giftcard_record);
        mGiftcardFragmentPagerAdapter = new GiftcardFragmentPagerAdapter(getChildFragmentManager());
        mGiftcardPagerView.setAdapter(mGiftcardFragmentPagerAdapter);
        mGiftcardPagerView.addOnPageChangeListener(new PagerScrollListener());
        // With three pages and a limit of three on each side, the pager keeps every tab alive, so
        // switching tabs does not recreate them.
        mGiftcardPagerView.setOffscreenPageLimit(3);
        // Highlights the type 1 header to match the pager's starting position 0.
        setSelectedTitleColor(1, true);

        // The types 1, 2 and 3 map to the available, unavailable and used headers, matching the
        // switch in setSelectedTitleColor.
        mAvailableTextView.setOnClickListener(new HeaderClickListener(1));
        mUnavailableTextView.setOnClickListener(new HeaderClickListener(2));
        mUsedTextView.setOnClickListener(new HeaderClickListener(3));
    }

    private class PagerScrollListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // For example, position 1 loops over types 1, 2 and 3 and marks only type 2 (the
            // unavailable header) as selected. The other two headers go back to the default color.
            for (int i = 0; i < 3; i++) {
                setSelectedTitleColor(indexToType(i), position == i);
            }
        }
    }

    private class HeaderClickListener implements View.OnClickListener {

        private int mGiftcardType;

        public HeaderClickListener(int type) {
            this.mGiftcardType = type;
        }

        @Override
        public void onClick(View v) {
            // A type becomes a pager position by subtracting one, which reverses indexToType. For
            // example, type 3 goes to position 2.
            mGiftcardPagerView.setCurrentItem(mGiftcardType - 1);
        }
    }

    private class GiftcardFragmentPagerAdapter extends FragmentPagerAdapter {

        public GiftcardFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is fixed at three. It must match the loop bound in onPageSelected and
            // the three types that setSelectedTitleColor accepts.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            GiftcardTabFragment f = new GiftcardTabFragment();
            // Copies the host fragment's arguments so each tab receives them too, then adds that
            // tab's own type.
            Bundle b = new Bundle(getArguments());
            b.putInt(GiftcardTabFragment.KEY_GIFTCARD_TYPE, indexToType(position));
            f.setArguments(b);
            return f;
        }
    }

    private int indexToType(int index) {
        return index + 1;
    }

    /**
     * Accepts only types 1 to 3. Any other value throws instead of leaving the headers unchanged.
     */
    public void setSelectedTitleColor(int type, boolean isSelected) {
        TextView selectText;
        switch (type) {
            case 1:
                selectText = mAvailableTextView;
                break;
            case 2:
                selectText = mUnavailableTextView;
                break;
            case 3:
                selectText = mUsedTextView;
                break;
            default:
                throw new IllegalStateException("type is not available:type = " + type);
        }
        selectText.setTextColor(getResources().getColor(isSelected ?
                R.color.mibi_text_color_giftcard_header_selected : R.color.mibi_text_color_giftcard_header_default));
    }
}
