package com.Soldeno.DangdutNewPalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the section tests share: the stand-in media server on this machine, media info for the
 * shadow media player, the app's services run as the system would run them, and opening a
 * section from the launcher as a user does.
 */
final class SectionTestSupport
{
    private static MediaServer server;

    // the screen openFromLauncher opened last
    private static ActivityController<?> opened;

    // ends the screen and the services of the current test
    static void closeOpened()
    {
        close(opened, services.values());
        opened = null;
        services.clear();
    }

    // live instances of the bound services of the current test
    static final Map<Class<?>, Service> services = new HashMap<>();

    // starts the stand-in media server once for the whole test run
    static synchronized void startMediaServer() throws Exception
    {
        for (int tries = 0; server == null; tries++)
        {
            MediaServer candidate = new MediaServer(8765, new File("src/test/resources/media"));
            try
            {
                candidate.start();
                server = candidate;
            }
            catch (java.net.BindException e)
            {
                // another test run on this machine holds the port for now
                if (tries == 120)
                    throw e;
                Thread.sleep(1000);
            }
        }
    }

    // what a new process would start with: no cache maps of earlier tests
    static void freshProcessState()
    {
        for (String section : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.section_classes))
            AudioCacheService.registerMap(section.substring(section.lastIndexOf('.') + 1) + "_cache.dat", null);
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    // ends a test's screen and services, so their receivers hear nothing of the next test
    static void close(ActivityController<?> screen, Collection<? extends Service> running)
    {
        if (screen != null && !screen.get().isDestroyed())
            screen.pause().stop().destroy();
        for (Service service : running)
            service.onDestroy();
    }

    // frees the port for a test that serves 8765 itself
    static synchronized void stopMediaServer()
    {
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }

    // creates the bound services and hands their binders to the binds the screens make
    static void createBoundServices()
    {
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        bind(app, AudioService.class, "com.Soldeno.DangdutNewPalapa.audio.action.START");
        bind(app, AudioCacheService.class, "com.Soldeno.DangdutNewPalapa.AudioCache.action.START");
    }

    private static void bind(Application app, Class<? extends Service> type, String action)
    {
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    // runs the services the app started, as the system would, until none is left to run
    static void runStartedServices() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service != null)
            {
                service.onStartCommand(intent, 0, round + 1);
            }
            else if (IntentService.class.isAssignableFrom(type))
            {
                // the worker thread's job, run here so the test sees its end
                IntentService worker = (IntentService)Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
            else
            {
                services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, round + 1).get());
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // opens a section through the launcher's list, with its services and broadcasts delivered
    static <T extends Activity> T openFromLauncher(Class<T> section) throws Exception
    {
        freshProcessState();
        startMediaServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        createBoundServices();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.section_classes)).indexOf(section.getName());
        ListView sections = (ListView)launcher.findViewById(R.id.sections);
        shadowOf(sections).performItemClick(index);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        opened = Robolectric.buildActivity(section, next).setup();
        runStartedServices();
        return section.cast(opened.get());
    }
}
