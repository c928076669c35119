/*
 * Supplies the date-handling and list-view helpers for the hub's history screens, turning delivery
 * and purchase-order records into filterable dates and keeping the filter chips and pagination
 * controls in step. Each record's date is pulled out of its text fields as a normalized
 * "yyyy-MM-dd" string, and that string is tested against the active filter (all, per month or per
 * day) by prefix. The month picker reports a chosen year and zero-based month through a callback.
 * The caller then uses that selection to refresh the chip and status labels and the page
 * indicator.
 */
package com.garvovel.hub;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.TenantPoDto;
import com.garvovel.hub.session.SessionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements SessionListener {

    /**
     * Receives a year and a zero-based month in the same numbering as Calendar.MONTH, so January
     * arrives as 0.
     */
    private interface OnMonthSelectedListener {
        void onMonthSelected(int year, int month);
    }

    /**
     * Returns the first date-like substring of val as zero-padded "yyyy-MM-dd", or "" for null,
     * blank or no match. The parts are only padded, never range-checked, so "2024-13-45" comes
     * back unchanged.
     */
    private String extractDateFromStr(String val) {
        if (val == null || val.trim().isEmpty()) {
            return "";
        }
        // The separated form is tried first and accepts one-digit parts, so "SJ 2024/3/7" gives
        // "2024-03-07". The year must start with 20.
        Pattern p1 = Pattern.compile("(20\\d{2})[-/](\\d{1,2})[-/](\\d{1,2})");
        Matcher m1 = p1.matcher(val);
        if (m1.find()) {
            return String.format(Locale.US, "%04d-%02d-%02d",
                Integer.parseInt(m1.group(1)),
                Integer.parseInt(m1.group(2)),
                Integer.parseInt(m1.group(3)));
        }
        // Reached only when no separated date exists. It reads eight packed digits, so
        // "PO20240307001" gives "2024-03-07".
        Pattern p2 = Pattern.compile("(20\\d{2})(\\d{2})(\\d{2})");
        Matcher m2 = p2.matcher(val);
        if (m2.find()) {
            return String.format(Locale.US, "%04d-%02d-%02d",
                Integer.parseInt(m2.group(1)),
                Integer.parseInt(m2.group(2)),
                Integer.parseInt(m2.group(3)));
        }
        return "";
    }

    /**
     * Tries the delivery's fields in a fixed priority and returns the first that yields a date.
     * The order matters because a record may carry several dates, and the earliest source in this
     * chain wins.
     */
    private String extractDeliveryDate(DeliveryDto item) {
        if (item == null) return "";
        String res = extractDateFromStr(item.getDeliveredAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(item.getCreatedAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(item.getScheduledAt());
        if (!res.isEmpty()) return res;
        // The linked order's fields are consulted only when the order object exists; otherwise the
        // chain skips straight to the delivery number.
        if (item.getOrder() != null) {
            res = extractDateFromStr(item.getOrder().getOrderedAt());
            if (!res.isEmpty()) return res;
            res = extractDateFromStr(item.getOrder().getOrderNumber());
            if (!res.isEmpty()) return res;
        }
        res = extractDateFromStr(item.getDeliveryNumber());
        if (!res.isEmpty()) return res;
        return "";
    }

    /**
     * Same first-match fallback for purchase orders: order date, then order number, then the Surat
     * Jalan number.
     */
    private String extractPoDate(TenantPoDto po) {
        if (po == null) return "";
        String res = extractDateFromStr(po.getOrderedAt());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(po.getOrderNumber());
        if (!res.isEmpty()) return res;
        res = extractDateFromStr(po.getSuratJalanNumber());
        if (!res.isEmpty()) return res;
        return "";
    }

    /**
     * Compares by string prefix, so dateStr must already be normalized "yyyy-MM-dd". Type 0
     * accepts everything, including records without a date. Types 1 and 2 reject empty dates, and
     * any other type accepts everything.
     */
    private boolean matchesDateFilter(String dateStr, int filterType, Calendar selectedDate) {
        if (filterType == 0) return true; // Filter: Semua
        if (dateStr == null || dateStr.trim().isEmpty()) return false;

        // A null selection falls back to the current moment, so the filter defaults to today or
        // this month.
        Calendar cText = selectedDate != null ? selectedDate : Calendar.getInstance();
        String pattern;
        if (filterType == 2) { // Filter: Per Tanggal
            // Calendar months are zero-based, hence the +1. A selection of 7 March 2024 builds
            // "2024-03-07".
            pattern = String.format(Locale.US, "%04d-%02d-%02d", 
                cText.get(Calendar.YEAR), cText.get(Calendar.MONTH) + 1, cText.get(Calendar.DAY_OF_MONTH));
            return dateStr.startsWith(pattern);
        } else if (filterType == 1) { // Filter: Per Bulan
            // With March 2024 selected, the pattern is "2024-03", which matches "2024-03-15" but
            // not "2024-04-01".
            pattern = String.format(Locale.US, "%04d-%02d", 
                cText.get(Calendar.YEAR), cText.get(Calendar.MONTH) + 1);
            return dateStr.startsWith(pattern);
        }
        return true;
    }

    /**
     * Offers the current month and the eleven before it, newest first. The chosen index is mapped
     * back through valueList. It does nothing when the activity is finishing or destroyed, so no
     * dialog is attached to a closing window.
     */
    private void showMonthPickerDialog(Calendar current, OnMonthSelectedListener listener) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        String[] months = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        Calendar now = Calendar.getInstance();
        final List<String> displayList = new ArrayList<>();
        final List<int[]> valueList = new ArrayList<>();
        // A copy of now is walked backwards one month per pass, which keeps now itself unchanged.
        Calendar temp = (Calendar) now.clone();
        // Current month and the 11 months before it
        for (int i = 0; i < 12; i++) {
            int yr = temp.get(Calendar.YEAR);
            int mo = temp.get(Calendar.MONTH);
            String label = months[mo] + " " + yr;
            if (i == 0) label += " (Bulan Ini)";
            displayList.add(label);
            // The month is stored zero-based so the listener receives Calendar numbering directly.
            valueList.add(new int[]{yr, mo});
            // Subtracting a month rolls the year over as needed: January 2024 is followed by
            // December 2023.
            temp.add(Calendar.MONTH, -1);
        }
        new AlertDialog.Builder(this)
            .setTitle("Pilih Bulan Riwayat")
            .setItems(displayList.toArray(new CharSequence[0]), (dialog, which) -> {
                // Guards the index against valueList so an out-of-range click reports nothing.
                if (which >= 0 && which < valueList.size()) {
                    int[] val = valueList.get(which);
                    if (listener != null) {
                        listener.onMonthSelected(val[0], val[1]);
                    }
                }
            })
            .setNegativeButton("Batal", null)
            .show();
    }

    /**
     * Highlights the chip matching filterType and greys the others. It shows the selected date on
     * the active chip and writes a status line with the item count and the given noun. A null
     * selection displays today.
     */
    private void updateFilterChipsUI(TextView btnDate, TextView btnMonth, TextView btnAll, TextView statusView, int filterType, Calendar selectedDate, int countItems, String labelNoun) {
        String[] months = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli", "Agustus", "September", "Oktober", "November", "Desember"};
        Calendar cal = selectedDate != null ? selectedDate : Calendar.getInstance();
        int yr = cal.get(Calendar.YEAR);
        int mo = cal.get(Calendar.MONTH);
        int dy = cal.get(Calendar.DAY_OF_MONTH);
        
        if (btnDate != null) {
            boolean active = filterType == 2;
            btnDate.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnDate.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
            // Abbreviates to three letters for the compact chip, e.g. "Agustus" becomes "Agu".
            String moShort = months[mo].length() > 3 ? months[mo].substring(0, 3) : months[mo];
            btnDate.setText(active ? "📅 " + dy + " " + moShort + " " + yr : "📅 Kalender");
        }
        if (btnMonth != null) {
            boolean active = filterType == 1;
            btnMonth.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnMonth.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
            btnMonth.setText(active ? "🗓️ " + months[mo] + " " + yr : "🗓️ Per Bulan");
        }
        if (btnAll != null) {
            boolean active = filterType == 0;
            btnAll.setBackgroundResource(active ? com.garvovel.hub.R.drawable.bg_filter_chip_active : com.garvovel.hub.R.drawable.bg_filter_chip_inactive);
            btnAll.setTextColor(ContextCompat.getColor(this, active ? com.garvovel.hub.R.color.white : com.garvovel.hub.R.color.gray_700));
        }
        if (statusView != null) {
            String status = filterType == 2 ? "Menampilkan Tanggal: " + dy + " " + months[mo] + " " + yr + " (" + countItems + " " + labelNoun + ")" :
                           filterType == 1 ? "Menampilkan Bulan: " + months[mo] + " " + yr + " (" + countItems + " " + labelNoun + ")" :
                           "Menampilkan Semua Riwayat (" + countItems + " " + labelNoun + ")";
            statusView.setText(status);
        }
    }

    /**
     * currentPage is 1-based. Previous is enabled above page 1 and Next below totalPages, so page
     * 1 of 1 disables both. Disabled buttons also switch to the greyed drawable and text colour.
     */
    private void updatePaginationUI(TextView btnPrev, TextView btnNext, TextView pageInd, int currentPage, int totalPages, int totalItems) {
        if (pageInd != null) pageInd.setText("Hal " + currentPage + " dari " + totalPages + " (Total " + totalItems + ")");
        if (btnPrev != null) {
            boolean canPrev = currentPage > 1;
            btnPrev.setEnabled(canPrev);
            btnPrev.setBackgroundResource(canPrev ? com.garvovel.hub.R.drawable.bg_pagination_btn : com.garvovel.hub.R.drawable.bg_pagination_btn_disabled);
            btnPrev.setTextColor(ContextCompat.getColor(this, canPrev ? com.garvovel.hub.R.color.sbp_dark : com.garvovel.hub.R.color.gray_400));
        }
        if (btnNext != null) {
            boolean canNext = currentPage < totalPages;
            btnNext.setEnabled(canNext);
            btnNext.setBackgroundResource(canNext ? com.garvovel.hub.R.drawable.bg_pagination_btn : com.garvovel.hub.R.drawable.bg_pagination_btn_disabled);
            btnNext.setTextColor(ContextCompat.getColor(this, canNext ? com.garvovel.hub.R.color.sbp_dark : com.garvovel.hub.R.color.gray_400));
        }
    }
}
