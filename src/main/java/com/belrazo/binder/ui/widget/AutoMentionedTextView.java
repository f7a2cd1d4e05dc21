/*
 * Drives mention suggestions in two ways: a tokenizer marks the text after the last '@' before the
 * cursor as the token the adapter completes, and a text watcher works out the same query on every
 * change and either reports it to the listener or tells the listener to dismiss.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * A text box that offers people to mention: typing "@" and a name asks the listener for matches,
 * which the adapter shows; a space or the end of the mention dismisses them.
 */
public class AutoMentionedTextView extends AppCompatMultiAutoCompleteTextView {

    public interface OnAutoMentionedListener {
        /**
         * s is what follows the "@".
         */
        void onMentionChanged(CharSequence s);

        void onMentionDismissed();
    }

    private OnAutoMentionedListener mentionListener;

    public AutoMentionedTextView(Context context) {
        this(context, null);
    }

    public AutoMentionedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // One typed character after the token start is enough to start filtering.
        setThreshold(1);
        setTokenizer(new Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                // Walks back to just after the nearest '@', or to 0 when there is none; for "hi
                // @jo" with the cursor at 6 it stops at 4, which gives the token "jo".
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                return i;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // A picked suggestion is followed by a space, which the watcher then treats as the
                // end of the mention.
                return text + " ";
            }
        });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mentionListener == null) {
                    return;
                }
                int cursor = getSelectionStart();
                int at = s.toString().lastIndexOf('@', Math.max(0, cursor - 1));
                // Null when no '@' lies before the cursor; a freshly typed "@" gives the empty
                // query, so onMentionChanged receives "".
                String query = at >= 0 && cursor > at ? s.subSequence(at + 1, cursor).toString() : null;
                // A space in the query, as in "jo x", ends the mention.
                if (query != null && query.indexOf(' ') < 0) {
                    mentionListener.onMentionChanged(query);
                } else {
                    mentionListener.onMentionDismissed();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOnAutoMentionedListener(OnAutoMentionedListener listener) {
        this.mentionListener = listener;
    }
}
