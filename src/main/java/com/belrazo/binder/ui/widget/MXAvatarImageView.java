/*
 * An image view for an avatar. Its border is plain padding, its shape type picks circular or
 * unclipped drawing, and its content description is set to the given initials.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.graphics.Outline;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A user's avatar: the user's picture, or else a picture resource; the user's initials describe
 * it.
 */
public class MXAvatarImageView extends AppCompatImageView {

    public MXAvatarImageView(Context context) {
        super(context);
    }

    public MXAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderWidth(int borderWidth) {
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
    }

    /**
     * 0 clips the avatar to a circle; other types leave it square.
     */
    public void setShapeType(int shapeType) {
        // Type 0 uses an oval outline sized to the view and clips to it; any other type uses the
        // background's outline and turns clipping off.
        if (shapeType == 0) {
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
        } else {
            setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        }
        setClipToOutline(shapeType == 0);
    }

    public void setAvatarPictureResource(int resId) {
        setImageResource(resId);
    }

    public void setAvatar(String path, String initials) {
        setContentDescription(initials);
        // An empty or null path keeps whatever image was shown before; only the description
        // changes.
        if (!TextUtils.isEmpty(path)) {
            setImageURI(Uri.parse(path));
        }
    }
}
