/*
 * Hosts a waiter web app from a local server inside a full-screen WebView and lets that page print
 * or share receipts through a JavaScript bridge. At startup the saved server URL decides the
 * screen: with no URL, a setup form probes the entered address for a health endpoint and saves it
 * only when that probe succeeds; with a URL, the WebView loads its "/garson/" page. Page errors,
 * server errors or an 8-second load timeout all erase the saved URL and return to setup. The
 * shared timeoutHandler must be cleared whenever setup is shown. Bridge calls reach btPrinter, the
 * share sheet or the system print dialog.
 */
package com.example.sirrusgarson;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    /**
     * Replaced by a fresh view on every showWeb call and set to null when the user changes the IP,
     * so every reader checks it for null first.
     */
    private WebView webView;
    /**
     * Keys in use: server_url is written only after a successful health probe and removed on any
     * load failure; last_ip and last_port only prefill the setup form.
     */
    private SharedPreferences prefs;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the Bluetooth prompt.
     */
    private static final int REQ_BT = 1001;
    private BluetoothPrinter btPrinter;
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * its delayed runnables run on the UI thread and may change views directly.
     */
    private final android.os.Handler timeoutHandler = new android.os.Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Yazıcı modülü
        btPrinter = new BluetoothPrinter();
        // Read before the screen is chosen, because the empty-string default of server_url below
        // means no server has been confirmed yet.
        prefs = getSharedPreferences("sirrus", MODE_PRIVATE);

        // Bluetooth izni iste
        requestBluetoothPermissions();

        String url = prefs.getString("server_url", "");
        if (url.isEmpty()) {
            showSetup();
        } else {
            showWeb(url);
        }
    }

    /**
     * Runtime Bluetooth permissions exist only from Android 12 (API S); earlier versions skip the
     * prompt. Only CONNECT is checked, but both CONNECT and SCAN are requested together.
     */
    private void requestBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT")
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.BLUETOOTH_CONNECT",
                        "android.permission.BLUETOOTH_SCAN"
                }, REQ_BT);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grant) {
        super.onRequestPermissionsResult(req, perms, grant);
        // Only the first result, for BLUETOOTH_CONNECT, is inspected; a denial just shows a toast
        // and the app carries on.
        if (req == REQ_BT && grant.length > 0 && grant[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Bluetooth izni gerekli", Toast.LENGTH_LONG).show();
        }
    }

    private void showSetup() {
        // A load timeout posted by an earlier showWeb would otherwise fire later and call
        // showSetup again over this form.
        timeoutHandler.removeCallbacksAndMessages(null); // önceki sayfanın yükleme timeout'u iptal
        setContentView(R.layout.activity_setup);
        final EditText ipInput = findViewById(R.id.ipInput);
        final EditText portInput = findViewById(R.id.portInput);
        final Button connectBtn = findViewById(R.id.connectBtn);
        final Button resetBtn = findViewById(R.id.resetBtn);
        final TextView statusText = findViewById(R.id.statusText);

        // Son kullanılan IP'yi göster
        ipInput.setText(prefs.getString("last_ip", "192.168.0."));
        portInput.setText(prefs.getString("last_port", "4001"));

        connectBtn.setOnClickListener(v -> {
            String ip = ipInput.getText().toString().trim();
            String port = portInput.getText().toString().trim();
            if (ip.isEmpty()) { statusText.setText("IP girin"); return; }
            if (port.isEmpty()) port = "4001";
            final String url = "http://" + ip + ":" + port;
            // The lambda needs an effectively final copy because port may be reassigned above.
            final String fPort = port;
            statusText.setText("Bağlanıyor...");
            // Disabled until the probe returns so repeated taps cannot start parallel probes.
            connectBtn.setEnabled(false);

            // The probe runs off the UI thread, because Android throws
            // NetworkOnMainThreadException for network calls on the main thread; the result is
            // handed back with runOnUiThread.
            new Thread(() -> {
                boolean ok = testConn(url);
                runOnUiThread(() -> {
                    connectBtn.setEnabled(true);
                    if (ok) {
                        // The URL is saved only after the server answered, so the next launch
                        // opens the web page directly.
                        prefs.edit()
                            .putString("server_url", url)
                            .putString("last_ip", ip)
                            .putString("last_port", fPort)
                            .apply();
                        showWeb(url);
                    } else {
                        statusText.setText("Sunucu bulunamadı! IP ve portu kontrol edin.");
                    }
                });
            }).start();
        });

        resetBtn.setOnClickListener(v -> {
            // Resets only the fields; saved preferences are left unchanged.
            ipInput.setText("192.168.0.");
            portInput.setText("4001");
            statusText.setText("");
            ipInput.requestFocus();
        });
    }

    private void showWeb(String baseUrl) {
        // WebView yeniden oluşturuluyor
        setContentView(R.layout.activity_web);
        // setContentView inflates a new layout, so each call configures a brand-new WebView from
        // scratch.
        webView = findViewById(R.id.webView);
        Button settingsBtn = findViewById(R.id.settingsBtn);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE); // Her zaman güncel sayfayı al

        // Exposes the public @JavascriptInterface methods of WebBridge to page scripts under the
        // global name "Android".
        webView.addJavascriptInterface(new WebBridge(), "Android");

        webView.setWebViewClient(new WebViewClient() {
            // Lets several errors from one failed load trigger a single return to setup instead of
            // repeated toasts and screen swaps.
            private boolean hasError = false;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (!hasError) {
                    hasError = true;
                    goToSetup("Sunucuya ulaşılamıyor");
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Sadece ana sayfa hatalarını yakala
                if (request.isForMainFrame() && !hasError) {
                    hasError = true;
                    goToSetup("Sunucuya ulaşılamıyor");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only 5xx answers for the main page count; a 4xx page is left displayed.
                if (request.isForMainFrame() && errorResponse.getStatusCode() >= 500 && !hasError) {
                    hasError = true;
                    goToSetup("Sunucu hatası (HTTP " + errorResponse.getStatusCode() + ")");
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clearing the flag re-arms error handling for the next navigation or reload.
                hasError = false; // Başarılı yükleme
            }

            // Posts to the UI thread and clears server_url, so after an error even a restart lands
            // on the setup form.
            private void goToSetup(String msg) {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                    prefs.edit().remove("server_url").apply();
                    showSetup();
                });
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(baseUrl + "/garson/");

        // 8 saniye yükleme timeout
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (webView != null && webView.getProgress() < 100) {
                    Toast.makeText(MainActivity.this, "Sunucu yanıt vermiyor", Toast.LENGTH_LONG).show();
                    prefs.edit().remove("server_url").apply();
                    webView.stopLoading();
                    showSetup();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 8000);

        settingsBtn.setOnClickListener(v -> showChangeIpDialog());
    }

    private void showChangeIpDialog() {
        // Empty IP and port 4001 are only the display defaults when nothing was saved.
        String currentIp = prefs.getString("last_ip", "");
        String currentPort = prefs.getString("last_port", "4001");

        new AlertDialog.Builder(this)
            .setTitle("Sunucu Ayarları")
            .setMessage("Mevcut: " + currentIp + ":" + currentPort)
            .setPositiveButton("IP Değiştir", (d, w) -> {
                // Forgetting the URL makes a restart open setup as well, not only this session.
                prefs.edit().remove("server_url").apply();
                if (webView != null) {
                    webView.stopLoading();
                    webView.clearCache(true);
                }
                // Cleared so later back presses and timeout checks ignore the discarded view.
                webView = null;
                showSetup();
            })
            .setNeutralButton("Sayfayı Yenile", (d, w) -> {
                if (webView != null) webView.reload();
            })
            .setNegativeButton("İptal", null)
            .show();
    }

    /**
     * Sends a request to baseUrl + "/api/health" with 3-second connect and read limits and returns
     * true only for HTTP 200; any exception, bad URL included, yields false. The connection is
     * always released in finally.
     */
    private boolean testConn(String baseUrl) {
        HttpURLConnection c = null;
        try {
            URL url = new URL(baseUrl + "/api/health");
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            return c.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back only moves through WebView history and otherwise does
        // nothing, never closing the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the printer connection held by btPrinter when the activity goes away.
        if (btPrinter != null) btPrinter.disconnect();
    }

    // JavaScript Bridge
    public class WebBridge {

        /**
         * Bridge methods run on a WebView background thread, not the UI thread, which is why the
         * UI work below is posted with runOnUiThread; the returned String goes straight back to
         * the page script.
         */
        @JavascriptInterface
        public String printReceipt(String jsonData) {
            return btPrinter.printReceipt(jsonData);
        }

        @JavascriptInterface
        public String getPrinters() {
            return btPrinter.getPairedPrinters();
        }

        @JavascriptInterface
        public boolean hasBluetooth() {
            // True whenever the device has an adapter, even if Bluetooth is switched off.
            return android.bluetooth.BluetoothAdapter.getDefaultAdapter() != null;
        }

        @JavascriptInterface
        public void showToast(String msg) {
            runOnUiThread(() -> Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void setPaperWidth(int mm) {
            // Stores the width in millimetres on btPrinter for later receipts.
            btPrinter.setPaperWidth(mm);
        }

        @JavascriptInterface
        public void shareReceipt(String jsonData) {
            // Image building runs on its own thread; a null path means no image was made. The file
            // is exposed through a FileProvider whose authority is the package name plus
            // ".fileprovider", and the read grant lets the app chosen in the share sheet open it.
            new Thread(() -> {
                try {
                    String imagePath = btPrinter.createReceiptImage(MainActivity.this, jsonData);
                    if (imagePath == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Fiş oluşturulamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    File file = new File(imagePath);
                    Uri uri = FileProvider.getUriForFile(MainActivity.this,
                            getPackageName() + ".fileprovider", file);
                    runOnUiThread(() -> {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(intent, "Fiş Yazdır / Paylaş"));
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }).start();
        }

        @JavascriptInterface
        public void printWithDialog(String jsonData) {
            // Renders the receipt image, decodes it into a bitmap and sends a one-page PDF of it
            // to the system print dialog; the PDF page height follows the bitmap so the whole
            // receipt fits on one page.
            new Thread(() -> {
                try {
                    String imagePath = btPrinter.createReceiptImage(MainActivity.this, jsonData);
                    if (imagePath == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Fiş oluşturulamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    // Bitmap'i yükle
                    android.graphics.BitmapFactory.Options opts = new android.graphics.BitmapFactory.Options();
                    opts.inMutable = false;
                    final android.graphics.Bitmap receiptBmp = android.graphics.BitmapFactory.decodeFile(imagePath, opts);
                    if (receiptBmp == null) {
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "Fiş resmi okunamadı", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    runOnUiThread(() -> {
                        try {
                            android.print.PrintManager printManager =
                                (android.print.PrintManager) getSystemService(Context.PRINT_SERVICE);
                            String jobName = "SirrusGarson_Fis_" + System.currentTimeMillis();

                            // 80mm termal rulo: 226pt genişlik (80mm × 72/25.4 = 226.8pt)
                            final int PDF_W = 226;
                            final int PDF_PAD = 8;
                            final int drawW = PDF_W - (PDF_PAD * 2);
                            // Example: a 576×1000 px image gives drawW 210, scale 210/576 ≈ 0.365,
                            // drawH 364 and PDF_H 380 points.
                            final float scale = (float) drawW / receiptBmp.getWidth();
                            final int drawH = (int)(receiptBmp.getHeight() * scale);
                            final int PDF_H = drawH + (PDF_PAD * 2);
                            // 80mm kağıt = 3149 mil genişlik; yükseklik sayfa yüksekliğinden hesaplanır
                            final int PAPER_W_MILS = 3149; // 80mm
                            // Points are 1/72 inch and mils 1/1000 inch, so with the example
                            // above, 380 pt gives (int)(380000/72) = 5277 mils.
                            final int PAPER_H_MILS = (int)(PDF_H * 1000.0f / 72.0f); // pt -> mil

                            android.print.PrintDocumentAdapter adapter = new android.print.PrintDocumentAdapter() {
                                @Override
                                public void onLayout(android.print.PrintAttributes oldA, android.print.PrintAttributes newA,
                                        android.os.CancellationSignal cs,
                                        LayoutResultCallback callback, Bundle extras) {
                                    // The layout always reports one page; the content counts as
                                    // changed only when the print attributes differ from the
                                    // previous layout.
                                    if (cs.isCanceled()) { callback.onLayoutCancelled(); return; }
                                    android.print.PrintDocumentInfo info =
                                        new android.print.PrintDocumentInfo.Builder(jobName)
                                            .setContentType(android.print.PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                                            .setPageCount(1).build();
                                    callback.onLayoutFinished(info, !newA.equals(oldA));
                                }
                                @Override
                                public void onWrite(android.print.PageRange[] pages,
                                        android.os.ParcelFileDescriptor dest,
                                        android.os.CancellationSignal cs,
                                        WriteResultCallback callback) {
                                    if (cs.isCanceled()) { callback.onWriteCancelled(); return; }
                                    android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
                                    try {
                                        android.graphics.pdf.PdfDocument.PageInfo pageInfo =
                                            new android.graphics.pdf.PdfDocument.PageInfo.Builder(PDF_W, PDF_H, 0).create();
                                        android.graphics.pdf.PdfDocument.Page page = pdf.startPage(pageInfo);
                                        Canvas canvas = page.getCanvas();
                                        canvas.drawColor(Color.WHITE);
                                        // Bitmap'i kenar boşlukları içinde sayfa genişliğine ölçekle
                                        android.graphics.RectF destRect = new android.graphics.RectF(
                                            PDF_PAD, PDF_PAD, PDF_PAD + drawW, PDF_PAD + drawH);
                                        // A null source rectangle draws the whole bitmap,
                                        // stretched into destRect with the same scale applied to
                                        // both sides.
                                        canvas.drawBitmap(receiptBmp, null, destRect, null);
                                        pdf.finishPage(page);
                                        pdf.writeTo(new FileOutputStream(dest.getFileDescriptor()));
                                        callback.onWriteFinished(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES});
                                    } catch (Exception e) {
                                        callback.onWriteFailed(e.getMessage());
                                    } finally {
                                        // Closing in finally frees the document even when writing
                                        // fails or the callback reports an error.
                                        pdf.close();
                                    }
                                }
                                @Override
                                public void onFinish() {
                                    // onWrite birden çok kez çağrılabilir; bitmap iş bitince bırakılır
                                    receiptBmp.recycle();
                                }
                            };
                            // 80mm termal rulo kağıt boyutu ayarla
                            android.print.PrintAttributes.MediaSize receiptSize = new android.print.PrintAttributes.MediaSize(
                                "RECEIPT_80MM", "Receipt 80mm", PAPER_W_MILS, PAPER_H_MILS);
                            // Passing the receipt media size with no margins makes the dialog
                            // start with a page matching the PDF instead of a standard sheet.
                            android.print.PrintAttributes attrs = new android.print.PrintAttributes.Builder()
                                .setMediaSize(receiptSize)
                                .setMinMargins(android.print.PrintAttributes.Margins.NO_MARGINS)
                                .build();
                            // Opens the system print dialog; the adapter callbacks above then run
                            // as the user picks a printer and options.
                            printManager.print(jobName, adapter, attrs);
                        } catch (Exception printError) {
                            // Thrown errors are shown only as a toast; the bitmap is not recycled
                            // on this path.
                            Toast.makeText(MainActivity.this, "Yazdırma hatası: " + printError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> Toast.makeText(MainActivity.this, "Hata: " + e.getMessage(), Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }
}
