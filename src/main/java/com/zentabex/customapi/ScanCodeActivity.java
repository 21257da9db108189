/*
 * Scans a code from a picture: asks the camera app for one (or, unless "scan.onlyFromCamera" is
 * set, the album too), decodes it with zxing limited to the formats named in "scan.scanType", and
 * returns the JSON text {"result": text, "scanType": format} in "scan.result". A picture without
 * a code gives RESULT_CANCELED with "scan.error"; a cancelled picture, RESULT_CANCELED alone.
 */
package com.zentabex.customapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class ScanCodeActivity extends Activity {

    private static final int REQ_CODE_PICTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity was recreated while its picture request was still
        // out; asking again would open a second picker, and the first answer still reaches
        // onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        // No output Uri is given, so the camera answers with a small thumbnail in the "data"
        // extra, which readPicture looks for first.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (!getIntent().getBooleanExtra("scan.onlyFromCamera", false)) {
            Intent album = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            // The chooser leads with the album picker and offers the camera as an extra initial
            // choice.
            intent = Intent.createChooser(album, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intent});
        }
        startActivityForResult(intent, REQ_CODE_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CODE_PICTURE) {
            return;
        }
        // A cancelled or empty answer gives RESULT_CANCELED with no extras, which tells it apart
        // from the "scan.error" case below.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // A picture that cannot be read gives null, and decode returns null for it, so it ends as
        // "no code found" just like a picture with no code.
        Result code = decode(readPicture(data));
        if (code == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("scan.error", "scanCode:fail no code found"));
        } else {
            JSONObject result = new JSONObject();
            try {
                result.put("result", code.getText());
                result.put("scanType", code.getBarcodeFormat().name());
            } catch (JSONException ignored) {
            }
            // The caller gets the result as a JSON string, for example
            // {"result":"hello","scanType":"QR_CODE"}.
            setResult(RESULT_OK, new Intent().putExtra("scan.result", result.toString()));
        }
        finish();
    }

    /**
     * The camera's thumbnail comes in the "data" extra, an album pick as a Uri.
     */
    private Bitmap readPicture(Intent data) {
        Bitmap thumbnail = data.getParcelableExtra("data");
        if (thumbnail != null) {
            return thumbnail;
        }
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream; an exception while opening or decoding is logged
        // and gives null.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e("ScanCodeActivity", "read picture failed", e);
            return null;
        }
    }

    private Result decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per ARGB pixel: a 4000×3000 photo needs 12,000,000 ints, about 48 MB.
        int[] pixels = new int[width * height];
        // A stride equal to width packs the rows back to back, the layout RGBLuminanceSource
        // reads.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // TRY_HARDER makes zxing spend more time searching, which helps on small camera
        // thumbnails.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        Set<BarcodeFormat> formats = formats(getIntent().getStringArrayExtra("scan.scanType"));
        // With no POSSIBLE_FORMATS hint, MultiFormatReader tries every format it supports.
        if (!formats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        }
        try {
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            return new MultiFormatReader().decode(binaryBitmap, hints);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps the mini-program's scan types to zxing formats; an empty set means every format.
     */
    private static Set<BarcodeFormat> formats(String[] scanTypes) {
        // An EnumSet ignores repeats, so listing "qrCode" twice still adds QR_CODE once.
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        // A missing "scan.scanType" extra is treated as an empty list.
        for (String scanType : scanTypes == null ? new String[0] : scanTypes) {
            if ("qrCode".equals(scanType)) {
                formats.add(BarcodeFormat.QR_CODE);
            } else if ("barCode".equals(scanType)) {
                // "barCode" adds nine one-dimensional formats, so {"qrCode","barCode"} gives ten
                // formats; unknown names add nothing, and if every name is unknown the set stays
                // empty and all formats are tried.
                formats.addAll(Arrays.asList(BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                        BarcodeFormat.CODE_128, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.ITF,
                        BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
            } else if ("datamatrix".equals(scanType)) {
                formats.add(BarcodeFormat.DATA_MATRIX);
            } else if ("pdf417".equals(scanType)) {
                formats.add(BarcodeFormat.PDF_417);
            }
        }
        return formats;
    }
}
