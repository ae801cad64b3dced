/*
 * Turns command responses, success codes, alerts and errors into short sounds and vibrations, each
 * gated by a user setting. onCommand, onSuccess, onAlert and onError build a config key from the
 * code, look up a sound name under it and pass that name to onMP. onMP replaces the shared static
 * player and plays either a bundled asset or a raw resource. playUri plays any URI on that same
 * player, while ring uses its own long-lived player for the "msg" resource. The vibrator is static
 * and is set only by the constructor, so onVibrate does nothing until an instance has been built.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;

import java.io.IOException;

import org.altbeacon.beacon.logging.LogManager;

public class MediaUtil {
    MyApplication mApp;
    /**
     * Shared by onMP, onCancel, stopUri and playUri. Each of them releases the previous player
     * before making a new one, so a new sound cuts off the one still playing.
     */
    private static MediaPlayer mp;
    private static MediaPlayer mpStart;
    private static MediaPlayer mpPanic;

    private static Vibrator vibrator;
    /**
     * Zero delay, then one 100 ms pulse. It is passed with repeat index -1, so the pattern plays
     * once.
     */
    private static long[] pattern = {0, 100};

    private static boolean startst;
    private static boolean panicst;
    private static int loop;

    static String gsLastSuc = "";

    /**
     * Package-private; its only lasting effect is caching the vibrator in the static field.
     */
    MediaUtil(MyApplication application) {
        mApp = application;
        vibrator = (Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void onCommand(String code) {
        // Codes of at least six characters that start with "303" are treated as command responses
        // and recorded with ActionBleSync.
        if(code.length() >= 6 && code.substring(0,3).equals("303")) {
            ActionBleSync.addResponse(code);
            LogManager.i("cmd rsp", code);

            TreeNode wdev = UtilsField.curdev();
            // Only "3031" codes are stored as the current device's suc_code, and "30318F" is
            // excluded. For example, "303101" is stored and "30318F" is not.
            if (wdev != null && code.startsWith("3031") && !code.equals("30318F")) {
                wdev.set("suc_code", code);
            }
        }

        // The setting defaults to "1" when unset, so sound is on unless it is explicitly changed.
        // An empty config value for a key such as "widget.raw.command.303101" means no sound.
        if(DataHelper.getcfg("config.setting.sound", "1").equals("1")) {
            String wvs = UtilsApp.gsAppCfg().get("widget.raw.command." + code);
            if (!wvs.isEmpty()) {
                onMP(wvs, MyApplication.getInstance(), 1);
            }
        }
    }

    /**
     * Shorter codes and codes not starting with "303" are ignored. Accepted codes are recorded as
     * status and sent as a trigger with action "end" before any sound plays.
     */
    public static void onSuccess(String code) {
        if(code.length() >= 6) {
            if (code.substring(0, 3).equals("303")) {
                ActionBleSync.addStatus(code);

                TreeNode action = UtilsApp.gsSwap().node("trigger");
                action.set("event", code);
                action.set("action", "end");
                ControllerHelper.sendTrigger(action);

                LogManager.i("cmd rsp st", code);

                if(DataHelper.getcfg("config.setting.sucnoti", "1").equals("1")) {
                    final String wvs = UtilsApp.gsAppCfg().get("widget.raw.success." + code);
                    if (!wvs.isEmpty()) {
                        // The default is 1000 ms, replaced by application.sys.delay when that is
                        // set. A value of 0 plays at once; for example, "500" posts playback 500
                        // ms later on the main looper.
                        long delay = 1000;
                        if (!UtilsApp.gsAppCfg().get("application.sys.delay").isEmpty()){
                            delay = UtilsApp.gsAppCfg().getInt("application.sys.delay");
                            if(delay == 0) {
                                onMP(wvs, MyApplication.getInstance(), 1);
                                return;
                            }
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                onMP(wvs, MyApplication.getInstance(), 1);
                            }
                        }, delay);

                    }
                }
            }
        }
    }

    /**
     * Reads the same "widget.raw.error." keys and the same sucnoti setting as onError, so an alert
     * and an error with equal text play the same sound.
     */
    public static void onAlert(String alert) {
        if(DataHelper.getcfg("config.setting.sucnoti", "1").equals("1")) {
            String wvs = UtilsApp.gsAppCfg().get("widget.raw.error." + alert);
            if (!wvs.isEmpty()) {
                onMP(wvs, MyApplication.getInstance(), 1);
            }
        }
    }

    public static void onError(String err) {
        if(DataHelper.getcfg("config.setting.sucnoti", "1").equals("1")) {
            String wvs = UtilsApp.gsAppCfg().get("widget.raw.error." + err);
            if (!wvs.isEmpty()) {
                onMP(wvs, MyApplication.getInstance(), 1);
            }
        }
    }

    public static void audio(String sound) {
        Log.i("lzh","audio(String type){");
        onMP(sound, MyApplication.getInstance(), 1);
    }


    /**
     * Any positive value gives one pulse, and zero or negative values are ignored.
     */
    public static void vibrate(int value) {
        if (value > 0) {
            onVibrate();
        }
    }

    public static void onVibrate() {
        // The key is spelled "virbate" and must match wherever the setting is written.
        if(DataHelper.getcfg("config.setting.virbate", "1").equals("1")) {
             try {
                if (vibrator != null) {
                    vibrator.vibrate(pattern, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops whatever onMP or playUri is playing by releasing the shared player. Exceptions are
     * only printed.
     */
    public synchronized static void onCancel() {
        try {
            if (mp != null) {
                mp.reset();
                mp.release();
                mp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Plays an asset file when the name contains a path, otherwise a raw resource; always on the music stream.
    public synchronized static void onMP(final String sound, final Context context, final int stream)
    {
        (ConfigActivity.topActivity()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the top activity's UI thread, so the release and the synchronous
                    // prepare below both happen there.
                    if(mp != null){
                        mp.reset();
                        mp.release();
                        mp = null;
                    }

                    AssetManager am=context.getAssets();

                    // A name with a slash is an asset path. "sounds/ok" opens "sounds/ok.mp3",
                    // while "sounds/ok.mp3" is opened as given.
                    if(sound.indexOf('/') >= 0){
                        AssetFileDescriptor fd;
                        if(sound.contains(".mp3"))fd = am.openFd(sound );
                        else fd = am.openFd(sound + ".mp3" );

                        mp=new MediaPlayer();
                        // Offset and length are passed because an asset descriptor covers only a
                        // slice of a larger file.
                        mp.setDataSource(fd.getFileDescriptor(),fd.getStartOffset(),fd.getLength());
                        fd.close();
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.setLooping(false);
                        mp.prepare();
                        if(mp != null)mp.start();

                    } else {
                        // getIdentifier returns 0 when no raw resource has that name, so unknown
                        // names play nothing and raise no error.
                        int resID = MyApplication.getInstance().getResources().getIdentifier(sound, "raw", MyApplication.getInstance().getPackageName());
                        if (resID > 0) {
                            Uri uri = Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName() + "/" + resID);

                            mp = new MediaPlayer();
                            mp.setDataSource(context, uri);
                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mp.setLooping(false);
                            mp.prepare();
                            if(mp != null)mp.start();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    public static void stopUri() {
        if(mp != null) {
            mp.reset();
            mp.release();
            mp = null;
        }
    }

    /**
     * prepareAsync returns at once and start runs in the prepared callback, so this call comes
     * back before playback begins.
     */
    public static void playUri(String uri) {

        try {
            if(mp != null) {
                mp.reset();
                mp.release();
                mp = null;
            }

            mp = new MediaPlayer();
            mp.setDataSource(uri);

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setLooping(false);
            mp.prepareAsync();
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Created when the class loads and reused by every ring call through reset; it is never
     * released here.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();

    public static boolean ring() {
        try {
            int resID = MyApplication.getInstance().getResources().getIdentifier("msg", "raw", MyApplication.getInstance().getPackageName());
            if(resID > 0) {
                Uri uri = Uri.parse("android.resource://" + MyApplication.getInstance().getPackageName() + "/" + resID);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MyApplication.getInstance(), uri);

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setLooping(false);
                mediaPlayer.prepare();
                mediaPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns false in every case, whether or not the sound started.
        return false;
    }

    /**
     * An instance method, yet it stops the static player that any caller of ring shares.
     */
    public void stopRing() {
        mediaPlayer.stop();
    }

    /**
     * Replays the given player a set number of extra times, then releases it. For example, a count
     * of 2 gives three plays in all.
     */
    static class MyOnCompletionListener implements MediaPlayer.OnCompletionListener {
        private int loop;
        private MediaPlayer lmp;

        public MyOnCompletionListener(MediaPlayer mp, int lcnt) {
            loop = lcnt;
            lmp = mp;
        }

        public void onCompletion(MediaPlayer player) {
            if (loop > 0) {
                --loop;
                lmp.start();
            } else {
                lmp.release();
            }
        }
    }
}
