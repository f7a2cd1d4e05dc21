package com.belrazo.binder.ui.emoji;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The emoji panel under a message box. A picked emoji goes to the parent fragment (or else the
 * activity) when it is a Listener.
 */
public class EmojiconFragment extends Fragment {

    public interface Listener {
        void onEmojiconInput(Emojicon emojicon);
    }

    public static EmojiconFragment newInstance() {
        return new EmojiconFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return EmojiUtils.createGrid(inflater.getContext(), emojicon -> {
            Listener listener = getParentFragment() instanceof Listener ? (Listener) getParentFragment()
                    : getActivity() instanceof Listener ? (Listener) getActivity() : null;
            if (listener != null) {
                listener.onEmojiconInput(emojicon);
            }
        });
    }
}
