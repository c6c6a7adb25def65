/*
 * Runs once per test JVM to make it act as the app's device. boot starts the game server on a free
 * port, gives every media source a fixed duration, and then calls pointAt. pointAt must run before
 * the app first uses its API client, so that the client is built against that server and with
 * Android's callback behaviour.
 */
package com.brarenor.witsandroidapp;

import com.brarenor.witsandroidapp.web.WitsAPIController;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import org.robolectric.shadows.util.DataSource;

import gameserver.GameServer;

/**
 * What a device gives the app that Robolectric alone does not: the game server stand-in on this
 * machine, pointed at by the "wits.server" setting, sounds to play (a minute each), and Retrofit's callbacks on
 * the main thread (Retrofit looks for Android by the VM's name, which is not Dalvik here).
 */
final class Device {
    private Device() {
    }

    static GameServer boot() throws Exception {
        GameServer server = GameServer.startOnFreePort();
        // Every data source gets the same info: a 60000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        pointAt(server.url());
        return server;
    }

    /** Points the app at a server, as the "wits.server" setting does when the app starts. */
    static void pointAt(String url) throws Exception {
        System.setProperty("wits.server", url);
        Field api = WitsAPIController.class.getDeclaredField("apiInstance");
        api.setAccessible(true);
        // Clearing the static cached instance makes the getApiInstance call below build a new one.
        api.set(null, null);
        // OkHttp's platform is resolved here, while the VM name is still the real one, so only the
        // client built below sees the Dalvik name.
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            WitsAPIController.getApiInstance();
        } finally {
            // The real name is restored even if construction throws, so later code never sees
            // Dalvik.
            System.setProperty("java.vm.name", vm);
        }
    }
}
