/*
 * Checks that connecting a headset saves its events and statistics to the table served by
 * TableService, and that reconnecting within seven days sends no second diagnostics broadcast. The
 * aws.dynamodb.endpoint property points AWSMobileClient's mapper at that service; the @After
 * method clears the property and stops the service. The link is also dropped and restored while
 * the delayed diagnostics request is pending, to check that the data is still saved.
 */
package com.jalbebex.edc.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.HeadsetStatisticsDO;
import com.jalbebex.connectivityswitcher.AppStart;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.connectivityswitcher.activities.MainActivity;
import com.jalbebex.stubs.TableService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class JalbebexServiceDiagnosticsTest extends AppTestCase {

    private final TableService mTables = new TableService(0);

    @After
    public void stopTables() {
        System.clearProperty("aws.dynamodb.endpoint");
        mTables.stop();
    }

    @Test
    public void connectSavesTheHeadsetsDiagnosticsOnceInSevenDays() throws Exception {
        mTables.start();
        System.setProperty("aws.dynamodb.endpoint", mTables.getEndpoint());
        mHeadset.colorCode("14").serial("5550001").buildCode("C7")
                .statistic("callsAnswered", 12).statistic("minutesOfUse", 340)
                .event(0x0101, "Powered on").event(0x0C02, "Charger connected");
        Robolectric.buildActivity(MainActivity.class).setup();
        connectHeadset();
        long connectedAt = System.currentTimeMillis();
        // The link drops at once; the headset links again while the delayed diagnostics request
        // is pending and holds its answers past it: the new link is still set up
        mHeadset.dropLink();
        waitUntil(() -> Jalbebex.getInstance(mApp).getConnectedDevice() == null);
        synchronized (mHeadset) {
            mHeadset.connectIncoming();
            // connectedAt + 5500 - now is the time left until 5.5 s after the first connect;
            // Math.max keeps the sleep from going negative if that time has already passed.
            Thread.sleep(Math.max(0, connectedAt + 5500 - System.currentTimeMillis()));
        }
        waitUntil(() -> Jalbebex.getInstance(mApp).getConnectedDevice() != null);

        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        HeadsetStatisticsDO[] saved = new HeadsetStatisticsDO[1];
        // The key 145550001C7 joins color code 14, serial 5550001 and build code C7. load gives
        // null until the record is written, so the wait polls it.
        waitUntil(() -> (saved[0] = mapper.load(HeadsetStatisticsDO.class, "145550001C7")) != null);
        // Each event is saved as its id in four hex digits, a comma, a space and the text, one
        // event per line.
        assertEquals("0101, Powered on\n0C02, Charger connected\n", saved[0].getEventData());
        Map<String, Long> statistics = new HashMap<>();
        statistics.put("callsAnswered", 12L);
        statistics.put("minutesOfUse", 340L);
        assertEquals(statistics, saved[0].getHeadsetStatistics());
        assertEquals(1, diagnosticsBroadcasts());

        mHeadset.dropLink();
        waitUntil(() -> Jalbebex.getInstance(mApp).getConnectedDevice() == null);
        connectHeadset();
        // Waiting 7000 ms, longer than the 5500 ms hold above, shows that the reconnect within
        // seven days broadcasts no diagnostics again.
        assertFalse(AppStart.waitFor(() -> diagnosticsBroadcasts() > 1, 7000));
    }

    /**
     * Counts the ACTION_DIAGNOSTICS intents among all broadcasts Robolectric has recorded for the
     * application.
     */
    private long diagnosticsBroadcasts() {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .filter(intent -> JalbebexService.ACTION_DIAGNOSTICS.equals(intent.getAction())).count();
    }
}
