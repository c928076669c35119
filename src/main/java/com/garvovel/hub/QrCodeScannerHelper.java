/*
 * Recognises tenant QR codes, either from a ready boolean module matrix or from a grayscale camera
 * frame, and maps each one to a registered tenant. processCameraFrame rotates the area around the
 * viewfinder and resamples it into a 360×360 portrait grid. processPortraitFrame thresholds that
 * grid and finds finder-pattern candidates row by row; these are confirmed vertically and by ring
 * checks, clustered, and tried three at a time as a right-angled triangle that fixes a module
 * sampling grid. Each sampled matrix goes to matchMatrix, which first tries a byte-mode payload
 * decode and then falls back to cell-by-cell similarity against each signature's generated matrix.
 * The signature list is shared state replaced by setRegisteredTenants, and every public instance
 * method is synchronized on the helper instance.
 */
package com.garvovel.hub;

import com.garvovel.hub.model.TenantDto;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * QrCodeScannerHelper — Kamera + offline QR scanner engine, tanpa external library.
 *
 * Dua modul utama:
 * 1. Parsing matriks QR (boolean[][]).
 * 2. Analisis frame kamera nyata (byte[] grayscale per piksel).
 *
 * Scanner berbasis kamera bekerja dengan:
 * - Deteksi 3 pola sudut QR (finder pattern 1:1:3:1:1 run-length)
 * - Crosscheck vertikal untuk konfirmasi finder pattern
 * - Fit bounding box dari 3 pusat finder
 * - Sampling matriks QR dari bitmap grayscale
 * - Match ke signature tenant yang terdaftar
 */
public class QrCodeScannerHelper {

    // ==================== POINT HELPER ====================

    public static class PointF {
        /**
         * Position in ROI pixel coordinates, with moduleSize as the estimated number of pixels per
         * QR module.
         */
        public float x, y;
        public float moduleSize;
        /**
         * Number of raw detections merged into this point by clusterFinders; it weights the
         * running average and ranks clusters in tryDecodeFromFinders.
         */
        public int count = 1;
        public PointF(float x, float y, float moduleSize) {
            this.x = x; this.y = y; this.moduleSize = moduleSize; this.count = 1;
        }
        public PointF(float x, float y, float moduleSize, int count) {
            this.x = x; this.y = y; this.moduleSize = moduleSize; this.count = count;
        }
        /**
         * Euclidean distance via Math.hypot, used both for the clustering radius and for the
         * triangle side lengths.
         */
        public float distanceTo(PointF other) {
            float dx = this.x - other.x;
            float dy = this.y - other.y;
            return (float) Math.hypot(dx, dy);
        }
    }

    // ==================== FINDER PATTERN STATIC ====================

    private static void markFinder(boolean[][] isFunc, int top, int left, int size) {
        // Marks a 9×9 block from -1 to 7 relative to the corner, covering the 7×7 finder plus its
        // one-module separator; cells outside the matrix are skipped, so for left = size-7 the c =
        // 7 column (index size) is clipped.
        for (int r = -1; r <= 7; r++) {
            for (int c = -1; c <= 7; c++) {
                int mr = top + r, mc = left + c;
                if (mr >= 0 && mr < size && mc >= 0 && mc < size) isFunc[mr][mc] = true;
            }
        }
    }

    /**
     * Marks the 5×5 alignment pattern centred on the given cell, clipped to the matrix bounds.
     */
    private static void markAlignment(boolean[][] isFunc, int centerR, int centerC) {
        for (int dr = -2; dr <= 2; dr++) {
            for (int dc = -2; dc <= 2; dc++) {
                int r = centerR + dr, c = centerC + dc;
                if (r >= 0 && r < isFunc.length && c >= 0 && c < isFunc.length) isFunc[r][c] = true;
            }
        }
    }

    // ==================== MATRIX DECODER ====================

