/*
 * Abstract base that keeps a name and a ContactFilter given at construction, and implements none
 * of the ContactListener methods itself.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.core.ContactManager;

public abstract class BaseListPresenter implements ContactManager.ContactListener {
    String name;
    ContactFilter holder;

    public BaseListPresenter(String name, ContactFilter holder) {
        this.name = name;
        this.holder = holder;
    }
}
