package com.tencent.mps.clientsdkdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.utils.PcmToWavHelper;
import com.tencent.mps.clientsdkdemo.view.fragments.MPAFragment;
import com.tencent.mps.clientsdkdemo.view.widget.Card;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final int DURATION_MS = 3725000; // shown as 01:02:05

    @Before
    public void setUp() {
        // The host's part: every audio the players open lasts DURATION_MS.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
    }

    /** J8: permission asked, six built-in pairs, names and times shown, one side plays at a time. */
    @Test
    public void builtInPairShowsNamesAndTimesAndPlaysOneSideAtATime() {
        MainActivity activity = openAudioPage();
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECORD_AUDIO));
        int[] titles = {R.string.AEC_s, R.string.AGC_s, R.string.ANS_s, R.string.LoudNorm_s,
                R.string.AIDenoise_s, R.string.Enhancement_s};
        RecyclerView list = dialogList(activity);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(activity.getString(titles[i]),
                    ((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }

        list.getChildAt(1).performClick();
        idle();
        assertEquals("agc_origin.wav", text(activity, R.id.originAudioFileName));
        assertEquals("agc_convert.wav", text(activity, R.id.convertAudioFileName));
        assertEquals("01:02:05", text(activity, R.id.origin_total_time));
        assertEquals("01:02:05", text(activity, R.id.convert_total_time));

        activity.findViewById(R.id.btn_origin_audio_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("00:00:02", text(activity, R.id.origin_running_time));
        assertIcon(activity, R.id.btn_origin_audio_play, R.drawable.pause_circle);

        activity.findViewById(R.id.btn_convert_audio_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("00:00:03", text(activity, R.id.convert_running_time));
        assertEquals("00:00:02", text(activity, R.id.origin_running_time));
        assertIcon(activity, R.id.btn_convert_audio_play, R.drawable.pause_circle);
        assertIcon(activity, R.id.btn_origin_audio_play, R.drawable.play_circle);
    }

    /** J9: a picked WAV processed in AGC mode comes back as AGC.wav, and the page loads both. */
    @Test
    public void localWavProcessedInAgcModeIsLoadedBesideTheOriginal() throws IOException {
        MainActivity activity = openAudioPage();
        byte[] input = asset(activity, "audio/agc_origin.wav");
        pickAndProcess(activity, input, 16000);
        waitUntil(() -> activity.findViewById(R.id.convertAudioFileName) != null
                && "AGC.wav".equals(text(activity, R.id.convertAudioFileName)));
        idle();
        assertEquals("in.wav", text(activity, R.id.originAudioFileName));
        assertEquals("01:02:05", text(activity, R.id.convert_total_time));

        byte[] output = Files.readAllBytes(new File(activity.getExternalFilesDir(null), "audio/AGC.wav").toPath());
        ByteBuffer in = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFFWAVE", new String(output, 0, 4) + new String(output, 8, 4));
        assertEquals(output.length - 8, out.getInt(4));
        assertEquals(output.length - 44, out.getInt(40));
        // Same format: PCM, channels, sample rate, byte rate, block align, bits.
        assertArrayEquals(Arrays.copyOfRange(input, 20, 36), Arrays.copyOfRange(output, 20, 36));
        // AGC raised the quiet first second (the header is fed too: input sample i is output i + 22).
        double inRms = rms(in, 44, 16000), outRms = rms(out, 88, 16000);
        assertTrue(inRms + " -> " + outRms, outRms > 2 * inRms);
    }

    /** J10: saving adds both files to the Music collection the message names; nothing loaded does nothing. */
    @Test
    public void saveStoresBothFilesInTheMusicCollection() throws IOException {
        MainActivity activity = openAudioPage();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream[] stored = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        for (int i = 0; i < 2; i++) {
            // The host's MediaStore: the rows it hands out and what they receive.
            resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(i + 1)), stored[i]);
        }
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(resolver.getInsertStatements().isEmpty());

        dialogList(activity).getChildAt(2).performClick();
        idle();
        activity.findViewById(R.id.actionbar_end_button).performClick();
        idle();
        String[] message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n");
        assertEquals(activity.getString(R.string.audio_save_success), message[0]);
        String[] names = {"ans_origin.wav", "ans_convert.wav"};
        for (int i = 0; i < 2; i++) {
            ContentValues row = resolver.getInsertStatements().get(i).getContentValues();
            assertEquals(new File(message[1]).getName(), row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(names[i], row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertArrayEquals(asset(activity, "audio/" + names[i]), stored[i].toByteArray());
        }
    }

    @Test
    public void pcmToWavWritesTheHeaderForMonoAndStereo() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int channels = 1; channels <= 2; channels++) {
            File pcm = new File(dir, "a.pcm");
            File wav = new File(dir, "a.wav");
            Files.write(pcm.toPath(), new byte[1000]);
            PcmToWavHelper.pcmToWav(pcm.getPath(), wav.getPath(), true, 44100, channels,
                    android.media.AudioFormat.ENCODING_PCM_16BIT);
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            assertFalse(pcm.exists());
            assertEquals(1044, b.capacity());
            assertEquals(1036, b.getInt(4));
            assertEquals(1, b.getShort(20));
            assertEquals(channels, b.getShort(22));
            assertEquals(44100, b.getInt(24));
            assertEquals(44100 * 2 * channels, b.getInt(28));
            assertEquals(2 * channels, b.getShort(32));
            assertEquals(16, b.getShort(34));
            assertEquals(1000, b.getInt(40));
        }
    }

    @Test
    public void configErrorStopsProcessingWithTheErrorDialog() throws IOException {
        MainActivity activity = openAudioPage();
        pickAndProcess(activity, asset(activity, "audio/agc_origin.wav"), 12345);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.contains("error code=-1001"));
        assertFalse(new File(activity.getExternalFilesDir(null), "audio/AGC.wav").exists());
    }

    /** Each captured waveform becomes one bar, as tall as its RMS; all-minimum samples are silence. */
    @Test
    public void capturedWaveformsDrawBarsOfTheirRms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = openAudioPage();
        dialogList(activity).getChildAt(0).performClick();
        idle();
        activity.findViewById(R.id.btn_origin_audio_play).performClick();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        java.lang.reflect.Field field = MPAFragment.class.getDeclaredField("mOriginAudioVisualizer");
        field.setAccessible(true);
        ShadowVisualizer visualizer = shadowOf((Visualizer) field.get(page));
        for (byte level : new byte[]{64, Byte.MIN_VALUE}) {
            visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
                @Override
                public int getWaveForm(byte[] waveform) {
                    Arrays.fill(waveform, level);
                    return Visualizer.SUCCESS;
                }
            });
            visualizer.triggerDataCapture();
        }
        idle();

        View wave = activity.findViewById(R.id.originSoundWaveView);
        Canvas canvas = new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888));
        wave.draw(canvas);
        ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(canvas);
        assertEquals(2, drawn.getLinePaintHistoryCount());
        float middle = wave.getHeight() / 2f;
        ShadowCanvas.LinePaintHistoryEvent silence = drawn.getDrawnLine(0);
        ShadowCanvas.LinePaintHistoryEvent rms64 = drawn.getDrawnLine(1);
        assertEquals(2f, silence.stopY - silence.startY, 0.01f);
        assertEquals(middle, rms64.stopY - rms64.startY, 0.01f);
        assertTrue(rms64.startX < silence.startX);
    }

    private static MainActivity openAudioPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Card> cards = new ArrayList<>();
        collectCards(activity.findViewById(R.id.content), cards);
        cards.get(2).performClick();
        idle();
        return activity;
    }

    /** "Use local audio", the picker returns a WAV (the host's part: its stream and format), process. */
    private static void pickAndProcess(MainActivity activity, byte[] wav, int sampleRate) {
        Uri uri = Uri.parse("content://picker/in.wav");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(wav));
        String copy = new File(activity.getExternalFilesDir(null), "audio/in.wav").getAbsolutePath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy),
                MediaFormat.createAudioFormat("audio/raw", sampleRate, 1), new byte[0]);

        dialogOf(activity).getDialog().findViewById(R.id.selectFileButton).performClick();
        idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("audio/*", picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        activity.findViewById(R.id.btn_audio_process).performClick();
    }

    private static DialogFragment dialogOf(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FileSelectionDialog");
    }

    private static RecyclerView dialogList(MainActivity activity) {
        return dialogOf(activity).getDialog().findViewById(R.id.recyclerView);
    }

    private static void assertIcon(MainActivity activity, int id, int drawable) {
        assertEquals(drawable, shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId());
    }

    private static double rms(ByteBuffer b, int from, int count) {
        double sum = 0;
        for (int i = 0; i < count; i++) {
            short s = b.getShort(from + 2 * i);
            sum += s * s;
        }
        return Math.sqrt(sum / count);
    }

    private static byte[] asset(MainActivity activity, String path) throws IOException {
        try (InputStream in = activity.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the worker thread, running what it posts to the main thread. */
    private static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void collectCards(View view, List<Card> cards) {
        if (view instanceof Card) {
            cards.add((Card) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectCards(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }
}
