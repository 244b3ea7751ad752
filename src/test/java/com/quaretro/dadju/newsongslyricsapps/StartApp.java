package com.quaretro.dadju.newsongslyricsapps;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as its launcher would: the audio cache service, and the playlist
 * manager loading the saved playlist. Prints the broadcasts that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        ServiceHost host = new ServiceHost();
        // Both intents go into one call, so they are handled in the same pass, the cache service
        // first.
        host.start(new Intent(host.app, AudioCacheService.class)
                        .setAction("com.quaretro.dadju.newsongslyricsapps.AudioCache.action.START"),
                PlaylistManager.createLoadIntent(host.app, "playlist.json"));
        // Nothing is asserted: the broadcasts are only printed, in the order they arrived.
        for (Intent broadcast : host.broadcasts) {
            System.out.println(ServiceHost.describe(broadcast));
        }
    }
}
