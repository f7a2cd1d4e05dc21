package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.widget.EditText;

import com.belrazo.binder.ui.annotation.pageview.overlay.callback.DrawCallback;

import drawing.model.shapes.TextShape;

/**
 * Inline editor of a text shape, placed over the shape by its layer.
 */
public class TextEditView extends EditText {
    public TextEditView(Context context, TextShape shape, DrawCallback drawCallback) {
        super(context);
        setText(shape.getText());
    }

    /**
     * Applies the position its layer just set.
     */
    public void updateLayout() {
        requestLayout();
    }
}
