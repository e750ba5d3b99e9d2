/*
 * Holds the app's single shared state and its server calls: the session token, the uploaded photo
 * and its painted versions with undo and redo stacks, cart, favorite and coupon lists kept in
 * default shared preferences, and cached catalog data. getInstance builds one instance that reads
 * stored settings and lists, and registerAsync then clears session state and runs RegisterTask in
 * the background to start a session, register the device and load the user's last photo. A new
 * photo goes through setOriginalPhoto, then uploadPhoto or setEyePins, then confirmUploadedPhoto,
 * which makes it ImageBefore. Each paint pushes the prior image onto the undo stack. Other helpers
 * blend bitmaps, show notification dialogs and drive WebViews that click a page's add-to-cart
 * button.
 */
package com.pelnezo.tryitonme;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnezo.tryitonme.exceptions.DetectionException;
import com.pelnezo.tryitonme.exceptions.PermissionException;
import com.pelnezo.tryitonme.exceptions.ProductNotFoundException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.SessionTimeoutException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.permissions.PermissionManager;
import com.pelnezo.tryitonme.service.ServiceClient;
import com.pelnezo.tryitonme.service.dto.AttributeDTO;
import com.pelnezo.tryitonme.service.dto.BrandDTO;
import com.pelnezo.tryitonme.service.dto.CategoryDetailsDTO;
import com.pelnezo.tryitonme.service.dto.ColorFamilyDTO;
import com.pelnezo.tryitonme.service.dto.EyeColorDTO;
import com.pelnezo.tryitonme.service.dto.HaircolorDTO;
import com.pelnezo.tryitonme.service.dto.NotificationDTO;
import com.pelnezo.tryitonme.service.dto.PaintPrescription;
import com.pelnezo.tryitonme.service.dto.PriceRangeDTO;
import com.pelnezo.tryitonme.service.dto.ProductAttributeDTO;
import com.pelnezo.tryitonme.service.dto.SkinColorDTO;
import com.pelnezo.tryitonme.service.results.DeleteUserResult;
import com.pelnezo.tryitonme.service.results.GetColorFamilyListResult;
import com.pelnezo.tryitonme.service.results.Result;
import com.pelnezo.tryitonme.service.results.SignInResult;
import com.pelnezo.tryitonme.service.results.StartSessionResult;
import com.pelnezo.tryitonme.service.results.UploadAndDetectResult;
import com.pelnezo.tryitonme.views.SortType;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.jsoup.Jsoup;

/**
 * All logic of app goes here
 */
public class TryItOnCore {

    //Static Variables =================================================================================
    private final static int SESSION_EXPIRATION = 30 * 60 * 1000;       //session expiration in 30 minutes
    /**
     * The one shared instance. It stays null until the first getInstance call builds it, and
     * nothing here ever resets it.
     */
    private static TryItOnCore ourInstance = null;
    //============================================================
    public final String TAG = TryItOnCore.class.getName();
    /**
     * Read from preferences at start. getDeviceId replaces it with a fresh random UUID and
     * deleteUser sets it to null, each saving the new value through saveDeviceId.
     */
    public String DeviceId;
    public int VersionCode;
    /**
     * Push registration id. RegisterTask fetches it only while this is null and then keeps it in
     * preferences, so later starts reuse the stored value.
     */
    public String NotificationId;
    /**
     * Session token from startSession, passed to the server calls below. It is null before
     * RegisterTask starts a session, and registerAsync and a successful logOut clear it.
     */
    public String Token;
    /**
     * Server id of the confirmed photo, used for painting and stored by saveImageBefore. A new
     * upload lives in TempPhotoId until confirmUploadedPhoto copies it here.
     */
    public long PhotoId;

    public ImageInfo ImageBefore;
    public ImageInfo ImageAfter;
    /**
     * Full-size photo written by setOriginalPhoto. uploadPhoto sends the file at its URI path, so
     * setOriginalPhoto must run first.
     */
    public ImageInfo OriginalImage;
    public ImageInfo OriginalImageSmall;
    /**
     * Factor from the full photo to the small copy, never above 1. setEyePins multiplies the pin
     * coordinates by it before sending them.
     */
    public float OriginalImageSmallScale = 1.0f;
    public long TempPhotoId;
    /**
     * Failure kept by uploadPhoto or setEyePins, which catch instead of throwing.
     * confirmUploadedPhoto rethrows it, so the caller sees the error at confirmation time.
     */
    public Exception TempException;
    /**
     * The first paint pushes ImageBefore at the bottom, and later paints push the previous After
     * image on top of it.
     */
    public Stack<ImageInfo> ImageAfterStack;            //List of item undo history
    /**
     * Filled only by previousImageAfter and emptied by each new paint, clearAll, confirmation and
     * registration.
     */
    public Stack<ImageInfo> ImageAfterForwardStack;    //List of redo history

    private List<ProductInfo> Favorites;
    public List<ProductInfo> BestSellerProducts;
    public List<ProductInfo> BrowseProducts;
    /**
     * Scroll position in BrowseProducts. searchProducts and registerAsync reset it to 0.
     */
    public int BrowseProductsPosition;

    public List<BrandDTO> BrowseBrands;
    public List<CategoryDetailsDTO> Categories;
    public List<ProductAttributeDTO> ProductAttributes;
    public List<ColorFamilyDTO> ColorFamilies;
    public List<SkinColorDTO> SkinColors;
    public List<EyeColorDTO> EyeColors;
    public List<HaircolorDTO> HairColors;
    public List<PriceRangeDTO> PriceRanges;
    public Double FilterMinPrice;
    public Double FilterMaxPrice;

    public List<NotificationDTO> Notifications;

    public List<StoreInfo> Stores;
    public List<CouponInfo> SavedCoupons;
    /**
     * Set to the first store of each successful getStores fetch.
     */
    public StoreInfo CurrentStore;

    public String ProductsTopText;
    public String ProductsBottomText;

    //Generic Constants ===========================================================
    public final String KEY_DEVICE_ID = "DeviceId";
    public final String KEY_VERSION_CODE = "VersionCode";
    public final String KEY_NOTIFICATION_ID = "NotificationId";

    public final String KEY_PHOTO_ID = "PhotoId";
    public final String KEY_IMAGE_BEFORE_URI = "ImageBeforeUri";
    public final String KEY_IMAGE_AFTER_URI = "ImageAfterUri";

    public final String KEY_ROTATION_MESSAGE_COUNT = "ShowRotationToastCount";
    public boolean ShowRotationMessage;

    public final String KEY_USER_RATED_APP = "UserRatedApp";
    public boolean UserRatedApp;

    public final String KEY_APP_USE_COUNT = "AppUseCount";
    public int AppUseCount;


    public final String KEY_COUPON_OBJECTS = "CouponObjects";
    public final String KEY_FAVORITE_OBJECTS = "FavoriteObjects";
    public final String KEY_CART_OBJECTS = "CartObjects";
    /**
     * Written as the first field of every saved favorite string. readFavorites skips entries whose
     * first field differs, so a changed field layout needs a new number here.
     */
    public final int KEY_FAVORITE_FORMAT_VERSION = 2;
    public final int KEY_CART_FORMAT_VERSION = 2;


    public final String KEY_DETECTION_POINTS_OBJECTS = "DetectionPointsObjects";
    public final String KEY_RECOMMENDATION_MODE_ENABLED = "RecommendationModeEnabled";

    public final String FACEBOOK_REGISTRATION_START = "facebook_";
    public final String EMAIL_REGISTRATION_START = "email_";

    /**
     * Limit on undo and redo entries together, enforced in paint. For example, when the undo stack
     * holds 11 entries and redo holds none, paint removes one to get back to 10.
     */
    public final int IMAGE_STACK_MAX_SIZE = 10;
    /**
     * When a list is at its cap, the add methods drop the entry at index 0 before adding, so the
     * size never grows past the cap.
     */
    public final int FAVORITE_QUEUE_MAX_SIZE = 120;
    public final int CART_QUEUE_MAX_SIZE = 60;
    public final int COUPON_QUEUE_MAX_SIZE = 100;
    /**
     * With 2, the rotation message shows while the stored count is 0 or 1 and stops after
     * incrementRotationMessageCount has run twice.
     */
    public final int MAX_ROTATION_MESSAGE_COUNT = 2;

    //======= Member Variables ======================================================
    public long TempStartTime;
    public String Email;
    public String FacebookLoginResponse;
    /**
     * Session number from startSession, kept alongside Token. It is 0 until a session starts.
     */
    public long SessionId = 0;

    public ProductInfo[] Products;
    public ProductInfo[] OfferProducts;
    /**
     * Both lists are replaced with new empty lists by registerAsync.
     */
    public List<ProductInfo> ProductsNoPics;            //Products list without pictures
    public List<ProductInfo> OfferProductsNoPics;       //Offer Products list without pictures
    public PackageInfo[] Packages;
    public String CountryCode;
    public boolean IsRegistered;
    public ShareInfo ShareInfo;
    public boolean IsUpgradeChecked = false;
    public boolean RecommendationMode = false;
    public ImageInfo TempImageBefore;
    public boolean RecommendationModeEnabled = false;
    public boolean LocationObtained;
    public boolean LocationPermissionDenied;
    //==========================================================================================

    public ImageInfo CurrentImage;
    public TryItOnApplication App;
    public ServiceClient serviceClient;
    /**
     * -1 means stores were never fetched. Otherwise getStores calls the server again only when
     * more than SESSION_EXPIRATION milliseconds have passed since this time.
     */
    public long LastTimeGotStores = -1;
    /**
     * Both limits are parsed from string resources in the constructor and passed to every
     * FileManager.writeBitmap call here.
     */
    private long maxFileSize;
    private int maxPhotoWidth;
    /**
     * Holds whatever the caller last passed to setSelectedCartItem. registerAsync resets it to
     * null.
     */
    private ProductInfo SelectedCartItem;

    //-------------- Cart Info----------------------------
    private List<ProductInfo> CartItems;

    /**
     * Backing count for ShowRotationMessage. It is loaded from preferences and saved on each
     * increment.
     */
    private int _rotationMessageCount;

    public boolean ProductScannedOrPicked = false;

    public PackageInfo PackageToPaint = null;

    /**
     * Last task started by registerAsync. Each call replaces it with a new task, because an
     * AsyncTask can be executed only once.
     */
    private RegisterTask _registerTask;

