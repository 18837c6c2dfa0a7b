package com.AllaVex;

/**
 * Receives the result of an info task on the UI thread. The screens use
 * {@code Callbacks<Void, Integer, PlaylistData>}.
 */
public interface Callbacks<Params, Progress, Result>
{
    /**
     * Params and Progress are not used here; only Result reaches the listener.
     */
    void onInfoFetched(Result result);
}
