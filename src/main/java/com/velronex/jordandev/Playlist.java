package com.velronex.jordandev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistFile loads and saves one as JSON in the app's private files;
 * PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist
{
	public String id;
	public String title;
	public String subtitle;
	public String artwork;
	public String description;
	public String credits;
	public final List<Track> tracks = new ArrayList<Track>();

	public static class Track
	{
		public String file;
		public String title;
		public String description;
		public String type;
	}

	private Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Makes the playlist from a loaded file.
	 */
	public Playlist(PlaylistFile file, Context context)
	{
		JSONObject json = file.content;
		id = json.optString("id", null);
		title = json.optString("title", null);
		subtitle = json.optString("subtitle", null);
		artwork = json.optString("artwork", null);
		description = json.optString("description", null);
		credits = json.optString("credits", null);
		JSONArray array = json.optJSONArray("tracks");
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject object = array.optJSONObject(i);
			if (object == null) continue;
			Track track = new Track();
			track.file = object.optString("file", null);
			track.title = object.optString("title", null);
			track.description = object.optString("description", null);
			track.type = object.optString("type", null);
			tracks.add(track);
		}
	}

	private JSONObject toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Track track : tracks)
		{
			array.put(new JSONObject().put("file", track.file).put("title", track.title)
				.put("description", track.description).put("type", track.type));
		}
		return new JSONObject().put("id", id).put("title", title).put("subtitle", subtitle)
			.put("artwork", artwork).put("description", description).put("credits", credits)
			.put("tracks", array);
	}

	/**
	 * A playlist file: its content and when it was saved.
	 */
	public static class PlaylistFile
	{
		public enum PlaylistFileState
		{
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		public volatile PlaylistFileState state = PlaylistFileState.PENDING;
		/**
		 * When the file was saved, in milliseconds since the epoch. It is kept in the file.
		 */
		public long timestamp;
		private JSONObject content;

		/**
		 * To load a file.
		 */
		public PlaylistFile()
		{
		}

		/**
		 * To save the playlist.
		 */
		public PlaylistFile(Playlist playlist)
		{
			try
			{
				content = playlist.toJson();
			}
			catch (JSONException e)
			{
				// Only a non-finite number fails, and a playlist has none
				throw new IllegalStateException(e);
			}
		}

		public boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}

		/**
		 * Reads the app's private file. A missing file throws FileNotFoundException; one that
		 * can't be read or parsed leaves state FAILED and throws IOException. Stops early when
		 * cancelled.
		 */
		public void load(Context context, String name) throws IOException
		{
			state = PlaylistFileState.RUNNING;
			try (InputStream in = context.openFileInput(name))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					if (isCancelled()) return;
					bytes.write(buffer, 0, n);
				}
				content = new JSONObject(bytes.toString("UTF-8"));
				timestamp = content.getLong("timestamp");
			}
			catch (IOException | JSONException e)
			{
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			if (!isCancelled()) state = PlaylistFileState.FINISHED;
		}

		/**
		 * Writes the playlist to the app's private file, stamped with the current time.
		 */
		public void save(Context context, String name) throws IOException
		{
			state = PlaylistFileState.RUNNING;
			try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
			{
				timestamp = System.currentTimeMillis();
				content.put("timestamp", timestamp);
				out.write(content.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch (IOException | JSONException e)
			{
				state = PlaylistFileState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
			state = PlaylistFileState.FINISHED;
		}
	}

	/**
	 * Builds a playlist's tracks from four arrays of equal length.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState
		{
			PENDING, RUNNING, FINISHED, CANCELLED, FAILED
		}

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String subtitle;
		public String artwork;
		public String description;
		public String credits;
		private final Playlist playlist;

		public PlaylistExpander(String id, String title)
		{
			playlist = new Playlist(id, title);
		}

		/**
		 * One track per file. Arrays of different lengths fail the expansion.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = ExpanderState.RUNNING;
			if (files.length != titles.length || files.length != descriptions.length || files.length != types.length)
			{
				state = ExpanderState.FAILED;
				return this;
			}
			playlist.subtitle = subtitle;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.credits = credits;
			for (int i = 0; i < files.length; i++)
			{
				if (isCancelled()) return this;
				Track track = new Track();
				track.file = files[i];
				track.title = titles[i];
				track.description = descriptions[i];
				track.type = types[i];
				playlist.tracks.add(track);
			}
			if (!isCancelled()) state = ExpanderState.FINISHED;
			return this;
		}

		/**
		 * The expanded playlist, or null when the expansion was cancelled or failed.
		 */
		public Playlist toPlaylist()
		{
			return state == ExpanderState.FINISHED ? playlist : null;
		}

		public void cancel()
		{
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == ExpanderState.CANCELLED;
		}
	}
}
