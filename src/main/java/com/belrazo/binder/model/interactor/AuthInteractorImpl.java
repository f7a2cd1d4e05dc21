/*
 * Turns account operations into ApiRequest objects and runs them asynchronously through the SDK
 * obtained from AccountProvider: token decoding, SSO option lookup, three LOGIN variants, local
 * registration, password reset, verification-code resends, password rules and a count fetch. Most
 * methods give the request a fresh random request id, add data fields, and add a domain option
 * only when the domain is non-empty, then call sdk.execute with an anonymous ResultCallback. That
 * callback reads the JsonResponse and reports to the caller's Callback through onCompleted or
 * onError(errorCode, description), and in most methods it skips reporting when the caller passed
 * null. The only instance state is the SDK and an optional loginCallback. After a successful LOGIN
 * response, that loginCallback receives the caller's callback in place of completing it directly.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;
import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * No per-request state is stored on the instance, so one object can have several requests in
 * flight. Each result reaches its caller only through the callback captured by that request's
 * anonymous ResultCallback.
 */
public class AuthInteractorImpl implements UserInteractor {
    private static final String LOG_TAG = "AuthInteractorImpl";
    private final BinderSdk sdk;
    /**
     * Optional hook used by logout, setUserPrivacy and changePassword after a successful LOGIN
     * response. It receives the caller's Callback<Void> and then owns completing it, because those
     * paths return without calling it themselves. It stays null when the no-argument constructor
     * is used.
     */
    private Callback<Callback<Void>> loginCallback = null;

    public AuthInteractorImpl(Callback<Callback<Void>> loginCallback) {
        this.loginCallback = loginCallback;
        // The SDK is looked up once, at construction. logout, login, updateUserInfo, setUserRole
        // and changePassword check it for null and throw IllegalStateException synchronously
        // before building a request.
        this.sdk = AccountProvider.getBinderSdk();
    }

    public AuthInteractorImpl() {
        this.sdk = AccountProvider.getBinderSdk();
    }

