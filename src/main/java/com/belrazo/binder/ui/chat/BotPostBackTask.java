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

import h.a0;
import h.c0;
import h.y;
import h.z;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * Posts a callback for a bot feed item. The result is 20 when the item has no bot, and
 * onPostExecute turns that into an "uninstalled" warning. Otherwise the result is 0.
 */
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

    public Integer postBackToBot(FeedItem boardEntity, String botName, String botCommand, String callbackSecret, String baseUrl) {
        Integer result = 0;
        // Returns before any request is built, so nothing is sent for an item without a bot.
        if (boardEntity.getBot() == null) {
            return 20;
        }
        // For example, board "B1" with sequence 7 gives <baseUrl>/board/B1/callback/7.
        String url = baseUrl + "/board/" + boardEntity.getBoardId() + "/callback/" + boardEntity.getSequence();

        String userId = MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
        String userName = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        String chatId = boardEntity.getBoardId();

        String postBackTs = String.valueOf(System.currentTimeMillis());
        BotPostBackPayload payload = new BotPostBackPayload();
        String nonce = String.valueOf(boardEntity.getSequence());
        String orgId = boardEntity.getBoardId();

        String header =  boardEntity.getActor2() != null ? boardEntity.getActor2().getOrgId(): "";

        h.v.b_2 builder = new h.v.b_2();
        // The proxy is applied only when a proxy config exists. Proxy-Authorization is added only
        // when both its name and its pass are non-empty.
        if (ProxyConfigManager.getInstance().getProxyConfig() != null) {
            builder.d(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyConfigManager.getInstance().getProxyConfig().proxy, ProxyConfigManager.getInstance().getProxyConfig().port)));
            builder.e(new h.b_2() {
                @Override
                public y a(c0 route, a0 response) throws IOException {
                    if (ProxyConfigManager.getInstance().getProxyConfig() != null && !TextUtils.isEmpty(ProxyConfigManager.getInstance().getProxyConfig().name)
                            && !TextUtils.isEmpty(ProxyConfigManager.getInstance().getProxyConfig().pass)) {
                        String credential = h.n.a(ProxyConfigManager.getInstance().getProxyConfig().name, ProxyConfigManager.getInstance().getProxyConfig().pass);
                        y.a requestBuilder = response.p().g();
                        requestBuilder.d("Proxy-Authorization", credential);
                        return requestBuilder.b();
                    }
                    return response.p().g().b();
                }
            });
        }
        h.v client = builder.a();

        z body = z.c(h.u.c("application/json"), new b.e.b.f_2().t(payload));
        y.a requ = new y.a();


        // The cookie carries the item's cookie user and token.
        requ.a("Cookie", String.format("c_user=%1s; token=%2s;", boardEntity.getCookieUser(), boardEntity.getToken()));
        requ.i(url);
        requ.g(body);
        y reqbody = requ.b();
        // The server's answer reaches only the log lines in these callbacks. The returned result
        // stays 0 whenever a bot is present.
        client.r(reqbody).f0(new h.f_2() {
            @Override
            public void a(h.e_2 call, IOException e) {
                Log.e(TAG, "botPostBack Exception:" + e.getMessage());
            }

            @Override
            public void b(h.e_2 call, a0 response) throws IOException {
                Log.d(TAG, "botPostBack result:" + response);
            }
        });
        return result;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return postBackToBot(boardEntity, botName, botCommand, baseUrl, callbackSecret);
    }

    @Override
    protected void onPostExecute(Object o) {
        if (progressCallback != null) {
            progressCallback.hideProgress();
        }
        // Compares the unboxed value, so any Integer equal to 20 triggers the warning.
        if (((Integer) o).intValue() == (Integer) 20) {
            if (progressCallback != null)
                progressCallback.showError(AppResources.getString(R.string.warning_bot_unistalled));
        }
        super.onPostExecute(o);
    }
}
