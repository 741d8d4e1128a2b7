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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own listener three ways: onClick handles the control bar buttons,
 * onItemClick handles a tap on a track row, and onCreateTrackContextMenu builds the long-press
 * menu whose choices come back through onContextItemSelected.
 */
public class Audio470090 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Debugging
    private static boolean D = true;

    // Track context menu
    private static final int TRACK_CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Each group id names a command, while the item id of every context menu entry carries the
     * track position, so onContextItemSelected can recover both from one MenuItem.
     * onCreateTrackContextMenu adds entries only in the ringtone, notification, alarm, share and
     * info groups; the remaining groups have handlers in onContextItemSelected as well.
     */
    private static final int TRACK_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int TRACK_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int TRACK_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int TRACK_CONTEXT_MENU_GROUP_SHOW_INFO = 6;
    private static final int TRACK_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int TRACK_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int TRACK_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int TRACK_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int TRACK_CONTEXT_MENU_GROUP_PLAY_STREAM_FROM_CACHE = 15;
    private static final int TRACK_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int TRACK_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int TRACK_CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int TRACK_CONTEXT_MENU_GROUP_DELETE = 19;

    // Pending request from the ringtone context menu
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType (1 ringtone, 2 notification sound, 3 alarm sound) this
     * carries a sound request across the permission dialogs, the system write-settings screen and
     * the permission result callback. Both are reset to -1 whenever a request completes, is
     * refused or is cancelled, and onActivityResult resumes only when neither is -1.
     */
    private int pendingTrackIndex = -1;

    // Audio service (through which we play the playlist)
    private AudioService audioService;
    /**
     * serviceBindPending is raised just before bindService and serviceBound is raised in
     * onServiceConnected. onStop unbinds when either flag is set, because a bind that has not
     * connected yet still needs its matching unbindService, and onStart skips binding while either
     * is set so a second bind is not issued.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Set in onCreate and read by most UI paths without a null check of their own; refreshRecycler
     * and CacheStatusTask are the only places that guard it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item;
     * startProgressWhenReady remembers that the refresh animation was asked for before that item
     * existed, so it can start once the menu is built. Both survive recreation through the saved
     * instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays describe a playlist that must be expanded by the playlist
     * manager; it switches onCreate, onRestart and onStop between the manager's load, expand and
     * save paths and the directly built playlist.
     */
    private boolean playlistExpandable;
    /**
     * Holds the refresh item only while the menu shows it; null means there is no item yet or it
     * was removed, and startRefreshAnimation then defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * Raised in cacheConnection.onServiceConnected and lowered on disconnect or in onStop, so
     * onStop unbinds the cache service only after a connection has actually been made.
     */
    private boolean cacheBound;
    private AudioCacheControl playerBinding;
    /**
     * A new task is started on every cache service connection and cancelled with interruption in
     * onStop; its loops check isCancelled on each track so cancellation ends them early.
     */
    private CacheStatusTask cacheTask;

    // Options menu
    private boolean shareMenuEnabled = true;

    // Parent activity check and retained instance state
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Raised in onRetainCustomNonConfigurationInstance when the activity is being kept across a
     * configuration change and lowered again in onPause.
     */
    private boolean retainingInstance;

    // Player UI
    private TextView trackTitleView;
    /**
     * Control views are looked up lazily by the setters and by updatePlayPauseButtons, then
     * cached; onStop drops trackTitleView and seekBar so the next lookup finds the views again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // We save the Playlist in the activity for rendering the track list
    private Playlist playlist;
    /**
     * Track index requested by the launching intent, or -1 for none; refreshRecycler and
     * onServiceConnected each play it once both a playlist and a service are available, then reset
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no explicit track was requested, the first track (index 0) is played as soon
     * as playlist and service are both ready.
     */
    private boolean autoPlayPending;

    // Podcast or live stream
    private PlaybackType playerType = PlaybackType.STREAM;

    // Toast for notifications
    private Toast toast = null;

    // Color of the play/pause controls
    private int primaryColor = -536870913;
    // Color of the shuffle and repeat indicators
    private int secondaryColor = -536870913;

    // Settings
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries offered in onCreateTrackContextMenu and the
     * handlers in onContextItemSelected, so an entry that was offered is refused again if its flag
     * is off.
     */
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog to fill the sections and
     * by onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * The dialog's text is kept in fields rather than in the view so it can be written to the
     * instance state and shown again after recreation without fetching the metadata a second time.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view; saved in onSaveInstanceState, reset to 0 for
     * fresh info, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    // Getting track info
    int themeColor = -1;
    /**
     * The track whose info is being fetched: set before showDialog(3), read by onPrepareDialog to
     * start the fetch, and cleared when results arrive, the fetch fails or the progress dialog is
     * cancelled. A restored non-null value makes onCreate load the playlist with a maximum age of
     * zero.
     */
    AudioItem pendingTrackInfoItem;
    AsyncLoadTask metadataTask;
    /**
     * Holds the URI of the live stream whose metadata fetch last failed, not page content;
     * hasNewLastHtml compares against it so that stream is not fetched again, and it is saved
     * across recreation.
     */
    volatile String lastErrorHtml;

    // Current time blink state
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the main thread; showTrackInfo and the error
     * paths use it to touch dialogs and toasts from task callbacks.
     */
    private final Handler handler = new Handler();

    // Display rotation
    private int rotation = -1;

    @Override
    protected boolean isParentReachable()
    {
        // The checker is static, so every instance of this activity shares one ParentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the activities that may act as this screen's parent, read from a string
        // array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio470090_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the controls stub is inflated before its buttons are looked up, the
     * recycler is set up before refreshRecycler may attach an adapter, saved state is restored
     * before deciding how to load the playlist, and the expandable check chooses between the
     * playlist manager and an immediately built playlist. Service binding and receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470090_activity_title);

        // Load the music controls layout
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // NO_ID as the inflated id lets the inflated root keep the id from its own layout,
            // which onToolbarSwatchReady later looks up as a LinearLayout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the play and pause buttons
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            // The activity handles every control button in onClick by comparing view ids, so each
            // button found is wired to the same listener.
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        // Get the control buttons
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        // Every control is optional in the layout, so each lookup is null-checked before it is
        // wired; a layout without a button simply loses that control.
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip a full
        // relayout when adapter data changes through notifyDataSetChanged.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // -1 marks the theme color as not yet resolved; it is later passed to AppInfo.getAppName
        // when share text falls back to the app name.
        if (this.themeColor == -1)
        {
            this.themeColor = AppInfo.getDefaultThemeColor(this);
        }

        // Set when a track info request was pending
        boolean needRefresh = false;

        // Restore the activity state
        if (savedInstanceState != null)
        {
            // Restore the track info dialog state
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restore the info needed for showing the previous or pending track info
            this.lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track info fetch was in progress when the previous instance
            // went away; needRefresh then forces a fresh playlist load below.
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
            {
                needRefresh = true;
            }
            // Restoring the composed text lets onPrepareDialog redraw the info dialog straight
            // away if the system reshows it.
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The key is written only when the dialog was showing and had a scroll view, so 0 is
            // used when it is absent.
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore track title
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores the text back into statusText and writes it into the freshly
            // inflated title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restore state of the refresh action
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Both flags are restored so the refresh item and its animation come back in the state
            // the previous instance left them.
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore whether the playlist is expandable
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Restore from intent extras
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. The request is consumed by refreshRecycler or
            // onServiceConnected, so a recreated screen does not read it again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initialize auto play to false
        autoPlayPending = false;

        // Check for an expandable playlist
        if (!Audio470090_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track type and file arrays; an expandable playlist is handled by
            // the playlist manager, which answers asynchronously through PlaylistManagerReceiver.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio470090_track_types,
                    R.array.Audio470090_track_files);
            if (this.playlistExpandable)
            {
                // Keeps the refresh item in the options menu; the playlist itself arrives later in
                // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                this.needRefreshAction = true;
                if ((this.showingTrackInfo) || (needRefresh))
                {
                    // Track info is showing or pending: load with a maximum age of zero
                    loadPlaylist(0);
                }
                else
                {
                    // Load a saved playlist that is at most one day old
                    loadPlaylist(86400000L);
                }
            }
            else
            {
                // Build the playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same path, load mode, modes and id are set in expandPlaylist, so both ways
                // of building produce a playlist with the same identity.
                playlistBuilder.path = "Audio470090/playlist_899008_714185_470090";
                // The four resource arrays supply files, titles, descriptions and types; the same
                // four ids are handed to the playlist manager in expandPlaylist.
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio470090_track_files,
                        R.array.Audio470090_track_titles,
                        R.array.Audio470090_track_descriptions,
                        R.array.Audio470090_track_types);
                // Shuffle and repeat are taken from the stored preferences, so a rebuilt playlist
                // starts with the user's last choice.
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.playbackOrder = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();

                // Identify the playlist by the activity class name
                playlistBuilder.id = getClass().getName();

                // Build the playlist
                this.playlist = playlistBuilder.build();

                // Refresh the recycler with the new playlist
                refreshRecycler();
            }
        }
        else
        {
            // The playlist manager is busy and will send us a broadcast when it is done
            if (savedInstanceState == null)
            {
                // Only on a fresh start; after recreation the restored playlistExpandable and
                // needRefreshAction already hold, and the busy manager will broadcast the result.
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio470090_track_types,
                        R.array.Audio470090_track_files);
                // The refresh item is shown exactly when the playlist is expandable.
                this.needRefreshAction = this.playlistExpandable;
            }

            // Start the refresh animation if the playlist manager is expanding
            if (Audio470090_PlaylistManager.isExpanding(this))
            {
                // Goes through startRefreshAnimation, which only records the request until
                // onCreateOptionsMenu creates the refresh item.
                startRefreshAnimation();
            }
        }

        // Let the audio controls set the stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is loaded into the content ad container; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of the rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a measured color.
        applyToolbarColors(-1);
    }

    /**
     * primaryColor tints the play, pause, previous and next icons and the title and time texts,
     * while secondaryColor tints the shuffle and repeat indicators in their off state. With
     * textColor -1 the toolbar theme's text color is used; when no toolbar theme attribute
     * resolves, primaryColor keeps its current value. SRC_IN tinting keeps each icon's shape and
     * alpha and replaces only its color.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            // Get the toolbar text color from the toolbar theme
            int theme_id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0)
            {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, theme_id));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // Use the toolbar theme's secondary color for the shuffle and repeat indicators
        secondaryColor = primaryColor;
        // The theme is resolved again because the first lookup is skipped when an explicit text
        // color is passed in.
        int theme_id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0)
        {
            // Without a toolbar theme the indicators keep the same color as the main controls.
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemed(this, theme_id), this.primaryColor);
        }

        // Set color filters on the control buttons
        // Set a color filter on the play button
        ImageView controlView = (ImageView)findViewById(R.id.play);
        if (controlView != null)
        {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set a color filter on the pause button
        controlView = (ImageView)findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the track title color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        // Set the time current text color
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        controlView = (ImageView)findViewById(R.id.prev);
        if (controlView != null)
        {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)findViewById(R.id.next);
        if (controlView != null)
        {
            controlView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set a color filter on the play mode indicator
        controlView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlView != null)
        {
            controlView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set a color filter on the repeat mode indicator
        controlView = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlView != null)
        {
            controlView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the time total text color
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was extracted, in which case the control bar keeps its
        // current background and only the text colors are reapplied.
        if (backgroundColor != -1)
        {
            // Set the music controls background
            this.controlsColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                // controlsColor is stored as well as applied so the value is kept on the activity
                // after this call.
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }

        // Apply any other toolbar colors
        applyToolbarColors(textColor);
    }

    /**
     * Produces "audio_event" by lower-casing the literal and adding the suffix.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The last text passed to setTrackTitle, kept even when no title view is available; it is
     * saved in the instance state and compared with the no_track string to decide whether the
     * title needs rewriting.
     */
    private String statusText;
    private int controlsColor;

    /**
     * Reads the podcast playback type, binds AudioService with a START intent unless a bind
     * already exists or is pending, binds AudioCacheService, and registers the player, ringtone
     * and playlist receivers once each. refreshPlayerUi then shows the idle state until
     * onServiceConnected refreshes it again with a live service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the current podcast player type preference
        this.playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to the audio player
        if (!this.serviceBound && !this.serviceBindPending)
        {
            // Raised before bindService so a second onStart that arrives before onServiceConnected
            // does not bind a second time.
            this.serviceBindPending = true;

            Intent intent = new Intent("com.bravenix.indiaterlengkap.audio.action.START",
                    null,
                    Audio470090.this,
                    AudioService.class);
            intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the connection arrives
            // asynchronously in playerConnection.onServiceConnected.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; onStop unbinds it only if the connection was
        // made, since cacheBound is raised in onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register the intent listeners
        if (this.audioReceiver == null)
        {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
            // process reach the receiver.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry it still match; broadcasts
            // with no category match the filter either way.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        // The receiver fields are null after onStop, so each start registers fresh receivers and
        // no receiver is registered twice.
        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null)
        {
            // The playlist manager actions carry this activity's own prefix, so broadcasts meant
            // for other playlist screens are not matched here.
            IntentFilter intentFilter = new IntentFilter("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Refresh UI
        refreshPlayerUi();
    }


    /**
     * For an expandable playlist coming back into view, the manager's status decides what happens:
     * EXPANDED starts another expansion and returns, SAVED reloads a copy at most one day old, and
     * any other status leaves the current playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable)
        {
            // Clears the ad helper's state before the screen returns to the foreground.
            AdHelper.reset();

            // Refresh the playlist when this activity is restarted
            PlaylistStatus status = Audio470090_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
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
    protected void onPause()
    {
        // saveListPosition writes the first fully visible row and the playlist's player state and
        // current track to this activity's preferences, where refreshRecycler reads the row back.
        super.onPause();

        // Save the scroll position, etc.
        saveListPosition();

        // Clear the retained instance flag
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the ad again into the same container as onCreate.
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Teardown order: save the playlist if the manager is idle, cancel the cache scan, unbind
        // both services, unregister the receivers and drop cached views, then stop the blinking
        // and the refresh animation. Each step is guarded so onStop is harmless after a partial
        // onStart.
        super.onStop();

        // Save the playlist, if needed
        if ((this.playlistExpandable) && (!Audio470090_PlaylistManager.isSavingOrExpanding(this)))
        {
            // Skipped while the manager reports it is saving or expanding; otherwise the current
            // playlist is handed over and saved under the shared file name.
            savePlaylist();
        }

        // Stop the cache status task
        if (this.cacheTask != null)
        {
            // Cancels with interruption; the task's loops test isCancelled per track and its
            // onPostExecute does nothing once cancelled.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Close the audio service connection
        if (this.serviceBound || this.serviceBindPending)
        {
            // Unbinding covers both the connected case and a bind still in flight; audioService
            // itself is kept until onDestroy.
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        // Unregister the intent listener
        if (this.audioReceiver != null)
        {
            // Each receiver field is nulled after unregistering so onStart knows to register a new
            // one.
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        // Unregister the ringtone receiver
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Free GUI controls that reference this to avoid leaking
        this.trackTitleView = null;
        // Without a seek bar, progressUpdater stops rescheduling itself, which ends the
        // once-a-second updates while the screen is stopped.
        this.seekBar = null;
        // The blink starts again from onServiceConnected when the screen comes back paused.
        stopTitleBlink();

        // Stop the refresh animation in case it is running
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Stop any running tasks since we've got no UI for them to update
        if (this.metadataTask != null)
        {
            // Nothing is left to show the result once the activity is destroyed, so the metadata
            // fetch is cancelled and its references dropped.
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;

        // The service reference is dropped here rather than in onStop so callbacks arriving
        // between stop and destroy still see it.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set the retain instance variable
        this.retainingInstance = true;

        // The flag records that a configuration change is keeping this instance; the superclass
        // decides what object is retained.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The keys written here are the ones onCreate reads back; a null string is stored as null
        // and restored as null.
        super.onSaveInstanceState(outState);

        // Save the pending track info item
        if (this.pendingTrackInfoItem != null)
        {
            // Stored only while a fetch is pending, so a restored non-null value reliably signals
            // a fetch that had not finished.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastErrorHtml);

        // Save the track info dialog state
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null))
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The field is updated as well, so the value read from the live view is the one
                // that is saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        // Save the track info dialog contents
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Save the state of the refresh action
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

        // Save whether the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        // Save status text
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance)
    {
        super.onRestoreInstanceState(savedInstance);
    }


    /**
     * Builds a playlist shell with the shared path, load mode, modes and id but no tracks, hands
     * it to the manager, then sends EXPAND with the track resource ids so the manager fills it in.
     * The result comes back as PLAYLIST_EXPANDED, which adopts the playlist and stops the
     * animation, or as an ERROR broadcast with ERROR_EXPANDING, which only stops the animation.
     */
    private void expandPlaylist() {
        // Start the expand and save
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio470090_PlaylistManager.class);

        // Build the playlist
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio470090/playlist_899008_714185_470090";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();

        // Identify the playlist by the activity class name
        playlistBuilder.id = getClass().getName();

        // Hand the playlist to the playlist manager
        Audio470090_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The manager receives the playlist through the static setCurrentPlaylist above, which runs
        // before startService. The file name must match the one used by loadPlaylist, savePlaylist
        // and the download-and-play load intent.
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470090_track_files);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470090_track_titles);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470090_track_descriptions);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470090_track_types);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470090_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The intent is built against the application context, so the expansion does not hold a
        // reference to this activity.
        startService(intent);

        // Show progress animation
        startRefreshAnimation();
    }

    /**
     * Attaches a PlaylistAdapter on the first call and only swaps the playlist afterwards,
     * restores the saved list position, and then plays a requested track. For example, with
     * autoPlayTrack 3 and the service stopped, track 3 plays and the request is reset; if the
     * service is already playing this same playlist, nothing plays but the request is still reset.
     * With no request and no pending play, the method returns after scrolling.
     */
    private void refreshRecycler() {
        // Guard against null
        if (this.recyclerView == null) {
            return;
        }

        // Attach the adapter if it does not exist
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            // Attach a new adapter to the view
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio470090));
        } else
        // Update playlist in the adapter
        {
            adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(this.playlist);
            }
        }

        // Restore the last track list position
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int position = pref.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // Defaults to row 0 when no position was saved; the value is written by
                // saveListPosition.
                this.layoutManager.scrollToPosition(position);
            }
        }

        // Queue a play if the playlist is ready, the service has been started, and play
        // was requested
        if ((this.playlist != null) && (this.audioService != null)) {
            // Play only when the service is stopped, or paused on some other playlist, so a track
            // the user has paused in this playlist is not restarted.
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Play if the service is stopped, or paused on another playlist
                if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingPlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
                // Otherwise start playing the first entry if a play was pending
            {
                if (autoPlayPending) {
                    boolean isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                    // Play if the service is stopped, or paused on another playlist
                    if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isPlayingPlaylist))) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was requested, so the pending flag is left untouched.
                    return;
                }
            }
            // Reached after a requested track or a pending play has been dealt with, whether or
            // not playback was started.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer in the
        // adapter, are ignored.
        if (position < 0)
        {
            return;
        }

        // Start playing audio
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The activity's playlist moves to the chosen index even when the service is missing, so the
     * selection shows in the list. With both an adapter item and a service, the service gets this
     * playlist and a PLAY intent carrying TRACK_INDEX. If the service is not bound yet, the same
     * intent is used to bind and onServiceConnected does the UI refresh; otherwise the UI is
     * refreshed here.
     */
    private void playTrack(int position)
    {
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The adapter is the source of the item check, so a position beyond the adapter's list
        // sends no play command.
        AudioItem selectedItem = ((adapter != null) ? adapter.getItem(position) : null);
        if ((selectedItem != null) && (this.audioService != null))
        {
            // Start the audio service
            this.audioService.setPlaylist(this.playlist);
            // errorCount and resume-pending are reset before every explicit play, pause or stop, so
            // the service acts on this command alone.
            this.audioService.errorCount = 0;
            this.audioService.setResumePending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null,
                    this,
                    this.audioService.getClass());
            intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", position);
            // The service is started as well as bound, so playback continues after this activity
            // unbinds in onStop.
            startService(intent);

            // Invalidate the current title text view
            this.trackTitleView = null;

            // Make sure we're bound
            if (!this.serviceBound)
            {
                this.serviceBindPending = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Refresh UI
            refreshPlayerUi();
        }
    }

    // ServiceConnection: Track states of connection to audio player
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, refreshes the controls, starts blinking
        // if paused on this playlist, and reconciles playlists: a non-empty service playlist that
        // is the same as ours replaces the activity's copy, an empty or missing one is given ours,
        // and a different one is left alone. A pending or requested play then runs, and the
        // indicators are set from the stored preferences.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // Get the player object
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Get the current player state
            refreshPlayerUi();

            // See if we are paused on a playlist track
            if ((audioService != null) && (isPlayingPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (titleBlinker != null)
                {
                    // The time display blinks while playback is paused on this playlist.
                    titleBlinker.start();
                }
            }

            // Pick up the playlist from the player
            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                // Initialize the audio player with our playlist
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
                {
                    // Adopting the service's instance makes the list show the track and order the
                    // service is actually on.
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        // Re-use the service playlist if they are the same
                        playlist = currentPlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumePending(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else
                {
                    // The service had nothing to play, so it is given this playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumePending(false);
                }

                if (autoPlayTrack >= 0)
                {
                    // Unlike refreshRecycler, this path plays the requested track whatever state
                    // the service is in.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag drops; audioService keeps its reference and the null checks
            // around it stay false until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection: Track state of connection to audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache index file, asks the service to merge this screen's cache
        // settings file, then starts a CacheStatusTask. The activity reference is assigned before
        // execute so doInBackground can read the playlist and services.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service)
        {
            // Get the cache service object
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Set the cache index name
            cacheService.selectCache("audio_cache.dat");

            // Set the cache setting filename
            cacheService.requestMerge("Audio470090_cache.dat");
            (cacheTask = new CacheStatusTask()).activity = Audio470090.this; cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // playerBinding is cleared along with the bound flag, while cacheService keeps its
            // reference.
            cacheBound = false;
            playerBinding = null;
        }
    };

    private SharedPreferences getAudioPrefs()
    {
        // A fixed preference file name, unlike getPreferences, which is private to this activity
        // class; REPEAT_MODE and PLAYLIST_MODE are stored here.
        SharedPreferences pref = getSharedPreferences("com.bravenix.indiaterlengkap.AudioActivity", Context.MODE_PRIVATE);
        return pref;
    }

    /**
     * Applies the mode to the service, to the activity's playlist and to the indicator, stores it,
     * and toasts the message only when it is non-empty, which is the case for the control bar
     * toggle but not for the menu items, which pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null)
        {
            // Set the repeat mode in the playlist
            this.playlist.repeatMode = repeatMode;
        }

        // Set the repeat mode indicator
        updateRepeatIndicator(repeatMode);

        // Save the value to preferences
        SharedPreferences pref = getAudioPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already reads the
                // new value.
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            // Let the user know
            showToast(message);
        }
    }

    /**
     * Sets the order on the activity's playlist and on the service's running playlist, shuffling
     * each when SHUFFLE is chosen. The running playlist is not shuffled again when it already has
     * the same order as the activity's playlist. Switching to SEQUENTIAL only changes
     * playbackOrder here. The choice is stored and a non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.PlaybackOrder order, String message)
    {
        // Set the play mode in the new playlist
        if (this.playlist != null)
        {
            this.playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        // Set the play mode in the running playlist, if we're playing one
        Playlist runningPlaylist = null;
        if (this.audioService != null)
        {
            runningPlaylist = this.audioService.getPlaylist();
        }
        if (runningPlaylist != null)
        {
            runningPlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE)
            {
                // See if we need to shuffle the running playlist
                boolean restorePosition = (this.playlist != null) && (runningPlaylist.hasSameOrder(this.playlist));
                // Shuffling both separately would leave them in different orders; skipping the
                // second shuffle keeps them aligned when their orders already match.
                if (!restorePosition)
                {
                    runningPlaylist.shuffle();
                }
            }
        }

        // Set the playmode indicator
        updateShuffleIndicator(order);

        // Save the value to preferences
        SharedPreferences pref = getAudioPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            // Let the user know
            showToast(message);
        }
    }

    /**
     * REPEAT_MODE defaults to OFF. Enum.valueOf never returns null, so the fallback chain below
     * runs only when no preference object is available; a stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getAudioPrefs();
        if (pref != null)
        {
            String modeString = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * PLAYLIST_MODE defaults to SEQUENTIAL; as with getRepeatMode, the fallbacks apply only
     * without preferences, and an unknown stored name throws from valueOf.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        Playlist.PlaybackOrder order = null;

        SharedPreferences pref = getAudioPrefs();
        if (pref != null)
        {
            String modeString = pref.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(modeString);
        }
        if (order == null)
        {
            if (this.playlist != null)
            {
                order = this.playlist.playbackOrder;
            }
            else if (this.audioService != null)
            {
                order = this.audioService.getPlaybackOrder();
            }
            else
            {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    private void saveListPosition()
    {
        // Save the track list position
        if (this.layoutManager != null)
        {
            // NO_POSITION (-1) is returned when no row is completely visible, for example with an
            // empty list, so 0 is stored instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor prefEditor = pref.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt("listIndex", index);
                    if (this.playlist != null)
                    {
                        // The player state is stored by enum name next to the current track index,
                        // in the same activity preference file as listIndex.
                        prefEditor.putString("playerState", this.playlist.playerState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt from the same resource each time; share and refresh are then kept or
        // removed by flags.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Conditionally show Share menu item
        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Do not show the Share menu item
            menu.removeItem(R.id.share);
        }

        // Only show the refresh menu item for an expandable playlist
        if (this.needRefreshAction)
        {
            // The item is remembered so startRefreshAnimation and stopRefreshAnimation can expand
            // and collapse its action view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady)
            {
                // An animation requested before the menu existed, such as a refresh started in
                // onCreate, begins now that the item is available.
                startRefreshAnimation();
            }
        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the play mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Runs each time the menu is shown, so the checked radio items always reflect the stored
        // preferences; for example a stored PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on.
        if (shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.PlaybackOrder order = getShuffleMode();
                int selectedID = ((order == Playlist.PlaybackOrder.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                MenuItem modeItem = submenu.findItem(selectedID);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedID = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        selectedID = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(selectedID);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here fall through to the superclass through the final return.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track :
            {
                // This item only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off :
            {
                // Repeat changes from the menu require a playlist; without one the item is left
                // unhandled and passed to the superclass.
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single :
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all :
            {
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off :
            {
                // handled stays false for the shuffle items, so they are also passed to the
                // superclass after the mode is changed.
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on :
            {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }

            case R.id.share :
            {
                // Text is taken from the service when it has a track, otherwise from the activity
                // playlist's current item, and the app name is the last fallback. For example, a
                // service title T on a remote item with URI U gives the listening_to text for T, a
                // space, then U.
                String shareString = "";
                if ((this.audioService != null) && (this.audioService.hasTrack()))
                {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so the share text never claims the user
                    // is listening to it.
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        shareString = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                }
                else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
                {
                    shareString = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareString.length() == 0)
                {
                    String siteName = AppInfo.getAppName(this, this.themeColor);
                    shareString = getString(R.string.listening_to, siteName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.refresh :
            {
                saveListPosition();
                // The list position is saved first so refreshRecycler can scroll back to it when
                // the expanded playlist arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop :
            {
                if (this.audioService != null)
                {
                    // Stop goes to the service as an intent rather than a direct call, so it is
                    // processed with its other commands.
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                                                   null,
                                                   this,
                                                   this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingPlaylist()
    {
        // False when either the service or the activity playlist is missing; otherwise it asks
        // whether our playlist is the one the service holds.
        boolean isPlayingPlaylist = false;
        if ((this.audioService != null) && (this.playlist != null))
        {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            isPlayingPlaylist = this.playlist.isSamePlaylist(currentPlaylist);
        }

        return isPlayingPlaylist;
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                               int position)
    {
        // An invalid position leaves the menu empty. The track position is used as the item id of
        // every entry, which is how onContextItemSelected learns which track was chosen.
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(position))
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    // The info entry is offered only with a real item; without one the header
                    // falls back to a generic title but the sound and share entries are still
                    // added.
                    menu.setHeaderTitle(audioItem.title);

                    // Allow the track info dialog for all items
                    menu.add(TRACK_CONTEXT_MENU_GROUP_SHOW_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Allow set ringtone if we're a phone
                if ((this.ringtoneEnabled) && (isSmartphone()))
                {
                    // Ringtone entries are offered only on devices with telephony; setRingtone
                    // repeats this check.
                    menu.add(TRACK_CONTEXT_MENU_GROUP_RINGTONE,
                             position,
                             0,
                             R.string.audio_context_menu_ringtone);
                }

                if (this.notificationSoundEnabled)
                {
                    menu.add(TRACK_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmSoundEnabled)
                {
                    menu.add(TRACK_CONTEXT_MENU_GROUP_ALARM_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled)
                {
                    menu.add(TRACK_CONTEXT_MENU_GROUP_SHARE,
                             position,
                             0,
                             R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected track index from the itemID
        int index = item.getItemId();
        // -1 is not a track position, so the item is not one built by onCreateTrackContextMenu and
        // goes to the superclass.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        PendingIntent downloadIntent = null;
        Intent visibleIntent = null;

        // Use the group ID to see which command was selected
        int groupID = item.getGroupId();
        int requestType = -1;
        switch (groupID)
        {
            // The three sound entries share one flow: without the write-settings permission the
            // system settings screen is requested first, then setRingtoneWithPermission checks
            // storage permission and starts the service. The request types 1, 2 and 3 also serve
            // as the runtime permission request codes.
            case TRACK_CONTEXT_MENU_GROUP_RINGTONE:
                requestType = 1;
                if (this.ringtoneEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(requestType, index);
                    }
                    else
                    {
                        setRingtoneWithPermission(requestType, index);
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                requestType = 2;
                if (this.notificationSoundEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(requestType, index);
                    }
                    else
                    {
                        setRingtoneWithPermission(requestType, index);
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_ALARM_SOUND:
                requestType = 3;
                if (this.alarmSoundEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettingsPermission(requestType, index);
                    }
                    else
                    {
                        setRingtoneWithPermission(requestType, index);
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_SHOW_INFO:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.trackType.isLiveStream();

                        // Show the progress dialog, which starts getting the track info
                        pendingTrackInfoItem = audioItem;
                        // showDialog(3) shows the progress dialog; onPrepareDialog for id 3 reads
                        // pendingTrackInfoItem and starts the right metadata task.
                        showDialog(3);
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_SHARE:
                if (this.shareEnabled)
                {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // buildNowPlayingText wraps the item's title, details and remote URI
                            // in the listening_to string.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                String siteName = AppInfo.getAppName(this, this.themeColor);
                                nowPlayingText = getString(R.string.listening_to, siteName);
                            }
                            visibleIntent = new Intent(Intent.ACTION_SEND);
                            visibleIntent.setType("text/plain");
                            visibleIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (visibleIntent != null)
                    {
                        startActivity(visibleIntent);
                    }
                }
                break;

            // Downloads a track and plays it when the download finishes. Only downloadable
            // on-demand items qualify; for others nothing happens and the item still counts as
            // handled.
            case TRACK_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null)
                {
                    // Get the selected track and download it
                    AudioItem audioItem = this.playlist.getItem(index);

                    // Only download if it is an on-demand audio
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                    {
                        // Create the intent that plays the track once the download completes
                        int intentID = RequestCodes.next();
                        final Playlist capturedPlaylist = this.playlist;
                        String title = audioItem.title;

                        visibleIntent = new Intent("com.bravenix.indiaterlengkap.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", index);
                        visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                        if (capturedPlaylist != null)
                        {
                            visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_ID", capturedPlaylist.id);
                        }
                        // The PLAY intent carries everything the service needs to find the
                        // playlist by itself: its id, the manager's action prefix, the track index
                        // and optionally the title.
                        visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio470090_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.TITLE", title);
                        }

                        // Let the service load the playlist when it needs it
                        Intent loadIntent = Audio470090_PlaylistManager.createLoadIntent(this, "Audio470090_playlist.json");
                        visibleIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        downloadIntent = PendingIntent.getService(this,
                                intentID, visibleIntent, 0);

                        if (downloadIntent != null)
                        {
                            // A bound cache service is asked directly; otherwise the service is
                            // started with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (this.cacheService != null)
                            {
                                // After the download completes, launch the audio service
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, downloadIntent);
                            }
                            else
                            {
                                // Start the cache service to download the file and then play it
                                Intent cacheDownloadIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", true);
                                cacheDownloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT", downloadIntent);
                                startService(cacheDownloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // A plain download with no autoplay; the same downloadable and not-live checks apply.
            case TRACK_CONTEXT_MENU_GROUP_DOWNLOAD:
                if (this.playlist != null)
                {
                    // Get the selected track and download it
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // Only download if it is an on-demand audio
                        if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                        {
                            if (this.cacheService != null)
                            {
                                this.cacheService.requestDownload(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheDownloadIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheDownloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                                cacheDownloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
                                startService(cacheDownloadIntent);
                            }
                        }
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; without one the choice is ignored.
                if ((this.playlist != null) && (this.cacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_PLAY:
                // Both play groups go through playTrack, which decides from the service whether
                // playback comes from the stream or the cache.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case TRACK_CONTEXT_MENU_GROUP_PLAY_STREAM_FROM_CACHE:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case TRACK_CONTEXT_MENU_GROUP_PAUSE:
                // Pause only if this is the current track of our playlist
                if ((this.audioService != null) && (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_STOP:
                // Stop only if this is the current track of our playlist
                if ((this.audioService != null) && (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.errorCount = 0;
                    this.audioService.setResumePending(false);
                    startService(new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass()));
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_RESTART:
                // Move the track back to its start
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean updated = false;
                    if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(index)))
                    {
                        this.audioService.errorCount = 0;
                        this.audioService.setResumePending(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null)
                        {
                            this.cacheService.setProgress(this.playlist.getTrackKey(index), 0);
                        }
                        updated = true;
                    }
                    else if (this.cacheService != null)
                    {
                        this.cacheService.setProgress(this.playlist.getTrackKey(index), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            // Refresh the play / pause / status fields in the view
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case TRACK_CONTEXT_MENU_GROUP_DELETE:
                // Delete the track from the cache
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise the service is started
                        // with a DELETE intent for the item's URI.
                        if (this.cacheService != null)
                        {
                            this.cacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            // The service isn't running -- start it up and delete this item
                            Intent cacheDeleteIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the selection as handled, even when its checks led to no
        // action.
        return true;
    }

    private void setRingtoneWithPermission(int requestType,
                                           int index)
    {
        // The request is recorded first so the permission dialogs and callbacks below can finish
        // it later.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        // Without storage permission the user is asked either through a rationale dialog or
        // directly; the answer arrives in onRequestPermissionsResult under request code 1, 2 or 3,
        // which picks the sound type. With permission the sound is set now and the pending request
        // cleared.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is read when the button is pressed, so the
                                // request code is the sound type recorded when the dialog opened.
                                ActivityCompat.requestPermissions(Audio470090.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request so a later onActivityResult
                                // or permission result cannot act on it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            switch (requestType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers dismissal by back press or an outside touch.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is the sound type. An empty results array, as happens when the request
        // is interrupted, counts as a denial. The pending fields are cleared for every code,
        // including codes handed to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode,
                                           int index)
    {
        // Stored before the dialog so onActivityResult can resume the request after the user
        // returns from the system settings screen.
        this.pendingRequestType = requestCode;
        this.pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this app's write-settings
                                // permission; request code 50 brings the user back to
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.bravenix.indiaterlengkap"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio470090.this.pendingRequestType = -1;
                                Audio470090.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio470090.this.pendingRequestType = -1;
                        Audio470090.this.pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // On releases before Marshmallow the method reports true without asking anything.
        boolean permissionGranted = true;

        // Since Android 6.0 (Marshmallow) writing system settings needs a special permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        }

        return permissionGranted;
    }

    /**
     * Drops the task and pending item references without cancelling the task.
     */
    void clearTrackInfoState() { this.metadataTask = null; this.pendingTrackInfoItem = null; }
    void prepareTrackInfo() { this.trackInfoScrollY = 0; }
    /**
     * removeDialog dismisses the progress dialog and discards it, so the next showDialog(3) builds
     * a new one in onCreateDialog.
     */
    void hideTrackInfoLoading() { removeDialog(3); }

    /**
     * Called from the metadata task callbacks. The task and pending item are released at once, and
     * the UI work is posted to the main-thread handler: remove the progress dialog, compose the
     * title and stream status text, blank artist, album and year, take the item's description,
     * reset the scroll, then show dialog 2, which onPrepareDialog fills from these fields.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo metadata)
    {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;

        // Show the track info on the UI thread
        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // Guard against bad metadata
                    if ((metadata == null) || (metadata == ShoutcastInfo.empty()))
                    {
                        // The comparison is by reference with the object empty() returns, which is
                        // also what the error paths pass; in that case only the item title is
                        // shown and the empty status text hides that section of the dialog.
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0)
                        {
                            // Two line separators leave a blank line between the item title and
                            // the song title; for title A and song S the text is A, an empty line,
                            // then S.
                            trackInfoTitle = audioItem.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // status 0 reads as offline and anything else as online, followed by
                        // current and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString(
                                (metadata.status != 0)
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // Artist, album and year are not filled from this metadata, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Save the track description
                    trackInfoDescription = audioItem.description;

                    // Start scrolling at the top of the dialog
                    trackInfoScrollY = 0;

                    // Trigger showing this in onPrepareDialog()
                    showingTrackInfo = true;

                    showDialog(2);

                    hasNewLastHtml(audioItem.uri);
                }
            });
        }
    }

    // Returns true if the URL differs from the one that last returned bad HTML
    private boolean hasNewLastHtml(final String html)
    {
        // True only for a non-null URI different from the last failed one. With lastErrorHtml null
        // any non-null URI is new; after a fetch of URI U fails, a later request for U returns
        // false and the dialog shows without stream metadata.
        boolean hasNewHtml = ((html != null) && (!html.equals(lastErrorHtml)));
        return hasNewHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Dialog 2 is the track info dialog built around an inflated layout that is kept in
        // trackInfoView; dialog 3 is an indeterminate progress dialog shown while metadata is
        // fetched. Other ids go to the superclass.
        switch (id)
        {
            case 2:
            {
                this.trackInfoView = LayoutInflater.from(Audio470090.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio470090.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton)
                            {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // marking the dialog for restoration.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3:
            {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and discards the dialog; if no task
                        // is recorded, the dialog is simply dismissed by the cancel and nothing
                        // else changes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 copies the stored fields into the view, hiding the heading, divider and text of
        // each empty section; dialog 3 starts the metadata fetch for pendingTrackInfoItem. Both
        // run on every showDialog, not only the first.
        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title falls back to the track_has_no_title string rather
                    // than hiding the section.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll the description text to where we stopped the last time
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are fetched from their URL unless that URL failed last time; other
            // items are read as assets, with the playlist folder prefixed when set, or as files or
            // URLs through LocalInfoTask. Every path ends in showTrackInfo or in removing the
            // progress dialog with a toast.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    if (hasNewLastHtml(audioItem.uri)) {
                        // Get the stream metadata from the Shoutcast URL
                        this.pendingTrackInfoItem = audioItem;
                        HtmlFetchTask.Callback loadCallback = new HtmlFetchTask.Callback()
                        {
                            @Override
                            public void onLoadComplete(ShoutcastInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }

                            @Override
                            public void onLoadError(String htmlContent) {
                                // Remember the URL so it isn't fetched again
                                lastErrorHtml = audioItem.uri;
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                        };

                        HtmlFetchTask fetchTask = new HtmlFetchTask(loadCallback);
                        metadataTask = fetchTask;
                        // The task is recorded before it runs so the progress dialog's cancel
                        // listener can stop it.
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Try to extract the track's metadata from the file
                    this.pendingTrackInfoItem = audioItem;
                    final AudioItem filteredItem = audioItem;
                    LocalInfoTask.LocalInfoCallback metadataCallback = new LocalInfoTask.LocalInfoCallback() {
                        @Override
                        public void onPreExecute() {}

                        @Override
                        public void onProgressUpdate(int percent) {}

                        @Override
                        public void onCancelled(ShoutcastInfo info) {}

                        @Override
                        public void onPostExecute(ShoutcastInfo metadata) {
                            showTrackInfo(filteredItem, metadata);
                        }
                    };
                    // Bundled assets need a file descriptor opened through AssetManager; other
                    // URIs are handed to LocalInfoTask as strings.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        metadataTask = assetTask;
                        try {
                            String source = audioItem.uri;
                            String folderName = this.playlist != null ? this.playlist.folder : null;
                            // With folder f and uri a.mp3 the asset opened is f/a.mp3; a null or
                            // empty folder leaves the uri as given.
                            if ((folderName != null) && (!"".equals(folderName))) {
                                // Prepend the folder name if one is set
                                source = folderName  + "/" + source;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(source)});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened no task runs, so the state is cleared
                            // here and the dialog removal is posted to the handler.
                            ioe.printStackTrace();
                            metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio470090.this,
                                                getString(R.string.unable_to_get_track_info, filteredItem.title),
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        LocalInfoTask localTask = new LocalInfoTask(metadataCallback);
                        metadataTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch; the progress dialog is removed and a
                // toast explains why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio470090.this,
                                    R.string.unable_to_get_track_info_no_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode)
        {
            // Returned from the write settings screen
            case 50:
                // The permission is read again with canWriteSettings rather than taken from the
                // result code. The request resumes only if both pending values survived; otherwise
                // they are cleared.
                if (canWriteSettings())
                {
                    if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                        setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                    }
                }
                else
                {
                    this.pendingRequestType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isSmartphone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as a phone; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        boolean isSmartPhone = (telephonyManager == null) ||
                                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isSmartPhone;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device is a phone; the first
     * failing check shows its own toast. Passing all, the item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService, whose result broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(int index, int type)
    {
        String recorderState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(recorderState))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        // We can't set live streams as the sound
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    }
                    else if ((!isSmartphone()) && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Can't set a ringtone on a non-phone device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the service that sets the sound
                        Intent ringtoneRequestIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneRequestIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneRequestIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneRequestIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneRequestIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the error toasts; any other
     * value throws, and callers here pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName = "";
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            typeName = getString(R.string.ringtone);
        }
        else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION)
        {
            typeName = getString(R.string.notification_sound);
        }
        else if (ringtoneType == RingtoneManager.TYPE_ALARM)
        {
            typeName = getString(R.string.alarm_sound);
        }
        else
        {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds title (artist, album, year), listing only the parts present and separating them with
     * commas, then adds a space and the URI for remote items. With title T, artist A and year Y
     * but no album the core is T (A, Y). Without a title the URI alone is used, and a null item
     * gives an empty core; the result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                nowPlayingText = audioItem.title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isRemote())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                nowPlayingText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view id. Play and pause reach the service only when it is
        // connected; previous and next go to the service when it is playing this playlist and
        // otherwise only move the selection in the activity's playlist. Shuffle toggles between
        // two orders and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
        // toast.
        if (v != null) {
            final int viewID = v.getId();
            if (viewID == R.id.play) {
                // Play the current track
                if (this.audioService != null) {
                    // Start the audio service
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    intent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX",
                            (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewID == R.id.pause) {
                // Start the audio service with a pause action
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                // Start the audio service with a stop action
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                // Switch play to previous track if we are playing our playlist
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(prevIntent);
                }
                else if (this.playlist != null)
                {
                    // Not playing our playlist, just select the previous track
                    this.playlist.previous();

                    // Update the focused item in the list
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                // Switch play to next track if we are playing our playlist
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(),
                            null,
                            this,
                            this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    // Not playing our playlist, just select the next track
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    // Update the focused item in the list
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle) {
                // Toggle the shuffle mode and show the new mode
                if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewID == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The cycle, with the toast shown: OFF to ONE_TRACK (repeating_current_song),
                // ONE_TRACK to ALL_TRACKS (repeating_all_songs), ALL_TRACKS to OFF
                // (repeat_is_off).
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void startRefreshAnimation()
    {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // recorded and onCreateOptionsMenu starts it later.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
        {
            // Start it once the menu item exists
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        // The deferred flag is cleared as well, so a menu built later does not start an animation
        // for a refresh that has already ended.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    // Refresh player state after service connect
    private void refreshPlayerUi(){
        // Get the seek bar control
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The seek bar is looked up again because onStop drops it. When the service is playing
        // this playlist the bar is enabled, sized to the duration and set to the current position,
        // the title is refreshed if stale, and once-a-second updates start if audio is playing.
        // Otherwise the controls return to an idle state and the rows are redrawn.
        if (this.seekBar != null) {
            if ((this.audioService != null) && (isPlayingPlaylist())) {
                // The player is loaded, set the GUI state and the seek bar
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack())
                {
                    // The bar's range is the track duration, in the same units as
                    // getCurrentPosition and as TimeFormatter's input, so progress maps directly
                    // to position.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if ((this.trackTitleView == null) || (this.statusText == null) ||
                            (this.statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int timeCurrent = this.audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, shown as 0:00.
                    if (timeCurrent != -1)
                    {
                        this.seekBar.setProgress(timeCurrent);
                        setTimeCurrent(TimeFormatter.format(timeCurrent));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int timeTotal = this.audioService.getDuration();
                    if (timeTotal != -1)
                    {
                        setTimeTotal(TimeFormatter.format(timeTotal));
                    }
                    else
                    {
                        setTimeTotal("0:00");
                    }

                    // Start updating the progress if the player is currently playing
                    if (this.audioService.isPlaying())
                    {
                        // Posted on the seek bar's message queue; progressUpdater keeps reposting
                        // itself while audio plays.
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // Seek the player when the user moves the seek bar
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set play/pause button state
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // The player is not loaded, clear the state
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                // Set the play and pause button state
                updatePlayPauseButtons(false);

                // Clear the time fields
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Any blinking from a paused state is stopped and the time is made visible again.
                stopTitleBlink();

                // Update the list if it changed
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the updated playlist to the service, keeping the track it is on
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new playlist to this.playlist before calling, so the match test
        // compares the service's playlist with the new one. When they do not match but share an
        // identity, the service's current index is kept if it still points at the item the service
        // reports, otherwise the item is looked up in the new playlist by item and then by URI,
        // and the result is applied only if isValidIndex accepts it. A playlist with another
        // identity is not handed over at all.
        if ((this.audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // Called right before matches, as the comparison requires.
                Playlist.prepareComparison();
                if (!oldPlaylist.matches(this.playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            (!AudioItem.areSame(oldPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())))
                    {
                        // Look up the service's current track in the new playlist
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // Set the track index if it is valid
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copy the state of the audio player
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            // The error count is reset so the service starts counting failures afresh with the new
            // playlist.
            this.audioService.errorCount = 0;
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // Short-circuits to false without a bound cache service or without a file name, so
        // getFilePath is asked only for non-empty names.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /*
     * Broadcast: Updating audio player UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist. A state
         * change drives the buttons, seek bar, title and blinking, then redraws the rows; a
         * position change moves the seek bar; a text change sets the title; an error message
         * replaces the title. The state name is converted with valueOf, which throws for a name
         * that is not a PlaybackState constant.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If we're not playing our own playlist, we don't care about these broadcasts
            if (!isPlayingPlaylist())
            {
                return;
            }

            // Get the player state
            if ("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.STATE");
                intent.getIntExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        // Set the track title field
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button is shown so the user can stop a load
                        // that has not started playing yet.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears a real title, but leaves the no_track
                        // placeholder in place.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi resizes the seek bar for the new track and starts the
                        // once-a-second progress updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            // Paused playback blinks the current time through titleBlinker.
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Refresh the play / pause / status fields in the view
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Get the seek position
                if (seekBar != null) {
                    // A position broadcast without the extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.bravenix.indiaterlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // the player is stopped and a real title is showing blanks the title instead,
                // matching the Stopped branch above.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here, the track title is set by the now playing text broadcast
            } else if ("com.bravenix.indiaterlengkap.broadcast.ERROR".equals(action)) {
                // Place the error in the track title
                String errorText = intent.getStringExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Updates the track progress every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Runs every 1000 ms while audio plays. It stops rescheduling when the service is gone,
        // when the seek bar has been dropped in onStop, or when playback is no longer playing. A
        // position of -1 is passed to the bar, which clamps it to its minimum, and the label shows
        // 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                // Update the seek progress if we are playing
                if (seekBar != null) {
                    int timeCurrent = audioService.getCurrentPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrent(TimeFormatter.format(timeCurrent));
                    } else {
                        seekBar.setProgress(timeCurrent);
                        setTimeCurrent("0:00");
                    }

                    // Keep incrementing the time every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Broadcast: Result of setting a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both result actions are matched, but neither changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do right now
            }
            else if ("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do right now -- the user can try setting the ringtone again
            }
        }
    }

    /*
     * Broadcast: Playlist manager results
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's playlist with the stored
         * shuffle and repeat modes, merge it into the service, refresh the list and indicators,
         * and pass it to the service when the service had no playlist or held the one being
         * replaced. LOADED also saves, refreshes the controls and starts blinking when paused;
         * EXPANDED stops the refresh animation. PLAYLIST_NOT_LOADED starts an expansion, and only
         * the ERROR_EXPANDING status changes the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service should take the updated playlist
                boolean playOnLoad = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Keep the saved shuffle and repeat settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the playlist loaded by the playlist manager
                Playlist loadedPlaylist = Audio470090_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    mergeServicePlaylist(playlist);

                    refreshRecycler();

                    // Restore the repeat and shuffle indicators and save the playlist
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back with the current modes under the shared file
                    // name.
                    savePlaylist();

                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlayerUi();

                    // Start blinking if we are paused on a track
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it
                expandPlaylist();
            } else if ("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service should take the updated playlist
                boolean playOnLoad = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Keep the saved shuffle and repeat settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getShuffleMode();

                // Get the playlist expanded by the playlist manager
                Playlist expandedPlaylist = Audio470090_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set the saved repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    mergeServicePlaylist(playlist);

                    refreshRecycler();

                    // Restore the repeat and shuffle indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The expansion's own save was requested through SAVE_AFTER_EXPANDING, so no
                    // savePlaylist call is needed here.
                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here, playlist is already loaded
            } else if ("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name is converted with valueOf, which throws for a name that is
                    // not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Turn off the refresh animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /*
     * Broadcast: Updating cache UI
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reconciles the cache service's records for each track of the activity's playlist off the
     * main thread. Persisted items whose file is missing lose their persisted mark, downloaded
     * items become persisted or return to NONE, queued items are downloaded when auto download is
     * on, and with a service present the current track's status follows the player. The result
     * reports whether anything changed, and onPostExecute then redraws the rows. activity must be
     * assigned before execute.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio470090 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean isStatusNeededUpdateDone = false;
            // Without a playlist or a bound cache service there is nothing to reconcile and false
            // is returned.
            if ((this.activity.playlist == null) || (this.activity.cacheService == null))
            {
                if (this.activity.playlist != null)
                {
                    AudioCacheService cachingService = this.activity.cacheService;
                }
            }
            else
            {
                // deleteExpired takes CachePrefs.isCacheEnabled(). When it is false, every tracked
                // persisted item loses its persisted mark and every downloaded one is reset to
                // NONE below, since each keep condition requires it.
                boolean deleteExpired = CachePrefs.isCacheEnabled();
                boolean autoDownloadRandom = CachePrefs.isAutoDownloadEnabled();

                // Check each track in the list to see if it is cached
                if (this.activity.audioService != null)
                {
                    // isCurrentTrack below is acted on only together with isCurrentPlaylist, so a
                    // match against the empty item does not mark any track as current.
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrentPlaylist) ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = this.activity.playlist.size();
                    for (int j = 0; (j < trackCount) && (!isCancelled()); j++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;
                            boolean isCurrentTrack = audioItem.matches(currentAudioItem);

                            // Update the state from the cache and current player
                            if (this.activity.cacheService.isTracked(fileName))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileName);
                                // A persisted item keeps its mark only while caching is enabled
                                // and its file still exists; for example, a deleted file clears
                                // the mark and flags a change.
                                if (cacheItem.persisted)
                                {
                                    // Uncache the item if its file is gone
                                    if (!(deleteExpired && this.activity.cacheFileExists(cacheItem.fileName)))
                                    {
                                        this.activity.cacheService.setPersisted(fileName, false);
                                        isStatusNeededUpdateDone = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (deleteExpired && this.activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setPersisted(fileName, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    isStatusNeededUpdateDone = true;
                                }

                                // See if we're supposed to download any items
                                CacheItem.CacheState cacheState = cacheItem.status;
                                // Queued items are downloaded only when auto download is on and
                                // the track is downloadable and not a live stream.
                                if ((autoDownloadRandom) && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream()))
                                    {
                                        this.activity.cacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrentPlaylist) || (!isCurrentTrack)))
                                {
                                    // Marked as playing but not the current track
                                    this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    isStatusNeededUpdateDone = true;
                                }
                            }

                            // Update the cached state of the current track
                            if ((isCurrentPlaylist) && (isCurrentTrack))
                            {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped player
                                // leaves the record unchanged and, through continue, does not mark
                                // a change.
                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!this.activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                }
                                isStatusNeededUpdateDone = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no player service connected only the persistence checks run; continue
                    // skips tracks whose record needs no change, so the change flag stays as it
                    // was.
                    int trackCount = this.activity.playlist.size();
                    for (int j = 0; (j < trackCount) && (!isCancelled()); j++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(j);
                        if (audioItem != null)
                        {
                            String fileName = audioItem.uri;

                            // Update the state from the cache
                            if (this.activity.cacheService.isTracked(fileName))
                            {
                                CacheItem cacheItem = this.activity.cacheService.getItem(fileName);
                                if (cacheItem.persisted)
                                {
                                    if (deleteExpired && this.activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    this.activity.cacheService.setPersisted(fileName, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (deleteExpired && this.activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        this.activity.cacheService.setPersisted(fileName, true);
                                    }
                                    else
                                    {
                                        this.activity.cacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                isStatusNeededUpdateDone = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isStatusNeededUpdateDone);
        }

        @Override
        protected final void onPostExecute(Boolean isStatusNeededUpdateDone)
        {
            // Runs on the main thread; the rows are redrawn only when the scan finished
            // uncancelled and changed something.
            if ((!isCancelled()) && (isStatusNeededUpdateDone))
            {
                // Update the list in case something changed
                if (this.activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * setCurrentPlaylist must come before startService so the manager holds this playlist when it
     * handles SAVE.
     */
    private void savePlaylist()
    {
        // Send the save playlist message to the playlist manager
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.action.SAVE",
                null,
                this,
                Audio470090_PlaylistManager.class);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470090_playlist.json");

        // Hand the playlist to the playlist manager
        Audio470090_PlaylistManager.setCurrentPlaylist(this.playlist);

        // PlaylistManagerReceiver takes no UI action on PLAYLIST_SAVED or on the ERROR_SAVING
        // status.
        startService(intent);
    }

    /**
     * updateFrequency is a maximum age in milliseconds for the saved playlist file: onCreate
     * passes 0 while track info is showing or pending and 86400000 (24 × 60 × 60 × 1000)
     * otherwise, as does onRestart. The manager's answer arrives as PLAYLIST_LOADED, which adopts
     * the playlist, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long updateFrequency)
    {
        // Send the playlist load message to the playlist manager
        Intent intent = new Intent("com.bravenix.indiaterlengkap.Audio470090.PlaylistManager.action.LOAD",
                null,
                this,
                Audio470090_PlaylistManager.class);
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470090_playlist.json");
        intent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", updateFrequency);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean enableAudio)
    {
        // Set the playing value for showing the play / pause buttons
        boolean playing = ((enableAudio) && (isPlayingPlaylist()));

        // Update the player state
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            if (playing)
            {
                this.playButton.setVisibility(View.GONE);
            }
            else
            {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            if (playing)
            {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaybackOrder order)
    {
        // SEQUENTIAL and any other value set the plain shuffle icon with the dimmer secondary
        // tint; SHUFFLE keeps the current drawable and switches to the primary tint to show it is
        // on.
        ImageButton shuffleModeIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            switch (order)
            {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(
                            this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleModeIndicator.setColorFilter(
                            this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(
                            this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        // OFF uses the repeat icon in the secondary tint; ONE_TRACK uses the repeat-one icon and
        // ALL_TRACKS the repeat icon, both ending up tinted with primaryColor through SRC_IN.
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(
                            this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(
                            this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(
                            this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(
                            this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message)
    {
        // One Toast is created and reused, so quick successive toggles replace the shown text
        // instead of queuing separate toasts. Empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTimeTotal(String timeString)
    {
        // The view is found on first use and cached; a layout without it makes the call do
        // nothing.
        if (this.timeTotalView == null)
        {
            this.timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null)
        {
            this.timeTotalView.setText(timeString);
        }
    }

    private void setTimeCurrent(String timeString)
    {
        if (this.timeCurrentView == null)
        {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null)
        {
            this.timeCurrentView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when no title view exists, so saved state and the no_track
        // comparisons see the latest text.
        this.statusText = trackTitle;

        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(trackTitle);
        }
    }

    // Resets the blink timer and shows the current time
    private void stopTitleBlink()
    {
        // Stopping the blinker and forcing the time visible avoids leaving it hidden mid-blink.
        // Nothing happens while timeCurrentView has not been looked up yet by setTimeCurrent.
        if (this.titleBlinker != null)
        {
            if (this.timeCurrentView != null)
            {
                this.titleBlinker.stop();
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Blinks the current time while paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time's visibility. blinkVisible starts false, so the first tick
        // hides the time and the second shows it again; stopTitleBlink makes it visible whatever
        // the phase.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Toggle the visibility
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * These overrides answer the superclass's configuration queries: not a detail screen, no
     * custom window color handling, toolbar enabled, and "Audio" as the analytics type.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Left empty, so whatever the superclass does when the user leaves through the home button
     * does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
