/*
 * Shows a flow's name and description in two text fields and, when editable, saves them. The flow
 * comes from a Parceler-wrapped BinderFlowVO in the arguments and is bound to a
 * BinderInfoInteractor. Save runs two server calls in a chain, rename first and then the
 * description, and leaves the screen only after both succeed. The interactor lives until onDestroy
 * or until the next onCreateView replaces it.
 */
package com.belrazo.binder.ui.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.interactor.BinderInfoInteractor;
import com.belrazo.binder.model.interactor.BinderInfoInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * Edits a flow's name and description; read-only unless the "editable" argument is set.
 */
public class FlowEditorFragment extends Fragment {
    public static final String EDITOR_TAG = "FlowEditorFragment";
    private BinderInfoInteractor interactor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_editor, container, false);
        // The arguments must carry the wrapped BinderFlowVO under "BinderFlowVO"; without it
        // unwrap yields nothing to read.
        BinderFlowVO vo = Parcels.unwrap(getArguments().getParcelable("BinderFlowVO"));
        BinderInfo flow = vo.toBinderFlow();
        // A missing "editable" reads as false, so the fields are disabled and the save button
        // hidden.
        boolean editable = getArguments().getBoolean("editable");
        final EditText nameInput = (EditText) view.findViewById(R.id.et_flow_editor_name);
        final EditText descriptionInput = (EditText) view.findViewById(R.id.et_flow_editor_description);
        nameInput.setText(flow.getName());
        descriptionInput.setText(flow.getDescription());
        nameInput.setEnabled(editable);
        descriptionInput.setEnabled(editable);
        // onCreateView can run again on the same fragment, for example when it comes back from the
        // back stack, so the previous interactor is cleaned up before a new one takes its place.
        if (interactor != null) {
            interactor.cleanup();
        }
        interactor = new BinderInfoInteractorImpl();
        interactor.bind(flow, null, null, null, null);
        View save = view.findViewById(R.id.btn_flow_editor_save);
        save.setVisibility(editable ? View.VISIBLE : View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description is sent only after the rename succeeds; if the rename fails its
                // error is shown and the description is never saved.
                interactor.rename(nameInput.getText().toString(), null, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void renamed) {
                        interactor.setDescription(descriptionInput.getText().toString(), new Callback<Void>() {
                            @Override
                            public void onCompleted(Void result) {
                                // The answer can arrive after the fragment has left its activity,
                                // so the screen is closed only when one is still attached.
                                if (getActivity() != null) {
                                    UiUtils.popBackStack(getActivity());
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                UiUtils.showError(getActivity(), message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        UiUtils.showError(getActivity(), message);
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        if (interactor != null) {
            interactor.cleanup();
        }
        super.onDestroy();
    }
}
