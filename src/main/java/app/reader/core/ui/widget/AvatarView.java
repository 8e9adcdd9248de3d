/*
 * Shows a user's icon, cropped to fill the view, with a flat colour until the image loads or when
 * there is no address.
 */
package app.reader.core.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import app.reader.core.model.login.UserInfo;

/** A user's avatar: the picture at the user's icon address, a plain placeholder until it comes or without one. */
public class AvatarView extends ImageView {
    private static final int PLACEHOLDER = 0xFFDDDDDD;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setUser(UserInfo user) {
        // Setting the placeholder at once keeps a reused view from showing the previous user's
        // picture.
        setImageDrawable(new ColorDrawable(PLACEHOLDER));
        if (user != null && !TextUtils.isEmpty(user.mIconUrl)) {
            Glide.with(getContext()).load(user.mIconUrl).placeholder(new ColorDrawable(PLACEHOLDER)).into(this);
        } else {
            // A null model still goes through Glide, so any earlier request on this view is
            // cleared and cannot land late.
            Glide.with(getContext()).load((String) null).placeholder(new ColorDrawable(PLACEHOLDER)).into(this);
        }
    }
}
