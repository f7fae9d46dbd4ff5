/*
 * Turns a receipt JSON into fixed-width text lines and then either sends them as ESC/POS bytes
 * over a Bluetooth RFCOMM socket or draws them into a PNG in the app cache. printReceipt and
 * createReceiptImage both build their text through lines(), which uses row() and money() and reads
 * lineChars, so setPaperWidth must run before a print for the new width to apply. One socket and
 * its device address are kept between prints and reused while the same printer stays connected.
 * disconnect() drops that socket and may run on another thread than printReceipt. Results come
 * back as status strings, a JSON string or a file path instead of exceptions.
 */
package com.example.sirrusgarson;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

// Fiş yazdırma: ESC/POS ile Bluetooth yazıcıya, ya da PNG resim olarak
public class BluetoothPrinter {

    // Seri port profili (SPP)
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Locale TR = new Locale("tr", "TR");

    private int lineChars = 48;   // 80 mm: 48 karakter
    private int imageWidth = 576; // 80 mm × 8 nokta
    private BluetoothSocket socket;
    private String socketAddress;

    public void setPaperWidth(int mm) {
        // Only 58 selects the narrow layout (32 characters, 384 pixels); any other value, such as
        // 76 or 0, falls back to 48 characters and 576 pixels.
        lineChars = mm == 58 ? 32 : 48;
        imageWidth = mm == 58 ? 384 : 576;
    }

    public String getPairedPrinters() {
        JSONArray list = new JSONArray();
        try {
            for (BluetoothDevice d : bondedDevices()) {
                // Yields text such as [{"name":"...","address":"00:11:..."}], built from the same
                // bonded set that printReceipt searches.
                list.put(new JSONObject().put("name", d.getName()).put("address", d.getAddress()));
            }
        } catch (JSONException | SecurityException e) {
            // izin yoksa boş liste
        }
        return list.toString();
    }

