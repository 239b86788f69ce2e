/*
 * Shows one audio playlist as a list under a control bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar and current and total times, and passes the user's choices to
 * AudioService. onStart binds AudioService and AudioCacheService and registers local receivers for
 * player state, ringtone results and playlist manager results; onStop saves, cancels, unbinds and
 * unregisters, so these connections and receivers live between those two calls. A fixed playlist
 * is built from resource arrays in onCreate. An expandable one is loaded or expanded by
 * Audio597623_PlaylistManager, which answers with a broadcast while the playlist itself travels
 * through that manager's static current playlist. Context menu entries set a track as a system
 * sound after storage and write-settings permission checks, share text about a track, or open a
 * track info dialog that an asynchronous metadata task fills within a 15 second time-out.
 */
package com.talsaTec;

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
 * Serves as the click listener of the control bar buttons and as the adapter's item click and
 * context menu listener. refreshPlaylistView passes this activity to the adapter for those roles,
 * so playlist taps and long presses come back to onItemClick and onCreateContextMenu.
 */
public class Audio597623 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   /**
    * Context menu group ids. onCreateContextMenu puts the playlist index in the item id and the
    * action in the group id, and onContextItemSelected switches on the group, so each value here
    * must stay unique.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_DOWNLOAD_CACHE = 11;
   private static final int MENU_GROUP_STREAM_CACHE = 12;
   private static final int MENU_GROUP_CANCEL_CACHE = 13;
   private static final int MENU_GROUP_PLAY = 14;
   private static final int MENU_GROUP_ENQUEUE = 15;
   private static final int MENU_GROUP_PAUSE = 16;
   private static final int MENU_GROUP_STOP = 17;
   private static final int MENU_GROUP_UNCACHE = 18;
   private static final int MENU_GROUP_DELETE = 19;
   /**
    * The track info entry is added first in onCreateContextMenu, and only when the playlist
    * returns a non-null item for the index, so it heads the menu when it appears at all.
    */
   private static final int MENU_GROUP_TRACKINFO = 6;
   
   // Request codes for setting a system sound, also used for the storage permission request
   private static final int REQUEST_SET_RINGTONE = 1;
   /**
    * These codes are both the pendingRequestType values switched on in setSoundWithPermission and
    * the permission request codes read back in onRequestPermissionsResult. They equal the group
    * ids 1 to 3 but are separate constants, so either set can change without breaking the other.
    */
   private static final int REQUEST_SET_NOTIFICATION = 2;
   private static final int REQUEST_SET_ALARM = 3;
   
   // Sound types passed to SetRingtoneService
   private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
   private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
   private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
   
   /**
    * The request code for the system write-settings screen. It is kept apart from 1 to 3 so that
    * onActivityResult acts only on the return from that screen.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   
   /**
    * Ids for the managed dialogs: onCreateDialog builds each one once and onPrepareDialog runs
    * before every showing. 2 is the track info AlertDialog and 3 the indeterminate progress dialog
    * whose preparation starts the metadata lookup.
    */
   static final int DIALOG_REQUEST_TRACK_INFO = 2;
   static final int DIALOG_REQUEST_LOAD_DATA = 3;
   
   /**
    * Keys of the saved instance state Bundle. onSaveInstanceState writes them and onCreate reads
    * them back, so renaming a key on one side only loses that value whenever the activity is
    * recreated.
    */
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   private static final String LAST_BAD_7_HTML = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String START_PROGRESS_SPINNER = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private static final String STATUS_TEXT = "StatusText";
   
   /**
    * The one file name given to the playlist manager for loading, expanding and saving, and to
    * createLoadIntent on the download path, so every one of them works on the same saved playlist.
    */
   private static final String PLAYLIST_FILENAME = "Audio597623_playlist.json";
   
   private static boolean startupFlag = true;
   /**
    * Static, so all instances share one checker; isParentReachable asks it with the key
    * "material".
    */
   private static ParentReachability parentChecker = new ParentReachability();
   
   /**
    * -1 means not read yet; onCreate fills it from AppColors.getDefaultAccent.
    */
   int appColor = -1;
   
   /**
    * The sound request that waits for a permission: the type is one of REQUEST_SET_RINGTONE,
    * REQUEST_SET_NOTIFICATION or REQUEST_SET_ALARM, and the value is the playlist index. -1 in
    * either field means no request; grants, denials, cancels and finished runs put both back to
    * -1.
    */
   private int pendingRequestType = -1;
   private int pendingRequestValue = -1;
   
   /**
    * Read again from PodcastPreferences on each onStart, so a preference changed elsewhere takes
    * effect when the user comes back to this screen.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   /**
    * A single Toast that showToast reuses, so a new message replaces the text of the toast on
    * screen instead of queuing another toast behind it.
    */
   private Toast toast = null;
   
   /**
    * Starting values that stay until applyToolbarColors reads the toolbar theme. toolbarColor
    * tints play, pause, previous, next, the title and both times, and marks active modes;
    * toolbarTintColor draws the inactive shuffle and repeat indicators.
    */
   private int toolbarColor = 0xDFFFFFFF;
   private int toolbarTintColor = 0xDFFFFFFF;
   private int toolbarSwatchColor;
   
   /**
    * bindRequested is set whenever bindService is called and cleared by the unbind in onStop;
    * serviceBound is true only from onServiceConnected on. onStart binds only when both are false,
    * so a bind that is pending but not yet connected is not requested again.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   private boolean cacheBound;
   
   /**
    * Switches for the per-track sound entries. They are checked once when the context menu is
    * built and again when an entry is chosen.
    */
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   
   /**
    * shareMenuEnabled controls the per-track share entry in the context menu. shareActionEnabled
    * decides whether the options menu keeps its Share item, which is then always shown as an
    * action with the share icon.
    */
   private boolean shareMenuEnabled = true;
   private boolean shareActionEnabled = true;
   
   /**
    * Each receiver is created and registered in onStart only while its field is null, and is
    * unregistered and set to null in onStop, so a non-null field means the receiver is registered.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The last text given to setTrackTitle. It is saved across recreation and compared with
    * R.string.no_track to decide whether a shown title may be replaced.
    */
   private String statusText;
   /**
    * Taken from the binder in onServiceConnected and set to null only in onDestroy, so it can
    * still hold the last service after an unbind. Every use checks it for null first.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   
   /**
    * The playlist shown in the list. It is built from resource arrays for a fixed playlist, taken
    * from the playlist manager after a load or an expansion, or replaced by the service's own
    * object when that is the same playlist, so it may be the very object the service plays.
    */
   private Playlist playlist;
   
   /**
    * Cancelled and set to null in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   
   /**
    * The display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   
   /**
    * Flipped on each blinker run. While it is true the run shows the current time and while it is
    * false it hides it, so repeated runs make the time flash while playback is paused.
    */
   private boolean blinkOn = false;
   /**
    * The runnable that Blinker calls toggles the current time view. blinker.start() is called when
    * the service is paused on this playlist, and stopTimeBlink stops it and leaves the time
    * visible.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      public final void run()
      {
         // Does nothing until setCurrentTimeText has looked up and cached currentTimeView.
         if (currentTimeView != null)
         {
            if (blinkOn)
            {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else
            {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            
            blinkOn = !blinkOn;
         }
      }
   });
   
   // Progress update
   private final Handler handler = new Handler();
   /**
    * Reads the position from the service on each run and reposts itself after 1000 ms only while
    * the service is playing, so a pause or a stop ends the loop and updateSeekBar starts it again.
    */
   private Runnable progressUpdater = new Runnable()
   {
      public final void run()
      {
         int currentPosition;
         
         // Returns before touching any view while no service is bound, or once onDestroy has set
         // audioService to null.
         if (audioService == null)
            return;
         
         // onStop sets seekBar to null, so a run that arrives after the activity stops does no
         // work and does not repost itself.
         if (seekBar != null)
         {
            currentPosition = audioService.getCurrentPosition();
            
            // For -1 the same value goes to setProgress and the time text is fixed at 0:00 rather
            // than formatted.
            if (currentPosition != -1)
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
               seekBar.setProgress(currentPosition);
               setCurrentTimeText("0:00");
            }
            
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };
   
   // Service connection
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // serviceRef.get() may give null; audioService then stays null, the playlist block below
         // is skipped, and only the seek bar and indicator updates run. serviceBound is set in
         // either case.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService)binder.serviceRef.get();
         serviceBound = true;
         
         // Fills the seek bar, times, title and play or pause button from the service that has
         // just connected.
         updateSeekBar();
         
         // A session of this playlist that was paused before the bind gets the blinking time, as a
         // Paused broadcast would have started it.
         if (audioService != null && isPlayingThisPlaylist())
         {
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
               if (blinker != null)
               {
                  blinker.start();
               }
            }
         }
         
         // Runs only while the activity already has a playlist; a playlist that is still loading
         // is handed to the service later by the PLAYLIST_LOADED or PLAYLIST_EXPANDED handler.
         if (playlist != null && audioService != null)
         {
            // Hand our playlist to the service if it has none, or adopt the service's copy of the same playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               // Every hand-over of a playlist to the service in this class also resets startPosition
               // to 0 and, in most places, resumePlayback; new hand-overs should do the same.
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // Taking the service's object means later shuffle, index and repeat changes made
               // here act directly on the list the service plays.
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               
               // The adapter is switched to the service's object too, so the list shows the index
               // and states that the service keeps.
               PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
            
            // An explicit AutoPlayTrack from the intent wins over autoPlayOnStart. Both are
            // cleared once used, so a later reconnect does not start playback again. This block
            // runs only when a playlist exists; for a playlist that is still loading, the flags
            // stay set for refreshPlaylistView. As there, auto-play never interrupts playback in
            // progress and never restarts a paused session of this same playlist.
            final boolean idle = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist());
            if (autoPlayTrack >= 0)
            {
               if (idle)
               {
                  // Example: AutoPlayTrack 3 with the service stopped plays index 3; if the
                  // service is playing another track, nothing starts, yet both flags are still
                  // cleared.
                  playTrackAt(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else if (autoPlayOnStart)
            {
               if (idle)
               {
                  playTrackAt(0);
               }
               autoPlayOnStart = false;
            }
         }
         
         // Redraws both indicators; the modes come first from the saved preferences and only then
         // from the playlist or the service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its last reference.
         serviceBound = false;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService)binder.serviceRef.get();
         cacheBound = true;
         
         // Both setup calls run on each connect, first with the shared file name and then with
         // this activity's own cache file.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Audio597623_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // A disconnect of the cache service also drops trackInfoTask.
         cacheBound = false;
         trackInfoTask = null;
      }
   };
   
   // Other variables
   private PendingLoader trackInfoTask;
   /**
    * True for an expandable playlist. onCreateOptionsMenu keeps the refresh item only while it is
    * true, and the value is saved across recreation.
    */
   private boolean needRefreshAction;
   
   // Activity state
   boolean showingTrackInfo;
   /**
    * Set when the refresh spinner was asked for before the options menu existed, so
    * onCreateOptionsMenu can expand it then. Saved across recreation.
    */
   private boolean startProgressWhenReady;
   
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
    */
   private boolean configChanging;
   
   /**
    * True on a fresh launch that did not come from the notification. It is consumed by whichever
    * of onServiceConnected or refreshPlaylistView first has both a playlist and the service.
    */
   private boolean autoPlayOnStart;
   /**
    * Index from the AutoPlayTrack extra, -1 for none; when set it wins over autoPlayOnStart.
    */
   private int autoPlayTrack = -1;
   private boolean playlistExpandable;                            // True if this playlist can be expanded
   
   // For the UI
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   private MenuItem refreshItem;
   
   /**
    * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
    * onSaveInstanceState reads its scroll offset.
    */
   private View trackInfoView;
   /**
    * Cached by setTrackTitle and set to null in onStop and in playTrackAt, so the next use looks
    * it up again. While it is null, updateSeekBar replaces the title with the service's
    * now-playing text.
    */
   private TextView titleView;
   /**
    * Looked up again by each updateSeekBar and set to null in onStop, which also stops
    * progressUpdater from reposting.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   // Track Info
   int trackInfoScrollY;
   /**
    * The texts and scroll offset of the track info dialog. displayTrackInfo fills them and they
    * are saved across recreation; a null or empty text hides its heading, line and value.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   
   /**
    * The item whose info is being fetched. It is set before the progress dialog shows, parcelled
    * into the saved state, and cleared by cancelGetTrackInfoTimeOut when the lookup ends.
    */
   AudioItem pendingItem;
   /**
    * The running lookup, a RemoteMetadataTask, AssetInfoTask or FileMetadataTask. It is cancelled
    * when the progress dialog is cancelled and in onDestroy.
    */
   AsyncLoader metadataTask;
   
   /**
    * Compared with an item's uri by isDifferentFromLastHtml; a live stream with this uri skips the
    * remote lookup. volatile makes a write from any thread visible to the next read.
    */
   volatile String lastBadHtml;
   
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }
   
   /**
    * Returns the class names of the parent activities.
    * 
    * @return
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   /**
    * Returns the string used for analytics to identify this activity
    * 
    * @return The activity title for analytics
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio597623_activity_title);
   }
   
   /**
    * Returns the string used for analytics to identify this activity type
    * 
    * @return The activity type for analytics
    */
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   /**
    * Sets the content view to the desired layout resource
    */
   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }
   
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }
   
   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }
   
   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   /**
    * Called when the activity is created, including after a configuration change. Creates the UI.
    * 
    * @param savedInstanceState
    *           A Bundle containing the current activity state
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // The manager is fetched first because onStart registers every receiver with it.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      
      setToolbarTitle(R.string.Audio597623_activity_title);
      
      /* Set up the music controls */
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      // The control bar lives in a ViewStub. Inflating with NO_ID keeps the layout root's own id,
      // and the stub is hidden if inflation returns nothing.
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View stubInflated = stub.inflate();
         if (stubInflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }
      
      // The play and pause buttons are cached here and in updatePlayPauseButtons; the other
      // buttons are looked up once, just to attach this activity as their click listener.
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      
      ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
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
      
      // These improve performance if the size of the RecyclerView doesn't change
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // recyclerView is used without a null check here and in several methods, so the layout must
      // contain R.id.recycler.
      recyclerView.setHasFixedSize(true);
      
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      // The accent is read once; it is later passed to AppColors.getAppName when share text falls
      // back to the app name.
      if (appColor == -1)
      {
         appColor = AppColors.getDefaultAccent(this);
      }
      
      // Handle restore
      boolean gettingTrackInfo = false;
      
      // Restores dialog, status and menu state. The playlist itself is not in the bundle and is
      // set up again below.
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         // An info dialog that was showing counts as getting track info, which keeps the load
         // below from asking for a refresh.
         gettingTrackInfo = showingTrackInfo;
         lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
         pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         if (pendingItem != null)
         {
            // The track info task is restarted in onPrepareDialog()
            gettingTrackInfo = true;
         }
         
         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         
         statusText = savedInstanceState.getString(STATUS_TEXT);
         // A restored status puts the previous title back in the control bar before any service
         // connects.
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_SPINNER);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
      }
      
      // Set up the playlist
      boolean fromNotification = false;
      Intent intent = getIntent();
      
      if (intent != null)
      {
         // -1 when the extra is missing, meaning no specific track. It is read on a fresh launch
         // only, so a recreated screen does not play it again.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      
      // Example: a first launch from the launcher gives true; a launch from the playback
      // notification or any recreation gives false.
      autoPlayOnStart = savedInstanceState == null && !fromNotification;
      
      // With no load or expansion running, the playlist is set up now; otherwise this activity
      // waits for that job's broadcast.
      if (!Audio597623_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Expandability is decided from the track type and file arrays. An expandable playlist is
         // loaded by the manager, and the answer arrives as PLAYLIST_LOADED, or as
         // PLAYLIST_NOT_LOADED, which starts an expansion.
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio597623_track_types, R.array.Audio597623_track_files);
         
         if (playlistExpandable)
         {
            needRefreshAction = true;
            
            // If we're restoring this after an orientation change, etc., do NOT refresh it if < 1 day old
            boolean refreshIfOlder = (showingTrackInfo || gettingTrackInfo) ? false : true;
            
            // Example: a fresh launch passes 86,400,000 ms (1000 × 60 × 60 × 24, one day) as the
            // maximum age; a recreation while track info is showing or loading passes 0.
            requestPlaylistLoad(refreshIfOlder ? 1000 * 60 * 60 * 24 : 0);
         }
         else
         {
            // A fixed playlist is built at once from the four resource arrays, with the same id,
            // source, modes and owner class that expandPlaylist gives its playlist.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio597623/playlist_1";
            
            builder = builder.addTracks(this, 
                               R.array.Audio597623_track_files, 
                               R.array.Audio597623_track_titles, 
                               R.array.Audio597623_track_descriptions, 
                               R.array.Audio597623_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = this.getClass().getName();
            
            playlist = builder.build();
            
            // audioService is still null in onCreate, so the auto-play part of refreshPlaylistView
            // returns early and onServiceConnected does it later.
            refreshPlaylistView();
         }
      }
      else
      {
         // A load that is already running at a fresh start decides expandability and the refresh
         // action here; a recreation keeps the saved values.
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597623_track_types, R.array.Audio597623_track_files);
            needRefreshAction = playlistExpandable;
         }
         
         // If the running job is an expansion, the refresh spinner is shown, or queued until the
         // menu exists.
         if (Audio597623_PlaylistManager.isExpanding(this))
         {
            expandRefreshItem();
         }
      }
      
      // Let the user change the volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // The same ad load is repeated in onDelayedAdLoad.
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      
      // -1 makes applyToolbarColors read the color from the toolbar theme.
      applyToolbarColors(-1);
   }
   
   /**
    * Example: -1 with a toolbar theme attribute takes the primary and secondary text colors of
    * that theme; -1 with the attribute 0 leaves toolbarColor unchanged and makes toolbarTintColor
    * equal to it. Because -1 selects the theme, an opaque white color value (0xFFFFFFFF is -1)
    * cannot be passed in as a color.
    */
   private void applyToolbarColors(int color)
   {
      if (color == -1)
      {
         int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
         {
            toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
         }
      }
      else
      {
         toolbarColor = color;
      }
      
      // Icon tint:
      toolbarTintColor = toolbarColor;
      
      // The tint starts as toolbarColor and is replaced by the theme's secondary text color,
      // derived from toolbarColor, when the attribute is set; the attribute is looked up a second
      // time here.
      int toolbarIconsTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if (toolbarIconsTheme != 0)
      {
         toolbarTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarIconsTheme), toolbarColor);
      }
      
      
      // Set the play/pause color
      ImageView playView = (ImageView)findViewById(R.id.play);
      // Play, pause, the title, both times, previous and next get the main color; shuffle and
      // repeat get the tint, which updateShuffleIcon and updateRepeatIcon later set per mode.
      if (playView != null)
      {
         playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView pauseView = (ImageView)findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Set the title color
      TextView titleView = (TextView)findViewById(R.id.track_title);
      if (titleView != null)
      {
         titleView.setTextColor(toolbarColor);
      }
      
      // Set the current time color
      TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
      if (timeCurrentView != null)
      {
         timeCurrentView.setTextColor(toolbarColor);
      }
      
      // Set the prev/next color
      ImageView prevView = (ImageView)findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView nextView = (ImageView)findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Set the shuffle and repeat colors
      ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         shuffleView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
      }
      
      ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         repeatView.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
      }
      
      // Set the total time color
      TextView timeTotalView = (TextView)findViewById(R.id.time_total);
      if (timeTotalView != null)
      {
         timeTotalView.setTextColor(toolbarColor);
      }
   }
   
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int color)
   {
      // A swatch of -1 keeps the current bar background; the color argument is passed on either
      // way, and -1 there means the theme color.
      if (swatchColor != -1)
      {
         toolbarSwatchColor = swatchColor;
         
         // Change the background of the control overlay
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
         {
            musicControls.setBackgroundColor(toolbarSwatchColor);
         }
      }
      
      applyToolbarColors(color);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Returns the event name for this activity, with a lowercase first letter.
    * 
    * @return A String containing the event name for this activity
    */
   private static String getEventName()
   {
      // Example: "Audio" lowercased gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }
   
   /**
    * Connects to AudioService and registers receivers for broadcast messages
    */
   @Override
   public void onStart()
   {
      super.onStart();
      
      // Read on every start so a preference changed elsewhere applies on return.
      playerType = PodcastPreferences.getPlayerType(this);
      
      if (!serviceBound && !bindRequested)
      {
         // Remember that a bind was requested so it isn't repeated
         bindRequested = true;
         
         // The START intent carries player type 0. The cache service is bound in the same step
         // under the same bindRequested flag, and onStop unbinds both together.
         Intent serviceBind = new Intent("com.talsaTec.audio.action.START", null, this, AudioService.class);
         serviceBind.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
         bindService(serviceBind, playerConnection, Context.BIND_AUTO_CREATE);
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Register ourselves for broadcasts
      if (audioReceiver == null)
      {
         // Each of these five actions is handled by AudioServiceReceiver, which ignores them
         // unless the service plays this playlist.
         IntentFilter filter = new IntentFilter("com.talsaTec.broadcast.STATE_CHANGED");
         filter.addAction("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talsaTec.broadcast.POSITION_CHANGED");
         filter.addAction("com.talsaTec.broadcast.TRACK_CHANGED");
         filter.addAction("com.talsaTec.broadcast.ERROR");
         
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null)
         {
            broadcastManager.registerReceiver(audioReceiver, filter);
         }
      }
      
      // Register ourselves to listen for ringtones
      if (ringtoneReceiver == null)
      {
         // Ringtone results are received, but SetRingtoneReceiver takes no action for either of
         // them.
         IntentFilter filter = new IntentFilter("com.talsaTec.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.talsaTec.SetRingtoneService.ERROR");
         
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      
      if (playlistManagerReceiver == null)
      {
         // For PLAYLIST_LOADED and PLAYLIST_EXPANDED the receiver takes the playlist from
         // Audio597623_PlaylistManager.getCurrentPlaylist, not from the intent.
         IntentFilter filter = new IntentFilter("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.talsaTec.Audio597623.PlaylistManager.broadcast.ERROR");
         
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }
      
      // On a first start audioService is still null, so this shows the idle bar with no_track;
      // after a restart it uses the reference kept from before.
      updateSeekBar();
   }
   
   /**
    * Called after {@link #onStop}, just before {@link #onStart}. Expands or reloads an expandable playlist.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      // Only an expandable playlist is refreshed on return; a fixed playlist built in onCreate is
      // kept as it is.
      if (playlistExpandable)
      {
         AdHelper.refresh();
         
         // Example: status EXPANDED starts a new expansion, SAVED requests a load with a one-day
         // maximum age, and any other status does nothing.
         PlaylistStatus playlistStatus = Audio597623_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED)
         {
            // 1 day
            requestPlaylistLoad(1000 * 60 * 60 * 24);
         }
      }
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
   }
   
   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   /**
    * Saves the list position.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      
      // Records the first fully visible row so that restoreListPosition can scroll back to it.
      saveListPosition();
      configChanging = false;
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      
      AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   
   /**
    * Called when the activity is no longer visible to the user. Saves the playlist, unbinds
    * from the service and unregisters the receivers.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      
      // A pending expansion was started with SAVE_AFTER_EXPANDING and saves its own result. Saving
      // here would also replace the playlist held by Audio597623_PlaylistManager.setCurrentPlaylist while
      // that expansion runs.
      if (playlistExpandable)
      {
         if (!Audio597623_PlaylistManager.isSavingOrExpanding(this))
         {
            // savePlaylist puts this activity's playlist into the manager before starting the
            // save.
            savePlaylist();
         }
      }
      
      if (cacheSyncTask != null)
      {
         // cancel(true) may interrupt the worker thread; onPostExecute checks isCancelled before
         // it redraws the list.
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      
      // Stop monitoring the service
      if (bindRequested)
      {
         // A requested bind is undone even before it connects or after the service dropped it.
         // bindRequested is cleared with the unbind so the next onStart binds again.
         unbindService(playerConnection);
         // Both services were bound together in onStart, so both are unbound here.
         unbindService(cacheConnection);
         // serviceBound is cleared here because onServiceDisconnected is not called for an unbind
         // the app makes itself.
         serviceBound = false;
         bindRequested = false;
      }
      
      // Unregister receivers
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      
      if (ringtoneReceiver != null)
      {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      // Stop receiving playlist-related broadcasts
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Clearing the cached views makes the next updateSeekBar and setTrackTitle look them up
      // again and stops progressUpdater from reposting while the activity is stopped.
      titleView = null;
      seekBar = null;
      
      // Collapses any spinner and clears startProgressWhenReady, so a menu built later does not
      // show it again.
      collapseRefreshItem();
   }
   
   /**
    * Called when this activity is about to be destroyed. Cleans up any remaining tasks.
    */
   @Override
   public void onDestroy()
   {
      // A running lookup is cancelled and dropped, together with its item, before the activity is
      // destroyed.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }
      pendingItem = null;
      
      // This is the only place audioService goes back to null.
      audioService = null;
      
      super.onDestroy();
   }
   
   /**
    * Called when a config change occurs, such as rotation.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      configChanging = true;
      
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   /**
    * Called to save the instance state.
    * 
    * @param outState
    *           A Bundle in which the instance state will be written
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);
      
      // pendingItem is saved only while a lookup runs; on restore, its presence marks the lookup
      // to restart when the progress dialog is prepared.
      if (pendingItem != null)
      {
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      }
      
      // Saved so that a recreated screen still skips the remote lookup for that uri.
      outState.putString(LAST_BAD_7_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      
      // The scroll offset is read from the dialog only while it shows. Otherwise nothing goes into
      // the bundle under this key, and onCreate restores 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      
      outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
      outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
      outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
      outState.putString(TRACK_INFO_YEAR, trackInfoYear);
      outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
      
      outState.putBoolean(START_PROGRESS_SPINNER, startProgressWhenReady);
      outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
      outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      
      outState.putString(STATUS_TEXT, statusText);
   }
   
   /**
    * Starts the playlist manager service to expand the current playlist.
    */
   private void expandPlaylist()
   {
      // The request names the resource arrays by id and asks the manager to save to
      // PLAYLIST_FILENAME after expanding, which is why onStop does not save while it runs.
      Intent request = new Intent("com.talsaTec.Audio597623.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597623_PlaylistManager.class);
      
      // The manager's static current playlist is set, before the service starts, to a playlist
      // built without addTracks that carries the id, source, modes and owner class.
      Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
      playlistBuilder.id = "Audio597623/playlist_1";
      
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = this.getClass().getName();
      
      Playlist playlistToPass = playlistBuilder.build();
      Audio597623_PlaylistManager.setCurrentPlaylist(playlistToPass);
      
      request.putExtra("com.talsaTec.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597623_track_files);
      request.putExtra("com.talsaTec.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597623_track_titles);
      request.putExtra("com.talsaTec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597623_track_descriptions);
      request.putExtra("com.talsaTec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597623_track_types);
      request.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", Audio597623.PLAYLIST_FILENAME);
      request.putExtra("com.talsaTec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      
      startService(request);
      
      // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
      expandRefreshItem();
   }
   
   /**
    * Creates or refreshes the UI for the current {@link #playlist}.
    */
   private void refreshPlaylistView()
   {
      // Returns while the list view is not set up yet.
      if (recyclerView == null)
         return;
      
      // The first call creates the adapter, passing this activity for its listeners and the row
      // layout; later calls only give the existing adapter the new playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio597623));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }
      
      // The saved list position is applied on every refresh, including after a newly loaded
      // playlist.
      restoreListPosition();
      
      // Without both a playlist and the service, the auto-play flags stay set for
      // onServiceConnected.
      if (playlist == null || audioService == null)
         return;
      
      if (autoPlayTrack >= 0)
      {
         // Playback starts only if the service is stopped, or paused on a different playlist.
         // Example: service paused on this playlist and autoPlayTrack 2, so nothing plays and
         // autoPlayTrack becomes -1.
         boolean playlistOk = playlist.isSameAs(audioService.getPlaylist());
         
         if (audioService.isStopped() || 
            (audioService.isPaused() && !playlistOk))
         {
            playTrackAt(autoPlayTrack);
         }
         
         autoPlayTrack = -1;
      }
      else if (autoPlayOnStart)
      {
         boolean playlistOk = playlist.isSameAs(audioService.getPlaylist());
         
         if (audioService.isStopped() || 
            (audioService.isPaused() && !playlistOk))
         {
            playTrackAt(0);
         }
      }
      
      // Cleared after either branch, also when auto-play was skipped or an explicit track was
      // used.
      autoPlayOnStart = false;
   }
   
   @Override
   public final void onItemClick(int position)
   {
      // If our selection was below 0 (-1 means no selection), do nothing
      if (position < 0)
      {
         return;
      }
      
      playTrackAt(position);
      
      getEventName();
      getActivityTitleForAnalytics();
   }
   
   /**
    * The playlist index moves first; when the adapter gives no item or there is no service,
    * nothing else happens.
    */
   private void playTrackAt(int position)
   {
      // Update the Playlist object
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }
      
      AudioItem item = null;
      
      // The item is looked up through the adapter; a null item returns before the service is
      // touched.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
         item = adapter.getItem(position);
      }
      
      if (item == null || audioService == null)
         return;
      
      // The service gets this playlist, a start position of 0 and no resume, and the PLAY intent
      // carries the track index.
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.talsaTec.extra.TRACK_INDEX", position);
      
      // If no connection exists, the same PLAY intent is used below for bindService, so the bind
      // goes through the play action too.
      startService(intent);
      
      // With titleView null, the next updateSeekBar replaces the title with the service's
      // now-playing text.
      this.titleView = null;
      
      // bindRequested is set so that onStop also unbinds this connection.
      if (!serviceBound)
      {
         bindRequested = true;
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
         updateSeekBar();
      }
   }
   
   private SharedPreferences getAppPreferences()
   {
      // Shuffle and repeat live in a preferences file named for the audio activity, while the list
      // position lives in this activity's own getPreferences file.
      return getSharedPreferences("com.talsaTec.AudioActivity", Context.MODE_PRIVATE);
   }
   
   /**
    * Sets the repeat state.
    *
    * @param mode The new repeat state
    * @param message Text to display on the toast. If null, does not show a toast.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // The mode goes to the service, the local playlist, the indicator and the REPEAT_MODE
      // preference, which getRepeatMode reads first; commit writes it synchronously.
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      
      // Update the ImageView showing the current state
      updateRepeatIcon(mode);
      
      // Save it to our preferences so the new state persists
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      
      // Menu choices pass null and show no toast; indicator taps pass a message.
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   
   /**
    * Sets the shuffle mode to the supplied value.
    *
    * @param mode The new shuffle state
    * @param message Text to display on the toast. If null, does not show a toast.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // SHUFFLE reshuffles the local playlist; SEQUENTIAL only sets the mode field here.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      
      Playlist servicePlaylist = null;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      
      // The service's playlist gets the same mode even when it is a different playlist from this
      // one.
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         
         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // Only reshuffle the service's playlist if its order differs from ours
            boolean needReshuffle = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
            
            // If the service holds this same playlist object (adopted in onServiceConnected), it
            // was just shuffled above, and hasSameOrder keeps it from being shuffled a second time.
            // Without a local playlist, the service's copy is always shuffled.
            if (needReshuffle)
            {
               servicePlaylist.shuffle();
            }
         }
      }
      
      // Update the ImageView showing the current state
      updateShuffleIcon(mode);
      
      // Save it to our preferences so the new state persists
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Stored as the enum name, which loadSavedShuffleMode parses back with valueOf.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }
   
   /**
    * Returns the saved repeat state, or else the one from the playlist or the service
    *
    * @return The repeat state
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      // While the preferences file is available, the saved value or OFF is returned; the playlist
      // and service fallbacks are reached only when prefs is null.
      Playlist.RepeatMode mode = loadSavedRepeatMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      
      return mode;
   }
   
   /**
    * Returns the saved shuffle state, or else the one from the playlist or the service
    *
    * @return The shuffle state
    */
   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadSavedShuffleMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      
      return mode;
   }
   
   /**
    * Retrieves the current repeat state from the application settings
    *
    * @return The repeat state saved in settings
    */
   private Playlist.RepeatMode loadSavedRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String defaultMode = Playlist.RepeatMode.OFF.name();
         // A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
         // throw IllegalArgumentException.
         mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode));
      }
      
      return mode;
   }
   
   /**
    * Retrieves the current shuffle state from the application settings
    *
    * @return The shuffle state saved in settings
    */
   private Playlist.ShuffleMode loadSavedShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
         // A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes
         // valueOf throw IllegalArgumentException.
         mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode));
      }
      
      return mode;
   }
   
   private void restoreListPosition()
   {
      // Reads listIndex from this activity's private preferences, written by saveListPosition; 0
      // when nothing has been saved.
      final String LIST_INDEX = "listIndex";
      SharedPreferences saveData = getPreferences(MODE_PRIVATE);
      if (saveData != null)
      {
         int listIndex = saveData.getInt(LIST_INDEX, 0);
         
         if (layoutManager != null){
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }
   
   private void saveListPosition()
   {
      if (layoutManager == null)
         return;
      
      final String LIST_INDEX = "listIndex";
      // Example: with rows 4 to 9 fully visible, 4 is stored; with no row fully visible,
      // NO_POSITION becomes 0.
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      
      if (currentPosition == RecyclerView.NO_POSITION)
      {
         currentPosition = 0;
      }
      
      SharedPreferences saveData = getPreferences(MODE_PRIVATE);
      if (saveData != null)
      {
         SharedPreferences.Editor editor = saveData.edit();
         if (editor != null)
         {
            editor.putInt(LIST_INDEX, currentPosition);
            
            // Save additional state variables here:
            if (playlist != null)
            {
               // The playlist's state name and current index are saved next to the list index
               // under playerState and currentTrack.
               editor.putString("playerState", playlist.state.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            
            editor.commit();
         }
      }
   }
   
   /**
    * Initializes the options menu.
    *
    * @param menu The options menu in which you place your items.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // Put the Share button on the Action Bar if allowed
      if (shareActionEnabled)
      {
         // The item is looked up before changing it, so a menu resource without share is left as
         // it is.
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      boolean restoreActionView = false;
      // The refresh item is kept only for an expandable playlist. For a fixed one it is removed
      // and refreshItem set to null, so collapsing does nothing and expanding only queues
      // startProgressWhenReady.
      if (needRefreshAction)
      {
         refreshItem = menu.findItem(R.id.refresh);
         
         if (startProgressWhenReady)
         {
            restoreActionView = true;
         }
      }
      else
      {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      // A spinner asked for before the menu existed is shown now that refreshItem is known;
      // expandRefreshItem then clears the queued flag.
      if (restoreActionView)
      {
         expandRefreshItem();
      }
      
      return super.onCreateOptionsMenu(inflater, menu, false);
   }
   
   /**
    * Prepares the options menu to be displayed; checks the current shuffle and repeat items.
    * 
    * @param menu
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Set the shuffle menu radio buttons
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null)
      {
         SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
         if (shuffleSubmenu != null)
         {
            // Only SEQUENTIAL checks the off radio item; any other mode checks on.
            int checkedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
            MenuItem check = shuffleSubmenu.findItem(checkedId);
            
            if (check != null)
            {
               check.setChecked(true);
            }
         }
      }
      
      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null)
      {
         SubMenu repeatSubmenu = repeatMenu.getSubMenu();
         if (repeatSubmenu != null)
         {
            int checkedId;
            // OFF and any other mode not listed check the off item.
            switch (getRepeatMode())
            {
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               
               case OFF:
               default:
                  checkedId = R.id.repeat_mode_off;
                  break;
            }
            
            MenuItem check = repeatSubmenu.findItem(checkedId);
            
            if (check != null)
            {
               check.setChecked(true);
            }
         }
      }
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   /**
    * Handles selection of an options menu item.
    *
    * @param item The menu item that was selected.
    *
    * @return boolean True if the item was handled here.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // A true isHandled returns at once and false goes to the superclass. The shuffle cases apply
      // the mode and still pass the item on; the repeat cases count as handled only when a
      // playlist exists.
      int id = item.getItemId();
      boolean isHandled = false;
      
      switch (id)
      {
         default:
            isHandled = false;
            break;
         
         case R.id.goto_current_track:
            // The item only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            isHandled = true;
            break;
         
         case R.id.refresh:
            // Saves the list position before expanding so the refreshed list scrolls back to it.
            saveListPosition();
            expandPlaylist();
            
            getEventName();
            getActivityTitleForAnalytics();
            isHandled = true;
            break;
         
         case R.id.stop:
            if (audioService != null)
            {
               // Stop goes to the service class through startService, like play and pause.
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            
            isHandled = true;
            break;
         
         case R.id.share:
            // The text is chosen in order: the service's now-playing title and web uri when it is
            // prepared, else the playlist's current item through buildNowPlayingText, else the app
            // name. Example: a prepared service with title "Song" and no web uri gives
            // listening_to with "Song".
            String text = "";
            
            if (audioService != null && audioService.isPrepared())
            {
               // Use the title as shown by the service
               String title = audioService.getNowPlayingText();
               // A title equal to the no_track text is not shared.
               if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }
               
               // Append the track URL if it applies
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.hasWebUri())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }
                  
                  text += item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Used when the service is missing or not prepared and the playlist has a current
               // track.
               text = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // An empty text falls back to the app name, looked up with appColor and wrapped in
            // listening_to.
            if (text.length() == 0)
            {
               // Go with the app name
               String title = AppColors.getAppName(this, appColor);
               
               text = getString(R.string.listening_to, title);
            }
            
            {
               // Shared as plain text through ACTION_SEND.
               Intent sendIntent = new Intent(Intent.ACTION_SEND);
               sendIntent.setType("text/plain");
               sendIntent.putExtra(Intent.EXTRA_TEXT, text);
               
               startActivity(sendIntent);
            }
            
            isHandled = true;
            break;
         
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            isHandled = false;
            break;
         
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            isHandled = false;
            break;
         
         case R.id.repeat_mode_single:
            // The repeat choices apply only with a playlist; without one the item goes on to the
            // superclass.
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               isHandled = true;
            }
            break;
         
         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               isHandled = true;
            }
            break;
         
         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               isHandled = true;
            }
            break;
      }
      
      if (isHandled)
         return true;
      
      return super.onOptionsItemSelected(item);
   }
   
   /**
    * isSameAs decides whether the service plays this activity's playlist; broadcast handling,
    * seeking, the pause button and auto-play all depend on it.
    */
   private boolean isPlayingThisPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }
   
   /**
    * Builds a context menu for an item in the playlist.
    * 
    * @param menu The menu to build
    * @param index The position of the item in the playlist
    */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      // An invalid index or a missing playlist leaves the menu empty.
      if (playlist == null || !playlist.isValidIndex(index))
         return;
      
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
         menu.setHeaderTitle(item.title);
         
         // Every entry carries the action as its group id and the playlist index as its item id;
         // onContextItemSelected decodes both.
         menu.add(MENU_GROUP_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      // The ringtone entry also needs telephony, so a device whose TelephonyManager reports
      // PHONE_TYPE_NONE does not get it.
      if (ringtoneMenuEnabled && hasPhoneService())
      {
         menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      
      if (notificationMenuEnabled)
      {
         menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      
      if (alarmMenuEnabled)
      {
         menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      
      if (shareMenuEnabled)
      {
         menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
   }
   
   /**
    * Handles selection of a context menu item.
    *
    * @param item The context menu item that was selected.
    * @return boolean True if the item was handled here.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the playlist index; an id of -1 goes to the superclass.
      int index = item.getItemId();
      if (index == -1)
      {
         return super.onContextItemSelected(item);
      }
      
      switch (item.getGroupId())
      {
         default:
            return super.onContextItemSelected(item);
         
         case MENU_GROUP_RINGTONE:
            if (ringtoneMenuEnabled)
            {
               // Setting a sound first needs the write-settings permission. Without it, the
               // request is saved and the settings screen offered, and onActivityResult resumes
               // the request.
               if (canWriteSettings())
               {
                  setSoundWithPermission(REQUEST_SET_RINGTONE, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
               }
            }
            break;
         
         case MENU_GROUP_NOTIFICATION:
            if (notificationMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
               }
            }
            break;
         
         case MENU_GROUP_ALARM:
            if (alarmMenuEnabled)
            {
               if (canWriteSettings())
               {
                  setSoundWithPermission(REQUEST_SET_ALARM, index);
               }
               else
               {
                  requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
               }
            }
            break;
         
         case MENU_GROUP_SHARE:
            if (shareMenuEnabled)
            {
               Intent sendIntent = null;
               
               if (playlist != null)
               {
                  AudioItem listItem = playlist.getItem(index);
                  if (listItem != null)
                  {
                     // Builds the listening_to sentence for this item; an empty result falls back
                     // to the app name.
                     String text = buildNowPlayingText(listItem);
                     
                     if (text.length() == 0)
                     {
                        // Go with the app name
                        String title = AppColors.getAppName(this, appColor);
                        
                        text = getString(R.string.listening_to, title);
                     }
                     
                     sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
               
               if (sendIntent != null)
               {
                  startActivity(sendIntent);
               }
            }
            break;
         
         case MENU_GROUP_TRACKINFO:
            if (playlist != null)
            {
               AudioItem listItem = playlist.getItem(index);
               if (listItem != null)
               {
                  // The lookup itself starts when the progress dialog is prepared, from
                  // pendingItem.
                  pendingItem = listItem;
                  
                  showDialog(DIALOG_REQUEST_LOAD_DATA);
               }
            }
            break;
         
         case MENU_GROUP_DOWNLOAD_CACHE:
            if (playlist != null)
            {
               AudioItem listItem = playlist.getItem(index);
               if (listItem != null)
               {
                  // Items that are not downloadable, and live streams, are skipped.
                  if (!listItem.isDownloadable() || listItem.type.isLiveStream())
                     break;
                  
                  // Separate IdGenerator ids keep the play and load PendingIntents distinct, so
                  // neither replaces the other.
                  int playRequestCode = IdGenerator.nextId();
                  
                  // listCopy refers to the same object as playlist.
                  Playlist listCopy = playlist;
                  
                  String title = listItem.title;
                  
                  // Intent that plays the track once the download completes
                  Intent playIntent = new Intent("com.talsaTec.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.talsaTec.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
                  
                  if (listCopy != null)
                  {
                     playIntent.putExtra("com.talsaTec.extra.PLAYLIST_ID", listCopy.id);
                  }
                  
                  playIntent.putExtra("com.talsaTec.extra.PLAYLIST_MANAGER_PREFIX", Audio597623_PlaylistManager.getActionPrefix());
                  
                  if (title != null && !title.isEmpty())
                  {
                     playIntent.putExtra("com.talsaTec.extra.TITLE", title);
                  }
                  
                  // Lets the service load the playlist from file
                  Intent loadIntent = Audio597623_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                  
                  playIntent.putExtra("com.talsaTec.extra.PLAYLIST_LOAD_INTENT", 
                                      PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                  
                  PendingIntent completedIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                  if (completedIntent != null)
                  {
                     // A bound cache service is called directly; otherwise the DOWNLOAD intent
                     // carries the same autoplay PendingIntent to a started service.
                     if (audioCacheService != null)
                     {
                        audioCacheService.download(listItem.uri, false, true, completedIntent);
                     }
                     else
                     {
                        Intent intent = new Intent("com.talsaTec.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.talsaTec.extra.FROM_URI", listItem.uri);
                        intent.putExtra("com.talsaTec.extra.AUTOPLAY", true);
                        intent.putExtra("com.talsaTec.extra.AUTOPLAY_INTENT", completedIntent);
                        
                        startService(intent);
                     }
                     
                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         
         case MENU_GROUP_STREAM_CACHE:
            if (playlist != null)
            {
               AudioItem listItem = playlist.getItem(index);
               if (listItem != null)
               {
                  if (!listItem.isDownloadable() || listItem.type.isLiveStream())
                     break;
                  
                  if (audioCacheService != null)
                  {
                     // Queues a download without autoplay; the intent path states the same with
                     // AUTOPLAY false.
                     audioCacheService.requestDownload(listItem.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.talsaTec.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.talsaTec.extra.FROM_URI", listItem.uri);
                     
                     // Do not autoplay
                     intent.putExtra("com.talsaTec.extra.AUTOPLAY", false);
                     
                     startService(intent);
                  }
               }
            }
            break;
         
         case MENU_GROUP_CANCEL_CACHE:
            // Cancelling needs the bound cache service; there is no intent path here.
            if (playlist != null && audioCacheService != null)
            {
               AudioItem listItem = playlist.getItem(index);
               if (listItem != null)
               {
                  audioCacheService.cancelDownload(listItem.uri);
               }
            }
            break;
         
         case MENU_GROUP_PLAY:
            playTrackAt(index);
            
            getEventName();
            getActivityTitleForAnalytics();
            break;
         
         case MENU_GROUP_ENQUEUE:
            // Currently just plays the track
            playTrackAt(index);
            
            getEventName();
            getActivityTitleForAnalytics();
            break;
         
         case MENU_GROUP_PAUSE:
            // Pause and stop act only on the track the service is playing from this playlist.
            if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
            {
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         
         case MENU_GROUP_STOP:
            if (audioService != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(index))
            {
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            break;
         
         case MENU_GROUP_UNCACHE:
            if (audioService != null && playlist != null)
            {
               boolean refreshList = false;
               // For the current track the service seeks to 0 and the list is redrawn even without
               // the cache service; for any other track the cache service is required.
               boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(index);
               
               if (isCurrentTrack)
               {
                  audioService.startPosition = 0;
                  audioService.setResumePlayback(false);
                  
                  audioService.seekTo(0);
                  
                  if (audioCacheService != null)
                  {
                     audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                  }
                  
                  refreshList = true;
               }
               else if (audioCacheService != null)
               {
                  audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                  refreshList = true;
               }
               
               // Refresh the adapter to show the new state
               if (refreshList)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         
         case MENU_GROUP_DELETE:
            if (playlist != null)
            {
               AudioItem listItem = playlist.getItem(index);
               if (listItem != null)
               {
                  // Deletes the cached copy through the bound service or, while unbound, through a
                  // DELETE intent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteCached(listItem.uri);
                  }
                  else
                  {
                     Intent intent = new Intent("com.talsaTec.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.talsaTec.extra.FROM_URI", listItem.uri);
                     startService(intent);
                  }
               }
            }
            break;
      }
      
      // Every group listed here returns true, also when its action did nothing.
      return true;
   }
   
   /**
    * Checks WRITE_EXTERNAL_STORAGE. When granted, the sound is set at once; otherwise the request
    * type becomes the permission request code. Example: a ringtone for index 5 without permission
    * requests with code 1, and the grant later calls setSystemSound(5, TYPE_RINGTONE).
    */
   private void setSoundWithPermission(int requestType, int requestValue)
   {
      // Save the request so it can be called again if permission is granted
      pendingRequestType = requestType;
      pendingRequestValue = requestValue;
      
      int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      
      if (permissionCheck != PackageManager.PERMISSION_GRANTED)
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // The explanation dialog is shown only when the system says a rationale is due;
            // declining or cancelling it drops the pending request.
            showPermissionDialog(getString(R.string.file_save_permission_request), 
                                 new DialogInterface.OnClickListener()
            {
               public final void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The field is read when the button is pressed, so the request code is
                        // whatever request is pending at that moment.
                        ActivityCompat.requestPermissions(Audio597623.this, 
                                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                          pendingRequestType);
                        break;
                     
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                        break;
                  }
               }
            }, 
                                 new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
               }
            });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
         }
      }
      else
      {
         // An unknown type sets nothing but still clears the pending request.
         switch (requestType)
         {
            case REQUEST_SET_RINGTONE:
               setSystemSound(requestValue, RINGTONE_TYPE_RINGTONE);
               break;
            
            case REQUEST_SET_NOTIFICATION:
               setSystemSound(requestValue, RINGTONE_TYPE_NOTIFICATION);
               break;
            
            case REQUEST_SET_ALARM:
               setSystemSound(requestValue, RINGTONE_TYPE_ALARM);
               break;
         }
         
         // Consume the old request
         pendingRequestType = -1;
         pendingRequestValue = -1;
      }
   }
   
   private void showPermissionDialog(String message, 
                                     DialogInterface.OnClickListener clickHandler, 
                                     DialogInterface.OnCancelListener cancelHandler)
   {
      // Both buttons share one click handler, which tells them apart by its which argument.
      new AlertDialog.Builder(this).setMessage(message)
	  .setPositiveButton(android.R.string.ok, clickHandler)
	  .setNegativeButton(android.R.string.cancel, clickHandler)
	  .setOnCancelListener(cancelHandler)
	  .create().show();
   }
   
   /**
    * Callback for the result from requesting permissions.
    *
    * @param requestCode
    *           The request code passed in the permission request.
    * @param permissions
    *           The requested permissions.
    * @param grantResults
    *           The grant results for the corresponding permissions.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      boolean permissionGranted;
      
      // The request code picks the sound type and pendingRequestValue gives the index; an empty
      // grant array counts as denied.
      switch (requestCode)
      {
         case REQUEST_SET_RINGTONE:
            permissionGranted = (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) ? true : false;
            
            if (permissionGranted)
            {
               setSystemSound(pendingRequestValue, RINGTONE_TYPE_RINGTONE);
            }
            break;
         
         case REQUEST_SET_NOTIFICATION:
            permissionGranted = (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) ? true : false;
            
            if (permissionGranted)
            {
               setSystemSound(pendingRequestValue, RINGTONE_TYPE_NOTIFICATION);
            }
            break;
         
         case REQUEST_SET_ALARM:
            permissionGranted = (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) ? true : false;
            
            if (permissionGranted)
            {
               setSystemSound(pendingRequestValue, RINGTONE_TYPE_ALARM);
            }
            break;
         
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      
      // Consume the pending request
      pendingRequestType = -1;
      // This runs for every request code, including those passed to the superclass.
      pendingRequestValue = -1;
   }
   
   private void requestWriteSettingsPermission(int requestType, int requestValue)
   {
      // Save the request so it can be called again if permission is granted
      pendingRequestType = requestType;
      pendingRequestValue = requestValue;
      
      showPermissionDialog(getString(R.string.write_settings_permission_request), 
                           new DialogInterface.OnClickListener()
      {
         public final void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  // Opens the per-app write-settings screen for the package com.talsaTec; the
                  // answer returns in onActivityResult under REQUEST_WRITE_SETTINGS.
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.talsaTec"));
                  
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               
               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestType = -1;
                  pendingRequestValue = -1;
                  break;
            }
         }
      }, 
                           new DialogInterface.OnCancelListener()
      {
         public final void onCancel(DialogInterface dialog)
         {
            pendingRequestType = -1;
            pendingRequestValue = -1;
         }
      });
   }
   
   /**
    * @return True if the app may write system settings (always true before Marshmallow).
    */
   private boolean canWriteSettings()
   {
      // Runtime permissions not needed prior to Marshmallow:
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      
      return true;
   }
   
   /**
    * Stores the track information of the item and shows the track info dialog.
    * 
    * @param item
    * @param info
    */
   private void displayTrackInfo(final AudioItem item, final ShoutcastInfo info)
   {
      // Ends the lookup first (time-out removed, task and pendingItem cleared), then posts the
      // dialog work to the handler, so the views change on the handler's thread.
      cancelGetTrackInfoTimeOut(this);
      
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            public final void run()
            {
               removeDialog(DIALOG_REQUEST_LOAD_DATA);
               
               // A null info, or one that is the same object as ShoutcastInfo.empty(), shows only
               // the item title and no stream section.
               if (info == null || info == ShoutcastInfo.empty())
               {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               else
               {
                  String separator = System.getProperty("line.separator");
		      
                  if (info.getSongTitle().length() > 0)
                  {
                     // Example: item "Radio" with song "Tune" gives "Radio", two line separators,
                     // then "Tune".
                     trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                  }
                  else
                  {
                     trackInfoTitle = item.title;
                  }
                  
                  String status;
                  // A non-zero status shows online and zero shows offline; the listener counts and
                  // bitrate follow one per line from format string resources.
                  if (info.status != 0)
                  {
                     status = getString(R.string.metadata_status_online);
                  }
                  else
                  {
                     status = getString(R.string.metadata_status_offline);
                  }
                  
                  trackInfoShoutcast = status + separator;
                  
                  trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator;
                  trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
                  trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
                  trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
               }
               
               // Artist, album and year are always blanked here, so those sections stay hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               
               trackInfoDescription = item.description;
               
               // Put the scroller at the top
               trackInfoScrollY = 0;
               
               showingTrackInfo = true;
               // showingTrackInfo is set before showDialog because onPrepareDialog fills the views
               // only while it is true.
               showDialog(DIALOG_REQUEST_TRACK_INFO);
               
               isDifferentFromLastHtml(item.uri);
            }
         });
      }
   }
   
   /** A lookup with no answer in time ends with a toast. */
   private static final long TRACK_INFO_TIMEOUT_MS = 15000;
   /**
    * One instance, posted with the 15000 ms delay in onPrepareDialog; removeCallbacks needs this
    * same object to take it back off the queue.
    */
   private final Runnable getTrackInfoTimeOut = new Audio597623_TrackInfoFailedRunnable(this);
   /** Shows the info dialog with the track's own title and description, when posted. */
   private Runnable showTrackInfo;
   
   /** Stream info arrived: it is shown with the track. */
   static void loadTrackInfo(Audio597623 activity, AudioItem item, ShoutcastInfo info)
   {
      activity.displayTrackInfo(item, info);
   }
   
   /** The lookup is over: its task and item are dropped and its time-out removed. */
   static void cancelGetTrackInfoTimeOut(Audio597623 activity)
   {
      activity.metadataTask = null;
      activity.pendingItem = null;
      // Removing by the same Runnable object is what stops the pending time-out.
      activity.handler.removeCallbacks(activity.getTrackInfoTimeOut);
   }
   
   /** New track info opens at the top of the info dialog. */
   static void resetTrackInfoScroll(Audio597623 activity)
   {
      activity.trackInfoScrollY = 0;
   }
   
   /** A posted fallback that shows only title and description is not needed any more. */
   static void cancelShowTrackInfo(Audio597623 activity)
   {
      if (activity.showTrackInfo != null)
      {
         activity.handler.removeCallbacks(activity.showTrackInfo);
         // The field is cleared so that a second cancel does nothing.
         activity.showTrackInfo = null;
      }
   }
   
   // True if the url is not null and differs from the last bad HTML url
   private boolean isDifferentFromLastHtml(String url)
   {
      // Sanity check
      if (url == null)
         return false;
      
      return (!url.equals(lastBadHtml));
   }
   
   /**
    * Creates the dialogs.
    * 
    * @param id
    *           The ID of the dialog
    * @return The created Dialog
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Called once per id by showDialog; the dialog is then reused until removeDialog, while
      // onPrepareDialog runs before every showing.
      Dialog dialog;
      
      switch (id)
      {
         default:
            dialog = super.onCreateDialog(id);
            break;
         
         case DIALOG_REQUEST_LOAD_DATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  // With no running task, cancelling does nothing more here.
                  if (metadataTask != null)
                  {
                     // Request cancel and dismiss
                     metadataTask.cancel(true);
                     cancelGetTrackInfoTimeOut(Audio597623.this);
                     
                     pendingItem = null;
                     
                     // removeDialog discards the managed dialog, so the next showDialog builds it
                     // again.
                     removeDialog(DIALOG_REQUEST_LOAD_DATA);
                  }
               }
            });
            
            break;
         
         case DIALOG_REQUEST_TRACK_INFO:
            // Inflated anew whenever the dialog is created, so trackInfoView points at the latest
            // instance.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               public final void onClick(DialogInterface dialog, int which)
               {
                  // Closing by OK or cancel clears showingTrackInfo, so the dialog is not shown
                  // again after recreation.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
            
            break;
      }
      
      return dialog;
   }
   
   /**
    * Prepares dialogs before they are shown
    * 
    * @param id
    *           Identifier to specify the Dialog
    * @param dialog
    *           The Dialog object
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      switch (id)
      {
         default:
            break;
         
         case DIALOG_REQUEST_TRACK_INFO:
            // Fills the views only while showingTrackInfo is true and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
               break;
            
            TextView trackInfoTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleView != null)
            {
               // A null or empty title shows track_has_no_title.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  trackInfoTitleView.setText(trackInfoTitle);
               }
               else
               {
                  trackInfoTitleView.setText(getString(R.string.track_has_no_title));
               }
            }
            
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            
            // Artist, album, year, stream and description all follow one rule: non-empty text
            // shows its heading, line and value; null or empty hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistView != null)
               {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistView != null)
               {
                  artistView.setVisibility(View.GONE);
               }
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumView != null)
               {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumView != null)
               {
                  albumView.setVisibility(View.GONE);
               }
            }
            
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearView != null)
               {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearView != null)
               {
                  yearView.setVisibility(View.GONE);
               }
            }
            
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastView != null)
               {
                  shoutcastView.setText(trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastView != null)
               {
                  shoutcastView.setVisibility(View.GONE);
               }
            }
            
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionView != null)
               {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  
                  // Restore the saved scroll position after setting the text
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // The scroll is posted so that it runs after layout has measured the new
                     // text; an immediate scroll could be limited by the old height.
                     scrollView.post(new Runnable()
                     {
                        public final void run()
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionView != null)
               {
                  descriptionView.setVisibility(View.GONE);
               }
            }
            
            break;
         
         case DIALOG_REQUEST_LOAD_DATA:
            // Every showing of the progress dialog starts a lookup for pendingItem, including the
            // re-show after recreation with a restored item.
            final AudioItem item = pendingItem;
            if (item == null)
            {
               // Without an item, the dialog is removed and a toast shown in a posted runnable,
               // after preparation has finished.
               if (handler != null)
               {
                  handler.post(new Runnable()
                  {
                     public final void run()
                     {
                        removeDialog(DIALOG_REQUEST_LOAD_DATA);
                        Toast.makeText(Audio597623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  });
               }
               break;
            }
            
            // The time-out is armed before any task starts; the paths that end the lookup remove
            // it through cancelGetTrackInfoTimeOut.
            handler.postDelayed(getTrackInfoTimeOut, TRACK_INFO_TIMEOUT_MS);
            // Streams get the remote metadata, local tracks are read from the asset or file
            if (item.type.isLiveStream())
            {
               // A stream whose uri equals lastBadHtml, or is null, skips the remote task and
               // shows title and description only, through a posted runnable that
               // cancelShowTrackInfo can remove.
               if (isDifferentFromLastHtml(item.uri))
               {
                  pendingItem = item;
                  
                  RemoteMetadataTask newTask = new RemoteMetadataTask(new Audio597623_TrackLoadCallback(this, item));
                  metadataTask = newTask;
                  newTask.execute(item.uri);
               }
               else
               {
                  // Show the default information
                  showTrackInfo = new Audio597623_ShowTrackInfoRunnable(this, item);
                  handler.post(showTrackInfo);
               }
            }
            else if (item.isAsset())
            {
               pendingItem = item;
               AssetInfoTask newTask = new AssetInfoTask(new Audio597623_TrackInfoCallback(this, item));
               metadataTask = newTask;
               try
               {  
                  String filename = item.uri;
                  // A restored lookup can come before the playlist is in again.
                  String folder = (playlist != null) ? playlist.folder : null;
                  // Example: folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or
                  // empty folder opens "a.mp3".
                  if (folder != null && !"".equals(folder))
                  {
                     filename = folder + "/" + item.uri;
                  }
                  
                  // openFd works only for assets stored uncompressed; otherwise it throws an
                  // IOException and the catch below ends the lookup with a toast.
                  AssetFileDescriptor afd = getAssets().openFd(filename);
                  
                  newTask.execute(afd);
               }
               catch (IOException e)
               {
                  e.printStackTrace();
                  cancelGetTrackInfoTimeOut(this);
                  
                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        public final void run()
                        {
                           removeDialog(DIALOG_REQUEST_LOAD_DATA);
                           Toast.makeText(Audio597623.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     });
                  }
               }
            }
            else 
            {
               // Any other item is read from its uri by FileMetadataTask.
               pendingItem = item;
               FileMetadataTask newTask = new FileMetadataTask(new Audio597623_TrackInfoCallback(this, item));
               metadataTask = newTask;
               newTask.execute(item.uri);
            }
            
            break;
      }
   }
   
   /**
    * Handles the return from the write settings screen; retries the pending request if permission was granted.
    * 
    * @param requestCode The code passed to startActivityForResult()
    * @param resultCode The result of the activity
    * @param intent An Intent containing the data
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // On return from the write-settings screen, the saved sound request is retried, which may
      // now ask for the storage permission; if writing is still not allowed, the request is
      // dropped.
      switch (requestCode)
      {
         case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings())
            {
               // Both fields must hold a request; -1 means it was already consumed.
               if (pendingRequestType != -1 && pendingRequestValue != -1)
               {
                  setSoundWithPermission(pendingRequestType, pendingRequestValue);
               }
            }
            else
            {
               pendingRequestType = -1;
               pendingRequestValue = -1;
            }
            break;
      }
      
      super.onActivityResult(requestCode, resultCode, intent);
   }
   
   private boolean hasPhoneService()
   {
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      
      // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
      // false.
      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) ? true : false;
   }
   
   /**
    * Sets the selected playlist item as a system sound.
    * 
    * @param selection
    *           The index of the selected item
    * @param ringtoneType
    *           The type of sound to set
    */
   private void setSystemSound(final int selection, int ringtoneType)
   {
      // Without external storage there's nowhere to put the file
      if (!isExternalStorageMounted())
      {
         // The toast names the sound type, so an unknown type throws from getRingtoneTypeLabel
         // even here.
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), 
                        Toast.LENGTH_LONG)
                        .show();
         
         return;
      }
      
      // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
      // telephony for a ringtone. The first failure shows a toast; success starts
      // SetRingtoneService with the item, folder and type.
      if (playlist != null)
      {
         AudioItem item = null;
         if (playlist.isValidIndex(selection))
         {
            item = playlist.getItem(selection);
         }
         
         if (item != null)
         {
            // If it's a stream, complain
            if (item.type.isLiveStream())
            {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
               return;
            }
            
            // A ringtone needs a phone service
            if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE)
            {
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            
            Intent intent = new Intent(this, SetRingtoneService.class);
            
            intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.talsaTec.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            
            startService(intent);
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
   
   /**
    * Throws IllegalArgumentException for any type except the three RingtoneManager constants used
    * here.
    */
   private String getRingtoneTypeLabel(int which)
   {
      switch (which)
      {
         default:
            throw new IllegalArgumentException("Invalid type: " + which);
         
         case RINGTONE_TYPE_RINGTONE:
            return getString(R.string.ringtone);
         
         case RINGTONE_TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         
         case RINGTONE_TYPE_ALARM:
            return getString(R.string.alarm_sound);
      }
   }
   
   private static boolean isExternalStorageMounted()
   {
      // Only MEDIA_MOUNTED counts, so read-only media is treated as unavailable.
      final String state = Environment.getExternalStorageState();
      return (Environment.MEDIA_MOUNTED.equals(state));
   }
   
   /**
    * Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)". A remote item then
    * gets a space and its uri appended. Without a title, only the uri is used, with no suffix. The
    * result is always passed through R.string.listening_to, also for a null item.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      String text = "";
      
      if (item != null)
      {
         if (item.title != null && item.title.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            
            // Example: no artist, album "B" and year "Y" give " (B, Y)"; only a year gives " (Y)".
            if (hasArtist || hasAlbum || hasYear)
            {
               String legacy = " (";
               
               if (hasArtist)
               {
                  legacy += artist;
                  
                  if (hasAlbum)
                  {
                     legacy += ", " + album;
                  }
                  
                  if (hasYear)
                  {
                     legacy += ", " + year;
                  }
               }
               else if (hasAlbum)
               {
                  legacy += album;
                  
                  if (hasYear)
                  {
                     legacy += ", " + year;
                  }
               }
               else if (hasYear)
               {
                  legacy += year;
               }
               
               legacy += ")";
               
               // Build the final one
               text += item.title + legacy;
            }
            else
            {
               text += item.title;
            }
            
            // Append the track URL if it applies
            if (item.hasWebUri())
            {
               // Only a web uri is appended, after a space.
               if (text.length() > 0)
               {
                  text += " ";
               }
               
               text += item.uri;
            }
         }
         else
         {
            // Without a title, use the URL
            String title = item.uri;
            // An item with neither title nor uri yields listening_to with empty text.
            if (title != null && title.length() > 0)
            {
               text = item.uri;
            }
         }
      }
      
      return getString(R.string.listening_to, text);
   }
   
   @Override
   public void onClick(View view)
   {
      if (view == null)
         return;
      
      // Dispatches by the clicked view's id.
      int id = view.getId();
      
      if (id == R.id.play)
      {
         if (audioService != null)
         {
            // Play hands this playlist to the service and starts at its current index, or 0
            // without a playlist.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talsaTec.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
            
            startService(intent);
            
            getEventName();
            getActivityTitleForAnalytics();
         }
      }
      else if (id == R.id.pause)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.stop)
      {
         if (audioService != null)
         {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
      }
      else if (id == R.id.prev)
      {
         // When the service plays this playlist, previous and next go to it; otherwise only the
         // local selection moves and the list is redrawn, with no playback.
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.previous();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.next)
      {
         if (isPlayingThisPlaylist())
         {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         Playlist.ShuffleMode mode = getShuffleMode();
         
         // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
         if (mode == Playlist.ShuffleMode.SEQUENTIAL)
         {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         }
         else
         {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (id == R.id.indicator_repeat)
      {
         Playlist.RepeatMode mode = getRepeatMode();
         // Example: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
         // each with its toast.
         switch (mode)
         {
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
   
   private void expandRefreshItem()
   {
      // Show the progress action view instead of the button, or remember to do it once the menu exists
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         
         startProgressWhenReady = false;
      }
      else
      {
         startProgressWhenReady = true;
      }
   }
   
   /**
    * Collapses the spinner when the menu item exists and always clears the queued request.
    */
   private void collapseRefreshItem()
   {
      if (refreshItem != null)
      {
         MenuItemCompat.collapseActionView(refreshItem);
      }
      
      startProgressWhenReady = false;
   }
   
   /**
    * Looks the bar up afresh, then either mirrors the service for this playlist, restarting
    * progressUpdater while playing, or resets the bar, times, title and buttons to idle.
    */
   private void updateSeekBar()
   {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar == null)
         return;
      
      if (audioService != null && isPlayingThisPlaylist())
      {
         seekBar.setEnabled(true);
         
         if (audioService.isPrepared())
         {
            // The maximum is the service duration, so progress, seeks and getCurrentPosition share
            // one scale.
            int max = audioService.getDuration();
            
            seekBar.setMax(max);
            
            if (titleView == null || statusText == null || 
               statusText.equals(getString(R.string.no_track)))
            {
               setTrackTitle(audioService.getNowPlayingText());
            }
            
            int curPosition = audioService.getCurrentPosition();
            
            if (curPosition != -1)
            {
               seekBar.setProgress(curPosition);
               setCurrentTimeText(TimeFormatter.format(curPosition));
            }
            else
            {
               seekBar.setProgress(0);
               setCurrentTimeText("0:00");
            }
            
            int duration = audioService.getDuration();
            
            if (duration != -1)
            {
               setTotalTimeText(TimeFormatter.format(duration));
            }
            else
            {
               setTotalTimeText("0:00");
            }
            
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            seekBar.setProgress(0);
         }
         
         // A new listener is set on each call. User drags seek only while this playlist plays, but
         // the time text follows the drag either way.
         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               if (fromUser && audioService != null)
               {
                  // Seek only if it's the active playlist
                  if (isPlayingThisPlaylist())
                  {
                     audioService.seekTo(progress);
                  }
                  
                  setCurrentTimeText(TimeFormatter.format(progress));
               }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
         });
         
         // audioService is non-null here, because isPlayingThisPlaylist checked it.
         updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         
         updatePlayPauseButtons(false);
         
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTimeBlink();
         
         // Redraws the list after resetting the bar.
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }
   
   /**
    * The file name and maximum age in milliseconds go to the manager; the answer arrives as a
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
    */
   private void requestPlaylistLoad(long maxAgeInMillis)
   {
      Intent request = new Intent("com.talsaTec.Audio597623.PlaylistManager.action.LOAD", null, this, Audio597623_PlaylistManager.class);
      
      request.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      
      request.putExtra("com.talsaTec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
      
      startService(request);
   }
   
   private void savePlaylist()
   {
      Intent request = new Intent("com.talsaTec.Audio597623.PlaylistManager.action.SAVE", null, this, Audio597623_PlaylistManager.class);
      request.putExtra("com.talsaTec.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      
      // The playlist travels through the manager's static slot, not the intent, so it is set
      // before the service starts.
      Audio597623_PlaylistManager.setCurrentPlaylist(playlist);
      
      startService(request);
   }
   
   /**
    * Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // When the service already plays the same playlist, the new copy takes over the service's
      // current track. The service's own index is used if it still points at the item being
      // played. Otherwise that item is looked up in the new playlist, first by identity and then
      // by uri. A differing service playlist that is not the same playlist is left untouched by
      // the early return. Callers assign playlist = newPlaylist first, so isIdenticalTo compares
      // against the new playlist.
      if (audioService == null || newPlaylist == null)
         return;
      
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         // Merging is begun before the comparisons below.
         Playlist.beginMerge();
         
         if (!servicePlaylist.isIdenticalTo(playlist))
         {
            if (!servicePlaylist.isSameAs(newPlaylist))
               return;
            
            int currentIndex = servicePlaylist.getCurrentIndex();
            // Example: the service plays item X, shown at index 2 of its old copy; if X is at
            // index 5 of the new playlist, indexOf finds 5, or indexOfUri matches by uri, and
            // index 5 becomes current.
            if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
            {
               AudioItem serviceItem = audioService.getCurrentItem();
               if (serviceItem != null)
               {
                  currentIndex = newPlaylist.indexOf(serviceItem);
                  if (currentIndex == -1)
                  {
                     currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                  }
               }
               else
               {
                  currentIndex = -1;
               }
            }
            
            if (newPlaylist.isValidIndex(currentIndex))
            {
               newPlaylist.setCurrentIndex(currentIndex);
            }
         }
         
         // Whenever the service has a playlist, the new playlist takes over its playback state.
         newPlaylist.state = audioService.getState();
      }
      
      // The service also gets the new playlist when it had none, with start position 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
   }
   
   @Override
   protected void onUserLeaveHint()
   {
   }
   
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // The pause button shows only while this playlist is playing; every other case shows play.
      boolean showingPauseButton = (isPlaying && isPlayingThisPlaylist());
      
      if (playButton == null)
      {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (showingPauseButton)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      
      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (showingPauseButton)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }
   
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         // SHUFFLE keeps the drawable and uses toolbarColor; SEQUENTIAL and other modes set the
         // shuffle drawable with toolbarTintColor.
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
               break;
            
            case SHUFFLE:
               shuffleIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            
            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         // ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use
         // toolbarColor, OFF and others toolbarTintColor; in ALL_TRACKS the second setColorFilter
         // replaces the first.
         switch (mode)
         {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
               break;
            
            case ONE_TRACK:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
               break;
            
            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }
   
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            // Created once with empty text and then reused.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }
   
   private void setTotalTimeText(String text)
   {
      // Found once and cached for later calls.
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }
   
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }
   
   private void setTrackTitle(String title)
   {
      // statusText is updated even without the view, so the value is saved and compared correctly.
      statusText = title;
      
      if (titleView == null)
      {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null)
      {
         titleView.setText(title);
      }
   }
   
   // Stops the blinking and leaves the current time visible
   private void stopTimeBlink()
   {
      // Needs currentTimeView to be found already; otherwise the blinker is left as it is.
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   /**
    * Receives state, position, now playing text and error broadcasts from AudioService.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      /**
       * Called when AudioService sends a broadcast.
       * 
       * @param context
       *           The context of this activity
       * @param intent
       *           The Intent containing the message
       */
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Drops every broadcast unless the service plays this playlist, so another playlist's
         // events never change this screen.
         String action = intent.getAction();
         
         // Ignore broadcasts unless the service is playing this playlist
         if (!isPlayingThisPlaylist())
            return;
         
         if ("com.talsaTec.broadcast.STATE_CHANGED".equals(action))
         {
            String stateAsString = intent.getStringExtra("com.talsaTec.extra.STATE");
            intent.getIntExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
            
            // valueOf throws if the STATE extra is missing or not a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
            switch (state)
            {
               // Preparing shows the pause button at once and resets the time to 0:00 before
               // playback starts.
               case Preparing:
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               
               case Playing:
                  // updateSeekBar sets the maximum and restarts progressUpdater.
                  updateSeekBar();
                  
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  
                  break;
               
               // Paused starts the current-time blink; the other states stop it through
               // stopTimeBlink.
               case Paused:
                  updatePlayPauseButtons(false);
                  
                  if (blinker != null)
                  {
                     blinker.start();
                  }
                  break;
               
               case Stopped:
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  
                  // A real title is replaced by empty text; an existing no_track text is left.
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               
               default:
                  break;
            }
            
            // The list is redrawn after every state change.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.talsaTec.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.talsaTec.extra.SEEK_POSITION", 0);
               
               // Position broadcasts set the bar directly, between progressUpdater runs.
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.talsaTec.extra.NOW_PLAYING_TEXT");
            
            // Example: empty text shows no_track; non-empty text while the service is stopped and
            // a real title is showing becomes empty.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               // Don't overwrite the text we put in there if we were stopped
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
               {
                  text = "";
               }
            }
            
            setTrackTitle(text);
         }
         else if ("com.talsaTec.broadcast.TRACK_CHANGED".equals(action))
         {
            // Nothing to do
         }
         else if ("com.talsaTec.broadcast.ERROR".equals(action))
         {
            // Show any error message given by the service
            String errorMessage = intent.getStringExtra("com.talsaTec.extra.ERROR_MESSAGE");
            
            // A service error message replaces the title.
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }
   
   /**
    * Receives broadcasts sent by SetRingtoneService.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Nothing to do for either result
         if ("com.talsaTec.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.talsaTec.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }
   
   /**
    * Receives broadcast intents sent by the playlist manager
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if ("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // True if the service exists and has no playlist or already has this one
            boolean audioServiceOwnsPlaylist = true;
            
            // Ownership is decided before the swap: the service owns the playlist if it has none
            // or one that isSameAs the current local playlist.
            if (audioService == null)
            {
               audioServiceOwnsPlaylist = false;
            }
            else
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
               {
                  audioServiceOwnsPlaylist = false;
               }
            }
            
            // Modes are read before the swap so the loaded playlist keeps the user's shuffle and
            // repeat choice.
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            
            Playlist newPlaylist = Audio597623_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               
               syncServicePlaylist(playlist);
               
               refreshPlaylistView();
               
               // Set the icons of the shuffle and repeat buttons
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               // A loaded playlist is saved back at once.
               savePlaylist();
               
               // Gives the new playlist to the service if it owned the old one;
               // syncServicePlaylist may already have done so.
               if (audioServiceOwnsPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               
               updateSeekBar();
               
               // If the current track is paused, start the blinker
               if (audioService != null && isPlayingThisPlaylist())
               {
                  // A paused session of this playlist gets the blinking time, as in
                  // onServiceConnected.
                  if (audioService.getState() == AudioService.PlaybackState.Paused)
                  {
                     if (blinker != null)
                     {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // A failed load starts an expansion instead.
            expandPlaylist();
         }
         else if ("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // True if the service exists and has no playlist or already has this one
            boolean audioServiceOwnsPlaylist = true;
            
            if (audioService == null)
            {
               audioServiceOwnsPlaylist = false;
            }
            else
            {
               Playlist servicePlaylist = audioService.getPlaylist();
               if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist))
               {
                  audioServiceOwnsPlaylist = false;
               }
            }
            
            Playlist.RepeatMode repeat = getRepeatMode();
            Playlist.ShuffleMode shuffle = getShuffleMode();
            
            Playlist newPlaylist = Audio597623_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;
               
               syncServicePlaylist(playlist);
               
               refreshPlaylistView();
               
               // Set the icons of the shuffle and repeat buttons
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               
               if (audioServiceOwnsPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }
            
            // Collapses the spinner even when no playlist came back.
            collapseRefreshItem();
         }
         else if ("com.talsaTec.Audio597623.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Do nothing
         }
         else if ("com.talsaTec.Audio597623.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.talsaTec.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws for a name that is not a PlaylistStatus constant; only
               // ERROR_EXPANDING has an effect.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               
               switch (status)
               {
                  default:
                     break;
                  
                  case ERROR_LOADING:
                     break;
                  
                  case ERROR_EXPANDING:
                     // Remove any refresh
                     collapseRefreshItem();
                     break;
                  
                  case ERROR_SAVING:
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Receives broadcasts from the cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   /**
    * Syncs the cache states of the playlist items with the cache service and the player service.
    * Returns true if any item changed so the list can be refreshed.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * Must be set before execute; doInBackground reads it without a null check.
       */
      Audio597623 activity;
      
      @Override
      protected final void onPostExecute(Object result)
      {
         // The result is the boxed boolean returned by doInBackground.
         Boolean updateList = (Boolean)result;
         
         // A cancelled task never redraws, even after it has changed cache entries.
         if (!isCancelled() && updateList)
         {
            // Update the activity UI
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
      
      @Override
      protected final Object doInBackground(Object[] arguments)
      {
         // Runs on a worker thread, reading the activity's fields and calling both services
         // directly; each loop stops early once cancelled.
         boolean updated = false;
         
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // keeping decides whether downloaded files are pinned; cleanup decides whether QUEUED
            // items are requested again.
            boolean keeping = CacheSettings.isCacheVerificationEnabled();
            boolean cleanup = CacheSettings.isAutoDequeueEnabled();
            
            if (activity.audioService != null)
            {
               boolean playlistOk = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               
               // When the service plays another playlist, AudioItem.empty() is used as current so
               // no row matches.
               AudioItem current = (playlistOk) ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               
               for (int i = 0 ; i < size && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;
                  
                  String uri = item.uri;
                  boolean changed = false;
                  
                  boolean isCurrent = item.isSameAs(current);
                  
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     
                     // A pinned item is unpinned when keeping is off, its file name is empty, or
                     // the cached file is gone.
                     if (cacheItem.pinned)
                     {
                        boolean mustUnpin = (!keeping || activity.audioCacheService == null || cacheItem.fileName == null || 
                                          cacheItem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                        
                        if (mustUnpin)
                        {
                           activity.audioCacheService.setPinned(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // An unpinned downloaded item is pinned when keeping is on and its file
                        // exists, and reset to NONE otherwise; either case counts as a change.
                        boolean okay = (keeping && activity.audioCacheService != null && cacheItem.fileName != null && 
                                        cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                        
                        if (okay)
                        {
                           activity.audioCacheService.setPinned(uri, true);
                        }
                        else
                        {
                           // The cached file doesn't exist
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        
                        changed = true;
                     }
                     
                     CacheItem.CacheState state = cacheItem.state;
                     
                     // QUEUED items are requested again only with cleanup on; that request does
                     // not count as a change.
                     if (cleanup && state == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                           activity.audioCacheService.requestDownload(item.uri);
                        }
                     }
                     else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                     {
                        // No longer playing
                        if (!playlistOk || !isCurrent)
                        {
                           // A row still marked playing or streaming that is no longer current
                           // becomes STOPPED.
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }
                  
                  // The current row becomes STREAMING, PLAYING or PAUSED from the service state; a
                  // stopped service leaves it unchanged.
                  if (playlistOk && isCurrent)
                  {
                     if (activity.audioService.isPlaying())
                     {
                        if (activity.audioService.isStreaming())
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        
                        changed = true;
                     }
                     else if (activity.audioService.isPaused())
                     {
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                        
                        changed = true;
                     }
                  }
                  
                  if (changed)
                  {
                     updated = true;
                  }
               }
            }
            else
            {
               // No audio service, so only the cached files are checked
               int size = activity.playlist.size();
               
               // Without the player service, only pins and downloaded files are checked.
               for (int i = 0 ; i < size && !isCancelled(); i++)
               {
                  AudioItem item = activity.playlist.getItem(i);
                  if (item == null)
                     continue;
                  
                  String uri = item.uri;
                  boolean changed = false;
                  
                  if (activity.audioCacheService.hasItem(uri))
                  {
                     CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                     
                     if (cacheItem.pinned)
                     {
                        // Same file test as above; a failed test unpins the item.
                        boolean okay = (keeping && activity.audioCacheService != null && cacheItem.fileName != null && 
                                        cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                        
                        if (!okay)
                        {
                           activity.audioCacheService.setPinned(uri, false);
                           changed = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        boolean okay = (keeping && activity.audioCacheService != null && cacheItem.fileName != null && 
                                        cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                        
                        if (okay)
                        {
                           activity.audioCacheService.setPinned(uri, true);
                        }
                        else
                        {
                           activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                     }
                  }
                  
                  if (changed)
                  {
                     updated = true;
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }
         
         // True if any row changed; onPostExecute then redraws the list.
         return updated;
      }
   }
   
}
