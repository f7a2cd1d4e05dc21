package com.belrazo.binder.model.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a binder with a type code, its content and its creation time.
 */
public class BaseItem extends TransactionEntity {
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
    public int getTypeCode() {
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

    public String getTitle() {
        return getString("title");
    }

    /**
     * 200 while the transaction runs, 300 once it is deleted.
     */
    public int getStatus() {
        return getInt("status");
    }

    public boolean isFinished() {
        return getBoolean("is_finished");
    }

    public long getTransactionId() {
        return getLong("transaction_id");
    }

    /**
     * Where a step's action is posted; empty when the SDK's listener takes it instead.
     */
    public String getCallbackUrl() {
        return getString("callback_url");
    }

    /**
     * How long, in milliseconds, an action posted to the callback url may take.
     */
    public long getTimeout() {
        return getLong("timeout");
    }

    public List<Participant> getSteps() {
        List<Participant> steps = new ArrayList<>();
        for (String id : getStringList("steps")) {
            steps.add(new Participant(objectId, id));
        }
        return steps;
    }

    /**
     * The documents of the transaction.
     */
    public List<Attachment2> getAttachments() {
        List<Attachment2> files = new ArrayList<>();
        for (String id : getStringList("attachments")) {
            Attachment2 file = new Attachment2();
            file.setObjectId(objectId);
            file.setId(id);
            files.add(file);
        }
        return files;
    }

    /**
     * An action (button) of a transaction step; the primary one is taken when transactions are
     * processed in bulk.
     */
    public static class Action {
        public String id;
        public String title;
        public String payload;
        public boolean enabled;
        public boolean primary;
    }

    /**
     * One step of a transaction, with the buttons its assignee may press.
     */
    public static class Participant extends BaseEntity {
        public Participant(String binderId, String id) {
            super(binderId, id);
        }

        public String getTitle() {
            return getString("title");
        }

        /**
         * 0 while the step awaits its assignee's action.
         */
        public int getState() {
            return getInt("state");
        }

        /**
         * An optional step does not hold up the steps after it.
         */
        public boolean isOptional() {
            return getBoolean("is_optional");
        }

        /**
         * The step's rank; steps of one rank are open together.
         */
        public int getOrder() {
            return getInt("order_number");
        }

        public long getStepId() {
            return getLong("step_id");
        }

        public boolean isCompleted() {
            return getBoolean("is_completed");
        }

        public UserEntity2 getAssignee() {
            String id = getString("assignee");
            if (id == null || id.isEmpty()) {
                return null;
            }
            UserEntity2 user = new UserEntity2();
            user.setObjectId(objectId);
            user.setId(id);
            return user;
        }

        public List<Action> getActions() {
            List<Action> buttons = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(getString("buttons"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    Action button = new Action();
                    button.id = json.optString("id");
                    button.title = json.optString("title");
                    button.payload = json.optString("payload");
                    button.enabled = json.optBoolean("enabled");
                    button.primary = json.optBoolean("primary");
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

    public String getDescription() {
        return getString("description");
    }

    public boolean isOpen() {
        return !isFinished();
    }

    /**
     * The member who created the transaction, or null.
     */
    public Member getCreator() {
        String id = getString("creator");
        if (id == null || id.isEmpty()) {
            return null;
        }
        Member creator = new Member();
        creator.setObjectId(objectId);
        creator.setId(id);
        return creator;
    }
}
