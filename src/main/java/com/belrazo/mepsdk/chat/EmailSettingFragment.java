/*
 * Shows one email address on its own screen, with a toolbar back button, a copy-to-clipboard
 * action and an add-to-contacts action. The address is read from the fragment's "email" argument
 * in onCreate and displayed in onViewCreated, and both actions read the same field.
 */
package com.belrazo.mepsdk.chat;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class EmailSettingFragment extends BaseFragment {
    /**
     * Null when the fragment has no arguments or no "email" entry; addContact then leaves the
     * email out of the intent.
     */
    public String email;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            email = args.getString("email");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_conversation_setting_email, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's toolbar becomes the host's action bar; setHasOptionsMenu lets the up
        // arrow's click reach onOptionsItemSelected in this fragment.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            activity.setSupportActionBar((Toolbar) view.findViewById(R.id.conversation_email_toolbar));
            // setup action bar
            ActionBar bar = activity.getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        TextView tv = (TextView) view.findViewById(R.id.conversation_email_address);
        tv.setText(email);

        view.findViewById(R.id.conversation_email_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getHostActivity();
                // Without a host activity there is no context for reaching the clipboard service,
                // so the click does nothing.
                if (context == null) return;

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Plain-text clip labelled "MEP"; the snackbar appears only if the clipboard
                // reports a primary clip after it is set.
                ClipData clip = ClipData.newPlainText("MEP", email);
                clipboard.setPrimaryClip(clip);

                if (clipboard.hasPrimaryClip()) {
                    ChatViewUtils.showSnackbar(view, R.string.Successfully_copied, Snackbar.LENGTH_SHORT);
                }
            }
        });
        view.findViewById(R.id.conversation_email_add_contact_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addContact();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home/up item goes back through the host activity and consumes the event; other items
        // go to the base class.
        if (menuItem.getItemId() == android.R.id.home) {
            if (getHostActivity() != null) {
                getHostActivity().onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void addContact() {
        // ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact
        // or create a new one, prefilled with the address as a work email.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        // If no app can handle the intent, a failure toast is shown instead of a crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.showToast(getContext(), R.string.Failed);
        }
    }
}
