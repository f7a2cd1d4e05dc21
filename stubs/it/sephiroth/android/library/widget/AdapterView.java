// Stands in for the AdapterView of the horizontal list view library
// (it.sephiroth.android.library.horizontallistview:hlistview), which no registry here serves.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AdapterView extends ViewGroup {

    public AdapterView(Context context) {
        super(context);
    }
}
