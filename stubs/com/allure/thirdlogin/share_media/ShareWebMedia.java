/*
 * Stand-in for the web-page share content of the third-party sign-in/share library (no package registry
 * reached here serves it): holds what the page asks to share.
 */
package com.allure.thirdlogin.share_media;

import android.graphics.Bitmap;

public class ShareWebMedia {
    String title, description, webPageUrl;
    Bitmap thumb;

    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setWebPageUrl(String url) { this.webPageUrl = url; }
    public void setThumb(Bitmap thumb) { this.thumb = thumb; }
}
