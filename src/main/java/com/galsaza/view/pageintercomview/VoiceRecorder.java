/*
 * Streams microphone audio to a FragAmazonVoice from one shared recorder. startRecording launches
 * an AsyncTask that opens 16-bit mono PCM capture. While the volatile recording flag stays true,
 * the task hands each buffer to the fragment's sendVoiceData and playVoiceData with a count
 * starting at 1. The fragment must be set, and recording must be true when the loop is reached, or
 * capture stops at once; setRecording(false) ends it.
 */
package com.galsaza.view.pageintercomview;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.galsaza.action.log.LogHelper;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonVoice;

public class VoiceRecorder {
	private RecordTask recordTask = null;
	/**
	 * Volatile because the caller's thread writes it and the background loop reads it; it is the
	 * only condition that ends the read loop.
	 */
	private volatile boolean recording = false;
	private static VoiceRecorder instance = null;
	private Fragment fragment = null;
    /**
     * Read once when the task starts running, so a change after that is not seen by the running
     * task.
     */
    private int sampleMode = 0;
	
	private VoiceRecorder() {
		
	}
	
	public void setSampleMode(int sampleMode){
        this.sampleMode = sampleMode;
    }
	
	public static VoiceRecorder getInstance() {
		if (instance == null) {
			instance = new VoiceRecorder();
		}
		
		return instance;
	}
	
	public void setFragment(Fragment fragment) {
		this.fragment = fragment;
	}
	
	public void setRecording(boolean recording) {
		this.recording = recording;
		
	}
	
	public void startRecording() {
		// At most one task runs at a time: while one is held, further calls do nothing.
		if (null == recordTask) {
        	recordTask = new RecordTask();
        	recordTask.execute();
        }
	}
	
	/**
	 * The read loop tests only recording, so cancel(true) does not change its condition; clearing
	 * recordTask lets the next startRecording create a new task. cancelRecording takes the same
	 * steps.
	 */
	public void stopRecording() {
		if (null != recordTask) {
			recordTask.cancel(true);
			recordTask = null;
		}
	}
	
	public void cancelRecording() {
		if (null != recordTask) {
			recordTask.cancel(true);	
			recordTask = null;
		}
		
		
	}
	
	class RecordTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();			
		}
		@Override
		protected void onPostExecute(Void result) {			
			super.onPostExecute(result);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Sample mode 1 records at 16 kHz, any other mode at 8 kHz.
                int sampleRate = sampleMode == 1 ? 16000 : 8000;

				int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;  
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT; 

				int buffsize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
				
				final AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC,  
						sampleRate,
						channelConfig,  
						audioFormat, 
						buffsize); 
				
				byte[] buffer = new byte[buffsize];  
				int readLen = 0; 
				int startN = 1;
				
				try {
				LogHelper.logger.info("AMAZON-ALEXA", "startRecording: " + System.currentTimeMillis());
				audioRecord.startRecording();
				LogHelper.logger.info("AMAZON-ALEXA", "after startRecording: " + System.currentTimeMillis());
				while(recording) {  
					// readLen, not buffer.length, tells the fragment how much of the buffer this
					// read filled.
					readLen = audioRecord.read(buffer, 0, buffer.length);
					((FragAmazonVoice)fragment).sendVoiceData(buffer, readLen, startN);
					((FragAmazonVoice)fragment).playVoiceData(buffer, readLen, startN);
					publishProgress(new Integer(startN));
					startN++;
				}  
				audioRecord.stop();
				LogHelper.logger.info("AMAZON-ALEXA", "stopRecording: " + System.currentTimeMillis());
				} finally {
					audioRecord.release();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.logger.info("AMAZON-ALEXA", "Exception: " + e.getLocalizedMessage());
				((FragAmazonVoice)fragment).onRecordFailed();
			}
	        return null;  
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {			
			super.onProgressUpdate(progress);
		}
	}
}
