package com.pelnezo.tryitonme;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.views.CustomToast;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pinterest.pinit.PinIt;
import com.pinterest.pinit.PinItListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Share screen where user can share the picture after TryItOn on social sharing platforms.
 */
public class LooksShareActivity extends Activity {
    private static final String TAG = LooksShareActivity.class.getName();
    private static final String SCREEN_NAME = "LooksShare screen";
    /**
     * Each event pair is passed as the first two arguments of sendScreen, followed by an empty
     * string and the current session id.
     */
    private static final String[] EVENT_HOME_CLICKED = { "LooksShare", "Home clicked" };
    private static final String[] EVENT_FACEBOOK_CLICKED = { "LooksShare", "Facebook clicked" };
    private static final String[] EVENT_MAIL_CLICKED = { "LooksShare", "Mail clicked" };
    private static final String[] EVENT_ALBUM_CLICKED = { "LooksShare", "Album clicked" };
    private static final String[] EVENT_TWITTER_CLICKED = { "LooksShare", "Twitter clicked" };
    private static final String[] EVENT_WHATSAPP_CLICKED = { "LooksShare", "Whatsapp clicked" };
    private static final String[] EVENT_INSTAGRAM_CLICKED = { "LooksShare", "Instagram clicked" };
    private static final String[] EVENT_PINTEREST_CLICKED = { "LooksShare", "Pinterest clicked" };
    private static final String[] EVENT_BACK_CLICKED = { "LooksShare", "Back clicked" };
    private static final int LOOKS_SHARE_REQUEST = 0;

    /**
     * The core object used to track the app state.
     */
    private TryItOnCore _core;
    /**
     * The bitmap object to store the share bitmap.
     */
    private Bitmap _bitmap;
    /**
     * The bitmap URI object of the share bitmap.
     */
    private Uri _bitmapUri;
    /**
     * The file object to store the file for sharing.
     */
    private File _file;

    /**
     * <p>Called when the activity is first created.</p>
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_looks_share);

        // Get the core object
        this._core = TryItOnCore.getInstance(this);
        this._core.App.sendScreen(SCREEN_NAME);

        // Button listener for home button to go home.
        this.findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is sent before logOut so that it still carries the session id of the
                // ending session.
                _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);

                Intent startIntent = new Intent(LooksShareActivity.this, StartActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back on
                // the start screen cannot return to this screen.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

                _core.logOut();

                // Close current activity
                finish();
            }
        });

        // Initialise the Pinterest partner ID key
        PinIt.setPartnerId(getString(R.string.pinterest_client_id));
        PinIt.setDebugMode(true);

        // Get reference to share buttons.
        this.findViewById(R.id.btnWhatsApp).setOnClickListener(_whatsAppClickListener);
        this.findViewById(R.id.btnFacebook).setOnClickListener(_facebookClickListener);
        this.findViewById(R.id.btnTwitter).setOnClickListener(_twitterClickListener);
        this.findViewById(R.id.btnInstagram).setOnClickListener(_instagramClickListener);
        this.findViewById(R.id.btnPinterest).setOnClickListener(_pinterestClickListener);
        this.findViewById(R.id.btnMail).setOnClickListener(_mailClickListener);
        this.findViewById(R.id.btnPhotoAlbum).setOnClickListener(_photoAlbumClickListener);

        // View the share bitmap.
        ImageView imgShare = this.findViewById(R.id.imgShare);
        // The preview uses the style stored in ShareInfo, which
        // LooksSharePreviewActivity.showShare sets before it opens this screen.
        imgShare.setImageBitmap(this._core.ShareInfo.getStyledBitmap(this._core.ShareInfo.getStyle(), true));
    }

    /**
     * Callback on resume activity to recreate the bitmap and share file.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Restart app after timeout.
        this._core.restartAppIfTimeout(this);

        // Create stitched image and file.
        try {
            // This runs on every resume, so each return to this screen writes a new temporary file
            // and replaces _bitmap, _file and _bitmapUri. If it throws, the screen closes before
            // any share button can use the URI from this attempt.
            createShareBitmap();
        } catch (Exception ex) {
            // Log error and go back.
            Log.e(TAG, "Error", ex);
            // finish and return to previous screen
            finish();
        }
    }

    /**
     * <p>Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).</p>
     * @param outState The {@link Bundle} in which the state of the activity will be saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * <p>Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.</p>
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * <p>Perform any final cleanup before an activity is destroyed.</p>
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (_file != null) {
        }
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Get the title of share content.
     */
    private String getMessageTitle() {
        return getString(R.string.txt_mail_body_title);
    }

