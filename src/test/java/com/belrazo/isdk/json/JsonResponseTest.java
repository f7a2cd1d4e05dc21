/*
 * Checks how ApiRequest serialises a request and how JsonResponse reads a reply's status, request
 * id, data and error fields. Replies are given either as JSON text or as a native code plus body,
 * and the cases cover success, failure, pending and replies without a recognised code.
 */
package com.belrazo.isdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Builds requests and reads replies the way the interactors do. */
@RunWith(RobolectricTestRunner.class)
public class JsonResponseTest {

    @Test
    public void requestCarriesTypeDataAndOptions() throws Exception {
        // The type passed to the constructor lands in the top-level "type", apart from the "type"
        // put into data.
        ApiRequest req = new ApiRequest("LOGIN");
        req.setObjectId("user1");
        req.putData("type", "local_user");
        req.putData("emails", Arrays.asList("a@b.c"));
        // The subscribe flag ends up under options as "is_subscribe".
        req.setSubscribe(true);
        req.putOption("silent", false);

        JSONObject json = new JSONObject(req.toString());
        assertEquals("LOGIN", json.getString("type"));
        assertEquals("user1", json.getString("object_id"));
        assertEquals("local_user", json.getJSONObject("data").getString("type"));
        assertEquals("a@b.c", json.getJSONObject("data").getJSONArray("emails").getString(0));
        assertTrue(json.getJSONObject("options").getBoolean("is_subscribe"));
    }

    @Test
    public void successReplyGivesStatusAndDataLists() {
        JsonResponse resp = new JsonResponse("{\"code\":\"RESPONSE_SUCCESS\",\"request_id\":\"r1\",\"data\":"
                + "{\"rule\":\"x\",\"idps\":[{\"name\":\"a\",\"idp_roles\":[\"r\",\"s\"]},3]}}");
        assertEquals(JsonResponse.ResponseCode.SUCCESS, resp.getStatus());
        assertTrue(resp.isSuccess());
        assertEquals("r1", resp.getRequestId());
        JsonData data = resp.getData();
        assertEquals("x", data.getString("rule"));
        List<JsonData> idps = data.getObjectList("idps");
        assertEquals(1, idps.size());
        assertEquals(Arrays.asList("r", "s"), idps.get(0).getStringList("idp_roles"));
        // A successful reply reports error code 0.
        assertEquals(0, resp.getErrorCode());
    }

    @Test
    public void errorReplyGivesDetailCodeAndDescription() {
        JsonResponse resp = new JsonResponse("{\"code\":\"RESPONSE_FAILED\",\"error\":"
                + "{\"detail_code\":3000,\"description\":\"wrong password\"}}");
        assertEquals(JsonResponse.ResponseCode.ERROR, resp.getStatus());
        assertTrue(resp.isFinished());
        assertFalse(resp.isSuccess());
        assertEquals(3000, resp.getErrorCode());
        assertEquals("wrong password", resp.getErrorDescription());
        // A reply without data gives null rather than an empty object.
        assertNull(resp.getData());
    }

    @Test
    public void emptyBodyTakesStatusFromTheNativeCode() {
        // With an empty or null body the status comes from the code: here 10001 gives pending,
        // 10000 success and 500 error, even with a body of only "null" and a newline.
        assertTrue(new JsonResponse(10001, "").isPending());
        assertTrue(new JsonResponse(10000, null).isSuccess());
        assertEquals(JsonResponse.ResponseCode.ERROR, new JsonResponse(500, "null\n").getStatus());
        // An unknown code string yields NONE, while a reply with no "code" at all yields null.
        assertEquals(JsonResponse.ResponseCode.NONE, new JsonResponse("{\"code\":\"OTHER\"}").getStatus());
        assertNull(new JsonResponse("{\"data\":{}}").getStatus());
    }
}
