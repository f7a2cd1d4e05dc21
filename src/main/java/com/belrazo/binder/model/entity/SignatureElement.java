package com.belrazo.binder.model.entity;

/**
 * One field of a signature file to fill in or sign.
 */
public class SignatureElement extends BaseEntity {
}
