/*
 * Gives one account's details, read lazily from the entity's stored fields, plus org branding and
 * settings taken from a GroupEntity built for the account's org id. Most getters cache their first
 * non-empty or non-negative value in atomic fields, so once a value is held, later changes to the
 * stored data are not seen. Org-level getters go through ensureConfig, which creates the
 * GroupEntity on first use. queryOrgByAccount and queryAccountStatus send requests keyed by the
 * account id and report through a Callback. A successful org query also fills the domain,
 * display-name and support-email caches.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.util.GroupConfigUtils;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 账号信息实体类
 */
public class AccountEntity extends BaseEntity {

    // 域名
    private AtomicReference<String> domain = new AtomicReference<>(null);

    // 显示名称
    private String displayName;

    // 用户组织ID
    private AtomicReference<String> orgId = new AtomicReference<>(null);

    // 用户ID
    private AtomicReference<String> userId = new AtomicReference<>(null);

    // 用户邮箱
    private AtomicReference<String> email = new AtomicReference<>(null);

    // 电话号码
    private AtomicReference<String> phone = new AtomicReference<>(null);

    // 用户类型
    private AtomicInteger userType = new AtomicInteger(-1);

    // 支持邮箱
    private AtomicReference<String> supportEmail = new AtomicReference<>(null);

    // 组织配置
    private AtomicReference<GroupEntity> config = new AtomicReference<>(null);

    // 创建时间
    private final AtomicLong createdTime = new AtomicLong(-1);

    /**
     * Only the id is passed on; every other value is read lazily when its getter is first called.
     */
    public AccountEntity(String id) {
        super(id);
    }

    // 确保用户组信息存在
    private void ensureConfig() {
        // The GroupEntity is made once, with the org id known at that moment, and is never
        // replaced, so a later change of org id does not reach config. The two-argument
        // constructor leaves it unsubscribed.
        if (config.get() == null) {
            config.set(new GroupEntity(sdk, getOrgId()));
        }
    }

