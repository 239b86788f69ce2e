/*
 * Shows playlist 597584 as a list with a control bar, and plays it through a bound AudioService
 * while AudioCacheService is bound alongside. onCreate asks Audio597584_PlaylistManager for the
 * saved playlist. The manager answers by local broadcast with a loaded playlist, or with a
 * not-loaded one that makes the screen ask for an expansion from the track arrays; the result is
 * exchanged through the manager's static current-playlist slot. Once bound, the screen and the
 * service share one Playlist object when both hold the same playlist, and the service's broadcasts
 * drive the seek bar, times, title and buttons. The context menu starts async track-info lookups,
 * guarded by a time-out, and sets system sounds after a chain of permission steps; onStop saves
 * the playlist, unbinds and unregisters everything that onStart set up.
 */
package com.talsaTec;

import android.Manifest;
import android.app.Dialog;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen of playlist 597584. It binds to AudioService for playback and to
 * AudioCacheService for cached copies. Its playlist holds a remote playlist, so it is loaded,
 * expanded and saved through Audio597584_PlaylistManager.
 */
public class Audio597584 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   // Context menu groups; the item id carries the playlist index
   private static final int MENU_GROUP_RINGTONE = 1;
   /**
    * The group id alone picks the action in onContextItemSelected, so every item of one track
    * shares the same item id.
    */
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int MENU_GROUP_TRACKINFO = 6;
   
   // Request codes for setting a system sound, also used for the storage permission request
   private static final int REQUEST_SET_RINGTONE = 1;
   private static final int REQUEST_SET_NOTIFICATION = 2;
   private static final int REQUEST_SET_ALARM = 3;
   /**
    * Only an activity result code, for the system write-settings screen; unlike the three codes
    * above, it is never a permission request code.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;
   
   // Sound types passed to SetRingtoneService
   private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
   /**
    * Copies of the RingtoneManager constants, which are compile-time constants, so they can serve
    * as case labels in getRingtoneTypeLabel.
    */
   private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
   private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;
   
   // Dialog ids, also used by the Audio597584_ track-info callbacks
   static final int DIALOG_REQUEST_TRACK_INFO = 2;
   /**
    * Package-private so that code outside this class can pass them to removeDialog or showDialog
    * on this activity.
    */
   static final int DIALOG_REQUEST_LOAD_DATA = 3;
   
   // Bundle keys
   private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
   /**
    * Bundle key of lastBadHtml, which is restored in onCreate and put back in onSaveInstanceState.
    */
   private static final String LAST_BAD_7_HTML = "LastBad7Html";
   private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String TRACK_INFO = "TrackInfo";
   private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String START_PROGRESS_SPINNER = "StartProgressWhenActionReady";
   private static final String STATUS_TEXT = "StatusText";
   
   /**
    * The id given to an expanded playlist; isSameAs comparisons between the screen's and the
    * service's copies depend on it.
    */
   private static final String PLAYLIST_ID = "Audio597584/playlist_1";
   /**
    * The file the manager loads from, saves to and expands into; every load, save and expand
    * request carries it.
    */
   private static final String PLAYLIST_FILENAME = "Audio597584_playlist.json";
   
   /** A lookup with no answer in time ends with a toast. */
   private static final long TRACK_INFO_TIMEOUT_MS = 15000;
   
   /**
    * Static, so a single checker serves every instance of this screen.
    */
   private static ParentReachability parentChecker = new ParentReachability();
   
   /**
    * Holds the theme's accent from onCreate on; only passed to AppColors.getAppName for the share
    * text.
    */
   private int appColor = -1;
   
   // A sound request waiting for a permission; -1 when none
   private int pendingRequestType = -1;
   /**
    * The playlist index of the track whose sound is pending; it travels with pendingRequestType
    * through the dialogs, the system settings screen and the permission result.
    */
   private int pendingRequestValue = -1;
   
   private Toast toast;
   
   /**
    * Kept when the theme has no toolbar_theme attribute; otherwise applyToolbarColors replaces
    * both colours before any icon is tinted.
    */
   private int toolbarColor = 0xDFFFFFFF;
   private int toolbarTintColor = 0xDFFFFFFF;
   
   /**
    * bindRequested turns true as soon as bindService is called, while serviceBound turns true only
    * on connection; checking both in onStart keeps a second bind from being issued while the first
    * is still pending.
    */
   private boolean bindRequested = false;
   private boolean serviceBound = false;
   
   private AudioServiceReceiver audioReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   private String statusText;
   /**
    * Null until onServiceConnected and again after onDestroy; nearly every control checks it
    * before use.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   
   /**
    * Set only by takeManagerPlaylist or by adopting the service's copy, so the recycler view has
    * an adapter whenever this is non-null.
    */
   private Playlist playlist;
   
   // Blinks the current time while paused
   private boolean blinkOn = false;
   /**
    * Each run flips the current time between visible and invisible; blinkOn holds the state the
    * next run will set, so the blinking starts from the hidden state.
    */
   private Blinker blinker = new Blinker(new Runnable()
   {
      public final void run()
      {
         if (currentTimeView != null)
         {
            // The view can still be null before the first time text is set, and then the run does
            // nothing.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });
   
   /**
    * Created with the activity on its thread; it carries the time-out and the fallback runnable of
    * a lookup, both of which onDestroy removes.
    */
   private final Handler handler = new Handler();
   
   // Moves the seek bar each second while playing
   private Runnable progressUpdater = new Runnable()
   {
      // Reschedules itself every 1000 ms only while the service is playing, so a pause or stop
      // ends the chain on its own; a null seekBar after onStop also ends it.
      public final void run()
      {
         if (audioService == null || seekBar == null)
            return;
         
         int currentPosition = audioService.getCurrentPosition();
         // A negative position from the service shows as 0 on the bar, while the time text formats
         // the raw value.
         seekBar.setProgress(Math.max(currentPosition, 0));
         setCurrentTimeText(TimeFormatter.format(currentPosition));
         
         if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
      }
   };
   
   /**
    * Connection to AudioService; on connect it shows the service's state and reconciles the two
    * playlists before the shuffle and repeat icons are drawn.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // The binder carries a reference to the service object, which is then called directly
         // rather than through intents.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;
         
         // Refreshed now because isPlayingThisPlaylist can only be true once audioService is set.
         updateSeekBar();
         if (isPlayingThisPlaylist() && audioService.isPaused())
            blinker.start();
         
         // The playlist can still be null here when the manager has not answered yet;
         // takeManagerPlaylist then performs the same hand-over.
         if (playlist != null)
         {
            // Hand our playlist to the service if it has none, or adopt the service's copy of the same playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service without tracks takes this screen's playlist from the start, with resume
            // playback turned off.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
            }
            else if (playlist.isSameAs(servicePlaylist))
            {
               // The screen takes the service's object, so the index and state that the service
               // moves show in the rows without copying; the adapter is non-null here because
               // playlist is set only after one exists.
               playlist = servicePlaylist;
               audioService.startPosition = 0;
               audioService.setResumePlayback(false);
               
               ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(servicePlaylist);
            }
         }
         
         // The icons follow the saved preferences, not the service, so they stay right even when
         // the service plays another playlist.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Only the flag is cleared; audioService keeps its value until onDestroy.
         serviceBound = false;
      }
   };
   
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service)
      {
         // Same binder pattern as the player connection.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         
         audioCacheService.selectFile("audio_cache.dat");
         // selectFile is given the common cache file name, then loadAndMerge this screen's own
         // cache file, in that order.
         audioCacheService.loadAndMerge("Audio597584_cache.dat");
      }
      
      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
         // Cleared so that later code sees no cache service after the connection is lost.
         audioCacheService = null;
      }
   };
   
   // Activity state
   boolean showingTrackInfo;
   /**
    * True while an expansion runs but the menu doesn't exist yet; saved so the progress action is
    * shown once the menu is built.
    */
   private boolean startProgressWhenReady;
   
   // For the UI
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   
   /**
    * Null until onCreateOptionsMenu runs, which can come after onCreate has already started an
    * expansion.
    */
   private MenuItem refreshItem;
   
   /**
    * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its scroll
    * position.
    */
   private View trackInfoView;
   /**
    * Looked up lazily by setTrackTitle; setting it to null forces updateSeekBar to take the title
    * from the service again.
    */
   private TextView titleView;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   
   // Track info
   int trackInfoScrollY;
   /**
    * Text of the info dialog; a null or empty field hides its section, and all six are saved as
    * one array.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   
   /**
    * The track whose info is looked up, from the menu choice until cancelGetTrackInfoTimeOut;
    * onSaveInstanceState keeps it so a recreated screen can restart the lookup.
    */
   AudioItem pendingItem;
   /**
    * The lookup that runs, kept only so that it can be cancelled; cancel(true) makes it deliver
    * nothing.
    */
   AsyncLoader metadataTask;
   
   /** A live stream whose status page failed; its uri skips the remote lookup. */
   volatile String lastBadHtml;
   
   /**
    * Posted TRACK_INFO_TIMEOUT_MS after a lookup starts and removed by cancelGetTrackInfoTimeOut,
    * so it runs only when no result came in time.
    */
   private final Runnable getTrackInfoTimeOut = new Audio597584_TrackInfoFailedRunnable(this);
   /** Shows the info dialog with the track's own title and description, when posted. */
   private Runnable showTrackInfo;
   
   @Override
   protected boolean isParentReachable()
   {
      // The string argument is passed to the checker as it stands.
      return parentChecker.isReachable(this, "material");
   }
   
   @Override
   public String[] getParentClassNamesArray()
   {
      // The base class's up handler starts the first class name in this array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio597584_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }
   
   @Override
   protected void setContentView()
   {
      // Called by the base onCreate before the rest of this onCreate runs, so every findViewById
      // below finds the layout.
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
      // False, so the base never calls onToolbarSwatchReady on this screen.
      return false;
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // The base sets the layout and the action bar and posts onDelayedAdLoad, so the views exist
      // from this point.
      super.onCreate(savedInstanceState);
      
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio597584_activity_title);
      
      // Set up the music controls
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated controls keep the id from their own layout rather than taking the
      // stub's.
      stub.setInflatedId(View.NO_ID);
      stub.inflate();
      
      playButton = (ImageButton) findViewById(R.id.play);
      pauseButton = (ImageButton) findViewById(R.id.pause);
      // Every control goes to onClick, which tells them apart by view id.
      for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat })
         findViewById(id).setOnClickListener(this);
      
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The size of the list doesn't depend on its rows, so a change of data does not lay it out
      // again.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      
      appColor = AppColors.getDefaultAccent(this);
      
      // Handle restore
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
         lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
         // The lookup is restarted in onPrepareDialog()
         pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
         // When the info dialog was showing or a lookup was running, the saved playlist is taken
         // at any age, so the item and index of the info still match its list.
         gettingTrackInfo = showingTrackInfo || pendingItem != null;
         
         // onSaveInstanceState always puts this array of six entries, so it is read without a null
         // check; the order title, artist, album, year, shoutcast, description must match the one
         // written there.
         String[] trackInfo = savedInstanceState.getStringArray(TRACK_INFO);
         trackInfoTitle = trackInfo[0];
         trackInfoArtist = trackInfo[1];
         trackInfoAlbum = trackInfo[2];
         trackInfoYear = trackInfo[3];
         trackInfoShoutcast = trackInfo[4];
         trackInfoDescription = trackInfo[5];
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
         
         // The title shows at once from the saved status, before the service connects.
         statusText = savedInstanceState.getString(STATUS_TEXT);
         if (statusText != null)
            setTrackTitle(statusText);
         
         // When true, onCreateOptionsMenu turns the refresh item into its progress action.
         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_SPINNER);
      }
      
      // A load or an expansion that is already running is not started twice; the broadcast of the
      // running job reaches the receiver that onStart registers.
      if (!Audio597584_PlaylistManager.isLoadingOrExpanding(this))
      {
         // The saved playlist is taken if at most a day old, at any age while track info is restored
         requestPlaylistLoad(gettingTrackInfo ? 0 : Audio597584_PlaylistManager.DEFAULT_PLAYLIST_MAX_STALE_MILLISECS);
      }
      else if (Audio597584_PlaylistManager.isExpanding(this))
      {
         // The running job's broadcast brings the playlist
         expandRefreshItem();
      }
      
      // Let the user change the volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // Empties and hides the ad layout; onDelayedAdLoad does the same again after the first
      // layout pass.
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
      
      // Runs after the controls have been inflated, since it tints them by id.
      applyToolbarColors();
   }
   
   /**
    * Colors the control bar after the toolbar theme: its primary text color for the controls, the
    * secondary one for shuffle and repeat while off.
    */
   private void applyToolbarColors()
   {
      // 0 when the theme has no toolbar_theme, and then both default colours are kept.
      int toolbarTheme = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
         toolbarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
         toolbarTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarColor);
      }
      
      // The four main controls take the primary colour; shuffle and repeat take the tint here and
      // are tinted by their own mode later, in updateShuffleIcon and updateRepeatIcon.
      for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next })
         ((ImageView) findViewById(id)).setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
      
      for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total })
         ((TextView) findViewById(id)).setTextColor(toolbarColor);
      
      ((ImageView) findViewById(R.id.indicator_shuffle)).setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
      ((ImageView) findViewById(R.id.indicator_repeat)).setColorFilter(toolbarTintColor, PorterDuff.Mode.SRC_IN);
   }
   
   /**
    * Connects to AudioService and AudioCacheService and registers for the broadcasts of the
    * player and of the playlist manager.
    */
   @Override
   public void onStart()
   {
      // Also runs after onRestart, after onStop had unbound the services and unregistered the
      // receivers.
      super.onStart();
      
      // Binds just once per start; onStop resets bindRequested when it unbinds.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         
         // The bind intent carries the START action and player type 0; the play intents of this
         // screen send the same player type.
         Intent serviceBind = new Intent("com.talsaTec.audio.action.START", null, this, AudioService.class);
         serviceBind.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
         bindService(serviceBind, playerConnection, Context.BIND_AUTO_CREATE);
         // Both services are bound and unbound together, keyed by the single bindRequested flag.
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }
      
      // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
      // this app's process reach them.
      if (audioReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.talsaTec.broadcast.STATE_CHANGED");
         filter.addAction("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talsaTec.broadcast.POSITION_CHANGED");
         filter.addAction("com.talsaTec.broadcast.ERROR");
         // Adds the DEFAULT category to the filter, next to the four AudioService actions above.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         audioReceiver = new AudioServiceReceiver();
         broadcastManager.registerReceiver(audioReceiver, filter);
      }
      
      if (playlistManagerReceiver == null)
      {
         // The four playlist manager results, handled in PlaylistManagerReceiver.
         IntentFilter filter = new IntentFilter(Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
         filter.addAction(Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
         filter.addAction(Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
         filter.addAction(Audio597584_PlaylistManager.ACTION_BROADCAST_ERROR);
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         
         playlistManagerReceiver = new PlaylistManagerReceiver();
         broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      
      // The "no track" state until the service connects
      updateSeekBar();
   }
   
   /** Back on screen: the playlist is expanded again after an expansion, or the saved one reloaded. */
   @Override
   protected void onRestart()
   {
      // Runs before onStart when the user comes back to a stopped screen.
      super.onRestart();
      
      AdHelper.refresh();
      
      // EXPANDED starts a fresh expansion, SAVED reloads the file if it is fresh enough, and any
      // other status leaves the list as it is.
      PlaylistStatus playlistStatus = Audio597584_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
         expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
         requestPlaylistLoad(Audio597584_PlaylistManager.DEFAULT_PLAYLIST_MAX_STALE_MILLISECS);
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      // Saved on every pause, so a recreated screen scrolls back to the same row in
      // takeManagerPlaylist.
      saveListPosition();
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      // The base calls this after posting to the decor view, once the screen has been laid out.
      super.onDelayedAdLoad();
      
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }
   
   /** Saves the playlist, unbinds from the services and unregisters the receivers. */
   @Override
   public void onStop()
   {
      // Runs before onDestroy, so the playlist is saved while the screen is still alive.
      super.onStop();
      
      // An expansion saves its own result
      if (playlist != null && !Audio597584_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();
      
      // serviceBound is cleared here because onServiceDisconnected is only called when the service
      // is lost, not on a normal unbind.
      if (bindRequested)
      {
         unbindService(playerConnection);
         unbindService(cacheConnection);
         serviceBound = false;
         bindRequested = false;
      }
      
      if (audioReceiver != null)
      {
         broadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      
      if (playlistManagerReceiver != null)
      {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Looked up again on the next start
      titleView = null;
      seekBar = null;
      
      // The time stops blinking and the progress action collapses while the screen is not visible.
      blinker.stop();
      collapseRefreshItem();
   }
   
   @Override
   public void onDestroy()
   {
      // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no callback
      // reaches a destroyed screen.
      if (metadataTask != null)
         metadataTask.cancel(true);
      // Drops the task and item and removes the time-out and the fallback from the handler, so
      // neither runs after destruction.
      cancelGetTrackInfoTimeOut(this);
      cancelShowTrackInfo(this);
      
      // Stale service reference dropped; the unbind itself happens in onStop.
      audioService = null;
      
      super.onDestroy();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      // A lookup in progress is saved as its item; onCreate restores it and onPrepareDialog starts
      // it again.
      super.onSaveInstanceState(outState);
      
      // A running lookup is restarted from its item
      if (pendingItem != null)
         outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
      
      outState.putString(LAST_BAD_7_HTML, lastBadHtml);
      outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
      
      // The scroll is read from the live view only while the dialog shows; otherwise the key is
      // not written and onCreate falls back to 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
         outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
      
      // This order must match the indexes read in onCreate.
      outState.putStringArray(TRACK_INFO, new String[] { trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription });
      
      outState.putBoolean(START_PROGRESS_SPINNER, startProgressWhenReady);
      outState.putString(STATUS_TEXT, statusText);
   }
   
   /** Has the playlist manager expand the playlist from the track arrays, then save it. */
   private void expandPlaylist()
   {
      // The application context is used, so the service request does not depend on this activity.
      Intent request = new Intent(Audio597584_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio597584_PlaylistManager.class);
      
      // A playlist with no tracks yet: its id, source, saved modes and this class as owner; the
      // manager fills in the tracks.
      Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
      playlistBuilder.id = PLAYLIST_ID;
      playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = this.getClass().getName();
      
      // The manager expands the playlist it holds
      Audio597584_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      
      // Resource ids of the parallel arrays that the manager reads the tracks from.
      request.putExtra(Audio597584_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio597584_track_files);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio597584_track_titles);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio597584_track_descriptions);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio597584_track_types);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
      // The expansion saves its own result, which is why onStop skips its save while one runs and
      // the EXPANDED handler saves nothing.
      request.putExtra(Audio597584_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
      
      startService(request);
      
      // Shown until the EXPANDED broadcast, or an ERROR broadcast of ERROR_EXPANDING, collapses
      // it.
      expandRefreshItem();
   }
   
   /**
    * Asks the manager for the saved playlist if it is at most maxAgeInMillis old (0: any age);
    * PLAYLIST_NOT_LOADED makes the receiver expand it instead.
    */
   private void requestPlaylistLoad(long maxAgeInMillis)
   {
      // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
      // PlaylistManagerReceiver.
      Intent request = new Intent(Audio597584_PlaylistManager.ACTION_LOAD, null, this, Audio597584_PlaylistManager.class);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeInMillis);
      
      startService(request);
   }
   
   private void savePlaylist()
   {
      // Saves into the same file that requestPlaylistLoad reads and expandPlaylist writes.
      Intent request = new Intent(Audio597584_PlaylistManager.ACTION_SAVE, null, this, Audio597584_PlaylistManager.class);
      request.putExtra(Audio597584_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
      
      // The manager saves the playlist it holds
      Audio597584_PlaylistManager.setCurrentPlaylist(playlist);
      
      startService(request);
   }
   
   /**
    * Shows the playlist that the manager loaded or expanded, with the saved modes, and hands it
    * to the service if that has none or the same one.
    */
   private boolean takeManagerPlaylist()
   {
      // Null when the manager holds no playlist; then false is returned and the LOADED handler
      // neither saves nor refreshes.
      Playlist newPlaylist = Audio597584_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist == null)
         return false;
      
      playlist = newPlaylist;
      // The saved modes override whatever the loaded file holds, so preferences decide shuffle and
      // repeat.
      playlist.repeatMode = getRepeatMode();
      playlist.shuffleMode = getShuffleMode();
      
      // The service is synced before the list shows, so a row for the service's current track is
      // marked from the first draw.
      syncServicePlaylist(playlist);
      
      // The adapter is built with the first playlist and later only handed new ones, which keeps
      // its listeners.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter == null)
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597584));
      else
         adapter.setPlaylist(playlist);
      // Runs once the adapter has its data, so the saved row index can be reached.
      restoreListPosition();
      
      updateShuffleIcon(playlist.shuffleMode);
      updateRepeatIcon(playlist.repeatMode);
      return true;
   }
   
   /**
    * Hands a new copy of the service's playlist to the service, with the service's current track
    * selected in it. A service that plays another playlist is left alone.
    */
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Without a service nothing is handed over; onServiceConnected does it once the service
      // connects.
      if (audioService == null)
         return;
      
      // A service with no playlist takes the new one as it is, with its own current index.
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
         // A service that plays a different playlist keeps it, and the new list is not handed
         // over.
         if (!servicePlaylist.isSameAs(newPlaylist))
            return;
         
         Playlist.beginMerge();
         
         // The service's track: at its index among the same tracks, else found by identity or uri
         int currentIndex = -1;
         AudioItem serviceItem = audioService.getCurrentItem();
         // With identical tracks the index carries over directly; otherwise the service's item is
         // found by identity, then by uri, for example at index 4 when one track was inserted
         // before it at index 3.
         if (servicePlaylist.isIdenticalTo(newPlaylist))
         {
            currentIndex = servicePlaylist.getCurrentIndex();
         }
         else if (serviceItem != null)
         {
            currentIndex = newPlaylist.indexOf(serviceItem);
            if (currentIndex == -1)
               currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
         }
         
         // An index of -1, with no match, fails isValidIndex, so the new list keeps its own
         // current index.
         if (newPlaylist.isValidIndex(currentIndex))
            newPlaylist.setCurrentIndex(currentIndex);
         // The service's playback state is carried over so rows and controls show it on the new
         // object.
         newPlaylist.state = audioService.getState();
      }
      
      // startPosition 0 for the next start of playback; resume playback is not changed here,
      // unlike the other hand-overs.
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
   }
   
   @Override
   public final void onItemClick(int position)
   {
      playTrackAt(position);
   }
   
   /** Selects the track and has the service play it from the start. */
   private void playTrackAt(int position)
   {
      // Invalid indexes and taps before any playlist exists are ignored.
      if (playlist == null || !playlist.isValidIndex(position))
         return;
      
      // The selection moves even without a service, so a later play starts from this track.
      playlist.setCurrentIndex(position);
      
      if (audioService == null)
         return;
      
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      // The service takes this screen's playlist and starts the track from 0, with resume playback
      // turned off, even if it was playing another playlist.
      audioService.setResumePlayback(false);
      
      // The action comes from the service, and the intent is addressed to the service's own class.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.talsaTec.extra.TRACK_INDEX", position);
      intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
      startService(intent);
      
      // The title is taken from the service again
      titleView = null;
      // Puts the control bar into its state for this playlist, with the title taken again.
      updateSeekBar();
   }
   
   /** Preferences of all audio screens: the shuffle and repeat modes. */
   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences("com.talsaTec.AudioActivity", Context.MODE_PRIVATE);
   }
   
   /**
    * Sets the repeat mode of the service and the playlist, and keeps it.
    *
    * @param message Text of the toast, or null for none
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      // Both the service and the screen's playlist get the mode; they can be two objects or the
      // same one.
      if (audioService != null)
         audioService.setRepeatMode(mode);
      if (playlist != null)
         playlist.repeatMode = mode;
      
      updateRepeatIcon(mode);
      
      // The key must match the one getRepeatMode reads; commit writes synchronously, so the saved
      // mode holds at once.
      getAppPreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
      
      if (message != null)
         showToast(message);
   }
   
   /**
    * Sets the shuffle mode of the playlist and the service's, and keeps it. Shuffle on makes a
    * new order.
    *
    * @param message Text of the toast, or null for none
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      // SHUFFLE makes a new order at once, while SEQUENTIAL only changes the mode and keeps the
      // current order.
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }
      
      // The service's copy can be another object, the same one, or null when no service or
      // playlist is present.
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;
         
         // The service's copy is shuffled unless it is ours, shuffled just now
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            servicePlaylist.shuffle();
      }
      
      updateShuffleIcon(mode);
      
      // The shuffle mode is kept under PLAYLIST_MODE, which getShuffleMode reads.
      getAppPreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
      
      if (message != null)
         showToast(message);
   }
   
   /** The saved repeat mode, OFF when none is saved. */
   private Playlist.RepeatMode getRepeatMode()
   {
      // A saved string that names no constant makes valueOf throw IllegalArgumentException.
      return Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
   }
   
   /** The saved shuffle mode, SEQUENTIAL when none is saved. */
   private Playlist.ShuffleMode getShuffleMode()
   {
      return Playlist.ShuffleMode.valueOf(getAppPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
   }
   
   private void restoreListPosition()
   {
      // getPreferences is private to this activity class, so each audio screen keeps its own row.
      layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
   }
   
   private void saveListPosition()
   {
      // NO_POSITION, as with an empty list or no fully visible row, is saved as 0, the top of the
      // list.
      int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentPosition == RecyclerView.NO_POSITION)
         currentPosition = 0;
      
      getPreferences(MODE_PRIVATE).edit().putInt("listIndex", currentPosition).commit();
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
      
      MenuItem shareItem = menu.findItem(R.id.share);
      // Share always shows in the action bar, with its own icon.
      shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      shareItem.setIcon(R.drawable.ic_share_black_24dp);
      
      // Kept for expandRefreshItem and collapseRefreshItem; a refresh started earlier shows its
      // progress now.
      refreshItem = menu.findItem(R.id.refresh);
      // A refresh that started before the menu existed
      if (startProgressWhenReady)
         expandRefreshItem();
      
      // The base returns its super result, so the menu is shown.
      return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
   }
   
   /** Checks the current shuffle and repeat items. */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Marked from the saved preferences each time the menu opens, so the checks follow changes
      // made from the control bar too.
      menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
      
      int repeatId = R.id.repeat_mode_off;
      if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
         repeatId = R.id.repeat_mode_single;
      else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)
         repeatId = R.id.repeat_mode_all;
      menu.findItem(repeatId).setChecked(true);
      
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // Items this switch doesn't know go to the base, which handles up navigation.
      switch (item.getItemId())
      {
         default:
            return super.onOptionsItemSelected(item);
         
         case R.id.goto_current_track:
            // A toast and nothing more, in every state.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
         
         case R.id.refresh:
            // Kept so the refreshed list opens where it was
            saveListPosition();
            expandPlaylist();
            break;
         
         case R.id.stop:
            // Nothing happens without a service; stop goes to the service as an intent.
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            break;
         
         case R.id.share:
            share(nowPlayingShareText());
            break;
         
         case R.id.shuffle_mode_on:
            // Menu changes pass null, so unlike the control bar they show no toast.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         
         case R.id.repeat_mode_single:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            break;
         
         case R.id.repeat_mode_all:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            break;
         
         case R.id.repeat_mode_off:
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            break;
      }
      
      // Every item handled here reports itself consumed.
      return true;
   }
   
   /**
    * What the share option says: the service's now playing text and the track's web address,
    * else the selected track, else the app.
    */
   private String nowPlayingShareText()
   {
      // For example, a prepared service with the title "Song" and a web uri gives the listening_to
      // text for "Song", a space, then the uri; with no title the uri stands alone with no leading
      // space.
      String text = "";
      
      if (audioService != null && audioService.isPrepared())
      {
         String title = audioService.getNowPlayingText();
         // The no_track text is not a title, so it is never shared as one.
         if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, title);
         
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.hasWebUri())
            text += (text.length() > 0 ? " " : "") + item.uri;
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
         text = buildNowPlayingText(playlist.getCurrentItem());
      }
      
      // Nothing to tell makes the share name the app.
      if (text.length() == 0)
         text = getString(R.string.listening_to, AppColors.getAppName(this, appColor));
      return text;
   }
   
   private void share(String text)
   {
      // A plain-text ACTION_SEND started directly, so the system picks the receiving app.
      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);
      
      startActivity(sendIntent);
   }
   
   private boolean isPlayingThisPlaylist()
   {
      // Almost all playback UI depends on this: updateSeekBar, the buttons, the seek listener and
      // AudioServiceReceiver act only while it is true.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }
   
   /** Builds the context menu of a track of the playlist. */
   @Override
   public final void onCreateContextMenu(ContextMenu menu, int index)
   {
      // Invalid indexes get no menu, so each menu item's id is a valid index when the menu is
      // created.
      if (playlist == null || !playlist.isValidIndex(index))
         return;
      
      // The header names the track the menu acts on.
      menu.setHeaderTitle(playlist.getItem(index).title);
      
      menu.add(MENU_GROUP_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
      // A ringtone only on a phone
      if (hasPhoneService())
         menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      // Notification, alarm and share items appear on every device.
      menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id is the playlist index set when the menu was made.
      int index = item.getItemId();
      AudioItem track = (playlist != null) ? playlist.getItem(index) : null;
      
      switch (item.getGroupId())
      {
         default:
            return super.onContextItemSelected(item);
         
         case MENU_GROUP_RINGTONE:
            // Each sound choice passes its request code, which later serves as the permission
            // request code.
            setSound(REQUEST_SET_RINGTONE, index);
            break;
         
         case MENU_GROUP_NOTIFICATION:
            setSound(REQUEST_SET_NOTIFICATION, index);
            break;
         
         case MENU_GROUP_ALARM:
            setSound(REQUEST_SET_ALARM, index);
            break;
         
         case MENU_GROUP_SHARE:
            // The share text is built from the pressed track, not from the one that plays.
            if (track != null)
               share(buildNowPlayingText(track));
            else
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            break;
         
         case MENU_GROUP_TRACKINFO:
            if (track != null)
            {
               // The lookup starts in onPrepareDialog
               pendingItem = track;
               // showDialog builds the dialog once, then calls onPrepareDialog, which starts the
               // lookup.
               showDialog(DIALOG_REQUEST_LOAD_DATA);
            }
            break;
      }
      
      return true;
   }
   
   /**
    * Sets a sound after the permission steps: the right to write system settings first, then the
    * storage permission.
    */
   private void setSound(int requestType, int index)
   {
      // On devices before Marshmallow canWriteSettings is always true, so only the storage step
      // remains.
      if (canWriteSettings())
         setSoundWithPermission(requestType, index);
      else
         requestWriteSettingsPermission(requestType, index);
   }
   
   /**
    * Sets the sound at once if storage may be written, else asks for the permission with the
    * request type as its request code.
    */
   private void setSoundWithPermission(int requestType, int requestValue)
   {
      // Stored before any dialog, so the dialog callbacks, onActivityResult and
      // onRequestPermissionsResult can go on with the same request.
      pendingRequestType = requestType;
      pendingRequestValue = requestValue;
      
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
      {
         // With storage granted the sound is set at once and the pending request cleared.
         setSystemSound(requestValue, ringtoneTypeOf(requestType));
         clearPendingRequest();
      }
      else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
         // The system says to explain the permission first, so the request waits for OK.
         showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
         {
            public final void onClick(DialogInterface dialog, int which)
            {
               if (which == DialogInterface.BUTTON_POSITIVE)
                  ActivityCompat.requestPermissions(Audio597584.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
               else
                  clearPendingRequest();
            }
         });
      }
      else
      {
         // Asked straight away; onRequestPermissionsResult receives the request type as its code.
         ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      }
   }
   
   /** Asks, then opens the system screen where the app may be allowed to write settings. */
   private void requestWriteSettingsPermission(int requestType, int requestValue)
   {
      // Kept across the trip to the system settings screen for onActivityResult.
      pendingRequestType = requestType;
      pendingRequestValue = requestValue;
      
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
      {
         public final void onClick(DialogInterface dialog, int which)
         {
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               // The package uri opens the settings page of this app rather than the full list.
               intent.setData(Uri.parse("package:" + getPackageName()));
               // The result arrives in onActivityResult with REQUEST_WRITE_SETTINGS.
               startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            }
            else
            {
               clearPendingRequest();
            }
         }
      });
   }
   
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickHandler)
   {
      // Both buttons share one handler that checks which button was pressed; cancelling the dialog
      // also clears the pending request.
      new AlertDialog.Builder(this).setMessage(message)
         .setPositiveButton(android.R.string.ok, clickHandler)
         .setNegativeButton(android.R.string.cancel, clickHandler)
         .setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            public final void onCancel(DialogInterface dialog)
            {
               clearPendingRequest();
            }
         })
         .create().show();
   }
   
   private void clearPendingRequest()
   {
      // -1 in both fields means no request waits; the later steps check for it.
      pendingRequestType = -1;
      pendingRequestValue = -1;
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // The request code is the sound request type, 1 to 3, which ringtoneTypeOf turns into the
      // sound type.
      switch (requestCode)
      {
         case REQUEST_SET_RINGTONE:
         case REQUEST_SET_NOTIFICATION:
         case REQUEST_SET_ALARM:
            // An empty grantResults, as with an interrupted request, or a pending value already
            // cleared sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingRequestValue != -1)
               setSystemSound(pendingRequestValue, ringtoneTypeOf(requestCode));
            clearPendingRequest();
            break;
         
         default:
            // Other request codes go to the base class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
   }
   
   /**
    * Back from the system settings screen: a pending sound goes on to the storage permission if
    * the app may now write settings.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      // The right to write settings is checked again instead of reading resultCode.
      if (requestCode == REQUEST_WRITE_SETTINGS)
      {
         // Granted: the request goes on to the storage step; otherwise the pending request is
         // dropped.
         if (canWriteSettings() && pendingRequestType != -1 && pendingRequestValue != -1)
            setSoundWithPermission(pendingRequestType, pendingRequestValue);
         else
            clearPendingRequest();
      }
      
      super.onActivityResult(requestCode, resultCode, intent);
   }
   
   /** True if the app may write system settings (always before Marshmallow). */
   private boolean canWriteSettings()
   {
      // Settings.System.canWrite exists from API 23 on, and the short-circuit keeps it from
      // running on older devices.
      return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
   }
   
   private boolean hasPhoneService()
   {
      // A missing telephony service counts as a phone, while PHONE_TYPE_NONE, as on a device with
      // Wi-Fi only, does not.
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   
   private static int ringtoneTypeOf(int requestType)
   {
      // REQUEST_SET_RINGTONE and any unknown code give the ringtone type.
      switch (requestType)
      {
         case REQUEST_SET_NOTIFICATION:
            return RINGTONE_TYPE_NOTIFICATION;
         
         case REQUEST_SET_ALARM:
            return RINGTONE_TYPE_ALARM;
         
         default:
            return RINGTONE_TYPE_RINGTONE;
      }
   }
   
   private String getRingtoneTypeLabel(int ringtoneType)
   {
      // Labels for the toasts that say a sound could not be set.
      switch (ringtoneType)
      {
         case RINGTONE_TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
         
         case RINGTONE_TYPE_ALARM:
            return getString(R.string.alarm_sound);
         
         default:
            return getString(R.string.ringtone);
      }
   }
   
   /** Has SetRingtoneService set the track as the sound of the type; a live stream can't be. */
   private void setSystemSound(int selection, int ringtoneType)
   {
      // The checks run in this order: mounted storage, an existing item, not a live stream, and a
      // phone for a ringtone; the first that fails shows its toast.
      AudioItem item = (playlist != null) ? playlist.getItem(selection) : null;
      
      if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      else if (item == null)
         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      else if (item.type.isLiveStream())
         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      else if (ringtoneType == RINGTONE_TYPE_RINGTONE && !hasPhoneService())
         Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      else
      {
         Intent intent = new Intent(this, SetRingtoneService.class);
         intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_ITEM", item);
         // playlist is non-null here because item came from it; the folder goes with the item.
         intent.putExtra("com.talsaTec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
         intent.putExtra("com.talsaTec.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
         
         startService(intent);
      }
   }
   
   /**
    * "Listening to" the track: its title, with artist, album and year in brackets, and its web
    * address; the address alone without a title.
    */
   private String buildNowPlayingText(AudioItem item)
   {
      // For example, title "Song", artist "A" and empty album and year give "Song (A)"; with no
      // title, the uri alone; with neither, an empty text inside listening_to.
      String text = "";
      
      if (item.title != null && item.title.length() > 0)
      {
         StringBuilder details = new StringBuilder();
         for (String detail : new String[] { item.artist, item.album, item.year })
         {
            // Null and empty details are skipped, so no stray comma appears.
            if (detail != null && detail.length() > 0)
               details.append(details.length() > 0 ? ", " : "").append(detail);
         }
         
         text = (details.length() > 0) ? item.title + " (" + details + ")" : item.title;
         // Only a web uri is added; a local or asset uri is not shared.
         if (item.hasWebUri())
            text += " " + item.uri;
      }
      else if (item.uri != null)
      {
         text = item.uri;
      }
      
      return getString(R.string.listening_to, text);
   }
   
   /** Shows a live stream's status page, or the track alone, in the info dialog. */
   private void showStreamInfo(AudioItem item, ShoutcastInfo info)
   {
      // A result has arrived: the time-out and the lookup are dropped and the progress dialog
      // removed before the info dialog shows.
      cancelGetTrackInfoTimeOut(this);
      removeDialog(DIALOG_REQUEST_LOAD_DATA);
      
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
      // Null or empty info leaves the shoutcast section empty, and then only the title and
      // description show.
      if (info != null && info != ShoutcastInfo.empty())
      {
         // The track's title, a blank line, then the stream's song title
         String separator = System.getProperty("line.separator");
         // An empty song title adds nothing to the title.
         if (info.getSongTitle().length() > 0)
            trackInfoTitle += separator + separator + info.getSongTitle();
         
         // A non-zero status counts as online; the lines give listeners, peak, maximum and
         // bitrate, each with the platform's line separator.
         trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
               + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
               + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
               + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
               + getString(R.string.metadata_bitrate, info.bitrate);
      }
      
      // Empty artist, album and year hide their sections, since a stream has no tags.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
      
      resetTrackInfoScroll(this);
      // Set before showDialog because onPrepareDialog fills the dialog only while it is true.
      showingTrackInfo = true;
      showDialog(DIALOG_REQUEST_TRACK_INFO);
   }
   
   /** Stream info arrived: it is shown with the track. */
   static void loadTrackInfo(Audio597584 activity, AudioItem item, ShoutcastInfo info)
   {
      // Static entry points that take the activity, for code outside this class.
      activity.showStreamInfo(item, info);
   }
   
   /** The lookup is over: its task and item are dropped and its time-out removed. */
   static void cancelGetTrackInfoTimeOut(Audio597584 activity)
   {
      // The task is only forgotten, not cancelled; a late result can still arrive through its
      // callback.
      activity.metadataTask = null;
      activity.pendingItem = null;
      activity.handler.removeCallbacks(activity.getTrackInfoTimeOut);
   }
   
   /** New track info opens at the top of the info dialog. */
   static void resetTrackInfoScroll(Audio597584 activity)
   {
      // Applied the next time onPrepareDialog fills the info dialog.
      activity.trackInfoScrollY = 0;
   }
   
   /** A posted fallback that shows only title and description is not needed any more. */
   static void cancelShowTrackInfo(Audio597584 activity)
   {
      if (activity.showTrackInfo != null)
      {
         // The runnable is removed before its reference is dropped, so it can't run later.
         activity.handler.removeCallbacks(activity.showTrackInfo);
         activity.showTrackInfo = null;
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // The platform calls this once per id until removeDialog, which is why the progress dialog
      // is removed after each lookup and built again for the next.
      switch (id)
      {
         default:
            return super.onCreateDialog(id);
         
         case DIALOG_REQUEST_LOAD_DATA:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Back or a touch outside cancels; the lookup task is cancelled, so its callback never
            // fires.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               public final void onCancel(DialogInterface dialog)
               {
                  // Cancels the lookup; the next one builds the dialog again
                  if (metadataTask != null)
                     metadataTask.cancel(true);
                  cancelGetTrackInfoTimeOut(Audio597584.this);
                  cancelShowTrackInfo(Audio597584.this);
                  
                  removeDialog(DIALOG_REQUEST_LOAD_DATA);
               }
            });
            return progressDialog;
         
         case DIALOG_REQUEST_TRACK_INFO:
            // Inflated with no parent because the dialog holds it; the same view is reused for
            // each show until the dialog is removed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
               .setTitle(R.string.audio_context_menu_track_info)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
               {
                  public final void onClick(DialogInterface dialog, int which)
                  {
                     // OK and cancel both clear the flag, so a recreated screen does not show the
                     // dialog again.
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
      }
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      // Filled only while showingTrackInfo, from the fields, which survive recreation through the
      // saved state.
      if (id == DIALOG_REQUEST_TRACK_INFO && showingTrackInfo)
      {
         TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
         // A null or empty title shows track_has_no_title instead.
         titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
         
         showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
         showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
         showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
         // The shoutcast section shows only for a live stream whose status page was read.
         showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
         showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
         
         // Back to the saved scroll position once the text is laid out
         final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
         scrollView.post(new Runnable()
         {
            public final void run()
            {
               scrollView.scrollTo(0, trackInfoScrollY);
            }
         });
      }
      else if (id == DIALOG_REQUEST_LOAD_DATA)
      {
         // Also runs when the dialog is restored after recreation
         startTrackInfoLookup();
      }
   }
   
   /** Shows the heading, line and text of a section of the info dialog if it has a text. */
   private void showInfoSection(int headingId, int lineId, int textId, String text)
   {
      // For example, an empty year hides its heading, line and text together; any non-empty text
      // shows all three.
      int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
      
      trackInfoView.findViewById(headingId).setVisibility(visibility);
      trackInfoView.findViewById(lineId).setVisibility(visibility);
      
      TextView textView = (TextView) trackInfoView.findViewById(textId);
      textView.setText(text);
      textView.setVisibility(visibility);
   }
   
   /**
    * Looks up the info of pendingItem: a live stream's status page, an asset's or a file's tags.
    * A lookup that doesn't answer in time ends with a toast.
    */
   private void startTrackInfoLookup()
   {
      final AudioItem item = pendingItem;
      // A restored dialog without an item cannot look anything up, so it ends with the failure
      // toast.
      if (item == null)
      {
         failTrackInfoLookup();
         return;
      }
      
      // The time-out is posted before any branch, so each path is covered; every successful path
      // ends with cancelGetTrackInfoTimeOut, which removes it.
      handler.postDelayed(getTrackInfoTimeOut, TRACK_INFO_TIMEOUT_MS);
      
      if (item.type.isLiveStream())
      {
         // A uri equal to lastBadHtml skips the remote lookup and shows only the track's own
         // fields.
         if (item.uri != null && !item.uri.equals(lastBadHtml))
         {
            RemoteMetadataTask newTask = new RemoteMetadataTask(new Audio597584_TrackLoadCallback(this, item));
            metadataTask = newTask;
            newTask.execute(item.uri);
         }
         else
         {
            // No status page to read: the track's own info
            showTrackInfo = new Audio597584_ShowTrackInfoRunnable(this, item);
            handler.post(showTrackInfo);
         }
      }
      else if (item.isAsset())
      {
         // The asset path gets the playlist folder in front; for example folder "music" and uri
         // "a.mp3" give "music/a.mp3".
         String filename = item.uri;
         if (playlist != null && playlist.folder != null && playlist.folder.length() > 0)
            filename = playlist.folder + "/" + item.uri;
         
         try
         {
            // openFd throws IOException when the asset can't be opened as a descriptor; the task
            // closes the descriptor when it has read it.
            AssetFileDescriptor afd = getAssets().openFd(filename);
            AssetInfoTask newTask = new AssetInfoTask(new Audio597584_TrackInfoCallback(this, item));
            metadataTask = newTask;
            newTask.execute(afd);
         }
         catch (IOException e)
         {
            failTrackInfoLookup();
         }
      }
      else
      {
         // Any track that is neither a live stream nor an asset goes to FileMetadataTask by its
         // uri.
         FileMetadataTask newTask = new FileMetadataTask(new Audio597584_TrackInfoCallback(this, item));
         metadataTask = newTask;
         newTask.execute(item.uri);
      }
   }
   
   /** Ends a lookup that can't start; posted, as the progress dialog is still being shown. */
   private void failTrackInfoLookup()
   {
      // Clears the item and the time-out at once; only the dialog removal and the toast are
      // posted.
      cancelGetTrackInfoTimeOut(this);
      
      handler.post(new Runnable()
      {
         public final void run()
         {
            removeDialog(DIALOG_REQUEST_LOAD_DATA);
            Toast.makeText(Audio597584.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      });
   }
   
   @Override
   public void onClick(View view)
   {
      // Handles the six controls registered in onCreate.
      int id = view.getId();
      
      if (id == R.id.play)
      {
         // Play does nothing without both a service and a playlist, and it hands this playlist to
         // the service first.
         if (audioService != null && playlist != null)
         {
            // The selected track, else the first; a paused track goes on
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The current index can be -1 when nothing is selected.
            intent.putExtra("com.talsaTec.extra.TRACK_INDEX", playlist.getCurrentIndex());
            intent.putExtra("com.talsaTec.extra.PLAYER_TYPE", 0);
            startService(intent);
         }
      }
      else if (id == R.id.pause)
      {
         // Pause does nothing without a service.
         if (audioService != null)
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      else if (id == R.id.prev || id == R.id.next)
      {
         // While the service plays another playlist, only the selection moves
         if (isPlayingThisPlaylist())
         {
            // Here the service moves the track, then reports it through STATE_CHANGED.
            String action = (id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, audioService.getClass()));
         }
         else if (playlist != null)
         {
            if (id == R.id.prev)
               playlist.previous();
            else
               playlist.next(Playlist.AdvanceReason.MANUAL);
            
            // Only the selection moves, so the rows are redrawn to mark it.
            recyclerView.getAdapter().notifyDataSetChanged();
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (id == R.id.indicator_shuffle)
      {
         // The current mode comes from preferences, so a tap toggles it even before any playlist
         // exists.
         if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
         else
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
         // OFF, ONE_TRACK, ALL_TRACKS and back to OFF
         switch (getRepeatMode())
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
   
   /** Shows the progress action instead of the refresh button, at once or when the menu exists. */
   private void expandRefreshItem()
   {
      // For example, called from onCreate before the menu exists: the flag turns true and
      // onCreateOptionsMenu expands the item later.
      if (refreshItem != null)
         refreshItem.expandActionView();
      startProgressWhenReady = (refreshItem == null);
   }
   
   private void collapseRefreshItem()
   {
      // The flag is cleared whether or not the menu exists, so a later menu shows no progress.
      if (refreshItem != null)
         refreshItem.collapseActionView();
      startProgressWhenReady = false;
   }
   
   /**
    * Shows the service's track, times and buttons while it plays this playlist, else the disabled
    * "no track" state.
    */
   private void updateSeekBar()
   {
      // Looked up on each call because onStop sets the field to null.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      
      if (!isPlayingThisPlaylist())
      {
         // Disabled at 0, with play showing, zero times, no_track as the title and no blinking.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         
         updatePlayPauseButtons(false);
         
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         stopTimeBlink();
         
         // The adapter is null until the first playlist arrives.
         if (recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
         return;
      }
      
      seekBar.setEnabled(true);
      seekBar.setProgress(0);
      
      // An unprepared service leaves the bar enabled at 0 with no max until the Playing broadcast
      // calls this again.
      if (audioService.isPrepared())
      {
         // The duration is clamped at 0, so a negative value still gives a valid max.
         seekBar.setMax(Math.max(audioService.getDuration(), 0));
         
         // A message from the ERROR broadcast stays
         if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            setTrackTitle(audioService.getNowPlayingText());
         
         int curPosition = audioService.getCurrentPosition();
         seekBar.setProgress(Math.max(curPosition, 0));
         setCurrentTimeText(TimeFormatter.format(curPosition));
         setTotalTimeText(TimeFormatter.format(audioService.getDuration()));
         
         // The old chain is removed before a new one starts, so only one update runs each second.
         if (audioService.isPlaying())
         {
            seekBar.removeCallbacks(progressUpdater);
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
      
      // A drag seeks while this playlist is still the service's
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            // Only drags by the user seek; changes from setProgress do not.
            if (fromUser)
            {
               // The seek happens only while this playlist is the service's; the time text follows
               // the drag in any case.
               if (isPlayingThisPlaylist())
                  audioService.seekTo(progress);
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
      
      // audioService is non-null here because isPlayingThisPlaylist was true above.
      updatePlayPauseButtons(audioService.isPlaying());
   }
   
   /** Pause shows while this playlist plays, play otherwise. */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      // For example, a service that plays another playlist still shows play here, even though it
      // is playing.
      boolean showingPauseButton = isPlaying && isPlayingThisPlaylist();
      
      playButton.setVisibility(showingPauseButton ? View.GONE : View.VISIBLE);
      pauseButton.setVisibility(showingPauseButton ? View.VISIBLE : View.GONE);
   }
   
   /** A mode that is on takes the controls' color, one that is off the paler tint. */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      // The icon is set again before it is tinted, with the same drawable for both modes.
      shuffleIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_shuffle_black_24dp));
      shuffleIcon.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? toolbarColor : toolbarTintColor, PorterDuff.Mode.SRC_IN);
   }
   
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      // ONE_TRACK gets its own icon; OFF and ALL_TRACKS share one and differ only by tint.
      int icon = (mode == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp;
      repeatIcon.setImageDrawable(ContextCompat.getDrawable(this, icon));
      repeatIcon.setColorFilter(mode == Playlist.RepeatMode.OFF ? toolbarTintColor : toolbarColor, PorterDuff.Mode.SRC_IN);
   }
   
   private void showToast(String message)
   {
      // One toast, so a new message replaces the one on screen
      if (toast == null)
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      
      toast.setText(message);
      toast.show();
   }
   
   private void setTotalTimeText(String text)
   {
      // Looked up once and kept; unlike titleView, onStop doesn't clear it.
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      totalTimeView.setText(text);
   }
   
   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      currentTimeView.setText(text);
   }
   
   private void setTrackTitle(String title)
   {
      // statusText keeps the shown title for saving and for the no_track checks in updateSeekBar
      // and the receiver.
      statusText = title;
      
      if (titleView == null)
         titleView = (TextView) findViewById(R.id.track_title);
      titleView.setText(title);
   }
   
   // Stops the blinking and leaves the current time visible
   private void stopTimeBlink()
   {
      // The time is left visible, whichever state the blink was in.
      blinker.stop();
      if (currentTimeView != null)
         currentTimeView.setVisibility(View.VISIBLE);
   }
   
   /** Receives state, position, now playing text and error broadcasts from AudioService. */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Only the broadcasts about this playlist
         if (!isPlayingThisPlaylist())
            return;
         
         String action = intent.getAction();
         
         if ("com.talsaTec.broadcast.STATE_CHANGED".equals(action))
         {
            // The state name from the extra picks the case; the four cases cover Preparing,
            // Playing, Paused and Stopped.
            switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.talsaTec.extra.STATE")))
            {
               // Pause shows as soon as preparing starts, with the time reset and not blinking.
               case Preparing:
                  setTrackTitle(audioService.getNowPlayingText());
                  updatePlayPauseButtons(true);
                  stopTimeBlink();
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  break;
               
               case Playing:
                  // updateSeekBar sets the max, position and title, and starts the one-second
                  // updates.
                  updateSeekBar();
                  stopTimeBlink();
                  break;
               
               case Paused:
                  updatePlayPauseButtons(false);
                  // Blinking shows the time is frozen while paused.
                  blinker.start();
                  break;
               
               case Stopped:
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTimeBlink();
                  // Blank after a stop, unless it shows "no track"
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitle("");
                  break;
            }
            
            // The rows mark the current track
            recyclerView.getAdapter().notifyDataSetChanged();
         }
         else if ("com.talsaTec.broadcast.POSITION_CHANGED".equals(action))
         {
            int seekPosition = intent.getIntExtra("com.talsaTec.extra.SEEK_POSITION", 0);
            // The service sends a new position, which moves the bar and the time at once without
            // waiting for the one-second update.
            seekBar.setProgress(seekPosition);
            setCurrentTimeText(TimeFormatter.format(seekPosition));
         }
         else if ("com.talsaTec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.talsaTec.extra.NOW_PLAYING_TEXT");
            // An empty text means nothing plays, so no_track is shown.
            if (text == null || text.length() == 0)
            {
               text = getString(R.string.no_track);
            }
            else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
               // Stays blank while stopped
               text = "";
            }
            
            setTrackTitle(text);
         }
         else if ("com.talsaTec.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.talsaTec.extra.ERROR_MESSAGE");
            // The message stays: updateSeekBar does not replace a statusText that is neither null
            // nor no_track while the title view exists.
            if (errorMessage != null)
               setTrackTitle(errorMessage);
         }
      }
   }
   
   /**
    * Receives the playlist manager's broadcasts: a loaded or expanded playlist is shown, one that
    * could not be loaded is expanded.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         if (Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED.equals(action))
         {
            // A loaded playlist is saved back with the modes from preferences, then the control
            // bar and blinking follow the service.
            if (takeManagerPlaylist())
            {
               // Saved back with the modes
               savePlaylist();
               
               updateSeekBar();
               if (isPlayingThisPlaylist() && audioService.isPaused())
                  blinker.start();
            }
         }
         else if (Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
         {
            // Nothing could be loaded, so the playlist is built from the track arrays; its
            // EXPANDED broadcast arrives later.
            expandPlaylist();
         }
         else if (Audio597584_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED.equals(action))
         {
            // The expansion has saved itself, so the result is only shown and the progress
            // collapsed.
            takeManagerPlaylist();
            collapseRefreshItem();
         }
         else if (Audio597584_PlaylistManager.ACTION_BROADCAST_ERROR.equals(action))
         {
            // Only a failed expansion collapses the progress; other errors leave it as it is.
            if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio597584_PlaylistManager.EXTRA_STATUS)))
               collapseRefreshItem();
         }
      }
   }
}
