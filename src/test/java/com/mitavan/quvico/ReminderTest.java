package com.mitavan.quvico;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The reminder jobs, run as the page, the system and the user run them. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private static final long MIN = 60_000L;

    private Application app;
    private WebView web;
    private MainActivity.Bridge page;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    private long now;

    @Before public void start() {
        // The app's clock (Robolectric's) starts at the wall clock, which Calendar reads.
        now = Calendar.getInstance().getTimeInMillis();
        SystemClock.setCurrentTimeMillis(now);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        web = MainActivityTest.web(MainActivityTest.launch());
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notes = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String event(String key, long at) {
        return "{\"key\":\"" + key + "\",\"at\":" + at + ",\"title\":\"Pillola " + key + "\",\"body\":\"\"}";
    }

    private static String events(String... evs) {
        return "{\"events\":[" + String.join(",", evs) + "]}";
    }

    private long nextAlarm() {
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        return a == null ? -1 : a.triggerAtTime;
    }

    /** Time runs to the next system alarm, which fires. */
    private void fireNextAlarm() {
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        now = Math.max(now, a.triggerAtTime);
        SystemClock.setCurrentTimeMillis(now);
        alarms.fireAlarm(a);
        shadowOf(getMainLooper()).idle();
    }

    private Notification shown(String key) {
        return notes.getNotification(key, 1);
    }

    /** The user taps a button of the notification. */
    private void tap(String key, int button) throws Exception {
        shown(key).actions[button].actionIntent.send();
        shadowOf(getMainLooper()).idle();
    }

    private static long day(int plus, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plus);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static String date(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test public void scheduleSyncArmsOneAlarmAtTheEarliestEvent() {
        page.setSchedule(events(event("a", now + 10 * MIN), event("b", now + 5 * MIN)));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(now + 5 * MIN, nextAlarm());

        page.setSchedule("{not json");
        assertEquals(now + 5 * MIN, nextAlarm());

        page.setSchedule("{}");
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void dueEventIsNotified() {
        page.setSchedule(events(event("a", now + MIN)));
        fireNextAlarm();
        Notification n = shown("a");
        assertEquals("Pillola a", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.generic_body), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(R.string.act_taken), n.actions[0].title.toString());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getSound());
    }

    @Test public void takenFromTheNotificationEndsTheEvent() throws Exception {
        String schedule = events(event("a", now));
        page.setSchedule(schedule);
        fireNextAlarm();
        tap("a", 0);
        assertNull(shown("a"));
        assertEquals("window.doseActions&&window.doseActions()", shadowOf(web).getLastEvaluatedJavascript());

        // The page drains the queue and syncs again: the retry never comes.
        assertEquals("taken", new JSONArray(page.takeActions()).getJSONObject(0).getString("action"));
        page.setSchedule(schedule);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void snoozeFromTheNotificationFiresAgainLater() throws Exception {
        page.setSchedule(events(event("a", now)));
        fireNextAlarm();
        tap("a", 2);
        Intent open = shadowOf(app).getNextStartedActivity();
        SnoozeActivity s = Robolectric.buildActivity(SnoozeActivity.class, open).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(1);
        shadowOf(getMainLooper()).idle();

        assertTrue(s.isFinishing());
        assertEquals("Ti avviso di nuovo tra 10 minuti", ShadowToast.getTextOfLatestToast());
        assertNull(shown("a"));
        assertEquals("window.doseActions&&window.doseActions()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(10, new JSONArray(page.takeActions()).getJSONObject(0).getInt("minutes"));
        assertEquals(now + 10 * MIN, nextAlarm(), 1000);
        fireNextAlarm();
        assertNotNull(shown("a"));
    }

    @Test public void snoozeClosedOrWithoutKeyChangesNothing() throws Exception {
        page.setSchedule(events(event("a", now)));
        fireNextAlarm();
        long retry = nextAlarm();

        Intent open = new Intent(app, SnoozeActivity.class).putExtra("key", "a");
        SnoozeActivity s = Robolectric.buildActivity(SnoozeActivity.class, open).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(s.isFinishing());

        s = Robolectric.buildActivity(SnoozeActivity.class, open).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(s.isFinishing());

        s = Robolectric.buildActivity(SnoozeActivity.class, new Intent(app, SnoozeActivity.class)).setup().get();
        assertTrue(s.isFinishing());

        assertEquals("[]", page.takeActions());
        assertNotNull(shown("a"));
        assertEquals(retry, nextAlarm());
    }

    @Test public void pageDrainsTheQueueOnceInOrder() throws Exception {
        page.setSchedule(events(event("a", now), event("b", now)));
        fireNextAlarm();
        tap("a", 0);
        tap("b", 1);
        JSONArray q = new JSONArray(page.takeActions());
        assertEquals(2, q.length());
        assertEquals("a", q.getJSONObject(0).getString("key"));
        assertEquals("skipped", q.getJSONObject(1).getString("action"));
        assertEquals("[]", page.takeActions());
    }

    @Test public void testAlarmNotifiesAndKeepsTheRealAlarm() {
        page.setSchedule(events(event("a", now + 60 * MIN)));
        page.testIn(1);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(now + 5000, nextAlarm(), 1000);
        fireNextAlarm();
        assertEquals("Promemoria di prova", shown("test").extras.getString(Notification.EXTRA_TITLE));
        assertEquals(now - 5000 + 60 * MIN, nextAlarm(), 1000);
    }

    @Test public void exactAlarmsUseTheAlarmClockTierElseAllowWhileIdle() {
        assertTrue(page.canExact());
        page.setSchedule(events(event("a", now + MIN)));
        assertNotNull(alarms.peekNextScheduledAlarm().getAlarmClockInfo());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertFalse(page.canExact());
        page.setSchedule(events(event("a", now + MIN)));
        assertNull(alarms.peekNextScheduledAlarm().getAlarmClockInfo());
        assertTrue(alarms.peekNextScheduledAlarm().isAllowWhileIdle());
    }

    @Test public void unansweredEventIsRetriedUpToTheCapAndSnoozeStartsAFreshCycle() {
        page.setSchedule(events(event("a", now)));
        for (int shows = 0; shows <= Scheduler.MAX_REPEAT; shows++) {
            app.getSystemService(NotificationManager.class).cancelAll();
            fireNextAlarm();
            assertNotNull(shown("a"));
            if (shows < Scheduler.MAX_REPEAT) assertEquals(now + Scheduler.REPEAT_MIN * MIN, nextAlarm());
        }
        assertNull(alarms.peekNextScheduledAlarm());

        Scheduler.action(app, "a", "snooze", 5);
        assertEquals(now + 5 * MIN, nextAlarm(), 1000);
        fireNextAlarm();
        assertNotNull(shown("a"));
        assertEquals(now + Scheduler.REPEAT_MIN * MIN, nextAlarm());
    }

    @Test public void dailySlotsSkipListedDatesAndMalformedTimes() {
        String today = date(day(0, 12)), tomorrow = date(day(1, 12));
        page.setSchedule("{\"dates\":[\"" + today + "\",\"" + tomorrow + "\"],"
                + "\"daily\":[{\"time\":\"8\"},{\"time\":\"ab:cd\"},{\"time\":\"12:00\",\"title\":\"Pranzo\"}]}");
        assertEquals(day(2, 12), nextAlarm());
    }

    @Test public void yesterdaysSlotStillFiresAfterMidnight() {
        TimeZone zone = TimeZone.getDefault();
        // Local time is now 00:30, so yesterday's 23:50 slot is 40 minutes late.
        TimeZone.setDefault(new SimpleTimeZone((int) (30 * MIN - now % (24 * 60 * MIN)), "test"));
        try {
            page.setSchedule("{\"daily\":[{\"time\":\"23:50\"}]}");
            fireNextAlarm();
            assertNotNull(shown(date(day(-1, 12)) + "|23:50"));
            assertEquals(now + Scheduler.REPEAT_MIN * MIN, nextAlarm());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test public void eventsNoLongerListedLoseTheirState() {
        page.setSchedule(events(event("a", now)));
        fireNextAlarm();
        page.setSchedule(events(event("b", now + 60 * MIN)));
        assertNull(shown("a"));

        // Listed again, it starts afresh: due now, not at the old retry time.
        page.setSchedule(events(event("a", now)));
        assertEquals(now + 1000, nextAlarm(), 1000);
    }

    @Test public void longOverdueEventsDoNotFire() {
        page.setSchedule(events(event("old", now - 4 * 60 * MIN), event("late", now - 60 * MIN)));
        fireNextAlarm();
        assertNotNull(shown("late"));
        assertNull(shown("old"));
    }
}
