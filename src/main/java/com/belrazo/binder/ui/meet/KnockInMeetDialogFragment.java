/*
 * Bottom-anchored dialog about people asking to join a meet. The nested builder packs a message,
 * an optional second message, a count and a showApprove flag into the arguments, and it hands over
 * the click listener and cancel callback. onViewCreated reads the arguments and picks one of three
 * displays: one waiting name with the approve and deny buttons, or two names, or a name with a
 * count, the last two using the bottom bar instead of the buttons. The listener and callback are
 * held in fields, not in the arguments.
 */
package com.belrazo.binder.ui.meet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

public class KnockInMeetDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Lets the owner react when the dialog is cancelled rather than closed through a button.
     */
    public interface CancelCallback {
        /**
         * The method will be called when the dialog is cancelled.
         */
        void onCancel();
    }

    private TextView messageView;
    private Button approveButton;
    private Button denyButton;

    private LinearLayout bottomLayout;
    private LinearLayout buttonLayout;

    private CancelCallback cancelCallback;
    private View.OnClickListener clickListener;

    public KnockInMeetDialogFragment() {
    }

    /**
     * Approve mode shows the button row and hides the bottom bar. The null check makes a call that
     * comes before the view exists do nothing.
     */
    public void showWaitingMessage(String message) {
        if (messageView != null) {
            messageView.setText(getString(R.string.Msg_waiting_join_your_meet, message));
            buttonLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Count mode: the text is formatted from a name and a number, for example a name and 3, and
     * the bottom bar replaces the buttons.
     */
    public void showJoinCount(String message, int count) {
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppResources.getFormattedString(R.string.Msg_waiting_join, message, count));
        }
    }

    /**
     * Two-name mode uses the same layout as count mode but formats both names into the text.
     */
    public void showNamesWantToJoin(String message1, String message2) {
        if (messageView != null) {
            buttonLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            messageView.setText(AppResources.getFormattedString(R.string.x_and_x_want_to_join_your_meet, message1, message2));
        }
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        // The dialog's own cancel handling runs first; the owner's callback runs afterwards, and
        // only if one was set.
        super.onCancel(dialog);
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setStyle(1, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.knock_in_meet_dlg, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pins the window to the bottom at full width and a height of 144 dp, converted to pixels
        // for the device density.
        getDialog().getWindow().setGravity(Gravity.BOTTOM| Gravity.CENTER_HORIZONTAL);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 144.0F));
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageView = view.findViewById(R.id.tv_msg);
        denyButton = view.findViewById(R.id.btn_deny);
        approveButton = view.findViewById(R.id.btn_approve);
        bottomLayout = view.findViewById(R.id.bottom);
        buttonLayout = view.findViewById(R.id.btn_layout);

        Bundle args = getArguments();
        if (args != null) {
            // showApprove takes priority whatever message2 holds. Otherwise an empty or missing
            // message2 selects count mode, where a missing count reads as 0.
            if (args.getBoolean("showApprove")) {
                showWaitingMessage(args.getString("message"));
            } else {
                if (TextUtils.isEmpty(args.getString("message2"))) {
                    showJoinCount(args.getString("message"), args.getInt("count"));
                } else {
                    showNamesWantToJoin(args.getString("message"), args.getString("message2"));
                }
            }
        }

        // One listener serves all three targets, so it must tell them apart by the clicked view;
        // if none was set, the clicks do nothing.
        denyButton.setOnClickListener(clickListener);
        approveButton.setOnClickListener(clickListener);
        bottomLayout.setOnClickListener(clickListener);
    }

    /**
     * Collects arguments in a Bundle, so the values reach the fragment through setArguments.
     */
    public static class KnockInMeetDialogBuilder {

        private Bundle bundle;

        public KnockInMeetDialogBuilder() {
            bundle = new Bundle();
        }

        public KnockInMeetDialogBuilder setMessage(String message){
            bundle.putString("message", message);
            return this;
        }

        public KnockInMeetDialogBuilder setSecondMessage(String message) {
            bundle.putString("message2", message);
            return this;
        }

        public KnockInMeetDialogBuilder setCount(int count) {
            bundle.putInt("count", count);
            return this;
        }

        /**
         * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException.
         */
        public KnockInMeetDialogBuilder setShowApprove(Boolean value) {
            bundle.putBoolean("showApprove", value);
            return this;
        }

        /**
         * Each call builds a new fragment that shares this builder's Bundle.
         */
        public KnockInMeetDialogFragment build(View.OnClickListener listener, CancelCallback cancelCallback) {
            KnockInMeetDialogFragment fragment = new KnockInMeetDialogFragment();
            fragment.setClickListener(listener);
            fragment.setCancelCallback(cancelCallback);
            fragment.setArguments(bundle);
            return fragment;
        }
    }

}
