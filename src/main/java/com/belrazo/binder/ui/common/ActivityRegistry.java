package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.ring.BaseMeetRingActivity;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.flow.todo.TodoCommentFragment;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.binder.ui.pageview.PageGroupFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.util.TransactionUtil;
import com.belrazo.sdk.meet.model.Meet;

import org.parceler.Parcels;

/**
 * Maps the numeric screen ids the code uses (8 is the fragment stack activity) to the activity
 * classes the app registers for them.
 */
public class ActivityRegistry {

    private static final SparseArray<Class<?>> activities = new SparseArray<>();

    /**
     * Opens a screen that the SDK registers for the app, such as the meet details.
     */
    public interface ActivityListener {
        void onLaunch(Context context, Bundle args);
    }

    public static void register(int id, Class<?> activityClass) {
        activities.put(id, activityClass);
    }

    public static Class<?> getActivityClass(int id) {
        return activities.get(id);
    }

    /**
     * Shows the fragment in the registered stack activity.
     */
    public static void showFragment(Context context, Class<?> fragmentClass, Bundle args) {
        UiUtils.showFragment(context, getActivityClass(8), fragmentClass.getName(), args,
                fragmentClass.getSimpleName());
    }

    /**
     * Shows the pages of a file of the binder.
     */
    public static void startFileDetails(Context context, Binder binder, FileEntity file, boolean editable) {
        BinderFileVO vo = new BinderFileVO();
        if (file instanceof SignatureFile) {
            vo.copyFrom((SignatureFile) file);
        } else {
            vo.copyFrom(file);
        }
        Bundle args = new Bundle();
        args.putParcelable("vo", Parcels.wrap(vo));
        showFragment(context, PageGroupFragment.class, args);
    }

    /**
     * Opens a signature file of the binder at its pages.
     */
    public static void openSignatureFile(Context context, Binder binder, SignatureFile file, boolean editable) {
        startFileDetails(context, binder, file, editable);
    }

    /**
     * Opens the signing of a signature file: the user's signature and initials first.
     */
    public static void showSignDialog(Context context, Binder binder, SignatureFile file, boolean editable) {
        BinderObjectVO binderVO = new BinderObjectVO();
        binderVO.copyFrom(binder);
        BinderFileVO fileVO = new BinderFileVO();
        fileVO.copyFrom(file);
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(binderVO));
        args.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
        UiUtils.showFragment(context, MXSignActivity.class, SignatureInitialsFragment.class.getName(), args, null);
    }

    /**
     * Opens what a feed is about: its to-do's comments, or its flow's details; with
     * showBinderName the binder's name is shown too. A transaction's feed opens its details.
     */
    public static void openFeed(Context context, FeedItem feed, boolean showBinderName) {
        Bundle args;
        Class<?> fragmentClass;
        if (feed.getTodo() != null) {
            BinderTodoVO todoVO = new BinderTodoVO();
            todoVO.copyFrom(feed.getTodo());
            args = new Bundle();
            args.putParcelable("BinderTodoVO", Parcels.wrap(todoVO));
            fragmentClass = TodoCommentFragment.class;
        } else if (feed.getFlow() != null) {
            args = TransactionDetailFragment.newInstanceFromFlow(feed.getFlow()).getArguments();
            fragmentClass = TransactionDetailFragment.class;
        } else if (feed.getTransaction() != null) {
            UserBinder binder = SessionManager.getInstance().getBinderManager().getBinder(feed.getBinderId());
            TransactionUtil.openTransactionDetail(context, Transaction.create(binder, feed.getTransaction().getId()));
            return;
        } else {
            return;
        }
        args.putBoolean("arg_flow_detail_show_binder_name", showBinderName);
        showFragment(context, fragmentClass, args);
    }

    /**
     * A page (a BinderPage or a file) of the binder, shown in the file's pages: plainly, with its
     * comments, to annotate, to edit or to record on. The file viewer offers every mode.
     */
    public static void showPage(Context context, Binder binder, BaseEntity page) {
        startFileDetails(context, binder, fileOf(page), false);
    }

    public static void showPageComments(Context context, Binder binder, PostEntity comment, BaseEntity page) {
        startFileDetails(context, binder, fileOf(page), false);
    }

    public static void showAnnotation(Context context, Binder binder, BaseEntity page, boolean editable) {
        startFileDetails(context, binder, fileOf(page), editable);
    }

    public static void showEditor(Context context, Binder binder, BaseEntity page, boolean editable) {
        startFileDetails(context, binder, fileOf(page), editable);
    }

    public static void showRecording(Context context, Binder binder, BaseEntity page) {
        startFileDetails(context, binder, fileOf(page), true);
    }

    private static FileEntity fileOf(BaseEntity page) {
        return page instanceof BinderPage ? ((BinderPage) page).getFile() : (FileEntity) page;
    }

    /**
     * Shows the meet in progress full screen.
     */
    public static void openMeet(Context context, Bundle args) {
        FloatingMeetManager.getInstance().showFullScreen();
    }

    /**
     * Shows the call of the meet once it is joined; args carry the call's peer.
     */
    public static void launch(Context context, Meet meet, Bundle args) {
        openMeet(context, args);
    }

    /**
     * Rings this user for the meet of a binder, on behalf of userId; the binder becomes the last
     * ring call.
     */
    public static void startRingActivity(Context context, BinderItem binder, String meetId, String userId,
                                         RingCallManager.RingCallType type, boolean autoAccept, boolean fromNormalMIA) {
        RingCallManager.getInstance().setLastRingCall(binder);
        Intent intent = BaseMeetRingActivity.createIntent(context, userId, binder.getSessionKey());
        intent.putExtra("ring_type", type.name());
        intent.putExtra("auto_accept", autoAccept);
        intent.putExtra("fromNormalMIA", fromNormalMIA);
        context.startActivity(intent);
    }

    /**
     * Rings this user for a meet, which becomes the last ring call; recipientId is who the ring is
     * for, or null for this user.
     */
    public static void startRingScreen(Context context, UserBinder meet, String recipientId,
                                       RingCallManager.RingCallType type, boolean autoAccept) {
        RingCallManager.getInstance().setLastRingCall(meet);
        Intent intent = BaseMeetRingActivity.createIntent(context, recipientId, meet.getMeetSessionKey());
        intent.putExtra("ring_type", type.name());
        intent.putExtra("auto_accept", autoAccept);
        context.startActivity(intent);
    }
}
