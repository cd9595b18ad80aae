/*
 * Robolectric tests of the static helpers in MiscMethods. The activity's shadow records started
 * intents, the clipboard, the keyboard and the media players, and the tests read these back.
 * Intents are checked in the order they were started. Files used by the xor, listing and audio
 * cases live in the activity's cache folder. The audio case counts java.util.Timer threads to see
 * when progress updates start and stop.
 */
package com.ixmevik.miscandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MiscMethodsTest {

    /**
     * Started activities are recorded by the activity's shadow instead of launched, which is what
     * the two helpers below read.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void assertStarted(String action, String data) {
        // getNextStartedActivity removes the intent it returns, so each check must follow its call
        // in the same order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private Intent startedForResult(int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    @Test
    public void intentsAreStarted() {
        assertTrue(MiscMethods.viewWeb(activity, "example.com"));
        assertStarted(Intent.ACTION_VIEW, "http://example.com");
        assertTrue(MiscMethods.viewWeb(activity, "https://example.com/a"));
        assertStarted(Intent.ACTION_VIEW, "https://example.com/a");
        assertTrue(MiscMethods.sendSms(activity, "123"));
        assertStarted(Intent.ACTION_VIEW, "sms:123");
        assertTrue(MiscMethods.call(activity, "123"));
        assertStarted(Intent.ACTION_CALL, "tel:123");
        assertTrue(MiscMethods.callWithoutPermission(activity, "123"));
        assertStarted(Intent.ACTION_VIEW, "tel:123");
        assertTrue(MiscMethods.sendEmail(activity, "a@example.com"));
        assertStarted(Intent.ACTION_SENDTO, "mailto:a@example.com");
        // A null URL is reported by returning false.
        assertFalse(MiscMethods.viewWeb(activity, null));

        assertTrue(MiscMethods.startFileChooser(activity, 5));
        assertEquals("*/*", startedForResult(5).getType());
        // MediaProvider is registered under the media store's authority. Its call method answers a
        // file URI for the given path, so the capture intent's EXTRA_OUTPUT can be compared with
        // the picture's path.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File picture = new File(activity.getCacheDir(), "picture.jpg");
        assertTrue(MiscMethods.startTakePictureIntent(activity, picture, 6));
        Uri output = startedForResult(6).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(picture.getPath(), output.getPath());
        // Without a file, the capture intent carries no EXTRA_OUTPUT at all.
        assertTrue(MiscMethods.startTakePictureIntent(activity, null, 7));
        assertFalse(startedForResult(7).hasExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(MiscMethods.startTakeVideoIntent(activity, 8));
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, startedForResult(8).getAction());
        assertTrue(MiscMethods.startTakeAudioIntent(activity, 9));
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, startedForResult(9).getAction());
    }

    @Test
    public void utilitiesWork() throws Exception {
        assertTrue(MiscMethods.copy(activity, "copied"));
        // The text is read back through the old android.text ClipboardManager.
        assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText());

        Point display = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(display);
        assertEquals(Math.min(display.x, display.y), MiscMethods.getDisplayMinSize(activity));

        File dir = new File(activity.getCacheDir(), "tree");
        // The tree holds a, sub/b and sub/deeper/c. A count of 3 shows that listing descends into
        // subfolders and returns files but not the two folders.
        new File(dir, "sub/deeper").mkdirs();
        for (String name : new String[] {"a", "sub/b", "sub/deeper/c"}) new File(dir, name).createNewFile();
        List<File> files = MiscMethods.listFiles(dir);
        assertEquals(3, files.size());
        assertTrue(files.contains(new File(dir, "sub/deeper/c")));
        // The returned list is unmodifiable, so adding to it must throw.
        try {
            files.add(dir);
            fail();
        } catch (UnsupportedOperationException expected) {
        }

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                return params[0] + params[1];
            }
        };
        MiscMethods.startTask(task, "a", "b");
        // get blocks until the task finishes, and "ab" shows the varargs reach doInBackground in
        // order.
        assertEquals("ab", task.get());

        EditText field = new EditText(activity);
        activity.setContentView(field);
        // Robolectric's activity answers getCurrentFocus from what the test gives it
        shadowOf(activity).setCurrentFocus(field);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first, so hideKeyboard has something visible to hide.
        keyboard.showSoftInput(field, 0);
        MiscMethods.hideKeyboard(activity);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void xorFileWritesTheKeyThenTheXoredBytes() throws Exception {
        File source = new File(activity.getCacheDir(), "plain");
        // The source bytes are 1, 2, 3 and 0xFF, and the target starts as 20 zero bytes. The
        // expected 8 bytes are the key 0x5A as a big-endian int, then each byte xor 0x5A: 1→0x5B,
        // 2→0x58, 3→0x59, 0xFF→0xA5. A length of 8 shows the old contents are replaced, not
        // patched.
        Files.write(source.toPath(), new byte[] {1, 2, 3, (byte) 0xFF});
        File xored = new File(activity.getCacheDir(), "xored");
        Files.write(xored.toPath(), new byte[20]);
        MiscMethods.xorFile(source, xored.getPath(), 0x5A);
        assertArrayEquals(new byte[] {0, 0, 0, 0x5A, 0x5B, 0x58, 0x59, (byte) 0xA5}, Files.readAllBytes(xored.toPath()));
    }

    @Test
    public void isIntegerChecksCharactersOnly() {
        // "99999999999" is too large for an int yet passes, so only the characters are checked. A
        // leading "-" is allowed but "+" is not, and a lone "-" fails.
        for (String yes : new String[] {"0", "-12", "99999999999"}) assertTrue(yes, MiscMethods.isInteger(yes));
        for (String no : new String[] {"", "-", "+1", "1.5", "12a", "1-2"}) assertFalse(no, MiscMethods.isInteger(no));
        // With radix 16, the letters a–f count as digits.
        assertTrue(MiscMethods.isInteger("ff", 16));
    }

    @Test
    public void millisPrintAsMinutesAndSeconds() {
        // 999 ms truncates to 00:00. 125000 ms is 2 min 5 s. 3725000 ms gives 62:05, because the
        // minutes are not wrapped into hours.
        assertEquals("00:00", MiscMethods.millisToPrintableString(999));
        assertEquals("02:05", MiscMethods.millisToPrintableString(125000));
        assertEquals("62:05", MiscMethods.millisToPrintableString(3725000));
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-")) count++;
        return count;
    }

    @Test
    public void audioPlaysPausesContinuesAndStops() throws Exception {
        final List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a duration of 5000 ms, and the listener collects the players
        // in the order they are created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        File audio = new File(activity.getCacheDir(), "audio.mp3");
        // An empty file is created so the audio path points at an existing file.
        new FileOutputStream(audio).close();
        MiscMethods.playAudio(activity, audio.getPath(), "Playing", "Pause", "Stop", "Continue");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = (TextView) dialog.findViewById(R.id.audio_title);
        assertEquals("Playing", title.getText().toString());
        assertTrue(players.get(0).isPlaying());
        // The progress updates run on one timer thread, and the pause ends it
        int timers = timerThreads();
        // After 600 ms the count is unchanged, so progress ticks reuse one timer thread rather
        // than starting new ones.
        Thread.sleep(600);
        assertEquals(timers, timerThreads());
        Button pause = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        pause.performClick();
        // The timer thread is polled for up to 50 × 20 ms, one second, to end after the pause.
        for (int i = 0; i < 50 && timerThreads() == timers; i++) Thread.sleep(20);
        assertEquals(timers - 1, timerThreads());
        assertFalse(players.get(0).isPlaying());
        assertEquals("Continue", pause.getText().toString());
        // After a pause, the title shows the pause text and the button shows the continue text.
        assertEquals("Pause", title.getText().toString());
        pause.performClick();
        assertTrue(players.get(0).isPlaying());
        assertEquals("Pause", pause.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Work posted by the Stop button runs here, before the dialog and player states are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The AssetFileDescriptor overload makes a second player, which starts playing in a new
        // dialog.
        MiscMethods.playAudio(activity, activity.getAssets().openFd("trees/oak.png"), "Asset", "Pause", "Stop", "Continue");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(players.get(1).isPlaying());
    }
}