    /**
     * Everything read here comes from string resources or default shared preferences. If a numeric
     * resource holds text that is not a number, parseInt throws and no instance is built.
     */
    private TryItOnCore(Activity context) {
        Log.d(TAG,"================ CORE CONSTRUCTOR ===============");
        serviceClient = new ServiceClient(context);
        App = (TryItOnApplication) context.getApplication();
        // Boolean.valueOf yields true only for the text true in any letter case, and any other
        // text gives false.
        RecommendationModeEnabled = Boolean.valueOf(context.getString(R.string.recommendation_mode_enabled));
        maxFileSize = Integer.parseInt(context.getString(R.string.photo_max_file_size));
        maxPhotoWidth = Integer.parseInt(context.getString(R.string.photo_max_width));

        SharedPreferences prefs = getPreferences(context);
        // The stored preference, once saved, replaces the value just read from resources.
        RecommendationModeEnabled = prefs.getBoolean(KEY_RECOMMENDATION_MODE_ENABLED,RecommendationModeEnabled);
        // Each getter's second argument is the value used when the key was never saved, for
        // example 0 for a first launch's VersionCode.
        DeviceId = prefs.getString(KEY_DEVICE_ID, null);
        VersionCode = prefs.getInt(KEY_VERSION_CODE, 0);
        NotificationId = prefs.getString(KEY_NOTIFICATION_ID, null);
        PhotoId = prefs.getLong(KEY_PHOTO_ID, 0);
        UserRatedApp = prefs.getBoolean(KEY_USER_RATED_APP, false);
        AppUseCount = prefs.getInt(KEY_APP_USE_COUNT, 0);
        _rotationMessageCount = prefs.getInt(KEY_ROTATION_MESSAGE_COUNT, 0);
        // For example, a stored count of 1 gives 1 < 2, so the message is still shown once more.
        ShowRotationMessage = _rotationMessageCount < MAX_ROTATION_MESSAGE_COUNT;

        // The three lists must be loaded here, because the add, remove and query methods iterate
        // them without null checks.
        readFavorites(context);
        readCartItems(context);
        readCoupons(context);
        // ImageBefore is not read from preferences in this constructor, so CurrentImage starts
        // null until registration or a confirmed upload sets it.
        CurrentImage = ImageBefore;
        ImageAfterStack = new Stack<ImageInfo>();
        ImageAfterForwardStack = new Stack<ImageInfo>();
    }

    /**
     * Only the first call's activity is used to build the instance, and later calls ignore their
     * argument and return the same object.
     */
    public static TryItOnCore getInstance(Activity context) {
        if (ourInstance == null) {
            ourInstance = new TryItOnCore(context);
        }
        return ourInstance;
    }