    @Override
    public void findUser(String domain, String token, Callback<Contact> callback) {
        // Decodes a token through DECODE_TOKEN and resolves it to a Contact built from the group
        // id and group user id in the response.
        ApiRequest req = new ApiRequest("DECODE_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }
        req.putData("token", token);
        // The token type is fixed here, so this path only ever asks the server to decode email
        // verification tokens.
        req.putData("token_type", "email_verification_token");
        Log.d(LOG_TAG, "decodeEmailToken(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "decodeEmailToken(), response={}", response.toString());
                // The response is logged before this check, so results are recorded even when no
                // callback was supplied.
                if (callback == null) {
                    return;
                }
                // A successful response whose data is missing, or lacks group_id or group_user_id,
                // still goes to onCompleted, with a null Contact. Callers must handle a null
                // Contact separately from onError.
                if (response.isSuccess() == true) {
                    Contact contact = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String uuid = data.getString("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(uuid)) {
                            contact = new Contact(groupId, uuid);
                        }
                    }
                    callback.onCompleted(contact);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void getCurrentUser(Callback<SsoOptions> ssoOptionsCallback) {
        // Delegates with a null domain, so the READ_SSO_OPTIONS request is sent without any domain
        // option.
        loadUserProfile(null, ssoOptionsCallback);
    }

    @Override
    public void loadUserProfile(String domain, Callback<SsoOptions> ssoOptionsCallback) {
        Log.d(LOG_TAG, "retrieveSsoOptions: domain={}", domain);
        // Fetches the identity-provider list for the domain and reduces it to at most one normal
        // and one local IdP (name plus id) inside an SsoOptions.
        ApiRequest req = new ApiRequest("READ_SSO_OPTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "retrieveSsoOptions, req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "retrieveSsoOptions, resp={}", response.toString());

                if (response.isSuccess()) {
                    // This null check guards only the success branch; the error branch does its
                    // own null check before calling onError.
                    if (ssoOptionsCallback == null) {
                        return;
                    }
                    JsonData data = response.getData();

                    // Missing data, or an empty or absent idps list, yields a default SsoOptions
                    // rather than an error.
                    if (data == null) {
                        ssoOptionsCallback.onCompleted(new SsoOptions());
                        return;
                    }

                    List<JsonData> idps = data.getObjectList("idps");
                    if (ListUtils.isEmpty(idps)) {
                        ssoOptionsCallback.onCompleted(new SsoOptions());
                        return;
                    }

                    // These four slots hold the chosen IdP for each role type and start empty, so
                    // the first qualifying IdP fills each one.
                    String normalIdName = null, normalIdpId = null,
                            localIdName = null, localIdpId = null;
                    for (JsonData idp : idps) {
                        String idpName = idp.getString("idp_name");
                        String idpId = idp.getString("idp_id");
                        List<String> roles = idp.getStringList("idp_roles");
                        // An entry lacking a name, an id or any roles is logged and skipped
                        // entirely; it can never fill either slot.
                        if (TextUtils.isEmpty(idpName) || TextUtils.isEmpty(idpId) || ListUtils.isEmpty(roles)) {
                            Log.w(LOG_TAG, "retrieveSsoOptions, malformed response data ={}", response.toString());
                            continue;
                        }
                        int roleCount = roles.size();
                        int[] roleTypesToUse = new int[roleCount];
                        // The first IdP seen for each role type wins
                        for (int i = 0; i < roleCount; i++) {
                            if ("ROLE_TYPE_NORMAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(normalIdpId)) {
                                    normalIdName = idpName;
                                    normalIdpId = idpId;
                                }
                            } else if ("ROLE_TYPE_LOCAL".equals(roles.get(i))) {
                                if (TextUtils.isEmpty(localIdpId)) {
                                    localIdName = idpName;
                                    localIdpId = idpId;
                                }
                            } else {
                                // An unrecognised role string logs the whole response but does not
                                // stop the loop, so the IdP's remaining roles are still
                                // considered.
                                Log.w(LOG_TAG, "retrieveSsoOptions, malformed response data ={}", response.toString());
                            }
                        }
                        // Scanning stops once both slots are filled. Example: idps
                        // A[ROLE_TYPE_NORMAL], B[ROLE_TYPE_NORMAL, ROLE_TYPE_LOCAL],
                        // C[ROLE_TYPE_LOCAL] gives normal=A and local=B, and C is never read.
                        if (!TextUtils.isEmpty(normalIdpId) && !TextUtils.isEmpty(localIdpId)) {
                            break;
                        }
                    }
                    // Either pair can still be null here when no valid IdP carried that role, so
                    // SsoOptions consumers must handle a missing normal or local provider.
                    SsoOptions ssoOptions = new SsoOptions(normalIdName, normalIdpId, localIdName, localIdpId);
                    ssoOptionsCallback.onCompleted(ssoOptions);
                } else if (ssoOptionsCallback != null) {
                    ssoOptionsCallback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void logout(final String token, final Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Sends a LOGIN request of type token carrying the given token; a successful response
        // means the SDK accepted that token as a session credential.
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "token");
        req.putData("token", token);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(LOG_TAG, "loginWithAccessToken(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    // When loginCallback is set, it is handed the caller's callback and this
                    // method returns without calling it. Otherwise the caller's callback completes
                    // with null.
                    if (AuthInteractorImpl.this.loginCallback != null) {
                        AuthInteractorImpl.this.loginCallback.onCompleted(callback);
                        return;
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    return;
                }
                // Any non-SUCCESS status is forwarded as onError with the server's code and
                // description.
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updateProfile(String domain, String indentifier, boolean isPhoneNumber, String password, String firstName, String lastName, String invitationToken, String verificationCode, Callback<Void> callback) {
        Log.d(LOG_TAG, "registerClientUserWithCode()");
        // Registration flags for this path: is_internal_user false, no_relation_board true, and
        // the invitation token is sent under qr_token.
        ArrayMap<String, Object> data = new ArrayMap();
        data.put("is_internal_user", Boolean.valueOf(false));
        data.put("no_relation_board", Boolean.valueOf(true));
        data.put("qr_token", invitationToken);
        // verificationCode is passed in the parameter slot named invitationToken, which
        // registerWithCodeInternal sends as verification_code when non-empty.
        registerWithCodeInternal(domain, data, indentifier, isPhoneNumber, password, firstName, lastName, verificationCode, callback);
    }

    @Override
    public void bindDevice(String domain, String email, String message, String macAddress, Callback<Void> callback) {
        Log.d(LOG_TAG, "contactUs(), domain={}, email={}, name={}, message={}", domain, email, message, macAddress);
        // Sends a CONTACT_US request; the domain goes in as an option only when non-empty.
        ApiRequest req = new ApiRequest("CONTACT_US");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("email", email);
        // The message argument is sent as the name field, and macAddress is sent as the message
        // field.
        req.putData("name", message);
        req.putData("message", macAddress);

        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "contactUs(), response={}", response.toString());
                // Success completes with null, because no response data is returned to the caller;
                // failures are logged with their code before onError.
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.w(LOG_TAG, "contactUs(), errorCode={}, description={}", response.getErrorCode(), response.getErrorDescription());
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateAccount(final String domain, String identifier, boolean isPhone, String pincode, String password, final Callback<Void> callback) {
        ArrayMap<String, String> data = new ArrayMap(2);
        // The identifier goes under phone_number or email depending on isPhone, next to the
        // pincode as verification_code. resetPasswordInternal then adds the new password.
        data.put(isPhone ? "phone_number" : "email",identifier);
        data.put("verification_code",pincode);
        resetPasswordInternal(domain,data,password,callback);
    }

    @Override
    public void verifyCode(final String domain, String password, String token, final Callback<Void> callback) {
        ArrayMap<String, String> data = new ArrayMap(2);
        // The second argument is sent as the token field, and the third argument becomes the
        // password field in resetPasswordInternal.
        data.put("token",password);
        resetPasswordInternal(domain,data,token,callback);
    }

    /**
     * Shared RESET_PASSWORD sender. It copies every entry of data into the request data, then adds
     * password and the optional domain, and reports plain success or failure to the callback.
     */
    private void resetPasswordInternal(String domain, Map<String, String> data, String password, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("RESET_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        for(String key: data.keySet()){
            req.putData(key,data.get(key));
        }
        req.putData("password",password);
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "resetPassword()");
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "resetPassword(), resp={}", response.toString());

                // With no callback there is nothing to report, so the response is only logged.
                if (callback == null) {
                    return;
                }

                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void login(String domain, String email, String code, Callback<Contact> contactCallback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Verifies an emailed local verification code and resolves the matching Contact the same
        // way findUser does.
        ApiRequest req = new ApiRequest("VERIFY_LOCAL_EMAIL_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        // An empty email or code is left out of the request rather than sent as an empty string,
        // so the server sees the field as absent.
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(code)) {
            req.putData("verification_code", code);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "verifyLocalEmailCode: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "verifyLocalEmailCode: response={}", response);

                if (contactCallback == null) {
                    return;
                }

                if (response.isSuccess()) {
                    Contact contact = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String uuid = data.getString("group_user_id");
                        // A Contact is built only when both ids are present. Otherwise onCompleted
                        // receives null even though the request succeeded.
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(uuid)) {
                            contact = new Contact(groupId, uuid);
                        }
                    }
                    contactCallback.onCompleted(contact);
                } else {
                    contactCallback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void registerUser(String domain, String identifier, boolean isPhoneNumber, String password, String firstName, String lastName, String title, String invitationToken, String verificationCode, Callback<Void> callback) {
        // Registration flags for the internal-user path are the reverse of updateProfile:
        // is_internal_user true and no_relation_board false.
        Log.d(LOG_TAG, "registerInternalUserWithCode()");
        ArrayMap<String, Object> data = new ArrayMap();
        data.put("is_internal_user", Boolean.valueOf(true));
        data.put("no_relation_board", Boolean.valueOf(false));
        if (!TextUtils.isEmpty(title)) {
            data.put("title", title);
        }
        // invitation_token is always put, even when null or empty, unlike the optional title
        // above.
        data.put("invitation_token", invitationToken);
        registerWithCodeInternal(domain, data, identifier, isPhoneNumber, password, firstName, lastName, verificationCode, callback);
    }

    @Override
    public void signIn(String domain, String identifier, String verificationCode, Callback<Contact> callback) {
        // Verifies an SMS local verification code. The identifier is treated as a phone number
        // here, and a Contact is resolved from group_id and group_user_id.
        ApiRequest req = new ApiRequest("VERIFY_LOCAL_SMS_CODE");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(identifier)) {
            req.putData("phone_number", identifier);
        }

        if (!TextUtils.isEmpty(verificationCode)) {
            req.putData("verification_code", verificationCode);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "verifyLocalSmsCode: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "verifyLocalSmsCode: response={}", response);

                if (callback == null) {
                    return;
                }

                if (response.isSuccess()) {
                    Contact contact = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String uuid = data.getString("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(uuid)) {
                            contact = new Contact(groupId, uuid);
                        }
                    }
                    callback.onCompleted(contact);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Common REGISTER_LOCAL_USER_WITH_QR_TOKEN sender for registerUser and updateProfile.
     * Caller-specific flags from data are copied first, then the identity, passcode and names are
     * added.
     */
    private void registerWithCodeInternal(String domain, ArrayMap<String, Object> data, String identifier, boolean isPhoneNumber, String password, String firstName, String lastName, String invitationToken, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("REGISTER_LOCAL_USER_WITH_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        for(String key: data.keySet()){
            req.putData(key,data.get(key));
        }
        // isPhoneNumber chooses the key, so the identifier is sent either as phone_number or as
        // email, never as both.
        if (isPhoneNumber) {
            req.putData("phone_number", identifier);
        } else {
            req.putData("email", identifier);
        }

        // passcode and first_name are always put, even if empty, while last_name and the code are
        // added only when non-empty.
        req.putData("passcode", password);
        req.putData("first_name", firstName);
        if (!TextUtils.isEmpty(lastName)) {
            req.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(invitationToken)) {
            req.putData("verification_code", invitationToken);
        }

        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "registerWithCodeInternal()");
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "registerWithCodeInternal(), response={}", response);

                // Success completes with null; nothing from the response body is passed back to
                // the caller.
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void updateUserInfo(String domain, String email, String phone, String password, String invitationToken, final String firstName, final String lastName, String title, String timezone, final Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Sends a REGISTER request with optional email, phone, title and invitation token.
        // first_name, last_name, passcode and timezone are always included, whatever their values.
        ApiRequest req = new ApiRequest("REGISTER");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            req.putData("phone_number", phone);
        }
        if (!TextUtils.isEmpty(title)) {
            req.putData("title", title);
        }
        if (!TextUtils.isEmpty(invitationToken)) {
            req.putData("invitation_token", invitationToken);
        }
        req.putData("first_name", firstName);
        req.putData("last_name", lastName);
        req.putData("passcode", password);
        req.putData("timezone", timezone);

        Log.d(LOG_TAG, "registerWithToken()");
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "registerWithToken(), resp={}", response);

                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setUserRole(String domain, String email,String qrToken, final int role, final Callback<Void> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Asks the server to resend the local verification code by email, tagged with the purpose
        // derived from role.
        ApiRequest req = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());

        String roleStr = null;
        // Only two role values map to an action: 1 gives register and 2 gives reset_password. Any
        // other value, for example 3, leaves the action field out of the request.
        if(role==1){
            roleStr = "register";
        } else if(role==2) {
            roleStr = "reset_password";
        }

        if (!TextUtils.isEmpty(roleStr)) {
            req.putData("action", roleStr);
        }
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        // The QR token is optional and is sent as qr_token only when non-empty.
        if(!TextUtils.isEmpty(qrToken)) {
            req.putData("qr_token", qrToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "sendLocalEmailCode: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "sendLocalEmailCode: response={}", response);

                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void getUserStatus(String clientId, Callback<JsonData> callback) {
        // Requests the password rule. clientId is sent as the domain option, and only the rule
        // sub-object of the response reaches the callback.
        ApiRequest req = new ApiRequest("GET_PASSWORD_RULE");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(clientId)) {
            req.putOption("domain", clientId);
        }

        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "getPasswordRule(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    final JsonData data = response.getData();
                    // A successful response without data completes with null rather than an error,
                    // so callers must handle a null rule.
                    if (data != null) {
                        final JsonData rule = data.getObject("rule");
                        if (callback != null) {
                            callback.onCompleted(rule);
                        }
                    } else if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setUserLevel(String domain, String phone,String qrToken, final int level, final Callback<Void> callback) {
        // SMS counterpart of setUserRole. level uses the same mapping (1 is register, 2 is
        // reset_password, anything else sends no action), and the phone is sent as phone_number.
        ApiRequest req = new ApiRequest("RESEND_LOCAL_VERIFICATION_CODE_SMS");
        req.setRequestId(UUID.randomUUID().toString());

        String levelStr = null;
        if(level==1){
            levelStr = "register";
        } else if(level==2) {
            levelStr = "reset_password";
        }

        if (!TextUtils.isEmpty(levelStr)) {
            req.putData("action", levelStr);
        }
        if (!TextUtils.isEmpty(phone)) {
            req.putData("phone_number", phone);
        }
        if(!TextUtils.isEmpty(qrToken)) {
            req.putData("qr_token", qrToken);
        }
        if (!TextUtils.isEmpty(domain)) {
            req.putOption("domain", domain);
        }

        Log.d(LOG_TAG, "sendLocalSmsCode: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "sendLocalSmsCode: response={}", response);

                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void fetchDissatisfiedNumber(Callback<Integer> callback) {
        ApiRequest req = ApiRequests.build("FETCH_DISSATISFIED_NUMBER", null, null);
        // The request is built and sent through the ApiRequests helpers. The mapper turns absent
        // data into 0 and otherwise reads the count field.
        ApiRequests.send(req, callback, data -> data == null ? 0 : data.getInt("count"));
    }

    @Override
    public void setUserPrivacy(String email, String phone, String password, String code, boolean isClient, final Callback<Void> callback) {
        // Sends a LOGIN request of type local_user with email and/or phone_number. The password is
        // always sent, and code is sent as client_id when non-empty.
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "local_user");
        if (!TextUtils.isEmpty(email)) {
            req.putData("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            req.putData("phone_number", phone);
        }
        req.putData("password", password);
        if (!TextUtils.isEmpty(code)) {
            req.putData("client_id", code);
        }

        Log.d(LOG_TAG, "loginWithLocal()");
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "loginWithLocal(), response={}", response);
                // Same success handling as logout: loginCallback, when set, takes over the
                // caller's callback; otherwise the caller's callback completes with null.
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (AuthInteractorImpl.this.loginCallback != null) {
                        AuthInteractorImpl.this.loginCallback.onCompleted(callback);
                        return;
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });

    }

    @Override
    public void changePassword(String clientId, String password, String idpName, String userId, final Callback<Void> callback) {
        Log.d(LOG_TAG, "loginWithOrgId() called ");
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        // Sends a LOGIN request of type client. clientId becomes client_id, password becomes
        // secret and userId becomes unique_id.
        ApiRequest req = new ApiRequest("LOGIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("type", "client");

        req.putData("client_id", clientId);
        req.putData("secret", password);
        req.putData("unique_id", userId);

        // idpName is sent as org_id only when non-empty; StringUtils.isEmpty treats null and ""
        // alike, as TextUtils does elsewhere.
        if (!StringUtils.isEmpty(idpName)) {
            req.putData("org_id", idpName);
        }

        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String tag) {
                Log.d(LOG_TAG, "loginWithOrgId(), response={}", response);
                // A successful login either goes through loginCallback or completes the caller's
                // callback directly, never both.
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (AuthInteractorImpl.this.loginCallback != null) {
                        AuthInteractorImpl.this.loginCallback.onCompleted(callback);
                        return;
                    }
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

}
