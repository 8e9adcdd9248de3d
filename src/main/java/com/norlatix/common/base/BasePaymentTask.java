package com.norlatix.common.base;

import android.content.Context;
import android.util.Log;

import com.norlatix.common.data.CommonConstants;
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
import com.norlatix.common.exception.ServiceTokenExpiredException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the base paymentTask with common error handling process
 * for payment error which provide a good base to make other task inherited.
 */
public abstract class BasePaymentTask<Progress, TaskResult extends BasePaymentTask.Result>
        extends BaseErrorHandleTask<Progress, TaskResult> {

    protected Context mContext;
    protected Session mSession;
    private boolean mCacheReadEnabled;
    private boolean mCacheWriteEnabled;

    public static class Result extends BaseErrorHandleTask.Result {

        // server error code if appeared
        public int mErrorCode;
        // server error description if appeared
        public String mErrorDesc;
    }

    public BasePaymentTask(Context context, Session session, Class<TaskResult>
            resultClass) {
        super(resultClass);
        mContext = context;
        mSession = session;
    }

    public BasePaymentTask(Context context, Session session, Class<TaskResult>
            resultClass, boolean setJSONElementFallbackEnable) {
        super(resultClass, setJSONElementFallbackEnable);
        mContext = context;
        mSession = session;
    }

    @Override
    protected void run(SortedParameter parameterSet, TaskResult result)
            throws PaymentException {
        // Runs when the device is online, or offline when cached reads are enabled, since a cache
        // reader needs no network. Otherwise it fails fast with NotConnectedException before the
        // session is touched.
        if (Utils.isConnected(mContext) || mCacheReadEnabled) {
            mSession.load(mContext);
            try {
                connect(parameterSet, result);
            } catch (ServiceTokenExpiredException tokenException) {
                Log.e("BasePaymentTask", "service token expired, re-login exception ", tokenException);
                mSession.reload(mContext);
                connect(parameterSet, result);
            }
        } else {
            throw new NotConnectedException();
        }
    }

    protected void connect(SortedParameter parameterSet, TaskResult result) throws PaymentException {
        Connection connection;
        if (mCacheReadEnabled) {
            // Cache reads skip the domain, device and privacy uploads, so a cached request makes
            // no extra network calls first.
            connection = ConnectionFactory.createCacheReaderConnection(getConnection(parameterSet), mSession);
        } else {
            // These three calls run before every live connection, including the retry after a
            // token expiry.
            DomainManager.updateDomainByAccount(mSession);
            DeviceManager.uploadDevice(mSession);
            PrivacyManager.uploadPrivacy(mSession);
            connection = getConnection(parameterSet);
            if (mCacheWriteEnabled) {
                connection = ConnectionFactory.createCacheWriterConnection(connection, mSession);
            }
        }

        JSONObject resultJSONObject = connection.requestJSON();
        // Runs before the error code is checked, so subclasses see every response, even one
        // without "errcode".
        parseResultInCommon(resultJSONObject, result);

        int errorCode;
        try {
            // A missing or non-integer "errcode" is treated as a malformed response and raised as
            // ResultException.
            errorCode = resultJSONObject.getInt("errcode");
        } catch (JSONException e) {
            throw new ResultException("error code not exists", e);
        }

        // Missing "errDesc" yields an empty string rather than null, which the adapter depends on
        // when it builds the tip.
        String errorDesc = resultJSONObject.optString("errDesc");

        result.mErrorCode = errorCode;
        result.mErrorDesc = errorDesc;

        // the service token is no longer valid, the caller reloads the session and retries
        if (result.mErrorCode == 1984) {
            throw new ServiceTokenExpiredException();
        }

        // Only 200 counts as success; every other code, apart from 1984 above, goes to
        // parseResultInError.
        if (errorCode == 200) {
            parseResultInSuccess(resultJSONObject, result);
        } else {
            if (CommonConstants.DEBUG) {
                Log.w("BasePaymentTask", "result error : error code " + errorCode);
                Log.w("BasePaymentTask", "result error : error desc " + errorDesc);
            }

            parseResultInError(resultJSONObject, result);
        }
    }

    /**
     * parse operation when task is finished successfully in both server result level and connection level
     */
    protected void parseResultInSuccess(JSONObject resultJSONObject, TaskResult result)
            throws PaymentException {

    }

    /**
     * parse operation when task is finished successfully in connection level, we can handle error here
     */
    protected void parseResultInCommon(JSONObject resultJSONObject, TaskResult result)
            throws PaymentException {

    }

    /**
     * parse operation when task is finished failed which means erroCode is not 200 in the server summary
     * part, we can handle simple error here
     */
    protected void parseResultInError(JSONObject resultJSONObject, TaskResult result) throws
            PaymentException {

    }

    /**
     * Called again on the token retry, so it should build a new connection from the parameters on
     * each call.
     */
    protected abstract Connection getConnection(SortedParameter parameterSet);
}
