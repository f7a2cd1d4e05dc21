/*
 * Reads a user's name from the entity's stored "name" field.
 */
package com.belrazo.binder.model.entity;

public class UserEntity extends BaseEntity {
    /**
     * 获取名字
     */
    public String getName() {
        return super.getString("name");
    }
}
