// Stand-in for the Facebook SDK's SharePhoto: one photo to share, as a bitmap.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {

    private final Bitmap _bitmap;

    private SharePhoto(Bitmap bitmap) {
        _bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public static class Builder {

        private Bitmap _bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            _bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(_bitmap);
        }
    }
}
