/*
 * Shows a page's thumbnail as an image that fits its bounds and keeps its aspect ratio. On
 * construction it starts the page's "thumbnail" download under a new random request id; when the
 * download completes with a file path, that file is decoded and set as the image. A tap passes the
 * page to the listener when one is given.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.UUID;

/**
 * The thumbnail of one page of a file; a tap is reported to the listener.
 */
public class PagePreview extends ImageView {

    public interface OnPreviewClickListener {
        void onPreviewClick(BinderPage page);

        void onPageChecked(BinderPage page, boolean checked);
    }

    public PagePreview(Context context, final BinderPage page, final OnPreviewClickListener listener) {
        super(context);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_CENTER);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onPreviewClick(page);
            }
        });
        page.downloadResource("thumbnail", UUID.randomUUID().toString(), new ResourceDownloadCallback("thumbnail",
                new BaseEntity.EntityCallback() {
                    @Override
                    public void onProgress(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onError(String requestId, int errorCode, String message) {
                    }

                    @Override
                    public void onCompleted(String requestId, String filePath) {
                        // A null path leaves the view blank; progress and error reports change
                        // nothing.
                        if (filePath != null) {
                            setImageBitmap(BitmapFactory.decodeFile(filePath));
                        }
                    }
                }));
    }
}
