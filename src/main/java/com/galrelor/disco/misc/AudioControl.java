/*
 * A singleton that wraps the app's audio: a SoundPool for the sound buttons, a MediaRecorder that
 * writes microphone recordings to 3GPP files, and an AudioRecord-to-AudioTrack loop that plays the
 * microphone live. Init must run first, because it stores the activity and builds every audio
 * object. Terminate releases all of them and nulls the fields, and ReInit runs both to recover
 * after a recording error. The capture thread shares the buffer size, the audio objects and the
 * m_StopCapture flag with its caller.
 */
package com.galrelor.disco.misc;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.galrelor.disco.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class AudioControl {

    /**
     * Created eagerly when the class loads; every caller shares this one instance and its state.
     */
    private static AudioControl ourInstance = new AudioControl();

    public static AudioControl getInstance() { return ourInstance; }

    /**
     * Format shared by capture and playback (8000 Hz, mono, 16-bit PCM), so captured bytes can go
     * to the AudioTrack unchanged; the setters only matter before Init builds the objects.
     */
    private int                 m_SampleRateInHz    = 8000;
    private int                 m_OutChannelConfig  = AudioFormat.CHANNEL_OUT_MONO;
    private int                 m_InChannelConfig   = AudioFormat.CHANNEL_IN_MONO;
    private int                 m_AudioFormat       = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord         m_AudioCapturer     = null;
    private SoundPool           m_SoundPool         = null;
    private MediaRecorder       m_MediaRecorder     = null;
    private AudioTrack          m_AudioPlayer       = null;
    private int                 m_MaxStreams;
    private int                 m_SrcQuality;
    private Activity            m_Parent            = null;
    private Bundle              m_AudioManagerSettings;
    private String              m_OutputFileName    = null;
    /**
     * Read by playSound when a sound starts: true gives an endless loop (-1), false a single play
     * (0).
     */
    private boolean             m_LoopPressed       = false;
    /**
     * Set by captureStop and checked by the capture thread after each buffer.
     */
    private boolean             m_StopCapture       = false;
    private Thread              captureThread       = null;
    private AudioManager        m_AudioManager      = null;
    /**
     * Minimum AudioRecord buffer size computed in Init, also used as the size of each read in the
     * capture loop; -1 until Init runs.
     */
    private int                 bufferSizeCapture   = -1;

    public static String pathRecord;
    private String m_RootPath           = "";
    private Config config               = null;
    private int maxVolume               = 1;

    // Characters used for random record file names
    static final String AB = "abcdefghijklmnopqrstuvwxyz";
    static Random rnd = new Random();

    private AudioControl() {
    }

    public int getSampleRateInHz() { return m_SampleRateInHz; }

    public void setSampleRateInHz(int sampleRateInHz) { m_SampleRateInHz = sampleRateInHz; }

    public int getOutChannelConfig() { return m_OutChannelConfig; }

    public void setOutChannelConfig(int outChannelConfig) { m_OutChannelConfig = outChannelConfig; }

    public int getInChannelConfig() { return m_InChannelConfig; }

    public void setInChannelConfig(int inChannelConfig) { m_InChannelConfig = inChannelConfig; }

    public int getAudioFormat() { return m_AudioFormat; }

    public void setAudioFormat(int audioFormat) { m_AudioFormat = audioFormat; }

    public String getOutputFileName() { return m_OutputFileName;  }

    /**
     * Prefixes the name with a 14-digit timestamp, date (yyyyMMdd) then time (HHmmss), and places
     * it in the music folder under m_RootPath; it reads m_Parent, so it works only after Init has
     * set it.
     */
    public void setOutputFileName(String outputFileName) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String strDateTime;
        strDateTime = df.format (new Date());
        df = new SimpleDateFormat("HHmmss");
        strDateTime = strDateTime + df.format (new Date());
        m_OutputFileName = m_RootPath + File.separator + m_Parent.getString(R.string.default_music_path) + File.separator + strDateTime + "-" + outputFileName;
    }

    public boolean isLoopPressed() { return m_LoopPressed; }

    public void setLoopPressed(boolean loopPressed) { m_LoopPressed = loopPressed; }

    /**
     * False before Init, after releaseCapturer, and whenever the capturer exists but is stopped.
     */
    public boolean getIsCapturing() { return ( (m_AudioCapturer != null) && (m_AudioCapturer.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) );}

    /**
     * m_Parent and Config are set first because the root path, the audio service and the output
     * file name are all read through them.
     */
    public void Init(Activity parent, int maxStreams, int srcQuality) throws IOException {
        m_Parent     = parent;
        m_MaxStreams = maxStreams;
        m_SrcQuality = srcQuality;
        config = new Config(m_Parent);
        m_RootPath = config.getMusicPanelFolder();
        m_Parent.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        m_AudioManager = (AudioManager)m_Parent.getSystemService(Context.AUDIO_SERVICE);
        maxVolume=m_AudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        m_AudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Speakerphone is forced on here, and again at the end of each recordStart.
        m_AudioManager.setSpeakerphoneOn(true);
        m_SoundPool  = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, srcQuality);
        bufferSizeCapture   = AudioRecord.getMinBufferSize(m_SampleRateInHz, m_InChannelConfig, m_AudioFormat);
        m_AudioCapturer     = new AudioRecord(MediaRecorder.AudioSource.MIC, m_SampleRateInHz, m_InChannelConfig, m_AudioFormat, bufferSizeCapture);
        int bufferSizePlayer = AudioTrack.getMinBufferSize(m_SampleRateInHz, m_OutChannelConfig, m_AudioFormat);
        m_AudioPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, m_SampleRateInHz, m_OutChannelConfig, m_AudioFormat, bufferSizePlayer, AudioTrack.MODE_STREAM);

        setOutputFileName(m_Parent.getString(R.string.default_output_filename));

        m_MediaRecorder = new MediaRecorder();
    }

    /**
     * Capture is released first, so a running capture loop is stopped before its objects go. Each
     * release step skips a null field and then nulls it, so a second Terminate does nothing more.
     * Init must run again before any other call.
     */
    public void Terminate() {
        releaseCapturer();
        releaseSoundPool();
        releaseRecorder();
        releaseAudioPlayer();
    }

    private void releaseAudioPlayer() {
        if (m_AudioPlayer != null) {
            m_AudioPlayer.release();
        }
        m_AudioPlayer = null;
    }

    /**
     * Plays at 0.99 volume on both channels, with priority 10 and rate 1.0. Returns the SoundPool
     * stream id, which is what stopSound and setLoop take, or -1 for a negative sound id.
     */
    public synchronized int playSound(int sound) {
        int result = -1;
        if (sound>-1) {
            result = m_SoundPool.play(sound, (float) 0.99, (float) 0.99, 10, m_LoopPressed ? -1 : 0, (float) 1.0);
        }
        return result;
    }

    /**
     * Takes a stream id from playSound, not a sound id; the loop is cleared before the stop.
     */
    public void stopSound(int idSound){
        setLoop(idSound, false);
        m_SoundPool.stop(idSound);
    }

    public void setLoop(int sound, boolean loop) {
        m_SoundPool.setLoop(sound, loop ? -1 : 0);
    }

    /**
     * Loads <root>/<music dir>/<sound dir>/fileName, or fileName itself when it is a full path. On
     * failure it shows a toast and returns -1.
     */
    public synchronized int loadSound(String fileName) {
        int result = -1;

        String s = m_RootPath + File.separator + m_Parent.getString(R.string.default_music_path) + File.separator + m_Parent.getString(R.string.default_sound_files_path) + File.separator + fileName;
        // A full path replaces the built one: "/x/a.ogg" is used as it is, while "a.ogg" is looked
        // for in the sound folder under m_RootPath.
        if (new File(fileName).isAbsolute()) s = fileName;
        File file = new File(s);
        try {
            FileInputStream fis = new FileInputStream(file);
            FileDescriptor fileFD = fis.getFD();
            // Loads the whole file (offset 0, full length) at priority 5; the resulting sound id
            // is what playSound takes.
            result = m_SoundPool.load(fileFD, 0, file.length(), 5);
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(m_Parent, m_Parent.getString(R.string.could_not_load_file) + s + "'", Toast.LENGTH_LONG).show();
        } catch(IOException e){
            e.printStackTrace();
            Toast.makeText(m_Parent, "ERROR loadSound: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return result;
    }

    public synchronized int loadSound(int buttonId, String fileName) {
        int result = -1;
        // The button id plus one, at least two digits: id 0 gives "01-", id 11 gives "12-", id 99
        // gives "100-".
        final String masc = String.format("%02d-", (buttonId+1));
        String path = m_RootPath + File.separator + m_Parent.getString(R.string.default_music_path) + File.separator + m_Parent.getString(R.string.default_sound_files_path);
        File filePath = new File(path);
        // listFiles gives null when the path isn't a directory or can't be listed, and then the
        // method returns -1 without a toast.
        File[] files = filePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String nameFile) {
                return nameFile.startsWith(masc);
            }
        });

        if (files != null && files.length > 0) {
            // When several files match, the first entry from listFiles is used, and listFiles
            // defines no order.
            String s = path + File.separator + files[0].getName();
            File file = new File(s);
            try {
                FileInputStream fis = new FileInputStream(file);
                FileDescriptor fileFD = fis.getFD();
                result = m_SoundPool.load(fileFD, 0, file.length(), 5);
                fis.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(m_Parent, m_Parent.getString(R.string.could_not_load_file) + s + "'", Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(m_Parent, "ERROR loadSound: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

    private void releaseSoundPool() {
        if (m_SoundPool != null) {
            m_SoundPool.release();
        }
        m_SoundPool = null;
    }

    /**
     * Builds Music/Disco music/MyRecords in public storage, creating it if needed, and sets
     * pathRecord to a random six-letter .3gpp name there.
     */
    private void createRecordPath() {
        pathRecord = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC).getAbsolutePath()
                + File.separator + "Disco music";

        File audioVoice = new File(pathRecord + File.separator + "MyRecords");

        if (!audioVoice.exists()) {
            audioVoice.mkdirs();
        }
        pathRecord = pathRecord + File.separator + "MyRecords/"
                + generateVoiceFilename(6) + ".3gpp";
    }

    private String getRecordPath() {
        pathRecord = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MUSIC).getAbsolutePath()
                + File.separator + "Disco music";

        File audioVoice = new File(pathRecord + File.separator + "MyRecords/");

        if (!audioVoice.exists()) {
            audioVoice.mkdirs();
        }
        // Same folder as createRecordPath, but it returns a fresh random name; recordStart keeps
        // this one in pathRecord.
        return audioVoice.getAbsolutePath() + File.separator + generateVoiceFilename(6) + ".3gpp";
    }

    /**
     * Each letter is drawn uniformly from 26, so six letters give 26^6, about 309 million names;
     * recordStart deletes an older file that has the same name.
     */
    private String generateVoiceFilename(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    public void recordStart() {
        try {
            createRecordPath();
            pathRecord = getRecordPath();
            Toast.makeText(m_Parent, "Fichero:" + pathRecord, Toast.LENGTH_LONG).show();
            File outFile = new File(pathRecord);
            // If the delete fails, the method returns before touching the recorder or the speaker
            // settings.
            if (outFile.exists()) {
                if (!outFile.delete()) {
                    Toast.makeText(m_Parent, String.format(m_Parent.getString(R.string.error_deleting_output_file), pathRecord), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            m_MediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mediaRecorder, int what, int extra) {
                    Toast.makeText(m_Parent, String.format("OnErrorListener --> what %d, extra %d", what, extra), Toast.LENGTH_LONG).show();
                }
            });
            // MediaRecorder needs the source, then the format, then the encoder and output file,
            // all before prepare and start; another order raises IllegalStateException.
            if (m_MediaRecorder != null) {
                m_MediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

                m_MediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

                m_MediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);

                m_MediaRecorder.setOutputFile(pathRecord);
            }

            m_MediaRecorder.prepare();

            m_MediaRecorder.start();

        } catch(IllegalStateException e ) {
            Toast.makeText(m_Parent, "ERROR IllegalStateException: " + e.getMessage(), Toast.LENGTH_LONG).show();
            ReInit();
            e.printStackTrace();
        } catch(IOException e) {
            Toast.makeText(m_Parent, "ERROR IOException: " + e.getMessage(), Toast.LENGTH_LONG).show();
            ReInit();
            e.printStackTrace();
        }
        // Runs after both success and failure.
        if (!m_AudioManager.isSpeakerphoneOn()) m_AudioManager.setSpeakerphoneOn(true);
        m_AudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        m_AudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }

    /**
     * Rebuilds with the activity and pool settings saved by the last Init; the new SoundPool holds
     * no sounds, so sound ids loaded earlier don't refer to anything in it.
     */
    private void ReInit() {
        Terminate();
        try {
            Init(m_Parent, m_MaxStreams, m_SrcQuality);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * MediaRecorder.stop throws IllegalStateException when recording hasn't started, so call this
     * only after a successful recordStart.
     */
    public void recordStop() {
        if (m_MediaRecorder != null) {
            m_MediaRecorder.stop();
        }
    }

    public void releaseRecorder() {
        if (m_MediaRecorder != null) {
            m_MediaRecorder.release();
        }
        m_MediaRecorder = null;
    }

    public void captureStart() {
        m_StopCapture = false;
        // Each microphone buffer is written straight to the AudioTrack, so the microphone is heard
        // live.
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] buffer = new byte[bufferSizeCapture];
                    int bufferReadResult;
                    m_AudioCapturer.startRecording();
                    m_AudioPlayer.play();

                    do {
                        bufferReadResult = m_AudioCapturer.read(buffer, 0, bufferSizeCapture);
                        m_AudioPlayer.write(buffer, 0, bufferReadResult);
                    } while ( !m_StopCapture && (bufferReadResult > 0) );

                    // The thread stops the capturer and the player itself when its loop ends.
                    captureStop();
                } catch(final Exception e){
                    e.printStackTrace();
                    // A toast needs the main thread.
                    m_Parent.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(m_Parent, "ERROR captureStart: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } });
        captureThread.setPriority(Thread.NORM_PRIORITY);
        captureThread.start();
    }

    /**
     * The 100 ms pause gives the capture thread time to see the flag and leave its loop before the
     * capturer and player stop; the calling thread blocks for that time.
     */
    public void captureStop() {
        m_StopCapture = true;
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (getIsCapturing()) {
            m_AudioCapturer.stop();
        }
        if (m_AudioPlayer != null) {
            m_AudioPlayer.stop();
        }
    }

    public void releaseCapturer() {
        // Capture is stopped before the release, and the field is then nulled so that
        // getIsCapturing reports false.
        if (getIsCapturing()) {
            captureStop();
        }

        if (m_AudioCapturer != null) {
            m_AudioCapturer.release();
        }
        m_AudioCapturer = null;
    }

}
