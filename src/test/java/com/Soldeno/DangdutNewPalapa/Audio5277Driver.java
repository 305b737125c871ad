package com.Soldeno.DangdutNewPalapa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs a section the way a user reaches it: the launcher opens it, the started and bound services
 * are the app's own (AudioService, AudioCacheService, the playlist managers, the downloader, the
 * ringtone service), and the stand-in media server answers the remote tracks.
 */
final class Audio5277Driver {

    static final String SERVER = "http://127.0.0.1:8765";


    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** The running services by class name, created on their first start. */
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    Audio5277Driver() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SectionTestSupport.freshProcessState();
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        services.put(AudioService.class.getName(), audioService);
        services.put(AudioCacheService.class.getName(), cacheService);
        bind("com.Soldeno.DangdutNewPalapa.audio.action.START", AudioService.class, audioService);
        bind("com.Soldeno.DangdutNewPalapa.AudioCache.action.START", AudioCacheService.class, cacheService);
    }

    static void startServer() {
        try {
            SectionTestSupport.startMediaServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void bind(String action, Class<? extends Service> type, Service service) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
    }

    /** The controller of the section opened last. */
    ActivityController<? extends Activity> controller;

    /** Opens the section at that launcher row and waits until its playlist is shown. */
    <T extends Activity> T open(int row, Class<T> type) {
        return open(row, type, -1);
    }

    /** Opens the section as the launcher does, with an AutoPlayTrack extra when track >= 0. */
    <T extends Activity> T open(int row, Class<T> type, int track) {
        startServer();
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView sections = (ListView) launcher.findViewById(R.id.sections);
        shadowOf(sections).performItemClick(row);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (track >= 0) {
            next.putExtra("AutoPlayTrack", track);
        }
        ActivityController<T> opened = Robolectric.buildActivity(type, next).setup();
        controller = opened;
        final T activity = opened.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        final SharedPreferences manager = app.getSharedPreferences("com.Soldeno.DangdutNewPalapa." + type.getSimpleName() + ".PlaylistManager", 0);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 5,
                () -> "rows " + (list.getAdapter() != null ? list.getAdapter().getItemCount() : -1) + ", manager " + manager.getAll());
        return activity;
    }

    /** Ends the screen and the services, so their receivers hear nothing of the next test. */
    void close() {
        SectionTestSupport.close(controller, services.values());
    }

    /** Runs the main looper and every started service until nothing is left or the condition holds. */
    void waitFor(BooleanSupplier condition) {
        waitFor(condition, () -> "player " + audioService.getState() + " " + audioService.getNowPlayingText());
    }

    void waitFor(BooleanSupplier condition, Supplier<String> state) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; " + state.get());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void pump() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    private void run(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        Service service = services.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<Service> type = (Class<Service>) Class.forName(name);
                service = Robolectric.buildService(type, intent).create().get();
            } catch (ClassNotFoundException | ClassCastException e) {
                throw new AssertionError("not a service of the app: " + intent, e);
            }
            services.put(name, service);
        }
        // An IntentService hands the intent to its own worker thread, as on a device.
        service.onStartCommand(intent, 0, ++startId);
    }

    /** The row's view, laid out by the list. */
    static View row(Activity activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu a long press on that row opens. */
    static ContextMenu contextMenu(Activity activity, int position) {
        try {
            ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                    .getConstructor(Context.class).newInstance(activity);
            row(activity, position).createContextMenu(menu);
            return menu;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The group ids of that row's context menu, in order. */
    static List<Integer> groups(Activity activity, int position) {
        ContextMenu menu = contextMenu(activity, position);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the item of that group in the row's context menu and runs what it starts. */
    void choose(Activity activity, int position, int group) {
        select(activity, position, group);
        pump();
    }

    /** Chooses the item of that group in the row's context menu. */
    static void select(Activity activity, int position, int group) {
        ContextMenu menu = contextMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " for row " + position);
    }
}
