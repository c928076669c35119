package com.garvovel.hub.printer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Simple ESC/POS command builder for thermal printers.
 *
 * Supports 58mm (32 chars) and 80mm (48 chars).
 * Supports raster bitmap image printing.
 */
public class EscPosBuilder {

    public static final int WIDTH_58MM = 32;
    public static final int WIDTH_80MM = 48;

    // ESC/POS command bytes
    private static final byte[] CMD_INIT = {0x1B, 0x40};                       // Initialize printer
    private static final byte[] CMD_CODEPAGE_CP437 = {0x1B, 0x74, 0x00};
    private static final byte[] CMD_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    private static final byte[] CMD_ALIGN_CENTER = {0x1B, 0x61, 0x01};
    private static final byte[] CMD_ALIGN_RIGHT = {0x1B, 0x61, 0x02};
    private static final byte[] CMD_BOLD_ON = {0x1B, 0x45, 0x01};
    private static final byte[] CMD_BOLD_OFF = {0x1B, 0x45, 0x00};
    private static final byte[] CMD_SIZE_NORMAL = {0x1D, 0x21, 0x00};
    private static final byte[] CMD_SIZE_DOUBLE_H = {0x1D, 0x21, 0x01};
    private static final byte[] CMD_SIZE_DOUBLE_W = {0x1D, 0x21, 0x10};
    private static final byte[] CMD_SIZE_DOUBLE = {0x1D, 0x21, 0x11};
    private static final byte[] CMD_UNDERLINE_ON = {0x1B, 0x2D, 0x01};
    private static final byte[] CMD_UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
    private static final byte[] CMD_CUT = {0x1D, 0x56, 0x01};

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final int columnWidth;
    private final Charset charset;

    /**
     * Create builder for the given column width.
     */
    public EscPosBuilder(int columnWidth) {
        this.columnWidth = columnWidth > 0 ? columnWidth : WIDTH_58MM;
        Charset cs;
        try {
            cs = Charset.forName("");
        } catch (Exception e) {
            try {
                cs = StandardCharsets.ISO_8859_1;
            } catch (Exception fallbackError) {
                cs = StandardCharsets.US_ASCII;
            }
        }
        this.charset = cs;
        init();
    }

    /**
     * Create builder with default 32-char width (58mm).
     */
    public EscPosBuilder() {
        this(WIDTH_58MM);
    }

    /**
     * Get the column width (chars) for layout calculations.
     */
    public int getColumnWidth() {
        return columnWidth;
    }

    // ─── Initialization & Formatting ───

    public EscPosBuilder init() {
        writeRaw(CMD_INIT);
        writeRaw(CMD_CODEPAGE_CP437);
        return this;
    }

    public EscPosBuilder alignLeft() {
        writeRaw(CMD_ALIGN_LEFT);
        return this;
    }

    public EscPosBuilder alignCenter() {
        writeRaw(CMD_ALIGN_CENTER);
        return this;
    }

    public EscPosBuilder alignRight() {
        writeRaw(CMD_ALIGN_RIGHT);
        return this;
    }

    public EscPosBuilder bold(boolean enable) {
        writeRaw(enable ? CMD_BOLD_ON : CMD_BOLD_OFF);
        return this;
    }

    public EscPosBuilder sizeNormal() {
        writeRaw(CMD_SIZE_NORMAL);
        return this;
    }

    public EscPosBuilder sizeDouble() {
        writeRaw(CMD_SIZE_DOUBLE);
        return this;
    }

    public EscPosBuilder sizeDoubleHeight() {
        writeRaw(CMD_SIZE_DOUBLE_H);
        return this;
    }

    public EscPosBuilder sizeDoubleWidth() {
        writeRaw(CMD_SIZE_DOUBLE_W);
        return this;
    }

    public EscPosBuilder underline(boolean enable) {
        writeRaw(enable ? CMD_UNDERLINE_ON : CMD_UNDERLINE_OFF);
        return this;
    }

    // ─── Text ───

