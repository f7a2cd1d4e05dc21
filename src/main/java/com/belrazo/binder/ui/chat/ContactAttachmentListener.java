/*
 * Reacts to a finished contact-attachment download by parsing the saved file as a vCard in the
 * background. onCompleted starts a VCardParseTask on the shared thread pool, gives it a
 * VCardLoadListener keyed by the file path, and records the task in the adapter's tasks map, from
 * which that listener later removes it. The progress and error callbacks do nothing.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;

import com.belrazo.binder.common.vcard.VCardParseTask;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.ui.vo.ChatItemVo;

import ezvcard.VCard;

class ContactAttachmentListener implements BaseEntity.EntityCallback {
    final FeedListAdapter adapter;
    final Attachment2 attachment;
    final ChatItemVo item;
    final FeedListAdapter.ChatItemHolder holder;

    ContactAttachmentListener(FeedListAdapter adapter, Attachment2 attachment, ChatItemVo item, FeedListAdapter.ChatItemHolder holder) {
        this.adapter = adapter;
        this.attachment = attachment;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onCompleted(String requestId, String path) {
        // The first argument is true only when the attachment size exceeds 64000.
        AsyncTask<String, Void, VCard> task = new VCardParseTask(
                attachment.getSize() > 64000L,
                new VCardLoadListener(ContactAttachmentListener.this, path));
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
        adapter.tasks.put(path, task);
    }

    @Override
    public void onProgress(String requestId, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onError(String requestId, int errorCode, String errorString) {

    }
}
