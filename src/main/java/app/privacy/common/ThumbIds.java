/*
 * Holds three consecutive integer resource ID constants named for thumb images.
 */
package app.privacy.common;

public final class ThumbIds {
    public static final int general__shared__thumb_default_horz = 2131231423;
    public static final int general__shared__thumb_default_vert = 2131231424;
    public static final int general__shared__thumb_seek_vert = 2131231425;
}
