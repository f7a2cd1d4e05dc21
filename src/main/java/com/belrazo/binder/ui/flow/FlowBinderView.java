/*
 * Shows and wires the comment input under a flow's feed, and turns what the user does there into
 * calls on one InputListener. init must run first: it looks up the input, the send, add and more
 * buttons and the hold-to-talk button under the given root, and attaches their handlers. Every
 * setter checks its view for null, so a layout without one of these buttons works and setters
 * called before init do nothing. Each handler reads the listener when the event fires, so
 * setListener can come before or after init. The voice button drives the shared VoiceRecorder,
 * with the recording field tracking whether a recording is running.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.ui.chat.VoiceRecorder;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.mepsdk.R;

/**
 * The comment input under a flow's feed: the text box with its send button, the button held to
 * record a voice comment, and the buttons that add files and show more options.
 */
public class FlowBinderView {

    /**
     * What the user does with the input.
     */
    public interface InputListener {
        void onSendText(String text);

        void onAudioRecorded(String filepath, long timeInMillis);

        void onAudioRecordCancelled();

        void onMoreClicked(View anchorView);

        void onCloseRequested();

        boolean checkRecordPermission();

        void onForwardClicked(View v);

        /**
         * The file picker opens.
         */
        void onFileSelectorShown2();

        void onFileSelectorCancelled();
    }

    private EditText input;
    private View sendButton;
    private View addButton;
    private View moreButton;
    private InputListener listener;
    /**
     * True only from a successful start on ACTION_DOWN until the next up or cancel; an up without
     * a started recording is ignored because of it.
     */
    private boolean recording;

    public static FlowBinderView newInstance() {
        return new FlowBinderView();
    }

    public void init(Activity activity, View root) {
        input = (EditText) root.findViewById(R.id.et_flow_input);
        sendButton = root.findViewById(R.id.btn_flow_send);
        addButton = root.findViewById(R.id.btn_flow_add);
        moreButton = root.findViewById(R.id.btn_flow_more);
        View voiceButton = root.findViewById(R.id.btn_hold_talk);
        if (voiceButton != null) {
            voiceButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onVoiceTouch(event);
                    // Returning true consumes the gesture, so the button keeps getting the up or
                    // cancel that ends the recording.
                    return true;
                }
            });
        }
        if (sendButton != null) {
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = input.getText().toString();
                    // Empty text sends nothing and leaves the input as it is; with no listener the
                    // text is kept too.
                    if (listener != null && !TextUtils.isEmpty(text)) {
                        // The text is already read, so clearing the box here doesn't change what
                        // the listener is given.
                        input.setText("");
                        listener.onSendText(text);
                    }
                }
            });
        }
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFileSelectorShown2();
                    }
                }
            });
        }
        if (moreButton != null) {
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMoreClicked(v);
                    }
                }
            });
        }
    }

    /**
     * Recording runs while the button is held: let go sends it, a cancelled touch drops it.
     */
    private void onVoiceTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Permission is asked on every press; if it is refused, or start returns false,
            // recording stays false and the release is ignored.
            if (listener != null && listener.checkRecordPermission()) {
                VoiceRecorder.getInstance().prepareOutputFile();
                recording = VoiceRecorder.getInstance().start();
            }
        } else if (recording && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            // Cleared before anything else, so a second up or cancel from the same gesture finds
            // no recording and does nothing.
            recording = false;
            boolean cancelled = event.getAction() == MotionEvent.ACTION_CANCEL;
            // The recorder is stopped even when no listener is set, so it never keeps running
            // after the press ends.
            VoiceRecorder.getInstance().stop(cancelled);
            if (listener == null) {
                return;
            }
            if (cancelled) {
                listener.onAudioRecordCancelled();
            } else {
                // Duration is the release time minus the press time, both in milliseconds of
                // uptime: pressed at 1000 and released at 3500 gives 2500.
                listener.onAudioRecorded(VoiceRecorder.getInstance().getOutputPath(), event.getEventTime() - event.getDownTime());
            }
        }
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void setInputEnabled(boolean enabled) {
        if (input != null) {
            input.setEnabled(enabled);
        }
        if (sendButton != null) {
            sendButton.setEnabled(enabled);
        }
    }

    /**
     * Shows or hides the button that adds files.
     */
    public void setBackButtonVisible(boolean visible) {
        if (addButton != null) {
            addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setMoreOptionsVisible(boolean visible) {
        if (moreButton != null) {
            moreButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setMentionAdapter(MentionAdapter adapter) {
        // Only an AutoMentionedTextView takes the adapter; a plain EditText input ignores it.
        if (input instanceof AutoMentionedTextView) {
            ((AutoMentionedTextView) input).setAdapter(adapter);
        }
    }

    /**
     * true puts the cursor in the input and shows the keyboard.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing && input != null) {
            input.requestFocus();
            CommonHelper.showSoftKeyboard(input.getContext(), input);
        }
    }

    public void setFileSelectorShown(boolean shown) {
        if (addButton != null) {
            // The activated state marks the add button while the file picker is open.
            addButton.setActivated(shown);
        }
    }

    /**
     * Closes the keyboard.
     */
    public void dismissPanels() {
        if (input != null) {
            UiUtils.hideKeyboard(input.getContext(), input);
        }
    }
}
