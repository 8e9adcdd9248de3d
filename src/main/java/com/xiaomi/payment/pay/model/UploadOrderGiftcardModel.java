/*
 * Sends the payer's gift-card choices for one process to p/uploadGiftcard and reports through a
 * listener. onProgress comes before the request starts, then success or the error code and
 * message. Nothing of the server's answer is read, which is why the result type is Object.
 */
package com.xiaomi.payment.pay.model;

import com.norlatix.common.base.Model;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.task.rxjava.RxBaseErrorHandleTaskListener;
import com.norlatix.common.task.rxjava.RxBasePaymentTask;
import com.xiaomi.payment.data.MibiConstants;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** Tells the server which gift cards the payer chose to pay the order of the process with. */
public class UploadOrderGiftcardModel extends Model {

    public interface OnUploadOrderGiftcardListener {
        void onProgress();

        void onUploadGiftcardError(int errorCode, String description);

        void onUploadGiftcardSuccess();
    }

    private static class UploadTask extends RxBasePaymentTask<Object> {
        UploadTask(Session session, android.content.Context context) {
            super(context, session, Object.class);
        }

        @Override
        protected Connection getConnection(SortedParameter parameter) {
            // This key list adds choosePartnerGiftcard to the keys that the pay request in
            // DoPayModel uses.
            return createConnection(MibiConstants.getUrl("p/uploadGiftcard"), parameter, "processId",
                    "useGiftcard", "choosePartnerGiftcard", "usePartnerGiftcard", "discountGiftcardId");
        }
    }

    public UploadOrderGiftcardModel(Session session) {
        super(session);
    }

    /**
     * The task runs on the io scheduler, and the callbacks after onProgress run on the main
     * thread, so they may touch views.
     */
    public void upload(SortedParameter parameter, final OnUploadOrderGiftcardListener listener) {
        UploadTask task = new UploadTask(getSession(), getContext());
        task.setParams(parameter);
        listener.onProgress();
        Observable.create(task).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RxBaseErrorHandleTaskListener<Object>(getContext()) {
                    @Override
                    protected void handleSuccess(Object result) {
                        listener.onUploadGiftcardSuccess();
                    }

                    @Override
                    protected void handleError(int errorCode, String errorMessage, Throwable throwable) {
                        // Unlike the pay model, no server result is passed on here, only the code
                        // and the message.
                        listener.onUploadGiftcardError(errorCode, errorMessage);
                    }
                });
    }
}
