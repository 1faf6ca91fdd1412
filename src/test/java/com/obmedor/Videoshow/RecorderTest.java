/*
 * Runs the same recording scenarios against NOVR and NativeOpenglVideoRecorder through one
 * Recorder adapter, and checks the bytes of each output file. addSoundtrack builds PCM samples and
 * registers them with DeviceMediaExtractor. expectedAudio rebuilds the audio a recording should
 * hold. record drives start, three frames and stop, then reads the file back. setUp clears
 * registered tracks and makes a fresh activity and output path for every test. The fade test
 * drives NOVR directly so it can read the written-sample count at the moment of the fade.
 */
package com.obmedor.Videoshow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.media.MediaFormat;
import android.view.Surface;
import device.DeviceMediaExtractor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    private static final int SAMPLE_RATE = 44100;
    /**
     * Ten frames per second makes record step frame times by 100 ms: 0, 100 and 200.
     */
    private static final int FRAME_RATE = 10;

    @Rule
    public TemporaryFolder m_oFolder = new TemporaryFolder();
    private Activity m_oActivity;
    private String m_strFolder;

    /** One recorder's calls, as the managed side makes them. */
    private abstract static class Recorder {
        /**
         * start answers whether recording began. surface gives the input surface while recording
         * and null once stopped, as record checks.
         */
        abstract boolean start(Activity oActivity, String strFolder, String strName, String strSoundtrack, int iStartMs);

        abstract void frame(int iMs);

        abstract void stop();

        abstract Surface surface();

        /** Only NOVR fades; the older recorder has no fade. */
        void fadeOut() {
        }
    }

    private static Recorder novr() {
        NOVR oRecorder = new NOVR();
        return new Recorder() {
            boolean start(Activity oActivity, String strFolder, String strName, String strSoundtrack, int iStartMs) {
                // Both adapters pass the same settings, so both recorders are held to the same
                // expected bytes; NOVR takes the activity itself.
                return oRecorder.startRecorder(oActivity, strFolder, strName, 64, 48, FRAME_RATE, 1, 100000, strSoundtrack, 0, iStartMs, 64000);
            }

            void frame(int iMs) {
                oRecorder.setPresentationTimeMs(iMs);
                oRecorder.pushFrame();
            }

            void stop() {
                oRecorder.stopRecorder();
            }

            Surface surface() {
                return oRecorder.getInputSurface();
            }

            void fadeOut() {
                // fadeOutSoundtrack is called while holding the recorder's frame lock, as the fade
                // test also does around processFrame.
                synchronized (oRecorder.m_oFrameSyncObject) {
                    oRecorder.fadeOutSoundtrack(5);
                }
            }
        };
    }

    private static Recorder older() {
        NativeOpenglVideoRecorder oRecorder = new NativeOpenglVideoRecorder();
        return new Recorder() {
            boolean start(Activity oActivity, String strFolder, String strName, String strSoundtrack, int iStartMs) {
                // The older recorder is given the application context rather than the activity.
                return oRecorder.startRecorder(oActivity.getApplicationContext(), strFolder, strName, 64, 48, FRAME_RATE, 1, 100000, strSoundtrack, 0, iStartMs, 64000);
            }

            void frame(int iMs) {
                // Its time setter takes two extra leading arguments, passed as null.
                oRecorder.setPresentationTimeMs(null, null, iMs);
                oRecorder.pushFrame();
            }

            void stop() {
                oRecorder.stopRecorder();
            }

            Surface surface() {
                return oRecorder.getInputSurface();
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Clears tracks registered by earlier tests, so each test sees only its own soundtracks.
        DeviceMediaExtractor.reset();
        m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the path is built here; nothing in setUp creates the folder.
        m_strFolder = new File(m_oFolder.getRoot(), "Movies").getPath();
    }

    /** 16-bit PCM in the device's byte order: sample i holds values 1000 + i, the last one iLastSize bytes. */
    private static List<byte[]> addSoundtrack(DataSource oSource, int iCount, int iLastSize, int iChannels, int iSampleRate) {
        List<byte[]> rSamples = new ArrayList<>();
        long lValues = 0;
        for (int i = 0; i < iCount; i++) {
            // Every sample is 512 bytes except the last. iLastSize must be even, since putShort
            // needs two free bytes.
            ByteBuffer oSample = ByteBuffer.allocate((i == iCount - 1) ? iLastSize : 512).order(ByteOrder.nativeOrder());
            while (oSample.hasRemaining()) {
                oSample.putShort((short) (1000 + i));
            }
            rSamples.add(oSample.array());
            // Counts 16-bit values, so a 512-byte sample adds 256.
            lValues += oSample.capacity() / 2;
        }
        MediaFormat oFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", iSampleRate, iChannels);
        // Channels are divided out before scaling to microseconds. For example, 40 samples of 256
        // values, mono at 22,050 Hz, give 10,240 × 1,000,000 / 22,050 = 464,399 us.
        oFormat.setLong(MediaFormat.KEY_DURATION, lValues / iChannels * 1000000L / iSampleRate);
        // Registers the samples under oSource, so opening that soundtrack yields exactly these
        // bytes.
        DeviceMediaExtractor.addTrack(oSource, oFormat, rSamples);
        return rSamples;
    }

    /** The soundtrack from sample iFirst on, looped, until its time passes lUntilMs. */
    private static byte[] expectedAudio(List<byte[]> rSamples, int iFirst, int iChannels, int iSampleRate, long lUntilMs) {
        ByteArrayOutputStream oAudio = new ByteArrayOutputStream();
        long lValues = 0;
        // Compares in nanoseconds, appending whole samples and wrapping to sample 0 until the time
        // covered reaches lUntilMs, so the result may pass it by up to one sample. For mono at
        // 22,050 Hz and 300 ms: 25 samples give 6,400 values, about 290.2 ms, so a 26th is added,
        // reaching about 301.9 ms.
        for (int i = iFirst; lValues * 1000000000L / ((long) iSampleRate * iChannels) < lUntilMs * 1000000L; i = (i + 1) % rSamples.size()) {
            oAudio.writeBytes(rSamples.get(i));
            lValues += rSamples.get(i).length / 2;
        }
        return oAudio.toByteArray();
    }

    private byte[] record(Recorder oRecorder, String strName, String strSoundtrack, int iStartMs) throws Exception {
        // Start must succeed and expose an input surface before any frame is pushed.
        assertTrue(oRecorder.start(m_oActivity, m_strFolder, strName, strSoundtrack, iStartMs));
        assertNotNull(oRecorder.surface());
        // Pushes frames at 0, 100 and 200 ms, with 30 ms of real time between them.
        for (int iMs = 0; iMs <= 200; iMs += 1000 / FRAME_RATE) {
            oRecorder.frame(iMs);
            Thread.sleep(30);
        }
        oRecorder.stop();
        // After stop the surface is gone, and the finished file must have been handed to the media
        // scanner.
        assertNull(oRecorder.surface());
        File oFile = new File(m_strFolder, strName);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(oFile.getPath()));
        // Callers compare these bytes directly with PCM from expectedAudio.
        return Files.readAllBytes(oFile.toPath());
    }

    private void recordsTheSoundtrack(Supplier<Recorder> oRecorder) throws Exception {
        // At 22,050 Hz mono, each 256-value sample spans about 11.6 ms.
        List<byte[]> rSamples = addSoundtrack(DataSource.toDataSource("/music/long.m4a"), 40, 512, 1, 22050);
        // Audio runs one video frame past the last video time, 200 ms, at the soundtrack's rate.
        assertArrayEquals(expectedAudio(rSamples, 0, 1, 22050, 300), record(oRecorder.get(), "file.mp4", "/music/long.m4a", 0));

        rSamples = addSoundtrack(VCDTest.asset(m_oActivity, "soundtrack.m4a"), 40, 512, 1, SAMPLE_RATE);
        // 58 ms is closest to sample 10, at 58,050 us.
        assertArrayEquals(expectedAudio(rSamples, 10, 1, SAMPLE_RATE, 300), record(oRecorder.get(), "asset.mp4", "asset://soundtrack.m4a", 58));

        // A soundtrack of 14 ms loops many times, its last sample shorter than the others.
        rSamples = addSoundtrack(DataSource.toDataSource("/music/short.m4a"), 3, 200, 1, SAMPLE_RATE);
        // Three samples of 256, 256 and 100 values make 612 per pass, so 300 ms at 44,100 Hz takes
        // about 21.6 passes.
        assertArrayEquals(expectedAudio(rSamples, 0, 1, SAMPLE_RATE, 300), record(oRecorder.get(), "looped.mp4", "/music/short.m4a", 0));

        // A recorder used again, after a fade for NOVR, paces the next recording's audio from its
        // start, unfaded.
        rSamples = addSoundtrack(DataSource.toDataSource("/music/again.m4a"), 40, 512, 1, SAMPLE_RATE);
        Recorder oReused = oRecorder.get();
        // The first recording gets frames at 0 and 500 ms and a fade; only the second recording's
        // file is checked.
        assertTrue(oReused.start(m_oActivity, m_strFolder, "first.mp4", "/music/again.m4a", 0));
        oReused.frame(0);
        oReused.frame(500);
        oReused.fadeOut();
        oReused.stop();
        assertArrayEquals(expectedAudio(rSamples, 0, 1, SAMPLE_RATE, 300), record(oReused, "again.mp4", "/music/again.m4a", 0));
    }

    @Test
    public void novrRecordsTheSoundtrackUpToOneFramePastTheVideo() throws Exception {
        recordsTheSoundtrack(RecorderTest::novr);
    }

    @Test
    public void olderRecorderRecordsTheSoundtrackUpToOneFramePastTheVideo() throws Exception {
        recordsTheSoundtrack(RecorderTest::older);
    }

    private void recordsVideoOnlyWithoutAnOpenableSoundtrack(Supplier<Recorder> oRecorder) throws Exception {
        MediaFormat oVideo = MediaFormat.createVideoFormat("video/avc", 64, 48);
        oVideo.setLong(MediaFormat.KEY_DURATION, 1000000L);
        // This source carries only a video track, so it offers no audio to record.
        DeviceMediaExtractor.addTrack(DataSource.toDataSource("/music/silent.mp4"), oVideo, VCDTest.samples(10, 16));
        new File(m_strFolder).mkdirs();
        Files.write(new File(m_strFolder, "none.mp4").toPath(), new byte[] { 1, 2, 3 });
        // The values include no soundtrack, a video-only file, a path with no registered track and
        // an asset with none. Each pass records into the same file name.
        for (String strSoundtrack : new String[] { null, "", "/music/silent.mp4", "/music/missing.m4a", "asset://missing.m4a" }) {
            // The older file of that name is replaced by a recording that holds no audio.
            assertEquals(0, record(oRecorder.get(), "none.mp4", strSoundtrack, 0).length);
        }

        Recorder oUnnamed = oRecorder.get();
        // Starts and stops with no frame in between. The check then requires exactly one file
        // named PICA_, eight digits, T, six digits and .mp4.
        assertTrue(oUnnamed.start(m_oActivity, m_strFolder, "", null, 0));
        oUnnamed.stop();
        assertTrue(new File(m_strFolder).list((oDir, strName) -> strName.matches("PICA_\\d{8}T\\d{6}\\.mp4")).length == 1);

        Recorder oNull = oRecorder.get();
        // A null name makes start return false and leaves no input surface.
        assertFalse(oNull.start(m_oActivity, m_strFolder, null, null, 0));
        assertNull(oNull.surface());
    }

    @Test
    public void novrRecordsVideoOnlyWithoutAnOpenableSoundtrack() throws Exception {
        recordsVideoOnlyWithoutAnOpenableSoundtrack(RecorderTest::novr);
    }

    @Test
    public void olderRecorderRecordsVideoOnlyWithoutAnOpenableSoundtrack() throws Exception {
        recordsVideoOnlyWithoutAnOpenableSoundtrack(RecorderTest::older);
    }

    @Test
    public void novrFadesOutTheAudioWrittenAfterTheFade() throws Exception {
        // Runs once for mono and once for stereo, each with its own soundtrack path and recorder.
        for (int iChannels = 1; iChannels <= 2; iChannels++) {
            String strSource = "/music/fade" + iChannels + ".m4a";
            addSoundtrack(DataSource.toDataSource(strSource), 40, 512, iChannels, SAMPLE_RATE);
            NOVR oRecorder = new NOVR();
            assertTrue(oRecorder.startRecorder(m_oActivity, m_strFolder, "fade.mp4", 64, 48, FRAME_RATE, 1, 100000, strSource, 0, 0, 64000));
            // Uses the three-argument time setter with nulls. The frame is then processed directly
            // under the frame lock rather than pushed.
            oRecorder.setPresentationTimeMs(null, null, 100);
            long lValuesBeforeFade;
            synchronized (oRecorder.m_oFrameSyncObject) {
                oRecorder.processFrame();
                // Read under the same lock as the fade, this count marks the first value the fade
                // applies to.
                lValuesBeforeFade = oRecorder.m_lNumWrittenAudioSamples;
                oRecorder.fadeOutSoundtrack(5);
            }
            oRecorder.setPresentationTimeMs(200);
            oRecorder.stopRecorder();

            ShortBuffer oAudio = ByteBuffer.wrap(Files.readAllBytes(new File(m_strFolder, "fade.mp4").toPath())).order(ByteOrder.nativeOrder()).asShortBuffer();
            // Requires more than 220 sample frames after the fade point, so the whole ramp and the
            // held last step are checked.
            assertTrue(oAudio.limit() > lValuesBeforeFade + 220 * iChannels);
            // 5 ms at 44,100 Hz is 220 steps of equal dB towards -60 dB, one per sample frame,
            // and the last step holds.
            for (int i = 0; i < oAudio.limit(); i++) {
                // Each 512-byte source sample holds 256 values, so value i came from sample i /
                // 256, wrapping after 40, for mono and stereo alike.
                short sSource = (short) (1000 + (i / 256) % 40);
                // Dividing by iChannels gives both channels of a stereo frame the same step.
                int iStep = (int) Math.min((i - lValuesBeforeFade) / iChannels, 219);
                // The gain is computed in float and the result truncated to short. For example,
                // step 1 turns 1000 into 969, and step 219, about -59.7 dB, turns 1000 into 1.
                short sExpected = (i < lValuesBeforeFade) ? sSource : (short) (sSource * (float) Math.pow(10.0, iStep * (-60.0F / 220) / 20.0F));
                assertEquals("value " + i, sExpected, oAudio.get(i));
            }
        }
    }
}
