/*
 * Uploads a byte stream to a Windows SMB share and reports the outcome as a JSON string with ok
 * and message fields. test and writeUri both pass an InputStream to stream. stream reads server,
 * share, username, password and optional domain and folder from the JSON config, and requires an
 * authenticated, encrypted SMB 3 session. It then creates any missing folders, writes to a
 * temporary file and renames it to the final name. Exceptions are caught and turned into German
 * user messages through fail, so callers get a JSON result instead of an exception.
 */
package de.dratevio.aisconnect;

import android.content.Context;
import android.net.Uri;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.mserref.NtStatus;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileStandardInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2Dialect;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.mssmb2.SMBApiException;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class SmbTransport {

  /**
   * The payload is a fixed text with no patient data, and test is set, so stream deletes the
   * uploaded file again once the write and rename have succeeded.
   */
  public static String test(String config, String fileName) {
    byte[] bytes = "AIS-connect connection test. No patient data.".getBytes(StandardCharsets.UTF_8);
    return stream(config, fileName, new ByteArrayInputStream(bytes), true);
  }

  /**
   * Only content URIs are accepted. Any other scheme, a parse error or a null stream from the
   * resolver all give the same "file no longer readable" message. Network failures are handled
   * inside stream, so they never reach this catch.
   */
  public static String writeUri(Context context, String config, String fileName, String uri) {
    try {
      Uri parsed = Uri.parse(uri);
      if (!"content".equals(parsed.getScheme())) throw new SecurityException("content URI required");
      InputStream input = context.getContentResolver().openInputStream(parsed);
      if (input == null) throw new FileNotFoundException();
      return stream(config, fileName, input, false);
    } catch (Exception e) {
      return fail("Die ausgewählte Datei ist nicht mehr lesbar. Bitte erneut auswählen.");
    }
  }

  private static String stream(String config, String fileName, InputStream input, boolean test) {
    // The try-with-resources closes the caller's stream on every path, including a bad config or a
    // rejected file name.
    try (InputStream in = input) {
      JSONObject cfg = new JSONObject(config);
      // The file name is checked before any connection is opened, so an invalid name fails early
      // with the SecurityException message.
      validate(fileName);
      // Only SMB 3 dialects are offered, and encryption and signing are both required. DFS is
      // disabled, so the write goes to the server named in the config.
      SmbConfig smbConfig = SmbConfig.builder()
        .withDialects(SMB2Dialect.SMB_3_1_1, SMB2Dialect.SMB_3_0_2, SMB2Dialect.SMB_3_0)
        .withEncryptData(true)
        .withSigningRequired(true)
        .withDfsEnabled(false)
        .withTimeout(20, TimeUnit.SECONDS)
        .withSoTimeout(10_000)
        .build();

      try (SMBClient client = new SMBClient(smbConfig);
           Connection connection = client.connect(cfg.getString("server"), SMBClient.DEFAULT_PORT)) {
        // The password is copied into a char array so it can be zeroed after authenticate, whether
        // authentication succeeds or throws.
        char[] password = cfg.getString("password").toCharArray();
        Session authenticated;
        try {
          authenticated = connection.authenticate(new AuthenticationContext(
            cfg.getString("username"),
            password,
            cfg.optString("domain", "")));
        } finally {
          // Do not keep the password in memory longer than needed
          Arrays.fill(password, '\0');
        }
        try (Session session = authenticated) {
          // A login can still produce a guest, anonymous or unencrypted session, or a dialect
          // below SMB 3. Each of these is rejected, and the SecurityException maps to the
          // "authenticated and encrypted SMB 3" message.
          if (session.isGuest() || session.getSessionContext().isAnonymous() || !session.shouldEncryptData() || !connection.getNegotiatedProtocol().getDialect().isSmb3x()) {
            throw new SecurityException();
          }
          try (DiskShare share = (DiskShare) session.connectShare(cfg.getString("share"))) {
            String folder = cfg.optString("folder", "");
            if (!folder.isEmpty()) {
              String path = "";
              // Folder segments are separated by backslashes and are validated and created one at
              // a time, so "A\B" checks "A" and then "A\B". A leading or doubled backslash
              // produces an empty segment, which validate rejects.
              for (String part : folder.split("\\\\")) {
                validate(part);
                path += (path.isEmpty() ? "" : "\\") + part;
                if (!share.folderExists(path)) share.mkdir(path);
              }
              folder += "\\";
            }

            String remote = folder + fileName;
            // An existing file is never overwritten: an 8-character random suffix goes before the
            // last extension, e.g. "scan.pdf" becomes "scan-1a2b3c4d.pdf". A name whose only dot
            // is first, such as ".pdf", keeps no separate extension.
            if (share.fileExists(remote)) {
              int dot = fileName.lastIndexOf('.');
              String base = dot > 0 ? fileName.substring(0, dot) : fileName;
              String ext = dot > 0 ? fileName.substring(dot) : "";
              remote = folder + base + "-" + UUID.randomUUID().toString().substring(0, 8) + ext;
            }

            // Written to a temporary file first and renamed once the size is verified
            String temporary = folder + ".aisconnect-" + UUID.randomUUID() + ".tmp";
            long bytes;
            // DELETE access is required on the handle for the later rename. Write-through asks the
            // server to commit the data before it replies.
            try (File file = share.openFile(temporary,
              EnumSet.of(AccessMask.GENERIC_WRITE, AccessMask.FILE_READ_ATTRIBUTES, AccessMask.DELETE),
              EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL), SMB2ShareAccess.ALL,
              SMB2CreateDisposition.FILE_CREATE,
              EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE, SMB2CreateOptions.FILE_WRITE_THROUGH))) {
              try (OutputStream output = file.getOutputStream()) {
                byte[] buffer = new byte[65_536];
                int read;
                bytes = 0;
                while ((read = in.read(buffer)) != -1) {
                  // Zero-length reads are skipped; the loop ends only when read returns -1.
                  if (read == 0) continue;
                  output.write(buffer, 0, read);
                  bytes += read;
                }
                output.flush();
              }
              // The handle is flushed before the end-of-file query so the server-side size
              // includes every byte written.
              file.flush();
              if (file.getFileInformation(FileStandardInformation.class).getEndOfFile() != bytes) throw new IOException("incomplete write");
              // With replace set to false, a file that appeared at remote after the existence
              // check makes the rename fail, which maps to the name-collision message.
              file.rename(remote, false);
              // Clearing temporary marks success, so the finally block does not try to delete the
              // renamed file.
              temporary = null;
            } finally {
              if (temporary != null) {
                // Cleanup errors are ignored so the message is still chosen from the original
                // exception.
                try { share.rm(temporary); } catch (Exception ignored) {}
              }
            }
            if (test) share.rm(remote);
            return new JSONObject()
              .put("ok", true)
              .put("encrypted", true)
              .put("bytes", bytes)
              .put("file", remote)
              .put("message", test ? "Verbindung und Schreibzugriff erfolgreich. SMB 3 ist verschlüsselt." : "Datei erfolgreich übertragen.")
              .toString();
          }
        }
      }
    } catch (Exception e) {
      String message = "Windows-Freigabe nicht erreichbar. WLAN, Serveradresse und Firewall prüfen.";
      // The whole cause chain is scanned, and a later recognized cause overrides an earlier one.
      // STATUS_LOGON_FAILURE and the three literal status codes all give the login message;
      // anything unrecognized keeps the default network message.
      for (Throwable t = e; t != null; t = t.getCause()) {
        if (t instanceof SecurityException) message = "Eine angemeldete und verschlüsselte SMB-3-Verbindung ist erforderlich.";
        if (t instanceof SMBApiException) {
          long status = ((SMBApiException) t).getStatusCode();
          if (status == NtStatus.STATUS_LOGON_FAILURE.getValue() || status == 0xC000006AL || status == 0xC0000064L || status == 0xC0000234L) message = "Anmeldung fehlgeschlagen. Windows-Benutzer, Domäne und Passwort prüfen.";
          else if (status == NtStatus.STATUS_ACCESS_DENIED.getValue()) message = "Zugriff verweigert. Der Windows-Benutzer benötigt Schreibrechte auf Freigabe und Ordner.";
          else if (status == NtStatus.STATUS_BAD_NETWORK_NAME.getValue() || status == NtStatus.STATUS_OBJECT_NAME_NOT_FOUND.getValue() || status == NtStatus.STATUS_OBJECT_PATH_NOT_FOUND.getValue()) message = "Freigabe oder Unterordner nicht gefunden. Bitte den Freigabepfad prüfen.";
          else if (status == NtStatus.STATUS_DISK_FULL.getValue()) message = "Auf dem Zielrechner ist nicht genügend Speicher frei.";
          else if (status == NtStatus.STATUS_OBJECT_NAME_COLLISION.getValue()) message = "Der Dateiname ist bereits belegt. Bitte erneut übertragen; vorhandene Dateien bleiben erhalten.";
        }
      }
      return fail(message);
    }
  }

  /**
   * Applied to the file name and to each folder segment. It rejects empty names, "." and "..",
   * names over 255 characters, control characters, any of <>:"/\|?*, and a trailing dot or space;
   * e.g. "report." fails.
   */
  private static void validate(String name) {
    if (name.isEmpty() || name.equals(".") || name.equals("..") ||
      name.length() > 255 || name.matches(".*[\\x00-\\x1F<>:\"/\\\\|?*].*") ||
      name.endsWith(".") || name.endsWith(" ")) throw new SecurityException();
  }

  private static String fail(String message) {
    try {
      return new JSONObject().put("ok", false).put("message", message).toString();
    } catch (Exception e) {
      // Returned only if building the JSON object throws, so callers always get parseable JSON
      // with ok set to false.
      return "{\"ok\":false}";
    }
  }
}
