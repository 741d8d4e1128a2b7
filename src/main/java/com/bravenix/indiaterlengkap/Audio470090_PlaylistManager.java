/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistLoader and checks the file's age, EXPAND rebuilds
 * the current playlist from string-array resources with a PlaylistBuilder, and SAVE writes the
 * current playlist to a file. A successful result becomes the static current playlist, which other
 * code reads with getCurrentPlaylist. Each status change is also written to private shared
 * preferences, so the static helpers can query it without a service instance. Cancellation arrives
 * through onStartCommand on the main thread and sets volatile fields that the worker checks after
 * its long steps.
 */
package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio470090_PlaylistManager
		extends IntentService {
	/**
	 * Starts every action name and every broadcast action, and without its trailing dot it is also
	 * the preferences file name.
	 */
	private static final String ACTION_PREFIX = "com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than the actions, so receivers must use these constants
	 * rather than build keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.bravenix.indiaterlengkap.PlaylistManager.";

	// Actions
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * If this extra is absent, the age limit is one day. A value of 0 turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four resource ids are for EXPAND and default to 0 when absent. getStringArray throws
	 * Resources.NotFoundException for an id that does not exist, so callers must set all four.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the status enum name on NOT_LOADED and ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Preferences
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";

	// Broadcasts
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * These go out through LocalBroadcastManager, so only receivers registered in this process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Static, so the playlist stays after this service instance is destroyed and is shared with
	 * any code that calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

// Helper(s)

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

// IntentService

	public Audio470090_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super(Audio470090_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result goes out through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the saver and is left alone. Only a running or
		// pending load is cancelled, by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. Handling CANCEL here
		// means it takes effect while an earlier intent is still being processed, instead of
		// waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				// The CANCEL intent still goes to super below and is queued, and onHandleIntent
				// then ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				Playlist playlist = null;
				// A null or empty filename fails before any loader is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancellation signals wins over the result, even when a
					// playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							setCurrentPlaylist(playlist);
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							// Status is whatever loadPlaylist left it as: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader returned while
							// running.
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last successful load or expand stored.
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. With the
					// extra set to true, savePlaylist then rejects the null and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so a CANCEL on the main thread
							// can reach it through builder.cancel().
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (builder != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// Keep the original playlist's position and play modes
								builder.path = playlist.path;
								builder.currentIndex = playlist.currentIndex;
								builder.inMemory = playlist.inMemory;
								builder.playbackOrder = playlist.playbackOrder;
								builder.repeatMode = playlist.repeatMode;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the null test, so a cancelled build is reported as
					// CANCELLED_EXPANDING, not ERROR_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the playlist as it was before expansion, not the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							setCurrentPlaylist(expandedPlaylist);
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Runs in the same worker call, so the status goes EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel action is handled by onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Published in the field before load starts, so CANCEL and onDestroy can mark it
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or is still running, null is returned and the status
				// stays LOADING.
				if (loader.isCancelled() || loader.isRunning()) {
					// Cancelled or not finished: nothing to create
				} else {
					// Age is measured from the time taken before loading started. For example, a
					// loadTime of 1,000,000 and a lastModified of 900,000 give an age of 100,000
					// ms. That is fresh under the one-day limit of 86,400,000 ms and stale under a
					// limit of 50,000 ms.
					final long fileAge = loadTime - loader.lastModified;
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// A file dated in the future or older than the limit counts as stale
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException ex) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Only a successful save returns early. Every other path falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && "".equals(filename) == false) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy does not cancel it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus in other components sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

// Static Helpers

	static PlaylistStatus getStatus(final ContextWrapper context) {
		// Returns UNKNOWN when nothing has been stored yet. valueOf throws
		// IllegalArgumentException for a stored name that is not in the enum.
		PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			final String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			foundStatus = PlaylistStatus.valueOf(statusName);
		}
		return foundStatus;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.EXPANDING == status;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

// Event Creators

	static Intent createLoadIntent(final Context context, final String filename) {
		// A max age of 0 turns off the stale check, so any readable file is loaded whatever its
		// date.
		final Intent load1stPageIntent = new Intent(ACTION_LOAD, null, context, Audio470090_PlaylistManager.class);
		load1stPageIntent.putExtra(EXTRA_FILENAME, filename);
		load1stPageIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load1stPageIntent;
	}

// Event Notifications

	private void broadcastError(final String filename, final String playlistId) {
		// The status comes from the current field. Filename and playlist id are added only when
		// they are non-null, so receivers must allow for either being missing.
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This prefix also starts the broadcast actions and the preferences name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
