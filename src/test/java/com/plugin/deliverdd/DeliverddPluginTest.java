/*
 * Checks the plugin from the Cordova side through CordovaHost: action dispatch, the version, the
 * permission flow, the error listener and opening a PDF. Each test builds its own host. stopHost
 * then destroys the plugin and clears the shared database instance, so the next test opens the
 * database afresh.
 */
package com.plugin.deliverdd;

import static com.plugin.deliverdd.CordovaHost.fence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.plugin.deliverdd.lib.data.dal.MySQLiteHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric supplies the Android classes and shadows that CordovaHost drives.
 */
@RunWith(RobolectricTestRunner.class)
public class DeliverddPluginTest {
    /**
     * Every action name that DeliverddPlugin's switch accepts.
     */
    private static final String[] ACTIONS = {"addGeoFence", "removeGeoFence", "onError", "onGeoFence",
            "onCalorieUpdate", "onDistanceUpdate", "onAllGeoFencesVisited", "openPDF", "initialize",
            "hasPermission", "requestPermission", "getVersion", "start", "pause", "resume", "finish",
            "getRouteData", "getLastRoute", "getLocations"};

    /**
     * Assigned in each test; stopHost expects it set.
     */
    private CordovaHost host;

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void startBindsBothServicesDispatchesEveryActionAndClosesTheDatabase() throws Exception {
        // Location granted, so the services bind and start can run.
        host = new CordovaHost(true);
        // The geofence service exists only once RouteService and LocationService are bound.
        assertEquals(PluginResult.Status.OK, host.exec("addGeoFence", fence(1, 52.0, 5.0, 30)).get(0).getStatus());

        for (String action : ACTIONS) {
            // Arguments are empty, so only dispatch is checked, not whether the action succeeds.
            // Each call's results go to a callback named after the action.
            assertTrue(action, host.plugin.execute(action, new JSONArray(), new CallbackContext(action, host)));
        }
        // An unlisted name gives false.
        assertFalse(host.plugin.execute("unknown", new JSONArray(), new CallbackContext("unknown", host)));

        // Teardown closes the database. The helper's private field is read by reflection because
        // nothing public exposes it.
        host.plugin.onDestroy();
        SQLiteDatabase database = ReflectionHelpers.getField(MySQLiteHelper.getInstance(host.activity), "_database");
        assertFalse(database.isOpen());
    }

    @Test
    public void getVersionAnswersTheVersion() throws Exception {
        host = new CordovaHost(true);
        // The exact string the plugin reports as its version.
        assertEquals("1.0.8", host.exec("getVersion", "[]").get(0).getMessage());
    }

    @Test
    public void permissionsAreAskedForUntilBothAreGranted() throws Exception {
        // Neither location permission is granted.
        host = new CordovaHost(false);
        ShadowActivity activity = shadowOf(host.activity);

        // initialize answers OK even without permission, after asking for it.
        assertEquals(PluginResult.Status.OK, host.exec("initialize", "[]").get(0).getStatus());
        // Kept so later checks can tell whether a new request was made.
        ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
        assertNotNull(asked);
        // Reported while either permission is missing.
        assertEquals("No Permission", host.exec("hasPermission", "[]").get(0).getMessage());

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // initialize asks only when neither is granted, requestPermission when either is missing.
        host.exec("initialize", "[]");
        // No new request: one permission is held now.
        assertSame(asked, activity.getLastRequestedPermission());
        assertEquals("No Permission", host.exec("requestPermission", "[]").get(0).getMessage());
        // A new request object shows requestPermission asked again with only fine location held.
        assertNotSame(asked, activity.getLastRequestedPermission());
        assertEquals("No Permission", host.exec("hasPermission", "[]").get(0).getMessage());

        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both are held now, so both actions answer OK.
        assertEquals(PluginResult.Status.OK, host.exec("hasPermission", "[]").get(0).getStatus());
        assertEquals(PluginResult.Status.OK, host.exec("requestPermission", "[]").get(0).getStatus());
    }

    @Test
    public void theLatestErrorListenerKeepsReceivingStackTraces() throws Exception {
        // The first listener registered here receives stack traces until another one replaces it.
        host = new CordovaHost(true);
        List<PluginResult> first = host.exec("onError", "[]");
        String start = "[{\"startMessageId\": 1}]";
        assertEquals(PluginResult.Status.OK, host.exec("start", start).get(0).getStatus());

        // A second start while the first route is open is refused with this message.
        assertEquals("Last route not finished", host.exec("start", start).get(0).getMessage());
        host.exec("start", start);
        // Two refused starts leave two entries in the first listener's list.
        assertEquals(2, first.size());
        // The entry holds a printed stack trace: exception class, message, then frames.
        assertTrue(first.get(1).getMessage().contains("java.lang.Exception: Last route not finished\n\tat "));

        // Registering again moves stack traces to the new listener.
        List<PluginResult> second = host.exec("onError", "[]");
        host.exec("start", start);
        // The old listener receives nothing more.
        assertEquals(2, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void openPdfCopiesTheFileAndOffersAPdfViewer() throws Exception {
        host = new CordovaHost(true);
        List<PluginResult> errors = host.exec("onError", "[]");
        // A real file with PDF-like bytes, so the copy can be compared byte for byte.
        File pdf = File.createTempFile("route", ".pdf");
        byte[] content = "%PDF-1.4 route".getBytes("UTF-8");
        Files.write(pdf.toPath(), content);

        // The action takes a file URI.
        assertEquals(PluginResult.Status.OK, host.exec("openPDF", "[{\"url\": \"" + pdf.toURI() + "\"}]").get(0).getStatus());
        // The plugin opens a chooser that wraps the actual view intent.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // The view intent points at a copy of the file, not the original.
        File copy = new File(view.getData().getPath());
        // The copy sits in the external cache directory.
        assertEquals(host.activity.getExternalCacheDir(), copy.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // The error listener received nothing.
        assertTrue(errors.isEmpty());

        // A failure still answers success, and goes to the error listener.
        pdf.delete();
        // After the file is deleted, the action still answers OK.
        assertEquals(PluginResult.Status.OK, host.exec("openPDF", "[{\"url\": \"" + pdf.toURI() + "\"}]").get(0).getStatus());
        // The error listener gets the stack trace of the failed copy.
        assertTrue(errors.get(0).getMessage().contains("FileNotFoundException"));
    }
}
