/*
 * Receives a parsed vCard, marks the chat item loaded and has the adapter bind the contact into
 * the holder. It then removes the finished task from the adapter's tasks map under the file path
 * it was stored with.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.common.vcard.VCardParseTask;

import ezvcard.VCard;

class VCardLoadListener implements VCardParseTask.VCardCallback {
    final ContactAttachmentListener listener;
    final String key;

    VCardLoadListener(ContactAttachmentListener listener, String key) {
        this.listener = listener;
        this.key = key;
    }

    @Override
    public void onVCardParsed(VCard card) {
        listener.item.setLoaded(true);
        listener.adapter.bindContact(listener.holder, listener.item, card);
        if (listener.adapter.tasks != null) {
            listener.adapter.tasks.remove(key);
        }
    }
}
