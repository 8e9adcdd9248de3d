/*
 * Presents a list view of BookItem entries and lets the user select several and delete them after
 * a confirmation dialog. The page wraps an AutoBuyView and forwards each ShelfController call it
 * handles, such as range, reset, selection count, animation and refresh, to that view. runOnFinish
 * asks for confirmation, then within the same call sends each selected book an AutoPayEvent built
 * with false, saves it and deletes its file, removes the successful ones from the list and runs
 * the caller's action. Items are loaded again each time the page becomes active.
 */
package app.ui.settings;

import java.util.ArrayList;
import java.util.List;

import android.widget.Toast;

import app.reader.ui.widget.ProgressDialog2;
import app.reader.ui.widget.ToastUtil;
import app.bookshelf.explorer.ShelfController;
import app.book.model.BookItem;
import app.reader.ui.widget.ActionDialog;
import app.core.dialog.ConfirmDialog;
import framework.page.BasePage;
import framework.page.PageHost;
import app.core.ui.scroll.AdEventSource;
import app.reader.common.event.AutoPayEvent;
import app.reader.res.AppResources.StringRes;

public class AutoBuyPage extends BasePage implements ShelfController {

    public AutoBuyPage(PageHost host) {
        super(host);
        setContentView(autoBuyList);
    }


    /**
     * Field initializers run after the BasePage constructor returns and before the constructor
     * body, so getContext() is usable here and setContentView receives a non-null view.
     */
    private final AutoBuyView autoBuyList = new AutoBuyView(getContext(), this);

    @Override
    public void scrollToPosition(int position, int count) {
        autoBuyList.setRange(position, count);
    }

    @Override
    public void animateToPosition(int position, int count) {
    }

    @Override
    public void reset() {
        autoBuyList.reset();
    }

    @Override
    public int getPageCount() {
        // Reports how many entries are currently selected in the list, not a number of pages.
        return autoBuyList.getSelectedCount();
    }

    @Override
    public void startAnimation() {
        autoBuyList.startAnimation();
    }

    @Override
    public void stopAnimation() {
        autoBuyList.stopAnimation();
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getKey() {
        return getString(StringRes.personal__auto_buy_view__delete_text);
    }

    @Override
    public void close() {
        autoBuyList.clearSelection();
    }

    @Override
    protected boolean onBack() {
        // A true result means the list consumed the back press itself, so the page stays open;
        // otherwise normal back handling applies.
        if (autoBuyList != null && autoBuyList.handleBack()) {
            return true;
        }
        return super.onBack();
    }

    @Override
    public boolean isEmpty() {
        return autoBuyList.isEmpty();
    }

    @Override
    public void refresh() {
        autoBuyList.refresh();
    }

    @Override
    public void runOnFinish(final Runnable finishAction) {
        ActionDialog dlg = new ActionDialog(getContext());
        dlg.setTitle(StringRes.personal__auto_buy_view__delete_multiple);
        dlg.setNegativeText(StringRes.general__shared__cancel);
        dlg.setPositiveText(StringRes.general__shared__ok);
        dlg.setCancelOnBack(true);
        dlg.setCancelOnTouchOutside(false);
        dlg.setListener(new ConfirmDialog.FlowTaskListener() {
            // Cancelling leaves the selection in place and never calls finishAction.
            @Override
            public void onCancel(ConfirmDialog sender) {
            }

            @Override
            public void onConfirm(ConfirmDialog acitonDialog) {

                final AdEventSource pd = ProgressDialog2.show(getContext(), "", getString(StringRes.personal__auto_buy_view__deleting), true, true);
                final List<BookItem> failedItems = new ArrayList<BookItem>();
                final List<BookItem> deletedItems = new ArrayList<BookItem>();
                // Entries that are not BookItem instances are skipped and counted as neither
                // failed nor deleted.
                List<Object> itemList = autoBuyList.getSelectedItems();
                for (Object item1 : itemList) {
                    if (item1 instanceof BookItem) {
                        BookItem item = (BookItem) item1;
                        // The event and save happen before the file delete, so a book whose delete
                        // fails still keeps the saved change.
                        item.onAutoPayEvent(new AutoPayEvent(false));
                        item.save();
                        if (!item.deleteFile(true)) {
                            failedItems.add(item);
                        } else {
                            deletedItems.add(item);
                        }
                    }
                }
                // Only the deleted items are removed from the list. When some deletes fail, the
                // toast shows the failure count; when none fail, the success message is shown.
                autoBuyList.removeItems(deletedItems);
                // For example, with three books selected and one failed delete, two rows are
                // removed and the count shown is 1.
                if (failedItems.size() > 0) {
                    ToastUtil.makeText(getContext(), String.format(getString(StringRes.personal__auto_buy_view__delete_count), failedItems.size()), Toast.LENGTH_SHORT).show();
                } else {
                    ToastUtil.makeText(getContext(), StringRes.personal__auto_buy_view__delete_succeed, Toast.LENGTH_SHORT).show();
                }

                // Everything above runs synchronously inside onConfirm, so the progress dialog is
                // dismissed before finishAction runs.
                pd.dismiss();
                finishAction.run();
            }
        });
        dlg.show();
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            // Items are reloaded on every activation, not only on first display.
            autoBuyList.loadItems();
        }
    }
}
