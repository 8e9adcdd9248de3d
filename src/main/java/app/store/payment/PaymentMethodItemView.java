/*
 * Lays out one row for a payment channel, with a radio button inside its own RadioGroup. The
 * button holds the selection state. Checking goes through the button, and unchecking goes through
 * the group's clearCheck. Each change of the button is forwarded to the registered CheckedListener
 * together with this row.
 */
package app.store.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.pay.PayChannel;
import app.reader.core.ui.widget.SelectableItem;
import app.reader.ui.widget.TextButton;
import app.reader.res.R;

public class PaymentMethodItemView extends LinearLayout implements SelectableItem {

    private PayChannel dataObject;

    private RadioGroup selectContainer;
    private RadioButton selectButton;
    private TextButton methodNameView;
    private TextButton balanceStatusView;
    private CheckedListener checkedListener;

    public PaymentMethodItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Child views are looked up only here, after inflation, so isChecked, setChecked and
        // toggle work only once this has run.
        super.onFinishInflate();
        selectButton = (RadioButton) findViewById(R.id.store__payment_method_item_view__select);
        selectContainer = (RadioGroup) findViewById(R.id.store__payment_method_item_view__select_container);
        methodNameView = (TextButton) findViewById(R.id.store__payment_method_item_view__method_display_name);
        balanceStatusView = (TextButton) findViewById(R.id.store__payment_method_item_view__balance_status);
        selectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedListener != null) {
                    // Passes this row along with the new state, so one listener can serve several
                    // rows and tell them apart.
                    checkedListener.onSelectionChanged(PaymentMethodItemView.this, isChecked);
                }
            }
        });
        // Starts the row unchecked whatever the layout's initial state is.
        selectContainer.clearCheck();
    }

    public PayChannel getDataObject() {
        return dataObject;
    }

    public String getDataObjectId() {
        return dataObject.getChannelName();
    }

    @Override
    public boolean isChecked() {
        return selectButton.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        // Checking sets the button directly, which fires the listener with true. Unchecking clears
        // the whole group, so every button in it ends unchecked.
        if (checked) {
            selectButton.setChecked(true);
        } else {
            selectContainer.clearCheck();
        }
    }

    public void setOnCheckedChangeListener(CheckedListener listener) {
        this.checkedListener = listener;
    }

    @Override
    public void toggle() {
        if (isChecked()) {
            selectContainer.clearCheck();
        } else {
            selectButton.setChecked(true);
        }
    }
}
