// Stand-in for the Facebook SDK's ShareContent: what a share dialog is shown, with its hashtag.
package com.facebook.share.model;

public abstract class ShareContent {

    private final ShareHashtag _shareHashtag;

    ShareContent(ShareHashtag shareHashtag) {
        _shareHashtag = shareHashtag;
    }

    public ShareHashtag getShareHashtag() {
        return _shareHashtag;
    }
}
