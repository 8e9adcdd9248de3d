/*
 * Builds an alert dialog from two sources. The builder stores the title and message in the
 * fragment's arguments; the setters on the fragment give up to two buttons. onSaveInstanceState
 * keeps the button texts and onCreateDialog reads them back when the fragment manager creates the
 * dialog again. The buttons must be set before onCreateDialog runs, since it reads the fields
 * then.
 */
package com.norlatix.common.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A dialog of a title, a message and up to two buttons, kept across the activity's restarts by
 * the fragment manager.
 */
public class SimpleDialogFragment extends DialogFragment {
    /** A dialog of text and buttons. */
    public static final int TYPE_ALERT = 1;

    /**
     * positiveRes 0 stands for "no resource"; a text in mPositiveText takes precedence over it.
     */
    private CharSequence mPositiveText;
    private int mPositiveRes;
    private DialogInterface.OnClickListener mPositiveListener;
    private CharSequence mNegativeText;
    private DialogInterface.OnClickListener mNegativeListener;

    /**
     * Collects the title, message and cancelable flag; create returns a fragment that is not yet
     * shown, and the type goes into the arguments under "type".
     */
    public static class SimpleDialogFragmentBuilder {
        private final int mType;
        private String mTitle;
        private String mMessage;
        /**
         * The dialog can be cancelled unless setCancelable(false) is called.
         */
        private boolean mCancelable = true;

        public SimpleDialogFragmentBuilder(int type) {
            mType = type;
        }

        public SimpleDialogFragmentBuilder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public SimpleDialogFragmentBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogFragmentBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public SimpleDialogFragment create() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            Bundle args = new Bundle();
            args.putInt("type", mType);
            args.putString("title", mTitle);
            args.putString("message", mMessage);
            fragment.setArguments(args);
            // Cancelable is set on the fragment itself, not put in the arguments.
            fragment.setCancelable(mCancelable);
            return fragment;
        }
    }

    /**
     * Either overload replaces the positive listener; a text set through the other overload still
     * wins over this resource.
     */
    public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
        mPositiveRes = textRes;
        mPositiveListener = listener;
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("positiveText", mPositiveText);
        outState.putInt("positiveRes", mPositiveRes);
        outState.putCharSequence("negativeText", mNegativeText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null on first creation, when the fields hold just what the setters gave.
        if (savedInstanceState != null) {
            mPositiveText = savedInstanceState.getCharSequence("positiveText");
            mPositiveRes = savedInstanceState.getInt("positiveRes");
            mNegativeText = savedInstanceState.getCharSequence("negativeText");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"));
        // With neither a text nor a resource id other than 0, the dialog has no positive button.
        if (mPositiveText != null) {
            builder.setPositiveButton(mPositiveText, mPositiveListener);
        } else if (mPositiveRes != 0) {
            builder.setPositiveButton(mPositiveRes, mPositiveListener);
        }
        // The dialog has a negative button only when a text was given.
        if (mNegativeText != null) {
            builder.setNegativeButton(mNegativeText, mNegativeListener);
        }
        return builder.create();
    }
}
