// Stand-in for the app's backend (the REST API under /api/v1/), for tests and local runs.
// The endpoints the app calls: token check, validation, state changes and the response envelope.
package com.garvovel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import static com.garvovel.stub.StubStore.dbl;
import static com.garvovel.stub.StubStore.find;
import static com.garvovel.stub.StubStore.hasRole;
import static com.garvovel.stub.StubStore.num;
import static com.garvovel.stub.StubStore.str;
import static com.garvovel.stub.StubStore.where;

final class StubApi {

    /** Delivery moves allowed by the app's model/DeliveryStatus.allowedTransitions. */
    private static final Map<String, List<String>> NEXT = Map.of(
            "PENDING", List.of("ASSIGNED", "CANCELLED"),
            "ASSIGNED", List.of("PICKED_UP", "CANCELLED"),
            "PICKED_UP", List.of("IN_TRANSIT", "FAILED", "CANCELLED"),
            "IN_TRANSIT", List.of("DELIVERED", "FAILED", "CANCELLED"),
            "FAILED", List.of("IN_TRANSIT", "CANCELLED"),
            "DELIVERED", List.of(),
            "CANCELLED", List.of());
    private static final List<String> PAYMENT_TYPES = List.of("COD", "CBD", "TOP");
    private static final List<String> PAYMENT_STATUSES = List.of("PENDING", "PAID", "PARTIAL", "FAILED", "CANCELLED");

    static final class Reply {
        final int status;
        final JsonElement json;
        final byte[] bytes;
        final String type;

        Reply(int status, JsonElement json, byte[] bytes, String type) {
            this.status = status;
            this.json = json;
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final StubStore db;
    private final String root;

    StubApi(StubStore db, String root) {
        this.db = db;
        this.root = root;
    }

    // ── Envelope ───────────────────────────────────────────────────────────

    static Reply ok(int status, JsonElement data, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("message", message);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return new Reply(status, o, null, null);
    }

    static Reply fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return new Reply(status, o, null, null);
    }

    /** 422 with errors {field: [message]}; the top-level message is the first error. */
    static Reply invalid(Map<String, String> errors) {
        Reply r = fail(422, errors.values().iterator().next());
        JsonObject e = new JsonObject();
        for (Map.Entry<String, String> en : errors.entrySet()) {
            JsonArray a = new JsonArray();
            a.add(en.getValue());
            e.add(en.getKey(), a);
        }
        r.json.getAsJsonObject().add("errors", e);
        return r;
    }

    static Reply invalid(String field, String message) {
        return invalid(Map.of(field, message));
    }

    /** One page of rows with meta {current_page, last_page, per_page, total}. */
    private static Reply page(List<JsonObject> rows, Map<String, String> q, Function<JsonObject, JsonElement> shape) {
        int perPage = Math.max(1, Math.min(100, intParam(q.get("per_page"), 50)));
        int lastPage = Math.max(1, (rows.size() + perPage - 1) / perPage);
        int current = Math.max(1, intParam(q.get("page"), 1));
        JsonArray data = new JsonArray();
        for (int i = (current - 1) * perPage; i < Math.min(rows.size(), current * perPage); i++) data.add(shape.apply(rows.get(i)));
        Reply r = ok(200, data, "OK");
        JsonObject meta = new JsonObject();
        meta.addProperty("current_page", current);
        meta.addProperty("last_page", lastPage);
        meta.addProperty("per_page", perPage);
        meta.addProperty("total", rows.size());
        r.json.getAsJsonObject().add("meta", meta);
        return r;
    }

