/*
 * Shows one of two states in a vertical layout inflated from its resource: a spinner, or an error
 * made of an icon, a text and a retry button. startProgress hides the error parts and showError
 * hides the spinner. stopProgress hides only the spinner and leaves the error parts as they are.
 */
package com.norlatix.common.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlatix.common.R;

/**
 * A place that shows either a spinner while something loads, or an error: its icon, its text
 * and a retry button.
 */
public class CommonErrorView extends LinearLayout {
    private ProgressBar mProgress;
    private ImageView mErrorIcon;
    private TextView mErrorText;
    private Button mRetryButton;

    public CommonErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // inflate adds the layout's views as children of this view, so the lookups below find
        // them.
        inflate(context, R.layout.mibi_common_error_view, this);
        mProgress = (ProgressBar) findViewById(R.id.mibi_error_view_progress);
        mErrorIcon = (ImageView) findViewById(R.id.mibi_error_view_icon);
        mErrorText = (TextView) findViewById(R.id.mibi_error_view_text);
        mRetryButton = (Button) findViewById(R.id.mibi_error_view_retry);
    }

    public void startProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mErrorIcon.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mRetryButton.setVisibility(View.GONE);
    }

    public void stopProgress() {
        mProgress.setVisibility(View.GONE);
    }

    public void showError(String error, OnClickListener retryListener) {
        mProgress.setVisibility(View.GONE);
        mErrorIcon.setVisibility(View.VISIBLE);
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(error);
        // A null listener hides the button and also clears the listener it had before.
        mRetryButton.setVisibility(retryListener == null ? View.GONE : View.VISIBLE);
        mRetryButton.setOnClickListener(retryListener);
    }

    /**
     * Changes only the image; when the icon shows is left to startProgress and showError.
     */
    public void setErrorIcon(int resId) {
        mErrorIcon.setImageResource(resId);
    }
}
