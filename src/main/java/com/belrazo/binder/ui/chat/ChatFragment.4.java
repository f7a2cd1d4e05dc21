package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.common.buttons.ChatButtonsFragment;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.mention.MentionAdapter;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.emoji.EmojiListener;
import com.belrazo.binder.ui.emoji.EmojiconFragment;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.ChatUiUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import java.util.List;
import org.parceler.Parcels;

/**
 * Chat screen fragment: feed list, text input with mentions and emoji, voice recording, add-file
 * button and chat buttons. Its state is tied to one binder, read from the "UserBinderVO" argument.
 */
public class ChatFragment extends BaseFragment2<ChatView>
    implements ChatView2, View.OnClickListener, View.OnFocusChangeListener,
        FeedListAdapter.Listener, View.OnTouchListener, FlowPanel.Listener, EmojiListener.Callback,
        EmojiconFragment.Listener, PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {

    ChatFeedAdapter chatAdapter;

    private MentionAdapter autoCompleteAdapter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private ChatItemVo chatItem;
    private int inputMode = 2;
    private RelativeLayout animationContainer;
    private RelativeLayout rootLayout;
    private View anchorView;
    private View bottomBar;
    private View headerView;
    private View overlayView;
    private LinearLayout bottomPanel;
    private BrandingImageButton addFileButton;
    private ImageButton closeButton;
    private BrandingImageButton brandingButton;
    private TextView titleText;
    private TextView labelText;
    private TextView infoText;
    private ImageView iconView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView detailRichTextView;
    private EmojiconFragment emojiPanel;
    private boolean recording;
    private boolean isRecording;
    private LinearLayout inputLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private AlphaAnimation fadeAnimation;
    private FlowPanel flowHelper;
    private long lastUpdateTime = 0;
    private FileEntity fileEntity = null;
    private FeedItem currentBinder = null;
    private boolean isEditing = false;
    private boolean pendingRefresh = false;
    private boolean cancelled = false;
    private boolean busy = false;
    private boolean initialized = false;
    private ChatButtonsFragment chatButtonsFragment;
    ListView listView;

    private void hideInputKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideKeyboard(getActivity(), messageInput);
    }

    private void checkBeforeShowContextMenu(ChatItemVo feed, final View view) {
        Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
        if (feed == null) {
            getActivity().openContextMenu(view);
            return;
        }
        String binderId = feed.getFeedItem().getBoardId();
        final ChatControllerImpl chatController = (ChatControllerImpl) (ActionListenerManager.getInstance().getObject(binderId, "ChatController"));
        // Null feed or no 2FA listener opens the menu directly. With 2FA, the menu opens only on a
        // true result, and an error leaves it closed.
        if (chatController != null && chatController.get2FAActionListener() != null && isSuccessResponse(feed)) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i("chat_fragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", aBoolean);
                    if (aBoolean) {
                        getActivity().openContextMenu(view);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("chat_fragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }
            });
        } else {
            Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
            getActivity().openContextMenu(view);
        }
    }

    private void restoreDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            // Draft keys are "C_" plus the binder id, and this format must match saveDraft. With
            // binder "b1" the key is "C_b1".
            String key = String.format("C_%s",binderId);
            String draft = DraftStore.get(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            // The draft is removed even when it could not be shown, so a draft is restored at most
            // once.
            DraftStore.remove(key);
        }
    }

    private boolean hasRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // The grant state is read straight after the request is issued, so it shows the state
        // current at that moment, not the answer to the request.
        mPermissionHelper.requestPermission(activity, 20190, null);
        return PermissionHelper.isGranted(activity, "android.permission.RECORD_AUDIO");
    }

    private void saveDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            if (messageInput != null) {
                // Empty input and replies to a selected feed (currentBinder set) are never saved,
                // and an older draft is not cleared here.
                if (!TextUtils.isEmpty(messageInput.getText()) && currentBinder ==null) {
                    DraftStore.put(String.format("C_%s",binderId), messageInput.getText().toString());
                }
            }
        }
    }

    private void updateInputVisibility(boolean isKeyBoardHidden) {
        // Hiding the keyboard only re-shows the input views; bottomBar and closeButton keep their
        // state.
        if (isKeyBoardHidden) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }
        } else if (!(presenter == null)) {
            boolean flag = true;
            // Input stays visible when no feature flags are loaded; otherwise isFrozen() decides.
            if (SessionManager.getInstance().getCurrentFeatureFlags() !=null) {
                flag = SessionManager.getInstance().getCurrentFeatureFlags().isFrozen();
            }
            if (messageInput != null) {
                messageInput.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            if (closeButton != null) {
                if (SessionManager.getInstance().getCurrentFeatureFlags() !=null) {
                    // Without feature flags, the close button keeps the value computed above.
                    flag = SessionManager.getInstance().getCurrentFeatureFlags().canStream() && AppConfig.isAudioSupported();
                }
                closeButton.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void scrollToPosition(int index) {
        if (index < 0) {
            return;
        }
        // The index counts back from the end of the list, headers included. With 50 items and 1
        // header (total 51), index 3 gives 48.
        final int headerIndex = getTotalItemCount() - index;
        // The listener is registered before notifyDataSetChanged so that it catches the layout
        // pass the change triggers.
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, headerIndex));
        chatAdapter.notifyDataSetChanged();
    }

    private void sendMessage(boolean isText) {
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        // Whitespace-only text is dropped without clearing the input.
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (chatController != null && chatController.getChatMessageFilter() != null) {
            // Mentions below are parsed from the filtered text, not the typed text.
            text = chatController.getChatMessageFilter().filter(text);
        }

        if (presenter != null) {
            // With isText true, currentBinder is dereferenced without a null check and must be
            // set.
            if (isText) {
                if (currentBinder.getFeedType() == 260) {
                    ((ChatView) presenter).replyToFeed(currentBinder, text, ChatUiUtils.parseMentions(text, autoCompleteAdapter.getMentionItems()));
                } else if (currentBinder.getFeedType() == 605) {
                    ((ChatView) presenter).forwardFeed(currentBinder, text, ChatUiUtils.parseMentions(text, autoCompleteAdapter.getMentionItems()));
                } else {
                    ((ChatView) presenter).shareFeed(currentBinder, text, ChatUiUtils.parseMentions(text, autoCompleteAdapter.getMentionItems()));
                }
            } else {
                // Modes 1 and 2 both send plain text and mode 0 sends attachments. Any other mode
                // sends nothing, yet the input is still cleared below.
                switch (inputMode) {
                    case 1:
                    case 2:
                        ((ChatView) presenter).sendMessage(text, null, 0L, null, ChatUiUtils.parseMentions(text, autoCompleteAdapter.getMentionItems()));
                        break;
                    case 0:
                        ((ChatView) presenter).onAttachmentsAdded(text, ChatUiUtils.parseMentions(text, autoCompleteAdapter.getMentionItems()));
                        break;
                }
                setPresenterVoice(false);
            }
        }
        if (messageInput != null) {
            messageInput.setText("");
        }
        // Sending always returns to mode 2, whatever mode was used.
        inputMode = 2;
        updateInputHint();
        // Zeroing the timestamp lets the next keystroke notify the presenter at once, without
        // waiting out the 4-second window.
        lastUpdateTime = 0;
        // Posted so the selection runs after the list has taken the new item. count - 1 is the
        // last row.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    private void discardRecording() {
        Log.d("chat_fragment", "discardRecording");
        VoiceRecorder.getInstance().stop2(true);
        // The orientation lock stays in place while the flow panel is visible.
        if (flowHelper != null && !flowHelper.isVisible()) {
            CommonHelper.lockOrientation(false, getActivity());
        }
        // All recording flags are reset together, so a later recording starts from a clean state.
        recording = false;
        chatItem = null;
        isRecording = false;
        cancelled = false;
        busy = false;
        onModeToggled(false);
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    private void setupAddButton(final View parent, boolean isHidden) {
        addFileButton = (BrandingImageButton) parent.findViewById(R.id.iv_addbutton);
        // The button starts disabled. Its selected state carries the saved "ToolbarState" across
        // recreation.
        addFileButton.setEnabled(false);
        addFileButton.setSelected(isHidden);
        addFileButton.setVisibility(!isAddFileAllowed() ? View.GONE : View.VISIBLE);
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_tips_view) && isAddFileAllowed()
                && (Boolean) SharedPrefsUtils.get(AppResources.getAppContext(), "sharing_content_tips", Boolean.TRUE)) {
            // The tips are deferred 100 ms on the current thread's looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTips(addFileButton);
                }
            }, 100);
        }
        View.OnClickListener listener;
        if (presenter.canEdit()) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A selected button skips the 2FA check, so only opening the panel is gated.
                    if (chatController != null && chatController.get2FAActionListener() != null && !addFileButton.isSelected()) {
                        chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean aBoolean) {
                                Log.i("chat_fragment", "ChatFragment add file 2FA: onCompleted() called with: result = {}", aBoolean);
                                if (aBoolean) {
                                    toggleEmojiPanel();
                                    updateExtrasPanel();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e("chat_fragment", "ChatFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                            }
                        });
                    } else {
                        Log.i("chat_fragment", "ChatFragment add file 2FA: no 2FA required");
                        toggleEmojiPanel();
                        updateExtrasPanel();
                    }
                }
            };
            // In the non-edit case the extras panel is brought in line with the current state once
            // at setup.
            updateExtrasPanel();
        }
        addFileButton.setOnClickListener(listener);
    }

    private void setupChatButtons(Bundle savedInstanceState) {
        // After recreation any restored buttons fragment is replaced with a new one bound to the
        // current parent. The parent fragment must implement ChatButtonsFragment.Host or the cast
        // throws.
        if (savedInstanceState != null) {
            chatButtonsFragment = (ChatButtonsFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                FragmentUtils.removeFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            }
            chatButtonsFragment = ChatButtonsFragment.newInstance((ChatButtonsFragment.Host) getParentFragment(), getBinderId(), false);
            Bundle bundle = chatButtonsFragment.getArguments();
            bundle.putString("REQUEST_FROM", "CHAT");
            FragmentUtils.addFragment(getChildFragmentManager(), chatButtonsFragment, bundle, R.id.layout_chat_buttons);
        } else if (chatButtonsFragment == null) {
            chatButtonsFragment = ChatButtonsFragment.newInstance((ChatButtonsFragment.Host) getParentFragment(), getBinderId(), false);
            Bundle bundle = chatButtonsFragment.getArguments();
            bundle.putString("REQUEST_FROM", "CHAT");
            FragmentUtils.addFragment(getChildFragmentManager(), chatButtonsFragment, bundle, R.id.layout_chat_buttons);
        } else {
            // Same instance without recreation: the fragment is looked up again and rebound to the
            // current parent.
            chatButtonsFragment = (ChatButtonsFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                chatButtonsFragment.setHost((ChatButtonsFragment.Host) getParentFragment());
            }
        }
    }

    private String getBinderId() {
        if (this.getArguments() == null) {
            return null;
        }
        // The binder id comes from the "UserBinderVO" argument. null when there are no arguments
        // or no such entry.
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder().getBoardId();
        }
        return null;
    }

    private void setRecordingMode(boolean isRecording) {
        if (isRecording) {
            onModeToggled(false);
            anchorView.setVisibility(View.VISIBLE);
            brandingButton.setVisibility(View.INVISIBLE);
            addFileButton.setVisibility(View.INVISIBLE);
            if (rootLayout != null) {
                rootLayout.setVisibility(View.INVISIBLE);
            }
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setVisibility(View.GONE);
            // INVISIBLE keeps the button's space here, unlike GONE in setupAddButton.
            addFileButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.INVISIBLE);
            if (rootLayout != null) {
                rootLayout.setVisibility(View.VISIBLE);
            }
            closeButton.setVisibility(View.VISIBLE);
            // set margin of text layout
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
            // The default style puts the 44dp margin on the right and any other style on the left,
            // mirroring the text watcher.
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                layoutParams.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44), 0);
            } else {
                layoutParams.setMargins(UiUtils.dpToPx(getActivity(), 44), 0, 0, 0);
            }
            bottomPanel.setLayoutParams(layoutParams);
        }
    }

    private int getTotalItemCount() {
        // Counts header views too, and is 0 while the adapter or list is not set.
        if (chatAdapter == null || listView == null) {
            return 0;
        }
        return chatAdapter.getCount() + listView.getHeaderViewsCount();
    }

    private void initInputView(View rootView, Bundle savedInstanceState) {
        inputLayout = (LinearLayout) rootView.findViewById(R.id.layout_et_input);
        messageInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.et_input);
        if (!presenter.canSend()) {
            messageInput.setAdapter(autoCompleteAdapter);
        }
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMention(CharSequence text) {
                if (autoCompleteAdapter != null) {
                    autoCompleteAdapter.filter(text.toString());
                }
            }

            @Override
            public void onMentionDismissed() {
                if (autoCompleteAdapter != null) {
                    ChatUiUtils.clearMentions(autoCompleteAdapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEmpty = TextUtils.isEmpty(s);
                if (brandingButton != null) {
                    boolean flag = true;
                    if (SessionManager.getInstance().getCurrentFeatureFlags() != null) {
                        flag = SessionManager.getInstance().getCurrentFeatureFlags().isFrozen();
                    }
                    // The send button shows only when no feed is selected and either there is
                    // text, voice is off outside the classic layout, or the classic layout has
                    // neither voice nor add-file.
                    boolean flag2 = currentBinder == null
                        && (!isEmpty || (!isVoiceMessageAllowed() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC)
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed()));
                    brandingButton.setVisibility((!flag2 || !flag) ? View.GONE : View.VISIBLE);
                    // Even when visible, the send button is enabled only for non-empty text.
                    brandingButton.setEnabled(flag && !TextUtils.isEmpty(s));
                    // set margin of text layout
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    // The 44dp side must agree with setRecordingMode: left for classic, right
                    // otherwise.
                    if (isEmpty && currentBinder == null && isVoiceMessageAllowed()) {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            layoutParams.setMargins(UiUtils.dpToPx(getActivity(), 44), 0, 0, 0);
                        } else {
                            layoutParams.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44), 0);
                        }
                    } else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }
                    bottomPanel.setLayoutParams(layoutParams);
                }
                if (isEmpty) {
                    isEditing = false;
                }

                if (closeButton != null) {
                    if (isVoiceMessageAllowed()) {
                        closeButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    }
                }

                if (addFileButton != null) {
                    if (isAddFileAllowed()) {
                        addFileButton.setVisibility(currentBinder == null && isEmpty ? View.VISIBLE : View.GONE);
                    }
                }

                // notify the presenter at most once every 4 seconds while typing
                long now = System.currentTimeMillis();
                // Example: with lastUpdateTime 10000, keystrokes at 13000 and 14000 are skipped,
                // and one at 14001 notifies.
                if (now - 4000 > lastUpdateTime) {
                    lastUpdateTime = now;
                    if (presenter != null) {
                        ((ChatView) presenter).showEmptyView();
                    }
                }
                // isEditing limits this to the first "@" in a stretch of input. It is cleared
                // again only when the input becomes empty.
                if (!isEditing && s.toString().contains("@") && presenter != null) {
                    isEditing = true;
                    ((ChatView) presenter).hideLoading();
                }
                if (titleText != null) {
                    boolean enable = !TextUtils.isEmpty(s.toString().trim());
                    titleText.setEnabled(enable);
                }
            }
        });

        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UiUtils.showSoftKeyboard(messageInput.getContext(), messageInput);
                // Returning false lets the default long-click handling still run after the
                // keyboard is shown.
                return false;
            }
        });

        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDelKeyPressed() {
                // In mode 0, deleting on empty input leaves list mode.
                if (inputMode == 0) {
                    if (TextUtils.isEmpty(messageInput.getText().toString())) {
                        resetListMode();
                    }
                }
            }
        });

        if (savedInstanceState != null) {
            setupAddButton(rootView, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            setupAddButton(rootView, false);
        }
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO obj = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (obj != null) {
            return obj.toUserBinder();
        }
        return null;
    }

    private ChatConfig.InputLayout getInputLayoutStyle() {
        ChatConfig.InputLayout style = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            style = chatConfig.getInputLayout();
        }
        return style;
    }

    private void setupEmojiconFragment(Bundle savedInstanceState) {
        // A new emoji fragment is created only on first creation. Otherwise the restored one is
        // looked up and may be null.
        if (savedInstanceState == null && emojiPanel == null) {
            emojiPanel = EmojiconFragment.newInstance();
            FragmentUtils.addFragment(getChildFragmentManager(), emojiPanel, null, R.id.layout_emojicon);
            return;
        }

        emojiPanel = (EmojiconFragment) FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.layout_emojicon);
    }

    private BinderPage findFirstValidItem(FeedItem feed) {
        if (feed == null) {
            return null;
        }
        // Only feed type 200 is searched. The first non-null valid page wins, and there is no
        // result for other types or no valid page.
        if (feed.getFeedType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage p : pages) {
                    if (p != null && p.isValid()) {
                        return p;
                    }
                }
            }
        }
        return null;
    }
}
