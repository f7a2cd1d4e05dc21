package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.HighlightType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that shows BBCode rich text (see BBCode). Taps, long presses, touches and taps on
 * links go to the OnViewClickListener.
 */
public class FlexibleRichTextView extends AppCompatTextView {

    public interface OnViewClickListener {
        void onSpanClick(BBCodeSpan span);

        void onImageClick(ImageView view);

        void onViewClick(android.view.View view);

        void onViewLongClick(android.view.View view);

        boolean onViewTouch(android.view.View view);
    }

    private OnViewClickListener listener;
    private boolean linkClickable = true;
    private boolean rootViewClickEnabled = true;
    private boolean needHighLightMentionMe;
    private HighlightType highlightType;

    public FlexibleRichTextView(Context context) {
        super(context);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewClickListener(final OnViewClickListener listener) {
        this.listener = listener;
        if (linkClickable) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (rootViewClickEnabled) {
            setOnClickListener(v -> listener.onViewClick(v));
        }
        setOnLongClickListener(v -> {
            listener.onViewLongClick(v);
            return true;
        });
        setOnTouchListener((v, event) -> listener.onViewTouch(v));
    }

    void onSpanClick(BBCodeSpan span) {
        if (listener != null) {
            listener.onSpanClick(span);
        }
    }

    /**
     * Whether taps on links reach the listener; set before setOnViewClickListener.
     */
    public void setLinkClickable(boolean linkClickable) {
        this.linkClickable = linkClickable;
    }

    /**
     * Images are not drawn inline in this view, so there is nothing to make clickable.
     */
    public void setImgClickable(boolean imgClickable) {
    }

    /**
     * Whether a tap on the view itself reaches the listener; set before setOnViewClickListener.
     */
    public void setRootViewClickEnabled(boolean enabled) {
        this.rootViewClickEnabled = enabled;
    }

    /**
     * Marks each "@name" of the signed-in user in the text set afterwards, in the highlight type.
     */
    public void setNeedHighLightMentionMe(boolean need) {
        this.needHighLightMentionMe = need;
    }

    public void setHighlightType(HighlightType highlightType) {
        this.highlightType = highlightType;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        CharSequence spanned = BBCode.toSpanned(text);
        OrgMember me = needHighLightMentionMe && spanned != null ? MyProfileInteractorImpl.getInstance().getCurrentUser() : null;
        if (me != null && highlightType == HighlightType.BOLD) {
            android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder(spanned);
            Matcher m = Pattern.compile(Pattern.quote("@" + me.getName()), Pattern.CASE_INSENSITIVE).matcher(out);
            while (m.find()) {
                out.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), m.start(), m.end(),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            spanned = out;
        }
        super.setText(spanned, type == BufferType.NORMAL ? BufferType.SPANNABLE : type);
    }
}