    /**
     * Return the string content of the used product list.
     */
    private String getMessageProducts() {
        // Each product gets a newline before it and ".\r\n" after it. For two products the result
        // is "Products used:\n\nA - B, C.\r\n\nD - E, F.\r\n". With no products only the header
        // line is returned.
        String txtMailBodyContent = "Products used:\n";

        // The product list comes from ImageAfter and does not depend on the style chosen for
        // sharing.
        for (ProductInfo product : this._core.ImageAfter.products) {
            txtMailBodyContent += "\n" + product.brandName + " - "
                    + product.superProductName + ", " + product.productName + ".\r\n";
        }
        return txtMailBodyContent;
    }

    /**
     * Create a temporary file of the share bitmap.
     */
    private void createShareBitmap() throws IOException, StorageException {
        // Create stitched image
        this._bitmap = this._core.ShareInfo.getShareBitmap();

        // Create file
        File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and the suffix, so every
        // call creates a new file such as "TryOnMe" + digits + ".jpg" in the public Pictures
        // folder. It throws IOException if that folder cannot be written.
        this._file = File.createTempFile("TryOnMe", ".jpg", picturesDirectory);
        // This one file URI is shared by the WhatsApp, Twitter, Instagram, Pinterest and mail
        // intents and by the album scan.
        this._bitmapUri = Uri.fromFile(this._file);

        FileOutputStream fileOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Write stitched image in files
            fileOutputStream = new FileOutputStream(this._file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            // The bitmap is compressed to JPEG at quality 90 in memory first, then written to the
            // file in a single writeTo call.
            this._bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            byteArrayOutputStream.writeTo(fileOutputStream);
        } finally {
            // The finally block closes the file stream even when compress or writeTo throws. An
            // IOException from flush or close reaches onResume, which then closes the screen.
            if (fileOutputStream != null) {
                fileOutputStream.flush();
                fileOutputStream.close();
            }
            if (byteArrayOutputStream != null) {
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
            }
        }
    }

