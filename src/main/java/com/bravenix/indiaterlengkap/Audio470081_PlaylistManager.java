/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so other components can poll it through the static
 * readStatus helpers. The last loaded or expanded playlist lives in a static field, and expand and
 * save read it, so they depend on an earlier load or on setCurrentPlaylist. Cancel requests are
 * intercepted in onStartCommand on the main thread, where they flag the current loader and
 * builder.
 */
package com.bravenix.indiaterlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.indiaterlengkap.Playlist.PlaylistBuilder;
import com.bravenix.indiaterlengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlist data.
 */
public class Audio470081_PlaylistManager extends IntentService 
{	
	/**
	 * Common prefix for the action and broadcast names below.
	 */
	static final String 
			ACTIONS_BASE = "com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.";
	
	static final String 
			ACTION_LOAD = ACTIONS_BASE + "action.LOAD",
			ACTION_EXPAND = ACTIONS_BASE + "action.EXPAND",
			ACTION_SAVE = ACTIONS_BASE + "action.SAVE",
			ACTION_CANCEL = ACTIONS_BASE + "action.CANCEL";
	
	static final String
			BROADCAST_PLAYLIST_LOADED = ACTIONS_BASE + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_BASE + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = ACTIONS_BASE + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = ACTIONS_BASE + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = ACTIONS_BASE + "broadcast.ERROR";
	
	static final String
			EXTRA_FILENAME = "com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.bravenix.indiaterlengkap.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_FILES_RES_ID = "com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_MAX_AGE_MILLISECS = "com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_STATUS = "com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS";	
	
	/**
	 * Preference file and key where setStatus stores the status enum's name.
	 */
	static final String
			SHARED_PREFS_NAME = "com.bravenix.indiaterlengkap.Audio470081.PlaylistManager",
			SHARED_PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcaster;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load, save or expand replaces these, so a cancel reaches only the most recent job.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	/**
	 * Nothing here sets this back to false, so once set it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives the service instance, which stops itself when its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	public Audio470081_PlaylistManager() {
		super("Audio470081_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A save in progress is left to finish, while a pending or running load is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (builder != null)
		{
			if (builder.isRunning() || builder.isPending())
				builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
					
			// Cancel is handled here, before queueing, because onHandleIntent runs intents one
			// after another and would only see it after the job it should stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				stopSelf();
			}			
		}

		// Every intent, including cancel, is still queued for onHandleIntent, where cancel does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// disables the age check.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
	
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked after loading returns, so a cancelled load reports
					// an error even if a playlist was read.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// A null playlist means the status is now STALE, NOT_FOUND or ERROR_LOADING,
					// or it is still LOADING after a failed load. The NOT_LOADED broadcast carries
					// that status so receivers can tell these cases apart.
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						return;
					}

					Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcaster.sendBroadcast(broadcastIntent);
				} 
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;					
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null)
				{	
					final String id = playlist.id;
	
					// Missing ids default to 0, which is not a valid resource id; all four arrays
					// are handed to addTracks together.
					final int	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
								titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
								descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
								trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);										
		
					final String filename = intent.getStringExtra(EXTRA_FILENAME);				
					// A null filename passes this test, but savePlaylist rejects it later and
					// broadcasts ERROR_SAVING.
					final boolean save = 
							!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
	
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);					
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						
						if (res != null)
						{
							builder = new PlaylistBuilder(playlist.id, playlist.name);
		
							if (builder != null)
							{
								final String[]	files = res.getStringArray(filesResId),
												titles = res.getStringArray(titlesResId),
												descriptions = res.getStringArray(descriptionsResId),
												trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies position, storage and playback modes so the expanded
								// playlist keeps the original's settings.
								builder.path = playlist.path;
								builder.currentIndex = playlist.currentIndex;
								builder.inMemory = playlist.inMemory;
								builder.playbackOrder = playlist.playbackOrder;
								builder.repeatMode = playlist.repeatMode;

								expanded = 
										builder
										.addTracks(files, titles, descriptions, trackTypes)										
										.build();
							}
						}
					}

					// Builder cancellation is checked before success, so a cancelled build never
					// becomes the current playlist.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, id);
					}
					else if (expanded != null)
					{					
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(playlist);
						
						if (expanded != null)
						{
							Intent broadcastIntent = new Intent();
	
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							currentPlaylist = expanded;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}
	
						// Saving runs only after the EXPANDED broadcast, so the final status
						// becomes SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(expanded, filename);
					}	
					else
					{	
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}	
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist broadcasts an ERROR_SAVING error.
				final Playlist playlist = currentPlaylist; 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{

			}
		}
	}

	private Playlist loadPlaylist(final String id, final long maxAge)
	{
		Playlist result = null;
		loader = new PlaylistLoader();

		if (loader != null)
		{			
			try 
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, id);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long lastModified = loader.lastModified; 
					final long age = now - lastModified;
					
					// A negative age, meaning a modification time in the future, also counts as
					// stale, and a maxAge of 0 or less turns the check off. For example, a file
					// changed two days ago gives age 172800000, which exceeds the one-day default,
					// so the result is STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} 
			catch (final FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{	
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the field, so onDestroy and cancel see the save rather
			// than an earlier load.
			loader = new PlaylistLoader(playlist);

			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcaster.sendBroadcast(broadcastIntent);
				
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached when the arguments are null or empty, or when the save threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		
		final SharedPreferences preferences = 
				getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored name matches no
	 * enum constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = 
				contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

		if (preferences != null)
		{
			if (preferences.contains(SHARED_PREFS_KEY_STATUS))
			{
				final String name = 
						preferences.getString(
								SHARED_PREFS_KEY_STATUS, 
								PlaylistStatus.UNKNOWN.name());
				
				result = PlaylistStatus.valueOf(name);
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) 
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio470081_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return result;
	}
	
	/**
	 * The broadcast carries whatever status was set just before the call.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcaster.sendBroadcast(broadcastIntent);		
	}

	public static String getActionsBase()
	{
		return ACTIONS_BASE;
	}
}
