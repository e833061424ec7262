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
 * Implements View.OnClickListener for the control buttons and the PlaylistAdapter row-click and
 * context-menu callbacks, so the adapter reports taps and long-presses back here with the row
 * position.
 */
public class Audio575168 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * Dialog ids for showDialog. The info dialog is filled in onPrepareDialog from the trackInfo
	 * fields; showing the progress dialog is what starts the fetch that later opens the info
	 * dialog.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Context-menu group ids, one per sound type. The same numbers are used as permission request
	 * codes, so onRequestPermissionsResult cases 1, 2 and 3 map straight back to ringtone,
	 * notification and alarm.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private static final String FILE_PREFIX = "Audio575168";
	/**
	 * Cache file the cache service switches to on connect; the per-screen file below is then
	 * merged into it.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	/**
	 * File the playlist manager loads from and saves to, so this screen's expanded list survives
	 * between launches.
	 */
	private static final String PLAYLIST_FILENAME = FILE_PREFIX + "_playlist.json";
	private static final String CACHE_MERGED_FILENAME = FILE_PREFIX + "_cache.dat";
	/**
	 * Resolved in onCreate while still -1, then used for the share-text fallback that names the
	 * app.
	 */
	int appNameResId = -1;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;

	///////////
	// Parameters
	private int pendingRingtoneType = -1;
	/**
	 * Sound type (menu group) and row waiting on a permission answer; both are -1 when nothing is
	 * pending and are reset together on every outcome.
	 */
	private int pendingItemIndex = -1;
	private Playlist playlist;
	/**
	 * True when the track arrays must be expanded through the playlist manager. It decides between
	 * loading a saved list and building one inline, makes onStop save and onRestart reload, and is
	 * kept across recreation in the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the list and the service are ready; it is
	 * cleared after one attempt.
	 */
	private boolean playFirstOnConnect;
	private boolean configChangeRetained;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text already shown.
	 */
	private Toast toast = null;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; whether it
	 * equals the no_track string decides if later updates rewrite or blank the title. Saved in the
	 * instance state.
	 */
	private String statusText;
	/**
	 * Active and inactive tints start equal; applyThemeColors derives the real pair from the
	 * toolbar theme or swatch.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	///////////

	///////////
	// Views
	private View trackInfoView;
	///////////

	///////////
	// Services
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceStartRequested marks a bind in
	 * flight so onStart and playTrackAt do not bind twice. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceStartRequested = false;
	/**
	 * Bound cache service, null until its connection arrives; each use either skips the action or
	 * sends AudioCacheService an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheClient audioCacheClient;
	/**
	 * At most one sync runs: startCacheSync cancels the previous task before starting another, and
	 * onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	///////////

	///////////
	// Broadcast receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only while registered, between onStart and onStop, so the null
	 * checks in onStart keep it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	///////////

	///////////
	// Playlist ui
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	///////////

	///////////
	// Action item state
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
	 * it once the refresh item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh action stays in the options menu; it is only set for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	///////////

	///////////
	// Track info state
	boolean showingTrackInfo;
	/**
	 * Track info dialog state, written by showTrackInfo and read by onPrepareDialog; saved in
	 * onSaveInstanceState so a recreated screen rebuilds the same dialog and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the context-menu request until showTrackInfo
	 * or a failure, and saved across recreation.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask infoTask;
	/**
	 * A live stream whose url equals this value is not queried again; onPrepareDialog shows an
	 * empty status for it at once.
	 */
	volatile String lastBadHtml;
	///////////

	///////////
	// Playback UI
	private TextView totalTimeView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	///////////

	///////////
	// Options menu enabled state
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareShowAsAction = true;
	///////////

	private boolean blinkVisible = false;

	// Builds "Listening to ..." text from title, artist, album, year and url
	private String getNowPlayingText(AudioItem item) {
		// Details go in parentheses after the title in the order artist, album, year, joined by
		// commas: title Song with artist A and year 1999 gives Song (A, 1999); album X alone gives
		// Song (X); no details leaves Song. Without a title the bare uri is used, and an item with
		// neither gives empty text.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Shareable items get a space and their uri appended after the title text.
				text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}
		// The text is wrapped in the listening_to format on every path, even when it is empty.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of setting a sound, after write-settings access. It stores the request, then
	 * sets the sound at once if storage access is granted, or asks for it with the menu group as
	 * request code so onRequestPermissionsResult can finish; when Android wants a rationale, a
	 * confirm dialog comes first.
	 */
	private void requestStorageThenSetSound(final int type, final int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int btn) {
								switch (btn) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio575168.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining or cancelling clears the pending request so no
										// later result acts on it.
										pendingRingtoneType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Storage already granted: map the group to its RingtoneManager type and clear the
			// pending state here, since no permission callback will.
			switch (type) {
				case RINGTONE_MENU_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_MENU_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_MENU_GROUP:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved list; it answers with PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list instead. Callers
	 * pass one day (86400000 ms) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.zalrerel.assala.Audio575168.PlaylistManager.action.LOAD",
				null,
				this,
				Audio575168_PlaylistManager.class);
		loadIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Finishes a track info fetch. The request stops being pending, and the dialog work is posted
	 * to handler, created with the activity on the main thread, so callers on other threads can
	 * use it. It closes the progress dialog, stores the texts and opens the info dialog, whose
	 * views onPrepareDialog fills.
	 */
	void showTrackInfo(final AudioItem item, final StreamStatus info) {
		pendingInfoItem = null;
		infoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Audio575168.GETTING_TRACK_INFO_DIALOG_ID);
					String shoutcastInfo = "";
					if (info != null && info != StreamStatus.empty()) {
						final String LS = System.getProperty("line.separator");
						// A stream reporting a song title shows it under the item title after a
						// blank line.
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + LS + LS + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Status block, one value per line: online or offline, current and unique
						// listeners, peak, maximum and bitrate.
						StringBuilder builder = new StringBuilder();
						builder.append(getString(info.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline));
						builder.append(LS);
						builder.append(getString(R.string.metadata_current_listeners,
								info.currentListeners,
								info.uniqueListeners));
						builder.append(LS);
						builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						builder.append(LS);
						builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						builder.append(LS);
						builder.append(getString(R.string.metadata_bitrate, info.bitrate));
						shoutcastInfo = builder.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared so onPrepareDialog hides their sections;
					// the description comes from the item itself.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new dialog starts at the top; only a restored one keeps a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's list and the service's list, updates the icon,
	 * stores the mode and optionally shows a toast. The stored value is what getShuffleMode and
	 * the shuffle button read next, so it must be written for the toggle to advance.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true)) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// Save in preferences
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show info toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffle on tints the icon with the active colour; sequential or any other mode uses the
	 * inactive colour and the plain shuffle drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, local list, icon, REPEAT_MODE
	 * preference, toast. The service receives the mode directly rather than through its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Save in preferences
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show info toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Picks icon and tint per repeat mode: OFF is the plain icon inactive, ONE_TRACK the
	 * repeat-one drawable active, ALL_TRACKS the plain drawable active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;

			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;

			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code; cancelling with
	 * back or outside the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener buttonListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);

		// Set up the buttons
		builder.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when isActive is true and the service holds
	 * this playlist. The button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isActive) {
		final boolean isPlaying = isActive && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null url other than lastBadHtml; while lastBadHtml is null every url counts
	 * as new.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * First step of setting a sound when the app may not write system settings: a confirm dialog
	 * explains, then the system screen for this package opens. onActivityResult resumes with
	 * requestStorageThenSetSound using the pending values stored here.
	 */
	private void requestWriteSettingsThenSetSound(final int type, final int itemIndex) {
		pendingRingtoneType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent;
								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.zalrerel.assala"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Hands a freshly loaded or expanded list to the service. Callers set the playlist field to
	 * newPlaylist first, so the order test compares the service's list with the new one. When
	 * orders differ, a list that isSamePlaylist keeps the service's current track as its current
	 * index, and any other list is not handed over.
	 */
	private void playlistSwapped(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.hasSameOrder(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the track the service is on as current track
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise that item is searched in the new list, first as an
					// item, then by uri. Example: the service is on b.mp3, found at row 3 of the
					// new list, so row 3 becomes current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's player state so its rows show the right playing
				// or paused mark.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages; otherwise reuses one Toast so each message replaces the
	 * previous one.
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
	 * Sets the active and inactive tints and paints the controls. A colour of -1 means none, so
	 * the primary text colour of the toolbar theme is used, or the previous active colour if there
	 * is no theme. Inactive is derived from active through ThemeUtils; shuffle and repeat start
	 * inactive and their update methods switch them per mode.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			final int themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = swatchColor;
		}
		inactiveColor = activeColor;
		int themeId;
		themeId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevBtn;
		prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn;
		nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleBtn;
		shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatBtn;
		repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView;
		totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
	 * and telephony for ringtones, each failure showing a long toast. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the RingtoneManager type, and reports back by
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.zalrerel.assala.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Plays a row: marks it current, gives the whole list to the service and starts it with the
	 * row index. The item is read from the adapter, so a row outside the adapter only moves the
	 * list's index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePlayback(false);

			// Start playing track
			Intent intent = new Intent(audioService.getPlayAction(),
									   null,
									   this,
									   audioService.getClass());
			intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi with a loaded track
			// look it up again and write the new now-playing text.
			trackTitleView = null;
			// An unbound service is bound here and its connection callback refreshes the UI;
			// serviceStartRequested keeps onStart from binding again meanwhile.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Yields audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Display name for a RingtoneManager type; only ringtone, notification and alarm are accepted,
	 * and any other value throws.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is set first so the title is remembered even when the view is not available yet.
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
	 * Rebuilds the list from the track resource arrays: an outline with the path, stored modes and
	 * owner class becomes the manager's current playlist, then EXPAND is sent with the arrays and
	 * a request to save afterwards. The refresh spinner runs until a PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.zalrerel.assala.Audio575168.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio575168_PlaylistManager.class);

		// Build playlist outline
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio575168/playlist_1015795_869643_575168";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Set playlist to be expanded
		Audio575168_PlaylistManager.setCurrentPlaylist(builder.build());

		// Arguments for expanding the playlist
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILES_RES_ID", R.array.Audio575168_track_files);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio575168_track_titles);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio575168_track_descriptions);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio575168_track_types);

		// Set argument for saving playlist to file
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.zalrerel.assala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter and scrolls back to the position saved by saveListPosition.
	 * It then handles a pending auto-play: autoPlayTrack from the launching intent, otherwise
	 * track 0 when playFirstOnConnect is set. Playback starts only if the service is stopped or is
	 * paused on a different playlist.
	 */
	void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio575168));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int listIndex;
		// The scroll position lives in this activity's own preferences, written by
		// saveListPosition; the modes live in the shared audio preferences instead.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play track if requested
			if (autoPlayTrack >= 0) {
				boolean service_playlist_same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !service_playlist_same)) {
					playTrackAt(autoPlayTrack);
				}
				// The requested track is consumed whether or not playback started, so it is tried
				// only once.
				autoPlayTrack = -1;
			} else {
				// Nothing to start; returning here leaves playFirstOnConnect unchanged.
				if (!playFirstOnConnect) {
					return;
				}
				boolean service_playlist_same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !service_playlist_same)) {
					playTrackAt(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.zalrerel.assala.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, OFF when unset; valueOf needs the stored text to be an exact constant
	 * name. The list, the service and OFF are consulted only when no preferences object comes
	 * back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String mode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(mode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE, SEQUENTIAL when unset.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String mode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(mode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the list's player
	 * state and current track. Runs on every pause and before a refresh so refreshPlaylistView can
	 * scroll back.
	 */
	private void saveListPosition() {
		int listIndex;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * True whenever the service holds a list that isSamePlaylist as this one, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Runtime write-settings access exists from Android 6.0 (M); earlier versions count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; a missing telephony manager is
	 * treated as able to.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view as the busy indicator; without a menu yet,
	 * progressPending remembers the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		progressPending = pending;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * When the service plays this playlist, syncs the seek bar, times, title and buttons with it.
	 * Otherwise resets everything to 0:00 with the no-track title and stops the time's blink.
	 */
	void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when never shown or still reading no_track, so an
				// error text set by the receiver stays.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeString;
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					timeString = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeString = "0:00";
				}
				setCurrentTimeText(timeString);
				int duration = audioService.getDuration();
				timeString = (duration != -1)
						? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(timeString);
				// While playing, progressUpdater runs a second later and reposts itself each
				// second until playback stops.
				if (audioService.isPlaying()) {
					// Update current track position
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// The listener is replaced on every call; a drag seeks the service only while it holds
			// this playlist, but the time text follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
			// No service or another playlist: reset the controls, show no_track, stop the blink,
			// and redraw the rows so none shows as playing.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Saves the current list to PLAYLIST_FILENAME; the list is handed over with setCurrentPlaylist
	 * before SAVE starts, the same order expandPlaylist uses.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.zalrerel.assala.Audio575168.PlaylistManager.action.SAVE",
				null,
				this,
				Audio575168_PlaylistManager.class);
		saveIntent.putExtra("com.zalrerel.assala.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio575168_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops the BlinkTimer and forces the time visible, since the last tick may have hidden it.
	 */
	private void startBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			// The blink stops on a visible time.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the row position as item id and the action as group id, which
		// onContextItemSelected reads back; groups 1 to 3 are the sound types, 4 share and 6 track
		// info. Track info appears only for a real item, ringtone only with telephony.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(RINGTONE_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled) {
			menu.add(NOTIFICATION_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(ALARM_MENU_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}

		// The offline cache entries follow the row's cache record; the player's follow its state.
		PlaylistAdapter.addCacheEntries(menu, position, item, cacheService);
		PlaylistAdapter.addPlayerEntries(menu, position, audioService, playlist);
	}

	/** Starts a CacheSyncTask in place of one still running, so that one runs at a time. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575168_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted and a request waiting, continue
		// to the storage step; otherwise drop the request.
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
						requestStorageThenSetSound(pendingRingtoneType, pendingItemIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id. Play, pause and stop are intents to the bound
	 * service; previous and next go to the service only while it holds this playlist, otherwise
	 * they just move the local current index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		Intent intent;
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Play gives this list to the service and starts at its current index, or 0 without a
			// list, with player type 0.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;

			intent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());

			// Argument for first message posted to audio service
			intent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);

			// Argument for audio service to choose player type
			intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

			startService(intent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}

			// Pause playback
			intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			// Send stop message
			intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(),
								null,
								this,
								audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(),
								null,
								this,
								audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes using the stored value, not the icon.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
			Playlist.RepeatMode mode = getRepeatMode();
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position and the group id the action, as set in
		// onCreateItemContextMenu. Any group that breaks out of the switch still returns true at
		// the end, so a disabled or failed entry is consumed rather than passed to super.
		final int itemIndex = item.getItemId();
		if (itemIndex == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		final int group = item.getGroupId();
		switch (group) {
			case RINGTONE_MENU_GROUP:
				if (ringtoneMenuEnabled) {
					// Without write-settings access the settings screen comes first; both routes
					// end in requestStorageThenSetSound.
					if (canWriteSettings()) {
						requestStorageThenSetSound(RINGTONE_MENU_GROUP, itemIndex);
					} else {
						requestWriteSettingsThenSetSound(RINGTONE_MENU_GROUP, itemIndex);
					}
					return true;
				}
				break;

			case NOTIFICATION_MENU_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(NOTIFICATION_MENU_GROUP, itemIndex);
					} else {
						requestWriteSettingsThenSetSound(NOTIFICATION_MENU_GROUP, itemIndex);
					}
					return true;
				}
				break;

			case ALARM_MENU_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStorageThenSetSound(ALARM_MENU_GROUP, itemIndex);
					} else {
						requestWriteSettingsThenSetSound(ALARM_MENU_GROUP, itemIndex);
					}
					return true;
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemIndex);
						if (selectedItem != null) {
							String shareText = getNowPlayingText(selectedItem);
							// The app-name fallback applies only when the built text is empty.
							if (shareText.length() == 0) {
								shareText = getString(
										R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// pendingInfoItem must be set before showDialog, because onPrepareDialog
						// for the progress dialog reads it to start the fetch.
						pendingInfoItem = selectedItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				return true;

			case 11: // Download and play when ready
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					// Only downloadable non-stream items qualify. A PLAY intent for this row,
					// carrying the playlist id, manager prefix, title and a PendingIntent that
					// reloads the saved list, is wrapped in an immutable PendingIntent and handed
					// to the cache service as the autoplay intent. Each RequestCodes.next() call
					// gives the two PendingIntents their own request code.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent("com.zalrerel.assala.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.zalrerel.assala.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_MANAGER_PREFIX",
								Audio575168_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.zalrerel.assala.extra.TITLE", title);
						}
						Intent loadIntent = Audio575168_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.zalrerel.assala.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (playPendingIntent != null) {
							// A bound cache service takes the request directly; otherwise the same
							// request goes to AudioCacheService as a DOWNLOAD intent.
							if (cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.zalrerel.assala.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", true);
								intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			case 12: // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							intent = new Intent("com.zalrerel.assala.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.zalrerel.assala.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.zalrerel.assala.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13: // Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem cachedItem = playlist.getItem(itemIndex);
					if (cachedItem != null) {
						cacheService.cancelDownload(cachedItem.uri);
						return true;
					}
				}
				break;

			// Both 14 and 15 play the row.
			case 14:
			case 15:
				playTrackAt(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16:
				// Pause (16) and stop (17) act only on the row the service is currently on in this
				// playlist.
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17:
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18: { // Restart from beginning
				boolean cache_updated = false;
				// Restart seeks the service to 0 when this row is the one playing, and with a
				// cache service resets the row's stored progress to 0 so it starts over later. The
				// rows are then redrawn to show the reset.
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						}
						cache_updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(itemIndex), 0);
						cache_updated = true;
					}
					if (cache_updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(itemIndex);
					if (cachedItem != null) {
						// Deletion goes to the bound service when there is one, otherwise as a
						// DELETE intent.
						if (cacheService != null) {
							cacheService.deleteCache(cachedItem.uri);
							return true;
						}
						intent = new Intent("com.zalrerel.assala.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.zalrerel.assala.extra.FROM_URI", cachedItem.uri);
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio575168_activity_title);

		// Setup control views
		ViewStub controls_inflater = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub first, because the button lookups below
		// search inside it; NO_ID leaves the inflated root with its own layout id.
		if (controls_inflater != null) {
			controls_inflater.setLayoutResource(R.layout.music_controls);
			controls_inflater.setInflatedId(View.NO_ID);
			if (controls_inflater.inflate() == null) {
				controls_inflater.setVisibility(View.GONE);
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
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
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
		// Setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// appNameResId starts at -1, so this lookup happens on the first create.
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean refresh;
		// Restores the dialog, title and menu state saved by onSaveInstanceState. refresh is true
		// when an info fetch was still pending, which forces a fresh load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			refresh = (pendingInfoItem != null);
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
			refresh = false;
		}

		// Configure playlist
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested; refreshPlaylistView or onServiceConnected consumes
			// the value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// Setup playlist
		if (!Audio575168_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio575168_track_types,
					R.array.Audio575168_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 is passed while track info is
				// showing or being fetched.
				long maxAgeMillis = (!showingTrackInfo && !refresh) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				final Playlist.PlaylistBuilder builder;
				builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio575168/playlist_1015795_869643_575168";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
						R.array.Audio575168_track_files,
						R.array.Audio575168_track_titles,
						R.array.Audio575168_track_descriptions,
						R.array.Audio575168_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio575168_track_types,
						R.array.Audio575168_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio575168_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Configure controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		// Get screen orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 means no swatch yet; onToolbarSwatchReady repaints once a colour is known.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it, and closing the dialog either way clears
		// showingTrackInfo. Cancelling the progress dialog cancels the running fetch.
		ProgressDialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder;
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int btn) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						showingTrackInfo = false;
					}
				});
				return builder.create();

			case GETTING_TRACK_INFO_DIALOG_ID:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				return dialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share becomes an always-shown action with its icon; refresh is kept only while
		// refreshNeeded, and that is where an animation requested earlier is finally started.
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareShowAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}

	@Override
	protected void onDestroy() {
		// A running fetch is cancelled and the pending request dropped.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// skip_super true means the item is handled here; repeat items fall through to super
		// without a list, and shuffle items always also reach super.
		boolean skip_super = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					skip_super = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					skip_super = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					skip_super = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				skip_super = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				skip_super = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				break;
			// Refresh saves the scroll position, then rebuilds the list through expandPlaylist.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, unless it reads no_track,
				// plus the current item's shareable uri; then the local current item; then the app
				// name.
				String shareText = "";
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(
							R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				break;
			default:
				skip_super = false;
				break;
		}
		return skip_super || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list returns to the same row.
		saveListPosition();
		configChangeRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Each section (artist, album, year, status, description) is shown with its
				// heading and divider only when its text is non-empty; the title falls back to
				// track_has_no_title.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to the content size, so an earlier scroll
							// could fall short.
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case GETTING_TRACK_INFO_DIALOG_ID:
				// Picks how info is fetched. Live streams use StreamStatusTask unless the url equals
				// lastBadHtml, in which case an empty StreamStatus is shown at once. Local items
				// read asset metadata, and other items use RemoteInfoTask. The task is kept in
				// infoTask so cancel and onDestroy can stop it.
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingInfoItem = item;
							Audio575168TrackInfoCallback listener = new Audio575168TrackInfoCallback(this, item);
							StreamStatusTask task = new StreamStatusTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamStatus.empty());
						}
					} else {
						pendingInfoItem = item;
						Audio575168MetadataListener listener = new Audio575168MetadataListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String path = item.uri;
								String folder = (playlist != null) ? playlist.folder : "Audio575168";
								// Assets sit under the playlist folder when one is set: folder
								// "audio" and url "a.mp3" open "audio/a.mp3". Until the list
								// arrives, as after a rotation, that is the folder of its path.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								// Clearing infoTask and pendingInfoItem ends the request, so a
								// recreated screen does not retry the failed asset.
								infoTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											new android.support.v7.app.AlertDialog.Builder(Audio575168.this)
													.setMessage("Error: Could not get track info for " + item.uri)
													.create()
													.show();
										}
									});
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							new android.support.v7.app.AlertDialog.Builder(Audio575168.this)
									.setMessage("Error: No pending track info request.")
									.create()
									.show();
						}
					});
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode;
		MenuItem menuItem;
		SubMenu optionsMenu;
		// Checks the submenu entries matching the stored shuffle and repeat modes each time the
		// menu is prepared.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			optionsMenu = shuffleModeMenuItem.getSubMenu();
			if (optionsMenu != null) {
				shuffleMode = getShuffleMode();
				int shuffleModeMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = optionsMenu.findItem(shuffleModeMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		SubMenu repeatModeMenu;
		if (repeatModeMenuItem != null &&
				(repeatModeMenu = repeatModeMenuItem.getSubMenu()) != null) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			int repeatModeMenuItemId;
			switch (repeatMode) {
				case OFF:
				default:
					repeatModeMenuItemId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatModeMenuItemId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatModeMenuItemId = R.id.repeat_mode_all;
					break;
			}
			MenuItem checkedRepeatItem = repeatModeMenu.findItem(repeatModeMenuItemId);
			if (checkedRepeatItem != null) {
				checkedRepeatItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the menu groups passed by requestStorageThenSetSound. The
		// pending request is cleared after every result, granted or not.
		switch (requestCode) {
			case 1: // Ringtone request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2: // Notification request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3: // Alarm request
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from stopped: an expandable list follows the manager's status, re-expanded when
		// EXPANDED and reloaded with a one-day age when SAVED.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio575168_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChangeRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; its presence on restore makes onCreate load the
		// playlist with a max age of 0.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The offset is read from the live view, since the field only holds the value from
				// the last save or showTrackInfo.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to audio service
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.zalrerel.assala.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.zalrerel.assala.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for player state
		if (audioServiceReceiver == null) {
			// Player broadcasts: state, now-playing text, position, track change and error, all
			// delivered through LocalBroadcastManager.
			IntentFilter broadcastIntentFilter =
					new IntentFilter("com.zalrerel.assala.broadcast.STATE_CHANGED");
			broadcastIntentFilter.addAction("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastIntentFilter.addAction("com.zalrerel.assala.broadcast.POSITION_CHANGED");
			broadcastIntentFilter.addAction("com.zalrerel.assala.broadcast.TRACK_CHANGED");
			broadcastIntentFilter.addAction("com.zalrerel.assala.broadcast.ERROR");
			broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
			}
		}

		// Register ringtone set receiver
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneBroadcastIntentFilter =
					new IntentFilter("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET");
			ringtoneBroadcastIntentFilter.addAction("com.zalrerel.assala.SetRingtoneService.ERROR");
			ringtoneBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneBroadcastIntentFilter);
			}
		}

		// Register playlist loaded receiver
		if (playlistReceiver == null) {
			IntentFilter playlistBroadcastIntentFilter =
					new IntentFilter("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistBroadcastIntentFilter.addAction("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistBroadcastIntentFilter.addAction("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistBroadcastIntentFilter.addAction("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistBroadcastIntentFilter.addAction("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.ERROR");
			playlistBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistBroadcastIntentFilter);
			}
		}

		// Ensure playback ui is updated
		updatePlaybackUi();
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// After storing the service, the UI is synced and, if this playlist is paused in the
			// service, the time starts blinking.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused track of this playlist makes the time blink, as the Paused broadcast would.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list. A service already holding the same playlist
				// wins: this screen and its adapter adopt the service's object so both share one
				// list and its state. A different list in the service is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist; set this one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);

					// Update backing adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A requested track, or the first when playFirstOnConnect is set, is played now
				// that the service exists.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrackAt(0);
					playFirstOnConnect = false;
				}
			}
			// Icons are refreshed from the stored modes on every connection.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache service is pointed at CACHE_FILENAME before the per-screen file is merged
			// into it; a sync then reconciles its records with this list.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchFile(CACHE_FILENAME);
			cacheService.mergeCache(CACHE_MERGED_FILENAME);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			audioCacheClient = null;
		}
	};

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless a save is already running.
		if (playlistExpandable && !Audio575168_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancel cache sync task
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from service
		if (serviceBound) {
			unbindService(audioServiceConnection);
			unbindService(cacheServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}

		// Unregister player state broadcast receiver
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister ringtone set receiver
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister playlist loaded receiver
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour, so the controls bar keeps its background; applyThemeColors
		// likewise falls back to the theme when textColor is -1.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	////////////
	// Receiver
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/////////////

	/////////////
	// Timer
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread through seekBar.postDelayed; it stops rescheduling once the
			// service no longer plays, and does nothing after onStop clears seekBar.
			if (audioService == null || seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};
	/////////////

	///////////
	// Ringtone receiver
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalrerel.assala.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalrerel.assala.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	//////////

	////////////
	// Playlist manager receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// startPlaying is computed before the field is replaced, so it tests the previous
			// list: true when the service has none or holds that same playlist. The loaded list
			// then takes the stored modes, is passed to the service, redrawn and saved again.
			if ("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startPlaying =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio575168_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistSwapped(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else if ("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist
				expandPlaylist();
			} else if ("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion follows the same steps without the extra save, as the EXPAND request
				// already asked to save, and stops the spinner even when no list came back.
				boolean startPlaying =
						(audioService != null && (audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio575168_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistSwapped(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.zalrerel.assala.Audio575168.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name; only an expansion error is acted on,
				// by stopping the spinner.
				String status = intent.getStringExtra("com.zalrerel.assala.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
					switch (plStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}
	//////////

	///////////
	// Broadcast receiver
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so playback of
			// another list does not change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.zalrerel.assala.broadcast.STATE_CHANGED".equals(action)) {
				// Extract required parameters from bundle
				String stateStr = intent.getStringExtra("com.zalrerel.assala.extra.STATE");
				intent.getIntExtra("com.zalrerel.assala.extra.PLAYER_TYPE", 0);

				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateStr);
				// Preparing shows the title, the pause button and a steady 0:00; Stopped resets
				// and blanks a real title; Playing runs a full sync; Paused shows play and blinks
				// the time.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
				}
				// After any state change the rows are redrawn and cache states resynced.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.zalrerel.assala.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.zalrerel.assala.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.zalrerel.assala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String currentTitle = intent.getStringExtra("com.zalrerel.assala.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text while stopped blanks the title
				// unless it already reads no_track.
				if (currentTitle == null || currentTitle.length() == 0) {
					currentTitle = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))){
					currentTitle = "";
				}
				setTrackTitle(currentTitle);
			} else if ("com.zalrerel.assala.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.zalrerel.assala.broadcast.ERROR".equals(action)) {
				String errorMessage =
						intent.getStringExtra("com.zalrerel.assala.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	///////////

	//////////
	// Playback ui blink task
	private final Handler handler = new Handler();
	/**
	 * Each run flips the time between visible and invisible; startBlinking stops the timer and
	 * restores visibility.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView == null) {
				return;
			}
			int visibility;
			if (blinkVisible) {
				visibility = View.VISIBLE;
			} else {
				visibility = View.INVISIBLE;
			}
			currentTimeView.setVisibility(visibility);
			blinkVisible = !blinkVisible;
		}
	});
	//////////

	////////
	private int displayRotation = -1;

	// Track to play once the service is connected
	private int autoPlayTrack = -1;
	////////

	///////////
	// Cache sync task
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by startCacheSync before execute; the background pass reads the activity's playlist
		 * and services through it.
		 */
		Audio575168 activity;

		@Override
		protected final Object doInBackground(Object[] arguments) {
			// Reconciles each row's cache record with the disk and the player, returning true when
			// anything changed. A downloaded record whose file is missing is unmarked; a
			// DOWNLOADED state without the flag is marked or reset to NONE; QUEUED rows resume
			// downloading when auto-download is on; PLAYING or STREAMING rows other than the
			// current one become STOPPED.
			Playlist plist = activity.playlist;
			boolean updated = false;
			if (plist != null && activity.cacheService != null) {
				// With keepFilesOnStorage false, fileExists is always false, so every downloaded
				// record is unmarked.
				boolean canKeepFiles = CacheSettings.keepFilesOnStorage();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// isPlaying here means the service holds this playlist; item is then its
					// current track, otherwise AudioItem.empty().
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem item;
					if (isPlaying) {
						item = activity.audioService.getCurrentItem();
					} else {
						item = AudioItem.empty();
					}
					int count;
					count = activity.playlist.size();
					// isCancelled is checked on each row so a sync replaced by startCacheSync
					// stops early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem plistItem = activity.playlist.getItem(i);
						if (plistItem == null) {
							continue;
						}
						String subItemUrl = plistItem.uri;
						boolean current = plistItem.isSameItem(item);
						if (activity.cacheService.hasItem(subItemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(subItemUrl);
							if (cacheItem.downloaded) {
								// Check if file exists
								boolean fileExists = (canKeepFiles &&
										activity.cacheService != null &&
										cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
								if (!fileExists) {
									activity.cacheService.setDownloaded(subItemUrl, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if file exists
								boolean fileExists = (canKeepFiles &&
										activity.cacheService != null &&
										cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
								if (fileExists) {
									activity.cacheService.setDownloaded(subItemUrl, true);
								} else {
									activity.cacheService.setStatus(subItemUrl, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if (canDownload && state == CacheItem.CacheState.QUEUED) {
								if (plistItem.isDownloadable() && !plistItem.type.isLiveStream()) {
									// Try to continue download
									activity.cacheService.download(plistItem.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								if (!(isPlaying && current)) {
									activity.cacheService.setStatus(subItemUrl, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The service's current row gets its live state: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (isPlaying && current) {
							if (activity.audioService.isPlaying()) {
								CacheItem.CacheState state;
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
								activity.cacheService.setStatus(subItemUrl, state);
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(subItemUrl, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without the player only the file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem plistItem = activity.playlist.getItem(i);
						if (plistItem == null) {
							continue;
						}
						String subItemUrl = plistItem.uri;
						if (activity.cacheService.hasItem(subItemUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(subItemUrl);
							if (cacheItem.downloaded) {
								// Check if file exists
								boolean fileExists = (canKeepFiles &&
										activity.cacheService != null &&
										cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
								if (!fileExists) {
									activity.cacheService.setDownloaded(subItemUrl, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Check if file exists
								boolean fileExists = (canKeepFiles &&
										activity.cacheService != null &&
										cacheItem.filePath != null &&
										cacheItem.filePath.length() > 0 &&
										(new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
								if (fileExists) {
									activity.cacheService.setDownloaded(subItemUrl, true);
								} else {
									activity.cacheService.setStatus(subItemUrl, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean invalidated = (Boolean) result;
			// A cancelled task does not redraw; otherwise rows are redrawn only when a record
			// changed.
			if (!isCancelled()) {
				if (invalidated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	///////////
}
