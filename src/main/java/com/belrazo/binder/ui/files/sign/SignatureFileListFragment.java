/*
 * Lists a binder's signature files, newest update first, with sign and decline buttons on each
 * row. The presenter, attached in onViewCreated, pushes files through setListItems and drives
 * navigation through openSignActivity and openFileDetails. Tapping a row opens the file. The sign
 * button hands the file to the presenter by status and closes the screen. Decline on status 20
 * opens a decline screen for result with request code 125, and its reason returns through
 * onActivityResult to the presenter, while status 10 is discarded directly.
 */
package com.belrazo.binder.ui.files.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrazo.binder.core.base.BaseFragment3;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.ItemAdapter;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXNoDataView;

import org.parceler.Parcels;

import java.util.Comparator;
import java.util.List;

public class SignatureFileListFragment extends BaseFragment3<SignatureFileListPresenter> implements SignatureFileListView, View.OnClickListener {

    private SignatureFileAdapter adapter;
    /**
     * Set only in startDecline for status 20 and read back in onActivityResult, so it names the
     * file the decline reason belongs to.
     */
    private SignatureFile selectedFile; // selected when a decline is requested
    /**
     * Display name of the last file tapped or acted on; showFileDeleted uses it in its alert.
     */
    private String selectedFileName;
    private MXNoDataView noDataView;

