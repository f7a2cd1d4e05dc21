package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * This interface is an abstraction of a web clip view
 */
public interface WebClipView extends BaseView {

}
