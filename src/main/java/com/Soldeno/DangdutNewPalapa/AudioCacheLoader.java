/*
 * Loads an audio cache map from the file named in a request's filename extra, on the IntentService
 * worker thread, and reports the outcome as a local broadcast: ERROR, CANCELLED, LOADED or
 * FILE_NOT_FOUND. Each load gets a fresh cancel flag kept in cancelSignal, which a CANCEL intent
 * in onStartCommand or the service's onDestroy can trip while the load runs. A loaded map is
 * handed to AudioCacheService under its filename before LOADED is sent.
 */
package com.Soldeno.DangdutNewPalapa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class AudioCacheLoader extends IntentService {
  
  private LocalBroadcastManager broadcastManager;
  /**
   * Holds the flag of the latest load; each request replaces it, so a cancel reaches only the
   * current load.
   */
  private CancelableTask cancelSignal;
  
  public AudioCacheLoader() {
    super(AudioCacheLoader.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    if (cancelSignal != null) {
      cancelSignal.cancel();
      cancelSignal = null;
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    
    Intent broadcastIntent;
    
    final String filename = intent.getStringExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME");
    // A missing or empty filename is reported as ERROR without attempting a load.
    if (filename == null || filename.length() <= 0) {
      broadcastIntent = new Intent();
      broadcastIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.ERROR");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent == null) {
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      else {
        // The request's extras are copied onto every reply so receivers can tell which request it
        // answers.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      return;
    }
    else {
      final CancelableTask signal = new CancelFlag();
      cancelSignal = signal;
      try {
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        
        /* Load the cache map from the given file */
        cache.load(this, filename, signal);
        
        // The load can return normally after being cancelled, so the flag is checked here to keep
        // a partial map from being registered.
        if (signal.isCancelled()) {
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.CANCELLED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
          }
          // The filename is put again after the copied extras, under the same key it was read
          // from.
          broadcastIntent.putExtra("com.Soldeno.DangdutNewPalapa.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        else {
          // Registration comes before the broadcast so LOADED receivers can already find the map.
          AudioCacheService.registerMap(filename, cache);
          
          broadcastIntent = new Intent();
          broadcastIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.LOADED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
          }
          broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
      }
      catch (FileNotFoundException e) {
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcastIntent.putExtras(intent.getExtras());
          broadcastManager.sendBroadcast(broadcastIntent);
        } else {
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      catch (IOException e) {
        // An IOException falls through to the ERROR broadcast below.
        e.printStackTrace();
      }
    }
    broadcastIntent = new Intent();
    broadcastIntent.setAction("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent == null) {
      broadcastManager.sendBroadcast(broadcastIntent);
    }
    else {
      broadcastIntent.putExtras(intent.getExtras());
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }
  
  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (action != null) {
        // Handled here rather than in onHandleIntent because requests queue behind the running
        // load; returning without calling super keeps the cancel intent out of that queue.
        if (action.equals("com.Soldeno.DangdutNewPalapa.AudioCacheLoader.action.CANCEL")) {
          if (cancelSignal != null) {
            cancelSignal.cancel();
          }
          stopSelf();
          return START_NOT_STICKY;
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
