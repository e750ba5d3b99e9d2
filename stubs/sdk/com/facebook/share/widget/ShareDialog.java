// Stand-in for the Facebook SDK's ShareDialog: shows the content to share in an in-app dialog, each photo under the
// hashtag as title; a photo without a bitmap can't be shared and fails with a FacebookException.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareContent content) {
        LinearLayout photos = new LinearLayout(activity);
        photos.setOrientation(LinearLayout.VERTICAL);
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    throw new FacebookException("A photo to share has no bitmap");
                }
                ImageView view = new ImageView(activity);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(photo.getBitmap());
                photos.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
        ShareHashtag hashtag = content.getShareHashtag();
        new AlertDialog.Builder(activity)
                .setTitle(hashtag == null ? null : hashtag.getHashtag())
                .setView(photos)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
