/*
 * Renders the main screen's barcode and decodes it with ZXing to check its text against the
 * phone's address. The 2D form is read as Data Matrix by default, and the 1D form as Code 128
 * after the stored barcode type is switched.
 */
package com.elmeno.easyconnect;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elmeno.badgeservice.BadgeService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** The pairing barcode on the main screen, read back with ZXing. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {

    /**
     * A regex: the fixed prefix, ADDRESS without its colons, an escaped bar and four letters or
     * digits, matched by pattern because they are not fixed here.
     */
    private static final String PAYLOAD = "WLSSBI001122AABBCC\\|[A-Za-z0-9]{4}";

    @Before
    public void setUp() {
        Phone.setUp(Phone.ADDRESS);
    }

    /** Reads the barcode shown on the main screen, with a white margin around it. */
    private static String shownBarcode(BarcodeFormat format) throws Exception {
        Activity activity = Phone.launch().get();
        ImageView view = activity.findViewById(R.id.barcodeimgView);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The margin gives the decoder a white quiet zone: a 100 by 100 barcode becomes 140 by
        // 140, with its first pixel placed at index 20 * 140 + 20 = 2820.
        int margin = 20;
        int width = bitmap.getWidth() + 2 * margin;
        int height = bitmap.getHeight() + 2 * margin;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        bitmap.getPixels(pixels, margin * width + margin, width, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(format));
        // PURE_BARCODE tells ZXing the image holds only an upright barcode, and the single format
        // keeps it from trying others.
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
        return new MultiFormatReader().decode(image, hints).getText();
    }

    @Test
    public void the2DBarcodeIsADataMatrixOfThisPhonesAddress() throws Exception {
        String text = shownBarcode(BarcodeFormat.DATA_MATRIX);

        assertTrue(text, text.matches("@SETUPE1;" + PAYLOAD));
    }

    @Test
    public void the1DBarcodeIsACode128OfThisPhonesAddress() throws Exception {
        // The type is committed before launch, so the screen draws Code 128 from the start.
        Phone.app().getSharedPreferences("info", Activity.MODE_PRIVATE).edit().putString("barcodetype", "1D").commit();
        String text = shownBarcode(BarcodeFormat.CODE_128);

        assertTrue(text, text.matches("@" + PAYLOAD));
    }

    @Test
    public void aTextThatZintRefusesGivesNoImage() {
        // Both native generators are expected to return null, not an image, for an empty text.
        assertNull(BadgeService.generateDmCodeFromJNI(""));
        assertNull(BadgeService.generateCode128CodeFromJNI(""));
    }
}
