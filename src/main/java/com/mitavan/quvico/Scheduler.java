package com.mitavan.quvico;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core alarm engine. Pure data + scheduling, no Activity dependencies.
 *
 * State (SharedPreferences "dose", JSON):
 *   dates    : ["YYYY-MM-DD", ...]              days on which daily slots are skipped
 *   events   : [{key, at, title, body}]         one-off events
 *   daily    : [{time, title, body}]            daily slots ("HH:MM")
 *   snz      : { eventKey: wakeAtMillis }       snooze / retry overrides
 *   rep      : { eventKey: count }              retries armed since the last snooze
 *   notified : { eventKey: effectiveMillis }    last effective time notified
 *   queue    : [ {key, action, at, [minutes, until]} ]  user actions not yet taken
 *
 * Daily slot keys are "YYYY-MM-DD|HH:MM". An unanswered event is re-notified every
 * REPEAT_MIN minutes, up to MAX_REPEAT times, until any action other than snooze
 * answers it.
 */
final class Scheduler {

    /**
     * All state lives in this one private preferences file, each value a JSON string.
     */
    private static final String PREFS = "dose";

    /** Minutes between re-notifications of an unanswered event. */
    static final int REPEAT_MIN = 3;
    /** Maximum re-notifications per cycle. */
    static final int MAX_REPEAT = 3;
    /** Events older than this are no longer fired. */
    private static final long KEEP_PAST_MS = 3 * 3600_000L;

