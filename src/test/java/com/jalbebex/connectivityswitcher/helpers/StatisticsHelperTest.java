/*
 * Checks StatisticsHelper against a TableService whose endpoint reaches the mapper through the
 * aws.dynamodb.endpoint system property. Ordinary statistics are counted in bladeRunnerPrefs and
 * submitted as analytics events with their extras, while the three upgrade counters are only
 * counted. sendUpdateStatistics saves the counters per serial number. startTables runs before each
 * test, and stopTables clears the property so later tests do not inherit it.
 */
package com.jalbebex.connectivityswitcher.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.EventClient;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.models.nosql.UpgradeStatisticsDO;
import com.jalbebex.connectivityswitcher.AppTestCase;
import com.jalbebex.stubs.TableService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class StatisticsHelperTest extends AppTestCase {

    private final TableService mTables = new TableService(0);

    @Before
    public void startTables() throws Exception {
        mTables.start();
        // The endpoint is read only after start and must be set before the mapper is first used.
        System.setProperty("aws.dynamodb.endpoint", mTables.getEndpoint());
    }

    @After
    public void stopTables() {
        System.clearProperty("aws.dynamodb.endpoint");
        mTables.stop();
    }

    @Test
    public void countsAndSubmitsEventsButNotForTheUpgradeCounters() {
        StatisticsHelper statistics = StatisticsHelper.getInstance(mApp);
        EventClient events = AWSMobileClient.defaultMobileClient().getMobileAnalyticsManager().getEventClient();
        Bundle extra = new Bundle();
        extra.putString(StatisticsHelper.EXTRA_LANGUAGE_CODE, "de_de");
        // Two increments with the same extras give a stored count of 2, and the last event carries
        // the language code as an attribute.
        statistics.incrementStatistic(StatisticsHelper.EVENT_VOICE_PROMPT_UPDATED, extra);
        statistics.incrementStatistic(StatisticsHelper.EVENT_VOICE_PROMPT_UPDATED, extra);

        SharedPreferences prefs = mApp.getSharedPreferences("bladeRunnerPrefs", Context.MODE_PRIVATE);
        assertEquals(2, prefs.getInt(StatisticsHelper.EVENT_VOICE_PROMPT_UPDATED, 0));
        List<AnalyticsEvent> submitted = events.getSubmittedEvents();
        AnalyticsEvent last = submitted.get(submitted.size() - 1);
        assertEquals(StatisticsHelper.EVENT_VOICE_PROMPT_UPDATED, last.getEventType());
        assertEquals("de_de", last.getAttribute(StatisticsHelper.EXTRA_LANGUAGE_CODE));

        // Each upgrade counter goes to 1 in the preferences; the final assertion then compares
        // submitted.size() with a fresh getSubmittedEvents() call, expecting no new events.
        for (String name : new String[] {"upgradesStarted", "upgradesSuccessful", "upgradesFailed"}) {
            statistics.incrementStatistic(name);
            assertEquals(1, prefs.getInt(name, 0));
        }
        assertEquals(submitted.size(), events.getSubmittedEvents().size());
    }

    @Test
    public void savesTheUpgradeCountersAndKeepsTheirCreation() throws Exception {
        StatisticsHelper statistics = StatisticsHelper.getInstance(mApp);
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        // A null firmware version for SN2 is expected to save nothing, as the last assertion
        // shows.
        statistics.sendUpdateStatistics(null, "PLD005_002", "SN2");
        statistics.incrementStatistic(StatisticsHelper.STAT_UPGRADES_STARTED);
        statistics.incrementStatistic(StatisticsHelper.STAT_UPGRADES_STARTED);
        statistics.incrementStatistic(StatisticsHelper.STAT_UPGRADES_SUCCESSFUL);
        // The counters at this point, 2 started and 1 successful, are saved for SN1 with the
        // firmware version; the save is asynchronous, so the test polls the mapper until the item
        // appears.
        statistics.sendUpdateStatistics("PLD005_002:0226", "PLD005_002", "SN1");
        UpgradeStatisticsDO[] saved = new UpgradeStatisticsDO[1];
        // The one-element array lets the lambda pass the loaded item out of waitUntil.
        waitUntil(() -> (saved[0] = mapper.load(UpgradeStatisticsDO.class, "SN1")) != null);
        assertEquals("PLD005_002:0226", saved[0].getFirmwareVersion());
        assertEquals(2, (int) saved[0].getUpgradesStarted());
        assertEquals(1, (int) saved[0].getUpgradesSuccessful());

        // Overwrites createdAt straight in the table; after the next send it must survive, while
        // firmware version and counters are replaced.
        saved[0].setCreatedAt("2020-01-01 00:00:00 +0000");
        mapper.save(saved[0]);
        statistics.incrementStatistic(StatisticsHelper.STAT_UPGRADES_FAILED);
        statistics.sendUpdateStatistics("PLD005_002:0300", "PLD005_002", "SN1");
        // Polls until the failed counter reaches 1, which shows the second save has landed.
        waitUntil(() -> (saved[0] = mapper.load(UpgradeStatisticsDO.class, "SN1")).getUpgradesFailed() == 1);
        assertEquals("PLD005_002:0300", saved[0].getFirmwareVersion());
        assertEquals("2020-01-01 00:00:00 +0000", saved[0].getCreatedAt());
        assertNull(mapper.load(UpgradeStatisticsDO.class, "SN2"));
    }
}
