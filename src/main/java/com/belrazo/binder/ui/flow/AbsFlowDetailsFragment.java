/*
 * Shows one binder flow item as a detail screen: a list whose header is a subclass-built content
 * view and whose rows are feed entries, plus an input bar and an inline box for editing or
 * replying to a message. onCreate unwraps the flow from the arguments, builds and initializes the
 * presenter through createController, and looks up the binder helper and chat config. onInitViews
 * then wires the list, the input controller and the edit box, and attaches this view to the
 * presenter. User actions go to BaseFlowPresenter, which answers through BaseFlowView callbacks
 * such as onBinderFlowLoaded, setListData and onFeedsInserted. The context menu sets the shared
 * fields editingMessage and replyTarget before startEditing, sendMessage or deleteReply read them.
 */
package com.belrazo.binder.ui.flow;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.media.MediaPicker;
import com.belrazo.binder.core.mvp.ActionBarCallback;
import com.belrazo.binder.core.mvp.ActionBarHost;
import com.belrazo.binder.core.base.BaseActivity2;
import com.belrazo.binder.core.mvp.MvpFragment;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.app.AppActions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.binder.ui.branding.widget.BrandingSwitch;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.FileOpenHelper;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.flow.component.DatePickerFragment;
import com.belrazo.binder.ui.flow.component.TodoFlowFragment;
import com.belrazo.binder.ui.todo.detail.assign.TodoDetailFragment;
import com.belrazo.binder.ui.util.BinderPermissionChecker;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionUtils;
import com.belrazo.binder.ui.util.PostUtils;
import com.belrazo.binder.ui.util.TimeFormatUtils;
import com.belrazo.binder.ui.util.TimeSetListenerWrapper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.TeamMemberVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ContextMenuRecyclerView;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.parceler.Parcels;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Flow Details view implementation base class
 *
 * @param <T> BaseFlowPresenter class
 * @param <K> Flow model class
 * @param <V> Flow content view class
 */
