package com.belrazo.binder.ui.emoji;

import android.content.Context;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;

/**
 * Putting emoji into a text box, and the grid they are picked from.
 */
public class EmojiUtils {

    /**
     * Replaces the selected text (or inserts at the cursor) with the emoji.
     */
    public static void insertEmojicon(EditText editText, Emojicon emojicon) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
    }

    /**
     * A grid of every emoji; a tap hands the emoji to the listener.
     */
    static GridView createGrid(Context context, final EmojiconFragment.Listener listener) {
        GridView grid = new GridView(context);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(Math.round(48 * context.getResources().getDisplayMetrics().density));
        grid.setGravity(Gravity.CENTER);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, Emojicon.ALL));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onEmojiconInput(new Emojicon(Emojicon.ALL[position]));
            }
        });
        return grid;
    }
}
