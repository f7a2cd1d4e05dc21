/*
 * A UserEntity2 that also reads a relation status and an order number from entity properties; its
 * toString adds the user id and status.
 */
package com.belrazo.binder.model.entity;

public final class UserRelation extends UserEntity2 {
    public UserRelation(String mId, String mObjectId) {
        super(mId, mObjectId);
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + itemId + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }

    public int getOrderNumberValue() {
        // Null or non-numeric text, such as "7.5", makes parseInt throw NumberFormatException, and
        // Integer.MAX_VALUE is returned instead; "7" gives 7.
        try {
            return Integer.parseInt(super.getStringProperty("order_number"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public int getRelationStatus() {
        return getIntProperty("relation_status");
    }

    /**
     * Invited and waiting for review (status 100).
     */
    public boolean isPending() {
        return getRelationStatus() == 100;
    }
}
