package com.Soldeno.DangdutNewPalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import mediaserver.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a section as a user reaches it: the launcher opens it, the stand-in media server on 8765
 * answers the remote tracks, the player and cache services are bound live instances, and every
 * service the app starts is delivered to its instance (an IntentService's work in onHandleIntent,
 * one intent at a time, as on its worker thread) until nothing is left to do.
 */
final class SectionTestSupport<A extends Activity>
{
    static final String SERVER = "http://127.0.0.1:8765";

    private static MediaServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every service intent the screen and its services started, in order. */
    final List<Intent> startedServices = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> work = new ArrayList<>();
    private int startId;
    /** What the player was last given to play. */
    DataSource played;
    ActivityController<A> controller;
    A activity;

    SectionTestSupport()
    {
        try
        {
            // The local broadcast manager is a process-wide singleton: each test starts with its
            // own, so receivers left by earlier tests hear nothing.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            startMediaServer();
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        freshProcessState();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = bind(AudioService.class, "com.Soldeno.DangdutNewPalapa.audio.action.START");
        cache = bind(AudioCacheService.class, "com.Soldeno.DangdutNewPalapa.AudioCache.action.START");
    }

    // creates the service and hands its binder to the binds the screens make
    private <S extends Service> S bind(Class<S> type, String action)
    {
        S service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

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

    // frees the port for a test that serves 8765 itself
    static synchronized void stopMediaServer()
    {
        if (server != null)
        {
            server.stop();
            server = null;
        }
    }

    // what a new process would start with: no cache maps of earlier tests
    private static void freshProcessState()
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

    /** Opens the section through the launcher's list, with these launch extras, and settles. */
    A open(Class<A> type, Bundle extras)
    {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        int index = Arrays.asList(launcher.getResources().getStringArray(R.array.section_classes)).indexOf(type.getName());
        shadowOf((ListView)launcher.findViewById(R.id.sections)).performItemClick(index);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (extras != null)
            next.putExtras(extras);
        controller = Robolectric.buildActivity(type, next).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    A open(Class<A> type)
    {
        return open(type, null);
    }

    /** Ends the screen and the services, so their receivers hear nothing of the next test. */
    void stop()
    {
        close(controller, services.values());
        DataSource.reset();
    }

    /**
     * Runs the main looper and the started services until all are idle. Each start reaches its
     * service's onStartCommand at once; an IntentService's onHandleIntent runs afterwards.
     */
    void settle()
    {
        for (int round = 0; round < 300; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null)
            {
                startedServices.add(intent);
                Class<?> type = type(intent);
                service(type).onStartCommand(intent, 0, ++startId);
                if (IntentService.class.isAssignableFrom(type))
                    work.add(intent);
            }
            else if (!work.isEmpty())
            {
                Intent next = work.remove(0);
                handle(service(type(next)), next);
            }
            else
            {
                return;
            }
        }
        throw new AssertionError("the services did not settle");
    }

    /** Settles until the condition holds, for work that ends on a thread of its own. */
    void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        for (settle(); !condition.getAsBoolean(); settle())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; player " + audio.getState() + " " + audio.getNowPlayingText());
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** The last started service intent of that class, or null. */
    Intent lastStarted(Class<?> type)
    {
        for (int i = startedServices.size() - 1; i >= 0; i--)
            if (type.getName().equals(startedServices.get(i).getComponent().getClassName()))
                return startedServices.get(i);
        return null;
    }

    private static Class<?> type(Intent intent)
    {
        try
        {
            return Class.forName(intent.getComponent().getClassName());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private Service service(Class<?> type)
    {
        Service service = services.get(type);
        if (service == null)
        {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            if (service instanceof IntentService)
            {
                // settle() runs its intents; its own worker thread is stopped
                try
                {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper)looper.get(service)).quit();
                }
                catch (ReflectiveOperationException e)
                {
                    throw new AssertionError(e);
                }
            }
            services.put(type, service);
        }
        return service;
    }

    private static void handle(Service service, Intent intent)
    {
        try
        {
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        }
        catch (InvocationTargetException e)
        {
            throw new RuntimeException(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    RecyclerView list()
    {
        return (RecyclerView)activity.findViewById(R.id.recycler);
    }

    AudioItem item(int position)
    {
        return (AudioItem)((PlaylistAdapter)list().getAdapter()).getItem(position);
    }

    /** The row at that position, laid out. */
    View row(int position)
    {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    void tapRow(int position)
    {
        row(position).performClick();
        settle();
    }

    void tap(int viewId)
    {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Chooses an options-menu item (or the toolbar's Up). */
    void option(int id)
    {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** A long press on the row: its context menu. */
    ContextMenuBuilder menuOf(int position)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The groups of the row's context menu, in order. */
    List<Integer> menuGroups(int position)
    {
        ContextMenuBuilder menu = menuOf(position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    static boolean hasGroup(ContextMenuBuilder menu, int group)
    {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return true;
        return false;
    }

    /** The entry of that group in the row's context menu, or null. */
    MenuItem menuItem(int position, int group)
    {
        ContextMenuBuilder menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    /** Picks the entry of that group from the row's context menu and settles. */
    void choose(int position, int group)
    {
        pick(position, group);
        settle();
    }

    /** Picks the entry of that group, leaving the services it starts unrun. */
    void pick(int position, int group)
    {
        MenuItem chosen = menuItem(position, group);
        if (chosen == null)
            throw new AssertionError("no menu group " + group + " for row " + position);
        activity.onContextItemSelected(chosen);
    }

    /**
     * Closes the track info dialog for good: Robolectric's showDialog prepares a dialog only when
     * it creates it, so a later lookup needs a new one.
     */
    void closeTrackInfo()
    {
        activity.removeDialog(2);
    }
}
