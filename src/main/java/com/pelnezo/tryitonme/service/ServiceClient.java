/*
 * Wraps the app's remote JSON services and image endpoints in blocking calls that each build a
 * request, send it, parse the reply with Gson and map it into app models such as ImageInfo,
 * ProductInfo, PackageInfo, OfferInfo and CouponInfo. The constructor reads server addresses, ids
 * and timeouts from string resources. The addresses and ids go into static fields shared by every
 * instance, and setServer can later repoint them. Most calls wrap their DTO as {"input": ...},
 * post it through Apache HttpClient with the token in the Authorization header, and turn a
 * non-success RetCode into an exception. Image fetches and the photo upload instead use
 * query-string URLs on imageProvider, through HttpURLConnection, HttpClient GET or OkHttp. Many
 * successful calls stamp the static LastServiceCallTime, and every network method blocks the
 * calling thread until the reply is parsed.
 */
package com.pelnezo.tryitonme.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.pelnezo.tryitonme.CouponInfo;
import com.pelnezo.tryitonme.FileManager;
import com.pelnezo.tryitonme.ImageInfo;
import com.pelnezo.tryitonme.OfferInfo;
import com.pelnezo.tryitonme.PackageInfo;
import com.pelnezo.tryitonme.ProductInfo;
import com.pelnezo.tryitonme.R;
import com.pelnezo.tryitonme.ServerInfo;
import com.pelnezo.tryitonme.StoreInfo;
import com.pelnezo.tryitonme.exceptions.NoInternetConnectionException;
import com.pelnezo.tryitonme.exceptions.ProductNotFoundException;
import com.pelnezo.tryitonme.exceptions.ServerException;
import com.pelnezo.tryitonme.exceptions.StorageException;
import com.pelnezo.tryitonme.service.dto.AmazonCartDTO;
import com.pelnezo.tryitonme.service.dto.BrandDTO;
import com.pelnezo.tryitonme.service.dto.CategoryDetailsDTO;
import com.pelnezo.tryitonme.service.dto.CouponDTO;
import com.pelnezo.tryitonme.service.dto.OfferDTO;
import com.pelnezo.tryitonme.service.dto.PackageDTO;
import com.pelnezo.tryitonme.service.dto.PaintPrescription;
import com.pelnezo.tryitonme.service.dto.PriceRangeDTO;
import com.pelnezo.tryitonme.service.dto.ProductDetailsDTO;
import com.pelnezo.tryitonme.service.dto.Rect;
import com.pelnezo.tryitonme.service.dto.SessionDTO;
import com.pelnezo.tryitonme.service.dto.SessionLogDTO;
import com.pelnezo.tryitonme.service.dto.SessionLogParamDTO;
import com.pelnezo.tryitonme.service.dto.StoreDTO;
import com.pelnezo.tryitonme.service.dto.StyleDTO;
import com.pelnezo.tryitonme.service.dto.UserDTO;
import com.pelnezo.tryitonme.service.inputs.AddSessionLogInput;
import com.pelnezo.tryitonme.service.inputs.DeleteUserInput;
import com.pelnezo.tryitonme.service.inputs.DownloadUserImageInput;
import com.pelnezo.tryitonme.service.inputs.GetBrandsInput;
import com.pelnezo.tryitonme.service.inputs.GetCategoryListInput;
import com.pelnezo.tryitonme.service.inputs.GetColorFamilyListInput;
import com.pelnezo.tryitonme.service.inputs.GetECommerceOffersInput;
import com.pelnezo.tryitonme.service.inputs.GetPackageListInput;
import com.pelnezo.tryitonme.service.inputs.GetPriceRangeListInput;
import com.pelnezo.tryitonme.service.inputs.GetProductListInput;
import com.pelnezo.tryitonme.service.inputs.GetStoresInput;
import com.pelnezo.tryitonme.service.inputs.LogOutInput;
import com.pelnezo.tryitonme.service.inputs.RegisterUserInput;
import com.pelnezo.tryitonme.service.inputs.SearchProductsInput;
import com.pelnezo.tryitonme.service.inputs.SetLocationInput;
import com.pelnezo.tryitonme.service.inputs.SetUserImageColorsInput;
import com.pelnezo.tryitonme.service.inputs.StartSessionInput;
import com.pelnezo.tryitonme.service.inputs.UpdateAmazonCartInput;
import com.pelnezo.tryitonme.service.inputs.UpdateLastUsedPhotoInput;
import com.pelnezo.tryitonme.service.results.AddSessionLogResult;
import com.pelnezo.tryitonme.service.results.DeleteUserResult;
import com.pelnezo.tryitonme.service.results.DownloadUserImageResult;
import com.pelnezo.tryitonme.service.results.GetBrandsResult;
import com.pelnezo.tryitonme.service.results.GetCategoryListResult;
import com.pelnezo.tryitonme.service.results.GetColorFamilyListResult;
import com.pelnezo.tryitonme.service.results.GetECommerceOffersResult;
import com.pelnezo.tryitonme.service.results.GetPackageListResult;
import com.pelnezo.tryitonme.service.results.GetPriceRangeListResult;
import com.pelnezo.tryitonme.service.results.GetProductListResult;
import com.pelnezo.tryitonme.service.results.GetStoresResult;
import com.pelnezo.tryitonme.service.results.LogOutResult;
import com.pelnezo.tryitonme.service.results.Result;
import com.pelnezo.tryitonme.service.results.SearchProductsResult;
import com.pelnezo.tryitonme.service.results.SetLocationResult;
import com.pelnezo.tryitonme.service.results.SetUserImageColorsResult;
import com.pelnezo.tryitonme.service.results.SignInResult;
import com.pelnezo.tryitonme.service.results.StartSessionResult;
import com.pelnezo.tryitonme.service.results.UpdateAmazonCartResult;
import com.pelnezo.tryitonme.service.results.UpdateLastUsedPhotoResult;
import com.pelnezo.tryitonme.service.results.UploadAndDetectResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Keeps no per-call state beyond the Gson instance and the timeouts. Each method creates its own
 * HTTP client, so no connection or cookie state carries from one request to the next.
 */
public class ServiceClient {

