/*
 * Runs an audio playlist screen: it lists tracks in a RecyclerView and drives playback through a
 * bound AudioService, with a bound AudioCacheService handling downloads and cached files. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio470083_PlaylistManager. That service answers through local
 * broadcasts that PlaylistManagerReceiver picks up. onStart binds both services and registers
 * three receivers, and onStop saves the playlist, unbinds and unregisters them. The fields
 * playlist, audioService and cacheService are shared by every handler, and broadcasts from the
 * player keep the seek bar, title and play/pause buttons in step. Row context menus set ringtones
 * behind a WRITE_SETTINGS then storage permission flow, share tracks, control the cache and open a
 * track-info dialog filled by background tasks.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
 * Implements the adapter's item-click and context-menu listener interfaces, so refreshAdapter can
 * hand this instance to PlaylistAdapter and row taps reach onItemClick while row menus reach
 * onCreateTrackContextMenu; button taps come to onClick.
 */
public class Audio470083 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Sound types passed to SetRingtoneService.
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    /**
     * setAsSound and ringtoneTypeName accept only these three values, and ringtoneTypeName throws
     * IllegalArgumentException for anything else; requestStorageAndSet and
     * onRequestPermissionsResult map menu groups 1, 2 and 3 onto them.
     */
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from getPreferences,
     * which holds the scroll position and player snapshot written by savePlaybackState.
     */
    private static final String AUDIO_PREFS_NAME = "com.bravenix.indiaterlengkap.AudioActivity";
    private static final String AUDIO_PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String AUDIO_PREFS_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    // Used to check whether the parent activity can be reached.
    private static boolean enabledByDefault = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Background color of the music controls, taken from the toolbar swatch.
    private int toolbarColor;
	/**
	 * Last text passed to setTitleText, even when the title view could not be found; it is saved
	 * in the bundle and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static final String SCREEN_NAME_FOR_ANALYTICS = "Audio";
    @Override
    protected String getActivityTypeForAnalytics() {
        return SCREEN_NAME_FOR_ANALYTICS;
    }

    /**
     * Lower-cases the screen name and appends a suffix, so "Audio" gives "audio_event".
     */
    private static String getEventKey() { return SCREEN_NAME_FOR_ANALYTICS.toLowerCase() + "_event"; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio470083_activity_title); }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/**
	 * The body is empty and super is not called, so any leave-hint handling in the base class does
	 * not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored after layout in onPrepareDialog and reset to
     * 0 each time new info arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;

    /**
     * Non-null from the moment a lookup is requested until a result or failure clears it; it is
     * saved as a parcelable, so a recreated screen can restart the lookup.
     */
    AudioItem pendingItem; // track whose info is being looked up
    /**
     * Cancelled in onDestroy and when the progress dialog is cancelled; showTrackInfo clears it
     * once a result comes in.
     */
    AsyncLoadTask currentTask; // keep reference to AsyncTask so we can cancel them

    /**
     * Holds the uri of the last request that returned no HTML, and hasNewHtml skips exactly that
     * uri; volatile so a write from the load listener's thread is seen by the UI thread.
     */
    volatile String lastBadHtml; // remember last failed request for remote metadata

    /**
     * Decided in onCreate from the track type and file arrays; when true, onRestart reloads or
     * re-expands the list and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 once both the playlist and
     * the service exist; onCreate starts it as false.
     */
    private boolean playFirstPending;
	/**
	 * Keys of the saved-instance bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESC_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in each onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView; // RecyclerView for the main playlist we display
    protected LinearLayoutManager layoutManager; // We need to remember scroll position etc.
	private MenuItem refreshMenuItem; // used to animate refresh action item
	/**
	 * Records a refresh animation asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it from the menu.
	 */
	private boolean needRefresh;

    /**
     * True while the track-info dialog is up; it is saved across recreation and, with a pending
     * lookup, makes onCreate load the saved playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through this manager, so
        // only broadcasts sent inside this process reach them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470083_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout its own id. onToolbarSwatchReady
            // later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields may already have been filled by setPlayButtonsVisible; every
        // control is routed to onClick, which branches on view id, and a control missing from the
        // layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the list contents do not change the view's
        // own size, so it can skip remeasuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks a theme color not yet chosen; the value ends up in AppInfo.getAppName when
        // share text falls back to the app name.
        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultThemeColor(this);
        }

        // Set when the bundle holds a pending lookup item; together with showingTrackInfo it makes
        // the saved-playlist load below use a maximum age of 0.
        boolean restoredTrackInfoDialogRequired = false;

		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                restoredTrackInfoDialogRequired = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESC_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

			// Showing the restored status at once keeps the title from flashing the default text
			// before the service reports.
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTitleText(statusText);
            }
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

        Intent intent = getIntent();
        // Launch extras are read only on a first creation, so a screen recreated after rotation
        // does not auto-play the same track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means there is no track to auto-play. Whichever of refreshAdapter and
            // onServiceConnected first runs with both the playlist and the service consumes it,
            // so a recreated screen does not read it again.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }

        playFirstPending = false;

        // When no load or expand is already running, the playlist is obtained here; otherwise the
        // running job's broadcast will deliver it to PlaylistManagerReceiver.
        if (!Audio470083_PlaylistManager.isLoadingOrExpanding(this)) {

            // For an expandable list, the saved copy is requested, and PLAYLIST_LOADED delivers
            // it; PLAYLIST_NOT_LOADED makes the receiver expand it instead.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio470083_track_types, R.array.Audio470083_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load the saved playlist unless it is older than one day.
                loadPlaylist(showingTrackInfo || restoredTrackInfoDialogRequired ?
                    0L : 86400000L);
            }
            else {
                // A non-expandable list is built here from the resource arrays with the saved
                // shuffle and repeat modes; its path and class-name id match the ones
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio470083/playlist_899008_714185_470083";
                builder = builder.addTracks(this, R.array.Audio470083_track_files,
                        R.array.Audio470083_track_titles, R.array.Audio470083_track_descriptions,
                        R.array.Audio470083_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                // The list exists at once, so refreshAdapter can show it and, if the service is
                // already bound, use any pending auto-play index.
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else {
            // On recreation these flags came from the bundle, so they are recomputed only on a
            // first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470083_track_types, R.array.Audio470083_track_files);
                needRefresh = playlistExpandable; // if it's expandable, it needs refreshing...
            }
            // Restarts the refresh animation when an expand job survives recreation; before the
            // menu exists this only sets progressWhenReady.
            if (Audio470083_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // First tint comes from the toolbar theme; onToolbarSwatchReady may later replace it with
        // the swatch's text color.
        applyThemeColors(-1);
    }

    /**
     * Both tints start at the same value and are recomputed by applyThemeColors; updateShuffleIcon
     * and updateRepeatIcon choose between them for the on and off states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    int themeColor = -1;

    /**
     * A swatchColor of -1 takes the text color of the toolbar theme, or keeps the previous
     * activeColor if there is no theme; any other value is used as is. inactiveColor is then the
     * theme's secondary text color for that active color. Buttons, title and times get the active
     * tint, and the shuffle and repeat indicators the inactive one until their update methods
     * recolor them.
     */
    private void applyThemeColors(int swatchColor) {

        if (swatchColor == -1) {
            // No color passed in, so derive it from the toolbar theme.
            int swatchThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (swatchThemeId != 0) {
                Context swatchStyle = ThemeUtils.getThemed(this, swatchThemeId);
                activeColor = ThemeUtils.getTextColor(swatchStyle);
            }
        }
        else {
            // Use theme color as passed in.
            activeColor = swatchColor;
        }

        // Without a toolbar theme, inactive equals active, so on and off indicators look the same.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context currentThemeStyle = ThemeUtils.getThemed(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(currentThemeStyle, activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // The controls background changes only for a real swatch, while the text color is always
        // passed on; if it is -1, applyThemeColors falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Shared by name, so any code opening this file name sees the same shuffle and repeat
     * settings.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Private to this activity's class, unlike getAudioPrefs.
     */
    private SharedPreferences getPrefs() {
        return getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshAdapter to scroll back to.
     * The playlist's player state name and current index are written only when a playlist exists.
     * commit writes synchronously, so the values are on disk before onPause returns or before
     * expandPlaylist replaces the list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";


	@Override
	protected void onStart() {
		super.onStart();

        // Reread on each start so a playback type changed in settings takes effect.
        playerType = PodcastPreferences.getPlaybackType(this);

        // serviceBinding stops a second bindService while a bind is in flight. onStop unbinds and
        // clears both flags, whether or not the service has connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.bravenix.indiaterlengkap.audio.action.START", null,
                Audio470083.this, AudioService.class);
            // This bind intent carries the START action and player type 0, so the service is
            // created if needed and cacheConnection's counterpart, playerConnection, receives the
            // binder.
            intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start; cacheConnection sets cacheBound, which onStop uses to decide
        // whether to unbind.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // onStop unregisters each receiver and nulls its field, so each start registers a fresh
        // one; the null checks stop a second registration within one start.
        if (audioServiceReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, eventFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter eventFilter = new IntentFilter("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET");
            eventFilter.addAction("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, eventFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter eventFilter = new IntentFilter(
                "com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            eventFilter.addAction("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.ERROR");
            eventFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, eventFilter);
            }
        }

        // audioService survives onStop, so a restarted screen first shows the last known service
        // state and is brought up to date again when onServiceConnected runs; with no service it
        // shows the idle, no-track state.
        updatePlayerUi();
	}

	@Override
	protected void onRestart() {

		super.onRestart();

        // Only expandable lists are reloaded on return: EXPANDED status fetches the list again,
        // while SAVED reloads the file under the same one-day age limit that onCreate uses.
        if (playlistExpandable) {
			AdHelper.reset();
            PlaylistStatus status = Audio470083_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here, before onStop, keeps the scroll position and player snapshot even when the
        // screen is only covered.
        savePlaybackState();
        retainingConfig = false;
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {

		super.onStop();

        // Skipped while the manager is saving or expanding, so this save does not overlap one
        // already under way.
        if (playlistExpandable && !Audio470083_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) also sets the cancelled flag that CacheSyncTask checks between tracks, and
        // keeps onPostExecute from refreshing a stopped screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// serviceBinding is included because unbinding also drops a bind that has not connected
		// yet; leaving it would let the service connect to a stopped screen.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		// Cleared so that the next updatePlayerUi and setTitleText look the views up again instead
		// of using stale ones.
		titleView = null;
		seekBar = null;
		// The blink starts again from onServiceConnected when the screen comes back paused.
		stopBlinking();

		// Collapses the refresh action view and clears progressWhenReady, so a stopped screen does
		// not restart the animation on its own.
		stopRefreshAnimation();
	}

    @Override
    protected void onDestroy() {
        // onSaveInstanceState has already stored pendingItem by now, so clearing the lookup here
        // does not lose one that a recreated screen will resume.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Remember that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current instance state
        if (pendingItem != null) {
            // Written only when non-null, so on restore getParcelable returns null and no lookup
            // restarts.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is captured only while the dialog is up; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position of the info
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESC_KEY, trackInfoDescription);
        savedInstanceState.putBoolean(PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist holding the path, play modes and id into the manager's shared slot, then
     * starts the manager with the EXPAND action and the resource array ids to build from.
     * SAVE_AFTER_EXPANDING asks the manager to write the result to the file that loadPlaylist
     * reads. The result arrives as PLAYLIST_EXPANDED, or as an ERROR with ERROR_EXPANDING status;
     * both stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio470083_PlaylistManager.class);

        // Play mode settings for the playlist that is about to be expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio470083/playlist_899008_714185_470083";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio470083_PlaylistManager.setLoadedPlaylist(builder.build());

        // Resources the playlist is built from.
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio470083_track_files);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio470083_track_titles);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio470083_track_descriptions);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio470083_track_types);

        // File the expanded playlist is saved to.
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470083_playlist.json");
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the row saved by
     * savePlaybackState. Auto-play needs both playlist and service; if the service is missing, the
     * index is left for onServiceConnected. Example: launched with track 3 while the service is
     * stopped, track 3 plays and the index becomes -1. If the service is paused on this same
     * playlist, it is not restarted but the index is still used up.
     */
    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio470083));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // A track plays only when the service is stopped, or paused on a different playlist,
            // so playback already running for this list is not interrupted.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (playFirstPending) {
                boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylistPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // With nothing pending, returns early and leaves playFirstPending as it is.
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local selection even without a service, so the row shows as current. The item is
     * read through the adapter, and playback starts only when both item and service exist. The
     * service gets this playlist with its error count and resume flag reset, then a play intent
     * with the index. When not yet bound, the same intent is used to bind, and onServiceConnected
     * refreshes the UI.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumePending(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, Audio470083.this, audioService.getClass());
            intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", position);
            startService(intent);

            // Force the title view to be looked up again.
            titleView = null;

            // Bind if needed; otherwise update the UI right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Each item's id is the track position and its group id names the action, so
     * onContextItemSelected gets both from the MenuItem. An invalid position or missing playlist
     * adds nothing, and the ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_MENU_GROUP, position, 0,
                R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(RINGTONE_MENU_GROUP, position, 0,
                R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_MENU_GROUP, position, 0,
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_MENU_GROUP, position, 0,
                R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP, position, 0,
                R.string.audio_context_menu_share);
        }
    }

    // Constants governing appearance of context menu.
    // Groups 1-3 also serve as permission request codes.
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    /**
     * Groups 11 to 19 are play-control and cache actions handled in onContextItemSelected next to
     * the groups added above.
     */
    private static final int PREPARE_MENU_GROUP = 11;
    private static final int QUEUE_MENU_GROUP = 12;
    private static final int CANCEL_QUEUED_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int STREAM_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;

    /**
     * -1 means nothing pending; every path that uses or abandons a request resets both values
     * together.
     */
    private int pendingRingtoneType = -1; // to be used for permission requests if we get to one
    private int pendingTrackIndex = -1; // to be used for permission requests if we get to one

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids are track positions, so -1 marks an item that did not come from
        // onCreateTrackContextMenu and is passed to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case TRACK_INFO_MENU_GROUP:

                // Stores the item and opens the progress dialog; onPrepareDialog for that id
                // starts the lookup using pendingItem.
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        playlistItem.trackType.isLiveStream();
                        pendingItem = playlistItem;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case RINGTONE_MENU_GROUP:

                // WRITE_SETTINGS is checked first, and storage permission after it;
                // requestWriteSettings keeps the group and index so onActivityResult can continue
                // once the user returns from settings.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(RINGTONE_MENU_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettings(RINGTONE_MENU_GROUP, trackIndex);
                    }
                }
                break;

            case NOTIFICATION_MENU_GROUP:

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(NOTIFICATION_MENU_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettings(NOTIFICATION_MENU_GROUP, trackIndex);
                    }
                }
                break;

            case ALARM_MENU_GROUP:

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(ALARM_MENU_GROUP, trackIndex);
                    }
                    else {
                        requestWriteSettings(ALARM_MENU_GROUP, trackIndex);
                    }
                }
                break;

            case SHARE_MENU_GROUP:

                // The item's share text is used, with the app-name text as a fallback when it is
                // empty; a missing item or playlist shows an error toast instead of sharing.
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String subjectText = buildShareText(audioItem);
                            if (subjectText.length() == 0) {
                                subjectText = getString(
                                    R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                subjectText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case PREPARE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-stream items are fetched; the service is later
                    // started with a PLAY intent for this index, carrying the playlist id, the
                    // manager prefix and a PendingIntent that reloads the saved playlist file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download the track and play it once it is available.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent autoPlayIntent = new Intent("com.bravenix.indiaterlengkap.audio.action.PLAY", null,
                            this, AudioService.class);
                        autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio470083_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio470083_PlaylistManager.createLoadIntent(this,
                            "Audio470083_playlist.json");
                        autoPlayIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so neither is matched to an existing PendingIntent with the same code.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent does the
                            // same through startService.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent(
                                    "com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(
                                    "com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra(
                                    "com.bravenix.indiaterlengkap.extra.AUTOPLAY", true);
                                serviceIntent.putExtra(
                                    "com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case QUEUE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same eligibility as the prepare action, but AUTOPLAY is false, so the file
                    // is only downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                "com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra(
                                "com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case CANCEL_QUEUED_MENU_GROUP:
                // Cancelling needs the bound cache service; without it, the selection does
                // nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case PLAY_MENU_GROUP:
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case STREAM_MENU_GROUP:
                playTrack(trackIndex);
                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case PAUSE_MENU_GROUP:
                // Pause and stop are sent only when the service holds this playlist and the chosen
                // row is its current track, so another playlist's playback is not touched.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        Audio470083.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(trackIndex)) {
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio470083.this, audioService.getClass());
                    startService(intent);
                }
                break;

            case REWIND_MENU_GROUP:
                // When the chosen row is playing from this playlist, playback seeks to 0 and its
                // saved progress is reset; for any other row only the saved progress is reset,
                // which needs the cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex);
                    boolean changed = false;
                    if (samePlaylistPlaying) {
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case DELETE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent(
                                "com.bravenix.indiaterlengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                "com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending group and track first, because the permission answer arrives later in
     * onRequestPermissionsResult. The menu group doubles as the request code. With permission
     * already granted, groups map to sound types: 1 to ringtone 1, 2 to notification 2, and 3 to
     * alarm 4, and the pending values are cleared right away.
     */
    private void requestStorageAndSet(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        // Setting a sound needs the WRITE_EXTERNAL_STORAGE permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, a confirm dialog explains the need
            // first and asks only on OK; otherwise the system request is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking for it.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        // OK requests the permission with pendingRingtoneType as the code; Cancel
                        // and any other button drop the pending request.
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio470083.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {

                // first request asks for permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            switch (type) {
                case RINGTONE_MENU_GROUP:
                    setAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case NOTIFICATION_MENU_GROUP:
                    setAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case ALARM_MENU_GROUP:
                    setAsSound(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The same listener handles both buttons and branches on which one was pressed; dismissing by
     * back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Results are matched by request code, which is the menu group. An empty result array means
     * the request was interrupted, so nothing is set. pendingTrackIndex was stored before the
     * request. The pending values are cleared on every path, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case RINGTONE_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case ALARM_MENU_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * OK opens the system screen where this package can be granted WRITE_SETTINGS; the request
     * code 50 is the one onActivityResult checks to continue the pending set.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // Ask the user to grant WRITE_SETTINGS on the system settings screen for this app.

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.bravenix.indiaterlengkap"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the permission is granted at install time, so only newer
        // versions are asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Resets the lookup state in the same way showTrackInfo does.
     */
    void clearTrackInfoState() { currentTask = null; pendingItem = null; }
    void prepareTrackInfo() { trackInfoScrollY = 0; }
    void hideTrackInfoLoading() { removeDialog(GET_TRACK_INFO_DIALOG_ID); }

    /**
     * Clears the lookup state at once, then posts the dialog work to uiHandler, which was created
     * on the UI thread. The posted step closes the progress dialog and builds the title and
     * station text. It sets the description from the item, leaves artist, album and year empty,
     * and opens the info dialog, which onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {

        currentTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            // Run this on the UI thread so we have access to resource info.
            uiHandler.post(new Runnable() {

                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        String newLine = System.getProperty("line.separator");
                        // Compared by reference with ShoutcastInfo.empty(), so only a real result
                        // adds station details; a song title is appended after a blank line, as in
                        // "Radio\n\nSong".
                        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                            if (shoutcastInfo.getSongTitle().length() > 0) {
                                trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
                            }
                            else {
                                trackInfoTitle = item.title;
                            }
                            StringBuilder builder = new StringBuilder();
                            // A non-zero status picks the online text, and zero picks offline;
                            // listener counts and bitrate follow on their own lines, with no
                            // separator after the last.
                            builder.append(getString(
                                    shoutcastInfo.status != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline)).append(newLine);
                            builder.append(getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)).append(newLine);
                            builder.append(getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners)).append(newLine);
                            builder.append(getString(R.string.metadata_max_listeners,
                                   shoutcastInfo.maxListeners)).append(newLine);
                            builder.append(getString(R.string.metadata_bitrate,
                                   shoutcastInfo.bitrate));
                            trackInfoShoutcast = builder.toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                        hasNewHtml(item.uri);
                    }
                });
        }
    }

    /**
     * Null always returns false. Example: after a failed request for some uri, lastBadHtml equals
     * it, so that uri returns false while any other uri returns true.
     */
    private boolean hasNewHtml(String html) {
        // Only the last failed request is skipped, so it can be retried later.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Ids for showDialog and removeDialog; removeDialog discards the cached dialog, so the next
     * showDialog builds it again.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Android caches the dialog per id and calls this only once until removeDialog. The info
     * dialog keeps its view in trackInfoView, and both OK and cancel clear showingTrackInfo. The
     * progress dialog's cancel stops any running lookup and drops pendingItem; if no task is
     * running, it only closes.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case GET_TRACK_INFO_DIALOG_ID:

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                break;

            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation, so a restored
     * progress dialog restarts the lookup from the restored pendingItem. Each info section shows
     * its heading, divider and text only when its value is non-empty; otherwise all three are
     * hidden.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText  = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistTextLine != null) {
                        artistTextLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText  = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumTextLine != null) {
                        albumTextLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText  = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearTextLine != null) {
                        yearTextLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView urlText  = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.VISIBLE);
                    }
                    if (urlText != null) {
                        urlText.setText(trackInfoShoutcast);
                        urlText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastTextLine != null) {
                        shoutcastTextLine.setVisibility(View.GONE);
                    }
                    if (urlText != null) {
                        urlText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText  = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted to the ScrollView so the saved offset is applied after layout;
                        // scrolling before layout would have no content height to move within.
                        final ScrollView scroll =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Restore the scroll position once the view has been laid out.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }});
                    }
                }
                }
                else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionTextLine != null) {
                        descriptionTextLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG_ID) {

            final AudioItem item = pendingItem;

            if (item != null) {

                // Live streams fetch HTML from their uri unless that uri failed last time, in
                // which case the info is shown at once without station details.
                if (item.trackType.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        OnLoadedListener listener = new OnLoadedListener(){
                            @Override
                            public void onHtmlLoaded(String loadedFromUrl,
                                                         String html, ShoutcastInfo shoutcastInfo) {
                                if (html != null) {
                                    if (shoutcastInfo != null) {
                                        showTrackInfo(item, shoutcastInfo);
                                    }
                                    else {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }
                                else {
                                    // Records the failing uri so the next request for it skips the
                                    // fetch, then posts a toast and closes both dialogs on the UI
                                    // thread.
                                    lastBadHtml = item.uri;
                                    if (uiHandler != null) {
                                        // Run this on the UI thread so we have access to resource info.
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                pendingItem = null;
                                                Toast.makeText(Audio470083.this,
                                                    R.string.track_info_could_not_resolve_track_urls,
                                                    Toast.LENGTH_LONG).show();
                                                removeDialog(TRACK_INFO_DIALOG_ID);
                                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        HtmlFetchTask task = new HtmlFetchTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        // This url failed last time, so show the info without metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    OnLoadedListener listener = new OnLoadedListener(){
                        @Override
                        public void onHtmlLoaded(String loadedFromUrl,
                                                         String html, ShoutcastInfo shoutcastInfo) {
                            if (html != null) {
                                if (shoutcastInfo != null) {
                                    showTrackInfo(item, shoutcastInfo);
                                }
                                else {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            }
                            else {
                                lastBadHtml = item.uri;
                                if (uiHandler != null) {
                                    // Run this on the UI thread so we have access to resource info.
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            pendingItem = null;
                                            Toast.makeText(Audio470083.this,
                                                R.string.track_info_could_not_get_info,
                                                Toast.LENGTH_LONG).show();
                                            removeDialog(TRACK_INFO_DIALOG_ID);
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        }
                                    });

                                }
                            }
                        }
                    };
                    // Bundled assets are opened as file descriptors under the playlist folder.
                    // Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                    // empty folder uses "a.mp3" as is; other items go to LocalInfoTask with their
                    // uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;

                        final String filename = item.uri;
                        final String group = playlist != null ? playlist.folder : null;
                        String path = (group != null && !"".equals(group)) ?
                            group + "/" + filename : filename;

                        try {
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_DIALOG_ID);
                                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                        Toast.makeText(Audio470083.this,
                                            R.string.track_info_asset_error,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalInfoTask task = new LocalInfoTask(listener);
                        currentTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_DIALOG_ID);
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        Toast.makeText(Audio470083.this,
                            R.string.track_info_could_not_get_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            // Continues the pending set only when the permission is now granted and both values
            // are still pending; a refusal drops the request.
            case 50:
                // Returning from the settings screen that grants WRITE_SETTINGS.
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSet(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as having telephony when no TelephonyManager is returned, and otherwise
        // when its phone type is anything but NONE.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so sounds are set only when
        // external storage is readable and writable.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // Live streams cannot be set, a ringtone also needs telephony, and
                    // notification and alarm sounds do not; SetRingtoneService receives the item,
                    // the playlist folder and the sound type.
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RINGTONE_TYPE_RINGTONE) {
                        Intent intent = new Intent(this,
                            SetRingtoneService.class);
                        intent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_ITEM",
                            audioItem);
                        intent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_TYPE",
                            type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only the three RINGTONE_TYPE constants; any other value throws.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);

            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)", keeping only the non-empty parts and dropping the
     * brackets when all three are empty, then appends the uri for remote items. Example: title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With no title, the text
     * is just the uri, or "" without one. The result is always wrapped in the listening_to format
     * string.
     */
    private String buildShareText(AudioItem audioItem) {
        String subjectText = "";
        if (audioItem != null) {
            subjectText = audioItem.title;
            if (subjectText != null && subjectText.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    subjectText += " (";
                    if (hasArtist) {
                        subjectText += artist;
                        if (hasAlbum) {
                            subjectText += ", " + album;
                            if (hasYear) {
                                subjectText += ", " + year;
                            }
                        } else if (hasYear) {
                            subjectText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        subjectText += album;
                        if (hasYear) {
                            subjectText += ", " + year;
                        }
                    } else if (hasYear) {
                        subjectText += year;
                    }
                    subjectText += ")";
                }
                if (audioItem.isRemote()) {
                    if (subjectText.length() > 0) {
                        subjectText += " ";
                    }
                    subjectText += audioItem.uri;
                }
            } else {
                String filePath;
                String linkUrl = audioItem.uri;
                if (linkUrl != null && linkUrl.length() > 0) {
                    filePath = audioItem.uri;
                }
                else {
                    filePath = "";
                }
                subjectText = filePath;
            }
        }
        subjectText = getString(
            R.string.listening_to, subjectText);
        return subjectText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareAsAction set, share is forced into the toolbar with an icon; otherwise it is
        // removed from the menu.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

			// Keeps a reference to the refresh item for start and stop of the animation, and
			// starts an animation requested before the menu existed.
			if (needRefresh) {
				refreshMenuItem = menu.findItem(R.id.refresh);

				if (progressWhenReady) {
					startRefreshAnimation();
				}
			}
			else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}

        // The three-argument base overload is called with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the menu items matching the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

        switch (item.getItemId()) {

            // The goto entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by expansion, so
                // refreshAdapter can restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items leave handled false, so the result comes from the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            // Repeat changes from the menu need a playlist; without one, the selection falls
            // through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio470083.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:

                String shareText = "";
                // Uses the service's now-playing text unless it is the no_track placeholder,
                // adding the uri for remote items; with no service track, the current playlist
                // item is used, and the app-name text when all else is empty.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0) {
                        if (!titleText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, titleText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                        R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
        }

		return handled || super.onOptionsItemSelected(item);
	}

    private AudioService audioService;

    /**
     * serviceBinding covers the time between bindService and onServiceConnected; onStop clears
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether the matching
     * actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareAsAction = true;

    /**
     * Connects the player service to this screen and reconciles the two playlists.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is the service's ServiceBinder and its reference gives the service; later
            // steps check audioService for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            // A paused service playing this playlist makes the current time blink again, since
            // onStop stopped the blink.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }

            // An empty service gets this playlist. One holding the same playlist is adopted, so
            // screen and service share one instance, index and state, and the adapter follows. A
            // different playlist is left playing. Any pending auto-play index, or the play-first
            // flag, is then used once.
            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one, otherwise hand ours over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file and merges this screen's cache file into it, then starts
     * CacheSyncTask to bring the entries in line with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Audio470083_cache.dat");
            (cacheTask = new CacheSyncTask()).execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoTask = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;

    private Playlist playlist;

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode. The playlist, service and OFF fallbacks run only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(AUDIO_PREFS_REPEAT_MODE_KEY,
                Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode for the playback order, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            mode = Playlist.PlaybackOrder.valueOf(prefs.getString(AUDIO_PREFS_SHUFFLE_MODE_KEY,
                Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            }
            else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * name for getRepeatMode and shows the toast only when its text is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local list and sets the service's list to the same order. The service list is
     * reshuffled only when its order differs from the local one, so when both share one instance,
     * as after onServiceConnected, it is shuffled once. The mode is then stored for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE && (playlist != null ?
                    !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

	private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;
	private ImageButton playButton, pauseButton;
    private AudioCacheControl infoTask;

    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    /**
     * Applies the service's broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another list's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                // The service is not playing this activity's playlist.
                return;
            }

            if ("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and zeroes the time. Stopped zeroes the time and
                // shows play. Playing refreshes the whole UI. Paused shows play and starts the
                // blink; afterwards the rows redraw to reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();

                        // On stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;

                    case Paused:
                        setPlayButtonsVisible(false);
                        blinker.start();
                        break;

                    default:
                        break;
                }
                // Refresh the row icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only when a seek bar is cached; updatePlayerUi fills that
                // field.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                        "com.bravenix.indiaterlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra(
                    "com.bravenix.indiaterlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; when the service is stopped and the
                // title shows something else, it is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                        getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.bravenix.indiaterlengkap.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra(
                    "com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * -1 means no track waits to auto-play; refreshAdapter or onServiceConnected consumes a real
     * index once.
     */
    private int autoPlayTrackIndex = -1;
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.indiaterlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from Audio470083_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the field playlist is replaced, so it compares the service's
                // list with the old local list.
                boolean reloadService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio470083_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    // Stored play modes override those in the loaded list, so settings made while
                    // it loaded are kept.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // rejoin runs after the field is replaced, so inside it playlist and
                    // newPlaylist are the same list.
                    Audio470083.this.rejoin(playlist);
                    Audio470083.this.refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back, while an expanded one is not, because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    if (reloadService) {
                        // Hand the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it instead.
                expandPlaylist();
            }
            else if ("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean reloadService = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio470083_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    Audio470083.this.rejoin(playlist);
                    Audio470083.this.refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (reloadService) {
                        // Hand the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stops the animation even when no list came back.
                stopRefreshAnimation();
            }
            else if ("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define; only ERROR_EXPANDING changes anything, by
                    // stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service list does
     * not match and is not the same playlist, the service keeps its own list. For the same
     * playlist, the service's current index is kept if it still points at the playing item;
     * otherwise the item is found again. Example: the service is on index 4 but that item moved to
     * 6, so index 4 no longer matches and indexOf gives 6.
     */
    private void rejoin(Playlist newPlaylist) {

        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // Called before matches, which compares against playlist.
            Playlist.prepareComparison();
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // Keep the track the service is on selected in the new playlist.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1 ||
                    !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                        audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = newPlaylist.indexOf(currentItem);
                        if (currentTrack == -1) {
                            // Falls back to matching by uri when indexOf finds no equal item.
                            currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        currentTrack = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // Copies the service's playback state into the new list before the service is given
            // it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose mapped file exists on disk.
     */
    private boolean isCachedFile(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
            new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Runs in the background and brings each tracked cache entry in line with the cache settings
     * and what the service plays. isCancelled is checked before each track so onStop's cancel ends
     * the loop early. The Boolean result tells onPostExecute whether rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateUi = false;
            if (playlist != null && cacheService != null) {
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean autoStart = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {

                    boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in so no row counts
                    // as current.
                    AudioItem currentItem = samePlaylistPlaying ?
                        audioService.getCurrentItem() :
                        AudioItem.empty();

                    int n = playlist.size();

                    for (int i = 0; i < n; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String filePath = audioItem.uri;

                            boolean currentTrack = audioItem.matches(currentItem);

                            if (cacheService.isTracked(filePath)) {
                                CacheItem item = cacheService.getItem(filePath);
                                // A persisted entry loses that mark when keeping files is off or
                                // its file is gone; a downloaded but unpersisted entry becomes
                                // persisted if files are kept and exist, or goes back to NONE.
                                if (item.persisted) {
                                    if (!keepFiles || !isCachedFile(item.fileName)) {
                                        cacheService.setPersisted(filePath, false);
                                        updateUi = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && isCachedFile(item.fileName)) {
                                        cacheService.setPersisted(filePath, true);
                                    }
                                    else {
                                        cacheService.setStatus(
                                            filePath, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                                CacheItem.CacheState cacheState = item.status;
                                // With auto download on, queued downloadable non-stream tracks are
                                // requested; a PLAYING or STREAMING mark on a track that is no
                                // longer current becomes STOPPED.
                                if (autoStart && cacheState ==
                                    CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.trackType.isLiveStream()) {
                                            cacheService.requestDownload(audioItem.uri);
                                        }
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylistPlaying || !currentTrack)) {
                                    // Clear a playing state that no longer applies to this track.
                                    cacheService.setStatus(filePath,
                                        CacheItem.CacheState.STOPPED);
                                    updateUi = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its entry unchanged.
                            if (samePlaylistPlaying && currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(filePath,
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(filePath,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    updateUi = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(filePath,
                                        CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without a player service, only the persistence and downloaded states are
                    // reconciled.
                    int n = playlist.size();

                    for (int i = 0; i < n; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {

                            String filePath = audioItem.uri;

                            if (cacheService.isTracked(filePath)) {
                                CacheItem item = cacheService.getItem(filePath);
                                if (item.persisted) {
                                    if (!keepFiles || !isCachedFile(item.fileName)) {
                                        cacheService.setPersisted(filePath, false);
                                        updateUi = true;
                                    }
                                }
                                else if (item.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && isCachedFile(item.fileName)) {
                                        cacheService.setPersisted(filePath, true);
                                    }
                                    else {
                                        cacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService currentAudioCacheService = cacheService;
            }

            return new Boolean(updateUi);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Cancelled tasks and runs that changed nothing leave the list as it is.
            if (!isCancelled() && ((Boolean)result).booleanValue() &&
                    recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Before the menu exists, only progressWhenReady is set, and onCreateOptionsMenu starts the
	 * animation later. Example: expandPlaylist called from onCreate sets the flag, which the
	 * bundle keeps across rotation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	/**
	 * The flag is cleared even with no menu item, so a later menu does not start an animation that
	 * has finished.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Updates UI to reflect current player state
	 */
	private void updatePlayerUi() {

		// Looked up on each call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {

			// Only a service holding this playlist drives the controls; otherwise they are reset
			// to the idle no-track state.
			if (audioService != null && isCurrentPlaylistPlaying()) {

				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when not yet shown or showing the placeholder, so
					// error and status text set by broadcasts stay.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int currentPos = audioService.getCurrentPosition();
					// -1 means no known position, shown as 0:00.
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.format(currentPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second progressUpdater, which keeps posting itself while
						// the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Only user drags seek the service, and only when it holds this playlist; the
					// time label follows the thumb either way.
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				setPlayButtonsVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitleText(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist matches with this screen's,
	 * whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
	 * maxAgeInMillis is passed as the limit for the manager to apply.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.action.LOAD", null,
                this, Audio470083_PlaylistManager.class);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME",
                "Audio470083_playlist.json");
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

	/**
	 * Saves the current playlist to the default file
	 */
    private void savePlaylist() {
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470083.PlaylistManager.action.SAVE", null,
            this, Audio470083_PlaylistManager.class);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME",
            "Audio470083_playlist.json");
        // The list goes into the manager's shared slot before the SAVE request starts.
        Audio470083_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

	private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and uses the active tint; every other mode resets
			// the icon and uses the inactive tint.
			switch (mode) {
				case SEQUENTIAL:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					button.setImageDrawable(drawable);
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null) {
			// ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the
			// active tint, and OFF with the inactive one.
			switch (mode) {
				case OFF:
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					img.setImageDrawable(drawable);
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					img.setImageDrawable(drawable);
					img.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					img.setImageDrawable(drawable);
					img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					img.setImageDrawable(drawable);
					img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Uses the toast {@link #toast} to display a short message
	 *
	 * @param message the message to show to the user
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace its text instead of queuing more
			// messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// Stored before the view lookup, so the text is kept for saving and comparisons even if
		// the view is missing.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setPlayButtonsVisible(boolean isPlaying) {
		// Asking for playing counts only when the service holds this playlist. Example: the
		// service plays another list, so visible is false and play is shown with pause hidden.
		boolean visible = isPlaying;
		if (visible) {
			visible = isCurrentPlaylistPlaying();
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void stopBlinking() {
		// Needs the current-time view to be cached; the time is then left visible, whichever blink
		// phase it stopped in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looked up lazily by the setters; onStop clears titleView and seekBar.
	 */
	private TextView titleView, currentTimeView, totalTimeView;
	private SeekBar seekBar;

	@Override
	public void onClick(View view) {

        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play first hands this playlist to the service and resumes at its current index,
                // or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, it steps tracks; otherwise only the local
                // selection moves and the rows redraw.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap cycles repeat OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
	}

    /**
	 * Updates the seek bar and current time every second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		// Each run reposts itself one second later only while the service is playing, so the
		// updates stop when playback pauses or stops.
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosInMillis = audioService.getCurrentPosition();
					if (currentPosInMillis != -1) {
						seekBar.setProgress(currentPosInMillis);
						setCurrentTime(TimeFormatter.format(currentPosInMillis));
					}
					else {
						seekBar.setProgress(currentPosInMillis);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; it starts when the
	 * service is paused, and stopBlinking ends it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick hides the label.
	 */
	private boolean blinkVisible = false;
}
