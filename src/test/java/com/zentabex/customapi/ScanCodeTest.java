/*
 * Checks the scan-code API through the scanner screen that the host starts from the applet screen.
 * The scanner asks the camera, or a chooser that also offers the photo album, for a picture; the
 * test answers with a generated QR code or a blank image, then hands the scanner's result back to
 * the applet screen, which completes the call. Only one scan may be pending at a time.
 */
package com.zentabex.customapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zentabex.AppletTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest extends AppletTestBase {

    private static Bitmap qrCode(String text) throws Exception {
        // Encodes the text into a 160 by 160 module matrix and copies it pixel for pixel into
        // black and white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        Bitmap bitmap = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * The intent that opened the scanner, kept so its result can go back to the applet screen
     * against it.
     */
    private Intent scanIntent;

    /** The scanner the host opened, with its camera request started. */
    private ScanCodeActivity openScanner() {
        scanIntent = shadowOf(applet.get()).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), scanIntent.getComponent().getClassName());
        // setup runs the scanner's lifecycle, so its camera or chooser request has been started by
        // the time it returns.
        return Robolectric.buildActivity(ScanCodeActivity.class, scanIntent).setup().get();
    }

    private void returnToApplet(ScanCodeActivity scanner) {
        // Forwards the result code and intent the scanner finished with, as the system would on
        // its return.
        shadowOf(applet.get()).receiveResult(scanIntent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The camera answers with a picture (or is cancelled), the scanner's result goes back to the applet. */
    private void answer(ScanCodeActivity scanner, int resultCode, Bitmap picture) {
        ShadowActivity shadow = shadowOf(scanner);
        // With onlyFromCamera the scanner starts the camera capture directly, with no chooser.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture goes in the "data" extra, where a camera returns its thumbnail; a cancel
        // brings no data.
        shadow.receiveResult(camera, resultCode, picture == null ? null : new Intent().putExtra("data", picture));
        returnToApplet(scanner);
    }

    @Test
    public void qrCodePictureGivesItsText() throws Exception {
        Answer answer = call("finclipScanCode", "{\"onlyFromCamera\":true}");
        answer(openScanner(), Activity.RESULT_OK, qrCode("hello-123"));
        // The answer gives the decoded text and the name of the barcode format.
        assertEquals("{\"result\":\"hello-123\",\"scanType\":\"QR_CODE\"}", answer.success.toString());
    }

    @Test
    public void pictureWithoutACodeOrACancelledOneFails() throws Exception {
        Answer blank = call("finclipScanCode", "{\"onlyFromCamera\":true}");
        // An all-white picture holds no code to find.
        Bitmap white = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        answer(openScanner(), Activity.RESULT_OK, white);
        assertEquals("scanCode:fail no code found", blank.errMsg());

        Answer cancelled = call("finclipScanCode", "{\"onlyFromCamera\":true}");
        answer(openScanner(), Activity.RESULT_CANCELED, null);
        assertEquals("scanCode:fail cancel", cancelled.errMsg());
    }

    @Test
    public void scanTypeLimitsTheFormats() throws Exception {
        // Limiting the scan to barCode leaves QR codes out, so the same QR picture finds nothing.
        Answer answer = call("finclipScanCode", "{\"onlyFromCamera\":true,\"scanType\":[\"barCode\"]}");
        answer(openScanner(), Activity.RESULT_OK, qrCode("hello-123"));
        assertEquals("scanCode:fail no code found", answer.errMsg());
    }

    @Test
    public void oneScanAtATimeAndTheAlbumIsOffered() throws Exception {
        // Without onlyFromCamera the scanner opens a chooser: the album as the main intent, the
        // camera among its initial intents.
        Answer first = call("finclipScanCode", "{}");
        ScanCodeActivity scanner = openScanner();
        // Peeking leaves the chooser request queued for the result delivered below.
        Intent chooser = shadowOf(scanner).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent album = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", album.getAction() + " " + album.getType());
        Intent camera = ((Intent[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // A second call while the first is pending fails at once.
        assertEquals("scanCode:fail already scanning", call("finclipScanCode", "{}").errMsg());
        // The chosen picture comes back against the chooser intent.
        shadowOf(scanner).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", qrCode("first")));
        returnToApplet(scanner);
        assertEquals("first", first.success.getString("result"));

        // Once the first scan has finished a new one is accepted without failing.
        Answer second = call("finclipScanCode", "{\"onlyFromCamera\":true}");
        assertNull(second.failure);
        answer(openScanner(), Activity.RESULT_OK, qrCode("second"));
        assertEquals("second", second.success.getString("result"));
    }
}
