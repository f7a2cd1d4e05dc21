package com.belrazo.binder.ui.meet.join;

import android.support.v4.app.Fragment;

/**
 * The screen that joins a meet: it shows the meet and waits in the waiting room until admitted.
 * Its arguments name the meet ("BinderObjectVO") and whether video and audio start on.
 */
public class JoinFragment extends Fragment {
}
