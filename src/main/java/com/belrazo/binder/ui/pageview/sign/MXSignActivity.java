/*
 * Turns back presses into a bottom menu instead of closing. "Sign later" finishes the activity.
 * "Decline" starts the registry activity with SignDeclineFragment as its primary fragment, using
 * request code 125. When that returns RESULT_OK, the binder and file are read from this activity's
 * own "primary_fragment_args", and the signature file is declined with the reason returned under
 * "KEY_DECLINE_REASON". Success finishes the activity; a failure shows a retry toast and keeps the
 * screen open.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.sign.SignDeclineFragment;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.mepsdk.R;

import org.parceler.Parcels;

/**
 * The stack activity the signing screens run in. Closing it asks whether to sign later or to
 * decline; a decline asks for the reason first.
 */
public class MXSignActivity extends MXStackActivity {
    /**
     * Held in a field so the click listener can dismiss it; each back press makes a new menu.
     */
    private PopupWindow closeMenu;

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back alone does not close the activity.
        closeMenu = CommonHelper.createSignMenuPopup(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is dismissed first, so its dismiss listener restores the window before
                // finishing or starting another screen.
                closeMenu.dismiss();
                if (v.getId() == R.id.btn_close_and_sign_later) {
                    // Signing later finishes without declining anything.
                    finish();
                } else if (v.getId() == R.id.btn_close_and_decline_to_sign) {
                    Intent intent = new Intent(MXSignActivity.this, ActivityRegistry.getActivityClass(8));
                    intent.putExtra("primary_fragment_clazz", SignDeclineFragment.class.getName());
                    // 125 is the request code that onActivityResult checks for.
                    startActivityForResult(intent, 125);
                }
            }
        });
        // the menu dims the window; it is lit again however the menu closes
        closeMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                CommonHelper.setWindowAlpha(MXSignActivity.this, 1f);
            }
        });
        // The menu is anchored to the decor view at the bottom with no offset.
        closeMenu.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled decline screen changes nothing, and the menu has already closed.
        if (requestCode == 125 && resultCode == Activity.RESULT_OK) {
            // This requires the launching intent to carry "primary_fragment_args" with both the
            // binder and the file, and it requires a result intent with data.
            Bundle args = getIntent().getBundleExtra("primary_fragment_args");
            BinderObjectVO binderVO = Parcels.unwrap(args.getParcelable("BinderObjectVO"));
            BinderFileVO fileVO = Parcels.unwrap(args.getParcelable("BinderFileVO"));
            // The interactor is made just for this call, for the binder named in the arguments.
            new BinderInteractorImpl(new Binder(binderVO.getObjectId())).declineSignatureFile(fileVO.toSignatureFile(),
                    data.getStringExtra("KEY_DECLINE_REASON"), new Callback<Void>() {
                        @Override
                        public void onCompleted(Void result) {
                            finish();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // The error code and message are ignored; the activity stays open so
                            // the decline can be tried again.
                            UiUtils.showToast(MXSignActivity.this, R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
                        }
                    });
        }
    }
}
