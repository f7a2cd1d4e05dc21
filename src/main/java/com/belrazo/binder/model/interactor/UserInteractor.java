/*
 * Declares the account and profile operations for a user. They cover registration, verification,
 * sign-in, login and logout, profile, account and password changes, device binding, and role,
 * level and privacy settings. They also cover lookups of users, profiles and status. Every method
 * returns nothing and hands its outcome to the Callback it takes last. Void marks calls that only
 * report completion, while lookups yield SsoOptions, Contact, JsonData or Integer.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.isdk.json.JsonData;

public interface UserInteractor {
    void updateProfile(String username, String password, boolean enabled, String role, String level, String fullName, String photoURL, String timezone, Callback<Void> callback);

    /**
     * Both this method and loadUserProfile deliver SsoOptions; loadUserProfile selects the profile
     * by profileId.
     */
    void getCurrentUser(Callback<SsoOptions> callback);

    void loadUserProfile(String profileId, Callback<SsoOptions> callback);

    void updateUserInfo(String firstName, String lastName, String jobTitle, String companyName, String phoneNumber, String photoURL, String timezone, String countryCode, String language, Callback<Void> callback);

    void bindDevice(String deviceId, String type, String userid, String pushToken, Callback<Void> callback);

    /**
     * Takes the old and new values of both a password and a PIN in a single call.
     */
    void changePassword(String oldPassword, String oldPin, String newPassword, String newPin, Callback<Void> callback);

    void verifyCode(String email, String code, String verificationCode, Callback<Void> callback);

    void findUser(String userId, String idType, Callback<Contact> callback);

    void registerUser(String email, String pin, boolean rememberMe, String publicDeviceId, String pushToken, String language, String timezone, String countryCode, String deviceName, Callback<Void> callback);

    void logout(String deviceId, Callback<Void> callback);

    /**
     * Both signIn and login yield a Contact, but they take different credentials. signIn takes a
     * session key with a login name and token; login takes an OAuth id with a session key and
     * secret.
     */
    void signIn(String sessionKey, String loginName, String sessionToken, Callback<Contact> callback);

    void login(String oauthId, String sessionKey, String sessionSecret, Callback<Contact> callback);

    void updateAccount(String deviceId, String type, boolean accountLocked, String userStatus, String emailAddress, Callback<Void> callback);

    void getUserStatus(String sessionKey, Callback<JsonData> callback);

    /**
     * setUserRole and setUserLevel share one shape: a name, its description, a type and an integer
     * value.
     */
    void setUserRole(String role, String roleDescription, String type, int value, Callback<Void> callback);

    void setUserLevel(String level, String levelDescription, String type, int value, Callback<Void> callback);

    /**
     * How many of the live-chat requests waiting for an agent are past their wait limit.
     */
    void fetchDissatisfiedNumber(Callback<Integer> callback);

    void setUserPrivacy(String privacy, String privacySetting, String dataType, String dataJson, boolean binary, Callback<Void> callback);
}
