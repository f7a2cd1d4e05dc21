/*
 * Builds a vertical page in code: an optional block of open transactions on top, then a frame
 * filling the remaining height that hosts SignatureFileListFragment for the binder. The binder
 * arrives as a Parceler-wrapped UserBinderVO in the intent built by createIntent, and both counts
 * arrive as int extras. The title starts from the passed document count and is rewritten whenever
 * setFileCount, the SignatureFileListHost method, is called.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.TransactionUtil;

import org.parceler.Parcels;

/**
 * What a binder waits for, opened from the chat's action banner: its open transactions, as the
 * banner counts them (a tap opens one), and the files that wait for signatures. The title counts
 * the files listed.
 */
public class ItemsListActivity extends AppCompatActivity implements SignatureFileListHost {

    /**
     * The extra keys here must match those read in onCreate; the binder is converted to a
     * UserBinderVO so it can travel in the intent.
     */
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
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        FrameLayout content = new FrameLayout(this);
        // The generated id lets the fragment transaction below place the list in this frame.
        content.setId(View.generateViewId());
        UserBinderVO vo = Parcels.unwrap(getIntent().getParcelableExtra("UserBinderVO"));
        // The block appears only when the caller reported at least one pending transaction and the
        // binder unwrapped; its header shows the count that addTransactions finds, not the passed
        // one.
        if (getIntent().getIntExtra("pending_transactions", 0) > 0 && vo != null) {
            addTransactions(page, vo.toUserBinder());
        }
        // Height 0 with weight 1 gives the frame all height the transactions block leaves.
        page.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        setFileCount(getIntent().getIntExtra("pending_documents", 0));
        // On re-creation the fragment manager restores the list itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(content.getId(), SignatureFileListFragment.newInstance(vo == null ? null : vo.toUserBinder()))
                    .commit();
        }
    }

    /** The binder's open transactions, under their count; each opens at its details. */
    private void addTransactions(LinearLayout page, UserBinder binder) {
        TextView header = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, page, false);
        page.addView(header);
        int count = 0;
        for (final Transaction transaction : binder.retrieveTransactions()) {
            // Only open transactions with status at most 30 are listed and counted; an open one
            // with status 40 is skipped.
            if (transaction.isOpen() && transaction.getStatus() <= 30) {
                TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, page, false);
                row.setText(transaction.getTitle());
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TransactionUtil.openTransactionDetail(ItemsListActivity.this, transaction);
                    }
                });
                page.addView(row);
                count++;
            }
        }
        // The header was added first so it sits above the rows, and gets its text only once the
        // loop has the count.
        header.setText(getString(R.string.Pending_transactions_x, count));
    }

    @Override
    public void setFileCount(int count) {
        setTitle(getString(R.string.Pending_documents_x, count));
    }
}
