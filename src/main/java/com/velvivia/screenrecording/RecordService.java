package com.velvivia.screenrecording;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.velvivia.cLib.VelviviaLib;
import com.velvivia.game.Interface;
import com.velvivia.game.InterfaceShared;
import com.velvivia.permissions.Permissions;
import com.velvivia.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The service that manages the recording and encoding of the screen and audio
 */
public class RecordService extends Service {
	private static final int REQUEST_CODE_MEDIA_PROJECTION = 9000;

	public static final int RecordingError_None = 0;
	public static final int RecordingError_Unknown = 1;
	public static final int RecordingError_PermissionDenied = 2;
	public static final int RecordingError_UserCancelled = 3;
	public static final int RecordingError_StoppedBySystem = 4;

	private static final String LOG_TAG = "media";

	private MediaProjection mMediaProjection;
	private MediaRecorder mMediaRecorder;

	private static final int ENCODER_VIDEO = 0;
	private static final int ENCODER_AUDIO = 1;

	// Bitrate of audio stream to record at
	private static int AUDIO_BIT_RATE = 768 * 100;
	// Frame rate of video stream to record at
	private static final int VIDEO_FRAME_RATE = 30;
	// Key interval between I-frames
	private static final int VIDEO_IFRAME_INTERVAL = -1;
	// Base output directory to be used for recordings
	private static File outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	// Video width in pixels to be adjusted for scaling down size to mitigate encoder performance issues
	private static int videoWidth = 600;
	// Video height in pixels to be adjusted for scaling down size to mitigate encoder performance issues
	private static int videoHeight = 800;
	// Video bitrate to be adjusted based on the size being encoded
	private static int videoBitRate = 0;

	// Stored media projection manager
	private static MediaProjectionManager mProjectionManager;
	// Media muxer for writing recorded video to file
	private static MediaMuxer muxer;
	// Indicates that the media muxer has been started
	private static volatile boolean muxerStarted = false;
	// Error code reported when the recording stops
	private static int recordingError;
	// MIME type to be used by the video encoder
	private static final String VIDEO_MIME_TYPE = "video/avc";
	// MIME type to be used by the audio encoder
	private static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
	// Surface which the screen is recorded from
	private static Surface videoSurface = null;
	// Array for all the encoders used to record the video and save to file
	private static EncoderData[] encoderDataList = null;
	// The Audio Record object used to capture the audio data to be written to encode
	private AudioRecord mRecorder;
	// A thread which to can be used to interrupt recording threads when stopping the recording
	private Thread audioCaptureThread;
	// The size of the buffer required to store hold the audio data recorded
	private int mBufferSize;

	// Recorder states
	private static final int STATE_NONE = 0;
	private static final int STATE_RECORDING = 1;
	private static final int STATE_MUXING = 2;
	private static final int STATE_MOVING = 3;
	// The record state that the service is currently in
	private static volatile int state;

