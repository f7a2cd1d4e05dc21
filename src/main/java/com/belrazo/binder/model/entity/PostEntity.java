/*
 * Represents one post, whose text, page, actor and media fields are read from the comment data
 * this class extends. Offline mode changes where some values come from. When it is off, the media
 * path, duration, has-media flag and times are re-read from the stored data on every call and
 * copied into local fields. When it is on, those getters return the local fields, which only the
 * setters change, and the setters throw if offline mode is off. uploadMedia starts an update of
 * media_path under a generated upload id and allows only one such update at a time.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.isdk.json.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class PostEntity extends BinderComment {
    // 多媒体文件路径
    private String mediaPath;

    /**
     * These hold the values last read online, or the values set while offline. Every online getter
     * call overwrites its field.
     */
    private long mediaDuration;
    private long createdTime;
    private long updatedTime;

    private boolean hasMedia;

    // 用户对象实体
    private Member actor;
    // 页面实体
    private BinderPage page;

    // 多媒体上传ID
    private String mediaUploadId;

    // 离线模式
    private boolean offlineMode;

    public PostEntity() {
        this(false);
    }

    public PostEntity(boolean offlineMode) {
        super();
        // The mode is fixed at construction; setOfflineMode can switch it later.
        this.offlineMode = offlineMode;
    }

    /**
     * 获取发起人
     *
     * @return 发起人实体
     */
    public Member getActor() {
        String actorId = super.getString("actor");
        if (StringUtils.isNotEmpty(actorId)) {
            // A new Member is built only when the actor id changes, so repeat calls return the
            // same object.
            if (actor == null || !StringUtils.equals(actor.getId(), actorId)) {
                actor = new Member();
                actor.setId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            // With no actor id, each call returns a new blank Member.
            actor = new Member();
        }

        return actor;
    }

    /**
     * 获取多媒体文件时长
     *
     * @return 多媒体文件时长
     */
    public long getMediaDuration() {
        if (!offlineMode)
            mediaDuration = super.getLong("media_duration");

        // Rounds up to a whole second and stores the rounded value: 1500 ms gives 2000, 2000 stays
        // 2000, 1 gives 1000, and 0 stays 0.
        return mediaDuration = (long) (Math.ceil(mediaDuration / 1000.0) * 1000.0);
    }

    /**
     * 获取多媒体文件地址
     *
     * @return 多媒体文件地址
     */
    public String getMediaPath() {
        if (!offlineMode)
            mediaPath = super.getString("media_path");

        return mediaPath;
    }

    /**
     * 获取页面对象实体
     *
     * @return 页面对象实体
     */
    public BinderPage getPage() {
        String pageId = super.getString("page");
        if (StringUtils.isNotEmpty(pageId)) {
            // The page object follows the same rule as getActor: it is rebuilt only when the page
            // id changes, and there is a fresh blank page whenever the id is empty.
            if (page == null || !StringUtils.equals(page.getId(), pageId)) {
                page = new BinderPage();
                page.setId(pageId);
                page.setObjectId(objectId);
            }
        } else {
            page = new BinderPage();
        }

        return page;
    }

    /**
     * 获取Pin地址
     *
     * @return Pin地址
     */
    public String getPin() {
        return getString("pin");
    }

    /**
     * 获取富文本内容
     *
     * @return 富文本内容
     */
    public String getRichText() {
        return super.getString("rich_text");
    }

    /**
     * 获取内容
     *
     * @return 文本内容
     */
    public String getText() {
        return super.getString("text");
    }

    /**
     * 检测是否包含媒体文件
     *
     * @return True or False
     */
    public boolean hasMedia() {
        if (!offlineMode)
            hasMedia = super.getBoolean("has_media");

        return hasMedia;
    }

    /**
     * 检测帖子是否被删除
     *
     * @return True or False
     */
    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * 检测帖子是否被修改
     *
     * @return True or False
     */
    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    /**
     * 设定创建时间
     *
     * @param createdTime 创建时间
     */
    public void setCreatedTime(long createdTime) {
        // Like every setter below, this works only in offline mode and throws
        // UnsupportedOperationException otherwise.
        if (offlineMode)
            this.createdTime = createdTime;
        else
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    /**
     * 设定是否有媒体文件
     *
     * @param hasMedia 是否有媒体文件
     */
    public void setHasMedia(boolean hasMedia) {
        if (offlineMode)
            this.hasMedia = hasMedia;
        else
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    /**
     * 设定离线模式
     *
     * @param offlineMode 模式
     */
    public void setOfflineMode(boolean offlineMode) {
        // Switching to offline keeps whatever values the online getters last copied into the
        // fields.
        if (this.offlineMode != offlineMode)
            this.offlineMode = offlineMode;
    }

    /**
     * 设定媒体文件路径
     *
     * @param mediaPath 媒体文件路径
     */
    public void setMediaPath(String mediaPath) {
        if (offlineMode)
            this.mediaPath = mediaPath;
        else
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    /**
     * 设定更新时间
     *
     * @param updatedTime 更新时间
     */
    public void setUpdatedTime(long updatedTime) {
        if (offlineMode)
            this.updatedTime = updatedTime;
        else
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
    }

    /**
     * 获取创建时间
     *
     * @return 创建时间
     */
    public long getCreatedTime() {
        if (!offlineMode)
            createdTime = super.getLong("created_time");

        return createdTime;
    }

    /**
     * 获取更新时间
     *
     * @return 更新时间
     */
    public long getUpdatedTime() {
        if (!offlineMode)
            updatedTime = super.getLong("updated_time");

        return updatedTime;
    }

    /**
     * 上传媒体文件
     *
     * @param callback EntityCallback
     */
    public void uploadMedia(final EntityCallback callback) {
        // While an upload id is held, further calls do nothing and their callback is never
        // invoked.
        if (StringUtils.isEmpty(mediaUploadId)) {
            mediaUploadId = UUID.randomUUID().toString();
            super.updateString("media_path", mediaUploadId, new ResourceDownloadCallback("media_path", callback) {
                @Override
                public void onComplete(JsonResponse resp, String requestId) {
                    super.onComplete(resp, requestId);
                    // The id is cleared only when the response reports it is finished, which
                    // allows the next upload. Interim responses keep it held.
                    if (resp.isFinished())
                        mediaUploadId = null;
                }
            });
        }
    }


}
