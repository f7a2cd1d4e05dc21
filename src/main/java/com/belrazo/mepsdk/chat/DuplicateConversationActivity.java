package com.belrazo.mepsdk.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.topic.TopicInputView;

import org.parceler.Parcels;

/**
 * Copies a conversation (extra "user_binder") under the topic typed in DuplicateConversationFragment,
 * then opens the copy.
 */
public class DuplicateConversationActivity extends MXStackActivity implements DuplicateConversationView, TopicInputView.Listener {
    private final DuplicateConversationPresenter presenter = new DuplicateConversationPresenter();
    private TopicInputView topicInput;
    private UserBinder binder;
    private boolean topicSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getStringExtra("primary_fragment_clazz") == null) {
            intent.putExtra("primary_fragment_clazz", DuplicateConversationFragment.class.getName());
            intent.putExtra("primary_fragment_args", intent.getExtras());
        }
        super.onCreate(savedInstanceState);
        Object extra = Parcels.unwrap(intent.getParcelableExtra("user_binder"));
        if (extra instanceof UserBinderVO) {
            binder = ((UserBinderVO) extra).toUserBinder();
        }
        presenter.initialize(null);
        presenter.attachView(this);
        getSupportFragmentManager().executePendingTransactions();
        topicInput = (TopicInputView) findFragmentByTag("fragment_tag_primary");
        topicInput.setListener(this);
    }

    @Override
    protected void onDestroy() {
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.Create).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(1).setEnabled(topicSet);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            presenter.duplicateConversation(binder, topicInput.getTopic(), null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTopicChanged(boolean hasTopic) {
        topicSet = hasTopic;
        invalidateOptionsMenu();
    }

    @Override
    public void onConversationCreated(UserBinder binder) {
        MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
        finish();
    }
}
