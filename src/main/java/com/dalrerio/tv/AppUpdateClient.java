/*
 * Checks a remote update service for a newer build of the running app, downloads the offered APK
 * into a private folder and verifies it before anything installs it. latest() queries the service
 * and passes the returned release through validateManifest. download() checks that manifest again,
 * streams the file under a temporary name, runs verify() and renames the file to its final
 * hash-based name; verify() can also be run on its own against a cached file. The checks compare
 * the candidate with the installed package read through info(null): package name, version code,
 * SDK range, signer certificate digests and file hash. Failures surface as IOException or
 * JSONException.
 */
package com.dalrerio.tv;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateClient {
  /**
   * Receives whole download percentages from download(), called only when the value changes from
   * the last one reported.
   */
  public interface Progress { void update(int percent); }
  private final Context context;
  /**
   * Holds both finished and partial APKs; hash-named files other than the newest download are
   * cleared from it after each successful download.
   */
  private final File folder;

  public AppUpdateClient(Context value) {
    context = value.getApplicationContext();
    folder = new File(context.getFilesDir(), "app-updates");
    folder.mkdirs();
  }

  public long currentVersion() throws Exception {
    return version(info(null));
  }

  public String currentName() {
    // Any failure to read the installed package info yields an empty name, so callers can put it
    // straight into dialog text.
    try { return info(null).versionName; } catch (Exception error) { return ""; }
  }

  private static long version(PackageInfo value) {
    // From API 28 the long version code includes the major part; older releases only offer the int
    // versionCode.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? value.getLongVersionCode()
        : value.versionCode;
  }

  private PackageInfo info(File file) throws Exception {
    // Both signing flags are requested on API 28+ so signers() can read signingInfo and still fall
    // back to signatures when signingInfo is null.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
        : PackageManager.GET_SIGNATURES;
    // A null file reads the installed package; a file is parsed as an APK archive, and an
    // unparsable archive returns null, which is reported as an unverified update.
    PackageInfo value = file == null
        ? context.getPackageManager().getPackageInfo(context.getPackageName(), flags)
        : context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
    if (value == null) throw new IOException("Unverified update");
    return value;
  }

  private static String hex(byte[] value) {
    StringBuilder result = new StringBuilder();
    // Masking with 255 keeps negative bytes as two digits, e.g. -1 becomes "ff" rather than a
    // sign-extended value.
    for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 255));
    return result.toString();
  }

  private static List<String> signers(PackageInfo value) throws Exception {
    // Uses the current APK content signers; each certificate is reduced to a lowercase SHA-256 hex
    // string so it can be compared with the manifest's signerSha256 entries.
    Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && value.signingInfo != null
        ? value.signingInfo.getApkContentsSigners()
        : value.signatures;
    if (signatures == null) throw new IOException("Unverified signer");
    List<String> result = new ArrayList<>();
    for (Signature signature : signatures) {
      result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
    }
    return result;
  }

  private static List<String> strings(JSONArray value) throws JSONException {
    List<String> result = new ArrayList<>();
    for (int index = 0; index < value.length(); index += 1) {
      result.add(value.getString(index));
    }
    return result;
  }

  public JSONObject latest() throws Exception {
    String query = "https://updates.example/api/v1/app-updates"
        + "?packageName=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
        + "&versionCode=" + currentVersion()
        + "&sdk=" + Build.VERSION.SDK_INT;
    // True for non-debuggable builds, which add distribution=public to the query; debuggable
    // builds send the query without it.
    boolean device = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    HttpURLConnection connection = open(device
        ? query + "&distribution=public"
        : query, false);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Update check unavailable");
      // The body is capped at 64 KiB; read() throws once a response would exceed that.
      byte[] body = read(connection.getInputStream(), 65536);
      JSONObject result = new JSONObject(new String(body, "UTF-8"));
      // A missing or false updateAvailable returns null, which callers treat as no update.
      if (!result.optBoolean("updateAvailable")) return null;
      JSONObject release = result.getJSONObject("release");
      validateManifest(release);
      return release;
    } finally {
      connection.disconnect();
    }
  }

  public void validateManifest(JSONObject release) throws Exception {
    // Every field is read with a get method, so a missing field throws JSONException instead of
    // passing. The release must be newer and fit this SDK per UpdatePolicy, use an allowed URL,
    // carry a 64-character lowercase hex hash and an id of "release_" plus 24 hex characters, have
    // a URL ending in "/" plus that id, and a size in the range 1 to MAX_BYTES.
    if (!UpdatePolicy.newer(context.getPackageName(), currentVersion()
        , release.getString("packageName"), release.getLong("versionCode")
        , Build.VERSION.SDK_INT, release.getInt("minSdkVersion")
        , release.getInt("maxSdkVersion"))
        || !UpdatePolicy.safeUrl(release.getString("downloadUrl"))
        || !release.getString("sha256").matches("[a-f0-9]{64}")
        || !release.getString("id").matches("release_[a-f0-9]{24}")
        || !release.getString("downloadUrl").endsWith("/" + release.getString("id"))
        || release.getLong("sizeBytes") <= 0
        || release.getLong("sizeBytes") > UpdatePolicy.MAX_BYTES) {
      throw new IOException("Unverified update manifest");
    }
    // The manifest's signer list must match the digests of the installed app's certificates as
    // judged by UpdatePolicy.sameSigners.
    if (!UpdatePolicy.sameSigners(signers(info(null)), strings(release.getJSONArray("signerSha256")))) {
      throw new IOException("Update signer mismatch");
    }
    // An absent or empty supportedAbis list accepts any device; otherwise at least one of the
    // device's ABIs must appear in it.
    JSONArray architectures = release.optJSONArray("supportedAbis");
    if (architectures != null && architectures.length() > 0
        && Collections.disjoint(Arrays.asList(Build.SUPPORTED_ABIS), strings(architectures))) {
      throw new IOException("Update is not compatible with this box");
    }
  }

  public File apk(JSONObject release) throws JSONException {
    // Named by the content hash, so the same release always maps to the same cached file.
    return new File(folder, release.getString("sha256") + ".apk");
  }

  public File download(JSONObject release, Progress progress) throws Exception {
    // The release may come from a caller other than latest(), so the manifest checks run again
    // before any network use.
    validateManifest(release);
    File target = apk(release);
    // A cached file that no longer passes verify() is deleted and downloaded again.
    if (target.exists()) {
      try {
        verify(release, target);
        return target;
      } catch (Exception ignored) {
        target.delete();
      }
    }
    // A partial file never carries the final name; the finally block removes it whether the
    // download succeeds or fails.
    File temporary = new File(folder, release.getString("sha256") + ".download.apk");
    HttpURLConnection connection = open(release.getString("downloadUrl")
        , "device".equals(release.optString("downloadAccess")));
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Update download unavailable");
      long expected = release.getLong("sizeBytes");
      long started = SystemClock.elapsedRealtime();
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(temporary)) {
        byte[] buffer = new byte[65536];
        long copied = 0;
        int lastPercent = -1;
        for (int count; (count = input.read(buffer)) != -1;) {
          // Aborts when the thread is interrupted, for example by the coordinator's shutdownNow,
          // or when 300 seconds of elapsedRealtime have passed, so wall-clock changes do not
          // affect the limit.
          if (Thread.currentThread().isInterrupted()
              || SystemClock.elapsedRealtime() - started > 300000L) {
            throw new IOException("Update download interrupted");
          }
          copied += count;
          // Stops as soon as more bytes arrive than the manifest promised; a short file passes
          // here and is caught by the length check in verify().
          if (copied > expected || copied > UpdatePolicy.MAX_BYTES) throw new IOException("Update size mismatch");
          output.write(buffer, 0, count);
          // For example 32768 of 65536 expected bytes gives 50; expected is positive because
          // validateManifest rejects sizeBytes of zero or less.
          int percent = (int) (copied * 100 / expected);
          if (percent != lastPercent) {
            progress.update(percent);
            lastPercent = percent;
          }
        }
        // Forces the written bytes to disk before the file is hashed and renamed.
        output.getFD().sync();
      }
      verify(release, temporary);
      if (!temporary.renameTo(target)) throw new IOException("Could not save update");
      File[] files = folder.listFiles();
      if (files != null) {
        for (File file : files) {
          // Removes older final and partial hash-named APKs so only the new target remains; files
          // with other names are left alone.
          if (!file.equals(target) && file.getName().matches("[a-f0-9]{64}(?:\\.download)?\\.apk")) {
            file.delete();
          }
        }
      }
      return target;
    } finally {
      connection.disconnect();
      // After a successful rename the temporary path no longer exists, so this delete only has an
      // effect after a failure.
      temporary.delete();
    }
  }

  public void verify(JSONObject release, File apk) throws Exception {
    // Comparing lengths first skips hashing a file that cannot match.
    if (apk.length() != release.getLong("sizeBytes")) throw new IOException("Update size mismatch");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(apk)) {
      byte[] buffer = new byte[65536];
      for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
    }
    if (!hex(digest.digest()).equals(release.getString("sha256"))) {
      throw new IOException("Update checksum mismatch");
    }
    PackageInfo installed = info(null);
    PackageInfo candidate = info(apk);
    // The parsed APK must have this app's package name, the manifest's version code, a version
    // above the installed one, a minimum SDK this device meets, and the same signers as the
    // installed app.
    if (!candidate.packageName.equals(context.getPackageName())
        || version(candidate) != release.getLong("versionCode")
        || version(candidate) <= version(installed)
        || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
        || !UpdatePolicy.sameSigners(signers(installed), signers(candidate))) {
      throw new IOException("Update identity mismatch");
    }
  }

  private HttpURLConnection open(String value, boolean authorize) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(value).openConnection();
    // Redirects are not followed, so a 3xx reply fails the callers' check for status 200.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("User-Agent", "DALRERIO-Updater/1");
    connection.setRequestProperty("Accept"
        , "application/json, application/vnd.android.package-archive");
    if (authorize) {
      // Assets are tried in order and the first one present supplies the token; a present asset
      // without a "token" key throws JSONException instead of moving on to the next.
      String[] names = {"update-config.json", "direct-config.json"};
      String token = "";
      for (String name : names) {
        try (InputStream input = context.getAssets().open(name)) {
          token = new JSONObject(new String(read(input, 16384), "UTF-8")).getString("token");
          break;
        } catch (FileNotFoundException missing) {
          // Try the next config asset.
        }
      }
      // The token stays empty only when neither asset exists.
      if (token.isEmpty()) throw new IOException("Device update access unavailable");
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    return connection;
  }

  private static byte[] read(InputStream input, int limit) throws IOException {
    try (InputStream source = input;
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int count; (count = source.read(buffer)) != -1;) {
        // Checked before writing, so the returned array never exceeds limit bytes; the try block
        // closes the given stream on every path.
        if (output.size() + count > limit) throw new IOException("Response too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }
}
