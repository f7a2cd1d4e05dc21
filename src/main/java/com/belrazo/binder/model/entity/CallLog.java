package com.belrazo.binder.model.entity;

/**
 * One call in the user's call history.
 */
public class CallLog extends BaseEntity {
}
