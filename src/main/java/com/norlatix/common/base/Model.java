package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.data.Session;
import com.xiaomi.payment.PaymentApp;

/** The data work behind a presenter: it runs the tasks of one session in the app's context. */
public class Model {
    private final Session mSession;

    public Model(Session session) {
        mSession = session;
    }

    public Context getContext() {
        return PaymentApp.getApp();
    }

    public Session getSession() {
        return mSession;
    }
}
