package com.belrazo.isdk;

/*
 * Stand-in for the server's push registration (part of LocalServer, which can't be had here):
 * REGISTER_DEVICE_TOKEN keeps the device's push token of an account, with the click action and
 * package its notifications open; an empty token (notifications off) drops it.
 */

import org.json.JSONObject;

final class LinkRequests {
    private LinkRequests() {
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("REGISTER_DEVICE_TOKEN", (data, request) -> {
            String user = request.optString("object_id");
            if (user.isEmpty()) {
                user = s.me();
            }
            if (!s.userIds.contains(user)) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such user");
            }
            String token = data.optString("device_token");
            JSONObject notification = new JSONObject(data.optString("notification", "{}")).optJSONObject("notification");
            core.put(user, "", "device_token", token.isEmpty() ? null : token);
            core.put(user, "", "device_click_action", token.isEmpty() || notification == null ? null : notification.optString("click_action"));
            core.put(user, "", "device_package", token.isEmpty() ? null : data.optString("package_name"));
            return null;
        });
    }
}
