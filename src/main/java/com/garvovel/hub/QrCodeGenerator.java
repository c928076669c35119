package com.garvovel.hub;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;

/**
 * Lightweight offline QR Code generator using pure Java bit math.
 * Supports Versions 1 to 4, Error Correction level M, and Byte mode.
 * Encodes directly to a square boolean matrix.
 */
public class QrCodeGenerator {

    // Galois Field GF(256) tables
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];

    static {
        // EXP is filled twice (index i and i+255), so gfMul can add two logs, at most 254 + 254 =
        // 508, without reducing mod 255.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            EXP[i + 255] = x;
            LOG[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) {
                x ^= 0x11D; // Primitive polynomial for QR code GF(256)
            }
        }
    }

    private static int gfMul(int a, int b) {
        // LOG[0] is never set, so a zero operand must return before the table lookup.
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    /**
     * Multiplies out (x + α^i) for i = 0..numEc-1, storing coefficients lowest degree first with
     * the leading 1 last; numEc = 1 gives {1, 1}.
     */
    private static int[] getRsGeneratorPoly(int numEc) {
        int[] g = new int[]{1};
        for (int i = 0; i < numEc; i++) {
            int[] tmp = new int[g.length + 1];
            int root = EXP[i];
            for (int j = 0; j < g.length; j++) {
                tmp[j] ^= gfMul(g[j], root);
                tmp[j + 1] ^= g[j];
            }
            g = tmp;
        }
        return g;
    }

    private static int[] calcEcBytes(int[] data, int numEc) {
        int[] gen = getRsGeneratorPoly(numEc);
        int[] res = new int[numEc];
        // Long division as a shift register: res holds the remainder highest degree first, so
        // afterwards it is data·x^numEc mod gen in sending order. Needs numEc of at least 1.
        for (int b : data) {
            int factor = b ^ res[0];
            System.arraycopy(res, 1, res, 0, numEc - 1);
            res[numEc - 1] = 0;
            for (int j = 0; j < numEc; j++) {
                // gen.length - 2 - j walks the generator from x^(numEc-1) down to x^0, skipping
                // the leading 1.
                res[j] ^= gfMul(gen[gen.length - 2 - j], factor);
            }
        }
        return res;
    }

    /**
     * Builds a QR Code matrix from the given string, and renders it to a Bitmap.
     *
     * @param text The string to encode.
     * @param targetWidth Target bitmap width in pixels.
     * @param targetHeight Target bitmap height in pixels.
     * @return An Android Bitmap of the QR Code.
     */
    public static Bitmap generateQRCode(String text, int targetWidth, int targetHeight) {
        // Null or blank input is replaced by a fixed string, so the encoder never gets empty text.
        if (text == null || text.trim().isEmpty()) {
            text = "SBP-TNN-089";
        }
        text = text.trim();

        boolean[][] matrix = encodeToMatrix(text);
        return renderMatrixToBitmap(matrix, targetWidth, targetHeight, 4);
    }

    /**
     * Encodes string into bitmatrix (booleans).
     */
    public static boolean[][] encodeToMatrix(String text) {
        // Version choice uses the UTF-8 byte length, so non-ASCII text needs more room than its
        // character count suggests.
        byte[] dataBytes = text.getBytes(StandardCharsets.UTF_8);
        int dataLen = dataBytes.length;

        int version;
        int totalCodewords;
        int dataCodewords;
        int ecCodewords;
        int[] alignGrid;

        // Minimal specifications for QR level M (Medium ECC)
        if (dataLen <= 14) {
            version = 1;
            totalCodewords = 26;
            dataCodewords = 16;
            ecCodewords = 10;
            alignGrid = new int[0];
        } else if (dataLen <= 26) {
            version = 2;
            totalCodewords = 44;
            dataCodewords = 28;
            ecCodewords = 16;
            alignGrid = new int[]{18};
        } else if (dataLen <= 42) {
            version = 3;
            totalCodewords = 70;
            dataCodewords = 44;
            ecCodewords = 26;
            alignGrid = new int[]{22};
        } else if (dataLen <= 62) {
            version = 4;
            totalCodewords = 100;
            dataCodewords = 64;
            ecCodewords = 36;
            alignGrid = new int[]{26};
        } else {
            throw new IllegalArgumentException("Text longer than 62 bytes does not fit a version 4-M QR code");
        }

        // 1. Create bit buffer for data
        int[] bits = new int[dataCodewords * 8];
        int bitPos = 0;

        // Mode Indicator for Byte (mode 4 = 0100)
        bitPos = writeBits(bits, bitPos, 4, 4);

        // Character count indicator (8 bits for Version 1-9 Byte Mode)
        bitPos = writeBits(bits, bitPos, dataLen, 8);

        // 2. Append data bytes
        for (byte b : dataBytes) {
            bitPos = writeBits(bits, bitPos, b & 0xFF, 8);
        }

        // 3. Add up to 4 terminator zeros
        int terminatorLen = Math.min(4, (dataCodewords * 8) - bitPos);
        bitPos = writeBits(bits, bitPos, 0, terminatorLen);

        // 4. Pad to byte boundary with zeros
        while (bitPos % 8 != 0 && bitPos < (dataCodewords * 8)) {
            bits[bitPos++] = 0;
        }

        // 5. Pad remaining space with alternating pad codewords 236 (11101100) and 17 (00010001)
        int padCodeword = 236;
        while (bitPos < (dataCodewords * 8)) {
            bitPos = writeBits(bits, bitPos, padCodeword, 8);
            padCodeword = (padCodeword == 236) ? 17 : 236;
        }

        // Packs the bit buffer most significant bit first into codeword values 0-255.
        int[] dataCodewordsArr = new int[dataCodewords];
        for (int i = 0; i < dataCodewords; i++) {
            int k = 0;
            for (int j = 0; j < 8; j++) {
                k = (k << 1) | bits[i * 8 + j];
            }
            dataCodewordsArr[i] = k;
        }

        // 6. Calculate Error Correction Blocks
        int[] finalCodewords = new int[totalCodewords];

        if (version <= 3) {
            // Single block
            int[] ecBytes = calcEcBytes(dataCodewordsArr, ecCodewords);
            System.arraycopy(dataCodewordsArr, 0, finalCodewords, 0, dataCodewords);
            System.arraycopy(ecBytes, 0, finalCodewords, dataCodewords, ecCodewords);
        } else {
            // V4: dual block
            int blockDataLen = 32;
            int blockECLen = 18;
            
            int[] block1Data = new int[blockDataLen];
            int[] block2Data = new int[blockDataLen];
            System.arraycopy(dataCodewordsArr, 0, block1Data, 0, blockDataLen);
            System.arraycopy(dataCodewordsArr, blockDataLen, block2Data, 0, blockDataLen);

            int[] block1EC = calcEcBytes(block1Data, blockECLen);
            int[] block2EC = calcEcBytes(block2Data, blockECLen);

            // Interleave data codewords
            int cwIdx = 0;
            for (int i = 0; i < blockDataLen; i++) {
                finalCodewords[cwIdx++] = block1Data[i];
                finalCodewords[cwIdx++] = block2Data[i];
            }

            // Interleave EC codewords
            for (int i = 0; i < blockECLen; i++) {
                finalCodewords[cwIdx++] = block1EC[i];
                finalCodewords[cwIdx++] = block2EC[i];
            }
        }

        // Convert final codewords back into bits
        boolean[] finalBits = new boolean[totalCodewords * 8];
        int fbIdx = 0;
        for (int cw : finalCodewords) {
            for (int i = 7; i >= 0; i--) {
                finalBits[fbIdx++] = ((cw >> i) & 1) == 1;
            }
        }

        // 7. Generate Grid & Place Function Patterns
        int size = version * 4 + 17;
        boolean[][] matrix = new boolean[size][size];
        boolean[][] isFunc = new boolean[size][size];

        // Finder Patterns
        placeFinder(matrix, isFunc, 0, 0, size);
        placeFinder(matrix, isFunc, 0, size - 7, size);
        placeFinder(matrix, isFunc, size - 7, 0, size);

        // Timing Patterns
        for (int i = 8; i < size - 8; i++) {
            boolean isDark = (i % 2 == 0);
            matrix[6][i] = isDark;
            isFunc[6][i] = true;
            matrix[i][6] = isDark;
            isFunc[i][6] = true;
        }

        // Alignment Patterns
        for (int r : alignGrid) {
            for (int c : alignGrid) {
                placeAlignment(matrix, isFunc, r, c);
            }
        }

        // Reserve Dark Module
        matrix[version * 4 + 9][8] = true;
        isFunc[version * 4 + 9][8] = true;

        // Reserve Format Info Areas
        for (int i = 0; i <= 8; i++) {
            if (i != 6) {
                isFunc[8][i] = true;
                isFunc[i][8] = true;
            }
        }
        for (int i = 0; i < 8; i++) {
            isFunc[8][size - 1 - i] = true;
            isFunc[size - 1 - i][8] = true;
        }

        // 8. Place data modules / error-correction blocks in the zig-zag pattern
        int bitIdx = 0;
        int col = size - 1;
        boolean upward = true;

        // Columns are read in pairs from the right, alternating up and down. Column 6 is skipped,
        // so every pair left of it shifts by one.
        while (col > 0) {
            if (col == 6) {
                col--; // Skip timing column
            }

            int startRow = upward ? size - 1 : 0;
            int endRow = upward ? -1 : size;
            int step = upward ? -1 : 1;

            for (int r = startRow; r != endRow; r += step) {
                for (int c = col; c >= col - 1; c--) {
                    if (!isFunc[r][c]) {
                        boolean bit = false;
                        // Modules beyond the codeword bits stay light before masking.
                        if (bitIdx < finalBits.length) {
                            bit = finalBits[bitIdx++];
                        }
                        // Mask Pattern 0 ((r + c) % 2 == 0)
                        if ((r + c) % 2 == 0) {
                            bit = !bit;
                        }
                        matrix[r][c] = bit;
                    }
                }
            }
            upward = !upward;
            col -= 2;
        }

        // 9. Write Format Info for Error Correction Level M (bits 00), Mask Pattern 0 (000)
        int formatBits = 21522; // (0x05412)
        writeFormatInfo(matrix, formatBits, size);

        return matrix;
    }

    /**
     * Bits past the end of arr are dropped and pos stops at arr.length, so callers never index
     * beyond capacity.
     */
    private static int writeBits(int[] arr, int pos, int val, int numBits) {
        for (int i = numBits - 1; i >= 0; i--) {
            if (pos < arr.length) {
                arr[pos++] = (val >> i) & 1;
            }
        }
        return pos;
    }

    private static void placeFinder(boolean[][] matrix, boolean[][] isFunc, int r, int c, int size) {
        for (int dr = -1; dr <= 7; dr++) {
            for (int dc = -1; dc <= 7; dc++) {
                int rr = r + dr;
                int cc = c + dc;
                if (rr < 0 || rr >= size || cc < 0 || cc >= size) continue;

                boolean dark = false;
                if (dr >= 0 && dr <= 6 && dc >= 0 && dc <= 6) {
                    if (dr == 0 || dr == 6 || dc == 0 || dc == 6 || (dr >= 2 && dr <= 4 && dc >= 2 && dc <= 4)) {
                        dark = true;
                    }
                }
                matrix[rr][cc] = dark;
                isFunc[rr][cc] = true;
            }
        }
    }

    private static void placeAlignment(boolean[][] matrix, boolean[][] isFunc, int r, int c) {
        for (int dr = -2; dr <= 2; dr++) {
            for (int dc = -2; dc <= 2; dc++) {
                int rr = r + dr;
                int cc = c + dc;
                // Modules already owned by finders or timing are left as they are. With no bounds
                // check, the center must be at least two modules from every edge.
                if (isFunc[rr][cc]) continue;

                boolean dark = true;
                int maxDist = Math.max(Math.abs(dr), Math.abs(dc));
                if (maxDist == 1) {
                    dark = false;
                }
                matrix[rr][cc] = dark;
                isFunc[rr][cc] = true;
            }
        }
    }

    private static void writeFormatInfo(boolean[][] matrix, int bits, int size) {
        // We place format info bits around finder patterns, most significant bit first:
        // bits 0-5 at row 8, cols 0-5
        // bit 6 at row 8, col 7
        // bit 7 at row 8, col 8
        // bit 8 at row 7, col 8
        // bits 9-14 at col 8, rows 5 down to 0

        for (int i = 0; i < 15; i++) {
            boolean bit = ((bits >> (14 - i)) & 1) == 1;
            if (i < 6) {
                matrix[8][i] = bit;
            } else if (i == 6) {
                matrix[8][7] = bit;
            } else if (i == 7) {
                matrix[8][8] = bit;
            } else if (i == 8) {
                matrix[7][8] = bit;
            } else {
                matrix[14 - i][8] = bit;
            }

            // Write secondary copy near other finder patterns
            if (i < 7) {
                matrix[size - 1 - i][8] = bit;
            } else {
                matrix[8][size - 15 + i] = bit;
            }
        }
    }

    private static Bitmap renderMatrixToBitmap(boolean[][] matrix, int targetWidth, int targetHeight, int margin) {
        int boxSize = matrix.length;
        int totalSize = boxSize + 2 * margin;

        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[targetWidth * targetHeight];

        for (int y = 0; y < targetHeight; y++) {
            // Nearest-neighbour scaling over the matrix plus margin modules of quiet zone per
            // side. Version 1 gives 21 + 8 = 29 modules, so 290 px is 10 px per module. Unequal
            // width and height stretch the modules.
            int matrixRow = (int) (((float) y / targetHeight) * totalSize) - margin;
            for (int x = 0; x < targetWidth; x++) {
                int matrixCol = (int) (((float) x / targetWidth) * totalSize) - margin;
                
                boolean dark = false;
                if (matrixRow >= 0 && matrixRow < boxSize && matrixCol >= 0 && matrixCol < boxSize) {
                    dark = matrix[matrixRow][matrixCol];
                }

                pixels[y * targetWidth + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap.setPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        return bitmap;
    }
}
