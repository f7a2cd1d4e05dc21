package com.belrazo.binder.ui.emoji;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * The emoji picker that pops up over a message box; a picked emoji goes into the box.
 */
public class EmojiHelper {

    public interface Listener {
        void openEmojiPicker(View anchor);
    }

    public static void showEmojiPicker(final EditText editText) {
        final PopupWindow popup = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(240 * editText.getResources().getDisplayMetrics().density));
        popup.setContentView(EmojiUtils.createGrid(editText.getContext(), emojicon -> {
            EmojiUtils.insertEmojicon(editText, emojicon);
            popup.dismiss();
        }));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.showAsDropDown(editText);
    }
}
