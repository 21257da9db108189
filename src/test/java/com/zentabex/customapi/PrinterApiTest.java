/*
 * Checks the label printer and the built-in printer APIs with shadowed Bluetooth, a local HTTP
 * server serving label images, and logs that record what was printed. The connect API looks for a
 * bonded device at the given address and, when none is bonded, checks again after a delay; print
 * tasks download and decode an image first. The helpers poll for asynchronous answers, pumping the
 * main looper and, for the delayed re-check, moving the system clock forward.
 */
package com.zentabex.customapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Base64;

import com.zentabex.AppletTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Set;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PrinterApiTest extends AppletTestBase {

    /**
     * A well-formed Bluetooth address, shared by the bonded device and the connect calls.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Label fields shared by the print-task calls; the 40 by 30 size matches the PNG the server
     * sends.
     */
    private static final String LABEL = "\"imgWidth\":40,\"imgHeight\":30,\"printGrayThreshold\":128,"
            + "\"drawLabelWidth\":40,\"drawLabelHeight\":100,\"needPrintBlank\":1";

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Bluetooth device queries need this permission on recent API levels.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void bond(String name) {
        // Makes a device at that address, with the given name, the adapter's only bonded device.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(MAC);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device));
    }

    private static Answer await(Answer answer) throws InterruptedException {
        // Polls for up to 200 rounds of 20ms (4 s), running main-looper tasks each time so posted
        // callbacks fire, then demands exactly one answer.
        for (int i = 0; i < 200 && answer.calls == 0; i++) {
            Thread.sleep(20);
            idleMain();
        }
        assertEquals("one answer", 1, answer.calls);
        return answer;
    }

    /** Lets the ylf thread's 8-second re-check come due until it answers. */
    private static Answer awaitRecheck(Answer answer) throws InterruptedException {
        for (int i = 0; i < 100 && answer.calls == 0; i++) {
            Thread.sleep(20);
            // Each round moves the clock 8 s on, so a pending delayed re-check comes due; after at
            // most 100 rounds it falls back to the ordinary wait.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        }
        return await(answer);
    }

    private String png() {
        // Each call queues one response; the server hands out queued responses in order whatever
        // the path.
        server.enqueue(new MockResponse().setBody(new Buffer().write(png(40, 30))));
        return server.url("/label.png").toString();
    }

    @Test
    public void connectDrawPrintAndCloseInOrder() throws Exception {
        bond("DP30S-1234");
        // Connects to the bonded device by its address.
        assertTrue(await(call("finclipConnectYlfPrinter", "{\"deviceId\":\"" + MAC + "\",\"printerName\":\"DP30\"}")).success != null);

        // The image is downloaded and drawn into a task to be printed three times.
        Answer drawn = await(call("finclipInitYlfPrintImgTask", "{\"imgUrl\":\"" + png() + "\",\"bluePrintCount\":3," + LABEL + "}"));
        assertEquals("{}", drawn.success.toString());

        // Clearing the log makes the print the first LPAPI entry.
        ShadowLog.clear();
        assertEquals("{}", call("finclipIsRequestYlfStartPrinte", "{}").success.toString());
        // The print used three bitmaps, one for each requested copy.
        assertTrue(ShadowLog.getLogsForTag("LPAPI").get(0).msg.endsWith("with 3 bitmap(s)"));

        assertEquals("{}", call("finclipCloseYlfPrinter", "{}").success.toString());
        // After closing, printing fails at once with a single answer.
        Answer afterClose = call("finclipIsRequestYlfStartPrinte", "{}");
        assertNull(afterClose.success);
        assertEquals(1, afterClose.calls);
    }

    @Test
    public void unbondedPrinterIsPairedAndCheckedAgainLater() throws Exception {
        Answer paired = call("finclipConnectYlfPrinter", "{\"deviceId\":\"" + MAC + "\",\"printerName\":\"DP30\"}");
        // With no bonded device the call waits for pairing, so no answer comes within 200ms.
        Thread.sleep(200);
        assertEquals(0, paired.calls);
        bond("DP30S-1234");
        // Bonding before the re-check comes due lets the delayed check succeed.
        assertTrue(awaitRecheck(paired).success != null);

        // With the bonded set emptied, the re-check fails with the pairing prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
        Answer unpaired = call("finclipConnectYlfPrinter", "{\"deviceId\":\"" + MAC + "\",\"printerName\":\"DP30\"}");
        assertEquals("重点提示: 请点击\"配对\"连接打印机", awaitRecheck(unpaired).errMsg());

        // An address that is not a MAC fails synchronously.
        Answer invalid = call("finclipConnectYlfPrinter", "{\"deviceId\":\"not-a-mac\",\"printerName\":\"DP30\"}");
        assertEquals(1, invalid.calls);
        assertNull(invalid.success);
    }

    @Test
    public void printTaskNeedsADecodableImage() throws Exception {
        // A 404 and a body that is not an image both end in the same decode failure.
        server.enqueue(new MockResponse().setResponseCode(404));
        assertEquals("decode image failed", await(call("finclipInitYlfPrintImgTask",
                "{\"imgUrl\":\"" + server.url("/missing.png") + "\"," + LABEL + "}")).errMsg());
        server.enqueue(new MockResponse().setBody("not an image"));
        assertEquals("decode image failed", await(call("finclipInitYlfPrintImgTask",
                "{\"imgUrl\":\"" + server.url("/text") + "\"," + LABEL + "}")).errMsg());
        // A missing imgUrl fails synchronously, so no wait is needed.
        assertEquals("imgUrl is required", call("finclipInitYlfPrintImgTask", "{" + LABEL + "}").errMsg());
    }

    @Test
    public void sunmiPrintsImagesAndEscCommandsOnASunmiDevice() throws Exception {
        // The 40 by 30 image is to be printed at 200 by 100.
        String image = "{\"imgUrl\":\"" + png() + "\",\"width\":200,\"imgHeight\":100}";
        // Rejected on a device whose manufacturer is not SUNMI, before any download.
        assertEquals("current device is not sunmi pda", call("finclipSunmiPrintImg", image).errMsg());

        ShadowBuild.setManufacturer("SUNMI");
        Answer printed = await(call("finclipSunmiPrintImg", image));
        assertEquals(0, printed.success.getInt("code"));
        // The log shows the source size, the output size, centring and dithering.
        assertTrue(ShadowLog.getLogsForTag("SunmiPrinter").get(0).msg.contains("40x30 as 200x100 CENTER DITHERING"));
        // An imgWidth of 0 is rejected even though a width and height are given.
        assertEquals("imgWidth/imgHeight or width/height must be greater than 0",
                call("finclipSunmiPrintImg", "{\"imgUrl\":\"http://127.0.0.1/x.png\",\"imgWidth\":0,\"width\":300,\"height\":10}").errMsg());

        // Two raw bytes, 0x1b 0x40, base64-encoded; the log echoes them as hex.
        String esc = Base64.encodeToString(new byte[]{0x1b, 0x40}, Base64.NO_WRAP);
        assertEquals("{}", call("finclipSunmiPrint", "{\"base64Str\":\"" + esc + "\"}").success.toString());
        assertEquals("esc 1b40", ShadowLog.getLogsForTag("SunmiPrinter").get(1).msg);
        assertEquals("base64Str is required", call("finclipSunmiPrint", "{}").errMsg());
        // A single base64 character cannot be decoded.
        assertEquals("base64 decode failed", call("finclipSunmiPrint", "{\"base64Str\":\"Q\"}").errMsg());
    }
}
