/*
 * Tests SmbTransport against an SMB share whose directory is also readable locally under SHARE, so
 * written files can be read back straight from disk. Each instance writes into its own random
 * folder, so separate tests do not collide. config starts from a working configuration and
 * overrides one key, so each failure test changes exactly one thing. document registers a content
 * URI with Robolectric's content resolver, which stands in for a picked or shared file. The tests
 * check the JSON fields ok, message and file, that files are never overwritten, that bad names are
 * rejected before any connection, and that each failure cause has its own message.
 */
package de.dratevio.aisconnect;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Against the share of .ci/smb. */
@RunWith(RobolectricTestRunner.class)
public class SmbTransportTest {
  /**
   * Local directory of the share's root; read and the entry counts depend on it.
   */
  public static final File SHARE = new File("/tmp/aisconnect-smb/share");
  final Context context = RuntimeEnvironment.getApplication();
  /**
   * "t" plus the first 8 hex digits of a random UUID, 9 characters in all.
   */
  final String folder = "t" + UUID.randomUUID().toString().substring(0, 8);

  /** The share's config with one key set to value. */
  static String config(String key, String value) throws Exception {
    // org.json accepts unquoted keys and single quotes; put replaces a base value or adds a new
    // key, e.g. config("share", "none") swaps the share.
    return new JSONObject("{server: '127.0.0.1', share: ais, username: ais, password: 'ais-secret'}").put(key, value).toString();
  }

  public static String read(String remote) throws Exception {
    // Remote paths use backslashes, so "t…\report.pdf" maps to SHARE/t…/report.pdf.
    return new String(Files.readAllBytes(new File(SHARE, remote.replace('\\', '/')).toPath()), UTF_8);
  }

  static void assertFails(String message, String result) throws Exception {
    JSONObject json = new JSONObject(result);
    assertFalse(json.getBoolean("ok"));
    // Only the message prefix is compared; the full message becomes the assertion's failure text.
    assertTrue(json.getString("message"), json.getString("message").startsWith(message));
  }

  /** A content URI whose document holds text. */
  public static Uri document(Context context, String uri, String text) {
    shadowOf(context.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(text.getBytes(UTF_8)));
    return Uri.parse(uri);
  }

  JSONObject upload(String text) throws Exception {
    // The URI contains the text, so each upload registers its own URI while both target
    // report.pdf.
    String uri = document(context, "content://test/" + text, text).toString();
    return new JSONObject(SmbTransport.writeUri(context, config("folder", folder), "report.pdf", uri));
  }

  @Test
  public void neverOverwritesAnExistingFile() throws Exception {
    JSONObject first = upload("first");
    JSONObject second = upload("second");
    assertEquals(folder + "\\report.pdf", first.getString("file"));
    // In the Java regex, "\\\\" matches one backslash; the second file gets a dash and 8 lowercase
    // hex digits before its extension.
    assertTrue(second.getString("file").matches(folder + "\\\\report-[0-9a-f]{8}\\.pdf"));
    assertEquals("first", read(first.getString("file")));
    assertEquals("second", read(second.getString("file")));
  }

  @Test
  public void rejectsBadNamesAndWritesNothing() throws Exception {
    // Counts top-level entries to show afterwards that no folder or file was created.
    int entries = SHARE.list().length;
    for (String name : new String[] {"a/b", "..", "x."}) {
      // file names are checked before connecting: a server that isn't there is never asked
      assertFails("Eine angemeldete und verschlüsselte SMB-3", SmbTransport.test(config("server", "127.0.0.2"), name));
      // The same names used as the folder are rejected even with a reachable server.
      assertFails("Eine angemeldete und verschlüsselte SMB-3", SmbTransport.test(config("folder", name), "f.txt"));
    }
    assertEquals(entries, SHARE.list().length);
  }

  @Test
  public void reportsWhyATransferFailed() throws Exception {
    assertFails("Anmeldung fehlgeschlagen", SmbTransport.test(config("password", "wrong"), "f.txt"));
    assertFails("Freigabe oder Unterordner nicht gefunden", SmbTransport.test(config("share", "none"), "f.txt"));
    // Samba listens on 127.0.0.1 only
    assertFails("Windows-Freigabe nicht erreichbar", SmbTransport.test(config("server", "127.0.0.2"), "f.txt"));
    // A file: URI, not a registered content URI, is expected to fail as unreadable even with an
    // empty folder.
    assertFails("Die ausgewählte Datei ist nicht mehr lesbar", SmbTransport.writeUri(context, config("folder", ""), "f.txt", "file:///etc/hostname"));
  }
}
