package com.zalratec.main.data.account;

import android.content.Context;

import com.zalratec.main.ui.widget.SignatureImage;

/** An account that keeps the user's signature on its server. */
public interface SignatureUploader {
    interface UploadCallback {
        void onSuccess();

        void onError(int code, String text);
    }

    /**
     * The outcome comes back through callback: onSuccess, or onError with a code and text.
     */
    void uploadSignature(Context context, SignatureImage signature, UploadCallback callback);
}
