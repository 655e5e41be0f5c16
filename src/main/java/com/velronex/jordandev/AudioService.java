package com.velronex.jordandev;

/**
 * Stand-in for the app's playback service, which is not part of these files and is not rebuilt
 * here. It only keeps the playlist that the playlist service hands it.
 */
public class AudioService
{
	static volatile Playlist playlist;

	public static void onPlaylistLoaded(Playlist loaded)
	{
		playlist = loaded;
	}

	public static void onPlaylistExpanded(Playlist expanded)
	{
		playlist = expanded;
	}
}
