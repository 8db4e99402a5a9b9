/*
 * Runs the app inside one Robolectric test as a TV process. run sets up the device and the data
 * folder, starts the launcher or relaunch intent, and then does one stdin action per line,
 * printing the gathered events and a ready mark after each, which TvBox waits for. The task stack,
 * services, toasts and windows are modelled here: step idles the main looper and turns what the
 * shadows recorded (started and finished activities, services, toasts, alarms) into lifecycle
 * calls and event lines. settle and passTime repeat step against real time so the app's other
 * threads can work. An uncaught throwable ends in stopped, which exits with TvBox.CRASHED, and a
 * shutdown hook writes what to relaunch.
 */
package com.vellenix.tv.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewRootImpl;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * One run of the app's process under Robolectric, as on a TV box: it starts the launcher activity
 * (or the one Android starts again after the process ended), follows the activities and services the
 * app starts and finishes, and does the actions read from stdin, one a line. TvBox starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TaskShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class TvBoxProcess {
    /**
     * end and resume compare an Act's state with these values to decide which lifecycle calls are
     * still due.
     */
    static final int RESUMED = 1, PAUSED = 2, STOPPED = 3;

    /** An activity of the task. */
    static final class Act {
        ActivityController<? extends Activity> c;
        Intent intent;
        /**
         * True when the starting intent was recorded as started for result; end then hands this
         * activity's result to caller.
         */
        boolean forResult;
        /**
         * The activity that was on top when this one launched; it receives the result only if it
         * is still on the stack.
         */
        Act caller;
        int state;
    }

    /**
     * The task, bottom first; the last entry is top().
     */
    final List<Act> stack = new ArrayList<>();
    /**
     * One controller per service class name, so a second start reuses the running service.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * The last start id given to each service, which followServices compares with its stopSelf id.
     */
    final Map<String, Integer> startIds = new LinkedHashMap<>();
    /**
     * Compared by identity, so launch marks an activity as for-result only when it gets that very
     * Intent object.
     */
    final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Lines gathered since the last flush, which prints and clears them.
     */
    final List<String> events = new ArrayList<>();
    /**
     * Each entry is {Toast, text, nanoTime deadline}; screen prints those whose deadline has not
     * passed.
     */
    final List<Object[]> toasts = new ArrayList<>();
    /**
     * Dialog and popup roots as of the last flush, with their kind, so flush can report which ones
     * opened and closed.
     */
    Map<View, String> windows = new LinkedHashMap<>();
    int toastsSeen;
    /**
     * Volatile because other threads set it; step rethrows it on the main thread.
     */
    volatile Throwable crash;
    /**
     * Set by stopped so the shutdown hook writes "home" rather than an intent.
     */
    volatile boolean crashed;
    volatile Intent lastAsked;
    Application app;
    ShadowApplication shadowApp;
    ShadowPausedLooper looper;
    PrintStream out;
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly.
     */
    SharedPreferences.OnSharedPreferenceChangeListener keepServer;

    @Test
    public void run() throws Exception {
        // Output meant for TvBox goes to the real stdout descriptor, while System.out is pointed
        // at stderr, the app log, so the app's own prints cannot mix into the action output.
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(System.err);
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        looper = Shadow.extract(Looper.getMainLooper());
        keepData();
        // The Android wall clock starts at real time, which followAlarms relies on when it
        // compares RTC alarms with System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Declares a leanback TV without a touchscreen, in TV UI mode, so the app takes its TV
        // paths.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // Without touch mode, focus and key navigation behave as they do with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        ShadowAlarmManager.setAutoSchedule(true);
        keepServerBase();
        // Only the first uncaught throwable is kept; step turns it into an AppCrash.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (crash == null) crash = e; });
        // The hook runs on every exit, including System.exit from stopped or from the app.
        Runtime.getRuntime().addShutdownHook(new Thread(this::writeRelaunch));

        String start = System.getProperty("tvbox.intent", "");
        try {
            // An empty property means starting from the launcher; otherwise it is the intent URI
            // that writeRelaunch wrote for the previous process.
            startFromTv(start.isEmpty() ? null : Intent.parseUri(start, Intent.URI_INTENT_SCHEME));
            settle(15000);
        } catch (Throwable t) {
            stopped(t);
        }
        // The first flush prints the startup events and the ready mark that lets TvBox send the
        // first action.
        flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The loop's update step runs flush after every line, including skipped blank ones, so
        // TvBox gets a ready mark for each line it sent.
        for (String line; (line = in.readLine()) != null; flush()) {
            line = line.trim();
            if (line.isEmpty()) continue;
            out.println("> " + line);
            // quit leaves without a flush, so the test ends and the process exits.
            if (line.equals("quit")) break;
            try {
                // An IllegalArgumentException is a usage message and is only printed; any other
                // throwable counts as the app stopping.
                act(line);
            } catch (IllegalArgumentException e) {
                out.println("  " + e.getMessage());
            } catch (Throwable t) {
                stopped(t);
            }
        }
        out.flush();
    }

    // ---- the app's data, server_base, process end ----

    /**
     * The app's data folder (preferences, databases, files) is the folder tvbox.data, kept across runs;
     * its external storage (getExternalFilesDir) is that folder's "external".
     */
    void keepData() throws Exception {
        String keep = System.getProperty("tvbox.data");
        // Without tvbox.data the app keeps Robolectric's fresh data folder.
        if (keep == null) return;
        Path dir = Path.of(app.getApplicationInfo().dataDir), target = Path.of(keep).toAbsolutePath();
        Files.createDirectories(target);
        try (var files = Files.walk(dir)) {
            // Reverse order lists each child path before its parent, so files go before the
            // folders that hold them and the folder itself goes last; the folder is then replaced
            // by a symlink to the kept one.
            files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        Files.createSymbolicLink(dir, target);
        ShadowEnvironment.setExternalStoragePublicDirectory(target.resolve("external"));
    }

    /** The backend is the stand-in: server_base is set, and set again whenever the app's login wipes the "iptv" preferences. */
    void keepServerBase() {
        String server = System.getProperty("tvbox.server");
        if (server == null) return;
        SharedPreferences iptv = app.getSharedPreferences("iptv", Context.MODE_PRIVATE);
        keepServer = (p, key) -> {
            // It writes only when the value differs, so the listener call caused by its own commit
            // changes nothing and the cycle stops.
            if (!server.equals(p.getString("server_base", null))) p.edit().putString("server_base", server).commit();
        };
        iptv.registerOnSharedPreferenceChangeListener(keepServer);
        // Called once directly, with a null key, so server_base is in place before the app first
        // reads it.
        keepServer.onSharedPreferenceChanged(iptv, null);
    }

    /** When the process ends on its own (System.exit), Android starts the activity the app asked for last again. */
    void writeRelaunch() {
        String file = System.getProperty("tvbox.relaunch");
        if (file == null) return;
        // After a crash the file says "home". Otherwise the choice is, in order: an activity start
        // not yet followed, then lastAsked, then the top activity's intent, else home.
        Intent next = crashed ? null : shadowApp.peekNextStartedActivity();
        if (next == null && !crashed) next = lastAsked != null ? lastAsked : stack.isEmpty() ? null : stack.get(stack.size() - 1).intent;
        try {
            // Write errors are ignored because the JVM is already ending.
            Files.writeString(Path.of(file), next == null ? "home" : next.toUri(Intent.URI_INTENT_SCHEME));
        } catch (Exception ignored) {
        }
    }

    /** The app stopped (an exception it did not catch, on any thread): Android ends its process. */
    void stopped(Throwable t) {
        while (t instanceof AppCrash && t.getCause() != null) t = t.getCause();
        crashed = true;
        // Events gathered so far print first so the output shows what led up to the stop.
        for (String e : events) out.println("  " + e);
        out.println("  the app stopped: " + t);
        int shown = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            // Shows at most six frames from classes under the app's package name, leaving out this
            // host's own package, which can share that prefix.
            if (shown < 6 && (e.getClassName().startsWith(app.getPackageName()) && !e.getClassName().startsWith(getClass().getPackageName()))) {
                out.println("    at " + e);
                shown++;
            }
        }
        // The full trace goes to stderr, the app log.
        t.printStackTrace();
        out.flush();
        // This exit code tells TvBox to show the home screen rather than relaunch.
        System.exit(TvBox.CRASHED);
    }

    /**
     * Wraps a throwable caught on another thread so step can throw it; stopped unwraps it to
     * report the original.
     */
    static final class AppCrash extends RuntimeException {
        AppCrash(Throwable t) { super(t); }
    }

    // ---- time: the main looper, background work, alarms ----

    /** Runs the main looper until idle and follows what the app asked for; true if anything happened. */
    boolean step() {
        // Whether the looper had work is read before idling it.
        boolean moved = !looper.isIdle();
        looper.idle();
        int before = events.size();
        // Activities are followed first, so Web.follow and the later steps see the new top.
        followActivities();
        Web.follow(top(), events);
        followServices();
        followToasts();
        followAlarms();
        if (crash != null) throw new AppCrash(crash);
        // True if the looper had work or new events appeared; settle uses this to reset its quiet
        // count.
        return moved || events.size() > before;
    }

    /** Lets the app settle: the main looper until idle, and short real pauses while its other threads work (at most capMs). */
    void settle(long capMs) {
        long end = System.nanoTime() + capMs * 1_000_000;
        for (int quiet = 0; quiet < 3 && System.nanoTime() < end; ) {
            // Three quiet rounds in a row, with no looper work, no events and no busy thread, end
            // the wait, and any activity resets the count; an idle app therefore settles after two
            // 15 ms pauses.
            quiet = step() || backgroundBusy() ? 0 : quiet + 1;
            if (quiet < 3) sleep(15);
        }
    }

    /** Lets ms pass for the app: real time for its threads and timers, and the same on its Android clock (main looper, alarms). */
    void passTime(long ms) {
        long start = System.nanoTime(), done = 0;
        while (done < ms) {
            // Sleeps in slices of at most 20 ms, then moves the looper clock by the real time that
            // actually passed, capped at ms, so the Android clock never gets ahead of the
            // requested total.
            sleep(Math.min(20, ms - done));
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000);
            if (now > done) {
                looper.idleFor(Duration.ofMillis(now - done));
                done = now;
            }
            // step runs every slice so timers and alarms that become due are followed as time
            // passes.
            step();
        }
    }

    boolean backgroundBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            StackTraceElement[] s = e.getValue();
            ThreadGroup g = t.getThreadGroup();
            // Skips this thread, threads that are not RUNNABLE, threads without a stack, and JVM
            // system groups.
            if (t == Thread.currentThread() || t.getState() != Thread.State.RUNNABLE || s.length == 0 || g == null
                || g.getName().equals("system") || g.getName().equals("InnocuousThreadGroup")) continue;
            String top = s[0].getClassName();
            // Threads parked in epoll or in a socket accept show as RUNNABLE but are idle, so they
            // do not count as busy.
            if (top.startsWith("sun.nio.ch.EPoll") || top.endsWith("Net") && s[0].getMethodName().equals("accept")) continue;
            return true;
        }
        return false;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Alarms fire as the clock reaches them: Robolectric's auto-scheduling runs them on the main looper's
     * clock; an RTC alarm (set by the wall clock, which the app reads in real time) also fires once the
     * wall clock is past it.
     */
    void followAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            boolean rtc = a.getType() == AlarmManager.RTC || a.getType() == AlarmManager.RTC_WAKEUP;
            // RTC trigger times are compared with the JVM wall clock, which run copied into
            // SystemClock at start.
            if (rtc && a.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(a);
        }
    }

    // ---- activities ----

    Activity top() {
        // Null when no activity is left; screen, one and key check for that.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    static String name(Object o) {
        // An Intent gives its component's short class name without the leading dot, or the whole
        // Intent string when it has no component; any other object gives its class's simple name.
        return o instanceof Intent i ? i.getComponent() == null ? String.valueOf(i) : i.getComponent().getShortClassName().replaceFirst("^\\.", "")
            : o.getClass().getSimpleName();
    }

    /** What the TV's launcher starts: the app's LEANBACK_LAUNCHER (else LAUNCHER) activity. */
    void startFromTv(Intent intent) {
        if (intent == null) {
            // Tries the leanback category first, then the plain launcher; the first activity found
            // wins.
            for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
                Intent i = new Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(app.getPackageName());
                List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(i, 0);
                if (!found.isEmpty()) {
                    intent = i.setClassName(app.getPackageName(), found.get(0).activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    break;
                }
            }
        }
        if (intent == null) events.add("the manifest names no launcher activity: the TV shows its home screen");
        else start(intent);
    }

    void followActivities() {
        // For-result records are drained first, so launch can match them to the starts that
        // follow.
        for (ShadowActivity.IntentForResult r; (r = shadowApp.getNextStartedActivityForResult()) != null; ) forResult.add(r.intent);
        List<Intent> started = new ArrayList<>();
        // Putting each intent at index 0 reverses the order in which the shadow hands them out
        // before they are started.
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) started.add(0, i);
        for (Intent i : started) {
            // The last intent started here becomes lastAsked for writeRelaunch.
            lastAsked = i;
            start(i);
        }
        for (int k = stack.size() - 1; k >= 0; k--) {
            // Ending an activity can shorten the stack during the walk, so indices past the end
            // are skipped.
            if (k >= stack.size()) continue;
            Act a = stack.get(k);
            if (!a.c.get().isFinishing()) continue;
            // When the finishing activity ended its task, every activity below it is finished as
            // well, and the walk ends each of them as it moves down.
            if (TaskShadow.endedTask.remove(a.c.get())) for (int j = 0; j < k; j++) stack.get(j).c.get().finish();
            end(a, true);
        }
    }

    void start(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            // An implicit intent is resolved through the package manager; without a match, only an
            // event is recorded.
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null) {
                events.add("no activity on the TV handles " + intent);
                return;
            }
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            events.add("cannot start " + cn.getClassName() + ": no such activity");
            return;
        }
        // Standard launch mode is assumed when the manifest entry cannot be found.
        int flags = intent.getFlags(), mode = ActivityInfo.LAUNCH_MULTIPLE;
        try {
            mode = app.getPackageManager().getActivityInfo(cn, 0).launchMode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Reuse means the existing instance gets the intent: either the SINGLE_TOP flag is set or
        // the launch mode is not standard.
        boolean reuse = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || mode != ActivityInfo.LAUNCH_MULTIPLE;
        // NEW_TASK with CLEAR_TASK ends the whole stack without resuming anything, and a fresh
        // instance is launched.
        if ((flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) end(stack.get(stack.size() - 1), false);
        } else {
            int at = -1;
            // at becomes the highest stack index holding this class.
            for (int k = 0; k < stack.size(); k++) if (stack.get(k).c.get().getClass() == cls) at = k;
            // CLEAR_TOP also applies for singleTask and the launch modes numbered above it.
            boolean clearTop = (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || mode >= ActivityInfo.LAUNCH_SINGLE_TASK;
            // For example, with stack A,B,C and an intent for B with CLEAR_TOP, C ends; with reuse
            // B then gets onNewIntent, otherwise B ends too and a new B launches. With SINGLE_TOP
            // alone and B not on top, a new B is launched.
            if (at >= 0 && (clearTop || reuse && at == stack.size() - 1)) {
                while (stack.size() - 1 > at) end(stack.get(stack.size() - 1), false);
                if (reuse) {
                    Act a = stack.get(at);
                    // The activity is paused before onNewIntent, as on Android, and resumed
                    // afterwards.
                    if (a.state == RESUMED) a.c.pause();
                    a.c.newIntent(intent);
                    resume(a);
                    events.add("activity " + name(a.c.get()) + " gets a new intent");
                    return;
                }
                end(stack.get(at), false);
            }
        }
        launch(cls, intent);
    }

    void launch(Class<? extends Activity> cls, Intent intent) {
        Act prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null && prev.state == RESUMED) {
            // The previous activity pauses before the new one is created.
            prev.c.pause();
            prev.state = PAUSED;
        }
        Act a = new Act();
        a.intent = intent;
        // Removing the intent means it marks only one launch as for-result.
        a.forResult = forResult.remove(intent);
        a.caller = prev;
        a.c = Robolectric.buildActivity(cls, intent);
        stack.add(a);
        a.c.create();
        // An activity that finishes during onCreate is destroyed without ever showing, and the
        // previous one resumes.
        if (a.c.get().isFinishing()) {
            stack.remove(a);
            a.c.destroy();
            events.add("activity " + cls.getSimpleName() + " started and finished at once");
            if (prev != null) resume(prev);
            return;
        }
        // Drives the new activity to resumed, visible and holding window focus.
        a.c.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
        a.state = RESUMED;
        events.add("activity " + cls.getSimpleName() + " started");
        if (prev != null) {
            // The previous activity saves its state and stops only after the new one is visible.
            prev.c.windowFocusChanged(false).saveInstanceState(new Bundle()).stop();
            prev.state = STOPPED;
        }
    }

    void resume(Act a) {
        // A stopped activity must restart and start before it can resume; window focus is always
        // given back.
        if (a.state == STOPPED) a.c.restart().start();
        if (a.state != RESUMED) a.c.resume().topActivityResumed(true);
        a.c.windowFocusChanged(true);
        a.state = RESUMED;
    }

    /** Finishes an activity; when it was on top and resumeBelow, the one below comes back (with its result, if it asked for one). */
    void end(Act a, boolean resumeBelow) {
        int k = stack.indexOf(a);
        boolean wasTop = k == stack.size() - 1;
        Activity act = a.c.get();
        // Pauses first if resumed, so the lifecycle calls still run in order.
        if (a.state == RESUMED) a.c.pause();
        stack.remove(k);
        // A result is delivered only when this activity was on top and its caller is still on the
        // stack.
        if (wasTop && a.forResult && a.caller != null && stack.contains(a.caller)) {
            ShadowActivity s = shadowOf(act);
            shadowOf(a.caller.c.get()).receiveResult(a.intent, s.getResultCode(), s.getResultIntent());
        }
        // The activity below resumes before this one stops and is destroyed; this is skipped when
        // the one below is itself finishing.
        if (wasTop && resumeBelow && !stack.isEmpty() && !top().isFinishing()) resume(stack.get(stack.size() - 1));
        if (a.state != STOPPED) a.c.stop();
        a.c.destroy();
        events.add("activity " + name(act) + " finished");
        // Reported only on this path; clearing the stack with resumeBelow false adds no such line.
        if (resumeBelow && stack.isEmpty()) events.add("no activity left: the TV shows its home screen");
    }

    // ---- services ----

    void followServices() {
        for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) startService(i);
        for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) {
            // Stop requests for services never started here are ignored.
            if (i.getComponent() != null && services.containsKey(i.getComponent().getClassName())) stopService(i.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService s = shadowOf(services.get(name).get());
            int last = startIds.get(name);
            // stopSelf with an id stops the service only when that id is its latest start id,
            // while stopSelf without an id (both ids 0) always stops it. For example, after two
            // starts (ids 1 and 2), stopSelf(1) leaves it running and stopSelf(2) stops it.
            if (s.isStoppedBySelf() && (s.getStopSelfId() == last || s.getStopSelfResultId() == last || s.getStopSelfId() == 0 && s.getStopSelfResultId() == 0)) {
                stopService(name);
            }
        }
    }

    void startService(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
            if (ri == null) {
                events.add("no service handles " + intent);
                return;
            }
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        String name = cn.getClassName();
        ServiceController<? extends Service> sc = services.get(name);
        if (sc == null) {
            try {
                // The controller is built only once per service class.
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
            } catch (ClassNotFoundException | ClassCastException e) {
                events.add("cannot start service " + name + ": no such service");
                return;
            }
            services.put(name, sc);
            // The counter starts at 0, so the merge below gives the first onStartCommand id 1 and
            // each later start the next id.
            startIds.put(name, 0);
            sc.create();
            events.add("service " + cn.getShortClassName().replaceFirst("^\\.", "") + " started");
        }
        int id = startIds.merge(name, 1, Integer::sum);
        sc.withIntent(intent).startCommand(0, id);
    }

    void stopService(String name) {
        ServiceController<? extends Service> sc = services.remove(name);
        startIds.remove(name);
        // The controller is removed from both maps before destroy, so a later start builds a new
        // service.
        sc.destroy();
        events.add("service " + name(sc.get()) + " stopped");
    }

    // ---- toasts, dialogs and output ----

    /** Toasts the app shows; each shows for its length of real time (the system shows it, not the app). */
    void followToasts() {
        List<Toast> shown = shadowApp.getShownToasts();
        for (; toastsSeen < shown.size(); toastsSeen++) {
            Toast t = shown.get(toastsSeen);
            // The toast's text is read by reflection from its shadow; a toast with a custom view
            // is described through Screen.describe instead.
            String text = ReflectionHelpers.getField(Shadow.extract(t), "text");
            if (text == null && t.getView() != null) text = Screen.describe(t.getView());
            // A long toast lasts 3.5 s of real time and a short one 2 s.
            long until = System.nanoTime() + (t.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000) * 1_000_000L;
            toasts.add(new Object[] {t, text, until});
            events.add("toast \"" + text + "\"");
        }
    }

    /** Prints what happened since the last action (activities, services, dialogs, toasts), then the prompt mark. */
    void flush() {
        Activity top = top();
        Map<View, String> now = new LinkedHashMap<>();
        for (View w : Screen.roots(top)) if (Screen.kind(w, top) != null) now.put(w, Screen.kind(w, top));
        // A root present now but not at the last flush is reported as shown, together with its
        // first visible text.
        for (View w : now.keySet()) if (!windows.containsKey(w)) events.add(now.get(w) + " shown" + firstText(w));
        for (View w : windows.keySet()) if (!now.containsKey(w)) events.add(windows.get(w) + " closed");
        windows = now;
        for (String e : events) out.println("  " + e);
        events.clear();
        // The ready mark comes last so that TvBox sends the next action only after all of this
        // output.
        out.println(TvBox.READY);
    }

    static String firstText(View v) {
        if (!Screen.visible(v)) return "";
        // Depth-first, the first visible text found is returned as ': "text"'; without one the
        // result is empty.
        if (!Screen.text(v).isEmpty()) return ": \"" + Screen.text(v) + "\"";
        if (v instanceof android.view.ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = firstText(g.getChildAt(i));
                if (!t.isEmpty()) return t;
            }
        }
        return "";
    }

    // ---- actions ----

    void act(String line) throws Exception {
        // The limit of 3 keeps the TEXT in "type ID TEXT" whole, spaces included.
        String[] w = line.split("\\s+", 3);
        String arg = line.substring(w[0].length()).trim();
        // Runs step first so anything pending since the last action is followed before the top
        // activity is read.
        step();
        Activity top = top();
        switch (w[0]) {
            case "screen" -> {
                try {
                    screen();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    out.println("  the host could not read the screen: " + e);
                }
            }
            case "shot" -> {
                Path file = Path.of(System.getProperty("tvbox.cwd", ".")).resolve(need(arg, "shot FILE"));
                try {
                    Screen.shot(top, file.toString());
                    out.println("  saved " + file);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    out.println("  the host could not draw the screen: " + e);
                }
            }
            case "click", "longclick" -> click(top, arg, w[0].equals("longclick"));
            case "type" -> {
                View v = one(top, need(w.length > 1 ? w[1] : "", "type ID TEXT"));
                if (!(v instanceof EditText e)) throw new IllegalArgumentException(w[1] + " is not an EditText");
                e.setText(unquote(w.length > 2 ? w[2] : ""));
                // Settling after setText lets the app's text listeners and the work they start
                // run.
                settle(5000);
            }
            case "key" -> {
                key(keyCode(need(arg, "key NAME")), 0);
                settle(5000);
            }
            case "hold" -> {
                if (w.length < 3) throw new IllegalArgumentException("hold NAME MS");
                key(keyCode(w[1]), Long.parseLong(w[2]));
                settle(5000);
            }
            case "item" -> {
                if (w.length < 3) throw new IllegalArgumentException("item ID N");
                item(top, w[1], Integer.parseInt(w[2]));
                settle(5000);
            }
            case "wait" -> {
                passTime(Long.parseLong(need(arg, "wait MS")));
                settle(5000);
            }
            default -> throw new IllegalArgumentException("actions: screen, shot FILE, click ID|\"TEXT\", longclick ID|\"TEXT\", type ID TEXT, key NAME, hold NAME MS, item ID N, wait MS, quit");
        }
    }

    static String need(String s, String usage) {
        if (s.isEmpty()) throw new IllegalArgumentException("usage: " + usage);
        return s;
    }

    static String unquote(String s) {
        // Quotes are stripped only when both ends have one; a lone quote stays.
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    void screen() {
        Activity top = top();
        if (top == null) {
            out.println("TV home screen (the app has no activity; key ENTER opens it)");
            return;
        }
        out.println(name(top));
        StringBuilder b = new StringBuilder();
        Screen.dump(top, b);
        out.print(b);
        for (Object[] t : toasts) {
            // Lists only toasts still inside their time and not cancelled.
            if ((long) t[2] > System.nanoTime() && !shadowOf((Toast) t[0]).isCancelled()) out.println("toast \"" + t[1] + "\"");
        }
    }

    View one(Activity top, String target) {
        if (top == null) throw new IllegalArgumentException("nothing to click: the app has no activity");
        // A leading quote means a text search; the result is the first match, from the top window
        // and focused first.
        boolean text = target.startsWith("\"");
        List<View> found = text ? Screen.find(top, null, unquote(target)) : Screen.find(top, target, null);
        if (found.isEmpty()) throw new IllegalArgumentException("no visible view " + (text ? "shows " : "has the id ") + target);
        return found.get(0);
    }

    void click(Activity top, String target, boolean longClick) {
        // Quoted text that no view shows is tried as a click in a WebView; if that fails, one()
        // below reports that no view shows it.
        if (target.startsWith("\"") && !longClick && Screen.find(top, null, unquote(target)).isEmpty() && Web.click(top, unquote(target))) {
            settle(5000);
            return;
        }
        View v = one(top, need(target, "click ID or click \"TEXT\""));
        if (!v.isEnabled()) throw new IllegalArgumentException(Screen.describe(v) + ": disabled, nothing happens");
        // Walks up from the matched view to the first clickable ancestor; for example, a TextView
        // inside a button-like row sends the click to the row.
        for (View c = v; c != null; c = c.getParent() instanceof View p ? p : null) {
            // A non-clickable child of an AdapterView is clicked as an item, as a press on the row
            // would be; a long click reaches only a listener that is set.
            if (c.getParent() instanceof AdapterView<?> av && !(longClick ? c.isLongClickable() : c.isClickable())) {
                int pos = av.getPositionForView(c);
                if (!longClick) av.performItemClick(c, pos, av.getItemIdAtPosition(pos));
                else if (av.getOnItemLongClickListener() != null) av.getOnItemLongClickListener().onItemLongClick(av, c, pos, av.getItemIdAtPosition(pos));
                settle(5000);
                return;
            }
            if (longClick ? c.isLongClickable() : c.isClickable()) {
                v = c;
                break;
            }
        }
        if (longClick) v.performLongClick();
        else v.performClick();
        settle(5000);
    }

    void item(Activity top, String id, int n) {
        View v = one(top, id);
        if (v instanceof RecyclerView rv) {
            // Scrolls first so the row gets bound, then settles for layout; a null holder means
            // the position was never laid out.
            rv.scrollToPosition(n);
            settle(2000);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
            if (h == null) throw new IllegalArgumentException(id + " has no row " + n);
            h.itemView.performClick();
        } else if (v instanceof AdapterView<?> av) {
            // Rejects rows outside the adapter before setSelection.
            if (n < 0 || av.getAdapter() == null || n >= av.getAdapter().getCount()) throw new IllegalArgumentException(id + " has no row " + n);
            av.setSelection(n);
            settle(2000);
            // The child index is relative to the first visible position; for example, row 12 with
            // first visible 10 is child 2.
            View row = av.getChildAt(n - av.getFirstVisiblePosition());
            av.performItemClick(row, n, av.getItemIdAtPosition(n));
        } else {
            throw new IllegalArgumentException(id + " is not a list, grid or RecyclerView");
        }
    }

    static int keyCode(String name) {
        // Accepts names such as "DPAD_UP" as well as "KEYCODE_DPAD_UP".
        int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no remote key " + name);
        return code;
    }

    /** A remote key: down, repeats while held (the first after the long-press time), up; to the window that has the focus. */
    void key(int code, long holdMs) {
        if (top() == null) {
            // With no activity left, ENTER or DPAD_CENTER opens the launcher activity, as it does
            // on TvBox's home screen.
            if (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER) startFromTv(null);
            else events.add("nothing happens: the app has no activity");
            return;
        }
        long t0 = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t0, t0, KeyEvent.ACTION_DOWN, code, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
            KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
        dispatch(down);
        long held = 0, next = ViewConfiguration.getKeyRepeatTimeout();
        // The first repeat comes at the repeat timeout and later ones every repeat delay, with
        // FLAG_LONG_PRESS only on the first. For example, with a timeout of 500 and a delay of 50,
        // holding for 620 sends repeats at 500, 550 and 600, and then 20 ms more pass before the
        // up event.
        for (int repeat = 1; next <= holdMs; repeat++, next += ViewConfiguration.getKeyRepeatDelay()) {
            passTime(next - held);
            held = next;
            dispatch(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), repeat, down.getFlags() | (repeat == 1 ? KeyEvent.FLAG_LONG_PRESS : 0)));
        }
        if (holdMs > held) passTime(holdMs - held);
        // The up event reuses the down event with repeat count 0 and the current time.
        dispatch(KeyEvent.changeAction(KeyEvent.changeTimeRepeat(down, SystemClock.uptimeMillis(), 0), KeyEvent.ACTION_UP));
    }

    void dispatch(KeyEvent e) {
        // Keys go to keyWindow, so an open dialog takes them before the activity; with no window,
        // nothing is sent.
        View window = Screen.keyWindow(top());
        if (window == null) return;
        ViewRootImpl root = window.getViewRootImpl();
        // Gives the window focus first when it lacks it, since the focused window is the one that
        // receives keys.
        if (!window.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        root.dispatchInputEvent(e);
        // step after each event lets the app react before the next repeat or the up event.
        step();
    }
}
