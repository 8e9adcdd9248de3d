/*
 * Holds consecutive integer resource ID constants, grouped in the nested AutoLogIds class; nothing
 * here reads or computes them.
 */
package app.privacy.common;

public final class ResourceIds {

    public static final class AutoLogIds {
        public static final int tag_auto_log__config = 2131298400;
        public static final int tag_auto_log__event_set = 2131298401;
        public static final int tag_auto_log__extra_info = 2131298402;
        public static final int tag_auto_log__item_index = 2131298403;
        public static final int tag_auto_log__layout_id = 2131298404;
    }
}
