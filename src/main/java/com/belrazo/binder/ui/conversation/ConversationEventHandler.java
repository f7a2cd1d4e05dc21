/*
 * Keeps one process-wide subscriber on the default EventBus that receives ActionEvents, passes
 * most known type codes to the ConversationView last given to setView, and handles type 121 itself
 * by copying files into a binder. The shared static state is the lazily created instance and a
 * weak reference to the view. registerInstance creates and subscribes the instance, and
 * unregisterInstance unsubscribes it. setView can be called at any time, and events that arrive
 * when no view is set or the view has been garbage-collected are dropped.
 */
package com.belrazo.binder.ui.conversation;

import android.os.Bundle;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

public class ConversationEventHandler {
    private static final String TAG = "ConversationEventHandler";

    /**
     * Created on the first registerInstance and never cleared, so unregistering and registering
     * again reuse the same subscriber object.
     */
    private static ConversationEventHandler instance;
    /**
     * Weak, so this handler does not keep a closed view alive; it is null until setView is first
     * called.
     */
    private static WeakReference<ConversationView> viewRef;

    private ConversationEventHandler() {
    }

    /**
     * Does nothing if registerInstance was never called.
     */
    public static void unregisterInstance() {
        if (instance != null) {
            instance.unregister();
        }
    }

    /**
     * Returns null when no view was set or when the referenced view has already been collected.
     */
    public static ConversationView getView() {
        ConversationView view = null;
        if (viewRef != null) {
            view = viewRef.get();
        }
        return view;
    }

    private void register() {
        Log.d(TAG, "register()");
        // EventBus throws if the same subscriber is registered twice, so repeated registerInstance
        // calls depend on this check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public static void setView(ConversationView view) {
        // Replaces any earlier view; passing null leaves a reference whose get() returns null,
        // which stops forwarding.
        viewRef = new WeakReference<ConversationView>(view);
    }

    public static void registerInstance() {
        if (instance == null) {
            instance = new ConversationEventHandler();
        }
        instance.register();
    }

    private void unregister() {
        Log.d(TAG, "unregister()");
        // The check makes repeated unregisterInstance calls no-ops.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /*
     * Forwards action events to the current view; code 121 copies the selected files
     * into the target binder directly.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getBundle() != null) {
            // Any event whose bundle marks REQUEST_FROM as "MEET" is ignored here, including the
            // file copy of type 121.
            if ("MEET".equals(event.getBundle().getString("REQUEST_FROM"))) {
                return;
            }
        }

        // Types not listed fall through untouched. Each forwarding case calls the handleEvent
        // method with the matching number, but only while a live view exists.
        switch (event.getType()) {
        case 198:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent198(event);
                }
            }
            break;
        case 162:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent162(event);
                }
            }
            break;
        case 129:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent129(event);
                }
            }
            break;
        case 165:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent165(event);
                }
            }
            break;
        case 132:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent132(event);
                }
            }
            break;
        case 136:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent136(event);
                }
            }
            break;
        case 145:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent145(event);
                }
            }
            break;
        case 128:
            if (viewRef != null) {
                ConversationView view = viewRef.get();
                if (view != null) {
                    view.handleEvent128(event);
                }
            }
            break;
        case 123:
            // Unlike the other forwarded codes, 123 is passed on only when the event carries a
            // bundle.
            if (event.getBundle() != null && !"MEET".equals(event.getBundle().getString("REQUEST_FROM"))) {
                if (viewRef != null) {
                    ConversationView view = viewRef.get();
                    if (view != null) {
                        view.handleEvent123(event);
                    }
                }
            }
            break;
        case 121:
            List<FileListItem> files = (List<FileListItem>) event.getData();
            // Type 121 needs a bundle with binder_id and a file list as event data; when either is
            // missing it logs and stops without copying.
            String binderId = event.getBundle().getString("binder_id", null);
            if (files == null || binderId == null) {
                Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                return;
            }
            final List<FileEntity> fileEntities = new ArrayList<FileEntity>();
            for (FileListItem item : files) {
                // Each item's entity is cast to FileEntity, so every item passed with this event
                // has to wrap one.
                fileEntities.add((FileEntity) item.getEntity());
            }
            final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
            // The target binder is identified only by its id; nothing else about it is loaded
            // here.
            Binder binder = new Binder();
            binder.setBinderId(binderId);
            BinderFolderVO folderVO = Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
            // The destination folder is optional, and null is passed on when the bundle has no
            // BinderFolderVO.
            Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
            String sourceBoardId = event.getBundle().getString("sourceBoardId",
                    null);
            // Whether the copy suppresses feed entries comes from the
            // enable_suppress_feed_for_copy_file feature flag.
            boolean supressFeed = FeatureConfig.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
            // The interactor has to be initialised with the target binder before copyFiles is
            // called.
            interactor.init(binder, null, null);
            interactor.copyFiles(fileEntities, sourceBoardId, folder,
                    com.belrazo.binder.ui.util.FileHelper.getUniqueNames(fileEntities,
                            event.getBundle().getStringArrayList("arg_file_list")), supressFeed, false,
                    new Callback<List<FileEntity>>() {
                        @Override
                        public void onCompleted(List<FileEntity> fileEntities) {
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                            if (interactor != null) {
                                interactor.cleanup();
                            }
                        }
                    });
            break;
        }
    }
}
