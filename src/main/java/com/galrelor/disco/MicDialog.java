/*
 * Records a voice take from the microphone into a randomly named 3GPP file under the public Music
 * directory, plays it back on request, and finishes with a result for the caller. The caller's
 * extras pick one of three slots, checked in the order Voz1Key, Voz2Key, Voz3Key, and the slot
 * decides the result key: either the recorded file path or a fixed base marker. The buttons move
 * through three states: idle with record enabled, recording with stop and close enabled, and
 * stopped with play enabled. The recorder, the player and currentRecordFilePath are shared fields
 * that each start, stop and play step reads or resets.
 */
package com.galrelor.disco;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;

import com.galrelor.disco.misc.AudioControl;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class MicDialog extends Activity {
	
	/**
	 * Non-null only while a take is being recorded; stopAudioRecording and a failed start release
	 * it and set it back to null.
	 */
	private MediaRecorder mediaRecorder;
	MediaPlayer mediaPlayer;
	private Button close;
	private Button record;
	private Button stop;
	private Button play;
	private Button returnDefault;
	/**
	 * Shared and overwritten by both path builders: createPath leaves a full file path here,
	 * getRecordPath leaves the base directory.
	 */
	public static String voiceStoragePath;
	private static Uri voiceStoragePathUri;
	/**
	 * Request code of the combined microphone and storage request in onCreate; it is the only code
	 * onRequestPermissionsResult acts on.
	 */
	private static final int REQUEST_PERMISSION_MIC_STORAGE = 0;
	private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 2;		// para voice
	private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;		// para external memory
	
	private AudioControl audioControl;

	public MicDialog() {

	}

	/**
	 * Letters for random file names; with 26 letters and length 6 there are 26^6 = 308,915,776
	 * possible names.
	 */
	final static String AB = "abcdefghijklmnopqrstuvwxyz";
	static Random rnd = new Random();
	Animation anim;
	public final String EXTRA_DIR = "com.galrelor.MicDialog.VarDatos";
	AudioRecord recorder;
	String voiceSlot, path;
	Bundle extras;

	/**
	 * Set on every record press and read by play and close; close is enabled only after a start
	 * succeeds, so close always returns a path set by a started take.
	 */
	String currentRecordFilePath;
	public static final int REQUEST_CODE = 10101;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mic_dialog);
		mediaPlayer = new MediaPlayer();

		audioControl = AudioControl.getInstance();

		/**
		 * Audio and storage permissions
		 */

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
				!= PackageManager.PERMISSION_GRANTED) {
			// The request is made only when no rationale is due; otherwise onCreate continues
			// without asking.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.RECORD_AUDIO)) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
						REQUEST_PERMISSION_MIC_STORAGE);
			}
		}

		/**
		 * Log whether there is an SD card
		 */
		hasSDCard();

		/**
		 * Buttons
		 */
		close = (Button) findViewById(R.id.button_close);
		record = (Button) findViewById(R.id.button_record);
		stop = (Button) findViewById(R.id.button_stop);
		returnDefault = (Button) findViewById(R.id.button_default);
		play = (Button) findViewById(R.id.button_play);

		/** Initialize
		 */

		stop.setEnabled(false);
		stop.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stop_false));
		play.setEnabled(false);
		play.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_play_false));
		close.setEnabled(false);
		close.setBackgroundColor(getResources().getColor(R.color.grey));

		// The first slot key present wins; if none is present, voiceSlot stays null.
		extras = getIntent().getExtras();
		if (extras.getString("Voz1Key") != null) {
			voiceSlot = extras.getString("Voz1Key");
		} else if (extras.getString("Voz2Key") != null) {
			voiceSlot = extras.getString("Voz2Key");
		} else if (extras.getString("Voz3Key") != null) {
			voiceSlot = extras.getString("Voz3Key");
		}

		/**
		 * Create Animation
		 */

		anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		anim.setStartOffset(20);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);

		/**
		 * Return the recorded file to the caller
		 */
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An attached animation serves as the "recording" flag; the take is stopped first
				// so the file is closed before its path is handed back.
				if(record.getAnimation() != null) {
					stopAudioRecording();
					record.clearAnimation();
				}
				// The same key order as in onCreate picks the result method, so the result key
				// matches the slot.
				if (extras.getString("Voz1Key") != null) {
					lanzarVoz1();
				} else if (extras.getString("Voz2Key") != null) {
					lanzarVoz2();
				} else if (extras.getString("Voz3Key") != null) {
					lanzarVoz3();
				}
			}
		});

		/**
		 * Start recording
		 */
		record.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startAudioRecording();
				// The blink starts only when the start left the recorder non-null, so a failed
				// prepare or start shows no blink.
				if (mediaRecorder != null) record.startAnimation(anim);		// blinking effect
			}
		});

		/**
		 * 'stop' is available only when RECORDING
		 */
		stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAudioRecording();
				record.clearAnimation();		// stop blinking effect
			}
		});

		// Returns the slot's base marker instead of a recorded path, stopping any running take
		// first.
		returnDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(record.getAnimation() != null) {
					stopAudioRecording();
					record.clearAnimation();
				}
				if (extras.getString("Voz1Key") != null) {
					lanzarVoz1Base1();
				} else if (extras.getString("Voz2Key") != null) {
					lanzarVoz2Base2();
				} else if (extras.getString("Voz3Key") != null) {
					lanzarVoz3Base3();
				}
			}
		});
		/**
		 * 'play' is available only when 'STORED'
		 */
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				playLastStoredAudioMusic();
				// check if it continues playing
				mediaPlayerPlaying();
			}
		});
	}

	/**
	 * Builds Music/<default_music_path>/voices, creates it if it is missing, and leaves a full
	 * random .3gpp file path in voiceStoragePath.
	 */
	private void createPath() {

		voiceStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator +
				getResources().getString(R.string.default_music_path);
		File audioVoice = new File(voiceStoragePath + File.separator + "voices");
		if( ! audioVoice.exists()){
			audioVoice.mkdirs();
		}
		voiceStoragePath = voiceStoragePath + File.separator + "voices/" + generateVoiceFilename(6) + ".3gpp";
	}

	/**
	 * Uses the same directory as createPath but returns a fresh random file path, for example
	 * ".../voices/abcdef.3gpp", and leaves only the base directory in voiceStoragePath.
	 */
	private String getRecordPath() {

		voiceStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath() + File.separator +
				getResources().getString(R.string.default_music_path);
		File audioVoice = new File(voiceStoragePath + File.separator + "voices");
		if( ! audioVoice.exists()){
			audioVoice.mkdirs();
		}

		return audioVoice.getAbsolutePath() + File.separator + generateVoiceFilename(6) + ".3gpp";

	}

	/**
	 * True only when WRITE_EXTERNAL_STORAGE is currently granted.
	 */
	public boolean getGrantedWriteExternalPermission(){

		boolean granted = false;
		int permission;
		permission = ContextCompat.checkSelfPermission(this,	Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permission == PackageManager.PERMISSION_GRANTED) {
			granted = true;
		}
		return granted;
	}


	/**
	 * Both branches request storage and microphone together under the given code; the answer
	 * arrives in onRequestPermissionsResult.
	 */
	private void requestWriteExternalPermission(int requestCode){
		// Permission has not been granted and must be requested.

		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
					requestCode);

		} else {

			// Permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
					requestCode);
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case  REQUEST_PERMISSION_MIC_STORAGE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted
					createPath();
					// A simulated press runs the full record handler, including the blink, so
					// recording begins as soon as permission is granted.
					record.performClick();

				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Leaving the dialog frees the microphone and the player.
		stopAudioRecording();
		if (mediaPlayer != null) mediaPlayer.release();
		super.onDestroy();
	}


	public void recogerExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras.getString("Voz1Key") != null) {
			extras.getString("Voz1Key");
		} else if (extras.getString("Voz2Key") != null) {
			extras.getString("Voz2Key");
		} else if (extras.getString("Voz3Key") != null) {
			extras.getString("Voz3Key");
		}
	}

	/**
	 * Returns "base1" under "returnVoz1" with RESULT_OK and closes; the slot 2 and slot 3 variants
	 * below follow the same pattern.
	 */
	public void lanzarVoz1Base1() {
		Intent i = new Intent();
		i.putExtra("returnVoz1", "base1");
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void lanzarVoz2Base2() {
		Intent i = new Intent();
		i.putExtra("returnVoz2", "base2");
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void lanzarVoz3Base3() {
		Intent i = new Intent();
		i.putExtra("returnVoz3", "base3");
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * Hands the last take's file path back under close1Key; lanzarVoz2 and lanzarVoz3 differ only
	 * in the key.
	 */
	public void lanzarVoz1() {
		Intent i = new Intent();
		i.putExtra("close1Key", currentRecordFilePath);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void lanzarVoz2() {
		Intent i = new Intent();
		i.putExtra("close2Key", currentRecordFilePath);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	public void lanzarVoz3() {
		Intent i = new Intent();
		i.putExtra("close3Key", currentRecordFilePath);
		setResult(Activity.RESULT_OK, i);
		finish();
	}

	/**
	 * Only prints whether external storage is mounted; nothing else depends on the result.
	 */
	private void hasSDCard() {
		boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (isSDPresent) {
			System.out.println("There is SDCard");
		} else {
			System.out.println("There is no SDCard");
		}
	}

	/**
	 * Builds len random letters from AB; length 6 gives names such as "qwerty".
	 */
	private String generateVoiceFilename(int len) {
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len; i++)
			sb.append(AB.charAt(rnd.nextInt(AB.length())));
		return sb.toString();
	}

	private void initializeMediaRecord() {
	}

	private void startAudioRecording() {

		// A new path is made on every press, so each take goes to its own file and earlier takes
		// stay on disk.
		currentRecordFilePath = getRecordPath();

		// Record is disabled while a take runs, so the recorder is normally null here and gets a
		// fresh configuration.
		if(mediaRecorder == null){

			mediaRecorder = new MediaRecorder();
			mediaRecorder.setOutputFile(currentRecordFilePath);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// Mono at 8000 bits per second.
			mediaRecorder.setAudioEncodingBitRate(8000);
			mediaRecorder.setAudioChannels(1);

		}
		// Buttons switch only after start succeeds. On IOException the recorder is dropped, the
		// controls stay idle and the caller starts no blinking.
		try{
			mediaRecorder.prepare();
			mediaRecorder.start();

			record.setEnabled(false);
			record.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_record_red));
			stop.setEnabled(true);
			stop.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stop_true));
			close.setEnabled(true);
			close.setBackgroundColor(getResources().getColor(R.color.pink));
			play.setEnabled(false);
			play.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_play_false));

		}catch(IOException e){
			e.printStackTrace();
			Log.e( "Grabadora", "Fallo en grabaci\u00f3n" );
			// Releases and drops a recorder that failed, so the next record press builds a new
			// one.
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	private void playLastStoredAudioMusic(){

		// Any earlier player is released, so each play press starts a fresh player on the latest
		// take.
		if (mediaPlayer != null) mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(currentRecordFilePath);
		} catch (IOException e) {
			e.printStackTrace();
			// If the file cannot be loaded, the player is released and nulled, and the buttons
			// stay as they were.
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		try {
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			mediaPlayer.release();
			mediaPlayer = null;
			return;
		}
		mediaPlayer.start();

		// After playback starts, record is enabled again and play stays disabled until the next
		// stop.
		record.setEnabled(true);
		record.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_record));
		play.setEnabled(false);
		play.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_play_false));
	}

	private void stopAudioPlay(){

		if (mediaPlayer != null) {

			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void mediaPlayerPlaying(){

		// Runs right after start, so it releases the player only if playback did not begin. A
		// player that could not load the take is already gone.
		if(mediaPlayer != null && !mediaPlayer.isPlaying()){
			stopAudioPlay();
		}

	}

	private void stopAudioRecording(){

		// MediaRecorder.stop throws a RuntimeException when no audio was captured; it is ignored
		// so reset and release still run.
		if (mediaRecorder != null){
			try{
				mediaRecorder.stop();
			}catch(RuntimeException ignore){}
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}

		// The buttons are reset even when no recorder existed, for example from onDestroy; play is
		// enabled after any stop.
		record.setEnabled(true);
		record.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_record));
		stop.setEnabled(false);
		stop.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_stop_false));
		play.setEnabled(true);
		play.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_play_true));
	}

}
