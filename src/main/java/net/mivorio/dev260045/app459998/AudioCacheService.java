/*
 * Keeps a map from remote audio URIs to local cached files and runs the helper services that
 * download those files and load or save the map, then re-sends their results as local broadcasts
 * under its own action names. Requests arrive either as start intents in onStartCommand or as
 * direct calls through the binder, and both act on the AudioCacheMap in cache, whose file name is
 * currentFilename. Maps are also kept in the static caches registry by file name, and startSaver
 * registers a map there before starting the saver, which is given only the file name. Four inner
 * receivers, registered in onCreate and removed in onDestroy, handle replies from the downloader,
 * loader, saver and updater; loadingFilename and savingFilename stop a second load or save of the
 * same file from starting before the first one replies. activeDownloads and downloadingFiles keep
 * the service in the foreground while downloads run, and when the count reaches zero a save starts
 * if lastActivityTime is later than lastSaveTime.
 */
package net.mivorio.dev260045.app459998;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEvents {
    /**
     * Each outgoing broadcast action is this prefix plus a suffix, and every broadcast helper
     * below sends it through the local broadcast manager with CATEGORY_DEFAULT added.
     */
    private final static String BROADCAST_PREFIX = "net.mivorio.dev260045.app459998.AudioCache.broadcast";

    public static final String DOWNLOADED_BROADCAST = BROADCAST_PREFIX + ".DOWNLOADED";
    public static final String DOWNLOADING_BROADCAST = BROADCAST_PREFIX + ".DOWNLOADING";
    public static final String LOADED_BROADCAST = BROADCAST_PREFIX + ".LOADED";
    public static final String DELETED_BROADCAST = BROADCAST_PREFIX + ".DELETED";
    public static final String SAVED_BROADCAST = BROADCAST_PREFIX + ".SAVED";
    public static final String STATUS_CHANGE_BROADCAST = BROADCAST_PREFIX + ".STATUS_CHANGE";
    public static final String ALREADY_IN_CACHE_BROADCAST = BROADCAST_PREFIX + ".ALREADY_IN_CACHE";
    public static final String CANCELLED_BROADCAST = BROADCAST_PREFIX + ".CANCELLED";
    public static final String ERROR_BROADCAST = BROADCAST_PREFIX + ".ERROR";

    /**
     * Actions read by onStartCommand; START and SET_ITEM do nothing beyond letting onCreate run,
     * and an unknown action is ignored.
     */
    private final static String ACTION_PREFIX = "net.mivorio.dev260045.app459998.AudioCache.action";

    public static final String START_ACTION = ACTION_PREFIX + ".START";
    public static final String LOAD_CACHE_ACTION = ACTION_PREFIX + ".LOAD_CACHE";
    public static final String SAVE_CACHE_ACTION = ACTION_PREFIX + ".SAVE_CACHE";
    public static final String DOWNLOAD_ACTION = ACTION_PREFIX + ".DOWNLOAD";
    public static final String DELETE_ACTION = ACTION_PREFIX + ".DELETE";
    public static final String SET_ITEM_ACTION = ACTION_PREFIX + ".SET_ITEM";

    /**
     * Extra keys shared by the start intents, the helper-service intents and the outgoing
     * broadcasts, so a sender and a receiver must use the same constant.
     */
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app459998.extra";

    public static final String EXTRA_KEY = EXTRA_PREFIX + ".KEY";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + ".FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + ".TO_PATH";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    public static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + ".AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + ".AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + ".OVERWRITE";
    public static final String EXTRA_FILE = EXTRA_PREFIX + ".FILE";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + ".TIMESTAMP";
    /**
     * Holds the cache file name that was current when a download was requested;
     * FileDownloaderReceiver compares it with currentFilename to decide whether a reply belongs to
     * the current map.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + ".AUDIO_CACHE_FILENAME";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + ".ONLY_IF_CHANGED";
    /**
     * Set on loader requests made by mergeAndDelete; the loader receiver reads it from each reply
     * to tell a merge load apart from an ordinary load.
     */
    public static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + ".MERGE_AND_DELETE";

    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + ".ERROR_MESSAGE";

    /**
     * Name of the private SharedPreferences file where markNotFound stores a "notfound_" flag for
     * each cache file name; mergeAndDelete reads these flags to skip files that are already merged
     * or missing.
     */
    private static final String NOT_FOUND_PREFS = "AudioCacheService";

    /**
     * Static registry of maps by cache file name, shared by every instance and created lazily by
     * register, so it stays null until the first registration and findCache treats null as "not
     * found". ConcurrentHashMap rejects null keys and values, and register keeps both out by
     * skipping empty names and turning a null map into a removal.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Number of download requests not yet matched by a completion, cancel or error; each decrement
     * clamps it at zero, and reaching zero starts a save if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Stamped by every status change in the current map and by each applied load; hasChanged
     * compares it with lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * Stamped only when the saver reports SAVED for the file in savingFilename.
     */
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to the downloader or reported as DOWNLOADING; created lazily and set back to
     * null once empty, which is why isDownloading checks for null first.
     */
    private Set<String> downloadingFiles;

    /**
     * Empty means no cache file has been selected yet; switchCache treats that case on its own and
     * merges the unnamed map into any registered one.
     */
    private String currentFilename = "";
    /**
     * A cache file to load once the current save replies; the saver receiver loads and clears it,
     * and loadFile clears it when it starts that same file.
     */
    private String pendingFilename = "";
    /**
     * Name of the load in progress, or empty when none; loader replies for any other name are
     * ignored or only clear this field. It is null until onCreate registers the loader receiver.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress, or empty when none; saver replies for other names are ignored,
     * and startSaver will not restart a save for this same name.
     */
    private String savingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Optional outside listener that statusListener forwards each status change to when it is not
     * null.
     */
    private CacheEvents.StatusListener listener;

    /**
     * Attached to every map this service selects; it turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast that carries a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Created with the instance but without a status listener; onCreate attaches statusListener,
     * and selectCache or the loader receiver may replace this map with another.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Each status change in the current map stamps lastActivityTime, so hasChanged stays true
     * until the next confirmed save, then broadcasts STATUS_CHANGE and passes the change on to
     * listener.
     */
    private CacheEvents.StatusListener statusListener = new CacheEvents.StatusListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(fromUri, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Ignores null or empty names; a null map removes that name's entry, so register("a", null)
     * drops "a" from the registry, while a non-null map replaces whatever was stored under the
     * name.
     */
    public static void register(String audioCacheFilename, AudioCacheMap map) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(audioCacheFilename, map);
                } else {
                    caches.remove(audioCacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap findCache(String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if (caches != null) {
                return caches.get(audioCacheFilename);
            }
        }
        return null;
    }

    /**
     * Starts a save of the current map under currentFilename only when activity came after the
     * last confirmed save; with an empty currentFilename, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Static so the loader receiver can pass the service as the context; apply() writes the flag
     * in the background, and null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(NOT_FOUND_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the file name before the saver starts, so the registry holds it
     * while the save runs. Setting savingFilename makes a second call for the same name a no-op
     * until a saver reply for that name clears it; a call for a different name starts another
     * save.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                register(filename, map);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With a map already registered under the name, this adopts it, points its listeners at this
     * service and, when saveExisting is true and it is a different object, merges the current map
     * into it so the current items carry over. Otherwise it creates, registers and selects an
     * empty map and starts the loader; the file's contents arrive later through the LOADED reply,
     * which calls back here with saveExisting true. In that branch the previous map object is
     * dropped without merging.
     */
    private void selectCache(String filename, boolean saveExisting) {
        AudioCacheMap existingCache = findCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            register(filename, cache);
            loadFile(filename);
        } else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (saveExisting)
                if (cache != null && existingCache != cache)
                    existingCache.merge(cache);
            cache = existingCache;
        }
        // Set in both branches, which lets the LOADED reply for this file match currentFilename.
        currentFilename = filename;
    }

    /**
     * Example: a status change at time 1000 after a save at 900 gives true; a SAVED reply at 1200
     * then gives false until the next activity.
     */
    private boolean hasChanged() {
        return (lastActivityTime > lastSaveTime);
    }

    /**
     * Gives back the slot that download took when nothing reaches the downloader; clamping at zero
     * keeps extra releases from driving the count negative, and stopForeground(true) also removes
     * the notification.
     */
    private void releaseDownloadSlot() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused so progress updates only change text and progress; the channel id
     * matches the channel onCreate creates on Android O and later, and setOnlyAlertOnce keeps
     * repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder () {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Saves the current map object under the given name even when it differs from currentFilename;
     * switchCache relies on this to save the outgoing file before it changes currentFilename.
     */
    private void saveCache(String audioCacheFilename) {
        startSaver(audioCacheFilename, cache);
    }

    /**
     * ArraySet ignores duplicates, so a URI is held only once however often it is tracked.
     */
    private void trackDownload(String fromUri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<String>();
        }
        downloadingFiles.add(fromUri);
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message, used when a loader, saver or
     * downloader failure comes with no text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader unless a load of this same name is already in flight; once started, a
     * pending request for this file is satisfied, so pendingFilename is cleared.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename))
                    pendingFilename = "";
            }
        }
    }

    /**
     * Forwards to the current map and does nothing when cache is null, as it is after onDestroy.
     */
    public final void setProgress2(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Passes the change to the map, whose status listener then stamps activity and broadcasts the
     * change.
     */
    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    /**
     * Does nothing when cache is null, as after onDestroy.
     */
    public final void setSaved(String fromUri, boolean saved) {
        if (cache != null) {
            cache.setSaved(fromUri, saved);
        }
    }

    /**
     * Returns true when the URI is already tracked, already on disk, or handed to FileDownloader.
     * Returns false for a null or empty URI, no map, or no storage. Every call past the tracking
     * check raises activeDownloads and enters the foreground. Completion handlers, or a return that
     * hands nothing to FileDownloader, lower the count and leave the foreground only at zero.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean startPlaying, PendingIntent autoplayIntent) {
        // A URI already in downloadingFiles returns before the counter and the foreground state
        // change, so repeated requests for the same URI do not raise activeDownloads.
        if (isDownloading(fromUri)) {
            return true;
        }
        String contextText = "";
        // The notification starts with empty text; PROGRESS replies later fill in the file name
        // and progress under the same notification id.
        Notification n = getNotificationBuilder().setContentText(contextText).build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Skips the network only when not overwriting, the map marks the URI saved, and the
            // file really exists; if the file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && cache.isSaved(fromUri)) {
                String toPath = cache.getLocalPath(fromUri);

                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction(ALREADY_IN_CACHE_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(intent);
                    // Releases the slot taken above, because nothing was handed to the downloader.
                    releaseDownloadSlot();
                    return true;
                }
            }
            // With storage unavailable, the code drops to the release at the end and returns
            // false.
            if (CachePrefs.isStorageAvailable()) {
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File toDir = new File(cache.getDirectory());
                // mkdirs returns false when the directory already exists; the result is not
                // checked.
                toDir.mkdirs();
                // The new file name is stored in the map before getLocalPath is called below, so
                // the path sent to the downloader uses this name.
                String filename = cache.createFilename(fromUri);
                cache.setFilename(fromUri, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloaderIntent.putExtra(EXTRA_TO_PATH, cache.getLocalPath(fromUri));
                downloaderIntent.putExtra("net.mivorio.dev260045.app459998.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra(EXTRA_AUTOPLAY, startPlaying);
                // Sent back in every downloader reply so FileDownloaderReceiver can tell whether
                // the reply belongs to the cache file that is current then.
                downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always receives false here; the overwrite argument only decides
                // whether the already-cached check above runs.
                downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> mimeList = new ArrayList<String>();
                mimeList.add("text/html");
                // Replies of the listed MIME type are marked as not acceptable for an audio
                // download.
                downloaderIntent.putStringArrayListExtra("net.mivorio.dev260045.app459998.extra.UNACCEPTABLE_MIME_TYPES", mimeList);
                startService(downloaderIntent);
                // From here until a matching reply, repeat calls for this URI return early at the
                // first check.
                trackDownload(fromUri);
                return true;
            }
        }
        // Reached for a null or empty URI, a null map, or missing storage.
        releaseDownloadSlot();
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null name and does nothing for an empty one, for a file flagged by markNotFound,
     * or for the current file. Otherwise it asks the loader to load the file with the merge flag,
     * and the loader receiver does the merge and the delete.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean sawMissingFile = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(NOT_FOUND_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    sawMissingFile = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!sawMissingFile) {
                if (!filename.equals(currentFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Unlike broadcastError, this carries the URI in EXTRA_FILE and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a non-null name and ignores an empty one. With no map, it selects the file without
     * merging; when the name is already current, it does nothing; when no file was current, the
     * unnamed map is merged into any registered map for the new file. Otherwise, for example
     * switching from "a" to "b", the current map is registered and saved as "a" before "b" is
     * adopted from the registry or loaded into a new map.
     */
    public final void switchCache(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            if (cache == null) {
                selectCache(audioCacheFilename, false);
            } else {
                if (audioCacheFilename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(audioCacheFilename, true);
                    return;
                } else {
                    register(currentFilename, cache);
                    saveCache(currentFilename);
                    selectCache(audioCacheFilename, false);
                }
            }
        }
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isDownloading(String fromUri) {
        return downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri);
    }

    /**
     * Same as download without overwrite, autoplay or an autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel only for a URI that the current map shows as QUEUED or DOWNLOADING; the
     * status becomes CANCELLED and the slot is released later, when the downloader's CANCELLED
     * reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(fromUri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("net.mivorio.dev260045.app459998.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The key is looked up in the map as a URI, and DELETE_ACTION passes EXTRA_FROM_URI here. It
     * returns true whenever the map marks the key saved: an existing file is deleted in the
     * background and the callback updates the map and broadcasts, a missing file is marked unsaved
     * and READY at once with no broadcast, and an empty path changes nothing. It returns false
     * with no map, an empty key, no storage, or an unsaved key.
     */
    public final boolean deleteCache(final String filename) {
        if (this.cache != null) {
            if (filename != null && filename.length() > 0 && CachePrefs.isStorageAvailable()) {
                if (this.cache.isSaved(filename)) {
                    final String path = this.cache.getLocalPath(filename);
                    if (path != null && path.length() > 0) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean result) {
                                    if (result) {
                                        AudioCacheService.this.cache.setSaved(filename, false);
                                        AudioCacheService.this.cache.setStatus(filename, CacheItem.CacheState.READY);
                                        AudioCacheService.this.broadcastDeleted(filename, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            this.cache.setSaved(filename, false);
                            this.cache.setStatus(filename, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no map, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Reports the map's saved flag only and does not check that the file still exists.
     */
    public final boolean isReady(String fromUri) {
        if (cache != null) {
            return cache.isSaved(fromUri);
        } else {
            return false;
        }
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getLocalPath(String fromUri) {
        if (cache != null) {
            return cache.getLocalPath(fromUri);
        }
        return "";
    }

    /**
     * Sent after an applied ordinary load and after a completed merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations and carries only the cache file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, so receivers compare it as a string.
     */
    final void broadcastStatusChange (String fromUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(STATUS_CHANGE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, because the receivers registered below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs before any request arrives, since download and deleteCache check storage through
        // CachePrefs.
        CachePrefs.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need a notification channel; its id matches the one the notification
        // builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so status changes are never wired onto a
        // shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // Without this, status changes in the first map would not stamp activity or broadcast.
        cache.statusListener = statusListener;

        // The null checks keep a receiver from being registered twice; each one is removed and set
        // back to null in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev260045.app459998.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev260045.app459998.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any stale save name so startSaver is not blocked by a save from an
                // earlier instance.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Changes loadingFilename from null to empty, the value the loader receiver uses
                // to mean no load is in flight.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is detached, so no late reply can run against a
        // null cache.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A save started here registers the map in the static registry, which keeps it reachable
        // after cache is set to null below.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops a map left in the registry from calling back into this
            // destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action with no null check, so every start intent must carry an action.
        String action = intent.getAction();

        if (action.equals(START_ACTION)) {
            // onCreate already happened
        } else if (action.equals(SAVE_CACHE_ACTION)) {
            // A missing or empty name falls back to the current file; with neither, startSaver
            // ignores the request.
            String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    audioCacheFilename = currentFilename;
                }
            }
            // When onlyIfChanged is set, the save is skipped unless there has been activity since
            // the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChanged())
                saveCache(audioCacheFilename);
        } else if (action.equals(LOAD_CACHE_ACTION)) {
            // Uses the same fallback to the current file; loadFile ignores an empty name and a
            // name already loading.
            String audioCacheFilename = intent.getStringExtra(EXTRA_FILENAME);
            if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    audioCacheFilename = currentFilename;
                }
            }
            loadFile(audioCacheFilename);
        } else if (action.equals(SET_ITEM_ACTION)) {
        } else if (action.equals(DOWNLOAD_ACTION)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // A missing extra gives null, which download treats as no autoplay intent.
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, startPlaying, autoplayIntent);
        } else if (action.equals(DELETE_ACTION)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, Android does not restart the service unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles loader replies for merge loads and for ordinary loads of the current file; ordinary
     * replies for any other name only clear loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // A merge load folds another cache file into the current map, deletes that
                    // file and flags it so mergeAndDelete will not load it again.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean wasLoaded = false;
                        if (filename != null && filename.length() > 0) {
                            // The current file is never merged into itself.
                            if (!filename.equals(currentFilename)) {
                                // The merge goes ahead only when a map is registered under the
                                // loaded name; otherwise nothing changes and nothing is broadcast.
                                AudioCacheMap safeMap = findCache(filename);
                                if (safeMap != null) {
                                    if (safeMap != null) {
                                        safeMap.deleteListener = deleteListener;
                                        safeMap.statusListener = statusListener;
                                        // The current map is merged into the loaded one, which
                                        // then becomes the current map and is registered under
                                        // currentFilename, so the current name points to the
                                        // combined map.
                                        if (safeMap != cache && cache != null) {
                                            safeMap.merge(cache);
                                        }
                                        cache = safeMap;
                                        register(currentFilename, cache);
                                    }
                                    wasLoaded = true;
                                    // getFileStreamPath resolves the name in the app's private
                                    // files directory, and the delete runs in the background with
                                    // its result ignored.
                                    File unsafeCacheFile = getFileStreamPath(filename);
                                    String unsafeCachePath = unsafeCacheFile.getAbsolutePath();
                                    if (unsafeCacheFile.exists()) {
                                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(boolean result) {
                                                // The result of deleting the merged cache file is ignored
                                            }
                                        });
                                        task.execute(unsafeCachePath);
                                    }
                                    // Flagged even if the file was already gone, so a later
                                    // mergeAndDelete for this name returns at once.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (filename != null && filename.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(filename);
                                        }
                                    }
                                }
                            }
                        }
                        // Stamping activity makes hasChanged true, so the next save writes the
                        // merged map.
                        if (wasLoaded) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // The load is applied only if the file is still current; selectCache then
                        // finds the registered map and merges the map built up while loading into
                        // it.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // A reply for a file that is no longer current is dropped, and only
                            // the in-flight marker is cleared.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the in-flight load is reported as cancelled; other names are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge file is flagged so it is never requested again, and no error is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from merge loads are not reported; errors from an ordinary load are
                // reported only when it is the one in flight.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Only replies for savingFilename count; each of the three outcomes clears it and starts a
     * pending load, if any, so a deferred load runs after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    // The new save time makes hasChanged false until the next status change or
                    // applied load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(SAVED_BROADCAST);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that belong to a cache file other
     * than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.PATH");
                    boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires before the tracking checks below, so it also happens for URIs
                    // this instance is not tracking.
                    if (startPlaying) {
                        PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the download still
                                // counts as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a tracked URI releases a slot, which keeps an untracked reply from
                    // lowering a count it never raised.
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Untracked URIs are still announced, so listeners learn that the file was
                        // stored.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    // Cancel and error replies from the updater send no broadcast of their own and
                    // only release a tracked slot.
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isDownloading(fromUri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader replies that concern the current cache file or a URI the current map
     * holds, updating the map, the tracking set, the slot count and the progress notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The cache file name sent with the request at download time; the reply belongs to the
            // current file only if that name still matches.
            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            // This is a separate if, not part of the else-if chain below, and only one of the two
            // can match a given action.
            if ("net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // A reply for another cache file is still applied here when the current map
                    // also holds the URI.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Records the URI as downloading but leaves activeDownloads unchanged, so
                        // later isDownloading checks see it.
                        trackDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(DOWNLOADING_BROADCAST);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The saved flag is set before the status change, so the status listener
                        // that stamps activity runs with the item already saved.
                        cache.setSaved(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean startPlaying = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (startPlaying) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI is removed below, because isDownloading reads
                        // the set. The current file always releases a slot; another file releases
                        // one only if the URI was tracked. For example, an untracked URI from
                        // another file leaves the count unchanged.
                        boolean decrement = isCurrentFile ? true : isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so let the updater record it there
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The reply is passed on only when the cache file name, URI and path are
                        // all non-empty. All original extras are copied, then the file, key and
                        // path are set. A URI that the current map also holds was already updated
                        // above and is recorded in its own file here as well.
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent("net.mivorio.dev260045.app459998.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                                    updaterIntent.putExtra(EXTRA_KEY, fromUri);
                                    updaterIntent.putExtra("net.mivorio.dev260045.app459998.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The byte counts are cast to int for the notification's progress bar,
                        // with 0 as the default when the downloader sends none.
                        long progress = intent.getLongExtra("net.mivorio.dev260045.app459998.extra.PROGRESS_BYTES", 0);
                        long max = intent.getLongExtra("net.mivorio.dev260045.app459998.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String contextText = "";
                        if (toPath != null) {
                            // The notification shows only the last path part: "/x/y/song.mp3"
                            // gives "song.mp3", a path with only backslashes is split on the last
                            // one, and a path with no separator is shown whole.
                            int slash = toPath.lastIndexOf('/');
                            if (slash < 0)
                                slash = toPath.lastIndexOf('\\');
                            if (slash >= 0)
                                contextText = toPath.substring(slash + 1);
                            else
                                contextText = toPath;
                        }
                        Notification n = getNotificationBuilder().setContentText(contextText)
                                .setProgress((int) max, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification rather than adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The status is set even when no slot is released, so the map records the
                        // cancel either way.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Uses the same rule as DOWNLOADED; here the set is only changed when a
                        // slot is released.
                        boolean decrement = isCurrentFile ? true : isDownloading(fromUri);
                        if (decrement) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        // The downloader's message text is sent in EXTRA_FILE; with no text, the
                        // generic error with an empty EXTRA_FILE is sent.
                        String errorText = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorText != null && errorText.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ERROR_BROADCAST);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorText);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // Uses the same release rule as a cancel: always for the current file, and
                        // only for a tracked URI otherwise.
                        boolean decrement = isCurrentFile ? true : isDownloading(fromUri);
                        if (decrement) {
                            if (downloadingFiles != null) {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
}
