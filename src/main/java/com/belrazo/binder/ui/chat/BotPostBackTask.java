/*
 * Sends a bot callback for a feed item off the main thread and then reports to a progress view.
 * doInBackground calls postBackToBot, which builds an OkHttp client that honours the configured
 * network proxy. It posts a JSON body with a session cookie to the board's callback URL. The call
 * is enqueued, so its reply is only logged. onPostExecute then hides progress and shows a warning
 * for code 20, which postBackToBot returns only for an item without a bot.
 */
package com.belrazo.binder.ui.chat;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.meetsdk.network.ProxyConfigManager;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import com.google.gson.Gson;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class BotPostBackTask extends AsyncTask {
    private final static String TAG = BotPostBackTask.class.getSimpleName();
    FeedItem boardEntity;
    BaseView progressCallback;
    String botCommand;
    String botName;
    String baseUrl, callbackSecret;

    static class BotPostBackPayload {
    }


    public BotPostBackTask(FeedItem boardEntity, String botName, String botCommand, String baseUrl, String callbackSecret, BaseView progressCallback) {
        this.boardEntity = boardEntity;
        this.botName = botName;
        this.botCommand = botCommand;
        this.progressCallback = progressCallback;
        this.baseUrl = baseUrl;
        this.callbackSecret = callbackSecret;
    }

    /**
     * Returns 20 at once when the item has no bot. Otherwise it returns 0 as soon as the request
     * is queued, before any reply, so the code says nothing about the HTTP result. Takes
     * callbackSecret before baseUrl, the reverse of the constructor's order.
     */
    public Integer postBackToBot(FeedItem boardEntity, String botName, String botCommand, String callbackSecret, String baseUrl) {
        Integer result = 0;
        if (boardEntity.getBot() == null) {
            return 20;
        }
        // Example: baseUrl B, board id b1 and feed sequence 7 give B/board/b1/callback/7.
        String url = baseUrl + "/board/" + boardEntity.getBoardId() + "/callback/" + boardEntity.getFeedSequence();

        String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        String userName = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        String chatId = boardEntity.getBoardId();

        String postBackTs = String.valueOf(System.currentTimeMillis());
        BotPostBackPayload payload = new BotPostBackPayload();
        String nonce = String.valueOf(boardEntity.getFeedSequence());
        String orgId = boardEntity.getBoardId();

        String header =  boardEntity.getActor() != null ? boardEntity.getActor().getOrgId(): "";

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (ProxyConfigManager.getInstance().getNetworkProxy() != null) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyConfigManager.getInstance().getNetworkProxy().proxy, ProxyConfigManager.getInstance().getNetworkProxy().port)));
            // Answers a proxy challenge by retrying with Basic credentials. Returning null when no
            // name or password is set makes OkHttp give up on the challenge.
            builder.proxyAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    if (ProxyConfigManager.getInstance().getNetworkProxy() != null && !TextUtils.isEmpty(ProxyConfigManager.getInstance().getNetworkProxy().name)
                            && !TextUtils.isEmpty(ProxyConfigManager.getInstance().getNetworkProxy().pass)) {
                        String credential = Credentials.basic(ProxyConfigManager.getInstance().getNetworkProxy().name, ProxyConfigManager.getInstance().getNetworkProxy().pass);
                        Request.Builder requestBuilder = response.request().newBuilder();
                        requestBuilder.header("Proxy-Authorization", credential);
                        return requestBuilder.build();
                    }
                    return null;
                }
            });
        }
        OkHttpClient client = builder.build();

        // Gson writes the field-less payload as an empty JSON object.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(payload));
        Request.Builder requ = new Request.Builder();


        // The cookie carries the current user's id and token.
        requ.addHeader("Cookie", String.format("c_user=%1s; token=%2s;", boardEntity.getCurrentUserId(), boardEntity.getCurrentUserToken()));
        requ.url(url);
        requ.post(body);
        Request reqbody = requ.build();
        // enqueue returns at once and the callbacks run on an OkHttp thread; the response is
        // closed after logging so its connection can be reused.
        client.newCall(reqbody).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
                response.close();
            }
        });
        return result;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return postBackToBot(boardEntity, botName, botCommand, callbackSecret, baseUrl);
    }

    @Override
    protected void onPostExecute(Object o) {
        if (progressCallback != null) {
            progressCallback.hideProgress();
        }
        // o is the Integer from doInBackground, so the cast holds; only code 20 shows the
        // uninstalled-bot warning.
        if (((Integer) o).intValue() == (Integer) 20) {
            if (progressCallback != null)
                progressCallback.showError(AppResources.getString(R.string.warning_bot_unistalled));
        }
        super.onPostExecute(o);
    }
}
