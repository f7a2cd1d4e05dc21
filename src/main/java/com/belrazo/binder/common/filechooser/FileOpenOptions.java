package com.belrazo.binder.common.filechooser;

/**
 * How a FileApi should open an item.
 */
public class FileOpenOptions {
}
