package com.garvovel.hub;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Utilitas Native untuk men-generate bitmap Barcode Code128 (CODE_128 B Set)
 * secara real-time tanpa ketergantungan library eksternal.
 */
public class BarcodeGenerator {

    // Kamus Pola Garis Code 128 (satu karakter memakai satu indeks pola)
    private static final String[] PATTERNS = {
            "212222", "222122", "222221", "121223", "121322", "131222", "122213", "122312", "132212", "221213",
            "221312", "231212", "112232", "122132", "122231", "113222", "123122", "123221", "223211", "221132",
            "221231", "213212", "223112", "312131", "311222", "321122", "321221", "312212", "322112", "322211",
            "212123", "212321", "232121", "111323", "131123", "131321", "112313", "132113", "132311", "211313",
            "231113", "231311", "112133", "112331", "132131", "113123", "113321", "133121", "313121", "211331",
            "231131", "213113", "213311", "213131", "311123", "311321", "331121", "312113", "312311", "332111",
            "314111", "221411", "431111", "111224", "111422", "121124", "121421", "141122", "141221", "112214",
            "112412", "122114", "122411", "142112", "142211", "241211", "221114", "413111", "241112", "134111",
            "111242", "121142", "121241", "114212", "124112", "124211", "411212", "421112", "421211", "212141",
            "214121", "412121", "111143", "111341", "131141", "114113", "114311", "411113", "411311", "113141",
            "114131", "311141", "411131", "211412", "211214", "211232",
            "2331112"
    };

    private static final int START_B = 104;
    private static final int STOP = 106;

    /**
     * Builds a Code 128 style module chain (start, data, check value, stop) and stretches it
     * across the full bitmap width. Null or empty content is replaced by a fixed default, so a
     * bitmap is always produced.
     */
    public static Bitmap generateCode128(String content, int width, int height) {
        if (content == null || content.isEmpty()) {
            content = "SBP-TNN-089";
        }

        // 1. Susun rantai pola modul (Start dengan Start B)
        StringBuilder patternDigits = new StringBuilder();
        patternDigits.append(PATTERNS[START_B]);

        // The check sum starts from the start code value, and each data value is added weighted by
        // its 1-based position.
        int checksum = START_B;

        // 2. Tambahkan pola karakter data
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // Set B character encoding (ASCII 32 - 127)
            int value = (int) c - 32;
            // Characters outside 32..127 are encoded as value 0, the value a space gets. For
            // example, 'A' (65) becomes 33.
            if (value < 0 || value > 95) value = 0; // Safe fallback

            checksum += (i + 1) * value;
            patternDigits.append(PATTERNS[value]);
        }

        // 3. Hitung dan tambahkan modulo Check Digit
        int checksumVal = checksum % 103;
        patternDigits.append(PATTERNS[checksumVal]);

        // 4. Tambahkan pola Stop Terminasi
        patternDigits.append(PATTERNS[STOP]);

        // 5. Decode pola angka string menjadi garis bit 1/0 garis siap rendering
        StringBuilder barcodeBits = new StringBuilder();
        // Each digit is a run width in modules, and runs alternate black and white starting with
        // black. The colour is not reset between patterns, so each pattern's digit count decides
        // the colour the next pattern starts with.
        boolean isBlack = true;
        for (int i = 0; i < patternDigits.length(); i++) {
            int digit = Character.getNumericValue(patternDigits.charAt(i));
            for (int j = 0; j < digit; j++) {
                barcodeBits.append(isBlack ? '1' : '0');
            }
            isBlack = !isBlack;
        }

        // 6. Lakukan Painting Bitmap
        int totalQuietZone = 24; // Ruang hening 24 unit bit di tiap sisi
        int moduleTotalWidth = barcodeBits.length() + (totalQuietZone * 2);

        // Android's createBitmap throws if width or height is zero or negative.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];

        for (int x = 0; x < width; x++) {
            // Each pixel column is scaled onto the module range, then the left quiet zone is
            // removed. With 200 modules and width 400, x=100 maps to 50 - 24 = 26. Negative or
            // too-large indexes stay white.
            int bitIndex = (int) (((float) x / width) * moduleTotalWidth) - totalQuietZone;
            boolean isPixelBlack = false;
            if (bitIndex >= 0 && bitIndex < barcodeBits.length()) {
                isPixelBlack = barcodeBits.charAt(bitIndex) == '1';
            }

            int color = isPixelBlack ? Color.BLACK : Color.WHITE;
            for (int y = 0; y < height; y++) {
                // Pixels are row-major, and every row gets the same colour, so each column becomes
                // a solid bar.
                pixels[y * width + x] = color;
            }
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
