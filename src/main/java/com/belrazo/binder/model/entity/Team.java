/*
 * Reads team fields (name, id, member count and type) from entity properties. It also builds
 * member entries from a RETRIEVE_LIST request on the team's group_users property. getMembers hands
 * that request to the SDK and returns a list that the response callback fills in. The list's
 * contents therefore depend on when that callback runs relative to the return.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Team extends BaseEntity {
    private static final String TAG = "Team";

    public Team() {
    }

    public Team(String mId, String mObjectId) {
        super(mId, mObjectId);
    }

    public List<TeamMember> getMembers() {
        final List<TeamMember> list = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getTeamId());
        req.putData("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", req);
        sdk.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    List<JsonData> members = resp.getData().getObjectList("group_users");

                    if (members != null) {
                        // Each member gets the user's id as its item id and this team's id as its
                        // object id. A non-success status or a missing group_users list adds
                        // nothing, so the caller gets an empty list.
                        for (JsonData memberJson : members) {
                            String userId = memberJson.getString("id");

                            TeamMember member = new TeamMember();
                            member.setItemId(userId);
                            member.setObjectId(getTeamId());
                            list.add(member);
                        }
                    }

                }
            }
        });

        return list;
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public String getTeamId() {
        return super.getStringProperty("id");
    }

    public int getMembersCount() {
        // The long property is narrowed to int, so values outside int range wrap around.
        return (int) super.getLongProperty("members_count");
    }

    public int getType() {
        return super.getIntProperty("type");
    }

}