    /**
     * setPackage restricts the intent to the WhatsApp app. If that app is missing, startActivity
     * throws ActivityNotFoundException and a "not installed" toast is shown. The screen closes
     * whether or not sharing starts.
     */
    private View.OnClickListener _whatsAppClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_WHATSAPP_CLICKED[0], EVENT_WHATSAPP_CLICKED[1], "", _core.SessionId);

            // Open WhatsApp client.
            try {
                // Set the intent of the action.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, _bitmapUri);

                // The text is the title, a space, the product list, a newline and the WhatsApp
                // link.
                String shareMessage = getMessageTitle() + " " + getMessageProducts() + "\n"
                        + getString(R.string.txt_website_link_whatsapp);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.setPackage("com.whatsapp");
                startActivity(shareIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            } catch (ActivityNotFoundException ex) {
                // Show error and go back.
                Log.e(TAG, "Error", ex);
                CustomToast.show(LooksShareActivity.this,
                        getString(R.string.txt_whatsapp_not_installed_error), true);
            } catch (Exception ex) {
                // Show error and go back.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_whatsapp_error), true);
            }
            // finish and return to previous screen
            finish();
        }

    };

    /**
     * This listener shares the in-memory _bitmap rather than the file URI. It does not call
     * finish, so the user stays on this screen after the dialog.
     */
    private View.OnClickListener _facebookClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_FACEBOOK_CLICKED[0], EVENT_FACEBOOK_CLICKED[1], "", _core.SessionId);

            // Open Facebook client.
            try {
                SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(_bitmap)
                    .build();
                SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(getString(R.string.txt_hashtag_tryiton))
                        .build())
                    .build();
                ShareDialog.show(LooksShareActivity.this, content);
            } catch (ActivityNotFoundException ex) {
                // Show error.
                Log.e(TAG, "Error", ex);
                CustomToast.show(LooksShareActivity.this,
                        getString(R.string.txt_facebook_not_installed_error), true);
            } catch (Exception ex) {
                // Show error.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_facebook_error), true);
            }
        }

    };

    /**
     * Unlike WhatsApp, Instagram and mail, the Twitter text has no product list. It holds only the
     * title, the link and two hashtags, each on its own line.
     */
    private View.OnClickListener _twitterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_TWITTER_CLICKED[0], EVENT_TWITTER_CLICKED[1], "", _core.SessionId);

            // Open Twitter client.
            try {
                // Set the intent of the action.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, _bitmapUri);

                String link = getString(R.string.txt_website_link_twitter);
                String hashtags = getString(R.string.txt_hashtag_pelnezo) + " "
                        + getString(R.string.txt_hashtag_tryiton);
                String shareMessage = getMessageTitle() + "\n" + link + "\n" + hashtags;
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.setPackage("com.twitter.android");
                startActivity(shareIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            } catch (ActivityNotFoundException ex) {
                // Show error and go back.
                Log.e(TAG, "Error", ex);
                CustomToast.show(LooksShareActivity.this,
                        getString(R.string.txt_twitter_not_installed_error), true);
            } catch (Exception ex) {
                // Show error and go back.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_twitter_error), true);
            }
            // finish and return to previous screen
            finish();
        }

    };

    /**
     * Instagram is handled the same way as WhatsApp: the intent is bound to one package, a missing
     * app shows a "not installed" toast, and the screen closes in every case.
     */
    private View.OnClickListener _instagramClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_INSTAGRAM_CLICKED[0], EVENT_INSTAGRAM_CLICKED[1], "", _core.SessionId);

            // Open Instagram client.
            try {
                // Set the intent of the action.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");

                shareIntent.putExtra(Intent.EXTRA_STREAM, _bitmapUri);

                String shareMessage = getMessageTitle() + " " + getMessageProducts() + "\n"
                        + getString(R.string.txt_website_link_instagram);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                shareIntent.setPackage("com.instagram.android");
                startActivity(shareIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            } catch (ActivityNotFoundException ex) {
                // Show error and go back.
                Log.e(TAG, "Error", ex);
                CustomToast.show(LooksShareActivity.this,
                        getString(R.string.txt_instagram_not_installed_error), true);
            } catch (Exception ex) {
                // Show error and go back.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_instagram_error), true);
            }
            // finish and return to previous screen
            finish();
        }

    };

    /**
     * There is no try/catch here. Pinterest errors arrive through onException and are only logged,
     * and no toast is shown.
     */
    private View.OnClickListener _pinterestClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_PINTEREST_CLICKED[0], EVENT_PINTEREST_CLICKED[1], "", _core.SessionId);

            // Open Pinterest client.
            PinIt pinIt = new PinIt();
            pinIt.setImageUri(_bitmapUri);
            pinIt.setUrl(getString(R.string.txt_website_link_pinterest));
            pinIt.setDescription(getMessageTitle());
            pinIt.setListener(new PinItListener() {
                @Override
                public void onException(Exception ex) {
                    Log.e(TAG, "Error", ex);
                }

                @Override
                public void onComplete(boolean flag) {
                    // Do nothing
                }
            });
            // finish runs right after doPinIt and does not wait for onComplete.
            pinIt.doPinIt(LooksShareActivity.this);
            // finish and return to previous screen
            finish();
        }

    };

    /**
     * No package is set, so the chooser lists every app that accepts ACTION_SEND with type
     * "image/jpeg", the type of the attached file.
     */
    private View.OnClickListener _mailClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_MAIL_CLICKED[0], EVENT_MAIL_CLICKED[1], "", _core.SessionId);

            // Send mail.
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("image/jpeg");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.txt_mail_subject));

                String mailMessage = getMessageTitle() + " " + getMessageProducts() + "\n"
                        + getString(R.string.txt_website_link_email);
                emailIntent.putExtra(Intent.EXTRA_TEXT, mailMessage);

                // attach bitmap
                emailIntent.putExtra(Intent.EXTRA_STREAM, _bitmapUri);

                // finish is called inside the try, so the screen stays open when the chooser
                // cannot be started.
                startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                // finish and return to previous screen
                finish();

                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
            } catch (ActivityNotFoundException ex) {
                // Show error.
                Log.e(TAG, "Error", ex);
                CustomToast.show(LooksShareActivity.this,
                        getString(R.string.txt_email_client_not_installed_error), true);
            } catch (Exception ex) {
                // Show error.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_email_error), true);
            }
        }

    };

    /**
     * The file already sits in the public Pictures folder. The scan broadcast only asks the media
     * scanner to index it so it shows in the gallery.
     */
    private View.OnClickListener _photoAlbumClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            _core.App.sendScreen(EVENT_ALBUM_CLICKED[0], EVENT_ALBUM_CLICKED[1], "", _core.SessionId);

            try {
                // Get reference to scanning intent
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                //give the image URI to the scanning intent
                scanIntent.setData(_bitmapUri);

                //broadcast the scanning intent
                LooksShareActivity.this.sendBroadcast(scanIntent);

                // The toast appears once the broadcast is sent and does not wait for the scan to
                // finish.
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_added_to_album), true);
            } catch (Exception ex) {
                CustomToast.show(LooksShareActivity.this, getString(R.string.txt_send_album_error), true);
            }
            // finish and return to previous screen
            finish();
        }

    };

    @Override
    public void onBackPressed() {
        // Send back clicked event.
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);

        // The exit transition is set before super.onBackPressed, which finishes this activity.
        overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);

        super.onBackPressed();
    }

}
