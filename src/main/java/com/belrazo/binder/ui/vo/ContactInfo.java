/*
 * Wraps one picked contact of one of three kinds behind a single object: every getter checks the
 * runtime type of the wrapped value and returns the matching field, or null when that kind has no
 * such field, so callers need not know which kind they hold. The same type test drives parceling:
 * writeToParcel writes a tag (1 user, 2 e-mail contact, 3 phone contact, 0 anything else) and then
 * two strings, and CREATOR reads the tag to rebuild the same kind from those two strings in the
 * order they were written.
 */
package com.belrazo.binder.ui.vo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.UserEntity2;

/**
 * A contact picked on a contacts screen: an org member (UserEntity2), an e-mail address
 * (GoogleContact) or a phone number (LocalContact).
 */
public class ContactInfo implements Parcelable {
    /**
     * May be null or any object; only UserEntity2, GoogleContact and LocalContact yield values,
     * and anything else answers as null does.
     */
    private final Object userObject;

    public ContactInfo(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }

    public boolean isMyself() {
        return userObject instanceof UserEntity2 && ((UserEntity2) userObject).isMyself();
    }

    public String getUserId() {
        return userObject instanceof UserEntity2 ? ((UserEntity2) userObject).getUserId() : null;
    }

    public String getEmail() {
        if (userObject instanceof UserEntity2) {
            return ((UserEntity2) userObject).getEmail();
        }
        // A LocalContact has no e-mail, so it falls through to null.
        return userObject instanceof GoogleContact ? ((GoogleContact) userObject).getEmail() : null;
    }

    public String getUniqueId() {
        return userObject instanceof UserEntity2 ? ((UserEntity2) userObject).getUniqueId() : null;
    }

    public String getPhoneNumber() {
        if (userObject instanceof UserEntity2) {
            return ((UserEntity2) userObject).getPhoneNumber();
        }
        // A GoogleContact has no phone number, so it falls through to null.
        return userObject instanceof LocalContact ? ((LocalContact) userObject).getPhoneNumber() : null;
    }

    public String getDisplayName() {
        if (userObject instanceof UserEntity2) {
            return ((UserEntity2) userObject).getName();
        } else if (userObject instanceof GoogleContact) {
            return ((GoogleContact) userObject).getName();
        }
        return userObject instanceof LocalContact ? ((LocalContact) userObject).getName() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (userObject instanceof UserEntity2) {
            UserEntity2 user = (UserEntity2) userObject;
            dest.writeInt(1);
            // Only the object id and the id of a user are written, so no other user field is
            // carried through the parcel.
            dest.writeString(user.getObjectId());
            dest.writeString(user.getId());
        } else if (userObject instanceof GoogleContact) {
            GoogleContact contact = (GoogleContact) userObject;
            dest.writeInt(2);
            dest.writeString(contact.getName());
            dest.writeString(contact.getEmail());
        } else if (userObject instanceof LocalContact) {
            LocalContact contact = (LocalContact) userObject;
            dest.writeInt(3);
            dest.writeString(contact.getName());
            dest.writeString(contact.getPhoneNumber());
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {
        @Override
        public ContactInfo createFromParcel(Parcel in) {
            switch (in.readInt()) {
                case 1:
                    // Java evaluates arguments left to right, so the first string read here is the
                    // one that was written first.
                    return new ContactInfo(new UserEntity2(in.readString(), in.readString()));
                case 2:
                    return new ContactInfo(new GoogleContact(in.readString(), in.readString()));
                case 3:
                    return new ContactInfo(new LocalContact(in.readString(), in.readString()));
                default:
                    // Tag 0, from a null or unknown wrapped object, comes back as a ContactInfo
                    // wrapping null, whose getters all return null and whose isMyself is false.
                    return new ContactInfo(null);
            }
        }

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }
    };
}
