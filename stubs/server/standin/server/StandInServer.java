// Stands in for the app's own backend, which can't be had: the user service, vendor service, image
// processing service and image provider that ServiceClient calls, the placeholder images that the
// PhotoUrl fields name, the shops' offer pages and the app store page that the update check reads.
// It keeps sessions, users and photos in memory and reads its catalogue from catalogue.json.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    // Result codes as the app's Result class names them.
    private static final int SUCCESS = 1;
    private static final int VALIDATION_ERROR = -1;
    private static final int SESSION_ENDED = -2;
    private static final int INVALID_TOKEN = -5;
    private static final int ACCESS_DENIED = -7;
    private static final int USER_NOT_LOGIN = -8;
    private static final int ERROR = -9;

    // UploadAndDetectResult.ErrorCode values.
    private static final int UPLOAD_SAVE_FAILED = 1;
    private static final int UPLOAD_DETECTION_FAILED = 2;

    private interface Operation {
        JsonObject call(Session session, JsonObject input, String base) throws Failure;
    }

    /** A failed call: its RetCode, the message logged by the app and the message shown to the user. */
    private static final class Failure extends Exception {
        final int code;
        final String uiMessage;

        Failure(int code, String message, String uiMessage) {
            super(message);
            this.code = code;
            this.uiMessage = uiMessage;
        }
    }

    private static final class Session {
        long id;
        String token;
        int applicationId;
        int countryId;
        int languageCode;
        boolean ended;
        User user;
    }

    private static final class User {
        long id;
        String login;
        String password;
        String email;
        String facebook;
        String activationToken;
        String advertiserId;
        String appVersion;
        Long lastPhoto;
        final Set<Integer> notified = new HashSet<>();
    }

    private static final class Photo {
        long id;
        Object owner;
        BufferedImage image;
        boolean face;
        int[] eyes;
        Integer skinColorId;
        Integer eyeColorId;
        Integer hairColorId;
    }

    private final Catalogue catalogue;
    private final HttpServer http;
    private final ExecutorService executor;
    private final int port;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Operation> operations = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<Long, Photo> photos = new HashMap<>();
    private final List<JsonObject> sessionLogs = new ArrayList<>();
    private long lastSessionId;
    private long lastUserId;
    private long lastPhotoId = 1000;

    /** Starts the server on localhost at the given port, in this process. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(Catalogue.load(), port);
    }

    private StandInServer(Catalogue catalogue, int port) throws IOException {
        this.catalogue = catalogue;
        this.port = port;
        operations.put("UserService/MobileRegisterUser", this::registerUser);
        operations.put("UserService/LogOut", this::logOut);
        operations.put("UserService/DeleteUser", this::deleteUser);
        operations.put("UserService/SetLocation", this::setLocation);
        operations.put("UserService/AddSessionLog", this::addSessionLog);
        operations.put("VendorService/GetColorFamilyList", this::getColorFamilyList);
        operations.put("VendorService/GetPackageList", this::getPackageList);
        operations.put("VendorService/SearchProducts", this::searchProducts);
        operations.put("VendorService/GetBrands", this::getBrands);
        operations.put("VendorService/GetCategoryList", this::getCategoryList);
        operations.put("VendorService/GetPriceRangeList", this::getPriceRangeList);
        operations.put("VendorService/GetECommerceOffers", this::getOffers);
        operations.put("ImageProcessing/DownloadUserImage", this::downloadUserImage);
        operations.put("ImageProcessing/SetUserImageColors", this::setUserImageColors);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The session logs received so far, oldest first, each with the SessionID of its session. */
    public synchronized List<JsonObject> sessionLogs() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject log : sessionLogs) {
            copy.add(log.deepCopy());
        }
        return copy;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port);
            String[] parts = path.split("/");
            if (path.equals("/ImageProvider")) {
                JsonObject out = imageProvider(exchange, query, body);
                sendJson(exchange, out != null ? 200 : 404, out != null ? out : fail(ERROR, "Unknown action " + query.get("Action"), null));
            } else if (parts.length == 3 && operations.containsKey(parts[1] + "/" + parts[2])
                    || path.equals("/UserService/StartSession")) {
                sendJson(exchange, 200, call(parts[1] + "/" + parts[2], exchange.getRequestHeaders().getFirst("Authorization"), body, base));
            } else if (parts.length == 4 && parts[1].equals("images") && parts[3].endsWith(".png")) {
                int color = catalogue.placeholderColor(parts[2], parts[3].substring(0, parts[3].length() - 4));
                if (color < 0) {
                    sendText(exchange, 404, "text/plain", "No image " + path);
                } else {
                    send(exchange, 200, "image/png", Pictures.solidPng(color, 64));
                }
            } else if (path.equals("/store/apps/details")) {
                storePage(exchange, query.get("id"));
            } else if (parts.length == 4 && parts[1].equals("offers")) {
                offerPage(exchange, parts[2], parts[3]);
            } else if (parts.length == 3 && (parts[1].equals("UserService") || parts[1].equals("VendorService") || parts[1].equals("ImageProcessing"))) {
                sendJson(exchange, 404, fail(ERROR, "Unknown operation " + parts[1] + "/" + parts[2], null));
            } else {
                sendText(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException ex) {
            sendJson(exchange, 500, fail(ERROR, ex.toString(), null));
        } finally {
            exchange.close();
        }
    }

    private JsonObject call(String name, String token, byte[] body, String base) {
        synchronized (this) {
            try {
                JsonObject input = input(body);
                if (name.equals("UserService/StartSession")) {
                    return startSession(input);
                }
                return operations.get(name).call(session(token), input, base);
            } catch (Failure f) {
                return fail(f.code, f.getMessage(), f.uiMessage);
            } catch (RuntimeException ex) {
                return fail(VALIDATION_ERROR, "Malformed input: " + ex, null);
            }
        }
    }

    // ---- user service -------------------------------------------------------------------------

    private JsonObject startSession(JsonObject input) throws Failure {
        JsonObject dto = object(input, "Session");
        if (dto == null || integer(dto, "ApplicationID") == null || integer(dto, "ApplicationID") <= 0) {
            throw new Failure(VALIDATION_ERROR, "Session.ApplicationID is missing", "This version of the app is not supported.");
        }
        Session session = new Session();
        session.id = ++lastSessionId;
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        session.token = token.toString();
        session.applicationId = integer(dto, "ApplicationID");
        session.countryId = integer(dto, "CountryID") != null ? integer(dto, "CountryID") : 0;
        session.languageCode = integer(dto, "LanguageCode") != null ? integer(dto, "LanguageCode") : 0;
        sessions.put(session.token, session);
        JsonObject out = ok();
        out.addProperty("SessionID", session.id);
        out.addProperty("Token", session.token);
        return out;
    }

    private Session session(String token) throws Failure {
        Session session = token != null ? sessions.get(token.trim()) : null;
        if (session == null) {
            throw new Failure(INVALID_TOKEN, "Invalid token", "Your session is not valid. Please start again.");
        }
        if (session.ended) {
            throw new Failure(SESSION_ENDED, "Session " + session.id + " has ended", "Your session has ended. Please start again.");
        }
        return session;
    }

    private JsonObject registerUser(Session session, JsonObject input, String base) throws Failure {
        JsonObject dto = object(input, "User");
        String login = dto != null ? string(dto, "Login") : null;
        if (login == null || login.isEmpty()) {
            throw new Failure(VALIDATION_ERROR, "User.Login (the device id) is missing", null);
        }
        User user = users.get(login);
        if (user == null) {
            user = new User();
            user.id = ++lastUserId;
            user.login = login;
            user.password = string(dto, "Password");
            users.put(login, user);
        } else if (!Objects.equals(user.password, string(dto, "Password"))) {
            throw new Failure(ACCESS_DENIED, "Wrong password for user " + login, null);
        }
        JsonObject profile = null;
        if (!isEmpty(string(dto, "FacebookLoginResponse"))) {
            user.facebook = string(dto, "FacebookLoginResponse");
        }
        try {
            profile = user.facebook != null ? JsonParser.parseString(user.facebook).getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            profile = null;
        }
        if (!isEmpty(string(dto, "Email"))) {
            user.email = string(dto, "Email");
        } else if (user.email == null && profile != null && !isEmpty(string(profile, "email"))) {
            user.email = string(profile, "email");
        }
        if (!isEmpty(string(dto, "ActivationToken"))) {
            user.activationToken = string(dto, "ActivationToken");
        }
        if (!isEmpty(string(dto, "AdvertiserID"))) {
            user.advertiserId = string(dto, "AdvertiserID");
        }
        user.appVersion = string(input, "AppVersion");
        session.user = user;

        JsonObject userDto = new JsonObject();
        userDto.addProperty("ID", user.id);
        userDto.addProperty("Login", user.login);
        userDto.addProperty("Email", user.email);
        userDto.addProperty("FacebookLoginResponse", user.facebook);
        if (profile != null) {
            userDto.addProperty("FirstName", string(profile, "first_name"));
            userDto.addProperty("LastName", string(profile, "last_name"));
        }
        userDto.addProperty("ClientType", integer(dto, "ClientType"));
        if (user.lastPhoto != null && photos.containsKey(user.lastPhoto)) {
            JsonObject photo = new JsonObject();
            photo.addProperty("ID", user.lastPhoto);
            photo.addProperty("UserID", user.id);
            JsonArray list = new JsonArray();
            list.add(photo);
            userDto.add("Photos", list);
            userDto.addProperty("LastUsedPhoto", user.lastPhoto);
            userDto.addProperty("LastUsedPhotoType", 0);
        }

        // Each current notification goes to a user once; "withPhoto" ones only to users with a photo.
        boolean blobs = !bool(input, "PreferNotificationNoBlob");
        long now = System.currentTimeMillis();
        JsonArray notifications = new JsonArray();
        for (JsonObject n : catalogue.list("notifications")) {
            int id = n.get("id").getAsInt();
            boolean forUser = !"withPhoto".equals(string(n, "audience")) || user.lastPhoto != null;
            if (Catalogue.current(n, now) && forUser && user.notified.add(id)) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", id);
                o.addProperty("Message", n.get("message").getAsString());
                o.addProperty("DeepLink", string(n, "deepLink"));
                o.addProperty("PhotoUrl", base + "/images/notification/" + id + ".png");
                if (blobs) {
                    o.add("Photo", bytes(Pictures.solidPng(Catalogue.rgb(n), 128)));
                }
                o.addProperty("CreationDate", date(Catalogue.epochMillis(n.get("start").getAsString())));
                o.addProperty("ExpirationDate", date(Catalogue.epochMillis(n.get("expires").getAsString())));
                notifications.add(o);
            }
        }

        JsonArray attributes = new JsonArray();
        int order = 0;
        for (Map.Entry<String, JsonElement> text : catalogue.data.getAsJsonObject("signInTexts").entrySet()) {
            JsonObject value = new JsonObject();
            value.addProperty("CountryID", session.countryId);
            value.addProperty("LanguageCode", session.languageCode);
            value.addProperty("Value", text.getValue().getAsString());
            JsonArray values = new JsonArray();
            values.add(value);
            JsonObject attribute = new JsonObject();
            attribute.addProperty("Description", text.getKey());
            attribute.add("ValueLcs", values);
            attribute.addProperty("AttributeOrder", ++order);
            attributes.add(attribute);
        }

        JsonObject out = ok();
        out.add("User", userDto);
        out.add("Notifications", notifications);
        out.add("Attributes", attributes);
        return out;
    }

    private JsonObject logOut(Session session, JsonObject input, String base) {
        session.ended = true;
        return ok();
    }

    private JsonObject deleteUser(Session session, JsonObject input, String base) throws Failure {
        User user = session.user;
        if (user == null) {
            throw new Failure(USER_NOT_LOGIN, "No user is registered on session " + session.id, null);
        }
        users.remove(user.login);
        photos.values().removeIf(photo -> photo.owner == user);
        for (Session s : sessions.values()) {
            if (s.user == user) {
                s.user = null;
                s.ended = true;
            }
        }
        return ok();
    }

    private JsonObject setLocation(Session session, JsonObject input, String base) throws Failure {
        Double latitude = number(input, "Latitude");
        Double longitude = number(input, "Longitude");
        if (latitude == null || longitude == null || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) {
            throw new Failure(VALIDATION_ERROR, "Latitude and Longitude must be a point on earth", null);
        }
        String country = catalogue.country(latitude, longitude);
        if (country == null) {
            throw new Failure(VALIDATION_ERROR, "No country known at " + latitude + ", " + longitude, null);
        }
        JsonObject out = ok();
        out.addProperty("CountryCode", country);
        return out;
    }

    private JsonObject addSessionLog(Session session, JsonObject input, String base) throws Failure {
        JsonObject log = object(input, "SessionLog");
        if (log == null || isEmpty(string(log, "Message"))) {
            throw new Failure(VALIDATION_ERROR, "SessionLog.Message is missing", null);
        }
        JsonObject kept = log.deepCopy();
        kept.addProperty("ID", sessionLogs.size() + 1);
        kept.addProperty("SessionID", session.id);
        sessionLogs.add(kept);
        return ok();
    }

    // ---- vendor service -----------------------------------------------------------------------

    private JsonObject getColorFamilyList(Session session, JsonObject input, String base) {
        JsonArray families = new JsonArray();
        for (JsonObject f : catalogue.list("colorFamilies")) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", f.get("id").getAsInt());
            o.addProperty("Name", f.get("name").getAsString());
            o.addProperty("Color", f.get("color").getAsString());
            o.addProperty("isSelected", false);
            families.add(o);
        }
        JsonObject out = ok();
        out.add("ColorFamilies", families);
        out.add("SkinColors", swatches("skinColors", "skin", base));
        out.add("EyeColors", swatches("eyeColors", "eye", base));
        out.add("HairColors", swatches("hairColors", "hair", base));
        return out;
    }

    private JsonArray swatches(String list, String kind, String base) {
        JsonArray swatches = new JsonArray();
        for (JsonObject c : catalogue.list(list)) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", c.get("id").getAsInt());
            o.addProperty("Name", c.get("name").getAsString());
            o.addProperty("Color", c.get("color").getAsString());
            o.addProperty("PhotoUrl", base + "/images/" + kind + "/" + c.get("id").getAsInt() + ".png");
            o.addProperty("IsSelected", false);
            if (c.has("degree")) {
                o.addProperty("Degree", c.get("degree").getAsInt());
                o.addProperty("Undertone", c.get("undertone").getAsString());
            }
            swatches.add(o);
        }
        return swatches;
    }

    private JsonObject getPackageList(Session session, JsonObject input, String base) throws Failure {
        List<String> skus = strings(input, "SKUs");
        if (skus.isEmpty()) {
            throw new Failure(VALIDATION_ERROR, "SKUs is empty", null);
        }
        Set<String> codes = new LinkedHashSet<>();
        for (String sku : skus) {
            List<String> found = catalogue.lookCodes(sku);
            if (found == null) {
                throw new Failure(VALIDATION_ERROR, "Unknown package sku " + sku, null);
            }
            codes.addAll(found);
        }
        boolean urlOnly = bool(input, "ImageUrlOnly");
        JsonArray packages = new JsonArray();
        for (String code : codes) {
            JsonObject look = catalogue.look(code);
            JsonObject o = new JsonObject();
            o.addProperty("ID", look.get("id").getAsInt());
            o.addProperty("PackageCode", code);
            o.addProperty("Name", look.get("name").getAsString());
            if (urlOnly) {
                o.addProperty("PhotoUrl", base + "/images/package/" + code + ".png");
            } else {
                o.add("Photo", bytes(Pictures.solidPng(catalogue.placeholderColor("package", code), 64)));
            }
            JsonArray details = new JsonArray();
            for (JsonObject p : catalogue.productsFor(code)) {
                details.add(catalogue.productDetails(p, Catalogue.defaultOpacity(p), base));
            }
            o.add("ProductDetails", details);
            packages.add(o);
        }
        JsonObject out = ok();
        out.add("Packages", packages);
        return out;
    }

    private JsonObject searchProducts(Session session, JsonObject input, String base) throws Failure {
        Double min = number(input, "MinPrice");
        Double max = number(input, "MaxPrice");
        if (min != null && max != null && min > max) {
            throw new Failure(VALIDATION_ERROR, "MinPrice is above MaxPrice", null);
        }
        List<JsonObject> found = catalogue.search(integers(input, "SubCategoryIDs"), integers(input, "ProductAttributeIDs"),
                integers(input, "BrandIDs"), strings(input, "Colors"), min, max, bool(input, "RecommendationMode"),
                integer(input, "SkinColorID"), integer(input, "EyeColorID"), integer(input, "HairColorID"));
        JsonArray products = new JsonArray();
        for (JsonObject p : found) {
            products.add(catalogue.productDetails(p, Catalogue.defaultOpacity(p), base));
        }
        JsonObject out = ok();
        out.add("Products", products);
        return out;
    }

    private JsonObject getBrands(Session session, JsonObject input, String base) {
        List<JsonObject> brands = catalogue.list("brands");
        brands.sort((a, b) -> a.get("order").getAsInt() - b.get("order").getAsInt());
        JsonArray list = new JsonArray();
        for (JsonObject b : brands) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", b.get("id").getAsInt());
            o.addProperty("Name", b.get("name").getAsString());
            o.addProperty("ListOrder", b.get("order").getAsInt());
            o.addProperty("isSelected", false);
            list.add(o);
        }
        JsonObject out = ok();
        out.add("Brands", list);
        return out;
    }

    private JsonObject getCategoryList(Session session, JsonObject input, String base) {
        JsonArray categories = new JsonArray();
        for (JsonObject c : catalogue.list("categories")) {
            JsonArray subs = new JsonArray();
            for (JsonElement e : c.getAsJsonArray("subCategories")) {
                JsonObject s = e.getAsJsonObject();
                JsonArray attributes = new JsonArray();
                for (JsonElement a : s.getAsJsonArray("attributes")) {
                    JsonObject attribute = new JsonObject();
                    attribute.addProperty("ID", a.getAsJsonObject().get("id").getAsInt());
                    attribute.addProperty("Name", a.getAsJsonObject().get("name").getAsString());
                    attribute.addProperty("isSelected", false);
                    attributes.add(attribute);
                }
                JsonObject sub = new JsonObject();
                sub.addProperty("ID", s.get("id").getAsInt());
                sub.addProperty("Name", s.get("name").getAsString());
                sub.addProperty("isSelected", false);
                sub.add("ProductAttributes", attributes);
                subs.add(sub);
            }
            JsonObject o = new JsonObject();
            o.addProperty("ID", c.get("id").getAsInt());
            o.addProperty("Name", c.get("name").getAsString());
            o.add("SubCategories", subs);
            categories.add(o);
        }
        JsonObject out = ok();
        out.add("Categories", categories);
        return out;
    }

    private JsonObject getPriceRangeList(Session session, JsonObject input, String base) {
        JsonArray ranges = new JsonArray();
        for (JsonObject r : catalogue.list("priceRanges")) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", r.get("id").getAsInt());
            o.addProperty("Name", r.get("name").getAsString());
            o.addProperty("Min", r.get("min").getAsInt());
            if (r.has("max")) {
                o.addProperty("Max", r.get("max").getAsInt());
            }
            o.addProperty("isSelected", false);
            ranges.add(o);
        }
        JsonObject out = ok();
        out.add("PriceRanges", ranges);
        return out;
    }

    private JsonObject getOffers(Session session, JsonObject input, String base) throws Failure {
        List<String> skus = strings(input, "SKUs");
        List<String> providers = strings(input, "Providers");
        if (skus.isEmpty()) {
            throw new Failure(VALIDATION_ERROR, "SKUs is empty", null);
        }
        JsonArray offers = new JsonArray();
        for (String sku : skus) {
            if (catalogue.product(sku) == null) {
                throw new Failure(VALIDATION_ERROR, "Unknown sku " + sku, null);
            }
            for (JsonObject offer : catalogue.offers(sku)) {
                String provider = offer.get("provider").getAsString();
                if (!providers.isEmpty() && !providers.contains(provider)) {
                    continue;
                }
                int price = offer.get("price").getAsInt();
                JsonObject o = new JsonObject();
                o.addProperty("Price", price);
                o.addProperty("CurrencyCode", catalogue.data.get("currency").getAsString());
                o.addProperty("FormattedPrice", formatPrice(price));
                o.addProperty("Sku", sku);
                o.addProperty("Url", base + "/offers/" + provider.toLowerCase(Locale.ROOT) + "/" + sku);
                o.addProperty("ProviderProductIdentifier", offer.get("id").getAsString());
                o.addProperty("ProviderName", provider);
                offers.add(o);
            }
        }
        JsonObject out = ok();
        out.add("Offers", offers);
        return out;
    }

    private String formatPrice(int cents) {
        String currency = catalogue.data.get("currency").getAsString();
        return (currency.equals("USD") ? "$" : currency + " ") + String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
    }

    // ---- image processing ---------------------------------------------------------------------

    private Object owner(Session session) {
        return session.user != null ? session.user : session;
    }

    private Photo photo(Session session, long id) throws Failure {
        Photo photo = photos.get(id);
        if (photo == null) {
            throw new Failure(VALIDATION_ERROR, "Unknown photo " + id, null);
        }
        if (photo.owner != owner(session)) {
            throw new Failure(ACCESS_DENIED, "Photo " + id + " belongs to another user", null);
        }
        return photo;
    }

    private JsonObject downloadUserImage(Session session, JsonObject input, String base) throws Failure {
        long started = System.currentTimeMillis();
        Long id = input.has("PhotoId") ? input.get("PhotoId").getAsLong() : null;
        Photo photo = photo(session, id != null ? id : 0);
        if (!photo.face) {
            throw new Failure(VALIDATION_ERROR, "Photo " + photo.id + " has no face; its eyes must be placed first", null);
        }
        JsonObject out = ok();
        out.addProperty("SkinColorID", photo.skinColorId);
        out.addProperty("EyeColorID", photo.eyeColorId);
        out.addProperty("HairColorID", photo.hairColorId);
        JsonArray products = new JsonArray();
        out.add("Products", products);
        if (!bool(input, "GetBeforeAfter")) {
            out.addProperty("PhotoBase64", Pictures.jpegBase64(photo.image));
            if (session.user != null) {
                session.user.lastPhoto = photo.id;
            }
            out.addProperty("Duration", System.currentTimeMillis() - started);
            return out;
        }

        // Each sku is a product or a look (all its products); a later entry for a product replaces an earlier one.
        List<String> skus = strings(input, "SKUs");
        List<Integer> opacities = integers(input, "Opacities");
        if (skus.isEmpty()) {
            throw new Failure(VALIDATION_ERROR, "SKUs is empty", null);
        }
        Map<String, Integer> painted = new LinkedHashMap<>();
        for (int i = 0; i < skus.size(); i++) {
            List<JsonObject> found = catalogue.productsFor(skus.get(i));
            if (found == null) {
                throw new Failure(VALIDATION_ERROR, "Unknown sku " + skus.get(i), null);
            }
            Integer opacity = i < opacities.size() ? opacities.get(i) : null;
            for (JsonObject p : found) {
                String sku = p.get("sku").getAsString();
                painted.remove(sku);
                painted.put(sku, Math.max(0, Math.min(100, opacity != null ? opacity : Catalogue.defaultOpacity(p))));
            }
        }
        // The app fades the blend products itself between the two pictures at their opacity, so
        // "before" holds the other products at theirs and "after" adds the blend ones at full strength.
        List<Integer> colors = new ArrayList<>(), strengths = new ArrayList<>();
        List<Integer> blendColors = new ArrayList<>(), fullStrength = new ArrayList<>();
        for (Map.Entry<String, Integer> e : painted.entrySet()) {
            JsonObject p = catalogue.product(e.getKey());
            if (Catalogue.isBlend(p)) {
                blendColors.add(Catalogue.rgb(p));
                fullStrength.add(100);
            } else {
                colors.add(Catalogue.rgb(p));
                strengths.add(e.getValue());
            }
            products.add(catalogue.productDetails(p, e.getValue(), base));
        }
        BufferedImage before = Pictures.paint(photo.image, colors, strengths);
        out.addProperty("PhotoBase64", Pictures.jpegBase64(Pictures.paint(before, blendColors, fullStrength)));
        out.addProperty("PhotoBeforeBase64", Pictures.jpegBase64(before));

        JsonArray coupons = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject c : catalogue.list("coupons")) {
            boolean forPainted = false;
            for (JsonElement sku : c.getAsJsonArray("skus")) {
                forPainted |= painted.containsKey(sku.getAsString());
            }
            if (forPainted && Catalogue.current(c, now)) {
                JsonObject o = new JsonObject();
                o.addProperty("ID", c.get("id").getAsInt());
                o.addProperty("Code", c.get("code").getAsString());
                o.addProperty("Description", c.get("description").getAsString());
                o.add("Photo", bytes(Pictures.solidPng(Catalogue.rgb(c), 96)));
                o.addProperty("BrandID", c.get("brand").getAsInt());
                o.addProperty("StartDate", date(Catalogue.epochMillis(c.get("start").getAsString())));
                o.addProperty("ExpirationDate", date(Catalogue.epochMillis(c.get("expires").getAsString())));
                coupons.add(o);
            }
        }
        out.add("Coupons", coupons);
        out.addProperty("Duration", System.currentTimeMillis() - started);
        return out;
    }

    private JsonObject setUserImageColors(Session session, JsonObject input, String base) throws Failure {
        Photo photo = photo(session, input.has("PhotoID") ? input.get("PhotoID").getAsLong() : 0);
        Integer skin = integer(input, "SkinColorID");
        Integer eye = integer(input, "EyeColorID");
        Integer hair = integer(input, "HairColorID");
        if (skin == null || catalogue.byId("skinColors", skin) == null
                || eye == null || catalogue.byId("eyeColors", eye) == null
                || hair == null || catalogue.byId("hairColors", hair) == null) {
            throw new Failure(VALIDATION_ERROR, "Unknown colour ids skin " + skin + ", eye " + eye + ", hair " + hair, null);
        }
        photo.skinColorId = skin;
        photo.eyeColorId = eye;
        photo.hairColorId = hair;
        return ok();
    }

    // ---- image provider -----------------------------------------------------------------------

    /** The answer to an image provider action, or null for an action it does not know. */
    private JsonObject imageProvider(HttpExchange exchange, Map<String, String> query, byte[] body) {
        String action = query.get("Action");
        if (!"UploadAndDetect".equals(action) && !"SetEyePins".equals(action)) {
            return null;
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (this) {
            try {
                Session session = session(token != null ? token : query.get("Token"));
                if (action.equals("UploadAndDetect")) {
                    return upload(session, query.get("PhotoAngle"), exchange.getRequestHeaders().getFirst("Content-Type"), body);
                }
                return setEyePins(session, query);
            } catch (Failure f) {
                return fail(f.code, f.getMessage(), f.uiMessage);
            }
        }
    }

    /** Stores the photo turned upright: by PhotoAngle (clockwise degrees), or by its EXIF orientation when that is -1. */
    private JsonObject upload(Session session, String photoAngle, String contentType, byte[] body) {
        long started = System.currentTimeMillis();
        byte[] file = multipartFile(contentType, body);
        BufferedImage image = Pictures.decode(file);
        if (image == null) {
            JsonObject out = fail(VALIDATION_ERROR, "The upload holds no readable image", "This photo could not be read. Please choose another one.");
            out.addProperty("ErrorCode", UPLOAD_SAVE_FAILED);
            return out;
        }
        int angle = photoAngle != null ? Integer.parseInt(photoAngle) : 0;
        image = Pictures.turn(image, angle == -1 ? Pictures.exifAngle(file) : angle);
        Photo photo = new Photo();
        photo.id = ++lastPhotoId;
        photo.owner = owner(session);
        photo.image = image;
        photos.put(photo.id, photo);
        JsonObject out;
        if (Pictures.isFlat(image)) {
            out = fail(VALIDATION_ERROR, "No face found in photo " + photo.id, "We could not find a face. Please place the eyes by hand.");
            out.addProperty("ErrorCode", UPLOAD_DETECTION_FAILED);
            out.addProperty("TryEyePins", true);
        } else {
            photo.face = true;
            readColors(photo);
            out = ok();
        }
        out.addProperty("PhotoID", photo.id);
        out.addProperty("FinalWidth", image.getWidth());
        out.addProperty("FinalHeight", image.getHeight());
        out.addProperty("Duration", System.currentTimeMillis() - started);
        return out;
    }

    private JsonObject setEyePins(Session session, Map<String, String> query) throws Failure {
        int[] eyes = new int[4];
        String[] names = {"LeftEyeX", "LeftEyeY", "RightEyeX", "RightEyeY"};
        long id;
        try {
            id = Long.parseLong(query.get("PhotoID"));
            for (int i = 0; i < 4; i++) {
                eyes[i] = Integer.parseInt(query.get(names[i]));
            }
        } catch (NumberFormatException ex) {
            throw new Failure(VALIDATION_ERROR, "PhotoID and the eye pins must be whole numbers", null);
        }
        Photo photo = photo(session, id);
        int w = photo.image.getWidth(), h = photo.image.getHeight();
        for (int i = 0; i < 4; i += 2) {
            if (eyes[i] < 0 || eyes[i] >= w || eyes[i + 1] < 0 || eyes[i + 1] >= h) {
                throw new Failure(VALIDATION_ERROR, "Eye pin " + eyes[i] + "," + eyes[i + 1] + " is outside the " + w + "x" + h + " photo",
                        "Please place both eye pins on the photo.");
            }
        }
        photo.eyes = eyes;
        photo.face = true;
        readColors(photo);
        JsonObject out = ok();
        out.addProperty("PhotoID", photo.id);
        out.addProperty("FinalWidth", w);
        out.addProperty("FinalHeight", h);
        return out;
    }

    /** Reads skin (middle of the face), hair (top of the photo) and eyes (at the pins, or where eyes usually are). */
    private void readColors(Photo photo) {
        BufferedImage image = photo.image;
        double w = image.getWidth(), h = image.getHeight();
        double[] eyes = photo.eyes != null
                ? new double[] {photo.eyes[0] / w, photo.eyes[1] / h, photo.eyes[2] / w, photo.eyes[3] / h}
                : new double[] {0.37, 0.42, 0.63, 0.42};
        double r = 0.02;
        int left = Pictures.average(image, eyes[0] - r, eyes[1] - r, eyes[0] + r, eyes[1] + r);
        int right = Pictures.average(image, eyes[2] - r, eyes[3] - r, eyes[2] + r, eyes[3] + r);
        int eye = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            eye |= (((left >> shift & 0xFF) + (right >> shift & 0xFF)) / 2) << shift;
        }
        photo.skinColorId = catalogue.nearestId("skinColors", Pictures.average(image, 0.3, 0.45, 0.7, 0.75));
        photo.eyeColorId = catalogue.nearestId("eyeColors", eye);
        photo.hairColorId = catalogue.nearestId("hairColors", Pictures.average(image, 0.2, 0, 0.8, 0.12));
    }

    /** The bytes of the first part with a file name in a multipart/form-data body, or null. */
    static byte[] multipartFile(String contentType, byte[] body) {
        int at = contentType != null ? contentType.toLowerCase(Locale.ROOT).indexOf("boundary=") : -1;
        if (at < 0 || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return null;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter may open the body without the CRLF in front of it.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, blank, start);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + blank.length);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase(Locale.ROOT).contains("filename=")) {
                return Arrays.copyOfRange(body, headersEnd + blank.length, next);
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- pages --------------------------------------------------------------------------------

    private void storePage(HttpExchange exchange, String id) throws IOException {
        JsonObject versions = catalogue.data.getAsJsonObject("storeVersions");
        if (id == null || !versions.has(id)) {
            sendText(exchange, 404, "text/html; charset=utf-8", "<html><body><p>We're sorry, the requested URL was not found.</p></body></html>");
            return;
        }
        sendText(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + html(id) + "</title></head><body>"
                + "<h1>" + html(id) + "</h1><div class=\"details\"><div>Current Version</div>"
                + "<div itemprop=\"softwareVersion\"> " + html(versions.get(id).getAsString()) + " </div></div></body></html>");
    }

    private void offerPage(HttpExchange exchange, String provider, String sku) throws IOException {
        JsonObject product = catalogue.product(sku);
        JsonObject offer = null;
        for (JsonObject o : product != null ? catalogue.offers(sku) : new ArrayList<JsonObject>()) {
            if (o.get("provider").getAsString().equalsIgnoreCase(provider)) {
                offer = o;
            }
        }
        if (offer == null) {
            sendText(exchange, 404, "text/html; charset=utf-8", "<html><body><p>This offer is not available.</p></body></html>");
            return;
        }
        String name = catalogue.byId("brands", product.get("brand").getAsInt()).get("name").getAsString() + " "
                + product.get("line").getAsString() + " " + product.get("name").getAsString();
        sendText(exchange, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + html(name) + "</title></head><body>"
                + "<h1>" + html(name) + "</h1><p>" + formatPrice(offer.get("price").getAsInt()) + " at " + html(offer.get("provider").getAsString())
                + "</p><button id=\"add-to-cart-button\">Add to Cart</button></body></html>");
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- JSON and HTTP plumbing ---------------------------------------------------------------

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("RetCode", SUCCESS);
        out.addProperty("FormattedMessage", "OK");
        out.addProperty("ReturnMessage", "OK");
        return out;
    }

    private static JsonObject fail(int code, String message, String uiMessage) {
        JsonObject out = new JsonObject();
        out.addProperty("RetCode", code);
        out.addProperty("FormattedMessage", message);
        out.addProperty("ReturnMessage", message);
        out.addProperty("ReturnUiMessage", uiMessage);
        return out;
    }

    /** A date as the app's DateDeserializer reads it: milliseconds and a five-character zone offset. */
    private static String date(long millis) {
        return "/Date(" + millis + "+0000)/";
    }

    /** Bytes as a JSON array of numbers, the way Gson writes and reads byte[]. */
    private static JsonArray bytes(byte[] data) {
        JsonArray array = new JsonArray();
        for (byte b : data) {
            array.add(b);
        }
        return array;
    }

    /** The object under "input" of a {"input": {...}} body; the app's bodies are Latin-1 despite their UTF-8 label. */
    private static JsonObject input(byte[] body) throws Failure {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException ex) {
            text = new String(body, StandardCharsets.ISO_8859_1);
        }
        try {
            JsonElement root = JsonParser.parseString(text);
            if (root.isJsonObject() && root.getAsJsonObject().has("input") && root.getAsJsonObject().get("input").isJsonObject()) {
                return root.getAsJsonObject().getAsJsonObject("input");
            }
        } catch (JsonParseException ex) {
            // answered below
        }
        throw new Failure(VALIDATION_ERROR, "The body must be {\"input\": {...}}", null);
    }

    private static JsonObject object(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static Integer integer(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsInt() : null;
    }

    private static Double number(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsDouble() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    /** The numbers of a JSON array, keeping nulls in their places; an absent array gives an empty list. */
    private static List<Integer> integers(JsonObject o, String key) {
        List<Integer> values = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                values.add(e.isJsonNull() ? null : e.getAsInt());
            }
        }
        return values;
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> values = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                if (!e.isJsonNull()) {
                    values.add(e.getAsString());
                }
            }
        }
        return values;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
