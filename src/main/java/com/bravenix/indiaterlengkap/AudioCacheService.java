/*
 * Keeps the in-memory map of cached audio for the selected cache file and drives four worker
 * services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by intents,
 * following their replies through four local broadcast receivers registered in onCreate and
 * unregistered in onDestroy. Commands arrive as onStartCommand actions or as direct calls on the
 * public methods through the binder. Status changes in the map pass through statusRelay, which
 * stamps lastChangeTime and rebroadcasts them, and a save is due while that stamp is newer than
 * the last confirmed save. Queued downloads raise activeDownloads and keep the service in the
 * foreground with a progress notification until the count returns to zero. A static registry keyed
 * by file name holds the maps, and startSaver registers a map there before handing the saver only
 * the file name.
 */
package com.bravenix.indiaterlengkap;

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

import com.bravenix.indiaterlengkap.AudioCacheMap.MapDeleteListener;
import com.bravenix.indiaterlengkap.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file whose map is held in cacheMap. It stays empty until selectCache or a
	 * matching load sets it. It is the default for SAVE_CACHE and LOAD_CACHE, and it is stamped on
	 * each download so that replies can be matched to this cache.
	 */
	private String currentFileName = "";
	/**
	 * File name of the save in flight. startSaver drops a second request for the same name until
	 * the saver replies. A reply clears it to "", and so does onDestroy. It is null until onCreate
	 * registers the saver receiver.
	 */
	private String savingFileName;
	/**
	 * File name of the normal load in flight. It guards startLoading the same way savingFileName
	 * guards startSaver, and the loader replies clear it.
	 */
	private String loadingFileName;
	/**
	 * A load to start once the running save ends. Each saver reply starts it and then clears it,
	 * and startLoading clears it when it starts that same name.
	 */
	private String queuedLoadName = "";
	/**
	 * Set by statusRelay on every map status change and by each successful load. It is compared
	 * with lastSaveTime in isSaveNeeded.
	 */
	private long lastChangeTime;
	/**
	 * Updated only when the saver confirms SAVED for the expected file. A cancelled or failed save
	 * therefore leaves a save still due.
	 */
	private long lastSaveTime;
	/**
	 * URLs whose downloads this service has queued or seen start. It is created lazily and set
	 * back to null once emptied, so null means nothing is queued.
	 */
	private Set<String> queuedUrls;
	/**
	 * Number of downloads holding the foreground notification. It rises in enqueueDownload and
	 * falls in the receivers, which clamp it at zero.
	 */
	private int activeDownloads;
	/**
	 * Optional listener that statusRelay forwards each change to after broadcasting it. It may be
	 * null.
	 */
	private StatusListener statusListener;
	/**
	 * Process-wide registry of cache maps keyed by cache file name. It is static, so entries
	 * outlive a service instance. It is created lazily and backed by a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Assigned in onCreate. Every broadcast this service sends or receives goes through it, so
	 * they stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Turns a map's report of a deleted file into a DELETED broadcast, or into an ERROR broadcast
	 * that carries a message naming the path.
	 */
	private MapDeleteListener mapListener = new MapDeleteListener() {
		@Override
		public void onDeleted(String url, String path, boolean success) {
			if (success) {
				broadcastDeleted(url, path);
			} else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Created when the instance is constructed. onCreate replaces it when it is null or the shared
	 * EMPTY map, and onDestroy sets it to null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Listener installed on each map this service adopts, so that every status change marks the
	 * cache as changed.
	 */
	private AudioCacheControl.StatusListener statusRelay = new AudioCacheControl.StatusListener() {
		@Override
		public void onStatusChanged(String file, CacheState status) {
			// Remember when the state has changed.
			lastChangeTime = System.currentTimeMillis();
			
			// Send messages to component(s).
			Intent intent = new Intent();
			intent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.bravenix.indiaterlengkap.extra.STATUS", status.name());
			intent.putExtra("com.bravenix.indiaterlengkap.extra.FILE", file);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			
			// Relay
			if (statusListener != null)
				statusListener.onStatusChanged(file, status);
		}
	};

	/**
	 * Runs once for each service instance, before any command. It sets up the broadcast manager,
	 * the notification channel and the map listener. Each receiver is created and registered only
	 * while its field is null, and onDestroy nulls them, so a recreated service registers them
	 * again.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.notificationManager =
				(NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on. On older versions the builder's
		// "audio_cache" channel id is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create notification channel
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// The progress notification is quiet. It is hidden on the lock screen and shows no
			// badge, no light and no vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			this.notificationManager.createNotificationChannel(channel);
		}
		if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
			this.cacheMap = new AudioCacheMap(this.mapListener);
		// Without this, changes to the map would not stamp lastChangeTime, and no later save would
		// ever be judged needed.
		this.cacheMap.statusListener = this.statusRelay;
		if (this.downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.bravenix.indiaterlengkap.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
				this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
		}
		if (this.saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
				// Starts at "" so that startSaver compares against an empty name rather than null.
				this.savingFileName = "";
			}
		}
		if (this.loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
		}
		if (this.updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
				this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Dispatches on the intent's action. Every start intent must carry one of the actions handled
	 * here. START_NOT_STICKY means the system does not recreate the service with a null intent
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int start) {
		String action = intent.getAction();
		if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.START")) {
			// Starting the service is all this action does.
		} else if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the current cache. For example, with
			// currentFileName "a" and no extra, file "a" is saved. With both empty, startSaver
			// receives an empty name and does nothing.
			if ((fileName == null || fileName.length() == 0) &&
					this.currentFileName != null &&
					this.currentFileName.length() > 0)
				fileName = this.currentFileName;
			// With ONLY_IF_CHANGED set, the save runs only while lastChangeTime is newer than
			// lastSaveTime.
			boolean changedOnly = intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.ONLY_IF_CHANGED", false);
			if (!changedOnly || this.isSaveNeeded())
				this.saveCache(fileName);
		} else if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.LOAD_CACHE")) {
			// Uses the same fallback to the current cache file as SAVE_CACHE.
			String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) &&
					this.currentFileName != null &&
					this.currentFileName.length() > 0)
				fileName = this.currentFileName;
			this.startLoading(fileName);
		} else if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD")) {
			// The URL, the overwrite flag and the autoplay extras go straight to enqueueDownload.
			// Its boolean result is not reported back to the sender.
			String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
			boolean overwrite =
					intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.OVERWRITE", false);
			boolean autoplay =
					intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT");
			this.enqueueDownload(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.bravenix.indiaterlengkap.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
			this.deleteCached(url);
		}

		return START_NOT_STICKY;
	}

	/**
	 * Saves the current cache only when it has changed since the last confirmed save. It runs when
	 * the download count drains to zero and in onDestroy.
	 */
	private void saveIfChanged() {
		if (this.isSaveNeeded()) {
			System.currentTimeMillis();
			this.startSaver(this.currentFileName, this.cacheMap);
		}
	}

	/**
	 * Saves without checking for changes. startSaver still drops the request when the name is
	 * empty, the map is null, or a save of the same name is already running.
	 */
	private void saveCache(String fileName) {
		this.startSaver(fileName, this.cacheMap);
	}

	/**
	 * Registers the map under the file name before starting the saver, which receives only the
	 * name. savingFileName is set before the start, so repeat requests are dropped until the saver
	 * replies. startForegroundService is used on Android O and later, and the saver must then call
	 * startForeground itself.
	 */
	private void startSaver(String fileName, AudioCacheMap itemMap) {
		if (fileName != null && fileName.length() > 0 &&
				itemMap != null && !fileName.equals(this.savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerMap(fileName, itemMap);
			intent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
			this.savingFileName = fileName;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Starts a normal load of the named cache unless that same load is already running. The reply
	 * is handled in AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void startLoading(String fileName) {
		if (fileName != null && fileName.length() > 0 &&
			!fileName.equals(this.loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
			this.loadingFileName = fileName;
			this.startService(loadIntent);
			if (fileName.equals(this.queuedLoadName))
				this.queuedLoadName = "";
		}
	}

	/**
	 * A non-null map is stored under the name and a null map removes the entry. Empty or null
	 * names are ignored.
	 */
	public static void registerMap(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null) {
				if (map != null)
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, an unknown name, or before any map has been registered.
	 */
	public static AudioCacheMap lookupMap(String fileName) {
		return (fileName != null && fileName.length() > 0 && cacheMaps != null)?
				cacheMaps.get(fileName): null;
	}

	/**
	 * Asks the loader to load another cache file flagged MERGE_AND_DELETE, so that its entries are
	 * merged into the current cache and the file is then deleted. fileName must not be null. The
	 * request is skipped for the current file and for files already recorded as not found.
	 */
	public final void requestMerge(String fileName) {
		if (fileName.length() > 0) {
			SharedPreferences prefs = null;
			boolean notFound = false;
			if (fileName.length() > 0) {
				prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
			if (!notFound && !fileName.equals(this.currentFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
				loadIntent.putExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE", true);
				// The loader's reply is told apart from a normal load by the merge flag.
				this.startService(loadIntent);
			}
		}
	}

	/**
	 * Makes fileName the current cache. With no registered map, it installs a fresh empty map,
	 * registers it and starts loading the file. The loader's reply arrives later as a broadcast,
	 * after currentFileName has been set here. With a registered map, it rewires that map's
	 * listeners to this service and adopts it. When merge is set and the map differs from the one
	 * in use, the one in use is merged into it first.
	 */
	private void switchCache(String fileName, boolean merge) {
		AudioCacheMap map = lookupMap(fileName);
		if (map == null) {
			this.cacheMap = new AudioCacheMap(this.mapListener);
			this.cacheMap.statusListener = this.statusRelay;
			registerMap(fileName, this.cacheMap);
			this.startLoading(fileName);
		} else {
			map.deleteListener = this.mapListener;
			map.statusListener = this.statusRelay;
			if (merge && this.cacheMap != null && map != this.cacheMap)
				map.merge(this.cacheMap);
			this.cacheMap = map;
		}
		this.currentFileName = fileName;
	}

	/**
	 * Switches to another cache file and does nothing for the current one. If a cache is already
	 * selected, its map is re-registered and saved before the switch, and nothing is merged. If
	 * none is selected yet, the entries gathered so far are merged into the selected map. For
	 * example, two downloads made before any selection followed by selectCache("a") with "a"
	 * registered leave both entries in "a"'s map. fileName must not be null.
	 */
	public final void selectCache(String fileName) {
		if (fileName.length() > 0) {
			if (this.cacheMap != null) {
				if (fileName.equals(this.currentFileName))
					return;
				if (this.currentFileName != null && this.currentFileName.length() > 0) {
					registerMap(this.currentFileName, this.cacheMap);
					this.saveCache(this.currentFileName);
					this.switchCache(fileName, false);
				} else
					this.switchCache(fileName, true);
			} else
				this.switchCache(fileName, false);
		}
	}

	/**
	 * Both times start at zero, so nothing counts as changed until the first status change or
	 * load.
	 */
	private boolean isSaveNeeded() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void markQueued(String url) {
		if (this.queuedUrls == null)
			this.queuedUrls = new ArraySet<>();
		this.queuedUrls.add(url);
	}

	/**
	 * Null-safe for both the URL and the set, which is null while nothing is queued.
	 */
	final boolean isQueued(String url) {
		return (this.queuedUrls != null && url != null && this.queuedUrls.contains(url));
	}

	/**
	 * The builder is built once and reused, so enqueueDownload and the progress updates keep
	 * editing one notification. Its channel id matches the channel created in onCreate, and
	 * setOnlyAlertOnce stops the updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder = new NotificationCompat.Builder
					(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return this.notificationBuilder;
	}

	public final boolean requestDownload(String url) {
		return this.enqueueDownload(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already queued, when it is already cached and its file exists,
	 * or when a new download has just been queued. It returns false when there is no map, the URL
	 * is empty, or caching is disabled. A cache entry whose file is missing falls through and is
	 * downloaded again.
	 */
	public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (this.isQueued(url))
			return true;
		if (this.cacheMap != null && url != null && url.length() > 0) {
			if (!overwrite && this.cacheMap.isInCache(url)) {
				String path = this.cacheMap.getFilePath(url);
				File file = new File(path);
				if (file.exists()) {
					// A cached file counts as ready at once. Listeners learn of it through
					// ALREADY_IN_CACHE rather than DOWNLOADED.
					this.cacheMap.setStatus(url, CacheState.READY);
					Intent readyIntent = new Intent();
					readyIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
					readyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					readyIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
					readyIntent.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", path);
					this.broadcastManager.sendBroadcast(readyIntent);
					// Download & play of a cached file plays it at once.
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
					return true;
				}
			}
			if (CachePrefs.isCacheEnabled()) {
				Notification notification =
						this.getNotificationBuilder().setContentText("").build();
				// Every call that queues a download raises the counter and enters the foreground.
				// The receivers lower it when a queued download ends, and leave the foreground at zero.
				this.activeDownloads++;
				// Each queued download calls startForeground with the same id, so the single
				// notification is replaced rather than stacked.
				this.startForeground(R.id.audio_download_notification, notification);
				this.cacheMap.setStatus(url, CacheState.QUEUED);
				File dir = new File(this.cacheMap.getDirectory());
				dir.mkdirs();
				// The file name must be stored in the map before getFilePath is read below,
				// because that path is built from it.
				String fileName = this.cacheMap.createFileName(url);
				this.cacheMap.setFileName(url, fileName);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", this.cacheMap.getFilePath(url));
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.ACCEPT_HEADER",
						"audio/*");
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", autoplay);
				// Stamps the cache this download belongs to. The receivers compare it with
				// currentFileName to tell whether a reply belongs to the selected cache.
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
				downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				downloadIntent.putStringArrayListExtra("com.bravenix.indiaterlengkap.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptable);
				this.startService(downloadIntent);
				// Marked only after the downloader has been started. Later calls for the same URL
				// then return true at once instead of queueing it twice.
				this.markQueued(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a cancel request only while the URL is QUEUED or DOWNLOADING. The downloader answers
	 * with CANCELLED, and that handler releases the download count.
	 */
	public final void cancelDownload(String url) {
		if (this.cacheMap != null && url != null && url.length() > 0) {
			CacheState status = this.cacheMap.getStatus(url);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				// Cancel.
				Intent intent = new Intent("com.bravenix.indiaterlengkap.FileDownloader.action.CANCEL",
						null, this.getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
				intent.putExtra("com.bravenix.indiaterlengkap.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.bravenix.indiaterlengkap.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever caching is enabled and the URL is in the cache, even when the path is
	 * empty and nothing is deleted. An existing file is deleted by a FileDeleteTask, and its
	 * callback marks the entry unpersisted and READY and broadcasts DELETED or an error. A file
	 * that is already gone only has its state reset, with no broadcast.
	 */
	public final boolean deleteCached(String url) {
		if (this.cacheMap != null && url != null && url.length() > 0 && CachePrefs.isCacheEnabled() &&
				this.cacheMap.isInCache(url)) {
			String path = this.cacheMap.getFilePath(url);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setPersisted(url, false);
								cacheMap.setStatus(url, CacheState.READY);
								broadcastDeleted(url, path);
							} else
								broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
						}
					});
					deleter.execute(path);
				} else {
					this.cacheMap.setPersisted(url, false);
					this.cacheMap.setStatus(url, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The accessors below delegate to the current map and return neutral defaults while it is
	 * null, as it is after onDestroy.
	 */
	public final CacheItem getItem(String url) {
		if (this.cacheMap != null)
			return this.cacheMap.getItem(url);
		else
			return CacheItem.empty();
	}

	public final boolean isTracked(String url) {
		if (this.cacheMap != null)
			return this.cacheMap.isTracked(url);
		else
			return false;
	}

	public final boolean isInCache(String url) {
		if (this.cacheMap != null)
			return this.cacheMap.isInCache(url);
		else
			return false;
	}

	public final void setPersisted(String url, boolean persisted) {
		if (this.cacheMap != null)
			this.cacheMap.setPersisted(url, persisted);
	}

	public final void setProgress(String url, int progress) {
		if (this.cacheMap != null)
			this.cacheMap.setProgress(url, progress);
	}

	public final void setStatus(String url, CacheState status) {
		if (this.cacheMap != null)
			this.cacheMap.setStatus(url, status);
	}

	public final String getFilePath(String url) {
		if (this.cacheMap != null)
			return this.cacheMap.getFilePath(url);
		else
			return "";
	}

	/**
	 * Unregisters every receiver and resets the in-flight names, then saves a changed cache. That
	 * save must run before cacheMap is set to null, because startSaver ignores a null map.
	 */
	@Override
	public void onDestroy() {
		if (this.downloaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}
		if (this.updaterReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}
		this.saveIfChanged();
		if (this.cacheMap != null) {
			// The map may still sit in the static registry, so its listeners are detached to keep
			// it from calling into this destroyed service.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		this.cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service, through which clients call the
	 * public methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes the platform call onRebind, instead of onBind, when clients bind again
	 * after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The broadcast helpers below send local broadcasts with the DEFAULT category and the same
	 * extra keys used elsewhere in this service.
	 */
	final void broadcastDownloaded(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
		this.broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String path) {
		Intent intent = new Intent();
		intent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
		intent.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", path);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message. It is used when a failing
	 * save or load gives no URL.
	 */
	final void broadcastError() {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILE",
				"");
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String url, String message) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE", message);
		errorIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILE",
				url);
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Records in private preferences that a cache file should not be merged again, and
	 * requestMerge checks this flag. Null or empty names are ignored. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs =
					context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles the downloader's broadcasts. A reply is applied to the current map when it was
	 * stamped with the current cache file, or when its URL is tracked in the current map. Only
	 * replies for downloads queued through this service, or belonging to the current cache, lower
	 * activeDownloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.AUDIO_CACHE_FILENAME");
			// Check if given download belongs to the current cache.
			boolean isCurrent =
					(fileName != null && fileName.equals(AudioCacheService.this.currentFileName));
			if ("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || cacheMap.isTracked(url))) {
					// Broadcast this file and set the status to downloading.
					String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH");
					cacheMap.setStatus(url, CacheState.DOWNLOADING);
					// Marking the URL queued here means its end reply also lowers activeDownloads
					// and removes it from the set.
					AudioCacheService.this.markQueued(url);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", url);
					downloadingIntent.putExtra("com.bravenix.indiaterlengkap.extra.TO_PATH", path);
					AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			// Handles a completed download in two parts that can both run. The current map is
			// updated when the reply matches it. When the download was stamped with another cache
			// file, AudioCacheUpdater is started so that the file is recorded in that cache.
			if ("com.bravenix.indiaterlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (isCurrent ||cacheMap.isTracked(url)) {
						String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH");
						cacheMap.setPersisted(url, true);
						cacheMap.setStatus(url, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// progressAffected must be decided before the URL is removed from
						// queuedUrls below, because removing it would make isQueued false.
						boolean progressAffected = isCurrent;
						if (!isCurrent && isQueued(url))
							// The download was queued by this service.
							progressAffected = true;
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
						}
						broadcastDownloaded(url, path);
						// With two downloads queued the count is 2. The first completion leaves 1
						// and keeps the notification. The second reaches 0, saves a changed cache
						// and removes the foreground notification.
						if (progressAffected) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					if (!isCurrent) {
						// Let AudioCacheUpdater record the download in the cache it was started for.
						String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() &&
								url != null && !url.isEmpty() &&
								path != null && !path.isEmpty()) {
							Intent updaterIntent = new Intent(
									"com.bravenix.indiaterlengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.bravenix.indiaterlengkap.extra.KEY", url);
							updaterIntent.putExtra("com.bravenix.indiaterlengkap.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.bravenix.indiaterlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent || cacheMap.isTracked(url))) {
					long progressBytes = intent.getLongExtra("com.bravenix.indiaterlengkap.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.bravenix.indiaterlengkap.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.TO_PATH");
					// Despite its name, this holds the last path segment. For "/x/y/song.mp3" it
					// becomes "song.mp3". Backslashes are tried when there is no slash, and with
					// no separator the whole path is used.
					String parentPath = "";
					if (path != null) {
						int slash = path.lastIndexOf('/');
						if (slash < 0)
							slash = path.lastIndexOf('\\');
						if (slash >= 0)
							parentPath = path.substring(slash + 1);
						else
							parentPath = path;
					}
					Notification notification =
							getNotificationBuilder().setContentText(parentPath)
									.setProgress((int) totalBytes, (int) progressBytes, false)
									.build();
					// Reuses the startForeground id, so the foreground notification is updated in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.bravenix.indiaterlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent ||cacheMap.isTracked(url))) {
					cacheMap.setStatus(url, CacheState.CANCELLED);
					boolean progressAffected = isCurrent;
					// A cancel lowers the count only for the current cache or a URL this service
					// queued. The same draining rule applies here as for completed downloads.
					if (progressAffected ||isQueued(url)) {
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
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
			// Sets the entry to ERROR and broadcasts a failure. A downloader message is sent in
			// the FILE extra, otherwise broadcastError sends an empty one. The count is released
			// under the same rule as for completed downloads.
			if ("com.bravenix.indiaterlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FROM_URI");
				if (url != null && url.length() > 0 &&
						(isCurrent ||cacheMap.isTracked(url))) {
					cacheMap.setStatus(url, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILE", errorMessage);
						AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastError();
					boolean progressAffected = isCurrent;
					if (!progressAffected && isQueued(url))
						// The download was queued by this service.
						progressAffected = true;
					if (progressAffected) {
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty())
								queuedUrls = null;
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
	 * Accepts saver replies only for the save in flight, so replies for other names are ignored.
	 * Each accepted reply clears savingFileName and starts any load that was waiting for the save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					// Remember when.
					AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.bravenix.indiaterlengkap.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.bravenix.indiaterlengkap.extra.FILENAME", fileName);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedLoadName != null &&
							AudioCacheService.this.queuedLoadName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
						AudioCacheService.this.queuedLoadName = "";
					}
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedLoadName != null &&
							AudioCacheService.this.queuedLoadName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
						AudioCacheService.this.queuedLoadName = "";
					}
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.queuedLoadName != null &&
							AudioCacheService.this.queuedLoadName.length() > 0) {
						AudioCacheService.this.startLoading(AudioCacheService.this.queuedLoadName);
						AudioCacheService.this.queuedLoadName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. A merge load folds the current map into the loaded one and deletes
	 * the loaded file. A normal load is adopted only while it still matches the selected cache.
	 * Cancelled, missing and failed loads clear loadingFileName and broadcast, but merge loads
	 * that fail do neither.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					boolean mergeAndDelete =
							intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE", false);
					boolean success = false;
					// Example: with current cache "b" and a merge of "a", the map registered as
					// "a" absorbs b's entries and becomes b's map. File "a" is then deleted,
					// "notfound_a" is set, and "a" leaves the registry.
					if (mergeAndDelete) {
						if (fileName != null && fileName.length() > 0 &&
								!fileName.equals(AudioCacheService.this.currentFileName)) {
							// Adopt the loaded map, merging the current one into it.
							AudioCacheMap currentMap = AudioCacheService.this.lookupMap(fileName);
							if (currentMap != null) {
								if (currentMap != null) {
									currentMap.deleteListener = AudioCacheService.this.mapListener;
									currentMap.statusListener = AudioCacheService.this.statusRelay;
									if (currentMap != AudioCacheService.this.cacheMap &&
											AudioCacheService.this.cacheMap != null)
										currentMap.merge(AudioCacheService.this.cacheMap);
									AudioCacheService.this.cacheMap = currentMap;
									// Re-registering under the current name makes a later save of
									// the current cache use the merged map.
									AudioCacheService.registerMap(AudioCacheService.this.currentFileName, AudioCacheService.this.cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								File file = AudioCacheService.this.getFileStreamPath(fileName);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									// Delete the file, without waiting for it.
									FileDeleteTask deleter =
											new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
												@Override
												public void onResult(boolean success) {
												}
											});
									deleter.execute(path);
								}
								// Marks the file as not found even though it was merged, so
								// requestMerge never merges the same file twice.
								AudioCacheService.markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0 &&
										AudioCacheService.cacheMaps != null)
									cacheMaps.remove(fileName);
								success = true;
							}
						}
					} else {
						// A normal load is adopted only if it is still for the selected cache. A
						// reply for another cache is not adopted, but its load is over.
						if (fileName.equals(AudioCacheService.this.currentFileName)) {
							AudioCacheService.this.switchCache(fileName, true);
							if (fileName.equals(AudioCacheService.this.queuedLoadName))
								AudioCacheService.this.queuedLoadName = "";
							success = true;
						} else if (fileName.equals(AudioCacheService.this.loadingFileName))
							AudioCacheService.this.loadingFileName = "";
					}
					// Stamping lastChangeTime makes the loaded or merged map count as changed, so
					// the next conditional save writes it. loadingFileName is cleared only for
					// normal loads, because merge loads never set it.
					if (success) {
						AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
						AudioCacheService.this.broadcastLoaded(fileName);
						if (!mergeAndDelete)
							AudioCacheService.this.loadingFileName = "";
					}
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(fileName);
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE", false);
				// A merge whose file is missing is recorded so it is not requested again, and no
				// error is broadcast.
				if (mergeAndDelete)
					// Record that the file could not be found.
					markNotFound(AudioCacheService.this, fileName);
				else
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.FILENAME");
				boolean mergeAndDelete =
						intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are dropped and not recorded, so requestMerge may ask for
				// the same merge again.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
						AudioCacheService.this.broadcastError();
						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, started for downloads stamped with another cache.
	 * SAVED fires the copied autoplay intent and broadcasts DOWNLOADED. Each reply for a URL this
	 * service queued also releases the download count, with the same draining rule as the
	 * downloader receiver.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// The URL is removed from queuedUrls before the count is lowered, so a
					// repeated reply for the same key cannot lower it again.
					if (AudioCacheService.this.isQueued(key)) {
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(key);
							if (AudioCacheService.this.queuedUrls.isEmpty())
								AudioCacheService.this.queuedUrls = null;
						}
						AudioCacheService.this.broadcastDownloaded(key, path);
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					} else {
						// A download queued elsewhere is still announced, but it holds no
						// foreground count here.
						AudioCacheService.this.broadcastDownloaded(key, path);
					}
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled or failed update releases the count for a queued URL without
					// broadcasting anything.
					if (AudioCacheService.this.isQueued(key)) {
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(key);
							if (AudioCacheService.this.queuedUrls.isEmpty())
								AudioCacheService.this.queuedUrls = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			} else if ("com.bravenix.indiaterlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.KEY");
				if (key != null && key.length() > 0) {
					if (AudioCacheService.this.isQueued(key)) {
						if (AudioCacheService.this.queuedUrls != null) {
							AudioCacheService.this.queuedUrls.remove(key);
							if (AudioCacheService.this.queuedUrls.isEmpty())
								AudioCacheService.this.queuedUrls = null;
						}
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0) {
							AudioCacheService.this.activeDownloads = 0;
							AudioCacheService.this.saveIfChanged();
							AudioCacheService.this.stopForeground(true);
						}
					}
				}
			}
		}
	}
}