    private static int intParam(String v, int fallback) {
        try {
            return v == null ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String text(JsonObject b, String key) {
        String s = str(b, key);
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        List<JsonObject> out = new ArrayList<>(rows);
        out.sort(Comparator.comparingLong((JsonObject r) -> num(r, "id")).reversed());
        return out;
    }

    /** A field that, when present and not null, must be a number within ±limit. */
    private static void checkCoordinate(JsonObject b, String key, double limit, Map<String, String> errs) {
        if (b.has(key) && !b.get(key).isJsonNull() && (dbl(b, key) == null || Math.abs(dbl(b, key)) > limit)) {
            errs.put(key, "Koordinat " + key + " tidak valid.");
        }
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String k : keys) to.add(k, from.has(k) ? from.get(k).deepCopy() : JsonNull.INSTANCE);
    }

    /** Image bytes from plain Base64 or a data: URI, or null when it does not decode. */
    private static byte[] image(String data) {
        if (data == null) return null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(data.substring(data.indexOf(',') + 1));
            return bytes.length > 0 ? bytes : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    Reply file(String path) {
        byte[] bytes = db.files.get(path);
        if (bytes == null) return null;
        return new Reply(200, null, bytes, path.endsWith(".png") ? "image/png" : "image/jpeg");
    }

    // ── Routing ────────────────────────────────────────────────────────────

    Reply handle(String method, String route, Map<String, String> q, JsonObject b, String token) {
        if ("POST".equals(method) && "auth/login".equals(route)) return login(b);
        JsonObject user = token == null ? null : find(db.users, db.tokens.getOrDefault(token, -1L));
        if (user == null) return fail(401, "Unauthenticated.");
        if ("false".equals(str(user, "is_active"))) return fail(403, "Akun Anda tidak aktif.");
        String[] seg = route.split("/");
        long id = seg.length > 1 && seg[1].matches("\\d+") ? Long.parseLong(seg[1]) : 0;
        switch (method + " " + route.replaceAll("/\\d+(?=/|$)", "/{id}")) {
            case "POST auth/logout":
                db.tokens.remove(token);
                return ok(200, null, "Logout berhasil.");
            case "GET auth/me":
                return me(user);
            case "POST auth/avatar":
                return avatar(user, b);
            case "GET tenants":
                return page(hasRole(user, "sales", "canvasing") ? where(db.tenants, t -> num(t, "sales_id") == num(user, "id")) : db.tenants, q, db::tenantJson);
            case "GET tenants/lookup":
                return lookupTenant(q.get("code"));
            case "POST tenants":
                return storeTenant(user, b);
            case "GET products":
                return page(db.products, q, db::productJson);
            case "GET price-stratas":
                return page(db.stratas, q, JsonObject::deepCopy);
            case "GET orders":
                return page(newestFirst(where(db.orders, o -> db.seesOrder(user, o))), q, o -> db.orderJson(o, true));
            case "POST orders":
                return storeOrder(user, b);
            case "GET deliveries":
                return page(newestFirst(where(db.deliveries, d -> db.seesDelivery(user, d))), q, d -> db.deliveryJson(d, true));
            case "POST deliveries/{id}/status":
                return updateStatus(user, find(db.deliveries, id), b);
            case "POST deliveries/{id}/payment":
                return storePayment(user, find(db.deliveries, id), b);
            case "POST deliveries/{id}/pod":
                return storePod(user, find(db.deliveries, id), b);
            case "GET deliveries/{id}/pod":
                return listPods(user, find(db.deliveries, id));
            case "GET payments":
                return page(newestFirst(where(db.payments, p -> db.seesOrder(user, find(db.orders, num(p, "order_id")))
                        && (q.get("status") == null || q.get("status").equalsIgnoreCase(str(p, "status"))))), q, db::paymentJson);
            case "POST gps/logs":
                return storeGps(user, b);
            case "GET sales-activity-logs":
                return listActivity(user, q);
            case "POST sales-activity-logs":
                return storeActivity(user, b);
            case "POST price-approvals":
                return storePriceApproval(user, b);
            default:
                return fail(404, "Endpoint tidak ditemukan: " + method + " /api/v1/" + route);
        }
    }

    // ── Auth ───────────────────────────────────────────────────────────────

    private Reply login(JsonObject b) {
        String email = text(b, "email");
        String password = str(b, "password");
        Map<String, String> errs = new LinkedHashMap<>();
        if (email == null) errs.put("email", "Email wajib diisi.");
        if (password == null || password.isEmpty()) errs.put("password", "Password wajib diisi.");
        if (!errs.isEmpty()) return invalid(errs);
        JsonObject user = null;
        for (JsonObject u : db.users) if (email.equalsIgnoreCase(str(u, "email"))) user = u;
        if (user == null) return invalid("email", "Email tidak terdaftar.");
        if (!password.equals(str(user, "password"))) return invalid("password", "Password salah.");
        String token = num(user, "id") + "|" + UUID.randomUUID().toString().replace("-", "");
        db.tokens.put(token, num(user, "id"));
        Reply r = me(user);
        r.json.getAsJsonObject().addProperty("message", "Login berhasil.");
        r.json.getAsJsonObject().addProperty("token", token);
        return r;
    }

    /** AuthResponse / UserResponse are not enveloped: {"user": ...} at the top. */
    private static Reply me(JsonObject user) {
        JsonObject out = new JsonObject();
        out.addProperty("success", true);
        out.add("user", StubStore.userJson(user));
        return new Reply(200, out, null, null);
    }

    private Reply avatar(JsonObject user, JsonObject b) {
        String data = text(b, "avatar_base64");
        byte[] img = image(data);
        if (img == null) return invalid("avatar_base64", "Foto profil wajib berupa gambar Base64.");
        String path = "/uploads/avatars/user-" + num(user, "id") + "-" + (db.files.size() + 1)
                + (data.startsWith("data:image/png") ? ".png" : ".jpg");
        db.files.put(path, img);
        user.addProperty("avatar", root + path);
        Reply r = ok(200, StubStore.userJson(user), "Foto profil berhasil diperbarui.");
        r.json.getAsJsonObject().addProperty("avatar", root + path);
        return r;
    }

    // ── Tenants ────────────────────────────────────────────────────────────

    private Reply lookupTenant(String code) {
        if (code == null || code.trim().isEmpty()) return invalid("code", "Kode toko wajib diisi.");
        for (JsonObject t : db.tenants) {
            if (code.trim().equalsIgnoreCase(str(t, "code")) || code.trim().equalsIgnoreCase(str(t, "barcode"))) {
                return ok(200, db.tenantJson(t), "OK");
            }
        }
        return fail(404, "Toko dengan kode " + code.trim() + " tidak ditemukan.");
    }

    private Reply storeTenant(JsonObject user, JsonObject b) {
        String name = text(b, "name");
        String code = text(b, "code");
        Map<String, String> errs = new LinkedHashMap<>();
        if (name == null) errs.put("name", "Nama toko wajib diisi.");
        if (text(b, "owner_name") == null) errs.put("owner_name", "Nama pemilik wajib diisi.");
        checkCoordinate(b, "latitude", 90, errs);
        checkCoordinate(b, "longitude", 180, errs);
        for (JsonObject t : db.tenants) {
            if (code != null && code.equalsIgnoreCase(str(t, "code"))) errs.put("code", "Kode toko sudah dipakai.");
        }
        if (!errs.isEmpty()) return invalid(errs);
        for (JsonObject t : db.tenants) {
            if (name.equalsIgnoreCase(str(t, "name").trim())) {
                Reply r = invalid("name", "Nama toko sudah terdaftar.");
                r.json.getAsJsonObject().addProperty("error_code", "DUPLICATE_NAME");
                return r;
            }
        }
        long id = StubStore.nextId(db.tenants);
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("code", code != null ? code : String.format("TNN-%03d", id));
        t.addProperty("barcode", String.format("899100100%04d", id));
        t.addProperty("name", name);
        copy(b, t, "owner_name", "phone", "address", "latitude", "longitude");
        long salesId = hasRole(user, "sales", "canvasing") ? num(user, "id") : num(b, "sales_id");
        if (find(db.users, salesId) != null) t.addProperty("sales_id", salesId);
        else t.add("sales_id", JsonNull.INSTANCE);
        t.addProperty("status", "PENDING");
        t.addProperty("created_at", StubStore.now());
        db.tenants.add(t);
        return ok(201, db.tenantJson(t), "Outlet berhasil didaftarkan dan menunggu persetujuan admin.");
    }

    // ── Orders ─────────────────────────────────────────────────────────────

    private Reply storeOrder(JsonObject user, JsonObject b) {
        Map<String, String> errs = new LinkedHashMap<>();
        if (find(db.tenants, num(b, "tenant_id")) == null) errs.put("tenant_id", "Toko tidak ditemukan.");
        String type = text(b, "payment_type");
        if (type == null || !PAYMENT_TYPES.contains(type.toUpperCase())) errs.put("payment_type", "Jenis pembayaran harus COD, CBD atau TOP.");
        JsonArray items = b.has("items") && b.get("items").isJsonArray() ? b.getAsJsonArray("items") : new JsonArray();
        if (items.isEmpty()) errs.put("items", "Item order wajib diisi.");
        for (int i = 0; i < items.size(); i++) {
            JsonObject it = items.get(i).isJsonObject() ? items.get(i).getAsJsonObject() : new JsonObject();
            if (find(db.products, num(it, "product_id")) == null) errs.put("items." + i + ".product_id", "Produk tidak ditemukan.");
            Double qty = dbl(it, "quantity");
            if (qty == null || qty < 1 || qty != Math.floor(qty)) errs.put("items." + i + ".quantity", "Jumlah minimal 1.");
        }
        if (!errs.isEmpty()) return invalid(errs);
        boolean direct = "true".equals(str(b, "is_direct_transaction"));
        JsonObject o = new JsonObject();
        o.addProperty("id", StubStore.nextId(db.orders));
        o.addProperty("tenant_id", num(b, "tenant_id"));
        o.addProperty("sales_id", num(user, "id"));
        o.addProperty("status", direct && !"TOP".equalsIgnoreCase(type) ? "SELESAI_CANVASING" : "PENDING");
        o.addProperty("payment_type", type.toUpperCase());
        copy(b, o, "notes");
        o.addProperty("is_direct_transaction", direct);
        o.addProperty("ordered_at", StubStore.now());
        o.addProperty("created_at", StubStore.now());
        JsonArray stored = new JsonArray();
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            stored.add(db.newItem(o, find(db.products, num(it, "product_id")), (int) num(it, "quantity"), stored.size() + 1));
        }
        o.add("items", stored);
        o.addProperty("order_number", StubStore.number("ORD", str(o, "ordered_at"), num(o, "id")));
        db.orders.add(o);
        return ok(201, db.orderJson(o, true), "Order berhasil dibuat.");
    }

    // ── Deliveries ─────────────────────────────────────────────────────────

    /** Null when the user may act on the delivery as its driver; otherwise the error reply. */
    private Reply driverGuard(JsonObject user, JsonObject d, boolean unassignedOk) {
        if (d == null) return fail(404, "Antaran tidak ditemukan.");
        if (!hasRole(user, "delivery")) return fail(403, "Akses ditolak: hanya driver yang dapat memproses antaran.");
        long driver = num(d, "delivery_user_id");
        if (driver != num(user, "id") && !(unassignedOk && driver == 0)) {
            return fail(403, "Akses ditolak: Anda bukan pengemudi yang ditugaskan untuk antaran ini.");
        }
        return null;
    }

    private Reply updateStatus(JsonObject user, JsonObject d, JsonObject b) {
        Reply denied = driverGuard(user, d, false);
        if (denied != null) return denied;
        String to = text(b, "status");
        if (to == null) return invalid("status", "Status wajib diisi.");
        to = to.toUpperCase();
        if (!NEXT.containsKey(to)) return invalid("status", "Status " + to + " tidak dikenal.");
        String from = str(d, "status");
        if (!NEXT.get(from).contains(to)) return invalid("status", "Status antaran tidak dapat diubah dari " + from + " ke " + to + ".");
        if ("FAILED".equals(to) && text(b, "notes") == null) return invalid("notes", "Alasan gagal kirim wajib diisi.");
        d.addProperty("status", to);
        if (text(b, "notes") != null) d.addProperty("notes", text(b, "notes"));
        if ("DELIVERED".equals(to)) d.addProperty("delivered_at", StubStore.now());
        d.addProperty("updated_at", StubStore.now());
        return ok(200, db.deliveryJson(d, true), "Status antaran diperbarui ke " + to + ".");
    }

    private Reply storePayment(JsonObject user, JsonObject d, JsonObject b) {
        Reply denied = driverGuard(user, d, true);
        if (denied != null) return denied;
        Map<String, String> errs = new LinkedHashMap<>();
        String type = text(b, "payment_type");
        if (type == null || !PAYMENT_TYPES.contains(type.toUpperCase())) errs.put("payment_type", "Jenis pembayaran harus COD, CBD atau TOP.");
        Double amount = dbl(b, "amount");
        if (amount == null || !(amount > 0) || amount.isInfinite()) errs.put("amount", "Nominal pembayaran harus lebih besar dari 0.");
        String status = text(b, "status") == null ? "PAID" : text(b, "status").toUpperCase();
        if (!PAYMENT_STATUSES.contains(status)) errs.put("status", "Status pembayaran tidak dikenal.");
        if (!errs.isEmpty()) return invalid(errs);
        JsonObject order = find(db.orders, num(d, "order_id"));
        if (db.isPaid(order)) return invalid("order_id", "Order " + str(order, "order_number") + " sudah lunas.");
        JsonObject p = new JsonObject();
        p.addProperty("id", StubStore.nextId(db.payments));
        p.addProperty("order_id", num(order, "id"));
        p.addProperty("delivery_id", num(d, "id"));
        p.addProperty("amount", amount);
        p.addProperty("payment_type", type.toUpperCase());
        p.addProperty("status", status);
        copy(b, p, "reference", "notes");
        p.addProperty("paid_at", "PAID".equals(status) ? StubStore.now() : null);
        p.addProperty("created_at", StubStore.now());
        p.addProperty("received_by", num(user, "id"));
        db.payments.add(p);
        return ok(201, db.paymentJson(p), "Pembayaran berhasil dicatat.");
    }

    private Reply storePod(JsonObject user, JsonObject d, JsonObject b) {
        Reply denied = driverGuard(user, d, false);
        if (denied != null) return denied;
        Map<String, String> errs = new LinkedHashMap<>();
        if (text(b, "recipient_name") == null) errs.put("recipient_name", "Nama penerima wajib diisi.");
        if (text(b, "signature_data") == null) errs.put("signature_data", "Tanda tangan penerima wajib diisi.");
        String photo = text(b, "photo_base64");
        if (photo != null && image(photo) == null) errs.put("photo_base64", "Foto bukti bukan Base64 yang valid.");
        checkCoordinate(b, "latitude", 90, errs);
        checkCoordinate(b, "longitude", 180, errs);
        if (!errs.isEmpty()) return invalid(errs);
        if (!NEXT.get(str(d, "status")).contains("DELIVERED")) {
            return invalid("status", "Antaran berstatus " + str(d, "status") + " belum dapat diselesaikan.");
        }
        long id = StubStore.nextId(db.pods);
        JsonObject p = new JsonObject();
        p.addProperty("id", id);
        p.addProperty("delivery_id", num(d, "id"));
        copy(b, p, "proof_type", "recipient_name", "signature_data");
        p.add("photo_base64", JsonNull.INSTANCE);
        String path = photo == null ? null : "pods/pod-" + id + ".jpg";
        if (path != null) db.files.put("/storage/" + path, image(photo));
        p.addProperty("file_path", path);
        p.addProperty("file_url", path == null ? null : root + "/storage/" + path);
        copy(b, p, "latitude", "longitude", "notes");
        p.addProperty("created_at", StubStore.now());
        db.pods.add(p);
        d.addProperty("status", "DELIVERED");
        d.addProperty("delivered_at", str(p, "created_at"));
        d.addProperty("updated_at", str(p, "created_at"));
        return ok(201, p.deepCopy(), "Bukti serah terima tersimpan.");
    }

    private Reply listPods(JsonObject user, JsonObject d) {
        if (d == null) return fail(404, "Antaran tidak ditemukan.");
        if (!db.seesDelivery(user, d)) return fail(403, "Akses ditolak.");
        JsonArray out = new JsonArray();
        for (JsonObject p : db.pods) if (num(p, "delivery_id") == num(d, "id")) out.add(p.deepCopy());
        return ok(200, out, "OK");
    }

    // ── GPS, visits, price approvals ───────────────────────────────────────

    private Reply storeGps(JsonObject user, JsonObject b) {
        Map<String, String> errs = new LinkedHashMap<>();
        if (dbl(b, "latitude") == null) errs.put("latitude", "Latitude wajib diisi.");
        if (dbl(b, "longitude") == null) errs.put("longitude", "Longitude wajib diisi.");
        checkCoordinate(b, "latitude", 90, errs);
        checkCoordinate(b, "longitude", 180, errs);
        if (!errs.isEmpty()) return invalid(errs);
        JsonObject g = new JsonObject();
        g.addProperty("id", StubStore.nextId(db.gpsLogs));
        g.addProperty("user_id", num(user, "id"));
        copy(b, g, "latitude", "longitude", "accuracy", "speed", "heading");
        g.addProperty("recorded_at", text(b, "recorded_at") != null ? text(b, "recorded_at") : StubStore.now());
        g.addProperty("created_at", StubStore.now());
        db.gpsLogs.add(g);
        JsonObject out = g.deepCopy();
        out.add("user", StubStore.userJson(user));
        out.addProperty("is_online", true);
        out.addProperty("status", "ONLINE");
        return ok(201, out, "Lokasi tersimpan.");
    }

    private Reply listActivity(JsonObject user, Map<String, String> q) {
        String preset = q.get("date_preset");
        String date = q.get("date");
        LocalDate day = null;
        if (preset != null && !preset.isEmpty()) {
            if (!Arrays.asList("today", "yesterday").contains(preset)) return invalid("date_preset", "date_preset harus today atau yesterday.");
            day = "today".equals(preset) ? LocalDate.now() : LocalDate.now().minusDays(1);
        } else if (date != null && !date.isEmpty()) {
            try {
                day = LocalDate.parse(date);
            } catch (RuntimeException e) {
                return invalid("date", "Format tanggal harus YYYY-MM-DD.");
            }
        }
        long sales = hasRole(user, "sales", "canvasing") ? num(user, "id") : intParam(q.get("sales_id"), 0);
        LocalDate want = day;
        return page(newestFirst(where(db.activityLogs, l -> (sales == 0 || num(l, "sales_id") == sales)
                && (want == null || want.equals(StubStore.day(str(l, "created_at")))))), q, JsonObject::deepCopy);
    }

    private Reply storeActivity(JsonObject user, JsonObject b) {
        Map<String, String> errs = new LinkedHashMap<>();
        String action = text(b, "action_type");
        if (action == null || !Arrays.asList("CHECKIN", "TRANSACTION").contains(action.toUpperCase())) {
            errs.put("action_type", "Jenis aktivitas harus CHECKIN atau TRANSACTION.");
        }
        JsonObject tenant = find(db.tenants, num(b, "tenant_id"));
        if (b.has("tenant_id") && !b.get("tenant_id").isJsonNull() && tenant == null) errs.put("tenant_id", "Toko tidak ditemukan.");
        else if (tenant == null && text(b, "tenant_code") == null && text(b, "tenant_name") == null) errs.put("tenant_id", "Toko wajib diisi.");
        checkCoordinate(b, "latitude", 90, errs);
        checkCoordinate(b, "longitude", 180, errs);
        if (!errs.isEmpty()) return invalid(errs);
        for (JsonObject t : db.tenants) if (tenant == null && text(b, "tenant_code") != null && text(b, "tenant_code").equalsIgnoreCase(str(t, "code"))) tenant = t;
        JsonObject l = new JsonObject();
        l.addProperty("id", StubStore.nextId(db.activityLogs));
        l.addProperty("sales_id", num(user, "id"));
        l.addProperty("action_type", action.toUpperCase());
        if (tenant != null) l.addProperty("tenant_id", num(tenant, "id"));
        else l.add("tenant_id", JsonNull.INSTANCE);
        l.addProperty("tenant_code", text(b, "tenant_code") != null ? text(b, "tenant_code") : str(tenant, "code"));
        l.addProperty("tenant_name", text(b, "tenant_name") != null ? text(b, "tenant_name") : str(tenant, "name"));
        copy(b, l, "latitude", "longitude", "accuracy", "notes");
        l.addProperty("created_at", StubStore.now());
        db.activityLogs.add(l);
        return ok(201, l.deepCopy(), "Aktivitas tercatat.");
    }

    private Reply storePriceApproval(JsonObject user, JsonObject b) {
        Map<String, String> errs = new LinkedHashMap<>();
        JsonObject tenant = find(db.tenants, num(b, "tenant_id"));
        if (b.has("tenant_id") && !b.get("tenant_id").isJsonNull() && tenant == null) errs.put("tenant_id", "Toko tidak ditemukan.");
        else if (tenant == null && text(b, "tenant_name") == null) errs.put("tenant_name", "Nama toko wajib diisi.");
        if (text(b, "product_name") == null) errs.put("product_name", "Produk wajib diisi.");
        if (text(b, "strata_tier") == null) errs.put("strata_tier", "Tier strata wajib diisi.");
        if (num(b, "order_qty") < 1) errs.put("order_qty", "Jumlah order minimal 1.");
        if (num(b, "price_strata") <= 0) errs.put("price_strata", "Harga strata harus lebih besar dari 0.");
        if (!errs.isEmpty()) return invalid(errs);
        long id = StubStore.nextId(db.priceApprovals);
        JsonObject a = new JsonObject();
        a.addProperty("id", id);
        a.addProperty("approval_code", String.format("APR-%05d", id));
        if (tenant != null) a.addProperty("tenant_id", num(tenant, "id"));
        else a.add("tenant_id", JsonNull.INSTANCE);
        a.addProperty("tenant_name", text(b, "tenant_name") != null ? text(b, "tenant_name") : str(tenant, "name"));
        a.addProperty("sales_id", num(user, "id"));
        a.addProperty("sales_name", str(user, "name"));
        copy(b, a, "product_name", "strata_tier", "order_qty", "price_normal", "price_strata", "notes");
        a.addProperty("total_estimated", num(b, "order_qty") * num(b, "price_strata"));
        a.addProperty("status", "PENDING");
        a.add("admin_notes", JsonNull.INSTANCE);
        a.addProperty("created_at", StubStore.now());
        db.priceApprovals.add(a);
        return ok(201, a.deepCopy(), "Pengajuan harga strata terkirim.");
    }
}
