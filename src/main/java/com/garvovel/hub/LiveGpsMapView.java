/*
 * Shows fleet GPS positions as labelled pins on a Leaflet map that runs inside this WebView.
 * Construction loads an inline HTML page whose script defines window.setFleetMarkers and
 * window.focusFleetMarker, and the Java methods drive the map only by posting evaluateJavascript
 * calls to those functions. Log lists are flattened into plain maps, serialized with Gson and
 * spliced into the script text as a JSON array. The last list passed to renderFleetTelemetry is
 * kept and replayed in onPageFinished, because calls made while the page loads hit the typeof
 * guard and do nothing. An optional listener hears about load completion and main-frame load
 * errors.
 */
package com.garvovel.hub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.garvovel.hub.model.GpsLogDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveGpsMapView extends WebView {

    /**
     * Reports the outcome of loading the map page; both methods are called from the WebViewClient
     * callbacks installed in init.
     */
    public interface MapLoadListener {
        void onMapLoaded();
        void onMapError();
    }

    /**
     * Null means nobody is notified; every callback checks it first. A listener set after the page
     * has finished gets no onMapLoaded for that load.
     */
    private MapLoadListener loadListener;

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public void setMapLoadListener(MapLoadListener listener) {
        this.loadListener = listener;
    }

    // Menyimpan data terakhir jika map masih loading asinkron Leaflet
    private List<GpsLogDto> cachedLogs = null;

    /**
     * All three constructors end in init, so code-created and XML-inflated views get the same
     * settings, client and page.
     */
    public LiveGpsMapView(Context context) {
        super(context);
        init();
    }

    public LiveGpsMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LiveGpsMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The order matters: settings and the client are installed before loadDataWithBaseURL, so the
     * onPageFinished for this load reaches the client that replays cached logs.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    private void init() {
        // Transparent until the page paints its own background colour.
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = getSettings();
        // Both Leaflet and the marker functions called from renderFleetTelemetry and focusLocation
        // are page script, so nothing on the map works without this.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden; the page also
        // turns off Leaflet's own zoom control.
        settings.setBuiltInZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // By now the inline script has run, so setFleetMarkers exists and a replay of
                // cachedLogs takes effect instead of hitting the typeof guard.
                super.onPageFinished(view, url);
                // Setelah Leaflet selesai dimuat sempurna di internet, render data tertunda jika ada
                if (cachedLogs != null) {
                    // This call stores the same list in cachedLogs again and posts a fresh script,
                    // so markers queued during loading appear once the page is ready.
                    renderFleetTelemetry(cachedLogs);
                }
                if (loadListener != null) {
                    loadListener.onMapLoaded();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // From API 23 the overload below reports main-frame errors, and its super call
                // lands here as well.
                if (loadListener != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    // This overload carries no request, so no main-frame filter can be applied
                    // here; the version check keeps newer devices from getting onMapError twice
                    // for one failure.
                    loadListener.onMapError();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself counts as a map error; a failed subresource,
                // such as one tile or the remote Leaflet script, is reported to the WebView but
                // not to the listener.
                if (request != null && request.isForMainFrame()) {
                    if (loadListener != null) {
                        loadListener.onMapError();
                    }
                }
            }
        });

        // Menyuntikkan tag HTML Leaflet standar secara mandiri (Gratis tanpa API Key)
        String mapHtml = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "  <meta charset=\"utf-8\" />\n" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
                "  <link rel=\"stylesheet\" href=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.css\" />\n" +
                "  <script src=\"https://unpkg.com/leaflet@1.9.4/dist/leaflet.js\"></script>\n" +
                "  <style>\n" +
                "    * { margin:0; padding:0; box-sizing: border-box; }\n" +
                "    html, body, #map { width: 100%; height: 100%; background: #F4F6F8; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; }\n" +
                "    .sbp-pin {\n" +
                "      display: inline-flex;\n" +
                "      align-items: center;\n" +
                "      background: #FFFFFF;\n" +
                "      border-radius: 6px;\n" +
                "      padding: 4px 8px;\n" +
                "      box-shadow: 0 1px 4px rgba(23, 54, 93, 0.18);\n" +
                "      border: 1.5px solid #17365D;\n" +
                "      font-size: 11px;\n" +
                "      font-weight: 700;\n" +
                "      color: #182230;\n" +
                "      white-space: nowrap;\n" +
                "      cursor: pointer;\n" +
                "      transform: translate(-50%, -50%);\n" +
                "    }\n" +
                "    .sbp-pin.moving {\n" +
                "      border-color: #247A4B;\n" +
                "      color: #247A4B;\n" +
                "    }\n" +
                "    .sbp-pin.offline {\n" +
                "      border-color: #94A3B8;\n" +
                "      color: #64748B;\n" +
                "      background: #F8FAFC;\n" +
                "    }\n" +
                "    .sbp-pin .dot {\n" +
                "      width: 8px;\n" +
                "      height: 8px;\n" +
                "      border-radius: 50%;\n" +
                "      margin-right: 6px;\n" +
                "      background: #17365D;\n" +
                "    }\n" +
                "    .sbp-pin.moving .dot {\n" +
                "      background: #247A4B;\n" +
                "    }\n" +
                "    .sbp-pin.offline .dot {\n" +
                "      background: #94A3B8;\n" +
                "    }\n" +
                "    .leaflet-popup-content-wrapper {\n" +
                "      border-radius: 8px;\n" +
                "      box-shadow: 0 2px 8px rgba(0,0,0,0.15);\n" +
                "      border: 1px solid #D7DEE7;\n" +
                "      padding: 2px;\n" +
                "    }\n" +
                "    .leaflet-popup-content {\n" +
                "      margin: 10px 12px;\n" +
                "      font-size: 12px;\n" +
                "      line-height: 1.4;\n" +
                "      color: #182230;\n" +
                "    }\n" +
                "    .popup-title { font-weight: 700; font-size: 13px; color: #17365D; margin-bottom: 2px; }\n" +
                "    .popup-sub { font-size: 11px; color: #596579; margin-bottom: 4px; }\n" +
                "    .popup-badge { display: inline-block; padding: 2px 6px; border-radius: 4px; font-size: 10px; font-weight: 600; }\n" +
                "    .popup-badge.active { background: #E6F4EA; color: #247A4B; }\n" +
                "    .popup-badge.idle { background: #E9EEF3; color: #17365D; }\n" +
                "    .popup-badge.offline { background: #F1F5F9; color: #64748B; }\n" +
                "    .leaflet-control-attribution { font-size: 9px !important; opacity: 0.6; }\n" +
                "  </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "  <div id=\"map\"></div>\n" +
                "  <script>\n" +
                "    var map = L.map('map', {\n" +
                "      center: [-6.2900, 106.8100],\n" +
                "      zoom: 13,\n" +
                "      zoomControl: false,\n" +
                "      attributionControl: false\n" +
                "    });\n" +
                "    L.tileLayer('https://tile.openstreetmap.de/{z}/{x}/{y}.png', { maxZoom: 19, attribution: '&copy; OpenStreetMap contributors' }).addTo(map);\n" +
                "\n" +
                "    var activeMarkers = [];\n" +
                "\n" +
                "    function escapeHtml(s) {\n" +
                "      return String(s == null ? '' : s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;').replace(/'/g, '&#39;');\n" +
                "    }\n" +
                "\n" +
                "    function createCustomPin(name, plate, isMoving, isOnline) {\n" +
                "      var cls = isOnline ? (isMoving ? 'sbp-pin moving' : 'sbp-pin') : 'sbp-pin offline';\n" +
                "      var label = escapeHtml(name) + (plate ? ' (' + escapeHtml(plate) + ')' : '');\n" +
                "      var html = '<div class=\"' + cls + '\"><span class=\"dot\"></span>' + label + '</div>';\n" +
                "      return L.divIcon({ className: '', html: html, iconSize: [140, 26], iconAnchor: [70, 13] });\n" +
                "    }\n" +
                "\n" +
                "    window.setFleetMarkers = function(fleetList) {\n" +
                "      activeMarkers.forEach(function(m) { map.removeLayer(m); });\n" +
                "      activeMarkers = [];\n" +
                "      if (!fleetList || fleetList.length === 0) {\n" +
                "        return;\n" +
                "      }\n" +
                "      var bounds = [];\n" +
                "      fleetList.forEach(function(item) {\n" +
                "        var isOnline = Boolean(item.is_online === true || item.status === 'ONLINE');\n" +
                "        var isMoving = isOnline && Boolean(item.speed && item.speed > 3);\n" +
                "        var icon = createCustomPin(item.name, item.plate, isMoving, isOnline);\n" +
                "        var marker = L.marker([item.lat, item.lng], { icon: icon }).addTo(map);\n" +
                "        marker.driverName = item.name;\n" +
                "        var badgeCls = isOnline ? (isMoving ? 'popup-badge active' : 'popup-badge idle') : 'popup-badge offline';\n" +
                "        var statusText = isOnline ? (isMoving ? 'Bergerak: ' + Math.round(item.speed) + ' km/jam' : 'Standby / Aktif') : 'Offline (Aplikasi Belum Dibuka)';\n" +
                "        var popupHtml = '<div class=\"popup-title\">' + escapeHtml(item.name) + '</div>' +\n" +
                "          '<div class=\"popup-sub\">Armada: <b>' + escapeHtml(item.plate || 'Armada SBP') + '</b></div>' +\n" +
                "          '<div style=\"margin: 4px 0;\"><span class=\"' + badgeCls + '\">' + statusText + '</span></div>' +\n" +
                "          '<div style=\"font-size:10px; color:#748094; margin-top:4px;\">Koordinat: ' + item.lat.toFixed(5) + ', ' + item.lng.toFixed(5) + '</div>' +\n" +
                "          (item.time ? '<div style=\"font-size:10px; color:#748094;\">Waktu: ' + escapeHtml(item.time) + '</div>' : '');\n" +
                "        marker.bindPopup(popupHtml);\n" +
                "        activeMarkers.push(marker);\n" +
                "        bounds.push([item.lat, item.lng]);\n" +
                "      });\n" +
                "      if (bounds.length === 1) {\n" +
                "        map.setView(bounds[0], 15);\n" +
                "      } else if (bounds.length > 1) {\n" +
                "        map.fitBounds(bounds, { padding: [35, 35] });\n" +
                "      }\n" +
                "    };\n" +
                "\n" +
                "    window.focusFleetMarker = function(lat, lng, name) {\n" +
                "      map.flyTo([lat, lng], 16, { duration: 0.8 });\n" +
                "      for (var i = 0; i < activeMarkers.length; i++) {\n" +
                "        if (activeMarkers[i].driverName && activeMarkers[i].driverName.indexOf(name) >= 0) {\n" +
                "          activeMarkers[i].openPopup();\n" +
                "          break;\n" +
                "        }\n" +
                "      }\n" +
                "    };\n" +
                "\n" +
                "    window.focusSales = function(lat, lng, name) {\n" +
                "      window.focusFleetMarker(lat, lng, name);\n" +
                "    };\n" +
                "  </script>\n" +
                "</body>\n" +
                "</html>";

        // The https base URL gives the inline page a web origin for its remote stylesheet, script
        // and tiles. The page starts at a fixed centre at zoom 13. setFleetMarkers removes every
        // existing pin, adds one per item, then centres at zoom 15 for a single point or fits all
        // points with 35 px padding.
        loadDataWithBaseURL("https://unpkg.com/", mapHtml, "text/html", "UTF-8", null);
    }

    /**
     * Merender koleksi rute Armada GPS Driver
     */
    public void renderFleetTelemetry(List<GpsLogDto> logs) {
        // Stored before mapping so a call made while the page loads is replayed later; the
        // caller's list reference is kept as is. A null is stored too, and onPageFinished then
        // skips the replay.
        this.cachedLogs = logs;

        // Tetap kirim array kosong "[]" jika logs = null agar state map perusahaan otomatis dibersihkan dari pin-pin puncak
        List<GpsLogDto> safeLogs = logs != null ? logs : Collections.emptyList();

        // Keys match what setFleetMarkers reads: name, plate, lat, lng, speed, time, is_online and
        // status; id is sent but the page script never reads it.
        List<Map<String, Object>> mappedLogs = new ArrayList<>();
        for (GpsLogDto log : safeLogs) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", log.getId());
            // A missing user or name falls back to a fixed label, so pins never carry an empty
            // name.
            map.put("name", log.getUser() != null && log.getUser().getName() != null ? log.getUser().getName() : "Driver SBP");
            // An empty plate is falsy in the page script, so the pin label drops the parentheses
            // and the popup shows its own fallback fleet text.
            map.put("plate", log.getUser() != null && log.getUser().getVehiclePlate() != null ? log.getUser().getVehiclePlate() : "");
            map.put("lat", log.getLatitude());
            map.put("lng", log.getLongitude());
            // A null speed becomes 0, which fails the page's speed > 3 test. Example: 2.5 gives an
            // online pin marked idle; 12.4 gives a moving pin whose popup reads 12 km/jam after
            // Math.round.
            map.put("speed", log.getSpeed() != null ? log.getSpeed().floatValue() : 0.0f);
            map.put("time", log.getRecordedAt() != null ? log.getRecordedAt() : "");
            // Boolean.TRUE.equals keeps a null flag from throwing, and the status check ignores
            // case. The page tests is_online === true first, so status "online" with a null flag
            // still shows as online even though the page compares status case-sensitively.
            boolean online = Boolean.TRUE.equals(log.getIsOnline()) || "ONLINE".equalsIgnoreCase(log.getStatus());
            map.put("is_online", online);
            // A status sent by the server is passed through unchanged; only a missing one is
            // derived from the online result.
            map.put("status", log.getStatus() != null ? log.getStatus() : (online ? "ONLINE" : "OFFLINE"));
            mappedLogs.add(map);
        }

        Gson gson = new Gson();
        // The JSON array is also a valid JavaScript array literal, so it is placed directly into
        // the call. An empty or null input gives "[]", which clears every pin and leaves the view
        // where it was.
        String jsonArray = gson.toJson(mappedLogs);

        // Jalankan eksekusi skrip JS ke peramban internal
        final String js = "if(typeof window.setFleetMarkers === 'function'){ window.setFleetMarkers(" + jsonArray + "); }";
        // post runs the script on the view's UI thread, so this method can be called from any
        // thread; if the page is still loading, the typeof guard makes it a no-op and the cached
        // list covers it.
        post(() -> evaluateJavascript(js, null));
    }

    /**
     * Memicu animasi Map berpindah lokasi secara presisi.
     */
    public void focusLocation(double lat, double lng, String name) {
        // Nama di-encode sebagai literal JSON agar aman disisipkan ke skrip
        final String js = "if(typeof window.focusFleetMarker === 'function'){ window.focusFleetMarker(" + lat + ", " + lng + ", " + new Gson().toJson(name) + "); }";
        // Nothing is cached here, so a focus requested before the page loads is dropped. The page
        // flies to the point at zoom 16 regardless, then opens the popup of the first pin whose
        // driver name contains the given name.
        post(() -> evaluateJavascript(js, null));
    }
}
