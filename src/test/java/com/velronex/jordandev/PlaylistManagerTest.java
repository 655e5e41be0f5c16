/*
 * Drives the playlist service by calling onHandleIntent and onStartCommand directly, and collects
 * every local broadcast it sends through a receiver registered for five broadcast actions.
 * Playlists are JSON files written to the app's files directory, with their timestamp set back by
 * a chosen age so the LOAD action's max-age check can be exercised. Each test checks the broadcast
 * action and status extra, the playlist the service holds statically, and the status it persists
 * in shared preferences. setUp clears the held playlist before creating the service, so tests do
 * not see one another's playlist.
 */
package com.velronex.jordandev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Prefix for actions and broadcasts; without its trailing dot it is also the shared
	 * preferences name read in the status test.
	 */
	private static final String MANAGER = "com.example.app.Audioplayer_1606135717_b126f17779.PlaylistManager.";
	private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
	/**
	 * A long, so 1000 * HOUR (3,600,000,000) does not overflow int.
	 */
	private static final long HOUR = 60 * 60 * 1000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver collector = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private Audioplayer_1606135717_b126f17779_PlaylistManager manager;

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		// Only these five actions reach the collector, so any other broadcast would not be counted
		// by handle.
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(MANAGER + "broadcast." + action);
		// An intent filter rejects intents whose categories it lacks, so this lets broadcasts
		// carrying the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(collector, filter);
		Audioplayer_1606135717_b126f17779_PlaylistManager.setLoadedPlaylist(null);
		// Only onCreate runs here; the tests then pass intents to onHandleIntent themselves, so
		// the work runs on the test thread.
		manager = Robolectric.buildService(Audioplayer_1606135717_b126f17779_PlaylistManager.class).create().get();
	}

	@After
	public void tearDown()
	{
		LocalBroadcastManager.getInstance(app).unregisterReceiver(collector);
	}

	private void writeFile(String name, String content) throws Exception
	{
		try (OutputStream out = new FileOutputStream(app.getFileStreamPath(name)))
		{
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	private void writePlaylist(String name, long age) throws Exception
	{
		// The timestamp is now minus age: an age of HOUR passes a max age of 2 * HOUR, while 3 *
		// HOUR does not.
		writeFile(name, "{\"id\":\"p1\",\"title\":\"Songs\",\"subtitle\":\"Live\",\"timestamp\":"
			+ (System.currentTimeMillis() - age) + "}");
	}

	/**
	 * Hands the intent to the service as the host does, and delivers its broadcasts.
	 */
	private Intent handle(Intent intent)
	{
		broadcasts.clear();
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so nothing reaches the collector
		// until it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		// Each intent passed through here must produce exactly one broadcast; the expand-and-save
		// case sends two and so bypasses this helper.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}

	private static Intent load(String name, long maxAge)
	{
		return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", name)
			.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private static Intent expand(int titles)
	{
		// Files and descriptions share one array; only the titles array varies, so a test can make
		// its length match or differ.
		return new Intent(MANAGER + "action.EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TITLES_RES_ID", titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes);
	}

	private static String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadBroadcastsThePlaylistAndHoldsIt() throws Exception
	{
		writePlaylist("list.json", HOUR);
		// The file is one hour old against a two-hour limit, so it loads and is reported FRESH.
		Intent loaded = handle(load("list.json", 2 * HOUR));
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("Live", Audioplayer_1606135717_b126f17779_PlaylistManager.getLoadedPlaylist().subtitle);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1606135717_b126f17779_PlaylistManager.readStatus(app));

		// buildLoadIntent never reports a file stale
		writePlaylist("old.json", 1000 * HOUR);
		// A file 1000 hours old still loads through buildLoadIntent.
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED",
			handle(Audioplayer_1606135717_b126f17779_PlaylistManager.buildLoadIntent(app, "old.json")).getAction());
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception
	{
		writePlaylist("old.json", 3 * HOUR);
		Intent stale = handle(load("old.json", 2 * HOUR));
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", status(stale));

		// A max age of 0 still accepts a file written moments earlier, as the other tests rely on.
		assertEquals("NOT_FOUND", status(handle(load("none.json", 0))));

		writeFile("bad.json", "{\"id\":");
		assertEquals("ERROR_LOADING", status(handle(load("bad.json", 0))));

		// An empty file name produces the ERROR broadcast instead of PLAYLIST_NOT_LOADED, but with
		// the same status.
		Intent error = handle(load("", 0));
		assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_LOADING", status(error));
		assertNull(Audioplayer_1606135717_b126f17779_PlaylistManager.getLoadedPlaylist());
	}

	@Test
	public void expandMakesOneTrackPerFileAndSaves() throws Exception
	{
		writePlaylist("list.json", 0);
		handle(load("list.json", 0));
		broadcasts.clear();
		// Saving after expansion sends a second broadcast, PLAYLIST_SAVED after PLAYLIST_EXPANDED,
		// so this call does not go through handle.
		manager.onHandleIntent(expand(android.R.array.postalAddressTypes)
			.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audioplayer_1606135717_b126f17779_PlaylistManager.getLoadedPlaylist();
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		// One track is made per entry in the files array; the titles array passed here is expected
		// to be the same length.
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[1], expanded.tracks.get(1).file);
		assertEquals("Live", expanded.subtitle);
		// Expanding also sets the playlist that AudioService plays.
		assertEquals(files.length, AudioService.playlist.tracks.size());
		assertEquals(files[1], AudioService.playlist.tracks.get(1).file);

		// Loading the saved file back shows the tracks were written to it.
		handle(load("expanded.json", 0));
		assertEquals(files.length, Audioplayer_1606135717_b126f17779_PlaylistManager.getLoadedPlaylist().tracks.size());
	}

	@Test
	public void expandFailsOnUnequalArraysOrNoPlaylist() throws Exception
	{
		// With no playlist held, expanding fails even though the arrays line up.
		assertEquals("ERROR_EXPANDING", status(handle(expand(android.R.array.postalAddressTypes))));

		writePlaylist("list.json", 0);
		handle(load("list.json", 0));
		// The test relies on the organization types array having a different length from the files
		// array, so expansion fails while the loaded playlist stays held.
		Intent error = handle(expand(android.R.array.organizationTypes));
		assertEquals("ERROR_EXPANDING", status(error));
		assertEquals("p1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(Audioplayer_1606135717_b126f17779_PlaylistManager.getLoadedPlaylist().tracks.isEmpty());
	}

	@Test
	public void saveWritesTheHeldPlaylist() throws Exception
	{
		Intent save = new Intent(MANAGER + "action.SAVE");
		// With no playlist held, saving fails even though a file name is given. putExtra changes
		// the same Intent, so it carries copy.json when it is reused below.
		assertEquals("ERROR_SAVING", status(handle(save.putExtra(EXTRA + "FILENAME", "copy.json"))));

		writePlaylist("list.json", 0);
		handle(load("list.json", 0));
		Intent saved = handle(save);
		assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals("copy.json", saved.getStringExtra(EXTRA + "FILENAME"));
		// The copy is read back with a one-hour limit, so its timestamp is recent.
		assertEquals("p1", handle(load("copy.json", HOUR)).getStringExtra(EXTRA + "PLAYLIST_ID"));

		// Saving fails without a file name even though a playlist is held.
		assertEquals("ERROR_SAVING", status(handle(new Intent(MANAGER + "action.SAVE"))));
	}

	@Test
	public void cancelStopsLoadsAndExpansions() throws Exception
	{
		writePlaylist("list.json", 0);
		handle(load("list.json", 0));
		// CANCEL is given to onStartCommand rather than onHandleIntent, and the load and expand
		// that follow both report cancellation.
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);

		assertEquals("CANCELLED_LOADING", status(handle(load("list.json", 0))));
		assertEquals("CANCELLED_EXPANDING", status(handle(expand(android.R.array.postalAddressTypes))));
		// The persisted status follows the last action handled.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1606135717_b126f17779_PlaylistManager.readStatus(app));
	}

	@Test
	public void statusChecksReadThePersistedStatus() throws Exception
	{
		// A missing file leaves NOT_FOUND persisted, which counts as neither loading nor
		// expanding.
		handle(load("none.json", 0));
		assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1606135717_b126f17779_PlaylistManager.readStatus(app));
		assertFalse(Audioplayer_1606135717_b126f17779_PlaylistManager.isLoadingOrExpanding(app));

		// As a process stopped in the middle of an action leaves it
		app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "SAVING").commit();
		// A persisted SAVING counts as saving-or-expanding but not as loading or expanding.
		assertTrue(Audioplayer_1606135717_b126f17779_PlaylistManager.isSavingOrExpanding(app));
		assertFalse(Audioplayer_1606135717_b126f17779_PlaylistManager.isLoadingOrExpanding(app));
		assertFalse(Audioplayer_1606135717_b126f17779_PlaylistManager.isExpanding(app));
		app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
		// A persisted EXPANDING satisfies both the expanding check and the loading-or-expanding
		// check.
		assertTrue(Audioplayer_1606135717_b126f17779_PlaylistManager.isExpanding(app));
		assertTrue(Audioplayer_1606135717_b126f17779_PlaylistManager.isLoadingOrExpanding(app));
	}
}
