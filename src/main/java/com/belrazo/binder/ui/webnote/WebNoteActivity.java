/*
 * Hosts the web note editor fullscreen with auto-rotation, and on back asks the editor fragment
 * tagged "fragment_tag_primary" whether it has unsaved changes. Orientation stays locked for the
 * whole decision. It is unlocked at once when there is no fragment or nothing is dirty, and
 * otherwise by either button of the discard confirmation dialog.
 */
package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class WebNoteActivity extends MXStackActivity {

    private static final String TAG = WebNoteActivity.class.getSimpleName();

    @Override
    protected boolean isForceFullscreen() {
        return true;
    }

    @Override
    protected boolean isAutoRotate() {
        return true;
    }

    @Override
    public void onBackPressed() {
        CommonHelper.lockOrientation(true, this);

        WEditorFragment fragment = (WEditorFragment) findFragmentByTag("fragment_tag_primary");
        if (fragment != null) {
            // isDirty is read right after, so it must be refreshed first to reflect the current
            // editor content.
            fragment.refreshDirtyState();
            if (fragment.isDirty) {
                Log.d(TAG, "The editor is dirty.");
                CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(this);
                builder.setMessage(AppResources.getString(R.string.discard_changes_confirm));
                builder.setPositiveButton(R.string.YES, this);
                builder.setNegativeButton(R.string.Cancel, this);
                // Returns with orientation still locked; onClickPositive or onClickNegative,
                // matched by this tag, unlocks it.
                super.showDialog(builder.build(), "discard_changes_confirm");
                return;
            } else {
                // There is nothing to lose, so changes are discarded without asking.
                fragment.discardChanges();
            }
        }

        CommonHelper.lockOrientation(false, this);
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
        // Cancel only unlocks orientation and leaves the editor open with its changes intact.
        if ("discard_changes_confirm".equals(dialog.getTag())) {
            CommonHelper.lockOrientation(false, this);
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        if ("discard_changes_confirm".equals(dialog.getTag())) {
            CommonHelper.lockOrientation(false, this);
            WEditorFragment fragment = (WEditorFragment) findFragmentByTag("fragment_tag_primary");
            if (fragment != null) {
                fragment.discardChanges();
            }
        }
    }

}
