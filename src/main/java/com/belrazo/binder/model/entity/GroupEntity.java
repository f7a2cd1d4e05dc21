/*
 * Holds one org group's data and its configuration, which comes from three JSON strings stored on
 * the entity (group_tags, group_caps and group_settings). These strings are parsed into three
 * SettingsStore objects that most feature getters read. Tag values are "1"/"0" strings, while caps
 * and settings hold JSON booleans and numbers; that is why TagSettings has its own getBoolean. A
 * server subscription keeps the stores fresh: addListener, or the constructor when asked, sends
 * SUBSCRIBE_GROUP, and each GROUP_UPDATED or GROUP_SUBSCRIBED event reloads all three stores and
 * tells every listener. setGroupId moves the entity to another group, and cleanup drops the
 * listeners and ends the subscription.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.core.util.JsonUtils;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.ColorUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class GroupEntity extends BaseEntity {
    private final static String TAG = "GroupEntity";

    /**
     * Called from the subscription handler. onError fires only for replies whose status is ERROR.
     */
    public interface GroupListener {
        void onGroupUpdated();

        void onGroupSubscribed();

        void onError(int errorCode, String errorDesc);
    }

    /**
     * As a set, it holds at most one of any equal listeners. Every notification loop walks a copy
     * of it.
     */
    private final Set<GroupListener> listeners = new ArraySet<>();

    /**
     * Remembered so that setGroupId subscribes to the new group even when no subscription existed
     * before.
     */
    private final boolean subscribeOnInit;

    /**
     * Non-empty from subscribeGroup until unsubscribeGroup. It serves both as the request id of
     * the subscribe and unsubscribe requests and as the key of the SDK handler, and empty means
     * "not subscribed" to addListener and cleanup.
     */
    private String subscriptionId;

    /**
     * Set only by a GROUP_SUBSCRIBED event and cleared by unsubscribeGroup, so it stays false
     * after subscriptionId is set until the server confirms.
     */
    private boolean subscribed;

    /**
     * Each store starts as an empty JSON object, so its getters return their defaults before any
     * load succeeds.
     */
    final TagSettings tagSettings = new TagSettings();

    final CapsSettings capsSettings = new CapsSettings();

    final GroupSettings groupSettings = new GroupSettings();

    public GroupEntity(BinderSdk sdk, String groupId) {
        this(sdk, groupId, false);
    }

    public GroupEntity(BinderSdk sdk, String groupId, boolean subscribeOnInit) {
        super(sdk, groupId, null);
        this.subscribeOnInit = subscribeOnInit;

        // The stores are loaded before any subscription starts, so the getters already reflect the
        // data held at construction.
        this.tagSettings.load(getGroupTags());
        this.capsSettings.load(getGroupCaps());
        this.groupSettings.load(getGroupSettings());

        if (subscribeOnInit) {
            subscribeGroup();
        }
    }

    /** A group is a whole object: its id is the object's id. */
    @Override
    public String getId() {
        return objectId;
    }

    private boolean isAnonymousGroup() {
        // The null check lets this run before an object id is set.
        return objectId != null && objectId.startsWith("AN_");
    }

    private void notifyError(int errorCode, String errorDesc) {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without disturbing the loop.
        ArrayList<GroupListener> listeners_ = new ArrayList<>(listeners);
        for (GroupListener listener : listeners_) {
            listener.onError(errorCode, errorDesc);
        }
    }

    private void subscribeGroup() {
        // A fresh id is made for each subscription. The handler is registered under it before the
        // request is sent, so replies carrying this id have a handler waiting.
        subscriptionId = UUID.randomUUID().toString();
        sdk.subscribe(subscriptionId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.d(TAG, "subscribe(), resp={}", resp);
                // Only successful replies that carry data reach handleEvents. An ERROR status goes
                // to the listeners, and any other non-success status is dropped.
                if (resp.isSuccess()) {
                    JsonData data = resp.getData();
                    if (data != null) {
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseCode.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onFailure(JsonResponse resp, String requestId) {
                // Handled exactly like onComplete, including the success branch.
                if (resp.isSuccess()) {
                    JsonData data = resp.getData();
                    if (data != null) {
                        handleEvents(data);
                    }
                } else if (resp.getStatus() == JsonResponse.ResponseCode.ERROR) {
                    notifyError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });

        ApiRequest req = new ApiRequest("SUBSCRIBE_GROUP");
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        req.setObjectId(objectId);
        Log.d(TAG, "subscribe(), request={}", req);
        sdk.send(req);
    }

    private void unsubscribeGroup() {
        // Does nothing when there is no subscription. Listeners stay registered, so a later
        // subscribeGroup reaches them again.
        if (!TextUtils.isEmpty(subscriptionId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_GROUP");
            req.setRequestId(subscriptionId);
            req.setObjectId(objectId);
            Log.d(TAG, "unsubscribe(), request={}", req);
            // The server request is given no reply callback. The local handler is then dropped and
            // both fields are reset, so addListener will subscribe afresh.
            sdk.execute(req, null);
            sdk.unsubscribe(subscriptionId);
            subscriptionId = null;
            subscribed = false;
        }
    }

    private void handleEvents(JsonData data) {
        // The flags collect over the whole batch, so the stores reload once however many events
        // the batch holds.
        boolean updated = false;
        boolean startSubscribed = false;
        for (JsonData event : data.getObjectList("event")) {
            String eventName = event.getString("name");
            Log.d(TAG, "handleEvents(), eventName={}", eventName);
            if ("GROUP_UPDATED".equals(eventName)) {
                updated = true;
            } else if ("GROUP_SUBSCRIBED".equals(eventName)) {
                subscribed = true;
                startSubscribed = true;
            } else {
                Log.i(TAG, "handleEvents(), unsupported event={}", eventName);
            }
        }

        // For example, a batch of [GROUP_SUBSCRIBED, GROUP_UPDATED] reloads the stores once, then
        // gives each listener onGroupSubscribed followed by onGroupUpdated. A batch of only
        // unknown events changes nothing.
        if (updated || startSubscribed) {
            tagSettings.load(getGroupTags());
            capsSettings.load(getGroupCaps());
            groupSettings.load(getGroupSettings());

            // Post event whenever there is group data refreshed.
            ArrayList<GroupListener> listeners_ = new ArrayList<>(listeners);
            for (GroupListener listener : listeners_) {
                // For each listener, onGroupSubscribed always comes before onGroupUpdated.
                if (startSubscribed) {
                    listener.onGroupSubscribed();
                }

                if (updated) {
                    listener.onGroupUpdated();
                }
            }
        }
    }

    public String getName() {
        return getString("name");
    }

    public void setGroupId(String groupId) {
        // An empty id, or the id already in use, changes nothing and keeps the current
        // subscription.
        if (TextUtils.isEmpty(groupId)) {
            return;
        }

        if (groupId.equals(objectId)) {
            return;
        }

        // Read before unsubscribing, because unsubscribeGroup clears subscriptionId.
        boolean oldSubscribed = !TextUtils.isEmpty(subscriptionId);
        if (oldSubscribed) {
            unsubscribeGroup();
        }

        setObjectId(groupId);
        // The stores are reset first because load skips empty text. Without the reset, a new group
        // with no tags would keep the old group's values.
        tagSettings.setJson(JsonUtils.newObject());
        capsSettings.setJson(JsonUtils.newObject());
        groupSettings.setJson(JsonUtils.newObject());
        tagSettings.load(getGroupTags());
        capsSettings.load(getGroupCaps());
        groupSettings.load(getGroupSettings());
        // Listeners survive the switch; they are resubscribed to the new group if the old one was
        // subscribed or subscribeOnInit was set.
        if (oldSubscribed || subscribeOnInit) {
            subscribeGroup();
        }
    }

    /**
     * 是否启用VCF
     */
    public final boolean isVcfEnabled() {
        // For tag flags like this one, the default applies whenever the tag is missing or holds
        // anything other than "1" or "0".
        return tagSettings.getBoolean("Enable_VCF", true);
    }

    public boolean hasLineIntegration() {
        return getBoolean("has_line_integration");
    }

    public final boolean isAcdShowAddFile() {
        return tagSettings.getBoolean("API_Acd_Show_Add_File", false);
    }

    public final boolean hasAnyIntegration() {
        // These three flags come from the entity's own fields, not from any settings store.
        return hasWechatIntegration() || hasWhatsappIntegration() || hasLineIntegration();
    }

    /**
     * 内部用户可以邀请客户
     */
    public final boolean isInviteClientEnabled() {
        return tagSettings.getBoolean("Enable_Invite_Client", true);
    }

    /**
     * 点击"powered by"标志时打开的链接
     */
    public final String getLogoLinkUrl() {
        return tagSettings.getString("Logo_Link_Url");
    }

    /**
     * 会议最多可邀请的人数, 0表示不限
     */
    public final long getMaxMeetInvitees() {
        // optLong yields 0 when the tag is missing, which matches the documented "no limit".
        return tagSettings.getLong("Max_Meet_Invitees");
    }

    /**
     * 组织只有内部用户
     */
    public final boolean isInternalOnly() {
        return tagSettings.getBoolean("Internal_Only", false);
    }

    /**
     * 允许使用会议
     */
    public final boolean isMeetEnabled() {
        return tagSettings.getBoolean("Enable_Meet", true);
    }

    /**
     * 在客户门户中显示Call
     */
    public final boolean isShowCallInClientPortal() {
        return tagSettings.getBoolean("Show_Call_In_ClientPortal", false);
    }

    /**
     * 允许编辑 Client Display ID
     */
    public final boolean isAllowEditClientDisplayId() {
        return tagSettings.getBoolean("Allow_Edit_Client_Display_ID", false);
    }

    /**
     * 允许发送语音信息
     */
    public final boolean isVoiceMessageEnabled() {
        return tagSettings.getBoolean("Enable_Voice_Message", true);
    }

    /**
     * Home is the dashboard rather than the main screen.
     */
    public final boolean isDashboardEnabled() {
        return tagSettings.getBoolean("Enable_Dashboard", false);
    }

    /**
     * 是否有WeChat Integration
     */
    public boolean hasWechatIntegration() {
        return getBoolean("has_wechat_integration");
    }

    /**
     * 显示Binder的Email地址
     */
    public final boolean isShowBinderEmailAddress() {
        return tagSettings.getBoolean("Show_Binder_Email_Address", true);
    }

    /**
     * 允许编辑 Internal Display ID
     */
    public final boolean isAllowEditInternalDisplayId() {
        return tagSettings.getBoolean("Allow_Edit_Internal_Display_ID", false);
    }

    /**
     * 显示欢迎消息
     */
    public final boolean isWelcomeMessageEnabled() {
        return tagSettings.getBoolean("Enable_Welcome_Message", true);
    }

    /**
     * 是否有Whatsapp Integration
     */
    public boolean hasWhatsappIntegration() {
        return getBoolean("has_whatsapp_integration");
    }

    /**
     * 录制
     */
    public final boolean isStartWithRecording() {
        return tagSettings.getBoolean("START_WITH_RECORDING", true);
    }

    /**
     * 显示已删除用户名
     */
    public final boolean isShowDeletedUserName() {
        return tagSettings.getBoolean("Show_Deleted_User_Name", true);
    }

    /**
     * 清除
     */
    public void cleanup() {
        if (!listeners.isEmpty()) {
            listeners.clear();
        }

        if (!TextUtils.isEmpty(subscriptionId)) {
            unsubscribeGroup();
        }
    }

    /**
     * 获取品牌名称
     */
    public final String getOrgBrandName() {
        return tagSettings.getString("OrgConfig_BrandName");
    }

    /**
     * 获取显示名称
     */
    public final String getDisplayName() {
        String displayName = getOrgBrandName();
        // optString gives "" for a missing key, so an org without a brand name tag falls back to
        // the group name.
        if (TextUtils.isEmpty(displayName)) {
            displayName = getName();
        }
        return displayName;
    }

    /**
     * 显示会见链接
     */
    public final boolean isShowMeetLink() {
        return tagSettings.getBoolean("SHOW_MEET_LINK", true);
    }

    /**
     * 获取品牌颜色
     */
    public final int getBrandColor() {
        // 0 is passed to ColorUtils.parseColor as the fallback for an empty or unusable color
        // text.
        return ColorUtils.parseColor(tagSettings.getString("B_Branding_Color"), 0);
    }

    /**
     * 在会见中显示视频
     */
    public final boolean isShowMeetVideo() {
        return tagSettings.getBoolean("Show_Meet_Video", true);
    }

    /**
     * 获取深色品牌颜色
     */
    public final int getBrandColorDark() {
        return ColorUtils.parseColor(tagSettings.getString("B_Branding_Color_Dark_Mode"), 0);
    }

    /**
     * 显示会议录制消息
     */
    public final boolean isShowMeetingRecordingMsg() {
        return tagSettings.getBoolean("Show_Meeting_Recording_Msg", false);
    }

    public String getGroupCaps() {
        return getString("group_caps");
    }

    /**
     * 隐藏隐私条款
     */
    public final boolean isHideTermsPolicy() {
        return tagSettings.getBoolean("Hide_Terms_Policy", false);
    }

    /**
     * 显示待定事项
     */
    public final boolean isShowTodo() {
        return tagSettings.getBoolean("Show_Todo", false);
    }

    /**
     * 显示交易
     */
    public final boolean isShowTransaction() {
        return tagSettings.getBoolean("Show_Transaction", false);
    }

    /**
     * 允许在会议中共享文件
     */
    public final boolean isMeetFileSharingAllowed() {
        return tagSettings.getBoolean("allow_meeting_filesharing", true);
    }

    /**
     * 获取可以编辑的内容间隔
     */
    public final long getContentEditableInterval() {
        // This reads the JSON directly with a default of -1, unlike getLong, whose default is 0.
        return this.groupSettings.json.optLong("content_editable_interval", -1);
    }

    public final boolean isClientSelfSignupEnabled() {
        return groupSettings.getBoolean("enable_client_self_signup", false);
    }

    /**
     * 允许任何人启动录制
     */
    public final boolean isAnyoneStartRecording() {
        return tagSettings.getBoolean("enable_anyone_start_recording", false);
    }

    public final boolean isMeetRecordingSharingEnabled() {
        // The setting is stored as a "disable" flag and inverted here, so a missing key means
        // sharing is enabled.
        return !groupSettings.getBoolean("disable_meet_recording_sharing", false);
    }

    /**
     * 是否忽略邮件验证
     */
    public final boolean isIgnoreEmailVerification() {
        return capsSettings.getBoolean("ignore_email_verification", false);
    }

    /**
     * 允许自动录制
     */
    public final boolean isMeetAutoRecording() {
        return groupSettings.getBoolean("enable_meet_auto_recording", false);
    }

    /**
     * 是否启用复制到
     */
    public final boolean isCopyToEnabled() {
        return tagSettings.getBoolean("enable_copy_to", true);
    }

    public boolean canScheduleMeet() {
        return getBoolean("can_schedule_meet");
    }

    /**
     * 在会议里分享屏幕
     */
    public final boolean isShowMeetShareScreen() {
        return tagSettings.getBoolean("Show_Meet_Share_Screen", true);
    }

    /**
     * 是否允许处理请求
     */
    public final boolean isServiceRequestEnabled() {
        return capsSettings.getBoolean("enable_service_request", false);
    }

    /**
     * 是否禁止编辑客户名称
     */
    public final boolean isDisableEditingClientName() {
        return tagSettings.getBoolean("Disable_Editing_Client_Name", false);
    }

    /**
     * 是否允许ACD
     */
    public final boolean isAcdEnabled() {
        return capsSettings.getBoolean("enable_acd", false);
    }

    /**
     * 是否显示分享文件
     */
    public final boolean isShowAddFile() {
        return tagSettings.getBoolean("Show_Add_File", true);
    }

    public final boolean isDigestEmailEnabled() {
        return groupSettings.getBoolean("enable_digest_email", false);
    }

    /**
     * 是否启用电话号码注册
     */
    public final boolean isPhoneNumberSignUpEnabled() {
        return capsSettings.getBoolean("enable_phone_number_sign_up", false);
    }

    /**
     * 添加监听,如未订阅则订阅群组
     */
    public void addListener(GroupListener listener) {
        if (listener == null) {
            return;
        }

        // A listener that is already present is rejected with a warning and gets no extra
        // callbacks.
        if (!listeners.add(listener)) {
            Log.w(TAG, "subscribe failed, add listener error!");
            return;
        }

        // The first listener after any unsubscribe starts the subscription. A later listener only
        // joins the existing one.
        if (TextUtils.isEmpty(subscriptionId)) {
            subscribeGroup();
        } else {
            Log.d(TAG, "subscribe(), count={}", listeners.size());
            // A listener that joins after the server has confirmed is told at once, since the
            // earlier GROUP_SUBSCRIBED was delivered before it was added.
            if (subscribed) {
                listener.onGroupSubscribed();
            }
        }
    }

    /**
     * 禁止用户创建
     */
    public final boolean isUserCreationDisabled() {
        return capsSettings.getBoolean("disable_user_creation", false);
    }

    public int getSubscriptionStatus() {
        return getInt("subscription_status");
    }

    public UserRole getGuestRole() {
        try {
            String guestRoleStr = getString("guest_role");
            // An empty or malformed guest_role string makes JSONObject throw. Any exception is
            // logged and turned into null.
            JSONObject jsonObject = new JSONObject(guestRoleStr);
            return UserRole.fromConfig(new JsonData(jsonObject), false);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * 是否设置了会议自动录制
     */
    public final boolean isMeetAutoRecordingSet() {
        // This separates "never set" from "set to false", which getBoolean alone cannot do.
        return groupSettings.hasKey("enable_meet_auto_recording");
    }

    /**
     * 启用私人会议
     */
    public final boolean isPrivateMeetEnabled() {
        return groupSettings.getBoolean("enable_private_meet", false);
    }

    /**
     * 允许在会议中注释
     */
    public final boolean isAttendeeAnnotateInMeet() {
        return tagSettings.getBoolean("Enable_Attendee_Annotate_In_Meet", true);
    }

    /**
     * 允许在会议中聊天
     */
    public final boolean isAttendeeChatInMeet() {
        return tagSettings.getBoolean("Enable_Attendee_Chat_In_Meet", true);
    }

    /**
     * 允许查看空闲状态
     */
    public final boolean isIdleAlertEnabled() {
        return tagSettings.getBoolean("Enable_Idle_Alert", false);
    }

    public void removeListener(GroupListener listener) {
        if (listener == null) {
            return;
        }

        // Removing the last listener does not end the subscription; only cleanup or setGroupId
        // does that.
        listeners.remove(listener);
        if (!listeners.isEmpty()) {
            Log.d(TAG, "unsubscribe(), count={}", listeners.size());
        }
    }

    public String getSupportEmail() {
        return getString("support_email");
    }

    /**
     * 是否有Help Support
     */
    public final boolean isShowHelpSupport() {
        return tagSettings.getBoolean("Show_Help_Support", true);
    }

    /**
     * 是否支持CB_Proxy
     */
    public final boolean isCbProxyEnabled() {
        return tagSettings.getBoolean("enable_cb_proxy", false);
    }

    /**
     * 是否允许在群聊中上传文件
     */
    public final boolean isFileUploadEnabled() {
        return tagSettings.getBoolean("enable_file_upload", false);
    }

    /**
     * 是否启用渠道订阅
     */
    public final boolean isChannelSubscriptionEnabled() {
        return capsSettings.getBoolean("enable_channel_subscription", false);
    }

    /**
     * 是否允许直接邀请
     */
    public final boolean isDirectInvitationEnabled() {
        return capsSettings.getBoolean("enable_direct_invitation", false);
    }

    /**
     * 是否有推送隐私
     */
    public final boolean hasPushPrivacy() {
        return capsSettings.getBoolean("has_push_privacy", false);
    }

    /**
     * 允许Presence 状态
     */
    public final boolean isPresenceStatusEnabled() {
        return tagSettings.getBoolean("Enable_Presence_Status", true);
    }

    /**
     * Chat member lists leave out inactive members.
     */
    public final boolean isFilterInactiveMembers() {
        return tagSettings.getBoolean("Filter_Inactive_Members", false);
    }

    /**
     * Chats with a relation open at once, without confirming the relation first.
     */
    public final boolean isDirectChatEnabled() {
        return tagSettings.getBoolean("Enable_Direct_Chat", true);
    }

    /**
     * 是否允许分享文件警告
     */
    public final boolean isShareFileWarningEnabled() {
        return tagSettings.getBoolean("Enable_Share_File_Warning", false);
    }

    /**
     * 允许用户进入日历
     */
    public final boolean isCalendarEnabled() {
        return tagSettings.getBoolean("Enable_Calendar", true);
    }

    /**
     * 有Call功能权限
     */
    public final boolean isCallEnabled() {
        return tagSettings.getBoolean("Enable_Call", true);
    }

    /**
     * 显示Q R Code
     */
    public final boolean isQrCodeEnabled() {
        return tagSettings.getBoolean("Enable_QRCode", true);
    }

    /**
     * 主要注册号码等于手机号
     */
    public final boolean isPrimarySignUpPhone() {
        return capsSettings.getBoolean("primary_sign_up_phone_number", false);
    }

    /**
     * 是否允许在线计费
     */
    public final boolean isOnlineBilling() {
        return capsSettings.getBoolean("is_online_billing", false);
    }

    /**
     * 是否可以使用电话号码注册
     */
    public final boolean canSignUpWithPhone() {
        // True only when phone sign-up is enabled and the phone number is also the primary sign-up
        // field.
        return isPhoneNumberSignUpEnabled() && isPrimarySignUpPhone();
    }

    /**
     * 允许录制会议
     */
    public final boolean isRecordingMeetingsEnabled() {
        return tagSettings.getBoolean("Enable_Recording_Meetings", true);
    }

    /**
     * 启用安全令牌链接
     */
    public final boolean isSecureTokenUrlEnabled() {
        return tagSettings.getBoolean("Enable_Secure_Token_Url", true);
    }

    /**
     * 获取WhiteLogoPoweredBy
     */
    public final String getWhiteLogoPoweredBy() {
        return tagSettings.getString("White_Logo_Belrazo_Powerby");
    }

    /**
     * 获取矩形Logo链接
     */
    public final String getRectangleLogoUrl() {
        return tagSettings.getString("Main_Color_Rectangle_Logo");
    }

    /**
     * 获取左矩形Logo链接
     */
    public final String getRectangleLogoLeftUrl() {
        return tagSettings.getString("Main_Color_Rectangle_Logo_Left");
    }

    /**
     * 获取正方形Logo链接
     */
    public final String getSquareLogoUrl() {
        return tagSettings.getString("Main_Color_Square_Logo");
    }

    /**
     * 获取white rectangle logo url
     */
    public final String getWhiteRectangleLogoUrl() {
        return tagSettings.getString("Main_White_Rectangle_Logo");
    }

    /**
     * 获取Moxtra Logo Url
     */
    public final String getBelrazoLogoUrl() {
        return tagSettings.getString("Belrazo_Logo_Url");
    }

    /**
     * 获取Office Hour
     */
    public final String getOfficeHour() {
        return getString("office_hour");
    }

    /**
     * The page that lists the org's local dial-in numbers of its meets.
     */
    public final String getDialInNumbersUrl() {
        return tagSettings.getString("Dial_In_Numbers_Url");
    }

    /**
     * 获取Invitation Token
     */
    public String getInvitationToken() {
        return getString("invitation_token");
    }

    /**
     * 获取Invitation Token Update Time
     */
    public long getInvitationTokenLastUpdatedTime() {
        return getLong("invitation_token_last_updated_time");
    }

    /**
     * 获取会话过期时间
     */
    public final long getSessionTimeout() {
        return tagSettings.getLong("Session_Timeout_Interval");
    }

    public String getGroupSettings() {
        return getString("group_settings");
    }

    public String getGroupTags() {
        return getString("group_tags");
    }

    public final String getTimezone() {
        String timezone = getString("timezone");
        // An empty timezone falls back to a fixed default zone id.
        if (TextUtils.isEmpty(timezone)) {
            timezone = "America/Los_Angeles";
        }
        return timezone;
    }

    // 匿名群组没有id时,从objectId去掉"AN_"前缀得到
    public String getGroupId() {
        String id = getString("id");
        // For example, objectId "AN_abc" with no stored id gives "abc".
        if (TextUtils.isEmpty(id) && isAnonymousGroup()) {
            id = objectId.substring(3);
        }

        return id;
    }

    /**
     * CapsSettings and GroupSettings add nothing to SettingsStore; they are separate types only so
     * that each store has its own class.
     */
    static final class CapsSettings extends SettingsStore {

        CapsSettings() {
        }
    }

    static final class GroupSettings extends SettingsStore {

        GroupSettings() {
        }
    }

    static final class TagSettings extends SettingsStore {

        TagSettings() {
        }

        // 标签值以"1"/"0"字符串表示布尔值
        @Override
        protected final boolean getBoolean(String key, boolean defaultValue) {
            // For example, "1" gives true and "0" gives false, but "true", "yes" or "2" all give
            // the default.
            String value = getString(key);
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            }

            if ("1".equals(value)) {
                return true;
            } else if ("0".equals(value)) {
                return false;
            }

            return defaultValue;
        }
    }

    private static class SettingsStore {
        protected JSONObject json = JsonUtils.newObject();

        protected boolean getBoolean(String key, boolean defaultValue) {
            // Returns the default when the key is missing or its value cannot be read as a
            // boolean.
            return json.optBoolean(key, defaultValue);
        }

        protected boolean hasKey(String key) {
            return json.has(key);
        }

        protected long getLong(String key) {
            // Returns 0 when the key is missing.
            return json.optLong(key);
        }

        final String getString(String key) {
            // Returns "" when the key is missing, so callers test with TextUtils.isEmpty rather
            // than for null.
            return json.optString(key);
        }

        final void load(String jsonText) {
            // Empty text leaves the current JSON untouched, whether that JSON is the initial empty
            // object or earlier data.
            if (TextUtils.isEmpty(jsonText)) {
                return;
            }

            try {
                // On a parse failure the previous JSON is kept and only a warning is logged.
                json = new JSONObject(jsonText);
            } catch (Exception e) {
                Log.w(TAG, "Invalid tags[{}]", jsonText);
            }
        }

        final void setJson(JSONObject json) {
            // Replaces the data without parsing; setGroupId uses this to clear a store before
            // loading new data.
            this.json = json;
        }
    }

    /**
     * How long a meet may last when a user of the org hosts it, in ms; 0 means no limit.
     */
    public final long getHostMeetDurationLimit() {
        // Read through getLong, so a missing tag gives 0, the "no limit" value.
        return tagSettings.getLong("Host_Meet_Duration_Limit");
    }

    /**
     * How long a meet may last for its attendees, in ms; 0 means no limit.
     */
    public final long getMeetDurationLimit() {
        return tagSettings.getLong("Meet_Duration_Limit");
    }

    /**
     * Meets of the org run as calls: rings do not name who is calling.
     */
    public final boolean isMeetInCall() {
        return tagSettings.getBoolean("Meet_In_Call", false);
    }

    /**
     * Whether users may be invited and sign in by phone number.
     */
    public final boolean isPhoneNumberEnabled() {
        return tagSettings.getBoolean("Enable_Phone_Number", false);
    }

    /**
     * Whether the org keeps its users from inviting anyone themselves.
     */
    /**
     * Invitations may not go out by e-mail.
     */
    public final boolean isEmailRestricted() {
        return tagSettings.getBoolean("Email_Restricted", false);
    }

    /**
     * The profile does not show the pending invites and updates.
     */
    public final boolean isPendingItemsHidden() {
        return tagSettings.getBoolean("Hide_Pending_Items", false);
    }

    public final boolean isRestricted() {
        // Tag flag with "1"/"0" values; false when the tag is missing or holds any other value.
        return tagSettings.getBoolean("Restricted", false);
    }
}
