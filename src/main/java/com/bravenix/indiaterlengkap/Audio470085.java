/*
 * Runs a playlist screen for audio tracks: it lists the tracks in a RecyclerView, drives a bound
 * AudioService through start intents for play, pause, next, previous and seek, and reflects the
 * service's state through local broadcasts. The playlist is built in one of two ways. For plain
 * playlists it is built directly from four resource arrays. For expandable playlists it is loaded,
 * expanded and saved by Audio470085_PlaylistManager, which hands results back through its static
 * current playlist plus a broadcast. onStart binds the audio and cache services and registers
 * three receivers, and onStop saves, unbinds and unregisters them again, so the two callbacks must
 * stay paired. Shuffle and repeat modes live in a fixed-name preferences file, while the list
 * scroll position lives in this activity's own preferences. Context menu actions cover track info
 * dialogs, setting a ringtone through a two-step permission flow, sharing, and cache downloads.
 */
package com.bravenix.indiaterlengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons, and as the adapter's item click and
 * context menu listener; refreshPlaylistAdapter passes this three times when it creates the
 * adapter.
 */
public class Audio470085 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean sharedFlag = true;

	/**
	 * The value -1 means not yet resolved; onCreate replaces it with the app's default theme
	 * color, which is later passed to AppInfo.getAppName when building fallback share text.
	 */
	int themeColor = -1;

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material"); 
	}
	
	@Override
	public String[] getParentClassNamesArray() { 
		return getResources().getStringArray(com.bravenix.indiaterlengkap.R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.bravenix.indiaterlengkap.R.string.Audio470085_activity_title);
	}
	
	@Override
	protected void setContentView()	{
	    setContentView(com.bravenix.indiaterlengkap.R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Must be obtained before onStart, which registers all three receivers through this
	    // manager; onStop unregisters them through the same instance.
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(com.bravenix.indiaterlengkap.R.string.Audio470085_activity_title);

		// Inflate the ViewStub for music controls.
		ViewStub viewStub = (ViewStub)findViewById(com.bravenix.indiaterlengkap.R.id.music_controls);  
	  	if (viewStub != null) {
	  		viewStub.setLayoutResource(com.bravenix.indiaterlengkap.R.layout.music_controls); 
	  		// View.NO_ID lets the inflated root keep the id from its own layout. Later
	  		// lookups of music_controls depend on that layout's root id.
	  		viewStub.setInflatedId(View.NO_ID);
	  		if (viewStub.inflate() == null) {
	  			viewStub.setVisibility(View.GONE);
	  		}
	  	}

		// Play and pause are cached in fields because setPlayButtonsVisible toggles them on every
		// state change; prev, next, shuffle and repeat only need their listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.bravenix.indiaterlengkap.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
	    if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.bravenix.indiaterlengkap.R.id.pause);
	    }
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(com.bravenix.indiaterlengkap.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(com.bravenix.indiaterlengkap.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(com.bravenix.indiaterlengkap.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(com.bravenix.indiaterlengkap.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must provide this recycler, because playTrack, the receivers and the button
		// handlers call getAdapter on it without a null check.
		recyclerView = (RecyclerView)findViewById(com.bravenix.indiaterlengkap.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getDefaultThemeColor(this);
		}

		// True when the previous instance was showing the track info dialog or still fetching
		// track info; it makes the playlist load below pass an age limit of 0.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item here marks a fetch that was in progress; when the managed progress
			// dialog 3 is restored, onPrepareDialog starts the fetch again from this field.
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				restoringTrackInfo = true;
			}
		    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    statusText = savedInstanceState.getString("StatusText");
		    // Puts the saved title back on screen at once, before the service reconnects and
		    // updatePlaybackUi may overwrite it.
		    if (statusText != null) {
			    setTrackTitle(statusText);
		    }
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no autoplay was requested. Any index of 0 or more is played once the
			// service and playlist are both available, and not again when the screen is recreated.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		// While the manager is busy, the playlist arrives later through PlaylistManagerReceiver,
		// so this branch only runs when nothing is in flight.
		if (!Audio470085_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.bravenix.indiaterlengkap.R.array.Audio470085_track_types, com.bravenix.indiaterlengkap.R.array.Audio470085_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Worked value: 24*60*60*1000 = 86,400,000 ms, one day; 0 is passed instead when
				// track info is shown or being restored.
				long maxAge = ((showingTrackInfo || restoringTrackInfo) ? 0 : 24*60*60*1000);
				loadPlaylist(maxAge);
			}
			else {
				// Non-expandable playlists are built synchronously. The path and id match those
				// set in expandPlaylist, so both ways of building give playlists with the same
				// identity fields.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio470085/playlist_899008_714185_470085";
				builder = builder.addTracks(
						this,
						com.bravenix.indiaterlengkap.R.array.Audio470085_track_files,
						com.bravenix.indiaterlengkap.R.array.Audio470085_track_titles,
						com.bravenix.indiaterlengkap.R.array.Audio470085_track_descriptions,
						com.bravenix.indiaterlengkap.R.array.Audio470085_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.playbackOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				
				// Creates the adapter at once. Autoplay cannot fire here on a first create because
				// audioService is only set once the binding from onStart connects.
				refreshPlaylistAdapter();
			}
		}
		else {
			// On a fresh create the refresh action depends on whether the playlist is expandable;
			// after recreation needRefreshAction already came from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.bravenix.indiaterlengkap.R.array.Audio470085_track_types, com.bravenix.indiaterlengkap.R.array.Audio470085_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the options menu does not exist yet, this only sets startProgressWhenReady, and
			// onCreateOptionsMenu starts the animation later.
			if (Audio470085_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(com.bravenix.indiaterlengkap.R.id.contentAdLayout));

		// Remember the initial display rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyColors derive the tints from the toolbar theme, since no palette
		// swatch has arrived yet.
		applyColors(-1);
	}

	/**
	 * Resolves two tints and applies them to the controls. The argument -1 means take the toolbar
	 * theme's text color; any other value is used as is. Because opaque white is also -1 as an
	 * int, white cannot be passed explicitly. If the theme attribute is missing and -1 is passed,
	 * primaryTint keeps its previous value.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getResourceId(this, com.bravenix.indiaterlengkap.R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				Context themedContext = ThemeUtils.getThemed(this, toolbarThemeResId);
				primaryTint = ThemeUtils.getTextColor(themedContext);
			}
		}
		else {
			primaryTint = color;
		}

		// Default to same solid color as primary.
		secondaryTint = primaryTint;
		// The secondary tint, used for inactive shuffle and repeat indicators, comes from the
		// themed secondary text color computed from primaryTint; without a toolbar theme it stays
		// equal to the primary tint.
		int toolbarThemeResId = ThemeUtils.getResourceId(this, com.bravenix.indiaterlengkap.R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			Context themedContext = ThemeUtils.getThemed(this, toolbarThemeResId);
			secondaryTint = ThemeUtils.getSecondaryTextColor(themedContext, primaryTint);
		}

		ImageView playImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(primaryTint);
		}
		TextView timeCurrentTextView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(primaryTint);
		}
		ImageView prevImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(com.bravenix.indiaterlengkap.R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(primaryTint);
		}
	}

	/**
	 * Last palette swatch applied as the music controls' background; it is set only when a swatch
	 * other than -1 arrives.
	 */
	private int toolbarBackgroundColor;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// The swatch color itself is used as the controls' background color. -1 leaves the
		// background unchanged but still re-tints.
		if (swatchColor != -1) {
			toolbarBackgroundColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(com.bravenix.indiaterlengkap.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarBackgroundColor);
			}
		}

		applyColors(textColor);
	}

	/**
	 * Lower-cases the literal, so the result is always "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Re-reads the playback type preference on every start, so a change made elsewhere takes
	 * effect when the screen returns.
	 */
	@Override
  	protected void onStart() {
	    super.onStart();

		playbackType = PodcastPreferences.getPlaybackType(this);

	    // serviceBindingStarted blocks a second bindService while a connection is still pending;
	    // onStop clears both flags after unbinding.
	    if (!serviceBound && !serviceBindingStarted) {
	    	serviceBindingStarted = true;
	    	Intent intent = new Intent("com.bravenix.indiaterlengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	    }
		// The cache service connection is made on every start; once connected, it selects the
		// cache files and starts CacheStateTask.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// A receiver is created only when its field is null, and onStop nulls each one after
		// unregistering it, so each start registers every receiver exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.bravenix.indiaterlengkap.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new Receiver object.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new Receiver object.
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Create a new Receiver object.
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// After a restart audioService still holds the previous reference, because only onDestroy
		// clears it, so the controls reflect the service before the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * For expandable playlists, re-reads the manager's saved status: EXPANDED triggers a new
	 * expansion, SAVED reloads the file when it is at most 86,400,000 ms old, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio470085_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Try to reload saved playlist if it's from within the past 24 hours.
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves on every pause so the list position and current track survive even if the process is
	 * later killed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// Save player state to persistent storage.
		savePlaybackState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(com.bravenix.indiaterlengkap.R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable playlist to a file.
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; expandPlaylist sets
			// SAVE_AFTER_EXPANDING on its request.
			if (!Audio470085_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}

		// Cancelling makes the task's loop stop early and its onPostExecute skip the adapter
		// refresh.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Unbinds even when only a binding was started and had not connected yet, so a pending
		// connection is released too.
		if (serviceBound || serviceBindingStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindingStarted = false;
		}
		if (cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again later: updatePlaybackUi re-finds the seek bar and
		// setTrackTitle re-finds the title view.
		trackTitleView = null;
		seekBar = null;
		// The blink starts again from onServiceConnected when the screen comes back paused.
		stopTitleBlink();
		stopRefreshAnimation();
	}

	/**
	 * Runs after onSaveInstanceState, so clearing gettingTrackInfo here does not lose the item
	 * already written to the bundle.
	 */
	@Override
	protected void onDestroy() {
	    if (trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
	    gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Marks that the activity is being torn down for a configuration change; the flag is cleared
	 * in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here must match the key read in onCreate; renaming one side silently drops
	 * that value on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog view exists. Otherwise no
		// TrackInfoScrollY is written, and onCreate then falls back to 0.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts a background expansion of the playlist. Completion is signalled by a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver stops the refresh
	 * animation on either.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470085_PlaylistManager.class);

		// The playlist published here carries only identity and modes, with no tracks; the track
		// arrays travel as resource ids in the intent extras below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio470085/playlist_899008_714185_470085";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio470085_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID", com.bravenix.indiaterlengkap.R.array.Audio470085_track_files);
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID", com.bravenix.indiaterlengkap.R.array.Audio470085_track_titles);
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bravenix.indiaterlengkap.R.array.Audio470085_track_descriptions);
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bravenix.indiaterlengkap.R.array.Audio470085_track_types);
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470085_playlist.json");
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The current playlist must be published before the service starts, because the service is
		// handed the playlist through that static slot.
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Installs or updates the adapter, restores the saved scroll row, then runs any pending
	 * autoplay. Autoplay waits for both a playlist and a connected service, so this method and
	 * onServiceConnected each try it and whichever runs second plays it.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
		    return;
		}
		
		// The first call creates the adapter with this activity as click and context menu
		// listener; later calls only swap the playlist inside the existing adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.bravenix.indiaterlengkap.R.layout.audio_list_row_audio470085));
		}
		else {
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (listAdapter != null) {
				listAdapter.setPlaylist(playlist);
			}
		}

	    // listIndex is written by savePlaybackState into the same activity-scoped preferences;
	    // with no saved value the list scrolls to row 0.
	    SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
	    if (playerPrefs != null) {
	    	int listIndex = playerPrefs.getInt("listIndex", 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(listIndex);
			}
	    }
	    
	    // A service that is already playing is never interrupted. Example: launched with
	    // AutoPlayTrack 2 while the service plays another playlist, nothing starts, and the index
	    // is still reset to -1 so it is not retried.
	    if (playlist != null && audioService != null) {
	    	if (autoPlayTrackIndex >= 0) {
	    		boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
					playTrack(autoPlayTrackIndex);
				}
	    		autoPlayTrackIndex = -1;
	    		autoPlayPending = false;
	    	}
	    	else if (autoPlayPending) {
	    		boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistMatches)) {
					playTrack(0);
				}
	    		autoPlayPending = false;
	    	}
	    }
	}
	
    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer laid
     * out, are ignored.
     */
    @Override
	final public void onItemClick(int position) {
    	if (position < 0)
    		return;
    	
		// Play the selected track.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Moves the local playlist's current index first so the list shows the selection. Nothing is
     * sent while audioService is null or the adapter has no item at the index, although the index
     * has already moved.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The adapter is read without a null check on recyclerView, so this must not run before
		// onCreate has found the recycler.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setResumePending(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", index);
				startService(intent);

				trackTitleView = null;
				// If the binding was dropped, the play intent itself is used to bind again, and
				// onServiceConnected refreshes the UI; otherwise the UI is refreshed immediately.
				if (!serviceBound) {
					serviceBindingStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
    }
	
	/**
	 * Most UI updates and every AudioServiceReceiver branch are gated on this check, so playback
	 * of a playlist from another screen does not drive these controls.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item id carries the track position and its group id carries the action
	 * constant; onContextItemSelected decodes both.
	 */
	@Override
	final public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem playlistItem = playlist.getItem(position);
			if (playlistItem != null) {
				menu.setHeaderTitle(playlistItem.title);
				menu.add(Audio470085.MENU_TRACK_INFO, position, 0, com.bravenix.indiaterlengkap.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.bravenix.indiaterlengkap.R.string.audio_context_menu_title);
			}
			// Ringtone needs a phone radio; notification and alarm sounds do not.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(Audio470085.MENU_RINGTONE, position, 0, com.bravenix.indiaterlengkap.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(Audio470085.MENU_NOTIFICATION_SOUND, position, 0, com.bravenix.indiaterlengkap.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(Audio470085.MENU_ALARM_SOUND, position, 0, com.bravenix.indiaterlengkap.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(Audio470085.MENU_SHARE, position, 0, com.bravenix.indiaterlengkap.R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Items with id -1, and any group not handled below, fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
						// Showing dialog 3 is what starts the fetch, because onPrepareDialog reads
						// gettingTrackInfo and launches the matching task.
						gettingTrackInfo = audioItem;
						showDialog(3);
					}
				}
				return true;
			// The ringtone, notification and alarm cases share one flow: first the write-settings
			// grant via requestSettingsPermission and onActivityResult, then the storage
			// permission via requestTrackPermission.
			case MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackPermission(Audio470085.MENU_RINGTONE, position);
					}
					else {
						requestSettingsPermission(Audio470085.MENU_RINGTONE, position);
					}
				}
				return true;
			case MENU_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackPermission(Audio470085.MENU_NOTIFICATION_SOUND, position);
					}
					else {
						requestSettingsPermission(Audio470085.MENU_NOTIFICATION_SOUND, position);
					}
				}
				return true;
			case MENU_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackPermission(Audio470085.MENU_ALARM_SOUND, position);
					}
					else {
						requestSettingsPermission(Audio470085.MENU_ALARM_SOUND, position);
					}
				}
				return true;
			// Shares text built from the long-pressed item, not from whatever the service is
			// currently playing.
			case MENU_SHARE:
				if (shareMenuEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String message = buildShareText(audioItem);
							if (message.length() == 0) {
								message = getString(com.bravenix.indiaterlengkap.R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			// Queues a download that starts playback when finished. Live streams and items that
			// are not downloadable are silently ignored.
			case MENU_DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					// Track is in the playlist.
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())) {
						// Each PendingIntent takes its own request code from RequestCodes.next, so
						// it is not matched against an earlier token with the same code.
						final int requestCode = RequestCodes.next();
						final Playlist thisPlaylist = playlist;
						String title = audioItem.title;

						// The play intent carries the track index, player type, playlist id, the
						// manager's action prefix, the title when present, and a pending load
						// intent for the saved playlist JSON.
						Intent playIntent = new Intent("com.bravenix.indiaterlengkap.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
						if (thisPlaylist != null) {
							playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio470085_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							playIntent.putExtra("com.bravenix.indiaterlengkap.extra.TITLE", title);
						}
						Intent loadIntent = Audio470085_PlaylistManager.createLoadIntent(this, "Audio470085_playlist.json");
						playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						// With a live connection the download is enqueued directly; otherwise a
						// DOWNLOAD intent with AUTOPLAY true and the same pending play intent
						// starts the cache service.
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								// We have a connection to the service.
								audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			    return true;

			// Same eligibility checks as the autoplay variant, but the download is requested
			// without any play intent, and the fallback intent sets AUTOPLAY to false.
			case L_MENU_DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())) {
						if (audioCacheService != null) {
							// We have a connection to the service.
							audioCacheService.requestDownload(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
			    return true;

			// Cancelling needs a live cache connection; there is no intent fallback as there is
			// for downloading.
			case MENU_CANCEL_DOWNLOAD_TO_CACHE:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// We have a connection to the service.
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
			    return true;

			case MENU_CHOOSE_TRACK_FROM_PLAYLIST:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
			    return true;

			case L_MENU_CHOOSE_TRACK_FROM_PLAYLIST:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				return true;

			// Pause and stop act only when the service plays this playlist and the long-pressed
			// row is its current track; otherwise the item does nothing.
			case MENU_PAUSE_CURRENT_TRACK_FROM_PLAYLIST:
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (servicePlaylistMatches && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				return true;

			case MENU_STOP_CURRENT_TRACK_FROM_PLAYLIST:
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (servicePlaylistMatches && playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				return true;

			// Rewinding the current track seeks the service to 0 and resets its stored progress.
			// Any other track only has its stored progress reset, which needs the cache service.
			// The list is refreshed whenever something changed.
			case MENU_REWIND_CURRENT_TRACK_FROM_PLAYLIST:
				if ((audioService != null) && (playlist != null)) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean needsUpdate = servicePlaylistMatches && playlist.isCurrentIndex(position);
					if (needsUpdate) {
						audioService.errorCount = 0;
						audioService.setResumePending(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						}
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getTrackKey(position), 0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			// With a connection the cached copy is deleted directly; otherwise a DELETE intent
			// carrying the uri starts the cache service.
			case MENU_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// We have a connection to the service.
							audioCacheService.deleteCached(audioItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
			    return true;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending action and track. The permission request code is the menu constant
	 * itself (1, 2 or 3), so onRequestPermissionsResult can tell which sound type to set.
	 */
	private void requestTrackPermission(int menuItemId, int trackIndex) {
		pendingAction = menuItemId;
		pendingTrackIndex = trackIndex;
		// Three outcomes: explain and re-request, request directly, or act at once when already
		// granted. Every way out that does not wait for a result clears the pending pair.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(com.bravenix.indiaterlengkap.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Try again to request the permission.
									ActivityCompat.requestPermissions(Audio470085.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingAction = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuItemId);
			}
		}
		else {
			// Permission has already been granted.
			switch (menuItemId) {
			// Maps each menu constant to its RingtoneManager type; any other id sets nothing and
			// only clears the pending state.
			case Audio470085.MENU_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case Audio470085.MENU_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case Audio470085.MENU_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingAction = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * without a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Only the first grant result is checked, because a single permission is requested. The
	 * pending pair is cleared after every result, including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case Audio470085.MENU_RINGTONE: {
				if (grantResults.length > 0
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case Audio470085.MENU_NOTIFICATION_SOUND: {
				if (grantResults.length > 0
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case Audio470085.MENU_ALARM_SOUND: {
				if (grantResults.length > 0
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingAction = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the user to allow modifying system settings. On OK the system settings screen opens for
	 * this package, and onActivityResult resumes with the same pending action and track.
	 */
	private void requestSettingsPermission(int menuItemId, int trackIndex) {
		pendingAction = menuItemId;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(com.bravenix.indiaterlengkap.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Launch settings, allowing user to make a selection.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI is a literal here; it must match the application id,
							// or the settings screen opens for another app or fails.
							intent.setData(Uri.parse("package:com.bravenix.indiaterlengkap"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Request code for the settings screen; onActivityResult switches on it.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Before API 23 there is no runtime write-settings grant, so the method returns true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Holds a stream uri that hasNewHtml reports as having nothing new. It is saved and restored
	 * with the instance state, and is volatile because other threads may read it.
	 */
	volatile String lastBadHtml;

	/**
	 * Package-visible hooks for resetting the fetch state, the dialog scroll offset, and the
	 * loading dialog 3.
	 */
	void clearTrackInfoState() { trackInfoTask = null; gettingTrackInfo = null; }
	void prepareTrackInfo() { trackInfoScrollY = 0; }
	void hideTrackInfoLoading() { removeDialog(3); }

	/**
	 * Can be called from a background task callback, so the UI work is posted to handler, which
	 * belongs to the thread that created this activity. The task fields are cleared at once,
	 * before the post runs.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    	trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// With no stream metadata (null, or the same object that ShoutcastInfo.empty()
					// returns), the dialog shows the item's own title and no stream section.
					if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						// Example: item title "Radio A" and song title "Song B" give "Radio A", a
						// blank line, then "Song B" as the title text.
						String LINE_SEPARATOR = System.getProperty("line.separator");
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + LINE_SEPARATOR + LINE_SEPARATOR + shoutcastInfo.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// Five lines: online or offline (status other than 0 counts as online),
						// current and unique listeners, peak listeners, maximum listeners, then
						// bitrate.
						trackInfoShoutcast =
								getString((shoutcastInfo.status != 0) ? com.bravenix.indiaterlengkap.R.string.metadata_status_online : com.bravenix.indiaterlengkap.R.string.metadata_status_offline) + LINE_SEPARATOR +
								getString(com.bravenix.indiaterlengkap.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + LINE_SEPARATOR +
								getString(com.bravenix.indiaterlengkap.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + LINE_SEPARATOR +
								getString(com.bravenix.indiaterlengkap.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + LINE_SEPARATOR +
								getString(com.bravenix.indiaterlengkap.R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for this kind of lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
    }
	
	/**
	 * True for a non-null uri that differs from lastBadHtml. Example: lastBadHtml null and uri "a"
	 * gives true; a null uri always gives false.
	 */
	private boolean hasNewHtml(String streamId) {
		return (streamId != null) && !streamId.equals(lastBadHtml);
	} 
	
	/**
	 * Managed dialogs are created once per id and then filled in onPrepareDialog on each show. Id
	 * 2 is the track info dialog and id 3 is the fetch progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			// The inflated view is kept in a field, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(com.bravenix.indiaterlengkap.R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(com.bravenix.indiaterlengkap.R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case 3:
			{
				// Cancelling the progress dialog cancels the running fetch; with no task running,
				// the dialog is only dismissed.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
	            progressDialog.setMessage(getString(com.bravenix.indiaterlengkap.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
	            progressDialog.setOnCancelListener(
	            		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
					            if (trackInfoTask != null) {
					            	trackInfoTask.cancel(true);
									trackInfoTask = null;
									gettingTrackInfo = null;
									removeDialog(3);
					            }
							}
						});
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Case 2 fills the track info view from the trackInfo fields; case 3 starts the fetch that
	 * later calls showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			// For each optional section, the heading, the divider line and the text are shown
			// together only when the text is non-empty, and all three are hidden otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					View heading;
					View line;
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(com.bravenix.indiaterlengkap.R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.artist_heading);
					line = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.album_heading);
					line = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.year_heading);
					line = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.shoutcast_heading);
					line = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.description_heading);
					line = trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog's layout pass;
							// scrolling before layout would have no content height to scroll
							// within.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.bravenix.indiaterlengkap.R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		// Chooses a fetch task by item kind: a live stream uses HtmlFetchTask, an asset uses
		// AssetInfoTask on a file descriptor, and any other file uses LocalInfoTask on its uri.
		// Each calls showTrackInfo when done.
		case 3:
			{
				final AudioItem audioItem = gettingTrackInfo;
				if (audioItem != null) {
					// A stream whose uri equals lastBadHtml skips the network fetch and shows the
					// dialog with empty metadata straight away.
					if (audioItem.trackType.isLiveStream()) {
						// Live stream.
						if (hasNewHtml(audioItem.uri)) {
							gettingTrackInfo = audioItem;
							TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
									showTrackInfo(audioItem, shoutcastInfo);
								}
							};
							HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
							trackInfoTask = htmlFetchTask;
							htmlFetchTask.execute(new String[]{audioItem.uri});
						}
						else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else {
						// Static file, either an asset or a local file.
						gettingTrackInfo = audioItem;
						// The task field is set before execute, so the progress dialog's cancel
						// listener can always reach the running task.
						TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(audioItem, shoutcastInfo);
							}
						};
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try {
								String fromUri = audioItem.uri;
								// Assets in a playlist folder are opened as folder + "/" + uri.
								// For example, folder "music" and uri "a.mp3" give "music/a.mp3".
								// A null or empty folder uses the uri alone, as does a playlist that
								// is still loading after a recreation.
								String prefix = playlist != null ? playlist.folder : null;
								String assetPath;
								if ((prefix != null) && !"".equals(prefix)) {
									assetPath = prefix + "/" + fromUri;
								}
								else {
									assetPath = fromUri;
								}
								// openFd throws IOException for a missing asset or one stored
								// compressed in the package; the catch below then dismisses the
								// dialog and shows an error toast.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
			        			trackInfoTask = null;
			        			gettingTrackInfo = null;
			        			if (handler != null) {
			        				handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
							    			Toast.makeText(Audio470085.this, com.bravenix.indiaterlengkap.R.string.error_get_track_info_failed, Toast.LENGTH_LONG).show();
										}
									});
			        			}
							}
						}
						else {
							LocalInfoTask localInfoTask = new LocalInfoTask(callback);
							trackInfoTask = localInfoTask;
				    		localInfoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else {
					// Reached when dialog 3 is shown with no item recorded, for example after the
					// fetch was cleared; the dialog is removed and an error toast shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
				    			Toast.makeText(Audio470085.this, com.bravenix.indiaterlengkap.R.string.error_get_track_info_failed, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE: {
				if (canWriteSettings()) {
					// Returning from the settings screen with the grant continues with the storage
					// permission step for the remembered track; without the grant, the pending
					// action is dropped.
					if (pendingAction != -1 && pendingTrackIndex != -1) {
						requestTrackPermission(pendingAction, pendingTrackIndex);
					}
				}
				else {
					pendingAction = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Defaults to true, so the answer is false only when a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				telephony = false;
			}
		}
		return telephony;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and a phone radio for the ringtone type only. SetRingtoneService then receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(final int trackIndex, final int type) {
		String sdState = Environment.getExternalStorageState();
	    if (!Environment.MEDIA_MOUNTED.equals(sdState)) {
	    	Toast.makeText(this, getString(com.bravenix.indiaterlengkap.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
	    }

		// Each failed check shows its own toast naming the reason; only the full pass starts the
		// service.
		if (playlist != null) {
			final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (!audioItem.trackType.isLiveStream()) {
					if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, getString(com.bravenix.indiaterlengkap.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(com.bravenix.indiaterlengkap.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(com.bravenix.indiaterlengkap.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(com.bravenix.indiaterlengkap.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
	 * item then gets a space and its uri appended. Without a title, only the uri is used. The
	 * result is always passed through the listening_to format.
	 */
	private String buildShareText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}

				// Only remote items have their uri appended, since a local path would mean nothing
				// to the recipient.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				message += title;
			}
			else {
				String uri = audioItem.uri;
				if ((uri != null) && uri.length() > 0) {
					message += audioItem.uri;
				}
			}
		}
		message = getString(com.bravenix.indiaterlengkap.R.string.listening_to, message);
		return message;
	}

    /**
     * Play sends the playlist's current index, or 0 when there is no playlist. Prev and next drive
     * the service only while it plays this playlist; otherwise they just move the local selection.
     */
    @Override
	public void onClick(View v) {
    	if (v != null) {
    		final int id = v.getId();
    		if (id == com.bravenix.indiaterlengkap.R.id.play) {
    			if (audioService != null) {
    				audioService.setPlaylist(playlist);
    				audioService.errorCount = 0;
    				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    				intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
    				startService(intent);
    				getEventName();
    				getActivityTitleForAnalytics();
    			}
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.pause) {
    			if (audioService != null)
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.stop) {
    			if (audioService != null)
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					Playlist playlist = this.playlist;
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// naming the new state.
				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(com.bravenix.indiaterlengkap.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(com.bravenix.indiaterlengkap.R.string.audio_shuffle_is_off));
				}
    		}
    		else if (id == com.bravenix.indiaterlengkap.R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.bravenix.indiaterlengkap.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.bravenix.indiaterlengkap.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.bravenix.indiaterlengkap.R.string.repeat_is_off));
						break;
				}
    		}
    	}
	}

	/**
	 * The share item is pinned to the toolbar when enabled and removed otherwise; the refresh item
	 * survives only when a refresh action is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.bravenix.indiaterlengkap.R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(com.bravenix.indiaterlengkap.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.bravenix.indiaterlengkap.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(com.bravenix.indiaterlengkap.R.id.share);
		}

		// The refresh item is stored for the refresh animation, and a start deferred through
		// startProgressWhenReady runs now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.bravenix.indiaterlengkap.R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(com.bravenix.indiaterlengkap.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entry that matches the saved shuffle and repeat modes; an unknown repeat
	 * mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(com.bravenix.indiaterlengkap.R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleMenu = menuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaybackOrder playlistMode = getShuffleMode();
				int menuId = (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL) ? com.bravenix.indiaterlengkap.R.id.shuffle_mode_off : com.bravenix.indiaterlengkap.R.id.shuffle_mode_on;
				menuItem = shuffleMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(com.bravenix.indiaterlengkap.R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatMenu = menuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					case OFF:
						menuId = com.bravenix.indiaterlengkap.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = com.bravenix.indiaterlengkap.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = com.bravenix.indiaterlengkap.R.id.repeat_mode_all;
						break;
					default:
						menuId = com.bravenix.indiaterlengkap.R.id.repeat_mode_off;
						break;
				}
				menuItem = repeatMenu.findItem(menuId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handlers that set result to false let the superclass see the item too, as the shuffle
	 * entries always do and the repeat entries do when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
		switch (item.getItemId()) {
		case com.bravenix.indiaterlengkap.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			result = false;
	    	break;
		case com.bravenix.indiaterlengkap.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
			result = false;
	    	break;
		case com.bravenix.indiaterlengkap.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				result = false;
			}
			break;
		case com.bravenix.indiaterlengkap.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				result = false;
			}
			break;
		case com.bravenix.indiaterlengkap.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				result = false;
			}
			break;
	    case com.bravenix.indiaterlengkap.R.id.goto_current_track:
	    	Toast.makeText(this, com.bravenix.indiaterlengkap.R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	break;
	    // Saves the list position and player state before the expansion replaces the playlist.
	    case com.bravenix.indiaterlengkap.R.id.refresh:
	    	savePlaybackState();
	    	expandPlaylist();
	    	getEventName();
	    	getActivityTitleForAnalytics();
	    	break;
	    
	    case com.bravenix.indiaterlengkap.R.id.stop:
	    	if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		break;

	    case com.bravenix.indiaterlengkap.R.id.share:
			{
				String message = "";
				// Prefers the service's now-playing text, skipping the no_track placeholder and
				// adding the uri for a remote item; with no service track, it uses the local
				// current item; with neither, it uses the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(com.bravenix.indiaterlengkap.R.string.no_track))) {
						message = getString(com.bravenix.indiaterlengkap.R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = buildShareText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(com.bravenix.indiaterlengkap.R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
			}
			break;

		default:
			result = false;
			break;
	    }
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Reads REPEAT_MODE from the player preferences file, defaulting to OFF when the key is
	 * missing. Enum.valueOf throws on a stored name that is not a constant. The playlist, service
	 * and OFF chain applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
	    SharedPreferences playerPrefs = getPlayerPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (playerPrefs != null) {
			String repeatModeName = playerPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
    	SharedPreferences playerPrefs = getPlayerPrefs();
		Playlist.PlaybackOrder shuffleMode = null;
		if (playerPrefs != null) {
			String playlistModeName = playerPrefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
			shuffleMode = Playlist.PlaybackOrder.valueOf(playlistModeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playbackOrder;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getPlaybackOrder();
			}
			else {
				shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * this activity's own preferences. refreshPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState() {
    	if (layoutManager != null) {
	    	// The layout manager returns -1 when no row is fully visible, for example on an empty
	    	// list; that case is stored as 0.
	    	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (listIndex == -1) {
	    		listIndex = 0;
	    	}

	    	SharedPreferences playerPrefs = getPreferences(MODE_PRIVATE);
		    if (playerPrefs != null) {
				SharedPreferences.Editor editor = playerPrefs.edit();
				if (editor != null) {
			    	// Save the current list position.
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
				    	// Save current player state.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
		    }
    	}
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Context menu group ids. 1, 2 and 3 also serve as permission request codes, so they must stay
	 * distinct from any other request codes this activity handles.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION_SOUND = 2;
	private static final int MENU_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_DOWNLOAD_TO_CACHE = 11;
	private static final int L_MENU_DOWNLOAD_TO_CACHE = 12;
	private static final int MENU_CANCEL_DOWNLOAD_TO_CACHE = 13;
	private static final int MENU_CHOOSE_TRACK_FROM_PLAYLIST = 14;
	private static final int L_MENU_CHOOSE_TRACK_FROM_PLAYLIST = 15;
	private static final int MENU_PAUSE_CURRENT_TRACK_FROM_PLAYLIST = 16;
	private static final int MENU_STOP_CURRENT_TRACK_FROM_PLAYLIST = 17;
	private static final int MENU_REWIND_CURRENT_TRACK_FROM_PLAYLIST = 18;
	private static final int MENU_DELETE_FROM_CACHE = 19;

	/**
	 * True from showTrackInfo until the dialog's OK or cancel; it is saved so the dialog content
	 * is refilled after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the track info dialog; it is restored in onPrepareDialog and reset to 0
	 * for each new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; non-null means a fetch is in progress, and it is
	 * parcelled across recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	AsyncLoadTask trackInfoTask;

	private View trackInfoView;

	/**
	 * True when the track arrays need the manager to expand them, as decided by
	 * Playlist.isExpandable in onCreate, or restored from the bundle.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
	
	/**
	 * Set when a refresh animation is requested before the options menu exists;
	 * onCreateOptionsMenu then starts it. It is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;

	private AudioCacheControl pendingTrackInfoLoader;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no pending action; otherwise these hold a menu constant and track index across the
	 * permission and settings screens.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;

	private PlaybackType playbackType = PlaybackType.STREAM;
	private Toast toast = null;
	private int primaryTint = -1 & ~0x20000000;
	private int secondaryTint = -1 & ~0x20000000;

	/**
	 * serviceBound is set on connection; serviceBindingStarted covers the gap between bindService
	 * and onServiceConnected.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindingStarted = false;

	/**
	 * Switches for the context menu entries and the toolbar share action; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Created when the activity is instantiated on the main thread, so runnables posted from
	 * background task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Kept after onStop and disconnection, and cleared only in onDestroy, so a restarted screen
	 * can use it before the new connection arrives.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Receives the service broadcasts registered in onStart, and ignores every one of them unless
	 * the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED".equals(action)) {
					// The broadcast must carry a STATE extra naming a PlaybackState constant;
					// valueOf throws for a missing or unknown name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.bravenix.indiaterlengkap.extra.STATE"));
					intent.getIntExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						setPlayButtonsVisible(true);
						stopTitleBlink();
						break;
					// Paused starts blinking the current time view; Preparing, Playing and Stopped
					// each stop it and leave the view visible.
					case Paused:
						setPlayButtonsVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// The seek bar may have been nulled in onStop, so it is looked up again before
					// being reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.bravenix.indiaterlengkap.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopTitleBlink();
						// A stopped service clears the title, unless it already shows the no_track
						// placeholder.
						if ((statusText != null) && !statusText.equals(getString(com.bravenix.indiaterlengkap.R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Every state change refreshes the list, so row indicators follow the
					// service's state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int position = intent.getIntExtra("com.bravenix.indiaterlengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder. A real text arriving while
					// the service is stopped and a non-placeholder title is showing becomes "",
					// which keeps the title blank after a stop.
					String nowPlayingText = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.NOW_PLAYING_TEXT");
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(com.bravenix.indiaterlengkap.R.string.no_track);
					}
					else {
						if ((audioService != null)
								&& (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							if ((statusText != null) && !statusText.equals(getString(com.bravenix.indiaterlengkap.R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				}
				else if ("com.bravenix.indiaterlengkap.broadcast.ERROR".equals(action)) {
					final String message = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Consumes both ringtone service outcomes without changing the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			}
			else if ("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED
	 * falls back to a fresh expansion, and only an expansion error changes the UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist; a service with no playlist counts as a match.
				boolean servicePlaylistMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio470085_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded playlist takes the saved repeat and shuffle modes, so a file
					// saved with other modes cannot override the user's choice.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					// Runs after the field is replaced, so the service's current track is carried
					// into the playlist that is now on screen.
					mergeServicePlaylistTrack(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writing the loaded playlist back refreshes the saved file with the modes and
					// index just applied.
					savePlaylistToFile();
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlaybackUi();

					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was saved, for example a file older than the age limit, so the
				// playlist is rebuilt by expanding it.
				expandPlaylist();
			}
			else if ("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The EXPANDED branch mirrors LOADED but does not save, because expandPlaylist
				// already requested SAVE_AFTER_EXPANDING. It also stops the refresh animation even
				// when no playlist came back.
				boolean servicePlaylistMatches = (audioService != null)
						&& ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio470085_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;

					mergeServicePlaylistTrack(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Playlist has been saved to a file. Nothing to do.
			}
			else if ("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
				// otherwise; only ERROR_EXPANDING changes the UI.
				String statusString = intent.getStringExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Last title shown, kept even when the view is missing. It is saved in the bundle and compared
     * against the no_track placeholder to decide whether to replace the title.
     */
    private String statusText;

    /**
     * Syncs the seek bar, times, title and buttons with the service. With no service, or one
     * playing another playlist, everything resets to the no-track state.
     */
    private void updatePlaybackUi() {
    	seekBar = (SeekBar)findViewById(com.bravenix.indiaterlengkap.R.id.seekbar);
	    if (seekBar != null) {
	    	if ((audioService != null) && isPlayingPlaylist()) {
	    		seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
	    			seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached yet, no title was
					// set, or the placeholder is showing, so an error message set by the receiver
					// is not overwritten.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(com.bravenix.indiaterlengkap.R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// The service reports -1 when it has no position; that case shows progress 0
					// and "0:00", and the same applies to the duration.
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
	    			// While playing, progressUpdater is posted on the seek bar and keeps
	    			// rescheduling itself every 1000 ms.
	    			if (audioService.isPlaying()) {
	    				seekBar.postDelayed(progressUpdater, 1000);
	    			}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	    		// Only user drags seek, and only while the service plays this playlist; progress
	    		// set by code is ignored here.
	    		seekBar.setOnSeekBarChangeListener(
	    				new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && (audioService != null)) {
					    		if (isPlayingPlaylist()) {
					    			audioService.seekTo(progress);
					    		}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
	    		setPlayButtonsVisible(audioService.isPlaying());
	    	}
	    	else {
	    		// The list is refreshed too, so rows no longer show a playing state for this
	    		// playlist.
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(com.bravenix.indiaterlengkap.R.string.no_track));
				stopTitleBlink();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	}
	    }
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAge milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
    	Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.action.LOAD", null, this, Audio470085_PlaylistManager.class);
    	intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470085_playlist.json");
		intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }

    /**
     * The static current playlist must be set before startService, because the manager saves
     * whatever playlist it finds there.
     */
    private void savePlaylistToFile() {
    	Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470085.PlaylistManager.action.SAVE", null, this, Audio470085_PlaylistManager.class);
    	intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470085_playlist.json");
    	// Hand the playlist to the playlist manager service.
		Audio470085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/**
	 * At most one of play and pause is visible. Pause shows only while playing and the service
	 * plays this playlist; otherwise play shows.
	 */
	private void setPlayButtonsVisible(boolean playing) {
		boolean showPause;
		if (playing && isPlayingPlaylist()) {
			showPause = true;
		}
		else {
			showPause = false;
		}

        if (playButton == null) {
	        playButton = (ImageButton) findViewById(com.bravenix.indiaterlengkap.R.id.play);
        }
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
	    if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.bravenix.indiaterlengkap.R.id.pause);
	    }
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Active shuffle uses the primary tint and sequential order uses the dimmer secondary tint;
	 * the SHUFFLE case keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
		ImageButton shuffleImageButton = (ImageButton) findViewById(com.bravenix.indiaterlengkap.R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Each mode sets its drawable and tint. ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS
	 * share the plain repeat icon and differ in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageButton = (ImageView) findViewById(com.bravenix.indiaterlengkap.R.id.indicator_repeat);
		if (repeatImageButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_repeat_one_black_24dp));
					repeatImageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(ThemeUtils.getColor(this, com.bravenix.indiaterlengkap.R.attr.colorPrimary));
					repeatImageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageButton.setImageDrawable(getResources().getDrawable(com.bravenix.indiaterlengkap.R.drawable.ic_repeat_black_24dp));
					repeatImageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service, the local playlist, the indicator and the preferences, in
	 * that order; the toast appears only for a non-empty message, so menu picks pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist every time, even when already shuffled. The
	 * service's playlist is reshuffled only when its order differs from the local one, or when
	 * there is no local playlist.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playbackOrder = shuffleMode;
			if (shuffleMode == Playlist.PlaybackOrder.SHUFFLE) {
				boolean needsUpdate = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (needsUpdate) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences playerPrefs = getPlayerPrefs();
		if (playerPrefs != null) {
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the visible text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Both time setters cache their view on first lookup and silently do nothing if the layout
     * lacks it.
     */
    private void setTotalTime(String timeString) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(timeString);
    	}
    }

    private void setCurrentTime(String timeString) {
    	if (timeCurrentView == null) {
    		timeCurrentView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(timeString);
    	}
    }

    /**
     * statusText is updated before the view lookup, so the saved title stays correct even when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
    	statusText = title;
    	if (trackTitleView == null) {
    		trackTitleView = (TextView)findViewById(com.bravenix.indiaterlengkap.R.id.track_title);
    	}
    	if (trackTitleView != null) {
    		trackTitleView.setText(title);
        }
    }

	/**
	 * Needs timeCurrentView, which setCurrentTime caches; it leaves the time visible so a stop
	 * never freezes it hidden.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible; titleBlinkOn starts
	 * false, so the first tick hides it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
			@Override
 			public void run() {
				if (timeCurrentView != null) {
			        if (titleBlinkOn) {
			        	timeCurrentView.setVisibility(View.VISIBLE);
			        }
			        else {
			        	 timeCurrentView.setVisibility(View.INVISIBLE);
			        }
			        titleBlinkOn = !titleBlinkOn;
			    }
			}
		});

	private boolean titleBlinkOn = false;

    /**
     * Refreshes the seek bar and current time, then reschedules itself 1000 ms later while the
     * service is playing. It stops once playback stops, the service reference is gone, or the seek
     * bar has been dropped in onStop.
     */
    private Runnable progressUpdater =
    	new Runnable() {
			@Override
			public void run() {
		    	if (audioService != null) {
		    		if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.format(position));
						}
						else {
							seekBar.setProgress(position);
							setCurrentTime("0:00");
						}
		    			if (audioService.isPlaying()) {
		    				seekBar.postDelayed(progressUpdater, 1000);
		    			}
		    		}
		    	}
			}
     	};

    private int lastRotation = -1;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it defers the start
	 * through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even without a menu item, so a later menu creation does not start a
	 * finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On connection the UI is refreshed and the playlists are reconciled: a service without a
	 * playlist receives this one, a service with the same playlist has its instance adopted so
	 * both share one current index, and a different playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			// The binder must be a ServiceBinder whose serviceRef yields the AudioService; a cast
			// failure throws here.
			audioService = (AudioService)((ServiceBinder) boundService).serviceRef.get();
			serviceBound = true;

			// Update the UI now that we have the service reference.
			updatePlaybackUi();

			if ((audioService != null) && isPlayingPlaylist()
					&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist yet.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setResumePending(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopting the service's instance, and giving the adapter that same instance,
					// makes index changes made by the service show in the list.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setResumePending(false);

					final PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (listAdapter != null) {
						listAdapter.setPlaylist(servicePlaylist);
					}
				}
				// Unlike refreshPlaylistAdapter, pending autoplay here plays without checking the
				// service state, then is consumed.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * Track requested by the launching intent, or -1 when none; it is consumed by whichever
     * autoplay attempt runs once the service and the playlist are both available.
     */
    private int autoPlayTrackIndex = -1;
	/**
	 * On connection the cache service selects the shared cache, merges this screen's cache file,
	 * and CacheStateTask reconciles cache records with the current playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			audioCacheService = (AudioCacheService)((ServiceBinder) boundService).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected before the merge is requested, so the merge has a
			// target.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.requestMerge("Audio470085_cache.dat");
			(cacheStateTask = new CacheStateTask()).host = Audio470085.this; cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingTrackInfoLoader = null;
		}
	};

	/**
	 * Set only in onServiceConnected; onStop unbinds the cache connection only while this flag is
	 * true.
	 */
	private boolean cacheServiceBound;

	/**
	 * The task currently running; onStop cancels it and sets the field to null.
	 */
	private CacheStateTask cacheStateTask;

	// True if the cache service knows the file and it exists on disk.
	private boolean cachedFileExists(String filename) {
		return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	/**
	 * Walks every playlist track and reconciles its cache record with the files on disk and with
	 * the service's playback state, then refreshes the list if anything changed. host must be set
	 * before execute, as cacheServiceConnection does.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio470085 host;

		@Override
		final protected Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a playlist or a cache connection, nothing is checked and the result is
			// false.
			if ((host.playlist != null) && (host.audioCacheService != null)) {
				boolean allowCache = CachePrefs.isCacheEnabled();
				boolean requeue = CachePrefs.isAutoDownloadEnabled();
				AudioService service = host.audioService;
				if (service != null) {
					boolean playlistMatches = host.playlist.isSamePlaylist(service.getPlaylist());
					// When the service plays another playlist, no track here counts as current,
					// and the status updates below stay gated on playlistMatches.
					AudioItem currentItem = playlistMatches ? service.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.size();
					// isCancelled is checked on every iteration, so a cancel from onStop ends the
					// walk at the next track.
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean thisTrackMatches = item.matches(currentItem);
						// A persisted record loses that flag when caching is off or its file is
						// gone. A DOWNLOADED record becomes persisted when its file exists, and is
						// reset to NONE otherwise.
						if (host.audioCacheService.isTracked(uri)) {
							// Clear the persisted flag if caching is off or the file is gone.
							CacheItem cacheItem = host.audioCacheService.getItem(uri);
							if (cacheItem.persisted) {
								boolean syncFile = allowCache && host.cachedFileExists(cacheItem.fileName);
								if (!syncFile) {
									host.audioCacheService.setPersisted(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean syncFile = allowCache && host.cachedFileExists(cacheItem.fileName);
								if (syncFile) {
									host.audioCacheService.setPersisted(uri, true);
								}
								else {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.status;
							// With auto-download on, a QUEUED track is requested again; a track
							// marked PLAYING or STREAMING that is not the service's current track
							// is set to STOPPED.
							if (requeue && (cacheState == CacheItem.CacheState.QUEUED)) {
			                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
			                    	host.audioCacheService.requestDownload(item.uri);
			                    }
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
								if (!playlistMatches || !thisTrackMatches) {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current track gets STREAMING or PLAYING while it plays,
						// and PAUSED while paused; a stopped service leaves its status alone.
						if (playlistMatches && thisTrackMatches) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (service.isPaused()) {
								host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service, only the persisted and downloaded checks run;
					// playback statuses are left untouched.
					int count = host.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = host.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (host.audioCacheService.isTracked(uri)) {
							// Clear the persisted flag if caching is off or the file is gone.
							CacheItem cacheItem = host.audioCacheService.getItem(uri);
							if (cacheItem.persisted) {
								boolean syncFile = allowCache && host.cachedFileExists(cacheItem.fileName);
								if (!syncFile) {
									host.audioCacheService.setPersisted(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
								boolean syncFile = allowCache && host.cachedFileExists(cacheItem.fileName);
								if (syncFile) {
									host.audioCacheService.setPersisted(uri, true);
								}
								else {
									host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}
			return changed ? Boolean.TRUE : Boolean.FALSE;
		}

		@Override
		final protected void onCancelled() {
		}

		/**
		 * The list is refreshed only for a completed, non-cancelled run that changed at least one
		 * record.
		 */
		@Override
		final protected void onPostExecute(Object result) {
			final boolean changed = ((Boolean)result).booleanValue();
			if (!isCancelled() && changed) {
				if (host.recyclerView != null) {
					final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * A fixed-name file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from getPreferences,
	 * which holds the activity-scoped list position and player state.
	 */
	private SharedPreferences getPlayerPrefs() {
		return getSharedPreferences("com.bravenix.indiaterlengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Callers set the playlist field to the argument before calling, so this.playlist and playlist
	 * are the same object here.
	 */
	private void mergeServicePlaylistTrack(Playlist playlist) {
		// Carry the service's current track over to the given playlist and hand it to the service.
		if ((audioService != null) && (playlist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// A service playlist with a different identity returns early, and the service
				// keeps its own playlist; the setPlaylist at the end is skipped.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise the item is looked up in the new playlist, first as
					// an item and then by uri; -1 means not found.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if ((serviceIndex == -1)
							|| !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = playlist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = playlist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							serviceIndex = -1;
						}
					}

					// Update the current track index.
					if (playlist.isValidIndex(serviceIndex)) {
						// An index that is not valid in the new playlist leaves its current index
						// unchanged.
						playlist.setCurrentIndex(serviceIndex);
					}
				}

				// The new playlist copies the service's playback state, so the rows show the right
				// state for the current track.
				playlist.playerState = audioService.getState();
			}
			// Reached also when the service has no playlist, so the service then receives this
			// one.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		}
	}
}
