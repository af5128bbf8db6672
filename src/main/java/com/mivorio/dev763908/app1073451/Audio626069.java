/*
 * Shows one activity's playlist in a RecyclerView and drives playback through a bound
 * AudioService. The play/pause buttons, seek bar, track title and shuffle/repeat indicators follow
 * the service through local broadcasts that AudioServiceReceiver handles. The playlist is built
 * straight from resource arrays; when it is expandable, it comes instead from
 * Audio626069_PlaylistManager, which loads, expands and saves a JSON file and reports back to
 * PlaylistManagerReceiver. A second bound AudioCacheService serves the download entries of the
 * context menu, and on connect CacheSyncTask matches cache entries against files and playback
 * state. Bindings and receivers are set up in onStart and released in onStop, so most code checks
 * the service fields for null first.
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

public class Audio626069 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;


	/**
	 * Text for the track info dialog (id 2). showTrackInfo fills these fields or onCreate restores
	 * them from the saved state, and onPrepareDialog reads them when it builds each section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's scroll view. onSaveInstanceState records it and
	 * onPrepareDialog posts it back, so after recreation the description reopens at the same
	 * place.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up. It is saved as
	 * a Parcelable, and a non-null value in onCreate marks track info as being shown.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata load. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared through clearTrackInfoTask or showTrackInfo.
	 */
	InfoLoadTask infoTask;
	/**
	 * A live item whose uri equals this value skips the stream lookup in onPrepareDialog and shows
	 * empty metadata. Being volatile, a write made on one thread is visible to reads on another.
	 */
	volatile String lastBadHtml;



	/**
	 * Request (1 ringtone, 2 notification, 3 alarm) and playlist index held across the permission
	 * dialogs and the settings screen. -1 in either field means nothing is pending, and every exit
	 * path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	private View trackInfoView;
	/**
	 * True when the playlist goes through the playlist manager instead of straight from resources.
	 * onStop saves it and onRestart reloads or re-expands it only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, track 0 is played once both the playlist and the service exist. refreshAdapter and
	 * the playback connection consume the flag and clear it.
	 */
	private boolean autoPlayPending;
	private boolean resumed;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item. It stays null until onCreateOptionsMenu runs, and also when that method
	 * removes the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner made before the menu existed.
	 * onCreateOptionsMenu applies it, and it is carried across recreation.
	 */
	private boolean startProgress;
	/**
	 * Whether the options menu keeps the refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and it is saved so a recreated activity can tell.
	 */
	boolean showingTrackInfo;
	/**
	 * Last text given to the track title, kept even when the view is missing. Code compares it
	 * with the no_track string to decide whether to overwrite or blank the title.
	 */
	private String statusText;

	/**
	 * The activity's playlist. It is replaced by lists loaded or expanded by the manager, and by
	 * the service's own instance when both hold the same tracks on connect.
	 */
	private Playlist playlist;
	/**
	 * Holds the boolean that bindService returned, so it stays false when the cache service could
	 * not be bound.
	 */
	private boolean cacheBound;

	private CacheSyncTask cacheTask;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private AudioCacheService cacheService;
	private AudioCacheApi pendingConnection;

	/**
	 * Set by the playback connection and cleared in onDestroy. Until the first connection it is
	 * null, so callers test it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	int accentColor = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so a new message replaces the text of the current one instead of
	 * queuing another toast.
	 */
	private Toast toast = null;

	private static MivorioActivity.NavigationHelper parentCheck = new MivorioActivity.NavigationHelper();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * serviceBound becomes true on connect. bindRequested blocks a second bindService in onStart
	 * while a bind from playTrack or an earlier onStart is still pending. onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These switches gate the context menu entries and their handlers, and the share button in the
	 * options menu. All start as true.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareButton = true;
	/**
	 * Toggled on each blinker tick to flash the current time while playback is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it is tied to that thread's Looper and
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int rotation = -1;
	/**
	 * Track index from the starting intent's AutoPlayTrack extra, with -1 meaning none. It is
	 * played and reset once a playlist and the service are both ready.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Static forwarders that act on the given instance. Each clear helper stores its value and
	 * returns it (0 or null), so a caller can use it in an expression.
	 */
	static void showStreamTrackInfo(Audio626069 audio, AudioItem item, StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	static int resetTrackInfoScroll(Audio626069 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Audio626069 audio) {
		audio.pendingItem = null;
		return null;
	}

	static InfoLoadTask clearTrackInfoTask(Audio626069 audio) {
		audio.infoTask = null;
		return null;
	}

	/**
	 * Builds the share text for one item inside the listening_to string. With a title it appends
	 * the non-empty album, artist and year in parentheses, plus the uri for remote items. With no
	 * title, only the uri is used.
	 */
	private String describeItem(AudioItem item) {
		String ret = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Example: title "Song", album empty, artist "Band", year "1999" gives "Song
				// (Band, 1999)". With album "LP" and the same artist and year it gives "Song (LP,
				// Band, 1999)". With none of the three, the title stays bare.
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					} else {
						if (haveArtist)
							title += artist;
						if (haveYear)
							title += (haveArtist ? ", " : "") + year;
					}
					title += ")";
				}
				ret = title;
				// Remote items get their uri appended after a space, so the shared text carries
				// the source address.
				if (item.isRemote()) {
					if (ret.length() > 0)
						ret += " ";
					ret += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					ret = item.uri;
			}
		}
		return getString(R.string.listening_to, ret);
	}

	/**
	 * Second step of setting a sound, after write-settings access has been confirmed. It needs
	 * WRITE_EXTERNAL_STORAGE. When that is missing, it either explains first or requests it
	 * directly, using requestCode as the permission request code. When it is granted, it calls
	 * setRingtone at once.
	 */
	private void handleStorageAction(int requestCode, int arg) {
		// Stored first so the dialog listeners and onRequestPermissionsResult can recover the
		// request type and track index after control leaves this method.
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The system reports true here when the user has denied the permission before, so a
			// confirm dialog explains the request before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
							// Uses the stored code so the permission result arrives with the same
							// value (1 to 3), which onRequestPermissionsResult maps back to a
							// sound type.
							ActivityCompat.requestPermissions(Audio626069.this, permissions, pendingRequestCode);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
						break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(message, onClick, onCancel);
			} else {
				String permissions[] = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			// Same mapping as the context menu groups and onRequestPermissionsResult: 1 ringtone,
			// 2 notification, 3 alarm. Any other code sets nothing, but the pending state is still
			// cleared below.
			switch (requestCode) {
			case 1:
				setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(arg, RingtoneManager.TYPE_ALARM);
				break;

			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds as its max-age extra. The outcome comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.action.LOAD", null, this, Audio626069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626069_playlist.json");
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Final step of the track info flow. It clears the pending load state at once, then on the
	 * handler's thread removes the progress dialog, fills the dialog fields and shows dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String sep = System.getProperty("line.separator");
					String shoutcast = "";
					// The comparison is by reference, so only the exact instance returned by
					// empty() counts as no metadata. Stream metadata adds the song title after a
					// blank line and a block with status, listeners, peak, max and bitrate, one
					// per line.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
						else
							trackInfoTitle = item.title;
						shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// This path fills only the title, stream block and description. Clearing
					// artist, album and year makes onPrepareDialog hide those sections instead of
					// showing values left from an earlier track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button. SEQUENTIAL resets the icon and uses themedColor; SHUFFLE keeps the
	 * current icon and uses primaryColor. Any other mode resets icon and tint, then returns before
	 * the shared tint line.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int color;
			switch (mode) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = themedColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist, then to the service's copy, then updates
	 * the indicator and stores it under PLAYLIST_MODE so getShuffleMode reads it later. The
	 * service copy is reshuffled only when hasSameTracks is false against the local list, or when
	 * there is no local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean doShuffle;
				if (playlist != null)
					doShuffle = !serviceList.hasSameTracks(playlist);
				else
					doShuffle = true;
				if (doShuffle)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes the preference synchronously, so an immediate getShuffleMode already sees
		// the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Picks the repeat icon and tint per mode: OFF shows the plain icon in themedColor, ONE_TRACK
	 * the single-track icon in primaryColor, ALL_TRACKS the plain icon in primaryColor. Any other
	 * mode resets and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = themedColor;
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the activity's playlist, the indicator and the REPEAT_MODE
	 * preference. The optional message is shown as a toast only when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. Back or
	 * a tap outside goes to onCancel instead, so callers must reset pending state in both places.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * showPlay true means the pause button is visible and play is hidden. That happens only while
	 * playing and while the service holds this playlist, so when another playlist is playing this
	 * screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlay;
		if (playing)
			showPlay = isPlayingThisPlaylist();
		else
			showPlay = false;
		// The view is looked up lazily and cached. onStop does not clear playButton or
		// pauseButton, so the cached references live as long as the activity.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True when html is non-null and differs from lastBadHtml. When lastBadHtml is null, any
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of setting a sound on devices that gate system settings. It records the request,
	 * then after confirmation opens the write-settings screen for this package with request code
	 * 50. onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The settings screen is scoped to one app through a package: uri naming this
					// application's package.
					intent.setData(Uri.parse("package:com.mivorio.dev763908.app1073451"));
					startActivityForResult(intent, 50);
				}
				break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
				}
			}
		};

		DialogInterface.OnCancelListener confirmCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(message, confirmClick, confirmCancel);
	}

	/**
	 * Null or empty text is ignored. Otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * primary -1 means derive the primary color from the toolbar theme's primary text color; any
	 * other value is used directly. themedColor is the theme's secondary text color and falls back
	 * to primaryColor when the theme attribute resolves to 0. Playback controls and times take
	 * primaryColor, and the two mode indicators take themedColor.
	 */
	private void applyToolbarColors(int primary) {
		if (primary == -1) {
			int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeStyle != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeStyle));
			}
		} else {
			primaryColor = primary;
		}
		themedColor = primaryColor;
		int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeStyle != 0) {
			themedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeStyle), primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(primaryColor);
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(primaryColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null)
			txt.setTextColor(primaryColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not live. For TYPE_RINGTONE it also needs telephony. It then hands the item, its
	 * folder and the type to SetRingtoneService. Each failed check shows its own long toast.
	 */
	private void setRingtone(int pos, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos))
					item = playlist.getItem(pos);
				if (item != null) {
					if (!item.source.isLive()) {
						// Only the ringtone type needs a phone radio; notification and alarm
						// sounds pass this check on any device.
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String obj = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, obj, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String txt = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String txt) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(txt);
	}

	/**
	 * Selects the track, then continues only if the adapter can return an item at that index and
	 * the service is known. It hands over this playlist, sends a PLAY intent with the index, and
	 * either binds or refreshes the seek bar.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem cur = null;
		if (adapter != null)
			cur = (AudioItem) adapter.getItem(index);
		if (cur != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio626069.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// The explicit startService keeps playback running apart from the binding. The bind
			// here sets bindRequested so onStart does not bind a second time.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	private void setCurrentTimeText(String txt) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(txt);
	}

	/**
	 * Returns "audio_event": the lower-cased literal plus a suffix.
	 */
	private static String getEventPrefix() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display label. Any other value throws
	 * IllegalArgumentException, so callers pass only the alarm, notification or ringtone
	 * constants.
	 */
	private String getSoundTypeName(int typeId) {
		int name;
		switch (typeId) {
		case RingtoneManager.TYPE_ALARM:
			name = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + typeId);
		}
		return getString(name);
	}

	/**
	 * statusText is recorded before the view lookup, so the text still reaches onSaveInstanceState
	 * and the later no_track comparisons even if the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Publishes a playlist descriptor carrying the current modes as the manager's current
	 * playlist. It then asks the manager to expand it from the four resource arrays and save the
	 * result to the JSON file. The refresh spinner stays on until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status turns it off.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626069_PlaylistManager.class);
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.name = "Audio626069/playlist_9";
		ex.loadMode = Playlist.LoadMode.AUTOMATIC;
		ex.shuffleMode = getShuffleMode();
		ex.repeatMode = getRepeatMode();
		// The class name is the playlist id here and in onCreate, so lists built either way carry
		// the same id.
		ex.id = getClass().getName();
		Audio626069_PlaylistManager.setCurrentPlaylist(ex.build());
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626069_track_files);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626069_track_titles);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626069_track_descriptions);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626069_track_types);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626069_playlist.json");
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		enableRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * scroll position. A pending autoplay (a specific track, or track 0) plays only when the
	 * service is stopped, or paused on a different playlist. Either flag is cleared whether or not
	 * it played.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this, playlist,
						R.layout.audio_list_row_audio626069));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			restoreListPosition();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					Playlist cur = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(cur);
					// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
					// !samePlaylist). Example: paused on this same playlist gives false, so the
					// user's paused session is not restarted.
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					Playlist cur = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSamePlaylist(cur);
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * A named preference file for the modes, separate from the activity-private getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev763908.app1073451.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because loadRepeatMode supplies OFF as the default, the
	 * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode ret = loadRepeatMode();
		if (ret == null) {
			if (playlist != null)
				ret = playlist.repeatMode;
			else if (audioService != null)
				ret = audioService.getRepeatMode();
			else
				ret = Playlist.RepeatMode.OFF;
		}
		return ret;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret = loadShuffleMode();
		if (ret == null) {
			if (playlist != null)
				ret = playlist.shuffleMode;
			else if (audioService != null)
				ret = audioService.getShuffleMode();
			else
				ret = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return ret;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not one of the
			// constant names. Values come only from mode.name() in setRepeatMode.
			String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			ret = Playlist.RepeatMode.valueOf(key);
		}
		return ret;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode ret = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			ret = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return ret;
	}

	/**
	 * Scrolls to the saved first visible row, or to row 0 when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences ps = getPreferences(Context.MODE_PRIVATE);
		if (ps != null) {
			int index = ps.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible; 0 is stored then so the restore step never
			// scrolls to -1.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences ps = getPreferences(Context.MODE_PRIVATE);
			if (ps != null) {
				SharedPreferences.Editor ed = ps.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the local playlist is missing. Otherwise it asks whether
	 * the service's playlist is the same as this one.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean ret;
		if (audioService != null && playlist != null)
			ret = playlist.isSamePlaylist(audioService.getPlaylist());
		else
			ret = false;
		return ret;
	}

	/**
	 * Settings.System.canWrite exists only from API 23, and earlier versions have no runtime
	 * check, so true is returned there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(this);
		return result;
	}

	/**
	 * PHONE_TYPE_NONE means the device has no phone radio. A missing TelephonyManager is treated
	 * as having telephony.
	 */
	private boolean hasTelephony() {
		boolean ret;
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr != null)
			ret = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		else
			ret = true;
		return ret;
	}

	private static boolean isExternalStorageMounted() {
		boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}

	/**
	 * With the menu item present, its action view becomes the progress layout. Otherwise
	 * startProgress defers the spinner until onCreateOptionsMenu finds the item.
	 */
	private void enableRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void disableRefreshAction() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		startProgress = false;
	}

	/**
	 * Re-finds the seek bar on each call. With no service, or with the service on another
	 * playlist, it resets everything to a no-track state. Otherwise it syncs max, position, times
	 * and title from the service, starts periodic updates while playing, and installs the drag
	 * listener.
	 */
	private void updateSeekBarState() {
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
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					time = audioService.getDuration();
					if (time != -1)
						setTotalTimeText(TimeFormatter.format(time));
					else
						setTotalTimeText("0:00");
					// The updater is posted on the seek bar, so it runs on the UI thread and
					// reschedules itself every 1000 ms until the service stops playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// fromUser excludes the setProgress calls from the updater and
								// from broadcasts, so only a drag seeks. The label follows the
								// drag even when the service plays another playlist.
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist())
										audioService.seekTo(progress);
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylistToFile() {
		Intent intent = new Intent("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.action.SAVE", null, this, Audio626069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.FILENAME", "Audio626069_playlist.json");
		// The playlist is handed over through the static setCurrentPlaylist slot, not in the
		// intent, so it is set before startService.
		Audio626069_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Blinking may have left the time view INVISIBLE, so it is forced visible after the blinker
	 * stops.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the playing track selected when both lists match.
	private void applyToService(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkState();
				// When the service's list does not match the activity's current one, the new list
				// is adopted only if it holds the same tracks as the service's list. Otherwise the
				// method returns and the service keeps its own list.
				if (!serviceList.matches((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newList))
						return;
					int playingIndex = serviceList.getCurrentIndex();
					// Keeps the service's index when it still points at the service's current
					// item. If not, it searches the new list for that item, first by item and then
					// by uri. Example: the service plays an item its list now has at -1, and
					// indexOf finds it at 2 in the new list, so the new list's current index
					// becomes 2.
					if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingIndex = newList.indexOf(playingItem);
							if (playingIndex == -1)
								playingIndex = newList.indexOfUri(playingItem.uri);
						} else {
							playingIndex = -1;
						}
					}
					if (newList.isValidIndex(playingIndex))
						newList.setCurrentIndex(playingIndex);
				}
				// Copying the service's playback state keeps the row display and the seek bar
				// consistent with what is actually playing.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected boolean isParentReachable() {
		boolean ret = parentCheck.isReachable(this, "material");
		return ret;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio626069_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Code 50 is the return from the write-settings screen. canWrite is checked again instead of
	 * the result code. If access was granted and a request is pending, the storage permission step
	 * follows; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1)
					handleStorageAction(pendingRequestCode, pendingRequestArg);
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control bar buttons. Play hands this playlist to the service and starts its
	 * current index (0 with no playlist). Pause and stop forward to the service. Prev and next
	 * forward only when the service plays this playlist; otherwise they just move the local
	 * selection and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio626069.this, audioService.getClass());
					int track;
					if (playlist != null)
						track = playlist.getCurrentIndex();
					else
						track = 0;
					intent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventPrefix();
					getActivityTitleForAnalytics();

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio626069.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio626069.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio626069.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio626069.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Shuffle toggles between the two modes, and each change shows a toast naming the
				// new state.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		boolean handled = false;
		int track = item.getItemId();
		// Each context item's id is the track index and its group id is the action (see
		// onCreateContextMenu). An id of -1 or an unknown group falls through to the superclass.
		if (track != -1) {
			handled = true;
			switch (groupId) {
			case 1: {
				if (showRingtoneItem) {
					// Setting a sound takes up to three steps: write-settings access, then storage
					// permission, then setRingtone. Each step can stop and resume from a callback.
					if (canWriteSettings())
						handleStorageAction(1, track);
					else
						requestWriteSettingsPermission(1, track);
				}
				break;
			}

			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(track);
					if (item2 != null) {
						// pendingItem is set before showDialog(3) because onPrepareDialog reads it
						// to start the metadata load.
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;

			case 2: {
				if (showNotificationItem) {
					if (canWriteSettings())
						handleStorageAction(2, track);
					else
						requestWriteSettingsPermission(2, track);
				}
				break;
			}

			case 3: {
				if (showAlarmItem) {
					if (canWriteSettings())
						handleStorageAction(3, track);
					else
						requestWriteSettingsPermission(3, track);
				}
				break;
			}

			case 4: {
				if (showShareItem) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(track);
						if (selected != null) {
							String description = describeItem(selected);
							if (description.length() == 0)
								description = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}

			case 11:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(track);
					if (selected == null)
						break;
					if (selected.isCacheable()) {
						if (!selected.source.isLive()) {
							// Separate request codes from IdGenerator keep each PendingIntent
							// distinct. Intents that compare equal and share a request code would
							// otherwise map to the same PendingIntent and overwrite each other's
							// extras.
							int uniqueId = IdGenerator.next();
							Playlist pl = playlist;
							String title = selected.title;
							Intent retryIntent = new Intent("com.mivorio.dev763908.app1073451.audio.action.PLAY", null, this, AudioService.class);
							retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TRACK_INDEX", track);
							retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
							if (pl != null)
								retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_ID", pl.id);
							retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_MANAGER_PREFIX", Audio626069_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.TITLE", title);
							// Carries a PendingIntent that reloads this playlist file, along with
							// the play request that runs when the download finishes.
							Intent loadIntent = Audio626069_PlaylistManager.createLoadIntent(this, "Audio626069_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							retryIntent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYLIST_LOAD_INTENT", loadPending);
							PendingIntent actionIntent = PendingIntent.getService(this, uniqueId, retryIntent, 0);
							if (actionIntent != null) {
								// The bound cache service is called directly when connected.
								// Otherwise a DOWNLOAD intent with autoplay starts the service.
								if (cacheService != null) {
									cacheService.startDownload(selected.uri, false, true, actionIntent);
								} else {
									Intent intent3 = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent3.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", selected.uri);
									intent3.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", true);
									intent3.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY_INTENT", actionIntent);
									this.startService(intent3);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				if (playlist == null)
					break;
				AudioItem it = playlist.getItem(track);
				if (it != null && it.isCacheable() && !it.source.isLive()) {
					// Same download path without autoplay, for cacheable items that are not live
					// streams.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", it.uri);
						intent.putExtra("com.mivorio.dev763908.app1073451.extra.AUTOPLAY", false);
						this.startService(intent);
					} else {
						cacheService.downloadFile(it.uri);
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist == null || cacheService == null)
					break;
				AudioItem it2 = playlist.getItem(track);
				if (it2 != null)
					cacheService.cancelDownload(it2.uri);
				break;

			case 15:
			// Both groups simply play the chosen track.
			case 14: {
				int index = track;
				playTrack(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case 16:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track.
					boolean canSelect = sameList && playlist.isCurrentIndex(track);
					if (canSelect) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio626069.this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: {
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean canSelect = sameList && playlist.isCurrentIndex(track);
					if (canSelect) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio626069.this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 18:
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean refresh;
					boolean canSelect = sameList && playlist.isCurrentIndex(track);
					if (canSelect) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// For the current track this rewinds playback to 0 and sets the cached
						// size to 0. Other tracks get only the size reset, and only when the cache
						// service is bound. The list is redrawn whenever something changed.
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getItemUri(track), 0);
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(track), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist == null)
					break;
				AudioItem it3 = playlist.getItem(track);
				if (it3 == null)
					break;
				// Deletes the cached copy directly through the bound service, or through a DELETE
				// intent when it is not bound.
				if (cacheService == null) {
					Intent intent = new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev763908.app1073451.extra.FROM_URI", it3.uri);
					this.startService(intent);
				} else {
					cacheService.deleteCachedFile(it3.uri);
				}
				break;

			default:
				handled = false;
				break;
			}
		}
		if (!handled)
			return super.onContextItemSelected(item);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio626069_activity_title);
		// The controls layout is inflated into the stub before any of its buttons are looked up.
		// If inflation returns null the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Audio626069.this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Audio626069.this);
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(Audio626069.this);
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(Audio626069.this);
		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(Audio626069.this);
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(Audio626069.this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
			accentColor = AccentColors.getDefault(this);
		// Distinct from the showingTrackInfo field. It also becomes true when an info load was
		// pending, and then the playlist load below uses a max age of 0.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys here must match those written in onSaveInstanceState exactly, including
			// this spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The AutoPlayTrack extra defaults to -1, meaning no track is requested.
			autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is made; that run's
		// broadcast will deliver the playlist.
		if (!Audio626069_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio626069_track_types,
					R.array.Audio626069_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours. A max age of 0 is used when a track info dialog is
				// shown or pending.
				long maxAge;
				if (!showingTrackInfo && !showTrackInfo)
					maxAge = 86400000L;
				else
					maxAge = 0;
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
				ex.name = "Audio626069/playlist_9";
				ex = ex.withResources(
						this,
						R.array.Audio626069_track_files,
						R.array.Audio626069_track_titles,
						R.array.Audio626069_track_descriptions,
						R.array.Audio626069_track_types);
				ex.loadMode = Playlist.LoadMode.AUTOMATIC;
				ex.shuffleMode = getShuffleMode();
				ex.repeatMode = getRepeatMode();
				ex.id = getClass().getName();
				playlist = ex.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the expandable flag is computed here. After recreation it comes
			// from the saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio626069_track_types,
						R.array.Audio626069_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is mid-expansion, the spinner is shown (or deferred) until the
			// expanded broadcast arrives.
			if (Audio626069_PlaylistManager.isExpanding(this))
				enableRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Managed dialogs are created once per id. The inflated view is kept in trackInfoView
			// so onPrepareDialog can refill it each time the dialog is shown.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					});

			dialog = builder
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			// An indeterminate progress dialog shown while track info loads.
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running load and removes the dialog, so it is rebuilt
					// fresh the next time id 3 is shown.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		// With showShareButton set, the share item is pinned to the action bar with an icon.
		// Otherwise it is removed.
		if (showShareButton) {
			MenuItem item = menu.findItem(R.id.share);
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
		// The refresh item is kept only when needRefreshAction is set. A spinner requested before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
				enableRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {
		// Stops any metadata load and drops the service reference. The binding itself is released
		// in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		// The list position is saved before expanding, so refreshAdapter can scroll back to it
		// when the expanded list arrives.
		if (id == R.id.refresh) {
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (id == R.id.share) {
			String description = "";
			// Share text prefers the service's now-playing text, ignoring no_track, and adds the
			// uri for remote items. Without a track it describes the local current item. An empty
			// result falls back to the accent color's name.
			if (audioService != null && audioService.hasTrack()) {
				String track = audioService.getNowPlayingText();
				if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
					description = getString(R.string.listening_to, track);
				AudioItem i = audioService.getCurrentItem();
				if (i != null && i.isRemote()) {
					if (description.length() > 0)
						description += " ";
					description += i.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
			if (description.length() == 0)
				description = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(intent);
			handled = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Audio626069.this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.repeat_mode_all) {
			// The repeat choices here need a local playlist; without one the item falls through to
			// the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		resumed = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its text is non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView txt = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (txt != null)
					txt.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				View item = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (txt != null) {
						txt.setText(trackInfoArtist);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (txt != null)
						txt.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txt = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (txt != null) {
						txt.setText(trackInfoAlbum);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (txt != null)
						txt.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txt = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (txt != null) {
						txt.setText(trackInfoYear);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (txt != null)
						txt.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (txt != null) {
						txt.setText(trackInfoShoutcast);
						txt.setVisibility(View.VISIBLE);
					}
				} else {
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (txt != null)
						txt.setVisibility(View.GONE);
				}
				item = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txt = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (item != null)
						item.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (txt != null) {
						txt.setText(trackInfoDescription);
						txt.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so scrollTo runs after the new text has been laid out; an
							// immediate scroll would have no content height to move through.
							scroll.post(new Runnable() {
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (item != null)
						item.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (txt != null)
						txt.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Starts the background lookup that feeds showTrackInfo. Which loader runs depends on
			// whether the item is a live stream, an asset or another source. With no pending item,
			// an error runnable is posted instead.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live uri equal to lastBadHtml skips the network lookup and shows the
					// dialog with empty metadata.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						Audio626069StreamInfoCallback listener = new Audio626069StreamInfoCallback(this, item);
						CacheLookupTask task = new CacheLookupTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio626069TrackInfoLoadedListener listener = new Audio626069TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						infoTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path;
							// Assets live under the playlist folder when one is set. Example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3", while an empty
							// folder opens "a.mp3" as is.
							if (folder != null && !"".equals(folder))
								path = folder + "/" + uri;
							else
								path = uri;
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ex) {
							// If the asset cannot be opened, the load state is cleared and plain
							// item info is shown instead.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new Audio626069PlainTrackInfoRunnable(this, item));
						}
					} else {
						// Items that are neither live nor assets are read by uri with the file
						// metadata task.
						FileMetadataTask task = new FileMetadataTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null)
					handler.post(new Audio626069TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem child = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null)
					child.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
				// default is placed next to OFF, so any unexpected mode checks the "off" item.
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			// Codes 1 to 3 come from handleStorageAction. pendingRequestArg supplies the track
			// index that was recorded before the request.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Pending state is cleared whatever the outcome, including for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced on restart. An EXPANDED status triggers another
		// expansion, and a SAVED status loads the file with a 24-hour max age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio626069_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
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
		resumed = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the key is left out, and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is refreshed from preferences each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags together keep onStart from binding twice. A bind requested from playTrack
		// counts as well.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev763908.app1073451.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a failed bind is retried on the next
		// onStart.
		if (!cacheBound) {
			cacheBound = bindService(new Intent("com.mivorio.dev763908.app1073451.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with LocalBroadcastManager, which delivers only broadcasts
		// sent within this process. The null checks prevent double registration.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev763908.app1073451.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev763908.app1073451.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioReceiver = receiver;
			if (receiver != null)
				broadcastManager.registerReceiver(receiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			ringtoneReceiver = receiver;
			if (receiver != null)
				broadcastManager.registerReceiver(receiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistReceiver = receiver;
			if (receiver != null)
				broadcastManager.registerReceiver(receiver, filter);
		}
		// Brings the controls in line with the service state; before the connection arrives this
		// shows the no-track state.
		updateSeekBarState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding, so
		// two writes do not overlap.
		if (playlistExpandable && !Audio626069_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistToFile();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both binding flags are cleared so the next onStart binds again. audioService keeps its
		// reference until onDestroy.
		if (serviceBound) {
			Audio626069.this.unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These cached views are dropped so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		disableRefreshAction();
	}

	/**
	 * Starting colors, used until applyToolbarColors replaces them during onCreate.
	 */
	private int primaryColor = -536870913;
	private int themedColor = -536870913;
	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		// A primary of -1 leaves the controls background unchanged. The text color goes to
		// applyToolbarColors, where -1 again means derive from the theme.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout lay = (LinearLayout) findViewById(R.id.music_controls);
			if (lay != null)
				lay.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(text);
	}

	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices are ignored.
		if (trackIndex < 0)
			return;
		int track = trackIndex;
		playTrack(track);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// Items are added with the action as group id and the track index as item id, which is how
		// onContextItemSelected decodes them. The ringtone entry appears only on devices with
		// telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneItem && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	final class CacheSyncTask extends AsyncTask {
		Audio626069 activity;

		/**
		 * Runs on a background thread and reads the activity's fields directly. For each playlist
		 * item with a cache entry, it checks stored files against the connection state. It queues
		 * downloads, fixes stale playing states and records the current item's state. The return
		 * value reports whether any entry changed.
		 */
		protected final Object doInBackground(Object[] params) {
			boolean modified;
			if (activity.playlist != null && activity.cacheService != null) {
				// Files are checked only on wifi. Off wifi, exists stays false, so every pinned
				// entry gets setItemFlag(false) and every DOWNLOADED entry is reset to NONE.
				boolean wifi = NetworkState.isWifi();
				boolean connected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean itemsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem;
					// When the service plays another playlist, an empty item is matched against
					// instead, so no row counts as the playing one.
					if (itemsPlaying)
						playingItem = activity.audioService.getCurrentItem();
					else
						playingItem = AudioItem.empty();
					modified = false;
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								// Pinned entries keep their flag only on wifi with the file
								// present; otherwise setItemFlag(false) runs.
								if (cached.pinned) {
									boolean exists = false;
									if (wifi) {
										if (activity.cacheService != null) {
											String cachedPath = cached.fileName;
											if (cachedPath != null && cachedPath.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(cachedPath));
												exists = file.exists();
											}
										}
									}
									if (!wifi || !exists) {
										activity.cacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									// DOWNLOADED entries get setItemFlag(true) when on wifi with
									// the file present, and are reset to NONE otherwise. Either
									// way the list is marked modified.
									boolean exists = false;
									if (wifi) {
										if (activity.cacheService != null) {
											String cachedPath = cached.fileName;
											if (cachedPath != null && cachedPath.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(cachedPath));
												exists = file.exists();
											}
										}
									}
									if (wifi && exists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									modified = true;
								}
								CacheItem.CacheState state = cached.state;
								// QUEUED entries start downloading when connected. PLAYING or
								// STREAMING entries that are not the current item of this playlist
								// become STOPPED.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.source.isLive())
										activity.cacheService.downloadFile(item.uri);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!itemsPlaying || !isPlayingItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current item's state is written from the service even if it had
							// no cache entry.
							if (itemsPlaying && isPlayingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									// Neither playing nor paused, such as preparing or stopped:
									// the item is skipped without marking the list modified.
									continue;
								}
								activity.cacheService.setItemStatus(uri, newState);
								modified = true;
							}
						}
					}
				} else {
					// Without a service connection only the pinned and downloaded file checks run;
					// entries in other states are skipped.
					modified = false;
					for (int i = 0, n = activity.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								if (cached.pinned) {
									boolean exists = false;
									if (wifi) {
										if (activity.cacheService != null) {
											String cachedPath = cached.fileName;
											if (cachedPath != null && cachedPath.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(cachedPath));
												exists = file.exists();
											}
										}
									}
									if (wifi && exists)
										continue;
									activity.cacheService.setItemFlag(uri, false);
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if (wifi) {
										if (activity.cacheService != null) {
											String cachedPath = cached.fileName;
											if (cachedPath != null && cachedPath.length() > 0) {
												File file = new File(activity.cacheService.getItemPath(cachedPath));
												exists = file.exists();
											}
										}
									}
									if (wifi && exists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries that are neither pinned nor downloaded are skipped,
									// so they do not mark the list modified.
									continue;
								}
								modified = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
				modified = false;
			} else {
				modified = false;
			}
			return modified;
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object o) {
			// onPostExecute runs on the UI thread. The list is redrawn only if the task was not
			// cancelled and something changed.
			boolean modified = (Boolean) o;
			if (!isCancelled() && modified && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The connection sets audioService and then syncs the controls. It reconciles the
			// activity's playlist with the service's, then plays any pending autoplay track.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBarState();
			// When this playlist is paused, the blinker starts so the frozen time flashes.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean mergePlaylists;
				// A missing or empty service playlist is replaced with the activity's.
				if (serviceList != null) {
					if (serviceList.size() == 0)
						mergePlaylists = false;
					else
						mergePlaylists = true;
				} else {
					mergePlaylists = false;
				}
				if (!mergePlaylists) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both lists hold the same tracks, the activity adopts the service's
					// instance and points the adapter at it, so later index changes are shared. A
					// different non-empty service list is left alone.
					boolean samePlaylistItems = playlist.isSamePlaylist(serviceList);
					if (samePlaylistItems) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				// A specific autoplay track wins over the generic pending autoplay of track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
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

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			// On connect it opens the shared cache file, starts CacheSyncTask for this playlist,
			// and queues this activity's own cache file for merging.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.openFile("audio_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio626069.this;
			cacheTask.execute();
			cacheService.queueMergeAndDelete("Audio626069_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			pendingConnection = null;
		}
	};

	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick toggles the current time between visible and invisible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the service is no longer playing or the seek bar has been
			// dropped in onStop.
			if (audioService != null && seekBar != null) {
				int time = audioService.getPosition();
				if (time != -1) {
					seekBar.setProgress(time);
					setCurrentTimeText(TimeFormatter.format(time));
				} else {
					seekBar.setProgress(time);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.mivorio.dev763908.app1073451.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.STATE");
				intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant, or Enum.valueOf throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title, the pause button and a zeroed position.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// Stopped resets position and buttons. The title is blanked unless it already
				// reads no_track.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updateSeekBarState();
					updatePlayPauseButtons(true);
					stopBlink();
					break;

				// Paused shows the play button and flashes the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				// The list is redrawn after any state change so each row can show its current play
				// state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev763908.app1073451.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int ms = intent.getIntExtra("com.mivorio.dev763908.app1073451.extra.SEEK_POSITION", 0);
					seekBar.setProgress(ms);
					setCurrentTimeText(TimeFormatter.format(ms));
				}
			} else if ("com.mivorio.dev763908.app1073451.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev763908.app1073451.broadcast.ERROR".equals(action)) {
				// Errors replace the track title with the message.
				String errorMessage = intent.getStringExtra("com.mivorio.dev763908.app1073451.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev763908.app1073451.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev763908.app1073451.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean samePlaylist;
			final String action = intent.getAction();
			// samePlaylist is computed before the local list is replaced, so it compares the
			// service's list with the old one. It is also true when the service has no playlist.
			if ("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null)
					samePlaylist = false;
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					samePlaylist = true;
				else
					samePlaylist = false;
				// The modes are read before the swap. With preferences available they are the
				// stored values, which then override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio626069_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// applyToService may hand the list over on its own terms. The samePlaylist
					// branch below hands it over regardless.
					applyToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back to the file straight away. The expanded branch
					// below does not save here.
					savePlaylistToFile();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBarState();
					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is expanded from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null)
					samePlaylist = false;
				else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
					samePlaylist = true;
				else
					samePlaylist = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio626069_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The spinner is turned off even if the manager returned no playlist.
				disableRefreshAction();
			} else if ("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev763908.app1073451.Audio626069.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.mivorio.dev763908.app1073451.PlaylistManager.extra.STATUS");
				if (code != null) {
					// The status extra must name a PlaylistStatus constant, or valueOf throws.
					// Only ERROR_EXPANDING has an effect: it turns off the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch (status) {
					case ERROR_EXPANDING:
						disableRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
