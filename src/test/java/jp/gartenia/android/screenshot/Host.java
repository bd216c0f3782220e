package jp.gartenia.android.screenshot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import standin.ShadowMainThreadHandler;

/**
 * Plays the system's part for the services under Robolectric: creates and starts each service the
 * app starts, creates each service that a bind asks for and hands it the real binder, stops
 * services that stop themselves, reports the running ones to ActivityManager so that
 * ServiceUtils.isServiceRunning sees them, and stops the timers of services left from earlier tests.
 * Its clock runs in rounds, and work on other threads takes at least one round of it.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "swipe" preferences in mode 0 (MODE_PRIVATE), where the tests read and set the app's
     * state.
     */
    final SharedPreferences prefs = app.getSharedPreferences("swipe", 0);
    /**
     * One controller per class, in order of creation. A class present here counts as running.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Services made for earlier tests; their timers would still reach into this one. */
    private static final List<Service> EARLIER = new ArrayList<>();

    Host() {
        // An earlier test's process has ended: its services' timers stop.
        for (Service service : EARLIER) {
            // Only fields declared on the service's own class are searched. A null Timer is
            // skipped, and cancel discards its scheduled tasks.
            for (Field field : service.getClass().getDeclaredFields()) {
                if (field.getType() == Timer.class) {
                    Timer timer = ReflectionHelpers.getField(service, field.getName());
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
        EARLIER.clear();
        ShadowMainThreadHandler.holdFor(app);
        // Robolectric lists a bind among the started services; a bind starts nothing on a device.
        Object instrumentation = Shadow.extract(ReflectionHelpers.getField(RuntimeEnvironment.getActivityThread(), "mInstrumentation"));
        List<Intent.FilterComparison> started = ReflectionHelpers.getField(instrumentation, "startedServices");
        // Timer threads start services too: the lists stay synchronized, as Robolectric makes them.
        ReflectionHelpers.setField(instrumentation, "startedServices", Collections.synchronizedList(new ArrayList<Intent.FilterComparison>(started) {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                // A bindService frame anywhere on this thread's stack marks the add as a bind. It
                // is then dropped, so step never starts the service for it.
                boolean bind = StackWalker.getInstance().walk(frames -> frames.anyMatch(f -> f.getMethodName().equals("bindService")));
                return !bind && super.add(intent);
            }
        }));
        // A bind (BIND_AUTO_CREATE) creates the service that is not running, as the system does.
        Map<Intent.FilterComparison, Object> bindings = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent");
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", Collections.synchronizedMap(new HashMap<Intent.FilterComparison, Object>(bindings) {
            @Override
            public Object getOrDefault(Object intent, Object otherwise) {
                // Each lookup by intent first creates the named service if it is not running. The
                // intent must name a component; one without throws NullPointerException here.
                service(serviceClass(((Intent.FilterComparison) intent).getIntent().getComponent().getClassName()));
                return super.getOrDefault(intent, otherwise);
            }
        }));
    }

    /** The running service of that class, created (as BIND_AUTO_CREATE would) when not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The service is created but not started; onStartCommand only runs from step. Its onBind
        // result is registered for binds to its class, and the service is kept in EARLIER for the
        // next Host.
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            EARLIER.add(controller.get());
            ComponentName name = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), name,
                    controller.get().onBind(new Intent(app, type)));
            report();
        }
        return (T) controller.get();
    }

    /**
     * True from creation until destroy, whether or not a start has run.
     */
    boolean running(Class<?> type) {
        return services.containsKey(type);
    }

    /** One round of the system's work: starts, stops, then the main looper for the given time. */
    void step(long millis) {
        // Starts go first, then stops asked by others, then self-stops. A service started and
        // stopped within one round is therefore created, started and destroyed in that round.
        // Every start gets flags 0 and start id 1.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent.getComponent().getClassName());
            service(type);
            services.get(type).withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        // A copy, since destroy removes entries while the loop runs.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                destroy(controller.get().getClass().getName());
            }
        }
        report();
        // What other threads sent before this round reaches the main thread as the round ends.
        List<Runnable> sent = ShadowMainThreadHandler.takeSent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        sent.forEach(Runnable::run);
    }

    /** Runs the system until the condition holds; fails after the given real time. */
    void runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is in real time, not looper time. Each round is 10 ms of the looper and 5
        // ms of sleep, which lets other threads move on.
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            step(10);
            Thread.sleep(5);
        }
    }

    /**
     * The main screen's start button, the user's consent, then the capture button service with its
     * overlay shown.
     */
    CaptureButtonService startFromMainScreen() throws InterruptedException {
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        main.findViewById(jp.gartenia.android.screenshot_trial.R.id.main_start).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, android.app.Activity.RESULT_OK, new Intent());
        runUntil(() -> running(CaptureButtonService.class), 2000);
        // 400 ms for the overlay to show.
        run(400);
        return service(CaptureButtonService.class);
    }

    /** Runs the system for the given time on the main looper's clock. */
    void run(long millis) throws InterruptedException {
        // Rounds of 10 ms, rounded up: 405 gives 41 rounds, or 410 ms, and 0 gives none.
        for (long t = 0; t < millis; t += 10) {
            step(10);
            Thread.sleep(2);
        }
    }

    private static Class<? extends Service> serviceClass(String className) {
        try {
            return Class.forName(className).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    private void destroy(String className) {
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (type.getName().equals(className)) {
                services.remove(type).destroy();
            }
        }
    }

    /**
     * Lists the running services for ActivityManager. Timer threads read that list while it
     * changes, so a service that keeps running stays in it throughout, as on a device.
     */
    private void report() {
        // ShadowActivityManager's own list is edited in place rather than replaced: gone services
        // are removed, new ones added, and the rest left untouched.
        List<ActivityManager.RunningServiceInfo> shown = ReflectionHelpers.getStaticField(ShadowActivityManager.class, "services");
        Set<String> names = new HashSet<>();
        services.keySet().forEach(type -> names.add(type.getName()));
        shown.removeIf(info -> !names.contains(info.service.getClassName()));
        shown.forEach(info -> names.remove(info.service.getClassName()));
        for (String name : names) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            shown.add(info);
        }
    }
}