    /**
     * Write text without trailing newline.
     */
    public EscPosBuilder text(String text) {
        if (text != null && !text.isEmpty()) {
            writeBytes(text.getBytes(charset));
        }
        return this;
    }

    /**
     * Write a newline.
     */
    public EscPosBuilder newLine() {
        writeBytes(new byte[]{0x0A});
        return this;
    }

    /**
     * Write a single line of text then newline.
     */
    public EscPosBuilder textLine(String text) {
        text(text);
        newLine();
        return this;
    }

    public EscPosBuilder feed(int lines) {
        if (lines <= 0) lines = 1;
        writeRaw(new byte[]{0x1B, 0x64, (byte) lines});
        return this;
    }

    // ─── Layout Helpers ───

    /**
     * Print a full-width divider line.
     *
     * @param symbol Character to repeat (e.g. '-' or '=')
     */
    public EscPosBuilder divider(char symbol) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columnWidth; i++) {
            sb.append(symbol);
        }
        return textLine(sb.toString());
    }

    /**
     * Print a dash divider line.
     */
    public EscPosBuilder divider() {
        return divider('-');
    }

    /**
     * Print a double-equals divider line.
     */
    public EscPosBuilder doubleDivider() {
        return divider('=');
    }

    /**
     * Print a two-column line with label (left) and value (right).
     * Value is right-aligned within the same line.
     *
     * @param left  Left-aligned label text
     * @param right Right-aligned value text
     */
    public EscPosBuilder twoColumn(String left, String right) {
        if (left == null) left = "";
        if (right == null) right = "";

        int rightLen = right.length();
        int maxLeftLen = columnWidth - rightLen - 1;

        if (maxLeftLen <= 0) {
            // Right value too long — print on its own line
            textLine(left);
            textLine(padLeft(right, columnWidth));
            return this;
        }

        if (left.length() <= maxLeftLen) {
            int spaces = columnWidth - left.length() - rightLen;
            StringBuilder sb = new StringBuilder();
            sb.append(left);
            for (int i = 0; i < spaces; i++) sb.append(' ');
            sb.append(right);
            return textLine(sb.toString());
        } else {
            // Left too long — wrap into multiple lines
            String firstLine = left.substring(0, maxLeftLen);
            String remaining = left.substring(maxLeftLen).trim();

            int spaces = columnWidth - firstLine.length() - rightLen;
            StringBuilder sb = new StringBuilder();
            sb.append(firstLine);
            for (int i = 0; i < spaces; i++) sb.append(' ');
            sb.append(right);
            textLine(sb.toString());

            // Print remaining text
            while (!remaining.isEmpty()) {
                int take = Math.min(remaining.length(), columnWidth);
                textLine(remaining.substring(0, take));
                remaining = remaining.substring(take).trim();
            }
            return this;
        }
    }

    /**
     * Print centered text line.
     */
    public EscPosBuilder centerText(String text) {
        alignCenter();
        textLine(text);
        alignLeft();
        return this;
    }

    // ─── Control ───

    /**
     * Feed paper, then cut on printers wider than 58mm.
     */
    public EscPosBuilder cut() {
        feed(4);
        if (columnWidth > WIDTH_58MM) {
            writeRaw(CMD_CUT);
        }
        return this;
    }

    // ─── Images ───

    /**
     * Print a bitmap image as 1-bit raster data.
     */
    public EscPosBuilder printBitmap(Bitmap source) {
        if (source == null) return this;

        try {
            int maxDots = (columnWidth <= WIDTH_58MM) ? 384 : 576;
            int targetWidth = source.getWidth();
            int targetHeight = source.getHeight();

            if (targetWidth <= 0 || targetHeight <= 0) return this;

            // Resize if wider than printer head
            if (targetWidth > maxDots) {
                float ratio = (float) maxDots / (float) targetWidth;
                targetWidth = maxDots;
                targetHeight = Math.max(1, Math.round((float) source.getHeight() * ratio));
            }

            // Raster byte width must be a multiple of 8
            int widthBytes = (targetWidth + 7) / 8;
            int alignedWidth = widthBytes * 8;

            Bitmap scaled;
            if (targetWidth != source.getWidth() || targetHeight != source.getHeight() || alignedWidth != targetWidth) {
                scaled = Bitmap.createScaledBitmap(source, alignedWidth, targetHeight, false);
            } else {
                scaled = source;
            }

            if (scaled == null) return this;

            int w = scaled.getWidth();
            int h = scaled.getHeight();
            if (w <= 0 || h <= 0) return this;

            int rowBytes = w / 8;

            // Align center
            alignCenter();

            byte[] header = {0x1D, 0x76, 0x30, 0x00,
                    (byte) (rowBytes & 0xFF), (byte) ((rowBytes >> 8) & 0xFF),
                    (byte) (h & 0xFF), (byte) ((h >> 8) & 0xFF)};
            writeBytes(header);

            int[] pixels = new int[w * h];
            scaled.getPixels(pixels, 0, w, 0, 0, w, h);

            byte[] rasterData = new byte[rowBytes * h];
            int rasterIndex = 0;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x += 8) {
                    byte b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if (x + bit < w) {
                            int pixel = pixels[y * w + (x + bit)];
                            int r = (pixel >> 16) & 0xFF;
                            int g = (pixel >> 8) & 0xFF;
                            int bl = pixel & 0xFF;
                            int a = (pixel >> 24) & 0xFF;

                            // Use standard luminance calculation
                            int luminance = (r * 30 + g * 59 + bl * 11) / 100;
                            if (a > 50 && luminance < 160) {
                                b |= (1 << (7 - bit));
                            }
                        }
                    }
                    rasterData[rasterIndex++] = b;
                }
            }

            writeBytes(rasterData);
            newLine();
            alignLeft();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Print a native Code 128 Barcode (GS k 73).
     *
     * @param text Barcode text content
     * @param height Barcode height in dots (e.g. 70)
     */
    public EscPosBuilder barcodeCode128(String text, int height) {
        if (text == null || text.isEmpty()) return this;

        int h = (height > 0) ? height : 70;

        alignCenter();
        
        // GS h n (Set barcode height)
        writeRaw(new byte[]{0x1D, 0x68, (byte) h});
        
        // GS w n (Set barcode module width)
        writeRaw(new byte[]{0x1D, 0x77, 0x02});
        
        // GS H n (Print HRI text below barcode)
        writeRaw(new byte[]{0x1D, 0x48, 0x02});
        
        // GS f n (HRI font A)
        writeRaw(new byte[]{0x1D, 0x66, 0x00});

        // GS k 73 n <barcode data>
        byte[] textBytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] barcodeCmd = new byte[textBytes.length + 6];
        
        barcodeCmd[0] = 0x1D;
        barcodeCmd[1] = 0x6B;
        barcodeCmd[2] = 0x49;
        barcodeCmd[3] = (byte) (textBytes.length + 2);
        barcodeCmd[4] = 0x7B; // code set specifier
        barcodeCmd[5] = 0x42; // code set B
        
        System.arraycopy(textBytes, 0, barcodeCmd, 6, textBytes.length);
        writeRaw(barcodeCmd);
        
        newLine();
        alignLeft();
        
        return this;
    }

    // ─── Output ───

    /**
     * Get the final byte array to send to the printer.
     */
    public byte[] build() {
        return buffer.toByteArray();
    }

    // ─── Internal ───

    private String padLeft(String s, int n) {
        int pad = n - s.length();
        if (pad <= 0) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pad; i++) sb.append(' ');
        sb.append(s);
        return sb.toString();
    }

    private void writeRaw(byte[] bytes) {
        writeBytes(bytes);
    }

    private void writeBytes(byte[] bytes) {
        try {
            buffer.write(bytes);
        } catch (IOException e) {
            // ByteArrayOutputStream won't throw, but satisfy compiler
        }
    }
}
