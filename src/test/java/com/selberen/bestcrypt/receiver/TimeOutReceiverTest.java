/*
 * Checks that open containers close by themselves after a set idle time and from the stop action
 * of the foreground notification, under Robolectric. Before each test a five-minute timeout is
 * stored in the default preferences, one container is opened through ContainerScreen, and the test
 * waits until it is mounted and shown; after each test the screen is finished. One test leaves the
 * app, fires the scheduled alarm and checks the closing. The other starts CypherService from its
 * own start intent and presses the notification's first action.
 */
package com.selberen.bestcrypt.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.selberen.bestcrypt.R;
import com.selberen.bestcrypt.crypt.Storages;
import com.selberen.bestcrypt.file.local.PrimaryStorage;
import com.selberen.bestcrypt.fragment.ContainerScreen;
import com.selberen.bestcrypt.service.CypherService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.selberen.bestcrypt.fragment.ContainerScreen.PASSWORD;
import static com.selberen.bestcrypt.fragment.ContainerScreen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Auto-close: the idle alarm and the "close all" action of the notification shown while containers are open. */
@RunWith(RobolectricTestRunner.class)
public class TimeOutReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContainerScreen screen;

    @Before
    public void openContainer() throws Exception {
        // The value is committed before the screen starts, so the app schedules its alarm with 5
        // minutes; the first test's 5 * 60000 ms comes from this string.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("autodismounttime", "5").commit();
        screen = new ContainerScreen(folder.getRoot()).start(false);
        screen.container("safe.jbc");
        screen.open("safe.jbc", PASSWORD);
        // Both conditions must hold, so every test starts with exactly one open storage and the
        // screen inside it.
        until(() -> Storages.getOpenStoragesNumber() == 1 && screen.inside());
    }

    @After
    public void finish() {
        screen.finish();
    }

    @Test
    public void idleAlarmClosesTheContainersWhileTheAppIsAway() throws Exception {
        screen.pressBack(); // out of the container, to its plain folder
        until(() -> !screen.inside());
        // Taken just before leave(), the time anchors the expected trigger: with left = 1,000,000
        // the alarm must fire at 1,300,000 ms, give or take 10,000.
        long left = System.currentTimeMillis();
        screen.leave();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(left + 5 * 60000, alarm.getTriggerAtMs(), 10000);
        // Sending the alarm's PendingIntent runs its operation at once, rather than after five
        // minutes.
        alarm.operation.send();
        until(() -> Storages.getOpenStoragesNumber() == 0);

        screen.comeBack();
        assertEquals(PrimaryStorage.getPrimaryStorageRoot(), screen.fma.getPathBar().getCurrentDirectory());
        // the notification of open storages goes with them
        Intent last = null;
        // The queue of started-service intents is drained, and only the last one is kept, because
        // closing must end by stopping the foreground service.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            last = intent;
        }
        assertEquals(CypherService.ACTION_STOP_FOREGROUND, last.getAction());
    }

    @Test
    public void notificationActionClosesAllContainers() throws Exception {
        Intent start = null;
        // Draining the whole queue here means the getNextStartedService call after the stop action
        // sees only intents started after that action.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (CypherService.ACTION_START_FOREGROUND.equals(intent.getAction())) start = intent;
        }
        assertNotNull(start);
        // Robolectric starts no services by itself, so the service is built with the captured
        // intent and given one start command (flags 0, start id 1), which posts its foreground
        // notification.
        Service service = Robolectric.buildService(CypherService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Notification.Action stop = notification.actions[0];
        assertEquals(screen.fma.getString(R.string.cypher_service_notification_stop), stop.title.toString());
        stop.actionIntent.send();
        until(() -> Storages.getOpenStoragesNumber() == 0 && !screen.inside());

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue(next != null && CypherService.ACTION_STOP_FOREGROUND.equals(next.getAction()));
    }
}