    /**
     * Static, so a value set by the constructor or by setServer applies to every instance at once.
     * Constructing another ServiceClient resets these fields to the resource defaults, which
     * undoes an earlier setServer.
     */
    public static int applicationId;
    public static int languageCode;
    public static int countryId;
    public static String serverHost;
    /**
     * Base URLs that endpoint names are appended to directly, as in userSrvAddress +
     * "StartSession". Each value must therefore already end with whatever separator the server
     * path needs.
     */
    public static String userSrvAddress;
    public static String imgProcessSrvAddress;
    public static String vendorSrvAddress;

    /**
     * Prefix for the query-string endpoints. Methods append "Action=..." right after it, so the
     * value must already end where the first query parameter can begin.
     */
    public static String imageProvider;

    /**
     * All five values are milliseconds: they feed HttpConnectionParams and HttpURLConnection, and
     * OkHttp with TimeUnit.MILLISECONDS. timeoutConnection bounds connecting on every call. The
     * others bound reading or writing for different groups of calls.
     */
    public int timeoutConnection;
    public int timeoutRegister;
    public int timeoutUploadPhoto;
    public int timeoutGetImage;
    public int timeoutDefault;


    public static final String JSON_MIME_TYPE = "application/json";
    /**
     * Media type given to the single file part that uploadPhoto sends.
     */
    public static final String IMAGE_MIME_TYPE = "image/jpeg; charset=utf-8";

    /**
     * Same header name as HEADER_AUTHORIZATION. The OkHttp upload uses this constant, while the
     * HttpClient and HttpURLConnection calls use the other.
     */
    public static final String AUTHORIZATION_HEADER_KEY = "Authorization";

    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    /**
     * Response headers that getImageAfter reads to label the returned image with its package name
     * and package type.
     */
    public static final String HEADER_PACKAGE_NAME = "Package-Name";
    public static final String HEADER_PACKAGE_TYPE = "Package-Type";
    public static final String HEADER_DETECTION_POINTS = "DetegctionPoints";

    /**
     * Fully qualified class name, used as the log tag. Several calls log their request bodies
     * under the literal "ServiceClient" instead.
     */
    public static final String TAG = ServiceClient.class.getName();

    /**
     * One converter serves every request and response. It is built once in the constructor with
     * custom Date handling and reused by every call.
     */
    private Gson _gson;

    /**
     * Wall-clock milliseconds of the most recent successful call that records it, written only
     * after the reply has been parsed and, where the method checks it, RetCode was success.
     * getBrands, getCategories, searchProducts, getColorFamilies, getPriceRanges,
     * setUserImageColors and the URL builder leave it unchanged.
     */
    public static long LastServiceCallTime = 0;


    /**
     * Builds the Gson converter and loads all configuration from string resources. The numeric
     * resources go through Integer.parseInt, so a value that is not a plain integer throws
     * NumberFormatException while constructing.
     */
    public ServiceClient(Context context) {

        // Both adapters are registered for Date.class, so every Date field is written and read
        // through them, such as the session log's LogDateTime and the coupon start and expiration
        // dates.
        GsonBuilder gsonBuilder = new GsonBuilder();
        DateSerializer dateSerializer = new DateSerializer();
        DateDeserializer dateDeserializer = new DateDeserializer();
        gsonBuilder.registerTypeAdapter(Date.class, dateSerializer);
        gsonBuilder.registerTypeAdapter(Date.class, dateDeserializer);
        _gson = gsonBuilder.create();

        // These assignments overwrite the shared static addresses. Creating a new instance
        // therefore replaces any server chosen earlier through setServer with the defaults.
        serverHost = context.getString(R.string.server_host_default);
        userSrvAddress = context.getString(R.string.url_user_srv_default);
        imgProcessSrvAddress =  context.getString(R.string.url_img_process_srv_default);
        vendorSrvAddress = context.getString(R.string.url_vendor_srv_default);

        imageProvider = context.getString(R.string.url_image_provider_default);

        // Application, language and country ids end up in the session payload that startSession
        // sends.
        applicationId = Integer.parseInt(context.getString(R.string.application_id_default));
        languageCode = Integer.parseInt(context.getString(R.string.language_code));
        countryId = Integer.parseInt(context.getString(R.string.country_id));


        // Loaded per instance, unlike the addresses, so two clients built from the same resources
        // carry equal timeouts.
        timeoutConnection = Integer.parseInt(context.getString(R.string.timeout_connection));
        timeoutRegister = Integer.parseInt(context.getString(R.string.timeout_register));
        timeoutUploadPhoto = Integer.parseInt(context.getString(R.string.timeout_upload_photo));
        timeoutGetImage = Integer.parseInt(context.getString(R.string.timeout_get_image));
        timeoutDefault = Integer.parseInt(context.getString(R.string.timeout_default));
    }