	// These define the number of samples to be read from the AudioRecord object
	// at a time, the higher this number, the more efficient the writing is but
	// could cause some latency to the media projection
	private static final int BYTES_PER_SAMPLE = 2;                                 // 2 bytes in 16bit format
	private static final int NUM_SAMPLES_PER_READ = 1024;
	// The audio sample rate to be recorded at
	private static final int AUDIO_SAMPLE_RATE = 44100;
	// The format audio data is received from the system in
	private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	@RequiresApi(api = Build.VERSION_CODES.Q)
	class EncoderData
	{
		// Track ID incrementally assigned by the muxer
		public int trackId = -1;
		// Encoder object for the data type
		public MediaCodec encoder = null;
		// Current buffer info and buffer index
		public MediaCodec.BufferInfo bufferInfo = null;
		// The presentation time of the first buffer to be encoded, used to offset the timestamps so they start at zero
		public long firstPresentationTimeUs = -1;
		// The presentation time marking when an item was read from the Audio Record object
		public long presentationTimeUs = 0;
		// Total bytes read so far from the Audio Record
		public long totalBytesRead = 0;
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	static class DelayMuxerWrite
	{
		// Max size of delayed write buffer, adds an overhead of this amount of frames to buffer incoming recorded data if writing needs to be delayed
		final private static int maxDelayedWriteBuffers = 30;

		/**
		 * Static, so every DelayMuxerWrite instance shares one lock. The threads adding buffers
		 * and the muxer thread taking them both go through it.
		 */
		static ReentrantLock bufferLock = new ReentrantLock();
		DelayMuxerWriteData[] data = new DelayMuxerWriteData[maxDelayedWriteBuffers];
		int readPosition = 0;
		int writePosition = 0;

		@RequiresApi(api = Build.VERSION_CODES.M)
		public DelayMuxerWrite()
		{
			for (int i = 0; i < maxDelayedWriteBuffers; i++)
				data[i] = new DelayMuxerWriteData();
		}

		class DelayMuxerWriteData
		{
			int trackId = 0;
			int bufferIndex = 0;
			ByteBuffer byteBuffer = null;
			MediaCodec.BufferInfo bufferInfo = null;
			MediaCodec encoder = null;

			public void invalidate()
			{
				byteBuffer = null;
				bufferInfo = null;
				encoder = null;
			}

			public boolean isValid()
			{
				// An entry is written only if it has a buffer, buffer info and encoder.
				if (byteBuffer == null || bufferInfo == null || encoder == null)
					return false;
				return true;
			}

			public void release()
			{
				if (encoder != null) {
					try {
						// Errors are ignored so that a stopped or released encoder does not
						// interrupt the muxer loop.
						encoder.releaseOutputBuffer(bufferIndex, false);
					}
					catch (Exception e) { }
				}
			}
		}

		/**
		 * Stores an encoder output buffer without copying its data, with a copy of its buffer info,
		 * since the encoder reuses one info object for every buffer. The buffer stays owned by its
		 * encoder until the muxer thread calls release() on the entry returned by getData(). On
		 * false the caller must release it itself. Slots are searched from writePosition to the
		 * end, then from the start, so all 30 are tried before giving up.
		 */
		boolean addData(EncoderData newData, ByteBuffer byteBuffer, int bufferIndex)
		{
			bufferLock.lock();
			if (byteBuffer == null || newData == null || newData.bufferInfo == null)
			{
				bufferLock.unlock();
				return false;
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			info.set(newData.bufferInfo.offset, newData.bufferInfo.size, newData.bufferInfo.presentationTimeUs, newData.bufferInfo.flags);

			// Try to add to buffer
			for (int i = writePosition; i < maxDelayedWriteBuffers; i ++ )
			{
				if (data[i].byteBuffer == null)
				{
					data[i].trackId = newData.trackId;
					data[i].byteBuffer = byteBuffer;
					data[i].bufferInfo = info;
					data[i].bufferIndex = bufferIndex;
					data[i].encoder = newData.encoder;
					writePosition = (i + 1) % maxDelayedWriteBuffers;
					bufferLock.unlock();
					return true;
				}
			}

			for (int i = 0; i < writePosition; i ++)
			{
				if (data[i].byteBuffer == null)
				{
					data[i].trackId = newData.trackId;
					data[i].byteBuffer = byteBuffer;
					data[i].bufferInfo = info;
					data[i].bufferIndex = bufferIndex;
					data[i].encoder = newData.encoder;
					writePosition = (i + 1) % maxDelayedWriteBuffers;
					bufferLock.unlock();
					return true;
				}
			}

			bufferLock.unlock();
			Log.e(LOG_TAG, "Delayed write buffer too small");
			return false;
		}

		/**
		 * Only the slot at readPosition is checked, so entries come out in the order they were
		 * added, and null means nothing is queued. The slot is cleared and a detached copy is
		 * returned, so the slot can be refilled while the muxer is still writing.
		 */
		DelayMuxerWriteData getData()
		{
			bufferLock.lock();

			if (data[readPosition].byteBuffer == null)
			{
				bufferLock.unlock();
				return null;
			}

			DelayMuxerWriteData retData = new DelayMuxerWriteData();
			retData.byteBuffer = data[readPosition].byteBuffer;
			retData.bufferInfo = data[readPosition].bufferInfo;
			retData.encoder = data[readPosition].encoder;
			retData.bufferIndex = data[readPosition].bufferIndex;
			retData.trackId = data[readPosition].trackId;
			data[readPosition].byteBuffer = null;
			data[readPosition].bufferInfo = null;
			data[readPosition].encoder = null;

			readPosition = (readPosition + 1) % maxDelayedWriteBuffers;

			bufferLock.unlock();
			return retData;
		}
	}

	private static DelayMuxerWrite delayMuxerWriteBuffers = new DelayMuxerWrite();

	/**
	 * Writes every queued buffer to the muxer in order. The muxer must have started.
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	private static void writeQueuedBuffers()
	{
		DelayMuxerWrite.DelayMuxerWriteData dat = delayMuxerWriteBuffers.getData();
		while (dat != null && dat.isValid()) {
			try {
				muxer.writeSampleData(dat.trackId, dat.byteBuffer, dat.bufferInfo);
			} catch (Exception ex1) {
			}
			// Hands the output buffer back to its encoder after writing. Without this the encoder
			// runs out of output buffers and stalls.
			dat.release();
			dat = delayMuxerWriteBuffers.getData();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.R)
	private VirtualDisplay createVirtualDisplay()
	{
		return mMediaProjection.createVirtualDisplay("MainActivity",
			Util.mWidth, Util.mHeight, Util.mDpi,
			DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
			mMediaRecorder.getSurface(), null, null);
	}

	/**
	 * Drains the video encoder of any frames rendered to the record surface.
	 */
	public static void captureFrame()
	{
		// Encode as much as possible
		drainEncoder(ENCODER_VIDEO, false);
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	public static void drainEncoder(int index, boolean endOfStream)
	{
		// Only the two encoder indexes are accepted; any other value returns without work.
		if (index != ENCODER_AUDIO && index != ENCODER_VIDEO) return;

		if (encoderDataList == null || muxer == null) return;
		if (encoderDataList[index] == null || encoderDataList[index].encoder == null || encoderDataList[index].bufferInfo == null) return;

		// The end-of-stream drains run after the recording has stopped.
		if (state != STATE_RECORDING && !endOfStream) return;

		// Requests end of stream so the drain below runs until the encoder flags its last buffer.
		// The audio encoder takes its input from buffers, so its end of stream is an empty buffer;
		// with no input buffer free, it is drained without waiting for the flag.
		if (endOfStream) {
			if (index == ENCODER_VIDEO)
				encoderDataList[index].encoder.signalEndOfInputStream();
			else {
				int inputBufferIndex = encoderDataList[index].encoder.dequeueInputBuffer(10000);
				endOfStream = inputBufferIndex >= 0;
				if (endOfStream)
					encoderDataList[index].encoder.queueInputBuffer(inputBufferIndex, 0, 0, encoderDataList[index].presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			}
		}

		try
		{
			if (encoderDataList[index].encoder == null) return;
			while (encoderDataList[index].encoder != null)
			{
				int encoderStatus = encoderDataList[index].encoder.dequeueOutputBuffer(encoderDataList[index].bufferInfo, 10000);
				// With endOfStream set, the loop keeps polling in 10 ms steps until the
				// end-of-stream flag arrives, instead of leaving on the first empty poll.
				if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
				{
					// No output available yet
					if (!endOfStream) {
						break;      // out of while
					}
				}
				else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					// not expected for an encoder
				}
				else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					// Should happen before receiving buffers, and should only happen once
					MediaFormat newFormat = encoderDataList[index].encoder.getOutputFormat();
					// Add the track, the muxer is started once every encoder has a track
					encoderDataList[index].trackId = muxer.addTrack(newFormat);

					// The muxer can only start after every encoder has added its track, so it
					// starts on the last format change. With two encoders, whichever reports first
					// waits for the other.
					if (!muxerStarted)
					{
						boolean ready = true;
						for (EncoderData data : encoderDataList)
						{
							if (data != null && data.encoder != null && data.trackId == -1)
								ready = false;
						}

						if (ready)
						{
							muxerStarted = true;
							muxer.start();
						}
					}
				}
				else if (encoderStatus < 0)
				{
					// let's ignore it
				}
				else
				{
					ByteBuffer encodedData = encoderDataList[index].encoder.getOutputBuffer(encoderStatus);
					if (encodedData == null)
					{
						Log.e(LOG_TAG, "Invalid data");
						encoderDataList[index].encoder.releaseOutputBuffer(encoderStatus, false);
						throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
							" was null");
					}

					// ignore codec specific data
					if ((encoderDataList[index].bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
					{
						// Codec config data reaches the muxer through the format passed to
						// addTrack. Setting the size to zero makes the buffer get released below
						// instead of written as a sample.
						encoderDataList[index].bufferInfo.size = 0;
					}

					if (encoderDataList[index].bufferInfo.size != 0)
					{
						if (index == ENCODER_AUDIO)
						{
							// Add the buffer to the delayed write queue
							if (!delayMuxerWriteBuffers.addData(encoderDataList[index], encodedData, encoderStatus))
								encoderDataList[index].encoder.releaseOutputBuffer(encoderStatus, false);
						}
						else
						{
							// Video timestamps are shifted so the first frame is at zero. For
							// example, a first buffer at 5,000,000 us and a later one at 5,033,333
							// us become 0 and 33,333 us. Audio needs no shift because its
							// timestamps come from a byte counter that starts at zero.
							if (encoderDataList[index].firstPresentationTimeUs < 0)
								encoderDataList[index].firstPresentationTimeUs = encoderDataList[index].bufferInfo.presentationTimeUs;
							encoderDataList[index].bufferInfo.presentationTimeUs -= encoderDataList[index].firstPresentationTimeUs;
							// Attempt to queue up the data into the delayed queue
							// if the queue is full, just throw the data away
							if (!delayMuxerWriteBuffers.addData(encoderDataList[index], encodedData, encoderStatus))
								encoderDataList[index].encoder.releaseOutputBuffer(encoderStatus, false);
						}
					}
					else
					{
						// Free the buffer to be used again by the encoder, throw away empty buffers
						encoderDataList[index].encoder.releaseOutputBuffer(encoderStatus, false);
					}

					// Checked after the buffer has been queued or released, so the last buffer is
					// not lost.
					if ((encoderDataList[index].bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						// Finished
						break;      // out of while
					}
				}
			}
		}
		catch (IllegalStateException e)
		{
			if (index == ENCODER_AUDIO)
				Log.e(LOG_TAG, "Audio Encoding: " + e.getMessage());
			else if (index == ENCODER_VIDEO)
				Log.e(LOG_TAG, "Video Encoding: " + e.getMessage());
			else
				Log.e(LOG_TAG, "Unknown Encoding: " + e.getMessage());
		}
		catch (Exception e)
		{
			if (index == ENCODER_AUDIO)
				Log.e(LOG_TAG, "Audio Encoding: " + e.getMessage());
			else if (index == ENCODER_VIDEO)
				Log.e(LOG_TAG, "Video Encoding: " + e.getMessage());
			else
				Log.e(LOG_TAG, "Unknown Encoding: " + e.getMessage());
		}
	}

    /**
     * Gets whether or not the device is capable of performing screen recording.
     *
     * @return true on Android 10 (API 29) or later
     */
    public static boolean isAvailable() {
      return isSupported();
    }

    /**
     * @return true while a recording is in progress or being processed
     */
    public static boolean isRecording() {
        // Also true while the file is being processed or moved, not only while capturing.
        return state != STATE_NONE;
    }

    /**
     * Gets whether or not the device is capable of performing screen recording.
     *
     * @return true on Android 10 (API 29) or later
     */
    public static boolean isSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          return true;
        return false;
    }

	/**
	 * Called by the Interface to handle user selection of Media Project request.
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_MEDIA_PROJECTION)
		{
			// The player cancelled the capture request: no service starts.
			if (resultCode != Activity.RESULT_OK)
			{
				VelviviaLib.OnScreenRecordingStopped(RecordingError_UserCancelled);
				return;
			}

			// get a reference to the service
			final Context context = InterfaceShared.getContext();

			// Start the service with the result code and data obtained from the user
			Intent intent = new Intent(context, RecordService.class);
			// These extra keys must match the ones read in onStartCommand.
			intent.putExtra("com.velvivia.screenrecording.ResultCode", resultCode);
			intent.putExtra("com.velvivia.screenrecording.ResultData", data);
			((Activity)context).startForegroundService(intent);
		}
	}

	public static void onMuxingComplete(RecordMuxer muxer)
	{
		if (muxer != null) {
			muxer.stop();
		}
		// isRecording() stays true while the file is copied, until STATE_NONE is set below.
		state = STATE_MOVING;

		ContentResolver resolver = InterfaceShared.getContext().getContentResolver();
		Uri collection;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		else
			collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		ContentValues values = new ContentValues();
		Date now = new Date();
		String val = "TrueSkate_";
		// Date.getYear() counts from 1900, so subtracting 100 gives two digits for years 2000 to
		// 2099. Months are zero-based, hence + 1. Single-digit fields are zero-padded, so month 3
		// becomes 03 and the name reads TrueSkate_YYMMDD_HH-MM-SS.
		val += now.getYear() - 100;
		if (now.getMonth() + 1 < 10) val += "0";
		val += now.getMonth() + 1;
		if (now.getDate() < 10) val += "0";
		val += now.getDate();
		val += "_";
		if (now.getHours() < 10) val += "0";
		val += now.getHours();
		val += "-";
		if (now.getMinutes() < 10) val += "0";
		val += now.getMinutes();
		val += "-";
		if (now.getSeconds() < 10) val += "0";
		val += now.getSeconds();

		values.put(MediaStore.Video.Media.DISPLAY_NAME, val + ".mp4");

		Uri uri = resolver.insert(collection, values);

		// Copies the temporary file into the new media store entry in 10 KB chunks.
		try (OutputStream out = resolver.openOutputStream(uri);
			FileInputStream is = new FileInputStream(new File(outputDirectory, "final.mp4"))) {
			int count = 0;
			byte[] buffer = new byte[10 * 1024];
			while((count = is.read(buffer)) > 0)
			{
				if (out != null)
					out.write(buffer, 0, count);
			}
		}
		catch (FileNotFoundException e) {
			if (e.getMessage() != null)
				Log.e(LOG_TAG, e.getMessage());
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		List<String> toDeleteData = new ArrayList<String>();
		toDeleteData.add("final.mp4");

		// The temporary file is deleted whether or not the copy succeeded.
		for (String filePath : toDeleteData)
		{
			File f = new File(outputDirectory, filePath);
			if (f.exists())
				f.delete();
		}

		state = STATE_NONE;

		VelviviaLib.OnScreenRecordingProcessingComplete();
	}

	/**
	 * Called externally to handle the onPause trigger of the interface.
	 */
	public static void onPause()
	{
		// The error is set before stopping, so the muxer thread reports StoppedBySystem when it
		// finishes.
		recordingError = RecordingError_StoppedBySystem;
		stopRecording();
	}

	/**
	 * Called by the interface when the user has had datastream access for the application
	 * either granted or denied. This will then open the media project request screen or
	 * cancel the attempt to start recording.
	 */
	public static void onPermissionRequestComplete()
	{
		if (Permissions.getPermissionStatus(Permissions.PERMISSION_FLAG_RECORD_AUDIO) == Permissions.USER_PERMISSION_GRANTED)
		{
			Activity activity = (Activity)InterfaceShared.getContext();
			mProjectionManager = (MediaProjectionManager) Interface.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			activity.startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CODE_MEDIA_PROJECTION);
		}
		else
		{
			VelviviaLib.OnScreenRecordingStopped(RecordingError_PermissionDenied);
		}
	}

	/**
	 * Called externally to handle the onResume trigger of the interface.
	 */
	public static void onResume()
	{
		// A recording still marked active on resume is reported as both stopped and finished
		// processing.
		if (isRecording()) {
			VelviviaLib.OnScreenRecordingStopped(RecordingError_StoppedBySystem);
			VelviviaLib.OnScreenRecordingProcessingComplete();
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void prepareEncoders()
	{
		videoWidth = Util.mWidthScale;
		videoHeight = Util.mHeightScale;
		// Bitrate grows with area and frame rate. For example, 720 x 1280 at 30 fps gives
		// 27,648,000 bits per second.
		videoBitRate = videoWidth * videoHeight * VIDEO_FRAME_RATE;
		encoderDataList = new EncoderData[2];
		// Initialise the encoder data
		encoderDataList[ENCODER_VIDEO] = new EncoderData();
		encoderDataList[ENCODER_VIDEO].bufferInfo = new MediaCodec.BufferInfo();
		MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, videoWidth, videoHeight);
		// Set some properties.  Failing to specify some of these can cause the MediaCodec
		// configure() call to throw an unhelpful exception.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);
		// A negative interval asks for a key frame only at the start of the stream.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_IFRAME_INTERVAL);
		// Priority 0 requests realtime operation from the codec.
		format.setInteger(MediaFormat.KEY_PRIORITY, 0);

		try {
			encoderDataList[ENCODER_VIDEO].encoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
			encoderDataList[ENCODER_VIDEO].encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			// The input surface must be created after configure() and before start(). The native
			// side renders frames into it through SetRecordSurface.
			videoSurface = encoderDataList[ENCODER_VIDEO].encoder.createInputSurface();
			VelviviaLib.SetRecordSurface(videoSurface);
			encoderDataList[ENCODER_VIDEO].encoder.start();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
		}

		// Initialise the encoder data
		encoderDataList[ENCODER_AUDIO] = new EncoderData();
		encoderDataList[ENCODER_AUDIO].bufferInfo = new MediaCodec.BufferInfo();
		// One channel at 44100 Hz, matching the mono AudioRecord set up in initRecorder.
		format = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, AUDIO_SAMPLE_RATE, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
		format.setInteger(MediaFormat.KEY_PRIORITY, 0);

		try
		{
			encoderDataList[ENCODER_AUDIO].encoder = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
			encoderDataList[ENCODER_AUDIO].encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoderDataList[ENCODER_AUDIO].encoder.start();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, e.getMessage());
			// With no audio encoder the muxer starts on the video track alone.
			encoderDataList[ENCODER_AUDIO].encoder = null;
		}

		// Reset for the new muxer, so drainEncoder starts it again once both tracks exist.
		muxerStarted = false;

		try
		{
			File fn = new File(outputDirectory, "final.mp4");
			// Recording goes to final.mp4 in outputDirectory. onMuxingComplete copies it into the
			// media store and then deletes it.
			muxer = new MediaMuxer(fn.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			throw new RuntimeException("MediaMuxer creation failed", e);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void releaseEncoders()
	{
		// Each encoder is stopped before it is released. A failure is logged and the loop moves on
		// to the next encoder.
		for (int i = 0; i < encoderDataList.length; i ++)
		{
			encoderDataList[i].bufferInfo = null;
			if (encoderDataList[i].encoder != null) {
				try {
					encoderDataList[i].encoder.stop();
					encoderDataList[i].encoder.release();
					encoderDataList[i].encoder = null;
				}
				catch (Exception ex)
				{
					Log.e(LOG_TAG, "Failed to release encoder: " + ex.getMessage());
				}
			}
			encoderDataList[i] = null;
		}
		encoderDataList = null;

		if (muxer != null)
		{
			try {
				if (muxerStarted)
					muxer.stop();
				muxer.release();
				muxer = null;
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, "Failed to release muxer: " + ex.getMessage());
			}
		}
	}

	/**
	 * Converts an array of short values to an array of byte values to be written
	 * to the audio stream buffer
	 *
	 * @param data samples to convert
	 * @param dest destination for the little-endian bytes
	 * @param dataSize number of samples to convert
	 */
	private void shortArrayToByteArray(short[] data, byte[] dest, int dataSize) {
		for ( int i = 0; i < dataSize; i ++ )
		{
			// Little-endian, low byte first. dest must hold at least 2 * dataSize bytes; a
			// negative dataSize writes nothing.
			dest[i*2] = (byte) (data[i] & 0x00FF);
			dest[i*2+1] = (byte) (data[i] >> 8);
		}
	}

	/**
	 * Converts an array of short values to an array of byte values, clearing the source samples
	 *
	 * @param data samples to convert
	 * @return the little-endian bytes
	 */
	private byte[] shortArrayToByteArray(short[] data) {
		byte[] byteArray = new byte[data.length*2];
		int index;
		for(int i = 0; i < data.length; i++){
			index = i*2;
			byteArray[index] = (byte) (data[i] & 0x00FF);
			byteArray[index+1] = (byte) (data[i] >> 8);
			// Source samples are zeroed as they are converted.
			data[i] = 0;
		}
		return byteArray;
	}

	/**
	 * Starts the audio capture and the thread that feeds the captured playback audio to the encoder
	 */
	private void startAudioCapture()
	{
		if (mRecorder == null) return;
		mRecorder.startRecording();
		// Continuously poll the raw PCM stream of the captured playback audio and write to the encoder
		audioCaptureThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				writeAudioToBuffer();
			}
		});
		audioCaptureThread.start();
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private void startMyOwnForeground(){
		try
		{
			String NOTIFICATION_CHANNEL_ID = "com.velvivia.trueskate";
			String channelName = "My Foreground Service";
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
			chan.setLightColor(Color.BLUE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
			Notification notification = notificationBuilder.setOngoing(true)
				.setSmallIcon(InterfaceShared.get_drawable_icon())
				.setContentTitle("App is running in foreground")
				.setPriority(NotificationCompat.PRIORITY_MIN)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// On Android 10 and later the foreground type must be media projection before a
				// MediaProjection can be obtained. onCreate runs this before onStartCommand
				// requests one.
				ServiceCompat.startForeground(this, 2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
			} else {
				startForeground(2, notification);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Requests permission to record the media, the request is handled by the Interface
	 * to request access to datastream access.
	 */
	public static void startRecording()
	{
		Permissions.requestVideoRecordingPermissions();
	}

	/**
	 * Stops the audio capture thread, releases the audio recorder and stops the service
	 *
	 * @throws InterruptedException
	 */
	private void stopAudioCapture() throws InterruptedException
	{
		if (mRecorder == null)
			return;

		try
		{
			if (audioCaptureThread != null)
			{
				audioCaptureThread.interrupt();
				// Joins after the interrupt so the capture thread no longer uses mRecorder when it
				// is stopped and released below.
				audioCaptureThread.join();
			}
			mRecorder.stop();
		}
		catch (Exception ex)
		{
		}

		mRecorder.release();
		mRecorder = null;

		stopSelf();
	}

	/**
	 * Stops recording from the interface by stopping the service
	 */
	public static void stopRecording()
	{
		Activity activity = (Activity)InterfaceShared.getContext();
		activity.stopService(new Intent(activity, RecordService.class));
	}

	@RequiresApi(api = Build.VERSION_CODES.Q)
	private void writeAudioToBuffer()
	{
		// Create a buffer to read from the stream
		short[] audioBuffer = new short[mBufferSize/2];
		// Create a buffer to write to the encoder, 16bit
		byte[] bytes16BitBuffer = new byte[(mBufferSize/2)<<1];

		while (true)
		{
			// The interrupt from stopAudioCapture ends this loop. It is checked once per pass.
			if (audioCaptureThread.isInterrupted())
				break;

			int inputBufferIndex = -1;
			try {
				inputBufferIndex = encoderDataList[ENCODER_AUDIO].encoder.dequeueInputBuffer(10000);
			}
			catch (Exception es)
			{
			}

			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = encoderDataList[ENCODER_AUDIO].encoder.getInputBuffer(inputBufferIndex);
				// Takes no more than fits in the encoder's input buffer and no more than the local
				// buffers hold, which is mBufferSize rounded down to an even byte count.
				int copySize = inputBuffer.remaining() >= (mBufferSize/2) << 1 ? (mBufferSize/2) << 1 : inputBuffer.remaining();
				// read() counts shorts, so copySize is halved. Its result is a sample count, which
				// is doubled below to get the byte length.
				int samplesRead = mRecorder.read(audioBuffer, 0, copySize >> 1);
				shortArrayToByteArray(audioBuffer, bytes16BitBuffer, samplesRead);
				try
				{
					inputBuffer.put(bytes16BitBuffer, 0, samplesRead << 1);
					encoderDataList[ENCODER_AUDIO].encoder.queueInputBuffer(inputBufferIndex, 0, copySize, encoderDataList[ENCODER_AUDIO].presentationTimeUs, 0);
					// Microseconds from the mono 16-bit samples read so far. For example, 4096
					// bytes are 2048 samples, and 2048 / 44100 s is about 46,440 us.
					encoderDataList[ENCODER_AUDIO].presentationTimeUs = 1000000L * (encoderDataList[ENCODER_AUDIO].totalBytesRead / BYTES_PER_SAMPLE) / AUDIO_SAMPLE_RATE;
				}
				catch (Exception ex)
				{
					Log.e(LOG_TAG, "Couldn't queue audio data");
				}

				encoderDataList[ENCODER_AUDIO].totalBytesRead += copySize;
				drainEncoder(ENCODER_AUDIO, false);
			}
		}
	}

	/**
	 * Writes raw PCM audio data from the audio recorder to a file
	 *
	 * @param file destination file
	 * @throws IOException
	 */
	private void writeAudioToFile(File file) throws IOException {

		// Create a filestream which to write the audio data to
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));

		// Create a buffer to read from the stream
		short[] audioBuffer = new short[mBufferSize/2];

		while (true)
		{
			if (audioCaptureThread.isInterrupted())
				break;

			int samplesRead = mRecorder.read(audioBuffer, 0, mBufferSize/2);
			byte[] data = shortArrayToByteArray(audioBuffer);
			os.write(data, 0, samplesRead<<1);
		}

		os.close();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.P)
	public void onCreate() {
		// startForegroundService requires the service to call startForeground promptly, so it is
		// done on creation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			startMyOwnForeground();
		else
			startForeground(1, new Notification());
	}

	@Override
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public void onDestroy() {
		super.onDestroy();
		try {
			stopAudioCapture();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (mMediaRecorder != null) {
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
		}
		if (mMediaProjection != null)
			mMediaProjection.stop();
		mMediaProjection = null;
		mMediaRecorder = null;

	    state = STATE_NONE;
	}

	/**
	 * Called when the service is started with the result of the media projection request.
	 * Sets up the audio recorder and encoders and starts the thread that writes the
	 * encoded data to the muxer until the recording stops.
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return
	 */
	@Override
	@RequiresApi(api = Build.VERSION_CODES.Q)
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Set before setup so isRecording() reports true at once. onDestroy sets it back to
		// STATE_NONE, which also ends the muxer thread's loop; a failed setup does so at once.
		state = STATE_RECORDING;
		recordingError = RecordingError_None;

		boolean success = intent != null;
		if (success)
		{
			int resultCode = intent.getIntExtra("com.velvivia.screenrecording.ResultCode", -1);
			Intent data = intent.getParcelableExtra("com.velvivia.screenrecording.ResultData");

			try
			{
				// mProjectionManager is set in onPermissionRequestComplete, so this service has to
				// be started through that flow.
				mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
			}
			catch (Exception ex)
			{
				Log.e(LOG_TAG, ex.getMessage());
				success = false;
			}
		}
		
		try
		{
			success = success && initRecorder();
		}
		catch (Exception ex)
		{
			Log.e(LOG_TAG, ex.getMessage());
			success = false;
		}

		if (success)
		{
			prepareEncoders();
			startAudioCapture();
			VelviviaLib.OnScreenRecordingStarted();
					new Thread(new Runnable() {
						@Override
						public void run() {
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
							// Spins while recording. Queued buffers are written only once the
							// muxer has started, since MediaMuxer rejects samples before start().
							// Until then they stay in the queue.
							while (state == STATE_RECORDING) {
								// Write buffers to the muxer if there are any delayed writes
								if (muxerStarted)
									writeQueuedBuffers();
							}

							// Waits for the audio thread to exit before signalling end of stream,
							// so no audio input is queued after it.
							try {
								if (audioCaptureThread != null)
									audioCaptureThread.join();
							} catch (Exception e) {
							}

							// Finish encoding
							drainEncoder(ENCODER_VIDEO, true);
							drainEncoder(ENCODER_AUDIO, true);
							// The loop above has ended, so what the final drains queued is written here.
							if (muxerStarted)
								writeQueuedBuffers();
							((Activity)Interface.getContext()).runOnUiThread(
							new Runnable() {
								@Override
								public void run()
								{
									// Let the interface know recording has completed so other data can be saved
									VelviviaLib.SetRecordSurface(null);
									releaseEncoders();
									VelviviaLib.OnScreenRecordingStopped(recordingError);
									onMuxingComplete(null);
									VelviviaLib.OnScreenRecordingProcessingComplete();
									state = STATE_NONE;
								}
							});
						}
				}).start();
		}
		else
		{
			// Setup failed, so no encoders or threads were started, and the service stops.
			state = STATE_NONE;
			VelviviaLib.OnScreenRecordingStopped(RecordingError_Unknown);
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

  /**
   * Sets up the audio recorder that captures the playback audio of the media projection
   *
   * @return true if the audio recorder was created
   */
  @RequiresApi(api = Build.VERSION_CODES.Q)
  public boolean initRecorder() {
	  // Replaces the default Downloads directory with the app's own Movies directory, where
	  // final.mp4 is written and later deleted.
	  outputDirectory = InterfaceShared.getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);

	  try
	  {
		  mBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AUDIO_FORMAT);
		  // Captures only playback with game, media or unknown usage. Needs mMediaProjection,
		  // which onStartCommand sets before calling this.
		  AudioPlaybackCaptureConfiguration config =
			  new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
				  .addMatchingUsage(AudioAttributes.USAGE_GAME)
				  .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
				  .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
				  .build();

		  AudioFormat audioFormat = new AudioFormat.Builder()
			  .setEncoding(AUDIO_FORMAT)
			  .setSampleRate(AUDIO_SAMPLE_RATE)
			  .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
			  .build();

		  mRecorder = new AudioRecord.Builder()
			  .setAudioPlaybackCaptureConfig(config)
			  .setAudioFormat(audioFormat)
			  .setBufferSizeInBytes(mBufferSize)
			  .build();
	  }
	  catch (Exception ex)
	  {
		  Log.e(LOG_TAG, "Failed to setup media recorder:\n" + ex.getMessage());
		  return false;
	  }

	  return true;
  }
}
