/*
 * Builds ESC/POS-style byte arrays for thermal receipt printers: a delivery payment receipt, a
 * printer test page, a store barcode sticker, and sales-order and direct-sale receipts. Every
 * public method is static and creates its own EscPosBuilder sized to the given column width. Each
 * method chains alignment, bold, size, text, two-column and divider calls in print order, then
 * returns build(). The only state shared between calls is CURRENCY_FORMAT, built once in the
 * static block and used for every "Rp" amount. Missing inputs are replaced with fixed fallback
 * text or amounts rather than rejected.
 */
package com.garvovel.hub.printer;

import android.graphics.Bitmap;

import com.garvovel.hub.model.DeliveryDto;
import com.garvovel.hub.model.OrderItemDto;
import com.garvovel.hub.model.User;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ReceiptFormatter {

    // Currency amounts with Indonesian grouping, e.g. 75.000
    private static final DecimalFormat CURRENCY_FORMAT;

    static {
        // The Indonesian locale's symbols are still overridden explicitly, so the output does not
        // depend on that locale's defaults: 402000 prints as "402.000" and 1234567 as "1.234.567".
        // The pattern has no fraction digits, so only whole amounts appear.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("id", "ID"));
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        CURRENCY_FORMAT = new DecimalFormat("#,###", symbols);
    }

    /**
     * Builds the delivery receipt from delivery, driver and payment data. Each field falls back
     * independently: null delivery, driver or payment method, and zero or negative bill or tender
     * amounts, all still produce a complete receipt. The total and change are then derived from
     * the amounts that were actually used.
     */
    public static byte[] formatPosReceipt(DeliveryDto delivery, User driver, String paymentMethod, long billAmount, long tenderAmount, int columnWidth) {
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        // Header
        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .textLine("PT CONTOH NIAGA")
                .bold(false)
                .textLine("STRUK BUKTI PEMBAYARAN KASIR POS")
                .textLine("Sistem Distribusi Resmi")
                .alignLeft()
                .divider('=');

        // Details
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        // The timestamp is the moment of printing, not a time taken from the delivery. 'WIB' is a
        // quoted literal, so it is appended as text and no time-zone conversion happens.
        String timeStr = sdf.format(new Date());

        // The default number is "SJ-" plus the last four digits of the current epoch milliseconds,
        // so it ranges from SJ-0 to SJ-9999. For example, a time of ...51234 ms gives "SJ-1234".
        String sjNumber = "SJ-" + (System.currentTimeMillis() % 10000);
        String storeName = "Toko Berkah Mandiri";
        // The driver's name and vehicle plate fall back separately, so a driver with a name but no
        // plate prints the real name with the default plate.
        String driverName = (driver != null && driver.getName() != null) ? driver.getName() : "Driver SBP";
        String vehiclePlate = (driver != null && driver.getVehiclePlate() != null) ? driver.getVehiclePlate() : "B-9812-SBP";

        // Precedence is a non-empty delivery number, then "SJ-" plus a positive id (id 42 gives
        // "SJ-42"), then the time-based default. A blank tenant name keeps the default store name.
        if (delivery != null) {
            if (delivery.getDeliveryNumber() != null && !delivery.getDeliveryNumber().isEmpty()) {
                sjNumber = delivery.getDeliveryNumber();
            } else if (delivery.getId() > 0) {
                sjNumber = "SJ-" + delivery.getId();
            }
            if (delivery.getTenantName() != null && !delivery.getTenantName().isEmpty()) {
                storeName = delivery.getTenantName();
            }
        }

        builder.textLine("Waktu  : " + timeStr)
                .textLine("No.SJ  : " + sjNumber)
                .textLine("Toko   : " + storeName)
                .textLine("Driver : " + driverName + " (" + vehiclePlate + ")")
                .divider('-');

        // Items
        long calculatedTotal = 0;
        int totalQty = 0;
        // Set only when the order has a non-null, non-empty item list. It decides whether the
        // fixed rows below are printed instead.
        boolean hasRealItems = false;

        if (delivery != null && delivery.getOrder() != null) {
            List<OrderItemDto> items = delivery.getOrder().getItems();
            if (items != null && !items.isEmpty()) {
                hasRealItems = true;
                for (OrderItemDto item : items) {
                    int qty = item.getQuantity();
                    totalQty += qty;
                    String prodName = item.getProductName() != null ? item.getProductName() : "Produk SBP";
                    // Each subtotal is rounded to a whole amount before it is added, so
                    // calculatedTotal is the sum of the rounded figures printed on the rows, not
                    // of the raw subtotals.
                    long subtotal = Math.round(item.getSubtotal());
                    calculatedTotal += subtotal;

                    // Each item row has "quantity x name" on the left and the formatted amount on
                    // the right. For example, 24 and 96000 give "24x Sambal Sachet 600g" beside
                    // "Rp 96.000".
                    String leftCol = qty + "x " + prodName;
                    String rightCol = "Rp " + CURRENCY_FORMAT.format(subtotal);
                    builder.twoColumn(leftCol, rightCol);
                }
            }
        }

        // Placeholder items when there are no real ones
        if (!hasRealItems) {
             // These four rows replace any real items, and the two assignments below overwrite the
             // totals so they match the rows: 4 × 24 = 96 pieces, and 96.000 + 94.992 + 106.008 +
             // 105.000 = 402.000.
             builder.twoColumn("24x Sambal Sachet 600g", "Rp 96.000")
                    .twoColumn("24x Sambal Botol 600ml", "Rp 94.992")
                    .twoColumn("24x Sambal Prem Sachet", "Rp 106.008")
                    .twoColumn("24x Sambal Prem Botol", "Rp 105.000");
             totalQty = 96;
             calculatedTotal = 402000L;
        }

        builder.divider('-');

        // Financials
        long finalTotal = billAmount > 0 ? billAmount : (calculatedTotal > 0 ? calculatedTotal : 402000L);
        // finalTotal uses a positive billAmount first, then the item total, then 402000. A
        // non-positive tender is treated as exact payment, and change never goes below zero. For
        // example, bill 0, items 402000 and tender 500000 give change 98000, which prints as "Rp
        // 98.000". Tender 300000 against 402000 gives change 0.
        long tender = tenderAmount > 0 ? tenderAmount : finalTotal;
        long change = Math.max(0, tender - finalTotal);

        // A null or empty method prints as "TUNAI". Any other text is printed exactly as given.
        String method = (paymentMethod != null && !paymentMethod.isEmpty()) ? paymentMethod : "TUNAI";

        // The pieces count in the label is the summed item quantity, or 96 when the fixed rows
        // were used. The amount shown is finalTotal, which may differ from the sum of the printed
        // rows when billAmount is positive.
        builder.bold(true)
                .twoColumn("TOTAL TAGIHAN (" + totalQty + " Pcs)", "Rp " + CURRENCY_FORMAT.format(finalTotal))
                .bold(false)
                .twoColumn("METODE PEMBAYARAN", method)
                .twoColumn("JUMLAH DITERIMA", "Rp " + CURRENCY_FORMAT.format(tender))
                .bold(true)
                .twoColumn("KEMBALIAN", "Rp " + CURRENCY_FORMAT.format(change))
                .bold(false)
                .divider('=');

        // Footer
        builder.alignCenter()
                .bold(true)
                .textLine("*** STATUS: LUNAS (PAID) ***")
                .bold(false)
                .textLine("TERIMA KASIH ATAS KERJASAMANYA")
                .textLine("Barang telah diterima dalam kondisi baik")
                .textLine("Customer Care: 0812-CONTOHNIAGA")
                .newLine()
                .cut();

        // The footer, including the paid status line, is added whatever the tender and change
        // values are.
        return builder.build();
    }

    /**
     * Prints a diagnostic page showing the printer's name, its MAC address, the column width and
     * the current time, plus sample two-column rows, so a user can check alignment at the chosen
     * width. A null name or MAC address prints as "Unknown" or "N/A".
     */
    public static byte[] formatTestReceipt(String printerName, String macAddress, int columnWidth) {
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB TEST")
                .sizeNormal()
                .bold(false)
                .textLine("Thermal Printer Diagnostic")
                .divider('=');

        // The paper label is derived only from the width: any width up to EscPosBuilder.WIDTH_58MM
        // is labelled 58mm, and anything wider is labelled 80mm.
        builder.alignLeft()
                .textLine("Printer  : " + (printerName != null ? printerName : "Unknown"))
                .textLine("MAC Addr : " + (macAddress != null ? macAddress : "N/A"))
                .textLine("Lebar    : " + columnWidth + " Karakter (" + (columnWidth <= EscPosBuilder.WIDTH_58MM ? "58mm" : "80mm") + ")")
                .textLine("Waktu    : " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .divider('-');

        // These fixed rows show how twoColumn places short left text against right-aligned text at
        // the configured width.
        builder.twoColumn("Kolom Kiri", "Kolom Kanan")
                .twoColumn("Test Baris 1", "Rp 123.456")
                .twoColumn("Test Baris 2", "BERHASIL")
                .divider('=');

        builder.alignCenter()
                .bold(true)
                .textLine("PRINTER SIAP DIGUNAKAN")
                .bold(false)
                .textLine("Contoh Niaga Delivery App")
                .cut();

        return builder.build();
    }

    /**
     * Formats a tenant barcode sticker and actual Bitmap for printing on a POS thermal printer.
     */
    public static byte[] formatTenantBarcodeSticker(String storeName, String barcodeCode, Bitmap barcodeBitmap, int columnWidth) {
        // The header comes first, then the store name, then the bitmap, then the code in large
        // text, then the instructions. The code text is printed even when no bitmap is supplied.
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .bold(false)
                .textLine("STICKER BARCODE TENAN RESMI (QRIS)")
                .textLine("PT CONTOH NIAGA")
                .divider('=');

        // Whitespace-only names are skipped entirely, and any other name is printed without its
        // leading and trailing spaces.
        if (storeName != null && !storeName.trim().isEmpty()) {
            builder.bold(true)
                    .textLine(storeName.trim())
                    .bold(false);
        }

        builder.divider('-');

        // Print actual Bitmap image of the QR/Barcode code
        if (barcodeBitmap != null) {
            builder.printBitmap(barcodeBitmap);
        }

        // A null or blank code prints as "SBP-TNN-089"; any other code is printed trimmed.
        String code = (barcodeCode != null && !barcodeCode.trim().isEmpty()) ? barcodeCode.trim() : "SBP-TNN-089";

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine(code)
                .sizeNormal()
                .bold(false)
                .divider('-')
                .textLine("Tempel pada etalase toko")
                .textLine("Pindai untuk Transaksi Sales/Delivery")
                .divider('=')
                .cut();

        return builder.build();
    }

    /**
     * Formats a SBP HUB printing ticket for Sales staff.
     * Optimized for 58mm and 80mm thermal POS printers.
     */
    public static byte[] formatSalesOrderReceipt(String orderNumber, String storeName, String storeCode, String salesName,
                                                 long totalAmount, int totalQty, String paymentMethod,
                                                 int item1Qty, long item1Subtotal, int item2Qty, long item2Subtotal,
                                                 int item3Qty, long item3Subtotal, int item4Qty, long item4Subtotal,
                                                 int columnWidth) {
        // This version takes four fixed product slots. A slot prints only when its quantity is
        // positive, and its subtotal is ignored otherwise. The total row uses the caller's
        // totalAmount and totalQty as given; nothing is summed from the slots.
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .textLine("PT CONTOH NIAGA")
                .bold(false)
                .textLine("STRUK RINGKASAN ORDER (SALES)")
                .alignLeft()
                .divider('=');

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        builder.textLine("Waktu  : " + sdf.format(new Date()))
                .textLine("No.Ord : " + orderNumber)
                .textLine("Sales  : " + salesName)
                .textLine("Toko   : " + storeName + " (" + storeCode + ")")
                .divider('-');

        // List packages
        if (item1Qty > 0) {
            // Slot labels are fixed text, so slot 1 always prints as "Sambal Sachet" whatever
            // product the caller intends.
            builder.twoColumn(item1Qty + "x Sambal Sachet", "Rp " + CURRENCY_FORMAT.format(item1Subtotal));
        }
        if (item2Qty > 0) {
            builder.twoColumn(item2Qty + "x Sambal Botol", "Rp " + CURRENCY_FORMAT.format(item2Subtotal));
        }
        if (item3Qty > 0) {
            builder.twoColumn(item3Qty + "x Prem Sachet", "Rp " + CURRENCY_FORMAT.format(item3Subtotal));
        }
        if (item4Qty > 0) {
            builder.twoColumn(item4Qty + "x Prem Botol", "Rp " + CURRENCY_FORMAT.format(item4Subtotal));
        }

        builder.divider('-')
                .bold(true)
                .twoColumn("TOTAL (" + totalQty + " Ktn)", "Rp " + CURRENCY_FORMAT.format(totalAmount))
                .bold(false)
                .twoColumn("METODE BAYAR", paymentMethod);
        // The extra row appears when the method contains "TOP" in any letter case. If the text
        // also contains "HARI", the method text itself is shown. For example, "top 30 hari" shows
        // "top 30 hari", "TOP" shows "Tempo Pembayaran", and "TUNAI" adds no row.
        if ("TOP".equalsIgnoreCase(paymentMethod) || (paymentMethod != null && paymentMethod.toUpperCase().contains("TOP"))) {
            // Show the payment method text itself when it names a day count
            String topDesc = (paymentMethod != null && paymentMethod.toUpperCase().contains("HARI")) ? paymentMethod : "Tempo Pembayaran";
            builder.twoColumn("SKEMA TOP", topDesc);
        }
        builder.divider('=');

        builder.alignCenter()
                .textLine("* Siap Diteruskan ke Antaran Delivery *")
                .textLine("TERIMA KASIH ATAS PESANANNYA")
                .feed(3)
                .cut();

        return builder.build();
    }

    /**
     * Formats a SBP HUB printing ticket for Canvaser direct sales.
     * Optimized for 58mm and 80mm thermal POS printers.
     */
    public static byte[] formatCanvasingReceipt(String orderNumber, String storeName, String storeCode, String canvasserName,
                                                long totalAmount, int totalQty, String paymentMethod,
                                                int item1Qty, long item1Subtotal, int item2Qty, long item2Subtotal,
                                                int item3Qty, long item3Subtotal, int item4Qty, long item4Subtotal,
                                                int columnWidth) {
        // The layout matches the fixed-slot sales receipt except for the transaction labels, the
        // footer, an always-present STATUS row, and the lack of any TOP check.
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .textLine("PT CONTOH NIAGA")
                .bold(false)
                .textLine("STRUK PENJUALAN LANGSUNG")
                .alignLeft()
                .divider('=');

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        builder.textLine("Waktu    : " + sdf.format(new Date()))
                .textLine("No.Trx   : " + orderNumber)
                .textLine("Petugas  : " + canvasserName)
                .textLine("Outlet   : " + storeName + " (" + storeCode + ")")
                .divider('-');

        // List packages
        if (item1Qty > 0) {
            builder.twoColumn(item1Qty + "x Sambal Sachet", "Rp " + CURRENCY_FORMAT.format(item1Subtotal));
        }
        if (item2Qty > 0) {
            builder.twoColumn(item2Qty + "x Sambal Botol", "Rp " + CURRENCY_FORMAT.format(item2Subtotal));
        }
        if (item3Qty > 0) {
            builder.twoColumn(item3Qty + "x Prem Sachet", "Rp " + CURRENCY_FORMAT.format(item3Subtotal));
        }
        if (item4Qty > 0) {
            builder.twoColumn(item4Qty + "x Prem Botol", "Rp " + CURRENCY_FORMAT.format(item4Subtotal));
        }

        // The paid-and-finished status row is printed unconditionally, whatever paymentMethod
        // holds.
        builder.divider('-')
                .bold(true)
                .twoColumn("TOTAL (" + totalQty + " Ktn)", "Rp " + CURRENCY_FORMAT.format(totalAmount))
                .bold(false)
                .twoColumn("METODE BAYAR", paymentMethod)
                .bold(true)
                .twoColumn("STATUS", "LUNAS & SELESAI")
                .bold(false)
                .divider('=');

        builder.alignCenter()
                .textLine("* Transaksi Langsung di Tempat (Canvasing) *")
                .textLine("BARANG DITERIMA DALAM KONDISI BAIK")
                .textLine("TERIMA KASIH ATAS TRANSAKSINYA")
                .feed(3)
                .cut();

        return builder.build();
    }

    /**
     * Formats a SBP HUB printing ticket for Sales staff using a DYNAMIC list of OrderItemDto products.
     * Optimized for 58mm and 80mm thermal POS printers.
     */
    public static byte[] formatSalesOrderReceipt(String orderNumber, String storeName, String storeCode, String salesName,
                                                 long totalAmount, int totalQty, String paymentMethod,
                                                 List<OrderItemDto> items, int columnWidth) {
        // This is the list-based counterpart of the fixed-slot sales receipt. Rows come from items
        // in list order, a null or empty list prints no rows, and totalAmount and totalQty are
        // still the caller's values rather than sums of the rows.
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .textLine("PT CONTOH NIAGA")
                .bold(false)
                .textLine("STRUK RINGKASAN ORDER (SALES)")
                .alignLeft()
                .divider('=');

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        builder.textLine("Waktu  : " + sdf.format(new Date()))
                .textLine("No.Ord : " + orderNumber)
                .textLine("Sales  : " + salesName)
                .textLine("Toko   : " + storeName + " (" + storeCode + ")")
                .divider('-');

        // List dynamic packages
        if (items != null && !items.isEmpty()) {
            for (OrderItemDto item : items) {
                int quantity = item.getQuantity();
                // The name is taken from the item's own product name first, then from its nested
                // product's name, and finally from "Produk SBP" when both are null.
                String prodName = item.getProductName() != null ? item.getProductName() :
                        (item.getProduct() != null && item.getProduct().getName() != null ? item.getProduct().getName() : "Produk SBP");
                // Rounding affects only the printed row; the rounded values are not summed into
                // the total line.
                long subtotal = Math.round(item.getSubtotal());
                builder.twoColumn(quantity + "x " + prodName, "Rp " + CURRENCY_FORMAT.format(subtotal));
            }
        }

        builder.divider('-')
                .bold(true)
                .twoColumn("TOTAL (" + totalQty + " Ktn)", "Rp " + CURRENCY_FORMAT.format(totalAmount))
                .bold(false)
                .twoColumn("METODE BAYAR", paymentMethod);

        // This uses the same rule as the fixed-slot version: any method containing "TOP" adds a
        // row, which shows the method text when it also contains "HARI".
        if ("TOP".equalsIgnoreCase(paymentMethod) || (paymentMethod != null && paymentMethod.toUpperCase().contains("TOP"))) {
            String topDesc = (paymentMethod != null && paymentMethod.toUpperCase().contains("HARI")) ? paymentMethod : "Tempo Pembayaran";
            builder.twoColumn("SKEMA TOP", topDesc);
        }
        builder.divider('=');

        builder.alignCenter()
                .textLine("* Siap Diteruskan ke Antaran Delivery *")
                .textLine("TERIMA KASIH ATAS PESANANNYA")
                .feed(3)
                .cut();

        return builder.build();
    }

    /**
     * Formats a SBP HUB printing ticket for Canvaser direct sales using a DYNAMIC list of OrderItemDto products.
     * Optimized for 58mm and 80mm thermal POS printers.
     */
    public static byte[] formatCanvasingReceipt(String orderNumber, String storeName, String storeCode, String canvasserName,
                                                long totalAmount, int totalQty, String paymentMethod,
                                                List<OrderItemDto> items, int columnWidth) {
        // This is the list-based direct-sale receipt. The item rows and name fallback follow the
        // list-based sales receipt, and the total and status rows follow the fixed-slot
        // direct-sale receipt. Only the first footer line differs from that version.
        EscPosBuilder builder = new EscPosBuilder(columnWidth);

        builder.alignCenter()
                .bold(true)
                .sizeDouble()
                .textLine("SBP HUB")
                .sizeNormal()
                .textLine("PT CONTOH NIAGA")
                .bold(false)
                .textLine("STRUK PENJUALAN LANGSUNG")
                .alignLeft()
                .divider('=');

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm 'WIB'", new Locale("id", "ID"));
        builder.textLine("Waktu    : " + sdf.format(new Date()))
                .textLine("No.Trx   : " + orderNumber)
                .textLine("Petugas  : " + canvasserName)
                .textLine("Outlet   : " + storeName + " (" + storeCode + ")")
                .divider('-');

        // List dynamic packages
        if (items != null && !items.isEmpty()) {
            for (OrderItemDto item : items) {
                int quantity = item.getQuantity();
                String prodName = item.getProductName() != null ? item.getProductName() :
                        (item.getProduct() != null && item.getProduct().getName() != null ? item.getProduct().getName() : "Produk SBP");
                long subtotal = Math.round(item.getSubtotal());
                builder.twoColumn(quantity + "x " + prodName, "Rp " + CURRENCY_FORMAT.format(subtotal));
            }
        }

        builder.divider('-')
                .bold(true)
                .twoColumn("TOTAL (" + totalQty + " Ktn)", "Rp " + CURRENCY_FORMAT.format(totalAmount))
                .bold(false)
                .twoColumn("METODE BAYAR", paymentMethod)
                .bold(true)
                .twoColumn("STATUS", "LUNAS & SELESAI")
                .bold(false)
                .divider('=');

        builder.alignCenter()
                .textLine("* Transaksi SBP HUB *")
                .textLine("BARANG DITERIMA DALAM KONDISI BAIK")
                .textLine("TERIMA KASIH ATAS TRANSAKSINYA")
                .feed(3)
                .cut();

        return builder.build();
    }
}
