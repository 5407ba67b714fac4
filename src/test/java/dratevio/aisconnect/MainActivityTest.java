/*
 * Drives the app through valvoza.MainActivity under Robolectric and checks the results in the
 * share through the SmbTransportTest helpers. Views are found only by their position in the form,
 * in the order the activity adds them. fill types a working configuration into the fields, and
 * then a click or an intent starts the work. awaitStatus polls because the transfer runs on its
 * own thread and posts its message to the main looper, which runs posted tasks here only when
 * idled. Each instance uses a random folder.
 */
package dratevio.aisconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.dratevio.aisconnect.SmbTransportTest.SHARE;
import static de.dratevio.aisconnect.SmbTransportTest.document;
import static de.dratevio.aisconnect.SmbTransportTest.read;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The app's jobs through valvoza.MainActivity, against the share of .ci/smb. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * setup() runs the activity through create, start and resume, so the form exists before any test
   * body.
   */
  final ActivityController<valvoza.MainActivity> controller = Robolectric.buildActivity(valvoza.MainActivity.class).setup();
  final Activity activity = controller.get();
  final String folder = "t" + UUID.randomUUID().toString().substring(0, 8);

  TextView view(int index) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The content view's first child is the form; index i is the i-th view added to it.
    return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
  }

  void fill(String folder) {
    // Order matches the form's keys: server, share, folder, empty domain, user, password.
    String[] values = {"127.0.0.1", "ais", folder, "", "ais", "ais-secret"};
    for (int i = 0; i < values.length; i++) view(i).setText(values[i]);
  }

  String awaitStatus() throws InterruptedException {
    // Up to 300 rounds of 100 ms, about 30 seconds, ending once the status view shows any text.
    for (int i = 0; i < 300 && view(8).length() == 0; i++) {
      Thread.sleep(100);
      // Runs the task posted by runOnUiThread; without it the status would stay empty.
      shadowOf(Looper.getMainLooper()).idle();
    }
    return view(8).getText().toString();
  }

  @Test
  public void launchShowsTheForm() {
    String[] hints = new String[6];
    for (int i = 0; i < hints.length; i++) hints[i] = view(i).getHint().toString();
    assertArrayEquals(new String[] {"Server", "Freigabe", "Unterordner", "Domäne", "Windows-Benutzer", "Passwort"}, hints);
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, view(5).getInputType());
    assertEquals("Verbindung testen", view(6).getText().toString());
    assertEquals("Datei übertragen", view(7).getText().toString());
  }

  @Test
  public void connectionTestCreatesTheFoldersAndLeavesNoFile() throws Exception {
    // The backslash nests b inside the random folder, and both levels are expected to be created.
    fill(folder + "\\b");
    view(6).performClick();
    assertTrue(awaitStatus().startsWith("Verbindung und Schreibzugriff erfolgreich"));
    assertArrayEquals(new String[] {"b"}, new File(SHARE, folder).list());
    // An empty b shows that the connection test left no file behind.
    assertArrayEquals(new String[0], new File(SHARE, folder + "/b").list());
  }

  @Test
  public void transfersAPickedDocument() throws Exception {
    fill(folder);
    Uri uri = document(activity, "content://documents/picked.txt", "picked");
    view(7).performClick();
    // Takes the picker request that the click started and answers it in place of a real picker.
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    assertEquals("Datei erfolgreich übertragen.", awaitStatus());
    // The stored name picked.txt is the URI's last path segment.
    assertEquals("picked", read(folder + "\\picked.txt"));
  }

  @Test
  public void transfersASharedDocument() throws Exception {
    fill(folder);
    // Delivers a share from another app: ACTION_SEND with the document in EXTRA_STREAM.
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, document(activity, "content://documents/shared.txt", "shared")));
    assertEquals("Datei erfolgreich übertragen.", awaitStatus());
    assertEquals("shared", read(folder + "\\shared.txt"));
  }
}
