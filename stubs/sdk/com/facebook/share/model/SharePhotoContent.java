// Stand-in for the Facebook SDK's SharePhotoContent: photos to share, with a hashtag.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * build() copies the builder's photos into an unmodifiable list, so later addPhoto calls leave it
 * unchanged.
 */
public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> _photos;

    private SharePhotoContent(List<SharePhoto> photos, ShareHashtag shareHashtag) {
        super(shareHashtag);
        _photos = Collections.unmodifiableList(new ArrayList<>(photos));
    }

    public List<SharePhoto> getPhotos() {
        return _photos;
    }

    public static class Builder {

        private final List<SharePhoto> _photos = new ArrayList<>();
        private ShareHashtag _shareHashtag;

        public Builder addPhoto(SharePhoto photo) {
            _photos.add(photo);
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            _shareHashtag = shareHashtag;
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(_photos, _shareHashtag);
        }
    }
}
