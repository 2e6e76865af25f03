/*
 * Stand-in for the answer of a Cast device's receiver, which these machines lack: the pending
 * result of a RemoteMediaClient command, set on the main thread when the receiver answers.
 */
package com.zaltetec.iptvplayer.host.cast;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class ReceiverResult extends PendingResult<RemoteMediaClient.MediaChannelResult> {
    private RemoteMediaClient.MediaChannelResult result;
    private ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback;
    private boolean canceled;

    boolean isSet() {
        return result != null;
    }

    void set(Status status) {
        result = new RemoteMediaClient.MediaChannelResult() {
            @Override public Status getStatus() { return status; }
            @Override public MediaError getMediaError() { return null; }
            @Override public JSONObject getCustomData() { return null; }
        };
        if (callback != null && !canceled) callback.onResult(result);
    }

    @Override
    public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback) {
        this.callback = callback;
        if (result != null && !canceled) callback.onResult(result);
    }

    @Override
    public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback, long time, TimeUnit unit) {
        // The time limit is ignored here, while Play services' PendingResult calls the callback
        // with a timeout status if no result arrives in time.
        setResultCallback(callback);
    }

    /**
     * Both awaits throw here, unlike Play services' PendingResult, whose await blocks until the
     * result arrives.
     */
    @Override
    public RemoteMediaClient.MediaChannelResult await() {
        throw new UnsupportedOperationException("the app only sets a result callback");
    }

    @Override
    public RemoteMediaClient.MediaChannelResult await(long time, TimeUnit unit) {
        throw new UnsupportedOperationException("the app only sets a result callback");
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
