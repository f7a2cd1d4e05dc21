package com.belrazo.binder.ui.chat;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.common.adapter.AutoCompleteAdapter;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.ChatUiUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.List;
import org.parceler.Parcels;

public class ChatFragment extends BaseFragment2<ChatView> implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.Listener, View.OnTouchListener, FlowPanel.Listener, EmojiPanel.Listener, EmojiPicker.Listener, PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    private ImageButton closeButton;
    private View contentView;
    private boolean recording;
    private TextView titleView;
    private BrandingImageButton brandingButton;
    private ImageView avatarView;
    private int inputMode = 2;
    private RelativeLayout animationContainer;
    private FlexibleRichTextView richTextView2;
    private CommonDialog actionHelper;
    private FileEntity currentEntity = null;
    private com.belrazo.binder.ui.flow.FlowPanel flowHelper;
    private float dragOffsetX = 0.0f;
    private float dragOffsetY = 0.0f;
    /**
     * A reused buffer for getLocationInWindow, so no array is allocated on each touch.
     */
    private int[] location = new int[2];
    private ImageView recordIcon;
    private boolean addFileAllowed = true;
    private boolean cancelled = false;
    private boolean busy = false;

    private boolean isRecording;

    private boolean bottomAnchored = false;
    private View overlayView;
    private AutoCompleteAdapter autoCompleteAdapter;
    private ChatConfig chatConfig;

    /**
     * Selects which screen openPage launches for a page.
     */
    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE,
    }

    /**
     * Centres the floating record icon on the voice button in window coordinates. Example: a 48×48
     * button at (100, 1800) has its centre at (124, 1824). With a 264 px icon, the translation
     * becomes (-8, 1692). The button halves use integer division, so a 49 px width gives 24.
     */
    private void positionRecordIcon() {
        closeButton.getLocationInWindow(location);
        int x = location[0] + closeButton.getWidth() / 2;
        int y = location[1] + closeButton.getHeight() / 2;
        float tx = x - recordIcon.getWidth() / 2f;
        float ty = y - recordIcon.getHeight() / 2f;
        recordIcon.setTranslationX(tx);
        recordIcon.setTranslationY(ty);
    }

    /**
     * Returns null instead of throwing for a null feed or for a position outside the attachment
     * list.
     */
    private Attachment2 getItemAt(FeedItem feed, int position) {
        if (feed == null || position < 0) {
            return null;
        }

        List<Attachment2> items = feed.getEmailAttachmentFiles();
        if (position >= items.size()) return null;
        return items.get(position);
    }


    /**
     * Does nothing when there is no presenter.
     */
    private void setPresenterVoice(boolean enabled) {
        if (presenter != null) {
            presenter.setLoading(enabled);
        }
    }

    /**
     * Requires a presenter with a visible feed and the local flag. A missing chat config counts as
     * permitting file adds.
     */
    private boolean isAddFileAllowed() {
        boolean addFileConfigured = true;
        if (chatConfig != null) {
            addFileConfigured = chatConfig.isAddFileEnabled();
        }
        return presenter != null && presenter.isFeedVisible()
                && addFileConfigured && addFileAllowed;
    }

    /**
     * Non-default styles only toggle the anchored mode on click. The recording gestures are
     * installed only for the default style: long press to hold-record, double tap to start or
     * stop, and single tap to toggle.
     */
    private void setupVoiceButton(View view, boolean hide) {
        closeButton = view.findViewById(R.id.iv_voice);
        // Hiding the button does not stop the listeners below from being attached.
        if (!isVoiceMessageAllowed()) {
            closeButton.setVisibility(View.GONE);
        }
        if (!isDefaultStyle()) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeToggled(!bottomAnchored);
                }
            });
            return;
        }

        TextView slideView = view.findViewById(R.id.tv_slide_to_cancel);
        onModeToggled(false);
        if (slideView != null) {
            // The tint is only changed on Q and later. Older versions keep the drawable's own
            // colours. A null tint list removes any tint set earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (CommonHelper.isNightMode(AppResources.getAppContext())) {
                    slideView.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                } else {
                    slideView.setCompoundDrawableTintList(null);
                }
            }
            slideView.setOnTouchListener(new View.OnTouchListener() {
                // Both coordinates persist across events for this listener. A startRawX of 0 means
                // no gesture has started, so a touch that really begins at raw x 0 is treated as
                // unset.
                float lastRawX = 0;
                float startRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0)
                            startRawX = lastRawX;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        boolean cancel = false;
                        // Only acts while recording is true and cancelled is set, which is the
                        // state the double tap below enters.
                        if (recording && cancelled) {
                            // Track horizontal movement since the last event.
                            float translate = lastRawX - event.getRawX();
                            slideCancel(translate);
                            lastRawX = event.getRawX();

                            // Sliding a third of the screen toward the cancel side discards the recording.
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                // The threshold is a third of the screen width: on a 1080 px wide
                                // screen that is 360 px. The classic layout cancels on a rightward
                                // slide past it, and other layouts cancel on a leftward slide.
                                cancel = event.getRawX() - startRawX > (UiUtils.getScreenSize(getActivity()).width / 3f);
                            } else {
                                cancel = event.getRawX() - startRawX < -(UiUtils.getScreenSize(getActivity()).width / 3f);
                            }

                            if (cancel) {
                                discardRecording();
                                // startRawX is cleared, so resetRecordButton runs once for this
                                // gesture and again on ACTION_UP only if a new start was recorded.
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetRecordButton();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startRawX != 0) {
                            startRawX = 0;
                            resetRecordButton();
                        }
                    }
                    // Consuming every event keeps MOVE and UP events arriving at this view after
                    // the DOWN.
                    return true;
                }
            });
        }

        if (closeButton != null) {
            // The return values of these callbacks don't affect delivery, because the touch
            // listener below feeds it every event and always returns true itself.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) { }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false;}

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press is ignored while cancelled is set, which is the double-tap
                    // recording state.
                    if (cancelled) {
                        return;
                    }
                    // The permission check comes before any field changes, so a denied permission
                    // leaves the state as it was.
                    if (!hasRecordAudioPermission()) return;

                    // Drops any queued message 3 before the recording state is entered.
                    handler.removeMessages(3);
                    isRecording = true;
                    cancelled = false;
                    busy = false;
                    // Switches to the anchored mode only when not already in it, so an anchored
                    // layout is not toggled back.
                    if (!bottomAnchored) {
                        onModeToggled(true);
                    }
                    // The order is state first, then preStartRecording, then placing and showing
                    // the floating icon over the button.
                    setState(103);
                    preStartRecording();
                    positionRecordIcon();
                    recordIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // busy blocks re-entry. The cancelled branch clears it again. The other branch
                    // leaves it set until a long press or double tap clears it.
                    if (busy) return false;
                    busy = true;
                    if (cancelled) {
                        if (recording) {
                            stopRecording();
                        }
                        isRecording = false;
                        cancelled = false;
                        busy = false;
                        onModeToggled(false);
                    } else {
                        onModeToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap stops a running recording and returns to the normal mode.
                    // Otherwise it enters the double-tap mode: cancelled is true and isRecording
                    // is false, which selects the slide-to-cancel path above instead of the drag
                    // path below.
                    if (!hasRecordAudioPermission()) return false;
                    if (recording) {
                        stopRecording();
                        isRecording = false;
                        cancelled = false;
                        busy = false;
                        onModeToggled(false);
                    } else {
                        handler.removeMessages(3);
                        isRecording = false;
                        cancelled = true;
                        busy = false;
                        if (!bottomAnchored) {
                            onModeToggled(true);
                        }
                        setState(104);
                        preStartRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            closeButton.setOnTouchListener(new View.OnTouchListener() {
                float startRawX = 0;
                float lastRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Both offsets are captured lazily on the first touch, with 0 meaning not yet
                    // captured. A real position of 0 is captured again on every event.
                    if (dragOffsetX == 0) {
                        dragOffsetX = closeButton.getX();
                    }
                    if (dragOffsetY == 0) {
                        dragOffsetY = animationContainer.getX();
                    }

                    int action = event.getAction();
                    // A DOWN during an active recording doesn't move the start point, so the
                    // cancel distance stays measured from the original press.
                    if (action == MotionEvent.ACTION_DOWN && !recording) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0)
                            startRawX = lastRawX;

                        if (presenter != null) {
                            presenter.setInputEnabled(true);
                        }
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        // Dragging the icon only applies in hold-to-record mode, where isRecording
                        // is set by the long press.
                        if (recording && isRecording) {
                            // Move the record icon with the finger.
                            float translate = lastRawX - event.getRawX();
                            moveRecordButton(translate);
                            lastRawX = event.getRawX();

                            // Sliding a third of the screen toward the cancel side discards the recording.
                            boolean cancel;
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                cancel = event.getRawX() - startRawX > (UiUtils.getScreenSize(getActivity()).width / 3f);
                            } else {
                                cancel = event.getRawX() - startRawX < -(UiUtils.getScreenSize(getActivity()).width / 3f);
                            }

                            if (cancel) {
                                discardRecording();
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetRecordButton();
                                }
                            }
                        }


                    }
                    // ACTION_CANCEL is handled like UP, so a gesture taken over by a parent still
                    // goes through the same release path.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (isRecording) {
                            // Releasing during hold-to-record posts message 4 after 300 ms instead
                            // of acting right away.
                            handler.sendEmptyMessageDelayed(4, 300);
                            if (startRawX != 0) {
                                startRawX = 0;
                                resetRecordButton();
                            }
                        }

                        // Input enabled on press is disabled again on release unless a recording
                        // is still running.
                        if (!recording) {
                            if (presenter != null) {
                                presenter.setInputEnabled(false);
                            }

                        }

                        // The floating icon is hidden on every release, whatever the mode.
                        recordIcon.setVisibility(View.GONE);
                    }
                    // The detector is fed after the handling above, so its long-press and tap
                    // callbacks see the state already updated for this event.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The listeners use recordIcon only when touch events arrive, so creating it after they
        // are attached works. In non-default styles the method returns earlier and recordIcon is
        // never created. Each call adds a new view to the decor view.
        recordIcon = new ImageView(getContext());
        recordIcon.setImageResource(R.drawable.chat_action_record);
        recordIcon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
        recordIcon.setBackgroundDrawable(drawable);
        recordIcon.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
        ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        // The icon is 88 dp square. It lives in the decor view so it can float above the
        // fragment's layout.
        viewGroup.addView(recordIcon, UiUtils.dpToPx(getActivity(), 88),
                UiUtils.dpToPx(getActivity(), 88));
        recordIcon.setVisibility(View.GONE);
    }

    /**
     * All three sources must agree. A missing org config or chat config counts as allowing voice
     * messages, but feature support is always required.
     */
    private boolean isVoiceMessageAllowed() {
        boolean allowVM = true;
        if (SessionManager.getInstance().getOrgConfig() != null) {
            allowVM = SessionManager.getInstance().getOrgConfig().isVoiceMessageEnabled();
        }
        if (chatConfig != null) {
            allowVM = allowVM && chatConfig.isVoiceMessageEnabled();
        }
        return allowVM && FeatureConfig.isVoiceMessageSupported();
    }

    private void showAddTodoDialog(FeedItem feed) {
        if (feed == null) {
            return;
        }

        // The Done button is disabled until the text has non-blank content.
        final AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        alertdialogBuilder.setTitle(R.string.Add_a_To_Do_item);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        final EditText input = (EditText) view.findViewById(R.id.editText);
        alertdialogBuilder.setView(view);
        alertdialogBuilder.setPositiveButton(R.string.Done,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UiUtils.hideKeyboard(getActivity(), input);
                        String content = input.getText().toString();
                        // Whitespace-only text is rejected here as well, in case the button state
                        // and the text disagree.
                        if (content.trim().length() > 0
                                && presenter != null) {
                            FeedItem item = feed;
                            // Mentions are matched against the items currently held by the
                            // autocomplete adapter.
                            presenter.createTodo(item, content, ChatUiUtils.extractMentions(content, autoCompleteAdapter.getItems()));
                        }
                    }
                });
        alertdialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.hideKeyboard(getActivity(), input);
            }
        });
        final AlertDialog alert = alertdialogBuilder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // getButton only returns the button after show(), so show() has to come first.
        alert.show();
        final Button button = alert
                .getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String text = s.toString();

                if (text.trim().length() > 0) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * The fragment itself handles both buttons. The handler identifies the item from the objectId
     * and itemId arguments and the action from the dialog tag.
     */
    private void showCancelUploadDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setMessage(AppResources.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);

        // The dialog is kept in actionHelper, unlike the other delete dialogs.
        actionHelper = builder.build();
        super.showDialog(actionHelper, "cancel_uploading_dlg");
    }

    /**
     * Created once and reused on later calls.
     */
    private void initFlow() {
        if (flowHelper == null) {
            flowHelper = new FlowPanel(this);
        }
    }

    private void showDeleteCommentDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Item_);
        String message = AppResources.getString(R.string.confirm_delete_position_comment);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    /**
     * Returns true only for the three codes 200, 201 and 606.
     */
    private boolean isSuccessResponse(ChatItemVo item) {
        int code = item.getType();
        return code == 200 || code == 201 || code == 606;
    }

    private void showDeleteMessageDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Message);
        String message = AppResources.getString(R.string.Delete_this_message_and_any_associated_replies);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    private boolean isDefaultStyle() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayoutStyle();
    }

    private void showDeleteFileDialog(FeedItem item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Dlg_title_delete_file);
        String message = AppResources.getString(R.string.Msg_delete_file);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), tag);
    }

    /**
     * For type 200, the result is true if any non-null page has audio. For type 260, the post
     * needs audio with a positive duration. Every other type returns false.
     */
    private boolean hasAudioContent(FeedItem feed) {
        if (feed == null) return false;

        boolean audioSaved = false;
        switch (feed.getFeedType()) {
            case 200: {
                List<BinderPage> pages = feed.getPages();
                if (pages != null) {
                    for (BinderPage page : pages) {
                        if (page != null) {
                            if (page.hasAudio()) {
                                audioSaved = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 260:
                PostEntity post = feed.getPost();
                if (post.hasAudio() && post.getAudioDuration() > 0) {
                    audioSaved = true;
                }
                break;
        }
        return audioSaved;
    }

    /**
     * The whole item is copied into a BinderFeedVO and wrapped with Parceler, rather than passed
     * as ids. The negative button has no listener.
     */
    private void showDeleteConversationDialog(FeedItem feedItem) {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle arg = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(feedItem);
        arg.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setArguments(arg);

        super.showDialog(builder.build(), "tag_delete_position_comment");
    }

    /**
     * Only a BinderPage or a FileEntity can be opened. Nothing happens if any argument is null or
     * the feed has no binder. Popups are dismissed before the new screen launches.
     */
    private void openPage(FeedItem feed, PageMode pageMode, BaseEntity page) {
        if (feed == null || pageMode == null || page == null
                || (!(page instanceof BinderPage) && !(page instanceof FileEntity))) {
            return;
        }

        Binder binder = feed.getUserboardRef();
        if (binder != null) {
            dismissPopups();
            switch (pageMode) {
                case NORMAL_PAGE:
                    ActivityRegistry.showPage(getActivity(), binder, page);
                    break;
                case COMMENT_PAGE:
                    ActivityRegistry.showPageComments(getActivity(), binder, null, page);
                    break;
                case ANNOTATE_PAGE:
                    ActivityRegistry.showAnnotation(getActivity(), binder, page, false);
                    break;
                case EDIT_PAGE:
                    ActivityRegistry.showEditor(getActivity(), binder, page, false);
                    break;
                case RECORDING_PAGE:
                    ActivityRegistry.showRecording(getActivity(), binder, page);
                    break;
            }
        }
    }

    private void showDeleteReplyDialog(FeedItem item, String tag) {
        if (item == null) return;

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Reply);
        String message = AppResources.getString(R.string.Delete_your_reply);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), tag);
    }

}
