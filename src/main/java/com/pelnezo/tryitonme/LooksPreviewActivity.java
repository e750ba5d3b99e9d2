/*
 * Shows the user's photo with applied makeup looks and lets them apply products, step through
 * earlier results, and open favorites, cart, coupons, sharing and scanning. In portrait one
 * PreviewFragment and a toolbar are wired up; in landscape only two side-by-side fragments show
 * the before and after images. A product is applied by paint(): it locks rotation and shows a
 * spinner, then runs the work on a worker thread, which posts its result to _handler on the UI
 * thread. The handler then refreshes the preview and starts ScanSuccessActivity, whose return may
 * show a one-time rotation hint. The images, undo and redo stacks, favorites, cart, coupons and
 * location flags live in the shared TryItOnCore held in _core. SKUs waiting to be painted are
 * consumed in onResume.
 */
package com.pelnezo.tryitonme;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnezo.tryitonme.deeplink.DeepLink;
import com.pelnezo.tryitonme.exceptions.NoInternetConnectionException;
import com.pelnezo.tryitonme.exceptions.ProductNotFoundException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.fragments.PreviewFragment;
import com.pelnezo.tryitonme.permissions.PermissionManager;
import com.pelnezo.tryitonme.service.dto.PaintPrescription;
import com.pelnezo.tryitonme.views.CustomToast;
import com.pelnezo.tryitonme.views.LooksPreviewProductListAdapter;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnFlingListener so that swipes on the portrait preview step back and forward through
 * the after-image history, the same as the two arrow buttons.
 */
public class LooksPreviewActivity extends FragmentActivity implements PreviewFragment.OnFlingListener {

    private static final String TAG = LooksPreviewActivity.class.getName();

    /**
     * Permission request codes, compared only in onRequestPermissionsResult, so sharing numbers
     * with SCAN_REQUEST and DUMMY_ACTIVITY_REQUEST (which reach onActivityResult) causes no
     * mix-up.
     */
    private static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 0;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2;

    /**
     * Sent once per onCreate as the screen view for analytics.
     */
    private static final String SCREEN_NAME = "LooksPreview screen";
    /**
     * Each event array is a {category, action} pair passed as the first two arguments of
     * App.sendScreen, followed by a label (empty, the SKU or a coupon id) and the session id.
     */
    private static final String[] EVENT_HOME_CLICKED = new String[] {"LooksPreview", "Home clicked"};
    private static final String[] EVENT_BACK_CLICKED = new String[] {"LooksPreview", "Back clicked"};
    private static final String[] EVENT_SCAN_OK = new String[] {"LooksPreview", "Scan product ok"};
    private static final String[] EVENT_SCAN_ERROR = new String[] {"LooksPreview", "Scan product error"};
    private static final String[] EVENT_SCAN_UNRECOGNIZED = new String[] {"LooksPreview", "Scan product not found error"};
    private static final String[] EVENT_BEFORE_AFTER_CLICKED = new String[] {"LooksPreview", "Before/After button clicked"};
    private static final String[] EVENT_CAMERA_CLICKED = new String[] {"LooksPreview", "Camera button clicked"};
    private static final String[] EVENT_CLEAR_CLICKED = new String[] {"LooksPreview", "Clear all button clicked"};
    private static final String[] EVENT_COUPONS_CLICKED = new String[] {"LooksPreview", "Coupons button clicked"};
    private static final String[] EVENT_SCAN_CLICKED = new String[] {"LooksPreview", "Scan button clicked"};
    private static final String[] EVENT_SHARE_CLICKED = new String[] {"LooksPreview", "Share button clicked"};
    private static final String[] EVENT_FAVORITES_CLICKED = new String[] {"LooksPreview", "Favorites button clicked"};
    private static final String[] EVENT_CART_CLICKED = new String[] {"LooksPreview", "Cart button clicked"};
    private static final String[] EVENT_EDIT_CLICKED = new String[] {"LooksPreview", "Edit button clicked"};
    private static final String[] EVENT_FLING_PREVIOUS_IMAGE = new String[] {"LooksPreview", "Previous image"};
    private static final String[] EVENT_FLING_NEXT_IMAGE = new String[] {"LooksPreview", "Next image"};
    private static final String[] EVENT_STORES_CLICKED = new String[] {"Stores", "Stores button clicked"};
    private static final String[] EVENT_DEFAULT_STORE_SET = new String[] {"Stores", "Default store set"};
    private static final String[] EVENT_STORE_SELECTED = new String[] {"Stores", "Store selected"};
    private static final String[] EVENT_PRODUCT_SELECTED = new String[] {"Products", "Product selected"};
    private static final String[] EVENT_PRODUCT_ADDED_TO_FAVORITES = new String[] {"LooksPreview", "Favorites bar on"};
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_FAVORITES = new String[] {"LooksPreview", "Favorites bar off"};
    private static final String[] EVENT_PRODUCT_ADDED_TO_CART = new String[] {"LooksPreview", "Cart bar on"};
    private static final String[] EVENT_PRODUCT_REMOVED_FROM_CART = new String[] {"LooksPreview", "Cart bar off"};
    private static final String[] EVENT_PRODUCTS_CLICKED = new String[] {"LooksPreview", "Products clicked"};
    private static final String[] EVENT_LOOKS_HOME_CLICKED = new String[] {"LooksPreview", "LooksHome clicked"};
    private static final String[] EVENT_DISMISS_COUPON = new String[] {"LooksPreview", "Dismiss coupon"};
    private static final String[] EVENT_ACCEPT_COUPON = new String[] {"LooksPreview", "Accept coupon"};

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int SCAN_REQUEST = 0;
    private static final int DUMMY_ACTIVITY_REQUEST = 1;