    /**
     * Decode matrix QR (bit data di luar area function module).
     */
    public static String decodePayloadFromMatrix(boolean[][] modules) {
        // At least 21 rows (version 1) are required; only the row count is checked and the rows
        // are assumed to be as long.
        if (modules == null || modules.length < 21) return null;
        int size = modules.length;
        // Size is 17 + 4·version, so 21→1, 25→2, 29→3, 33→4; only versions 1 to 4 are accepted,
        // and a size between steps is floored by integer division, e.g. 23 gives 1.
        int version = (size - 17) / 4;
        if (version < 1 || version > 4) return null;
        boolean[][] isFunction = new boolean[size][size];
        markFinder(isFunction, 0, 0, size);
        markFinder(isFunction, 0, size - 7, size);
        markFinder(isFunction, size - 7, 0, size);
        // Timing row 6 and timing column 6, between the separators.
        for (int i = 8; i < size - 8; i++) {
            isFunction[6][i] = true; isFunction[i][6] = true;
        }
        // Dark module cell, e.g. row 13, column 8 for version 1.
        int darkRow = 4 * version + 9;
        if (darkRow < size) isFunction[darkRow][8] = true;
        int[] alignCoords;
        // A single alignment centre on the diagonal at size-7 (18, 22, 26); version 1 has none.
        if (version == 2) alignCoords = new int[]{18};
        else if (version == 3) alignCoords = new int[]{22};
        else if (version == 4) alignCoords = new int[]{26};
        else alignCoords = new int[]{};
        for (int ac : alignCoords) markAlignment(isFunction, ac, ac);
        // Format-information cells beside the top-left finder: row 8 and column 8, indexes 0 to 8,
        // skipping the timing index 6.
        for (int i = 0; i <= 8; i++) {
            if (i != 6) { isFunction[8][i] = true; isFunction[i][8] = true; }
        }
        // Second format-information copy: the last 8 cells of row 8 and the bottom 8 cells of
        // column 8.
        for (int i = 0; i < 8; i++) {
            isFunction[8][size - 1 - i] = true;
            isFunction[size - 1 - i][8] = true;
        }
        // Data bits collected in reading order, which the mode, length and byte steps below
        // consume from index 0.
        List<Boolean> dataBits = new ArrayList<>();
        boolean upward = true;
        // Walks two-column strips from the right edge leftwards, reversing vertical direction
        // after each strip.
        for (int right = size - 1; right > 0; right -= 2) {
            // Skips the timing column: for size 21 the strip right edges go 20, 18, …, 8, then 6
            // becomes 5, then 3 and 1, giving pairs (5,4), (3,2), (1,0).
            if (right == 6) right--;
            int rowStart = upward ? size - 1 : 0;
            int rowEnd = upward ? -1 : size;
            int rowStep = upward ? -1 : 1;
            for (int r = rowStart; r != rowEnd; r += rowStep) {
                // Within each row the right column is read before the left one.
                for (int c = right; c >= right - 1; c--) {
                    if (!isFunction[r][c]) {
                        boolean bit = modules[r][c];
                        // The mask pattern is not read from the format cells; every non-function
                        // cell with (r + c) even is flipped.
                        if ((r + c) % 2 == 0) bit = !bit;
                        dataBits.add(bit);
                    }
                }
            }
            upward = !upward;
        }
        // Needs at least 4 mode bits plus 8 length bits.
        if (dataBits.size() < 12) return null;
        int mode = 0;
        // The mode indicator 0100 (value 4) is the QR byte mode, and any other mode returns null.
        for (int i = 0; i < 4; i++) mode = (mode << 1) | (dataBits.get(i) ? 1 : 0);
        if (mode != 4) return null;
        int len = 0;
        // 8-bit character count, so a payload holds 1 to 255 bytes; a zero length is rejected
        // below.
        for (int i = 4; i < 12; i++) len = (len << 1) | (dataBits.get(i) ? 1 : 0);
        // The payload must fit in the collected bits, e.g. len 10 needs 12 + 80 = 92 bits.
        if (len <= 0 || 12 + len * 8 > dataBits.size()) return null;
        byte[] bytes = new byte[len];
        int bitPos = 12;
        // Bytes are assembled most-significant bit first from consecutive bits, with no
        // error-correction step applied.
        for (int i = 0; i < len; i++) {
            int b = 0;
            for (int j = 0; j < 8; j++) {
                b = (b << 1) | (dataBits.get(bitPos++) ? 1 : 0);
            }
            bytes[i] = (byte) b;
        }
        // Decoded as UTF-8; malformed sequences are replaced by the String constructor rather than
        // throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Quick plausibility check that a sampled matrix has the three finder patterns where a QR code
     * places them.
     */
    public static boolean hasFinderPatterns(boolean[][] matrix) {
        if (matrix == null || matrix.length < 21) return false;
        int n = matrix.length;
        // Finder centres sit at module (3,3), (3,n-4) and (n-4,3), and each must be dark.
        if (!matrix[3][3] || !matrix[3][n - 4] || !matrix[n - 4][3]) return false;
        int whiteCount = 0;
        // Offsets two modules from a finder centre fall on its white ring.
        int[][] relWhite = {{0,-2},{0,2},{-2,0},{2,0}};
        for (int[] d : relWhite) {
            int r = d[0] + 3, c = d[1] + 3;
            // For n ≥ 21 every offset cell lies in 1..5 or n-6..n-2, so the bounds tests always
            // pass.
            if (r >= 0 && r < n && c >= 0 && c < n && !matrix[r][c]) whiteCount++;
        }
        for (int[] d : relWhite) {
            int r = d[0] + 3, c = n - 4 + d[1];
            if (r >= 0 && r < n && c >= 0 && c < n && !matrix[r][c]) whiteCount++;
        }
        for (int[] d : relWhite) {
            int r = n - 4 + d[0], c = d[1] + 3;
            if (r >= 0 && r < n && c >= 0 && c < n && !matrix[r][c]) whiteCount++;
        }
        // There are 12 ring samples, 4 per finder, and at least 8 must be white so a few damaged
        // cells are tolerated.
        return whiteCount >= 8;
    }

    // ==================== SIGNATURE & TENANT MATCHING ====================

    public static class TenantSignature {
        public final TenantDto tenant;
        public final String code;
        public final boolean[][] qrMatrix;
        public final int dimension;
        public TenantSignature(TenantDto tenant) {
            this.tenant = tenant;
            // Trimmed tenant code, or a fixed prefix plus the tenant id when the code is null;
            // this string is both the exact-match key and the generator input.
            this.code = tenant.getCode() != null ? tenant.getCode().trim() : "SBP-TNN-" + tenant.getId();
            // Reference matrix for the similarity path in matchMatrix; dimension caches its row
            // count so only same-size candidates are compared.
            this.qrMatrix = QrCodeGenerator.encodeToMatrix(this.code);
            this.dimension = qrMatrix.length;
        }
    }

    /**
     * Confidence is 1.00 for an exact registered code, 0.95 for a decoded but unregistered code,
     * or the similarity score (at least 0.82); matchSource is label text built with it.
     */
    public static class ScanResult {
        public final TenantDto tenant;
        public final String rawCode;
        public final float confidence;
        public final String matchSource;
        public ScanResult(TenantDto tenant, String rawCode, float confidence, String matchSource) {
            this.tenant = tenant; this.rawCode = rawCode;
            this.confidence = confidence; this.matchSource = matchSource;
        }
    }

    /**
     * Shared signature list, read by every matching and scanning method and replaced only under
     * the instance lock.
     */
    private final List<TenantSignature> signatures = new ArrayList<>();

    /**
     * Replaces the whole list; a null list leaves it empty, null entries are skipped, and any
     * tenant whose signature constructor throws is dropped without notice.
     */
    public synchronized void setRegisteredTenants(List<TenantDto> tenants) {
        signatures.clear();
        if (tenants != null) {
            for (TenantDto t : tenants) {
                if (t != null) {
                    try { signatures.add(new TenantSignature(t)); } catch (Exception e) { /* skip invalid */ }
                }
            }
        }
    }

    /**
     * Unmodifiable view of the live list rather than a copy, so it reflects later
     * setRegisteredTenants calls.
     */
    public synchronized List<TenantSignature> getSignatures() { return Collections.unmodifiableList(signatures); }
    public synchronized int getRegisteredTenantCount() { return signatures.size(); }

    /**
     * Returns null when no tenant is registered, even if the matrix itself would decode.
     */
    public synchronized ScanResult matchMatrix(boolean[][] candidate) {
        if (candidate == null || candidate.length < 21 || signatures.isEmpty()) return null;
        // The payload decode is tried first, and a trimmed match on a signature code is
        // case-insensitive.
        String decodedText = decodePayloadFromMatrix(candidate);
        if (decodedText != null && !decodedText.trim().isEmpty()) {
            String clean = decodedText.trim();
            for (TenantSignature sig : signatures) {
                if (sig.code.equalsIgnoreCase(clean)) {
                    return new ScanResult(sig.tenant, sig.code, 1.00f, "San QRIS Akua");
                }
            }
            // Decoded text that matches no signature still yields a result: a new TenantDto
            // carrying the text as its code and a name built from it, at 0.95 confidence.
            TenantDto custom = new TenantDto();
            custom.setCode(clean);
            custom.setName("Tenan " + clean);
            return new ScanResult(custom, clean, 0.95f, "San QRIS (" + clean + ")");
        }
        // The similarity fallback runs only when the finder heuristic passes.
        if (!hasFinderPatterns(candidate)) return null;
        int n = candidate.length;
        TenantSignature bestSig = null;
        float bestScore = 0f;
        for (TenantSignature sig : signatures) {
            // Only signatures of the same dimension are compared; a 25-module candidate never
            // scores against a 21-module signature.
            if (sig.qrMatrix == null || sig.dimension != n) continue;
            int matches = 0;
            int total = n * n;
            for (int r = 0; r < n; r++) {
                for (int c = 0; c < n; c++) {
                    if (candidate[r][c] == sig.qrMatrix[r][c]) matches++;
                }
            }
            // Fraction of equal cells: for 21×21 = 441 cells, 362 equal gives 0.821, which passes
            // 0.82, while 361 gives 0.819 and fails.
            float score = (float) matches / total;
            // Strict greater-than, so on a tie the earlier signature in the list is kept.
            if (score > bestScore) { bestScore = score; bestSig = sig; }
        }
        final float MATCH_THRESHOLD = 0.82f;
        if (bestSig != null && bestScore >= MATCH_THRESHOLD) {
            // Percentage for the label, e.g. 0.821 rounds to 82.
            int pct = Math.round(bestScore * 100);
            return new ScanResult(bestSig.tenant, bestSig.code, bestScore, "Keookan QRIS (" + pct + "%)");
        }
        return null;
    }

    /**
     * Three passes in priority order: exact code, code containing the query, then name containing
     * the query; each pass returns the first hit in list order, and the lowercased query makes all
     * three case-insensitive.
     */
    public synchronized TenantDto findTenantByCodeOrQuery(String query) {
        if (query == null || query.trim().isEmpty() || signatures.isEmpty()) return null;
        String q = query.trim().toLowerCase();
        for (TenantSignature sig : signatures) {
            if (sig.code.equalsIgnoreCase(q)) return sig.tenant;
        }
        for (TenantSignature sig : signatures) {
            if (sig.code.toLowerCase().contains(q)) return sig.tenant;
        }
        for (TenantSignature sig : signatures) {
            if (sig.tenant.getName() != null && sig.tenant.getName().toLowerCase().contains(q)) return sig.tenant;
        }
        return null;
    }

    // ==================== CAMERA FRAME ANALYSIS ENGINE (TANPA ZXING) ====================

    /**
     * Proses frame kamera nyata: byte[] grayscale kamera, ukuran width × height.
     * Frame diputar ke portrait dan ROI di sekitar viewfinder diambil untuk dianalisis.
     */
    public synchronized ScanResult processCameraFrame(byte[] data, int width, int height) {
        // The frame is read as row-major luminance, width × height bytes, and is rotated a quarter
        // turn into portrait coordinates.
        if (data == null || signatures.isEmpty() || width <= 0 || height <= 0) return null;

        // A quarter-turn rotation swaps the dimensions.
        final int portraitWidth = height;
        final int portraitHeight = width;

        // 1. Viewfinder: centered horizontally, top at 0.38 of the free space, size 0.70 of the portrait width
        final int boxSpan = (int) (portraitWidth * 0.70f);
        // For a 1280×720 frame: portrait 720×1280, boxSpan 504, topScreenY (1280-504)·0.38 = 294,
        // centre (360, 546).
        final int topScreenY = (int) ((portraitHeight - boxSpan) * 0.38f);
        final int centerScreenY = topScreenY + (boxSpan / 2);
        final int centerScreenX = portraitWidth / 2;

        // 2. Extract an ROI (Region of Interest) around the viewfinder, resampled to 360x360
        int roiSpan = (int) (portraitWidth * 0.85f); // Slightly larger than the box
        // The 0.85 span (612 in the example) is clamped so the square ROI fits inside the portrait
        // frame.
        if (roiSpan > portraitWidth) roiSpan = portraitWidth;
        if (roiSpan > portraitHeight) roiSpan = portraitHeight;

        // Start coordinates are clamped to keep the ROI inside the frame; in the example startX =
        // 360-306 = 54 and startY = 546-306 = 240.
        int startScreenX = centerScreenX - roiSpan / 2;
        if (startScreenX < 0) startScreenX = 0;
        if (startScreenX + roiSpan > portraitWidth) startScreenX = portraitWidth - roiSpan;

        int startScreenY = centerScreenY - roiSpan / 2;
        if (startScreenY < 0) startScreenY = 0;
        if (startScreenY + roiSpan > portraitHeight) startScreenY = portraitHeight - roiSpan;

        final int TARGET_ROI_SIZE = 360;
        // Pixels per ROI cell for nearest-neighbour resampling, 612 / 360 = 1.7 in the example.
        final float scaleStep = (float) roiSpan / TARGET_ROI_SIZE;

        byte[][] roiPortrait = new byte[TARGET_ROI_SIZE][TARGET_ROI_SIZE];

        for (int r = 0; r < TARGET_ROI_SIZE; r++) {
            // Ry is screen Y
            int screenY = startScreenY + Math.round(r * scaleStep);
            
            for (int c = 0; c < TARGET_ROI_SIZE; c++) {
                int screenX = startScreenX + Math.round(c * scaleStep);
                
                // Map screen (screenX, screenY) back to un-rotated buffer (fullBx, fullBy)
                // screenX = V - 1 - fullBy  => fullBy = V - 1 - screenX
                // screenY = fullBx          => fullBx = screenY
                int fullBx = screenY;
                // Inverse of the rotation: the screen row becomes the buffer column and the screen
                // column becomes the reversed buffer row.
                int fullBy = portraitWidth - 1 - screenX;
                
                if (fullBx >= 0 && fullBx < width && fullBy >= 0 && fullBy < height) {
                    // Cells whose source falls outside the buffer keep Java's default 0, so they
                    // read as black.
                    roiPortrait[r][c] = data[fullBy * width + fullBx];
                }
            }
        }

        return processPortraitFrame(roiPortrait, TARGET_ROI_SIZE);
    }

    /**
     * Proses frame portrait (ROI) yang size N×N, koordinatnya sudah sesuai layar HP tegak.
     */
    public synchronized ScanResult processPortraitFrame(byte[][] roi, int size) {
        // ROIs smaller than 60 cells are rejected; roi must be at least size × size.
        if (roi == null || size < 60 || signatures.isEmpty()) return null;

        // 1. Calculate adaptive thresholding levels
        long sum = 0;
        // Every 4th pixel in each direction is sampled, 90 × 90 = 8100 samples for a 360 ROI, to
        // get the mean and luminance spread.
        int minLum = 255, maxLum = 0;
        int sampleStep = 4;
        int sampleCount = 0;

        for (int r = 0; r < size; r += sampleStep) {
            for (int c = 0; c < size; c += sampleStep) {
                int val = roi[r][c] & 0xFF;
                sum += val;
                sampleCount++;
                if (val < minLum) minLum = val;
                if (val > maxLum) maxLum = val;
            }
        }

        // A spread under 30 levels is treated as too flat to threshold.
        if (sampleCount == 0 || (maxLum - minLum) < 30) return null; // low-contrast frame

        // Two thresholds: global mean and a darker brightness threshold
        int globalMean = (int) (sum / sampleCount);
        
        List<PointF> rawFinders = new ArrayList<>();

        // Scan horizontal finder ratios using the global mean threshold
        for (int r = 10; r < size - 10; r += 3) {
            // Rows every 3 pixels, skipping a 10-pixel border; each row can add several candidates
            // to rawFinders.
            findFinderCandidatesOnRow(roi, size, r, globalMean, rawFinders);
        }

        // If we found >= 3 raw finders, cluster them and attempt decode
        if (rawFinders.size() >= 3) {
            // Raw hits on nearby rows of the same finder are merged first, and at least three
            // distinct clusters are needed to form a triangle.
            List<PointF> clusters = clusterFinders(rawFinders);
            if (clusters.size() >= 3) {
                ScanResult qrResult = tryDecodeFromFinders(roi, size, globalMean, clusters);
                if (qrResult != null) return qrResult;
            }
        }

        // 2. Fallback to a second pass with a darker threshold (0.82 * globalMean)
        int darkThresh = (int) (globalMean * 0.82f);
        // The darker pass, e.g. mean 120 gives 98, runs only when the result exceeds 30, which
        // needs a mean of at least 38.
        if (darkThresh > 30) {
            List<PointF> rawFindersDark = new ArrayList<>();
            for (int r = 10; r < size - 10; r += 3) {
                findFinderCandidatesOnRow(roi, size, r, darkThresh, rawFindersDark);
            }
            if (rawFindersDark.size() >= 3) {
                List<PointF> clustersDark = clusterFinders(rawFindersDark);
                if (clustersDark.size() >= 3) {
                    ScanResult resDark = tryDecodeFromFinders(roi, size, darkThresh, clustersDark);
                    if (resDark != null) return resDark;
                }
            }
        }

        return null;
    }

    /**
     * Keeps the five most recent colour runs, with run4 as the current one; the ratio test runs
     * only when a black run ends, so run0 through run4 are black, white, black, white, black.
     */
    private void findFinderCandidatesOnRow(byte[][] roi, int size, int row, int threshold, List<PointF> results) {
        int run0 = 0, run1 = 0, run2 = 0, run3 = 0, run4 = 0;
        // The starting colour comes from the first pixel, so run4 counts from column 0.
        boolean isBlack = (roi[row][0] & 0xFF) < threshold;

        for (int c = 0; c < size; c++) {
            boolean pixBlack = (roi[row][c] & 0xFF) < threshold;
            if (pixBlack == isBlack) {
                run4++;
            } else {
                // Transition occurred. Check run-length ratios [1, 1, 3, 1, 1]
                if (isBlack) {
                    // Sum of the five runs, which should span 7 modules.
                    int total = run0 + run1 + run2 + run3 + run4;
                    if (total >= 7) {
                        if (run0 > 0 && run1 > 0 && run2 > 0 && run3 > 0 && run4 > 0) {
                            float unit = total / 7.0f;
                            // Each side run must lie within 65% of one module and the centre run
                            // within twice that: runs 4,4,12,4,4 give unit 4 and tolerance 2.6,
                            // and they pass.
                            float tol = unit * 0.65f; // 65% tolerance
                            
                            if (Math.abs(run0 - unit) < tol &&
                                Math.abs(run1 - unit) < tol &&
                                Math.abs(run2 - 3 * unit) < (tol * 2) &&
                                Math.abs(run3 - unit) < tol &&
                                Math.abs(run4 - unit) < tol) {
                                
                                // Horizontal match success! Check center and verify vertically
                                float cx = c - run4 - run3 - run2 / 2.0f;
                                // c is the first pixel past the last black run, so stepping back
                                // across run4 and run3 and half of run2 reaches the centre; e.g.
                                // 100 - 4 - 4 - 6 = 86.
                                PointF valid = crossCheckVertical(roi, size, Math.round(cx), row, run2, total, threshold);
                                if (valid != null) {
                                    results.add(valid);
                                }
                            }
                        }
                    }
                }
                // Shift window
                run0 = run1; run1 = run2; run2 = run3; run3 = run4; run4 = 1;
                // Only colour changes trigger the test, so a pattern whose last black run reaches
                // the row's end is not evaluated.
                isBlack = pixBlack;
            }
        }
    }

    /**
     * Repeats the run-length test down column cx within ±1.5 horizontal totals of midRow, e.g. ±42
     * rows for a total of 28.
     */
    private PointF crossCheckVertical(byte[][] roi, int size, int cx, int midRow, int centerBlackWidth, int totalH, int threshold) {
        if (cx < 0 || cx >= size) return null;

        int maxSpan = (int) (totalH * 1.5f);
        int startR = Math.max(0, midRow - maxSpan);
        int endR = Math.min(size - 1, midRow + maxSpan);

        int run0 = 0, run1 = 0, run2 = 0, run3 = 0, run4 = 0;
        // Colour at the top of the search window starts the run tracking.
        boolean isBlack = (roi[startR][cx] & 0xFF) < threshold;

        for (int r = startR; r <= endR; r++) {
            boolean pixBlack = (roi[r][cx] & 0xFF) < threshold;
            if (pixBlack == isBlack) {
                run4++;
            } else {
                if (isBlack) {
                    int total = run0 + run1 + run2 + run3 + run4;
                    if (total >= 7) {
                        // Check if total vertical is close to horizontal total
                        if (Math.abs(total - totalH) < totalH * 0.55f) {
                            // Reached only when the vertical total is within 55% of the horizontal
                            // total, so the finder is roughly square.
                            float vUnit = total / 7.0f;
                            float vTol = vUnit * 0.65f;
                            
                            if (Math.abs(run0 - vUnit) < vTol &&
                                Math.abs(run1 - vUnit) < vTol &&
                                Math.abs(run2 - 3 * vUnit) < (vTol * 2) &&
                                Math.abs(run3 - vUnit) < vTol &&
                                Math.abs(run4 - vUnit) < vTol) {
                                
                                // Vertical centre, derived the same way as cx on the row.
                                float cy = r - run4 - run3 - run2 / 2.0f;
                                // Ensure center vertical is close to midRow
                                if (Math.abs(cy - midRow) < (vUnit * 2)) {
                                    // Module size averages the vertical and horizontal estimates,
                                    // e.g. (4 + 4) / 2 = 4.
                                    float finalModule = (vUnit + (totalH / 7.0f)) / 2.0f;
                                    if (verifyConcentricRings(roi, size, cx, Math.round(cy), finalModule, threshold)) {
                                        // Returns the first vertical pattern that passes every
                                        // check; x is the integer column that was scanned.
                                        return new PointF(cx, cy, finalModule);
                                    }
                                }
                            }
                        }
                    }
                }
                // Shift window
                run0 = run1; run1 = run2; run2 = run3; run3 = run4; run4 = 1;
                isBlack = pixBlack;
            }
        }
        return null;
    }

    /**
     * Confirms a finder by sampling four axis points at two and at three module radii from the
     * centre.
     */
    private boolean verifyConcentricRings(byte[][] roi, int size, int cx, int cy, float moduleSize, int threshold) {
        if (cx < 0 || cx >= size || cy < 0 || cy >= size) return false;
        
        // Center of finder must be black
        if ((roi[cy][cx] & 0xFF) >= threshold) return false;
        
        // Ring 3 (2 modules away): must be mostly white
        int rInner = Math.max(1, Math.round(moduleSize * 2.0f));
        int whiteCount = 0;
        int checkedInner = 0;
        // Two modules from a finder centre lies on its white ring; the radius is at least 1 pixel.
        int[][] innerOffsets = {{rInner, 0}, {-rInner, 0}, {0, rInner}, {0, -rInner}};
        for (int[] off : innerOffsets) {
            int px = cx + off[0], py = cy + off[1];
            if (px >= 0 && px < size && py >= 0 && py < size) {
                // Only in-bounds points count: with 4 checked, 3 must be white, with 3 checked, 2
                // must be; if fewer than 3 are in bounds the ring check is skipped.
                checkedInner++;
                if ((roi[py][px] & 0xFF) >= threshold) whiteCount++;
            }
        }
        // Require a majority of white offsets inside
        if (checkedInner >= 3 && whiteCount < (checkedInner / 2) + 1) return false;
        
        // Ring 4 (3 modules away): must be mostly black
        int rOuter = Math.max(2, Math.round(moduleSize * 3.0f));
        int darkCount = 0;
        int checkedOuter = 0;
        // Three modules out lies on the finder's dark outer square; the radius is at least 2
        // pixels, and the same majority rule applies, with dark cells this time.
        int[][] outerOffsets = {{rOuter, 0}, {-rOuter, 0}, {0, rOuter}, {0, -rOuter}};
        for (int[] off : outerOffsets) {
            int px = cx + off[0], py = cy + off[1];
            if (px >= 0 && px < size && py >= 0 && py < size) {
                checkedOuter++;
                if ((roi[py][px] & 0xFF) < threshold) darkCount++;
            }
        }
        // Require a majority of dark offsets outside
        if (checkedOuter >= 3 && darkCount < (checkedOuter / 2) + 1) return false;
        
        return true;
    }

    /**
     * Greedy clustering in input order: a point joins the first cluster whose current mean lies
     * within 2.5 of that cluster's module sizes (10 pixels for module 4), otherwise it starts a
     * new cluster.
     */
    private List<PointF> clusterFinders(List<PointF> points) {
        List<PointF> clusters = new ArrayList<>();
        if (points.isEmpty()) return clusters;
        
        for (PointF p : points) {
            boolean merged = false;
            for (PointF c : clusters) {
                float dist = p.distanceTo(c);
                if (dist < c.moduleSize * 2.5f) { // Cluster if within 2.5 modules of each other
                    // Update average center
                    c.x = (c.x * c.count + p.x) / (c.count + 1);
                    c.y = (c.y * c.count + p.y) / (c.count + 1);
                    c.moduleSize = (c.moduleSize * c.count + p.moduleSize) / (c.count + 1);
                    c.count++;
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                // A new PointF is made, so the input points are not changed by later merges.
                clusters.add(new PointF(p.x, p.y, p.moduleSize, 1));
            }
        }
        return clusters;
    }

    private ScanResult tryDecodeFromFinders(byte[][] roi, int size, int threshold, List<PointF> clusters) {
        if (clusters.size() < 3) return null;
        
        // Try combinations of 3 finders. Sort clusters by frequency to try the most-likely triangle first.
        List<PointF> sorted = new ArrayList<>(clusters);
        // Most-merged clusters come first; Collections.sort is stable, so ties keep detection
        // order.
        Collections.sort(sorted, (a, b) -> Integer.compare(b.count, a.count));
        
        // At most 6 clusters, giving up to 20 triples.
        int limit = Math.min(sorted.size(), 6); // Check top 6 clusters
        
        for (int i = 0; i < limit - 2; i++) {
            for (int j = i + 1; j < limit - 1; j++) {
                for (int k = j + 1; k < limit; k++) {
                    PointF p1 = sorted.get(i);
                    PointF p2 = sorted.get(j);
                    PointF p3 = sorted.get(k);
                    
                    // The first triple that decodes or matches wins.
                    ScanResult res = tryDecodeTriangle(roi, size, threshold, p1, p2, p3);
                    if (res != null) return res;
                }
            }
        }
        return null;
    }

    private ScanResult tryDecodeTriangle(byte[][] roi, int size, int threshold, PointF p1, PointF p2, PointF p3) {
        // Must be similar module sizes
        float minM = Math.min(p1.moduleSize, Math.min(p2.moduleSize, p3.moduleSize));
        float maxM = Math.max(p1.moduleSize, Math.max(p2.moduleSize, p3.moduleSize));
        // Module sizes must agree within a factor of 1.6, e.g. 4 and 6.4 still pass.
        if (minM <= 0 || maxM / minM > 1.6f) return null;
        
        // Find right angle: the longest side is taken as the hypotenuse
        float d12 = p1.distanceTo(p2);
        float d23 = p2.distanceTo(p3);
        float d13 = p1.distanceTo(p3);
        
        float leg1, leg2, hyp;
        PointF tl, tr, bl;
        
        // The corner opposite the longest side becomes the top-left finder; the tr/bl assignment
        // is provisional until the cross-product check.
        if (d12 >= d23 && d12 >= d13) {
            // Hypotenuse is d12 -> Corner is p3
            tl = p3; tr = p1; bl = p2;
            leg1 = d13; leg2 = d23; hyp = d12;
        } else if (d23 >= d12 && d23 >= d13) {
            // Hypotenuse is d23 -> Corner is p1
            tl = p1; tr = p2; bl = p3;
            leg1 = d12; leg2 = d13; hyp = d23;
        } else {
            // Hypotenuse is d13 -> Corner is p2
            tl = p2; tr = p1; bl = p3;
            leg1 = d12; leg2 = d23; hyp = d13;
        }
        
        // Verify angle orthogonality with tolerance
        float maxLeg = Math.max(leg1, leg2);
        if (maxLeg <= 0) return null;
        float legRatio = Math.abs(leg1 - leg2) / maxLeg;
        // Legs must differ by at most 35% of the longer one, e.g. 100 and 70 give 0.30.
        if (legRatio > 0.35f) return null;
        
        float expectedHyp = (float) Math.hypot(leg1, leg2);
        // The hypotenuse must be within 35% of the Pythagorean value, e.g. 141.4 for legs of 100.
        if (Math.abs(hyp - expectedHyp) / hyp > 0.35f) return null;
        
        float v1x = tr.x - tl.x, v1y = tr.y - tl.y;
        float v2x = bl.x - tl.x, v2y = bl.y - tl.y;
        float dotVal = v1x * v2x + v1y * v2y;
        // Cosine of the corner angle; |cos| ≤ 0.35 allows roughly 69.5° to 110.5°.
        float cosTheta = dotVal / (leg1 * leg2);
        if (Math.abs(cosTheta) > 0.35f) return null; // Not a right angle
        
        // Calculate QR dimensions
        float avgModule = (tl.moduleSize + tr.moduleSize + bl.moduleSize) / 3.0f;
        float avgLeg = (leg1 + leg2) / 2.0f;
        // Leg length in modules; finder centres sit 3 modules in from each edge, so for N = 21 it
        // is about 14.
        float modulesAcross = avgLeg / avgModule;
        
        // Supported versions: 
        // Version 1: 21 modules across
        // Version 2: 25 modules across
        // Version 3: 29 modules across
        // Version 4: 33 modules across
        if (modulesAcross < 10 || modulesAcross > 40) return null;
        
        // Ensure clockwise orientation. If TR-TL and BL-TL vector cross product is negative,
        // swap TR and BL so we have a standard clockwise orientation.
        float cross = (tr.x - tl.x) * (bl.y - tl.y) - (tr.y - tl.y) * (bl.x - tl.x);
        // After a possible swap the cross product is non-negative, giving the fixed orientation
        // that the sampling grid assumes; without it the sampled matrix would be transposed.
        if (cross < 0) {
            PointF temp = tr;
            tr = bl;
            bl = temp;
        }
        
        // Estimate QR matrix size
        // In QR format: distance between finder pattern centers = (size - 7) modules
        // So size ≈ modulesAcross + 7
        int estN = Math.round(modulesAcross) + 7;
        int N;
        if (estN <= 23) N = 21;
        else if (estN <= 27) N = 25;
        else if (estN <= 31) N = 29;
        else N = 33;
        
        // Direction vectors
        float dux = (tr.x - tl.x) / (N - 7.0f);
        float duy = (tr.y - tl.y) / (N - 7.0f);
        float dvx = (bl.x - tl.x) / (N - 7.0f);
        float dvy = (bl.y - tl.y) / (N - 7.0f);
        
        // matchMatrix is synchronized on the same instance that the caller already holds, which
        // Java's reentrant monitors allow.
        boolean[][] sampled = new boolean[N][N];
        for (int r = 0; r < N; r++) {
            // The top-left finder centre is module 3, so r - 3 and c - 3 give each module centre's
            // offset; sample points are clamped to the ROI edge.
            float vOffset = r - 3.0f;
            for (int c = 0; c < N; c++) {
                float uOffset = c - 3.0f;
                float sx = tl.x + uOffset * dux + vOffset * dvx;
                float sy = tl.y + uOffset * duy + vOffset * dvy;
                
                int isx = Math.max(0, Math.min(size - 1, Math.round(sx)));
                int isy = Math.max(0, Math.min(size - 1, Math.round(sy)));
                
                // A dark pixel becomes a true, set module.
                sampled[r][c] = (roi[isy][isx] & 0xFF) < threshold;
            }
        }
        
        // Try to decode from sampled matrix directly
        ScanResult res = matchMatrix(sampled);
        if (res != null) return res;
        
        // Fallback: try again with adjusted threshold (0.85 of threshold)
        int altThresh = (int) (threshold * 0.85f);
        // Resamples the same grid with a darker cut-off, e.g. 120 becomes 102, when it stays above
        // 30 and actually differs.
        if (altThresh > 30 && altThresh != threshold) {
            boolean[][] altSampled = new boolean[N][N];
            for (int r = 0; r < N; r++) {
                float vOffset = r - 3.0f;
                for (int c = 0; c < N; c++) {
                    float uOffset = c - 3.0f;
                    float sx = tl.x + uOffset * dux + vOffset * dvx;
                    float sy = tl.y + uOffset * duy + vOffset * dvy;
                    
                    int isx = Math.max(0, Math.min(size - 1, Math.round(sx)));
                    int isy = Math.max(0, Math.min(size - 1, Math.round(sy)));
                    
                    altSampled[r][c] = (roi[isy][isx] & 0xFF) < altThresh;
                }
            }
            ScanResult altRes = matchMatrix(altSampled);
            if (altRes != null) return altRes;
        }
        
        return null;
    }
}
