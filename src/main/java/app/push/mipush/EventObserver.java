package app.push.mipush;

/**
 * Hears the events that push messages announce, such as the user's coupons having changed.
 */
public interface EventObserver {
    /** The events, by the code that a push message's content gives. */
    enum ActionType {
        /**
         * Codes are matched as exact strings, so "01" or " 1" name no event.
         */
        COUPONS_UPDATE("1");

        private final String code;

        ActionType(String code) {
            this.code = code;
        }

        /** The event of the code; null for a code that names none. */
        public static ActionType value(String code) {
            for (ActionType type : values()) {
                // A null code matches nothing, so it gives null.
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return null;
        }
    }

    void onCouponEvent(ActionType action, Object object, boolean inMainThread);
}
