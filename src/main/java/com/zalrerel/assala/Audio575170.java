/*
 * Shows one playlist built from resource arrays and drives an AudioService for playback and an
 * AudioCacheService for offline copies. onCreate either builds the playlist directly or asks
 * Audio575170_PlaylistManager to load or expand it, and the answer arrives through
 * PlaylistManagerReceiver. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. playerConnection reconciles the activity's playlist with
 * the service's copy and runs any pending auto-play. AudioServiceReceiver keeps the controls, seek
 * bar and rows in step with player state, and CacheSweepTask re-checks cache records against files
 * on storage. Shuffle and repeat choices live in shared preferences and are pushed to both
 * playlists and the service.
 */
package com.zalrerel.assala;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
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

import com.zalrerel.assala.CacheItem.CacheState;
import com.zalrerel.assala.Playlist.AdvanceReason;
import com.zalrerel.assala.Playlist.ExpandMode;
import com.zalrerel.assala.Playlist.RepeatMode;
import com.zalrerel.assala.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and, through refreshAdapter, the
 * PlaylistAdapter's item-click and context-menu listener, so row taps land in onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio575170 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public static final String ACTIVITY_TYPE = "Audio";
	public static final boolean DETAIL_ACTIVITY = false;

	private static final String PLAYLIST_FILENAME = "Audio575170_playlist.json";
	private static String referencedPlaylistId = "playlist_1015795_869643_575170";
	/**
	 * Built once when the class loads from referencedPlaylistId; expandPlaylist and onCreate give
	 * it to PlaylistBuilder as the playlist path.
	 */
	private static String referencedPlaylistFilepath = "Audio575170/" + referencedPlaylistId;
	/**
	 * cacheConnection first switches the cache service to this file and then merges
	 * AUDIO_CACHE_MERGE_FILENAME into it, so the merge targets the file just switched to.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_MERGE_FILENAME = "Audio575170_cache.dat";

	/**
	 * Managed-dialog ids: onCreateDialog builds each dialog once, onPrepareDialog fills it on
	 * every showDialog, and removeDialog discards it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean enabled = true;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	int appNameResId = -1;

	/**
	 * Inflated in onCreateDialog and kept so that onPrepareDialog can fill the sections and
	 * onSaveInstanceState can read the scroll position.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are written by showTrackInfo, read by onPrepareDialog, and saved and
	 * restored through the instance bundle so a recreated activity can show the same text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True from showTrackInfo until the dialog's OK button or cancel; it decides whether
	 * onPrepareDialog fills the views and whether onCreate loads the playlist with a zero age
	 * limit.
	 */
	boolean showingTrackInfo;

	// The pending permission request code or -1.
	private int pendingRequestCode = -1;
	/**
	 * Row index of the track waiting for a ringtone permission; it is always set and cleared
	 * together with pendingRequestCode.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Written by ProcessHtml.onError for error codes -3 and -1 and compared by isNewUrl; while it
	 * equals a live stream's URL, onPrepareDialog skips fetching that stream's status. It is saved
	 * and restored under the key "LastBad7Html".
	 */
	volatile String lastUrl;

	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so a recreated activity
	 * finds it in onCreate and the progress dialog's onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoTask pendingTask;

	private AudioCacheClient pendingLoader;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick toggles replace the text of the visible toast
	 * instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * True when the resource arrays need expanding by the playlist manager; it selects the load,
	 * expand and save paths in onCreate, onRestart and onStop and survives recreation in the
	 * bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once the service is bound; playerConnection and refreshAdapter
	 * consume it, and onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private CacheSweepTask sweepTask;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is cleared
	 * after one use so a later reconnection does not restart it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on; shareAsAction moves Share into the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The activity's copy of the playlist; playerConnection replaces it with the service's own
	 * object when isSamePlaylist holds, so both then change together.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, which it does only when needRefresh
	 * is set.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once refreshMenuItem is set, and it survives recreation in the bundle.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * Mirrors the last text given to setTrackTitle even when the view is missing; several checks
	 * compare it with the no_track string to decide whether a title may be replaced.
	 */
	private String statusText;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	/**
	 * Flipped on every blinker tick, so the current time alternates between shown and hidden while
	 * paused.
	 */
	private boolean blinkVisible = false;

	// -536870913 marks a color that has not been chosen yet.
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Set only by playerConnection; bindRequested stops onStart and playTrack from binding a
	 * second time while a bind is still in flight.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
	 * relies on it to do dialog work there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			var action = intent.getAction();
			if ("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do.
			} else if ("com.zalrerel.assala.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			var action = intent.getAction();

			// A saved playlist was read back; it replaces the local playlist but keeps the user's
			// stored shuffle and repeat choices.
			if ("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the loaded playlist to the service only if the service has no playlist
				// or already plays the same playlist.
				var reloadServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// The modes are read from preferences before the swap, so the loaded playlist
				// adopts the user's current choices instead of the ones saved with it.
				var repeatMode = getRepeatMode();
				var shuffleMode = getShuffleMode();

				var loadedPlaylist = Audio575170_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs after playlist is reassigned, which syncServicePlaylist relies on when
					// it compares the service's order with playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the playlist back through the manager, which also publishes it as the
					// manager's current playlist.
					savePlaylist();

					// reloadServicePlaylist was computed against the playlist in place before the
					// swap, so the service is only repointed if it held nothing or the same
					// playlist.
					if (reloadServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshPlayerUi();

					// A paused player of this playlist gets its blinking time back after the
					// refresh above.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist to load, the resource arrays are expanded instead, which
				// also starts the refresh animation.
				expandPlaylist();
			} else if ("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the expanded playlist to the service only if the service has no playlist
				// or already plays the same playlist.
				var reloadServicePlaylist = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				var repeatMode = getRepeatMode();
				var shuffleMode = getShuffleMode();

				// Same swap as for a loaded playlist, but nothing is saved here because
				// expandPlaylist already asks the manager to save after expanding.
				var loadedPlaylist = Audio575170_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (reloadServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner started by expandPlaylist
				// always stops.
				stopRefreshAnimation();
			} else if ("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing yet.
			} else if ("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status string is turned back into a PlaylistStatus by valueOf, which throws
				// IllegalArgumentException for a name it does not know; only ERROR_EXPANDING has
				// an effect, stopping the refresh animation.
				var status = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Drives the paused indicator: each tick toggles the current-time view between visible and
	 * invisible, and stopBlinking restores it to visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the cast assumes the bound service is
			// an AudioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The UI is refreshed before the playlists are reconciled, so it reflects whatever the
			// service was already playing.
			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciliation: a service with no playlist or an empty one adopts the activity's
			// playlist, while a service holding the same playlist keeps it and the activity and
			// adapter switch to the service's object. A different non-empty playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				var servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null) {
					// If the service has no playlist, set it to the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				} else if (servicePlaylist.size() == 0) {
					// If the service playlist is empty, set it to the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// If the service playlist is the same as the current playlist, use the service's playlist.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);

					var adapter = (PlaylistAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A specific track from the launching intent wins over the general auto-play
				// request; both are cleared so the play happens once per launch.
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
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The cache service is pointed at the shared cache file before the per-activity file
			// is merged into it, then a sweep reconciles the rows with the result.
			audioCacheService.switchFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeCache(AUDIO_CACHE_MERGE_FILENAME);

			startCacheSweep();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Updates the seek bar and current time once a second; it reposts itself only while the
	 * service reports playing, so the chain ends on pause or stop and refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			var position = audioService.getCurrentPosition();
			// A position of -1 means none is known; the label then falls back to 0:00.
			if (position != -1) {
				seekBar.setProgress(position);

				String positionString = TimeFormatter.format(position);
				setCurrentTime(positionString);
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);  // 1 second
			}
		}
	};

	/**
	 * Returns the lowercased type plus a suffix: "Audio" gives "audio_event".
	 */
	private static String getEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist description (path, modes and owner class) as the manager's
	 * current playlist before starting the manager service. The intent carries the ids of the
	 * file, title, description and type arrays, the save filename and a flag to save afterwards;
	 * PlaylistManagerReceiver picks up the result from getCurrentPlaylist when PLAYLIST_EXPANDED
	 * arrives.
	 */
	private void expandPlaylist() {
		var intent = new Intent("com.zalrerel.assala.Audio575170.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio575170_PlaylistManager.class);

		var builder = new Playlist.PlaylistBuilder(this);
		builder.path = referencedPlaylistFilepath;
		builder.expandMode = ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio575170_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575170_track_files);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575170_track_titles);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575170_track_descriptions);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575170_track_types);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read PLAYLIST_FILENAME, passing maxAge in milliseconds; onCreate and
	 * onRestart pass 86400000, one day, and onCreate passes 0 while a track info dialog is shown
	 * or pending.
	 */
	private void loadPlaylist(long maxAge) {
		var intent = new Intent("com.zalrerel.assala.Audio575170.PlaylistManager.action.LOAD",
				null, this, Audio575170_PlaylistManager.class);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True only for a non-null URL that differs from lastUrl. A null URL gives false, and lastUrl
	 * itself is never changed here.
	 */
	private boolean isNewUrl(String baseUrl) {
		if (baseUrl != null) {
			if (!baseUrl.equals(lastUrl)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the cache
	 * service maps the stored name to a full path and the file's existence is checked.
	 */
	private boolean cacheFileExists(String file) {
		return audioCacheService != null && file != null && file.length() > 0 &&
				new File(audioCacheService.getFilePath(file)).exists();
	}

	// Hands the given playlist to the service, keeping the service's current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers set playlist to newPlaylist first, so hasSameOrder below asks whether the
		// service already holds these tracks in this order; if so, no index needs carrying over.
		// When the service holds a different playlist by isSamePlaylist, the method returns without
		// handing anything to the service.
		if (audioService != null && newPlaylist != null) {
			var servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// When the service's current index does not point at the item it is playing,
					// the item is searched in newPlaylist, first as an item and then by URI.
					// Example: the service plays X, and X sits at index 2 of newPlaylist, so index
					// becomes 2.
					var index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						var currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					// isValidIndex rejects -1 and any out-of-range result, so newPlaylist then keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied into the new playlist so it reflects whether the
				// service is playing or paused.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// When the service held no playlist the code comes straight here, and newPlaylist is
			// handed over unchanged.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Finishes a track-info request and may be called from a task callback. All dialog work is
	 * posted to handler, which was created on the main thread together with the activity. Null
	 * info is handled like StreamStatus.empty(), which is compared by reference. A stream brings
	 * its status, a file its tags (null for a stream).
	 */
	private void showTrackInfo(final AudioItem item, final StreamStatus info, final TrackInfo tags) {
		// Clear the pending items.
		pendingTask = null;
		pendingItem = null;

		// The request may finish on another thread, so the dialog fields and showDialog are only
		// touched inside the posted runnable.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the result dialog is shown, so the two
					// never stack.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					var shoutcastInfo = "";
					// Stream metadata appends its song title under the title after a blank line,
					// and fills the Shoutcast section with status, listener counts and bitrate.
					if (info != null && info != StreamStatus.empty()) {
						var newLine = System.getProperty("line.separator");
						var songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + songTitle;
						} else {
							trackInfoTitle = item.title;
						}

						shoutcastInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// With no usable stream info, a file's tag title wins when it is
						// non-empty; otherwise the playlist title is used.
						trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : item.title;
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year come from a file's tags. A stream has none, so
					// onPrepareDialog hides those sections.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * The play button shows unless the service is playing this playlist, and the pause button
	 * shows in the opposite case, so exactly one of the two is visible whenever both views are
	 * found. Views are looked up lazily because onStop does not keep them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		var showPlayButton = !(isPlaying && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPlayButton) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPlayButton) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private void refreshPlayerUi() {
		// The seek bar is looked up again on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service on another playlist, every control is reset to an idle
			// state and the rows are redrawn to drop any playing marks.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				var adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());

					// The title is only filled from the service when nothing useful is shown, so a
					// title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					var position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						var positionString = TimeFormatter.format(position);
						setCurrentTime(positionString);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					var durationString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
					setTotalTime(durationString);

					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater chain; it is only started while
						// the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);  // 1 second
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is installed on every refresh. Seeking reaches the service only
				// while it plays this playlist, but the time label follows the user's drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							var position = progress;
							var positionString = TimeFormatter.format(position);
							setCurrentTime(positionString);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
						// Do nothing.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
						// Do nothing.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * True when the service holds the same playlist by isSamePlaylist, whether it is playing,
	 * paused or stopped; it does not test whether audio is playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = (audioService != null && playlist != null);

		if (result) {
			var playlist2 = audioService.getPlaylist();
			result = playlist.isSamePlaylist(playlist2);
		}

		return result;
	}

	/**
	 * Builds share text from the item's fields and wraps it in listening_to. Title "Song", artist
	 * "A" and album "B" give "Song (A, B)", followed by a space and the URI when hasShareableUrl
	 * is true. Without a title only the URI is used, and a null item or one with neither title nor
	 * URI formats an empty string into listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		var nowPlayingText = "";

		if (item != null) {
			var title = item.title;

			if (title != null && title.length() > 0) {
				var artist = item.artist;
				var album = item.album;
				var year = item.year;

				var hasArtist = (artist != null && artist.length() > 0);
				var hasAlbum = (album != null && album.length() > 0);
				var hasYear = (year != null && year.length() > 0);

				nowPlayingText = title;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText = title + " (";

					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (item.hasShareableUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			} else {
				var url = item.uri;

				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Write-settings permission only exists from API 23; earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports none,
	 * which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasCellularRadio() {
		var telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending request and asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult continues; Cancel, any
	 * other button or a dismissal drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int id) {
		pendingRequestCode = requestCode;
		pendingItemIndex = id;

		var message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						var intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalrerel.assala"));
						startActivityForResult(intent, 50);
						break;
					}

					default: {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Setting a ringtone needs WRITE_EXTERNAL_STORAGE. When it is missing, either a rationale
	 * dialog or a direct system request follows, and the result arrives in
	 * onRequestPermissionsResult; when already granted, the ringtone is set at once and the
	 * pending fields are cleared here.
	 */
	private void requestRingtonePermission(int requestCode, int id) {
		pendingRequestCode = requestCode;
		pendingItemIndex = id;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously. After the
				// user sees the explanation, try again to request the permission.
				var message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								// Request the permission.
								ActivityCompat.requestPermissions(Audio575170.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				// The request code will be passed back in onRequestPermissionsResult
				// so use it now to do the action when permissions are granted.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted.
			switch (requestCode) {
				case 1:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// Set the pending request code to -1 (the code for no request)
			// once the action has been done.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the which argument; the
	 * cancel listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			// Create a new toast if necessary.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			// Change the toast's text to the new text.
			if (toast != null) {
				toast.setText(message);

				// Show the toast.
				toast.show();
			}
		}
	}

	/**
	 * The time views are found lazily and then cached; a missing view makes these setters do
	 * nothing.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * statusText is recorded before the view check, so later comparisons see the intended text
	 * even if the view is missing. onStop and playTrack null titleView to force a fresh lookup.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Does nothing until currentTimeView has been found; the view is set visible again because a
	 * tick may have left it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A color of -1 means derive the accent from the toolbar theme's primary text color; if there
	 * is no toolbar theme, accentColor keeps its previous value, which starts as the unset marker.
	 * The secondary color is the theme's inactive form of the accent and colors the off states of
	 * the shuffle and repeat indicators.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				var theme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
				color = ThemeUtils.getPrimaryTextColor(theme);
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		secondaryColor = accentColor;

		int toolbarThemeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			var theme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
			secondaryColor = ThemeUtils.getInactiveColor(theme, accentColor);
		}

		var imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		var textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Walks the playlist off the main thread, brings each track's cache record in line with what
	 * is on storage and with the player, and returns whether anything changed so onPostExecute can
	 * redraw the rows. Every loop stops early once the task is cancelled.
	 */
	final class CacheSweepTask extends AsyncTask<Object, Object, Object> {
		Audio575170 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			var changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// With offlineEnabled false, fileExists below is always false, so every record
				// marked downloaded is cleared. Example: keepFilesOnStorage false and downloaded
				// true gives setDownloaded(url, false).
				final var offlineEnabled = CacheSettings.keepFilesOnStorage();
				final var queueEnabled = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					var isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as current,
					// so no row counts as the current track.
					var currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					var numTracks = activity.playlist.size();
					for (var ii = 0; ii < numTracks && !isCancelled(); ii++) {
						var item = activity.playlist.getItem(ii);
						if (item != null) {
							var url = item.uri;
							var isCurrentTrack = item.isSameItem(currentTrack);

							// Only tracks the cache holds an item for are reconciled here. The
							// status of the track the service is on is set below either way.
							if (activity.audioCacheService.hasItem(url)) {
								var cacheItem = activity.audioCacheService.getItem(url);
								// The downloaded flag and the DOWNLOADED state are kept in step: a
								// flagged record whose file is gone loses the flag, and a
								// DOWNLOADED record without the flag either gains it when the file
								// exists or falls back to NONE.
								if (cacheItem.downloaded) {
									var fileExists = offlineEnabled && activity.cacheFileExists(cacheItem.filePath);
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									var fileExists = offlineEnabled && activity.cacheFileExists(cacheItem.filePath);
									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}

									changed = true;
								}

								CacheState state = cacheItem.state;
								// Queued downloads resume only when queuing is on and the item is
								// a downloadable file rather than a live stream.
								if (queueEnabled && state == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) &&
										(!isPlayingCurrentPlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record follows the service each sweep: STREAMING
							// or PLAYING while playing, PAUSED while paused, and changed is set
							// even when the value was already the same.
							if (isPlayingCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setStatus(url,
											activity.audioService.isStreaming() ? CacheState.STREAMING :
													CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					var numTracks = activity.playlist.size();
					for (var ii = 0; ii < numTracks && !isCancelled(); ii++) {
						var item = activity.playlist.getItem(ii);
						if (item != null) {
							var url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								var cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									var fileExists = offlineEnabled && activity.cacheFileExists(cacheItem.filePath);
									if (!fileExists) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									var fileExists = offlineEnabled && activity.cacheFileExists(cacheItem.filePath);
									if (fileExists) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the main thread, so it may touch the adapter; a cancelled
			// sweep skips the redraw.
			var modified = (Boolean) result;

			// Update the adapter if the cache states were changed.
			if (!isCancelled()) {
				if (modified && activity.playlistView != null) {
					var adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
			// Nothing to do.
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none) so refreshAdapter can scroll back
	 * to it, plus the player state and current index. commit writes synchronously, since this runs
	 * from onPause and the refresh menu item.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Save currently displayed index.
			var listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			var prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				var editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Shared with other audio activities by its name and holds PLAYLIST_MODE and REPEAT_MODE;
	 * getPreferences, used for the list position, is a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalrerel.assala.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * getString returns the SEQUENTIAL name when nothing is stored, so the playlist and service
	 * fallbacks only run when getPrefs returns null. A stored name that is not a ShuffleMode makes
	 * valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		var shuffleMode = (ShuffleMode) null;

		var prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * The local playlist is reshuffled whenever shuffle is turned on. The service's copy is
	 * reshuffled only when there is no local playlist or hasSameOrder reports a difference. The
	 * choice is then stored for getShuffleMode.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		var servicePlaylist = (Playlist) null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// The indicator and the preference change even when neither playlist exists, so the choice
		// applies to the next playlist built.
		updateShuffleIndicator(shuffleMode);

		var prefs = getPrefs();
		if (prefs != null) {
			var editor = prefs.edit();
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
	 * SEQUENTIAL resets the shuffle icon in the secondary color, SHUFFLE keeps the icon and
	 * switches to the accent color, and any other mode gets the icon in the secondary color.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode) {
		var imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			var color = 0;

			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = accentColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; an unknown stored name makes valueOf
	 * throw.
	 */
	private RepeatMode getRepeatMode() {
		var repeatMode = (RepeatMode) null;

		var prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * The service is told through setRepeatMode, the local playlist through its field, and the
	 * choice is saved for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		var prefs = getPrefs();
		if (prefs != null) {
			var editor = prefs.edit();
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
	 * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * accent color, and ALL_TRACKS the repeat icon in the accent color.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		var imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			var color = 0;

			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, an item at index,
	 * not a live stream, and a cellular radio for the ringtone type only. Each failure shows a
	 * long toast. On success the item and its folder go to SetRingtoneService.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		var storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			var typeName = getRingtoneTypeName(ringtoneType);
			var message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			var item = (AudioItem) null;

			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					var typeName = getRingtoneTypeName(ringtoneType);
					var message = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					var message = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					var intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				var message = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			var message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other type
	 * throws IllegalArgumentException, and setAsRingtone is only reached with those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		var res = 0;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				res = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				res = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				res = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(res);
	}

	/**
	 * The local current index moves even if nothing plays. Playback needs the adapter's item at
	 * index and a service reference; the service then receives this playlist and a play intent
	 * carrying the index. When not bound, a bind is requested and playerConnection refreshes the
	 * UI on connection; otherwise the UI is refreshed at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		var adapter = (PlaylistAdapter) playlistView.getAdapter();
		var item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePlayback(false);

			// Start the player service, if it isn't already running.
			var intent = new Intent(audioService.getPlayAction(), null, Audio575170.this, audioService.getClass());
			intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces setTrackTitle to look the title view up again.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists,
	 * refreshSpinning records the request, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingItemIndex != -1) {
						requestRingtonePermission(pendingRequestCode, pendingItemIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			var status = Audio575170_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;

						// Start the player service, if it isn't already running.
						var intent = new Intent(audioService.getPlayAction(), null, Audio575170.this, audioService.getClass());
						intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null) {
						var intent = new Intent(audioService.getPauseAction(), null, Audio575170.this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						var intent = new Intent(audioService.getStopAction(), null, Audio575170.this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						var intent = new Intent(audioService.getPreviousAction(), null, Audio575170.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();

						var adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						var message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						var intent = new Intent(audioService.getNextAction(), null, Audio575170.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						var adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						var message = getString(R.string.error_no_playlist);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					var repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do.
		}
	}

	/**
	 * Broadcasts are ignored while the service is on another playlist, so another activity's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			var action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {
				var state = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
				intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlayerState.valueOf(state)) {
					case Preparing:
						// Preparing shows the pause button and resets the position so the UI looks
						// busy before audio starts.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked on stop unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlayerUi reads the duration and restarts the progress updater for
						// the new playback.
						refreshPlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}

						break;

					default:
						break;
				}

				// After any state change the rows are redrawn and a fresh cache sweep updates
				// their playing marks.
				var adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				startCacheSweep();
			} else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					var position = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					var positionString = TimeFormatter.format(position);
					setCurrentTime(positionString);
				}
			} else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				var nowPlayingText = intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
				// Empty text means no track; while the player is stopped, a non-empty text is
				// shown as blank unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.zalrerel.assala.broadcast.ERROR".equals(action)) {
				var errorMessage = intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAsAction set, Share moves into the toolbar with its own icon; otherwise it is
		// removed from the menu.
		if (shareAsAction) {
			var item = menu.findItem(R.id.share);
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

		// The refresh item stays only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		var handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This entry always shows the no_current_track toast.
				var message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}

			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so refreshAdapter can
				// scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.OFF, null);
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}

				break;

			case R.id.share: {
				var text = "";

				// Share text prefers the service's loaded track, then the local current item, then
				// a line naming the app.
				if (audioService != null && audioService.isTrackLoaded()) {
					var title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					var currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareableUrl()) {
							if (text.length() > 0) {
								text += " ";
							}

							text = text + currentItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				var intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				handled = true;
				break;
			}

			// The shuffle entries leave handled false, so the superclass also receives these items
			// after the mode has been set.
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					var intent = new Intent(audioService.getStopAction(), null,
							Audio575170.this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		// Unhandled items go to the superclass, and its answer is returned as is.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575170_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return DETAIL_ACTIVITY;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int id) {
		if (playlist != null && playlist.isValidIndex(id)) {
			var selectedItem = playlist.getItem(id);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);

				// Add options to retrieve the track information.
				menu.add(6, id, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Add options to set the track as a ringtone, notification or alarm sound.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Add options to share the track.
			if (shareEnabled) {
				menu.add(4, id, 0, R.string.audio_context_menu_share);
			}

			// The offline cache entries follow the row's cache record; the player's follow its state.
			PlaylistAdapter.addCacheEntries(menu, id, selectedItem, audioCacheService);
			PlaylistAdapter.addPlayerEntries(menu, id, audioService, playlist);
		}
	}

	/** Starts a CacheSweepTask in place of one still running, so that one runs at a time. */
	private void startCacheSweep() {
		if (sweepTask != null) {
			sweepTask.cancel(true);
		}

		sweepTask = new CacheSweepTask();
		sweepTask.activity = this;
		sweepTask.execute();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		var id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(1, id);
						} else {
							requestWriteSettingsPermission(1, id);
						}

						return true;
					}

					break;

				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, id);
						} else {
							requestWriteSettingsPermission(2, id);
						}

						return true;
					}

					break;

				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, id);
						} else {
							requestWriteSettingsPermission(3, id);
						}

						return true;
					}

					break;

				case 4: // Share
					if (shareEnabled) {
						var intent = (Intent) null;

						if (playlist != null) {
							var item2 = playlist.getItem(id);
							if (item2 != null) {
								var text = buildNowPlayingText(item2);
								// Text built by buildNowPlayingText is passed through; only an
								// empty result falls back to naming the app.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}

					break;

				case 6: // Track info
					if (playlist != null) {
						var item2 = playlist.getItem(id);
						if (item2 != null) {
							// Only pendingItem is set here; onPrepareDialog of the progress dialog
							// starts the actual fetch.
							pendingItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;

				// Only for downloadable files that are not live streams. A play request is wrapped
				// in an immutable PendingIntent that carries the index, playlist id, manager
				// prefix, title and a second PendingIntent for reloading the saved playlist, so
				// the track can start once the download finishes. Each PendingIntent gets its own
				// request code from RequestCodes.next.
				case 11: // Download and play
					if (playlist != null) {
						var item2 = playlist.getItem(id);
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							var requestCode = RequestCodes.next();
							var currentPlaylist = playlist;
							var title = item2.title;
							var playIntent = new Intent("com.zalrerel.assala.audio.action.PLAY", null, this, AudioService.class);

							playIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", id);
							playIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							// Set the playlist manager.
							playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
									Audio575170_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.zalrerel.assala.extra.TITLE", title);
							}

							var loadIntent = Audio575170_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							var pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
							playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

							var playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
							if (playPendingIntent != null) {
								// A bound cache service takes the download directly; otherwise the
								// cache service is started with a DOWNLOAD intent carrying the
								// same URI and autoplay request.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
								} else {
									var intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalrerel.assala.extra.FROM_URI", item2.uri);
									intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", true);
									intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							var message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							return true;
						}
					}

					break;

				case 12: // Download
					if (playlist != null) {
						var item2 = playlist.getItem(id);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri);
								} else {
									var intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.zalrerel.assala.extra.FROM_URI", item2.uri);
									intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}

					return true;

				case 13: // Cancel download
					if (playlist != null && audioCacheService != null) {
						var item2 = playlist.getItem(id);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
					}

					return true;

				case 14:
				case 15: // Play
					playTrack(id);

					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause and Stop act only when the row is the current track of the playlist the
				// service holds; other rows are consumed with no effect.
				case 16: // Pause
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);

						var intent = new Intent(audioService.getPauseAction(),
								null, Audio575170.this, audioService.getClass());
						startService(intent);
					}

					return true;

				case 17: // Stop
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);

						var intent = new Intent(audioService.getStopAction(),
								null, Audio575170.this, audioService.getClass());
						startService(intent);
					}

					return true;

				case 18: // Restart
					if (audioService != null && playlist != null) {
						var refreshAdapter = false;

						// Restart seeks the service to 0 when the row is playing; for any other
						// row only the stored position is reset through setProgress2, and that
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(id)) {
							audioService.startIndex = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(id), 0);
							}

							refreshAdapter = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(id), 0);
								refreshAdapter = true;
							}
						}

						if (refreshAdapter) {
							// Notify the adapter that the cache state has changed
							// so it can update its UI.
							var adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					return true;

				case 19: // Delete
					if (playlist != null) {
						var item2 = playlist.getItem(id);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(item2.uri);
							} else {
								var intent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.zalrerel.assala.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}

					return true;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio575170_activity_title);

		var musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);

			var musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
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

		var prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		var nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		var shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		var repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler view is required by the layout; it is used without a null check here and in
		// many later calls.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		var trackInfoPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastUrl = savedInstanceState.getString("LastBad7Html");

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
			// The restored title is put back on screen at once, before any service is bound.
			if (statusText != null) setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		var intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Audio575170_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio575170_track_types,
					R.array.Audio575170_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 milliseconds is one day. A shown or pending track info dialog passes an
				// age limit of 0 instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				var builder = new Playlist.PlaylistBuilder(this);
				builder.path = referencedPlaylistFilepath;
				builder = builder.addTracks(this, R.array.Audio575170_track_files,
						R.array.Audio575170_track_titles,
						R.array.Audio575170_track_descriptions,
						R.array.Audio575170_track_types
				);
				builder.expandMode = ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy, a fresh start still works out whether the playlist is
			// expandable, but a restored activity keeps the values from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio575170_track_types,
						R.array.Audio575170_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio575170_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set the volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		var adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyTheme derive the accent from the toolbar theme until onToolbarSwatchReady
		// supplies a color.
		applyTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		var adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;

			var musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			var scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				var inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
				})
				.create();
			}

			case DIALOG_GETTING_TRACK_INFO: {
				var progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					int visibility;

					var txtVw = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txtVw != null) {
						if (!TextUtils.isEmpty(trackInfoTitle)) {
							txtVw.setText(trackInfoTitle);
						} else {
							txtVw.setText(getString(R.string.track_has_no_title));
						}
					}

					var view = trackInfoView.findViewById(R.id.artist_heading);
					var view2 = trackInfoView.findViewById(R.id.artist_line);
					txtVw = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (!TextUtils.isEmpty(trackInfoArtist)) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setText(trackInfoArtist);
							txtVw.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					view2 = trackInfoView.findViewById(R.id.album_line);
					txtVw = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (!TextUtils.isEmpty(trackInfoAlbum)) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setText(trackInfoAlbum);
							txtVw.setVisibility(visibility);
						}

					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					view2 = trackInfoView.findViewById(R.id.year_line);
					txtVw = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (!TextUtils.isEmpty(trackInfoYear)) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setText(trackInfoYear);
							txtVw.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					view2 = trackInfoView.findViewById(R.id.shoutcast_line);
					txtVw = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (!TextUtils.isEmpty(trackInfoShoutcast)) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setText(trackInfoShoutcast);
							txtVw.setVisibility(visibility);
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setVisibility(visibility);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					view2 = trackInfoView.findViewById(R.id.description_line);
					txtVw = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (!TextUtils.isEmpty(trackInfoDescription)) {
						visibility = View.VISIBLE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setText(trackInfoDescription);
							txtVw.setVisibility(visibility);

							final var scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout; scrolling before
								// the text is laid out would have no room to move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						visibility = View.GONE;

						if (view != null) {
							view.setVisibility(visibility);
						}

						if (view2 != null) {
							view2.setVisibility(visibility);
						}

						if (txtVw != null) {
							txtVw.setVisibility(visibility);
						}
					}
				}

				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (pendingItem != null) {
					final var item = pendingItem;

					// For live streams the status page is fetched only for a URL different from
					// lastUrl; otherwise empty info is shown at once.
					if (item.type.isLiveStream()) {
						// A stream whose URL matches lastUrl skips the fetch and shows its info
						// with empty status straight away.
						if (isNewUrl(item.uri)) {
							pendingItem = item;

							var listener = new ProcessHtml(this, item);
							var task = new StreamStatusTask(listener);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StreamStatus.empty(), null);
						}
					} else {
						pendingItem = item;

						var listener = new RequestTaskListener(this, item);

						// Assets are opened from the playlist folder when one is set: folder
						// "tracks" and uri "a.mp3" give "tracks/a.mp3".
						if (item.isAsset()) {
							var task = new AssetInfoTask(listener);
							pendingTask = task;

							try {
								var file = item.uri;

								var folderPath = playlist.folder;
								if (folderPath != null && !"".equals(folderPath)) {
									file = folderPath + "/" + file;
								}

								task.execute(new AssetFileDescriptor[] { getAssets().openFd(file) });
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											showTrackInfo(item, StreamStatus.empty(), null);
										}
									});
								}
							}
						} else {
							var task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, for example after the fetch was cancelled, the
					// progress dialog is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}

				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		var item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				var id = 0;

				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}

				var subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				var subItem = (MenuItem) null;
				var id = R.id.repeat_mode_off;
				var repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				subItem = submenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;

				// Bind the audio service.
				var bindIntent = new Intent("com.zalrerel.assala.audio.action.START", null, this, AudioService.class);
				bindIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
				bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
				bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
						cacheConnection, BIND_AUTO_CREATE);
			}
		}

		if (audioServiceReceiver == null) {
			var filter = new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
			filter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalrerel.assala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			var filter = new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			var filter = new IntentFilter("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalrerel.assala.Audio575170.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so that is set
	 * before the service starts.
	 */
	private void savePlaylist() {
		var saveIntent = new Intent("com.zalrerel.assala.Audio575170.PlaylistManager.action.SAVE",
				null, this, Audio575170_PlaylistManager.class);
		saveIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Set the static current playlist so it can be accessed from the
		// playlist manager service.
		Audio575170_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio575170_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (sweepTask != null) {
			sweepTask.cancel(true);
			sweepTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			unbindService(cacheConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the playback state in case the service's process is terminated
		// while the activity is not running.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Creates the adapter on first use, with the activity as all three listeners, or hands the
	 * existing one the new playlist, then scrolls to the saved row. Auto-play starts only when the
	 * service is stopped, or paused on another playlist; autoPlayTrack is cleared even when it did
	 * not play, while autoPlayPending survives when there is no track request and no auto-play
	 * request.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}

		var adapter = playlistView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio575170);
			playlistView.setAdapter(adapter);
		} else {
			var adapter2 = (PlaylistAdapter) adapter;
			if (adapter2 != null) {
				adapter2.setPlaylist(playlist);
			}
		}

		var prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			var listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Start the requested track if the service isn't busy with this playlist.
			if (autoPlayTrack >= 0) {
				var isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				var isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Shows a live stream's status. A failed fetch gives StreamStatus.empty(), which shows the item
	 * with empty info.
	 */
	private static final class ProcessHtml implements StreamStatusTask.Listener {
		private final Audio575170 activity;
		private final AudioItem item;

		public ProcessHtml(Audio575170 activity, AudioItem item) {
			assert(activity != null);

			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamStatus(StreamStatus status) {
			activity.showTrackInfo(item, status, null);
		}

		@Override
		public void onError(String streamUrl, int code) {
			// Only error codes -3 and -1 update lastUrl; all other codes are ignored.
			if (code == -3 || code == -1) {
				activity.lastUrl = streamUrl;
			}
		}
	}

	/**
	 * Passes asset and remote tags straight through to showTrackInfo, with no stream status.
	 */
	private static final class RequestTaskListener implements TrackInfoTask.Listener {
		private final Audio575170 activity;
		private final AudioItem item;

		public RequestTaskListener(Audio575170 activity, AudioItem item) {
			assert(activity != null);

			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			activity.showTrackInfo(item, StreamStatus.empty(), trackInfo);
		}
	}

}
