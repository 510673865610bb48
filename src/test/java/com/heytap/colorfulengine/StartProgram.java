/*
 * Gathers every manifest component into one list, with a parallel list of kind labels, and
 * prepares the host: SystemUI services are made unbindable and the demo videos get media info. It
 * then builds one extra instance of the Application for each secondary process and starts each
 * component according to its class, printing one line per outcome. The ActivityManager's process
 * list is shared state: startApplication points it at each secondary process, and it is set back
 * to the main package before any component starts. Each component's failure is caught and printed,
 * so the run goes on to the remaining components.
 */
package com.heytap.colorfulengine;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * README's start command (`mvn -B test -Dtest=StartProgram`): starts the program in Robolectric as
 * the system would. The Application from the manifest in each process the manifest names, then
 * every activity, service, receiver and provider the manifest declares, one line each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    /**
     * The "[start]" prefix lets these lines be picked out of the build output.
     */
    private static void print(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        // No SystemUI in this host: binding its keyguard style, clock style and wallpaper transition services fails, as on a
        // device without them (Robolectric would otherwise connect them with a null binder).
        for (String name : new String[] {"com.oplus.keyguard.KeyguardStyleService",
                "com.oplus.systemui.keyguard.clockstyle.KeyguardStyleClockService", "com.valberen.wallpaperserver.DyWallpaperService"}) {
            shadowOf(app).declareComponentUnbindable(new ComponentName("com.android.systemui", name));
        }
        // The demo videos that the frame-smoothing examples play are the device's: this host's player gets their length.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(1000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/DCIM/test.mp4"), video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://" + app.getPackageName() + "/raw/sample_video")), video);
        // These flags ask for all four component arrays plus metadata; an array for a kind the
        // manifest does not declare can come back null, which add handles.
        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS
                | PackageManager.GET_META_DATA);
        // all and kinds are parallel lists: index i in both refers to the same component, so a
        // failure line can name its kind.
        List<ComponentInfo> all = new ArrayList<>();
        List<String> kinds = new ArrayList<>();
        add(all, kinds, info.activities, "activity");
        add(all, kinds, info.services, "service");
        add(all, kinds, info.receivers, "receiver");
        add(all, kinds, info.providers, "provider");

        // Robolectric has already created the main process's Application, so this line only
        // reports it.
        print("process " + pkg + ": " + app.getClass().getName() + " created");
        // ColorfulApplication sets up the widget engine's process ":widget" apart from the main one.
        Set<String> processes = new LinkedHashSet<>(Collections.singletonList(pkg + ":widget"));
        for (ComponentInfo c : all) {
            // A null processName means the app's default process, which is already running.
            if (c.processName != null && !c.processName.equals(pkg)) {
                processes.add(c.processName);
            }
        }
        for (String process : processes) {
            // Each startApplication call leaves the ActivityManager reporting that process as the
            // current one.
            print("process " + process + ": " + startApplication(app, process).getClass().getName() + " created");
        }
        // Without this reset, components would start while the last secondary process name is
        // still reported.
        setProcess(app, pkg);

        for (int i = 0; i < all.size(); i++) {
            ComponentInfo c = all.get(i);
            // Empty for components in the main process; otherwise, for example, " [<pkg>:widget]".
            String where = c.processName == null || c.processName.equals(pkg) ? "" : " [" + c.processName + "]";
            try {
                print(start(app, c) + where);
            } catch (Throwable t) {
                print(kinds.get(i) + " " + c.name + where + " FAILED: " + t);
            }
        }
    }

    private static void add(List<ComponentInfo> all, List<String> kinds, ComponentInfo[] infos, String kind) {
        // A null array is treated as empty.
        for (ComponentInfo c : infos == null ? new ComponentInfo[0] : infos) {
            all.add(c);
            kinds.add(kind);
        }
    }

    private static void setProcess(Application app, String name) {
        // The process is listed with this process's own pid, so a lookup of the current process in
        // the running list finds the given name.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** A second process gets its own instance of the manifest's Application, as the system makes one. */
    private static Application startApplication(Application main, String process) throws Exception {
        setProcess(main, process);
        // A new instance of the main Application's class, built through its no-argument
        // constructor.
        Application app = main.getClass().getDeclaredConstructor().newInstance();
        // Calls the hidden Application.attach by reflection with the main app's base context, so
        // both instances share the same files and preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, main.getBaseContext()));
        // onCreate runs while the ActivityManager still reports the secondary process name set
        // above.
        app.onCreate();
        return app;
    }

    private static Intent firstIntent(Application app, ComponentInfo c, List<IntentFilter> filters) {
        Intent intent = new Intent().setComponent(new ComponentName(app, c.name));
        // Only the first filter's first action is used; with no filter or no action, the action
        // stays null and is printed as "null".
        if (filters != null && !filters.isEmpty() && filters.get(0).countActions() > 0) {
            intent.setAction(filters.get(0).getAction(0));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static String start(Application app, ComponentInfo c) throws Exception {
        Class<?> cls = Class.forName(c.name);
        ComponentName name = new ComponentName(app, c.name);
        if (c instanceof ProviderInfo) {
            // create(ProviderInfo) attaches the provider with the authority the manifest gives it.
            ContentProvider provider = Robolectric.buildContentProvider((Class<ContentProvider>) cls)
                    .create((ProviderInfo) c).get();
            return "provider " + c.name + " at " + ((ProviderInfo) c).authority + ": created ("
                    + provider.getClass().getSimpleName() + ")";
        }
        if (Activity.class.isAssignableFrom(cls)) {
            Intent intent = firstIntent(app, c, shadowOf(app.getPackageManager()).getIntentFiltersForActivity(name));
            // setup takes the activity through create, start, resume and visible; an activity that
            // finishes on the way is reported as "finished".
            Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
            return "activity " + c.name + " (" + intent.getAction() + "): " + (activity.isFinishing() ? "finished"
                    : "resumed, shows " + activity.getWindow().getDecorView().findViewById(android.R.id.content));
        }
        if (Service.class.isAssignableFrom(cls)) {
            Intent intent = firstIntent(app, c, shadowOf(app.getPackageManager()).getIntentFiltersForService(name));
            Service service = Robolectric.buildService((Class<Service>) cls, intent).create().get();
            // onBind is called directly on the created service, not through bindService.
            IBinder binder = service.onBind(intent);
            return "service " + c.name + " (" + intent.getAction() + "): created, binds "
                    + (binder == null ? "nothing" : binder.getClass().getName());
        }
        if (BroadcastReceiver.class.isAssignableFrom(cls)) {
            Intent intent = firstIntent(app, c, shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(name));
            BroadcastReceiver receiver = (BroadcastReceiver) cls.getDeclaredConstructor().newInstance();
            // Gives the receiver a PendingResult, with result code 0, no data or extras and not
            // ordered, so that a receiver calling goAsync or setting result data has one to work
            // with.
            receiver.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
                    ReflectionHelpers.ClassParameter.from(int.class, 0),
                    ReflectionHelpers.ClassParameter.from(String.class, null),
                    ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null),
                    ReflectionHelpers.ClassParameter.from(boolean.class, false)));
            // onReceive runs directly on the calling thread, with the intent built from the first
            // filter.
            receiver.onReceive(app, intent);
            return "receiver " + c.name + ": handled " + intent.getAction();
        }
        return "component " + c.name + ": not started (" + cls.getSuperclass().getName() + ")";
    }
}
