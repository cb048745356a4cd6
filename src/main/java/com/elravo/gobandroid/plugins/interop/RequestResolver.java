package com.elravo.gobandroid.plugins.interop;

/**
 * Answers one request received from the remote side by sending its response back to the remote
 * listener, with the status codes that Interop.ParseRequestStatus reads.
 */
final class RequestResolver implements IRequestResolver {
    private final int id;
    private final IRemoteListener listener;

    RequestResolver(int id, IRemoteListener listener) {
        this.id = id;
        this.listener = listener;
    }

    @Override
    public void SetResult(String result) {
        listener.OnResponseReceived(id, RequestStatus.Succeeded.ordinal(), result, null);
    }

    @Override
    public void SetFaulted(String error) {
        listener.OnResponseReceived(id, RequestStatus.Faulted.ordinal(), null, error);
    }

    @Override
    public void SetCanceled() {
        listener.OnResponseReceived(id, RequestStatus.Canceled.ordinal(), null, null);
    }

    @Override
    public Object dispatch(int privateId, Object... args) {
        return null;
    }
}
