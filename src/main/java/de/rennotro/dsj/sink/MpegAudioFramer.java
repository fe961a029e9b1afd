/*
 * Regroups MPEG audio data from incoming samples into whole frames for the sink. write finds frame
 * headers with the bitstream parser and accepts only headers whose sample rate and channel count
 * match the media type, taking the frame size from them. A sample that starts on a header and fits
 * the frame size is passed on at once. Other samples are cut into frames or collected in
 * frameBuffer across calls up to the next header. frameSize, bufferFill, lastFrameSize and
 * lastSampleTime carry state from call to call.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

final class MpegAudioFramer extends SinkBase {

	/**
	 * Stays -1 until a matching header gives a size, and is reset to -1 when the sink refuses a
	 * direct delivery.
	 */
	private int frameSize = -1;
	private int headerStart;
	private byte[] header;
	private int copyPos = -1;
	private byte[] frameBuffer = new byte[1024];
	private int bufferFill = 0;
	private BitstreamParser parser;
	/**
	 * Time of the last sample handled. Used to derive a missing deltaTime and to skip repeated
	 * timestamps.
	 */
	private int lastSampleTime;
	private int bitrate;
	private int bitrateChanges;
	/**
	 * Counts header-aligned samples whose bitrate was checked. Checks stop at 500, or early once
	 * VBR is assumed.
	 */
	private int headerChecks;
	private int lastFrameSize;

	MpegAudioFramer(DSMediaType mediaType, JSink sink) {
		this.sink = sink;
		this.mediaType = mediaType;
		parser = BitstreamParser.createForType(BitstreamParser.MPA);
	}


	final void write(SampleBuffer sample) {
		try {

		byte[] frame = sample.getSample();
		int length = sample.getSampleLength();
		int time = sample.getSampleTime();
		int flags = sample.getSampleFlags();
		int deltaTime = sample.getDeltaTime();
		// A missing delta is the gap since the previous sample, e.g. time 1260 after 1234 gives
		// 26.
		if (deltaTime == 0) deltaTime = time - lastSampleTime;
		if (length <= 0) return;
		// Grows the buffer so a whole sample fits after the data already held, e.g. 900 held plus
		// 300 new gives 1200 bytes. It never shrinks.
		if (bufferFill + length > frameBuffer.length) frameBuffer = java.util.Arrays.copyOf(frameBuffer, bufferFill + length);
		headerStart = parser.getNextHeaderStart(BitstreamParser.MPA_HEADER, frame, 0, length);
		if (headerStart == 0) {
			header = parser.getHeader(31, frame, 0, 12);
			if (header != null && headerChecks++ < 500) {
				int bps = parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, BitstreamParser.MPA_BITRATE);
				// The first header only sets bitrate. A third change logs VBR and stops further
				// checks.
				if (bitrate > 0 && bps != bitrate) {
					bitrateChanges++;
					if (bitrateChanges > 2) {
						headerChecks = 500;
						DSJUtils.logln(5, "MPAFramer - numerous bitrate changes in header: VBR");
					}
				}
				bitrate = bps;
			}
			// A matching header at offset 0 drops any partly collected frame. A mismatching one
			// sets headerStart to -1, which skips direct delivery and leaves the search below to
			// decide.
			if (header != null && matchesFormat(header)) {
				int size = parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, 3011);
				if (size > 0) frameSize = size;
				copyPos = -1;
				bufferFill = 0;
			} else {
				headerStart = -1;
			}
		} else if (frameSize < 0) {
			// With no known frame size, samples without a matching header are dropped until one is
			// found.
			if (headerStart < 0) return;
			byte[] candidate = parser.getHeader(31, frame, headerStart, 8);
			if (candidate == null || !matchesFormat(candidate)) return;
			int size = parser.parseInt(BitstreamParser.MPA_HEADER, frame, headerStart, 6, 3011);
			if (size > 0) frameSize = size;
			copyPos = -1;
			DSJUtils.logln(7, new StringBuffer("error caught, copyPos: ").append(copyPos).append(" frameSize ").append(frameSize).append(" ").append(length).toString());
			bufferFill = 0;
		} else {
			copyPos = 0;
		}
		// With frameSize 418, a 209-byte sample passes (418 % 209 = 0) and a 417-byte one passes
		// (remainder 1), while a 200-byte one does not. At most frameSize bytes are sent.
		if (headerStart == 0 && (length == frameSize || (length < frameSize && frameSize % length <= 1))) {	//deliver right away
			// A repeated positive timestamp is dropped.
			if (time == lastSampleTime && time > 0) return;
			if (!sink.write(new JSampleBuffer(mediaType, sample.getSample(), 
					(frameSize > length ? length : frameSize), 
					time, 0, deltaTime, 1))) {
				// On refusal the frame size is cleared, so a header is needed again before
				// anything is buffered.
				frameSize = -1;
				lastSampleTime = time;
				return;
			}
			bufferFill = 0;
			copyPos = 0;
			lastSampleTime = time;
			try{Thread.currentThread().sleep(1);}catch(InterruptedException e) {return;}
			return;
		}
		int seek = 0;
		header = null;
		// Scans for the first header that matches the format, moving one byte past each rejected
		// candidate. When none is left, headerStart is negative and the sample is dumped to the
		// log.
		while (header == null && seek >= 0) {
			headerStart = parser.getNextHeaderStart(BitstreamParser.MPA_HEADER, frame, seek, length);
			if (headerStart < 0) {
				DSJUtils.dump(6, frame, 0, length);
				break;
			}
			header = parser.getHeader(31, frame, headerStart, length);
			if (header != null && matchesFormat(header)) {
				int size = parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, 3011);
				if (size > 0) frameSize = size;
				break;
			}
			seek = headerStart + 1;
			header = null;
		}
		if (headerStart > 0) {
			System.arraycopy(frame, 0, frameBuffer, bufferFill, headerStart);
			// If the collected frame still looks short, only the bytes before the header are kept
			// and nothing is sent.
			if (bufferFill+headerStart < frameSize && lastFrameSize < frameSize && bufferFill+headerStart < lastFrameSize) {
				DSJUtils.logln(7, new StringBuffer("missing ").append((frameSize - (bufferFill+headerStart))).toString());
				bufferFill += headerStart;
				return;
			}
			sink.write(new JSampleBuffer(mediaType, frameBuffer, 
					bufferFill+headerStart, time, 0, deltaTime, 1));
			bufferFill = 0;
			// The header and the rest of the sample start the next frame.
			System.arraycopy(frame, headerStart, frameBuffer, 0, length-headerStart);
			bufferFill = length-headerStart;
		} else if (headerStart == 0) {
			// Cuts the sample into frameSize pieces, sending each full one with time advanced by
			// deltaTime per frame. For example, frameSize 418, 1000 bytes and an empty buffer send
			// frames at time and time+delta and keep 164 bytes.
			copyPos = 0;
			while (copyPos < length) {
				int frameLength = Math.min(length-copyPos, frameSize);
				System.arraycopy(frame, copyPos, frameBuffer, bufferFill, frameLength);
				bufferFill += frameLength;
				if (frameLength == frameSize) {
					if (copyPos > 0) time += deltaTime;
					sink.write(new JSampleBuffer(mediaType, frameBuffer, 
							frameSize, time, 0, deltaTime, 1));
					bufferFill = 0;
				}
				copyPos += frameLength;
			}
		} else {
			// With no matching header, the whole sample is appended to the frame being collected.
			System.arraycopy(frame, 0, frameBuffer, bufferFill, length);
			bufferFill += length;
		}
		lastFrameSize = frameSize;
		lastSampleTime = time;

		} catch (Exception e) {e.printStackTrace();}
	}
	

	/**
	 * True only when the header's sample rate and its value for code 3009 equal the media type's
	 * sample rate and channel count.
	 */
	private boolean matchesFormat(byte[] header) {
		int hSampleRate = parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, BitstreamParser.MPA_SAMPLERATE);
		if (hSampleRate != mediaType.getSampleRate()) 
			return false;
		if (parser.parseInt(BitstreamParser.MPA_HEADER, header, 0, 4, 3009) != mediaType.getNumChannels()) 
			return false;
		return true;
	}

}
