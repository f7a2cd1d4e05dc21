package com.belrazo.sdk.common.model;

import android.os.Parcelable;

/**
 * A user, as the SDK hands it to apps.
 */
public interface User extends Parcelable {
}
