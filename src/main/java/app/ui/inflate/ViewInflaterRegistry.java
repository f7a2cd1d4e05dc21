/*
 * Keeps an ordered list of attribute inflaters, each keyed by the View class it handles, and runs
 * every one whose class matches a view.
 */
package app.ui.inflate;

import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class ViewInflaterRegistry {
    interface ViewInflater {
        View inflate(View view, AttributeSet attrs);

        Class<? extends View> getTargetClass();
    }

    private List<Pair<Class<? extends View>, ViewInflater>> inflaters = new ArrayList<>();

    void register(ViewInflater inflater) {
        Class<? extends View> clazz = inflater.getTargetClass();
        // The target class is read once, at registration; a duplicate registration is kept and
        // would run twice.
        inflaters.add(new Pair(clazz, inflater));
    }

    View inflate(View view, AttributeSet attrs) {
        if (view == null) {
            return null;
        }
        View result = view;
        // Inflaters are matched against the original view, results are chained.
        for (Pair<Class<? extends View>, ViewInflater> pair : inflaters) {
            // isInstance also matches subclasses, so a Button, being a TextView, goes through the
            // TextView inflater.
            if (pair.first.isInstance(view)) {
                result = pair.second.inflate(result, attrs);
            }
        }
        return result;
    }
}