    /**
     * synchronized so that two prints never interleave bytes on the shared socket. Bad JSON is
     * reported before the Bluetooth check, so "{bozuk" gives "Fiş verisi hatalı" even on a device
     * without Bluetooth.
     */
    public synchronized String printReceipt(String json) {
        JSONObject receipt;
        List<String> lines;
        try {
            receipt = new JSONObject(json);
            // Missing "items" or "total", or an item without qty, name or price, also lands here,
            // because lines() uses the throwing getters for those keys.
            lines = lines(receipt);
        } catch (JSONException e) {
            return "Fiş verisi hatalı";
        }
        if (BluetoothAdapter.getDefaultAdapter() == null) return "Bluetooth yok";

        // Adı verilen yazıcı, yoksa ilk eşleşmiş cihaz
        String address = receipt.optString("printer");
        BluetoothDevice device = null;
        try {
            for (BluetoothDevice d : bondedDevices()) {
                // An empty or missing "printer" key matches the first device the bonded set
                // yields, and set order is not fixed, so with several paired printers the choice
                // is arbitrary.
                if (address.isEmpty() || address.equals(d.getAddress())) {
                    device = d;
                    break;
                }
            }
        } catch (SecurityException e) {
            return "Bluetooth izni gerekli";
        }
        if (device == null) return "Eşleşmiş yazıcı bulunamadı";

        try {
            BluetoothSocket s = socket; // disconnect() bu arada arayüz iş parçacığından çalışabilir
            if (s == null || !s.isConnected() || !device.getAddress().equals(socketAddress)) {
                disconnect();
                // The field is set before connect() so that a disconnect() from another thread can
                // close this socket while connect() is still blocking.
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket = s;
                socketAddress = device.getAddress();
                s.connect();
            }
            // The whole job is built in memory first; getBytes("Cp857") can throw
            // UnsupportedEncodingException, an IOException, and that happens before any byte
            // reaches the printer.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{0x1B, 0x40, 0x1B, 0x74, 13}); // başlat, kod sayfası PC857 (Türkçe)
            for (String line : lines) out.write((line + "\n").getBytes("Cp857"));
            out.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1}); // 4 satır besle, kes
            s.getOutputStream().write(out.toByteArray());
            s.getOutputStream().flush();
            return "OK";
        } catch (IOException | SecurityException e) {
            // Dropping the socket on any failure makes the next print open a fresh connection
            // instead of reusing a broken one.
            disconnect();
            return "Yazıcıya gönderilemedi: " + e.getMessage();
        }
    }

    // Fişi kâğıt genişliğinde, beyaz üstüne siyah PNG olarak yazar; yolunu döner
    public String createReceiptImage(Context ctx, String json) {
        try {
            List<String> lines = lines(new JSONObject(json));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTypeface(Typeface.MONOSPACE);
            // For 80 mm this gives 576 / (48 × 0.6) = 20 px text and a 26 px line; 58 mm gives 384
            // / 19.2, also 20 px.
            paint.setTextSize(imageWidth / (lineChars * 0.6f)); // eş aralıklı harf ≈ 0.6 em
            float lineHeight = paint.getTextSize() * 1.3f;
            // One extra line of height: baselines fall at lineHeight × (i + 1), so the first line
            // needs lineHeight above it and 6 lines need 7 × 26 = 182 px.
            Bitmap bmp = Bitmap.createBitmap(imageWidth, (int) (lineHeight * (lines.size() + 1)),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(i), 0, lineHeight * (i + 1), paint);
            }
            // The "receipts" folder name must match the path the FileProvider exposes, or sharing
            // the returned file fails.
            File dir = new File(ctx.getCacheDir(), "receipts"); // res/xml/file_paths.xml
            dir.mkdirs();
            // The millisecond timestamp gives each call a new file name instead of overwriting the
            // last receipt.
            File file = new File(dir, "fis_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file.getAbsolutePath();
        } catch (JSONException | IOException e) {
            // Null means bad JSON or a failed write; a failed mkdirs only shows up as the
            // IOException from FileOutputStream.
            return null;
        }
    }

    public void disconnect() {
        BluetoothSocket s = socket;
        // Fields are cleared before close() so that a concurrent printReceipt sees null and
        // reconnects instead of writing to a closing socket.
        socket = null;
        socketAddress = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static Set<BluetoothDevice> bondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        // getBondedDevices() can return null, for example while Bluetooth is off; an empty set
        // then makes printReceipt report that no paired printer was found.
        return devices == null ? Collections.<BluetoothDevice>emptySet() : devices;
    }

    // {"title", "items": [{"name", "qty", "price"}], "total"} -> kâğıt genişliğinde satırlar
    private List<String> lines(JSONObject receipt) throws JSONException {
        List<String> lines = new ArrayList<>();
        // row("", "") pads to exactly lineChars spaces, so the rule is 48 dashes on 80 mm paper
        // and 32 on 58 mm.
        String rule = row("", "").replace(' ', '-');
        // The title is optional, but a present empty title is skipped as well.
        if (!receipt.optString("title").isEmpty()) lines.add(receipt.getString("title"));
        lines.add(rule);
        JSONArray items = receipt.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int qty = item.getInt("qty");
            // For qty 2 and price 10 this gives "2 x Çay" on the left and "20,00" flush right; the
            // total line does not check this sum.
            lines.add(row(qty + " x " + item.getString("name"), money(qty * item.getDouble("price"))));
        }
        lines.add(rule);
        lines.add(row("TOPLAM", money(receipt.getDouble("total"))));
        return lines;
    }

    private String row(String left, String right) {
        int space = lineChars - right.length();
        // Any left text that would touch the right column is cut to space − 1 characters so at
        // least one blank separates the columns. For example, with right "20,00" on 48 columns,
        // space is 43 and a 50-character name is cut to 42.
        if (left.length() >= space) left = left.substring(0, Math.max(0, space - 1));
        return String.format(TR, "%-" + space + "s%s", left, right);
    }

    private static String money(double value) {
        // The Turkish locale uses a decimal comma, so 25 prints as "25,00".
        return String.format(TR, "%.2f", value);
    }
}
