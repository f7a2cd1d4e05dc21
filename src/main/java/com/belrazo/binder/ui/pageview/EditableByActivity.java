/*
 * Lets the user pick one of two editor-type values for a binder page and save it. createIntent
 * packs the page into the "BinderPageVO" extra as a Parceler-wrapped value object. onCreate
 * unwraps that extra, checks the radio button that matches the page's stored type, and tints both
 * buttons. Each selection change rebuilds the options menu, whose Save action is enabled only when
 * the choice differs from the stored type. Tapping Save runs performSave, which sends the chosen
 * value through an interactor and either closes the screen or offers a retry dialog.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class EditableByActivity extends BaseActivity2 implements View.OnClickListener {
    private final static String TAG = "EditableByActivity";

    private BinderPage page;

    private RadioGroup radioGroup;

    private Toolbar toolbar;

    private TextView saveTextView;

    private AppCompatRadioButton allRadioButton;
    private AppCompatRadioButton internalOnlyRadioButton;

    /**
     * Returns null when the extra unwraps to null. onCreate then leaves page null, which keeps
     * Save disabled and makes performSave finish at once.
     */
    private BinderPage getPageFromIntent(Intent intent) {
        BinderPageVO pageVO = org.parceler.Parcels.unwrap(intent.getParcelableExtra("BinderPageVO"));
        if(pageVO != null){
            return pageVO.toBinderPage();
        }
        return null;
    }

    /**
     * Unchecked buttons get normalColor and checked ones get highlightColor. The negated attribute
     * in the first spec matches any state that is not checked.
     */
    private ColorStateList createTintList(int normalColor, int highlightColor) {
        final int[] colors = new int[]{normalColor, highlightColor};
        final int[][] states = new int[2][];
        states[0] = new int[]{-android.R.attr.state_checked};
        states[1] = new int[]{android.R.attr.state_checked};
        return new ColorStateList(states, colors);
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        // Retry runs performSave again with whichever button is checked at that moment. Dismiss
        // only closes the dialog and leaves the activity open.
        builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        performSave();
                    }
                }).show();
    }

    public static Intent createIntent(Context context, BinderPage page){
        Intent intent = new Intent(context, EditableByActivity.class);
        // An Application context has no task to start an activity into, so FLAG_ACTIVITY_NEW_TASK
        // is needed in that case.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The extra key must match the one read in getPageFromIntent, or the page arrives as null.
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.copyFrom(page);
        intent.putExtra("BinderPageVO", org.parceler.Parcels.wrap(pageVO));
        return intent;
    }
    /**
     * Saves the selected editor type for the page.
     */
    private void performSave() {
        Log.d(TAG, "performSave: ");

        if(page == null){
            Log.w(TAG, "performSave: invalid page!");
            finish();
            return;
        }

        BinderInteractor interactor = new EditorTypeInteractorImpl();
        interactor.registerListener(page, null);
        int editorType;
        // A checked id of rb_all maps to 0. Any other id, including -1 when nothing is checked,
        // maps to 10.
        int checkedId = radioGroup.getCheckedRadioButtonId();
        if(checkedId == R.id.rb_all){
            editorType = 0;
        } else{
            editorType = 10;
        }
        // On success the activity finishes. On error it stays open and shows the retry dialog, so
        // the user's selection is kept.
        interactor.setSortOrder(editorType, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "updateEditorType: success");
                finish();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateEditorType: errorCode={}, message={}", errorCode, errorMessage);
                showErrorDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // This listener is attached only to the Save text view in the menu's action view, which
        // has the id android.R.id.text1.
        if(id == android.R.id.text1){
            performSave();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_editable_by);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The page is read before the radio buttons are set up, because their initial checked
        // state comes from it.
        if (getIntent() != null) {
           page = getPageFromIntent(getIntent());
        }

        radioGroup = (RadioGroup) findViewById(R.id.group);
        // Rebuilding the menu on each change makes onCreateOptionsMenu work out Save's enabled
        // state again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                invalidateOptionsMenu();
            }
        });

        ColorStateList tintList = createTintList(AppResources.getColor(R.color.clr_slide_text),
                BrandingManager.getInstance().getBrandingColor());

        allRadioButton = (AppCompatRadioButton) findViewById(R.id.rb_all);
        allRadioButton.setSupportButtonTintList(tintList);
        internalOnlyRadioButton = (AppCompatRadioButton) findViewById(R.id.rb_internal_only);
        internalOnlyRadioButton.setSupportButtonTintList(tintList);


        // A stored type other than 0 or 10, for example 5, leaves both buttons unchecked.
        if(page != null){
            int sortNumber = page.getEditorType();
            allRadioButton.setChecked(sortNumber == 0);
            internalOnlyRadioButton.setChecked(sortNumber == 10);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Save is enabled only when the checked button differs from the stored type. With 10
        // stored, checking rb_all gives true. With 0 stored, checking rb_all gives false. With no
        // page, it stays false.
        boolean enable = false;
        if(page != null) {
            int oldType = page.getEditorType();
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if(checkedId == R.id.rb_all) {
                enable = oldType != 0;
            } else if (checkedId == R.id.rb_internal_only && oldType != 10) {
                enable = true;
            }
        }
        Log.d(TAG, "onCreateOptionsMenu: changed={}", enable);
        getMenuInflater().inflate(R.menu.menu_editable_by2, menu);
        MenuItem mItem = menu.findItem(R.id.mi_save);
        View actionView = mItem.getActionView();
        // Without an action view, no Save click handler is attached and saveTextView keeps its
        // previous value.
        if(actionView != null){
            saveTextView = (TextView) actionView.findViewById(android.R.id.text1);
            saveTextView.setOnClickListener(this);
            saveTextView.setText(R.string.Save);
            saveTextView.setEnabled(enable);
        }
        return true;
    }
}
