/*
 * Lets the signed-in user edit profile fields and saves them through the profile interactor.
 * onViewCreated binds the five inputs, fills them from the current user, and wires the back and
 * save buttons. save validates the names, then sends all five fields in one update call. The owner
 * learns the outcome only through EditProfileListener. Without a listener, the back button does
 * nothing and a successful save is not reported.
 */
package com.belrazo.mepsdk.profile.edit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

/**
 * Edits the signed-in user's name, title and phone numbers; first and last name are required.
 */
public class EditProfileFragment extends BaseFragment {

    public interface EditProfileListener {
        void onSaved();

        void onBack();
    }

    /**
     * Optional, and checked for null at every use.
     */
    private EditProfileListener listener;
    private EditText firstName;
    private EditText lastName;
    private EditText title;
    private EditText phone;
    private EditText extension;

    public void setListener(EditProfileListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_edit_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        firstName = view.findViewById(R.id.edit_profile_first_name);
        lastName = view.findViewById(R.id.edit_profile_last_name);
        title = view.findViewById(R.id.edit_profile_title);
        phone = view.findViewById(R.id.edit_profile_phone);
        extension = view.findViewById(R.id.edit_profile_extension);
        // The inputs are prefilled from the interactor's current user, so saving without edits
        // resends the existing values.
        OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        firstName.setText(user.getFirstName());
        lastName.setText(user.getLastName());
        title.setText(user.getTitle());
        phone.setText(user.getPhoneNumber());
        extension.setText(user.getExtensionPhoneNumber());
        view.findViewById(R.id.edit_profile_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBack();
            }
        });
        view.findViewById(R.id.edit_profile_save).setOnClickListener(v -> save());
    }

    /**
     * Input is trimmed before both the check and the update, so a name made only of spaces counts
     * as empty. The first invalid field gets the error and stops the save, so the last name is
     * checked only once the first name passes.
     */
    private void save() {
        String first = firstName.getText().toString().trim();
        String last = lastName.getText().toString().trim();
        if (TextUtils.isEmpty(first)) {
            firstName.setError(getString(R.string.Required_field));
            return;
        }
        if (TextUtils.isEmpty(last)) {
            lastName.setError(getString(R.string.Required_field));
            return;
        }
        // Title, phone and extension are optional and are sent trimmed, even when empty.
        MyProfileInteractorImpl.getInstance().updateUserProfile(first, last, title.getText().toString().trim(),
                phone.getText().toString().trim(), extension.getText().toString().trim(), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // On success the listener hears onSaved and then onBack, the same back
                        // signal the back button sends.
                        if (listener != null) {
                            listener.onSaved();
                            listener.onBack();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // The callback can arrive after the fragment is detached, when getContext
                        // returns null, and the error is then dropped.
                        if (getContext() != null) {
                            UiUtils.showError(getContext(), message);
                        }
                    }
                });
    }
}
