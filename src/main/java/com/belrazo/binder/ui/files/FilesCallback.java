package com.belrazo.binder.ui.files;

/**
 * The presenter of a screen that shares a binder's files.
 */
public interface FilesCallback extends BinderPagesProvider {
}