    /**
     * Runs on the reply to READ_ORG_BY_ACCOUNT. On failure the server's error code and description
     * are passed on unchanged. A null callback is allowed on both paths.
     */
    private void handleOrgResponse(JsonResponse response, Callback<Void> callback) {
        if (response.isSuccess()) {
            this.ensureConfig();

            Log.d("AccountEntity", "parseAccountOrg: tags={}", config.get().getGroupTags());

            // The return values are dropped: these calls only fill the domain, display-name and
            // support-email caches while the fresh org data is at hand.
            getDomain();
            getDisplayName();
            getSupportEmail();

            if (null != callback) callback.onCompleted(null);
        } else {
            if (null != callback)
                callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Only reports the outcome; nothing from the status reply is stored on this entity.
     */
    private void handleStatusResponse(JsonResponse response, Callback<Void> callback) {
        if (response.isSuccess()) {
            if (null != callback) callback.onCompleted(null);
        } else {
            if (null != callback)
                callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * 获取徽章数量
     *
     * @return 数量
     */
    public int getBadgeNum() {
        return getInt("badge_num");
    }

    /**
     * 获取正方形LOGO URL
     *
     * @return LOGO URL
     */
    public String getSquareLogoUrl() {
        this.ensureConfig();
        String domain = getDomain();
        String squareLogoUrl = config.get().getSquareLogoUrl();
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(squareLogoUrl))
            return null;

        if (squareLogoUrl.startsWith("/"))
            return String.format("https://%s%s", domain, squareLogoUrl);
        else
            return String.format("https://%s/%s", domain, squareLogoUrl);
    }

    /**
     * 获取显示名称
     *
     * @return 显示名称
     */
    public String getDisplayName() {
        this.ensureConfig();

        // Held in a plain String rather than an atomic field; it is refilled from the org's brand
        // name, or else the org name, only while it is empty.
        if (TextUtils.isEmpty(displayName)) {
            displayName = config.get().getDisplayName();
        }
        return displayName;
    }

    /**
     * 获取主题颜色
     *
     * @return 主题颜色
     */
    public int getBrandColor() {
        this.ensureConfig();
        // Not cached here; each call reads the color again from the config's tag store.
        return config.get().getBrandColor();
    }

    /**
     * 获取深色主题颜色
     *
     * @return 深色主题颜色
     */
    public int getBrandColorDark() {
        this.ensureConfig();
        return config.get().getBrandColorDark();
    }

    /**
     * 获取矩形LOGO URL
     *
     * @return 矩形LOGO URL
     */
    public String getRectangleLogoUrl() {
        this.ensureConfig();
        String domain = getDomain();
        String rectangleLogoUrl = config.get().getRectangleLogoUrl();
        // Same null and slash rules as getSquareLogoUrl, applied to the rectangle logo path.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(rectangleLogoUrl))
            return null;

        if (rectangleLogoUrl.startsWith("/"))
            return String.format("https://%s%s", domain, rectangleLogoUrl);
        else
            return String.format("https://%s/%s", domain, rectangleLogoUrl);
    }

    /**
     * 获取帐号创建时间
     *
     * @return 创建时间
     */
    public long getCreatedTime() {
        // -1 marks "not read yet", so the stored value is re-read on every call while it is below
        // 0.
        if (createdTime.get() < 0) {
            createdTime.set(this.getLong("created_time"));
        }
        return createdTime.get();
    }

    /**
     * 获取域名
     *
     * @return 域名
     */
    /**
     * The preference key of the account's to-do count.
     */
    public String getTodoKey() {
        // The key is built from getDomain(), so accounts that share a domain also share this key.
        return "todo_" + getDomain();
    }

    public String getDomain() {
        // Refilled from the stored "domain" field only while the cached value is empty.
        if (TextUtils.isEmpty(domain.get())) {
            domain.set(this.getString("domain"));
        }

        return domain.get();
    }

    /**
     * 创建帐号时间
     */
    public String getCreateTimeString() {
        // A new formatter is made on each call because SimpleDateFormat is not safe to share
        // between threads. The text uses the device's default locale and time zone.
        final SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        // The creation time is used as milliseconds since the epoch.
        date.setTime(getCreatedTime());
        return dataFormat.format(date);
    }

    /**
     * 获取配置信息JSON
     *
     * @return 配置信息JSON
     */
    public String getConfigJson() {
        this.ensureConfig();
        return GroupConfigUtils.toJson(config.get());
    }

    /**
     * 获取联系地址
     *
     * @return 联系地址
     */
    public String getContactAddress() {
        String email = getEmail();
        // Email is preferred; the phone number is returned only when the email is empty.
        return TextUtils.isEmpty(email) ? getPhone() : email;
    }

    /**
     * 获取电话号码
     *
     * @return 电话号码
     */
    public String getPhone() {
        if (TextUtils.isEmpty(phone.get())) {
            // Refilled from "phone_number" only while the cached value is empty.
            phone.set(this.getString("phone_number"));
        }
        return phone.get();
    }

    /**
     * 获取设定的会话超时时间
     *
     * @return 超时时间
     */
    public long getSessionTimeout() {
        this.ensureConfig();
        return config.get().getSessionTimeout();
    }

    /**
     * 获取用户状态
     *
     * @return 状态
     */
    public LoginStatus getStatus() {
        String status = this.getString("status");
        // Not cached. An empty status gives null, and Enum.valueOf throws IllegalArgumentException
        // for any text other than LOGGED_IN or LOGGED_OUT.
        return TextUtils.isEmpty(status) ? null : LoginStatus.valueOf(status);
    }

    /**
     * 获取技术支持邮箱
     *
     * @return 邮箱地址
     */
    public String getSupportEmail() {
        this.ensureConfig();

        // Refilled from the org config only while empty; a successful queryOrgByAccount fills it
        // ahead of time.
        if (TextUtils.isEmpty(supportEmail.get())) {
            supportEmail.set(config.get().getSupportEmail());
        }
        return supportEmail.get();
    }

    /**
     * 获取UserId
     *
     * @return 用户ID
     */
    public String getUserId() {
        if (TextUtils.isEmpty(userId.get())) {
            // Refilled from "user_id" only while the cached value is empty.
            userId.set(this.getString("user_id"));
        }

        return userId.get();
    }

    /**
     * 获取用户类型
     *
     * @return 用户类型
     */
    public int getUserType() {
        // -1 means "not read yet". If the stored user type is itself negative, it is read again on
        // every call.
        if (userType.get() < 0) {
            userType.set(this.getInt("user_type"));
        }
        return userType.get();
    }

    /**
     * 检测用户是否为常规用户
     *
     * @return 是,返回true. 否,返回false.
     */
    public boolean isNormalUser() {
        // Only type 0 counts as a normal user here.
        return getUserType() == 0;
    }


    /**
     * The account's user is a delegate with the lite feature set.
     */
    public boolean isDelegateLite() {
        // Read from the stored data on each call; not cached.
        return getBoolean("delegate_lite");
    }


    /**
     * 检测是否启用了推送隐私
     *
     * @return True or False
     */
    public boolean hasPushPrivacy() {
        this.ensureConfig();
        // The flag comes from the config's caps store and defaults to false.
        return config.get().hasPushPrivacy();
    }

    /**
     * 查询账户状态
     *
     * @param callback 查询回调
     */
    public void queryAccountStatus(Callback<Void> callback) {
        Log.d("AccountEntity", "queryStatus: ");
        ApiRequest request = new ApiRequest("QUERY_ACCOUNT_STATUS");
        // Each call gets a new random request id. The reply's error argument is not read; the
        // outcome is judged from resp alone.
        request.setRequestId(UUID.randomUUID().toString());
        String accountId = getAccountId();
        request.putData("account_id", accountId);

        sdk.execute(request, (resp, error) -> {
            handleStatusResponse(resp, callback);
        });
    }

    /**
     * 通过AccountID查询ORG信息
     *
     * @param callback 查询回调
     */
    public void queryOrgByAccount(Callback<Void> callback) {
        Log.d("AccountEntity", "readGroupObject: ");
        ApiRequest request = new ApiRequest("READ_ORG_BY_ACCOUNT");
        request.setRequestId(UUID.randomUUID().toString());
        String accountId = getAccountId();
        request.putData("account_id", accountId);

        // Sent through AccountProvider.getBinderSdk(), not through the inherited sdk field that
        // queryAccountStatus uses.
        AccountProvider.getBinderSdk().execute(request, (resp, error) -> {
            handleOrgResponse(resp, callback);
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so subclass instances are never equal to an AccountEntity. After
        // that, BaseEntity's own equality must hold, and then the domains must match.
        if (o == null || AccountEntity.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        AccountEntity that = (AccountEntity) o;
        return Objects.equals(this.getDomain(), that.getDomain());
    }

    /**
     * 获取邮箱
     *
     * @return 邮箱
     */
    public String getEmail() {
        if (TextUtils.isEmpty(email.get())) {
            email.set(this.getString("email"));
        }

        return email.get();
    }

    /**
     * 获取组织ID
     *
     * @return 组织ID
     */
    public String getOrgId() {
        if (TextUtils.isEmpty(orgId.get())) {
            orgId.set(this.getString("org_id"));
        }

        return orgId.get();
    }

    @Override
    public int hashCode() {
        // Hashes the same parts that equals compares, so accounts that are equal also hash alike.
        return Objects.hash(super.hashCode(), getDomain());
    }

    /**
     * 检测是否为当前用户
     *
     * @return True or False
     */
    public boolean isMyself() {
        OrgMember orgMember = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // False when there is no current user. Otherwise the result depends only on the user ids,
        // not on the org.
        if (orgMember != null && TextUtils.equals(orgMember.getUserId(), getUserId())) {
            return true;
        }
        return false;
    }

    /**
     * The account's user in its org.
     */
    public User getUser() {
        // A new User is built on each call from the cached org id and user id.
        return new User(getOrgId(), getUserId());
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(id).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        // Building this text reads and caches the creation time as a side effect.
        sb.append(", createTime='").append(getCreateTimeString()).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * Plain mutable holder with public fields. Its toString leaves out accountId, userId and
     * orgId.
     */
    public static class AccountInfo {
        public String domain;
        public String accountId;
        public String email;
        public String phoneNumber;
        public String userId;
        public String orgId;

        @Override
        public String toString() {
            return "AccountInfo{" +
                    "domain='" + domain + '\'' +
                    ", email='" + email + '\'' +
                    ", phoneNumber='" + phoneNumber + '\'' +
                    '}';
        }
    }

    /**
     * getStatus maps the stored text onto these names, so the text must match them exactly.
     */
    public enum LoginStatus {
        LOGGED_IN, LOGGED_OUT
    }
}
