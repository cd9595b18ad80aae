/*
 * Static Android helpers for common jobs: screen size, recursive file listing, byte-by-byte
 * copying of files through the xor stream wrappers, running an AsyncTask on the thread pool, and
 * the clipboard. A second group launches other apps through intents for web, SMS, calls, email,
 * file picking and capture. Each intent helper catches any exception, prints it and returns false,
 * so callers only check the boolean. Both playAudio overloads build a dialog around a MediaPlayer
 * subclass whose start, pause and stop drive a Timer that refreshes a SeekBar and an elapsed/total
 * time label.
 */
package com.ixmevik.miscandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixmevik.miscandroid.xor.UnxoredInputStream;
import com.ixmevik.miscandroid.xor.XoredOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * All members are static, and no state is kept between calls; each playAudio call owns the player,
 * dialog and views it creates.
 */
public class MiscMethods {

    @SuppressLint("NewApi")
    public static int getDisplayMinSize(Context context) {
        int minSize;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        // Below API 13, Display has no getSize(Point), so the older getHeight/getWidth are used
        // instead.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            minSize = Math.min(display.getHeight(), display.getWidth());
        } else {
            Point size = new Point();
            display.getSize(size);
            minSize = Math.min(size.y, size.x);
        }
        return minSize;
    }

    /**
     * Copies sourceF into the file at xoredPath one byte at a time, writing each byte through
     * XoredOutputStream with the given key. If the target already exists, FileOutputStream
     * truncates it, so createNewFile's false result does not matter.
     */
    public static void xorFile(File sourceF, String xoredPath, int key)
            throws Exception {
        File xoredF = new File(xoredPath);
        xoredF.createNewFile();
        DataInputStream dis = new DataInputStream(new FileInputStream(sourceF));
        XoredOutputStream dos = new XoredOutputStream(new FileOutputStream(xoredF), key);
        try {
            // The copy stops when available() reports no more bytes, and the finally block closes
            // both streams even if a read or write throws.
            while (dis.available() > 0) {
                byte b = dis.readByte();
                dos.write(b);
            }
        } finally {
            dis.close();
            dos.close();
        }
    }

    /**
     * Mirror of xorFile: it reads sourceF through UnxoredInputStream and writes each byte
     * unchanged to unXoredPath. It takes no key argument.
     */
    public static void unxorFile(File sourceF, String unXoredPath)
            throws Exception {
        File unXoredF = new File(unXoredPath);
        unXoredF.createNewFile();
        UnxoredInputStream dis = new UnxoredInputStream(new FileInputStream(sourceF));
        DataOutputStream dos = new DataOutputStream(new FileOutputStream(unXoredF));
        try {
            while (dis.available() > 0) {
                // read() returns an int; the cast keeps its low eight bits for writeByte.
                byte b = (byte) dis.read();
                dos.writeByte(b);
            }
        } finally {
            dis.close();
            dos.close();
        }
    }

    /**
     * Walks dir depth-first and returns every non-directory file under it; directories themselves
     * are never included. For a/x, a/b/y it returns [x, y], with the order of each level as
     * File.listFiles returns it.
     */
    public static List<File> listFiles(File dir) {
        List<File> files = new ArrayList<File>();

        // File.listFiles returns null when dir is not a readable directory, so dir must be one or
        // the loop throws NullPointerException.
        for (File f : dir.listFiles()) {
            //load all files that are not folder
            if (!f.isDirectory()) {
                files.add(f);
            } else {
                List<File> filesInFolder = listFiles(f);
                files.addAll(filesInFolder);
            }
        }
        // The nested lists returned by recursion are unmodifiable, but addAll copies their
        // elements, so only the top-level wrapper matters to the caller.
        return Collections.unmodifiableList(files);
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void startTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            asyncTask.execute(params);
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean copy(Context ctx, String value) {
        try {
            ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(value);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean viewWeb(Context ctx, String value) {
        try {
            if (!value.startsWith("http://") && !value.startsWith("https://")) {
                value = "http://" + value;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            ctx.startActivity(i);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a messaging app with value as the recipient of an "sms:" URI; no message is sent by
     * this call.
     */
    public static boolean sendSms(Context ctx, String value) {
        try {
            Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + value));
            ctx.startActivity(smsIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ACTION_CALL places the call directly, which needs the CALL_PHONE permission. Without it,
     * startActivity throws SecurityException, which is caught and returns false.
     */
    public static boolean call(Context ctx, String value) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + value));
            ctx.startActivity(callIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses ACTION_VIEW on the same tel: URI instead of ACTION_CALL, so the number is handed to a
     * phone app and no call permission is required.
     */
    public static boolean callWithoutPermission(Context ctx, String value) {
        try {
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + value));
            ctx.startActivity(callIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ACTION_SENDTO with a mailto: URI limits the choice to apps that handle email, with value as
     * the recipient.
     */
    public static boolean sendEmail(Context ctx, String value) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + value));
            ctx.startActivity(emailIntent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Lets the user pick content of any MIME type. The result arrives in the activity's
     * onActivityResult with this request code.
     */
    public static boolean startFileChooser(Activity activity, int code) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            activity.startActivityForResult(intent, code);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Asks a camera app for a photo. With a file, EXTRA_OUTPUT tells the camera to write the full
     * image there. With null, the camera's result data carries only a small bitmap.
     */
    public static boolean startTakePictureIntent(Activity activity, File f, int code) {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (f != null) {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                activity.startActivityForResult(takePictureIntent, code);
            } else {
                activity.startActivityForResult(takePictureIntent, code);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Starts a video capture app. The recorded video's location comes back in onActivityResult
     * under this request code.
     */
    public static boolean startTakeVideoIntent(Activity activity, int code) {
        try {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            activity.startActivityForResult(takeVideoIntent, code);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Starts a sound recorder app, with the result delivered to onActivityResult under this
     * request code.
     */
    public static boolean startTakeAudioIntent(Activity activity, int code) {
        try {
            Intent takeAudioIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            activity.startActivityForResult(takeAudioIntent, code);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Plays the audio file at path in a cancelable dialog. The four strings are labels: playing
     * and pause also serve as the dialog title, stop labels the positive button, and cont replaces
     * the pause label while playback is paused. Any failure, including a file that cannot be
     * opened or prepared, is printed and the method returns without showing anything.
     */
    public static void playAudio(Context context, String path, final String playing, final String pause, final String stop, final String cont) {
        try {
            // Both the dialog and the inflated title view use this themed context, so they share
            // the AppCompat light dialog style.
            ContextThemeWrapper contextTheme = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);

            LayoutInflater inflater = LayoutInflater.from(contextTheme);
            View customTitleView = inflater.inflate(R.layout.dialog_audio_title, null);
            final TextView title = (TextView) customTitleView.findViewById(R.id.audio_title);
            final TextView time = (TextView) customTitleView.findViewById(R.id.audio_time);
            title.setText(playing);
            builder.setCustomTitle(customTitleView);
            // The SeekBar becomes the dialog's only content. Its range is set to the duration in
            // milliseconds, so progress values are positions that seekTo can take directly.
            final SeekBar progress = new SeekBar(contextTheme);

            final FileInputStream stream = new FileInputStream(new File(path));
            final FileDescriptor fileDescriptor = stream.getFD();
            // Subclass that ties the progress Timer to playback: start() replaces any running
            // timer, and pause() and stop() cancel it and clear the field. A cancelled Timer
            // cannot be scheduled again, so each start() needs a new one.
            final MediaPlayer player = new MediaPlayer() {
                Timer updateProgressTimer = null;

                @Override
                public void start() throws IllegalStateException {
                    super.start();
                    if (updateProgressTimer != null)
                        updateProgressTimer.cancel();
                    updateProgressTimer = new Timer();
                    // A delay of 0 makes the first update immediate; after that it repeats every
                    // 200 ms on the Timer's own background thread.
                    updateProgressTimer.schedule(new UpdateProgressTask(progress, time), 0, 200);
                }

                @Override
                public void pause() throws IllegalStateException {
                    super.pause();
                    if (updateProgressTimer != null) {
                        updateProgressTimer.cancel();
                        updateProgressTimer = null;
                    }
                }

                @Override
                public void stop() throws IllegalStateException {
                    super.stop();
                    if (updateProgressTimer != null) {
                        updateProgressTimer.cancel();
                        updateProgressTimer = null;
                    }
                }

                // Each run reads the position and moves the SeekBar. start() repeats it every 200 ms
                // on the one Timer in updateProgressTimer, which pause() and stop() cancel. If
                // reading the position throws, the task cancels itself, and the updates end.
                class UpdateProgressTask extends TimerTask {
                    private final SeekBar progress;
                    private final TextView time;

                    UpdateProgressTask(SeekBar progress, TextView time) {
                        this.progress = progress;
                        this.time = time;
                    }

                    @Override
                    public void run() {
                        try {
                            progress.setProgress(getCurrentPosition());
                            // The time label must be changed on the main thread, so the text
                            // update is posted to the main looper rather than set from the Timer
                            // thread.
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable() {
                                public void run() {
                                    try {
                                        // Position and duration are read again when the posted
                                        // code runs on the main thread, so an error there is
                                        // caught separately and does not stop the timer.
                                        time.setText(new StringBuilder(millisToPrintableString(getCurrentPosition())).append("/").append(millisToPrintableString(getDuration())));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            cancel();
                        }
                    }
                }
            };

            try {
                player.setDataSource(fileDescriptor);
                // prepare() is synchronous, so getDuration below returns a real value. On failure
                // the player is released before rethrowing, and the outer catch prints the error.
                player.prepare();
            } catch (Exception e) {
                player.release();
                throw e;
            } finally {
                // The player holds its own copy of the descriptor.
                stream.close();
            }

            // Lets the user drag to a new position: ACTION_DOWN pauses playback if it was running,
            // and ACTION_UP seeks to the SeekBar value and resumes only in that case. Returning
            // false leaves the event to the SeekBar, so its thumb still moves with the finger.
            progress.setOnTouchListener(new View.OnTouchListener() {
                private boolean played = false;
                private Handler refresh = new Handler(Looper.getMainLooper());

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            // Example: duration 185000 ms gives max 185000, so releasing at the
                            // midpoint seeks to 92500 ms.
                            player.seekTo(progress.getProgress());
                            // The label is refreshed here because, while paused, no timer is
                            // running to update it.
                            refresh.post(new Runnable() {
                                public void run() {
                                    time.setText(new StringBuilder(millisToPrintableString(player.getCurrentPosition())).append("/").append(millisToPrintableString(player.getDuration())));
                                }
                            });
                            if (played) {
                                player.start();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (player.isPlaying()) {
                                player.pause();
                                // The played flag records whether ACTION_UP should restart
                                // playback.
                                played = true;
                            } else
                                played = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                    return false;
                }
            });
            builder.setCancelable(true);
            builder.setTitle(playing);
            builder.setMessage(null);
            // Dismissing the dialog in any way that goes through cancel() ends the player: back
            // press, outside touch, the stop button, or reaching the end of the file.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    player.stop();
                    player.release();
                }
            });
            // Buttons are declared with null listeners so the dialog creates them. Their real
            // listeners are set after show(), because AlertDialog dismisses on click unless the
            // listener is put on the Button directly.
            builder.setPositiveButton(stop, null);
            builder.setNegativeButton(pause, null);

            final AlertDialog playerDialog = builder.create();
            // Reaching the end of the file cancels the dialog, which stops and releases the player
            // through the cancel listener.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playerDialog.cancel();
                }
            });
            progress.setMax(player.getDuration());
            progress.setProgress(0);
            playerDialog.setView(progress);
            // getButton returns the buttons only after show(), so this call must come before the
            // listeners below are attached.
            playerDialog.show();
            player.start();


            final Button pauseButton = playerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            final Button stopButton = playerDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Toggles playback. While paused, the button shows cont and the title shows pause; on
            // resume, both go back to pause and playing.
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player.isPlaying()) {
                        player.pause();
                        pauseButton.setText(cont);
                        title.setText(pause);
                        pauseButton.invalidate();
                    } else {
                        player.start();
                        pauseButton.setText(pause);
                        title.setText(playing);
                        pauseButton.invalidate();
                    }
                }
            });

            stopButton.setText(stop);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The player is stopped first, and cancel() then runs the cancel listener,
                    // which stops it again and releases it.
                    player.stop();
                    playerDialog.cancel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog and controls as the path overload, but reads audio from an AssetFileDescriptor.
     * Here the timer reads the position and duration on its own thread and posts those values, so
     * an error while reading them cancels the task instead of being caught on the main thread.
     */
    public static void playAudio(Context context, AssetFileDescriptor fileDescriptor, final String playing, final String pause, final String stop, final String cont) {
        try {
            ContextThemeWrapper contextTheme = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light_Dialog);
            AlertDialog.Builder builder = new AlertDialog.Builder(contextTheme);

            LayoutInflater inflater = LayoutInflater.from(contextTheme);
            View customTitleView = inflater.inflate(R.layout.dialog_audio_title, null);
            final TextView title = (TextView) customTitleView.findViewById(R.id.audio_title);
            final TextView time = (TextView) customTitleView.findViewById(R.id.audio_time);
            title.setText(playing);
            builder.setCustomTitle(customTitleView);
            final SeekBar progress = new SeekBar(contextTheme);

            final MediaPlayer player = new MediaPlayer() {
                Timer updateProgressTimer = null;

                @Override
                public void start() throws IllegalStateException {
                    super.start();
                    if (updateProgressTimer != null)
                        updateProgressTimer.cancel();
                    updateProgressTimer = new Timer();
                    updateProgressTimer.schedule(new UpdateProgressTask(progress, time), 0, 200);
                }

                @Override
                public void pause() throws IllegalStateException {
                    super.pause();
                    if (updateProgressTimer != null) {
                        updateProgressTimer.cancel();
                        updateProgressTimer = null;
                    }
                }

                @Override
                public void stop() throws IllegalStateException {
                    super.stop();
                    if (updateProgressTimer != null) {
                        updateProgressTimer.cancel();
                        updateProgressTimer = null;
                    }
                }

                class UpdateProgressTask extends TimerTask {
                    private final SeekBar progress;
                    private final TextView time;

                    UpdateProgressTask(SeekBar progress, TextView time) {
                        this.progress = progress;
                        this.time = time;
                    }

                    @Override
                    public void run() {
                        try {
                            final int position = getCurrentPosition();
                            final int duration = getDuration();
                            progress.setProgress(position);
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable() {
                                public void run() {
                                    time.setText(new StringBuilder(millisToPrintableString(position)).append("/").append(millisToPrintableString(duration)));
                                }
                            });
                        } catch (Exception ex) {
                            cancel();
                        }
                    }
                }
            };
            try {
                // An asset's descriptor can point into a larger file, so the start offset and
                // length restrict playback to the asset's own bytes.
                player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                player.prepare();
            } catch (Exception e) {
                player.release();
                throw e;
            }

            progress.setOnTouchListener(new View.OnTouchListener() {
                private boolean played = false;
                private Handler refresh = new Handler(Looper.getMainLooper());

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            player.seekTo(progress.getProgress());
                            refresh.post(new Runnable() {
                                public void run() {
                                    time.setText(new StringBuilder(millisToPrintableString(player.getCurrentPosition())).append("/").append(millisToPrintableString(player.getDuration())));
                                }
                            });
                            if (played) {
                                player.start();
                            }
                            break;
                        case MotionEvent.ACTION_DOWN:
                            if (player.isPlaying()) {
                                player.pause();
                                played = true;
                            } else
                                played = false;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            break;
                    }
                    return false;
                }
            });
            builder.setCancelable(true);
            builder.setTitle(playing);
            builder.setMessage(null);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    player.stop();
                    player.release();
                }
            });
            builder.setPositiveButton(stop, null);
            builder.setNegativeButton(pause, null);

            final AlertDialog playerDialog = builder.create();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playerDialog.cancel();
                }
            });
            progress.setMax(player.getDuration());
            progress.setProgress(0);
            playerDialog.setView(progress);
            playerDialog.show();
            player.start();


            final Button pauseButton = playerDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            final Button stopButton = playerDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (player.isPlaying()) {
                        player.pause();
                        pauseButton.setText(cont);
                        title.setText(pause);
                        pauseButton.invalidate();
                    } else {
                        player.start();
                        pauseButton.setText(pause);
                        title.setText(playing);
                        pauseButton.invalidate();
                    }
                }
            });

            stopButton.setText(stop);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    player.stop();
                    playerDialog.cancel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats milliseconds as minutes:seconds, each padded to at least two digits. For 125000 ms,
     * minutes = 2 and seconds = 125 - 120 = 5, giving "02:05". Minutes are not wrapped into hours,
     * so 6000000 ms gives "100:00".
     */
    static String millisToPrintableString(int millis) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millis),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
        );
    }

    /**
     * Checks decimal digits only; see the radix version for the rules.
     */
    public static boolean isInteger(String val) {
        return isInteger(val, 10);
    }

    /**
     * Returns true when every character is a digit in the given radix, with one optional leading
     * '-'. An empty string or a lone "-" returns false, "-12" returns true, and "1-2" returns
     * false because '-' is accepted only at index 0. With radix 16, "ff" returns true. A null val
     * throws NullPointerException from equals.
     */
    public static boolean isInteger(String val, int radix) {
        if(val.equals("")) {
            return false;
        }
        for(int i=0; i<val.length(); i++) {
            if(i == 0 && val.charAt(i) == '-') {
                if(val.length() ==1)
                    return false;
                else continue;
            }
            // Character.digit returns -1 for a character that is not valid in the radix, and for a
            // radix outside Character.MIN_RADIX to MAX_RADIX, so both cases return false.
            if(Character.digit(val.charAt(i),radix) < 0) return false;
        }
        return true;
    }

    /**
     * Hides the soft keyboard for the window of the focused view. When nothing has focus it does
     * nothing. HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
     */
    public static void hideKeyboard(Activity activity) {
        if(activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