    public static SignatureFileListFragment newInstance(UserBinder mUserBinder) {
        SignatureFileListFragment fragment = new SignatureFileListFragment();
        Bundle bundle = new Bundle();
        // With a null binder no argument is added, and onCreate then skips presenter.initialize.
        if (mUserBinder != null) {
            UserBinderVO mUserBinderVO = UserBinderVO.fromUserBinder(mUserBinder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(mUserBinderVO));
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SignatureFileListPresenterImpl();
        UserBinderVO item = null;
        if (super.getArguments() != null) {
            item = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        }
        if (null != item) {
            presenter.initialize(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_sign_file_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noDataView = view.findViewById(R.id.no_data_view);
        // The adapter and empty view are set up before attachView because the presenter may call
        // setListItems as soon as it is attached; setListItems ignores calls while the adapter is
        // null.
        adapter = new SignatureFileAdapter(getContext());
        setListAdapter(adapter);
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<SignatureFile> files) {
        // Null files or a missing adapter leave the list as it is.
        if (files == null || adapter == null) {
            return;
        }
        // The list is replaced rather than merged, then sorted with updatedTimeComparator.
        adapter.clear();
        adapter.setItems(files);
        adapter.sort(updatedTimeComparator);
        // An empty list shows the empty view; the count is also reported to a host that implements
        // SignatureFileListHost.
        if (files.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        if (getHostActivity() instanceof SignatureFileListHost) {
            SignatureFileListHost signatureFileListHost = (SignatureFileListHost) getHostActivity();
            signatureFileListHost.setFileCount(files.size());
        }
    }

    @Override
    public void showFileDeleted() {
        // The OK button only dismisses the alert; the file name is whichever selectedFileName was
        // last set.
        MXAlertDialog.showAlert(getContext(), getString(R.string.file_has_deleted, selectedFileName), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
            }
        });
    }

    @Override
    public void openSignActivity(Binder binder, SignatureFile signFile) {
        BinderObjectVO binderObjectVO = new BinderObjectVO();
        binderObjectVO.copyFrom(binder);
        // Only the object id and item id are filled in, so the sign screen gets a minimal file
        // reference next to the copied binder.
        EntityVO file = new BinderFileVO();
        file.setObjectId(signFile.getObjectId());
        file.setItemId(signFile.getId());
        Bundle bundle = new Bundle();
        bundle.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
        bundle.putParcelable("BinderFileVO", Parcels.wrap(file));
        // Launched through the application context rather than the fragment's own.
        UiUtils.showFragment(AppResources.getAppContext(), MXSignActivity.class, SignatureInitialsFragment.class.getName(), bundle, null);
    }

    @Override
    public void openFileDetails(Binder binder, SignatureFile signFile) {
        ActivityRegistry.startFileDetails(getContext(), binder, signFile, false);
    }

    @Override
    public void showRetryError() {
        Toast.makeText(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue, Toast.LENGTH_LONG).show();
    }

    public void close() {
        getHostActivity().finish();
    }

    /**
     * Sorts by updated time, newest first: for lhs 100 and rhs 200 it returns 1, placing lhs after
     * rhs; equal times return 0.
     */
    private Comparator<SignatureFile> updatedTimeComparator = new Comparator<SignatureFile>() {
        @Override
        public int compare(SignatureFile lhs, SignatureFile rhs) {
            long lTime = lhs.getUpdatedTime();
            long rTime = rhs.getUpdatedTime();
            if (lTime < rTime) {
                return 1;
            } else if (lTime > rTime) {
                return -1;
            }
            return 0;
        }
    };

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SignatureFile signFile = adapter.getItem(position);
        if (signFile != null) {
            selectedFileName = ShareUtils.getFileDisplayName(signFile.getName());
            ActivityRegistry.openSignatureFile(getContext(), presenter.getBinder(), signFile, false);
        }
    }

    private void startDecline(SignatureFile file) {
        // Status 20 opens the decline screen and waits for a reason; status 10 is discarded at
        // once without a reason; other statuses do nothing.
        if (file.getStatus() == 20) {
            selectedFile = file;
            if (presenter != null) {
                // Copies the fragment's arguments so the decline screen also gets UserBinderVO,
                // then adds the file under "KEY_SIGN_FILE" and the binder.
                Bundle b2 = new Bundle(getArguments());
                BinderFileVO fileVO = new BinderFileVO();
                fileVO.copyFrom(file);
                b2.putParcelable("KEY_SIGN_FILE", Parcels.wrap(fileVO));
                BinderObjectVO binderObjectVO = new BinderObjectVO();
                binderObjectVO.copyFrom(presenter.getBinder());
                b2.putParcelable("BinderObjectVO", Parcels.wrap(binderObjectVO));
                // Request code 125 must match the check in onActivityResult.
                UiUtils.startFragmentActivityForResult(getHostActivity(), this, 125, ActivityRegistry.getActivityClass(8), SignDeclineFragment.class.getName(), b2, null);
            }
        } else if (file.getStatus() == 10) {
            if (presenter != null) {
                presenter.discardFile(file);
            }
        }
    }

    private void openFile(SignatureFile file) {
        if (presenter != null) {
            // Status 20 goes to openSignFile and 10 to viewFile; close runs for every status,
            // including ones the presenter is not called for.
            if (file.getStatus() == 20) {
                presenter.openSignFile(file);
            } else if (file.getStatus() == 10) {
                presenter.viewFile(file);
            }
        }
        close();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a cancelled result are ignored; the reason is sent with
        // selectedFile, set when the decline began.
        if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
            String reason = data.getStringExtra("KEY_DECLINE_REASON");
            if (presenter != null) {
                presenter.declineFile(selectedFile, reason);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_right_text) {
            UiUtils.finishActivity(getHostActivity());
        }
    }

    /**
     * Inner, not static, so its view holders can read the presenter's binder and set the
     * fragment's selectedFileName.
     */
    private class SignatureFileAdapter extends ItemAdapter<SignatureFile> {

        public SignatureFileAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View root, Context context, int position) {
            SignatureFile file = getItem(position);
            SignatureFileViewHolder signRequestViewHolder = (SignatureFileViewHolder) root.getTag();
            signRequestViewHolder.bind(file);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            SignatureFileViewHolder viewHolder = new SignatureFileViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            View root = inflater.inflate(R.layout.layout_sign_file_list_item, null);
            viewHolder.declineButton = root.findViewById(R.id.btn_decline);
            viewHolder.signButton = root.findViewById(R.id.btn_sign);
            viewHolder.fileNameView = root.findViewById(R.id.tv_file_name);
            root.setTag(viewHolder);
            return root;
        }

        private class SignatureFileViewHolder implements View.OnClickListener {
            TextView fileNameView;
            Button signButton;
            Button declineButton;

            void bind(SignatureFile file) {
                // In a read-only binder both buttons are disabled, decline turns grey and neither
                // button gets a listener, so onClick never runs for them.
                boolean readOnly = presenter.getBinder().isReadOnly();
                fileNameView.setText(file.getName());
                // Both buttons carry the row's file in their tag, which onClick reads back because
                // a holder is rebound to different files.
                signButton.setTag(file);
                declineButton.setTag(file);
                signButton.setEnabled(!readOnly);
                declineButton.setEnabled(!readOnly);
                declineButton.setTextColor(SignatureFileAdapter.this.getContext().getResources().getColor(readOnly ? R.color.mxGrey20 : R.color.mxColorDanger));
                declineButton.setOnClickListener(readOnly ? null : this);
                signButton.setOnClickListener(readOnly ? null : this);
                signButton.setText(R.string.SIGN);
                declineButton.setText(R.string.Decline);
            }

            @Override
            public void onClick(View v) {
                // Without connectivity the tap is dropped before either button is handled.
                if (!CommonHelper.checkConnectivity(v.getContext())) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.btn_sign) {
                    SignatureFile signatureFile = (SignatureFile) signButton.getTag();
                    selectedFileName = ShareUtils.getFileDisplayName(signatureFile.getName());
                    openFile(signatureFile);
                } else if (id == R.id.btn_decline) {
                    SignatureFile signatureFile = (SignatureFile) declineButton.getTag();
                    selectedFileName = ShareUtils.getFileDisplayName(signatureFile.getName());
                    startDecline(signatureFile);
                }
            }
        }
    }
}
