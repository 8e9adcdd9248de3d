/*
 * Runs one request on the subscribing thread: it checks the network, loads the session's account,
 * uploads domain, device and privacy data, sends the subclass's connection and reads the answer's
 * "errcode" to either fill the result or throw. An expired token leads to one account reload and
 * one more attempt.
 */
package com.norlatix.common.task.rxjava;

import android.content.Context;
import android.util.Log;

import com.norlatix.common.data.Connection;
import com.norlatix.common.data.ConnectionFactory;
import com.norlatix.common.data.DeviceManager;
import com.norlatix.common.data.DomainManager;
import com.norlatix.common.data.PrivacyManager;
import com.norlatix.common.data.Session;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.data.Utils;
import com.norlatix.common.exception.NotConnectedException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServerErrorCodeException;
import com.norlatix.common.exception.ServiceTokenExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

/**
 * A payment request as an observable's source: it asks the server, as {@code BasePaymentTask}
 * does, and emits the filled result, or an error; an answer with an error code other than 200
 * is a {@link ServerErrorCodeException}.
 */
public abstract class RxBasePaymentTask<R> implements Observable.OnSubscribe<R> {
    protected Context mContext;
    protected Session mSession;
    private final Class<R> mResultClass;
    /**
     * Starts empty and setParams never leaves it null, so run and createConnection read it without
     * checks.
     */
    private SortedParameter mParams = new SortedParameter();

    public RxBasePaymentTask(Context context, Session session, Class<R> resultClass) {
        mContext = context;
        mSession = session;
        mResultClass = resultClass;
    }

    public void setParams(SortedParameter parameter) {
        mParams = parameter == null ? new SortedParameter() : parameter;
    }

    @Override
    public void call(Subscriber<? super R> subscriber) {
        R result;
        try {
            // The result class needs an accessible no-argument constructor; without one the
            // failure is thrown out of call instead of going to onError.
            result = mResultClass.newInstance();
            run(mParams, result);
        } catch (PaymentException e) {
            subscriber.onError(e);
            return;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        subscriber.onNext(result);
        subscriber.onCompleted();
    }

    private void run(SortedParameter params, R result) throws PaymentException {
        // Checked first so nothing is loaded or uploaded while offline.
        if (!Utils.isConnected(mContext)) {
            throw new NotConnectedException();
        }
        mSession.load(mContext);
        try {
            connect(params, result);
        } catch (ServiceTokenExpiredException e) {
            Log.e("RxBasePaymentTask", "service token expired, re-login", e);
            // Reloads the account and retries once; a second expiry reaches the subscriber as
            // ServiceTokenExpiredException, an AccountException.
            mSession.reload(mContext);
            connect(params, result);
        }
    }

    private void connect(SortedParameter params, R result) throws PaymentException {
        // These run before every request, the retry included.
        DomainManager.updateDomainByAccount(mSession);
        DeviceManager.uploadDevice(mSession);
        PrivacyManager.uploadPrivacy(mSession);
        JSONObject json = getConnection(params).requestJSON();
        int errorCode;
        try {
            errorCode = json.getInt("errcode");
        } catch (JSONException e) {
            // An answer without a numeric errcode cannot be judged, so it counts as unreadable.
            throw new ResultException("error code not exists", e);
        }
        // Tested before the generic check so 1984 never becomes a ServerErrorCodeException and can
        // trigger the reload in run.
        if (errorCode == 1984) {
            throw new ServiceTokenExpiredException();
        }
        if (errorCode != 200) {
            // The result is partly filled first and attached to the exception for
            // ServerErrorCodeExceptionHandler; a missing errDesc becomes an empty string.
            parseResultInError(json, result);
            throw new ServerErrorCodeException(errorCode, json.optString("errDesc"), json).setTaskResult(result);
        }
        parseResultInSuccess(json, result);
    }

    protected abstract Connection getConnection(SortedParameter parameter);

    /** A connection to the server's path that sends the named parameters of the task's ones. */
    protected Connection createConnection(String url, SortedParameter parameter, String... keys) {
        Connection connection = ConnectionFactory.createConnection(mContext, mSession, url);
        for (String key : keys) {
            // Only the listed keys are sent; a key absent from the task's parameters is looked up
            // as null.
            connection.getParameter().add(key, parameter.get(key));
        }
        return connection;
    }

    protected void parseResultInSuccess(JSONObject json, R result) throws PaymentException {
    }

    /** Reads what an answer with an error code still tells; the error's handlers get the result. */
    protected void parseResultInError(JSONObject json, R result) throws PaymentException {
    }
}
