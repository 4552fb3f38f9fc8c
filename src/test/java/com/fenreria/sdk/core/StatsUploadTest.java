/*
 * Tests that StatsManager's stored events reach the StandInServer's stats uploads. Events are
 * written as files into the app's Stats folder, read back by stored. Sending the app to the
 * background through a started and stopped activity sets off an upload. The server's accepted
 * uploads are regrouped by module in received. The tests check that events wait for a stats url,
 * how uploads are grouped, and that a refused upload keeps its file.
 */
package com.fenreria.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fenreria.sdk.LoadInterstitialRequest;
import com.fenreria.sdk.MainLooper;
import com.fenreria.sdk.StatsEvent;
import com.fenreria.sdk.StatsManager;
import com.fenreria.stub.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatsUploadTest {

    /** The stats folder of the app that started StatsManager: it stays across the tests of this class. */
    private static File statsDir;
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("app-key", "app-secret").start();
        System.setProperty(UrlResolver.HOST_PROPERTY, server.host());
        // The folder is resolved once and kept in the static field.
        if (statsDir == null) {
            statsDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Stats");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    private static String stored() {
        StringBuilder text = new StringBuilder();
        for (File file : statsDir.listFiles()) {
            try {
                text.append(file.getName()).append(": ").append(new String(Files.readAllBytes(file.toPath())));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return text.toString();
    }

    /** The events of a module in all the stats uploads that the stand-in accepted. */
    private List<JsonObject> received(String module) {
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject upload : server.statsUploads()) {
            // A module absent from an upload gives a null array, which the loop's guard skips.
            JsonArray items = upload.getAsJsonObject("productItemsMap").getAsJsonArray(module);
            for (int i = 0; items != null && i < items.size(); i++) {
                events.add(items.get(i).getAsJsonObject());
            }
        }
        return events;
    }

    private static void goToTheBackground() {
        // Starting and then stopping an activity sends the app to the background.
        Robolectric.buildActivity(Activity.class).setup().stop();
    }

    @Test
    public void theStartsEventsAreKeptUntilTheStatsUrlIsKnownThenUploadedGroupedByModule() {
        // A wrong secret still stores an sdkInitialization event, but the upload finds no request
        // url and nothing is sent.
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "wrong-secret");
        MainLooper.idleUntil(() -> stored().contains("sdkInitialization"));
        goToTheBackground();
        MainLooper.idleUntil(() -> logged("request url is empty"));
        assertTrue(server.statsUploads().isEmpty());

        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        // The correct init uploads both init events, the refused one and the successful one. The
        // wait also needs the folder empty, so the stored files are gone after upload.
        MainLooper.idleUntil(() -> received("adflysdk_rewarded_video").size() == 2 && statsDir.list().length == 0);
        Set<Boolean> successes = new HashSet<>();
        for (JsonObject event : received("adflysdk_rewarded_video")) {
            assertEquals("sdkInitialization", event.get("event").getAsString());
            // An uploaded event does not repeat its module, which is the key it is grouped under.
            assertFalse(event.has("module"));
            // data is a JSON string parsed a second time; the two inits give one false and one
            // true, so the set holds 2.
            successes.add(JsonParser.parseString(event.get("data").getAsString()).getAsJsonObject()
                    .get("success").getAsBoolean());
        }
        assertEquals(2, successes.size());
        for (JsonObject upload : server.statsUploads()) {
            assertEquals("app-key", upload.get("appKey").getAsString());
            assertEquals(DeviceIdProvider.getUid(RuntimeEnvironment.getApplication()), upload.get("uid").getAsString());
            // Each upload carries the app key and device uid, and groups its events under exactly
            // one module.
            assertEquals(1, upload.getAsJsonObject("productItemsMap").size());
        }
    }

    @Test
    public void aRefusedUploadKeepsItsFileForALaterUploadAndEventsWithoutAModuleAreDropped() {
        AdSdkManager.init(RuntimeEnvironment.getApplication(), "app-key", "app-secret");
        // The successful init's event is uploaded and the folder emptied first, so only the new
        // events are stored next.
        MainLooper.idleUntil(() -> received("adflysdk_rewarded_video").size() == 1 && statsDir.list().length == 0);

        server.refuseStats(true);
        // One interstitial load event and one event whose module is null.
        StatsManager.logEvents(new StatsEvent[]{
                new LoadInterstitialRequest("placement-1", new LoadInterstitialRequest.LoadResult(true, 0, null, 5L)),
                new Unnamed()});
        goToTheBackground();
        // The refused upload fails with 503.
        MainLooper.idleUntil(() -> logged("upload failed: 503"));
        String kept = stored();
        // Exactly one file is kept, named after the package, "@", digits and ".stats". It holds a
        // single line with the load event; the module-less event was not stored.
        assertTrue(kept, kept.matches("com\\.fenreria\\.sdk@\\d+\\.stats: \\{[^\n]*\"event\":\"load\"[^\n]*\n"));

        server.refuseStats(false);
        goToTheBackground();
        // Once the server accepts again, the next background upload delivers the kept load event
        // once and empties the folder.
        MainLooper.idleUntil(() -> !received("adflysdk_interstitial").isEmpty() && statsDir.list().length == 0);
        assertEquals(1, received("adflysdk_interstitial").size());
        assertEquals("load", received("adflysdk_interstitial").get(0).get("event").getAsString());
    }

    /**
     * An event with a null module.
     */
    private static class Unnamed extends StatsEvent {
        @Override
        public String getModule() {
            return null;
        }

        @Override
        public String getEvent() {
            return "unnamed";
        }
    }
}
