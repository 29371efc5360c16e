/*
 * Plays asset sounds one at a time through a single shared MediaPlayer held in static fields. A
 * play call made while a sound is active is kept as the pending sound, which the completion
 * listener plays after releasing the player. hold and scheduleStop bracket use: scheduleStop posts
 * a stop 500 ms later, and that stop is skipped if hold ran in between.
 */
package app.ui;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;

import com.misatra.tarot.TarotApp;

public abstract class SoundPlayer {
    private static MediaPlayer player;
    private static String pendingSound;
    private static boolean keepAlive;
    private static int playCount;
    private static Handler handler;
    
    public static void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
    
    public static void scheduleStop() {
        keepAlive = false;

        if (handler == null) handler = new Handler();
        // hold bumps playCount, so any hold after this call makes this snapshot stale and cancels
        // the delayed stop.
        final int expected = playCount;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playCount == expected && !keepAlive)
                    stop();
            }
        }, 500);
    }
    
    public static void play(String sound) {
        if (player != null) {
            // Only one sound can wait, so a second call before completion replaces the first.
            pendingSound = sound;
            return;
        }
        
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
                SoundPlayer.player = null;
                if (pendingSound != null) {
                    String next = pendingSound;
                    pendingSound = null;
                    play(next);
                }
            }
        });
        try {
            AssetFileDescriptor fd = TarotApp.getAppResources().getAssets().openFd(sound);
            if (fd != null) {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                player.prepare();
                player.start();
            }
        } catch (Exception e) {
            // Any failure opening or preparing the asset drops the player, so the next play starts
            // with a new one.
            player.release();
            player = null;
        }
    }
    
    public static void hold() {
        keepAlive = true;
        ++playCount;
    }
}
