/*
 * Represents one transaction item inside a user binder's inner board. Instances come only from
 * create, so the object id is always the binder's inner board id and the binder is kept as board.
 * Board id, unread count and accessed time are read from that binder, while type, content and
 * steps come from the item itself. getRows lazily parses the JSON content into display strings.
 * submitStep sends the first enabled action of a step to the server and reports through an
 * optional callback. Equality adds the binder's board id to base item equality.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Transaction extends BaseItem {
    /**
     * Keys whose values getRows leaves out, matched ignoring case.
     */
    private static final String[] IGNORED_KEYS = {"id", "amount_color"};
    private final UserBinder board;
    /**
     * Parsed rows cache. It stays null until a parse succeeds, so a failed parse is tried again on
     * the next call.
     */
    private String[] rows;
    private final String TAG = Transaction.class.getSimpleName();

    private Transaction(String objectId, String itemId, UserBinder userBinder) {
        super(objectId, itemId);
        this.board = userBinder;
    }

    public static Transaction create(UserBinder userBinder, String itemId) {
        // The item lives under the inner board, so that id becomes the object id.
        return new Transaction(userBinder.getInnerBoardId(), itemId, userBinder);
    }

    @Override
    public final String getBoardId() {
        return this.board.getBoardId();
    }

    public int getUnreadFeedCount() {
        return this.board.getUnreadFeedCount();
    }

    public UserBinder getBoard() {
        return this.board;
    }

    /**
     * Flattens a JSON array of objects. For each object in array order, every value whose key is
     * not ignored is added as a string, in the order keys() yields them. For example
     * [{"id":"7","label":"Fee"},{"amount":5}] gives Fee and 5. Any parse exception only logs a
     * warning and returns null.
     */
    public String[] getRows() {
        if (this.rows == null) {
            try {
                LinkedList linkedList = new LinkedList();
                JSONArray array = new JSONArray(getContent());
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject object = array.getJSONObject(i);
                    Iterator<String> keys = object.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        String[] ignoredKeys = IGNORED_KEYS;
                        int ignoredCount = ignoredKeys.length;
                        boolean ignored = false;
                        int j = 0;
                        while (true) {
                            if (j >= ignoredCount) {
                                break;
                            } else if (ignoredKeys[j].equalsIgnoreCase(next)) {
                                ignored = true;
                                break;
                            } else {
                                j++;
                            }
                        }
                        if (!ignored) {
                            linkedList.add(object.get(next).toString());
                        }
                    }
                }
                this.rows = (String[]) linkedList.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(this.TAG, "Malformed listview, {}", getContent());
            }
        }
        return this.rows;
    }

    public boolean hasType() {
        String type = getString("type");
        // Null and empty type both count as absent.
        return type != null && !type.isEmpty();
    }

    /**
     * The kind of transaction; 10 is grouped with the meetings.
     */
    public int getType() {
        return getInt("type");
    }

    /**
     * A step assigned to the signed-in user is still open.
     */
    public boolean isPending() {
        for (BaseItem.Participant step : getSteps()) {
            UserEntity2 assignee = step.getAssignee();
            // Steps with no assignee, or with someone else as assignee, are skipped. The first
            // open step of the current user decides the result.
            if (assignee != null && assignee.isMyself() && !step.isCompleted()) {
                return true;
            }
        }
        return false;
    }

    public boolean isNotAccessed() {
        // An accessed time equal to the created time still counts as not accessed.
        return this.board.getAccessedTime() <= getCreatedTime();
    }

    @Override
    public int getTypeCode() {
        return 300;
    }

    public void submitStep(BaseItem.Participant participant, final Callback<Void> callback) {
        // The first enabled action's id becomes the button id; later enabled actions are ignored.
        Iterator<BaseItem.Action> it = participant.getActions().iterator();
        String buttonId = null;
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            BaseItem.Action next = it.next();
            if (next.enabled) {
                buttonId = next.id;
                break;
            }
        }
        // If no action is enabled, or the enabled one has an empty id, the call ends with error
        // code -1 and sends no request.
        if (TextUtils.isEmpty(buttonId)) {
            Log.w(this.TAG, "Malformed step, {}", participant);
            if (callback != null) {
                callback.onError(-1, "Empty button ID");
                return;
            }
            return;
        }
        ApiRequest apiRequest = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(this.objectId);
        apiRequest.setItemId(this.itemId);
        apiRequest.putData("step_id", participant.getId());
        apiRequest.putData("btn_id", buttonId);
        Log.d(this.TAG, "submit step, req={}", apiRequest);
        // On success the callback completes with null; any other status passes the server error
        // code and description. A null callback is allowed in both cases.
        this.sdk.execute(apiRequest, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse jsonResponse, String requestId) {
                Log.d(Transaction.this.TAG, "submit step, resp={}", jsonResponse);
                if (jsonResponse.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    Callback callback2 = callback;
                    if (callback2 != null) {
                        callback2.onCompleted(null);
                        return;
                    }
                    return;
                }
                Callback callback3 = callback;
                if (callback3 != null) {
                    callback3.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Requires the exact Transaction class, base item equality and the same board id on the owning
     * binder.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Transaction.class != obj.getClass()) {
            return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        return this.board.getBoardId().equals(((Transaction) obj).board.getBoardId());
    }

    /**
     * Combines the same parts as equals, so equal transactions hash alike and the ArraySet in
     * UserBinder.retrieveTransactions can drop duplicates.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Integer.valueOf(super.hashCode()), this.board.getBoardId());
    }
}
