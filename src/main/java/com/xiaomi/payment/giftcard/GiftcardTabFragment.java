/*
 * Shows the gift card list for one type and loads more rows as the user scrolls to the end. The
 * type comes from the arguments and is passed to a GiftcardTabPresenter. The fragment asks the
 * presenter for the first page once when the activity is created, again when retry is tapped, and
 * for the next page when the list reaches its last item. mIsFirstPage is set before each request
 * and decides how the presenter's callbacks show progress and errors. A first page uses a centered
 * spinner and an inline error, while later pages use a small append spinner and a toast.
 */
package com.xiaomi.payment.giftcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.IPresenter;
import com.norlatix.common.data.PageableListener;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.rxjava.RxGiftcardTask;

import java.util.ArrayList;

public class GiftcardTabFragment extends BaseFragment implements GiftcardContract.GiftcardTabView {

    /**
     * This argument key carries the tab type, from 1 to 3, and is set by the host pager.
     */
    public static final String KEY_GIFTCARD_TYPE = "giftcard_type";

    private ListView mGiftcardList;

    private GiftcardAdatper mAdapter;
    private TextView mErrorText;
    /**
     * This flag is set just before each fetch. Callbacks read it to choose between the centered UI
     * and the append UI, so it must change before the request starts.
     */
    private boolean mIsFirstPage;
    private ImageView mErrorIcon;
    private ProgressBar mProgressBar;
    private ProgressBar mAppendProgressBar;
    private TextView mProgressText;
    private Button mRetryButton;
    private View mNoneGiftcardView;
    private GiftcardTabPresenter mGiftcardPresenter;
    private int mGiftcardType;
    /**
     * Makes sure showGiftcards starts the first-page request only once for each fragment instance.
     */
    private boolean mHasShownGiftcards = false;
    private TextView mNoneGiftcardDetailTextView;

    @Override
    protected void handleArguments(Bundle args) {
        super.handleArguments(args);
        mGiftcardType = args.getInt(KEY_GIFTCARD_TYPE);
    }

    /**
     * mGiftcardType must already hold the value from handleArguments here, because the presenter
     * keeps the type it is given.
     */
    @Override
    public IPresenter onCreatePresenter() {
        mGiftcardPresenter = new GiftcardTabPresenter(mGiftcardType);
        return mGiftcardPresenter;
    }

    @Override
    public final View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mibi_giftcard_page, null);
        mGiftcardList = (ListView) view.findViewById(R.id.list);
        mGiftcardList.setVerticalScrollBarEnabled(false);
        mGiftcardList.setOnScrollListener(new PageableListener() {
            @Override
            public void onScrollToLastItem() {
                // Marks the request as a later page before fetching. A failure then shows a toast
                // instead of the inline error and retry button.
                mIsFirstPage = false;
                ((GiftcardTabPresenter) getPresenter()).fetchGiftcards(false);
            }
        });
        mRetryButton = (Button) view.findViewById(R.id.button_retry);
        mErrorText = (TextView) view.findViewById(R.id.error);
        mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mAppendProgressBar = (ProgressBar) view.findViewById(R.id.append_progress);
        mProgressText = (TextView) view.findViewById(R.id.progress_text);
        mNoneGiftcardView = view.findViewById(R.id.none_giftcard);
        mNoneGiftcardDetailTextView = (TextView) view.findViewById(R.id.giftcard_empty_dsc);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts again from the first page. The flag, the centered spinner and the
                // hidden error are all set before the presenter call, so its callbacks render in
                // first-page mode.
                mIsFirstPage = true;
                showLoadingInCenter(true);
                hideErrorView();
                ((GiftcardTabPresenter) getPresenter()).fetchGiftcards(true);
            }
        });
        return view;
    }

    @Override
    public void doActivityCreated(Bundle savedInstanceState) {
        super.doActivityCreated(savedInstanceState);

        setShowActionBar(false);
        // The adapter variant depends on the tab type.
        mAdapter = GiftcardAdapterFactory.create(getActivity(), mGiftcardType);
        mGiftcardList.setAdapter(mAdapter);
        showGiftcards();
    }

    protected void showGiftcards() {
        if (!mHasShownGiftcards) {
            mIsFirstPage = true;
            mGiftcardPresenter.fetchGiftcards(true);
            mHasShownGiftcards = true;
        }
    }

    @Override
    public void showGiftcardEmpty(String giftcardType) {
        showLoadingInCenter(false);
        mNoneGiftcardDetailTextView.setText(
                getString(R.string.mibi_giftcard_empty_detail, giftcardType));
        mNoneGiftcardView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showGiftcardList(boolean isFirstPage, ArrayList<RxGiftcardTask.Result.GiftcardItem> mGiftcards) {
        mGiftcardList.setVisibility(View.VISIBLE);
        hideErrorView();
        showLoadingInCenter(false);

        // The presenter sends a null or empty list here only for later pages, and it means there
        // are no more rows. The user sees a bottom-of-list toast and the adapter is left
        // unchanged.
        if (mGiftcards == null || mGiftcards.isEmpty()) {
            String toastMsg = getResources().getString(R.string.mibi_list_item_bottom_hint);
            Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
        } else if (isFirstPage) {
            mAdapter.updateData(mGiftcards);
        } else {
            mAdapter.updateData(mGiftcards, true);
        }
    }

    @Override
    public void showNetworkError(String errDesc) {
        showLoadingInCenter(false);
        // The retry button appears only when the first page fails. A failure on a later page keeps
        // the current list and shows a toast through showError.
        if (mIsFirstPage) {
            mRetryButton.setVisibility(View.VISIBLE);
        }
        showError(errDesc);
    }

    @Override
    public void handleError(int errCode, String errSummary, Throwable ex) {
        showLoadingInCenter(false);
        showError(errSummary);
    }

    /**
     * errCode is not read here. Only isShow and mIsFirstPage decide what is shown.
     */
    @Override
    public void handleProgress(int errCode, boolean isShow) {
        if (isShow) {
            if (mIsFirstPage) {
                // While the first page loads, the list is hidden so the centered spinner and its
                // text stand alone.
                mGiftcardList.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);
                showLoadingInCenter(true);
                hideErrorView();
            } else {
                mAppendProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding clears both spinners, whichever one was shown.
            showLoadingInCenter(false);
            mAppendProgressBar.setVisibility(View.GONE);
        }
    }


    private void showError(String error) {
        if (mIsFirstPage) {
            mErrorText.setText(error);
            mErrorText.setVisibility(View.VISIBLE);
            mErrorIcon.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }
    }

    private void showLoadingInCenter(boolean isShow) {
        if (isShow) {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
        }
    }

    private void hideErrorView() {
        mErrorText.setVisibility(View.GONE);
        mErrorIcon.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
    }
}
