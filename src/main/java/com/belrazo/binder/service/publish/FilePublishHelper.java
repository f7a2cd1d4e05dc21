package com.belrazo.binder.service.publish;

import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;

import java.util.UUID;

/**
 * Shares a file out of the app: it asks for the file's public link and hands the link, after the
 * message, to the system's share sheet.
 */
public class FilePublishHelper {

    private static final FilePublishHelper instance = new FilePublishHelper();

    private BaseEntity file;

    public static FilePublishHelper getInstance() {
        return instance;
    }

    public void setFile(FileEntity file) {
        this.file = file;
    }

    public void setSignatureFile(SignatureFile file) {
        this.file = file;
    }

    /**
     * Any resource of a binder, such as a feed's attachment.
     */
    public void setResource(BaseEntity resource) {
        this.file = resource;
    }

    /**
     * viewOnly asks for a link that opens the file for viewing; withLinkedItems also shares the
     * items linked to its pages; type is the kind of item shared (2 a signature file, 3 a file).
     */
    public void publish(boolean viewOnly, boolean withLinkedItems, final String message, int type) {
        if (file == null) {
            return;
        }
        ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(file.getObjectId());
        req.putData("resource_id", file.getId());
        req.putData("view_only", viewOnly);
        req.putData("with_linked_items", withLinkedItems);
        req.putData("resource_type", type);
        AccountProvider.getBinderSdk().execute(req, (resp, tag) -> {
            JsonData data = resp.getData();
            if (!resp.isSuccess() || data == null) {
                return;
            }
            String url = data.getString("url");
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(message) ? url : message + "\n" + url);
            Intent chooser = Intent.createChooser(send, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppResources.getAppContext().startActivity(chooser);
        });
    }
}
