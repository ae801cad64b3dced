/*
 * Stand-in for the social API of the third-party sign-in/share library (WeChat share). The real one talks
 * to a sign-in/share service with the app's registered WeChat id; no package registry reached here serves
 * it and the service can't be had, so it is not rebuilt: doShare tells the listener at once that sharing
 * isn't available.
 */
package com.allure.thirdlogin;

import android.app.Activity;

import com.allure.thirdlogin.share_media.ShareWebMedia;

public class SocialApi {
    public void doShare(Activity activity, PlatformType platform, ShareWebMedia media, ShareListener listener) {
        if (listener != null)
            listener.onError(platform, "sharing to " + platform + " is not available in this build");
    }
}
