/*
 * Builds, inside the Activity given to the constructor, a form of six text fields, a
 * connection-test button, a transfer button and a status line, and sends what the fields hold to
 * SmbTransport. A click on the test button, a picked document returned to onActivityResult, or an
 * ACTION_SEND stream given to onNewIntent all end in run. run turns the field texts into a JSON
 * config keyed by KEYS and calls the transport on a new thread. It then posts the result's message
 * to the status line on the UI thread. onCreate must run first, because it creates the fields and
 * the status view that the other methods use.
 */
package dratevio.aisconnect;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dratevio.aisconnect.SmbTransport;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/** The managed activity Dratevio.AISConnect.MainActivity, peer of the Java wrapper valvoza.MainActivity. */
public class MainActivity {
  /**
   * Request code that lets onActivityResult tell the picker's answer apart from other results.
   */
  private static final int PICK_FILE = 1;
  // The config keys that SmbTransport reads and the hints of their fields
  private static final String[] KEYS = {"server", "share", "folder", "domain", "username", "password"};
  /**
   * HINTS is parallel to KEYS by index, and the same order fixes the view positions: fields 0 to
   * 5, then test, transfer and status at 6, 7 and 8.
   */
  private static final String[] HINTS = {"Server", "Freigabe", "Unterordner", "Domäne", "Windows-Benutzer", "Passwort"};

  private final Activity activity;
  private final EditText[] fields = new EditText[KEYS.length];
  private TextView status;

  public MainActivity(Activity activity) {
    this.activity = activity;
  }

  public void onCreate(Bundle savedInstanceState) {
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < KEYS.length; i++) {
      fields[i] = new EditText(activity);
      fields[i].setHint(HINTS[i]);
      form.addView(fields[i]);
    }
    // Index 5 is "password" in KEYS, so this masks that field and must follow it if KEYS is
    // reordered.
    fields[5].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    Button test = new Button(activity);
    test.setText("Verbindung testen");
    test.setOnClickListener(v -> run(config -> SmbTransport.test(config, "aisconnect-test.txt")));
    Button transfer = new Button(activity);
    transfer.setText("Datei übertragen");
    transfer.setOnClickListener(v -> activity.startActivityForResult(
      new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_FILE));
    status = new TextView(activity);
    form.addView(test);
    form.addView(transfer);
    form.addView(status);
    activity.setContentView(form);
  }

  public void onNewIntent(Intent intent) {
    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    // Any other action, or a SEND without a stream, is ignored.
    if (Intent.ACTION_SEND.equals(intent.getAction()) && uri != null) transfer(uri);
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled pick, or a result with no data URI, does nothing.
    if (requestCode == PICK_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) transfer(data.getData());
  }

  private void transfer(Uri uri) {
    String name = uri.getLastPathSegment();
    try (Cursor cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // A null cursor is allowed here; try-with-resources skips closing a null resource.
      if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
    }
    String fileName = name;
    run(config -> SmbTransport.writeUri(activity, config, fileName, uri.toString()));
  }

  /** Runs the transfer off the main thread with the form's config and shows its message. */
  private void run(Function<String, String> transfer) {
    Map<String, String> config = new HashMap<>();
    // Fields are read on the UI thread before the thread starts; empty fields are sent as empty
    // strings, not left out.
    for (int i = 0; i < KEYS.length; i++) config.put(KEYS[i], fields[i].getText().toString());
    new Thread(() -> {
      String result = transfer.apply(new JSONObject(config).toString());
      activity.runOnUiThread(() -> {
        // If the result is not JSON or has no "message" key, the raw result text is shown instead.
        try { status.setText(new JSONObject(result).getString("message")); } catch (JSONException e) { status.setText(result); }
      });
    }).start();
  }
}
