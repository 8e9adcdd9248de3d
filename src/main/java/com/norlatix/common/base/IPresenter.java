package com.norlatix.common.base;

import android.content.Context;
import android.os.Bundle;

import com.norlatix.common.data.Session;

/** The logic behind a screen, bound to the screen's life: init, attach, detach, release. */
public interface IPresenter {
    void attach(IView view);

    void detach();

    void handleResult(int requestCode, int resultCode, Bundle data);

    void init(Context context, Session session, Bundle arguments, Bundle savedInstanceState);

    void release();

    void save(Bundle outState);
}
