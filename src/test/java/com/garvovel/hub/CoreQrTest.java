package com.garvovel.hub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garvovel.hub.model.TenantDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A store code through QrCodeGenerator and back through QrCodeScannerHelper. */
@RunWith(RobolectricTestRunner.class)
public class CoreQrTest {

    @Test
    public void generatedCodesDecodeBack() {
        // One code for each version the encoder picks: 21, 25 and 29 modules.
        String[] codes = {"SBP-TNN-089", "SBP-TNN-0001-CIREBON", "SBP-TNN-0001-CIREBON-KEJAKSAN-BLOK-A12"};
        for (int i = 0; i < codes.length; i++) {
            boolean[][] matrix = QrCodeGenerator.encodeToMatrix(codes[i]);
            assertEquals(21 + 4 * i, matrix.length);
            assertEquals(codes[i], QrCodeScannerHelper.decodePayloadFromMatrix(matrix));
            // The dark module stays dark; format bit 7 of the second copy sits beside it in row 8.
            int size = matrix.length;
            assertTrue(matrix[size - 8][8]);
            assertEquals(matrix[8][8], matrix[8][size - 8]);
        }
        try {
            QrCodeGenerator.encodeToMatrix(new String(new char[63]).replace('\0', 'A'));
            fail("63 bytes do not fit a version 4-M code");
        } catch (IllegalArgumentException expected) {
        }

        // The bitmap the app shows (4 modules of margin, here 10 px a module), read module by module.
        Bitmap bitmap = QrCodeGenerator.generateQRCode(" SBP-TNN-089 ", 290, 290);
        boolean[][] read = new boolean[21][21];
        for (int r = 0; r < 21; r++) {
            for (int c = 0; c < 21; c++) {
                read[r][c] = bitmap.getPixel((c + 4) * 10 + 5, (r + 4) * 10 + 5) == Color.BLACK;
            }
        }
        TenantDto tenant = new TenantDto();
        tenant.setCode("SBP-TNN-089");
        QrCodeScannerHelper scanner = new QrCodeScannerHelper();
        scanner.setRegisteredTenants(Collections.singletonList(tenant));
        QrCodeScannerHelper.ScanResult result = scanner.matchMatrix(read);
        assertSame(tenant, result.tenant);
        assertEquals(1.0f, result.confidence, 0f);
    }
}
