/*
 * Binds the delivery-role screens (delivery list, payment, proof of delivery and driver account)
 * to their views and wires every tap to tab switching, filtering, paging, payment, proof capture,
 * GPS and logout routines. setupCoreListeners handles the role badge, the bottom navigation and a
 * GPS status listener on the shared GpsTrackerManager, whose events are turned into short status
 * texts on the GPS pill. initDeliveryViews must run before setupDeliveryListeners, because each
 * handler is attached only to a field that lookup has already filled. The handlers share filter,
 * page, sub-tab and selected-delivery state in fields that the render and load routines read.
 */
package com.garvovel.hub;

import android.app.DatePickerDialog;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.garvovel.hub.gps.GpsTrackerManager;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.GpsLogDto;
import com.garvovel.hub.model.User;
import com.garvovel.hub.session.SessionListener;
import com.garvovel.hub.session.SessionManager;
import java.util.Calendar;

/**
 * Implementing SessionListener lets the GPS error handler pass an HTTP 401 from the upload path
 * straight into onSessionExpired.
 */
public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Taps on these four navigation tabs map to selectTab indices 0 to 3. btnGoToPod and
     * btnPodEmptyAction jump to the same indices directly.
     */
    private LinearLayout navTab1, navTab2, navTab3, navTab4;

    // Views - Delivery
    private LinearLayout viewDelivList, viewDelivPos, viewDelivPod, viewDelivAkun;
    private View headerDelivManagement, btnDelivSuratJalanPill;
    private ProgressBar pbDelivListLoading;
    private View layoutDelivListEmpty, layoutDelivListError;
    private TextView tvDelivListErrorMessage, tvDelivEmptyMessage, tvDelivPageIndicator, tvDelivGpsStatusPill;
    private TextView tvPosTenantName, tvPosCashSummary, tvPosSuratJalanNumber;
    private TextView tvPosPaymentBadge, tvPosBillAmount, tvSigPlaceholder, tvPhotoTimestamp, tvPhotoGpsCoords, tvDriverKasTunai, tvDriverKasTransfer, tvDriverKasTotal, tvDriverKasCount;
    private Button btnDelivListRetry;
    private LinearLayout containerDelivItems;
    private View btnPosMethodCash, btnPosMethodTransfer, btnReceiptModal, btnClearSignature, btnDelivLogoutPill,
            btnGoToPod, btnDelivEdcOnlinePill, btnDelivVerifikasiPill, boxPhotoProof, btnFinishDelivery, btnPodEmptyAction, btnCheckPaymentHistory;
    private TextView tabDelivOnGoing, tabDelivHistory, tvCheckPaymentHistoryLabel, btnPodEmptyActionText;
    private View layoutDelivHistoryFilter, layoutDelivPagination, layoutPosActive, layoutPodActive, layoutPosEmpty, layoutPodEmpty,
            headerDelivPos, headerDelivPod, containerPhotoWatermark, containerPhotoPlaceholder;
    private TextView tvPodEmptyTitle, tvPodEmptySubtitle;
    private TextView btnDelivFilterCalendar, btnDelivFilterMonth, btnDelivFilterAll, tvDelivFilterStatus;
    private TextView btnDelivPrevPage, btnDelivNextPage;
    private ImageView ivPhotoIconPod, ivRealPhotoPreview;
    private TextView tvPhotoLabelPod, tvBadgePhotoTaken;

    private SignaturePadView signaturePad;
    private EditText etPodRecipientName;
    private TextView tvActiveRoleBadge;
    private ImageView ivLogout;

    /**
     * Most GPS callbacks update the pill only while this equals "delivery". The 401, 403 and 429
     * error texts are shown whatever the role.
     */
    private String currentRole = "delivery";
    private TextView tvDriverProfileName, tvDriverProfileVehicle;
    private ImageView ivDriverProfilePhoto;
    private View btnChangeDriverProfilePhoto;

    private GpsTrackerManager gpsTrackerManager;

    // Delivery Sub-Tabs & Filters
    private boolean isDelivHistorySelected = false;
    /**
     * Each filter button resets delivCurrentPage to 1, so changing the filter never leaves the
     * user on a page past the new result set.
     */
    private int delivFilterType = 1; // 0 = All, 1 = Month, 2 = Calendar
    /**
     * Each pick replaces this with a fresh Calendar.getInstance() and then sets the year, month
     * and day. The hour, minute and second are therefore those of the moment of picking, not
     * midnight.
     */
    private Calendar delivFilterCalendar = Calendar.getInstance();
    /**
     * One-based page number. Previous stops at 1, and Next increments it with no upper limit
     * checked in this class.
     */
    private int delivCurrentPage = 1;

    /**
     * Read at click time by the payment-history check and by the empty-POD action. It may be null
     * when nothing is selected.
     */
    private DeliveryDto currentSelectedDelivery;

    /**
     * The badge's clickability is decided once, from the user held by SessionManager at call time.
     * It becomes a mode-selection trigger only for sales or canvasing users and is made inert
     * otherwise, including when no user is logged in.
     */
    private void setupCoreListeners() {
        if (tvActiveRoleBadge != null) {
            User currentUser = SessionManager.getInstance(this).getCurrentUser();
            if (currentUser != null && (currentUser.isSales() || currentUser.isCanvasing())) {
                tvActiveRoleBadge.setClickable(true);
                tvActiveRoleBadge.setFocusable(true);
                tvActiveRoleBadge.setOnClickListener(v -> showSalesModeSelectionDialog(false));
            } else {
                tvActiveRoleBadge.setClickable(false);
                tvActiveRoleBadge.setFocusable(false);
            }
        }

        if (ivLogout != null) {
            ivLogout.setOnClickListener(v -> performLogout());
        }

        if (navTab1 != null) navTab1.setOnClickListener(v -> selectTab(0));
        if (navTab2 != null) navTab2.setOnClickListener(v -> selectTab(1));
        if (navTab3 != null) navTab3.setOnClickListener(v -> selectTab(2));
        if (navTab4 != null) navTab4.setOnClickListener(v -> selectTab(3));

        // Initialize GPS tracker listener
        gpsTrackerManager = GpsTrackerManager.getInstance(this);
        gpsTrackerManager.setStatusListener(new GpsTrackerManager.GpsStatusListener() {
            @Override
            public void onLocationAcquired(Location location) {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Aktif");
                    }
                });
            }

            @Override
            public void onGpsUploadSuccess(GpsLogDto log) {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Terkirim");
                    }
                });
            }

            @Override
            public void onGpsUploadError(String message, int httpCode) {
                // Errors are chosen by HTTP status. 401 also ends the session, 403 and 429 only
                // relabel the pill, and anything else reports the offline queue. For example, a
                // 500 with 3 queued logs shows "Offline (3)", and with 0 queued it shows "GPS
                // Gagal".
                runOnUiThread(() -> {
                    if (httpCode == 401) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("Sesi Habis");
                        }
                        onSessionExpired();
                    } else if (httpCode == 403) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("Akses Ditolak");
                        }
                    } else if (httpCode == 429) {
                        if (tvDelivGpsStatusPill != null) {
                            tvDelivGpsStatusPill.setText("GPS Throttled");
                        }
                    } else {
                        if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                            // Guarded so that a callback arriving while the manager field is unset
                            // reads as an empty queue instead of throwing.
                            int queued = gpsTrackerManager != null ? gpsTrackerManager.getQueueSize() : 0;
                            tvDelivGpsStatusPill.setText(queued > 0 ? "Offline (" + queued + ")" : "GPS Gagal");
                        }
                    }
                });
            }

            @Override
            public void onPermissionRequired() {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("Izin Lokasi");
                    }
                });
            }

            @Override
            public void onLocationServiceDisabled() {
                runOnUiThread(() -> {
                    if (tvDelivGpsStatusPill != null && "delivery".equals(currentRole)) {
                        tvDelivGpsStatusPill.setText("GPS Mati");
                    }
                    // The dialog is raised even when the role is not "delivery"; only the pill
                    // text depends on the role.
                    showGpsServiceDisabledDialog();
                });
            }
        });
    }

    /**
     * Each lookup returns null when the id is absent from the layout currently set as content,
     * which is why every later listener and callback checks for null. Call this only after the
     * content view has been set.
     */
    private void initDeliveryViews() {
        viewDelivList = findViewById(R.id.viewDelivList);
        viewDelivPos = findViewById(R.id.viewDelivPos);
        viewDelivPod = findViewById(R.id.viewDelivPod);
        viewDelivAkun = findViewById(R.id.viewDelivAkun);
        headerDelivManagement = findViewById(R.id.headerDelivManagement);
        btnDelivSuratJalanPill = findViewById(R.id.btnDelivSuratJalanPill);
        tvDelivGpsStatusPill = findViewById(R.id.tvDelivGpsStatusPill);
        pbDelivListLoading = findViewById(R.id.pbDelivListLoading);
        layoutDelivListEmpty = findViewById(R.id.layoutDelivListEmpty);
        layoutDelivListError = findViewById(R.id.layoutDelivListError);
        tvDelivListErrorMessage = findViewById(R.id.tvDelivListErrorMessage);
        btnDelivListRetry = findViewById(R.id.btnDelivListRetry);
        containerDelivItems = findViewById(R.id.containerDelivItems);

        tabDelivOnGoing = findViewById(R.id.tabDelivOnGoing);
        tabDelivHistory = findViewById(R.id.tabDelivHistory);
        tvDelivEmptyMessage = findViewById(R.id.tvDelivEmptyMessage);

        layoutDelivHistoryFilter = findViewById(R.id.layoutDelivHistoryFilter);
        btnDelivFilterCalendar = findViewById(R.id.btnDelivFilterCalendar);
        btnDelivFilterMonth = findViewById(R.id.btnDelivFilterMonth);
        btnDelivFilterAll = findViewById(R.id.btnDelivFilterAll);
        tvDelivFilterStatus = findViewById(R.id.tvDelivFilterStatus);

        layoutDelivPagination = findViewById(R.id.layoutDelivPagination);
        btnDelivPrevPage = findViewById(R.id.btnDelivPrevPage);
        tvDelivPageIndicator = findViewById(R.id.tvDelivPageIndicator);
        btnDelivNextPage = findViewById(R.id.btnDelivNextPage);

        // POS Hub
        tvPosSuratJalanNumber = findViewById(R.id.tvPosSuratJalanNumber);
        tvPosTenantName = findViewById(R.id.tvPosTenantName);
        tvPosPaymentBadge = findViewById(R.id.tvPosPaymentBadge);
        headerDelivPos = findViewById(R.id.headerDelivPos);
        btnDelivEdcOnlinePill = findViewById(R.id.btnDelivEdcOnlinePill);
        tvPosBillAmount = findViewById(R.id.tvPosBillAmount);
        tvPosCashSummary = findViewById(R.id.tvPosCashSummary);
        btnPosMethodCash = findViewById(R.id.btnPosMethodCash);
        btnPosMethodTransfer = findViewById(R.id.btnPosMethodTransfer);
        btnCheckPaymentHistory = findViewById(R.id.btnCheckPaymentHistory);
        tvCheckPaymentHistoryLabel = findViewById(R.id.tvCheckPaymentHistoryLabel);
        btnReceiptModal = findViewById(R.id.btnReceiptModal);
        btnGoToPod = findViewById(R.id.btnGoToPod);

        layoutPosActive = findViewById(R.id.layoutPosActive);
        layoutPosEmpty = findViewById(R.id.layoutPosEmpty);

        // POD Hub
        headerDelivPod = findViewById(R.id.headerDelivPod);
        btnDelivVerifikasiPill = findViewById(R.id.btnDelivVerifikasiPill);
        signaturePad = findViewById(R.id.signaturePad);
        tvSigPlaceholder = findViewById(R.id.tvSigPlaceholder);
        btnClearSignature = findViewById(R.id.btnClearSignature);
        boxPhotoProof = findViewById(R.id.boxPhotoProof);
        containerPhotoPlaceholder = findViewById(R.id.containerPhotoPlaceholder);
        ivPhotoIconPod = findViewById(R.id.ivPhotoIconPod);
        tvPhotoLabelPod = findViewById(R.id.tvPhotoLabelPod);
        ivRealPhotoPreview = findViewById(R.id.ivRealPhotoPreview);
        tvBadgePhotoTaken = findViewById(R.id.tvBadgePhotoTaken);
        containerPhotoWatermark = findViewById(R.id.containerPhotoWatermark);
        tvPhotoTimestamp = findViewById(R.id.tvPhotoTimestamp);
        tvPhotoGpsCoords = findViewById(R.id.tvPhotoGpsCoords);
        etPodRecipientName = findViewById(R.id.etPodRecipientName);
        btnFinishDelivery = findViewById(R.id.btnFinishDelivery);

        layoutPodActive = findViewById(R.id.layoutPodActive);
        layoutPodEmpty = findViewById(R.id.layoutPodEmpty);
        tvPodEmptyTitle = findViewById(R.id.tvPodEmptyTitle);
        tvPodEmptySubtitle = findViewById(R.id.tvPodEmptySubtitle);
        btnPodEmptyAction = findViewById(R.id.btnPodEmptyAction);
        btnPodEmptyActionText = findViewById(R.id.btnPodEmptyActionText);

        // Profile
        tvDriverKasTunai = findViewById(R.id.tvDriverKasTunai);
        tvDriverKasTransfer = findViewById(R.id.tvDriverKasTransfer);
        tvDriverKasTotal = findViewById(R.id.tvDriverKasTotal);
        tvDriverKasCount = findViewById(R.id.tvDriverKasCount);
        btnDelivLogoutPill = findViewById(R.id.btnDelivLogoutPill);
        tvDriverProfileName = findViewById(R.id.tvDriverProfileName);
        tvDriverProfileVehicle = findViewById(R.id.tvDriverProfileVehicle);
        ivDriverProfilePhoto = findViewById(R.id.ivDriverProfilePhoto);
        btnChangeDriverProfilePhoto = findViewById(R.id.btnChangeDriverProfilePhoto);
    }

    /**
     * Attaches handlers only to views that initDeliveryViews found. Sub-tab switches reload the
     * list, while filter and page changes only re-render.
     */
    private void setupDeliveryListeners() {
        if (btnChangeDriverProfilePhoto != null) {
            btnChangeDriverProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        }
        if (ivDriverProfilePhoto != null) {
            ivDriverProfilePhoto.setOnClickListener(v -> showChangeProfilePhotoDialog());
        }

        // Sub-tab switchers
        if (tabDelivOnGoing != null) {
            // Returning to ongoing keeps the current page number, whereas the history tab below
            // resets it to 1. Both re-render first, so the tab state updates before the reload
            // starts.
            tabDelivOnGoing.setOnClickListener(v -> {
                isDelivHistorySelected = false;
                renderCurrentDeliverySubTab();
                loadDeliveries();
            });
        }
        if (tabDelivHistory != null) {
            tabDelivHistory.setOnClickListener(v -> {
                isDelivHistorySelected = true;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
                loadDeliveries();
            });
        }

        // Filters
        if (btnDelivFilterCalendar != null) {
            btnDelivFilterCalendar.setOnClickListener(v -> {
                // The picker opens on the last chosen date, or on today if none is held.
                Calendar cal = delivFilterCalendar != null ? delivFilterCalendar : Calendar.getInstance();
                DatePickerDialog dpd = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
                    delivFilterCalendar = Calendar.getInstance();
                    delivFilterCalendar.set(year, month, dayOfMonth);
                    // Type 2 marks an exact-day filter. Only renderCurrentDeliverySubTab is
                    // called, so the already loaded list is shown again without a server reload.
                    delivFilterType = 2;
                    delivCurrentPage = 1;
                    renderCurrentDeliverySubTab();
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            });
        }

        if (btnDelivFilterMonth != null) {
            // The callback's month is zero-based like Calendar.MONTH, and the day is forced to 1.
            // Picking month index 2 therefore stores the first day of that month with filter type
            // 1.
            btnDelivFilterMonth.setOnClickListener(v -> showMonthPickerDialog(delivFilterCalendar, (year, month) -> {
                delivFilterCalendar = Calendar.getInstance();
                delivFilterCalendar.set(year, month, 1);
                delivFilterType = 1;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
            }));
        }

        if (btnDelivFilterAll != null) {
            btnDelivFilterAll.setOnClickListener(v -> {
                // Type 0 ignores delivFilterCalendar but leaves it unchanged, so switching back to
                // the month or day picker starts from the previous choice.
                delivFilterType = 0;
                delivCurrentPage = 1;
                renderCurrentDeliverySubTab();
            });
        }

        // Pagination
        if (btnDelivPrevPage != null) {
            btnDelivPrevPage.setOnClickListener(v -> {
                // The guard keeps the page at 1 or above; a tap on the first page does nothing.
                if (delivCurrentPage > 1) {
                    delivCurrentPage--;
                    renderCurrentDeliverySubTab();
                }
            });
        }
        if (btnDelivNextPage != null) {
            btnDelivNextPage.setOnClickListener(v -> {
                // No maximum is enforced here, so the page count is left to
                // renderCurrentDeliverySubTab.
                delivCurrentPage++;
                renderCurrentDeliverySubTab();
            });
        }

        if (btnDelivSuratJalanPill != null) {
            btnDelivSuratJalanPill.setClickable(true);
            btnDelivSuratJalanPill.setFocusable(true);
            // Forces a list reload from any sub-tab, after a short toast.
            btnDelivSuratJalanPill.setOnClickListener(v -> {
                Toast.makeText(this, "Memperbarui data Surat Jalan...", Toast.LENGTH_SHORT).show();
                loadDeliveries();
            });
        }

        if (headerDelivPos != null) {
            // The POS and POD headers are explicitly made non-interactive, so taps on them do
            // nothing.
            headerDelivPos.setClickable(false);
            headerDelivPos.setFocusable(false);
        }
        if (btnDelivEdcOnlinePill != null) {
            btnDelivEdcOnlinePill.setOnClickListener(v -> Toast.makeText(this, "📶 EDC Online: Terhubung Mesin POS Bank BCA & BRI", Toast.LENGTH_SHORT).show());
        }

        if (btnDelivListRetry != null) {
            btnDelivListRetry.setOnClickListener(v -> loadDeliveries());
        }
        if (btnPosMethodCash != null) {
            // The method codes "TUNAI" and "TRANSFER" are passed unchanged to the confirmation
            // dialog.
            btnPosMethodCash.setOnClickListener(v -> showConfirmPaymentDialog("TUNAI"));
        }
        if (btnPosMethodTransfer != null) {
            btnPosMethodTransfer.setOnClickListener(v -> showConfirmPaymentDialog("TRANSFER"));
        }
        if (btnCheckPaymentHistory != null) {
            // The delivery is read when the button is tapped, not when the listener is attached,
            // so it reflects the latest selection and may be null.
            btnCheckPaymentHistory.setOnClickListener(v -> checkPaymentStatusFromServer(currentSelectedDelivery));
        }
        if (btnReceiptModal != null) {
            btnReceiptModal.setOnClickListener(v -> showThermalReceiptDialog());
        }
        if (btnGoToPod != null) {
            btnGoToPod.setOnClickListener(v -> selectTab(2));
        }

        if (headerDelivPod != null) {
            headerDelivPod.setClickable(false);
            headerDelivPod.setFocusable(false);
        }

        if (btnDelivVerifikasiPill != null) {
            btnDelivVerifikasiPill.setOnClickListener(v -> Toast.makeText(this, "Verifikasi Digital Contoso: TTD & Foto Terhubung Server", Toast.LENGTH_SHORT).show());
        }

        if (tvDelivGpsStatusPill != null) {
            tvDelivGpsStatusPill.setOnClickListener(v -> {
                // gpsTrackerManager is dereferenced without a null check, so setupCoreListeners
                // must have run before this pill can be tapped. The checks run in order:
                // permission first, then the location service, and only then status. For example,
                // not tracking with 2 queued shows "GPS Tracking Siap (2 antrian offline)" and
                // then starts tracking.
                if (!gpsTrackerManager.hasLocationPermission()) {
                    showLocationRationaleDialog();
                } else if (!gpsTrackerManager.isLocationEnabled()) {
                    showGpsServiceDisabledDialog();
                } else {
                    int queued = gpsTrackerManager.getQueueSize();
                    boolean tracking = gpsTrackerManager.isTracking();
                    String statusMsg = tracking ? "GPS Tracking Aktif" : "GPS Tracking Siap";
                    if (queued > 0) {
                        statusMsg += " (" + queued + " antrian offline)";
                    }
                    Toast.makeText(this, statusMsg, Toast.LENGTH_SHORT).show();
                    if (!tracking) {
                        gpsTrackerManager.startTracking();
                    }
                }
            });
        }

        if (signaturePad != null) {
            // Only a true signal hides the placeholder; a false signal leaves it as it is. The
            // clear button is what shows the placeholder again.
            signaturePad.setOnSignedListener(signed -> {
                if (signed && tvSigPlaceholder != null) {
                    tvSigPlaceholder.setVisibility(View.GONE);
                }
            });
        }
        if (btnClearSignature != null) {
            btnClearSignature.setOnClickListener(v -> {
                // Both the pad and the placeholder are reset, so the hint reappears over an empty
                // canvas.
                if (signaturePad != null) signaturePad.clear();
                if (tvSigPlaceholder != null) tvSigPlaceholder.setVisibility(View.VISIBLE);
                Toast.makeText(this, "Kanvas TTD Direset", Toast.LENGTH_SHORT).show();
            });
        }

        if (boxPhotoProof != null) {
            // The camera check and the capture both go through checkCameraAndLaunchPodCapture,
            // which is not called from any other handler in this class.
            boxPhotoProof.setOnClickListener(v -> checkCameraAndLaunchPodCapture());
        }

        if (btnFinishDelivery != null) {
            // Submission is handled entirely by performSubmitPodDelivery; this handler adds no
            // checks of its own.
            btnFinishDelivery.setOnClickListener(v -> performSubmitPodDelivery());
        }

        if (btnPodEmptyAction != null) {
            btnPodEmptyAction.setOnClickListener(v -> {
                // The selection is copied to a local variable once, so the null check and the paid
                // check read the same object. No selection or a paid delivery goes to tab 0, and
                // an unpaid delivery goes to tab 1.
                DeliveryDto d = currentSelectedDelivery;
                if (d == null || isDeliveryPaid(d)) {
                    selectTab(0);
                } else {
                    selectTab(1);
                }
            });
        }

        if (btnDelivLogoutPill != null) {
            // Both this pill and ivLogout call the same performLogout routine.
            btnDelivLogoutPill.setOnClickListener(v -> performLogout());
        }
    }
}