public abstract class AbsFlowDetailsFragment<T extends BaseFlowPresenter, K extends BaseEntity, V extends BaseItemView> extends MvpFragment<T>
        implements BaseFlowView, FlowBinderView.InputListener, View.OnClickListener, ActionBarHost, BinderHelper.FileActionListener,
        BaseActivity2.BackPressedHandler, FlowAdapter.OnFeedActionListener, BaseItemView.ItemListener, DatePickerFragment.OnButtonClickListener,
        FlowPanel.Listener, BinderHelper.UploadListener {
    public static final String TAG = AbsFlowDetailsFragment.class.getSimpleName();
    /**
     * Set to 1 together with replyTarget when the Edit item of the feed context menu opens the
     * edit box.
     */
    public int editMode = 1;
    /**
     * Feed chosen through the Edit context item. sendMessage sends nothing while this is null. For
     * feed type 102 it edits the message in place; for other types it replies through sendReply.
     * Cleared only in onDestroy.
     */
    public FeedItem replyTarget = null;
    /**
     * Rows are addressed by adapter position in the context menu. Position 0 is the header content
     * view, so the context menu hands it to onBuildContextMenu instead of the feed actions.
     */
    public ContextMenuRecyclerView recyclerView;
    protected ChatControllerImpl chatController;
    protected ActionBarView actionBar;
    protected Binder binder;
    protected BinderInfo binderFlow;
    /**
     * Typed flow model. On the first load it is taken from BinderInfo.getFlowObject and kept on
     * later loads. openAttachment casts it to BinderTodo for feed type 606.
     */
    protected K flow;
    /**
     * Created in onInitViews. Most callbacks null-check it because presenter events can arrive
     * before the views exist.
     */
    protected FlowAdapter feedAdapter;
    /**
     * Created empty in onCreate and filled as onBinderMembers and onTeamMembers deliver members
     * and bots. parseMentions, onSendText and sendReply dereference it, so they must not run
     * before onCreate.
     */
    private MentionAdapter<UserEntity2> mentionAdapter;
    protected BrandingStateImageView bookmarkButton;
    protected BrandingSwitch todoSwitch;
    protected TextView todoText;
    protected ImageView moreButton;
    /**
     * List header built by createFlowView in onInitViews. onDestroy clears its listener and nulls
     * it, which is why later callbacks check it.
     */
    protected V contentView;
    // chat config
    protected ChatConfig chatConfig;
    // binder helper to show binder details
    protected BinderHelper binderHelper;
    /**
     * Owns the bottom input bar and its panels. The back-stack listener and onPause close those
     * panels.
     */
    protected FlowBinderView inputController;
    /**
     * Post taken from the feed picked in the context menu. Copy, Edit and Delete act on it.
     * clearInput, sendReply, a completed deleteReply, the Copy item and onDestroy reset it.
     */
    protected PostEntity editingMessage;
    /**
     * True from onFileSelectorShown2 until onFileSelectorCancelled. While it is set,
     * handleFeedUpdate leaves the keyboard alone.
     */
    protected boolean awaitingPick;
    // message input box of edit mode
    protected EmojiconAutoMentionedTextView messageInput;
    protected LinearLayout inputBox;
    protected LinearLayout editMessageBox;
    protected TextView saveButton;
    /**
     * Created lazily by showImportProgress and reused so that onImportDismiss can hand the same
     * callback to MXAlertDialog.dismiss. Its positive click resets it to null.
     */
    private MXAlertDialog.AlertCallback importDialogListener = null;
    // Custom action menu view on the action bar
    private View replyOptionsView;
    /**
     * Created lazily on the first presence update and anchored to the feed list.
     */
    private PingUserAlertsManager mentionHelper;
    /**
     * Audio playback helper. It is created on first play, and onPause and onDestroy release and
     * null it, so the next play builds a fresh one.
     */
    private FlowPanel attachmentHelper;
    /**
     * True after any scroll callback and false once the list settles to idle.
     */
    private boolean userScrolling;
    /**
     * Kept so onDestroyView can unregister the same instance from the activity's support
     * FragmentManager.
     */
    private android.support.v4.app.FragmentManager.OnBackStackChangedListener backStackListener;
    /**
     * Read from "arg_flow_show_is_half" in onCreate. When true, setBookmarked hides the bookmark
     * button.
     */
    protected boolean showHalf = false;
    /**
     * Set when the user sends text or audio. The next onFeedsInserted consumes it: it scrolls to
     * the end once and resets the flag.
     */
    protected boolean scrollToBottom = false;
    /**
     * Used only to post the delayed setRefreshing call from onBinderFlowLoaded.
     */
    protected Handler mainHandler = new Handler();

    /**
     * A retained instance keeps its fields, including the presenter and binderFlow, across
     * activity recreation. The framework does not call onCreate again for it, so the setup in
     * onCreate runs once.
     */
    public AbsFlowDetailsFragment() {
        setRetainInstance(true);
    }

    /**
     * Shows binder info, gated by an optional two-factor check. It uses the ChatControllerImpl
     * registered under the binder's object id with key "ChatController". If that controller has a
     * 2FA listener, the info sheet opens only when the listener completes with true; errors are
     * only logged. Without a controller or listener the sheet opens directly. binder must be set.
     */
    private void check2FA(View sourceView) {
        ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
        if (chatController != null && chatController.get2FAActionListener() != null) {
            chatController.get2FAActionListener().onAction(sourceView, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean result) {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                    if (result) {
                        if (binderHelper != null) {
                            binderHelper.showBinderInfo(getChildFragmentManager(), binder.getObjectId());
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                }
            });
        } else {
            Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
            if (binderHelper != null) {
                binderHelper.showBinderInfo(getChildFragmentManager(), binder.getObjectId());
            }
        }
    }

    /**
     * With a binder, the answer comes from BinderPermissionChecker, given whether the presenter is
     * in chat mode. Without a binder it logs a warning and allows forwarding.
     */
    protected boolean canForwardMessage() {
        if (binder != null) {
            return new BinderPermissionChecker(binder, ((BaseFlowPresenter) presenter).isChat()).canForward();
        }
        Log.w(TAG, "canForwardMessage: invalid binder object!");
        return true;
    }

    /**
     * Handles items of menu group 18. It looks up the row by the menu info position and returns if
     * there is no item. It then stores the row's post in editingMessage before dispatching, so
     * every case below works on the long-pressed message.
     */
    private void onContextMenuItem(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ChatItemVo vo = null;
        if (feedAdapter != null) {
            vo = feedAdapter.getItem(info.position);
        }
        if (vo == null) {
            return;
        }

        // Set for every item id. The Copy case and the default case clear it again, so only Edit
        // and Delete leave it set for later steps.
        this.editingMessage = FeedUtils.getPost(vo.getFeed());
        switch (item.getItemId()) {
            // Attachment delete goes through the same optional 2FA listener as check2FA. The
            // confirmation dialog appears only after the listener reports true, or at once when
            // there is no listener.
            case 1012: {
                ChatControllerImpl chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getObjectId(), "ChatController");
                if (chatController != null && chatController.get2FAActionListener() != null) {
                    // Captured as a final local so the anonymous callback can reach the row after
                    // onContextMenuItem returns.
                    final ChatItemVo selected = vo;
                    chatController.get2FAActionListener().onAction(recyclerView, new ApiCallback<Boolean>() {
                        @Override
                        public void onCompleted(Boolean result) {
                            Log.i(TAG, "AbsFlowDetailsFragment check2FA: onCompleted() called with: result = {}", result);
                            if (result) {
                                confirmDeleteAttachment(selected.getFeed().getResource());
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "AbsFlowDetailsFragment check2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                        }
                    });
                } else {
                    Log.i(TAG, "AbsFlowDetailsFragment check2FA: No 2FA required");
                    confirmDeleteAttachment(vo.getFeed().getResource());
                }
            }
            break;
            // With the enable_show_delete_message flag on, the user confirms in a dialog first.
            // Otherwise deleteReply runs at once, which works because editingMessage was just set
            // above.
            case 1002:
                if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(vo.getFeed());
                } else {
                    deleteReply(vo.getFeed());
                }
                break;
            // Copies the clipboard text built by PostUtils.getCopyText, then clears editingMessage
            // so a later save is not treated as an edit of this post.
            case 1003:
                if (this.editingMessage != null) {
                    String text = PostUtils.getCopyText(editingMessage);
                    ClipboardUtil.copyToClipboard(getActivity(), text);
                    this.editingMessage = null;
                }
                break;
            // Starts inline editing. replyTarget decides between updateMessage and sendReply in
            // sendMessage, and editingMessage stays set for sendReply.
            case 1001:
                if (this.editingMessage != null) {
                    this.replyTarget = vo.getFeed();
                    this.editMode = 1;
                    startEditing();
                }
                break;
            // Unknown ids go to the subclass hook with editingMessage already cleared.
            default:
                this.editingMessage = null;
                onCustomContextItemSelected(item, vo);
                break;
        }
    }

    private void ensureAttachmentHelper() {
        if (attachmentHelper == null) {
            attachmentHelper = new FlowPanel(this);
        }
    }

    /**
     * Wraps a BinderFlowVO copy of the info under "BinderFlowVO", adds whether editing is allowed,
     * and adds FlowEditorFragment with this fragment as target. Null info does nothing.
     */
    private void openFlowEditor(BinderInfo info) {
        if (info == null) {
            return;
        }
        Fragment f = new FlowEditorFragment();
        f.setTargetFragment(this, 0);
        Bundle args = new Bundle();
        BinderFlowVO vo = new BinderFlowVO();
        vo.copyFrom(info);
        args.putParcelable("BinderFlowVO", Parcels.wrap(vo));
        args.putBoolean("editable", isEditable());
        UiUtils.addFragment(getActivity(), f, args, true, FlowEditorFragment.EDITOR_TAG);
    }

    private void openAttachment(ChatItemVo vo) {
        Log.i(TAG, "onAttachmentClick: feed={}", vo);
        if (vo == null) {
            return;
        }

        FeedItem feedItem = vo.getFeed();
        Log.i(TAG, "onAttachmentClick: feed={}", feedItem);
        if (feedItem != null) {
            int type = feedItem.getFeedType();
            if (type == 606) {
                if (!feedItem.getActor().isDeleted()) {
                    List<BaseEntity> list = feedItem.getReferenceItems();
                    if (list != null && !list.isEmpty()) {
                        BaseEntity base = list.get(0);
                        if (base != null) {
                            FileOpenHelper.openTodo(getContext(), binder, (BinderTodo) flow, base);
                        }
                    }
                }
            } else {
                if (!feedItem.getResource().isDeleted()) {
                    final List<BaseEntity> files = feedItem.getReferenceItems();
                    openFeedAttachment(files);
                }
            }
        }
    }

    /**
     * Flips the button's current activated state and shows it at once. The presenter then gets the
     * new state, read back from the button, so the UI and the request match.
     */
    private void onBookmarkClicked() {
        Log.d(TAG, "onBookmarkClicked");
        boolean bookmarked = !bookmarkButton.isActivated();
        setBookmarked(bookmarked);
        // set binder feed bookmark
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateBookmark(bookmarkButton.isActivated());
        }
    }

    /**
     * Opens the due date picker. It starts on the existing due date, or today when getDueDate is
     * 0. With a due date set, "showCustomButton" adds the picker's extra button, whose press
     * reaches onDialogButton and clears the date by sending 0. The tag "FLOW_DUE_DATE_DLG" lets
     * onInitViews find the dialog again and rebind that button.
     */
    private void onDueDateClicked() {
        Log.d(TAG, "onDueDateClicked");
        final DatePickerFragment picker = new DatePickerFragment();
        final Calendar calendar = Calendar.getInstance();
        if (getDueDate() > 0L) {
            calendar.setTimeInMillis(getDueDate());
            Bundle arguments = new Bundle();
            arguments.putBoolean("showCustomButton", true);
            picker.setArguments(arguments);
        }
        picker.setOnButtonClickListener(this);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change, so the time of day comes from the seed
                // calendar. Example: an existing due date at 15:30 moved to another day keeps
                // 15:30. With no due date, the clock time at which the picker opened is kept.
                calendar.set(year, monthOfYear, dayOfMonth);
                if (presenter != null) {
                    ((BaseFlowPresenter) presenter).setDueDate(calendar.getTimeInMillis());
                }
            }
        };
        // initialize must run before the theme, minimum date and accent calls below configure the
        // picker.
        picker.initialize(listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // set minimum date of Due Date as current date
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        // The dark theme follows night mode only on API 29 and later; older versions keep the
        // picker's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setThemeDark(CommonHelper.isNightMode(getContext()));
        }
        // Days before today cannot be picked. cal holds the current instant, so today itself stays
        // selectable.
        picker.setMinDate(cal);
        picker.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        CommonHelper.showDatePickerDialog(this, picker, "FLOW_DUE_DATE_DLG");
    }

    /**
     * Opens only the first reference item, and only when it is a BinderPage or FileEntity and a
     * binder is known. binderFlow is passed along for context. A null or empty list does nothing.
     */
    private void openFeedAttachment(final List<BaseEntity> files) {
        if (files == null || files.isEmpty()) {
            return;
        }

        BaseEntity file = files.get(0);
        if (binder != null && file != null) {
            if (file instanceof BinderPage || file instanceof FileEntity) {
                FileOpenHelper.openFile(getContext(), binder, binderFlow, file);
            }
        }
    }

    /**
     * Local broadcast announcing whether voice recording is active. It sends true when the file
     * picker opens and false when the picker or an audio recording is cancelled.
     */
    private void sendVoiceRecordBroadcast(boolean isRecording) {
        Intent intent = new Intent(AppActions.ACTION_VOICE_RECORD_STATE);
        intent.putExtra("key_voice_message_record", isRecording);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Refreshes the adapter's team members, then installs the same adapter into the input bar, the
     * header view and the edit box. It skips the install only when a presenter reports mentions
     * disabled; with no presenter the install still happens. It runs after each member or bot
     * batch, so the edit box listener is replaced each time.
     */
    private void updateMentionAdapter() {
        if (mentionAdapter != null && presenter != null) {
            mentionAdapter.setTeamMembers(((BaseFlowPresenter) presenter).getTeamMembers());
        }
        if (presenter == null || !((BaseFlowPresenter) presenter).isMentionDisabled()) {
            if (inputController != null) {
                inputController.setMentionAdapter(mentionAdapter);
            }
            if (contentView != null) {
                contentView.setMentionAdapter(mentionAdapter);
            }
            if (messageInput != null) {
                messageInput.setAdapter(mentionAdapter);
                messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
                    @Override
                    public void onMentionChanged(CharSequence s) {
                        if (mentionAdapter != null) {
                            mentionAdapter.filter(s.toString());
                        }
                    }

                    @Override
                    public void onMentionDismissed() {
                        if (mentionAdapter != null) {
                            MentionUtils.clearFilter(mentionAdapter);
                        }
                    }
                });
            }
        }
    }

    /**
     * A selected row with the same resource id as a row already in the adapter is played as audio
     * through the adapter's own item. Otherwise the keyboard is hidden, unless a file pick is in
     * progress.
     */
    private void handleFeedUpdate(ChatItemVo vo) {
        ChatItemVo old = feedAdapter.findItem(vo);
        if (old != null && vo != null) {
            FeedItem oFeed = old.getFeed();
            FeedItem nFeed = vo.getFeed();
            if (TextUtils.equals(oFeed.getResourceId(), nFeed.getResourceId())) {
                playAudioFeed(old);
                return;
            }
        }

        if (!awaitingPick) {
            UiUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Ends an inline edit: it empties and hides the edit box, drops editingMessage and hides the
     * soft keyboard using the window token of the activity's content view. It needs an attached
     * activity.
     */
    private void clearInput() {
        if (messageInput != null) {
            messageInput.setText("");
        }
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.GONE);
        }
        editingMessage = null;
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Builds all views for this fragment. The order matters: the header view and adapter come
     * first, then the input controller, then the edit box, and attachView comes last, so presenter
     * callbacks find their views in place.
     */
    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Inflate main view
        View mainView = getLayoutInflater().inflate(R.layout.fragment_abs_flow_details, null, false);
        setContentView(mainView);

        // init feed view
        recyclerView = (ContextMenuRecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        feedAdapter = new FlowAdapter(this);
        // The header view is created here, so onBinderFlowLoaded has a contentView to fill.
        contentView = createFlowView();
        contentView.setShowBinderName(showBinderName());
        feedAdapter.setHeaderView(contentView);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                userScrolling = true;
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging the list closes the binder info sheet so it does not cover the feed.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    if (binderHelper != null) {
                        binderHelper.dismiss();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    userScrolling = false;
                }
            }
        });
        // When keyboard is shown, scroll to bottom
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A smaller bottom means the list got shorter, for example when the keyboard
                // opens. After 100 ms it scrolls to the last index. With 5 items that is index 4;
                // with only the header the index is 0 and nothing happens.
                if (bottom < oldBottom) {

                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int last = recyclerView.getAdapter().getItemCount() - 1;
                            if (last > 0) {
                                recyclerView.smoothScrollToPosition(last);
                            }
                        }
                    }, 100);
                }
            }
        });
        // contextMenuListener is a field initializer, so it is already assigned when this runs.
        recyclerView.setOnCreateContextMenuListener(contextMenuListener);

        // init input controller
        FlowBinderView controller = FlowBinderView.newInstance();
        controller.init(getActivity(), mainView);
        controller.setBackButtonVisible(showBackButton());
        controller.setMoreOptionsVisible(showMoreOptions());
        controller.setListener(this);
        // Kept only after init and listener setup are done, so other callbacks never see a
        // half-configured controller.
        inputController = controller;

        // init input box
        inputBox = (LinearLayout) findViewById(R.id.layout_input_box);
        // Without a BinderFlowVO in the arguments, binderFlow is null and the input box starts
        // hidden. updateInputBoxVisibility later decides by edit permission.
        inputBox.setVisibility(binderFlow == null ? View.GONE : View.VISIBLE);
        // Date pickers left in the platform FragmentManager under these tags get this fragment set
        // again as their button listener, so their custom button still reaches onDialogButton.
        if (getActivity() != null) {
            FragmentManager fm = getActivity().getFragmentManager();
            if (fm != null) {
                DatePickerFragment picker = (DatePickerFragment) fm.findFragmentByTag("FLOW_DUE_DATE_DLG");
                if (picker != null) {
                    picker.setOnButtonClickListener(this);
                }

                picker = (DatePickerFragment) fm.findFragmentByTag("REMIND_DATE_PICKER");
                if (picker != null) {
                    picker.setOnButtonClickListener(this);
                }
            }
        }

        // init message edit box
        editMessageBox = (LinearLayout) findViewById(R.id.layout_edit_message_box);
        messageInput = (EmojiconAutoMentionedTextView) findViewById(R.id.et_msg_input);
        // While the edit box has focus the window resizes above the keyboard; otherwise it pans.
        // This matches onActivityCreated, which starts in pan mode.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (getActivity() != null) {
                    if (hasFocus) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    } else {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            }
        });
        // Update the "SAVE" button enable status when the text changes
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Save is enabled only for text with non-blank content after trim. For example "
                // " disables it and " a " enables it.
                boolean enableSave = !TextUtils.isEmpty(s.toString().trim());
                if (saveButton != null) {
                    saveButton.setEnabled(enableSave);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Cancel and Save both go to onClick, which clears the edit box or saves the edit.
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setOnClickListener(this);
        // Set callback
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).attachView(this);
        }

        backStackListener = new android.support.v4.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Log.i(TAG, "onBackStackChanged");
                if (inputController != null) {
                    inputController.dismissPanels();
                }
            }
        };
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Reached from onClickPositive only after its presenter null check.
     */
    protected void deleteAttachment(Attachment2 entity) {
        ((BaseFlowPresenter) presenter).deleteAttachment(entity);
    }

    @Override
    public void onUploadUris(Folder folder, List<Uri> uris, boolean replyMyBinder) {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).uploadUris(folder, uris, replyMyBinder);
        }
    }

    @Override
    public void onOperationUnsupported() {
        Log.w(TAG, "The operation not supported!");
    }

    @Override
    public void onMoreClicked(View anchorView) {
        if (!((BaseFlowPresenter) presenter).isReadOnly()) {
            check2FA(anchorView);
        }
    }

    /**
     * Defaults to true when the argument is absent. getArguments must be non-null.
     */
    protected boolean showBaseInfo() {
        if (super.getArguments().containsKey("arg_flow_show_base_info")) {
            return super.getArguments().getBoolean("arg_flow_show_base_info", true);
        }
        return true;
    }

    /**
     * Defaults to false. onBinderFlowLoaded reads it to decide whether to call setRefreshing after
     * loading.
     */
    protected boolean showKeyboard() {
        if (super.getArguments().containsKey("arg_flow_detail_show_keyboard")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_keyboard");
        }
        return false;
    }

    public void setTodoChecked(boolean checked) {
        if (!checked) {
            closeTodoIfNeeded();
        } else {
            if (binderFlow != null && !binderFlow.isTodo()) {
                if (!TextUtils.isEmpty(binderFlow.getName())) {
                    onCreateTodo(binderFlow.getName());
                }
                contentView.todoNameInput.requestFocus();
                contentView.todoNameInput.setSelection(contentView.todoNameInput.getText().length());
                CommonHelper.showSoftKeyboard(getActivity(), contentView.todoNameInput);
            }
        }

        if (contentView.todoLayout != null) {
            contentView.todoLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onFeedAction(FlowAdapter.FeedAction action, ChatItemVo vo, View view, Object data) {
        switch (action) {
            case AUDIO:
                playAudioFeed(vo);
                break;
            case ATTACHMENT:
                openAttachment(vo);
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdateTodoName(String name) {
        Log.i(TAG, "onUpdateTodoName {}", name);
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateTodoName(name, parseMentions(name));
        }
    }

    /**
     * refresh flow detail page info
     */
    @Override
    public void refreshViews() {
        setBookmarked(binderFlow != null && binderFlow.isBookmarked());
        hideMoreButton();
        hideTodoViews();
    }

    protected void hideTodoViews() {
        if (todoText != null) {
            todoText.setVisibility(View.GONE);
        }
        if (todoSwitch != null) {
            todoSwitch.setVisibility(View.GONE);
        }
    }

    protected void hideMoreButton() {
        if (moreButton != null) {
            moreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hook: the base class keeps the input bar's back button hidden.
     */
    protected boolean showBackButton() {
        return false;
    }

    /**
     * Reads "arg_flow_detail_show_binder_name" and defaults to false. onInitViews passes the value
     * to the header view.
     */
    protected boolean showBinderName() {
        if (super.getArguments().containsKey("arg_flow_detail_show_binder_name")) {
            return super.getArguments().getBoolean("arg_flow_detail_show_binder_name", false);
        }
        return false;
    }

    /**
     * Hook: the base class shows the input bar's more-options control.
     */
    protected boolean showMoreOptions() {
        return true;
    }

    /**
     * Play the audio feed
     *
     * @param vo the audio feed
     */
    protected void playAudioFeed(ChatItemVo vo) {
        // onPause and onDestroy release and null the helper, so it may need rebuilding before each
        // play.
        if (attachmentHelper == null) {
            ensureAttachmentHelper();
        }

        if (attachmentHelper != null) {
            attachmentHelper.play(vo);
        }
    }

    /**
     * Launch todo list activity
     */
    @Override
    public void openTodoPicker() {
        Bundle args = new Bundle();
        args.putString("binder_id", getBinderId());
        UiUtils.startFragmentActivityForResult(getActivity(),
                this,
                100,
                ActivityRegistry.getActivityClass(8),
                TodoDetailFragment.class.getName(),
                args, null);
    }

    /**
     * Launch todo flow activity
     */
    @Override
    public void openFlowDetail() {
        Fragment fragment = new TodoFlowFragment();
        fragment.setTargetFragment(this, 256);
        Bundle args = new Bundle();
        BinderFlowVO binderFlowVO = new BinderFlowVO();
        binderFlowVO.copyFrom(binderFlow);
        args.putParcelable("arg_base_object", Parcels.wrap(binderFlowVO));

        UiUtils.addFragment(getActivity(), fragment, args, true, TodoFlowFragment.FRAGMENT_TAG);
    }

    @Override
    public ActionBarCallback getActionBarCallback(final boolean showDiscard) {
        return new ActionBarCallback() {
            @Override
            public void configure(ActionBarView host) {
                actionBar = host;
                updateBackButton();

                host.setTitle("");
                if (showActionBar()) {
                    if (replyOptionsView == null) {
                        //create right custom action view
                        replyOptionsView = LayoutInflater.from(getActivity()).inflate(R.layout.mx_flow_action_menu, null);
                        bindActionViews(replyOptionsView);
                        host.setRightCustomizeLayout(replyOptionsView);
                    } else {
                        host.showRightCustomizeLayout(true);
                    }
                } else {
                    host.hideRightButton();
                }
                onAfterActionBar();
                // Touching the left button resets the header's touchIntercepted flag. Returning
                // false lets the touch go on to the normal click handling.
                host.findViewById(R.id.btn_left_text).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        contentView.touchIntercepted = false;
                        return false;
                    }
                });
            }
        };
    }

    /**
     * The left button is hidden only when "key_show_back" is explicitly false. Missing arguments
     * or a missing key show the back button.
     */
    protected void updateBackButton() {
        if (getArguments() != null && !getArguments().getBoolean("key_show_back", true)) {
            actionBar.hideLeftButton();
        } else {
            actionBar.showBackButton();
        }
    }

    protected void onAfterActionBar() {

    }

    protected void setRefreshing(boolean refresh) {
        if (inputController != null) {
            inputController.setRefreshing(refresh);
        }
    }

    protected boolean showActionBar() {
        return true;
    }

    protected void bindActionViews(View actionView) {
        bookmarkButton = (BrandingStateImageView) actionView.findViewById(R.id.iv_flow_book_mark);
        bookmarkButton.setOnClickListener(this);
        moreButton = (ImageView) actionView.findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        if (BrandingManager.getInstance().hasCustomBranding()) {
            moreButton.setColorFilter(BrandingManager.getInstance().getBrandingColor());
        } else {
            moreButton.setColorFilter(BrandingManager.getInstance().getGrey60Color());
        }
        todoText = (TextView) actionView.findViewById(R.id.tv_todo);
        todoSwitch = (BrandingSwitch) actionView.findViewById(R.id.btn_switch);
        if (todoSwitch != null) {
            if (todoText != null) {
                todoText.setTextColor(AppResources.getColor(todoSwitch.isChecked()
                        ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
            }
            todoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    setTodoChecked(isChecked);
                    if (todoText != null) {
                        todoText.setTextColor(AppResources.getColor(isChecked
                                ? R.color.flow_todo_title_enable : R.color.flow_todo_title_disable));
                    }
                }
            });
            todoSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    contentView.touchIntercepted = false;
                    return false;
                }
            });
        }
        // Runs after the views are found, so the bookmark state and visibility apply to the
        // just-bound buttons.
        refreshViews();
    }

    /**
     * Called once in onInitViews. The returned view becomes the list header and receives the
     * loaded flow.
     */
    protected abstract V createFlowView();

    /**
     * Called in onCreate. The result becomes presenter and is initialized with binderFlow, which
     * may be null.
     */
    protected abstract T createController();

    /**
     * Hook called when the "delete_base_obj_dlg" dialog is confirmed.
     */
    protected void onDeleteBaseObject() {
    }

    @Override
    public void onBinderDeleted() {
        if (getActivity() == null) {
            return;
        }
        MXAlertDialog.showAlert(getContext(), getString(R.string.Msg_flow_binder_deleted), R.string.OK, new MXAlertDialog.AlertCallback() {
            @Override
            public void onPositiveClick() {
                onClose();
            }
        });
    }

    @Override
    public void onBinderFlowLoaded(BinderInfo binderInfo) {
        if (binderInfo != null) {
            binderFlow = binderInfo;
            if (flow == null) {
                flow = (K) binderInfo.getFlowObject();
            }
            binder = new Binder();
            binder.setObjectId(binderInfo.getBinderId());
        }
        //refresh flow info
        if (contentView != null) {
            contentView.setBinderFlow(binderInfo);
            contentView.setFlow(flow);
            contentView.setEditable(isAllowed());
            contentView.setActivity(getActivity());
        }
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
        refreshViews();

        boolean editorVisible = BinderUtils.isEditable(binder);
        onEditorVisibilityChanged(editorVisible);
        if (editorVisible && showKeyboard()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRefreshing(true);
                }
            }, 1000);
        }
    }

    @Override
    public void onSetPriority() {
        Log.i(TAG, "onSetPriority");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setPriority(!isPriority());
        }
    }

    protected boolean isPriority() {
        return binderFlow.isPriority();
    }

    @Override
    public void onCompleteTodo(boolean isTodoComplete) {
        Log.i(TAG, "onCompleteTodo");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).completeTodo(isTodoComplete);
        }
    }

    /**
     * Dispatches clicks from the action bar and the edit box buttons by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.btn_left_text == id) {
            onClose();
        } else if (R.id.iv_flow_book_mark == id) {
            onBookmarkClicked();
        } else if (R.id.btn_more == id) {
            onMoreMenu(v);
        } else if (id == R.id.tv_cancel) {
            clearInput();
        } else if (id == R.id.tv_save) {
            String text;
            if (messageInput != null) {
                text = messageInput.getText().toString();
            } else {
                text = "";
            }
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            String original = PostUtils.getDisplayText(editingMessage);
            // Nothing changed, just close the edit box
            if (messageInput != null && TextUtils.equals(text, original)) {
                clearInput();
                return;
            }
            sendMessage();
            clearInput();
        }
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_flow_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                Attachment2 attachment = new Attachment2();
                attachment.setObjectId(objectId);
                attachment.setItemId(itemId);
                deleteAttachment(attachment);
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                FeedItem feedItem = new FeedItem();
                feedItem.setObjectId(objectId);
                feedItem.setItemId(itemId);
                deleteReply(feedItem);
            }
        } else if ("delete_base_obj_dlg".equals(tag)) {
            onDeleteBaseObject();
        }
    }

    @Override
    public void onClose() {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).onViewClosed();
        }
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void onCloseRequested() {
        onClose();
    }

    @Override
    public void onAudioRecordCancelled() {
        sendVoiceRecordBroadcast(false);
    }

    @Override
    public void onAudioRecorded(String filepath, long timeInMillis) {
        scrollToBottom = true;
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createAudioMessage(filepath, timeInMillis, getActivity().getString(R.string.Audio));
        }
    }

    @Override
    public void onSendText(String text) {
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.replaceAll(" ", "").replaceAll("\n", ""))) {
            scrollToBottom = true;
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).sendTextMessage(text, MentionUtils.parseMentions(text, mentionAdapter.getAllItems()));
            }
        }
    }

    /**
     * Hook run by the action bar's more button. The base class does nothing.
     */
    protected void onMoreMenu(View anchor) {
    }

    @Override
    public void onFileSelected(FileEntity file) {
        if (binderFlow != null && file != null && file.getFirstPage() != null && file.getFirstPage().getPageType() == 0) {
            Binder binder = new Binder();
            binder.setObjectId(binderFlow.getBinderId());
            FileOpenHelper.openPage(getActivity(), binder, file);
        }
    }

    @Override
    public void onFileSelectorShown() {
        if (inputController != null) {
            inputController.setBackButtonVisible(showBackButton());
        }

        hideTodoViews();
    }

    @Override
    public void onFileSelectorShown2() {
        awaitingPick = true;
        sendVoiceRecordBroadcast(true);
        hideKeyboard();
        if (binderHelper != null) {
            binderHelper.showPicker(inputBox);
        }
    }

    @Override
    public void onFileSelectorShown3() {
        Log.i(TAG, "onFileSelectorShown");
        if (inputController != null) {
            inputController.setFileSelectorShown(true);
        }
    }

    @Override
    public void onFileSelectorHidden() {
        Log.i(TAG, "onFileSelectorHidden");
        if (inputController != null) {
            inputController.setFileSelectorShown(false);
        }
    }

    @Override
    public void onFileSelectorCancelled() {
        awaitingPick = false;
        sendVoiceRecordBroadcast(false);
    }

    @Override
    public void onImportDismiss() {
        if (importDialogListener != null) {
            MXAlertDialog.dismiss(importDialogListener);
        }
    }

    @Override
    public void showImportProgress() {
        if (importDialogListener == null) {
            importDialogListener = new MXAlertDialog.AlertCallback() {
                @Override
                public void onPositiveClick() {
                    importDialogListener = null;
                }
            };
        }
        MXAlertDialog.showProgressAlert(getActivity(),
                getString(R.string.Importing_is_in_progress_Large_files_or_slow_network_connection_may_cause_longer_time_to_complete_this_operation), importDialogListener);
    }

    @Override
    public void onFeedRemoved(BaseEntity object) {

    }

    @Override
    public void onPresenceChanged(List<String> binderIds, List<Member> members) {
        if (mentionHelper == null) {
            mentionHelper = new PingUserAlertsManager(getActivity(), recyclerView);
        }
        if (binder != null) {
            mentionHelper.update(binder.getUserBinder(), binderIds, members);
        }
    }

    @Override
    public boolean handleBackPressed() {
        if (binderHelper != null && binderHelper.isShowing()) {
            binderHelper.dismiss();
            return true;
        }
        onClose();
        return true;
    }

    @Override
    public void createWebNote(String title, String content) {
        Log.i(TAG, "createWebNote");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createWebNote(title, content, 0, 0, null);
        }
    }

    @Override
    public void createGeoLocation(MediaPicker.MediaItem mapObj, String title) {
        Log.i(TAG, "createGeoLocation");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createGeoLocation(mapObj, title);
        }
    }

    @Override
    public void createWhiteboardFile() {
        Log.i(TAG, "createWhiteboardFile");
        if (presenter != null) {
            String name = AppResources.getString(R.string.Whiteboard) + "_" + TimeFormatUtils.formatNow(getActivity());
            int[] wh = CommonHelper.getScreenSize(getActivity().getApplication());
            ((BaseFlowPresenter) presenter).createWhiteboard(wh[0], wh[1], name);
        }
    }

    /**
     * Create a audio message into current binder.
     *
     * @param audioPath The path of audio message.
     */
    @Override
    public void onCreateAudioFeed(String audioPath) {
        Log.i(TAG, "onCreateAudioFeed: path={}", audioPath);

        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createAudioFeed(audioPath);
        }
    }

    @Override
    public void uploadFiles(Folder folder, List<String> paths) {
        uploadFile(folder, paths, false);
    }

    @Override
    public void onDueDateSelect() {
        onDueDateClicked();
    }

    @Override
    public void onEditFlowClicked() {
        openFlowEditor(binderFlow);
    }

    @Override
    public void openLink(String link) {
        if (!TextUtils.isEmpty(link)) {
            URL url = null;
            try {
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getActivity(), url);
        }
    }

    @Override
    public void hideBinderInfo() {
        if (binderHelper != null) {
            binderHelper.dismiss();
        }
    }

    @Override
    public void openRemindPicker() {
        final DatePickerFragment picker = new DatePickerFragment();
        final Calendar calendar = Calendar.getInstance();
        long remindDate = getRemindDate();
        if (remindDate > 0L) {
            calendar.setTimeInMillis(remindDate);
            Bundle arguments = new Bundle();
            arguments.putBoolean("showCustomButton", true);
            picker.setArguments(arguments);
        }
        picker.setOnButtonClickListener(this);
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                calendar.set(year, monthOfYear, dayOfMonth);

                TimePickerDialog tpd = TimePickerDialog.newInstance((TimePickerDialog.OnTimeSetListener) TimeSetListenerWrapper.wrap(
                        new TimeSetListenerWrapper.Callback() {
                            @Override
                            public void onTimeSet(int hour, int minute, int second) {
                                calendar.set(Calendar.HOUR_OF_DAY, hour);
                                calendar.set(Calendar.MINUTE, minute);
                                if (presenter != null) {
                                    ((BaseFlowPresenter) presenter).setReminder(calendar.getTimeInMillis());
                                }
                            }
                        }),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        false);
                tpd.vibrate(false);
                // Minutes step by 5 in the time picker.
                tpd.setTimeInterval(1, 5);
                final Calendar current = Calendar.getInstance();
                // For today the earliest selectable time is now, for example 14:07 when opened at
                // 14:07. For any other day the whole day from 00:00:00 is open.
                if (DateUtils.isToday(calendar.getTimeInMillis())) {
                    tpd.setMinTime(current.get(Calendar.HOUR_OF_DAY), current.get(Calendar.MINUTE), current.get(Calendar.SECOND));
                } else {
                    tpd.setMinTime(0, 0, 0);
                }
                tpd.setAccentColor(BrandingManager.getInstance().getBrandingColor());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    tpd.setThemeDark(CommonHelper.isNightMode(getContext()));
                }
                CommonHelper.showTimePickerDialog(AbsFlowDetailsFragment.this, tpd, "REMIND_TIME_PICKER_DLG");
            }
        };
        picker.initialize(listener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // set minimum date as current date
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            picker.setThemeDark(CommonHelper.isNightMode(getContext()));
        }
        picker.setMinDate(cal);
        picker.setAccentColor(BrandingManager.getInstance().getBrandingColor());
        CommonHelper.showDatePickerDialog(this, picker, "REMIND_DATE_PICKER");
    }

    /**
     * Requires binderFlow. openRemindPicker treats 0 or less as no reminder.
     */
    protected long getRemindDate() {
        return binderFlow.getReminderTime();
    }

    @Override
    public void createImageFiles(List<MediaPicker.MediaItem> list) {
        Log.i(TAG, "createImageFiles");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createImageFiles(list);
        }
    }

    @Override
    public void createVideoFile(MediaPicker.VideoItem video) {
        Log.i(TAG, "createVideoFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createVideoFile(video);
        }
    }

    @Override
    public boolean checkRecordPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.RECORD_AUDIO)) {
            mPermissionHelper.requestPermission(activity, 20190, null);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void createUrlFile(String url, String filename) {
        Log.i(TAG, "createUrlFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createUrlFile(url, filename);
        }
    }

    @Override
    public void createRemoteDesktopFile(AgentFile file, AgentFolder agentFolder) {
        Log.i(TAG, "createRemoteDesktopFile");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createRemoteDesktopFile(file, agentFolder);
        }
    }

    @Override
    public void notifyFeedChanged() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFeedsRefreshed() {
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDialogButton(String tag, View clickedButton) {
        if ("FLOW_DUE_DATE_DLG".equals(tag)) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).setDueDate(0L);
            }
        } else if ("REMIND_DATE_PICKER".equals(tag)) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).setReminder(0L);
            }
        }
    }

    @Override
    public void onFeedSelected(ChatItemVo currentSelect) {
        handleFeedUpdate(currentSelect);
    }

    @Override
    public void refreshFeedItem(ChatItemVo vo) {
        FeedItemView itemView = null;
        if (recyclerView != null && feedAdapter != null) {
            int adapterPosition = feedAdapter.getPosition(vo);
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                if (adapterPosition >= firstVisibleItemPosition && adapterPosition <= lastVisibleItemPosition) {
                    RecyclerView.ViewHolder v = recyclerView.findViewHolderForAdapterPosition(adapterPosition);
                    if (v != null && v instanceof FeedViewHolder) {
                        itemView = ((FeedViewHolder) v).feedItemView;
                    }
                }
            }
        }
        if (itemView != null && itemView.avatarView != null && itemView.avatarView.getTag() == vo) {
            itemView.update(vo);
        }
    }

    @Override
    public void onBinderMembers(List<Member> members) {
        MentionUtils.addMembers(mentionAdapter, members);
        updateMentionAdapter();
    }

    @Override
    public void onTeamMembers(List<Bot> members) {
        MentionUtils.addBots(mentionAdapter, members);
        updateMentionAdapter();
    }

    @Override
    public void setListData(List<FeedItem> listData) {
        if (listData == null) {
            return;
        }
        List<ChatItemVo> list = new ArrayList<>();
        FeedItem tf = null;
        if (!listData.isEmpty()) {
            tf = listData.get(0);
        }
        for (FeedItem item : listData) {
            if (FeedUtils.isSupported(item)) {
                if (!FeedUtils.isSignatureCreated(tf, item)) {
                    list.add(ChatItemVo.from(item));
                } else {
                    Log.w(TAG, "setListData: signature created feed is not supported!");
                }
            } else {
                Log.w(TAG, "setListData: not supported feed type: {}", item.getFeedType());
            }
        }

        feedAdapter.setItems(list);
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onError(int errorCode, String message) {
        CommonHelper.showFileErrorDialog(getContext(), errorCode, message);
    }

    @Override
    public void onFeedsInserted(List<FeedItem> addedList) {
        if (feedAdapter == null) {
            return;
        }
        if (addedList != null && !addedList.isEmpty()) {
            feedAdapter.insertFeeds(addedList);
        }

        if (scrollToBottom) {
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(feedAdapter.getItemCount());
                }
            }, 600);
            scrollToBottom = false;
        }
    }

    @Override
    public void onFeedsAdded(List<FeedItem> addedList) {
        if (feedAdapter == null) {
            return;
        }
        if (addedList != null && !addedList.isEmpty()) {
            for (FeedItem feed : addedList) {
                feedAdapter.addFeed(feed);
            }
        }
    }

    @Override
    public void onFeedsUpdated(List<FeedItem> updatedList) {
        if (feedAdapter == null) {
            return;
        }
        if (updatedList != null && !updatedList.isEmpty()) {
            for (FeedItem feed : updatedList) {
                if (attachmentHelper != null && attachmentHelper.isPlaying(feed)) {
                    hideKeyboard();
                }
                feedAdapter.updateFeed(feed);
            }
        }
    }

    /**
     * When editor visibility is changed, do corresponding actions.
     *
     * @param visible
     */
    @Override
    public void onEditorVisibilityChanged(boolean visible) {
        refreshViews();
        updateInputBoxVisibility();
        if (contentView != null) {
            contentView.setEditorVisible(visible);
        }
        if (!visible) {
            clearInput();
        }
    }

    protected void updateInputBoxVisibility() {
        if (inputBox != null) {
            inputBox.setVisibility(isAllowed() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean isEditable() {
        return isAllowed();
    }

    /**
     * Without a presenter nothing is editable. The input box, the header's editable state and the
     * context menu all rely on this check.
     */
    protected boolean isAllowed() {
        if (presenter != null) {
            return ((BaseFlowPresenter) presenter).canEdit();
        }
        return false;
    }

    /**
     * Called by the context menu listener for adapter position 0, the header view.
     */
    protected abstract void onBuildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

    /**
     * Get binder id
     *
     * @return string value if valid; else empty string.
     */
    protected String getBinderId() {
        if (binder != null) {
            return binder.getUserBinder().getBinderId();
        }
        return "";
    }

    /**
     * Returns 0 when no flow is loaded. onDueDateClicked treats any value above 0 as an existing
     * due date.
     */
    protected long getDueDate() {
        if (binderFlow != null) {
            return binderFlow.getDueDate();
        }
        return 0L;
    }

    public MentionAdapter getMentionAdapter() {
        return mentionAdapter;
    }

    /**
     * Resolves mentions in the text against every user and bot currently in the mention adapter.
     */
    public List<String> parseMentions(String text) {
        return MentionUtils.parseMentions(text, mentionAdapter.getAllItems());
    }

    protected FeedItem getBinderFeed() {
        if (binderFlow != null) {
            return binderFlow.getBinderFeed();
        }
        return null;
    }

    protected void onCustomContextItemSelected(MenuItem item, ChatItemVo vo) {

    }

    /**
     * Stores the feed's object id and id in the dialog arguments, where onClickPositive reads them
     * back under the tag "delete_chat_reply_dlg". A null feed does nothing.
     */
    protected void confirmDeleteReply(FeedItem feed) {
        if (feed == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Reply);
        String message = AppResources.getString(R.string.Delete_your_reply);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "delete_chat_reply_dlg");
    }

    /**
     * Same pattern as confirmDeleteReply, with the tag "delete_flow_attachment_dlg" and no title.
     */
    protected void confirmDeleteAttachment(Attachment2 message) {
        if (message == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setMessage(AppResources.getString(R.string.Are_you_sure_to_remove_this_attachment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", message.getObjectId());
        args.putString("itemId", message.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "delete_flow_attachment_dlg");
    }

    /**
     * Builds the long-press menu. The header row goes to onBuildContextMenu. For feed rows, any
     * inline edit is closed first. Items are then added under group 18 by feed type, according to
     * mine/allowed status, the chat config's edit and delete permissions and the
     * enable_delete_binder_content flag. onContextItemSelected handles only group 18.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuInfo == null) return;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info.position == 0) {
                onBuildContextMenu(menu, v, menuInfo);
                return;
            }

            // get Chat Item VO first
            ChatItemVo vo = null;
            if (feedAdapter != null) {
                vo = feedAdapter.getItem(info.position);
            }

            if (vo == null) return;
            clearInput();
            FeedItem feedItem = vo.getFeed();
            //Check edit,delete,export permissions
            boolean isEditAllowed = FeedUtils.hasPermission(feedItem, BinderUtils.getEditPermission(chatConfig));
            boolean isDeleteAllowed = FeedUtils.hasPermission(feedItem, BinderUtils.getDeletePermission(chatConfig));
            FeedUtils.hasPermission(feedItem, BinderUtils.getExportPermission(chatConfig));
            switch (feedItem.getFeedType()) {
                case 102: {
                    if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem))) {
                        if (canCopyMessage())
                            menu.add(18, 1003, 0, getString(R.string.Copy));
                    }
                    if (vo.isMine() && isAllowed()) {
                        if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem)) && isEditAllowed) {
                            menu.add(18, 1001, 0, getString(R.string.Edit));
                        }
                        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeleteAllowed) {
                            menu.add(18, 1002, 0, getString(R.string.Delete));
                        }
                    }
                }
                break;
                case 606: {
                    BinderTodo todo = feedItem.getTodo();
                    boolean enableDel = !feedItem.getActor().isDeleted() && todo != null && !todo.isCompleted();
                    if (enableDel && (((BaseFlowPresenter) presenter).isChat() ? ((BaseFlowPresenter) presenter).canDeleteTodo() : isAllowed())) {
                        menu.add(18, 1013, 0, getString(R.string.Delete));
                    }
                }
                break;
                case 260: {
                    if (!vo.isDeleted()) {
                        if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem))) {
                            if (canCopyMessage())
                                menu.add(18, 1017, 0, getString(R.string.Copy));
                        }
                        if (vo.isMine() && isAllowed()) {
                            if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem)) && isEditAllowed) {
                                menu.add(18, 1018, 0, getString(R.string.Edit));
                            }
                            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeleteAllowed) {
                                menu.add(18, 1019, 0, getString(R.string.Delete));
                            }
                        }
                    }
                }
                break;
                case 605: {
                    // Deleted rows get no items. The item ids 1020 to 1022 below are not among the
                    // cases of onContextMenuItem, so they reach onCustomContextItemSelected.
                    if (!vo.isDeleted()) {
                        if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem))) {
                            if (canCopyMessage()) {
                                menu.add(18, 1020, 0, getString(R.string.Copy));
                            }
                        }
                        if (vo.isMine() && isAllowed()) {
                            if (!PostUtils.isEmpty(FeedUtils.getPost(feedItem)) && isEditAllowed) {
                                menu.add(18, 1021, 0, getString(R.string.Edit));
                            }
                            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_delete_binder_content) && isDeleteAllowed) {
                                menu.add(18, 1022, 0, getString(R.string.Delete));
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Copy is allowed when there is no chat config or when the config enables it.
     */
    protected boolean canCopyMessage() {
        return chatConfig == null || chatConfig.isCopyMessageEnabled();
    }

    /**
     * Acts only while editingMessage is set, which the context menu does before calling here. The
     * field is cleared only when the presenter exists.
     */
    protected void deleteReply(FeedItem feedItem) {
        if (editingMessage != null) {
            if (presenter != null) {
                ((BaseFlowPresenter) presenter).deleteFeed(feedItem);
                editingMessage = null;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Other groups go straight to the superclass, so menus from other sources do not reach
        // onContextMenuItem.
        if (item.getGroupId() == 18) {
            onContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        if (super.getArguments().containsKey("BinderFlowVO")) {
            binderFlow = ((BinderFlowVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFlowVO"))).toBinderFlow();
        }
        showHalf = getArguments().getBoolean("arg_flow_show_is_half", false);
        mentionAdapter = new MentionAdapter<>(getActivity(), new ArrayList<>());
        ((BaseFlowPresenter) (presenter = createController())).initialize(binderFlow);
        if (binderFlow != null) {
            (binderHelper = new BinderHelper(this, mPermissionHelper, this, this)).setBinderId(binderFlow.getBinderId());
            ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(binderFlow.getBinderId(), "ChatController");
            chatController = controller;
            if (controller != null) {
                chatConfig = controller.getChatConfig();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resets the window to pan mode once the activity is ready. The edit box focus listener
        // switches between resize and pan later.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The binder helper uses the child FragmentManager, which is ready only once the view
        // exists.
        if (binderHelper != null) {
            binderHelper.attach(getChildFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 100) {
            if (binderHelper != null) {
                binderHelper.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Object vo = Parcels.unwrap(data.getParcelableExtra("vo"));
                if (vo instanceof BinderMemberVO) {
                    Member member = ((BinderMemberVO) vo).toBinderMember();
                    if (presenter != null) {
                        ((BaseFlowPresenter) presenter).assignTodo(member);
                    }
                } else if (vo instanceof TeamMemberVO) {
                    TeamMember teamMember = ((TeamMemberVO) vo).toTeamMember();
                    if (presenter != null) {
                        ((BaseFlowPresenter) presenter).assignTodo(teamMember);
                    }
                }
            } else {
                if (presenter != null) {
                    ((BaseFlowPresenter) presenter).assignTodo(null);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setActive(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).setActive(false);
        }
        if (attachmentHelper != null) {
            hideKeyboard();
            attachmentHelper.release();
            attachmentHelper = null;
        }
        if (inputController != null) {
            inputController.dismissPanels();
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).detachView();
        }
        if (backStackListener != null && getActivity() != null) {
            getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
            backStackListener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).cleanup();
        }
        if (binderHelper != null) {
            binderHelper.release();
            binderHelper = null;
        }
        if (attachmentHelper != null) {
            attachmentHelper.release();
            attachmentHelper = null;
        }
        if (contentView != null) {
            contentView.listener = null;
            contentView = null;
        }
        editingMessage = null;
        replyTarget = null;
    }

    /**
     * Stops any audio playback before hiding the keyboard.
     */
    public void hideKeyboard() {
        if (attachmentHelper != null) {
            attachmentHelper.stop();
        }
        // The soft keyboard is not hidden on Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            UiUtils.hideKeyboard(getActivity());
        }
    }

    /**
     * Sends the edit-box text only when it has content other than spaces and newlines, and only
     * with a replyTarget. Feed type 102 is updated in place with parsed mentions; other types go
     * through sendReply using editingMessage. The keyboard is hidden for any non-blank text, even
     * without a target.
     */
    protected void sendMessage() {
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            String turnSpaceToEmpty = text.replaceAll(" ", "");
            String turnNewLineToEmpty = turnSpaceToEmpty.replaceAll("\n", "");
            if (!TextUtils.isEmpty(turnNewLineToEmpty)) {
                if (replyTarget != null) {
                    if (replyTarget.getFeedType() == 102) {
                        if (presenter != null) {
                            ((BaseFlowPresenter) presenter).updateMessage(replyTarget, text, parseMentions(text));
                        }
                    } else {
                        sendReply(text);
                    }
                }
                UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
            }
        }
    }

    /**
     * Updates the reply held in editingMessage with the new text and mentions, then clears
     * editingMessage whether or not a presenter exists.
     */
    public void sendReply(String text) {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateReply(editingMessage, text, MentionUtils.parseMentions(text, mentionAdapter.getAllItems()));
        }

        editingMessage = null;
    }

    public void closeTodoIfNeeded() {
        if (presenter != null && binderFlow.isTodo()) {
            ((BaseFlowPresenter) presenter).removeTodo();
        }
    }

    @Override
    public void uploadFile(Folder folder, List<String> paths, boolean autoZip) {
        Log.i(TAG, "uploadFile");

        if (presenter != null) {
            ((BaseFlowPresenter) presenter).uploadFiles(folder, paths, autoZip);
        }
    }

    @Override
    public void onCopyBinderFiles(String binderName, List<FileEntity> file) {
        Log.i(TAG, "onCopyBinderFiles");
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).copyBinderFiles(binderName, file);
        }
    }

    @Override
    public void onUpdateTodoDescription(String description) {
        Log.i(TAG, "onUpdateTodoDes {}", description);
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).updateTodoDescription(description);
        }
    }

    @Override
    public void onCreateTodo(String name) {
        if (presenter != null) {
            ((BaseFlowPresenter) presenter).createTodo(name, parseMentions(name));
        }
    }

    @Override
    public void onForwardClicked(View v) {
        final Intent intent = new Intent(AppActions.ACTION_FORWARD);
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder.getUserBinder());
        intent.putExtra("UserBinderVO", Parcels.wrap(binderVO));
        if (getBinderFeed() != null) {
            BinderFeedVO feedVO = new BinderFeedVO();
            feedVO.copyFrom(getBinderFeed());
            intent.putExtra("BinderFeedVO", Parcels.wrap(feedVO));
        }
        intent.putExtra("arg_open_todo_detail", false);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Hides the button when bookmarks are disabled or in half mode, but still records the
     * activated state, which onBookmarkClicked reads.
     */
    protected void setBookmarked(boolean bookmarked) {
        if (bookmarkButton != null) {
            if (!FeatureConfig.getInstance().isEnabled(R.bool.enable_bookmark) || showHalf) {
                bookmarkButton.setVisibility(View.GONE);
            }
            bookmarkButton.setActivated(bookmarked);
        }
    }

    /**
     * Fills the edit box with the post's display text, puts the cursor at the end and, 200 ms
     * later, focuses the box and opens the keyboard. The delayed step checks messageInput again.
     * It needs editingMessage to be set.
     */
    protected void startEditing() {
        if (editingMessage == null) {
            return;
        }
        final String text = PostUtils.getDisplayText(editingMessage);
        if (editMessageBox != null) {
            editMessageBox.setVisibility(View.VISIBLE);
        }
        if (messageInput != null) {
            messageInput.setText(text);
            messageInput.setSelection(text.length());
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageInput != null) {
                        messageInput.requestFocus();
                        CommonHelper.showSoftKeyboard(messageInput.getContext(), messageInput);
                    }
                }
            }, 200);

        }
    }

}
