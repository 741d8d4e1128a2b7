/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a larger playlist from four string-array resources on top of the loaded
 * one, and SAVE writes the loaded playlist to a file. The static loadedPlaylist carries results
 * between intents, so EXPAND and SAVE need an earlier LOAD or EXPAND to have stored one. Each step
 * records a PlaylistStatus in a field and in shared preferences, which the static readStatus
 * helpers poll, and reports through local broadcasts. A CANCEL is acted on in onStartCommand,
 * where it flags the running loader or builder.
 */
package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio470083_PlaylistManager extends IntentService
{
	
	/**
	 * Every ACTION_ and BROADCAST_ name below is built from this prefix, so code outside the class
	 * can build or match those action strings from it.
	 */
	public static String getActionPrefix() {
		return "com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.";
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread; it stays UNKNOWN until the first intent sets it.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by loadPlaylist and replaced by savePlaylist for a save, so onStartCommand and onDestroy
	 * may reach a saving loader through it; onDestroy checks for SAVING to leave a save alone.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created only by EXPAND; read on the main thread by onStartCommand and onDestroy to cancel a
	 * build, and by EXPAND afterwards to tell a cancelled build from a finished one.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and not cleared anywhere in this class, so for the rest of this
	 * service instance every LOAD and EXPAND reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every broadcast in this class goes through it and stays inside the app
	 * process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Shared across service instances: a successful LOAD or EXPAND replaces it, and SAVE writes
	 * whatever it holds.
	 */
	private static Playlist loadedPlaylist = null;
	
	// Static methods to store and retrieve the loaded playlist.
	static void setLoadedPlaylist(Playlist playlist) {
		Audio470083_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio470083_PlaylistManager.loadedPlaylist;
	}
	

	// Constants
	private static final String SHARED_PREFS_NAME = "com.bravenix.indiaterlengkap.Audio470083.PlaylistManager";
	/**
	 * Key of the single status entry in the preferences file; setStatus overwrites it and
	 * readStatus reads it.
	 */
	private static final String SHARED_PREF_STATUS_KEY = "STATUS";
	private static final String INTENT_ACTION_PREFIX = getActionPrefix();
	/**
	 * Extras use this prefix rather than the action prefix, so senders and receivers must use the
	 * EXTRA_ constants instead of rebuilding the names.
	 */
	private static final String INTENT_EXTRA_PREFIX = "com.bravenix.indiaterlengkap.PlaylistManager.";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Gets the broadcast manager before any intent is handled, since every handler path broadcasts
	 * through it.
	 */
	@Override public void onCreate() {
		super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	public Audio470083_PlaylistManager() {
		super("Audio470083_PlaylistManager");
	}

	/**
	 * Cancels an expansion in progress in every case but a load only when no save is underway;
	 * super.onDestroy then stops the worker looper.
	 */
	@Override public void onDestroy() {
		if ((status == PlaylistStatus.SAVING) == false) {
			// Don't interrupt a playlist save; otherwise halt the loading of the standard playlist if it's in progress
			if ((loader != null) && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() ||  expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader or
	 * builder while an earlier intent is still inside onHandleIntent; the intent is still passed
	 * on to super and queued.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			if (expander != null) expander.cancel();
    			// stopSelf ends the service, so onDestroy then runs its own cancel checks as well.
    			stopSelf();
    		}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Note that storing a new status will overwrite the old status
	 * stored in shared preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy; commit writes the preference
		// synchronously, so a readStatus call from another component right afterwards sees the new
		// value.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Reads the status stored in shared prefs.
	 * Returns UNKNOWN if no status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the persisted copy, not the field, so callers outside the running service get the
		// last status any instance stored; a stored name that is no PlaylistStatus constant makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // default
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// These predicates read the persisted status, so they still report a state left behind
		// after the service stops, such as EXPANDING if the process died during a build.
		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) return true;
		else return false;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
		else return false;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
		else return false;
	}


	/**
	 * Handles one queued intent at a time on the worker thread; each branch sets its starting
	 * status first so polling components and onDestroy see the work as in progress.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load standard (non-expanded) playlist from device
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to 86400000 ms (24 × 60 × 60 × 1000) when the extra is absent;
			// createLoadIntent sends 0, which turns the age check off.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
		    // A null or empty filename skips the load and reports ERROR_LOADING; broadcastError
		    // leaves the filename extra out when it is null.
		    if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns because a CANCEL can land on the main thread
				// during the load; any of the three signals wins even if a playlist came back,
				// which is then not stored.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // Done loading the playlist, now store it in our static variable
				        // so it can be retrieved later.
				        Audio470083_PlaylistManager.setLoadedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// The playlist was stored before this send, so a receiver that calls
						// getLoadedPlaylist gets this one.
						broadcaster.sendBroadcast(broadcastIntent);
				    }
				} else {
			        // EXTRA_STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or
			        // ERROR_LOADING. It stays LOADING if the loader was cancelled or failed.
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Generate expanded playlist from resource arrays and optionally save it
			setStatus(PlaylistStatus.EXPANDING);
    		// EXPAND builds on whatever LOAD or an earlier EXPAND stored; with nothing stored it
    		// ends in ERROR_EXPANDING with neither filename nor id.
    		Playlist standardPlaylist = Audio470083_PlaylistManager.getLoadedPlaylist();
    		String standardPlaylistBuilderId = null;
    		if (standardPlaylist != null) {
    			standardPlaylistBuilderId = standardPlaylist.id;
	    		// Each of the four ids reads as 0 when its extra is missing, so the sender must
	    		// supply all four for getStringArray to find the arrays.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// An empty filename turns saving off; a null one (extra absent) still follows the
	        	// boolean, and savePlaylist then rejects it with ERROR_SAVING.
	        	boolean saveAfterExpand = "".equals(filename) ? false :
	        		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	Playlist expandedPlaylist = null;
	        	// A CANCEL handled before this point skips the build entirely and leaves the
	        	// status at CANCELLED_EXPANDING.
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, standardPlaylist.id);
	        		return;
	        	}
				else if (standardPlaylist != null) {
		    		Resources res = getResources();
		    		if (res != null) {
						expander = new Playlist.PlaylistBuilder(standardPlaylist.id, standardPlaylist.name);
						if (expander != null) {
				            String[] files = res.getStringArray(filesResId);
				            String[] titles = res.getStringArray(titlesResId);
				            String[] descriptions = res.getStringArray(descriptionsResId);
				            String[] trackTypes = res.getStringArray(trackTypesResId);
				     		// Copy settings from standard playlist
				     		expander.path = standardPlaylist.path;
				     		expander.currentIndex = standardPlaylist.currentIndex;
				     		expander.inMemory = standardPlaylist.inMemory;
				     		expander.playbackOrder = standardPlaylist.playbackOrder;
				     		expander.repeatMode = standardPlaylist.repeatMode;
				     		// Expand playlist
				     		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				     		
			        	}
					}
				}
				// Checked before the result, so a build cancelled by onStartCommand or onDestroy
				// reports CANCELLED_EXPANDING even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, standardPlaylistBuilderId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is told with the standard playlist, before the static slot is
					// switched to the expanded one below.
					AudioService.onPlaylistExpanded(standardPlaylist);
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Done expanding the playlist, now store it in our static variable
			        // so it can be retrieved later.
			        Audio470083_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
			        if (expandedPlaylist != null) {
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// Sent only after setLoadedPlaylist, so receivers asking for the loaded
						// playlist get the expanded one.
						broadcaster.sendBroadcast(broadcastIntent);
					}
			        // Saving runs afterwards on this same worker thread, moving status to SAVING
			        // and then SAVED or ERROR_SAVING with its own broadcast.
			        if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, standardPlaylistBuilderId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Save the loaded playlist to file
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static slot holds, expanded or not; with nothing stored,
			// savePlaylist reports ERROR_SAVING.
			Playlist expandedPlaylist = Audio470083_PlaylistManager.getLoadedPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(expandedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}
	
	
    /**
     * Returns null when the load is cancelled, stale, missing or fails. Each case
     * except a cancelled one sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	long age;
    	Playlist playlist = null;
    	// Replaces the shared loader field before reading, so a CANCEL or onDestroy during the
    	// load reaches this instance.
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
	        try {
	        	// Start loading the saved playlist from disk
	        	long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here, leaving LOADING, and returns
				// null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check if playlist is too old
					age = (loadTime-loader.lastModified);
					// maxAge 0 or below disables the check. With maxAge 86400000 and lastModified
					// 90000000 ms before loadTime, age 90000000 exceeds maxAge, so STALE; a
					// negative age, a file time later than loadTime, is also STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before the IOException one because FileNotFoundException
				// extends IOException; a missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

    
    /**
     * Writes through a new PlaylistLoader wrapping the playlist, which also replaces the shared
     * loader field. Success broadcasts SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {					
				// Save playlist to disk
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	
    /**
     * EXTRA_STATUS comes from the status field, so every caller sets the failure status first; a
     * null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
    }


	/**
	 * Max age 0 turns off the stale check in loadPlaylist, so a load started with this intent
	 * accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio470083_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio470083_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
}
