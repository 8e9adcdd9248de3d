package fm.pelnofen.qtsdk.callbacks;

import fm.pelnofen.qtsdk.QTException;
import fm.pelnofen.qtsdk.entity.UserToken;

/** Stand-in for the partner audio SDK's answer to a sign-in. */
public interface QTAuthCallBack {
    void onCancel();

    void onComplete(UserToken token);

    void onException(QTException exception);
}
