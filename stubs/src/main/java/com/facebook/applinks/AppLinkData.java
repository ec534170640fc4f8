// Stand-in for Facebook's app link service: there is no deferred link unless a run or test sets one.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static Uri deferredTarget;
    private final Uri targetUri;

    private AppLinkData(Uri targetUri) { this.targetUri = targetUri; }

    /** Sets the target of the deferred link that later fetches answer; null for none. */
    public static void setDeferredTarget(Uri target) { deferredTarget = target; }

    /**
     * Answers at once on this thread; the Facebook SDK fetches in the background.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        handler.onDeferredAppLinkDataFetched(deferredTarget == null ? null : new AppLinkData(deferredTarget));
    }

    public Uri getTargetUri() { return targetUri; }
}