    /**
     * Ends the server session when a token is held. Any failure is logged and swallowed.
     */
    public void logOut() {
        try {
            if (Token != null) {
                serviceClient.logOut(Token);
            }
            // This sits inside the try, so if the server call throws, the token keeps its value.
            Token = null;
        } catch (Exception ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * Returns true only when a token is held and the server reports success. Any exception is
     * logged and turns into false.
     */
    public boolean deleteUser(Context context) {
        boolean success = false;

        try {
            if (Token != null) {
                DeleteUserResult deleteUserResult = serviceClient.deleteUser(Token);
                if (deleteUserResult.RetCode == Result.RET_CODE_SUCCESS) {
                    // DeviceId is cleared only on success. Saving null removes the stored key, so
                    // the next start reads null.
                    DeviceId = null;
                    saveDeviceId(context);
                    success = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"Error",ex);
        }
        return success;
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when the static server host currently set on ServiceClient matches the default host
     * string resource.
     */
    public boolean isProduction(Context context) {
        return ServiceClient.serverHost.equals(context.getString(R.string.server_host_default));
    }

    /**
     * Returns null when the package manager cannot find this app's own package, after printing the
     * stack trace.
     */
    public android.content.pm.PackageInfo getPackageInfo(Context context) {
        android.content.pm.PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch
                (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo;
    }

    /**
     * Linear scan that stops at the first exact sku match. The list holds at most
     * FAVORITE_QUEUE_MAX_SIZE entries.
     */
    public boolean isFavorite(Context context, String sku) {
        boolean favorite = false;


        for (ProductInfo p : Favorites) {
            if (p.sku.equals(sku)) {
                favorite = true;
                break;
            }
        }

        return favorite;
    }

    /**
     * Same scan as isFavorite, over CartItems.
     */
    public boolean isCartItem(Context context, String sku) {
        boolean cart = false;

        for (ProductInfo p : CartItems) {
            if (p.sku.equals(sku)) {
                cart = true;
                break;
            }
        }

        return cart;
    }

    /**
     * Without write storage permission nothing changes, and PermissionException names that
     * permission so the caller can request it.
     */
    public void addToFavorites(Activity context, ProductInfo product) throws PermissionException {
        if (PermissionManager.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            List<Pair<String, String>> logParams = new ArrayList<>();

            // For example, with 120 favorites the oldest at index 0 is dropped and logged, the new
            // one is appended, and the count stays at 120.
            if (Favorites.size() >= FAVORITE_QUEUE_MAX_SIZE) {
                logParams.add(new Pair<String, String>("Removed", Favorites.get(0).sku));
                Favorites.remove(0);
            }
            // There is no duplicate check here, unlike addToCoupons. Entries that format to
            // identical strings collapse into one when saveFavorites builds its set.
            Favorites.add(product);
            saveFavorites(context);
            logParams.add(new Pair<String, String>("Added", product.sku));
            logParams.add(new Pair<String, String>("Favorites", TextUtils.join(",", getFavoriteSkus())));
            // The log runs on its own thread, so the list is already saved when this returns,
            // whether or not the log reaches the server.
            sendLogAsync(context, "Favorite Added", "TryItOn App Event", logParams);
        } else {
            throw new PermissionException(null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Same flow as addToFavorites, with CartItems, CART_QUEUE_MAX_SIZE and saveCartItems.
     */
    public void addToCart(Activity context, ProductInfo product) throws PermissionException  {
        if (PermissionManager.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            List<Pair<String, String>> logParams = new ArrayList<>();

            // For example, a 61st item evicts the item at index 0, so the cart stays at 60.
            if (CartItems.size() >= CART_QUEUE_MAX_SIZE) {
                logParams.add(new Pair<String, String>("Removed", CartItems.get(0).sku));
                CartItems.remove(0);
            }
            CartItems.add(product);
            saveCartItems(context);
            logParams.add(new Pair<String, String>("Added", product.sku));
            logParams.add(new Pair<String, String>("Cart Items", TextUtils.join(",", getCartItemSkus())));
            sendLogAsync(context, "Cart Item Added", "TryItOn App Event", logParams);
        }
        else {
            throw new PermissionException(null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * No permission check here, unlike favorites and cart. A coupon whose couponId is already
     * saved returns early with no save and no log.
     */
    public void addToCoupons(Context context, CouponInfo coupon) {
        for (CouponInfo c : SavedCoupons) {
            if (c.couponId == coupon.couponId) {
                return;
            }
        }

        List<Pair<String, String>> logParams = new ArrayList<>();

        // At 100 saved coupons the one at index 0 is dropped before the new one is appended.
        if (SavedCoupons.size() >= COUPON_QUEUE_MAX_SIZE) {
            logParams.add(new Pair<String, String>("Removed", SavedCoupons.get(0).sku));
            SavedCoupons.remove(0);
        }
        SavedCoupons.add(coupon);
        saveCoupons(context);
        logParams.add(new Pair<String, String>("Added", coupon.sku));
        logParams.add(new Pair<String, String>("Coupons", TextUtils.join(",", getCouponSkus())));
        sendLogAsync(context, "Coupon Added", "TryItOn App Event", logParams);
    }

    /**
     * Removes only the first favorite with this sku. Breaking right after the removal keeps the
     * for-each iterator from throwing ConcurrentModificationException. The list is saved and the
     * log sent even when no entry matched.
     */
    public void removeFromFavorites(Context context, String sku) {
        for (ProductInfo p : Favorites) {
            if (p.sku.equals(sku)) {
                Favorites.remove(p);
                break;
            }
        }
        saveFavorites(context);
        List<Pair<String, String>> logParams = new ArrayList<>();
        logParams.add(new Pair<String, String>("Removed", sku));
        logParams.add(new Pair<String, String>("Favorites", TextUtils.join(",", getFavoriteSkus())));
        sendLogAsync(context, "Favorite Removed", "TryItOn App Event", logParams);
    }

    /**
     * Same as removeFromFavorites, over CartItems and saving through saveCartItems.
     */
    public void removeFromCart(Context context, String sku) {
        for (ProductInfo p : CartItems) {
            if (p.sku.equals(sku)) {
                CartItems.remove(p);
                break;
            }
        }
        saveCartItems(context);
        List<Pair<String, String>> logParams = new ArrayList<>();
        logParams.add(new Pair<String, String>("Removed", sku));
        logParams.add(new Pair<String, String>("Cart Items", TextUtils.join(",", getCartItemSkus())));
        sendLogAsync(context, "Cart Item Removed", "TryItOn App Event", logParams);
    }

    /**
     * Matches on couponId, not object identity. The log uses the sku of the passed coupon.
     */
    public void removeFromCoupons(Context context, CouponInfo coupon) {
        for (CouponInfo c : SavedCoupons) {
            if (c.couponId == coupon.couponId) {
                SavedCoupons.remove(c);
                break;
            }
        }
        saveCoupons(context);
        List<Pair<String, String>> logParams = new ArrayList<>();
        logParams.add(new Pair<String, String>("Removed", coupon.sku));
        logParams.add(new Pair<String, String>("Coupons", TextUtils.join(",", getCouponSkus())));
        sendLogAsync(context, "Coupon Removed", "TryItOn App Event", logParams);
    }

    /**
     * Rebuilds Favorites from the stored string set. The set keeps no order, so the list order
     * after a restart follows the set's iteration order, and that decides which entry eviction
     * drops first.
     */
    private void readFavorites(Context context) {
        Favorites = new ArrayList<>();

        SharedPreferences prefs = getPreferences(context);
        // The null default marks a first run with nothing saved, and the list then stays empty.
        Set<String> favoriteObjects = prefs.getStringSet(KEY_FAVORITE_OBJECTS, null);

        if (favoriteObjects != null) {
            for (String favoriteString : favoriteObjects) {
                Log.d("FAVORITE STRING", favoriteString);
                if (favoriteString != null) {
                    // TextUtils.split keeps empty fields, so a blank price still takes its index
                    // and later fields do not shift.
                    String[] objParams = TextUtils.split(favoriteString, ",");
                    if (objParams != null) {
                        try {
                            // Entries written in another format version are skipped silently. A
                            // bad number or a short entry throws, and the catch below skips just
                            // that entry.
                            if (Integer.parseInt(objParams[0]) == KEY_FAVORITE_FORMAT_VERSION) {


                                // An empty field becomes null. The blend flag parses as true only
                                // for the text true.
                                String sku = objParams[1].isEmpty() ? null : objParams[1];
                                String brandName = objParams[2].isEmpty() ? null : objParams[2];
                                String superProductName = objParams[3].isEmpty() ? null : objParams[3];
                                String productName = objParams[4].isEmpty() ? null : objParams[4];
                                String subCategoryName = objParams[5].isEmpty() ? null : objParams[5];
                                String photoUrl = objParams[6].isEmpty() ? null : objParams[6];
                                boolean isBlendProduct = Boolean.parseBoolean(objParams[7]);
                                Integer priceMin = objParams[8].isEmpty() ? null : Integer.parseInt(objParams[8]);
                                Integer priceMax = objParams[9].isEmpty() ? null : Integer.parseInt(objParams[9]);
                                Integer priceAmazon = objParams[10].isEmpty() ? null : Integer.parseInt(objParams[10]);
                                Integer priceWalmart = objParams[11].isEmpty() ? null : Integer.parseInt(objParams[11]);

                                // Entries without a photo URL are dropped and vanish from storage
                                // at the next saveFavorites.
                                if (photoUrl != null) {
                                    // Fields that are not stored get the fixed arguments 100,
                                    // false and null here.
                                    Favorites.add(new ProductInfo(sku, brandName, superProductName, productName, subCategoryName, photoUrl, 100, false, isBlendProduct, null, priceAmazon, priceWalmart, priceMax, priceMin));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG,"Error",e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same parsing as readFavorites, under KEY_CART_OBJECTS and checked against
     * KEY_CART_FORMAT_VERSION.
     */
    private void readCartItems(Context context) {
        CartItems = new ArrayList<>();

        SharedPreferences prefs = getPreferences(context);
        Set<String> cartObjects = prefs.getStringSet(KEY_CART_OBJECTS, null);

        if (cartObjects != null) {
            for (String cartItemString : cartObjects) {
                Log.d("CART ITEM STRING", cartItemString);
                if (cartItemString != null) {
                    String[] objParams = TextUtils.split(cartItemString, ",");
                    if (objParams != null) {
                        try {
                            if (Integer.parseInt(objParams[0]) == KEY_CART_FORMAT_VERSION) {


                                String sku = objParams[1].isEmpty() ? null : objParams[1];
                                String brandName = objParams[2].isEmpty() ? null : objParams[2];
                                String superProductName = objParams[3].isEmpty() ? null : objParams[3];
                                String productName = objParams[4].isEmpty() ? null : objParams[4];
                                String subCategoryName = objParams[5].isEmpty() ? null : objParams[5];
                                String photoUrl = objParams[6].isEmpty() ? null : objParams[6];
                                boolean isBlendProduct = Boolean.parseBoolean(objParams[7]);
                                Integer priceMin = objParams[8].isEmpty() ? null : Integer.parseInt(objParams[8]);
                                Integer priceMax = objParams[9].isEmpty() ? null : Integer.parseInt(objParams[9]);
                                Integer priceAmazon = objParams[10].isEmpty() ? null : Integer.parseInt(objParams[10]);
                                Integer priceWalmart = objParams[11].isEmpty() ? null : Integer.parseInt(objParams[11]);

                                if (photoUrl != null) {
                                    CartItems.add(new ProductInfo(sku, brandName, superProductName, productName, subCategoryName, photoUrl, 100, false, isBlendProduct, null, priceAmazon, priceWalmart, priceMax, priceMin));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG,"Error",e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each stored coupon is "id,startMillis,expiryMillis,description,sku". Only coupons valid
     * right now are loaded, so expired ones drop out of storage at the next saveCoupons.
     */
    private void readCoupons(Activity context) {
        SavedCoupons = new ArrayList<>();
        SharedPreferences prefs = getPreferences(context);
        Set<String> couponObjects = prefs.getStringSet(KEY_COUPON_OBJECTS, null);

        if (couponObjects != null) {
            String[] objParams;

            Calendar calendar = Calendar.getInstance();

            for (String couponString : couponObjects) {
                try {

                    // Unlike favorites, coupons carry no format version, so the field count and
                    // order must match saveCoupons exactly.
                    objParams = TextUtils.split(couponString, ",");

                    final int id = Integer.parseInt(objParams[0]);

                    // The calendar is reused for both dates. That is fine here, because getTime
                    // returns a new Date each time.
                    calendar.setTimeInMillis(Long.parseLong(objParams[1]));
                    Date startDate = calendar.getTime();

                    calendar.setTimeInMillis(Long.parseLong(objParams[2]));
                    Date expirationDate = calendar.getTime();

                    final String description = objParams[3];

                    final String sku = objParams[4];

                    Date today = new Date();
                    // Both bounds are inclusive. For example, a coupon starting at 1000 ms and
                    // expiring at 5000 ms loads when now is 1000, 3000 or 5000, but not at 5001.
                    if (startDate.compareTo(today) <= 0 && expirationDate.compareTo(today) >= 0) {
                        // The coupon image is read from FileManager. If that read throws
                        // IOException, the coupon is skipped and logged.
                        SavedCoupons.add(new CouponInfo(id, startDate, expirationDate,
                                FileManager.getImageInfo(context, FileManager.BitmapType.Coupon, id),
                                description, sku));
                    }
                } catch (IOException e) {
                    Log.e(TAG,"Error",e);//Exception while getting sku image

                } catch (Exception e) {
                    Log.e(TAG,"Error",e);
                }
            }

        }
    }

    /**
     * Rebuilds the whole stored set from Favorites on every call. The field order must match the
     * indices readFavorites parses: version, sku, brand, super product, product, sub category,
     * photo URL, blend flag, then minimum, maximum and the two shop prices. A missing photo URL or
     * price is written as an empty field.
     */
    private void saveFavorites(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        Set<String> favoriteObjects = new HashSet<>();

        String favoriteString;
        for (ProductInfo product : Favorites) {
            favoriteString = String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                    KEY_FAVORITE_FORMAT_VERSION,
                    product.sku,
                    product.brandName,
                    product.superProductName,
                    product.productName,
                    product.subCategoryName,
                    product.photoUrl != null ? product.photoUrl : "",
                    product.isBlendProduct,
                    product.priceMin != null ? product.priceMin : "",
                    product.priceMax != null ? product.priceMax : "",
                    product.priceAmazon != null ? product.priceAmazon : "",
                    product.priceWalmart != null ? product.priceWalmart : "");
            Log.d("FAVORITE STRING", favoriteString);
            // A HashSet keeps no order, which is why the order read back at start can differ from
            // the list order.
            favoriteObjects.add(favoriteString);

        }

        // The new set replaces the stored one whole, so removed favorites disappear from storage
        // here.
        editor.putStringSet(KEY_FAVORITE_OBJECTS, favoriteObjects);

        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }

    /**
     * Same layout as saveFavorites, so readCartItems can parse it with the same indices.
     */
    private void saveCartItems(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        Set<String> cartItemObjects = new HashSet<>();

        String cartItemString;
        for (ProductInfo product : CartItems) {
            cartItemString = String.format("%d,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                    KEY_CART_FORMAT_VERSION,
                    product.sku,
                    product.brandName,
                    product.superProductName,
                    product.productName,
                    product.subCategoryName,
                    product.photoUrl != null ? product.photoUrl : "",
                    product.isBlendProduct,
                    product.priceMin != null ? product.priceMin : "",
                    product.priceMax != null ? product.priceMax : "",
                    product.priceAmazon != null ? product.priceAmazon : "",
                    product.priceWalmart != null ? product.priceWalmart : "");
            Log.d("cartItem STRING", cartItemString);
            cartItemObjects.add(cartItemString);

        }
        editor.putStringSet(KEY_CART_OBJECTS, cartItemObjects);

        editor.commit();
    }

    /**
     * Dates are stored as epoch milliseconds, in the order readCoupons parses them.
     */
    private void saveCoupons(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        Set<String> couponObjects = new HashSet<>();

        for (CouponInfo coupon : SavedCoupons) {
            couponObjects.add(
                    String.valueOf(coupon.couponId)
                            + "," + coupon.startDate.getTime()
                            + "," + coupon.expirationDate.getTime()
                            + "," + coupon.description
                            + "," + coupon.sku);
        }
        editor.putStringSet(KEY_COUPON_OBJECTS, couponObjects);

        editor.commit();
    }

    /**
     * Stores the Before photo's URI and PhotoId so they persist across restarts. A null
     * ImageBefore stores a null URI, which removes the key.
     */
    private void saveImageBefore(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString(KEY_IMAGE_BEFORE_URI, ImageBefore != null ? ImageBefore.uri.toString() : null);
        editor.putLong(KEY_PHOTO_ID, PhotoId);

        if (ImageBefore != null && ImageBefore.detectionPoints != null) {
            List<String> points = new ArrayList<>();
            for (PointF point: ImageBefore.detectionPoints) {
                points.add(point.x + "," + point.y);
            }

            // Points are flattened into one list, for example (1.5, 2) and (3, 4) give
            // "1.5,2.0,3.0,4.0". When there are no points this key is not written and the earlier
            // value stays.
            editor.putString(KEY_DETECTION_POINTS_OBJECTS, TextUtils.join(",", points));
        }

        editor.commit();
    }

    /**
     * Passing a null DeviceId removes the key rather than storing text.
     */
    public void saveDeviceId(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putString(KEY_DEVICE_ID, DeviceId);

        editor.commit();
    }

    public void saveRecommendationModeEnabled(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean(KEY_RECOMMENDATION_MODE_ENABLED, RecommendationModeEnabled);

        editor.commit();
    }

    /**
     * The count keeps rising past the maximum. For example, calls from 0 give 1 (still shown) and
     * then 2 (hidden).
     */
    public void incrementRotationMessageCount(Context context) {
        _rotationMessageCount++;
        ShowRotationMessage = _rotationMessageCount < MAX_ROTATION_MESSAGE_COUNT;
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putInt(KEY_ROTATION_MESSAGE_COUNT, _rotationMessageCount);

        editor.commit();
    }

    public void setUserRatedApp(Context context) {
        UserRatedApp = true;
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putBoolean(KEY_USER_RATED_APP, true);

        editor.commit();
    }

    /**
     * Returns the new count, so the first call on a fresh install returns 1.
     */
    public int incrementAppUseCount(Context context) {
        AppUseCount++;
        SharedPreferences.Editor editor = getPreferences(context).edit();

        editor.putInt(KEY_APP_USE_COUNT, AppUseCount);

        editor.commit();

        return AppUseCount;
    }

    /**
     * Fetches the app's store page with Jsoup, a blocking network call that must run off the UI
     * thread, and compares its listed version with the installed versionName. Any failure, such as
     * a network error, a missing element or a non-numeric part, gives false.
     */
    public boolean isUpdateAvailable(Context context) {
        boolean retVal;

        try {
            android.content.pm.PackageInfo packageInfo = getPackageInfo(context);
            final String packageName = packageInfo.packageName;
            final String newVersionString = Jsoup.connect(context.getString(R.string.url_store_page) + packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();
            Log.d(TAG,"OldVersion=" + packageInfo.versionName + ", " + packageInfo.versionCode);
            Log.d(TAG,"NewVersion=" + newVersionString);

            // Both versions are split at dots and compared part by part from the left.
            String[] oldVersion = packageInfo.versionName.split("\\.");
            String[] newVersion = newVersionString.split("\\.");

            retVal = false;

            // The first differing part decides the result. For example, old 1.2.3 and new 1.3
            // differ at index 1, where 3 > 2 gives true. Old 1.2 and new 1.2.1 give true because
            // the new one has an extra part. Old 1.2.1 and new 1.2 end the loop with false.
            for (int i = 0; i < newVersion.length; i++) {
                if (i >= oldVersion.length || !oldVersion[i].equals(newVersion[i])) {
                    retVal = i >= oldVersion.length || Integer.valueOf(newVersion[i]).compareTo(Integer.valueOf(oldVersion[i])) > 0;
                    break;
                }
            }
            // This is set only when the comparison finished without an exception.
            IsUpgradeChecked = true;

        } catch (Exception ex) {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns null when Play Services is missing or the lookup fails. It is called from
     * RegisterTask's background work, because the lookup blocks.
     */
    public String getAdvertiserId(Context context) {
        String advertiserId = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertiserId = adInfo.getId();
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e(TAG, "Error", e);
        } catch (GooglePlayServicesRepairableException e) {
            Log.e(TAG, "Error", e);
        }
        return advertiserId;
    }

    /**
     * Registers with GoogleCloudMessaging using the project number resource. An IOException is
     * logged and null is returned, so RegisterTask then stores null and tries again on the next
     * start.
     */
    public String getNotificationToken(Context context, String userData) throws IOException {
        GoogleCloudMessaging gcm;
        String regId = null;
        try {
            gcm = GoogleCloudMessaging.getInstance(context);
            regId = gcm.register(context.getString(R.string.project_number));
        } catch (IOException ex) {
            Log.e(TAG,"error",ex);
        }
        return regId;
    }

    /**
     * Removes every notification this app has posted.
     */
    public void cancelNotifications(Context context) {
        Log.d(TAG,"================ cancelNotifications()");
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * One prescription per product on the image, carrying its opacity, so getImageAfterUrl can
     * describe the current painted result.
     */
    private List<PaintPrescription> getPaintPrescriptions(ImageInfo image) {
        List<PaintPrescription> prescriptions = new ArrayList<>();
        for (ProductInfo product : image.products) {
            prescriptions.add(new PaintPrescription(product.sku, Integer.valueOf(product.opacity)));
        }
        return prescriptions;
    }

    /**
     * The three name helpers list one entry per product in the image's product order, including
     * null names.
     */
    private List<String> getBrandNames(ImageInfo image) {
        List<String> names = new ArrayList<>();

        for (ProductInfo product : image.products) {
            names.add(product.brandName);
        }
        return names;
    }

    private List<String> getSuperProductNames(ImageInfo image) {
        List<String> names = new ArrayList<>();

        for (ProductInfo product : image.products) {
            names.add(product.superProductName);
        }
        return names;
    }

    private List<String> getProductNames(ImageInfo image) {
        List<String> names = new ArrayList<>();

        for (ProductInfo product : image.products) {
            names.add(product.productName);
        }
        return names;
    }

    /**
     * Reads the WiFi interface address only, and returns null if the lookup throws.
     */
    private String getIPAddress(Context context) {
        String ipaddress = null;
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ipaddress = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
        } catch (Exception ex) {
            Log.e(TAG,"Error",ex);
        }
        return ipaddress;
    }

    /**
     * Despite the name, every call makes a new random UUID and saves it, replacing any stored id.
     */
    public String getDeviceId(Context context) throws PermissionException {

        try {
            DeviceId = UUID.randomUUID().toString();

            saveDeviceId(context);
        } catch (Exception ex) {
            Log.e(TAG,"Error",ex);
            DeviceId = null;
            throw ex;
        }

        return DeviceId;
    }

    public void setServer(ServerInfo server) {
        serviceClient.setServer(server);
    }

    /**
     * The timeout comes from a string resource in minutes. For example, 30 gives 30 × 60 × 1000 =
     * 1,800,000 ms since the last service call.
     */
    public void restartAppIfTimeout(Activity context) {
        long sessionTimeoutMinutes = Long.decode(context.getString(R.string.session_timeout_minutes));
        if (System.currentTimeMillis() - ServiceClient.LastServiceCallTime > (sessionTimeoutMinutes * 60 * 1000)) {
            Intent intent = new Intent(context, StartActivity.class);
            // The current intent's action and data are carried over, so StartActivity receives
            // what this activity was opened with.
            intent.setAction(context.getIntent().getAction());
            intent.setData(context.getIntent().getData());
            context.startActivity(intent);

            context.finish();

            // Called after finish so the switch fades rather than using the default animation.
            context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Clears every piece of session, photo and catalog state, then runs RegisterTask. The callback
     * receives the outcome on the UI thread, or directly from here when the task cannot be
     * started.
     */
    public void registerAsync(Activity context, boolean forceRegister, String email, String facebookLoginResponse, RegisterCallback callback) throws PermissionException  {
        Log.d(TAG,"================ registerAsync()");
        if (PermissionManager.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d(TAG,"================ registerAsync(): Init");
            // Email and login response are stored on the instance because RegisterTask reads them
            // from these fields when it runs.
            Token = null;
            Email = email;
            FacebookLoginResponse = facebookLoginResponse;

            CurrentImage = null;
            ImageBefore = null;
            ImageAfter = null;
            OriginalImage = null;
            OriginalImageSmall = null;
            OriginalImageSmallScale = 0;
            TempPhotoId = 0;
            TempException = null;
            ImageAfterStack.clear();
            ImageAfterForwardStack.clear();
            SelectedCartItem = null;
            Stores = new ArrayList<>();
            CurrentStore = null;
            LastTimeGotStores = -1;
            ProductsNoPics = new ArrayList<>();
            OfferProductsNoPics = new ArrayList<>();
            Products = null;
            OfferProducts = null;
            IsRegistered = false;
            BestSellerProducts = null;
            BrowseProducts = null;
            BrowseProductsPosition = 0;
            BrowseBrands = null;
            Categories = null;
            ProductAttributes = null;
            ColorFamilies = null;
            SkinColors = null;
            EyeColors = null;
            HairColors = null;
            PriceRanges = null;
            FilterMinPrice = null;
            FilterMaxPrice = null;
            Packages = null;
            Notifications = null;
            CountryCode = null;
            TempImageBefore = null;
            LocationObtained = false;
            try {
                _registerTask = new RegisterTask(callback);
                // On API 11 and later the task goes to the thread pool executor, so it is not
                // queued behind other AsyncTasks on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {   // API 11
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                    int activeCount = executor.getActiveCount();
                    Log.d(TAG,"ActiveCount=" + activeCount);
                    _registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                } else {
                    _registerTask.execute(context);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error", ex);
                if (callback != null) {
                    callback.onRegisterException(ex);
                }
            }
        } else {
            throw new PermissionException(null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Looks for a country-specific drawable. For example, CountryCode "US" looks up brands_us, and
     * getIdentifier returns 0 when none exists, which keeps the default.
     */
    public int getBrandsImageResource(Activity context) {
        int resId = R.drawable.brands;
        if (CountryCode != null) {
            int id = context.getResources().getIdentifier("brands_" + CountryCode.toLowerCase(), "drawable", context.getPackageName());
            if (id != 0) {
                resId = id;
            }
        }
        return resId;
    }

    /**
     * Blocking server call. It sets CountryCode and returns true only when the server returns a
     * non-empty code. Timing is reported even when the result is false.
     */
    public boolean setLocation(Context context, double lat, double lng) throws ServerException, IOException, StorageException {
        Log.d(TAG, "====getStores Getting stores ");
        long startTime = System.currentTimeMillis();
        CountryCode = serviceClient.setLocation(context, Token, lat, lng);
        final long diff = (System.currentTimeMillis() - startTime);
        App.sendTiming("Start Up", "Set Location", diff);
        return CountryCode != null && !CountryCode.isEmpty();
    }

    /**
     * Fetches stores at most once per SESSION_EXPIRATION window, and otherwise answers from the
     * cached list.
     */
    public boolean getStores(Activity context) throws ServerException, IOException, StorageException {
        Log.d(TAG, "====getStores Getting stores ");
        long startTime = System.currentTimeMillis();
        long now = System.currentTimeMillis();
        long diff = now - LastTimeGotStores;
        Log.d(TAG, "============= time is " + now);
        Log.d(TAG, "============= last time here is " + LastTimeGotStores);
        Log.d(TAG, "============= diff time is " + diff);
        // For example, with the last fetch 1,000,000 ms ago nothing is fetched, while after
        // 1,900,000 ms, which is above 1,800,000, the list is fetched again.
        if (LastTimeGotStores == -1 || diff > SESSION_EXPIRATION) {
            List<StoreInfo> fetchedStores = serviceClient.getStores(context, Token);
            if (fetchedStores != null && !fetchedStores.isEmpty()) {
                Stores = fetchedStores;
                // CurrentStore is taken before the entry named Other is removed below.
                CurrentStore = Stores.get(0);
                for (int i = 0; i < Stores.size(); ++i) {
                    // Only the first store named Other is removed, and breaking right after the
                    // removal keeps later indices from shifting.
                    if (Stores.get(i).name.equals("Other")) {
                        Stores.remove(i);
                        break;
                    }
                }
                // The timestamp moves only after a non-empty result, so an empty fetch is retried
                // on the next call while the old list stays.
                LastTimeGotStores = now;
            }
            final long getStoresDiff = (System.currentTimeMillis() - startTime);
            App.sendTiming("Stores","Get Stores", getStoresDiff);
        }
        return Stores != null && !Stores.isEmpty();
    }

    /**
     * Asks the server for one sku and returns the first product, or null when the list is null or
     * empty.
     */
    public ProductInfo getProduct(Activity context, String sku) throws Exception {
        List<String> skus = new ArrayList<>();
        skus.add(sku);
        List<ProductInfo> products = serviceClient.getProducts(context,Token, skus, null, true, true);
        return products != null && products.size() > 0 ? products.get(0) : null;
    }

    public List<OfferInfo> getOffers(Activity context, String sku) throws ProductNotFoundException, StorageException, ServerException, IOException {
        return serviceClient.getOffers(context, Token, sku);
    }

    /**
     * Fetched only while Packages is null. An empty server list leaves a zero-length array, so
     * this returns false and does not fetch again until Packages is reset.
     */
    public boolean getPackages(Activity context) throws Exception {
        if (Packages == null) {
            final long getPackagesStartTime = System.currentTimeMillis();
            //DO PACKAGES FIRST (using HOME products from package list)
            String packageSku = context.getString(R.string.package_list_sku);
            List<String> skus = new ArrayList<>();
            skus.add(packageSku);

            List<PackageInfo> packageInfos = serviceClient.getPackages(context,Token, skus);
            if (packageInfos != null) {
                // The list is copied into an array in server order.
                Packages = new PackageInfo[packageInfos.size()];
                for (int i = 0; i < Packages.length; ++i) {
                    Packages[i] = packageInfos.get(i);
                }
            }
            final long getPackagesDiff = System.currentTimeMillis() - getPackagesStartTime;
            App.sendTiming("Packages", "Get Packages", getPackagesDiff);
        }
        return Packages != null && Packages.length > 0;
    }

    /**
     * The best-seller package sku is suffixed with the country when known. For example, a resource
     * value X with CountryCode US asks for X_US.
     */
    public boolean getRecommendedProducts(Activity context) throws Exception {
        //GET BEST SELLERS
        final long getProductsStartTime = System.currentTimeMillis();
        String packageSku = context.getString(R.string.bestsellers_package);
        List<String> skus = new ArrayList<>();

        if (CountryCode != null) {
            skus.add(packageSku + "_" + CountryCode);
        } else {
            skus.add(packageSku);
        }
        BestSellerProducts = serviceClient.getProducts(context,Token, skus, null, true, false);

        final long getProductsDiff = System.currentTimeMillis() - getProductsStartTime;
        App.sendTiming("Products", "Get Products", getProductsDiff);
        return BestSellerProducts != null && !BestSellerProducts.isEmpty();
    }

    /**
     * With no After image the prescription list is empty, so the URL describes the unpainted
     * photo.
     */
    public String getImageAfterUrl(Context context) {

        List<PaintPrescription> paintPrescriptions = ImageAfter != null ? getPaintPrescriptions(ImageAfter) : new ArrayList<PaintPrescription>();

        return serviceClient.getImageAfterUrl(context, Token, PhotoId, paintPrescriptions);
    }

    /**
     * Asks the server to paint PhotoId with the given products plus sku, then makes the result the
     * current After image and records history. The caller's prescriptions list is changed in
     * place.
     */
    public ImageInfo paint(Activity context, List<PaintPrescription> prescriptions, String sku, boolean isScan, List<CouponInfo> outCoupons, String name) throws Exception {
        serviceClient.checkConnection(context);
        ImageInfo image = null;
        if (prescriptions == null) {
            prescriptions = new ArrayList<>();
        }

        // The loop walks backwards so each removal does not shift entries not yet checked. Every
        // earlier prescription for the same sku is dropped.
        for (int i = prescriptions.size() - 1; i >= 0; --i) {
            if (sku.equals(prescriptions.get(i).Sku)) {
                prescriptions.remove(i);
            }
        }
        // The new product is appended last with a null opacity.
        prescriptions.add(new PaintPrescription(sku, null));

        try {
            final long getImageAfterStartTime = System.currentTimeMillis();
            // outCoupons and isScan are passed through unchanged to the service call.
            image = serviceClient.downloadImageBeforeAfter(context, Token, PhotoId, prescriptions, outCoupons, isScan);

            final long getImageDiff = System.currentTimeMillis() - getImageAfterStartTime;
            Log.d("COUPONS", "downloadImageBeforeAfter ended " + getImageDiff);
            App.sendTiming("Scanning Query", "Download Colorized Image", getImageDiff);

            if (image != null && name != null) {
                image.packageName = name;
            }

            if (image != null && !image.products.isEmpty()) {
                List<String> paintedSkus = new ArrayList<>();
                for (ProductInfo imageProduct : image.products) {
                    paintedSkus.add(imageProduct.sku);
                }
            }
        } catch (ProductNotFoundException ex) {
            throw ex;
        }

        // A new paint starts a new branch of the history, so nothing is left to redo.
        ImageAfterForwardStack.clear();
        // The outgoing After image goes onto the undo stack so previousImageAfter can return to
        // it.
        if (ImageAfter != null) {
            ImageAfterStack.push(ImageAfter);
            //Keep the undo/redo history within its maximum size
            if (ImageAfterStack.size() + ImageAfterForwardStack.size() > IMAGE_STACK_MAX_SIZE) {
                // Index 0 is the stack bottom, usually ImageBefore, so removing index 1 drops the
                // oldest painted image and keeps the unpainted photo reachable. For example, 11
                // entries become 10.
                ImageAfterStack.remove(1);
            }
        } else {
            // The first paint after a photo pushes ImageBefore, so undoing it returns to the
            // unpainted photo.
            ImageAfterStack.push(ImageBefore);
        }
        // A null image from the server still replaces CurrentImage and ImageAfter.
        CurrentImage = image;
        ImageAfter = image;

        return image;
    }

    private List<String> getSkus(ImageInfo image) {
        List<String> skus = new ArrayList<>();
        for (ProductInfo product : image.products) {
            skus.add(product.sku);
        }
        return skus;
    }

    /**
     * When the After image is showing, switches to Before. Otherwise switches to After if there is
     * one, or returns null and leaves CurrentImage unchanged.
     */
    public ImageInfo toggleBeforeAfter(Context context) {
        if (CurrentImage.type == FileManager.BitmapType.After) {
            CurrentImage = ImageBefore;

        } else if (ImageAfter == null) {
            return null;
        } else {
            CurrentImage = ImageAfter;
        }

        return CurrentImage;
    }

    /**
     * Drops both history stacks and any After image, returning ImageBefore as the shown image.
     */
    public ImageInfo clearAll(Context context) {
        ImageAfterStack.clear();
        ImageAfterForwardStack.clear();
        CurrentImage = ImageBefore;
        ImageAfter = null;

        return CurrentImage;
    }

    /**
     * The Before bitmap is always read with number 0, while After uses ImageAfter.number, so
     * readBitmapAfter needs a non-null ImageAfter.
     */
    public Bitmap readBitmapBefore(Context context) throws StorageException {
        return FileManager.readBitmap(context, FileManager.BitmapType.Before, 0);
    }

    public Bitmap readBitmapAfter(Context context) throws StorageException {
        return FileManager.readBitmap(context, FileManager.BitmapType.After, ImageAfter.number);
    }

    /**
     * Writes the full photo, then a copy whose longer side is at most 2000 px, and records the
     * scale between them for setEyePins.
     */
    public void setOriginalPhoto(Activity context, Bitmap bitmap, ExifInterface exif) throws IOException, StorageException, PermissionException {
        if (PermissionManager.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            OriginalImage = FileManager.writeBitmap(context, FileManager.BitmapType.Original, bitmap, maxFileSize, maxPhotoWidth, exif);
            // This placeholder points at the full image until the small copy is written. If that
            // write throws, it stays pointing at the full image.
            OriginalImageSmall = OriginalImage;

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            // For example, a 4000×3000 photo gives 2000/4000 = 0.5 and a 2000×1500 copy, while
            // 1600×1200 gives 1.25, which is capped to 1 so no upscaling happens.
            OriginalImageSmallScale = 2000f / Math.max(width, height);
            if (OriginalImageSmallScale > 1) {
                OriginalImageSmallScale = 1;
            }

            final int smallWidth = (int) (width * OriginalImageSmallScale);
            final int smallHeight = (int) (height * OriginalImageSmallScale);

            // Passing false uses nearest-neighbour scaling instead of filtering.
            Bitmap smallBitmap = Bitmap.createScaledBitmap(bitmap, smallWidth, smallHeight, false);

            OriginalImageSmall = FileManager.writeBitmap(context, FileManager.BitmapType.OriginalSmall, smallBitmap, maxFileSize, maxPhotoWidth, exif);
        } else {
            throw new PermissionException(null, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Uploads the full original for face detection. It never throws: success or failure is left in
     * TempPhotoId and TempException for confirmUploadedPhoto.
     */
    public void uploadPhoto(Context context) {
        try {
            TempException = null;
            serviceClient.checkConnection(context);
            // TempStartTime starts the total timer that confirmUploadedPhoto reports.
            TempStartTime = System.currentTimeMillis();
            Log.d(TAG,"########## uploadPhoto start");
            final long uploadPhotoStartTime = System.currentTimeMillis();
            UploadAndDetectResult uploadPhotoResult = serviceClient.uploadPhoto(context, Token, OriginalImage.uri.getPath());
            Log.d(TAG,"########## uploadPhoto end. result = " + uploadPhotoResult.RetCode);
            // TempPhotoId is kept even when detection fails, so setEyePins can place pins on this
            // same upload.
            TempPhotoId = uploadPhotoResult.PhotoID;
            if (uploadPhotoResult.RetCode != Result.RET_CODE_SUCCESS) {
                if (uploadPhotoResult.RetCode == Result.RET_CODE_SESSION_ENDED ||
                        uploadPhotoResult.RetCode == Result.RET_CODE_SESSION_TIMEOUT) {
                    throw new SessionTimeoutException();
                } else {
                    // The DetectionException carries the result's TryEyePins flag and the server's
                    // message for the UI.
                    throw new DetectionException(uploadPhotoResult.TryEyePins, uploadPhotoResult.ReturnUiMessage);
                }
            } else {
                final long uploadPhotoDiff = System.currentTimeMillis() - uploadPhotoStartTime;
                App.sendTiming("Upload Image", "Upload Image", uploadPhotoDiff);
            }
        } catch (Exception ex) {
            Log.e(TAG,"Error",ex);
            TempException = ex;
        }
    }

    /**
     * Sends manually placed eye positions for the photo in TempPhotoId, scaling them by
     * OriginalImageSmallScale first. Like uploadPhoto, it records failure in TempException instead
     * of throwing.
     */
    public void setEyePins(Context context, int leftX, int leftY, int rightX, int rightY) {
        try {
            TempException = null;
            serviceClient.checkConnection(context);
            TempStartTime = System.currentTimeMillis();
            Log.d(TAG,"######### setEyePins: TempPhotoId=" + TempPhotoId + ", leftX=" + leftX + ", leftY=" + leftY + ", rightX=" + rightX + ", rightY=" + rightY);
            final long setEyePinsStartTime = System.currentTimeMillis();
            if (OriginalImageSmallScale != 1) {
                // Compound assignment converts back to int by truncation. For example, 333 × 0.5 =
                // 166.5 gives 166.
                leftX *= OriginalImageSmallScale;
                leftY *= OriginalImageSmallScale;
                rightX *= OriginalImageSmallScale;
                rightY *= OriginalImageSmallScale;
            }

            UploadAndDetectResult uploadPhotoResult = serviceClient.setEyePins(context, Token, TempPhotoId, leftX, leftY, rightX, rightY);
            if (uploadPhotoResult.RetCode != Result.RET_CODE_SUCCESS) {
                if (uploadPhotoResult.RetCode == Result.RET_CODE_SESSION_ENDED ||
                        uploadPhotoResult.RetCode == Result.RET_CODE_SESSION_TIMEOUT) {
                    throw new SessionTimeoutException();
                } else {
                    throw new DetectionException(false, uploadPhotoResult.ReturnUiMessage);
                }
            } else {
                final long diff = (System.currentTimeMillis() - setEyePinsStartTime);
                App.sendTiming("Upload Image", "Set Eye Pins", diff);
            }
        } catch (Exception ex) {
            Log.e(TAG,"Error",ex);
            TempException = ex;
        }
    }

    public void setDetectionPoints(Context context, List<PointF> detectionPoints) {
    }

    /**
     * Confirms without sending skin, eye and hair colours.
     */
    public void confirmUploadedPhoto(Activity context, boolean isEyePins) throws Exception {
        confirmUploadedPhoto(context, isEyePins, null, null, null);
    }

    /**
     * Rethrows any failure kept from the upload step, otherwise downloads the processed photo and
     * makes it the new ImageBefore, clearing all paint history and storing it.
     */
    public void confirmUploadedPhoto(Activity context, boolean isEyePins, Short skinColorId, Short eyeColorId, Integer hairColorId) throws Exception {
        if (TempException != null) {
            throw TempException;
        }

        final long getImageStartTime = System.currentTimeMillis();
        // Colours are sent only when all three ids are given.
        if (skinColorId != null && eyeColorId != null && hairColorId != null) {
            serviceClient.setUserImageColors(context, Token, TempPhotoId, skinColorId, eyeColorId, hairColorId);
        }

        TempImageBefore = serviceClient.downloadImageBefore(context, Token, TempPhotoId);

        final long getImageDiff = System.currentTimeMillis() - getImageStartTime;
        App.sendTiming("Upload Image", "Download User Image", getImageDiff);
        // PhotoId changes only after the download succeeded, so a failed confirmation keeps the
        // previous photo.
        PhotoId = TempPhotoId;

        CurrentImage = TempImageBefore;
        ImageBefore = TempImageBefore;
        ImageAfter = null;
        ImageAfterStack.clear();
        ImageAfterForwardStack.clear();

        final long totalDiff = System.currentTimeMillis() - TempStartTime;
        App.sendTiming("Upload Image", isEyePins ? "Total Set Eye Pins" : "Total Upload", totalDiff);

        saveImageBefore(context);
    }

    /**
     * Undo. Pops the previous image and pushes the current After image onto the redo stack. It
     * returns null and changes nothing when the undo stack is empty.
     */
    public ImageInfo previousImageAfter(Context context) {

        ImageInfo previousImage = null;

        if (!ImageAfterStack.isEmpty()) {
            previousImage = ImageAfterStack.pop();

            if (ImageAfter != null) {
                ImageAfterForwardStack.push(ImageAfter);
            }

            CurrentImage = previousImage;
            // Popping the bottom ImageBefore leaves no After image, which is why the type decides
            // whether ImageAfter is set.
            ImageAfter = previousImage.type == FileManager.BitmapType.After ? previousImage : null;
        }

        return previousImage;
    }

    /**
     * Redo. Pops from the redo stack and pushes the image being left, After or else Before, back
     * onto undo. It returns null when there is nothing to redo.
     */
    public ImageInfo forwardImageAfter(Context context) {

        ImageInfo forwardImage = null;

        if (!ImageAfterForwardStack.isEmpty()) {
            forwardImage = ImageAfterForwardStack.pop();

            if (ImageAfter != null) {
                ImageAfterStack.push(ImageAfter);
            } else {
                ImageAfterStack.push(ImageBefore);
            }

            CurrentImage = forwardImage;
            ImageAfter = forwardImage;

        }

        return forwardImage;
    }

    /**
     * Opens each URL in its own new WebView and, when a page finishes loading, dispatches a click
     * on the element with id add-to-cart-button. The WebViews are not kept or reported back.
     */
    public void addAllProductsToCart(Activity context, List<String> productUrls) {

        for (final String url : productUrls) {
            // A WebView may only be made on the UI thread.
            context.runOnUiThread(new Runnable() {
                public void run() {
                    WebView web = new WebView(context);

                    WebSettings settings = web.getSettings();
                    settings.setJavaScriptEnabled(true);
                    settings.setLoadWithOverviewMode(true);

                    web.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Log.d("WebView", "shouldOverrideUrlLoading, url: " + url);
                            // Returning false lets the WebView load the link itself instead of
                            // handing it to another app.
                            return false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Log.d("WebView", "onPageFinished, url: " + url);
                            // There is no guard here, so every page that finishes loading in this
                            // WebView gets the click script again.
                            String javascript = "javascript:(function(){" +
                                    "l=document.getElementById('add-to-cart-button');" +
                                    "e=document.createEvent('HTMLEvents');" +
                                    "e.initEvent('click',true,true);" +
                                    "l.dispatchEvent(e);" +
                                    "})()";

                            web.loadUrl(javascript);
                        }
                    });
                    web.loadUrl(url);
                }
            });
        }
    }

    /**
     * Loads url in the given WebView, clicks its add-to-cart element once, and reports onAdded
     * exactly once, either after the first finished page or from the 10-second timer, whichever
     * comes first.
     */
    public void addProductToCart(Activity context, final String url, final WebView web, final AddToCartCallback callback) {
        try {

            // A one-element array, because the anonymous timer task and WebViewClient can only
            // capture final variables, yet both must see and set this flag.
            final boolean[] finished = {false};

            final Timer timer = new Timer();
            // If no page has finished within 10 s, onAdded is called from the Timer's own thread,
            // not the UI thread, and a page that finishes later does not call it again.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!finished[0]) {
                        finished[0] = true;
                        if (callback != null) {
                            callback.onAdded(url);
                        }
                    }
                    timer.cancel();
                }
            }, 10000);


            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadWithOverviewMode(true);

            web.setWebViewClient(new WebViewClient() {
                // Limits the click script to the first finished page, since later page loads in
                // the same view call onPageFinished again.
                private boolean _added = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d("WebView", "shouldOverrideUrlLoading, url: " + url);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebView", "onPageFinished, url: " + url);
                    // late is true when the timer already fired and reported, so onAdded is not
                    // sent a second time.
                    boolean late = finished[0];
                    finished[0] = true;
                    // Cancelling is harmless when the timer already ran.
                    timer.cancel();
                    if (!_added) {
                        _added = true;
                        String javascript = "javascript:(function(){" +
                                "l=document.getElementById('add-to-cart-button');" +
                                "e=document.createEvent('HTMLEvents');" +
                                "e.initEvent('click',true,true);" +
                                "l.dispatchEvent(e);" +
                                "})()";
                        web.loadUrl(javascript);
                        if (callback != null && !late) {
                            callback.onAdded(url);
                        }
                    }
                }
            });
            web.loadUrl(url);
        } catch (Exception e) {
            Log.e(TAG,"Error",e);
            if (callback != null) {
                callback.onException(e);
            }
        }
    }

    /**
     * Builds a bitmap of per-pixel differences in memory. Both files must decode, and After must
     * be at least as large as Before, or getPixels throws.
     */
    public Bitmap getDiffBitmap(Activity context, Uri uriBefore, Uri uriAfter) throws IOException, StorageException {
        Log.d(TAG,"getDiff() start");
        Bitmap bitmapBefore = BitmapFactory.decodeFile(uriBefore.getPath());
        Bitmap bitmapAfter = BitmapFactory.decodeFile(uriAfter.getPath());
        final int width = bitmapBefore.getWidth();
        final int height = bitmapBefore.getHeight();

        Bitmap bitmapDiff = Bitmap.createBitmap(width, height, bitmapBefore.getConfig());

        int pixelsBefore[] = new int[width * height];
        int pixelsAfter[] = new int[width * height];
        int pixelsDiff[] = new int[width * height];

        bitmapBefore.getPixels(pixelsBefore, 0, width, 0, 0, width, height);
        bitmapAfter.getPixels(pixelsAfter, 0, width, 0, 0, width, height);

        // Each packed ARGB int is subtracted as a whole number, not channel by channel, so a
        // negative channel difference borrows from the channel above it.
        for (int i = 0; i < width * height; ++i) {
            pixelsDiff[i] = pixelsAfter[i] - pixelsBefore[i];
        }

        bitmapDiff.setPixels(pixelsDiff, 0, width, 0, 0, width, height);

        return bitmapDiff;
    }

    /**
     * Blends Before and After into bitmapResult at the given weight, creating it when null so a
     * caller can reuse one bitmap across repeated calls. bitmapAfter must be at least as large as
     * bitmapBefore.
     */
    public Bitmap setAlpha(Bitmap bitmapBefore, Bitmap bitmapAfter, float alpha, Bitmap bitmapResult) {
        Log.d(TAG,"getDiff() start");
        final int width = bitmapBefore.getWidth();
        final int height = bitmapBefore.getHeight();

        if (bitmapResult == null) {
            bitmapResult = Bitmap.createBitmap(width, height, bitmapBefore.getConfig());
        }

        int pixelsBefore[] = new int[width * height];
        int pixelsAfter[] = new int[width * height];
        int pixelsResult[] = new int[width * height];

        bitmapBefore.getPixels(pixelsBefore, 0, width, 0, 0, width, height);
        bitmapAfter.getPixels(pixelsAfter, 0, width, 0, 0, width, height);

        // For example, with alpha 0.25, Before red 200 and After red 100 give 200 × 0.75 + 100 ×
        // 0.25 = 175, and the int cast truncates any fraction.
        for (int i = 0; i < width * height; ++i) {
            // Each channel is mixed on its own. With alpha 0 the result equals the Before pixels,
            // and with 1 it equals the After pixels. A passed bitmapResult must be mutable and at
            // least as large as bitmapBefore, or setPixels throws.
            pixelsResult[i] = Color.argb(
                    (int) (Color.alpha(pixelsBefore[i]) * (1 - alpha) + Color.alpha(pixelsAfter[i]) * alpha),
                    (int) (Color.red(pixelsBefore[i]) * (1 - alpha) + Color.red(pixelsAfter[i]) * alpha),
                    (int) (Color.green(pixelsBefore[i]) * (1 - alpha) + Color.green(pixelsAfter[i]) * alpha),
                    (int) (Color.blue(pixelsBefore[i]) * (1 - alpha) + Color.blue(pixelsAfter[i]) * alpha));
        }

        bitmapResult.setPixels(pixelsResult, 0, width, 0, 0, width, height);

        return bitmapResult;
    }

    /**
     * Same whole-int difference as getDiffBitmap, but done pixel by pixel and written to storage
     * as an Original bitmap. Returns the stored file's URI.
     */
    public Uri getDiff(Activity context, Uri uriBefore, Uri uriAfter) throws IOException, StorageException {
        Log.d(TAG,"getDiff() start");
        Bitmap bitmapBefore = BitmapFactory.decodeFile(uriBefore.getPath());
        Bitmap bitmapAfter = BitmapFactory.decodeFile(uriAfter.getPath());

        // createBitmap returns a mutable bitmap, which setPixel needs.
        Bitmap bitmapDiff = Bitmap.createBitmap(bitmapBefore.getWidth(), bitmapBefore.getHeight(), bitmapBefore.getConfig());
        final int width = bitmapBefore.getWidth();
        final int height = bitmapBefore.getHeight();

        for (int i = 0; i < width; ++i) {
            for (int j = 0; j < height; ++j) {
                bitmapDiff.setPixel(i, j, bitmapAfter.getPixel(i, j) - bitmapBefore.getPixel(i, j));
            }
        }
        ImageInfo diffImage = FileManager.writeBitmap(context, FileManager.BitmapType.Original, bitmapDiff, maxFileSize, maxPhotoWidth, null);
        Log.d(TAG,"DIFF: url: " + diffImage.uri);
        return diffImage.uri;
    }

    /**
     * Sends one log entry on a new thread per call, so callers never wait for the network. A
     * failure is logged at debug level and the entry is lost.
     */
    public void sendLogAsync(final Context context, final String message, final String messageType, final List<Pair<String, String>> logParams) {
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Token is read when the thread runs, not when the log was queued.
                        serviceClient.addSessionLog(context, Token, message, messageType, logParams);
                    } catch (Exception ex) {
                        Log.d(TAG, "error", ex);
                    }
                }
            });

            thread.start();
        } catch (Exception ex) {
            Log.d(TAG, "error", ex);
        }
    }
    /**
     * Full-screen dialog showing a single image. The user can dismiss it with back as well as with
     * the close button.
     */
    public void showImageDialog(Activity context, Uri uri) {
        final Dialog dialog = new Dialog(context, R.style.Theme_IAPTheme);
        dialog.setContentView(R.layout.notification_view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);

        final ImageView imgNotification = dialog.findViewById(R.id.imgNotification);
        final TextView txtNotification = dialog.findViewById(R.id.txtNotification);
        final ImageButton btnCloseNotification = dialog.findViewById(R.id.btnCloseNotification);
        imgNotification.setImageURI(uri);
        imgNotification.setVisibility(View.VISIBLE);
        txtNotification.setVisibility(View.INVISIBLE);

        btnCloseNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the notifications one dialog at a time, starting from the last. For example, with
     * three, the close button steps through indices 2, 1 and 0.
     */
    public void showNotificationsDialog(Activity context, List<NotificationDTO> notifications) {
        if (notifications != null && !notifications.isEmpty()) {
            int i = notifications.size() - 1;
            showNotification(context, notifications, i);
        }
    }

    /**
     * Shows notification i, taking its content from a photo URL first, then photo bytes, then
     * text. Closing it opens i - 1, and after index 0 the shared Notifications list is cleared.
     */
    private void showNotification(final Activity context, final List<NotificationDTO> notifications, final int i) {
        NotificationDTO notification = notifications.get(i);
        final Dialog dialog = new Dialog(context, R.style.Theme_IAPTheme);
        dialog.setContentView(R.layout.notification_view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Not cancelable, so only the close button advances the chain and reaches the clearing
        // step.
        dialog.setCancelable(false);

        final ImageView imgNotification = dialog.findViewById(R.id.imgNotification);
        final TextView txtNotification = dialog.findViewById(R.id.txtNotification);
        final ImageButton btnCloseNotification = dialog.findViewById(R.id.btnCloseNotification);
        if (notification.PhotoUrl != null) {
            Log.d("Notification", "========= PhotoUrl: " + notification.PhotoUrl);
            final String url = notification.PhotoUrl;
            // The image is downloaded on a separate thread, because network access on the UI
            // thread is not allowed. If it fails, the dialog keeps its layout's default content.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream in = new URL(url).openStream();

                        final Bitmap bmp;
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            // The finally block closes the stream even when decoding throws.
                            in.close();
                        }

                        // Views may only be touched on the UI thread, so the decoded bitmap is
                        // handed back there.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imgNotification.setImageBitmap(bmp);
                                imgNotification.setVisibility(View.VISIBLE);
                                txtNotification.setVisibility(View.INVISIBLE);
                            }
                        });
                    } catch (Exception ex) {

                        Log.e(TAG, "Error", ex);
                    }
                }
            });
            thread.start();
        } else if (notification.Photo != null && notification.Photo.length > 0) {
            Log.d("NOTIFICATIONS", "========= Photo: " + notification.Photo.length);
            Bitmap bmp = BitmapFactory.decodeByteArray(notification.Photo, 0, notification.Photo.length);
            imgNotification.setImageBitmap(bmp);
            imgNotification.setVisibility(View.VISIBLE);
            txtNotification.setVisibility(View.INVISIBLE);
        } else if (notification.Message != null) {
            Log.d("NOTIFICATIONS", "========= Message: " + notification.Message);
            txtNotification.setText(notification.Message);
            imgNotification.setVisibility(View.INVISIBLE);
            txtNotification.setVisibility(View.VISIBLE);
        } else {
            Log.d("Notification", "========= None");
        }

        btnCloseNotification.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (i > 0) {
                    showNotification(context, notifications, i - 1);
                } else {
                    Notifications = null;
                }
            }
        });

        dialog.show();
    }

    /**
     * Each catalog loader stores the server's list in its field and returns true only when it is
     * non-null and non-empty.
     */
    public boolean getBrands(Activity context) throws Exception {
        BrowseBrands = serviceClient.getBrands(context, Token);
        return BrowseBrands != null && !BrowseBrands.isEmpty();
    }

    /**
     * ProductAttributes is reset to an empty list each time categories are reloaded.
     */
    public boolean getCategories(Activity context) throws Exception {
        Categories = serviceClient.getCategories(context, Token);
        ProductAttributes = new ArrayList<>();
        return Categories != null && !Categories.isEmpty();
    }

    /**
     * One call fills the colour families and the skin, eye and hair colour lists. Only
     * ColorFamilies decides the result.
     */
    public boolean getColorFamilies(Activity context) throws Exception {
        GetColorFamilyListResult result = serviceClient.getColorFamilies(context, Token);
        ColorFamilies = result.ColorFamilies;
        SkinColors = result.SkinColors;
        EyeColors = result.EyeColors;
        HairColors = result.HairColors;
        return ColorFamilies != null && !ColorFamilies.isEmpty();
    }

    public boolean getPriceRanges(Activity context) throws Exception {
        PriceRanges = serviceClient.getPriceRanges(context, Token);
        return PriceRanges != null && !PriceRanges.isEmpty();
    }

    /**
     * Searches with the given filters plus the colours of ImageBefore, so ImageBefore must be set
     * first. The result replaces BrowseProducts and resets the scroll position.
     */
    public boolean searchProducts(Activity context, List<Integer> subCategoryIDs, List<Integer> productAttributeIDs, List<Integer> brandIDs, List<String> colors, double minPrice, Double maxPrice) throws Exception {
        BrowseProducts = serviceClient.searchProducts(context, Token, subCategoryIDs, productAttributeIDs, brandIDs, colors, minPrice, maxPrice, RecommendationMode, ImageBefore.SkinColorID, ImageBefore.EyeColorID, ImageBefore.HairColorID);
        BrowseProductsPosition = 0;
        return BrowseProducts != null && !BrowseProducts.isEmpty();
    }

    /**
     * Returns a new list and leaves BrowseProducts unchanged. Price orders use insertion sort on
     * priceMin, which is unboxed, so each product needs one.
     */
    public List<ProductInfo> getSortedProducts(SortType sortType) {
        List<ProductInfo> sorted = new ArrayList<>();
        if (BrowseProducts != null && !BrowseProducts.isEmpty()) {
            switch (sortType) {
                case BestMatch:
                    for (ProductInfo product : BrowseProducts) {
                        sorted.add(product);
                    }
                    break;
                case PriceLowToHigh:
                    for (ProductInfo product : BrowseProducts) {
                        int i = 0;
                        // Equal prices go after earlier ones, so ties keep their browse order. For
                        // example, prices 5, 3, 5 become 3, 5, 5 with the first 5 still first.
                        while (i < sorted.size() && product.priceMin >= sorted.get(i).priceMin) {
                            ++i;
                        }
                        sorted.add(i, product);
                    }
                    break;
                case PriceHighToLow:
                    for (ProductInfo product : BrowseProducts) {
                        int i = 0;
                        // Here too `<=` steps past equal prices, so ties keep their browse order
                        // while higher prices move forward.
                        while (i < sorted.size() && product.priceMin <= sorted.get(i).priceMin) {
                            ++i;
                        }
                        sorted.add(i, product);
                    }
                    break;
            }
        }
        return sorted;
    }

    /**
     * Returns the live list, so callers see later changes. Only the add and remove methods save
     * it.
     */
    public List<ProductInfo> getCartItems() {
        return CartItems;
    }

    public List<ProductInfo> getFavorites() {
        return Favorites;
    }

    public List<String> getCartItemSkus() {
        List<String> skus = new ArrayList<>();

        for (ProductInfo item : CartItems) {
            skus.add(item.sku);
        }
        return skus;
    }

    public List<String> getFavoriteSkus() {
        List<String> skus = new ArrayList<>();

        for (ProductInfo item : Favorites) {
            skus.add(item.sku);
        }
        return skus;
    }

    public List<String> getCouponSkus() {
        List<String> skus = new ArrayList<>();

        for (CouponInfo item : SavedCoupons) {
            skus.add(item.sku);
        }
        return skus;
    }

    /**
     * Null-safe check, unlike getCartItems, which may hand back the field as it is.
     */
    public boolean isCartItemsEmpty() {
        return CartItems == null || CartItems.isEmpty();
    }

    public boolean isFavoritesEmpty() {
        return Favorites == null || Favorites.isEmpty();
    }

    public ProductInfo getSelectedCartItem() {
        return SelectedCartItem;
    }

    public void setSelectedCartItem(ProductInfo item) {
        SelectedCartItem = item;
    }

    /**
     * onAdded may arrive on the Timer's thread rather than the UI thread.
     */
    interface AddToCartCallback {
        void onAdded(String url);

        void onException(Exception ex);
    }

    /**
     * Both methods are called on the UI thread from onPostExecute, or directly from registerAsync
     * when the task cannot start.
     */
    interface RegisterCallback {
        void onRegisterException(Exception ex);

        void onRegisterSuccess(ImageInfo image);
    }

    /**
     * Runs registration off the UI thread and hands the result or the exception to the callback on
     * the UI thread. It writes the core's fields directly from the background thread.
     */
    public class RegisterTask extends AsyncTask<Activity, Void, Void> {
        private Exception _exception;
        private ImageInfo _image;
        private RegisterCallback _callback;

        public RegisterTask(RegisterCallback callback) {
            _callback = callback;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG,"RegisterTask.onPreExecute()");
        }

        /**
         * Steps run in order: connection check, version and advertiser id, push id, session start,
         * device registration, colour lists, last photo, notifications and text attributes, then
         * an image reset. Any exception stops the remaining steps and is kept for onPostExecute.
         */
        @Override
        protected Void doInBackground(Activity... params) {
            Log.d(TAG,"RegisterTask.doInBackground()");
            try {
                Activity context = params[0];

                SharedPreferences preferences = getPreferences(context);

                final long totalStartTime = System.currentTimeMillis();

                // The connection is checked before any preference writes or server calls.
                serviceClient.checkConnection(context);

                android.content.pm.PackageInfo packageInfo = getPackageInfo(context);
                int newVersionCode = packageInfo.versionCode;
                String versionName = packageInfo.versionName;
                String advertiserId = getAdvertiserId(context);

                //Create Notification ID if it is not there
                if (NotificationId == null) {
                    NotificationId = getNotificationToken(context, DeviceId);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(KEY_NOTIFICATION_ID, NotificationId);
                    editor.commit();
                }

                // The stored version code is updated only when the installed one differs.
                if (VersionCode != newVersionCode) {
                    VersionCode = newVersionCode;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(KEY_VERSION_CODE, newVersionCode);
                    editor.commit();
                }

                ImageInfo image = null;

                long startSessionStartTime = System.currentTimeMillis();
                // Session-ended and session-timeout codes become SessionTimeoutException, and any
                // other failure code becomes ServerException.
                StartSessionResult startSessionResult = serviceClient.startSession(context, null);
                if (startSessionResult.RetCode != Result.RET_CODE_SUCCESS) {
                    if (startSessionResult.RetCode == Result.RET_CODE_SESSION_ENDED ||
                            startSessionResult.RetCode == Result.RET_CODE_SESSION_TIMEOUT) {
                        throw new SessionTimeoutException();
                    } else {
                        throw new ServerException("COULD NOT START SESSION");
                    }
                }
                final long startSessionDiff = System.currentTimeMillis() - startSessionStartTime;
                App.sendTiming("Start Up", "Start Session", startSessionDiff);
                Log.d("TIMING", "StartSession - " + startSessionDiff);

                // The token is set before registration, because mobileRegisterUser and every later
                // call need it.
                Token = startSessionResult.Token;
                SessionId = startSessionResult.SessionID;

                long registerStartTime = System.currentTimeMillis();

                // DeviceId, NotificationId, Email and FacebookLoginResponse are all read from
                // fields set earlier.
                SignInResult signInResult = serviceClient.mobileRegisterUser(context, Token, DeviceId, NotificationId, advertiserId, versionName, Email, FacebookLoginResponse);
                if (signInResult.RetCode != Result.RET_CODE_SUCCESS) {
                    throw new ServerException("COULD NOT REGISTER");
                }
                final long registerDiff = System.currentTimeMillis() - registerStartTime;
                App.sendTiming("Start Up", "Register", registerDiff);
                Log.d("TIMING", "MobileRegisterUser - " + registerDiff);

                // Any failure loading the colour lists aborts registration, because its exception
                // propagates to the catch below.
                getColorFamilies(context);

                // Counts as registered when the user has an email or a stored login response.
                IsRegistered = signInResult.User != null && (signInResult.User.Email != null || signInResult.User.FacebookLoginResponse != null);

                if (signInResult.User != null && signInResult.User.Photos != null && !signInResult.User.Photos.isEmpty()) {
                    // Only the first listed photo is used, and only when its id is positive.
                    long newPhotoId = signInResult.User.Photos.get(0).ID;
                    if (newPhotoId > 0) {
                        PhotoId = newPhotoId;
                        final long getImageStartTime = System.currentTimeMillis();
                        //Using try-catch here to not to fail everything if photo is not available
                        try {
                            Log.d(TAG,"getImageBefore() PhotoId=" + PhotoId);
                            image = serviceClient.downloadImageBefore(context, Token, PhotoId);
                            Log.d(TAG,"getImageBefore() image=" + (image != null ? image.uri : "null"));
                            if (image != null) {
                                image.loadImageWait(context);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG,"Error",ex);
                            image = null;
                        }

                        final long getImageDiff = System.currentTimeMillis() - getImageStartTime;
                        App.sendTiming("Start Up", "Download User Image", getImageDiff);
                        Log.d("TIMING", "GetUserImage - " + getImageDiff);

                        Log.d("TIMING", "Total - " + (System.currentTimeMillis() - totalStartTime));

                        ImageBefore = image;

                        // With a null image this removes the stored URI but keeps the new PhotoId.
                        saveImageBefore(context);
                    }
                }
                if (signInResult.Notifications != null && !signInResult.Notifications.isEmpty()) {
                    Notifications = signInResult.Notifications;
                }
                // Only the attributes with these two descriptions are used, each taking the first
                // value in its ValueLcs list.
                if (signInResult.Attributes != null && !signInResult.Attributes.isEmpty()) {
                    for (AttributeDTO att : signInResult.Attributes) {
                        if (att.Description.equals("SideProductsTopText")) {
                            if (att.ValueLcs != null && !att.ValueLcs.isEmpty()) {
                                ProductsTopText = att.ValueLcs.get(0).Value;
                            }

                        } else if (att.Description.equals("SideProductsBottomText")) {
                            if (att.ValueLcs != null && !att.ValueLcs.isEmpty()) {
                                ProductsBottomText = att.ValueLcs.get(0).Value;
                            }
                        }
                    }
                }
                // Always resets the shown image and history, so a user with no stored photo starts
                // with null images.
                CurrentImage = image;
                ImageBefore = image;
                ImageAfter = null;
                ImageAfterStack.clear();
                ImageAfterForwardStack.clear();

                // Kept for onPostExecute, which passes it to onRegisterSuccess.
                _image = image;

                final long totalDiff = System.currentTimeMillis() - totalStartTime;
                App.sendTiming("Start Up", "Total Start Up", totalDiff);
            } catch (Exception ex) {
                // Any exception is stored rather than thrown, so onPostExecute can report it on
                // the UI thread.
                _exception = ex;
            }

            return null;
        }

        /**
         * Returns the first non-loopback address across all interfaces, in enumeration order, or
         * null when there is none or listing fails.
         */
        public String getLocalIpAddress() throws
                SocketException {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                     en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                         enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            final String hostAddress = inetAddress.getHostAddress();
                            Log.i(TAG, "***** IP=" + hostAddress);
                            return hostAddress;
                        }
                    }
                }
            } catch (SocketException ex) {
                Log.e(TAG,ex.toString());
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. Exactly one callback method is called,
         * exception first, and nothing is called when there is no callback.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG,"RegisterTask.onPostExecute()");
            if (_callback != null) {
                if (_exception != null) {
                    _callback.onRegisterException(_exception);
                } else {
                    _callback.onRegisterSuccess(_image);
                }
            }
            Log.d(TAG,"onPostExecute end()");
        }
    }

}
