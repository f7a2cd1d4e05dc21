package com.belrazo.binder.ui.meet.video.thumbs;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The row of participant video thumbnails beside the main video.
 */
public class MXVideoThumbsContainerView extends LinearLayout {

    public enum ThumbsMode {
        COLLAPSED_MODE
    }

    public MXVideoThumbsContainerView(Context context) {
        super(context);
    }
}
