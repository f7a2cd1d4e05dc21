/*
 * Binder picker variant that forwards content to a chosen binder after a confirmation.
 * onBinderSelected stores the pick in selectedBinder and shows an OK/Cancel dialog carrying the
 * binder's name. Confirming that dialog passes selectedBinder and the fragment arguments to
 * presenter.forwardBinder. selectedBinder is saved as a parcelled UserBinderVO and restored in
 * onCreate, so a confirmation made after recreation still has its target.
 */
package com.belrazo.binder.select;

import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class ForwardBinderFragment extends SelectBinderFragment {
    private static final String TAG = "forward_binder_fragment";

    private static final String TAG_ACTION_CONFIRM_DLG = "action_confirm_dlg";

    private UserBinder selectedBinder;

    private void showConfirmDialog(UserBinder binder) {
        if (binder == null) {
            Log.w(TAG, "showActionConfirmDialog: invalid binder!");
            return;
        }

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(
                getHostActivity());
        builder.setTitle(R.string.Copy_to);
        builder.setMessage(BinderUtils.getBinderName(binder));
        // The body view comes from getView; for this tag the base implementation returns null.
        builder.setViewProvider(this);
        builder.setPositiveButton(R.string.OK, this);
        builder.setNegativeButton(R.string.Cancel, this);
        showDialog(builder.build(), TAG_ACTION_CONFIRM_DLG);
    }

    @Override
    protected boolean isSelectable(UserBinder binder) {
        // Returning false hides the accessory icon on every row. Selection is instead gated in
        // onBinderSelected by canSelectBinder.
        return false;
    }

    @Override
    protected void onBinderSelected(UserBinder binder) {
        if (!SelectBinderPresenterImpl.canSelectBinder(binder)) {
            Log.w(TAG, "onBoardSelected(), you're viewer!");
            return;
        }

        // Kept in a field because the choice is only acted on later, in onClickPositive.
        selectedBinder = binder;
        showConfirmDialog(binder);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        if (TAG_ACTION_CONFIRM_DLG.equals(dialog.getTag())) {
            UiUtils.hideKeyboard(getHostActivity());
            if (presenter != null) {
                presenter.forwardBinder(selectedBinder, getArguments());
            }
        } else {
            // Other dialogs, such as the create-binder dialog, are handled by the base class.
            super.onClickPositive(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the key that onSaveInstanceState writes; the key is absent when the saved binder
        // was null.
        if (savedInstanceState != null) {
            UserBinderVO vo = Parcels.unwrap(savedInstanceState.getParcelable("UserBinderVO"));
            if (vo != null) {
                selectedBinder = vo.toUserBinder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedBinder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(selectedBinder);
            outState.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }

        super.onSaveInstanceState(outState);
    }
}
