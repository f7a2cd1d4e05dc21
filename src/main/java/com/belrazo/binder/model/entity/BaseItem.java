package com.belrazo.binder.model.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a binder with a type code, its content and its creation time.
 */
public class BaseItem extends BaseEntity {
    private int type;

    public BaseItem() {
    }

    public BaseItem(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public static BaseItem create(String objectId, String itemId) {
        return new BaseItem(objectId, itemId);
    }

    public static BaseItem createTransaction(String binderId, String itemId) {
        BaseItem item = new BaseItem(binderId, itemId);
        item.type = 300;
        return item;
    }

    /**
     * The item's type code, 300 for a transaction.
     */
    public int T() {
        return type;
    }

    public String getContent() {
        return getString("content");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public String getBoardId() {
        return objectId;
    }

    /**
     * A button of a transaction step.
     */
    public static class Button {
        public String id;
        public boolean enabled;
    }

    /**
     * One step of a transaction, with the buttons its assignee may press.
     */
    public static class Participant extends BaseEntity {
        public Participant(String binderId, String id) {
            super(binderId, id);
        }

        public List<Button> getButtons() {
            List<Button> buttons = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(getString("buttons"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Button button = new Button();
                    button.id = json.optString("id");
                    button.enabled = json.optBoolean("enabled");
                    buttons.add(button);
                }
            } catch (Exception e) {
                // no buttons
            }
            return buttons;
        }
    }

    /**
     * What was done on one step of a transaction.
     */
    public static class TransactionStepLog extends BaseEntity {
        public TransactionStepLog(String binderId, String id) {
            super(binderId, id);
        }
    }
}
