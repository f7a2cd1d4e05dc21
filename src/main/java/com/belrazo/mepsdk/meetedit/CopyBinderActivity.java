package com.belrazo.mepsdk.meetedit;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Picks the binder and folder a meet is copied to: the binder picker in a stack, with the
 * launching extras (the meet as "UserBinderVO") as its arguments.
 */
public class CopyBinderActivity extends MXStackActivity {
    public static final int REQUEST_COPY_TO = 1003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra("primary_fragment_clazz") == null) {
            Bundle args = new Bundle();
            if (intent.getExtras() != null) {
                args.putAll(intent.getExtras());
            }
            args.putString("action_type", "action_copy");
            args.putBoolean("only_show_folders", true);
            intent.putExtra("primary_fragment_clazz", SelectBinderFragment.class.getName());
            intent.putExtra("primary_fragment_args", args);
        }
        super.onCreate(savedInstanceState);
    }
}
