package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A binder passed between screens.
 */
@Parcel
public class BinderObjectVO extends EntityVO {
}
