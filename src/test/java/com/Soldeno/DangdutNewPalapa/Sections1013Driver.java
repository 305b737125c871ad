package com.Soldeno.DangdutNewPalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
 * Runs Audio526610 or Audio526613 as the launcher starts it, with the stand-in media server on
 * 8765, the player and cache services bound as live instances, and every service the screen starts
 * delivered to its instance (an IntentService's work in onHandleIntent) until nothing is left.
 */
final class Sections1013Driver<A extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    /** Every service intent the screen and its services started, in order. */
    final List<Intent> startedServices = new ArrayList<>();
    private final Map<Class<?>, Service> instances = new HashMap<>();
    private final List<Intent> work = new ArrayList<>();
    ActivityController<A> controller;
    A activity;

    Sections1013Driver() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionTestSupport.startMediaServer();
        SectionTestSupport.freshProcessState();
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        instances.put(AudioService.class, audio);
        instances.put(AudioCacheService.class, cache);
        bind(new Intent("com.Soldeno.DangdutNewPalapa.audio.action.START", null, app, AudioService.class), audio);
        bind(new Intent("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", null, app, AudioCacheService.class),
                cache);
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Picks the section at that index of the launcher's list and lets it load its playlist. */
    A open(int section, Class<A> type) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        shadowOf(sections).performItemClick(section);
        controller = Robolectric.buildActivity(type, shadowOf(launcher).getNextStartedActivity()).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    void stop() {
        SectionTestSupport.close(controller, instances.values());
        DataSource.reset();
    }

    /** Runs the main looper and the started services until everything is idle. */
    void settle() {
        for (int round = 0; round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                startedServices.add(intent);
                Class<?> type = type(intent);
                instance(type).onStartCommand(intent, 0, round + 1);
                if (IntentService.class.isAssignableFrom(type)) {
                    work.add(intent);
                }
            } else if (!work.isEmpty()) {
                Intent next = work.remove(0);
                handle(instance(type(next)), next);
            } else {
                return;
            }
        }
        throw new AssertionError("the services did not settle");
    }

    /** The last started service intent of that class, or null. */
    Intent lastStarted(Class<?> type) {
        for (int i = startedServices.size() - 1; i >= 0; i--) {
            if (type.getName().equals(startedServices.get(i).getComponent().getClassName())) {
                return startedServices.get(i);
            }
        }
        return null;
    }

    private static Class<?> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Service instance(Class<?> type) {
        Service service = instances.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            if (service instanceof IntentService) {
                // settle() runs its intents; its own worker thread is stopped
                try {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    ((Looper) looper.get(service)).quit();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
            instances.put(type, service);
        }
        return service;
    }

    private static void handle(Service service, Intent intent) {
        try {
            Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            method.setAccessible(true);
            method.invoke(service, intent);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    void tap(int viewId) {
        activity.findViewById(viewId).performClick();
        settle();
    }

    /** The groups of the row's context menu, in order. */
    List<Integer> menuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of that group from the row's context menu. */
    void choose(int position, int group) {
        pick(position, group);
        settle();
    }

    /** Picks the entry of that group, leaving the services it starts unrun. */
    void pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu group " + group + " for row " + position);
    }

    /**
     * Closes the track info dialog for good: Robolectric's showDialog prepares a dialog only when
     * it creates it, so a later lookup needs a new one.
     */
    void closeTrackInfo() {
        activity.removeDialog(2);
    }

    /** Picks an options-menu item (or the toolbar's Up). */
    void option(int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }
}
