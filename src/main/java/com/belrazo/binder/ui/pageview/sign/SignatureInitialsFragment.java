/*
 * Collects a signature text for one file, plus whether it becomes the default, and passes both to
 * a SignaturePresenter. onCreate builds a SignatureFile from the "BinderFileVO" argument and
 * initializes the presenter with it before any view exists. onViewCreated attaches this fragment
 * as the presenter's view and calls getSignaturePath; the presenter then answers through the show
 * methods, which fill the name, hint and preview. Either success callback closes the host
 * activity, and onDestroy detaches and cleans up the presenter.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * Where the user sets the signature text (or initials) to sign a file with, and whether it is the
 * default signature. Args: "BinderObjectVO" (the binder) and "BinderFileVO" (the file).
 */
public class SignatureInitialsFragment extends Fragment implements SignatureView, View.OnClickListener {
    private SignaturePresenter presenter;
    private TextView nameView;
    private EditText signatureEdit;
    private CheckBox defaultCheck;
    private ImageView previewView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new presenter per fragment instance; it is initialized here, so it already holds the
        // file when onViewCreated attaches the view.
        presenter = new SignaturePresenterImpl();
        // The file argument is required, since toSignatureFile is called on it next; a missing
        // binder argument is tolerated by the null check below.
        BinderFileVO fileVO = Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        BinderObjectVO binderVO = Parcels.unwrap(getArguments().getParcelable("BinderObjectVO"));
        SignatureFile file = fileVO.toSignatureFile();
        // The binder's id is used only when the file has none, so an id the file already carries
        // is kept.
        if (file.getObjectId() == null && binderVO != null) {
            file.setObjectId(binderVO.getObjectId());
        }
        presenter.initialize(file);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signature_initials, container, false);
        nameView = view.findViewById(R.id.tv_signature_name);
        signatureEdit = view.findViewById(R.id.et_signature);
        defaultCheck = view.findViewById(R.id.cb_default_signature);
        previewView = view.findViewById(R.id.iv_signature_preview);
        view.findViewById(R.id.btn_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching comes before getSignaturePath so any answer can reach widgets that
        // onCreateView has already bound.
        presenter.attachView(this);
        presenter.getSignaturePath();
    }

    @Override
    public void onDestroy() {
        // Runs in onDestroy rather than onDestroyView, so the presenter stays attached for the
        // fragment's whole life.
        presenter.detachView();
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The text is trimmed, so one made only of spaces is sent as an empty string; the check
        // box decides whether it also becomes the default.
        presenter.saveSignature(signatureEdit.getText().toString().trim(), defaultCheck.isChecked());
    }

    @Override
    public void onSignatureUpdated() {
        // Updating the signature and setting the default both end the screen the same way.
        getActivity().finish();
    }

    @Override
    public void onDefaultSignatureSet() {
        getActivity().finish();
    }

    @Override
    public void showError() {
        UiUtils.showToast(getContext(), R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
    }

    @Override
    public void showSignatureName(String signatureName) {
        nameView.setText(signatureName);
    }

    @Override
    public void showDefaultSignature(String defaultSignature) {
        // The default is set as a hint, not as text, so an untouched field still gives an empty
        // string in onClick.
        signatureEdit.setHint(defaultSignature);
    }

    @Override
    public void showSignaturePreview(String path) {
        // decodeFile returns null for a path it cannot read, and that clears the preview.
        previewView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    @Override
    public void showProgress() {
        ProgressHelper.show(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHelper.hide();
    }
}
