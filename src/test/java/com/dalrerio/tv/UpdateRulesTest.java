/*
 * Tests the update rules without launching the app. It checks UpdatePolicy's pure functions for
 * versions, URLs, signers, deferral and check timing, then checks AppUpdateClient against the
 * release the running server publishes. manifestRejections and downloadIsVerified treat that
 * release as a valid baseline. They change one JSON field at a time on a copy and expect the
 * matching exception message. The last test switches the network language in the screen
 * preferences and reads the update title through UpdateCopy.
 */
package com.dalrerio.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Update texts per language, and the rules that updates rest on, against the stand-in's real release. */
public class UpdateRulesTest extends TvHarness {
    @Test public void updatePolicy() {
        // The first case is true. Each later case changes one thing from it and is false: equal
        // second and fourth numbers, differing strings, or a fifth argument of 36 above a last
        // argument of 35.
        assertTrue(UpdatePolicy.newer("a", 5, "a", 6, 30, 26, 30));
        assertFalse(UpdatePolicy.newer("a", 6, "a", 6, 30, 26, 35));
        assertFalse(UpdatePolicy.newer("a", 5, "b", 6, 30, 26, 35));
        assertFalse(UpdatePolicy.newer("a", 5, "a", 6, 36, 26, 35));
        // Only https to the exact host, with the release path, passes. Each rejected URL differs
        // in one way: plain http, a longer host name, a query string, user info, or not a URL at
        // all.
        assertTrue(UpdatePolicy.safeUrl("https://updates.example:443/api/app-updates/apk/release_0123456789abcdef01234567"));
        for (String url : new String[] {"http://updates.example/api/app-updates/apk/release_0123456789abcdef01234567",
                "https://updates.example.evil/api/app-updates/apk/release_0123456789abcdef01234567",
                "https://updates.example/api/app-updates/apk/release_0123456789abcdef01234567?x=1",
                "https://me@updates.example/api/app-updates/apk/release_0123456789abcdef01234567", "not a url"})
            assertFalse(url, UpdatePolicy.safeUrl(url));
        // Duplicates and order don't matter, but two empty lists do not count as the same signers.
        assertTrue(UpdatePolicy.sameSigners(Arrays.asList("a", "b", "a"), Arrays.asList("b", "a")));
        assertFalse(UpdatePolicy.sameSigners(Collections.emptyList(), Collections.emptyList()));
        // True only when the first number is below the second and the last two are equal. Equal
        // first numbers, or different last numbers, give false.
        assertTrue(UpdatePolicy.deferred(10, 20, 6, 6));
        assertFalse(UpdatePolicy.deferred(10, 20, 6, 7));
        assertFalse(UpdatePolicy.deferred(20, 20, 6, 6));
        // The first case is true although 100 is far below CHECK_INTERVAL. The last two pin the
        // boundary: with a second argument of 0, the first must reach CHECK_INTERVAL exactly.
        assertTrue(UpdatePolicy.shouldCheck(100, 200, false));
        assertFalse(UpdatePolicy.shouldCheck(UpdatePolicy.CHECK_INTERVAL - 1, 0, false));
        assertTrue(UpdatePolicy.shouldCheck(UpdatePolicy.CHECK_INTERVAL, 0, false));
    }

    @Test public void manifestRejections() throws Exception {
        // latest() fetches the release from the running server that DeviceParts started for this
        // test.
        AppUpdateClient client = new AppUpdateClient(context);
        JSONObject release = client.latest();
        // The untouched release must pass, so each rejection below comes from its one changed
        // field.
        client.validateManifest(release);
        // Each pair is a field and a bad value. 134217729 is one byte over 128 MiB (134217728),
        // and 0 is the smallest size.
        Object[][] changes = {{"versionCode", 5}, {"packageName", "com.other"}, {"minSdkVersion", 36}, {"maxSdkVersion", 30},
            {"downloadUrl", release.getString("downloadUrl") + "?x=1"}, {"downloadUrl", release.getString("downloadUrl").replace("https", "http")},
            {"sha256", "ABC"}, {"id", "release_0123"}, {"sizeBytes", 0}, {"sizeBytes", 134217729L}};
        // Copying through toString makes every case start from the unchanged release; all these
        // cases share one message.
        for (Object[] change : changes) rejects(client, new JSONObject(release.toString()).put((String) change[0], change[1]), "Unverified update manifest");
        // Signer and ABI faults have their own messages, distinct from the general manifest one.
        rejects(client, new JSONObject(release.toString()).put("signerSha256", new JSONArray().put("00")), "Update signer mismatch");
        rejects(client, new JSONObject(release.toString()).put("supportedAbis", new JSONArray().put("mips")), "Update is not compatible with this box");
    }

    @Test public void downloadIsVerified() throws Exception {
        AppUpdateClient client = new AppUpdateClient(context);
        JSONObject release = client.latest();
        // The progress callback is ignored. The file is named after the release's checksum.
        File apk = client.download(release, percent -> { });
        assertEquals(release.getString("sha256") + ".apk", apk.getName());
        client.verify(release, apk);
        verifyFails(client, new JSONObject(release.toString()).put("sizeBytes", release.getLong("sizeBytes") + 1), apk, "Update size mismatch");
        // Changes only the first character, to 1 if it was 0 and otherwise to 0, so the new
        // checksum always differs.
        String otherSum = release.getString("sha256").replaceFirst(".", release.getString("sha256").startsWith("0") ? "1" : "0");
        verifyFails(client, new JSONObject(release.toString()).put("sha256", otherSum), apk, "Update checksum mismatch");
        // Only versionCode changes, so size and checksum still match, yet verify fails with an
        // identity message.
        verifyFails(client, new JSONObject(release.toString()).put("versionCode", 7), apk, "Update identity mismatch");
        // A download that doesn't match its checksum is not kept.
        JSONObject wrong = new JSONObject(release.toString()).put("sha256", otherSum);
        try { client.download(wrong, percent -> { }); fail(); } catch (Exception e) { assertEquals("Update checksum mismatch", e.getMessage()); }
        // apk() gives the path a download of that release would use.
        assertFalse(client.apk(wrong).exists());
    }

    @Test public void updateTextsFollowTheNetworkLanguage() {
        // The French case expects the English title.
        String[][] titles = {{"vi", "Cập nhật DALRERIO"}, {"es", "Actualizar DALRERIO"}, {"zh", "更新 DALRERIO"}, {"fr", "DALRERIO update"}};
        for (String[] title : titles) {
            // commit writes before UpdateCopy reads the preference.
            screenPreferences().edit().putString("network_language", title[0]).commit();
            assertEquals(title[1], new UpdateCopy(context).title());
        }
    }

    private static void rejects(AppUpdateClient client, JSONObject release, String message) {
        // The release JSON is the failure text, so a failing case shows which change got through.
        try { client.validateManifest(release); fail(release.toString()); } catch (Exception e) { assertEquals(release.toString(), message, e.getMessage()); }
    }

    private static void verifyFails(AppUpdateClient client, JSONObject release, File apk, String message) {
        try { client.verify(release, apk); fail(message); } catch (Exception e) { assertEquals(message, e.getMessage()); }
    }
}
