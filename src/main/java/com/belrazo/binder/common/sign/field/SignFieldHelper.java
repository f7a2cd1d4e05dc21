package com.belrazo.binder.common.sign.field;

/**
 * Field types of the text shapes on a page: 0 is free text, the others are fields a signee fills.
 */
public class SignFieldHelper {

    public static boolean isSignField(int fieldType) {
        return fieldType != 0;
    }
}
