/*
 * Applies the TextViewInflater pattern to android.widget.Toolbar: a title attribute that refers to
 * a resource is resolved through the view's Resources and set as the toolbar title.
 */
package app.ui.inflate;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toolbar;

class ToolbarInflater implements ViewInflaterRegistry.ViewInflater {

    /**
     * android.widget.Toolbar exists from API 21, hence the TargetApi mark on each method that
     * touches it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTitleFromResource(View view, String text) {
        ((Toolbar) view).setTitle(text);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View inflate(View view, AttributeSet attrs) {
        if (view == null || !getTargetClass().isInstance(view)) {
            return view;
        }

        Resources resources = view.getContext().getResources();
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            switch (attrs.getAttributeName(i)) {
                case "title":
                case "android:title":
                    String title = attrs.getAttributeValue(i);
                    // Literal titles stay as set; a 0 id from getAttributeResourceValue would make
                    // getString throw.
                    if (title != null && title.startsWith("@")) {
                        setTitleFromResource(view, resources.getString(attrs.getAttributeResourceValue(i, 0)));
                    }
                    break;

                default:
                    break;
            }
        }
        return view;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Class<? extends View> getTargetClass() {
        return Toolbar.class;
    }
}
