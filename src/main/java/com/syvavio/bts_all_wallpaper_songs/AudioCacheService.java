/*
 * Runs the audio download cache as an Android service that keeps one current AudioCacheMap, named
 * by currentFileName, and a static registry of maps keyed by cache file name. Work is handed to
 * other services by intent: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records downloads meant for a cache that is
 * not current. Four inner receivers take those services' local broadcasts, update the map, the
 * pending-key set and the active-download counter, and re-broadcast AudioCache events to the rest
 * of the app. The foreground notification stays up while the counter is above zero; when it drops
 * to zero the service saves any unsaved changes and leaves the foreground. onCreate must run
 * before any of this, because it sets up the broadcast manager and registers the receivers.
 */
package com.syvavio.bts_all_wallpaper_songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.syvavio.bts_all_wallpaper_songs.CacheItem.DownloadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the controller methods either through the binder from onBind, which wraps this
 * instance, or through action intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static registry from cache file name to map, shared by every instance and created on first
     * registration. It is a ConcurrentHashMap, so it can be read from other threads while this
     * service changes it.
     */
    private static Map<String, AudioCacheMap> caches;
    private AudioCacheController.StatusCallback statusListener;
    /**
     * Number of downloads started from this service whose notification is still owed.
     * startDownload raises it, and terminal broadcasts lower it and clamp it at zero.
     */
    private int activeDownloads;
    /**
     * Name of the cache file now being loaded, or "" when idle. It makes a repeated load request
     * for the same name a no-op and filters out loader broadcasts for other names.
     */
    private String loadingFileName;
    /**
     * Name of the cache file now being saved, or "" when idle. A saver broadcast counts only if
     * its FILENAME equals this value.
     */
    private String savingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys started here and not yet settled. The set is created lazily and set back to null when
     * it empties, so a null set means no download is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond timestamps: the map has unsaved changes exactly when the last status change is
     * newer than the last confirmed save.
     */
    private long lastActivityTime;
    private long lastSaveTime;
    /**
     * Each receiver is null whenever it is not registered. onCreate registers them and onDestroy
     * clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registers the map under the filename and starts the saver. Only the filename is put in the
     * intent, so the map is reachable by name. A second request for the name already being saved
     * is dropped rather than queued.
     */
    private void startSaving(final String filename, final AudioCacheMap fromCache) {
        if (filename == null || filename.length() == 0) return;
        if (fromCache == null) return;
        // Check if it's being saved
        if (filename.equals(savingFileName)) return;

        // Start saving
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(filename, fromCache);
        saverIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        // The name is set before the service starts, so any request that arrives in the meantime
        // is dropped. It is cleared when a matching SAVED, CANCELLED or ERROR broadcast arrives.
        savingFileName = filename;
        // The saver is started as a foreground service here, unlike the loader in startLoading,
        // which uses a plain startService.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Saves the current map under currentFileName only when changes are pending. When
     * currentFileName is "", startSaving returns without doing anything.
     */
    private void saveIfNeeded() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentMap);
        }
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true. A SAVED
     * broadcast at 6000 ms then makes lastSaveTime newer, so the result goes back to false.
     */
    private boolean hasUnsavedChanges() { return lastActivityTime > lastSaveTime; }

    /**
     * Every call raises the counter and re-posts the same notification id. All downloads therefore
     * share one foreground notification, and the counter tracks how many of them still need it.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * The builder is built once on the "audio_cache" channel created in onCreate and then reused.
     * Progress updates change its text and bar in place before each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * ArraySet ignores duplicates, so adding a key that is already pending leaves the set
     * unchanged.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(uri);
    }

    /**
     * Name under which currentMap is registered, saved and tagged on download intents. "" means no
     * cache file is selected.
     */
    String currentFileName = "";
    /**
     * Name of a load to start after the current save ends. The saver receiver starts it, and
     * startLoading clears it once that name is being loaded.
     */
    private String queuedLoadName = "";

    /**
     * Turns the map's file-removal results into a DELETED broadcast, or into an ERROR broadcast
     * with a localized message naming the path.
     */
    private AudioCacheMap.FileRemovalCallback removalListener = new AudioCacheMap.FileRemovalCallback() {
        @Override
        public void onFileRemoved(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in declaration order. removalListener already exists at this point,
     * but changeListener does not, which is why onCreate attaches the status callback. The default
     * capacity is 1024.
     */
    AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), removalListener);
    /**
     * Installed as the map's status callback. Each change stamps lastActivityTime, which marks the
     * cache as unsaved, broadcasts STATUS_CHANGE with the enum name and the key, and finally
     * notifies statusListener if one is set. broadcastManager is only set in onCreate.
     */
    private AudioCacheController.StatusCallback changeListener = new AudioCacheController.StatusCallback() {
        @Override
        public void onStatusChanged(String key, DownloadStatus newStatusIfChanged) {
            lastActivityTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.STATUS", newStatusIfChanged.name());
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, newStatusIfChanged);
        }
    };

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered and
     * the loader is started. A later LOADED broadcast calls back here with merge set to true. With
     * a registered map, that map is adopted, and entries of the map current until now are merged
     * into it when the two differ.
     */
    void switchCurrentCache(final String filename, final boolean merge) {
        final AudioCacheMap newcache = findCache(filename);
        if (newcache == null) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), removalListener);
            currentMap.statusCallback = changeListener;
            AudioCacheService.registerCache(filename, currentMap);
            startLoading(filename);
        } else {
            // Re-points the adopted map's callbacks at this service, so its removals and status
            // changes are broadcast by this instance.
            newcache.removalCallback = removalListener;
            newcache.statusCallback = changeListener;
            if (merge && (currentMap != null) && (newcache != currentMap))
                newcache.mergeFrom(currentMap);
            currentMap = newcache;
        }
        currentFileName = filename;
    }

    static int getDefaultCapacity() { return 1024; }
    /**
     * A null cache unregisters the name. An empty or null name is ignored, so nothing can be
     * registered under "".
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (cache != null) caches.put(filename, cache);
        else caches.remove(filename);

    }
    /**
     * Records in the private "AudioCacheService" preferences that this cache name was merged or
     * not found, under the key "notfound_" plus the name. apply() writes asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename == null || filename.length() == 0) return;
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("notfound_"+filename, true);
        editor.apply();
    }


    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap findCache(final String filename) {
        return (filename == null || filename.length() == 0 || caches == null) ? null : caches.get(filename);
    }
    /**
     * Sets loadingFileName before starting the loader, so a repeat request for the same name
     * returns at the check above until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast
     * clears it.
     */
    final void startLoading(final String filename) {
        if (filename == null || filename.length() == 0) return;
        if (filename.equals(loadingFileName)) return;   // Loading

        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        if (filename.equals(queuedLoadName)) queuedLoadName = "";
    }
    final void saveToCache(final String filename) {
        startSaving(filename, currentMap);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk (status
     * READY plus an ALREADY_IN_CACHE broadcast), or newly sent to FileDownloader. Returns false
     * for an empty key, a missing map or no connectivity; in those cases nothing is changed.
     */
    public final boolean startDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A pending item returns at once, so the counter is not raised twice for it.
        if (isDownloadPending(key)) return true;

        if (currentMap == null || key == null || key.length() == 0) return false;
        if (!overwrite) {
            if (currentMap.isCached(key)) {
                final String filename = currentMap.getFilePath(key);
                if (new File(filename).exists()) {
                    currentMap.setStatus(key, DownloadStatus.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }
        }
        if (ConnectivityChecker.isConnected()) {
            // QUEUED is set before the download intent goes out, so listeners hear about the item
            // before any DOWNLOADING or PROGRESS broadcast for it.
            currentMap.setStatus(key, DownloadStatus.QUEUED);
            new File(currentMap.getDirectory()).mkdirs();
            // The temporary path is stored in the map first, and TO_PATH is then read back from
            // the map, so the downloader writes to exactly the path the map records.
            final String filename = currentMap.createTempPath(key);
            currentMap.setPath(key, filename);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI", key);
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH", currentMap.getFilePath(key));
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache it belongs to. If the current cache changes before
            // the download finishes, the receiver routes the result to AudioCacheUpdater instead.
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY_INTENT", autoplayIntent);

            // The overwrite argument only decides whether the cached-file check above is skipped.
            // The downloader is always sent false.
            intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.OVERWRITE", false);
            final ArrayList<String> mimetypes = new ArrayList<>();
            mimetypes.add("text/html");
            intent.putStringArrayListExtra("com.syvavio.bts_all_wallpaper_songs.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
            startService(intent);
            // Only a download that is started shows the notification and raises the counter. The
            // key is marked pending only after the download service has been started.
            final NotificationCompat.Builder builder = getNotificationBuilder();
            // Clears any file name left from an earlier download's progress update before the
            // shared builder is shown again.
            builder.setContentText("");
            showForegroundNotification(builder.build());
            addPendingDownload(key);
            return true;
        }

        return false;
    }


    /**
     * Returns a new binder that wraps this service, so bound clients call the controller methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) { return new AudioCacheBinder<>(this); }

    /**
     * broadcastManager is obtained first because changeListener and every receiver registration
     * depend on it. Each receiver is registered only when its field is null, so it is never
     * registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API level O. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one before the status callback is
        // attached.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
            currentMap = new AudioCacheMap(getDefaultCapacity(), removalListener);
        // changeListener was still null when currentMap was built at its declaration, so the
        // callback is set here.
        currentMap.statusCallback = changeListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A save that was in flight when an earlier receiver was unregistered is forgotten, so
            // its late broadcast is ignored.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // The same reset applies to loading: a stale LOADED or CANCELLED broadcast for an old
            // load no longer matches.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent action. Every path returns START_NOT_STICKY, so the system does not
     * restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START needs no work beyond the service being created and started.
        if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.START")) {

        } else if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = currentFileName;
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save.
            if (intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.ONLY_IF_CHANGED", false) && (!hasUnsavedChanges()))
                return START_NOT_STICKY;
            saveToCache(filename);
        } else if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
            if (filename == null || filename.length() == 0) filename = currentFileName;
            startLoading(filename);
        } else if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.SET_ITEM")) {
            final String from = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
            final String status = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.STATUS");
            // The STATUS string must match a DownloadStatus constant name exactly; otherwise
            // Enum.valueOf throws IllegalArgumentException.
            if (status != null) setItemStatus(from, DownloadStatus.valueOf(status));
        } else if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
            final boolean shouldOverwrite = intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
            startDownload(from, shouldOverwrite, autoplay, playIntent);
        } else if (action.equals("com.syvavio.bts_all_wallpaper_songs.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
            deleteItem(from);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Receivers are unregistered first. The final save still reads currentMap, so it runs before
     * the callbacks are detached and the map is dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfNeeded();

        // The map can stay in the static registry after this instance is gone, so its callbacks
        // are cleared to stop it calling into a destroyed service.
        if (currentMap != null) {
            currentMap.removalCallback = null;
            currentMap.statusCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Set in onCreate. Every broadcast helper and receiver registration goes through this
     * app-local manager.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Announces a finished download with the source URI and the local file path.
     */
    void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(final String fromUri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra. It is used when no message or
     * key is available.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE carries whatever the caller identifies the failure by: a download key here, or a cache
     * path.
     */
    void broadcastErrorMessage(final String filepath, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILE", filepath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI", fromUri);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe: returns false for a null key or when nothing is pending.
     */
    boolean isDownloadPending(final String fromUri) {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A plain queue request: no overwrite, no autoplay and no play intent.
     */
    @Override
    public boolean queueDownload(final String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public void setItemStatus(final String fromUri, final DownloadStatus status) {
        if (currentMap != null) currentMap.setStatus(fromUri, status);
    }

    /**
     * Returns true when the request is accepted, not when the file is gone. A cached item with no
     * path has nothing to delete. If its file is already missing, the item is unlocked and set to
     * READY at once. Otherwise a FileDeleteTask deletes the file and the callback reports the
     * result. A missing key, a missing map or no connectivity returns false.
     */
    @Override
    public boolean deleteItem(final String fromUri) {
        if (currentMap == null || fromUri == null || fromUri.length() == 0 || !ConnectivityChecker.isConnected())
            return false;
        if (currentMap.isCached(fromUri)) {
            final String filename = currentMap.getFilePath(fromUri);
            if (filename == null || filename.length() == 0) return true;
            if (!(new File(filename).exists())) {
                currentMap.setLocked(fromUri, false);
                currentMap.setStatus(fromUri, DownloadStatus.READY);
                return true;
            }
            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(final boolean success) {
                    // On success the item is unlocked and reset to READY, so it stays known but
                    // can be downloaded again. On failure the item is left unchanged and only an
                    // error is broadcast.
                    if (success) {
                        currentMap.setLocked(fromUri, false);
                        currentMap.setStatus(fromUri, DownloadStatus.READY);
                        broadcastDeleted(fromUri, filename);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
                    }
                }
            });
            task.execute(filename);
            return true;
        }
        return false;
    }

    @Override
    public void setItemSize(final String fromUri, final int filesize) {
        if (currentMap != null) currentMap.setSize(fromUri, filesize);
    }

    @Override
    public void updateItem(final String fromUri, final int filesize, final DownloadStatus status) {
        if (currentMap != null) currentMap.update(fromUri, filesize, status);
    }

    @Override
    public void setItemLocked(final String fromUri, final boolean locked) {
        if (currentMap != null) currentMap.setLocked(fromUri, locked);
    }

    /**
     * Each delegating accessor falls back to a neutral value (false, "", or CacheItem.empty())
     * when no map is attached, as after onDestroy.
     */
    @Override
    public boolean isCached(final String fromUri) {
        return (currentMap != null && currentMap.isCached(fromUri));
    }

    @Override
    public String getItemPath(final String fromUri) {
        return (currentMap == null) ? "" : currentMap.getFilePath(fromUri);
    }

    @Override
    public String getItemUri(final String toPath) {
        return currentMap == null ? "" : currentMap.getUri(toPath);
    }

    @Override
    public boolean hasItem(final String fromUri) {
        return currentMap != null && currentMap.hasItem(fromUri);
    }

    @Override
    public CacheItem getItemInfo(final String fromUri) {
        return (currentMap == null) ? CacheItem.empty() : currentMap.getItem(fromUri);
    }

    @Override
    public String getCacheDirectory() {
        return (currentMap == null) ? "" : currentMap.getDirectory();
    }

    /**
     * Takes FileDownloader broadcasts. An event is applied to currentMap only when its
     * AUDIO_CACHE_FILENAME is the current cache or the map already holds the key; other events are
     * skipped, except that DOWNLOADED still forwards results for other caches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = (filename != null && filename.equals(currentFileName));

            if ("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                // Marks the item DOWNLOADING, adds it to the pending set without raising the
                // counter, and re-broadcasts the event as AudioCache DOWNLOADING with the same key
                // and path.
                if (isCurrentCache || currentMap.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH");
                    currentMap.setStatus(fromUri, DownloadStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // If it's from another service; save to the intended cache
            if ("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                final String toPath = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH");
                // The counter is lowered for a download started on the current cache, or for any
                // key still pending here. Example: key K was started on cache "a", then "b" became
                // current, but K is pending and present in the map, so finishing K still lowers
                // the counter.
                boolean shouldDecrement = isCurrentCache;

                if (isCurrentCache || currentMap.hasItem(fromUri)) {
                    // The downloaded item is locked and set to DOWNLOADED before listeners get the
                    // DOWNLOADED broadcast.
                    currentMap.setLocked(fromUri, true);
                    currentMap.setStatus(fromUri, DownloadStatus.DOWNLOADED);

                    final boolean autoplay = intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent playIntent = intent.getParcelableExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                // A cancelled PendingIntent is skipped, so a missing play target
                                // does not stop the rest of the bookkeeping.
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    shouldDecrement = shouldDecrement || isDownloadPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // The set goes back to null when empty, keeping the rule that null means
                        // nothing is pending.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (shouldDecrement) {
                        activeDownloads--;
                        // Example: with two downloads running the counter is 2. The first
                        // DOWNLOADED drops it to 1 and the notification stays. The second drops it
                        // to 0, which triggers a save if needed and removes the notification with
                        // stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }

                // For a download tagged with another cache, all original extras plus the cache
                // name, key and path go to AudioCacheUpdater. Its SAVED, CANCELLED or ERROR
                // broadcast later reaches AudioCacheUpdaterReceiver. Nothing is forwarded when the
                // name or path is missing.
                if (!isCurrentCache) {
                    // Update the other cache
                    if (filename != null && filename.length() > 0 && toPath != null && toPath.length() > 0) {
                        Intent updaterIntent = new Intent("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }

            // Updates the shared notification with the file name and byte counts. The name is the
            // text after the last '/', or else after the last '\'. Example:
            // "/data/files/audio/x12.tmp" gives "x12.tmp".
            if ("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrentCache || currentMap.hasItem(fromUri)) {
                    final long progress = intent.getLongExtra("com.syvavio.bts_all_wallpaper_songs.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.syvavio.bts_all_wallpaper_songs.extra.TOTAL_BYTES", 0);

                    final String path = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        final char slash = '/', backslash = '\\';
                        int index = path.lastIndexOf(slash);
                        if (index < 0) index = path.lastIndexOf(backslash);
                        name = index < 0 ? path : path.substring(index + 1);
                    }
                    final NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(name);
                    // Byte counts are cast to int for the progress bar. A total of 0 with progress
                    // 0 and indeterminate false removes the bar.
                    builder.setProgress((int)total, (int)progress, false);
                    final Notification notification = builder.build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Cancellation sets CANCELLED and, for the current cache or a pending key, settles the
            // pending set and the counter the same way a finished download does.
            if ("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrentCache || currentMap.hasItem(fromUri)) {
                    currentMap.setStatus(fromUri, DownloadStatus.CANCELLED);

                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            // An error sets ERROR and broadcasts the downloader's message when there is one, or
            // the generic error otherwise. It then settles the pending set and the counter like a
            // cancellation.
            if ("com.syvavio.bts_all_wallpaper_songs.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() == 0) return;
                if (isCurrentCache || currentMap.hasItem(fromUri)) {
                    currentMap.setStatus(fromUri, DownloadStatus.ERROR);

                    final String error = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.ERROR_MESSAGE");
                    if (error == null || error.length() == 0) {
                        broadcastError();
                    } else {
                        broadcastErrorMessage(fromUri, error);
                    }


                    if (isCurrentCache || isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Takes AudioCacheSaver broadcasts. Any broadcast whose FILENAME differs from savingFileName
     * is ignored. Each of SAVED, CANCELLED and ERROR clears savingFileName and then starts a
     * queued load, so a queued load waits until the save has ended in any outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                // Only a confirmed save moves lastSaveTime, and with it the result of
                // hasUnsavedChanges.
                lastSaveTime = System.currentTimeMillis();
                final Intent savedIntent = new Intent();
                savedIntent.setAction("com.syvavio.bts_all_wallpaper_songs.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoading(queuedLoadName);
                    queuedLoadName = "";
                }
                return;
            }
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastCancelled(filename);
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoading(queuedLoadName);
                    queuedLoadName = "";
                }
                return;
            }
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoading(queuedLoadName);
                    queuedLoadName = "";
                }
                return;
            }
        }
    }

    /**
     * Takes AudioCacheLoader broadcasts. A LOADED broadcast with MERGE_AND_DELETE folds another
     * cache into the current one. A plain LOADED broadcast for currentFileName adopts the loaded
     * map. Loaded broadcasts for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                if (filename == null || filename.length() == 0) return;
                if (intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)) {
                    // It was merged from the other cache; delete the cache
                    boolean success = false;
                    // The merge needs a different name with a registered map. Entries of the
                    // current map are merged into that map, it becomes current and is registered
                    // under currentFileName, its own file is deleted from the app's files
                    // directory, and its name is marked not found and unregistered.
                    if (!filename.equals(currentFileName)) {
                        final AudioCacheMap oldCache = AudioCacheService.findCache(filename);
                        if (oldCache != null) {
                            oldCache.removalCallback = removalListener;
                            oldCache.statusCallback = changeListener;

                            if (oldCache != currentMap && currentMap != null) {
                                oldCache.mergeFrom(currentMap);
                            }
                            currentMap = oldCache;
                            // The merged map is registered under the current name before the old
                            // name is removed, so the registry still holds the map afterwards.
                            AudioCacheService.registerCache(currentFileName, currentMap);

                            // Delete the merged cache file
                            final File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                // The deletion result is ignored. The entry is unregistered and
                                // marked not found whether or not the file is actually deleted.
                                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleteResult(final boolean success) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            // Unregister cache
                            caches.remove(filename);
                            success = true;
                        }
                    }
                    // LOADED is broadcast and activity stamped only when the merge happened, so
                    // that the merged cache is saved later.
                    if (success) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFileName)) {
                    // Adopts the map the loader registered under this name and merges in entries
                    // added while the load ran, then clears the loading and queued names.
                    switchCurrentCache(filename, true);
                    if (filename.equals(queuedLoadName)) queuedLoadName = "";
                    lastActivityTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
                return;
            }
            // A cancelled load is reported only when it matches the load in progress.
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastCancelled(filename);
                loadingFileName = "";
                return;
            }
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                // A missing file during a merge is not an error for the current cache; the name is
                // only recorded as not found.
                if (intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
                return;
            }
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast, and loadingFileName is
                // left unchanged.
                if (intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.MERGE_AND_DELETE", false))
                    return;
                if (filename == null || !filename.equals(loadingFileName)) return;
                broadcastError();
                loadingFileName = "";
                return;
            }
        }
    }

    /**
     * Takes AudioCacheUpdater broadcasts for downloads recorded in another cache. SAVED fires the
     * autoplay intent and always broadcasts DOWNLOADED; the pending entry and the counter are
     * settled only when the key is pending here. CANCELLED and ERROR only settle the pending entry
     * and the counter, and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;
                final String path = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent playIntent = intent.getParcelableExtra("com.syvavio.bts_all_wallpaper_songs.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }
                // Clearing the pending entry and lowering the counter only for keys pending here
                // means updater results for downloads started elsewhere never move the counter.
                if (isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, path);
                }
                return;
            }
            // A cancelled update does not change any map here. It only releases this key's share
            // of the foreground notification.
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;

                if (isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
                return;
            }
            // An update error is handled like a cancellation: the key leaves the pending set and
            // the counter drops, and no error is broadcast.
            if ("com.syvavio.bts_all_wallpaper_songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.syvavio.bts_all_wallpaper_songs.extra.KEY");
                if (fromUri == null || fromUri.length() == 0) return;

                if (isDownloadPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
