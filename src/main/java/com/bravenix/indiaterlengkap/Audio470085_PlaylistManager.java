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

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread and
 * reports each result as a local broadcast. The last status is also written to SharedPreferences
 * so activities can poll it through the static methods.
 */
@SuppressWarnings("deprecation")
public class Audio470085_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

	// Status of last load <code>Playlist</code> attempt
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Local Broadcast Manager (used to communicate with bound activities)
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The <code>PlaylistManager</code> maintains a reference to the
     * last loaded <code>Playlist</code>.
     * <p>
     * It does not dispose of it. Instead, it just releases the reference.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a CANCEL intent sets this, and nothing resets it. Once set, every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Must stay declared above the ACTION_ and BROADCAST_ constants. Static fields initialise in
     * order, so if it moved below them, getActionPrefix() would return null and every name would
     * start with "null". Changing the text changes the names every receiver listens for.
     */
    private static String actionPrefix =
            "com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.";

    /**
	 * The IntentService uses the following actions.
	 */	
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";

	/**
	 * Extras for the following Broadcasts:
	 * <ul>
	 * <li>PLAYLIST_LOADED</li>
	 * <li>PLAYLIST_NOT_LOADED</li>
	 * <li>PLAYLIST_EXPANDED</li>
	 * <li>ERROR</li>
	 * </ul>
	 */
	private static final String EXTRA_PLAYLIST_ID =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.PLAYLIST_ID";
	// Filename
	private static final String EXTRA_FILENAME =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME";
	// PlaylistStatus
	private static final String EXTRA_STATUS =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS";

	/**
	 * Extras for the ACTION_LOAD intent.
     * <code>EXTRA_FILENAME</code> (above) is used as the filename,
	 */
	// How fresh the Playlist must be (in ms)
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extras for the ACTION_EXPAND intent.
     * <code>EXTRA_FILENAME</code> (above) is used as the filename,
	 * used by the save argument.
	 */
	// Res Id of Files String[]
	private static final String EXTRA_FILES_RES_ID =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID";
	// Res Id of Titles String[]
	private static final String EXTRA_TITLES_RES_ID =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID";
	// Res Id of Descriptions String[]
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	// Res Id of Track Types String[]
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	// Whether or not to save after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Broadcasts are of the following types.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";

	/**
	 * setStatus and readStatus must use the same file name and key, or readers will only ever see
	 * UNKNOWN.
	 */
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES =
									"com.bravenix.indiaterlengkap." +
									"Audio470085.PlaylistManager";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY =
									"STATUS";

    /**
     * Sets the last loaded <code>Playlist</code>.
     * 
     * @param playlist	The Playlist to activate
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	// Only the reference is replaced; the previous playlist is not disposed of.
    	Audio470085_PlaylistManager.currentPlaylist = playlist;
    }
    
	/**
	 * Gets the last loaded <code>Playlist</code>.
	 * 
	 * @return	The last loaded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio470085_PlaylistManager() {
		// Constructor called by Android with String to name the thread
		super("Audio470085_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they are delivered only inside this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while the status is SAVING so that an in-flight save is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Ensure any active load or expands will terminate
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle Cancel here so that it takes effect right away
		// instead of waiting behind the queued work.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Shutdown Service
				stopSelf();
				// The CANCEL intent is still queued, so it also reaches onHandleIntent, where it
				// does nothing.
				return super.onStartCommand(intent, flags, startId);
			}			
		}

		// Have IntentService handle Intent sometime in the future
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86400000 ms (24 hours). createLoadIntent
				// always passes 0, which turns the staleness check off.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								86400000L);
				Playlist playlist = null;

				// Ensure <code>filename</code> exists
				if (filename == null || "".equals(filename)) {
					// A missing or empty filename fails before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				
				// See if we were cancelled while loading
				if (cancelled ||
                   (loader != null && loader.isCancelled()) ||
			       (expander != null && expander.isCancelled())) {
					// Cancellation wins over a successful load: the loaded playlist is dropped and
					// currentPlaylist is not changed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// Broadcast not loaded event
					// (with the current status).
					Intent loadIntent =
							new Intent();
					loadIntent
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It stays LOADING when the loader reports failure without throwing.
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(loadIntent);
				} else {
					// Broadcast loaded
					if (playlist != null) {
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// can read it through getCurrentPlaylist().
						Intent loadIntent =
								new Intent();
						loadIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Store last loaded playlist
						Audio470085_PlaylistManager
								.currentPlaylist = playlist;
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID,
											playlist.id);
						localBroadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Builds a new playlist from the current one plus tracks from four string-array
				// resources. The new playlist keeps the current id, name, position and play flags.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Get copy of current Playlist
				final Playlist oldPlaylist =
						Audio470085_PlaylistManager.currentPlaylist;
				// Nothing to expand without a current Playlist
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = null;
				if (oldPlaylist != null) {
					// Get Id from old Playlist
					id = oldPlaylist.id;
				}
				// Extract Playlist information for expand
				final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
								           0);
				final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// Extract filename and save flag for save
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Ensure <code>filename</code> is valid
				final boolean saveAfterExpanding;
				// Only an empty filename turns saving off here. A null filename with the flag set
				// reaches savePlaylist, which reports ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				} else {
					saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								               false);
				}

				// First ensure that any prior activity was cancelled
				if (cancelled) {
					// This check comes before building, so a cancel received earlier skips the
					// expansion entirely.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					// Expand Playlist using expander
					if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								// Each of the four extras must name an existing string-array
								// resource. getStringArray throws Resources.NotFoundException
								// otherwise, including for the default id 0.
								String[] files = resources.
										getStringArray(filesResId);
								String[] titles = resources.
										getStringArray(titlesResId);
								String[] descriptions = resources.
										getStringArray(descriptionsResId);
								String[] trackTypes = resources.
										getStringArray(trackTypesResId);
								// Begin the expansion
								expander.path = oldPlaylist.path;
								expander.currentIndex = oldPlaylist.currentIndex;
                                // Position and playback flags carry over so the expanded playlist
                                // resumes where the old one was.
                                expander.inMemory = oldPlaylist.inMemory;
								expander.playbackOrder = oldPlaylist.playbackOrder;
								expander.repeatMode = oldPlaylist.repeatMode;
								playlist = expander.
										addTracks(files, titles,
												descriptions,
												trackTypes).build();
							}
						}
					}
				}

				// See if we were cancelled while expanding
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				// Broadcast a message regarding the success/failure
				// of this method
                if (playlist != null) {
                    // The old playlist is archived only after a successful build. On failure the
                    // current playlist stays unchanged.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Archive the old Playlist
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.
                                setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Store last expanded playlist
                        Audio470085_PlaylistManager.currentPlaylist =
                                playlist;
                        expandIntent.putExtra(EXTRA_PLAYLIST_ID,
                                              playlist.id);
                        localBroadcastManager.sendBroadcast(expandIntent);
                    }

                    // Only save expanded playlist if no errors
                    if (saveAfterExpanding) {
				        // The save runs after the EXPANDED broadcast. The status then moves on to
				        // SAVING and then SAVED or ERROR_SAVING.
				        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when this intent is handled, after every
				// earlier queued load and expand has run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
                   Audio470085_PlaylistManager.currentPlaylist,
			       intent.getStringExtra(EXTRA_FILENAME)
                );
			} else if (ACTION_CANCEL.equals(action)) {
				// CancelAction is processed in onStartCommand()
				
			}
		}
	}

	/**
	 * Attempt to load last persisted state of <code>Playlist</code>.
	 * 
	 * @param filename	Filename of Playlist to load
	 * @param maxAgeMillisecs	How fresh the Playlist must be
	 * 
	 * @return	The Playlist if successful not older than maxAgeMillisecs;
	 * 			otherwise null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Get an instance of the PlaylistLoader
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			// The FileNotFoundException catch must stay before the IOException catch, since it is
			// a subclass. Otherwise a missing file would report ERROR_LOADING instead of
			// NOT_FOUND.
			try {
				// Before loading, get the current time
				// This is used for the max age check
				final long timeBeforeLoadingMillisecs =
						System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.hasFailed()) {
					// Get age of Playlist
					final long ageOfPlaylist = (timeBeforeLoadingMillisecs -
							loader.lastModified);
					// A non-positive max age means the Playlist
					// never goes stale
					if ((maxAgeMillisecs > 0) &&
						((ageOfPlaylist < 0) ||
						(ageOfPlaylist > maxAgeMillisecs))) {
						// Example: with a max age of 86400000 and an age of 90000000, the result
						// is STALE. An age of -5000 (timestamp later than the load start) is also
						// STALE.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is created and cached. A stale load returns null
						// with status STALE.
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Hand the Playlist to a PLAY waiting for it
						AudioService.onPlaylistLoaded(playlist);
						return playlist;  // Return Playlist
					}
				}
			} catch (FileNotFoundException e) {
				// File does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Save current <code>Playlist</code>.
	 * 
	 * @param playlist	The current Playlist to save
	 * @param filename	Filename of Playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Ensure valid Playlist and filename
		if (playlist == null ||
			filename == null ||
			"".equals(filename)) {
			// Reached, for example, when SAVE arrives before any playlist has been loaded.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the expand path arrives here with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// From here the loader field holds this save, and onDestroy skips cancelling it while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			// Broadcast saved event
			setStatus(PlaylistStatus.SAVED);
			Intent saveIntent =
					new Intent();
			saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcastManager.sendBroadcast(saveIntent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set current Playlist status to indicate the status of a load,
     * expand, or save so that activities can be informed of the
     * current status (by calling the static status methods)
     * or by receiving a Broadcast.
	 * 
	 * @param status	The new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set status
		this.status = status;
		
		// Store status in Shared Preferences
		SharedPreferences playlistManagerPreferences =
				getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
                                     MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			SharedPreferences.Editor playlistManagerEditor =
					playlistManagerPreferences.edit();
			if (playlistManagerEditor != null) {
				playlistManagerEditor.
						putString(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY,
								   status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value. Every caller runs on the worker thread.
				playlistManagerEditor.commit();
			}
		}
	}

	/**
	 * Read current <code>Playlist</code> status of a load or save
     * from <code>SharedPreferences</code>.
	 * 
	 * @param contextWrapper	Context wrapper such as an Activity
	 * 							to access resources
	 * @return	The current Playlist status
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Assume unknown status
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		// Retrieve status from Shared Preferences
		SharedPreferences playlistManagerPreferences =
				contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES,
                                                    MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
		// constant. Renaming a constant breaks reads of a value written earlier.
		if (playlistManagerPreferences != null &&
			playlistManagerPreferences.
					contains(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY)) {
			// Get current status of Playlist
			currentStatus = PlaylistStatus.
					valueOf(playlistManagerPreferences.
							getString(PLAYLIST_MANAGER_SHARED_PREFERENCES_KEY,
									  PlaylistStatus.UNKNOWN.name()));
		}	
		return currentStatus;
	}
	
	/**
	 * Determine if <code>PlaylistManager</code> is currently expanding.
	 * 
	 * @param contextWrapper	Context wrapper such as an Activity
	 * 							to access resources
	 * @return	True if <code>PlaylistManager</code> is currently
	 * 			expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, which outlives the service. A LOADING or EXPANDING value
		// stays until the next setStatus call.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);		
	}

	/**
	 * Determine if <code>PlaylistManager</code> is currently loading
	 * or expanding.
	 * 
	 * @param contextWrapper	Context wrapper such as an Activity
	 * 							to access resources
	 * @return	True if <code>PlaylistManager</code> is currently
	 * 			loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

    /**
     * Determine if <code>PlaylistManager</code> is currently saving
     * or expanding.
     *
     * @param contextWrapper	Context wrapper such as an Activity
     * 							to access resources
     * @return	True if <code>PlaylistManager</code> is currently
     * 			saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING ||
			currentStatus == PlaylistStatus.EXPANDING;
	}
	
	
	/*
	 * Methods to Start IntentService
	 */

	/**
	 * Creates an <code>Intent</code> to load a
	 * <code>Playlist</code>.
	 * 
	 * @param context	Context of source of intent
	 * @param filename	The filename to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null,
				                  context,
								  Audio470085_PlaylistManager.class);
		// Specify filename
		intent.putExtra(EXTRA_FILENAME, filename);
		// Make MAX_AGE_MILLISECS zero so that it never
		// becomes stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/*
	 * Utility Broadcasting Methods
	 */

	/**
	 * Broadcasts an error with the current status.
	 * 
	 * @param filename	The filename being loaded or saved
	 * @param playlistId
	 * 		The identifier of the <code>Playlist</code>
	 */
	private void broadcastError(String filename, String playlistId) {
		// The filename and id extras are added only when non-null, so receivers must handle their
		// absence. EXTRA_STATUS always carries the reason.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// Local broadcast only
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the Action Prefix that each Action and Broadcast
	 * is prefixed with.
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

}
