// Stands in for the catalogue database of the app's backend: brands, categories, products, looks,
// swatches, offers, coupons, notifications and location areas, read from catalogue.json beside
// this file, and the JSON objects the app's vendor service answers with.
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Catalogue {

    /** Where the data file is looked for when the system property standin.catalogue is not set. */
    static final String DEFAULT_PATH = "stubs/server/standin/server/catalogue.json";

    final JsonObject data;
    private final Map<String, JsonObject> productsBySku = new LinkedHashMap<>();
    private final Map<String, JsonObject> looksByCode = new LinkedHashMap<>();

    Catalogue(JsonObject data) {
        this.data = data;
        for (JsonElement e : data.getAsJsonArray("products")) {
            productsBySku.put(e.getAsJsonObject().get("sku").getAsString(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("looks")) {
            looksByCode.put(e.getAsJsonObject().get("code").getAsString(), e.getAsJsonObject());
        }
    }

    /** Reads the data file from the system property standin.catalogue, the project root or the classpath. */
    static Catalogue load() throws IOException {
        File file = new File(System.getProperty("standin.catalogue", DEFAULT_PATH));
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return new Catalogue(JsonParser.parseReader(reader).getAsJsonObject());
            }
        }
        InputStream in = Catalogue.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            throw new IOException("catalogue.json not found at " + file.getAbsolutePath() + " nor on the classpath");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new Catalogue(JsonParser.parseReader(reader).getAsJsonObject());
        }
    }

    JsonObject product(String sku) {
        return productsBySku.get(sku);
    }

    JsonObject look(String code) {
        return looksByCode.get(code);
    }

    List<JsonObject> list(String name) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) {
            items.add(e.getAsJsonObject());
        }
        return items;
    }

    /** The entry of the named list (brands, skinColors, ...) with the given id, or null. */
    JsonObject byId(String name, int id) {
        for (JsonObject item : list(name)) {
            if (item.get("id").getAsInt() == id) {
                return item;
            }
        }
        return null;
    }

    /** The products of a look, or of a product sku alone; null when the code is neither. */
    List<JsonObject> productsFor(String code) {
        List<JsonObject> products = new ArrayList<>();
        JsonObject look = look(code);
        if (look != null) {
            for (JsonElement sku : look.getAsJsonArray("skus")) {
                products.add(product(sku.getAsString()));
            }
            return products;
        }
        JsonObject product = product(code);
        if (product == null) {
            return null;
        }
        products.add(product);
        return products;
    }

    /** The look codes a GetPackageList sku stands for: a named list of looks or one look; null when neither. */
    List<String> lookCodes(String sku) {
        JsonObject lists = data.getAsJsonObject("packageLists");
        List<String> codes = new ArrayList<>();
        if (lists.has(sku)) {
            for (JsonElement code : lists.getAsJsonArray(sku)) {
                codes.add(code.getAsString());
            }
        } else if (look(sku) != null) {
            codes.add(sku);
        } else {
            return null;
        }
        return codes;
    }

    JsonObject subCategory(int id) {
        for (JsonObject category : list("categories")) {
            for (JsonElement sub : category.getAsJsonArray("subCategories")) {
                if (sub.getAsJsonObject().get("id").getAsInt() == id) {
                    return sub.getAsJsonObject();
                }
            }
        }
        return null;
    }

    List<JsonObject> offers(String sku) {
        List<JsonObject> offers = new ArrayList<>();
        for (JsonObject offer : list("offers")) {
            if (offer.get("sku").getAsString().equals(sku)) {
                offers.add(offer);
            }
        }
        return offers;
    }

    /** The lowest offer price of a provider for a sku, or null when the provider has no offer. */
    Integer offerPrice(String sku, String provider) {
        Integer price = null;
        for (JsonObject offer : offers(sku)) {
            if (offer.get("provider").getAsString().equals(provider)) {
                int p = offer.get("price").getAsInt();
                price = price == null ? p : Math.min(price, p);
            }
        }
        return price;
    }

    /** The colour a placeholder image shows for a kind (product, package, skin, eye, hair, notification, coupon) and id; -1 when unknown. */
    int placeholderColor(String kind, String id) {
        try {
            switch (kind) {
                case "product":
                    return product(id) != null ? rgb(product(id)) : -1;
                case "package":
                    List<JsonObject> products = look(id) != null ? productsFor(id) : null;
                    return products != null ? averageColor(products) : -1;
                case "skin":
                    return rgbOf(byId("skinColors", Integer.parseInt(id)));
                case "eye":
                    return rgbOf(byId("eyeColors", Integer.parseInt(id)));
                case "hair":
                    return rgbOf(byId("hairColors", Integer.parseInt(id)));
                case "notification":
                    return rgbOf(byId("notifications", Integer.parseInt(id)));
                case "coupon":
                    return rgbOf(byId("coupons", Integer.parseInt(id)));
                default:
                    return -1;
            }
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    private static int rgbOf(JsonObject item) {
        return item != null ? rgb(item) : -1;
    }

    static int rgb(JsonObject item) {
        return Integer.parseInt(item.get("color").getAsString().substring(1), 16);
    }

    private static int averageColor(List<JsonObject> products) {
        int r = 0, g = 0, b = 0;
        for (JsonObject p : products) {
            int c = rgb(p);
            r += c >> 16 & 0xFF;
            g += c >> 8 & 0xFF;
            b += c & 0xFF;
        }
        int n = products.size();
        return (r / n) << 16 | (g / n) << 8 | (b / n);
    }

    /** The id of the entry of a swatch list (skinColors, eyeColors, hairColors) nearest to an RGB colour. */
    int nearestId(String name, int rgb) {
        int bestId = 0;
        long best = Long.MAX_VALUE;
        for (JsonObject item : list(name)) {
            int c = rgb(item);
            long dr = (c >> 16 & 0xFF) - (rgb >> 16 & 0xFF);
            long dg = (c >> 8 & 0xFF) - (rgb >> 8 & 0xFF);
            long db = (c & 0xFF) - (rgb & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < best) {
                best = d;
                bestId = item.get("id").getAsInt();
            }
        }
        return bestId;
    }

    static long epochMillis(String isoDate) {
        return LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    static boolean current(JsonObject item, long now) {
        return epochMillis(item.get("start").getAsString()) <= now && now < epochMillis(item.get("expires").getAsString());
    }

    /** The country code of the first location area holding the point, or null. */
    String country(double latitude, double longitude) {
        for (JsonObject area : list("locations")) {
            if (latitude >= area.get("south").getAsDouble() && latitude <= area.get("north").getAsDouble()
                    && longitude >= area.get("west").getAsDouble() && longitude <= area.get("east").getAsDouble()) {
                return area.get("country").getAsString();
            }
        }
        return null;
    }

    /**
     * The products that pass every filter of the products screen. Lists that are null or empty
     * filter nothing. Prices are currency units and are compared with a product's lowest price.
     * The colour ids of the photo order the result (products suiting more of them first) and, in
     * recommendation mode, drop the products that do not suit them.
     */
    List<JsonObject> search(List<Integer> subCategoryIds, List<Integer> attributeIds, List<Integer> brandIds,
                            List<String> colors, Double minPrice, Double maxPrice, boolean recommendationMode,
                            Integer skinColorId, Integer eyeColorId, Integer hairColorId) {
        List<JsonObject> found = new ArrayList<>();
        final Map<JsonObject, Integer> scores = new LinkedHashMap<>();
        for (JsonObject p : productsBySku.values()) {
            if (!empty(subCategoryIds) && !subCategoryIds.contains(p.get("subCategory").getAsInt())) {
                continue;
            }
            if (!empty(attributeIds) && Collections.disjoint(attributeIds, ints(p.getAsJsonArray("attributes")))) {
                continue;
            }
            if (!empty(brandIds) && !brandIds.contains(p.get("brand").getAsInt())) {
                continue;
            }
            if (!empty(colors) && !containsIgnoreCase(colors, byId("colorFamilies", p.get("family").getAsInt()).get("color").getAsString())) {
                continue;
            }
            double price = p.getAsJsonArray("price").get(0).getAsInt() / 100.0;
            if ((minPrice != null && price < minPrice) || (maxPrice != null && price > maxPrice)) {
                continue;
            }
            int score = 0;
            boolean suits = true;
            Integer[] photoColors = {skinColorId, eyeColorId, hairColorId};
            String[] kinds = {"skin", "eye", "hair"};
            JsonObject suitsFor = p.has("suits") ? p.getAsJsonObject("suits") : new JsonObject();
            for (int i = 0; i < kinds.length; i++) {
                if (photoColors[i] != null && suitsFor.has(kinds[i])) {
                    if (ints(suitsFor.getAsJsonArray(kinds[i])).contains(photoColors[i])) {
                        score++;
                    } else {
                        suits = false;
                    }
                }
            }
            if (recommendationMode && !suits) {
                continue;
            }
            found.add(p);
            scores.put(p, score);
        }
        found.sort(new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return scores.get(b) - scores.get(a);
            }
        });
        return found;
    }

    private static boolean empty(List<?> list) {
        return list == null || list.isEmpty();
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) {
            if (value.equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    static List<Integer> ints(JsonArray array) {
        List<Integer> values = new ArrayList<>();
        for (JsonElement e : array) {
            values.add(e.getAsInt());
        }
        return values;
    }

    /** A ProductDetailsDTO of the app: names, prices in cents, alpha bounds and the opacity painted. */
    JsonObject productDetails(JsonObject p, int opacity, String base) {
        String sku = p.get("sku").getAsString();
        JsonObject brand = byId("brands", p.get("brand").getAsInt());
        JsonArray price = p.getAsJsonArray("price");
        JsonArray alpha = p.getAsJsonArray("alpha");
        JsonObject o = new JsonObject();
        o.addProperty("ProductBrandID", brand.get("id").getAsInt());
        o.addProperty("Sku", sku);
        o.addProperty("PriceMin", price.get(0).getAsInt());
        o.addProperty("PriceMax", price.get(1).getAsInt());
        o.addProperty("PriceAmazon", offerPrice(sku, "Amazon"));
        o.addProperty("PriceWalmart", offerPrice(sku, "Walmart"));
        o.addProperty("AlphaMin", alpha.get(0).getAsInt());
        o.addProperty("AlphaMax", alpha.get(1).getAsInt());
        o.addProperty("AlphaDefault", alpha.get(2).getAsInt());
        o.addProperty("SuperProductName", p.get("line").getAsString());
        o.addProperty("SubCategoryName", subCategory(p.get("subCategory").getAsInt()).get("name").getAsString());
        o.addProperty("ProductName", p.get("name").getAsString());
        o.addProperty("Opacity", opacity);
        o.addProperty("IsBlendProduct", isBlend(p));
        o.addProperty("BrandName", brand.get("name").getAsString());
        o.addProperty("PhotoUrl", base + "/images/product/" + sku + ".png");
        return o;
    }

    static boolean isBlend(JsonObject p) {
        return p.has("blend") && p.get("blend").getAsBoolean();
    }

    static int defaultOpacity(JsonObject p) {
        return p.getAsJsonArray("alpha").get(2).getAsInt();
    }
}