    /**
     * Makes no remote call, so it is a cheap precheck before the blocking methods.
     * getActiveNetworkInfo returns null when no network is active, and that case throws
     * NoInternetConnectionException. A network that exists but is not connected or not available
     * throws it too.
     */
    public void checkConnection(Context context) throws NoInternetConnectionException {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || !info.isAvailable()) {
            throw new NoInternetConnectionException();
        }
    }

    /**
     * Opens a session from the configured application, language and country ids, with the caller's
     * country code in Attribute1. It sends no Authorization header. On a non-success RetCode it
     * throws a ServerException that also carries the server's ReturnUiMessage, unlike the other
     * calls, which pass only fixed text.
     */
    public StartSessionResult startSession(Context context, String countryCode) throws IOException, ServerException {

        final StartSessionInput inputObject = new StartSessionInput();
        inputObject.Session = new SessionDTO();
        inputObject.Session.ApplicationID = applicationId;
        inputObject.Session.LanguageCode = languageCode;
        inputObject.Session.CountryID = countryId;
        inputObject.Session.Attribute1 = countryCode;

        // Every JSON call wraps its DTO under a single "input" key, so this body has the form
        // {"input": {"Session": {...}}}.
        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        // The client is fresh per call, so these timeouts affect only this request. The connection
        // timeout bounds the connect step, and SoTimeout bounds each wait for data while reading.
        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "StartSession");

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        // The HTTP status is not inspected. Success is judged only from the RetCode parsed out of
        // the body.
        HttpResponse response = httpclient.execute(post);

        // Reads the whole body into memory as UTF-8 before handing it to Gson.
        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        StartSessionResult result = _gson.fromJson(resultString, StartSessionResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            throw new ServerException("Could not start session", result.ReturnUiMessage);
        }

        // Stamped only after the success check, so an exception above leaves the previous time in
        // place.
        LastServiceCallTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Posts an empty LogOutInput, so the token in the header alone says which session ends. Like
     * mobileRegisterUser and deleteUser, it uses timeoutRegister as the read timeout.
     */
    public LogOutResult logOut(String token) throws IOException, ServerException {

        final LogOutInput inputObject = new LogOutInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutRegister);

        HttpPost post = new HttpPost(userSrvAddress + "LogOut");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        LogOutResult result = _gson.fromJson(resultString, LogOutResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not log out");
        }

        LastServiceCallTime = System.currentTimeMillis();
        return result;
    }

    /**
     * Registers or signs in the device. deviceId is both the login and the source of the password:
     * Password takes its first 15 characters, so a deviceId shorter than 15 characters throws
     * StringIndexOutOfBoundsException before any request is made. Example: the 16-character id
     * 0123456789abcdef gives the password 0123456789abcde. notificationRegId is sent as
     * ActivationToken, and the body is not logged.
     */
    public SignInResult mobileRegisterUser(Context context, String token, String deviceId, String notificationRegId, String advertiserId, String versionName, String email, String facebookLoginResponse) throws IOException, ServerException {

        final RegisterUserInput inputObject = new RegisterUserInput();
        inputObject.User = new UserDTO();
        inputObject.User.Login = deviceId;
        inputObject.User.ActivationToken = notificationRegId;
        inputObject.User.AdvertiserID = advertiserId;
        inputObject.User.Password = deviceId.substring(0, 15);
        inputObject.User.Email = email;
        inputObject.User.FacebookLoginResponse = facebookLoginResponse;
        inputObject.User.ClientType = 1;
        inputObject.AppVersion = versionName;
        inputObject.PreferNotificationNoBlob = true;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutRegister);

        HttpPost post = new HttpPost(userSrvAddress + "MobileRegisterUser");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        SignInResult result = _gson.fromJson(resultString, SignInResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not register");
        }

        LastServiceCallTime = System.currentTimeMillis();
        return result;
    }

    /**
     * synchronized on the instance, so setLocation and getStores on one client never overlap. The
     * other methods take no lock and can run alongside these.
     */
    public synchronized String setLocation(Context context, String token, double latitude, double longitude) throws IOException, ServerException, StorageException {
        Log.d(TAG, "============= Service setLocation ");

        SetLocationInput inputObject = new SetLocationInput();
        // Coordinates narrow to float, which keeps about seven significant digits. Near 40 degrees
        // the float spacing is about 3.8e-6, so a latitude such as 40.7127753 is stored to within
        // about two millionths of a degree.
        inputObject.Latitude = (float)latitude;
        inputObject.Longitude = (float)longitude;


        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "SetLocation");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        SetLocationResult result = _gson.fromJson(resultString, SetLocationResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            throw new ServerException("COULD NOT SET LOCATION");
        }

        // Only the country code the server derived is returned; the rest of the result is dropped.
        String countryCode = result.CountryCode;

        LastServiceCallTime = System.currentTimeMillis();

        return countryCode;
    }

    /**
     * Lists stores with their logos. Only stores whose Logo bytes are non-empty are returned; a
     * store without a logo is left out entirely, and a null Stores array gives an empty list. Each
     * logo is written through FileManager before its StoreInfo is built.
     */
    public synchronized List<StoreInfo>  getStores(Activity context, String token) throws IOException, ServerException, StorageException {
        Log.d(TAG, "============= Service getStores ");

        List<StoreInfo> storeInfos = new ArrayList<StoreInfo>();

        GetStoresInput inputObject = new GetStoresInput();
        // Asks for logo bytes inline, which the filter below depends on.
        inputObject.IncludeImages = true;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "GetStores");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        GetStoresResult result = _gson.fromJson(resultString, GetStoresResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            throw new ServerException("COULD NOT GET STORES");
        }

        if (result.Stores != null) {

            for (StoreDTO store : result.Stores) {

                if (store.Logo != null && store.Logo.length > 0) {
                    ImageInfo image = FileManager.writeBitmap(FileManager.BitmapType.Store, null, store.Logo, null, null);
                    StoreInfo storeInfo = new StoreInfo(store.Name, image);
                    storeInfos.add(storeInfo);
                }
            }
        }

        LastServiceCallTime = System.currentTimeMillis();

        return storeInfos;
    }

    /**
     * Fetches the user's original photo as raw image bytes over HttpURLConnection. The token goes
     * both in the query string and in the Authorization header. Anything other than an image reply
     * becomes a ServerException.
     */
    public ImageInfo getImageBefore(Activity context, String token, long photoId) throws IOException, ServerException, StorageException {

        final String address = imageProvider + "Action=GetImage&Token=" + token + "&Type=User&PhotoID=" + photoId;
        // Logs the same address with the Token parameter left out.
        Log.d(TAG, imageProvider + "Action=GetImage&Type=User&PhotoID=" + photoId);

        URL url = new URL(address);

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(timeoutConnection);
        conn.setReadTimeout(timeoutGetImage);
        conn.setRequestMethod("GET");
        conn.setRequestProperty(HEADER_AUTHORIZATION, token);
        conn.connect();

        String contentType = conn.getHeaderField(HEADER_CONTENT_TYPE);

        // A missing Content-Type header, or one without "image" in it, counts as failure.
        // Lower-casing with Locale.ENGLISH keeps the test stable: under a Turkish default locale
        // "IMAGE" would lower-case with a dotless i and never match.
        if (contentType == null || !contentType.toLowerCase(Locale.ENGLISH).contains("image")) {
            conn.disconnect();
            throw new ServerException("Could not download photo");
        }

        // detectionPoints is always set to this empty list; this endpoint supplies no points.
        List<PointF> points = new ArrayList<PointF>();

        InputStream stream = conn.getInputStream();

        ImageInfo image = FileManager.writeBitmap(FileManager.BitmapType.Before, stream, null);
        image.loadImageStreamWait(context, stream);
        // Disconnects only after the stream has been handed to storage and to the image loader
        // above.
        conn.disconnect();
        image.detectionPoints = points;

        LastServiceCallTime = System.currentTimeMillis();

        return image;
    }

    /**
     * Builds the image-provider URL for a painted photo without any network call. Each
     * prescription becomes "sku,opacity" and the entries are joined with ";", so (A1, 80) and (B2,
     * 50) give PaintPrescriptions=A1,80;B2,50. An empty list leaves the parameter value empty, and
     * the values are appended as they are.
     */
    public String getImageAfterUrl(Context context, String token, long photoId, final List<PaintPrescription> paint) {


        List<String> strings = new ArrayList<String>();

        for (PaintPrescription p : paint) {
            strings.add(p.Sku + "," + p.Opacity);
        }

        String skuCsv = TextUtils.join(";", strings);

        return imageProvider + "Action=GetImage&Token=" + token + "&Type=User&PhotoID=" + photoId + "&PaintPrescriptions=" + skuCsv;
    }

    /**
     * Requests the photo repainted with the given SKUs. The reply body is the image itself, and
     * the package and product metadata arrive in response headers rather than in JSON.
     */
    public ImageInfo getImageAfter(Activity context, String token, long photoId, final List<String> skus, boolean isScan) throws Exception {

        // Joins with commas, so [A1, B2] becomes ProductsToPaint=A1,B2. isScan chooses Source=Scan
        // over Source=Package.
        String skuCsv = TextUtils.join(",", skus);

        String source = isScan ? "Scan" : "Package";

        final String address = imageProvider + "Action=GetImage&Token=" + token + "&Type=User&PhotoID=" + photoId + "&ProductsToPaint=" + skuCsv + "&Source=" + source;

        ImageInfo image = null;

        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpGet httpGet = new HttpGet(address);
        httpGet.addHeader(HEADER_AUTHORIZATION, token);
        HttpResponse httpResponse = httpClient.execute(httpGet);
        Header contentTypeHeader = httpResponse.getFirstHeader(HEADER_CONTENT_TYPE);

        // Only a reply with an image Content-Type produces a result. Anything else leaves image
        // null, which ends in ProductNotFoundException below.
        if (contentTypeHeader != null && contentTypeHeader.getValue().toLowerCase(Locale.ENGLISH).contains("image")) {

            Header packageNameHeader = httpResponse.getFirstHeader(HEADER_PACKAGE_NAME);
            Header packageTypeHeader = httpResponse.getFirstHeader(HEADER_PACKAGE_TYPE);

            InputStream stream = httpResponse.getEntity().getContent();

            image = FileManager.writeBitmap(FileManager.BitmapType.After, stream, null);

            if (packageNameHeader != null) {
                // Header values arrive decoded as ISO-8859-1. Turning them back into those bytes
                // and decoding as UTF-8 recovers non-ASCII names: the bytes C3 A9 first read as
                // two characters "Ã©" become the single character "é".
                image.packageName = new String(packageNameHeader.getValue().getBytes("ISO-8859-1"), "UTF-8");
            }

            // PaintOne and PaintAll are matched exactly and case-sensitively, so at most one flag
            // is true. A missing or different header leaves both false.
            image.isPaintOne = packageTypeHeader != null && "PaintOne".equals(packageTypeHeader.getValue());
            image.isPaintAll = packageTypeHeader != null && "PaintAll".equals(packageTypeHeader.getValue());


            image.loadImageWait(context);

            Header[] headers = httpResponse.getAllHeaders();

            for (Header header : headers) {

                // Every header whose name begins with "Product" (case-sensitive) describes one
                // painted product. Its value is Base64 of a comma-separated record: four required
                // fields (sku, brand, super name, product name) and up to six optional ones.
                if (header.getName().startsWith("Product")) {
                    byte[] data = Base64.decode(header.getValue(), Base64.DEFAULT);
                    String value = new String(data, "UTF-8");
                    // String.split drops trailing empty fields, so "S1,B,Sup,P,,," gives only four
                    // values and every optional field takes its default. A record with fewer than
                    // four values is skipped without error.
                    String[] values = value.split(",");
                    if (values.length >= 4) {
                        String sku = values[0];
                        String brandName = values[1];
                        String superName = values[2];
                        String productName = values[3];
                        // A missing or empty optional field falls back to null for text and -1 for
                        // a color channel. Example: "S1,B,Sup,P,,255,0,10,PaintOne" gives no
                        // subcategory, color (255, 0, 10), isPaintOne true and no photo URL. A
                        // color field that is not numeric throws NumberFormatException out of the
                        // method.
                        String subCategoryName = (values.length >= 5 && values[4] != null && !values[4].isEmpty() ? values[4] : null);
                        int colorR = (values.length >= 6 && values[5] != null && !values[5].isEmpty() ? Integer.valueOf(values[5]) : -1);
                        int colorG = (values.length >= 7 && values[6] != null && !values[6].isEmpty() ? Integer.valueOf(values[6]) : -1);
                        int colorB = (values.length >= 8 && values[7] != null && !values[7].isEmpty() ? Integer.valueOf(values[7]) : -1);
                        boolean isPaintOne = (values.length >= 9 && values[8] != null && !values[8].isEmpty() && values[8].trim().equals("PaintOne"));
                        String photoUrl = (values.length >= 10 && values[9] != null && !values[9].isEmpty() ? values[9] : null);

                        // Products read from headers get opacity 100 and carry no styles or
                        // prices.
                        image.products.add(new ProductInfo(sku, brandName, superName, productName, subCategoryName, photoUrl, 100, isPaintOne, false, null, null, null, null, null));
                    }
                }
            }

        } else {
            Log.d(TAG, "================ not image");
        }

        // image is null here only when the reply was not an image.
        if (image == null) {
            throw new ProductNotFoundException();
        }

        LastServiceCallTime = System.currentTimeMillis();

        return image;
    }

    /**
     * Asks the image-processing service for both the original and the painted photo as Base64 in
     * one JSON reply, together with product details and coupons. paint becomes two parallel lists,
     * so SKUs[i] pairs with Opacities[i]. When coupons is not null it is an output list that gains
     * one CouponInfo per returned coupon with photo bytes; pass null to skip coupon handling.
     */
    public ImageInfo downloadImageBeforeAfter(Activity context, String token, long photoId, final List<PaintPrescription> paint, List<CouponInfo> coupons, boolean isScan) throws Exception {

        final DownloadUserImageInput inputObject = new DownloadUserImageInput();
        inputObject.SKUs = new ArrayList<String>();
        inputObject.Opacities = new ArrayList<Integer>();
        inputObject.Source = isScan ? "Scan" : "Package";
        inputObject.PhotoId = photoId;
        inputObject.GetBeforeAfter = true;
        inputObject.GetBase64Images = true;


        for (PaintPrescription p: paint) {
            inputObject.SKUs.add(p.Sku);
            inputObject.Opacities.add(p.Opacity);
        }

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(imgProcessSrvAddress + "DownloadUserImage");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        // The timing covers only the request and the parse, and is used for the debug log.
        long getImageAfterStartTime = System.currentTimeMillis();
        HttpResponse response = httpclient.execute(post);

        InputStream inputStream = response.getEntity().getContent();

        String resultString = IOUtils.toString(inputStream, "UTF-8");

        DownloadUserImageResult result = _gson.fromJson(resultString, DownloadUserImageResult.class);
        long getImageEndTime = System.currentTimeMillis();
        long getImageDiff = getImageEndTime - getImageAfterStartTime;

        Log.d("COUPONS", "DownloadUserImage ended " + getImageDiff);

        // A success code without PhotoBase64 also counts as failure, so afterPhotoBytes below is
        // always set once this check passes. The before photo may still be absent.
        if (result.RetCode != Result.RET_CODE_SUCCESS || result.PhotoBase64 == null) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not register");
        }

        Rect cropRect = null;
        // The crop rectangle is copied into the service-package Rect and stored with the photos.
        // It stays null when the reply has none.
        if (result.CropRect != null) {
            cropRect = new Rect(result.CropRect.X, result.CropRect.Y, result.CropRect.Width, result.CropRect.Height);
        }

        byte[] afterPhotoBytes = null;
        byte[] beforePhotoBytes = null;

        if (result.PhotoBase64 != null) {
            afterPhotoBytes = Base64.decode(result.PhotoBase64, Base64.DEFAULT);
        }
        if (result.PhotoBeforeBase64 != null) {
            beforePhotoBytes = Base64.decode(result.PhotoBeforeBase64, Base64.DEFAULT);
        }

        // The result is stored as an After image holding both photos and the crop;
        // beforePhotoBytes may be null at this point.
        ImageInfo  image = FileManager.writeBitmap(FileManager.BitmapType.After, beforePhotoBytes, afterPhotoBytes, null, cropRect);
        image.loadImageWait(context);

        // The skin, eye and hair color ids from the reply are carried on the returned image.
        image.SkinColorID = result.SkinColorID;
        image.EyeColorID = result.EyeColorID;
        image.HairColorID = result.HairColorID;


        for (ProductDetailsDTO product : result.Products) {

            // Each product keeps the server's Opacity and blend flag, is never marked paint-one
            // and has no styles.
            ProductInfo productInfo = new ProductInfo(product.Sku, product.BrandName, product.SuperProductName, product.ProductName, product.SubCategoryName, product.PhotoUrl, product.Opacity, false, product.IsBlendProduct, null, product.PriceAmazon, product.PriceWalmart, product.PriceMax, product.PriceMin);
            image.products.add(productInfo);
        }

        if (coupons != null && result.Coupons != null) {

            for (CouponDTO coupon : result.Coupons) {

                if (coupon.Photo != null && coupon.Photo.length > 0) {
                    // Each coupon image is stored under the coupon's ID and loaded before its
                    // CouponInfo is appended to the caller's list.
                    ImageInfo couponImage = FileManager.writeBitmap(FileManager.BitmapType.Coupon, null, coupon.Photo, null, null, coupon.ID);
                    couponImage.loadImageWait(context);
                    CouponInfo couponInfo = new CouponInfo(coupon.ID, coupon.StartDate, coupon.ExpirationDate, couponImage, coupon.Description, coupon.Code);
                    coupons.add(couponInfo);
                }
            }
        }

        LastServiceCallTime = System.currentTimeMillis();

        return image;
    }

    /**
     * Calls the same endpoint as downloadImageBeforeAfter, but with GetBeforeAfter false and no
     * SKUs, so only the original photo comes back. It is stored as a Before image with no crop and
     * carries the color ids from the reply.
     */
    public ImageInfo downloadImageBefore(Activity context, String token, long photoId) throws Exception {

        final DownloadUserImageInput inputObject = new DownloadUserImageInput();
        inputObject.PhotoId = photoId;
        inputObject.GetBeforeAfter = false;
        inputObject.GetBase64Images = true;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(imgProcessSrvAddress + "DownloadUserImage");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        long getImageStartTime = System.currentTimeMillis();

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        DownloadUserImageResult result = _gson.fromJson(resultString, DownloadUserImageResult.class);

        long getImageEndTime = System.currentTimeMillis();

        long getImageDiff = getImageEndTime - getImageStartTime;

        Log.d("COUPONS", "DownloadUserImage ended " + getImageDiff);

        // A success code without PhotoBase64 also throws, so photoBytes below is always set when
        // storage is reached.
        if (result.RetCode != Result.RET_CODE_SUCCESS || result.PhotoBase64 == null) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not register");
        }

        byte[] photoBytes = null;

        if (result.PhotoBase64 != null) {
            photoBytes = Base64.decode(result.PhotoBase64, Base64.DEFAULT);
        }

        ImageInfo image = FileManager.writeBitmap(FileManager.BitmapType.Before, null, photoBytes, null, null);
        image.loadImageWait(context);

        image.SkinColorID = result.SkinColorID;
        image.EyeColorID = result.EyeColorID;
        image.HairColorID = result.HairColorID;

        LastServiceCallTime = System.currentTimeMillis();

        return image;
    }

    /**
     * Looks up product details for the given SKUs on the vendor service. A non-success RetCode
     * throws ProductNotFoundException rather than ServerException. Only products with a PhotoUrl
     * are returned, each with opacity -1. coupons works as in downloadImageBeforeAfter: when it is
     * not null it receives coupons that have photo bytes.
     */
    public List<ProductInfo> getProducts(Activity context, String token, List<String> skus, List<CouponInfo> coupons, boolean includeImages, boolean rootOnly) throws Exception {

        List<ProductInfo> products = new ArrayList<ProductInfo>();

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        GetProductListInput inputObject = new GetProductListInput();
        inputObject.SKUs = skus;
        inputObject.IncludeImages = includeImages;
        inputObject.ImageHeight = 100;
        inputObject.RootOnly = rootOnly;
        // The loop below keeps only products whose PhotoUrl came back non-null.
        inputObject.ImageUrlOnly = true;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetProductList");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);
        InputStream inputStream = response.getEntity().getContent();

        String resultString = IOUtils.toString(inputStream, "UTF-8");

        GetProductListResult result = _gson.fromJson(resultString, GetProductListResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            throw new ProductNotFoundException();
        }

        if (result.Products != null) {

            for (ProductDetailsDTO product : result.Products) {

                if (product.PhotoUrl != null) {

                    ProductInfo productInfo = new ProductInfo(product.Sku, product.BrandName, product.SuperProductName, product.ProductName, product.SubCategoryName, product.PhotoUrl, -1, false, product.IsBlendProduct, null, product.PriceAmazon, product.PriceWalmart, product.PriceMax, product.PriceMin);
                    products.add(productInfo);
                }
            }
        }

        if (coupons != null && result.Coupons != null) {

            for (CouponDTO coupon : result.Coupons) {

                if (coupon.Photo != null && coupon.Photo.length > 0) {

                    ImageInfo image = FileManager.writeBitmap(FileManager.BitmapType.Coupon, null, coupon.Photo, null, null, coupon.ID);
                    image.loadImageWait(context);
                    CouponInfo couponInfo = new CouponInfo(coupon.ID, coupon.StartDate, coupon.ExpirationDate, image, coupon.Description, coupon.Code);
                    coupons.add(couponInfo);
                }
            }
        }

        LastServiceCallTime = System.currentTimeMillis();

        return products;
    }

    /**
     * Fetches packages for the given SKUs, each with its image and product list. A non-success
     * RetCode throws ProductNotFoundException, and a null Packages array gives an empty list.
     */
    public List<PackageInfo> getPackages(Activity context, String token, List<String> skus) throws Exception {

        List<PackageInfo> packages = new ArrayList<PackageInfo>();

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        GetPackageListInput inputObject = new GetPackageListInput();
        inputObject.SKUs = skus;
        inputObject.ImageUrlOnly = true;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetPackageList");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);
        InputStream inputStream = response.getEntity().getContent();

        String resultString = IOUtils.toString(inputStream, "UTF-8");

        GetPackageListResult result = _gson.fromJson(resultString, GetPackageListResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {

            throw new ProductNotFoundException();
        }

        if (result.Packages != null) {

            for (PackageDTO pack : result.Packages) {

                ImageInfo image = null;

                // PhotoUrl takes precedence over inline Photo bytes. When a package has neither,
                // its image stays null, but the package is still returned.
                if (pack.PhotoUrl != null) {
                    image = FileManager.writeBitmap(FileManager.BitmapType.Package, pack.PhotoUrl, null);
                }
                else if (pack.Photo != null && pack.Photo.length > 0) {
                    image = FileManager.writeBitmap(FileManager.BitmapType.Package, null, pack.Photo, null, null);
                }

                PackageInfo packageInfo = new PackageInfo(pack.ID, pack.PackageCode, pack.Name, pack.PhotoUrl, image);

                for (ProductDetailsDTO product : pack.ProductDetails) {

                    // Every product inside a package gets opacity 100, is never marked paint-one
                    // and has no styles.
                    ProductInfo productInfo = new ProductInfo(product.Sku, product.BrandName, product.SuperProductName, product.ProductName, product.SubCategoryName, product.PhotoUrl, 100, false, product.IsBlendProduct, null, product.PriceAmazon, product.PriceWalmart, product.PriceMax, product.PriceMin);
                    packageInfo.products.add(productInfo);
                }


                packages.add(packageInfo);
            }
        }

        LastServiceCallTime = System.currentTimeMillis();

        return packages;
    }

    /**
     * Uploads the JPEG at filePath as a one-part multipart form with OkHttp and parses the
     * detection result. Unlike the JSON calls, it checks the HTTP status and never RetCode, so a
     * 2xx reply is returned exactly as parsed and the caller must inspect the result's own fields.
     */
    public UploadAndDetectResult uploadPhoto(Context context, String token, String filePath) throws IOException, ServerException {

        // PhotoAngle and the token travel in the query string, and the file travels in the body.
        String uploadUrl = imageProvider + "Action=UploadAndDetect&PhotoAngle=-1&Token=" + token;

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(timeoutConnection, TimeUnit.MILLISECONDS);
        // A separate write timeout covers sending the file body. The read timeout stays at the
        // default value.
        client.setWriteTimeout(timeoutUploadPhoto, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeoutDefault, TimeUnit.MILLISECONDS);

        File imageFile = new File(filePath);

        // The part is always named image.jpg, whatever the file at filePath is called.
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"image.jpg\";filename=\"image.jpg\""),
                        RequestBody.create(MediaType.parse(IMAGE_MIME_TYPE), imageFile))
                .build();

        Request request = new Request.Builder()
                .url(uploadUrl)
                .header(AUTHORIZATION_HEADER_KEY, token)
                .header("uploaded_file", "image.jpg")
                .post(requestBody)
                .build();

        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // Closing the body before throwing releases the underlying connection.
            response.body().close();
            throw new ServerException("Server error");
        }

        // string() reads the whole body and closes it.
        String resultString = response.body().string();

        Log.i("uploadFile", "======== HTTP Response success");

        UploadAndDetectResult result =  _gson.fromJson(resultString, UploadAndDetectResult.class);

        LastServiceCallTime = System.currentTimeMillis();

        return result;

    }

    /**
     * Marks photoId, of the user photo type, as the last photo used. There is no RetCode check:
     * the parsed result is returned as it is and LastServiceCallTime is stamped in every case, so
     * callers must check success themselves.
     */
    public UpdateLastUsedPhotoResult updateLastUsedPhoto(Context context, String token, long photoId) throws IOException, ServerException  {

        final UpdateLastUsedPhotoInput inputObject = new UpdateLastUsedPhotoInput();
        inputObject.PhotoID = photoId;
        inputObject.PhotoType = UpdateLastUsedPhotoInput.PHOTO_TYPE_USER;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "UpdateLastUsedPhoto");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        UpdateLastUsedPhotoResult result = _gson.fromJson(resultString, UpdateLastUsedPhotoResult.class);

        LastServiceCallTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Sends the caller's eye coordinates for a photo as integer query parameters on a GET, with
     * the token in both the query and the header. Only HTTP 200 passes. The body is then parsed as
     * the same result type as uploadPhoto and returned without a RetCode check.
     */
    public UploadAndDetectResult setEyePins(Context context, String token, long userPhotoId, int leftEyeX, int leftEyeY, int rightEyeX, int rightEyeY) throws IOException, ServerException {

        String url = imageProvider + "Action=SetEyePins&PhotoAngle=0&Token=" + token + "&Type=User&PhotoID=" + userPhotoId + "&LeftEyeX=" + leftEyeX + "&LeftEyeY=" + leftEyeY + "&RightEyeX=" + rightEyeX + "&RightEyeY=" + rightEyeY;

        HttpClient httpClient = new DefaultHttpClient();
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader(HEADER_AUTHORIZATION, token);
        HttpResponse httpResponse = httpClient.execute(httpGet);

        if (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new ServerException("Server error");
        }

        String resultString = IOUtils.toString(httpResponse.getEntity().getContent()
                , "UTF-8"
        );

        UploadAndDetectResult result = _gson.fromJson(resultString, UploadAndDetectResult.class);

        LastServiceCallTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Posts the given cart DTO unchanged under Cart. A non-success RetCode is logged and throws
     * ServerException.
     */
    public UpdateAmazonCartResult updateAmazonCart(Context context, String token, AmazonCartDTO amazonCart) throws IOException, ServerException {

        final UpdateAmazonCartInput inputObject = new UpdateAmazonCartInput();

        inputObject.Cart = amazonCart;


        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "UpdateAmazonCart");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        UpdateAmazonCartResult result = _gson.fromJson(resultString, UpdateAmazonCartResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not update cart");
        }

        LastServiceCallTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Asks the vendor service for offers on one SKU from two fixed provider names. A non-success
     * RetCode throws ProductNotFoundException.
     */
    public List<OfferInfo> getOffers(Activity context, String token, String sku) throws IOException, ServerException, ProductNotFoundException, StorageException {

        List<String> skus = new ArrayList<String>();
        skus.add(sku);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        GetECommerceOffersInput inputObject = new GetECommerceOffersInput();
        inputObject.SKUs = skus;
        inputObject.Providers = new ArrayList<String>();
        inputObject.Providers.add("Amazon");
        inputObject.Providers.add("Walmart");

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetECommerceOffers");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        Log.d(TAG, "GET OFFER - SKU = " + sku);

        HttpResponse response = httpclient.execute(post);
        InputStream inputStream = response.getEntity().getContent();

        String resultString = IOUtils.toString(inputStream, "UTF-8");

        GetECommerceOffersResult result = _gson.fromJson(resultString, GetECommerceOffersResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            throw new ProductNotFoundException();
        }

        List<OfferInfo> offers = new ArrayList<OfferInfo>();

        if (result.Offers != null) {

            for (OfferDTO offer: result.Offers) {
                // The reply may cover other SKUs, so only offers whose Sku equals the requested
                // one are kept, compared case-sensitively. A null Offers array gives an empty
                // list.
                if (sku.equals(offer.Sku)) {
                    offers.add(new OfferInfo(offer.Sku, offer.ProviderName, offer.Price, offer.CurrencyCode, offer.FormattedPrice, offer.Url));
                }
            }
        }

        LastServiceCallTime = System.currentTimeMillis();

        return offers;
    }

    /**
     * Sends one log entry stamped with the device's current time. messageType goes into
     * Attribute1, and each Pair becomes one name and value parameter.
     */
    public AddSessionLogResult addSessionLog(Context context, String token, String message, String messageType, List<Pair<String, String>> params) throws IOException, ServerException {

        final AddSessionLogInput inputObject = new AddSessionLogInput();
        inputObject.SessionLog = new SessionLogDTO();
        inputObject.SessionLog.Message = message;
        inputObject.SessionLog.Attribute1 = messageType;
        // Serialized through the Date adapter registered in the constructor.
        inputObject.SessionLog.LogDateTime = new Date();
        inputObject.SessionLog.SessionLogParams = new ArrayList<SessionLogParamDTO>();

        // A null params argument still sends an empty parameter list rather than leaving the field
        // out.
        if (params != null) {
            for (Pair<String, String> p : params) {
                SessionLogParamDTO sessionLogParam = new SessionLogParamDTO();
                sessionLogParam.ParamName = p.first;
                sessionLogParam.ParamValue = p.second;
                inputObject.SessionLog.SessionLogParams.add(sessionLogParam);
            }
        }

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutDefault);

        HttpPost post = new HttpPost(userSrvAddress + "AddSessionLog");

        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        AddSessionLogResult result = _gson.fromJson(resultString, AddSessionLogResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not add SessionLog");
        }

        LastServiceCallTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Returns the server's Brands list directly. It is null when the reply leaves that field out,
     * because Gson leaves missing fields unset. Reading uses timeoutGetImage, and
     * LastServiceCallTime is not stamped.
     */
    public List<BrandDTO> getBrands(Activity context, String token) throws Exception {

        GetBrandsInput inputObject = new GetBrandsInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetBrands");
        post.addHeader(HEADER_AUTHORIZATION,  token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        GetBrandsResult result = _gson.fromJson(resultString, GetBrandsResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not get brands");
        }

        return result.Brands;
    }

    /**
     * Same pattern as getBrands: returns Categories straight from the reply, may return null if
     * the field is absent, and leaves LastServiceCallTime unchanged.
     */
    public List<CategoryDetailsDTO> getCategories(Activity context, String token) throws Exception {

        GetCategoryListInput inputObject = new GetCategoryListInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetCategoryList");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        GetCategoryListResult result = _gson.fromJson(resultString, GetCategoryListResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not get categories");
        }

        return result.Categories;
    }

    /**
     * Searches the catalogue with the given filters. Gson drops null fields by default, so a null
     * maxPrice, a null color id or a null filter list is simply absent from the JSON. minPrice is
     * a primitive and is always sent, including 0.
     */
    public List<ProductInfo> searchProducts(Activity context, String token,  List<Integer> subCategoryIDs, List<Integer> productAttributeIDs, List<Integer> brandIDs, List<String> colors, double minPrice, Double maxPrice,boolean recommendationMode, Short skinColorID, Short eyeColorId, Integer hairColorID) throws Exception {

        SearchProductsInput inputObject = new SearchProductsInput();
        inputObject.SubCategoryIDs = subCategoryIDs;
        inputObject.ProductAttributeIDs = productAttributeIDs;
        inputObject.BrandIDs = brandIDs;
        inputObject.Colors = colors;
        inputObject.MaxPrice = maxPrice;
        inputObject.MinPrice = minPrice;
        inputObject.RecommendationMode = recommendationMode;
        inputObject.SkinColorID = skinColorID;
        inputObject.EyeColorID = eyeColorId;
        inputObject.HairColorID = hairColorID;


        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        Log.d(TAG, "searchProducts SkinColorID: " + inputObject.SkinColorID);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(vendorSrvAddress + "SearchProducts");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        Log.d(TAG, "searchProducts start");
        HttpResponse response = httpclient.execute(post);
        InputStream inputStream = response.getEntity().getContent();

        String resultString = IOUtils.toString(inputStream, "UTF-8");

        SearchProductsResult result = _gson.fromJson(resultString, SearchProductsResult.class);
        Log.d(TAG, "searchProducts end");
        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not get Products");
        }

        List<ProductInfo> products = new ArrayList<ProductInfo>();

        for (ProductDetailsDTO product : result.Products) {

            // The Styles list becomes an array for ProductInfo, or null when the product has none.
            // Opacity comes from the server.
            StyleDTO[] styles = product.Styles != null ? product.Styles.toArray(new StyleDTO[product.Styles.size()]) : null;

            products.add(new ProductInfo(product.Sku, product.BrandName, product.SuperProductName, product.ProductName, product.SubCategoryName, product.PhotoUrl, product.Opacity, false, product.IsBlendProduct, styles, product.PriceAmazon ,product.PriceWalmart, product.PriceMax, product.PriceMin));
        }

        return products;
    }

    /**
     * Returns the whole parsed result instead of one list, leaving the caller to pick its fields.
     * A non-success RetCode still throws.
     */
    public GetColorFamilyListResult getColorFamilies(Activity context, String token) throws Exception {

        GetColorFamilyListInput inputObject = new GetColorFamilyListInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetColorFamilyList");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        GetColorFamilyListResult result = _gson.fromJson(resultString, GetColorFamilyListResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not get categories");
        }

        return result;
    }

    /**
     * Returns PriceRanges straight from the reply; the list is null if the field is absent.
     */
    public List<PriceRangeDTO> getPriceRanges(Activity context, String token) throws Exception {

        GetPriceRangeListInput inputObject = new GetPriceRangeListInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(vendorSrvAddress + "GetPriceRangeList");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        GetPriceRangeListResult result = _gson.fromJson(resultString, GetPriceRangeListResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not get price ranges");
        }

        return result.PriceRanges;
    }

    /**
     * Stores the chosen skin, eye and hair color ids for a photo on the image-processing service.
     * It returns nothing and signals failure only by throwing ServerException.
     */
    public void setUserImageColors(Activity context, String token, long photoId, short skinColorId, short eyeColorId, int hairColorId) throws Exception {

        SetUserImageColorsInput inputObject = new SetUserImageColorsInput();
        inputObject.PhotoID = photoId;
        inputObject.SkinColorID = skinColorId;
        inputObject.EyeColorID = eyeColorId;
        inputObject.HairColorID = hairColorId;

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutGetImage);

        HttpPost post = new HttpPost(imgProcessSrvAddress + "SetUserImageColors");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        SetUserImageColorsResult result = _gson.fromJson(resultString, SetUserImageColorsResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not set image colors");
        }
    }

    /**
     * Posts an empty DeleteUserInput, so the token in the header alone identifies the account. It
     * uses the longer register timeout for reading.
     */
    public DeleteUserResult deleteUser(String token) throws IOException, ServerException {

        final DeleteUserInput inputObject = new DeleteUserInput();

        final String input = "{\"input\": " + _gson.toJson(inputObject) + "}";
        Log.d("ServiceClient", input);

        HttpClient httpclient = new DefaultHttpClient();
        HttpParams httpParameters = httpclient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutRegister);

        HttpPost post = new HttpPost(userSrvAddress + "DeleteUser");
        post.addHeader(HEADER_AUTHORIZATION, token);

        StringEntity input_entity = new StringEntity(input);
        input_entity.setContentType("application/json;charset=UTF-8");
        post.setEntity(input_entity);

        HttpResponse response = httpclient.execute(post);

        String resultString = IOUtils.toString(response.getEntity().getContent()
                , "UTF-8"
        );

        DeleteUserResult result = _gson.fromJson(resultString, DeleteUserResult.class);

        if (result.RetCode != Result.RET_CODE_SUCCESS) {
            Log.e(TAG, result.FormattedMessage);
            throw new ServerException("Could not delete user");
        }

        LastServiceCallTime = System.currentTimeMillis();

        return result;
    }

    /**
     * Repoints the shared static addresses and application id at another server, for every
     * instance. Language, country and the timeouts keep their resource values. A ServiceClient
     * constructed afterwards resets all of these fields to the defaults, so call this after the
     * last construction.
     */
    public void setServer(ServerInfo serverInfo) {
        applicationId = serverInfo.appId;
        serverHost = serverInfo.host;
        userSrvAddress = serverInfo.userSrv;
        vendorSrvAddress = serverInfo.vendorSrv;
        imgProcessSrvAddress = serverInfo.imgProcessSrv;
        imageProvider = serverInfo.imageProvider;
    }

}
