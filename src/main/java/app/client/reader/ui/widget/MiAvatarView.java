/*
 * Shows an account's avatar by decoding the image file at its profile icon path, and falls back to
 * a flat placeholder colour when there is no account, no path, no such file, or a picture that
 * will not decode.
 */
package app.client.reader.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

import app.login.core.AbstractAccountService;

/** The signed-in user's avatar: the picture at the profile's icon path, else a plain placeholder. */
public class MiAvatarView extends ImageView {
    private static final int PLACEHOLDER = 0xFFDDDDDD;

    public MiAvatarView(Context context) {
        this(context, null);
    }

    public MiAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setImageDrawable(new ColorDrawable(PLACEHOLDER));
    }

    public void setMiAccount(AbstractAccountService account) {
        String icon = account == null ? "" : account.getSessionInfo().user.mIconUrl;
        // The file check keeps decodeFile from getting a missing path. A file that fails to decode
        // also gives null, so it shows the placeholder too.
        Bitmap picture = TextUtils.isEmpty(icon) || !new File(icon).isFile() ? null : BitmapFactory.decodeFile(icon);
        if (picture != null) {
            setImageBitmap(picture);
        } else {
            setImageDrawable(new ColorDrawable(PLACEHOLDER));
        }
    }
}
