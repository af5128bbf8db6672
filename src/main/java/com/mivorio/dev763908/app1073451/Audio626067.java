/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService as
 * intents. Playback state is read back through the bound service and local broadcasts. onStart
 * binds AudioService and AudioCacheService and registers three local receivers, and onStop unbinds
 * and unregisters them, so service-driven updates only happen between those calls. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the local and the service
 * playlist. Track info takes two steps: the wait dialog starts a metadata load, and its callback
 * fills the trackInfo fields and shows the info dialog.
 */
package com.mivorio.dev763908.app1073451;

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
import android.text.format.DateUtils;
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio626067 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lower-cased by getAnalyticsEvent into the event name "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY = "Audio";

    private static boolean playlistEnabled = true;

    /**
     * One helper is shared by all instances. isParentReachable asks it whether the parent screen
     * can be reached, using the "material" key.
     */
    private static MivorioActivity.NavigationHelper analyticsHelper = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by each updateNowPlayingUi call and cleared in onStop. Because of this, the
     * broadcast handlers and the progress loop check it for null before use.
     */
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Holds the last text passed to setTrackTitle. It is compared with the no_track string to
     * decide whether a now-playing title may replace it, and it is saved as StatusText across
     * recreation.
     */
    private String statusText;
	private TextView trackTitleView;

    /**
     * Refresh action item. It is kept only when needRefreshAction was set while the menu was
     * built; null means the spinner cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
	
	private Playlist playlist;

    /**
     * Set when startRefreshSpinner runs before the options menu exists, so onCreateOptionsMenu
     * starts the spinner later. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable. It decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;

	/**
	 * Item whose info the wait dialog is loading. It is non-null from the context menu choice
	 * until a result, a failure or a cancel clears it. It is saved as GettingTrackInfo so a
	 * recreated screen can start the lookup again.
	 */
	AudioItem pendingItem;

    /**
     * Context menu group and playlist index of a sound request that is waiting for a permission
     * answer; -1 means none. The two fields are always set and reset together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast is created lazily and reused, so each new shuffle or repeat message updates
	 * it rather than creating another toast.
	 */
	private Toast toast = null;

	/**
	 * Tint for the transport controls, the time and title texts, and shuffle or repeat icons when
	 * their mode is on. applyThemeColors replaces it from the theme or the toolbar accent.
	 */
	private int activeColor = -536870913;
	/**
	 * Tint for the shuffle and repeat icons when their mode is off. applyThemeColors derives it
	 * from the theme's secondary text color, or sets it equal to activeColor when no toolbar theme
	 * resolves.
	 */
	private int inactiveColor = -536870913;

    /**
     * Switches for the context menu entries and for pinning share to the action bar. All start
     * true and are only read in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * True while the info dialog should be on screen. onPrepareDialog fills the dialog only when
     * it is set, OK or cancel clears it, and it is saved so onCreate can reload the playlist at
     * once.
     */
    boolean showingTrackInfo;
    /**
     * Flipped on each blink tick. The value before flipping decides whether the current-time view
     * is shown or hidden, so the view alternates each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the looper of the thread that creates the activity. showTrackInfo posts through it
     * so the dialog work runs there, whatever thread delivers the metadata.
     */
    private final Handler handler = new Handler();

    private int displayRotationValue = -1;
    /**
     * -1 until onCreate replaces it with AccentColors.getDefault. Its name is used in the fallback
     * share text.
     */
    int appColor = -1;

    /**
     * Background color for the music controls. It is stored only when onToolbarSwatchReady passes
     * a value other than -1.
     */
    private int toolbarColor;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Between onStop and
     * the next connection it may still hold the old reference while unbound.
     */
    private AudioService audioService;
    /**
     * audioServiceBound becomes true on connection. bindingInProgress stops onStart from issuing a
     * second bind while one is outstanding. onStop clears both after unbinding.
     */
    private boolean audioServiceBound = false;
    private boolean bindingInProgress = false;
    /**
     * URL remembered as a failed stream lookup. isNewBadHtml compares against it, so a live item
     * with this URL skips the lookup and shows empty stream metadata. It is saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean pendingRefresh;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager expands.
     * It controls loading in onCreate, the status check in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is played once the service is
     * connected and the playlist is ready, then reset to -1 so it runs once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The receivers live from onStart to onStop. A null field means not registered, which lets
     * onStart register each one only once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean retainedForConfigChange;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Metadata task behind the wait dialog. Cancelling the dialog cancels it, onDestroy cancels
     * it, and the result paths set it to null.
     */
    InfoLoadTask infoLoader;

    /**
     * Holds the return value of bindService. It is therefore true as soon as binding starts, not
     * only after the connection arrives, so onStop unbinds in either case.
     */
    private boolean cacheServiceBound;
    /**
     * Null until the cache connection arrives. While it is null, the download, delete and
     * play-when-ready actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingCacheItem;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs after a bind from onStart or playTrack. It takes the service and refreshes the
        // controls. It starts blinking if the service is paused on this playlist. It then either
        // adopts the service's copy of the same playlist or hands this playlist to an idle
        // service. Last, it plays any pending auto-play track.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;
            updateNowPlayingUi();
            isLoggingEnabled();
            if(audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Blink the timer if the player is paused.
                startBlinking();
            }

            if(playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist for the same playlist replaces the local one, so
                // the index and state the service holds survive a screen restart. An empty or
                // missing service playlist is replaced with the local list.
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.startIndex = 0;
                        // isAutoPlayEnabled is fixed to false, so the service is always told not
                        // to auto-play here.
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // The adapter switches to the service's copy, so the list shows the track
                        // the service is really on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // An auto-play index from the launching intent is played before a pending refresh
                // is considered. Either one is used only once.
                if(autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingRefresh = false;
                } else if(pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.openFile("audio_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio626067.this;
            cacheSyncTask.execute();
            audioCacheService.queueMergeAndDelete("Audio626067_cache.dat");
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the pending cache item is dropped. audioCacheService keeps its
            // reference.
            cacheServiceBound = false;
            pendingCacheItem = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. stopBlinking stops the
     * timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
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
     * Polls the service position once a second and reposts itself only while the service is
     * playing, so a pause or stop ends the loop. updateNowPlayingUi starts it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means unknown. The label shows 0:00 while the bar is given
                    // -1 as it is.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }

    };

    /**
     * Builds the share text from an item. With no title the URI alone is used. Otherwise the title
     * gets the non-empty artist, album and year in brackets, and remote items have their URI
     * appended. Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)".
     * The result is always wrapped in the listening_to string, which also happens for a null item
     * with an empty text.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if(item != null) {
            String title = item.title;
            if(title == null || title.length() == 0) {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    desc = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Separators are added only between present parts, so the brackets never start
                // with a comma. Example: album "B" alone gives "Song (B)".
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                desc = title;
                if(item.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    /**
     * An accent of -1 means none was given. The active color then comes from the toolbar theme's
     * primary text color, and it keeps its previous value if the theme attribute does not resolve.
     * Play, pause, prev, next and the time and title texts take the active color. The shuffle and
     * repeat indicators start with the inactive one until their update methods retint them.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResource));
            }
        } else {
            activeColor = accentColor;
        }

        // The inactive color falls back to the active color when the toolbar theme attribute is
        // missing.
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResource), activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge in milliseconds is
     * passed on as given: onCreate passes 0 while dialogs are being restored and one day
     * otherwise. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent(
            "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.action.LOAD",
            null, this, Audio626067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626067_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With metadata, the title gets the current song as
     * its own paragraph, and the stream text lists online status, current and unique listeners,
     * peak and maximum listeners, and bitrate on separate lines. Otherwise only the item title is
     * used and the stream text is empty. Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String s;
        // The comparison is by reference with what StreamMetadata.empty() returns, which is the
        // value onPrepareDialog passes when it skips a lookup for a failed URL.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String lineBreak = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            s = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            s += lineBreak;
            s += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            s += lineBreak;
            s += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            s += lineBreak;
            s += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            s += lineBreak;
            s += getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state immediately, then posts the UI work to the handler. The posted task
     * closes the wait dialog, fills the fields, scrolls back to the top, marks the info as showing
     * and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoLoader = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Stores the request so a later answer can resume it. If WRITE_EXTERNAL_STORAGE is already
     * granted, the sound is set at once and the pending pair is cleared. Otherwise either a
     * rationale dialog is shown, whose OK asks the system, or the system is asked directly. The
     * request code is the context menu group, which onRequestPermissionsResult maps back to a
     * sound type.
     */
    private void requestStoragePermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingTrackIndex = itemId;
        // Check that we have permission to write to external storage
        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // Only OK continues to the system request. The negative button, any other
                        // button value and a cancel all drop the pending request.
                        switch(button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio626067.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // Ask for permission and wait for callback
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            }
        } else {
            // When permission is already granted, the request type picks the RingtoneManager type.
            // Other request codes set nothing but still clear the pending pair.
            switch (requestType) {
                case CONTEXT_MENU_RINGTONE:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with REQUEST_MODIFY_SETTINGS. onActivityResult then continues with the storage
     * check if the pair is still set.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingTrackIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch(button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                        startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the button value it receives.
     */
    private void showPermissionDialog(String message,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone radio. The first check that fails shows a toast and stops. After that,
     * SetRingtoneService gets the item, the playlist folder and the type. getSoundTypeName throws
     * for any type other than the three RingtoneManager sound types.
     */
    private void setAsSound(int itemIndex, int type) {
        if(!isExternalStorageMounted()) {
            String soundType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if(playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
        }
        if(item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if(item.source.isLive()) {
            String soundType = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, soundType);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        // A device without telephony cannot take a ringtone, but notification and alarm sounds are
        // still allowed.
        if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Records the text in statusText even when the view is missing, so it is still saved and
     * compared later. The view is looked up lazily and cached until playTrack or onStop clears it.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    private void setTimeCurrent(String s) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void setTimeTotal(String s) {
        if(timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service playlist, reshuffling for SHUFFLE.
     * It then updates the icon, stores the mode name under PLAYLIST_MODE and shows the message if
     * it is non-empty. Switching to SEQUENTIAL only changes the mode field and does not restore
     * any previous order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist localPlaylist = playlist;
        if(localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // A service playlist with the same items as the local one was already shuffled above.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                // Example: if both lists hold the same tracks, the service list is not shuffled a
                // second time, so the two stay in step.
                if(localPlaylist != null && servicePlaylist.hasSameTracks(localPlaylist)) {
                    shuffle = false;
                }
                if(shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                // commit writes the preference synchronously, so getShuffleMode reads the new
                // value straight away.
                edit.putString(PREFS_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * Repeat is set through the service's setter rather than by editing its playlist. The local
     * playlist, the icon and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                edit.putString(PREFS_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Marks the index as current, looks the item up through the adapter and, when both the item
     * and the service exist, sends the service a play intent for that index with this playlist and
     * auto-play off. recyclerView must already be set, because it is used without a null check. A
     * null item or service means nothing is sent.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            trackTitleView = null;
            // After onStop or a disconnect, audioService can still hold a reference while unbound.
            // Binding with the same intent makes onServiceConnected refresh the UI, so the update
            // below is skipped.
            if(!audioServiceBound) {
                bindingInProgress = true;
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Shows pause only when playing and the service is on this playlist. When both views are
     * found, exactly one of play and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. If there is no service or
     * it plays another playlist, everything resets to 0:00 and no_track, blinking stops and the
     * list redraws. Otherwise the bar's maximum is the track duration, the progress loop starts
     * when playing, and a new seek listener is set on every call.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title set earlier by a broadcast is kept. Only a missing view, a missing
                    // status or the no_track placeholder is replaced with the now-playing text.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    String time = (duration != -1)
                        ? TimeFormatter.format(duration)
                        : "0:00";
                    setTimeTotal(time);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Progress set from code also reaches this callback,
                        // but with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a playlist shell from this screen's name, the saved modes and the class name as id,
     * and stores it with the playlist manager. It then asks the manager to expand the track
     * resource arrays and save the result as JSON. The answer comes back as PLAYLIST_EXPANDED or
     * ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio626067_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio626067/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist newList = expander.build();
        Audio626067_PlaylistManager.setCurrentPlaylist(newList);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio626067_track_files);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio626067_track_titles);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio626067_track_descriptions);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio626067_track_types);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
            "Audio626067_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, and then restores
     * the saved scroll position. With a connected service it plays the auto-play index, or track 0
     * for a pending refresh. This happens only if the service is stopped, or paused on a different
     * playlist, so a playing service is never interrupted. The auto-play index is used up either
     * way.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio626067);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if(!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If the service is stopped, or the playlist has changed, force playing
                // the first track on the list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Uses the named file ACTIVITY_PREFS for the modes. This is separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(ACTIVITY_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because loadSavedRepeatMode returns OFF when nothing is stored,
     * the fallbacks to the playlist, the service and OFF apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = loadSavedRepeatMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.repeatMode;
            } else if(audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Same order as getRepeatMode. The fallbacks run only when getPrefs returns null, since a
     * missing key already yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = loadSavedShuffleMode();
        if(savedMode == null) {
            if(playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if(audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            // A missing key gives OFF. Enum.valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index that saveListPosition stored in the activity's own preferences, or
     * to the top if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int index = settings.getInt(PREFS_LIST_INDEX, 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // INVALID_POSITION is -1, the value the layout manager returns when no row is fully
            // visible, so the top is stored instead.
            if(position == ListView.INVALID_POSITION)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, position);
                    if(playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist matches. The
     * broadcast receiver, the now-playing UI and the prev and next buttons all depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean is = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return is;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL and any other mode
     * reset the drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Gives a newly loaded playlist to the service. If the service has a playlist that does not
     * match the playlist field but is the same playlist as the new one, the new list takes over
     * the service's current track. A service playlist for another playlist returns early and
     * leaves the service untouched. With no service playlist, the new list is handed over without
     * copying any state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.checkState();
                if(!svcPlaylist.matches(playlist)) {
                    if(!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    // Example: the service index is 2, but item 2 is no longer the playing item.
                    // The playing item is then searched in the new list, first by equality and
                    // then by its uri. A result of -1 leaves the new list's index unchanged.
                    if(currentTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            currentTrack = newPlaylist.indexOf(current);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list copies the service's playback state, so the list rows show the
                // state the player is really in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The playlist is stored with the manager through its current-playlist slot rather than in the
     * intent, and the SAVE intent only names the JSON file to write.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
            "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.action.SAVE",
            null, this, Audio626067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
            "Audio626067_playlist.json");
        Audio626067_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startRefreshSpinner() {
        boolean watch;
        // Replaces the refresh item with a progress view. When the menu is not built yet, it only
        // records the request.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            watch = false;
        } else {
            // The menu is not ready yet; start once it is created.
            watch = true;
        }
        startProgressWhenReady = watch;
    }

    /**
     * Also drops any deferred start, so a menu created later shows the plain refresh item.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * True for any non-null location other than the last failed one. A null location never counts
     * as new, so a live item with a null URI skips the lookup.
     */
    private boolean isNewBadHtml(String location) {
        return (location != null && !location.equals(lastBadHtml));
    }

    /**
     * Requires a connected cache service and a non-empty name, then checks that the file at the
     * service's item path exists on disk. CacheSyncTask calls it from the background thread.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the timer and leaves
     * the time visible.
     */
    private void stopBlinking() {
        if(blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Package-level entry points through which the listener and runnable classes reach this
     * activity's private track info state. The return values of the clear and reset methods are
     * constants.
     */
    static void showStreamTrackInfo(Audio626067 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static int resetTrackInfoScroll(Audio626067 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio626067 audio) {
        audio.pendingItem = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(Audio626067 audio) {
        audio.infoLoader = null;
        return null;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Fixed to false. onServiceConnected passes it to setAutoPlay, so the service is always told
     * not to auto-play there.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    private static boolean shouldUpdateProgress() {
        return true;
    }

    private static boolean shouldShowNowPlayingText() {
        return true;
    }

    // Reconciles the cache state of each playlist item with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The task reads the activity's playlist and
         * service fields directly from the background thread.
         */
        Audio626067 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks every playlist item that the cache service knows about. A pinned item loses its
         * pin when Wi-Fi is off or its file is missing. A downloaded item is pinned when usable
         * and otherwise reset to NONE. With a player, queued items start downloading when
         * connected, and items left PLAYING or STREAMING that are not current become STOPPED. The
         * current item then takes STREAMING, PLAYING or PAUSED from the player. It returns whether
         * anything changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean dataChanged = false;
            if(currentList != null && activity.audioCacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean connected = NetworkState.isConnected();
                if(activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // item to compare each row with.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, so onStop can end it
                    // midway.
                    for(int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            boolean itemIsCurrent = item.matches(currentItem);
                            if(activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    // Clear the flag when the cached file can no longer be used.
                                    if(!(wifi && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item becomes pinned when Wi-Fi is on and the
                                    // file exists, and otherwise falls back to NONE. Either way
                                    // the list has to redraw.
                                    if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only cacheable items that are not live streams are downloaded,
                                // and only while connected.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !itemIsCurrent)) {
                                    // Another item is playing now, so this one is stopped.
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // This runs for the current item even when it has no cache entry, so
                            // the player state always reaches the cache.
                            if(currentPlaylist && itemIsCurrent) {
                                // The current item reflects whether the player is streaming, playing or paused
                                CacheItem.CacheState cacheState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // current item's state as it is.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, cacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the pinned and downloaded checks apply, and untouched
                    // items are skipped with continue.
                    int itemCount = activity.playlist.size();
                    for(int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            if(activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.pinned) {
                                    if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(wifi && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // Boxed so onPostExecute redraws the list only when some item changed.
            return Boolean.valueOf(dataChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task, no change or a missing list skips the
            // redraw.
            Boolean b = (Boolean) result;
            if (!isCancelled() && b.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Maps a RingtoneManager type to its display word. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Before Android M no grant is needed, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getAnalyticsEvent() {
        return ANALYTICS_ACTIVITY.toLowerCase() + "_event";
    }


    /**
     * Each time the menu opens, it checks the submenu items that match the saved modes. Any
     * shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if(subMenu != null) {
                int checkedId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if(subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(checkedId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Refresh saves the scroll position and expands the playlist again. The shuffle choices
        // leave consumed false, so the superclass also receives them. The repeat choices are
        // consumed only when a playlist exists. Ids not handled here also go to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
            	
            	break;
			}
            // Prefers the service's now-playing text plus a remote URI. Without a track it
            // describes the playlist's current item. With no text at all it uses the accent
            // color's name in the listening_to text.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Share while playing: the title if there is one, then the URL.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AccentColors.getName(this, appColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumed = true;
                break;
            }
		}

		if(consumed == false) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

    /**
     * Pins share to the action bar or removes it, and keeps the refresh item only when
     * needRefreshAction is set. A spinner that was requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The menu group selects the action and the item id carries the playlist index. An id of -1 or
     * an unknown group goes to the superclass. Every handled group returns true, even when its
     * checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only records the item and opens the wait dialog. onPrepareDialog then starts the
            // actual lookup.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_PLEASE_WAIT);
                    }
                }
                break;
            }
            // Without write-settings access, the system settings screen comes first, and
            // onActivityResult continues with the storage check.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            case CONTEXT_MENU_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share from the context menu on a particular item.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AccentColors.getName(this, appColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            }
            // Builds a play intent for AudioService with the track index, the playlist id, the
            // manager prefix, the title and a PendingIntent that reloads the saved playlist. It
            // wraps this in a PendingIntent and asks the cache to download the item and fire it
            // when done: directly through the bound service, or as a DOWNLOAD intent with AUTOPLAY
            // true.
            case CONTEXT_MENU_PLAY_WHEN_READY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents for the same component that differ only in extras would
                        // otherwise resolve to the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID",
                                currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio626067_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio626067_PlaylistManager.buildLoadIntent(this,
                            "Audio626067_playlist.json");
                        playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent(
                                    "com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a download for cacheable items that are not live streams, either on the bound
            // service or as a DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_DOWNLOAD_ITEM: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                "com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Acts only when the cache service is bound. There is no intent fallback for this
            // action.
            case CONTEXT_MENU_FORGET_TRACK: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both play and go-to start playback of the chosen index through playTrack.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_GO_TO_TRACK: {
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Acts only on the current track of the playlist the service is playing. Auto-play is
            // turned off before the pause is sent.
            case CONTEXT_MENU_PAUSE: {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track it seeks to 0 and calls setItemSize with 0. For other tracks,
            // only setItemSize is called, and only when the cache service is bound. The list
            // redraws when either happened.
            case CONTEXT_MENU_START_AT_BEGINNING: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly, or sends a DELETE intent when the cache service is
            // not bound.
            case CONTEXT_MENU_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                "com.mivorio.dev763908.app1073451.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the menu for one row. Each entry carries the action as its group and the row index as
     * its id, which onContextItemSelected reads back. Nothing is added for an invalid index, and
     * ringtone is offered only on devices with telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if(playlist == null || ! playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneMenuEnabled) {
            if(hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if(notificationMenuEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmMenuEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareMenuEnabled) {
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == null)
            return;
        switch(v.getId()) {
            // Play gives the service this playlist and sends the playlist's current index, or 0
            // when there is no playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int currentIndex = 0;
                    if(playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // When the service plays this playlist, prev and next go through it. Otherwise they
            // only move the local current index and redraw the list.
            case R.id.prev: {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state. Any mode
            // other than SEQUENTIAL turns shuffle off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveListPosition();
        retainedForConfigChange = false;
    }

    /**
     * Ids for the managed dialogs: 2 shows the track info, and 3 is the wait dialog whose
     * preparation starts the lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PLEASE_WAIT = 3;
    /**
     * Content view of the info dialog. It is inflated in onCreateDialog and filled again by each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved on recreation and applied again after layout,
     * and it is reset to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog. Any null or empty field hides its heading, line and text. The
     * loaders fill them before the dialog is shown, and onSaveInstanceState saves them all.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section is shown only if its text is non-empty, and the scroll
        // position is restored. For the wait dialog, the lookup for pendingItem starts. A live
        // stream fetches stream metadata unless its URL failed last time, an asset reads tags from
        // the asset file, and any other item reads tags from its URI. Without a pending item, the
        // error runnable is posted.
        if(id == DIALOG_TRACK_INFO) {
            if(! showingTrackInfo) {
                return;
            }
            if(trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the no-title string instead of a blank heading.
                    final String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View subView = trackInfoView.findViewById(R.id.artist_heading);
                View subView2 = trackInfoView.findViewById(R.id.artist_line);
                TextView subText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(subView != null) { subView.setVisibility(View.VISIBLE); }
                    if(subView2 != null) { subView2.setVisibility(View.VISIBLE); }
                    if(subText != null) { subText.setText(trackInfoArtist); subText.setVisibility(View.VISIBLE); }
                } else {
                    if(subView != null) { subView.setVisibility(View.GONE); }
                    if(subView2 != null) { subView2.setVisibility(View.GONE); }
                    if(subText != null) { subText.setVisibility(View.GONE); }
                }
                subView = trackInfoView.findViewById(R.id.album_heading);
                subView2 = trackInfoView.findViewById(R.id.album_line);
                subText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(subView != null) { subView.setVisibility(View.VISIBLE); }
                    if(subView2 != null) { subView2.setVisibility(View.VISIBLE); }
                    if(subText != null) { subText.setText(trackInfoAlbum); subText.setVisibility(View.VISIBLE); }
                } else {
                    if(subView != null) { subView.setVisibility(View.GONE); }
                    if(subView2 != null) { subView2.setVisibility(View.GONE); }
                    if(subText != null) { subText.setVisibility(View.GONE); }
                }
                subView = trackInfoView.findViewById(R.id.year_heading);
                subView2 = trackInfoView.findViewById(R.id.year_line);
                subText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(subView != null) { subView.setVisibility(View.VISIBLE); }
                    if(subView2 != null) { subView2.setVisibility(View.VISIBLE); }
                    if(subText != null) { subText.setText(trackInfoYear); subText.setVisibility(View.VISIBLE); }
                } else {
                    if(subView != null) { subView.setVisibility(View.GONE); }
                    if(subView2 != null) { subView2.setVisibility(View.GONE); }
                    if(subText != null) { subText.setVisibility(View.GONE); }
                }
                subView = trackInfoView.findViewById(R.id.shoutcast_heading);
                subView2 = trackInfoView.findViewById(R.id.shoutcast_line);
                subText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(subView != null) { subView.setVisibility(View.VISIBLE); }
                    if(subView2 != null) { subView2.setVisibility(View.VISIBLE); }
                    if(subText != null) { subText.setText(trackInfoShoutcast); subText.setVisibility(View.VISIBLE); }
                } else {
                    if(subView != null) { subView.setVisibility(View.GONE); }
                    if(subView2 != null) { subView2.setVisibility(View.GONE); }
                    if(subText != null) { subText.setVisibility(View.GONE); }
                }
                subView = trackInfoView.findViewById(R.id.description_heading);
                subView2 = trackInfoView.findViewById(R.id.description_line);
                subText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(subView != null) { subView.setVisibility(View.VISIBLE); }
                    if(subView2 != null) { subView2.setVisibility(View.VISIBLE); }
                    if(subText != null) {
                        subText.setText(trackInfoDescription);
                        subText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out. ScrollView
                            // clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(subView != null) { subView.setVisibility(View.GONE); }
                    if(subView2 != null) { subView2.setVisibility(View.GONE); }
                    if(subText != null) { subText.setVisibility(View.GONE); }
                }
            }
        } else if(id == DIALOG_PLEASE_WAIT) {
            AudioItem item = this.pendingItem;
            if(item != null) {
                // A live item whose URL failed last time is shown at once with empty stream
                // metadata.
                if(item.source.isLive()) {
                    if(isNewBadHtml(item.uri)) {
                        this.pendingItem = item;
                        AudioItemListener listener = new AudioItemListener(this, item);
                        CacheLookupTask task = new CacheLookupTask(listener);
                        infoLoader = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback(this, item);
                if(item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    infoLoader = task;
                    try {
                        String fileName = item.uri;
                        String assetFolder = playlist != null ? playlist.folder : null;
                        // Assets are opened relative to the playlist folder when it has one. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                        String path = assetFolder != null && ! "".equals(assetFolder)
                            ? assetFolder + "/" + fileName
                            : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoader = null;
                        this.pendingItem = null;
                        if(handler != null) {
                            handler.post(new AudioResetRunnable(this, item));
                        }
                    }
                    return;
                }
                FileMetadataTask task = new FileMetadataTask(listener);
                infoLoader = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if(handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // OK and cancel both clear showingTrackInfo, so a saved state does not reopen the info
            // dialog.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_PLEASE_WAIT:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog acts only while a loader exists. It cancels the
                // loader, drops the pending item and removes the dialog, so the next showDialog
                // creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                break;
            }
            default : {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return analyticsHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the buttons, the list and its layout manager, restores track info and menu state
        // from the bundle, and reads the AutoPlayTrack extra. It then builds the playlist from
        // resources, or asks the manager to load the saved one, or, while the manager is busy,
        // waits for its broadcast.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626067_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if(controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        // Must be set up before refreshList or playTrack run, because both use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appColor == -1) {
            appColor = AccentColors.getDefault(this);
        }
        boolean recoveringInstanceState = false;
        if(savedInstanceState != null) {
            // These keys must match onSaveInstanceState exactly, including "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            recoveringInstanceState = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was in progress. Keeping it lets onPrepareDialog
            // start the lookup again for this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                recoveringInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for auto play track index extra
        final Intent intent = getIntent();
        if(intent != null){
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is loaded from the saved JSON. The max
        // age is 0 if a dialog is being restored and one day otherwise. A fixed playlist is built
        // from the resource arrays and shown at once.
        if (!Audio626067_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626067_track_types,
                R.array.Audio626067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || recoveringInstanceState) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio626067/playlist_8";
                expander = expander.withResources(this, R.array.Audio626067_track_files,
                    R.array.Audio626067_track_titles,
                    R.array.Audio626067_track_descriptions,
                    R.array.Audio626067_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. Only a fresh
            // start works out again whether refresh is offered.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626067_track_types,
                    R.array.Audio626067_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if(Audio626067_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotationValue = display.getRotation();
        }
        // Uses the theme defaults until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads
        // with a one-day limit. Any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio626067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        Object o = super.onRetainCustomNonConfigurationInstance();
        return o;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog and menu state for onCreate. The scroll offset is read from the live
        // view and saved only while the info dialog is showing, so onCreate otherwise restores 0.
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED
            // updates the buttons, blinking and title for each state and then redraws the list.
            // POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and
            // ERROR shows its message as the title.
            String action = intent.getAction();
            if(! isPlayingCurrentPlaylist()) {
                return;
            }
            if("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, the title is blanked unless it already shows no_track.
                        if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldUpdateProgress();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(formatTime(position));
                } else {
                    isLoggingEnabled();
                }
            } else if("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real text becomes
                // blank unless the title already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if(!"com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist with the saved modes, sync it
            // into the service and redraw the list. LOADED also saves the playlist and refreshes
            // the now-playing UI, while EXPANDED stops the spinner. NOT_LOADED falls back to
            // expanding from resources, and an ERROR with status ERROR_EXPANDING stops the
            // spinner.
            String action = intent.getAction();
            if("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is worked out before the playlist is replaced. It is true when a service
                // exists and either holds no playlist or the same one as the old list.
                boolean playing = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedList = Audio626067_PlaylistManager.getCurrentPlaylist();
                if(managedList != null) {
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // A service that was on the old list is moved to the new one, even if
                    // syncServicePlaylist returned early.
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    shouldUpdateProgress();
                    updateNowPlayingUi();
                    isLoggingEnabled();
                    if(audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // Blink the timer if the player is paused.
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = true;
                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedList = Audio626067_PlaylistManager.getCurrentPlaylist();
                if(managedList != null) {
                    playlist = managedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if(playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                stopRefreshSpinner();

            } else if(!"com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    @Override
    public void onStart() {
        // Binds AudioService with a START intent unless it is already bound or binding, binds the
        // cache service, and registers the three receivers that onStop unregisters. The UI is
        // refreshed now and again when the service connects.
        super.onStart();
        PlayerType newPlayerType = PodcastPreferences.getPlayerType(this);
        playerType = newPlayerType;
        if(! audioServiceBound && ! bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(
                intent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync, unbinds both services, unregisters the receivers and forgets the
        // cached views, so onStart and the setters look them up again.
        super.onStop();
        if(playlistExpandable && !Audio626067_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup and drops references. The service connections were already
        // released in onStop.
        if(infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the controls' background unchanged. The accent is always
        // applied, with -1 meaning the theme default.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access is now granted, the stored sound request
        // goes on to the storage check; otherwise it is dropped.
        if(requestCode == REQUEST_MODIFY_SETTINGS) {
            if (canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the context menu group, so it selects the sound type. An empty
        // results array counts as denied. The pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code for the write-settings screen. It is kept apart from the context menu groups,
     * which serve as permission request codes.
     */
    private static final int REQUEST_MODIFY_SETTINGS = 50;

    /**
     * Context menu groups. The first three also serve as permission request codes for the
     * ringtone, notification and alarm sounds.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_WHEN_READY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_FORGET_TRACK = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_GO_TO_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_START_AT_BEGINNING = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * PLAYLIST_MODE and REPEAT_MODE are stored in the ACTIVITY_PREFS file. The list index, player
     * state and current track go to the activity's own preferences.
     */
    private static final String ACTIVITY_PREFS = "com.mivorio.dev763908.app1073451.AudioActivity";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
}
