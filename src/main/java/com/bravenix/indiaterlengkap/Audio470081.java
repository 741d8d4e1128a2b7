package com.bravenix.indiaterlengkap;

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

public class Audio470081 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static, so one checker serves every instance of this screen; isParentReachable passes it this
   * activity and the key "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean defaultFlag = true;

  /**
   * True when the track arrays describe a playlist that Audio470081_PlaylistManager must load and
   * expand rather than one built in place. It is saved across recreation and decides whether
   * onStop saves the playlist and whether onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played as soon as both a playlist and the service exist;
   * onServiceConnected and refreshAdapter clear it after acting, so the start happens at most
   * once.
   */
  private boolean pendingPlaylistStart;
  private boolean changingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Held only while needRefreshAction is true and null until the options menu is created, which is
   * why showRefresh falls back to recording startProgressWhenReady.
   */
  private MenuItem refreshItem;
  /**
   * Remembers a request to show refresh progress that arrived before the menu existed;
   * onCreateOptionsMenu replays it, and it is saved in the instance state so a rotation during an
   * expansion keeps the spinner.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
   * saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * -1 means no accent chosen yet; onCreate replaces it with the theme's default color, and it is
   * later passed to AppInfo.getAppName for share text.
   */
  int accentColor = -1;
  private int toolbarColor;
  private Playlist playlist;
  /**
   * Together with pendingTrackIndex this carries a ringtone request (1 ringtone, 2 notification, 3
   * alarm) across the permission dialog, the system settings screen and the permission result; -1
   * in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
   * means none. It is consumed once, by onServiceConnected or refreshAdapter, whichever finds both
   * playlist and service first.
   */
  private int autoPlayTrack = -1;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private PlaybackType playerType = PlaybackType.STREAM;

  private Toast toast = null;
  /**
   * Tint for play, pause, previous and next icons, the title and both times; applyColors replaces
   * this starting value with the toolbar theme's text color or the color it is handed.
   */
  private int activeColor = -536870913;
  /**
   * Tint for the shuffle and repeat indicators while they are off; applyColors derives it from
   * activeColor through the toolbar theme's secondary text color, or copies activeColor when that
   * theme attribute does not resolve.
   */
  private int inactiveColor = -536870913;
  /**
   * serviceBound follows the connection callbacks while binding is set as soon as a bind is
   * requested; onStart binds only when both are false, and onStop unbinds when either is set,
   * which covers a bind that was requested but has not yet connected.
   */
  private boolean serviceBound = false;
  private boolean binding = false;
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Created afresh on every cache-service connection and cancelled in onStop, before the cache
   * service is unbound.
   */
  private PlaylistCacheTask cacheTask;
  private boolean cacheBound;
  private AudioCacheControl cacheControl;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareAction = true;
  private boolean blinkVisible = false;
  /**
   * Constructed on the thread that creates the activity, so runnables posted from background
   * callbacks run on the main thread where dialogs and toasts may be touched.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Inflated by onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
   * onSaveInstanceState for the description's scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog, saved only while the dialog is showing and re-applied
   * after layout in onPrepareDialog; showTrackInfo resets it to 0 for each new item.
   */
  int trackInfoScrollY;
  /**
   * The track-info fields below are the dialog's content; they go into and come back from the
   * instance state so a recreated dialog shows the same text.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind progress dialog 3; saved as "GettingTrackInfo", and a
   * non-null restored value tells onCreate a fetch was under way.
   */
  AudioItem pendingItem;
  /**
   * The running info task, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  AsyncLoadTask loadTask;
  /**
   * Saved and restored under "LastBad7Html"; isNewTrack treats a stream whose URI equals this
   * value as not new, and onPrepareDialog then skips the network fetch for it.
   */
  volatile String lastBadHtml;
  /**
   * Last text passed to setTrackTitle, even when no title view exists; saved across recreation,
   * and compared with R.string.no_track to decide whether newer text may replace the title.
   */
  private String statusText;
  /**
   * Reads the service position into the seek bar and elapsed time, then re-posts itself every 1000
   * ms while the service reports playing; the chain ends simply by not re-posting once playback
   * stops.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio470081.this.audioService == null) {
        return;
      }
      if (Audio470081.this.seekBar == null) {
        return;
      }
      int currentPosition = Audio470081.this.audioService.getCurrentPosition();
      // A position of -1 means the service has none to report, so the elapsed time shows "0:00"
      // instead of a formatted value.
      if (currentPosition != -1) {
        Audio470081.this.seekBar.setProgress(currentPosition);
        Audio470081.this.setCurrentTime(TimeFormatter.format(currentPosition));
      } else {
        Audio470081.this.seekBar.setProgress(currentPosition);
        Audio470081.this.setCurrentTime("0:00");
      }
      if (Audio470081.this.audioService.isPlaying()) {
        // Posting on the seek bar ties the callback to that view; after onStop clears seekBar the
        // next run returns at the null check and the chain ends.
        Audio470081.this.seekBar.postDelayed(Audio470081.this.progressRunnable, 1000L);
      }
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      // The binder carries the service through serviceRef, and the null checks that follow allow
      // for get() yielding null.
      Audio470081.this.audioService = (AudioService)((ServiceBinder)paramIBinder).serviceRef.get();
      Audio470081.this.serviceBound = true;
      // The UI is refreshed before any playlist reconciliation, so it first reflects whatever the
      // service was already playing.
      Audio470081.this.updatePlayerUi();
      if ((Audio470081.this.audioService != null) && (Audio470081.this.isPlayingThisPlaylist()) && (Audio470081.this.audioService.getState() == AudioService.PlaybackState.Paused))
      {
        Audio470081.this.startBlink();
      }
      if ((Audio470081.this.playlist != null) && (Audio470081.this.audioService != null))
      {
        Playlist localPlaylist = Audio470081.this.audioService.getPlaylist();
        // Three cases: a service with no playlist, or an empty one, receives ours; a service
        // already holding the same playlist wins and its instance replaces ours so its current
        // index and state carry over; a service playing another playlist is left alone.
        if ((localPlaylist == null) || (localPlaylist.size() == 0))
        {
          Audio470081.this.audioService.setPlaylist(Audio470081.this.playlist);
          Audio470081.this.audioService.errorCount = 0;
          Audio470081.this.audioService.setResumePending(false);
        } else if (Audio470081.this.playlist.isSamePlaylist(localPlaylist))
        {
          Audio470081.this.playlist = localPlaylist;
          Audio470081.this.audioService.errorCount = 0;
          Audio470081.this.audioService.setResumePending(false);
          // The adapter is re-pointed at the adopted instance so row highlights follow the
          // service's copy.
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio470081.this.recyclerView.getAdapter();
          if (localPlaylistAdapter != null) {
            localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }
        // A requested auto-play track takes priority over pendingPlaylistStart, and both are
        // cleared so refreshAdapter will not start playback a second time.
        if (Audio470081.this.autoPlayTrack >= 0)
        {
          Audio470081.this.playTrack(Audio470081.this.autoPlayTrack);
          Audio470081.this.autoPlayTrack = -1;
          Audio470081.this.pendingPlaylistStart = false;
        } else if (Audio470081.this.pendingPlaylistStart)
        {
          Audio470081.this.playTrack(0);
          Audio470081.this.pendingPlaylistStart = false;
        }
      }
      // Indicators are refreshed last, after the playlist settles, from the saved preferences.
      Audio470081.this.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      // Only the flag is cleared; audioService keeps its last reference, and playTrack uses the
      // false flag to request a new bind.
      Audio470081.this.serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder) {
      Audio470081.this.audioCacheService = (AudioCacheService)((ServiceBinder)paramIBinder).serviceRef.get();
      Audio470081.this.cacheBound = true;
      // The cache is selected and a merge requested before the task starts, so the task's
      // isTracked and getItem calls run after both requests.
      Audio470081.this.audioCacheService.selectCache("audio_cache.dat");
      Audio470081.this.audioCacheService.requestMerge("Audio470081_cache.dat");
      (cacheTask = new PlaylistCacheTask()).activity = Audio470081.this; cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName paramComponentName) {
      Audio470081.this.cacheBound = false;
      Audio470081.this.cacheControl = null;
    }
  };

  // Blinks the current time while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public void run()
    {
      if (currentTimeView == null)
        return;
      // Applies the current phase and then flips it, so successive timer ticks alternate the
      // elapsed time between visible and hidden.
      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      blinkVisible = (!blinkVisible); } });

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio470081_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Builds the player bar and list, restores saved state, then obtains the playlist in one of
   * three ways: wait for a load already running, ask the playlist manager to load an expandable
   * one, or build it directly from the track arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio470081_activity_title);

    // The controls layout fills a ViewStub; with NO_ID as the inflated id the inflated root keeps
    // the id from its own layout, and a failed inflate hides the stub.
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      localViewStub.setInflatedId(View.NO_ID);
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    // Buttons are cached here, and setPlayButtonsVisible looks them up again lazily when they are
    // still null.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton = (ImageButton)findViewById(R.id.prev);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.next);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    localImageButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton != null) {
      localImageButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own size, so
    // it can skip re-measuring on updates.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppInfo.getDefaultThemeColor(this);
    }
    // Set when a track-info fetch was in progress at save time; it forces a fresh playlist load
    // below.
    boolean restoredGettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The keys here must match those written by onSaveInstanceState, including the spelling
      // "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        restoredGettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status text is shown at once so the title does not flash "no track" before the
      // service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // The variable first holds the launching intent and is later reused for the window manager.
    Object intentOrWindowManager = getIntent();
    // A recreated screen has already consumed the requested track.
    if ((intentOrWindowManager != null) && (savedInstanceState == null))
    {
      autoPlayTrack = ((Intent)intentOrWindowManager).getIntExtra("AutoPlayTrack", -1);
      ((Intent)intentOrWindowManager).getBooleanExtra("fromNotification", false);
    }
    pendingPlaylistStart = false;
    // When the manager is not loading, the playlist is obtained now; otherwise a load is already
    // running and its PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast will supply it.
    if (!Audio470081_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio470081_track_types, R.array.Audio470081_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        // 86400000 ms is 24 hours, the maximum age handed to the manager for a saved playlist
        // file; it is replaced by 0 when the track-info dialog was showing or loading at
        // recreation.
        long maxAgeMillis = 86400000L;
        if ((showingTrackInfo) || (restoredGettingTrackInfo)) {
          maxAgeMillis = 0L;
        }
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // The non-expandable path builds the playlist straight from four parallel arrays, applying
        // the saved shuffle and repeat choices; the id is this class's name, the same value
        // expandPlaylist gives its shell.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio470081/playlist_899008_714185_470081";

        Playlist.PlaylistBuilder localBuilder = playlistBuilder.addTracks(this, R.array.Audio470081_track_files, R.array.Audio470081_track_titles, R.array.Audio470081_track_descriptions, R.array.Audio470081_track_types);
        localBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        localBuilder.playbackOrder = getPlaybackOrder();
        localBuilder.repeatMode = getRepeatMode();
        localBuilder.id = getClass().getName();
        playlist = localBuilder.build();
        refreshAdapter();
      }
    }
    else {
      // On a fresh start with a load already running the flags are computed now; after recreation
      // the restored flags are kept as saved.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio470081_track_types, R.array.Audio470081_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If an expansion is in progress the refresh progress is shown, or remembered until the menu
      // exists.
      if (Audio470081_PlaylistManager.isExpanding(this)) {
        showRefresh();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    intentOrWindowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display localDisplay = ((WindowManager)intentOrWindowManager).getDefaultDisplay();
    if (localDisplay != null) {
      lastRotation = localDisplay.getRotation();
    }

    // -1 asks applyColors to take the color from the toolbar theme.
    applyColors(-1);
  }

  /**
   * A defaultTextColor of -1 means read the toolbar theme's text color, and any other value is
   * used as given; when the theme attribute does not resolve, activeColor keeps its previous
   * value. Shuffle and repeat indicators get inactiveColor here, so they look off until
   * updateIndicators recolors them.
   */
  private void applyColors(int defaultTextColor) {
    if (defaultTextColor == -1) {
      int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemed(this, toolbarThemeId));
      }
    }
    else {
      activeColor = defaultTextColor;
    }
    inactiveColor = activeColor;
    // inactiveColor starts as a copy of activeColor and is replaced by the theme's secondary text
    // color, derived from activeColor, when the toolbar theme exists.
    int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemed(this, toolbarThemeId), activeColor);
    }
    ImageView localImageView = (ImageView)findViewById(R.id.play);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.pause);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView = (TextView)findViewById(R.id.track_title);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
    localTextView = (TextView)findViewById(R.id.time_current);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
    localImageView = (ImageView)findViewById(R.id.prev);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.next);
    if (localImageView != null) {
      localImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (localImageView != null) {
      localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null) {
      localImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    localTextView = (TextView)findViewById(R.id.time_total);
    if (localTextView != null) {
      localTextView.setTextColor(activeColor);
    }
  }

  /**
   * A swatch of -1 means no color was extracted, so the controls' background is left alone, but
   * the text colors are applied in every case, with a textColor of -1 falling back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(textColor);
  }

  /**
   * Builds "audio_event": "Audio" lowercased, then '_', then "event".
   */
  private static String eventName() {

    String name = "Audio".toLowerCase() + '_' + "event";
    return name;
  }

  /**
   * The player service is bound only when no bind exists or is pending, with the START action and
   * player type 0; the cache service is bound on every start. The three receivers are created and
   * registered only when onStop has cleared them, so each is registered once per visible period.
   */
  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlaybackType(this);
    Intent localIntent;
    if ((!serviceBound) && (!binding))
    {
      binding = true;
      // The bind intent carries an explicit action and component, so the service sees START as the
      // binding intent's action.
      localIntent = new Intent("com.bravenix.indiaterlengkap.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
      bindService(localIntent, playerConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    if (audioServiceReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcast.registerReceiver(audioServiceReceiver, localIntentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcast.registerReceiver(setRingtoneReceiver, localIntentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcast.registerReceiver(playlistManagerReceiver, localIntentFilter);
      }
    }
    // Refreshes the controls at once from whatever service reference is still held, before the new
    // connection arrives.
    updatePlayerUi();
  }

  /**
   * Only expandable playlists react: an EXPANDED status triggers a fresh expansion, SAVED reloads
   * the file with a 24-hour maximum age, and every other status leaves the playlist as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus localPlaylistStatus = Audio470081_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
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

  /**
   * Every pause writes the list position and playback state to the activity's preferences so
   * refreshAdapter can scroll back to the same row.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    changingConfig = false;
  }


  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * The playlist is handed to the manager for saving before anything is unbound, and skipped when
   * a save is already running. The cache task is cancelled before the cache service is unbound
   * because the task reads that service.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if ((playlistExpandable) && (!Audio470081_PlaylistManager.isSaving(this)))
    {
      savePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || binding) {
      unbindService(playerConnection);
      serviceBound = false;
      binding = false;
    }
    if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
    if (audioServiceReceiver != null)
    {
      localBroadcast.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      localBroadcast.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      localBroadcast.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // Clearing titleView makes the next updatePlayerUi rewrite the title from the service's
    // now-playing text, and clearing seekBar ends any running progressRunnable chain at its null
    // check.
    titleView = null;
    seekBar = null;
    // The blink starts again from onServiceConnected when the screen comes back paused.
    stopBlink();
    hideRefresh();
  }

  /**
   * Cancels a running info task so its callback cannot post dialog work to a destroyed activity,
   * and drops the service reference.
   */
  @Override
  protected void onDestroy() {
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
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

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    changingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * GettingTrackInfo is written only when a fetch is pending, so a restore reads null otherwise.
   * The scroll offset is read live from the dialog's scroll view and saved only while the dialog
   * shows; without it the restore uses 0.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle) {
    super.onSaveInstanceState(paramBundle);
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View localView = trackInfoView.findViewById(R.id.scrollview);
      if (localView != null)
      {
        trackInfoScrollY = localView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle paramBundle) {
    super.onRestoreInstanceState(paramBundle);
  }

  /**
   * Publishes a shell playlist with path, order, repeat mode and id through setCurrentPlaylist
   * before starting the manager, then passes the resource ids of the four track arrays plus the
   * file name. Progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
   * PlaylistManagerReceiver.
   */
  private void expandPlaylist()
  {
    Intent localIntent = new Intent("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470081_PlaylistManager.class);

    Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);

    plb.path = "Audio470081/playlist_899008_714185_470081";
    plb.loadMode = Playlist.LoadMode.AUTOMATIC;
    plb.playbackOrder = getPlaybackOrder();
    plb.repeatMode = getRepeatMode();
    plb.id = getClass().getName();
    Audio470081_PlaylistManager.setCurrentPlaylist(plb.build());
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470081_track_files);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470081_track_titles);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470081_track_descriptions);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470081_track_types);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470081_playlist.json");
    // Asks the manager to save once it has expanded, which is why the EXPANDED handler does not
    // call savePlaylist itself.
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    showRefresh();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the row saved by savePlaylistState. Auto-play happens only when the service is stopped, or
   * paused on a different playlist, so playing or a pause on this playlist is never interrupted.
   */
  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470081));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (localPlaylistAdapter != null)
      {
        localPlaylistAdapter.setPlaylist(playlist);

      }

    }
    // getPreferences(0) is the activity's own private file, separate from the getPrefs file that
    // stores shuffle and repeat.
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Returning here leaves autoPlayTrack and pendingPlaylistStart set, so onServiceConnected can
    // still act on them once the service arrives.
    if (playlist == null) {
      return;
    }
    if (audioService == null) {
      return;
    }
    // Example: the service paused on this same playlist with autoPlayTrack 3 plays nothing, yet
    // autoPlayTrack is still reset to -1, so the request is dropped rather than deferred.
    if (autoPlayTrack >= 0)
    {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else
    {
      if (!pendingPlaylistStart) {
        return;
      }
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
        playTrack(0);
      }
    }
    pendingPlaylistStart = false;
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrack(position);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The local playlist's index moves first, but the item comes from the adapter; when no item or
   * service exists the call stops with only that index changed. Otherwise the whole playlist goes
   * to the service, which is told through startService to play the index, so playback continues
   * beyond the binding.
   */
  private void playTrack(int trackIndex)
  {
    AudioItem localAudioItem;
    Intent localIntent;
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (localPlaylistAdapter != null) {
      localAudioItem = (AudioItem)localPlaylistAdapter.getItem(trackIndex);
    } else {
      localAudioItem = null;
    }
    if ((localAudioItem == null) || (audioService == null)) {
      return;
    }
    audioService.setPlaylist(playlist);
    audioService.errorCount = 0;
    audioService.setResumePending(false);
    localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    localIntent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", trackIndex);
    startService(localIntent);
    // Dropping titleView lets updatePlayerUi take the title from the service for the new track.
    titleView = null;
    // After a disconnect the stale reference is still used for the request above, and a new bind
    // is requested with the same play intent.
    if (!serviceBound)
    {
      binding = true;
      bindService(localIntent, playerConnection, BIND_AUTO_CREATE);
    }
    else
    {
      updatePlayerUi();
    }
  }

  /**
   * False without a service or playlist; otherwise the result of isSamePlaylist against the
   * service's current playlist, which may be null.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null) {
      return false;
    }
    if (playlist == null) {
      return false;
    }
    Playlist localPlaylist = audioService.getPlaylist();
    return playlist.isSamePlaylist(localPlaylist);
  }

  /**
   * Shuffle and repeat choices live in this named file, unlike the list position and player state,
   * which savePlaylistState keeps in the activity's own preferences.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.bravenix.indiaterlengkap.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies the mode to the service and local playlist, recolors the indicator, stores the enum
   * name under REPEAT_MODE with a synchronous commit, and shows startText when it is not empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String startText)
  {

    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", repeatMode.name());
        localEditor.commit();
      }
    }
    if ((startText != null) && (startText.length() > 0)) {
      showToast(startText);
    }
  }

  /**
   * Sets the order on the local playlist and on whatever playlist the service holds, shuffling
   * where needed, then recolors the indicator, stores the name under PLAYLIST_MODE and shows
   * startText when non-empty.
   */
  private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String startText)
  {
    boolean shuffleService = false;
    if (playlist != null)
    {
      playlist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist localPlaylist;
    if (audioService != null) {
      localPlaylist = audioService.getPlaylist();
    } else {
      localPlaylist = null;
    }
    if (localPlaylist != null) {
      localPlaylist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        // The local playlist is shuffled on every SHUFFLE. The service's playlist is shuffled only
        // when hasSameOrder reports a difference from ours, or when there is no local playlist
        // to compare with.
        if (playlist != null) {
          shuffleService = !localPlaylist.hasSameOrder(playlist);
        } else {
          shuffleService = true;
        }
        if (shuffleService) {
          localPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(playbackOrder);
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", playbackOrder.name());
        localEditor.commit();
      }
    }
    if ((startText != null) && (startText.length() > 0)) {
      showToast(startText);
    }
  }

  /**
   * Enum.valueOf never returns null, so the fallbacks to the playlist, the service and OFF run
   * only when getPrefs yields null; a stored name that is not a RepeatMode constant throws
   * IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.RepeatMode localRepeatMode = null;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null) {
      if (playlist != null) {
        localRepeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        localRepeatMode = audioService.getRepeatMode();
      } else {
        localRepeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return localRepeatMode;
  }

  /**
   * Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the fallbacks apply
   * only when no preferences object is available.
   */
  private Playlist.PlaybackOrder getPlaybackOrder()
  {
    SharedPreferences localSharedPreferences = getPrefs();
    Playlist.PlaybackOrder localPlaybackOrder = null;
    if (localSharedPreferences != null) {
      localPlaybackOrder = Playlist.PlaybackOrder.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
    }
    if (localPlaybackOrder == null) {
      if (playlist != null) {
        localPlaybackOrder = playlist.playbackOrder;
      } else if (audioService != null) {
        localPlaybackOrder = audioService.getPlaybackOrder();
      } else {
        localPlaybackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return localPlaybackOrder;
  }

  /**
   * Saves the first fully visible row, or 0 when no row is fully visible (for example an empty
   * list), and, when a playlist exists, its player state name and current index.
   */
  private void savePlaylistState()
  {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }
    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putInt("listIndex", listIndex);
        if (playlist != null)
        {
          localEditor.putString("playerState", playlist.playerState.name());
          localEditor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        localEditor.commit();
      }
    }
  }

  /**
   * Share is forced into the action bar with its icon when shareAction is set and removed
   * otherwise. The refresh item is kept only when needRefreshAction is set, and a progress request
   * recorded before the menu existed is replayed through showRefresh.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    MenuItem localMenuItem;
    if (shareAction)
    {
      localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (localMenuItem != null)
        {
          localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = paramMenu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefresh();
      }
    }
    else
    {
      // With the item removed refreshItem must be null, so showRefresh and hideRefresh only touch
      // the saved flag.
      refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  /**
   * Checks the submenu entries that match the saved choices: any order other than SEQUENTIAL
   * checks "shuffle on", and OFF, ONE_TRACK and ALL_TRACKS each check their repeat entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem modeMenuItem = paramMenu.findItem(R.id.shuffle_mode);
    if (modeMenuItem != null)
    {
      SubMenu localSubMenu = modeMenuItem.getSubMenu();
      if (localSubMenu != null)
      {
        int shuffleItemId = R.id.shuffle_mode_off;
        if (getPlaybackOrder() != Playlist.PlaybackOrder.SEQUENTIAL) {
          shuffleItemId = R.id.shuffle_mode_on;
        }
        MenuItem optionMenuItem = localSubMenu.findItem(shuffleItemId);
        if (optionMenuItem != null) {
          optionMenuItem.setChecked(true);
        }
      }
    }
    modeMenuItem = paramMenu.findItem(R.id.repeat_mode);
    if (modeMenuItem != null)
    {
      SubMenu localSubMenu = modeMenuItem.getSubMenu();
      if (localSubMenu != null)
      {

        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemId = 0;
        switch (repeatMode)
        {
          default:
          case OFF:
            repeatItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatItemId = R.id.repeat_mode_all;
        }

        MenuItem optionMenuItem = localSubMenu.findItem(repeatItemId);
        if (optionMenuItem != null) {
          optionMenuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Refresh saves the list position before re-expanding. Share prefers the service's now-playing
   * text plus the URI of a remote current item, falls back to describeItem for the playlist's
   * current item, and finally to the app name. Example: now-playing "Song" with a remote item
   * gives the listening_to text for "Song", a space, then the URI.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    String shareText;
    boolean handled = true;
    switch (paramMenuItem.getItemId())
    {
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        else
          handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        else
          handled = false;
        break;
      case R.id.share:
        shareText = "";
        AudioItem currentItem = null;
        String nowPlayingText;
        if ((audioService != null) && (audioService.hasTrack()))
        {
          nowPlayingText = audioService.getNowPlayingText();
          // The no_track placeholder is never shared as if it were a title.
          if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
            shareText = getString(R.string.listening_to, nowPlayingText);
          }
          currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.isRemote()))
          {
            if (shareText.length() > 0) {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          currentItem = playlist.getCurrentItem();
          shareText = describeItem(currentItem);
        }
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        break;
      case R.id.stop:
        if (audioService == null) {
          break;
        }
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
        break;
        default:
          handled = false; }
    // Shuffle, repeat and unknown items leave handled false and fall through to super. The repeat
    // items also fall through when there is no playlist.
    return handled || super.onOptionsItemSelected(paramMenuItem);
  }

  /**
   * Each entry's group id encodes the action and its item id carries the track index, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone (only on devices with telephony), 2
   * notification sound, 3 alarm sound, 4 share. Without an item the generic title is used and
   * track info is not offered.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
  {
    if (playlist == null) {
      return;
    }
    boolean validIndex = playlist.isValidIndex(trackIndex);
    if (!validIndex) {
      return;
    }
    AudioItem localAudioItem = playlist.getItem(trackIndex);
    if (localAudioItem != null)
    {
      menu.setHeaderTitle(localAudioItem.title);
      menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if ((ringtoneEnabled) && (hasTelephony())) {
      menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled)
      menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
  }

  /**
   * The item id is the track index and the group id picks the action; -1 and unknown groups go to
   * super. Ringtone groups first check write-settings permission, then storage through
   * requestWriteStorage; every handled group returns true, even when its preconditions fail and
   * nothing happens.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    boolean listChanged = false;
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    int groupId = paramMenuItem.getGroupId();
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          // With settings writable the flow goes straight to the storage check; otherwise the
          // settings screen opens and onActivityResult resumes with the same code and track.
          if (canWriteSettings()) {
            requestWriteStorage(1, trackIndex);
          }
          else {
            requestWriteSettings(1, trackIndex);
          }
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestWriteStorage(2, trackIndex);
          }
          else {
            requestWriteSettings(2, trackIndex);
          }
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestWriteStorage(3, trackIndex);
          }
          else {
            requestWriteSettings(3, trackIndex);
          }
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent localIntent = null;

          if (playlist != null) {
            AudioItem localAudioItem = playlist.getItem(trackIndex);
            if (localAudioItem != null) {
              String shareText = describeItem(localAudioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
              }

              localIntent = new Intent("android.intent.action.SEND");
              localIntent.setType("text/plain");
              localIntent.putExtra("android.intent.extra.TEXT", shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (localIntent != null) {
            startActivity(localIntent);
          }
        }
        break;
      // Track info stores the item and shows progress dialog 3; onPrepareDialog for that id starts
      // the actual fetch.
      case 6:
        if (playlist != null) {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null)
          {
            localAudioItem.trackType.isLiveStream();
            pendingItem = localAudioItem;
            showDialog(3);
          }
        }

        break;
      // Download then play: a PLAY PendingIntent carries track index, playlist id, manager prefix,
      // title and a nested PendingIntent that loads the playlist file, and is queued with the
      // download. Each PendingIntent gets its own RequestCodes.next() code, because PendingIntents
      // differing only in extras would otherwise be treated as the same one.
      case 11:
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream()))
          {
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = localAudioItem.title;
            Intent playIntent = new Intent("com.bravenix.indiaterlengkap.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio470081_PlaylistManager.getActionsBase());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.bravenix.indiaterlengkap.extra.TITLE", title);
            }
            Intent loadIntent = Audio470081_PlaylistManager.createLoadIntent(this, "Audio470081_playlist.json");
            playIntent.putExtra("com.bravenix.indiaterlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // With the cache service bound the download is queued directly; otherwise a DOWNLOAD
              // intent with the autoplay extras starts that service.
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(localAudioItem.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", localAudioItem.uri);
                downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only: same routing as above but with autoplay off and no PendingIntent.
      case 12:
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.trackType.isLiveStream())) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(localAudioItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", localAudioItem.uri);
              downloadIntent.putExtra("com.bravenix.indiaterlengkap.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it the request is silently dropped.
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if(localAudioItem !=null)
            audioCacheService.cancelDownload(localAudioItem.uri);
        }
        break;
      case 14:
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        break;
      case 15:
        playTrack(trackIndex);
        eventName();
        getActivityTitleForAnalytics();
        break;
      // Pause and stop act only when this playlist is playing and the chosen row is its current
      // track, so a menu on another row cannot pause unrelated playback.
      case 16:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
        {
          audioService.errorCount = 0;
          audioService.setResumePending(false);

          Intent localIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
        {
          audioService.errorCount = 0;
          audioService.setResumePending(false);
          Intent localIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent);
        }
        break;
      // Rewind: for the current track on this playlist the service seeks to 0 and the stored
      // progress is reset; for any other row only the stored progress is reset, which needs the
      // cache service. The list redraws when either happened.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
          {
            audioService.errorCount = 0;
            audioService.setResumePending(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
            }
            listChanged = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
            listChanged = true;
          }
          if (listChanged)
          {
            RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
            if (localAdapter != null)
              localAdapter.notifyDataSetChanged();
          }
        }
        break;
      // Deletes the cached copy directly through the bound cache service, or through a DELETE
      // intent when it is not bound.
      case 19:
        if (playlist != null)
        {
          AudioItem localAudioItem = playlist.getItem(trackIndex);
          if (localAudioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(localAudioItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.bravenix.indiaterlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.bravenix.indiaterlengkap.extra.FROM_URI", localAudioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * The request is stored first so the rationale dialog and onRequestPermissionsResult can find
   * it. With storage permission already granted the sound is set at once and the pending state
   * cleared; otherwise a rationale dialog or a direct permission request follows.
   */
  private void requestWriteStorage(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionState == PackageManager.PERMISSION_GRANTED)
    {
      switch (requestCode)
      {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
    {
      showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
      {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              // The pending code doubles as the permission request code, so
              // onRequestPermissionsResult's cases 1 to 3 map straight back to the sound type.
              ActivityCompat.requestPermissions(Audio470081.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              break;
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
          }
        }
      }
      , new DialogInterface.OnCancelListener()
      {

        @Override
        public final void onCancel(DialogInterface paramDialogInterface) {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
    }
    else
    {
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
    }
  }

  /**
   * The same click listener serves OK and Cancel and tells them apart by the button code; the
   * cancel listener covers back-press or tapping outside.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

    builder.create().show();
  }

  /**
   * The permission result only carries the request code, so the track comes from
   * pendingTrackIndex; the pending state is cleared after every result, including codes this
   * screen did not issue.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * OK opens the system write-settings screen for this app's package with request code 50, which
   * onActivityResult checks; Cancel, any other button and dismissal clear the pending request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {

      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
            Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            localIntent.setData(Uri.parse("package:com.bravenix.indiaterlengkap"));
            startActivityForResult(localIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {

      @Override
      public final void onCancel(DialogInterface paramDialogInterface) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Before API 23 there is no per-app write-settings permission, so writing is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  void clearTrackInfoState() { loadTask = null; pendingItem = null; }
  void prepareTrackInfo() { trackInfoScrollY = 0; }
  void hideTrackInfoLoading() { removeDialog(3); }

  /**
   * Clears the task state immediately, then posts the dialog work to the handler so it runs on the
   * main thread whatever thread the callback used. Title, station lines and description are stored
   * before showDialog(2), because onPrepareDialog reads these fields.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
  {
    loadTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run() {
          Audio470081.this.removeDialog(3);

          // ShoutcastInfo.empty() is compared by reference. The value passed for a stream whose fetch
          // is skipped takes the branch without station details.
          if ((result != null) && (result != ShoutcastInfo.empty())) {
            // Station text is five lines joined by the platform line separator: online or offline
            // from a non-zero status, current and unique listeners, peak, maximum and bitrate.
            String lineSep = System.getProperty("line.separator");
            String station = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +

                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));

            // Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            if (result.getSongTitle().length() > 0)
              trackInfoTitle = (item.title + lineSep + lineSep + result.getSongTitle());
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = station;
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked, so onPrepareDialog hides those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrack(item.uri);
        }
      });
    }
  }

  /**
   * False for a null URI or one equal to lastBadHtml. Example: with lastBadHtml null any non-null
   * URI counts as new.
   */
  private boolean isNewTrack(String itemURL) {
    return (itemURL != null) && (!itemURL.equals(lastBadHtml));
  }

  /**
   * Dialog 2 is the track-info alert, whose inflated view is kept in trackInfoView; OK or cancel
   * clears showingTrackInfo so it is not restored. Dialog 3 is an indeterminate progress dialog
   * whose cancel stops the fetch and removes the dialog, so the next showDialog(3) builds and
   * prepares a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        Dialog localAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public final void onClick(DialogInterface paramDialogInterface, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface paramDialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        return localAlertDialog;
      case 3:
        ProgressDialog localProgressDialog = new ProgressDialog(this);

        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramDialogInterface) {
            if (loadTask != null)
            {
              loadTask.cancel(true);
              loadTask = null;
              pendingItem = null;
              Audio470081.this.removeDialog(3);
            }
          }
        });
        return localProgressDialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Runs on every showDialog. For dialog 2 it fills the sections from the stored fields; for
   * dialog 3 it starts the fetch for pendingItem, choosing a network fetch for new streams, asset
   * or local file reading for files, and an immediate empty result for a stream that isNewTrack
   * rejects.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      TextView localTextView;

      if ((showingTrackInfo) && (trackInfoView != null))
      {
        View lineView = null;
        // An empty or missing title shows R.string.track_has_no_title instead of a blank line.
        localTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView != null)
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            localTextView.setText(trackInfoTitle);
          else
            localTextView.setText(getString(R.string.track_has_no_title));
        // Each optional section (artist, album, year, station, description) shows its heading,
        // divider and text only when its string is non-empty and hides all three otherwise, so no
        // empty headings remain.
        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (localTextView != null)
          {
            localTextView.setText(trackInfoArtist);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (localTextView != null)
          {
            localTextView.setText(trackInfoAlbum);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (localTextView != null)
          {
            localTextView.setText(trackInfoYear);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (localTextView != null)
          {
            localTextView.setText(trackInfoShoutcast);
            localTextView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }
        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        localTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (headingView != null)
            headingView.setVisibility(View.VISIBLE);
          if (lineView != null)
            lineView.setVisibility(View.VISIBLE);
          if (localTextView != null)
          {
            localTextView.setText(trackInfoDescription);
            localTextView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the dialog lays out its text; scrolling
            // earlier would be clamped to a layout that does not yet exist.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(View.GONE);
          if (lineView != null)
            lineView.setVisibility(View.GONE);
          if (localTextView != null) {
            localTextView.setVisibility(View.GONE);
          }
        }

        return;
      }
    }
    else
    {
      if (id != 3) {
        return;
      }
      // A null pendingItem, for example when the dialog was shown with nothing selected, removes
      // the dialog and shows a toast instead.
      AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null) {
        if (localAudioItem.trackType.isLiveStream())
        {
          // Streams are fetched over the network only when isNewTrack accepts the URI; otherwise
          // the dialog shows the item without station details.
          if (isNewTrack(localAudioItem.uri)) {
            pendingItem = localAudioItem;
            final AudioItem item = localAudioItem;
            AsyncLoadCallback streamInfoCallback = new AsyncLoadCallback()
            {
              @Override
              public final void onPreLoad()
              {
              }

              @Override
              public final void onPostLoad(Object result) {
                if (item == null) {
                  return;
                }
                ShoutcastInfo localLoadResult = null;
                // Any result that is not a ShoutcastInfo, including null, becomes null and takes
                // the branch without station details.
                if (result instanceof ShoutcastInfo) {
                  localLoadResult = (ShoutcastInfo)result;
                }
                showTrackInfo(item, localLoadResult);
              }

              @Override
              public final void onCanceled() {
                // Cancel and failure both clear the task state and remove the progress dialog on
                // the main thread; only failure also tells the user nothing was found.
                loadTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable()
                  {
                    @Override
                    public final void run() {
                      removeDialog(3);
                    }
                  });
                }
              }

              @Override
              public final void onLoadFailed() {
                loadTask = null;
                pendingItem = null;
                if (handler != null)
                  handler.post(new Runnable()
                  {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      Toast.makeText(Audio470081.this, getString(R.string.no_track_info_found), Toast.LENGTH_SHORT).show();
                    }
                  });
              }
            };
            HtmlFetchTask localHtmlFetchTask = new HtmlFetchTask(streamInfoCallback);
            loadTask = localHtmlFetchTask;
            localHtmlFetchTask.execute(new String[] { localAudioItem.uri });

          }
          else
          {
            showTrackInfo(localAudioItem, ShoutcastInfo.empty());
          }
        }
        else {
          pendingItem = localAudioItem;
          final AudioItem item = localAudioItem;
          AsyncLoadCallback fileInfoCallback = new AsyncLoadCallback()
          {
            @Override
            public final void onPreLoad() {
            }

            @Override
            public final void onPostLoad(Object result) {
              if (item == null) {
                return;
              }
              ShoutcastInfo localLoadResult = null;
              if (result instanceof ShoutcastInfo) {
                localLoadResult = (ShoutcastInfo)result;
              }
              showTrackInfo(item, localLoadResult);
            }

            @Override
            public final void onCanceled() {
              loadTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }

            @Override
            public final void onLoadFailed() {
              loadTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    removeDialog(3);
                    Toast.makeText(Audio470081.this, getString(R.string.no_track_info_found), Toast.LENGTH_SHORT).show();
                  }
                });
              }
            }
          };
          // Asset items are read through an AssetFileDescriptor; any other item is read by
          // LocalInfoTask from its URI.
          if (localAudioItem.isAsset())
          {
            AssetInfoTask localAssetInfoTask = new AssetInfoTask(fileInfoCallback);
            loadTask = localAssetInfoTask;
            try
            {
              String assetPath = localAudioItem.uri;
              // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null or empty
              // folder leaves the URI unchanged, and the builder's text, which would then start
              // with "null/" or "/", is not used.
              String folder = playlist != null ? playlist.folder : null;
              StringBuilder localStringBuilder = new StringBuilder().append(folder).append("/");
              if ((folder != null) && (!"".equals(folder))) {
                assetPath = localStringBuilder.append(assetPath).toString();
              }
              AssetFileDescriptor localAssetFileDescriptor = getAssets().openFd(assetPath);
              localAssetInfoTask.execute(new AssetFileDescriptor[] { localAssetFileDescriptor });
            }
            catch (IOException localIOException)
            {
              // If the asset cannot be opened the task never runs, so the state is cleared and the
              // progress dialog removed here, without a toast.
              localIOException.printStackTrace();
              loadTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable()
                {
                  @Override
                  public final void run() {
                    removeDialog(3);
                  }
                });
              }
            }
          }
          else {
            LocalInfoTask localLocalInfoTask = new LocalInfoTask(fileInfoCallback);
            loadTask = localLocalInfoTask;
            localLocalInfoTask.execute(new String[] { localAudioItem.uri });
          }
        }
      }
      else if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Audio470081.this, R.string.track_info_none_selected, Toast.LENGTH_SHORT).show();
          }
        });
      }
    }
  }

  /**
   * Code 50 comes back from the write-settings screen. If writing is now allowed and a request is
   * still pending, the flow continues to the storage permission step; if not, the pending request
   * is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
        {
          requestWriteStorage(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    boolean hasPhone = true;
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (localTelephonyManager == null) {
      return hasPhone;
    }
    // PHONE_TYPE_NONE counts as no telephony. Without a TelephonyManager the device is assumed
    // to have telephony.
    if (localTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
      hasPhone = false;
    }
    return hasPhone;
  }

  /**
   * Checks run in order: external storage mounted, a playlist present, a valid index with an item,
   * not a live stream, and telephony present for a ringtone. Each failure shows a long toast;
   * success hands item, folder and type to SetRingtoneService, whose result broadcasts go to
   * SetRingtoneReceiver.
   */
  private void setRingtone(final int trackIndex, final int type)
  {
    boolean storageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    if (storageMounted)
    {
      if (playlist != null) {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          localAudioItem = playlist.getItem(trackIndex);
        }
        if (localAudioItem != null) {
          if (localAudioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_TYPE", type);
            startService(localIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { ringtoneTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types have names; every caller in this class passes one of
   * them, and any other value throws IllegalArgumentException.
   */
  private String ringtoneTypeName(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  private String describeItem(AudioItem paramAudioItem)
  {
    String text = "";
    if (paramAudioItem != null)
    {
      String title = paramAudioItem.title;
      if ((title == null) || (title.length() <= 0)) {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = paramAudioItem.uri;
        }
      }
      else
      {
        text = title;
        String artist = paramAudioItem.artist;
        String album = paramAudioItem.album;
        String year = paramAudioItem.year;

        // Example: title "Song", artist "Band", album "Live" and an empty year give "Song (Band,
        // Live)". With no title the URI is used, or "" when it is empty too. The result is always
        // wrapped in R.string.listening_to.
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          text = text + " (";

          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasAlbum)
          {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (hasYear)
          {
            text = text + year;
          }
          text = text + ")";
        }
        // Remote items also carry their URI after a space, so shared text points at the stream.
        // Example: title "Song" with no extras and a remote item gives "Song", a space, then the
        // URI.
        boolean remote = paramAudioItem.isRemote();
        if (remote)
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + paramAudioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, new Object[] { text });
  }

  /**
   * Play hands the local playlist to the service and plays its current index, or 0 without a
   * playlist; pause and stop send the service's own actions. Shuffle toggles between SEQUENTIAL
   * and SHUFFLE, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
   * toast.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView != null) {
      int viewId = paramView.getId();
      Object intentOrAdapter;
      if (viewId == R.id.play)
      {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          intentOrAdapter = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          ((Intent)intentOrAdapter).putExtra("com.bravenix.indiaterlengkap.extra.TRACK_INDEX", trackIndex);
          ((Intent)intentOrAdapter).putExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
          startService((Intent)intentOrAdapter);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause)
      {
        if (audioService != null) {
          intentOrAdapter = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService((Intent)intentOrAdapter);
        }
      }
      else if (viewId == R.id.stop)
      {
        if (audioService != null) {
          intentOrAdapter = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService((Intent)intentOrAdapter);
        }
      }
      else if (viewId == R.id.prev)
      {
        // While this playlist plays, previous and next go to the service; otherwise only the local
        // selection moves and the list redraws, without starting playback.
        if (isPlayingThisPlaylist()) {
          intentOrAdapter = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService((Intent)intentOrAdapter);
        } else if (playlist != null) {
          playlist.previous();
          intentOrAdapter = recyclerView.getAdapter();
          if (intentOrAdapter != null) {
            ((RecyclerView.Adapter)intentOrAdapter).notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next)
      {
        if (isPlayingThisPlaylist()) {
          intentOrAdapter = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService((Intent)intentOrAdapter);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          intentOrAdapter = recyclerView.getAdapter();
          if (intentOrAdapter != null) {
            ((RecyclerView.Adapter)intentOrAdapter).notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle)
      {
        if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
          setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        switch (localRepeatMode)
        {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }

      }
    }
  }

  /**
   * Expands the refresh item's action view; before the menu exists the request is remembered in
   * startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void showRefresh()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }

  /**
   * Clears the remembered request too, so a spinner is not replayed after the work has finished.
   */
  private void hideRefresh()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Looks up the seek bar again on every call because onStop clears it; without a seek bar nothing
   * is updated. When the service is missing or plays another playlist, every control is reset to
   * the idle state with the no-track title.
   */
  private void updatePlayerUi()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar == null) {
      return;
    }
    if ((audioService == null) || (!isPlayingThisPlaylist()))
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      setPlayButtonsVisible(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
      if (localAdapter != null) {
        localAdapter.notifyDataSetChanged();
      }
      return;
    }
    seekBar.setEnabled(true);
    if (audioService.hasTrack())
    {
      seekBar.setMax(audioService.getDuration());
      // The title is taken from the service only when the view was dropped or no meaningful status
      // is shown, so text already set from broadcasts, such as an error message, is not
      // overwritten.
      if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int timeMillis = audioService.getCurrentPosition();
      if (timeMillis != -1)
      {
        seekBar.setProgress(timeMillis);
        setCurrentTime(TimeFormatter.format(timeMillis));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      timeMillis = audioService.getDuration();
      if (timeMillis != -1) {
        setTotalTime(TimeFormatter.format(timeMillis));
      } else {
        setTotalTime("0:00");
      }
      // Starts the once-a-second progress refresh only while playing; progressRunnable re-posts
      // itself from then on.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }
    // A fresh listener replaces the previous one on each call; only user drags seek, and only
    // while this playlist is playing, though the elapsed time follows the thumb in either case.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onProgressChanged(SeekBar paramSeekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        if (audioService == null) {
          return;
        }
        if (isPlayingThisPlaylist()) {
          audioService.seekTo(progress);
        }
        setCurrentTime(TimeFormatter.format(progress));
      }

      @Override
      public final void onStartTrackingTouch(SeekBar paramSeekBar)
      {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar paramSeekBar)
      {
      }
    });
    setPlayButtonsVisible(audioService.isPlaying());
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver start an expansion.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent localIntent = new Intent("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.action.LOAD", null, this, Audio470081_PlaylistManager.class);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470081_playlist.json");
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(localIntent);
  }

  private void savePlaylist()
  {
    Intent localIntent = new Intent("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.action.SAVE", null, this, Audio470081_PlaylistManager.class);
    localIntent.putExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.FILENAME", "Audio470081_playlist.json");
    // The playlist travels through setCurrentPlaylist rather than in the intent, so it must be
    // published before the service is started.
    Audio470081_PlaylistManager.setCurrentPlaylist(playlist);
    startService(localIntent);
  }

  /**
   * visible true shows pause and hides play, but only while this playlist is playing; in every
   * other case play shows and pause hides, so exactly one of the two is visible.
   */
  private void setPlayButtonsVisible(boolean visible)
  {
    boolean bPlaying = visible;
    if ((visible) && (!isPlayingThisPlaylist())) bPlaying = false;
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (bPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (bPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void updateShuffleIndicator(Playlist.PlaybackOrder order)
  {
    ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);

    // SHUFFLE tints the indicator with activeColor; SEQUENTIAL and anything else restore the
    // shuffle drawable and tint it inactive.
    if (shuffleView != null) {
      switch (order) {
        case SHUFFLE:
          shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
        default:
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      } }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);

    if (repeatView != null) {
      // ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending
      // tinted with activeColor, the last filter set; OFF and anything else show the plain icon in
      // inactiveColor.
      switch (mode) {
        case ONE_TRACK:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
        default:
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      } }
  }

  /**
   * One Toast is created and reused, so quick successive messages replace its text rather than
   * each adding another toast; null or empty text shows nothing.
   */
  private void showToast(String text)
  {
    if ((text == null) || (text.length() <= 0)) {
      return;
    }
    if (toast == null) {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * The time and title setters find their views lazily and skip silently when the layout lacks
   * them.
   */
  private void setTotalTime(String timeString)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null)
      totalTimeView.setText(timeString);
  }

  private void setCurrentTime(String currentTimeString)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null)
      currentTimeView.setText(currentTimeString);
  }

  private void setTrackTitle(String title)
  {
    // statusText is recorded before the view lookup so the text survives even when no title view
    // exists, and is saved in the instance state.
    statusText = title;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void startBlink()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Forcing the view visible matters because a stop during the hidden phase would otherwise leave
   * the elapsed time invisible; without a time view the call returns before stopping the timer.
   */
  private void stopBlink()
  {
    if ((blinkTimer == null) || (currentTimeView == null)) {
      return;
    }
    blinkTimer.stop();
    currentTimeView.setVisibility(View.VISIBLE);
  }

  /**
   * False without a cache service or with a null or empty name; otherwise true only when a file
   * exists at the path the cache service reports for that name.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getFilePath(fileName)).exists());
  }

  // Hands the given playlist to the service, keeping the service's current track selected
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Callers assign the playlist field before calling, so the matches check compares the
    // service's playlist with newPlaylist itself. If it matches, only the player state is copied;
    // if isSamePlaylist also fails, the service keeps its own playlist and nothing is handed over.
    if ((audioService == null) || (newPlaylist == null)) {
      return;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      Playlist.prepareComparison();
      if (!servicePlaylist.matches((Object)playlist))
      {
        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
          return;
        }
        // The service's index is kept only when it points at the service's current item; otherwise
        // that item is searched for in the new list, first as an item and then by URI. Example:
        // current item's URI found at row 5 makes 5 the current index, and an index of -1 leaves
        // the new list's index unchanged.
        int index = servicePlaylist.getCurrentIndex();
        if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
              index = newPlaylist.indexOfUri(currentItem.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        if (newPlaylist.isValidIndex(index)) {
          newPlaylist.setCurrentIndex(index);
        }
      }
      newPlaylist.playerState = audioService.getState();
    }
    // With no service playlist at all, the new playlist is handed over directly without
    // reconciliation.
    audioService.setPlaylist(newPlaylist);
    audioService.errorCount = 0;
  }

  private void updateIndicators()
  {
    updateShuffleIndicator(getPlaybackOrder());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Every broadcast is ignored unless the service is playing this screen's playlist, so another
   * screen's playback cannot change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      String extraValue;
      if ("com.bravenix.indiaterlengkap.broadcast.STATE_CHANGED".equals(action))
      {
        extraValue = paramIntent.getStringExtra("com.bravenix.indiaterlengkap.extra.STATE");
        paramIntent.getIntExtra("com.bravenix.indiaterlengkap.extra.PLAYER_TYPE", 0);
        // A missing or unknown state name makes valueOf throw, so the service must send one of the
        // PlaybackState constant names.
        AudioService.PlaybackState localPlaybackState = AudioService.PlaybackState.valueOf(extraValue);
        switch (localPlaybackState)
        {
          // Preparing shows the new title and the pause button, stops blinking and resets the
          // elapsed time; Stopped resets the bar, shows play and clears the title unless it is
          // already the no-track text; Playing redoes the full refresh; Paused shows play and
          // starts the blink.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            setPlayButtonsVisible(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            setPlayButtonsVisible(false);
            stopBlink();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlayerUi();
            setPlayButtonsVisible(true);
            stopBlink();
            break;
          case Paused:
            setPlayButtonsVisible(false);
            startBlink();
            break;
          default:
            break;
        }

        // Rows are redrawn after any state change so the list reflects the new state.
        RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.bravenix.indiaterlengkap.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null) {
          int position = paramIntent.getIntExtra("com.bravenix.indiaterlengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.bravenix.indiaterlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        extraValue = paramIntent.getStringExtra("com.bravenix.indiaterlengkap.extra.NOW_PLAYING_TEXT");
        if ((extraValue != null) && (extraValue.length() != 0)) {
          // Non-empty text is blanked while the service is stopped and the title already holds
          // something other than no_track; empty or missing text becomes the no_track string.
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            extraValue = "";
          }
        }
        else {
          extraValue = getString(R.string.no_track);
        }
        setTrackTitle(extraValue);
        return;
      }
      // TRACK_CHANGED is deliberately passed over; only ERROR shows its message in the title slot.
      if ((!"com.bravenix.indiaterlengkap.broadcast.TRACK_CHANGED".equals(action)) && ("com.bravenix.indiaterlengkap.broadcast.ERROR".equals(action)))
      {
        extraValue = paramIntent.getStringExtra("com.bravenix.indiaterlengkap.extra.ERROR_MESSAGE");
        if (extraValue != null) {
          setTrackTitle(extraValue);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if ("com.bravenix.indiaterlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }
      if ("com.bravenix.indiaterlengkap.SetRingtoneService.ERROR".equals(action)) ;
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist, re-apply the saved repeat and order,
   * reconcile with the service and refresh list and indicators. NOT_LOADED starts an expansion,
   * SAVED is ignored, and ERROR hides refresh progress only for an expansion failure.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if ("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided against the old playlist before it is replaced: the service is updated only when
        // it holds no playlist or the same playlist as before, so another screen's playback is not
        // taken over.
        boolean pushToService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          pushToService = false;
        }
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        Playlist.PlaybackOrder localPlaybackOrder = getPlaybackOrder();
        Playlist localPlaylist = Audio470081_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = localRepeatMode;
          playlist.playbackOrder = localPlaybackOrder;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateIndicators();
          // The loaded playlist is saved again with the re-applied shuffle and repeat choices.
          savePlaylist();
          if (pushToService)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          updatePlayerUi();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlink();
          }
        }
      }
      else {
        if ("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
        }
        else if ("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          boolean pushToService = true;
          if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
            pushToService = false;
          }
          Playlist.RepeatMode localRepeatMode = getRepeatMode();
          Playlist.PlaybackOrder localPlaybackOrder = getPlaybackOrder();
          Playlist localPlaylist = Audio470081_PlaylistManager.getCurrentPlaylist();
          if (localPlaylist != null)
          {
            playlist = localPlaylist;
            playlist.repeatMode = localRepeatMode;
            playlist.playbackOrder = localPlaybackOrder;
            syncServicePlaylist(playlist);
            refreshAdapter();
            updateIndicators();
            if (pushToService)
            {
              audioService.setPlaylist(playlist);
              audioService.errorCount = 0;
            }
          }
          // Progress is hidden even when the manager supplied no playlist, so the spinner never
          // stays stuck.
          hideRefresh();

        }
        else if (!"com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          if ("com.bravenix.indiaterlengkap.Audio470081.PlaylistManager.broadcast.ERROR".equals(action))
          {
            String status = paramIntent.getStringExtra("com.bravenix.indiaterlengkap.PlaylistManager.extra.STATUS");
            if (status != null)
            {
              PlaylistStatus localPlaylistStatus = PlaylistStatus.valueOf(status);
              switch (localPlaylistStatus)
              {
                case ERROR_SAVING:
                  break;
                case ERROR_LOADING:
                  break;
                case ERROR_EXPANDING:
                  hideRefresh();
              }
            }
          }
      }
    }
  }
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
    }
  }
  // Brings the cache states of the playlist's items in line with the player and the cached files
  final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
    /**
     * Set before execute; doInBackground reads the playlist and both services through it from the
     * worker thread.
     */
    Audio470081 activity;

    PlaylistCacheTask() {
    }

    /**
     * Reconciles each tracked item: persisted items lose the flag when caching is off or the file
     * is gone; downloaded but unpersisted items become persisted when the file exists, else their
     * status falls back to NONE. With a service connected it also requests queued auto-downloads,
     * stops leftover playing or streaming states and marks the current item.
     */
    @Override
    protected Object doInBackground(Object[] params) {
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null)) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          // On another playlist, the empty item is used as the current item and samePlaylist is false. No
          // row gets a playing state, and leftover PLAYING or STREAMING states are set to STOPPED.
          if (samePlaylist)
            currentItem = activity.audioService.getCurrentItem();
          else
            currentItem = AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on every row, so onStop's cancel ends the pass early.
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem localCacheItem = activity.audioCacheService.getItem(uri);
                if (localCacheItem.persisted) {
                  if (!(cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName))) {
                    activity.audioCacheService.setPersisted(uri, false);
                    changed = true;
                  }
                } else if (localCacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.isCachedFileAvailable(localCacheItem.fileName)) {
                    activity.audioCacheService.setPersisted(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState localCacheState = localCacheItem.status;
                if ((autoDownload) && (localCacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                    activity.audioCacheService.requestDownload(item.uri);
                  }
                } else if (((localCacheState == CacheItem.CacheState.PLAYING) || (localCacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent))) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row on the same playlist becomes STREAMING, PLAYING or PAUSED from the
              // service state; when the service is none of these the row is skipped without
              // counting a change.
              if ((samePlaylist) && (isCurrent)) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                } else if (activity.audioService.isPaused())
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        } else {
          // Without a player service only the persistence and downloaded states are reconciled;
          // playback states are left untouched.
          int count = activity.playlist.size();
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.persisted) {
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setPersisted(uri, false);
                } else {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.audioCacheService.setPersisted(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        if (activity.audioCacheService != null);
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected void onPostExecute(Object response)
    {
      // The result counts only the changes flagged above; the list is redrawn only when something
      // changed and the task was not cancelled.
      boolean changed = ((Boolean)response).booleanValue();

      if (isCancelled()) return;
      if (!changed) return;
      if (activity.recyclerView == null) {
        return;
      }
      RecyclerView.Adapter localAdapter = activity.recyclerView.getAdapter();
      if (localAdapter != null)
        localAdapter.notifyDataSetChanged();
    }
  }
}
