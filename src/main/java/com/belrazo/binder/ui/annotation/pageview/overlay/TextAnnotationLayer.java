/*
 * Hosts a single in-place text editor for a text shape. show replaces any previous editor with a
 * new one built from the shape and the draw callback, places it at the shape's left and top
 * position, and brings up the soft keyboard after a delay. Pressing Done writes the text back to
 * the shape and requests a redraw; hide removes the editor, tells the page control that editing
 * finished, and hides the layer. setPageControl and setDrawCallback need to be called before show.
 */
package com.belrazo.binder.ui.annotation.pageview.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrazo.binder.common.sign.field.SignFieldHelper;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.binder.ui.annotation.pageview.control.PageControl;
import com.belrazo.binder.ui.annotation.pageview.events.ShapeEventListener;
import com.belrazo.binder.ui.annotation.pageview.overlay.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.overlay.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.widget.TextEditView;
import com.belrazo.core.R;

import java.util.List;

import drawing.model.shapes.DrawShape;
import drawing.model.shapes.TextShape;

public class TextAnnotationLayer extends FrameLayout implements PageOverlay, ShapeEventListener, PageOverlay.Callback {

    private TextEditView textEditor;
    private DrawCallback drawCallback;
    /**
     * Shape being edited; set by show and read by layoutEditor and the Done handler.
     */
    private TextShape annotation;
    private PageControl pageControl;

    public TextAnnotationLayer(Context context) {
        super(context);
    }

    @Override
    public void onActivate() {

    }

    @Override
    public void onDeactivate() {

    }

    @Override
    public void setPageSize(float w, float h) {

    }

    @Override
    public boolean scrollBy(float sx, float sy) {
        return false;
    }

    @Override
    public boolean onTap(float tapX, float tapY) {
        return false;
    }

    public void hide() {
        // When an editor exists, the keyboard is closed using its window token before the editor
        // view is removed.
        if (textEditor != null) {
            InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
            removeView(textEditor);
            // Requires the page control to be set whenever an editor exists.
            pageControl.onTextEditFinished();
        }
        setVisibility(GONE);
    }

    @Override
    public void onShapeRemoved(int id, DrawShape comment) {

    }

    @Override
    public void onShapeAdded(int id, DrawShape comment) {

    }

    @Override
    public void onShapesAdded(int id, List<DrawShape> comments) {

    }

    @Override
    public void onShapesRemoved(int id, List<DrawShape> comments) {

    }

    /**
     * Layout the editor.
     */
    public void layoutEditor() {
        // Does nothing before the first show.
        if (textEditor == null) return;
        // Writes into the params object the editor already holds, then asks the editor to update
        // its own layout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textEditor.getLayoutParams();
        params.leftMargin = (int) annotation.getLeftPosition();
        params.topMargin = (int) annotation.getTopPosition();
        // Sign fields keep a fixed height equal to their box height, with text aligned top-left.
        if (SignFieldHelper.isSignField(annotation.getFieldType())) {
            textEditor.setGravity(Gravity.TOP | Gravity.LEFT);
            params.height = (int) annotation.getBoxHeight();
        }

        textEditor.updateLayout();
    }

    public void show(TextShape annotation) {
        // The layer takes focus ahead of its descendants so that the editor can be focused
        // explicitly later.
        setFocusableInTouchMode(true);
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        requestFocus();

        // Only one editor exists at a time; the previous one is discarded.
        if (textEditor != null) {
            removeView(textEditor);
            textEditor = null;
        }

        this.annotation = annotation;
        textEditor = new TextEditView(getContext(), annotation, this.drawCallback);

        textEditor.setBackgroundResource(android.R.color.transparent);
        textEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textEditor.setMinWidth(10);
        if (SignFieldHelper.isSignField(this.annotation.getFieldType())) {
            // In edit mode 4 a sign-field editor has no background; in other modes it uses the
            // focus drawable.
            if (AnnotationModel.getInstance().getEditMode() == 4) {
                textEditor.setBackgroundDrawable(null);
            } else {
                textEditor.setBackgroundResource(R.drawable.sign_localsigned_focus);
            }

            textEditor.setSingleLine(true);
            textEditor.setTextColor(Color.WHITE);
            textEditor.setMinWidth((int)this.annotation.getBoxWidth());
            textEditor.setGravity(Gravity.CENTER_VERTICAL);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The Done action copies the editor's text into the shape and closes the keyboard; other
        // actions are left unhandled.
        textEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                // "Done" button
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // update text
                    TextAnnotationLayer.this.annotation.setText(textEditor.getText().toString());
                    drawCallback.requestRedraw();
                    ret = true;
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textEditor.getWindowToken(), 0);
                }
                return ret;
            }
        });

        addView(textEditor, params);
        // Runs after addView, because layoutEditor edits the layout params that addView attached.
        layoutEditor();

        // Clear focus of the editor and this layer, then request focus on the editor
        // again after a delay and bring up the IME
        textEditor.clearFocus();
        clearFocus();
        // The runnable reads textEditor when it runs, so if show is called again within 300 ms it
        // focuses the newer editor.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                textEditor.requestFocus();
                textEditor.setCursorVisible(true);
                InputMethodManager imm =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(textEditor, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);

        // Except in edit modes 2 and 4, the page scrolls to the shape's offset and left position.
        if (AnnotationModel.getInstance().getEditMode() != 2
                && AnnotationModel.getInstance().getEditMode() != 4)
        pageControl.scrollToPosition(this.annotation.getOffset(), this.annotation.getLeftPosition(), 0.0f);
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {

    }

    @Override
    public boolean onTransform(float sx, float sy, float zoom, float degrees) {
        return false;
    }

    @Override
    public boolean onFling(float start, float end) {
        return false;
    }

    @Override
    public boolean onPointerDown(int pointerCount) {
        return false;
    }

    public void setDrawCallback(DrawCallback drawCallback) {
        this.drawCallback = drawCallback;
    }

    public void setPageControl(PageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void setSelectCallback(SelectCallback callback) {

    }
}
