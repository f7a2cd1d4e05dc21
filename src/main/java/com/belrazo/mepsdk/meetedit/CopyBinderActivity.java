package com.belrazo.mepsdk.meetedit;

import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.parceler.Parcels;

/**
 * Picks the binder and folder a meet is copied to: the binder picker in a stack, with the
 * launching extras (the meet as "UserBinderVO") as its arguments. The pick is posted as action
 * 107 with the meet's recording, which the meet's details copy there.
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
            args.putInt("action_id", 107);
            UserBinderVO meet = Parcels.unwrap(args.getParcelable("UserBinderVO"));
            Attachment2 recording = meet == null ? null : meet.toUserBinder().getMeetRecordResource();
            args.putString("record_id", recording == null ? null : recording.getId());
            intent.putExtra("primary_fragment_clazz", SelectBinderFragment.class.getName());
            intent.putExtra("primary_fragment_args", args);
        }
        super.onCreate(savedInstanceState);
    }
}
