package com.belrazo.binder.common.vcard;

import android.os.AsyncTask;

import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Photo;

/**
 * Reads the first contact card of a vCard file (its path is the task's argument) off the main
 * thread. The cards of a large file drop their photos, to keep the memory they take small.
 */
public class VCardParseTask extends AsyncTask<String, Void, VCard> {
    private static final String TAG = "VCardParseTask";

    public interface VCardCallback {
        void onVCardParsed(VCard card);
    }

    private final boolean large;
    private final VCardCallback callback;

    public VCardParseTask(boolean large, VCardCallback callback) {
        this.large = large;
        this.callback = callback;
    }

    @Override
    protected VCard doInBackground(String... paths) {
        try {
            VCard card = Ezvcard.parse(new File(paths[0])).first();
            if (card != null && large) {
                card.removeProperties(Photo.class);
            }
            return card;
        } catch (IOException e) {
            Log.w(TAG, "doInBackground: {}", e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(VCard card) {
        if (card != null) {
            callback.onVCardParsed(card);
        }
    }
}
