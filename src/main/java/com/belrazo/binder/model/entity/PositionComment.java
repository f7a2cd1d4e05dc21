package com.belrazo.binder.model.entity;

/**
 * A comment pinned to a position on a page.
 */
public class PositionComment extends BinderComment {

    public int getPositionX() {
        return getInt("position_x");
    }

    public int getPositionY() {
        return getInt("position_y");
    }

    public long getSequenceNumber() {
        return getLong("sequence");
    }

    public UserEntity2 getCreator() {
        return new UserEntity2(objectId, getString("creator"));
    }
}
