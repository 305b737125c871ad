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
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs one audio section (Audio526627 or Audio526636) as the launcher starts it: the stand-in
 * media server on 8765, the player and cache services as bound instances, and every service the
 * app starts delivered to its instance, until nothing is left to do.
 */
final class Sections2736Driver<A extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, Service> started = new HashMap<>();
    private final List<Intent> work = new ArrayList<>();
    /** What the player was last given to play. */
    DataSource played;
    ActivityController<A> controller;
    A activity;

    Sections2736Driver() throws Exception {
        // The local broadcast manager is a process-wide singleton: each test starts with its own,
        // so receivers left by earlier tests hear nothing.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SectionTestSupport.freshProcessState();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionTestSupport.startMediaServer();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        started.put(AudioService.class, audio);
        started.put(AudioCacheService.class, cache);
        bind(new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Opens the launcher's section at that index, then lets it load its playlist. */
    A open(int section, Class<A> type, Bundle extras) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        shadowOf(sections).performItemClick(section);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            next.putExtras(extras);
        }
        controller = Robolectric.buildActivity(type, next).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Closes the screen and its services, then the server. */
    void stop() {
        SectionTestSupport.close(controller, started.values());
    }

    /**
     * Runs the main looper and the started services until all are idle. Each start reaches its
     * service's onStartCommand at once; an IntentService's onHandleIntent runs afterwards, one
     * intent at a time, as on its worker thread.
     */
    void settle() {
        List<String> seen = new ArrayList<>();
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                seen.add(intent.getAction() + " " + intent.getComponent().getShortClassName());
                start(intent);
            } else if (!work.isEmpty()) {
                Intent next = work.remove(0);
                invoke(service(type(next)), "onHandleIntent", next);
            } else {
                return;
            }
        }
        throw new AssertionError("the services did not settle: " + seen.subList(0, Math.min(12, seen.size())));
    }

    private void start(Intent intent) {
        Class<?> type = type(intent);
        service(type).onStartCommand(intent, 0, 1);
        if (IntentService.class.isAssignableFrom(type)) {
            work.add(intent);
        }
    }

    private static Class<?> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Service service(Class<?> type) {
        Service service = started.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            if (service instanceof IntentService) {
                // Its worker thread is stopped: settle() hands the intents to onHandleIntent.
                Looper worker = (Looper) field(service, IntentService.class, "mServiceLooper");
                worker.quit();
            }
            started.put(type, service);
        }
        return service;
    }

    private static Object field(Object target, Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void invoke(Object target, String name, Intent intent) {
        try {
            Method method = target.getClass().getDeclaredMethod(name, Intent.class);
            method.setAccessible(true);
            method.invoke(target, intent);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row at that position, laid out. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** Opens the row's context menu and returns it. */
    ContextMenuBuilder menuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of that group from the row's context menu. */
    void choose(int position, int group) {
        choose(position, group, true);
    }

    /** The same; without settling, the services have only been asked. */
    void choose(int position, int group, boolean settle) {
        MenuItem chosen = null;
        ContextMenuBuilder menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            throw new AssertionError("no menu group " + group + " for row " + position);
        }
        activity.onContextItemSelected(chosen);
        if (settle) {
            settle();
        }
    }

    static boolean hasGroup(ContextMenuBuilder menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    /** Chooses an options-menu item (or the toolbar's Up). */
    void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }
}