    /**
     * Message.what values for _handler: an error carries a string resource id in arg1, an image
     * update carries an ImageInfo in obj, and a coupon suggestion carries a List<CouponInfo> in
     * obj.
     */
    private static final int HANDLER_ERROR = 1;
    private static final int HANDLER_UPDATE_IMAGE = 2;
    private static final int HANDLER_SUGGEST_COUPONS = 3;

    /**
     * Alpha of the coupon button: full while saved coupons exist, 0.6 once none are left after an
     * accept.
     */
    private static final float IMAGE_BUTTON_ALPHA_FULL = 1.0f;
    private static final float IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT = 0.6f;

    private Animation _expandAnimation;
    private Animation _shrinkAnimation;
    /**
     * Volatile because the timer thread started in onBackPressed clears it, while the UI thread
     * reads it on the next back press.
     */
    private volatile boolean _closeOnBack = false;
    /**
     * Process-wide state shared with the other screens; every button handler reads or changes it
     * and then redraws from it.
     */
    private TryItOnCore _core;
    /**
     * Only one layout branch sets these: _previewFragment exists in portrait, and the Before/After
     * pair exists in landscape.
     */
    private PreviewFragment _previewFragment;
    private PreviewFragment _previewFragmentBefore;
    private PreviewFragment _previewFragmentAfter;
    /**
     * Created only in portrait. paint() shows it, the handler dismisses it on both success and
     * error, and onDestroy dismisses it if it is still up.
     */
    private ProgressDialog _progressDialog;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Read once in onCreate; it picks the branch in onCreate, onResume, onNewIntent and
     * onActivityResult.
     */
    private boolean _landscape = false;
    /**
     * SKU waiting to be painted, taken from a deep link or a "ScanSku" extra; onResume clears
     * _showScan before painting, so it is used once.
     */
    private boolean _showScan;
    private String _showScanSku;

    private boolean _productsLoaded = false;
    /**
     * Listener of the pending single location update, kept so it can be removed when replaced and
     * in onDestroy.
     */
    private LocationListener _locationListener;

    // Flag to allow showing rotation message. Set to TRUE only when new product scanned or picked up from products list
    // and FALSE when message is showed
    private volatile boolean _showRotationMessage = false;

    /**
     * Horizontal strip listing the products of the current after image; loadImage gives it a new
     * adapter on every after-image load.
     */
    RecyclerView lstProducts;
    RecyclerView.LayoutManager lm;

