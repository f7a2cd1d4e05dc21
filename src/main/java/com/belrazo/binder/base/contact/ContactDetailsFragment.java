/*
 * Builds a plain selectable text view in code, then, once the view exists, takes the file's object
 * and item ids from the arguments, downloads the file under a fresh request id, and parses the
 * downloaded path with VCardParseTask before writing the card's fields into the view. Nothing
 * shows while the download runs or when it fails: progress and errors are ignored, and a null path
 * or a card that fails to parse leaves the view empty.
 */
package com.belrazo.binder.base.contact;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.vcard.VCardParseTask;
import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.ui.vo.BinderFileVO;

import org.parceler.Parcels;

import java.util.UUID;

import ezvcard.VCard;
import ezvcard.property.Email;
import ezvcard.property.Telephone;

/**
 * The contact card a chat's vCard file holds (argument "BinderFileVO"): the name, then each phone
 * number and e-mail address on its own line. The file is downloaded first.
 */
public class ContactDetailsFragment extends Fragment {

    private TextView detailsView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        detailsView = new TextView(inflater.getContext());
        // 16 dp converted to pixels; at density 2.0 the padding is 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        detailsView.setPadding(padding, padding, padding, padding);
        detailsView.setTextIsSelectable(true);
        return detailsView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no arguments the view stays blank and no download starts.
        BinderFileVO vo = getArguments() == null ? null : Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (vo == null) {
            return;
        }
        FileEntity file = new FileEntity();
        file.setObjectId(vo.getObjectId());
        file.setItemId(vo.getItemId());
        file.downloadFile("file", UUID.randomUUID().toString(), new ResourceDownloadCallback("file",
                new BaseEntity.EntityCallback() {
                    @Override
                    public void onCompleted(String requestId, String path) {
                        if (path != null) {
                            // false keeps photo properties; only the name, phones and e-mails are
                            // read from the card afterwards.
                            new VCardParseTask(false, card -> show(card)).execute(path);
                        }
                    }

                    @Override
                    public void onProgress(String requestId, long bytes, long total) {
                    }

                    @Override
                    public void onError(String requestId, int errorCode, String message) {
                    }
                }));
    }

    private void show(VCard card) {
        // detailsView is set only in onCreateView, so a card arriving before it exists is dropped.
        if (detailsView == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // A card without a formatted name starts with its first phone or e-mail line, so the text
        // then begins with a line break.
        if (card.getFormattedName() != null) {
            text.append(card.getFormattedName().getValue());
        }
        for (Telephone phone : card.getTelephoneNumbers()) {
            text.append('\n').append(phone.getText());
        }
        for (Email email : card.getEmails()) {
            text.append('\n').append(email.getValue());
        }
        detailsView.setText(text);
    }
}
