package com.norlatix.common.data;

import com.norlatix.common.exception.PaymentException;
import com.xiaomi.payment.data.MibiConstants;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's answer to the payment privacy terms. An answer is committed on the screen and sent
 * to the server before the user's next payment request.
 */
public class PrivacyManager {
    /**
     * Answers the server has not yet accepted, by user id. A user keeps only the latest answer.
     */
    private static final ConcurrentHashMap<String, Boolean> sPending = new ConcurrentHashMap<String, Boolean>();

    /**
     * By user id. A later call for the same user replaces the earlier parameters.
     */
    private static final ConcurrentHashMap<String, SortedParameter> sParams = new ConcurrentHashMap<String, SortedParameter>();

    /** Notes where the user met the terms (the market of the order, the page), for its record. */
    public static void makePrivacyParam(Session session, String marketType, String page) {
        // A null market type or page is left out, since SortedParameter drops null values.
        SortedParameter params = new SortedParameter();
        params.add("marketType", marketType);
        params.add("page", page);
        sParams.put(session.getUserId(), params);
    }

    /** What {@link #makePrivacyParam} noted for the session's user, or nothing. */
    public static SortedParameter getPrivacyParam(Session session) {
        // Returns the stored instance, so changes to it show in later calls. With nothing stored
        // it returns a new empty one, which is not kept.
        SortedParameter params = sParams.get(session.getUserId());
        return params == null ? new SortedParameter() : params;
    }

    public static void commitAgreePrivacy(Session session, boolean agree) {
        sPending.put(session.getUserId(), agree);
    }

    /**
     * Runs before each request of RxBasePaymentTask, and sends nothing without a pending answer. A
     * failed upload does not stop the user's own request.
     */
    public static void uploadPrivacy(Session session) {
        String userId = session.getUserId();
        Boolean agree = sPending.get(userId);
        if (agree == null) {
            return;
        }
        Connection connection = ConnectionFactory.createConnection(null, session,
                MibiConstants.getUrl("privacy/upload"));
        connection.getParameter().add("agree", agree);
        try {
            // Any errcode other than 200 keeps the answer pending.
            if (connection.requestJSON().optInt("errcode") == 200) {
                // Removes the entry only if it still holds the answer sent. An answer committed
                // while the request ran stays pending for the next request.
                sPending.remove(userId, agree);
            }
        } catch (PaymentException e) {
            // sent again before the next request
        }
    }
}
