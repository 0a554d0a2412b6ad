/*
 * Encodes raw PCM audio from a stream into AAC, treating each sample as two bytes, and writes it
 * to an MPEG-4 file. It can also copy the first video track of an existing file into the same
 * output. Calls must run in this order: constructor, setOutputPath, optionally setVideoInputPath,
 * then prepare, start and stop. start feeds the stream to the encoder in batches and drains the
 * encoded frames after each batch, then copies the video samples; stop sends end of stream, drains
 * the rest and releases everything. The muxer starts only once the encoder reports its output
 * format, so audio draining has to come before any video sample is written.
 */
package com.velvivia.screenrecording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.velvivia.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RecordMuxer
{
    private static final String TAG = "RecordMuxer";

    private static final String COMPRESSED_AUDIO_FILE_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Dequeue timeout in microseconds, as MediaCodec expects, so 5 ms.
     */
    private static final int CODEC_TIMEOUT = 5000; //microseconds

    /**
     * Index of the video track inside the extractor. This differs from videoTrackId, the number
     * the muxer gave that track.
     */
    private int videoTrackIndex;
    /**
     * Size of the buffer that each video sample is read into, taken from the track's
     * max-input-size key.
     */
    private int frameMaxInputSize;
    private int rotationDegrees;

    private int sampleRate;
    private int bitrate;
    private int channelCount;
    private MediaCodec mediaCodec;
    private MediaMuxer mediaMuxer;

    private String videoPath;
    private String outputPath;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private MediaExtractor videoExtractor;
    /**
     * Muxer track number for audio, valid only after the encoder's format-change event has added
     * the track.
     */
    private int audioTrackId;
    private int videoTrackId;

    /**
     * Shared with handleEndOfStream, which checks the flags that each dequeueOutputBuffer call in
     * writeAudioOutputs leaves here.
     */
    private MediaCodec.BufferInfo audioBufferInfo;

    /**
     * Fetched once in prepare and indexed by the numbers that the dequeue calls return.
     */
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    //Variables used for PTS calculation
    private int totalBytesRead;
    /**
     * Time stamp for the next queued input buffer. It counts only the bytes read before that
     * buffer, so the first buffer is stamped 0.
     */
    private double presentationTimeUs;


    /**
     * bitrate is in bits per second for the AAC output. sampleRate and channelCount must describe
     * the PCM passed to start, because the time stamps are computed from them.
     */
    public RecordMuxer(int bitrate, int sampleRate, int channelCount)
    {
        this.bitrate = bitrate;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void setOutputPath(String outputPath)
    {
        this.outputPath = outputPath;
    }

    public void setVideoInputPath(String videoPath)
    {
        this.videoPath = videoPath;
    }

    /**
     * Throws if no output path is set, or if the encoder, the video file or the output can't be
     * opened.
     */
    public void prepare()
    {
        if (outputPath == null)
        {
            throw new IllegalStateException("The output path must be set first!");
        }

        try
        {
            int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

            audioFormat = MediaFormat.createAudioFormat(COMPRESSED_AUDIO_FILE_MIME_TYPE, sampleRate, channelCount);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            if (videoPath != null)
            {
                videoExtractor = new MediaExtractor();
                videoExtractor.setDataSource(videoPath);
                videoFormat = findVideoFormat(videoExtractor);
            }

            mediaCodec = MediaCodec.createEncoderByType(COMPRESSED_AUDIO_FILE_MIME_TYPE);
            mediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mediaCodec.start();

            codecInputBuffers = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();

            audioBufferInfo = new MediaCodec.BufferInfo();

            // The muxer is created here but not started. Tracks and the orientation hint can only
            // be set before it starts, which is why the video track is added now.
            mediaMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            if (videoPath != null)
            {
                videoTrackId = mediaMuxer.addTrack(videoFormat);
                mediaMuxer.setOrientationHint(rotationDegrees);
            }

            // Time stamps begin at 0 for each prepared run.
            totalBytesRead = 0;
            presentationTimeUs = 0;
        }
        catch (IOException e)
        {
            Log.e(TAG,"Exception while initializing StreamRecordingMuxer",e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Blocks until the whole stream has been read and encoded, and closes the stream, before the
     * video is copied.
     */
    public void start(InputStream audioInputStream) throws IOException
    {
        encodeAudioPCM(audioInputStream);

        if (videoPath != null)
        {
            writeVideoToMuxer();
        }
    }

    /**
     * The drain runs first so the final AAC frames reach the muxer before it is stopped. After
     * release, the encoder and muxer can't be used again without another prepare.
     */
    public void stop()
    {
        handleEndOfStream();

        mediaCodec.stop();
        mediaCodec.release();
        mediaMuxer.stop();
        mediaMuxer.release();

        if (videoExtractor != null)
        {
            videoExtractor.release();
        }
    }

    private void encodeAudioPCM(InputStream audioInputStream) throws IOException
    {
        // Holds sampleRate * 2 bytes, which is one second of mono audio at two bytes per sample.
        byte[] rawAudioData = new byte[sampleRate * 2];

        boolean moreAvailable = true;
        boolean moreDataToEncode = true;
        int index, numBytesSubmitted, bytesRead;

        while (moreAvailable)
        {
            index = 0;
            numBytesSubmitted = 0;

            // A batch ends when no input buffer frees up within the timeout (index -1), when the
            // stream ends, or once more than 50 * sampleRate bytes have gone in. At 44100 Hz that
            // limit is 2,205,000 bytes. The outputs are drained after each batch.
            while ((index != -1) && moreDataToEncode && (numBytesSubmitted <= 50 * sampleRate))
            {
                //Handle input
                index = mediaCodec.dequeueInputBuffer(CODEC_TIMEOUT);

                if (index >= 0)
                {
                    ByteBuffer audioInputBuffer = codecInputBuffers[index];
                    ((Buffer) audioInputBuffer).clear();

                    bytesRead = audioInputStream.read(rawAudioData, 0, audioInputBuffer.limit());
                    // End of input queues an empty buffer without the end-of-stream flag; stop
                    // sends that flag later through handleEndOfStream.
                    if (bytesRead == -1)
                    {
                        mediaCodec.queueInputBuffer(index, 0, 0, (long) presentationTimeUs, 0);
                        moreAvailable = false;
                        moreDataToEncode = false;
                    }
                    else
                    {
                        // Time counts two bytes per sample in each channel. At 44100 Hz in mono,
                        // 88,200 bytes read give 44,100 samples and a next PTS of 1,000,000 µs.
                        totalBytesRead += bytesRead;
                        // Integer division truncates the next time stamp. In stereo at 44100 Hz, 4
                        // bytes make one frame, and 1,000,000 / 44100 gives 22 µs rather than
                        // 22.68.
                        numBytesSubmitted += bytesRead;
                        audioInputBuffer.put(rawAudioData, 0, bytesRead);
                        mediaCodec.queueInputBuffer(index, 0, bytesRead, (long) presentationTimeUs, 0);

                        //Calculate the PTS for the next frame
                        presentationTimeUs = (1000000L * (totalBytesRead / (2 * channelCount))) / sampleRate;
                    }
                }
            }
            writeAudioOutputs();
        }

        audioInputStream.close();
    }

    private void handleEndOfStream()
    {
        int index = mediaCodec.dequeueInputBuffer(CODEC_TIMEOUT);
        mediaCodec.queueInputBuffer(index, 0, 0, (long) presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // Drains until the encoder gives back the end-of-stream buffer.
        do
        {
            writeAudioOutputs();
        }
        while ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0);
    }

    private void writeAudioOutputs()
    {
        int outputBufferIndex = 0;
        // Loops until no output is ready within the timeout; any other info code just runs the
        // loop again.
        while (outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
            outputBufferIndex = mediaCodec.dequeueOutputBuffer(audioBufferInfo, CODEC_TIMEOUT);
            if (outputBufferIndex >= 0)
            {
                // Position and limit are set to the span the encoder reported, so the muxer reads
                // just those bytes.
                ByteBuffer encodedData = codecOutputBuffers[outputBufferIndex];
                ((Buffer) encodedData).position(audioBufferInfo.offset);
                ((Buffer) encodedData).limit(audioBufferInfo.offset + audioBufferInfo.size);

                if (((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) && (audioBufferInfo.size != 0))
                {
                    //The codec config data was pulled out and fed to the muxer when we got
                    //the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
                else
                {
                    mediaMuxer.writeSampleData(audioTrackId,codecOutputBuffers[outputBufferIndex], audioBufferInfo);
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
            else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // The output format carries the AAC setup data. Adding it as a track and starting
                // the muxer here is what allows any sample, audio or video, to be written
                // afterwards.
                audioFormat = mediaCodec.getOutputFormat();
                audioTrackId = mediaMuxer.addTrack(audioFormat);
                mediaMuxer.start();
            }
        }
    }

    private void writeVideoToMuxer()
    {
        ByteBuffer inputBuffer = ByteBuffer.allocate(frameMaxInputSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        videoExtractor.unselectTrack(videoTrackIndex);
        videoExtractor.selectTrack(videoTrackIndex);

        // Copy every sample of the video track into the muxer
        while (true)
        {
            ((Buffer) inputBuffer).clear();
            // Each read writes from the buffer's start, so bufferInfo.offset stays at its default
            // of 0.
            int sampleSize = videoExtractor.readSampleData(inputBuffer, 0);
            if (sampleSize < 0)
            {
                break;
            }

            bufferInfo.size = sampleSize;
            // Video keeps its own time stamps from the file, while the audio time stamps start at
            // 0.
            bufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
            bufferInfo.flags = videoExtractor.getSampleFlags();

            mediaMuxer.writeSampleData(videoTrackId, inputBuffer, bufferInfo);

            videoExtractor.advance();
        }

        videoExtractor.unselectTrack(videoTrackIndex);
        // Runs inside start, while the encoder and muxer are still running and before stop
        // finishes the file.
        RecordService.onMuxingComplete(this);
    }

    /**
     * Takes the first track whose MIME type starts with video/ and stores its extractor index, max
     * input size and rotation in fields. It returns null when there is no such track.
     */
    private MediaFormat findVideoFormat(MediaExtractor extractor)
    {
        MediaFormat videoFormatFound = null;
        int numTracks = extractor.getTrackCount();

        for (int i = 0; i < numTracks; ++i)
        {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);

            if (mime.startsWith("video/"))
            {
                videoFormatFound = format;
                videoTrackIndex = i;
                frameMaxInputSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                try
                {
                    // getInteger throws when the key is absent. The fallback then takes the degrees
                    // from Util.rotationType, and any other value gives 0.
                    rotationDegrees = format.getInteger(MediaFormat.KEY_ROTATION);
                }
                catch (Exception e)
                {
                    switch (Util.rotationType)
                    {
                        case Surface.ROTATION_90:
                        {
                            rotationDegrees = 90;
                            break;
                        }
                        case Surface.ROTATION_180:
                        {
                            rotationDegrees = 180;
                            break;
                        }

                        case Surface.ROTATION_270:
                        {
                            rotationDegrees = 270;
                            break;
                        }

                        case Surface.ROTATION_0:
                        default:
                        {
                            rotationDegrees = 0;
                            break;
                        }
                    }
                }

                break;
            }
        }

        return videoFormatFound;
    }
}
