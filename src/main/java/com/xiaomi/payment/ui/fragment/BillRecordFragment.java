/*
 * Shows the signed-in user's bill records as a paged list. The list loads more rows when the user
 * scrolls to the end, and tapping a row opens a detail screen. Long-pressing a row offers a delete
 * after a confirmation dialog. BillRecordTaskAdapter runs BillRecordTask page by page, using the
 * page cursor kept inside the task and a busy flag. BillReordDeleteTaskAdapter deletes the row
 * whose position mSelectPosition recorded when the context menu opened. After a delete, the row is
 * dropped locally, the cursor steps back, and another page is fetched if fewer than 10 rows remain
 * while the server reports more. View fields are filled in doInflateView, which doActivityCreated
 * depends on.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norlatix.common.base.BaseActivity;
import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.base.BasePaymentTask;
import com.norlatix.common.base.BasePaymentTaskAdapter;
import com.norlatix.common.base.TaskManager;
import com.norlatix.common.data.PageableListener;
import com.norlatix.common.data.SortedParameter;
import com.xiaomi.payment.platform.R;
import com.xiaomi.payment.task.BillRecordDeleteTask;
import com.xiaomi.payment.task.BillRecordTask;
import com.xiaomi.payment.ui.adapter.BillRecordAdapter;

import java.util.ArrayList;

public class BillRecordFragment extends BaseFragment {
    private BillRecordAdapter mAdapter;
    /**
     * Position of the long-pressed row, or -1 for none. It is set when the context menu opens and
     * read later by the confirm dialog, the delete request parameters and the delete success
     * handler, so all three act on the same row.
     */
    private int mSelectPosition = -1;
    private BillRecordTaskAdapter mTaskAdapter;
    private BillReordDeleteTaskAdapter mBillReordDeleteTaskAdapter;
    protected ListView mRecordList;
    protected TextView mProgressText;
    protected ProgressBar mProgressBar;
    protected ProgressBar mAppendProgressBar;
    protected TextView mErrorText;
    protected ImageView mErrorIcon;
    protected View mEmptyView;
    protected Button mRetryButton;

    @Override
    public void doActivityCreated(Bundle savedInstState) {
        super.doActivityCreated(savedInstState);
        setTitle(R.string.mibi_bill_record);
        // The adapter is built from mActivity, which doInflateView assigns just before this runs.
        mAdapter = new BillRecordAdapter(mActivity);
        mTaskAdapter =
                new BillRecordTaskAdapter(getActivity(), getTaskManager(), new BillRecordTask(getActivity(), getSession()));
        mBillReordDeleteTaskAdapter = new BillReordDeleteTaskAdapter(getActivity(), getTaskManager(),
                new BillRecordDeleteTask(getActivity(), getSession()));
        mRecordList.setAdapter(mAdapter);
        mRetryButton.setOnClickListener(mRetryButtonListener);
        // Each time the last row scrolls into view, the next page is requested. queryNextPage
        // returns at once while a query is still running, so repeated scroll events do not stack
        // requests.
        mRecordList.setOnScrollListener(new PageableListener() {
            @Override
            public void onScrollToLastItem() {
                mTaskAdapter.queryNextPage();
            }
        });
        mRecordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The adapter is assumed to hold BillRecordItem objects; the chosen item is passed
                // to the detail screen under the key "bill_item".
                bundle.putSerializable("bill_item", (BillRecordTask.Result.BillRecordItem) mAdapter.getItem(position));
                startFragment(RecordDetailFragment.class, bundle);
            }
        });
        mRecordList.setOnCreateContextMenuListener(mListViewCreateContextMenuListener);
        mTaskAdapter.queryFirstPage();
    }

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        View view = inflater.inflate(R.layout.mibi_bill_list, container, false);

        mRecordList = (ListView) view.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        mAppendProgressBar = (ProgressBar) view.findViewById(R.id.append_progress);
        mProgressText = (TextView) view.findViewById(R.id.progress_text);
        mErrorText = (TextView) view.findViewById(R.id.error);
        mErrorIcon = (ImageView) view.findViewById(R.id.error_icon);
        mEmptyView = view.findViewById(R.id.empty);
        mRetryButton = (Button) view.findViewById(R.id.button_retry);

        // The ListView shows mEmptyView in place of the rows whenever the adapter has no items.
        mRecordList.setEmptyView(mEmptyView);
        mActivity = (BaseActivity) getActivity();

        return view;
    }
    
    /**
     * Retry always restarts from the first page, because queryFirstPage resets the task's page
     * cursor before starting.
     */
    private View.OnClickListener mRetryButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mTaskAdapter.queryFirstPage();
        }
    };

    /**
     * Drives BillRecordTask and updates this fragment's views around each request. mTotalNum keeps
     * the total reported by the last successful response. mIsQuerying is true from onPreConnection
     * until onPostConnection and blocks new queries in between.
     */
    private class BillRecordTaskAdapter extends BasePaymentTaskAdapter<BillRecordTask, Void, BillRecordTask.Result> {
     
        private long mTotalNum;
        private boolean mIsQuerying;

        public BillRecordTaskAdapter(Context context, TaskManager taskManager, BillRecordTask task) {
            super(context, taskManager, task);
        }

        @Override
        protected void handleSuccess(BillRecordTask.Result result) {
            ArrayList<BillRecordTask.Result.BillRecordItem> billItems = result.mBillItemsList;
            mTotalNum = result.mTotalNum;
            if (billItems == null || billItems.isEmpty()) {
                if (isFirstPage()) {
                    showError(getString(R.string.mibi_bill_record_empty));
                } else {
                    String info = getString(R.string.mibi_list_item_bottom_hint);
                    Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
                }

                return;
            }
            
            if (isFirstPage()) {
                mAdapter.updateData(billItems);
            } else {
                mAdapter.updateData(billItems, true);
            }

            nextPage();
        }

        public boolean isFirstPage() {
            return ((BillRecordTask) mTask).isFirstPage();
        }

        public void queryFirstPage() {
            // Ignored while a request is in flight, so a retry tap or a reload after a delete
            // cannot overlap a running page load.
            if (mIsQuerying) {
                return;
            }
            ((BillRecordTask) mTask).setFirstPage();
            start();
        }

        /**
         * Runs the task again with whatever page cursor it currently holds, whether advanced by
         * handleSuccess or stepped back after a delete.
         */
        public void queryNextPage() {
            if (mIsQuerying) {
                return;
            }
            restart();
        }

        @Override
        protected void handleError(String errorMessage, int errorCode, BillRecordTask.Result result) {
            if (isFirstPage()) {
                showError(errorMessage);
            } else {
                Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        public void nextPage() {
            ((BillRecordTask) mTask).nextPage();
        }
        
        /**
         * Called after a successful delete, once the removed row has left the adapter.
         */
        public void backStepPageStart() {
            ((BillRecordTask) mTask).backStepPageStart();
        }

        public int getCurPageStart() {
            return ((BillRecordTask) mTask).getCurPageStart();
        }

        public long getBillTotalNum() {
            return mTotalNum;
        }

        @Override
        protected void handleNetworkError(int errorCode, int errorGroup, BillRecordTask.Result result) {
            super.handleNetworkError(errorCode, errorGroup, result);
            if (isFirstPage()) {
                mRetryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected boolean onPostConnection() {
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mAppendProgressBar.setVisibility(View.GONE);
            mIsQuerying = false;
            return super.onPostConnection();
        }

        @Override
        protected void onPreConnection() {
            super.onPreConnection();
            mIsQuerying = true;
            if (((BillRecordTask) mTask).isFirstPage()) {
                mRecordList.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressText.setVisibility(View.VISIBLE);
                mErrorText.setVisibility(View.GONE);
                mErrorIcon.setVisibility(View.GONE);
                mRetryButton.setVisibility(View.GONE);
            } else {
                mAppendProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnCreateContextMenuListener mListViewCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // The cast assumes the menu comes from a long press on a list row.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            mSelectPosition = info.position;
            getActivity().getMenuInflater().inflate(R.menu.mibi_bill_record_menu, menu);
            
            // The header falls back to the delete dialog title formatted with an empty argument.
            // It is replaced by the row's description when a row position is known.
            String string = getString(R.string.mibi_bill_delete_dialog_title, "");
            String menuHeaderTitle = string;
            if (mSelectPosition > -1) {
                BillRecordTask.Result.BillRecordItem item = (BillRecordTask.Result.BillRecordItem) mAdapter.getItem(mSelectPosition);
                menuHeaderTitle = item.mBillRecordDesc;
            }
            menu.setHeaderTitle(menuHeaderTitle);
            menu.findItem(R.id.menu_delete_item).setOnMenuItemClickListener(mMenuItemClickListener);
        }
    };

    private MenuItem.OnMenuItemClickListener mMenuItemClickListener = new MenuItem.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.menu_delete_item) {
                showDeleteConfirmDialog();
                return true;
            }
            return false;
        }

    };

    /**
     * Builds the dialog title from the row type: "charge" uses the recharge title, "trade" uses
     * the consume title, and any other type uses an empty string. That text is then formatted into
     * the delete dialog title. Cancel does nothing. OK starts the delete task, whose parameters
     * are read from mSelectPosition at that point.
     */
    private void showDeleteConfirmDialog() {

        if (-1 == mSelectPosition) {
            return;
        }

        BillRecordTask.Result.BillRecordItem item = (BillRecordTask.Result.BillRecordItem) mAdapter.getItem(mSelectPosition);
        String title = "";
        
        if (TextUtils.equals(item.mBillRecordType, "charge")) {
            title = getString(R.string.mibi_detail_recharge_title);
        } else if (TextUtils.equals(item.mBillRecordType, "trade")) {
            title = getString(R.string.mibi_detail_consume_title);
        } else {
            title = "";
        }
        title = getString(R.string.mibi_bill_delete_dialog_title, title);
        new AlertDialog.Builder(getActivity()).setTitle(title)
                .setMessage(getString(R.string.mibi_bill_delete_message, item.mBillRecordDesc))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mBillReordDeleteTaskAdapter.start();
                    }
                }).show();
    }

    private class BillReordDeleteTaskAdapter extends
            BasePaymentTaskAdapter<BillRecordDeleteTask, Void, BasePaymentTask.Result> {
        public BillReordDeleteTaskAdapter(Context context,
                TaskManager taskManager, BillRecordDeleteTask task) {
            super(context, taskManager, task);
        }

        @Override
        protected void handleSuccess(BasePaymentTask.Result result) {
            ArrayList<BillRecordTask.Result.BillRecordItem> arrayList = new ArrayList<BillRecordTask.Result.BillRecordItem>();
            arrayList.addAll(mAdapter.getData());
            if (!arrayList.isEmpty()) {
                if (mSelectPosition > -1 && mSelectPosition < arrayList.size()) {
                    arrayList.remove(mSelectPosition);
                    mAdapter.updateData(arrayList);
                    mTaskAdapter.backStepPageStart();
                }
                if (arrayList.isEmpty()) {
                    showError(getString(R.string.mibi_bill_record_empty));
                } else {
                    long total = mTaskAdapter.getBillTotalNum();
                    int end = mTaskAdapter.getCurPageStart();
                    if (arrayList.size() < 10
                            && end < total - 1) {
                        mTaskAdapter.queryNextPage();
                    }
                }
            } else {
                mTaskAdapter.queryFirstPage();
            }
        }

        @Override
        protected void handleError(String errorMessage, int errorCode, BasePaymentTask.Result result) {
            Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();;
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter parameters = new SortedParameter();
            if (-1 != mSelectPosition) {
                BillRecordTask.Result.BillRecordItem item = (BillRecordTask.Result.BillRecordItem) mAdapter.getItem(mSelectPosition);
                
                parameters.add("billRecordType", item.mBillRecordType);
                parameters.add("billRecordId", item.mBillId);
                
            }
            return parameters;
        }
    }
    
    /**
     * Only shows the message and icon; hiding the progress views is left to onPostConnection.
     */
    protected void showError(String message) {
        mErrorText.setText(message);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorIcon.setVisibility(View.VISIBLE);

    }
}
