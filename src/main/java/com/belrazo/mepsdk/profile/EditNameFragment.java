/*
 * Lets the user change the first and last name of a user passed in as a Parceler-wrapped
 * UserObjectVO argument. onCreate unwraps that argument into a UserEntity2 and hands it to a new
 * EditNamePresenter. onViewCreated binds the fields, fills them with the stored names and attaches
 * this fragment as the presenter's view. Every text change re-checks whether either name differs
 * from the stored one and enables or greys out the save menu item. Save checks that both names are
 * non-blank, locks the inputs and calls presenter.updateTag, and the presenter answers through
 * setSaveButtonEnabled.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputEditText;
import com.belrazo.binder.ui.branding.widget.BrandingTextInputLayout;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

public class EditNameFragment extends BaseFragment2<TagEditorPresenter> implements ActionStateView
{
    /**
     * Holds the original names that edits are compared against; it stays null when the argument is
     * missing or unwraps to null, and then save can never be enabled.
     */
    private UserEntity2 userObject;
    private Toolbar toolbar;
    private BrandingTextInputLayout firstNameLayout;
    private BrandingTextInputEditText firstNameEdit;
    private BrandingTextInputEditText lastNameEdit;
    private BrandingTextInputLayout lastNameLayout;
    /**
     * Null until onCreateOptionsMenu runs; setSaveEnabled silently does nothing before then.
     */
    private MenuItem editMenuItem;


    /**
     * Save is enabled only when a stored user exists and at least one field differs exactly from
     * its stored value. Example: stored "Ann"/"Lee", typing "Anna" enables save, and deleting the
     * "a" disables it again; a trailing space also counts as a change.
     */
    private void updateSaveState() {
        if (userObject != null && (!firstNameEdit.getText().toString().equals(userObject.getFirstName()) ||
                !lastNameEdit.getText().toString().equals(userObject.getLastName()))) {
            setSaveEnabled(true);
        } else {
            setSaveEnabled(false);
        }
    }

    private void setupActionBar() {
        if (getHostActivity() != null) {
            ((AppCompatActivity) getHostActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getHostActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        }
    }

    /**
     * Keeps the item's enabled state and its icon tint in step, using the branding filter when
     * enabled and the grey filter when disabled.
     */
    private void setSaveEnabled(boolean enabled) {
        if (editMenuItem != null) {
            editMenuItem.setEnabled(enabled);
            Drawable drawable = editMenuItem.getIcon();
            drawable.setColorFilter(enabled ? BrandingManager.getInstance().getBrandingColorFilter() :
                    BrandingManager.getInstance().getDisabledGreyFilter());
        }
    }

    /**
     * Called by the presenter with the update outcome, despite the parameter name. Success returns
     * RESULT_OK to the host and closes it. Failure re-enables the inputs and save item that were
     * locked before the request, then shows an error dialog.
     */
    @Override
    public void setSaveButtonEnabled(boolean success) {
        if (success) {
            getHostActivity().setResult(Activity.RESULT_OK);
            getHostActivity().finish();
        } else {
            setSaveEnabled(true);
            firstNameLayout.setEnabled(true);
            lastNameLayout.setEnabled(true);

            com.belrazo.binder.ui.util.CommonHelper.showErrorDialog(getHostActivity(), null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would never get onCreateOptionsMenu, so editMenuItem would
        // stay null and save could not be tapped.
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The user arrives under the key "UserObjectVO" and is converted to the UserEntity2
            // that the presenter and the comparisons use.
            Parcelable parcelable = arguments.getParcelable("UserObjectVO");
            UserObjectVO user = (UserObjectVO) Parcels.unwrap(parcelable);
            if (user != null) {
                userObject = user.toUserObject();
            }
        }

        // The presenter is created before any view exists; initialize stores the user and builds
        // the interactor that updateTag relies on, and the view is attached later in
        // onViewCreated.
        presenter = new EditNamePresenter();
        presenter.initialize(userObject);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_client_name, menu);
        editMenuItem = menu.findItem(R.id.menu_edit);
        // Starts disabled because the fields hold the unchanged names; later text changes
        // recompute it through updateSaveState.
        setSaveEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_name, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen without saving and without setting a result.
        if (id == android.R.id.home) {
            getHostActivity().finish();
            return true;
        } else if (id == R.id.menu_edit) {
            String firstName = firstNameEdit.getText().toString();
            String lastName = lastNameEdit.getText().toString();
            // A name counts as missing when it is empty or only whitespace; for example "  " trims
            // to "" and fails. Each blank field gets its own error and no request is sent.
            if (StringUtils.isEmpty(firstName) || StringUtils.isEmpty(firstName.trim())
                    || StringUtils.isEmpty(lastName) || StringUtils.isEmpty(lastName.trim())) {
                if (StringUtils.isEmpty(firstName) || StringUtils.isEmpty(firstName.trim())) {
                    firstNameLayout.setError(AppResources.getString(R.string.Required_field));
                }
                if (StringUtils.isEmpty(lastName) || StringUtils.isEmpty(lastName.trim())) {
                    lastNameLayout.setError(AppResources.getString(R.string.Required_field));
                }
            } else {
                // The inputs and save item are locked while the request is in flight, so a second
                // tap cannot submit again; setSaveButtonEnabled unlocks them on failure.
                if (presenter != null) {
                    firstNameLayout.setEnabled(false);
                    lastNameLayout.setEnabled(false);
                    setSaveEnabled(false);

                    // The untrimmed text is sent, so surrounding spaces reach the server.
                    presenter.updateTag(firstNameEdit.getText().toString(), lastNameEdit.getText().toString());
                }
            }
        }

        // Save also falls through to the superclass handler instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        setupActionBar();

        firstNameLayout = (BrandingTextInputLayout) view.findViewById(R.id.ti_first_name);
        firstNameEdit = (BrandingTextInputEditText) view.findViewById(R.id.et_fn);
        // After each edit this re-evaluates save and clears the field's error once it holds any
        // text; whitespace-only text clears the error, but the next save sets it again.
        firstNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateSaveState();
                if (!StringUtils.isEmpty(s.toString())) {
                    firstNameLayout.setErrorEnabled(false);
                }
            }
        });
        lastNameEdit = (BrandingTextInputEditText) view.findViewById(R.id.et_ln);
        lastNameLayout = (BrandingTextInputLayout) view.findViewById(R.id.ti_last_name);
        lastNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateSaveState();
                if (!StringUtils.isEmpty(s.toString())) {
                    lastNameLayout.setErrorEnabled(false);
                }
            }
        });

        // setText fires the watchers, but because the text equals the stored names, save stays
        // disabled.
        if (userObject != null) {
            firstNameEdit.setText(userObject.getFirstName());
            lastNameEdit.setText(userObject.getLastName());
        }

        // Attached last so a presenter callback always finds the fields already bound.
        presenter.attachView(this);
    }
}
