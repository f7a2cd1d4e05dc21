package com.belrazo.binder.ui.common;

/**
 * Tile sizes of file grids in dp: width, height.
 */
public class GridSpec {
    public static final int[] PHONE_ITEM_SIZE = {104, 128};
    public static final int[] TABLET_ITEM_SIZE = {144, 168};
}
