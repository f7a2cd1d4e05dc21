/*
 * Shows one topic field for copying a conversation and reports to a TopicInputView.Listener
 * whether the trimmed topic is non-empty. onCreate unwraps the source binder from the
 * "user_binder" argument. onInitViews then uses it to prefill the field with a "copy of" title, so
 * the prefill happens only if binder is already set when the views are built. getTopic hands the
 * raw field text to whoever collects the topic.
 */
package com.belrazo.mepsdk.chat;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.belrazo.binder.common.base.BaseFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.topic.TopicInputView;

import org.parceler.Parcels;

public class DuplicateConversationFragment extends BaseFragment implements TopicInputView {
    public static final String TAG = DuplicateConversationFragment.class.getName();

    private TextInputLayout topicLayout;
    private EditText topicInput;
    private UserBinder binder;
    /**
     * Stays null until setListener is called, and afterTextChanged checks for null, so edits made
     * before then are not reported.
     */
    private TopicInputView.Listener listener;

    @Override
    public void setListener(final TopicInputView.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.setContentView(R.layout.fragment_duplicate_conversation);
        topicLayout = (TextInputLayout) findViewById(R.id.input_topic);
        topicInput = (EditText) findViewById(R.id.et_topic);
        topicInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (listener != null) {
                    // Whitespace-only text counts as empty: "   " trims to length 0 and reports
                    // false.
                    listener.onTopicChanged(s.toString().trim().length() > 0);
                }
            }
        });
        if (binder != null) {
            String binderTitle = BinderUtils.getBinderTitle(binder);
            // Formats R.string.Copy_of with the existing binder title as its argument.
            String copyTitle = getString(R.string.Copy_of, binderTitle);
            // setText fires afterTextChanged, so a listener that is already registered learns at
            // once that the prefilled topic is non-empty.
            topicInput.setText(copyTitle);
            // Places the cursor after the prefilled text so typing appends to it.
            topicInput.setSelection(copyTitle.length());
        }
    }


    @Override
    public String getTopic() {
        // Unlike the listener check, this returns the text untrimmed, so surrounding spaces are
        // kept.
        return topicInput.getText().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument is a Parceler-wrapped value; if it is missing or is not a UserBinderVO,
            // binder stays null and the field is not prefilled.
            Object unwrapped = Parcels.unwrap(getArguments().getParcelable("user_binder"));
            if (unwrapped instanceof UserBinderVO) {
                this.binder = ((UserBinderVO) unwrapped).toUserBinder();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
