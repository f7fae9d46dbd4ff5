/*
 * Robolectric tests drive MainActivity through its setup screen, its web screen and the JavaScript
 * bridge registered as "Android", and check the printing and sharing paths behind that bridge.
 * start() runs the activity through its lifecycle, while startWeb() first saves a server URL and
 * grants the Bluetooth permission so the web screen opens at once. Tests share the "sirrus"
 * SharedPreferences, the shadow adapter's bonded devices and the single shadow socket per device
 * that printed() reads back. Background work such as the health check, image sharing and the print
 * dialog is awaited with waitFor, which sleeps and idles the main looper so posted callbacks run.
 */
package com.example.sirrusgarson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.GarsonServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Sums match: 2 × 10 + 1 × 5 = 25, printed as "25,00". "Çay" exercises a Turkish letter
     * through Cp857, and because there is no "printer" key the first paired device is used.
     */
    private static final String RECEIPT = "{\"title\": \"Masa 5\", \"items\": [{\"name\": \"Çay\", \"qty\": 2, "
            + "\"price\": 10}, {\"name\": \"Simit\", \"qty\": 1, \"price\": 5}], \"total\": 25}";
    /**
     * Granted by startWeb and expected among the permissions asked for on first start.
     */
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";

    /**
     * Kept so a test can later drive the same activity to onDestroy.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private MainActivity startWeb() {
        // apply() writes to disk asynchronously, but the in-memory value is visible at once, so
        // the activity built next already sees the URL.
        prefs().edit().putString("server_url", "http://10.0.0.9:4001").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CONNECT);
        return start();
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sirrus", 0);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 250 × 20 ms ≈ 5 s. Idling the main looper each round lets work posted from
        // background threads reach the UI.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails without a message when the condition never became true within the limit.
        assertTrue(done.getAsBoolean());
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    private static MainActivity.WebBridge bridge(MainActivity activity) {
        // Returns the object the activity added under the name "Android", the same one the page's
        // JavaScript would call.
        return (MainActivity.WebBridge) shadowOf(web(activity)).getJavascriptInterface("Android");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static BluetoothDevice pairPrinters(String... addresses) {
        // Each call replaces the whole bonded set on the shadow adapter.
        HashSet<BluetoothDevice> devices = new HashSet<>();
        for (String address : addresses) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName("Yazıcı " + address);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
        // HashSet order is not fixed, so with several addresses the returned device is any one of
        // them; callers that need a specific printer put its address into the receipt.
        return devices.iterator().next();
    }

    private static BluetoothSocket socket(BluetoothDevice device) throws Exception {
        // The new socket from this call is the one BluetoothPrinter connected, so tests can check
        // its state and its output.
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID()); // the shadows share one socket
    }

    private static String printed(BluetoothDevice device) throws Exception {
        // Reading consumes the sink, so each call returns only the bytes written since the
        // previous call; the paper-width test relies on this to tell its two prints apart.
        InputStream sink = shadowOf(socket(device)).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, "Cp857");
    }

    @Test
    public void firstStartShowsSetupAndAsksForBluetooth() {
        MainActivity activity = start();
        // No saved URL, so the setup screen shows its default address prefix and port.
        assertEquals("192.168.0.", text(activity, R.id.ipInput));
        assertEquals("4001", text(activity, R.id.portInput));

        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(CONNECT));
        // Answering with both permissions denied must produce the permission toast.
        activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Bluetooth izni gerekli", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectChecksHealthSavesAddressAndLoadsWebApp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back on the next line.
        HttpServer server = GarsonServer.start(0);
        int port = server.getAddress().getPort();
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.ipInput)).setText("");
        activity.findViewById(R.id.connectBtn).performClick();
        // An empty IP is rejected with a status message and no network call.
        assertEquals("IP girin", text(activity, R.id.statusText));

        ((EditText) activity.findViewById(R.id.ipInput)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.portInput)).setText(String.valueOf(port));
        activity.findViewById(R.id.connectBtn).performClick();
        // The web view exists only after the health check has succeeded and the screen has been
        // swapped.
        waitFor(() -> web(activity) != null);
        String url = "http://127.0.0.1:" + port;
        assertEquals(url, prefs().getString("server_url", null));
        assertEquals("127.0.0.1", prefs().getString("last_ip", null));
        assertEquals(String.valueOf(port), prefs().getString("last_port", null));
        // The web app is loaded from the /garson/ path under the saved base URL.
        assertEquals(url + "/garson/", shadowOf(web(activity)).getLastLoadedUrl());

        server.stop(0); // nothing answers on the port now
        // Clearing the saved URL makes the next activity open on the setup screen instead of the
        // web screen.
        prefs().edit().clear().apply();
        MainActivity again = start();
        ((EditText) again.findViewById(R.id.ipInput)).setText("127.0.0.1");
        ((EditText) again.findViewById(R.id.portInput)).setText(String.valueOf(port));
        again.findViewById(R.id.connectBtn).performClick();
        waitFor(() -> text(again, R.id.statusText).startsWith("Sunucu"));
        assertEquals("Sunucu bulunamadı! IP ve portu kontrol edin.", text(again, R.id.statusText));
        // A failed health check must not save anything.
        assertNull(prefs().getString("server_url", null));
    }

    @Test
    public void resetPutsDefaultsBack() {
        MainActivity activity = start();
        ((EditText) activity.findViewById(R.id.ipInput)).setText("10.1.1.1");
        ((EditText) activity.findViewById(R.id.portInput)).setText("80");
        ((TextView) activity.findViewById(R.id.statusText)).setText("IP girin");
        activity.findViewById(R.id.resetBtn).performClick();
        assertEquals("192.168.0.", text(activity, R.id.ipInput));
        assertEquals("4001", text(activity, R.id.portInput));
        // Reset also empties the status line.
        assertEquals("", text(activity, R.id.statusText));
    }

    @Test
    public void savedUrlOpensWebScreenWithBridge() {
        MainActivity activity = startWeb();
        assertEquals("http://10.0.0.9:4001/garson/", shadowOf(web(activity)).getLastLoadedUrl());
        assertNotNull(bridge(activity));
    }

    private void assertBackToSetup(MainActivity activity, String toast) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("server_url", null));
        assertNotNull(activity.findViewById(R.id.ipInput));
    }

    @Test
    public void webScreenFailuresGoBackToSetup() {
        // The proxy answers true to every call, so isForMainFrame() reports a main-frame request
        // and the HTTP error is treated as a page failure.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);

        MainActivity activity = startWeb();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        client.onReceivedError(web(activity), WebViewClient.ERROR_CONNECT, "refused", "http://10.0.0.9:4001/garson/");
        assertBackToSetup(activity, "Sunucuya ulaşılamıyor");

        activity = startWeb();
        shadowOf(web(activity)).getWebViewClient().onReceivedHttpError(web(activity), mainFrame,
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertBackToSetup(activity, "Sunucu hatası (HTTP 503)");

        activity = startWeb();
        // Moves the looper clock 8 s on with no page-finished callback, so the activity's load
        // timeout fires if it is at most that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertBackToSetup(activity, "Sunucu yanıt vermiyor");
    }

    private AlertDialog openSettings(MainActivity activity) {
        activity.findViewById(R.id.settingsBtn).performClick();
        // Each click creates a new dialog, and the latest one is the one just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsDialogReloadsCancelsAndChangesIp() {
        MainActivity activity = startWeb();
        WebView webView = web(activity);
        // Neutral reloads the page, negative only closes the dialog and positive forgets the
        // server and returns to setup.
        openSettings(activity).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        AlertDialog dialog = openSettings(activity);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNotNull(web(activity));

        openSettings(activity).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs().getString("server_url", null));
        assertNotNull(activity.findViewById(R.id.ipInput));
    }

    @Test
    public void backKeyGoesBackInWebHistory() {
        MainActivity activity = startWeb();
        // Two history entries make canGoBack() true, so Back must step through the web history
        // instead of leaving the activity.
        shadowOf(web(activity)).pushEntryToHistory("http://10.0.0.9:4001/garson/");
        shadowOf(web(activity)).pushEntryToHistory("http://10.0.0.9:4001/garson/masa/5");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
    }

    @Test
    public void bridgeListsPrintersAnswersToastsAndSetsPaperWidth() throws Exception {
        BluetoothDevice printer = pairPrinters("00:11:22:33:44:55", "66:77:88:99:AA:BB");
        MainActivity.WebBridge bridge = bridge(startWeb());
        String printers = bridge.getPrinters();
        assertTrue(printers, printers.contains("\"address\":\"00:11:22:33:44:55\"")
                && printers.contains("\"name\":\"Yazıcı 66:77:88:99:AA:BB\""));
        assertTrue(bridge.hasBluetooth());
        bridge.showToast("Merhaba");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Merhaba", ShadowToast.getTextOfLatestToast());

        // Inserting a "printer" key pins the receipt to the returned device, whichever of the two
        // the set yielded.
        String json = RECEIPT.replace("{\"title\"", "{\"printer\": \"" + printer.getAddress() + "\", \"title\"");
        bridge.setPaperWidth(58);
        bridge.printReceipt(json);
        // A 58 mm width gives a 32-dash rule between newlines, and 80 mm gives 48; printed()
        // consumes the first job, so the second check sees only the new one.
        assertTrue(printed(printer).contains("\n" + "-".repeat(32) + "\n"));
        bridge.setPaperWidth(80);
        bridge.printReceipt(json);
        assertTrue(printed(printer).contains("\n" + "-".repeat(48) + "\n"));
    }

    @Test
    public void printReceiptSendsEscPosToPairedPrinter() throws Exception {
        MainActivity.WebBridge bridge = bridge(startWeb());
        // Bad JSON is rejected first; valid JSON with nothing paired ends at the device search.
        assertEquals("Fiş verisi hatalı", bridge.printReceipt("{bozuk"));
        assertEquals("Eşleşmiş yazıcı bulunamadı", bridge.printReceipt(RECEIPT));

        BluetoothDevice printer = pairPrinters("00:11:22:33:44:55");
        assertEquals("OK", bridge.printReceipt(RECEIPT));
        String bytes = printed(printer);
        // The job starts with the ESC @ initialize command that printReceipt writes first.
        assertTrue(bytes.startsWith("\u001b@"));
        assertTrue(bytes, bytes.contains("2 x Çay") && bytes.contains("1 x Simit") && bytes.contains("TOPLAM")
                && bytes.contains("25,00"));
    }

    @Test
    public void shareReceiptOffersPngThroughFileProvider() throws Exception {
        MainActivity activity = startWeb();
        // The image is built off the main thread, so the chooser intent appears only after
        // waiting.
        bridge(activity).shareReceipt(RECEIPT);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.example.sirrusgarson.fileprovider", uri.getAuthority());
        // The content URI's last segment names a real file under cache/receipts, which ties the
        // FileProvider path to createReceiptImage's folder.
        assertTrue(new File(activity.getCacheDir(), "receipts/" + uri.getLastPathSegment()).exists());

        bridge(activity).shareReceipt("{bozuk");
        // Malformed JSON makes createReceiptImage return null, and that is reported with this
        // toast.
        waitFor(() -> "Fiş oluşturulamadı".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void printWithDialogHandsReceiptToPrintManager() throws Exception {
        MainActivity activity = startWeb();
        bridge(activity).printWithDialog(RECEIPT);
        waitFor(() -> !ShadowLog.getLogsForTag("PrintManager").isEmpty());
        // PrintManager.print ran; Robolectric has no print service behind it
        assertEquals("Feature android.software.print not available",
                ShadowLog.getLogsForTag("PrintManager").get(0).msg);
        // A successful hand-off to PrintManager shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        bridge(activity).printWithDialog("{bozuk");
        waitFor(() -> "Fiş oluşturulamadı".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void destroyDisconnectsPrinter() throws Exception {
        BluetoothDevice printer = pairPrinters("00:11:22:33:44:55");
        assertEquals("OK", bridge(startWeb()).printReceipt(RECEIPT));
        // The shadow socket stays connected after a print; destroying the activity is expected to
        // close it through disconnect().
        assertTrue(socket(printer).isConnected());
        controller.destroy();
        assertFalse(socket(printer).isConnected());
    }
}
