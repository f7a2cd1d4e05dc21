/*
 * Loads and caches the organization's group data and answers related organization requests. At
 * construction, if the session is ready, it refreshes the group and org settings at once;
 * otherwise a one-shot ready listener does so later. retrieveGroup normalizes a domain URL and can
 * answer from a per-URL cache. For the manager's own domain it joins concurrent callers into one
 * fetch through pendingCallbacks and the requesting flag. fetchGroup sends a SEND_HTTP_REQUEST
 * through the client and parses object.group into a Group2. getOrganization prefers an explicit
 * organization, then the cached group, and otherwise returns an empty entity.
 */
package com.belrazo.core;

import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.Group2;
import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.OfficeHourVo;
import com.belrazo.binder.model.vo.SpecialDayVo;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.network.NetworkMonitor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupManager {
   private static final String TAG = "GroupManager";
   /**
    * Cached after the first successful fetchOrgSettings; nothing shown here resets it.
    */
   private SsoOptions orgSettings;
   private final BinderSdk client;
   /**
    * Set only when a fetch for the manager's own domain succeeds. Together with lastFetchTime, it
    * drives the 24-hour expiry.
    */
   private volatile Group2 group;
   /**
    * Elapsed-realtime milliseconds of the last successful own-domain fetch.
    */
   private volatile long lastFetchTime = 0L;
   /**
    * Built from an organization id. When present, getOrganization returns it ahead of the fetched
    * group.
    */
   private GroupEntity organization;
   private final String domain;
   /**
    * True while an own-domain fetch is in flight. Later own-domain calls only queue their
    * callback.
    */
   private volatile boolean requesting = false;
   /**
    * Callbacks waiting for the in-flight own-domain fetch. All are answered together and then
    * cleared.
    */
   private final ArrayList<Callback<GroupEntity>> pendingCallbacks = new ArrayList();
   /**
    * Fetched groups keyed by normalized URL, for any domain. Entries are only added here, never
    * removed.
    */
   private final ArrayMap<String, GroupEntity> domainCache = new ArrayMap<>(8);

   // true when no group was fetched yet or the group is at least 24 hours old
   private boolean isCacheExpired() {
      // This is true before any fetch, so refreshGroupIfStale fetches then.
      // Elapsed realtime is not affected by wall-clock changes.
      return this.group == null || SystemClock.elapsedRealtime() - this.lastFetchTime >= 86400000L;
   }

   /**
    * Removes itself before doing any work, so the refresh and settings fetch run once per
    * registration. With null callbacks, a still-fresh cache makes retrieveGroup return without
    * fetching.
    */
   private final SessionManager.ReadyListener sessionListener = new SessionManager.ReadyListener() {
      @Override
      public void onReady(boolean ready) {
         if (ready) {
            SessionManager.getInstance().removeReadyListener(GroupManager.this.sessionListener);
            GroupManager.this.refreshGroupIfStale((Callback)null);
            GroupManager.this.fetchOrgSettings((Callback)null);
         }

      }
   };

   /**
    * An empty organizationId leaves organization null, so getOrganization falls back to the
    * fetched group.
    */
   GroupManager(BinderSdk client, String domain, String organizationId) {
      this.client = client;
      this.domain = domain;
      if (TextUtils.isEmpty(organizationId)) {
         this.organization = null;
      } else {
         this.organization = new GroupEntity(client, organizationId, true);
      }

      if (SessionManager.getInstance().isReady()) {
         this.refreshGroupIfStale((Callback)null);
         this.fetchOrgSettings((Callback)null);
      } else {
         SessionManager.getInstance().addReadyListener(this.sessionListener);
      }

   }

   private void fetchGroup(final String domain, final Callback<Group2> callback) {
      final String url = domain + "/group";
      final Callback httpCallback = new Callback<String>() {
         @Override
         public void onCompleted(String body) {
            try {
               JSONObject object = (new JSONObject(body)).optJSONObject("object");
               if (object == null) {
                  callback.onError(-1, "object field not found");
                  return;
               }

               JSONObject groupJson = object.optJSONObject("group");
               if (groupJson == null) {
                  callback.onError(-1, "group field not found");
                  return;
               }

               callback.onCompleted(new Group2(client, domain, groupJson));
               Log.d(GroupManager.TAG, "retrieveGroup({}), data received.", domain);
            } catch (Exception e) {
               callback.onError(-1, "body is not JSON");
            }

         }

         @Override
         public void onError(int code, String message) {
            callback.onError(code, message);
         }
      };
      // If the session is not ready, the request waits for a one-shot listener that removes itself
      // before sending.
      if (SessionManager.getInstance().isReady()) {
         this.sendHttpGetRequest(url, httpCallback);
      } else {
         SessionManager.getInstance().addReadyListener(new SessionManager.ReadyListener() {
            @Override
            public void onReady(boolean ready) {
               if (ready) {
                  SessionManager.getInstance().removeReadyListener(this);
                  sendHttpGetRequest(url, httpCallback);
               }

            }
         });
      }

   }

   /**
    * Sends the URL as a SEND_HTTP_REQUEST scoped to the current org id. On success it passes the
    * response's "content" string, which is null when the response has no data; failures pass the
    * server's code and description.
    */
   private void sendHttpGetRequest(String url, final Callback<String> callback) {
      ApiRequest request = new ApiRequest("SEND_HTTP_REQUEST");
      request.setRequestId(UUID.randomUUID().toString());
      request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
      request.putData("url", url);
      Log.d(TAG, "sendHttpGetRequest: req={}", request);
      this.client.execute(request, new BinderSdk.ResultCallback() {
         @Override
         public void onComplete(JsonResponse response, String requestId) {
            Log.d(GroupManager.TAG, "sendHttpGetRequest: resp received");
            String content = null;
            if (response.isSuccess()) {
               JsonData data = response.getData();
               if (data != null) {
                  content = data.getString("content");
               }

               callback.onCompleted(content);
            } else {
               callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

         }
      });
   }

   /**
    * Cache-first lookup: answers from domainCache when the URL was fetched before.
    */
   public void retrieveGroupForDomain(String domainUrl, Callback<GroupEntity> callback) {
      this.retrieveGroup(domainUrl, true, callback);
   }

   /**
    * Always fetches, but first fails with 3000 when there is no network.
    */
   public void retrieveGroupByDomain(String domainUrl, Callback<GroupEntity> callback) {
      this.retrieveGroup(domainUrl, false, callback);
   }

   public void retrieveGroup(String domainUrl, boolean useCache, final Callback<GroupEntity> callback) {
      if (!TextUtils.isEmpty(domainUrl) && !domainUrl.startsWith("http")) {
         domainUrl = "https://" + domainUrl;
      }

      if (TextUtils.isEmpty(domainUrl)) {
         if (callback != null) {
            callback.onError(3000, "Domain url is null");
         }

      } else {
         Integer pendingCount;
         if (useCache) {
            if (callback == null) {
               return;
            }

            GroupEntity cached = this.domainCache.get(domainUrl);
            if (cached != null) {
               Log.d(TAG, "retrieveGroup, use cache instead");
               callback.onCompleted(cached);
               return;
            }
         } else if (NetworkMonitor.getInstance().getNetworkType() == BinderSdk.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (callback == null) {
               return;
            }

            callback.onError(3000, "network disconnected");
            return;
         }

         // The normalized URL against the domain this manager was created with, as given or normalized.
         final boolean isOwnDomain = domainUrl.equals(this.domain) || domainUrl.equals("https://" + this.domain);
         // The caller's callback is queued before the in-flight check, so a caller arriving
         // mid-fetch is still answered when that fetch ends. Only the first caller starts the
         // fetch.
         if (isOwnDomain) {
            if (callback != null) {
               this.pendingCallbacks.add(callback);
            }

            if (this.requesting) {
               pendingCount = this.pendingCallbacks.size();
               Log.d(TAG, "retrieveGroup, already requesting {}", pendingCount);
               return;
            }

            this.requesting = true;
         }

         Log.d(TAG, "retrieveGroup, domain={}", domainUrl);
         final String requestUrl = domainUrl;
         // Successes from any domain are stored in domainCache under the normalized URL. Only the
         // own domain updates group and its timestamp.
         this.fetchGroup(domainUrl, new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 result) {
               GroupManager.this.domainCache.put(requestUrl, result);
               Callback pending;
               Iterator iterator;
               if (isOwnDomain) {
                  GroupManager.this.group = result;
                  GroupManager.this.lastFetchTime = SystemClock.elapsedRealtime();
                  iterator = GroupManager.this.pendingCallbacks.iterator();

                  while(iterator.hasNext()) {
                     pending = (Callback)iterator.next();
                     pending.onCompleted(result);
                  }

                  // Clearing the list and resetting the flag let the next own-domain call start a
                  // new fetch.
                  GroupManager.this.pendingCallbacks.clear();
                  GroupManager.this.requesting = false;
               } else {
                  callback.onCompleted(result);
               }

            }

            @Override
            public void onError(int code, String message) {
               // Errors are not cached. Every queued caller gets the same code and message.
               Callback pending;
               Iterator iterator;
               if (isOwnDomain) {
                  iterator = GroupManager.this.pendingCallbacks.iterator();

                  while(iterator.hasNext()) {
                     pending = (Callback)iterator.next();
                     pending.onError(code, message);
                  }

                  GroupManager.this.pendingCallbacks.clear();
                  GroupManager.this.requesting = false;
               } else {
                  callback.onError(code, message);
               }

            }
         });
      }
   }

   /**
    * Forces a network fetch for the manager's own domain, coalescing with any fetch already
    * running.
    */
   public void refreshGroup(Callback<GroupEntity> callback) {
      this.retrieveGroup(this.domain, false, callback);
   }

   /**
    * Reads the cache unless no group was fetched yet or it is 24 hours old or more; then it fetches.
    */
   public void refreshGroupIfStale(Callback<GroupEntity> callback) {
      // With a null callback and a fresh cache, this does nothing.
      this.retrieveGroup(this.domain, !this.isCacheExpired(), callback);
   }

   /**
    * Only successful results are cached, so after an error the next call asks again. Calls made
    * before the first answer each start their own request.
    */
   public void fetchOrgSettings(final Callback<SsoOptions> callback) {
      if (this.orgSettings != null) {
         if (callback != null) {
            callback.onCompleted(this.orgSettings);
         }

      } else {
         (new AuthInteractorImpl()).getCurrentUser(new Callback<SsoOptions>() {
            @Override
            public void onCompleted(SsoOptions options) {
               GroupManager.this.orgSettings = options;
               if (callback != null) {
                  callback.onCompleted(options);
               }

            }

            @Override
            public void onError(int code, String message) {
               if (callback != null) {
                  callback.onError(code, message);
               }

            }
         });
      }
   }

   /**
    * Creates the organization only when the id is non-empty and none exists yet, so the first id
    * wins and later calls are ignored.
    */
   public void setDomain(String organizationId) {
      if (!TextUtils.isEmpty(organizationId) && this.organization == null) {
         this.organization = new GroupEntity(this.client, organizationId, true);
      }

   }

   /**
    * Removes the session listener in case the session never became ready. The fetched group and
    * both caches are kept.
    */
   void cleanup() {
      SessionManager.getInstance().removeReadyListener(this.sessionListener);
      if (this.organization != null) {
         this.organization.cleanup();
         this.organization = null;
      }

   }

   /**
    * An empty email or phone number is left out of the request, while both off flags are always
    * sent. On success the callback gets null.
    */
   public void updateUserEmailOrPhone(UserEntity2 user, String email, boolean emailOff, String phoneNumber, boolean smsOff, final Callback<Void> callback) {
      ApiRequest request = new ApiRequest("UPDATE_MEMBER_EMAIL_PHONE");
      request.setRequestId(UUID.randomUUID().toString());
      request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
      request.putData("user_id", user.getUserId());
      if (!TextUtils.isEmpty(email)) {
         request.putData("email", email);
      }

      request.putData("email_off", emailOff);
      if (!TextUtils.isEmpty(phoneNumber)) {
         request.putData("phone_number", phoneNumber);
      }

      request.putData("sms_off", smsOff);
      Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", request);
      this.client.execute(request, new BinderSdk.ResultCallback() {
         @Override
         public void onComplete(JsonResponse response, String requestId) {
            Log.d(GroupManager.TAG, "updateUserEmailOrPhoneNum: response={}", response);
            if (response.isSuccess()) {
               if (callback != null) {
                  callback.onCompleted(null);
               }
            } else if (callback != null) {
               callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

         }
      });
   }

   /**
    * Sends the same READ_ORG_BY_DOMAIN request as getGroupObjectByDomain, but reports only success
    * or failure and ignores the returned data.
    */
   public void readOrgByDomain(String domainName, final Callback<Void> callback) {
      Log.d(TAG, "getGroupObject(), domain={}", domainName);
      ApiRequest request = new ApiRequest("READ_ORG_BY_DOMAIN");
      request.setRequestId(UUID.randomUUID().toString());
      if (!TextUtils.isEmpty(domainName)) {
         request.putData("domain", domainName);
      }

      this.client.execute(request, new BinderSdk.ResultCallback() {
         @Override
         public void onComplete(JsonResponse response, String requestId) {
            Log.d(GroupManager.TAG, "getGroupObject(), response={}", response.toString());
            if (response.isSuccess()) {
               if (callback != null) {
                  callback.onCompleted(null);
               }
            } else if (callback != null) {
               callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

         }
      });
   }

   /**
    * Never returns null. A stale group is returned at once while a background refetch with no
    * callback is started, and the in-flight flag prevents a duplicate refetch. With no data, a new
    * empty entity is built on each call.
    */
   public GroupEntity getOrganization() {
      if (this.organization != null) {
         return this.organization;
      } else if (this.group != null) {
         if (this.isCacheExpired()) {
            this.retrieveGroup(this.domain, false, (Callback)null);
         }

         return this.group;
      } else {
         return new GroupEntity(this.client, "");
      }
   }

   public void getGroupObject(Callback<GroupEntity> callback) {
      this.getGroupObjectByDomain(this.domain, callback);
   }

   /**
    * Failure is reported through onCompleted with an empty-id entity rather than onError. Callers
    * can tell it apart only by the id.
    */
   public void getGroupObjectByDomain(String domainName, final Callback<GroupEntity> callback) {
      Log.d(TAG, "getGroupObject(), domain={}", domainName);
      ApiRequest request = new ApiRequest("READ_ORG_BY_DOMAIN");
      request.setRequestId(UUID.randomUUID().toString());
      if (!TextUtils.isEmpty(domainName)) {
         request.putData("domain", domainName);
      }

      this.client.execute(request, new BinderSdk.ResultCallback() {
         @Override
         public void onComplete(JsonResponse response, String requestId) {
            Log.d(GroupManager.TAG, "getGroupObject(), response={}", response.toString());
            if (response.isSuccess()) {
               JsonData data = response.getData();
               if (data != null) {
                  String orgId = data.getString("org_id");
                  GroupEntity entity = new GroupEntity(client, orgId);
                  if (callback != null) {
                     callback.onCompleted(entity);
                  }
               } else if (callback != null) {
                  callback.onCompleted(new GroupEntity(client, ""));
               }
            } else if (callback != null) {
               callback.onCompleted(new GroupEntity(client, ""));
            }

         }
      });
   }

   /**
    * Parses the organization's office-hour JSON text. Each "weekdays" element becomes one entry,
    * in array order. Empty text, a missing array or bad JSON yields an immutable empty list.
    * Calling getOrganization here may start a refetch.
    */
   public List<OfficeHourVo> getOfficeHours() {
      String officeHour = this.getOrganization().getOfficeHour();
      if (!TextUtils.isEmpty(officeHour)) {
         try {
            JSONObject json = new JSONObject(officeHour);
            List<OfficeHourVo> hours = new ArrayList(7);
            JSONArray weekdays = json.optJSONArray("weekdays");
            Log.d(TAG, "getOfficeHours: weekDays={}", weekdays);
            if (weekdays != null) {
               for(int i = 0; i < weekdays.length(); ++i) {
                  OfficeHourVo hour = new OfficeHourVo();
                  JSONObject day = weekdays.optJSONObject(i);
                  hour.setDay(day.optString("day_of_week"));
                  hour.setClosed(day.optBoolean("is_close"));
                  hour.setStartTime(day.optString("start_time"));
                  hour.setEndTime(day.optString("end_time"));
                  hours.add(hour);
               }
               return hours;
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return Collections.emptyList();
   }

   public List<SpecialDayVo> getSpecialHours() {
      String officeHour = this.getOrganization().getOfficeHour();
      if (!TextUtils.isEmpty(officeHour)) {
         try {
            JSONObject json = new JSONObject(officeHour);
            List<SpecialDayVo> days = new ArrayList(7);
            JSONArray specialDays = json.optJSONArray("special_days");
            Log.d(TAG, "getSpecialHours: specialDays={}", specialDays);
            if (specialDays != null) {
               for(int i = 0; i < specialDays.length(); ++i) {
                  JSONObject day = specialDays.optJSONObject(i);
                  String date = day.optString("date");
                  // Entries whose date string is exactly "0" are left out of the result.
                  if (!"0".equals(date)) {
                     SpecialDayVo specialDay = new SpecialDayVo();
                     specialDay.setDay(date);
                     specialDay.setClosed(day.optBoolean("is_close"));
                     specialDay.setStartTime(day.optString("start_time"));
                     specialDay.setEndTime(day.optString("end_time"));
                     days.add(specialDay);
                  }
               }
               return days;
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return Collections.emptyList();
   }

   /**
    * With no cached settings, it returns a new default object each call and does not store it.
    */
   public SsoOptions getOrgSettings() {
      return this.orgSettings != null ? this.orgSettings : new SsoOptions();
   }

   /**
    * True once either an explicit organization exists or a group has been fetched.
    */
   public boolean hasGroup() {
      return this.organization != null || this.group != null;
   }

   public boolean hasOrgSettings() {
      return this.orgSettings != null;
   }

   /**
    * Scopes the READ_OFFICE_HOUR request to getOrganization's object id.
    */
   public void readOfficeHourStatus(final Callback<Integer> callback) {
      Log.d(TAG, "readOfficeHourStatus: ");
      ApiRequest request = new ApiRequest("READ_OFFICE_HOUR");
      request.setRequestId(UUID.randomUUID().toString());
      GroupEntity organization = this.getOrganization();
      if (organization != null) {
         request.setObjectId(organization.getObjectId());
      }

      Log.d(TAG, "readOfficeHourStatus: req={}", request);
      this.client.execute(request, new BinderSdk.ResultCallback() {
         @Override
         public void onComplete(JsonResponse response, String requestId) {
            Log.d(GroupManager.TAG, "readOfficeHourStatus(), response={}", response.toString());
            if (response.isSuccess()) {
               // The "status" string is parsed as an int, so "2" gives 2. A missing or non-numeric
               // value throws NumberFormatException, is caught, and leaves 0.
               int status = 0;
               JsonData data = response.getData();
               if (data != null) {
                  try {
                     status = Integer.valueOf(data.getString("status"));
                  } catch (NumberFormatException e) {
                     e.printStackTrace();
                  }
               }

               if (callback != null) {
                  callback.onCompleted(status);
               }
            } else if (callback != null) {
               callback.onError(response.getErrorCode(), response.getErrorDescription());
            }

         }
      });
   }
}
