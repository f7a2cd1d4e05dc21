/*
 * Replaces a TextView's text and hint with strings read through the view's Resources when the
 * layout attributes refer to a resource, leaving literal values alone; ViewInflaterRegistry runs
 * it for TextView and its subclasses.
 */
package app.ui.inflate;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

class TextViewInflater implements ViewInflaterRegistry.ViewInflater {

    private void setHintFromResource(View view, String text) {
        ((TextView) view).setHint(text);
    }

    private void setTextFromResource(View view, String text) {
        ((TextView) view).setText(text);
    }

    @Override
    public View inflate(View view, AttributeSet attrs) {
        if (view == null || !getTargetClass().isInstance(view)) {
            return view;
        }

        Resources resources = view.getContext().getResources();
        // attrs must be non-null; both the plain and the android: spelling of each name are
        // accepted.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            switch (attrs.getAttributeName(i)) {
                case "text":
                case "android:text":
                    String text = attrs.getAttributeValue(i);
                    // Only values starting with @ are treated as resource references; if no id can
                    // be read, getAttributeResourceValue returns the 0 default and getString
                    // throws Resources.NotFoundException.
                    if (text != null && text.startsWith("@")) {
                        setTextFromResource(view, resources.getString(attrs.getAttributeResourceValue(i, 0)));
                    }
                    break;

                case "hint":
                case "android:hint":
                    String hint = attrs.getAttributeValue(i);
                    if (hint != null && hint.startsWith("@")) {
                        setHintFromResource(view, resources.getString(attrs.getAttributeResourceValue(i, 0)));
                    }
                    break;

                default:
                    break;
            }
        }
        return view;
    }

    @Override
    public Class<? extends View> getTargetClass() {
        return TextView.class;
    }
}
