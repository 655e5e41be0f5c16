/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, picking the
 * job from the intent action and reporting each outcome through local broadcasts. Each step
 * records a PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can poll it through readStatus and the is... helpers. A loaded or expanded playlist
 * is kept in the static loadedPlaylist, which the expand and save actions read, so a successful
 * load has to come first. Cancel requests arrive through onStartCommand on the main thread and
 * flag the shared playlistFile and expander, which the worker checks after each step.
 */
package com.velronex.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1606135717_b126f17779_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance and is what the expand and save actions work
	 * on.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These three are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or flag them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value given to setStatus; broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String ACTION_LOAD = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.broadcast.ERROR";
	private static final String PREFS_NAME = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.example.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.example.app.PlaylistManager.extra.STATUS";
	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	public static String getPrefix()
	{
		return PREFS_NAME + ".";
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loaded)
	{
		loadedPlaylist = loaded;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age limit is above zero.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audioplayer_1606135717_b126f17779_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it reflects the service's last step even from another
	 * component; it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable; only the last three set a status here. The current time is taken before the
	 * load, so time spent reading does not count toward the age. Example: with a max age of
	 * 86,400,000 and a timestamp 90,000,000 ms before now, the age exceeds the limit, so the
	 * result is STALE and null. A timestamp in the future gives a negative age and is treated as
	 * stale too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field before loading so a cancel can reach it while load is running.
		playlistFile = new Playlist.PlaylistFile();
		try
		{
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() &&
				playlistFile.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)
			{
				long filetime = playlistFile.timestamp;
				long age = now - filetime;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					// playlist is stale, flag it
					setStatus(this, PlaylistStatus.STALE);
					return playlist;
				}
				playlist = new Playlist(playlistFile, this);
				setStatus(this, PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent stores it or broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(this, PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(this, PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a fresh PlaylistFile and written.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null ||
			"".equals(filename))
		{
			setStatus(this, PlaylistStatus.ERROR_SAVING);
			// notify listeners of the error
			this.broadcastError(filename, null);
		}
		else
		{
			setStatus(this, PlaylistStatus.SAVING);
			// Kept in the field like a load. onDestroy leaves it alone because status is SAVING.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			try
			{
				playlistFile.save(this, filename);
				setStatus(this, PlaylistStatus.SAVED);
				// notify listeners that the playlist was saved
				this.broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(this, PlaylistStatus.ERROR_SAVING);
				// notify listeners of the error
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field and the preferences are updated together, so broadcasts and readStatus agree.
	 */
	private void setStatus(Context context, PlaylistStatus s)
	{
		this.status = s;
		putStatus(context, PREFS_STATUS, s);
	}

	/**
	 * These helpers check the persisted status, not an instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The current status is included so receivers can tell the kind of failure. The filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the enum name, which readStatus turns back with valueOf. commit writes synchronously,
	 * so a reader sees the new value as soon as setStatus returns.
	 */
	private void putStatus(Context context, String key, PlaylistStatus status)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Audioplayer_1606135717_b126f17779_PlaylistManager()
	{
		// Names the IntentService worker thread.
		super("Audioplayer_1606135717_b126f17779_PlaylistManager");
	}

	/**
	 * Marks an unfinished load or expansion as cancelled when the service stops. A save is
	 * excluded so it is not flagged.
	 */
	@Override
	public void onDestroy()
	{
		// stop any pending load and expansion
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
			(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING ||
			playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING))
		{
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		if (expander != null &&
			(expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
			 expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here because onCreate runs before any intent reaches onHandleIntent.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// broadcast status flag to tell listeners a load is in progress
				setStatus(this, PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// only load playlist file if it's not too old
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				
				// A missing or empty filename fails the load before any file is touched.
				if (filename == null || "".equals(filename))
				{
					setStatus(this, PlaylistStatus.ERROR_LOADING);
					// notify listeners of the error
					this.broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename,
						maxAgeMillisecs);
					// Checked after the load returns, because a cancel can arrive from the main
					// thread at any time during it.
					if (this.cancelled ||
						(this.playlistFile != null && this.playlistFile.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(this, PlaylistStatus.CANCELLED_LOADING);
						// notify listeners of cancel
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist is replaced only on success; a failed or stale load keeps
						// the previous one.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						// not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// broadcast status flag to tell listeners an expansion is in progress
				setStatus(this, PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist == null)
				{
					setStatus(this, PlaylistStatus.ERROR_EXPANDING);
					// notify listeners of the error
					this.broadcastError(null, null);
				}
				else
				{
					final String loadedPlaylistId = playlist.id;
					// A missing extra gives 0, which is passed unchanged to getStringArray below,
					// so callers must supply all four ids.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					Playlist expanded = null;

					// Saving is only considered when the filename is not empty. A null filename
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// An earlier cancel on this instance stops here, before any expansion work.
					if (this.cancelled)
					{
						setStatus(this, PlaylistStatus.CANCELLED_EXPANDING);
						// notify listeners of cancel or error
						this.broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// Stored in the field before expanding so onStartCommand or onDestroy
							// can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] trackFiles = resources.getStringArray(filesResourceId);
							String[] trackTitles = resources.getStringArray(titlesResourceId);
							String[] trackDescriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							expander.subtitle = playlist.subtitle;
							expander.artwork = playlist.artwork;
							expander.description = playlist.description;
							expander.credits = playlist.credits;
							expanded = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).toPlaylist();
						}
					}
					// Checked after expand returns, because a cancel may have arrived during
					// expansion.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(this, PlaylistStatus.CANCELLED_EXPANDING);
						// notify listeners of cancel or error
						this.broadcastError(null, loadedPlaylistId);
					}
					else if (expanded != null)
					{
						setStatus(this, PlaylistStatus.EXPANDED);
						// update AudioService
						AudioService.onPlaylistExpanded(expanded);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later save writes
						// the expanded version.
						loadedPlaylist = expanded; // overwrite loaded playlist
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
						// The save happens after the expanded broadcast, so listeners hear of the
						// expansion even if the save fails.
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(this, PlaylistStatus.ERROR_EXPANDING);
						// notify listeners of the error
						this.broadcastError(null, loadedPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// broadcast status flag to tell listeners a save is in progress
				setStatus(this, PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds now. If nothing was loaded it is null and
				// the save fails with ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can take effect while the
	 * worker is still busy with an earlier intent. The cancelled flag is never cleared, so this
	 * instance ignores later work only through the checks in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels any remaining pending or
				// running work.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass and reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
