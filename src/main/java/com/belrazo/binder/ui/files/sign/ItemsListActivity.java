package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * The files of a binder that wait for signatures, opened from the chat's action banner. The
 * title counts the files listed.
 */
public class ItemsListActivity extends AppCompatActivity implements SignatureFileListHost {

    public static Intent createIntent(Context context, String binderId, UserBinder binder, int pendingDocuments,
                                      int pendingTransactions) {
        Intent intent = new Intent(context, ItemsListActivity.class);
        intent.putExtra("binder_id", binderId);
        intent.putExtra("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        intent.putExtra("pending_documents", pendingDocuments);
        intent.putExtra("pending_transactions", pendingTransactions);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(View.generateViewId());
        setContentView(content);
        setFileCount(getIntent().getIntExtra("pending_documents", 0));
        if (savedInstanceState == null) {
            UserBinderVO vo = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
            getSupportFragmentManager().beginTransaction()
                    .add(content.getId(), SignatureFileListFragment.newInstance(vo == null ? null : vo.toUserBinder()))
                    .commit();
        }
    }

    @Override
    public void setFileCount(int count) {
        setTitle(getString(R.string.Pending_documents_x, count));
    }
}
