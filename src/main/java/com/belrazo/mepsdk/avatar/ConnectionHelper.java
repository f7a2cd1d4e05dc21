/*
 * Waits for the SDK connection before handing a caller's value back. waitForConnection starts an
 * AsyncTask on the shared thread pool. The task tells the listener it has started, then polls the
 * connection state until it reads CONNECTED or has failed maxRetries times. When polling ends, the
 * state is read again: the listener hears onConnectionChanged(false), or the callback gets the
 * value and then the listener hears onConnectionChanged(true). cancel() stops the task, so
 * onConnectionCancelled fires instead of that last step; only the most recently started task is
 * held, so cancel() reaches only that one.
 */
package com.belrazo.mepsdk.avatar;

import android.os.AsyncTask;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.mepsdk.domain.ResultHandler;
import com.belrazo.util.Log;

public class ConnectionHelper {
    public interface ConnectionListener {
        void onConnectionStarted();

        void onConnectionChanged(boolean isConnected);

        void onConnectionCancelled();
    }

    private ConnectionListener listener;
    private int maxRetries;

    private AsyncTask<Void, Void, Void> task;

    public ConnectionHelper(ConnectionListener listener, int maxRetries) {
        this.listener = listener;
        this.maxRetries = maxRetries;
    }

    public void cancel() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
    }

    public <T, K> void waitForConnection(final ResultHandler<T, K> callback, final T result) {
        task = new AsyncTask<Void, Void, Void>() {
            private int retryCount;

            @Override
            protected void onPreExecute() {
                Log.d("BizConnectionHelper", "onPreExecute: ");
                retryCount = 0;
                if (listener != null) {
                    listener.onConnectionStarted();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.d("BizConnectionHelper", "doInBackground: ");
                while (true) {
                    // There is no sleep before the first check, so an SDK that is already
                    // connected is reported at once.
                    if (retryCount > 0) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // cancel(true) interrupts this thread, but the exception is only
                            // logged, so polling goes on until the SDK connects or the limit is
                            // reached.
                            e.printStackTrace();
                        }
                    }
                    if (AccountProvider.getBinderSdk().getConnectionState() == BinderSdk.ConnectionState.CONNECTED) {
                        Log.i("BizConnectionHelper", "doTry: success after tried {} times", retryCount);
                        break;
                    }
                    retryCount++;

                    // Example with maxRetries 3: checks at about 0, 200 and 400 ms all fail,
                    // retryCount reaches 3 and the loop ends. With maxRetries at zero or below
                    // this equality never holds, so polling lasts until the SDK connects.
                    if (retryCount == maxRetries) {
                        Log.i("BizConnectionHelper", "doTry: reach to the max {} times", maxRetries);
                        break;
                    } else {
                        Log.i("BizConnectionHelper", "doTry: already tried {} times", retryCount);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void dummy) {
                Log.d("BizConnectionHelper", "onPostExecute: ");

                // The state is read again instead of being taken from the loop, so a connection
                // that dropped or arrived after the last check decides the outcome.
                if (AccountProvider.getBinderSdk().getConnectionState() != BinderSdk.ConnectionState.CONNECTED) {
                    Log.d("BizConnectionHelper", "onPostExecute: connection disconnected");
                    if (listener != null) {
                        listener.onConnectionChanged(false);
                    }
                } else {
                    // When the SDK is connected but callback is null, neither the callback nor the
                    // listener is notified.
                    if (callback != null) {
                        Log.d("BizConnectionHelper", "onPostExecute: connected");
                        callback.onResult(result);
                        if (listener != null) {
                            listener.onConnectionChanged(true);
                        }
                    }
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("BizConnectionHelper", "onCancelled: ");
                if (listener != null) {
                    listener.onConnectionCancelled();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    }
}
