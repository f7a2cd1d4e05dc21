/*
 * Declares file presenting in a meet on top of FileShareSession. One listener set through
 * setListener receives annotation, sharing and page events. Share methods put different kinds of
 * content into the presentation, such as agent or binder files, a file URI or path, a URL, a
 * video, a web note, a whiteboard or a geo location. Each of them, like endFilePresenting and
 * leave, reports its outcome through a MeetCallback.
 */
package com.belrazo.meetsdk.presenting;

import android.graphics.RectF;
import android.net.Uri;

import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.ui.annotation.model.AnnotationData;
import com.belrazo.meetsdk.FileShareSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

import java.util.List;
import java.util.Map;

/**
 * File presenting of a meet: what this user shares into it, and the pages and annotations shown.
 */
public interface FilePresentingProvider extends FileShareSession {

    interface StoppedListener {
        void onStopped();
    }

    interface FilePresentingListener {
        void onAnnotationStarted(FileShareSession session);

        /**
         * rc is a rectangle that comes with the change, and changeByMe tells whether this user
         * made it.
         */
        void onAnnotationChanged(FileShareSession session, RectF rc, AnnotationData events, boolean changeByMe);

        void onAnnotationEnded(FileShareSession session);

        void onFileShared();

        void onFileUnshared(FileShareSession session);

        void onPageStart(FileShareSession session, Object info);

        void onPageEnd(FileShareSession session, Object info);

        /**
         * useSyncPdf and rc come with each page sync event.
         */
        void onPageInSync(FileShareSession session, boolean useSyncPdf, RectF rc);
    }

    /**
     * Only one presenting listener is named here, so a new call supplies the listener these events
     * go to.
     */
    void setListener(FilePresentingListener listener);

    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void shareAgentFiles(AgentFile file, AgentFolder parent, MeetCallback<Void> callback);

    void shareBinderFiles(String binderId, List<FileEntity> files, MeetCallback<Void> callback);

    /**
     * Takes no file argument: the file to share is not passed in by the caller.
     */
    void shareExistedFile(MeetCallback<Void> callback);

    /**
     * latitude and longitude are typed long, not double.
     */
    void shareGeoLocation(String label, String address, long latitude, long longitude, String note,
                          Map<String, String> extras, MeetCallback<Void> callback);

    void shareUrlFile(String url, String fileName, MeetCallback<Void> callback);

    void shareVideoFileItem(String filePath, String fileName, MeetCallback<Void> callback);

    void shareVideoFileByPath(String filePath, String fileName, MeetCallback<Void> callback);

    void shareWebNote(String filePath, String fileName, MeetCallback<Void> callback);

    /**
     * The whiteboard is sized by width and height, both passed as long, and is given a name.
     */
    void shareWhiteBoard(long width, long height, String name, MeetCallback<Void> callback);

    void shareWithFileUri(Uri fileUri, MeetCallback<Void> callback);

    void shareWithFilePath(String filePath, MeetCallback<Void> callback);

    void endFilePresenting(MeetCallback<Void> callback);

    void leave(MeetCallback<Void> callback);
}
