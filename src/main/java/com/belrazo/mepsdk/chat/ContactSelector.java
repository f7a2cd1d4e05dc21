/*
 * Lets a contact picker hand the chosen contacts back through a registered SelectionListener,
 * which receives them as a list of ContactInfo.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.ui.vo.ContactInfo;

import java.util.List;

public interface ContactSelector  {
    void setSelectionListener(SelectionListener listener);

    interface SelectionListener {
        void onContactsSelected(List<ContactInfo> contacts);
    }
}
