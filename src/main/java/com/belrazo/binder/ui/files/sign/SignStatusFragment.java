/*
 * Shows who has been asked to sign one file and the state of each signer, and closes when that
 * file is deleted. onCreate rebuilds the file from its "BinderFileVO" argument and gives the
 * presenter a binder holding only the board id from the "UserBinderVO" argument. onViewCreated
 * then attaches the presenter, which starts the subscription, and fills the list from the file's
 * signature requests. A deletion reported by the presenter comes back through showFileDeleted,
 * whose alert passes the host activity to UiUtils.finishActivity.
 */
package com.belrazo.binder.ui.files.sign;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.core.base.BaseFragment3;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ItemAdapter;
import com.belrazo.binder.ui.util.AvatarUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

public class SignStatusFragment extends BaseFragment3<SignStatusPresenter> implements ActionBarHost, View.OnClickListener, SignStatusView {
    private SigneeAdapter adapter;
    /**
     * Snapshot of the file taken from the arguments; it supplies the list rows and the action bar
     * title, so it must be set in onCreate before the view or action bar are built.
     */
    private SignatureFile signatureFile;
    /**
     * Display form of the file name, kept for the text of the deletion alert.
     */
    private String fileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created before the arguments are read so that setBinder and initialize
        // below have an object to call.
        presenter = new SignStatusPresenterImpl();
        BinderFileVO file = null;
        if (super.getArguments() != null) {
            file = Parcels.unwrap(super.getArguments().getParcelable("BinderFileVO"));
            signatureFile = file.toSignatureFile();
            fileName = ShareUtils.getFileDisplayName(signatureFile.getName());
        }

        // The binder carries only an id; the presenter passes it to the interactor when the view
        // is attached, so it has to be set here, before onViewCreated.
        UserBinderVO userBinderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            UserBinder userBinder = userBinderVO.toUserBinder();
            Binder binder = new Binder();
            binder.setBinderId(userBinder.getBoardId());
            presenter.setBinder(binder);
        }
        if (file != null) {
            // The presenter keeps its own copy of the file to match against deleted files.
            presenter.initialize(file);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sign_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        adapter = new SigneeAdapter(getContext());
        // Rows come only from the requests in the argument snapshot; the presenter's update
        // callback does nothing, so the list does not change while shown.
        adapter.setItems(signatureFile.getSignatureRequests());
        setListAdapter(adapter);
    }

    @Override
    public ActionBarCallback getActionBarCallback(boolean landscape) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView actionBarView) {
                String title = signatureFile.getName();
                actionBarView.setTitle(title);
                actionBarView.setLeftButtonMode(0);
                actionBarView.hideRightButton();
            }
        };
    }

    private void close() {
        UiUtils.finishActivity(getHostActivity());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Only the left text button is handled, and it closes the screen.
        if (id == R.id.btn_left_text) {
            close();
        }
    }

    @Override
    public void showFileDeleted() {
        // OK is the only button, and it closes the screen, since the file shown here has been
        // deleted.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, fileName), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                close();
            }
        });
    }

    /**
     * Static, so a row depends only on the request passed in; each row view keeps its
     * SigneeViewHolder in its tag, set in newView and read back in bindView.
     */
    private static class SigneeAdapter extends ItemAdapter<SignatureRequest> {

        public SigneeAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View root, Context context, int position) {
            SignatureRequest signatureRequest = getItem(position);
            SigneeViewHolder signRequestViewHolder = (SigneeViewHolder) root.getTag();
            signRequestViewHolder.bind(signatureRequest);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SigneeViewHolder viewHolder = new SigneeViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.layout_signee_item, null);
            viewHolder.avatarView = root.findViewById(R.id.iv_icon);
            viewHolder.nameView = root.findViewById(R.id.tv_name);
            viewHolder.subTitleView = root.findViewById(R.id.tv_sub_title);
            viewHolder.declineReasonView = root.findViewById(R.id.tv_decline_reason);
            viewHolder.statusView = root.findViewById(R.id.tv_status);
            root.setTag(viewHolder);
            return root;
        }

        private static class SigneeViewHolder {
            MXAvatarImageView avatarView;
            TextView nameView;
            TextView subTitleView;
            TextView declineReasonView;
            TextView statusView;

            /**
             * Subtitle and decline reason are hidden first and shown again only for the declined
             * and signed cases, so a row does not keep them from an earlier request. Status 1
             * shows waiting, 2 shows your turn when the actor is the current user and signing
             * otherwise, 3 declined, 4 signed, 5 canceled and 0 void; any other value matches no
             * case and sets no status text.
             */
            void bind(SignatureRequest sr) {
                avatarView.setShapeType(0);
                avatarView.setAvatar(AvatarUtils.getAvatarUrl(sr.getActor()), ShareUtils.getAvatarPlaceholder(sr.getActor()));
                nameView.setText(ShareUtils.getDisplayName(sr.getActor()));
                subTitleView.setVisibility(View.GONE);
                declineReasonView.setVisibility(View.GONE);
                int status = sr.getSignatureStatus();
                switch (status) {
                    case 1:
                        statusView.setText(R.string.WAITING_TO_SIGN);
                        break;
                    case 2:
                        if (sr.getActor().isMyself()) {
                            statusView.setText(R.string.YOUR_TURN);
                        } else {
                            statusView.setText(R.string.SIGNING);
                        }
                        break;
                    case 3:
                        statusView.setText(R.string.DECLINED);
                        subTitleView.setVisibility(View.VISIBLE);
                        declineReasonView.setVisibility(View.VISIBLE);
                        // The subtitle is the declined text, two spaces, then the relative time of
                        // the request's last update.
                        StringBuilder sb = new StringBuilder();
                        sb.append(statusView.getContext().getString(R.string.Declined_to_sign));
                        sb.append("  ");
                        sb.append(CommonHelper.formatRelativeDateTime(subTitleView.getContext(), sr.getUpdatedTime()));
                        subTitleView.setText(sb.toString());
                        // A reason is shown in double quotes, so Wrong date becomes "Wrong date";
                        // an empty or null reason hides the line again after it was made visible
                        // above.
                        if (!TextUtils.isEmpty(sr.getDeclineReason())) {
                            declineReasonView.setText(String.format("\"%s\"", sr.getDeclineReason()));
                        } else {
                            declineReasonView.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        statusView.setText(R.string.Signed);
                        subTitleView.setVisibility(View.VISIBLE);
                        // Same subtitle as a decline, but joined with one space and without a
                        // reason line.
                        StringBuilder sb1 = new StringBuilder();
                        sb1.append(statusView.getContext().getString(R.string.Signed));
                        sb1.append(" ");
                        sb1.append(CommonHelper.formatRelativeDateTime(subTitleView.getContext(), sr.getUpdatedTime()));
                        subTitleView.setText(sb1.toString());
                        break;
                    case 5:
                        statusView.setText(R.string.CANCELED);
                        break;
                    case 0:
                        statusView.setText(R.string.VOID);
                        break;
                }
            }

        }
    }

}