    /**
     * Built with the no-argument Handler constructor during field initialisation on the main
     * thread, so handleMessage runs on the UI thread; the worker thread in paint() reaches the
     * views only through these messages.
     */
    private Handler _handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_ERROR: {
                    // Reports the failure that paint() mapped to a string resource, then removes
                    // the spinner so the screen can be used again.
                    CustomToast.show(LooksPreviewActivity.this, getString(msg.arg1), true);
                    if (_progressDialog.isShowing())
                        _progressDialog.dismiss();
                    break;
                }
                case HANDLER_UPDATE_IMAGE: {
                    ImageInfo image = (ImageInfo) msg.obj;
                    // The image is the one returned by _core.paint; passing _core.ImageAfter as
                    // the second argument lets loadImage unlock rotation when an after image
                    // exists.
                    loadImage(image, _core.ImageAfter);

                    if (_progressDialog.isShowing())
                        _progressDialog.dismiss();

                    // Reached only after a successful paint; the return from ScanSuccessActivity
                    // goes to the DUMMY_ACTIVITY_REQUEST branch of onActivityResult.
                    startDummyActivity();
                    break;
                }
                case HANDLER_SUGGEST_COUPONS: {
                    // Sent 2000 ms after the paint result, so the coupon dialog follows the image
                    // update.
                    List<CouponInfo> coupons = (List<CouponInfo>)msg.obj;
                    showCouponsDialog(coupons);
                    break;
                }
            }
        }
    };

    /**
     * Finishes this screen after starting the upload screen, so Back from there does not return to
     * this preview. It is reached directly when storage permission is held, or after it is
     * granted.
     */
    private void showUploadPhoto() {
        Intent intent = new Intent(this, LooksUploadActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

        finish();
    }

    /**
     * Landscape only. The left fragment always gets the before image. The right one gets the after
     * image drawn over the before bitmap with its opacity slider hidden, or the before image again
     * when there is no after image. A null before image leaves both fragments unchanged.
     */
    private void loadImageBeforeAfter(ImageInfo before, ImageInfo after) {
        if(before != null) {
            _previewFragmentBefore.updateImage(before);
            if(after != null) {
                _previewFragmentAfter.setBitmapBefore(before.uri);
                _previewFragmentAfter.updateImage(after);
                _previewFragmentAfter.hideOpacitySlider();
            } else
                _previewFragmentAfter.updateImage(before);
        }
    }

    /**
     * Redraws the portrait preview and its controls from an image that may be of either type. A
     * non-null imageAfter unlocks rotation, because the landscape view compares before with after;
     * without one the screen is pinned to portrait. A null image changes nothing, not even the
     * rotation setting.
     */
    private void loadImage(ImageInfo image, ImageInfo imageAfter) {
        if (image != null) {

            if(imageAfter != null)
                allowRotation(true);
            else
                allowRotation(false);

            _previewFragment.updateImage(image);

            View btnBeforeAfter = findViewById(R.id.btnBeforeAfter);
            View frameProductsToggle = findViewById(R.id.frameProductsToggle);
            TextView txtBeforeAfter = findViewById(R.id.txtBeforeAfter);
            ImageView imgBeforeAfter = findViewById(R.id.imgBeforeAfter);

            // The back arrow appears only when the undo stack has entries, and the forward arrow
            // only when the redo stack does; INVISIBLE keeps their space so the layout does not
            // shift.
            if (_core.ImageAfterStack.empty()) {
                findViewById(R.id.btnHomeBefore).setVisibility(View.INVISIBLE);
            } else
                findViewById(R.id.btnHomeBefore).setVisibility(View.VISIBLE);

            if (_core.ImageAfterForwardStack.empty())
                findViewById(R.id.btnHomeAfter).setVisibility(View.INVISIBLE);
            else
                findViewById(R.id.btnHomeAfter).setVisibility(View.VISIBLE);

            // An after image switches the toggle to its "after" styling and shows the product
            // strip only when that image lists products; otherwise the strip is GONE.
            if (image.type == FileManager.BitmapType.After) {
                btnBeforeAfter.setBackgroundResource(R.color.btn_beforeafter_after_bg);
                imgBeforeAfter.setImageResource(R.drawable.btn_beforeafter_after);
                txtBeforeAfter.setText(R.string.btn_beforeafter_after);
                txtBeforeAfter.setTextColor(getResources().getColor(R.color.btn_beforeafter_after_text));

                if (image.products != null && !image.products.isEmpty()) {
                    frameProductsToggle.setVisibility(View.VISIBLE);

                    // The adapter receives the favorites and cart badges and buttons so that it
                    // can update their counts itself when the user toggles a product.
                    LooksPreviewProductListAdapter adapter = new LooksPreviewProductListAdapter(this, _core, image.products,
                            (TextView) findViewById(R.id.txtFavoritesBadge), findViewById(R.id.btnFavorites),
                            (TextView) findViewById(R.id.txtCartBadge), findViewById(R.id.btnCart));
                    lstProducts.setAdapter(adapter);
                } else {
                    frameProductsToggle.setVisibility(View.GONE);
                }
            } else {
                // A before image has no applied products, so the strip is hidden and the toggle
                // shows its "before" styling.
                frameProductsToggle.setVisibility(View.GONE);

                btnBeforeAfter.setBackgroundResource(R.color.btn_beforeafter_before_bg);
                imgBeforeAfter.setImageResource(R.drawable.btn_beforeafter_before);
                txtBeforeAfter.setText(R.string.btn_beforeafter_before);
                txtBeforeAfter.setTextColor(getResources().getColor(R.color.btn_text));
            }
        }
    }

    /**
     * Each request asks for one permission, so only grantResults[0] is checked; an empty array, as
     * on a cancelled request, counts as denied. A grant resumes the action that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showUploadPhoto();
                } else
                    CustomToast.show(this, getString(R.string.txt_need_permission_write_external_storage), false);
                break;
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    getLocation();
                else
                    _core.LocationPermissionDenied = true;
                break;
            case CAMERA_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showScanner();
                } else
                    CustomToast.show(this, getString(R.string.txt_need_permission_scanner), false);
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");

        // Used when the running activity receives a new ScanSku intent. The painting starts
        // immediately here, and onResume is not involved. As in onResume, only portrait paints.
        String scanSku = intent.getStringExtra("ScanSku");
        if(scanSku != null && !_landscape){
            Log.d(TAG, "NEW INTENT SCAN TO PAINT: " + scanSku);
            paint(scanSku, false, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "============= onCreate()");
        // The layout must be set before the fragment and view lookups below.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_looks_preview);

        _core = TryItOnCore.getInstance(this);
        _core.App.sendScreen(SCREEN_NAME);

        _core.restartAppIfTimeout(this);

        Intent intent = getIntent();

        // The link is cleared from the intent after it is read, so the same link is not handed to
        // DeepLink.getSku again from this intent.
        Uri data = intent.getData();
        intent.setData(null);

        // A deep-link SKU takes priority; the "ScanSku" extra is consulted only when the link
        // yields none.
        _showScanSku = DeepLink.getSku(this, data);
        _showScan = _showScanSku != null;

        if(!_showScan){
            String scanSku = intent.getStringExtra("ScanSku");
            intent.putExtra("ScanSku", (String) null); // Do not reuse
            if(scanSku != null) {
                _showScan = true;
                _showScanSku = scanSku;
            }
        }

        // The landscape branch only fetches the two comparison fragments; every button, the
        // product strip and the progress dialog are set up only in portrait.
        int orientation = getResources().getConfiguration().orientation;
        _landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if(_landscape) {
            _previewFragmentBefore = (PreviewFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentUserImageBefore);
            _previewFragmentAfter = (PreviewFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentUserImageAfter);
        }
        else {
            _previewFragment = (PreviewFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentUserImage);

            // The original photo's URI serves as the base bitmap of the preview.
            _previewFragment.setBitmapBefore(_core.ImageBefore.uri);
            _previewFragment.setOnFlingListener(this);

            // Home clears the whole task and starts StartActivity, then logs the core session out
            // before this activity finishes.
            View btnHome = findViewById(R.id.btnHome);
            btnHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_HOME_CLICKED[0], EVENT_HOME_CLICKED[1], "", _core.SessionId);
                    Intent intent = new Intent(LooksPreviewActivity.this, StartActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);

                    _core.logOut();

                    finish();
                }
            });

            lstProducts = findViewById(R.id.lstProducts);
            lm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            lstProducts.setLayoutManager(lm);

            // The scanner needs the camera permission; without it, a grant reported to
            // onRequestPermissionsResult opens the scanner instead.
            View btnScan = findViewById(R.id.btnScan);
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_SCAN_CLICKED[0], EVENT_SCAN_CLICKED[1], "", _core.SessionId);

                    if (PermissionManager.hasPermission(LooksPreviewActivity.this, Manifest.permission.CAMERA)) {
                        showScanner();
                    } else {
                        PermissionManager.requestPermission(LooksPreviewActivity.this, CAMERA_PERMISSION_REQUEST_CODE, Manifest.permission.CAMERA);
                    }
                }
            });

            View btnChangePhoto = findViewById(R.id.btnChangePhoto);
            btnChangePhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_CAMERA_CLICKED[0], EVENT_CAMERA_CLICKED[1], "", _core.SessionId);

                    if (PermissionManager.hasPermission(LooksPreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        showUploadPhoto();
                    } else {
                        PermissionManager.requestPermission(LooksPreviewActivity.this,
                                WRITE_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                }
            });

            // Clearing makes sense only when there is an after image or history to drop; with none
            // of the three, a hint is shown instead. clearAll returns the image to display next.
            View btnClear = findViewById(R.id.btnClear);
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_CLEAR_CLICKED[0], EVENT_CLEAR_CLICKED[1], "", _core.SessionId);

                    if (_core.ImageAfter == null && _core.ImageAfterStack.isEmpty() && _core.ImageAfterForwardStack.isEmpty()) {
                        CustomToast.show(LooksPreviewActivity.this,
                                getString(R.string.txt_apply_makeup_before_clear), false);
                    } else {
                        ImageInfo image = _core.clearAll(LooksPreviewActivity.this);
                        loadImage(image, _core.ImageAfter);
                    }
                }
            });

            // Sharing needs an after image. The fragment's share data is stored in _core.ShareInfo
            // before LooksSharePreviewActivity starts.
            View btnShare = findViewById(R.id.btnShare);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_SHARE_CLICKED[0], EVENT_SHARE_CLICKED[1], "", _core.SessionId);
                    if (_core.ImageAfter != null) {
                        _core.ShareInfo = _previewFragment.getShareInfo();

                        Intent intent = new Intent(LooksPreviewActivity.this, LooksSharePreviewActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    } else {
                        CustomToast.show(LooksPreviewActivity.this,
                                getString(R.string.txt_apply_makeup_before_share), false);
                    }
                }
            });

            View btnBeforeAfter = findViewById(R.id.btnBeforeAfter);
            btnBeforeAfter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _core.App.sendScreen(EVENT_BEFORE_AFTER_CLICKED[0], EVENT_BEFORE_AFTER_CLICKED[1], "", _core.SessionId);
                    // The core flips between before and after and returns the image to show;
                    // loadImage restyles the toggle from that image's type.
                    ImageInfo image = _core.toggleBeforeAfter(LooksPreviewActivity.this);
                    loadImage(image, _core.ImageAfter);
                }
            });

            findViewById(R.id.btnHomeBefore).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_FLING_PREVIOUS_IMAGE[0], EVENT_FLING_PREVIOUS_IMAGE[1], "", _core.SessionId);

                    // previousImageAfter returns null when there is nothing to step back to, and
                    // the screen then stays as it is.
                    ImageInfo image = _core.previousImageAfter(LooksPreviewActivity.this);
                    if (image != null)
                        loadImage(image, _core.ImageAfter);
                }
            });

            findViewById(R.id.btnHomeAfter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_FLING_NEXT_IMAGE[0], EVENT_FLING_NEXT_IMAGE[1], "", _core.SessionId);

                    ImageInfo image = _core.forwardImageAfter(LooksPreviewActivity.this);
                    if (image != null)
                        loadImage(image, _core.ImageAfter);
                }
            });

            View btnFavorites = findViewById(R.id.btnFavorites);
            btnFavorites.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_FAVORITES_CLICKED[0], EVENT_FAVORITES_CLICKED[1], "", _core.SessionId);

                    // Favorites and cart open only when they have items; otherwise a toast
                    // explains why nothing happened.
                    if (!_core.isFavoritesEmpty()) {
                        Intent intent = new Intent(LooksPreviewActivity.this, LooksFavoritesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    } else {
                        CustomToast.show(LooksPreviewActivity.this,
                                getString(R.string.txt_no_favorite_products), false);
                    }
                }
            });

            View btnCart = findViewById(R.id.btnCart);
            btnCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_CART_CLICKED[0], EVENT_CART_CLICKED[1], "", _core.SessionId);

                    if (!_core.isCartItemsEmpty()) {
                        Intent intent = new Intent(LooksPreviewActivity.this, LooksCartActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                    } else {
                        CustomToast.show(LooksPreviewActivity.this,
                                getString(R.string.txt_no_cart_products), false);
                    }
                }
            });

            View btnProducts = findViewById(R.id.btnProducts);
            btnProducts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_PRODUCTS_CLICKED[0], EVENT_PRODUCTS_CLICKED[1], "", _core.SessionId);

                    Intent intent = new Intent(LooksPreviewActivity.this, LooksProductsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                }
            });

            findViewById(R.id.btnLooks).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _core.App.sendScreen(EVENT_LOOKS_HOME_CLICKED[0], EVENT_LOOKS_HOME_CLICKED[1], "", _core.SessionId);

                    Intent intent = new Intent(LooksPreviewActivity.this, LooksHomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                }
            });

            View btnCoupon = findViewById(R.id.btnCoupon);
            // This field is assigned in its initializer, which runs before onCreate, so the
            // listener is already set here.
            btnCoupon.setOnClickListener(_couponClickListener);

            // Not cancelable by touch or Back, so it stays up until paint's handler message or
            // onDestroy dismisses it.
            _progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);

            _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setCancelable(false);

            final View frameProductsToggle = findViewById(R.id.frameProductsToggle);
            final View btnProductsToggle = findViewById(R.id.btnProductsToggle);
            final ImageView imgProductsToggle = findViewById(R.id.imgProductsToggle);
            final ImageView imgProductsToggle2 = findViewById(R.id.imgProductsToggle2);
            final TextView txtProductsToggle = findViewById(R.id.txtProductsToggle);

            // Converts 15 dp (collapsed) and 110 dp (expanded) to pixels; for example, at density
            // 2.0 they become 30 and 220 px.
            float hideHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
            float showHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());

            // Collapsing shrinks the strip from the expanded to the collapsed height, turns both
            // arrows from 0 to 180 degrees and fades the label in; expanding reverses all three.
            final Animation hideAnimation = new HeightAnimation(frameProductsToggle, (int) showHeight, (int) hideHeight,
                    imgProductsToggle, imgProductsToggle2, 0, 180, txtProductsToggle, true);
            hideAnimation.setDuration(100);
            final Animation showAnimation = new HeightAnimation(frameProductsToggle, (int) hideHeight, (int) showHeight,
                    imgProductsToggle, imgProductsToggle2, 180, 0, txtProductsToggle, false);
            showAnimation.setDuration(100);
            // The expanded state is kept in the frame's tag. A null tag (the first click) counts
            // as expanded, so the first click collapses the strip.
            btnProductsToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object isShown = frameProductsToggle.getTag();
                    if (isShown == null || ((Boolean) isShown)) {
                        frameProductsToggle.startAnimation(hideAnimation);
                        frameProductsToggle.setTag(false);
                    } else {
                        frameProductsToggle.startAnimation(showAnimation);
                        frameProductsToggle.setTag(true);
                    }
                }
            });

            // Starts hidden; loadImage shows it once an after image with products is loaded.
            frameProductsToggle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFlingRight() {
        _core.App.sendScreen(EVENT_FLING_PREVIOUS_IMAGE[0], EVENT_FLING_PREVIOUS_IMAGE[1], "", _core.SessionId);

        ImageInfo image = _core.previousImageAfter(LooksPreviewActivity.this);
        if (image != null)
            loadImage(image, _core.ImageAfter);
    }

    @Override
    public void onFlingLeft() {
        _core.App.sendScreen(EVENT_FLING_NEXT_IMAGE[0], EVENT_FLING_NEXT_IMAGE[1], "", _core.SessionId);

        ImageInfo image = _core.forwardImageAfter(LooksPreviewActivity.this);
        if (image != null)
            loadImage(image, _core.ImageAfter);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "============= onResume()");
        super.onResume();

        if(_landscape) {
            // Landscape only draws the comparison; no paint, notification or location handling
            // happens in this orientation.
            loadImageBeforeAfter(_core.ImageBefore, _core.ImageAfter);
        }
        else {
            loadImage(_core.CurrentImage, _core.ImageAfter);

            // Show Favorites
            View btnFavorites = findViewById(R.id.btnFavorites);
            final TextView txtFavoritesBadge = findViewById(R.id.txtFavoritesBadge);

            if (!_core.isFavoritesEmpty()) {
                txtFavoritesBadge.setVisibility(View.VISIBLE);
                // The badges show the current sizes of the favorites, saved coupons and cart, and
                // become INVISIBLE when a list is empty.
                txtFavoritesBadge.setText(String.valueOf(_core.getFavorites().size()));
            } else {
                txtFavoritesBadge.setVisibility(View.INVISIBLE);
            }

            // Show Coupons
            View btnCoupon = findViewById(R.id.btnCoupon);
            final TextView txtCouponsBadge = findViewById(R.id.txtCouponsBadge);

            if (_core.SavedCoupons != null && _core.SavedCoupons.size() > 0) {
                txtCouponsBadge.setVisibility(View.VISIBLE);
                txtCouponsBadge.setText(String.valueOf(_core.SavedCoupons.size()));
            } else {
                txtCouponsBadge.setVisibility(View.INVISIBLE);
            }

            // Show Cart
            View btnCart = findViewById(R.id.btnCart);
            final TextView txtCartBadge = findViewById(R.id.txtCartBadge);

            if (!_core.isCartItemsEmpty()) {
                txtCartBadge.setVisibility(View.VISIBLE);
                txtCartBadge.setText(String.valueOf(_core.getCartItems().size()));
            } else {
                txtCartBadge.setVisibility(View.INVISIBLE);
            }

            // A package chosen elsewhere is painted here and then cleared in the core, so later
            // resumes do not paint it again.
            if (_core.PackageToPaint != null) {
                Log.d(TAG, "PACKAGE TO PAINT: " + (_core.PackageToPaint.sku != null ? _core.PackageToPaint.sku : "null"));
                paint(_core.PackageToPaint.sku, false, _core.PackageToPaint.name);
                _core.PackageToPaint = null;
            }

            // The flag is cleared before painting, so this deep-link or extra SKU is painted only
            // once.
            if (_showScan) {
                _showScan = false;
                Log.d(TAG, "SCAN TO PAINT: " + (_showScanSku != null ? _showScanSku : "null"));
                paint(_showScanSku, false, "TRY IT ON");
            }

            // Notifications held by the core are shown whenever the screen resumes with a
            // non-empty list.
            if (_core.Notifications != null && !_core.Notifications.isEmpty()) {
                _core.showNotificationsDialog(this, _core.Notifications);
            }

            // Asked on each portrait resume until a location is stored or the permission has been
            // denied.
            tryGetLocation();
        }
    }

    /**
     * Dismisses the progress dialog in case a paint is still running, so the dialog window does
     * not outlive the activity, and drops a location listener still waiting for its fix. Any
     * failure here is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_locationListener != null)
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(_locationListener);

        try {
            if (_progressDialog != null && _progressDialog.isShowing())
                _progressDialog.dismiss();
        } catch(Exception e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Shows the coupons from the last index down to 0, one dialog at a time; with 3 coupons the
     * order is index 2, then 1, then 0. A null or empty list shows nothing.
     */
    private void showCouponsDialog(List<CouponInfo> coupons) {
        if(coupons != null && !coupons.isEmpty()) {
            showCoupon(coupons, coupons.size() - 1);
        }
    }

    /**
     * The dialog covers the whole window and ignores Back, so only its buttons close it. Dismiss
     * and Accept move on to index i-1, and at index 0 they unlock rotation.
     */
    private void showCoupon(final List<CouponInfo> coupons, final int i) {
        final CouponInfo coupon = coupons.get(i);
        // custom dialog
        final Dialog dialog = new Dialog(this, R.style.Theme_IAPTheme);
        dialog.setContentView(R.layout.coupon_view);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(false);

        final ImageView imgCoupon = dialog.findViewById(R.id.imgCoupon);
        final Button btnDismissCoupon = dialog.findViewById(R.id.btnDismissCoupon);
        final Button btnAcceptCoupon = dialog.findViewById(R.id.btnAcceptCoupon);

        if (coupon.image == null || coupon.image.uri == null) {
            Log.d("Coupon", "========= None");
        } else {
            try {
                // Rotation is locked while a coupon image is on screen; a coupon with no image
                // skips this step.
                allowRotation(false);
                // The bitmap is decoded on the UI thread. On a read failure the error is logged
                // and the image view keeps the visibility the layout gave it.
                Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), coupon.image.uri);
                imgCoupon.setImageBitmap(bmp);
                imgCoupon.setVisibility(View.VISIBLE);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Error", e);
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }
        }

        btnDismissCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coupon id is sent as the event label.
                _core.App.sendScreen(EVENT_DISMISS_COUPON[0], EVENT_DISMISS_COUPON[1], String.valueOf(coupon.couponId), _core.SessionId);
                dialog.dismiss();

                if (i > 0) {
                    showCoupon(coupons, i - 1);
                } else {
                    allowRotation(true);
                }
            }
        });

        btnAcceptCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _core.App.sendScreen(EVENT_ACCEPT_COUPON[0], EVENT_ACCEPT_COUPON[1], String.valueOf(coupon.couponId), _core.SessionId);
                // After saving, the badge, button alpha and toast follow the size of SavedCoupons;
                // the toast appears only when the list is non-empty.
                _core.addToCoupons(LooksPreviewActivity.this, coupon);
                final TextView txtCouponsBadge = findViewById(R.id.txtCouponsBadge);

                if (_core.SavedCoupons != null && _core.SavedCoupons.size() > 0) {
                    findViewById(R.id.btnCoupon).setAlpha(IMAGE_BUTTON_ALPHA_FULL);
                    txtCouponsBadge.setVisibility(View.VISIBLE);
                    txtCouponsBadge.setText(String.valueOf(_core.SavedCoupons.size()));
                    CustomToast.show(LooksPreviewActivity.this, getString(R.string.txt_saved_to_coupons), false);
                } else {
                    findViewById(R.id.btnCoupon).setAlpha(IMAGE_BUTTON_ALPHA_SEMI_TRANSPARENT);
                    txtCouponsBadge.setVisibility(View.INVISIBLE);
                }

                dialog.dismiss();

                if (i > 0)
                    showCoupon(coupons, i - 1);
                else {
                    allowRotation(true);
                }
            }
        });

        ImageButton btnCloseCoupon = dialog.findViewById(R.id.btnCloseCoupon);
        // Close only dismisses this dialog; unlike Dismiss and Accept, it starts no next coupon
        // and does not call allowRotation.
        btnCloseCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Opens CouponActivity only when saved coupons exist; otherwise a toast explains and the click
     * goes no further.
     */
    private View.OnClickListener _couponClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            _core.App.sendScreen(EVENT_COUPONS_CLICKED[0], EVENT_COUPONS_CLICKED[1], "", _core.SessionId);

            if (_core.SavedCoupons == null || _core.SavedCoupons.isEmpty()) {
                CustomToast.show(LooksPreviewActivity.this, getString(R.string.txt_no_saved_coupons), false);
                return;
            }

            Intent intent = new Intent(LooksPreviewActivity.this, CouponActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
        }
    };

    @Override
    protected void onStop() {
        Log.d(TAG, "============= onStop()");
        super.onStop();

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    /**
     * Stores the spinner's state under "ProgressDialog". onRestoreInstanceState runs after
     * onCreate, so by then the portrait dialog exists to receive it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(_progressDialog != null) {
            Bundle progressDialogState = _progressDialog.onSaveInstanceState();
            outState.putBundle("ProgressDialog", progressDialogState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(_progressDialog != null) {
            Bundle progressDialogState = savedInstanceState.getBundle("ProgressDialog");
            if (progressDialogState != null)
                _progressDialog.onRestoreInstanceState(progressDialogState);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Exiting takes two presses of Back within about 3 seconds: the first arms _closeOnBack and
     * shows a toast, and the second exits.
     */
    @Override
    public void onBackPressed() {
        _core.App.sendScreen(EVENT_BACK_CLICKED[0], EVENT_BACK_CLICKED[1], "", _core.SessionId);

        if (_closeOnBack) {
            // Each exit adds to the use count. Once it is above 3 (for example 4) and the user has
            // not rated the app, the rate screen replaces the logout path.
            int count = _core.incrementAppUseCount(this);
            if (!_core.UserRatedApp && count > 3) {
                Intent intent = new Intent(this, RateUsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
                _core.logOut();
                finish();
            }
        } else {
            _closeOnBack = true;
            // The timer thread sleeps 3000 ms and then disarms the exit. If interrupted, the error
            // is logged and it disarms at once.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Error", e);
                    }

                    _closeOnBack = false;
                }
            });

            CustomToast.show(this, getString(R.string.txt_close_app), false);

            t.start();
        }
    }

    /**
     * Started after each successful paint and after a cancelled scan; its return lands in the
     * DUMMY_ACTIVITY_REQUEST branch of onActivityResult.
     */
    private void startDummyActivity() {

        Log.d(TAG, "========== startDummyActivity");
        Intent intent = new Intent(this, ScanSuccessActivity.class);
        startActivityForResult(intent, DUMMY_ACTIVITY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "========== onActivityResult = " + requestCode);

        if(requestCode == SCAN_REQUEST) {
            if(resultCode == RESULT_OK) {
                // The scanned text is painted with isScan set to true.
                String contents = data.getStringExtra("SCAN_RESULT");
                Log.d(TAG, "SCAN RESULT TO PAINT: " + (contents != null ? contents : "null"));
                paint(contents, true, null);
            }
            else if (resultCode == RESULT_CANCELED) {
                // Handle cancel
                Log.d("PreviewActivity", "Scan unsuccessful");
                // A cancelled scan also goes through ScanSuccessActivity, so the rotation-hint
                // check runs on its return as well.
                startDummyActivity();
            }
        }
        else if(requestCode == DUMMY_ACTIVITY_REQUEST){
            if(!_landscape) {

                Log.d(TAG, "========== _showRotationMessage = " + _showRotationMessage);
                // Show rotation mode message
                if (_showRotationMessage && _core.ShowRotationMessage) {
                    _showRotationMessage = false;

                    _core.incrementRotationMessageCount(this);

                    // The hint fades in over 500 ms, stays until 3000 ms, and fades out between
                    // 3000 and 3500 ms.
                    AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                    fadeInAnimation.setDuration(500);

                    AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
                    fadeOutAnimation.setDuration(500);
                    fadeOutAnimation.setStartOffset(3000);

                    AnimationSet animation = new AnimationSet(true);

                    animation.addAnimation(fadeInAnimation);
                    animation.addAnimation(fadeOutAnimation);

                    final RelativeLayout toastBeforeAfter = findViewById(R.id.toast_before_after);
                    final ImageButton btnCloseToastBeforeAfter = findViewById(R.id.btnCloseToastBeforeAfter);

                    btnCloseToastBeforeAfter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Close ends the animation early and hides the hint at once.
                            toastBeforeAfter.clearAnimation();
                            toastBeforeAfter.setVisibility(View.INVISIBLE);
                        }
                    });

                    toastBeforeAfter.startAnimation(animation);
                }
            }
        }
    }

    /**
     * UNSPECIFIED lets the system pick the orientation again; PORTRAIT pins it. paint() and coupon
     * images pin it, and loadImage or the last coupon's button releases it.
     */
    private void allowRotation(boolean allow) {
        if(allow)
            // Allow device to rotate
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        else
            // Restrict device rotation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * synchronized on the activity covers only this setup on the UI thread, up to starting the
     * worker; the core work runs on the new thread.
     */
    private synchronized void paint(final String sku, final boolean isScan, final String name) {

        // Lock rotation
        allowRotation(false);

        _progressDialog.show();

        // The prescriptions are read from the fragment here on the UI thread, before the worker
        // starts, and the worker uses this list.
        final List<PaintPrescription> prescriptions = _previewFragment.getPaintPrescriptions();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ImageInfo image;
                Message message = new Message();

                try {
                    // A QR code pointing to "mobileqr.html" is reported with its own message and
                    // the core is not called. A null SKU fails at contains() and ends in the
                    // generic catch, giving the paint error message.
                    if (sku.contains("mobileqr.html")) {
                        message.what = HANDLER_ERROR;
                        message.arg1 = R.string.txt_qr_code_scanned;
                    } else {
                        List<CouponInfo> coupons = new ArrayList<>();
                        // coupons is an output list that the core call may fill with coupons to
                        // suggest.
                        image = _core.paint(LooksPreviewActivity.this, prescriptions, sku, isScan, coupons, name);

                        // Only the first product painted while the core flag is unset arms the
                        // rotation hint; the volatile field carries the value from this worker to
                        // the UI thread in onActivityResult.
                        if(!_core.ProductScannedOrPicked) {
                            _core.ProductScannedOrPicked = true;
                            _showRotationMessage = true;
                        }

                        if (coupons != null && coupons.size() > 0) {
                            Message couponMessage = new Message();
                            couponMessage.what = HANDLER_SUGGEST_COUPONS;
                            couponMessage.obj = coupons;
                            // The delayed coupon message arrives after the image update, which is
                            // sent without delay at the end of run.
                            _handler.sendMessageDelayed(couponMessage, 2000);
                        }

                        message.what = HANDLER_UPDATE_IMAGE;
                        message.obj = image;

                        _core.App.sendScreen(EVENT_SCAN_OK[0], EVENT_SCAN_OK[1], sku, _core.SessionId);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_paint_error;
                    _core.App.sendScreen(EVENT_SCAN_ERROR[0], EVENT_SCAN_ERROR[1], sku, _core.SessionId);
                } catch (ServerException e) {
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_paint_error;
                    _core.App.sendScreen(EVENT_SCAN_ERROR[0], EVENT_SCAN_ERROR[1], sku, _core.SessionId);
                } catch (ProductNotFoundException e) {
                    _core.App.sendScreen(EVENT_SCAN_UNRECOGNIZED[0], EVENT_SCAN_UNRECOGNIZED[1], sku, _core.SessionId);
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_product_not_found_error;
                } catch (NoInternetConnectionException e) {
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_no_internet_connection_error;
                    _core.App.sendScreen(EVENT_SCAN_ERROR[0], EVENT_SCAN_ERROR[1], sku, _core.SessionId);
                } catch (StorageException e) {
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_storage_error;
                    _core.App.sendScreen(EVENT_SCAN_ERROR[0], EVENT_SCAN_ERROR[1], sku, _core.SessionId);
                } catch (Exception e) {
                    Log.e(TAG, "Error", e);
                    message.what = HANDLER_ERROR;
                    message.arg1 = R.string.txt_paint_error;
                    _core.App.sendScreen(EVENT_SCAN_ERROR[0], EVENT_SCAN_ERROR[1], sku, _core.SessionId);
                }

                // Exactly one result message is posted whatever happened, so the handler always
                // dismisses the spinner.
                _handler.sendMessage(message);
            }
        });

        t.start();
    }

    private void showScanner() {
        Intent intent = new Intent(this, LooksScannerActivity.class);
        startActivityForResult(intent, SCAN_REQUEST);
    }

    private void tryGetLocation() {
        // Skipped once the user has denied the permission or a location has already been sent to
        // the core.
        if(!_core.LocationPermissionDenied && !_core.LocationObtained) {
            if (PermissionManager.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                getLocation();
            } else {
                PermissionManager.requestPermission(this, LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    private void getLocation() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The listener runs on the calling thread's looper because the looper argument is null.
        // setLocation does I/O, so it runs on its own thread. A listener still waiting for its fix
        // is replaced, so that one at most is registered.
        if (_locationListener != null)
            locationManager.removeUpdates(_locationListener);
        _locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(final Location location) {
                Log.d(TAG, location.toString());

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _core.setLocation(LooksPreviewActivity.this, location.getLatitude(), location.getLongitude());
                            _core.LocationObtained = true;
                        } catch (ServerException e) {
                            Log.e(TAG, "Error", e);
                        } catch (IOException e) {
                            Log.e(TAG, "Error", e);
                        } catch (StorageException e) {
                            Log.e(TAG, "Error", e);
                        } catch (Exception e) {
                            Log.e(TAG, "Error", e);
                        }
                    }
                });

                t.start();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {

            }
        };

        try {
            // A single fine-accuracy fix is requested; a SecurityException, if the permission is
            // missing at this point, is only logged.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            locationManager.requestSingleUpdate(criteria, _locationListener, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Error", e);
        }
    }

    /**
     * Animates the product strip's height between two pixel values, turns two arrow views between
     * two angles, and fades a label, all from the same interpolated time. For example, at time 0.5
     * going from 220 to 30 px and 0 to 180 degrees, the height is 125 px and the angle is 90.
     */
    class HeightAnimation extends Animation {
        int _startHeight;
        int _targetHeight;
        View _view;
        int _startAngle;
        int _targetAngle;
        View _rotateView;
        View _rotateView2;
        boolean _show;
        View _showView;

        public HeightAnimation(View view, int startHeight, int targetHeight, View rotateView, View rotateView2, int startAngle, int targetAngle, View showView, boolean show) {
            _startHeight = startHeight;
            _targetHeight = targetHeight;
            _view = view;
            _startAngle = startAngle;
            _targetAngle = targetAngle;
            _rotateView = rotateView;
            _rotateView2 = rotateView2;
            _show = show;
            _showView = showView;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight = (int) (_startHeight + (_targetHeight - _startHeight) * interpolatedTime);
            // The layout params are changed directly; the requestLayout calls below apply the new
            // height on this frame.
            _view.getLayoutParams().height = newHeight;

            float newAngle = (_startAngle + (_targetAngle - _startAngle) * interpolatedTime);
            _rotateView.setRotation(newAngle);
            _rotateView2.setRotation(newAngle);

            // show=true fades the label from 0 to 1; false fades it from 1 to 0.
            float start = _show? 0.0f : 1.0f;
            float target = _show? 1.0f : 0.0f;
            float newAlpha = (start + (target - start) * interpolatedTime);
            _showView.setAlpha(newAlpha);

            _view.requestLayout();
            _rotateView.requestLayout();
            _rotateView2.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
