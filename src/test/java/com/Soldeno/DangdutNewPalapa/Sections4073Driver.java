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
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the section Audio526640 or Audio527773 as the launcher starts it: the stand-in media
 * server on 8765, the player and cache services as bound instances, and every service the app
 * starts delivered to its instance until nothing is left to do.
 */
final class Sections4073Driver<A extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    private final Map<Class<?>, Service> started = new HashMap<>();
    ActivityController<A> controller;
    A activity;

    Sections4073Driver() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SectionTestSupport.startMediaServer();
        SectionTestSupport.freshProcessState();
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

    /** Opens the launcher's entry of that section (with extra launch extras), then settles. */
    A open(Class<A> type, Intent extras) {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.section_classes);
        int index = java.util.Arrays.asList(classes).indexOf(type.getName());
        shadowOf((ListView) launcher.findViewById(R.id.sections)).performItemClick(index);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (extras != null) {
            next.putExtras(extras);
        }
        controller = Robolectric.buildActivity(type, next).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    void stop() {
        SectionTestSupport.close(controller, started.values());
    }

    /** Runs the main looper and the started services until both are idle. */
    void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the services did not settle");
    }

    private void deliver(Intent intent) {
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildIntentService(type.asSubclass(IntentService.class)).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();
            } else {
                Service service = started.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                    started.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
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

    /** A long press on the row: its context menu. */
    ContextMenuBuilder menuOf(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** The entry of that group in the row's context menu, or null. */
    MenuItem item(int position, int group) {
        ContextMenuBuilder menu = menuOf(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks the entry of that group from the row's context menu. */
    void choose(int position, int group) {
        MenuItem chosen = item(position, group);
        if (chosen == null) {
            throw new AssertionError("no menu group " + group + " for row " + position);
        }
        activity.onContextItemSelected(chosen);
        settle();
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