    private Scheduler() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparseable value yields an empty object, so callers never have to handle bad
     * stored state.
     */
    private static JSONObject obj(SharedPreferences sp, String k) {
        try { return new JSONObject(sp.getString(k, "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * A missing or unparseable value yields an empty array.
     */
    private static JSONArray arr(SharedPreferences sp, String k) {
        try { return new JSONArray(sp.getString(k, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    // ---------- sync ----------

    static synchronized void setSchedule(Context c, String scheduleJson) {
        try {
            JSONObject s = new JSONObject(scheduleJson);
            prefs(c).edit()
                    .putString("dates", s.optJSONArray("dates") != null ? s.optJSONArray("dates").toString() : "[]")
                    .putString("events", s.optJSONArray("events") != null ? s.optJSONArray("events").toString() : "[]")
                    .putString("daily", s.optJSONArray("daily") != null ? s.optJSONArray("daily").toString() : "[]")
                    .apply();
            // apply() updates the in-memory preferences at once, so prune() and allEvents()
            // already see the new lists.
            prune(c);
        } catch (Exception ignored) {}
        // Runs even when the schedule JSON fails to parse, so the alarm is recomputed from the
        // previously stored lists.
        reschedule(c);
    }

    /** Drain the queue of user actions. Returns JSON array string. */
    static synchronized String takeActions(Context c) {
        SharedPreferences sp = prefs(c);
        String out = sp.getString("queue", "[]");
        // Read and clear happen under the class lock, so an action queued by action() cannot be
        // lost between them.
        sp.edit().putString("queue", "[]").apply();
        return out;
    }

    static synchronized void action(Context c, String key, String action, int snoozeMin) {
        SharedPreferences sp = prefs(c);
        long now = System.currentTimeMillis();
        try {
            JSONObject a = new JSONObject().put("key", key).put("action", action).put("at", now);
            if ("snooze".equals(action)) {
                // Long arithmetic avoids int overflow. For example, 15 minutes gives until = now +
                // 900000 ms.
                long until = now + snoozeMin * 60_000L;
                a.put("minutes", snoozeMin).put("until", until);
                JSONObject snz = obj(sp, "snz");
                JSONObject rep = obj(sp, "rep");
                snz.put(key, until);
                // Resetting the count gives the snoozed event another MAX_REPEAT retries once it
                // fires at until.
                rep.put(key, 0); // fresh retry cycle
                sp.edit().putString("snz", snz.toString()).putString("rep", rep.toString()).apply();
            } else {
                // takeActions() empties the queue that answered() reads, so the answer is also
                // kept here: an event snoozed until forever never fires again.
                sp.edit().putString("snz", obj(sp, "snz").put(key, Long.MAX_VALUE).toString()).apply();
            }
            // Snoozes are queued too, but answered() ignores them, so the event still fires at
            // until.
            JSONArray q = arr(sp, "queue");
            q.put(a);
            sp.edit().putString("queue", q.toString()).apply();
        } catch (Exception ignored) {}
        Notifier.cancel(c, key);
        reschedule(c);
    }

    // ---------- expansion ----------

    static final class Ev {
        String key, title, body;
        long at;
        Ev(String k, long a, String t, String b) { key = k; at = a; title = t; body = b; }
    }

    static List<Ev> allEvents(Context c) {
        SharedPreferences sp = prefs(c);
        List<Ev> out = new ArrayList<>();
        Set<String> weeklyDates = new HashSet<>();

        JSONArray dates = arr(sp, "dates");
        for (int i = 0; i < dates.length(); i++) weeklyDates.add(dates.optString(i));

        JSONArray events = arr(sp, "events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            if (e == null) continue;
            out.add(new Ev(e.optString("key"), e.optLong("at"), e.optString("title"), e.optString("body")));
        }

        // Daily slots expanded over yesterday, today + next 2 days, local timezone.
        JSONArray daily = arr(sp, "daily");
        Calendar now = Calendar.getInstance();
        // Keys include the date, so the same slot on different days keeps separate snooze, retry
        // and notified state. Slots older than yesterday drop out of the list and are pruned on
        // the next setSchedule.
        for (int di = -1; di < 3; di++) {
            Calendar d = (Calendar) now.clone();
            d.add(Calendar.DAY_OF_MONTH, di);
            // Locale.ROOT keeps ASCII digits, so the string matches the "YYYY-MM-DD" entries in
            // dates.
            String dateStr = String.format(Locale.ROOT, "%04d-%02d-%02d",
                    d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
            if (weeklyDates.contains(dateStr)) continue; // daily slots skipped on these dates

            for (int i = 0; i < daily.length(); i++) {
                JSONObject s = daily.optJSONObject(i);
                if (s == null) continue;
                String time = s.optString("time");
                long at = atTime(d, time);
                // atTime returns -1 for a malformed time, and that slot is skipped.
                if (at <= 0) continue;
                out.add(new Ev(dateStr + "|" + time, at, s.optString("title"), s.optString("body")));
            }
        }
        return out;
    }

    /**
     * Local time on the given day with seconds cleared, so "08:30" gives 08:30:00.000. Input that
     * does not parse, or has no colon, gives -1.
     */
    private static long atTime(Calendar day, String hhmm) {
        try {
            String[] p = hhmm.split(":");
            Calendar c = (Calendar) day.clone();
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(p[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        } catch (Exception e) { return -1; }
    }

    // ---------- logic ----------

    /** Keys already checked in (queued, except snoozes). */
    private static Set<String> answered(SharedPreferences sp) {
        Set<String> done = new HashSet<>();
        JSONArray q = arr(sp, "queue");
        for (int i = 0; i < q.length(); i++) {
            JSONObject a = q.optJSONObject(i);
            if (a != null && !"snooze".equals(a.optString("action"))) done.add(a.optString("key"));
        }
        return done;
    }

    /**
     * The later of the scheduled time and any snooze or retry time. A snooze earlier than the
     * event is ignored. With at 10:00 and snz 10:03, the result is 10:03.
     */
    private static long effective(JSONObject snz, Ev e) {
        return Math.max(e.at, snz.optLong(e.key, 0));
    }

    /** Drop snooze/retry/notified state for keys no longer in the event list. */
    private static void prune(Context c) {
        SharedPreferences sp = prefs(c);
        Set<String> live = new HashSet<>();
        for (Ev e : allEvents(c)) live.add(e.key);
        SharedPreferences.Editor ed = sp.edit();
        for (String name : new String[]{"snz", "rep", "notified"}) {
            JSONObject o = obj(sp, name);
            Iterator<String> it = o.keys();
            List<String> dead = new ArrayList<>();
            while (it.hasNext()) { String k = it.next(); if (!live.contains(k)) dead.add(k); }
            for (String k : dead) { o.remove(k); if ("notified".equals(name)) Notifier.cancel(c, k); }
            ed.putString(name, o.toString());
        }
        ed.apply();
    }

    /** Earliest next effective alarm time → set a single exact system alarm. */
    static synchronized void reschedule(Context c) {
        SharedPreferences sp = prefs(c);
        JSONObject snz = obj(sp, "snz");
        JSONObject notified = obj(sp, "notified");
        Set<String> answered = answered(sp);
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (Ev e : allEvents(c)) {
            if (answered.contains(e.key)) continue;
            long eff = effective(snz, e);
            if (eff < now - KEEP_PAST_MS) continue;        // long-overdue: nothing to fire
            if (notified.optLong(e.key, -1) == eff) continue; // already notified, waiting for answer
            if (eff < next) next = eff;
        }
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = alarmIntent(c);
        // Nothing left to fire, so the pending system alarm is removed.
        if (next == Long.MAX_VALUE) { am.cancel(pi); return; }
        // Overdue events are set at least 1 s ahead rather than at a time already past.
        long when = Math.max(next, now + 1000);

        // The alarm-clock tier is used when exact alarms are allowed. show is what opens when the
        // user taps the alarm-clock info.
        if (canExact(c)) {
            PendingIntent show = PendingIntent.getActivity(c, 2,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    static boolean canExact(Context c) {
        // Before API 31, exact alarms need no permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        return ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /** Debug: fire one test alarm after the given seconds (at least 5) through the same
     *  alarm path used for real events (alarm-clock tier when allowed). */
    static void testIn(Context c, int seconds) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Request code 5 keeps this PendingIntent distinct from alarmIntent (code 1), so a test
        // does not replace the real alarm.
        PendingIntent pi = PendingIntent.getBroadcast(c, 5,
                new Intent(c, AlarmReceiver.class).putExtra("test", true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        long when = System.currentTimeMillis() + Math.max(5, seconds) * 1000L;
        if (canExact(c)) {
            PendingIntent show = PendingIntent.getActivity(c, 2,
                    new Intent(c, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(when, show), pi);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    /**
     * Always the same request code and intent, so each set or cancel acts on the one pending
     * system alarm.
     */
    private static PendingIntent alarmIntent(Context c) {
        return PendingIntent.getBroadcast(c, 1,
                new Intent(c, AlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Fire everything due and not answered; arm retries. Then reschedule. */
    static synchronized void onAlarm(Context c) {
        SharedPreferences sp = prefs(c);
        JSONObject snz = obj(sp, "snz");
        JSONObject rep = obj(sp, "rep");
        JSONObject notified = obj(sp, "notified");
        Set<String> answered = answered(sp);
        long now = System.currentTimeMillis();

        try {
            for (Ev e : allEvents(c)) {
                if (answered.contains(e.key)) continue;
                long eff = effective(snz, e);
                // Up to 30 s early still counts as due, so an alarm delivered slightly early is
                // not missed.
                if (eff > now + 30_000L) continue;          // not yet due
                if (eff < now - KEEP_PAST_MS) continue;     // too old

                // Notify once per effective time; arm a retry in REPEAT_MIN minutes
                // while fewer than MAX_REPEAT retries were armed.
                if (notified.optLong(e.key, -1) != eff) {
                    Notifier.show(c, e);
                    notified.put(e.key, eff);
                    int r = rep.optInt(e.key, 0);
                    if (r < MAX_REPEAT) {
                        // The retry is measured from now, not from eff.
                        snz.put(e.key, now + REPEAT_MIN * 60_000L);
                        rep.put(e.key, r + 1);
                    }
                }
            }
        } catch (Exception ignored) {}

        // Written even if the loop stopped early, so notifications already shown stay recorded.
        sp.edit()
                .putString("snz", snz.toString())
                .putString("rep", rep.toString())
                .putString("notified", notified.toString())
                .apply();
        reschedule(c);
    }
}
