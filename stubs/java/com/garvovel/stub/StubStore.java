// Stand-in for the app's backend (the REST API under /api/v1/), for tests and local runs.
// In-memory state seeded from stub-seed.json, plus the JSON shapes the app reads.
package com.garvovel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class StubStore {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final Pattern RELATIVE_DATE = Pattern.compile("@([+-]?\\d+) (\\d{2}:\\d{2}:\\d{2})");

    final List<JsonObject> users, tenants, products, stratas, orders, deliveries, payments, pods,
            gpsLogs, activityLogs, priceApprovals;
    final Map<String, Long> tokens = new HashMap<>();
    /** Uploaded images by path under the server root, e.g. "/uploads/avatars/user-2-1.jpg". */
    final Map<String, byte[]> files = new HashMap<>();

    private StubStore(JsonObject seed) {
        users = list(seed, "users");
        tenants = list(seed, "tenants");
        products = list(seed, "products");
        stratas = list(seed, "price_stratas");
        orders = list(seed, "orders");
        deliveries = list(seed, "deliveries");
        payments = list(seed, "payments");
        pods = list(seed, "pod_proofs");
        gpsLogs = list(seed, "gps_logs");
        activityLogs = list(seed, "sales_activity_logs");
        priceApprovals = list(seed, "price_approvals");
        // Derived values of the seed are worked out the same way as for new records.
        for (JsonObject o : orders) {
            JsonArray items = new JsonArray();
            for (JsonElement e : o.getAsJsonArray("items")) {
                JsonObject it = e.getAsJsonObject();
                items.add(newItem(o, find(products, num(it, "product_id")), (int) num(it, "quantity"), items.size() + 1));
            }
            o.add("items", items);
            o.addProperty("order_number", number("ORD", str(o, "ordered_at"), num(o, "id")));
        }
        for (JsonObject d : deliveries) d.addProperty("delivery_number", number("SJ", str(d, "created_at"), num(d, "id")));
        for (JsonObject p : payments) if (!p.has("amount")) p.addProperty("amount", total(find(orders, num(p, "order_id"))));
    }

    static StubStore load() {
        InputStream in = StubStore.class.getResourceAsStream("/stub-seed.json");
        if (in == null) throw new IllegalStateException("stub-seed.json is not on the class path");
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(seed);
        return new StubStore(seed);
    }

    /** Seed strings "@N HH:mm:ss" become the date N days from today at that time, e.g. "@-1 09:00:00" is yesterday. */
    private static void resolveDates(JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                if (relative(a.get(i)) != null) a.set(i, relative(a.get(i)));
                else resolveDates(a.get(i));
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                if (relative(en.getValue()) != null) en.setValue(relative(en.getValue()));
                else resolveDates(en.getValue());
            }
        }
    }

    private static JsonPrimitive relative(JsonElement e) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return null;
        Matcher m = RELATIVE_DATE.matcher(e.getAsString());
        if (!m.matches()) return null;
        LocalDateTime t = LocalDate.now().plusDays(Long.parseLong(m.group(1))).atTime(LocalTime.parse(m.group(2)));
        return new JsonPrimitive(t.atZone(ZoneId.systemDefault()).format(ISO));
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) out.add(e.getAsJsonObject());
        return out;
    }

    static String now() {
        return OffsetDateTime.now().format(ISO);
    }

    /** The local calendar day of a stored timestamp, or null. */
    static LocalDate day(String stamp) {
        if (stamp == null) return null;
        try {
            return OffsetDateTime.parse(stamp).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate();
        } catch (RuntimeException e) {
            try {
                return LocalDate.parse(stamp.substring(0, 10));
            } catch (RuntimeException e2) {
                return null;
            }
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    /** A numeric field, or 0 when absent. */
    static long num(JsonObject o, String key) {
        Double d = dbl(o, key);
        return d == null ? 0 : d.longValue();
    }

    /** A number or numeric string, else null. */
    static Double dbl(JsonObject o, String key) {
        String s = str(o, key);
        try {
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static JsonObject find(List<JsonObject> rows, long id) {
        for (JsonObject r : rows) if (num(r, "id") == id) return r;
        return null;
    }

    static List<JsonObject> where(List<JsonObject> rows, Predicate<JsonObject> keep) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : rows) if (keep.test(r)) out.add(r);
        return out;
    }

    static long nextId(List<JsonObject> rows) {
        long max = 0;
        for (JsonObject r : rows) max = Math.max(max, num(r, "id"));
        return max + 1;
    }

    /** "ORD-20240501-0007" style numbers from a timestamp and an id. */
    static String number(String prefix, String stamp, long id) {
        LocalDate d = day(stamp);
        return prefix + "-" + (d == null ? LocalDate.now() : d).format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + String.format("%04d", id);
    }

    static boolean hasRole(JsonObject user, String... roles) {
        for (String r : roles) if (r.equalsIgnoreCase(str(user, "role"))) return true;
        return false;
    }

    // ── Prices and totals ──────────────────────────────────────────────────

    /** Price per unit for a quantity: the first non-Subdist tier holding qty, if cheaper than the base price (as the app's catalog does). */
    long unitPrice(JsonObject product, int qty) {
        long base = Math.round(dbl(product, "price"));
        for (JsonObject s : stratas) {
            if (num(s, "product_id") != num(product, "id")) continue;
            if ("Subdist".equalsIgnoreCase(str(s, "category")) || str(s, "tier_label").toLowerCase().contains("subdist")) continue;
            Double max = dbl(s, "max_qty");
            if (qty >= num(s, "min_qty") && (max == null || qty <= max)) {
                long tier = num(s, "price_normal") > 0 ? num(s, "price_normal") : num(s, "price_strata");
                return tier > 0 && tier < base ? tier : base;
            }
        }
        return base;
    }

    JsonObject newItem(JsonObject order, JsonObject product, int qty, long id) {
        long price = unitPrice(product, qty);
        JsonObject it = new JsonObject();
        it.addProperty("id", num(order, "id") * 100 + id);
        it.addProperty("order_id", num(order, "id"));
        it.addProperty("product_id", num(product, "id"));
        it.addProperty("product_name", str(product, "name"));
        it.addProperty("quantity", qty);
        it.addProperty("unit_price", price);
        it.addProperty("discount", 0);
        it.addProperty("subtotal", price * qty);
        return it;
    }

    static double total(JsonObject order) {
        double sum = 0;
        for (JsonElement e : order.getAsJsonArray("items")) sum += dbl(e.getAsJsonObject(), "subtotal");
        return sum;
    }

    boolean isPaid(JsonObject order) {
        for (JsonObject p : payments) {
            if (num(p, "order_id") == num(order, "id") && "PAID".equalsIgnoreCase(str(p, "status"))) return true;
        }
        return false;
    }

    JsonObject deliveryOf(JsonObject order) {
        for (JsonObject d : deliveries) if (num(d, "order_id") == num(order, "id")) return d;
        return null;
    }

    // ── Who may see what ───────────────────────────────────────────────────

    boolean seesOrder(JsonObject user, JsonObject order) {
        if (hasRole(user, "admin", "administrator")) return true;
        if (hasRole(user, "sales", "canvasing")) return num(order, "sales_id") == num(user, "id");
        JsonObject d = deliveryOf(order);
        return d != null && num(d, "delivery_user_id") == num(user, "id");
    }

    boolean seesDelivery(JsonObject user, JsonObject delivery) {
        if (hasRole(user, "delivery")) return num(delivery, "delivery_user_id") == num(user, "id");
        return seesOrder(user, find(orders, num(delivery, "order_id")));
    }

    // ── JSON shapes the app reads ──────────────────────────────────────────

    static JsonObject userJson(JsonObject u) {
        if (u == null) return null;
        JsonObject out = u.deepCopy();
        out.remove("password");
        return out;
    }

    JsonObject tenantJson(JsonObject t) {
        if (t == null) return null;
        JsonObject out = t.deepCopy();
        out.addProperty("sales_name", str(find(users, num(t, "sales_id")), "name"));
        return out;
    }

    JsonObject productJson(JsonObject p) {
        JsonObject out = p.deepCopy();
        JsonArray tiers = new JsonArray();
        for (JsonObject s : stratas) if (num(s, "product_id") == num(p, "id")) tiers.add(s.deepCopy());
        out.add("strata_tiers", tiers);
        return out;
    }

    JsonObject orderJson(JsonObject o, boolean withDelivery) {
        JsonObject out = o.deepCopy();
        out.remove("is_direct_transaction");
        JsonArray items = new JsonArray();
        for (JsonElement e : o.getAsJsonArray("items")) {
            JsonObject it = e.getAsJsonObject().deepCopy();
            it.add("product", productJson(find(products, num(it, "product_id"))));
            items.add(it);
        }
        out.add("items", items);
        out.add("tenant", tenantJson(find(tenants, num(o, "tenant_id"))));
        out.add("sales", userJson(find(users, num(o, "sales_id"))));
        out.addProperty("total", total(o));
        out.addProperty("is_paid", isPaid(o));
        JsonObject d = withDelivery ? deliveryOf(o) : null;
        out.add("delivery", d == null ? JsonNull.INSTANCE : deliveryJson(d, false));
        return out;
    }

    /** A delivery with its driver and tenant; withOrder adds the order and a "2x Name, 1x Name" summary (proofs: GET deliveries/{id}/pod). */
    JsonObject deliveryJson(JsonObject d, boolean withOrder) {
        JsonObject out = d.deepCopy();
        JsonObject order = find(orders, num(d, "order_id"));
        JsonObject tenant = find(tenants, num(order, "tenant_id"));
        out.add("driver", userJson(find(users, num(d, "delivery_user_id"))));
        out.addProperty("tenant_name", str(tenant, "name"));
        out.addProperty("tenant_address", str(tenant, "address"));
        out.addProperty("tenant_phone", str(tenant, "phone"));
        if (withOrder) {
            List<String> summary = new ArrayList<>();
            for (JsonElement e : order.getAsJsonArray("items")) {
                summary.add(num(e.getAsJsonObject(), "quantity") + "x " + str(e.getAsJsonObject(), "product_name"));
            }
            out.addProperty("item_summary", String.join(", ", summary));
            out.add("order", orderJson(order, false));
        }
        return out;
    }

    JsonObject paymentJson(JsonObject p) {
        JsonObject out = p.deepCopy();
        out.remove("received_by");
        out.addProperty("order_number", str(find(orders, num(p, "order_id")), "order_number"));
        return out;
    }
}
