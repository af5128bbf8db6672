/*
 * Shows a bundled audio playlist in a RecyclerView and drives playback by binding to AudioService
 * and sending it action intents, while AudioServiceReceiver turns the service's local broadcasts
 * back into seek bar, time and title updates. Loading, expanding and saving the playlist are done
 * by Audio626077_PlaylistManager, which hands playlists over through a static current-playlist
 * slot and answers with broadcasts that PlaylistManagerReceiver handles. updateServicePlaylist and
 * playbackConnection keep the activity's Playlist and the service's Playlist in step. A second
 * bound AudioCacheService tracks downloads, and CacheStateTask reconciles its records on a
 * background thread. Bindings and receivers are set up in onStart and released in onStop, so the
 * screen only follows the service while it is started.
 */
package com.mivorio.dev763908.app1073451;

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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so a tap on a row ends in onItemClick and a
 * long press ends in onCreateContextMenu.
 */
public class Audio626077 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one NavigationHelper is shared by every instance of this activity; the shown code
     * uses it only in isParentReachable.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    private static boolean flagEnabled = true;

    /**
     * Maps a RingtoneManager type constant to its localized label for the setAsRingtone toasts;
     * any other value throws IllegalArgumentException, so callers may pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + ringtoneType);
        }
    }

    /**
     * Runs five checks in a fixed order (storage mounted, playlist present, valid index, not a
     * live stream, telephony for ringtones); the first that fails shows a long toast and returns.
     * Only when all pass is SetRingtoneService started, so the actual copy and registration happen
     * in that service, not here.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Checking isValidIndex before getItem turns a stale or out-of-range position into the
        // "could not get selected item" toast below.
        AudioItem selectedItem = playlist.isValidIndex(itemIndex) ? playlist
                .getItem(itemIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file behind it, so it is refused for every sound type, not
        // just ringtones.
        if (selectedItem.source.isLive()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the phone ringtone needs a phone radio; notification and alarm sounds still go
        // through on a Wi-Fi-only device. hasTelephony treats a missing TelephonyManager as having
        // telephony, so this blocks only when the phone type is PHONE_TYPE_NONE.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The folder goes along with the item; it is the same playlist.folder that onPrepareDialog
        // puts in front of an asset item's uri to build its asset path.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Builds "title (artist, album, year)" using only the non-empty parts, joined by ", "; for
     * example title "Song", empty artist, album "Live", year "1999" gives "Song (Live, 1999)", and
     * with none of the three it is just "Song". The result is always passed through the
     * listening_to string, so even a null item gives that template filled with an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                String trackTitle = item.title;
                // The brackets are added only when at least one of artist, album or year is
                // present, so a bare title never ends in "()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    // Whichever of artist, album, year comes first gets no leading comma; each
                    // later part is prefixed with ", ", which is why the three branches repeat the
                    // year step.
                    if (hasArtist) {
                        trackTitle += artist;

                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }
                result = trackTitle;
                // Remote items get their uri appended after a space, so a shared message carries
                // the link as well as the title.
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title the uri alone is used; if the uri is also null or empty, result
                // stays the empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Non-null exactly while registered with the LocalBroadcastManager: onStart registers it only
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;


    /**
     * Turns playback service broadcasts into UI changes. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback of another list never moves this
     * screen's seek bar or title. The filter in onStart also carries TRACK_CHANGED, which no
     * branch below handles.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
                intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a null one, so every STATE_CHANGED broadcast must carry
                // the STATE extra holding a PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing needs a full refreshPlaybackUi, which sets the seek bar maximum and
                    // starts the one-second progressUpdater; the blink is stopped so the time
                    // label stays visible.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused only swaps the buttons and starts the blink of the current-time
                    // label; position and title are left as they were.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlink != null) {
                            progressBlink.start();
                        }
                        break;
                    // Preparing takes the new title from the service and puts the bar and time
                    // label at zero while the next track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // onStop clears seekBar, so it is looked up again here. The title is blanked
                    // only when it is not already the no_track text, so the "no track" text set by
                    // refreshPlaybackUi is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the per-row state shown by the adapter
                // follows the service; recyclerView is set in onCreate and is not null here.
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
                // The progress is in the same units as the maximum that refreshPlaybackUi set from
                // getDuration, and TimeFormatter turns the same value into the label text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is Stopped is replaced by "" whenever the title shows anything other than
                // no_track, so a stopped service cannot put a stale title back on screen.
                String nowPlaying = intent
                        .getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a broadcast without the ERROR_MESSAGE
                // extra changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Non-null exactly while registered; onStart subscribes it to the RINGTONE_SET and ERROR
     * broadcasts of SetRingtoneService and onStop removes it.
     */
    private SetRingtoneReceiver ringtoneReceiver;


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioCacheApi loadCallback;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Non-null exactly while registered; onStart subscribes it to the five PlaylistManager
     * broadcasts and onStop removes it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The list shown by the adapter. It can be replaced by a PlaylistManager broadcast or by the
     * service's own instance in onServiceConnected, so code compares lists with isSamePlaylist,
     * not by reference.
     */
    private Playlist playlist;

    /**
     * Handles replies from Audio626077_PlaylistManager. LOADED and EXPANDED take the manager's
     * current playlist and put back the saved repeat and shuffle modes, so the user's stored
     * choice overrides whatever the loaded object holds. NOT_LOADED starts an expansion from the
     * resource arrays, and an ERROR with status ERROR_EXPANDING only hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, because afterwards the comparison would be
                // against the new object. True when the service has no playlist or is playing the
                // old copy of this one.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                // The broadcast carries no playlist; the manager leaves its result in a static
                // slot that savePlaylist and expandPlaylist also write to, so the value read here
                // is whatever was stored there last.
                Playlist newPlaylist = Audio626077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // updateServicePlaylist runs before the list refresh so that, when the service
                    // plays this list, its current track is looked up in the new list and its
                    // playback state is copied over before the rows are drawn.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves here; the EXPAND request asks the manager to save
                    // after expanding through its SAVE_AFTER_EXPANDING extra.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // refreshPlaybackUi does not start the blink, so a service that is paused on
                    // this list gets the blinking time label restarted after the swap.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlink != null) {
                            progressBlink.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy came back, so the list is rebuilt from the resource arrays;
                // the answer arrives as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesExpandedPlaylist = audioService != null && (audioService
                        .getPlaylist() == null || audioService.getPlaylist()
                        .isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio626077_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUsesExpandedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back, so a failed expansion
                // does not leave it spinning.
                hideRefreshButton();
            } else if ("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service alone, when the service plays a list that does not
        // match this one and is not the same playlist as newPlaylist. Otherwise it keeps the
        // current track: the service's current index is trusted if it still points at the
        // service's current item, else that item is searched in newPlaylist by identity and then
        // by uri. Example: service on index 4, item now at index 2 of the new list, so newPlaylist
        // gets current index 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // No current item in the service, so -1 is kept and the isValidIndex
                            // check below leaves newPlaylist's own current index unchanged.
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state, which saveListState later
                // stores as "playerState".
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs when bindService from onStart or playTrack connects. It takes the service from the
     * binder, redraws the controls, and then either hands this playlist to a service that has none
     * or an empty one, or adopts the service's instance when both are the same playlist, so both
     * sides then share one Playlist object. A pending autoplay track or refresh is played last,
     * once both the list and the service exist.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // serviceRef.get() may return null; every later use of audioService in this callback
            // checks for null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlink != null) {
                    progressBlink.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Autoplay is switched off each time the service is handed a list here; playback
                // starts only through the pending-track branch below or a user action.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // After this assignment the activity and the service hold the same object, so
                    // index changes made by the service show up in this list without a broadcast.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the launching intent and is used once, then reset to -1
                // so a later reconnect after onStop and onStart does not play it again;
                // refreshPending is cleared as well so track 0 is not played after it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * A stopped blink may have left the label INVISIBLE partway through a cycle, so the label is
     * forced back to VISIBLE.
     */
    private void stopBlink() {
        if (progressBlink != null && currentTimeView != null) {
            progressBlink.stop();
            currentTimeView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * True while the track info dialog is meant to be on screen. It is saved as
     * "ShowingTrackInfo", guards onPrepareDialog, and in onCreate forces a fresh playlist load
     * with a max age of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * Scroll offset of the track info description; onSaveInstanceState reads it from the live
     * ScrollView and onPrepareDialog scrolls back to it after the dialog is rebuilt.
     */
    int trackInfoScrollY;
    /**
     * Polls the service once a second and reposts itself only while isPlaying is true, so pausing
     * or stopping ends the loop. A position of -1 is passed to the SeekBar, which keeps progress
     * within its range, and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Text of the track info dialog's sections, filled by onAudioLoadResult or the info listeners,
     * shown by onPrepareDialog and kept across recreation through the instance state; a null or
     * empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True for any non-null url that differs from lastHtml. onPrepareDialog fetches stream
     * metadata over the network only when this is true, and otherwise shows the dialog at once
     * with empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * Picks iconColor from the given swatch foreground, or, when it is -1, from the toolbar
     * theme's primary text color if that attribute resolves. iconTint is the theme's secondary
     * text color derived from iconColor, or iconColor itself when no toolbar theme resolves. The
     * transport controls, title and times get iconColor; the shuffle and repeat images get
     * iconTint here whatever their mode, so updateShuffleIndicator and updateRepeatIndicator must
     * run afterwards to show an active mode in iconColor.
     */
    private void applyThemeColors(int newAccentColor) {
        if (newAccentColor != -1) {
            iconColor = newAccentColor;
        } else {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(
                        this, toolbarThemeResId));
            }
        }

        iconTint = iconColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this,
                    toolbarThemeResId), iconColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // This local TextView hides the String field statusText for the rest of the method; the
        // field is not touched here.
        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(iconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes; the list scroll position and
     * playback state go to the separate activity store from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev763908.app1073451.AudioActivity", MODE_PRIVATE);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button is shown only when the caller says playing and the service is playing this
     * playlist, so playback of another list leaves the play button here; exactly one of the two
     * buttons is visible after each call. Both buttons are found lazily and kept in fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 marks "not set yet"; onCreate replaces it with AccentColors.getDefault, and its name is
     * used as the fallback text of share messages.
     */
    int accentColor = -1;

    /**
     * These flags decide which entries onCreateContextMenu adds and onCreateOptionsMenu keeps, and
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Null until playbackConnection connects and again after onDestroy; every use checks for null,
     * or relies on isPlayingThisPlaylist, which is false while it is null.
     */
    private AudioService audioService;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * serviceBound is set by the connection callback; bindPending is set as soon as bindService is
     * called, so onStart does not bind a second time before the callback arrives. onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Scrolls to the "listIndex" that saveListState stored, with 0 as the default; refreshList
     * calls this on every rebuild, so each new list opens at the saved position.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning -1 (no completely visible row, for example an
     * empty list) into 0, together with the playlist's playback state name and current index;
     * commit writes synchronously. playlist.playbackState must not be null when a playlist is
     * present.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through the static current-playlist slot, set before the
     * service is started, because the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.action.SAVE",
                null, Audio626077.this, Audio626077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626077_playlist.json");
        Audio626077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Toast toast = null;

    /**
     * The shared guard of this class: false while unbound, before a playlist exists, or while the
     * service plays a different list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick applies blinkVisible and then flips it; since it starts false, the first tick
     * hides the label and the next shows it. The tick interval is set inside BlinkTimer.
     */
    private BlinkTimer progressBlink = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * absent. This hides the ringtone menu entry and blocks setAsRingtone for ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 means no pending track. onCreate reads it from the "AutoPlayTrack" extra, and refreshList
     * or onServiceConnected consumes it, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, kept only while refreshNeeded holds; null otherwise, so
     * showRefreshButton and hideRefreshButton then skip the action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner should be shown once the options menu exists: showRefreshButton
     * sets it when refreshItem is still null, and onCreateOptionsMenu replays it. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * When true, track 0 is played as soon as a playlist and the service both exist; refreshList
     * and onServiceConnected clear it after use.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Stores a new playlist carrying only the name, load mode, current modes and the class name as
     * id in the manager's static slot, then asks the manager to expand the resource arrays into it
     * and save the result. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows
     * until then.
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio626077_PlaylistManager.class);

        Playlist.PlaylistExpander b1 = new Playlist.PlaylistExpander(this);
        b1.name = "Audio626077/playlist_16";
        b1.loadMode = Playlist.LoadMode.AUTOMATIC;
        b1.shuffleMode = getShuffleMode();
        b1.repeatMode = getRepeatMode();
        // The class name is the id for this list, the same id onCreate gives the resource-built
        // playlist, so both ways of building it produce the same id.
        b1.id = getClass().getName();
        Playlist expandedPlaylist = b1.build();
        Audio626077_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626077_track_files);
        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626077_track_titles);
        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626077_track_descriptions);
        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626077_track_types);
        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626077_playlist.json");
        listIntent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and later only swaps in the current playlist. A pending track then plays only if
     * the service is stopped, or paused on another list, so playback in progress is never
     * interrupted; e.g. with the service playing another list, autoPlayTrack is simply dropped.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio626077);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // A refresh may run before the service is bound; the pending track is then kept for
        // onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // With no autoplay track, only a pending refresh plays anything, and it starts at
            // track 0 under the same stopped-or-paused-elsewhere rule.
            if (!refreshPending)
                return;

            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        refreshPending = false;
    }

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * path the service reports for it; this touches the disk, so CacheStateTask calls it off the
     * main thread.
     */
    private boolean hasCachedFile(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * Reconciles the cache service's records with the files on disk and with current playback, on
     * a background thread started when the cache service connects. The activity field must be set
     * before execute. doInBackground returns whether any record changed, and onPostExecute then
     * redraws the rows; each loop checks isCancelled, so onStop's cancel ends it between items.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {

        Audio626077 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist trackList = activity.playlist;
            boolean changed = false;
            if (trackList != null && activity.cacheService != null) {
                // Files count as reachable only when NetworkState.isWifi() is true, while queued
                // downloads need only isConnected(); a pinned or downloaded file that exists on
                // disk is still treated as missing when isWifi() is false.
                boolean canAccessFiles = NetworkState.isWifi();
                boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another list, its current item is replaced by
                    // AudioItem.empty(), the placeholder every row is then compared against with
                    // matches below.
                    boolean servicePlaylistMatchesTrackList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem servicePlaylistCurrentItem = servicePlaylistMatchesTrackList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem cachedItem = activity.playlist.getItem(index);
                        if (cachedItem != null) {
                            String uri = cachedItem.uri;
                            boolean matchesServicePlaylistCurrentItem = cachedItem.matches(servicePlaylistCurrentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned record whose file is not reachable loses its flag. A
                                // downloaded, unpinned record gets the flag when its file is
                                // reachable and falls back to NONE when it is not; both outcomes
                                // count as a change.
                                if (cacheItem.pinned) {
                                    if (!(canAccessFiles && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canAccessFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // Queued cacheable, non-live items are downloaded now if there is
                                // a connection. Records left as PLAYING or STREAMING for a track
                                // that is not the service's current item of this list are set to
                                // STOPPED, which clears such markers for every other row.
                                if (canDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (cachedItem.isCacheable() && !cachedItem.source.isLive()) {
                                        activity.cacheService.downloadFile(cachedItem.uri);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistMatchesTrackList || !matchesServicePlaylistCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is on gets STREAMING, PLAYING or PAUSED to match
                            // the service; this runs whether or not the cache already holds a
                            // record for that uri.
                            if (servicePlaylistMatchesTrackList && matchesServicePlaylistCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; queueing and playing
                    // states are left alone, and each continue skips a record that needs no change
                    // so changed stays false for it.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem cachedItem = activity.playlist.getItem(index);
                        if (cachedItem != null) {
                            String uri = cachedItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (canAccessFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canAccessFiles && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread; a cancelled task or a pass with no changes leaves the list
            // as it is.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter<?> adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running reconciliation task, cancelled and cleared in onStop.
     */
    private CacheStateTask cacheTask;

    /**
     * Both start at the same constant and are replaced by applyThemeColors at the end of onCreate.
     */
    private int iconColor = -536870913;
    private int iconTint = -536870913;

    /**
     * Play hands this activity's playlist to the service, even if the service was on another list,
     * and starts it at the playlist's current index. Prev and next go through the service only
     * while it plays this list; otherwise they just move the local cursor and redraw, so the next
     * play starts from there. Shuffle toggles and repeat steps through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // getCurrentIndex can return -1 when no track is current, and that value is
                    // then sent as the track index.
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only when audioService is non-null, so the service
                // calls in this branch are not null-checked again.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                    }
                }
            }
        }
    }

    /**
     * The stored preference wins. loadShufflePref returns null only if getPrefs returns null, and
     * otherwise gives the stored name or SEQUENTIAL, so the playlist, service and SEQUENTIAL
     * fallbacks below are reached only in that case.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Switching to SHUFFLE reshuffles the local list. The service's list gets the same mode but is
     * reshuffled only when hasSameTracks says it differs from the list just shuffled, e.g. when
     * onServiceConnected made both fields point at one object. The mode is stored under
     * "PLAYLIST_MODE", and a toast appears only for a non-empty message; the options menu passes
     * null, so it is silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The service is told through setRepeatMode and the local list through its field; the mode is
     * stored under "REPEAT_MODE" for getRepeatMode, and a null message, as from the options menu,
     * gives no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name; with nothing stored the default is OFF.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatPref for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with iconColor; any other mode sets the
     * shuffle drawable with iconTint, the "off" look chosen by applyThemeColors.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
     * drawable, with the two active modes colored iconColor and OFF colored iconTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * The last title text, kept even when no view exists yet; compared with the no_track text to
     * decide when to clear or refill the title, and saved as "StatusText".
     */
    private String statusText;

    /**
     * The text is stored before the view lookup, so it still reaches onSaveInstanceState when the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Cleared by onStop and playTrack; refreshPlaybackUi treats null as "take the title from the
     * service", so clearing it makes the next refresh replace the title.
     */
    private TextView trackTitleView;

    /**
     * Restored from and saved under the "LastBad7Html" key; isNewHtml compares stream urls against
     * it.
     */
    volatile String lastHtml;

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * This is also how currentTimeView gets set, which stopBlink and the blink timer need before
     * they touch the label.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Marks the position as current, reads the row's item through the adapter, and only with both
     * an item and a service hands over the playlist and sends a play intent with that index. When
     * not yet bound, it binds with the same intent; otherwise it refreshes at once. Without a
     * service only the current index changes. recyclerView must be non-null here.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio626077.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes refreshPlaybackUi take the new title from
            // getNowPlayingText.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * pendingRequestCode holds the sound-type code (1 ringtone, 2 notification, 3 alarm), which
     * also serves as the permission request code; pendingTrackType holds the list position. Both
     * are -1 when no request is pending and are cleared after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;

    /**
     * True when the resource arrays describe a list that must be expanded; it decides how onCreate
     * builds the list, whether onStop saves it and whether onRestart syncs it, and is saved as
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * The item whose info is loading; it must be set before showDialog(DIALOG_LOADING) because
     * onPrepareDialog reads it, and it is saved as a parcelable so the load starts again after
     * recreation.
     */
    private AudioItem pendingItem;

    /**
     * These static methods take the activity as an argument and reach its private state; apart
     * from the pass-through below, each resets one field and returns a constant.
     */
    static void showStreamTrackInfo(Audio626077 audio, AudioItem item, StreamMetadata metadata) {
        audio.onAudioLoadResult(item, metadata);
    }

    static int resetTrackInfoScroll(Audio626077 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Audio626077 audio) {
        audio.pendingItem = null;
        return null;
    }

    static InfoLoadTask clearTrackInfoTask(Audio626077 audio) {
        audio.metadataTask = null;
        return null;
    }

    /**
     * Clears the task and pending item right away, then does the dialog work on the handler's
     * thread. Null or empty metadata gives just the item title and no status section; otherwise
     * the song title follows the item title after a blank line (e.g. "Station", blank line,
     * "Song") and the status lists online state, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are cleared so values from an earlier
     * track do not show.
     */
    private void onAudioLoadResult(AudioItem item, StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed loading dialog instead of only hiding it.
                    removeDialog(DIALOG_LOADING);

                    String status;
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        status = "";
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online.
                        String onlineState = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        status =
                                onlineState + newline +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        newline +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) +
                                        newline +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) +
                                        newline +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children; both OK and cancel clear showingTrackInfo. Cancelling the loading dialog
     * cancels any running info task with interruption and clears the pending item, so no result
     * reopens the info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_LOADING);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills five sections, each shown with
     * heading, line and text when its value is non-empty and fully hidden otherwise. For the
     * loading dialog it starts the right loader for pendingItem: a live stream only when its url
     * is new, an asset through an AssetFileDescriptor, and anything else through FileMetadataTask
     * on the uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to the track_has_no_title text; the title
                    // section is never hidden.
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleText.setText(trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog's layout pass; before
                        // the text is laid out the view has no height to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_LOADING) {
            // After recreation pendingItem comes from the saved state, so the load starts again
            // here. With no item, an error runnable is posted instead.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        Audio626077StreamInfoCallback listener = new Audio626077StreamInfoCallback(this, item);
                        CacheLookupTask urlTask = new CacheLookupTask(listener);
                        metadataTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    } else {
                        // The same stream url as last time skips the network lookup and goes
                        // straight to onAudioLoadResult with empty metadata.
                        onAudioLoadResult(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    Audio626077TrackInfoLoadedListener listener = new Audio626077TrackInfoLoadedListener(this, item);
                    boolean useAssetManager = item.isAsset();
                    if (!useAssetManager) {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    } else {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder: folder "tracks"
                            // with uri "a.mp3" opens "tracks/a.mp3", and a null or empty folder
                            // opens the uri as it is.
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                path = path + "/" + uri;
                            } else {
                                path = uri;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio626077PlainTrackInfoRunnable(this, item));
                            }
                        }
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio626077TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The first stage of setting a sound: it records the type code and position, and OK opens the
     * system settings screen for this package with request code 50, whose return lands in
     * onActivityResult. Cancel or back clears the pending values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * The second stage: without WRITE_EXTERNAL_STORAGE it shows a rationale or asks directly,
     * using the type code as the request code so onRequestPermissionsResult can tell the three
     * types apart, and keeps the pending values. With the permission it maps 1, 2, 3 to
     * TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM and calls setAsRingtone; e.g. the alarm menu
     * entry passes 3 and ends with TYPE_ALARM.
     */
    private void handleStoragePermission(final int ringtoneType, final int itemIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackType = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the ringtoneType set at
                                        // the top of this method, so the request code matches the
                                        // type code.
                                        ActivityCompat.requestPermissions(Audio626077.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }

        switch (ringtoneType) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default: {
            }
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Back from the write-settings screen, the grant is checked again; with a pending request it
     * moves on to the storage stage, otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound-type codes from handleStoragePermission; a grant sets the
     * sound for the pending position, and any outcome clears the pending values. Other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Checks the submenu entries that match the current modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and a repeat mode without its own case checks the "off"
     * entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleSubmenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenu != null) {
            SubMenu subMenu = shuffleSubmenu.getSubMenu();
            if (subMenu != null) {
                int shuffleItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem clickTarget = subMenu.findItem(shuffleItem);
                if (clickTarget != null) {
                    clickTarget.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenu != null) {
            SubMenu subMenu = repeatSubmenu.getSubMenu();
            if (subMenu != null) {
                int repeatItem = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK: {
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem clickTarget = subMenu.findItem(repeatItem);
                if (clickTarget != null) {
                    clickTarget.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * A background swatch of -1 leaves the control bar color as it is; the foreground value goes
     * to applyThemeColors, where -1 means using the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBg, int swatchFg) {
        if (swatchBg != -1) {
            toolbarColor = swatchBg;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchFg);
    }

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retained;

    /**
     * Gets the broadcast manager first because onStart registers receivers with it, inflates the
     * controls, wires the buttons and list, and restores saved state. If the manager is not
     * already loading, an expandable list is loaded in the background, while a plain one is built
     * from the resource arrays and shown at once; if the manager is loading, its broadcast
     * supplies the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626077_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With the inflated id left as NO_ID, the stub does not overwrite the id of the
            // inflated root view.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }


        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // True when the info dialog was showing or an info load was in progress before recreation;
        // it forces a playlist load with a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        if (!Audio626077_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626077_track_types, R.array.Audio626077_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                boolean forceDownload = showingTrackInfo || trackInfoPending;
                // The normal max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; a showing or
                // pending info dialog asks for 0 instead.
                long msMaxAge = forceDownload ? 0L : 24L * 60 * 60 * 1000;
                loadPlaylist(msMaxAge);
            } else {
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.name = "Audio626077/playlist_16";
                Playlist.PlaylistExpander tempPlaylist = b.withResources(
                        this,
                        R.array.Audio626077_track_files,
                        R.array.Audio626077_track_titles,
                        R.array.Audio626077_track_descriptions,
                        R.array.Audio626077_track_types);

                tempPlaylist.loadMode = Playlist.LoadMode.AUTOMATIC;
                tempPlaylist.shuffleMode = getShuffleMode();
                tempPlaylist.repeatMode = getRepeatMode();
                tempPlaylist.id = getClass().getName();
                playlist = tempPlaylist.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio626077_track_types,
                        R.array.Audio626077_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Recreated during an expansion: the spinner is shown again so it matches the
            // PLAYLIST_EXPANDED reply still to come.
            if (Audio626077_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme fallback colors before any toolbar swatch arrives;
        // onToolbarSwatchReady applies them again later.
        applyThemeColors(-1);
    }

    /**
     * With the menu item present it swaps in the progress action view; before the menu exists it
     * only sets progressPending so onCreateOptionsMenu can show it later.
     */
    private void showRefreshButton() {
        boolean showProgress;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showProgress = false;
        } else {
            showProgress = true;
        }
        progressPending = showProgress;
    }

    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call because onStop clears it. When the service is
     * missing or on another list, everything is reset to zero with the no_track title and it
     * returns. Otherwise the maximum comes from getDuration, position and total time are shown,
     * the progress poller starts if playing, and a new seek listener replaces the previous one.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int maxSeek = audioService.getDuration();
                seekBar.setMax(maxSeek);

                // The title is taken from the service only when no view is cached, no text is
                // known or it still says no_track, so an error message or other text set elsewhere
                // stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    String totalTime = TimeFormatter.format(duration);
                    setTotalTimeText(totalTime);
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags are handled; the service seeks only while it plays this list, but
            // the time label follows the thumb in any case while a service is bound.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser)
                        return;

                    if (audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    String currentTime = TimeFormatter.format(progress);
                    setCurrentTimeText(currentTime);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the saved JSON file, passing the max age in milliseconds; the
     * answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long messageAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.action.LOAD",
                null, Audio626077.this, Audio626077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME",
                "Audio626077_playlist.json");
        intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", messageAgeMillis);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The static helper decides reachability with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626077_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is kept as an always-shown action with its icon while shareMenuEnabled holds. The
     * refresh item is kept only when refreshNeeded, and a spinner requested before the menu
     * existed is applied now; otherwise refreshItem is set to null so the spinner calls skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu
                    .findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them, so they must
     * stay distinct.
     */
    static final int DIALOG_LOADING = 3;

    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Share builds its text from the service's now-playing text (skipped when it is the no_track
     * text) plus the uri for remote items, else from the local current item, else the accent color
     * name. Refresh saves the list position and starts an expansion. The repeat entries act only
     * with a playlist present; stop acts only when a service is bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem target) {
        int itemHandled = 0;
        switch (target.getItemId()) {
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);

                itemHandled = R.id.share;
                break;
            }
            case R.id.refresh:
                itemHandled = R.id.refresh;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    itemHandled = R.id.repeat_mode_off;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    itemHandled = R.id.repeat_mode_all;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    itemHandled = R.id.repeat_mode_single;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio626077.this, audioService.getClass()));
                }
                itemHandled = R.id.stop;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = R.id.goto_current_track;
                break;
            default:
                break;
        }

        // Any handled item returns true; anything else goes to the superclass.
        return itemHandled != 0 || super.onOptionsItemSelected(target);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise it is not written and a restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        boolean processing = pendingItem != null;
        if (processing) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The running info task is cancelled with interruption so its result does not reach this
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * Binds the playback service once (guarded by serviceBound and bindPending) and the cache
     * service while cacheBound is false, registers the three receivers that onStop removes, and
     * redraws the controls with whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev763908.app1073451.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }


        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev763908.app1073451.Audio626077.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    private int toolbarColor;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position and playback state on every pause, so restoreListScroll finds them
     * when the list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retained = false;
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds both services and removes all receivers. The cached title view and seek bar are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio626077_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Resyncs an expandable list with the manager: status EXPANDED expands again and SAVED reloads
     * with a one-day max age, 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio626077_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Group ids for the row context menu: onCreateContextMenu adds each entry with one of these as
     * group and the list position as item id, and onContextItemSelected switches on the group and
     * uses the item id as the row index; the shown onCreateContextMenu adds five of them.
     */
    private static final int AUDIO_ITEM_PLAY_RESOURCE_INDEX = 14;
    private static final int AUDIO_ITEM_STREAM_ONLY_RESOURCE_INDEX = 15;
    private static final int AUDIO_ITEM_TRACK_INFO_RESOURCE_INDEX = 6;
    private static final int AUDIO_ITEM_CACHE_RESOURCE_INDEX = 11;
    private static final int AUDIO_ITEM_DOWNLOAD_RESOURCE_INDEX = 12;
    private static final int AUDIO_ITEM_DOWNLOAD_CANCEL_RESOURCE_INDEX = 13;
    private static final int AUDIO_ITEM_SEEK_RESOURCE_INDEX = 18;
    private static final int AUDIO_ITEM_PAUSE_RESOURCE_INDEX = 16;
    private static final int AUDIO_ITEM_STOP_RESOURCE_INDEX = 17;
    private static final int AUDIO_ITEM_DELETE_RESOURCE_INDEX = 19;
    private static final int AUDIO_ITEM_SHARE_RESOURCE_INDEX = 4;
    private static final int AUDIO_ITEM_ALARM_RESOURCE_INDEX = 3;
    private static final int AUDIO_ITEM_NOTIFICATION_RESOURCE_INDEX = 2;
    private static final int AUDIO_ITEM_RINGTONE_RESOURCE_INDEX = 1;

    /**
     * A negative position, such as -1 for a row that has no position, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * On connect the cache file is opened, then the reconciliation task is started, which reads
     * the cache records, and then the merge of the older cache file is queued. On disconnect only
     * the flag and loadCallback are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.openFile("audio_cache.dat");
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio626077.this;
            cacheTask.execute();
            cacheService.queueMergeAndDelete("Audio626077_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadCallback = null;
        }
    };

    /**
     * The item id is the list position set by onCreateContextMenu and the group picks the action;
     * an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem target) {
        int menuIndex = target.getItemId();
        if (-1 != menuIndex) {
            switch (target.getGroupId()) {
                case AUDIO_ITEM_SHARE_RESOURCE_INDEX: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem playlistItem = this.playlist.getItem(menuIndex);
                            if (playlistItem != null) {
                                String message = buildNowPlayingText(playlistItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AccentColors.getName(this, accentColor));
                                }

                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Each sound type first needs the write-settings grant and then the storage
                // permission; both stages carry the type code and position through the pending
                // fields.
                case AUDIO_ITEM_ALARM_RESOURCE_INDEX: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, menuIndex);
                        } else {
                            requestWriteSettingsPermission(3, menuIndex);
                        }
                    }
                    break;
                }
                case AUDIO_ITEM_NOTIFICATION_RESOURCE_INDEX: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, menuIndex);
                        } else {
                            requestWriteSettingsPermission(2, menuIndex);
                        }
                    }
                    break;
                }
                case AUDIO_ITEM_RINGTONE_RESOURCE_INDEX: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, menuIndex);
                        } else {
                            requestWriteSettingsPermission(1, menuIndex);
                        }
                    }
                    break;
                }
                // Deleting goes through the bound cache service when there is one, and otherwise
                // through a DELETE intent that starts the service.
                case AUDIO_ITEM_DELETE_RESOURCE_INDEX: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuIndex);
                        if (item != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev763908.app1073451.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteCachedFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Pause only takes effect when that row is the current track of the list the
                // service is playing.
                case AUDIO_ITEM_PAUSE_RESOURCE_INDEX: {
                    if (audioService != null && this.playlist != null) {
                        boolean servicePlaylistMatchesTrackList = this.playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        if (servicePlaylistMatchesTrackList && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio626077.this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                }
                case AUDIO_ITEM_DOWNLOAD_CANCEL_RESOURCE_INDEX: {
                    if (this.playlist != null && cacheService != null) {
                        AudioItem item = this.playlist.getItem(menuIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Resets that row's cached size to 0 through the cache service, and when the row
                // is the current track of the playing list also seeks the service to 0; the rows
                // are redrawn only if something was changed.
                case AUDIO_ITEM_SEEK_RESOURCE_INDEX: {
                    if (audioService != null && this.playlist != null) {
                        boolean servicePlaylistMatchesTrackList = this.playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        boolean updateItemStatus = false;
                        if (servicePlaylistMatchesTrackList && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(this.playlist.getItemUri(menuIndex), 0);
                            }
                            updateItemStatus = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(this.playlist.getItemUri(menuIndex), 0);
                            updateItemStatus = true;
                        }

                        if (updateItemStatus) {
                            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case AUDIO_ITEM_PLAY_RESOURCE_INDEX:
                case AUDIO_ITEM_STREAM_ONLY_RESOURCE_INDEX: {
                    playTrack(menuIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case AUDIO_ITEM_TRACK_INFO_RESOURCE_INDEX: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuIndex);
                        if (item != null) {
                            pendingItem = item;
                            showDialog(DIALOG_LOADING);
                        }
                    }
                    break;
                }
                // Builds a play PendingIntent for AudioService carrying the index, playlist id,
                // manager action prefix, title, and a nested PendingIntent that reloads the saved
                // playlist, then starts a download with autoplay, directly or through a DOWNLOAD
                // intent. Each PendingIntent gets its own IdGenerator request code so neither
                // replaces the other.
                case AUDIO_ITEM_CACHE_RESOURCE_INDEX: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuIndex);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null,
                                    Audio626077.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", menuIndex);
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio626077_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio626077_PlaylistManager.createLoadIntent(this, "Audio626077_playlist.json");
                            playIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without autoplay, for cacheable items that are not live streams only.
                case AUDIO_ITEM_DOWNLOAD_RESOURCE_INDEX: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuIndex);
                        if (item != null && item.isCacheable() && !item.source.isLive()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.downloadFile(item.uri);
                            }
                        }
                    }
                    break;
                }
                // Stop, like pause, applies only when that row is the current track of the list
                // the service is playing.
                case AUDIO_ITEM_STOP_RESOURCE_INDEX: {
                    if (audioService != null && this.playlist != null) {
                        boolean servicePlaylistMatchesTrackList = this.playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        if (servicePlaylistMatchesTrackList && this.playlist.isCurrentIndex(menuIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playerIntent = new Intent(audioService.getStopAction(), null,
                                    Audio626077.this, audioService.getClass());
                            startService(playerIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(target);
            }

            return true;
        }
        return super.onContextItemSelected(target);
    }

    /**
     * The row's title becomes the header, or a generic title when no item exists; the ringtone
     * entry also needs telephony, and every entry carries the row position as its item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_ITEM_TRACK_INFO_RESOURCE_INDEX, position, 0,
                        R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(AUDIO_ITEM_RINGTONE_RESOURCE_INDEX, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_ITEM_NOTIFICATION_RESOURCE_INDEX, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_ITEM_ALARM_RESOURCE_INDEX, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_ITEM_SHARE_RESOURCE_INDEX, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private int displayRotation = -1;

    /**
     * The info load currently running; replaced by onPrepareDialog and cancelled when the loading
     * dialog is cancelled or the activity is destroyed.
     */
    private InfoLoadTask metadataTask;
    /**
     * Created with the activity, on the thread that constructs it; info loaders post their results
     * through it so dialog work runs there.
     */
    private final Handler handler = new Handler();

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage makes setAsRingtone refuse with a
     * toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

}
