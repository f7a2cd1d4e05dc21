/*
 * Shows a profile card for the user relation passed in the fragment arguments: avatar, display
 * name, an optional job title and a message naming the current organization. onCreate must run
 * first: it unwraps the relation and gives it to a new presenter. onViewCreated then fills the
 * card and attaches the view last. Tapping the start-conversation button asks the presenter to
 * start a conversation. When the presenter reports success through onConversationStarted, the
 * resulting UserBinder is posted on the default EventBus so other screens can react.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.avatar.AvatarHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

public class StartConversationFragment extends BaseFragment2<StartConversationPresenter> implements StartConversationView, View.OnClickListener {
    private MXCoverView avatarView;
    private TextView nameView, titleView, contentView;
    private UserRelation userRelation;
    /**
     * Created in onCreate, so it exists before any view callback; onClick still checks for null
     * before using it.
     */
    private StartConversationPresenter presenter;

    @Override
    public void showError() {
        // A single-button alert whose positive callback is empty, so tapping OK takes no further
        // action.
        MXAlertDialog.showAlert(getActivity(), getString(R.string.Something_went_wrong),
                getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue),
                R.string.OK, new MXAlertDialog.AlertCallback() {
                    @Override
                    public void onPositiveClick() {
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Only the start-conversation button is wired to this listener. userRelation may be null
        // here if the arguments carried no relation.
        if (v.getId() == R.id.btn_start_conversation) {
            if (presenter != null) {
                presenter.startConversation(userRelation);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. If the key is absent, userRelation stays null and the
        // presenter receives null.
        if (getArguments().containsKey("UserRelationVO")) {
            // The relation arrives as a Parceler-wrapped Parcelable and is unwrapped back into a
            // UserRelationVO before being converted.
            UserRelationVO userRelationVO = org.parceler.Parcels.unwrap(getArguments().getParcelable("UserRelationVO"));
            userRelation = userRelationVO.toUserRelation();
        }
        presenter = new StartConversationPresenter();
        presenter.setUserRelation(userRelation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_start_conversation_card, container, false);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        avatarView = view.findViewById(R.id.profile_detail_avatar);
        nameView = view.findViewById(R.id.profile_detail_name);
        titleView = view.findViewById(R.id.profile_detail_title);
        contentView = view.findViewById(R.id.profile_detail_content);
        view.findViewById(R.id.btn_start_conversation).setOnClickListener(this);
        // The rest of this method reads userRelation directly, so a relation must have been
        // supplied in the arguments.
        AvatarHelper.showUserCover(avatarView, userRelation, false);
        String name = ShareUtils.getDisplayName(userRelation);
        nameView.setText(name);
        // The org name is read from the session each time the view is built, and getOrganization()
        // must not be null.
        String org = SessionManager.getInstance().getGroupManager().getOrganization().getName();
        // The same display name is used in both the name view and this message, together with the
        // organization name.
        contentView.setText(getString(R.string.x_has_been_added_to_your_team_at_y, name, org));
        String title = userRelation.getTitle();
        titleView.setText(title);
        // A null or empty title collapses the title view, so the layout does not leave a blank
        // line.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // Attached only after every view is filled, so presenter callbacks never meet an
        // unpopulated card.
        presenter.attachView(this);
    }

    @Override
    public void onConversationStarted(UserBinder userBinder) {
        // The fragment does not navigate itself; it only broadcasts the new UserBinder to EventBus
        // subscribers.
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.belrazo.binder.core.event.UserBinderEvent(userBinder));
    }
}
