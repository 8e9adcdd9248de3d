/*
 * Asks the user for a phone number, prefilled from the session's user preferences under
 * "payment_phone_num". On confirm, the input is trimmed, cleaned with the phone formatter and
 * validated. A valid number is saved back to the preferences and returned to the caller with
 * RESULT_OK before the screen closes. An invalid number shows a format error and keeps the screen
 * open.
 */
package com.xiaomi.payment.ui.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlatix.common.base.BaseFragment;
import com.norlatix.common.data.FormatterUtils;
import com.xiaomi.payment.platform.R;

public class GetPhoneNumberFragment extends BaseFragment {

    private Button mConfirmButton;
    private EditText mPhoneNumEdit;
    private TextView mPhoneNumErrorInfo;

    @Override
    public void doActivityCreated(Bundle savedInstState) {
        super.doActivityCreated(savedInstState);

        setTitle(R.string.mibi_title_sms_code);
        setShowBack(false);

        // Prefills the last saved number, or an empty field if none has been stored yet.
        SharedPreferences preferences = mSession.getUserPreferences();
        String phoneNum = preferences.getString("payment_phone_num", "");
        mPhoneNumEdit.setText(phoneNum);
        mPhoneNumEdit.requestFocus();
    }

    private View.OnClickListener mConfirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String enteredText = mPhoneNumEdit.getText().toString().trim();
            // The field has the phone formatter set in doInflateView, so its text is cleaned
            // before validation. The cleaned form is what gets stored and returned.
            String phoneNum = FormatterUtils.clean(enteredText, FormatterUtils.FormatterType.TYPE_PHONE);

            if (FormatterUtils.isValid(phoneNum, FormatterUtils.FormatterType.TYPE_PHONE)) {
                /* save phone number */

                SharedPreferences preferences =
                        mSession.getUserPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("payment_phone_num", phoneNum);
                // apply writes the preference in the background; the number is also returned
                // through the result bundle.
                editor.apply();
                mPhoneNumErrorInfo.setVisibility(View.INVISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("payment_phone_num", phoneNum);
                setResult(Activity.RESULT_OK, bundle);
                finish();
            } else {
                mPhoneNumErrorInfo.setVisibility(View.VISIBLE);
                mPhoneNumErrorInfo.setText(getString(R.string.mibi_get_phone_format_error));
            }
            
        }
    };

    @Override
    public View doInflateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mibi_get_phone_num, null);

        mConfirmButton = (Button) root.findViewById(R.id.button_confirm);
        mConfirmButton.setOnClickListener(mConfirmClickListener);

        mPhoneNumEdit = (EditText) root.findViewById(R.id.edit_phone_num);
        mPhoneNumErrorInfo = (TextView) root.findViewById(R.id.error_info);
        
        // Sets the phone formatter on the input field; the confirm handler cleans the field's text
        // with the same formatter type.
        FormatterUtils.setFormatter(mPhoneNumEdit, FormatterUtils.FormatterType.TYPE_PHONE);

        return root;
    }
}
