package com.belrazo.binder.core.options;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;

/**
 * The panel of a chat's "+" button: one button per add-file entry the app offers for the chat
 * (MepClientInternal.buildAddFileEntries). A button carries its host fragment under
 * R.id.tag_key_2, which the entry's click reads.
 */
public class ChatButtonsFragment extends Fragment {

    /**
     * The fragment that holds the chat; the add-file entries start their screens from it.
     */
    public interface Host {
    }

    private Host host;

    public static ChatButtonsFragment newInstance(Host host, String binderId, boolean collapsed) {
        ChatButtonsFragment fragment = new ChatButtonsFragment();
        fragment.host = host;
        Bundle args = new Bundle();
        args.putString("binder_id", binderId);
        args.putBoolean("collapsed", collapsed);
        fragment.setArguments(args);
        return fragment;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    /**
     * The panel was closed.
     */
    public void onCollapsed() {
        getArguments().putBoolean("collapsed", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        for (ChatConfig.AddFileEntry entry : MepClientInternal.buildAddFileEntries(getArguments().getString("binder_id"))) {
            Button button = new Button(inflater.getContext());
            button.setText(entry.getLabelString());
            button.setTag(R.id.tag_key_2, host instanceof Fragment ? host : getParentFragment());
            button.setOnClickListener(entry.getOnClickListener());
            panel.addView(button);
        }
        return panel;
    }
}
