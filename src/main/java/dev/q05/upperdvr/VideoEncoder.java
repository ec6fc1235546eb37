/*
 * Encodes frames drawn onto its input Surface as H.264 at 11 Mbit/s and 25 fps, with a key frame
 * each second, and hands each access unit to EncodedClipWriter in Annex B form. drain() is called
 * repeatedly to pull output without waiting. close() is called once to flush with end of stream,
 * close the writer and release the codec and surface. Clips change only on key frames, and a sync
 * frame is requested as a clip nears its length. minutes may change between drains and is copied
 * to the writer on each call.
 */
package dev.q05.upperdvr;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

final class VideoEncoder {
	final MediaCodec codec;
	final Surface input;
	final ClipStore store;
	int minutes;
	/**
	 * Copy of writer.frames, refreshed by drain and close.
	 */
	long frames;

	private EncodedClipWriter writer;
	/**
	 * Codec-specific data in Annex B form, put before each key frame so that every key frame
	 * decodes on its own.
	 */
	private byte[] config = new byte[0];
	/**
	 * Presentation time of the first frame in the current clip, -1 until the first key frame
	 * arrives.
	 */
	private long start = -1L;
	/**
	 * Last presentation time passed to the writer, used by the ordering check.
	 */
	private long last = -1L;
	private boolean keyRequested;

	VideoEncoder(ClipStore store, int minutes, int width, int height) throws Exception {
		this.store = store;
		this.minutes = minutes;
		MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
		format.setInteger(
				MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
		);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 11_000_000);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
		Surface created = null;
		// If setup fails, the codec and any surface created are released before the exception is
		// rethrown.
		try {
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			created = codec.createInputSurface();
			codec.start();
			writer = new EncodedClipWriter(store, minutes);
			input = created;
			Log.i("Q05Dvr", "ENCODER " + codec.getName());
		} catch(Exception e) {
			codec.release();
			if(created != null) {
				created.release();
			}
			throw e;
		}
	}

	void drain(boolean eos) throws Exception {
		writer.check();
		writer.minutes = minutes;
		frames = writer.frames;
		if(eos) {
			codec.signalEndOfInputStream();
		}
		// With eos, repeated 10 ms dequeues wait up to 2.5 s for the end-of-stream buffer; without
		// it, each dequeue returns at once and the loop ends when no output is ready.
		long deadline = System.currentTimeMillis() + 2500L;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while(true) {
			int index = codec.dequeueOutputBuffer(info, eos ? 10_000L : 0L);
			if(index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				if(eos && System.currentTimeMillis() <= deadline) {
					continue;
				}
				return;
			}
			if(index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = codec.getOutputFormat();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// For AVC, csd-0 and csd-1 hold the SPS and PPS; both are converted and stored
				// together.
				for(String key : new String[]{"csd-0", "csd-1"}) {
					if(format.containsKey(key)) {
						ByteBuffer source = format.getByteBuffer(key).duplicate();
						byte[] bytes = new byte[source.remaining()];
						source.get(bytes);
						out.write(TsWriter.annexB(bytes));
					}
				}
				config = out.toByteArray();
				continue;
			}
			// Other negative codes, such as output buffers changed, are skipped.
			if(index < 0) {
				continue;
			}
			boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			try {
				// Codec config buffers are skipped because that data arrives through the format
				// change.
				if(info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
					ByteBuffer encoded = codec.getOutputBuffer(index);
					encoded.position(info.offset);
					encoded.limit(info.offset + info.size);
					byte[] data = new byte[info.size];
					encoded.get(data);
					boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					// Frames before the first key frame are dropped
					if(start < 0 && !key) {
						continue;
					}
					// With minutes 2 the span is 120 000 000 µs; a key frame at start plus that
					// span or later begins a new clip and clears keyRequested.
					if(start < 0 || (key && info.presentationTimeUs - start >= minutes * 60_000_000L)) {
						start = info.presentationTimeUs;
						keyRequested = false;
					}
					if(info.presentationTimeUs < last) {
						throw new IOException("Нарушена последовательность кадров");
					}
					last = info.presentationTimeUs;
					byte[] annex = TsWriter.annexB(data);
					if(key && config.length > 0) {
						byte[] frame = new byte[config.length + annex.length];
						System.arraycopy(config, 0, frame, 0, config.length);
						System.arraycopy(annex, 0, frame, config.length, annex.length);
						annex = frame;
					}
					writer.offer(annex, info.presentationTimeUs, key);
					frames = writer.frames;
					// With minutes 1, the request is sent once the clip passes 59.8 s (60 000 000
					// − 200 000 µs), so a sync frame lands near the boundary; keyRequested limits
					// this to one request per clip.
					if(
							!keyRequested
							&& info.presentationTimeUs - start > minutes * 60_000_000L - 200_000L
					) {
						Bundle request = new Bundle();
						request.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
						codec.setParameters(request);
						keyRequested = true;
					}
				}
			} finally {
				// Released in finally so the codec gets the buffer back even when a frame is
				// skipped by continue or the writer throws.
				codec.releaseOutputBuffer(index, false);
			}
			if(end) {
				return;
			}
		}
	}

	/**
	 * Keeps the first failure while still closing the writer, stopping the codec and releasing
	 * codec and surface, then rethrows it.
	 */
	void close() throws Exception {
		Exception failure = null;
		try {
			drain(true);
		} catch(Exception e) {
			failure = e;
		}
		try {
			writer.close();
			frames = writer.frames;
		} catch(Exception e) {
			if(failure == null) {
				failure = e;
			}
		} finally {
			try {
				codec.stop();
			} finally {
				codec.release();
				input.release();
			}
		}
		if(failure != null) {
			throw failure;
		}
	}
}
