package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.BitstreamParser;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.RandomAccessFile;

/** 
 * TSFileSource: reads (and parses) a MPEG2-TS file.
 */

public class TSFileSource extends Source implements MPEGSource {
	private String filePath;
	private RandomAccessFile file;
	private boolean pal = true;
	private boolean psiParsed, pesParsed, pesPidsKnown, pidsComplete, seqHeaderFound, mpeg2SeqHeaderFound, audioHeaderFound;
	private boolean mpeg2Stream = true;
	private boolean restarted, durationScanned;
	private boolean running = true;
	private DSGraph graph;
	private long timeoutMillis = 8000L, waitedMillis;
	private int packetSize = 0, extraDataSize = -1, headerCount, bytesRead, firstTime = -1, lastTime = -1, sampleIndex;
	private long streamLength;
	private int[] pidValues, pmtPids;
	private byte[] readBuffer, extensionHeader, sequenceHeader;

	/**
	 * Constructs a TS file source. Will try to parse the stream to a minimum level required to create a DSMediaType.
	 * @param path
	 * @param pcl listener for async events
	 */
	
	public TSFileSource(String path, PropertyChangeListener pcl) {
		type = 3;
		transport = 2;
		this.path = path;
		this.pcl = pcl;
		pidValues = new int[8];
		for (int i = 0; i < pidValues.length; i++) pidValues[i] = -1;
		streamParser = BitstreamParser.createForType(2);
		audioParser = BitstreamParser.createForType(3);
		filePath = path;
		streamReader = new StreamReader();
		streamReader.start();

		// Polls flags set by the StreamReader thread in 100 ms steps, at most timeoutMillis per
		// phase. packetSize -1 is how the reader reports a rejected file, since its own exceptions
		// never reach this thread.
		while ((!psiParsed || !pesParsed) && waitedMillis < timeoutMillis) {
			if (packetSize < 0)
				throw new DSJException("Not a transport stream file", -40);

			try {
				waitedMillis+= 100L;
				Thread.sleep(100L);
			} catch (InterruptedException ix) {}
		}

		waitedMillis = 0L;
		/*wait for the PES pids*/
		while (!pesPidsKnown && waitedMillis < timeoutMillis) {
			try {
				waitedMillis+= 100L;
				Thread.sleep(100L);
			} catch (InterruptedException ix) {}
		}
		
		// Either PID is enough here, while the reader requires both video and audio, so
		// single-stream files still pass.
		pesPidsKnown = ((pidValues[2] > 0) || (pidValues[4] > 0));

		if (!pesPidsKnown) {
			stopPrescan();
			throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", -1);
		}
		waitedMillis = 0L;

		/*wait for the stream types*/
		while (!pidsComplete && waitedMillis < timeoutMillis) {
			try {
				waitedMillis+= 100L;
				Thread.sleep(100L);
			} catch (InterruptedException ix) {}
		}
		
		// Reaching the limit means the stream types stayed incomplete; the PIDs alone are then
		// accepted.
		if (waitedMillis >= timeoutMillis) {//PES PIDs may be known, but the stream types are not complete
			if (pidValues[2] > 0 || pidValues[4] > 0) {
				pesPidsKnown = true;
			} else {
				stopPrescan();
				throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", -1);
			}
		}
		
		// If this wait also times out, extraDataSize stays -1 and createGraph builds the 22 byte
		// format block without extension data.
		if (mpeg2Stream && !mpeg2SeqHeaderFound) {
			DSJUtils.logln("TSFileSource: found MPEG2 stream, waiting for sequence header");
			waitedMillis = 0L;

			/*wait for the sequence header*/
			while (!mpeg2SeqHeaderFound && waitedMillis < timeoutMillis) {
				try {
					waitedMillis+= 100L;
					Thread.sleep(100L);
				} catch (InterruptedException ix) {}
			}
		}

		if (pesPidsKnown || pidsComplete) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pidValues[0]));
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pidValues[2])+", streamtype: "+DSJUtils.decHex(pidValues[3]));
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pidValues[4])+", streamtype: "+DSJUtils.decHex(pidValues[5]));
		}
	}

	private void stopPrescan() {
		running = false;
		try { streamReader.finish(); } catch (Exception e) {}
		try { file.close(); } catch (Exception e) {}
	}

	/**
	 * Create the graph ready to read from this source.
	 * @param flags DSGraph flags
	 * @return DSGraph
	 */
	public DSGraph createGraph(int flags) {
		graph = DSGraph.createFilterGraph(flags, pcl);
		DSMediaType dmt = new DSMediaType(2, 0x7d, 3);
		dmt.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25f : 29.97f);
		// 1316 bytes are 7 packets of 188 bytes.
		dmt.setDataSize(1316);
		// The first 16 bytes hold the 8 pidValues as big-endian 16-bit values, so PID 0x1011
		// becomes 0x10, 0x11; extension data follows from offset 16.
		byte[] formatBlock = new byte[extraDataSize < 0 ? 22 : 16 + extraDataSize];
		for (int i = 0, j = 0; i < pidValues.length; i++, j+=2) {
			formatBlock[j] = (byte)(pidValues[i] >> 8);
			formatBlock[j + 1] = (byte)pidValues[i];
		}
		dmt.setFormatBlock(formatBlock);
		if (extensionHeader != null) {
			System.arraycopy(extensionHeader, 0, formatBlock, 16, extraDataSize);
		}
		cjs = graph.insertCompressedSourceFilter(2, dmt, this);
		graph.addPropertyChangeListener(cjs);

		if (pcl != null) graph.addPropertyChangeListener(pcl);

		filters = new CompressedJavaSource[] {cjs};
		graph.setupComplete();
		return graph;
	}
	
	/**
	 * Get the program/PMT, video and audio PIDs (any element can be -1 when no such stream is present).
	 * @return program/PMT, video PID and audio PID
	 */
	public int[] getProgramPIDs() {
		 // Indices 0, 2 and 4 of pidValues; -1 means not found.
		 return new int[] {pidValues[0], pidValues[2], pidValues[4]};
	}
	
	/**
	 * Get the stream types for PMT, video and audio stream.
	 * @return stream types for PMT, video and audio stream
	 */
	public int[] getStreamTypes() {
		 return new int[] {pidValues[1], pidValues[3], pidValues[5]};
	}
	

	/**
	 * Blocking read of the current TS stream file. Updates the source time from the video PTS.
	 */
	public byte[] read() {
		try {
			// The same readBuffer is returned on every call, so callers must consume it before
			// reading again.
			if (file.read(readBuffer, 0, readBuffer.length) < 0) return null;

			try { Thread.sleep(1); } catch (Exception ex) {}
			updateSourceTime(readBuffer);
		} catch (Exception ix) {
			ix.printStackTrace();
			return null;
		}

		return readBuffer;
	}
	
	/**
	 * Seek to the given start time, passed in reference time units (as for JSampleBuffer).
	 * Uses a ratio (start/playback duration) based estimate of the file position.
	 * @param start time in reference time units
	 */
	public void setSourceTime(int start) {
		// Float division, so a zero duration throws nothing. With duration 1000 and start 500 on a
		// streamLength of 2,000,000 the file is positioned at 1,000,000.
		float ratio = (float)start/(float)duration;
		try {
			file.seek((long)(streamLength*ratio));
		} catch (Exception ix) {}
	}


	private void updateSourceTime(byte[] buffer) {
		int test, time;
		// Only buffers on the video PID update the time, which is relative to firstTime; -1 means
		// no timestamp was parsed.
		if ((test = streamParser.parseInt(50, buffer, 0, buffer.length, 504)) == pidValues[2]) {
			time = streamParser.parseInt(50, buffer, 0, buffer.length, 505);
			if (time != -1) sourceTime = time - firstTime;
		}
	}

	private static boolean isStartCodeAt(byte[] d, int i) {
		if (d[i] == 0 && d[i+1] == 0 && d[i+2] == 1) return true;
		return false;
	}

	/*returns the first extension header (start code 0xb5) found, or a default one after too many attempts*/
	private byte[] findExtensionHeader(byte[] data, int pid, int attempt) {
		// After 100 searched buffers a fixed default is returned, so the header phase always ends.
		if (attempt > 100) {
			DSJUtils.logln("this is likely mpeg1, using default extension header");
			return new byte[] {0, 0, 1, -75, 20, -126, 0, 1, 0, 0, 0, 0, 0, 0};
		}
		for (int i = 0; i < data.length; i++) {
			if (isStartCodeAt(data, i) && (data[i + 3] & 0xff) == 0xb5) {
				int size = 10;
				// The size depends on the upper nibble of the byte after 0xb5: 1 gives 10, 2 gives
				// 9, 8 gives 8, anything else 10.
				if ((data[i + 4] & 0xff) >> 4 == 1) {
					size = 10;
				} else if ((data[i + 4] & 0xff) >> 4 == 2) {
					size = 9;
				} else if ((data[i + 4] & 0xff) >> 4 == 8) {
					size = 8;
				}
				byte[] header = new byte[size];
				System.arraycopy(data, i, header, 0, size);
				return header;
			}
		}
		return null;
	}

	/*returns the sequence header (start code 0xb3) followed by the previously found extension header*/
	private byte[] findSequenceHeader(byte[] data, int pid) {
		for (int i = 0; i < data.length; i++) {
			if (isStartCodeAt(data, i) && (data[i + 3] & 0xff) == 0xb3) {
				int size = 11;
				if ((data[i + 10] >> 1 & 1) != 0) {
					size += 8;
				}
				if ((data[i + 10] & 1) != 0) {
					size += 8;
				}
				// The size runs to the next start code when one is found, so the flag-based size
				// only counts when none follows in the buffer.
				for (int j = i + 4; j < data.length; j++) {
					if (isStartCodeAt(data, j)) {
						size = j - i;
						break;
					}
				}
				// sequenceHeader must already hold the findExtensionHeader result; it is appended
				// after the found bytes.
				byte[] header = new byte[size + sequenceHeader.length];
				System.arraycopy(data, i, header, 0, size);
				System.arraycopy(sequenceHeader, 0, header, header.length - sequenceHeader.length, sequenceHeader.length);
				return header;
			}
		}
		return null;
	}

	/*parse 1st and last sample times*/
	private void scanDuration(byte[] buffer) {
		RandomAccessFile scanFile = null;
		buffer = new byte[buffer.length];
		try {
			scanFile = new RandomAccessFile(new File(filePath), "r");
			int count = 0;
			// Reads to end of file. The first video timestamp becomes firstTime; each later one
			// sets lastTime and streamLength to the file position after that buffer. On an
			// exception, duration keeps its old value.
			while (count != -1) {
				count = scanFile.read(buffer, 0, buffer.length);
				int test, time;
				if ((test = streamParser.parseInt(50, buffer, 0, buffer.length, 504)) == pidValues[2]) {
					time = streamParser.parseInt(50, buffer, 0, buffer.length, 505);
					if (time != -1) {
						if (firstTime < 0) {
							firstTime = time;
							scanFile.getFilePointer();
						}  else {
							lastTime = time;
							streamLength = scanFile.getFilePointer();
						}
					}
				}
			}
			duration = lastTime - firstTime;
		} catch (Exception ix) {
		} finally {
			try { if (scanFile != null) scanFile.close(); } catch (Exception ix) {}
		}
	}

	final class StreamReader extends WakeableThread {
		private byte[] buffer = new byte[5000];

		StreamReader() {
			running = true;
		}

		public final void run() {
			try {
				file = new RandomAccessFile(new File(filePath), "r");

				// Only 188 or 192 byte packets are accepted. Setting -1 lets the waiting
				// constructor throw, because this exception ends the thread silently.
				if (packetSize == 0) {
					file.read(buffer, 0, buffer.length);
					packetSize = streamParser.parseInt(50, buffer, 0, buffer.length, 500);
					
					if ((packetSize != 188) && (packetSize != 192)) {
						packetSize = -1;
						throw new DSJException("Not a transport stream file", -40);
					}
				}

				streamParser.setParserParameter(40, packetSize);
				DSJUtils.logln(2, "TSFileSource, syncWidth: "+packetSize);


				// Skips to the next packet boundary past the probe: 5000/188 = 26, 26*188 = 4888,
				// 4888+188-5000 = 76, so 5076 = 27*188 bytes are consumed.
				int i = buffer.length/packetSize;
				i *= packetSize;
				i += packetSize - buffer.length;
				for (int j = 0; j++ < i; file.read());//skip to the first packet size multiple
				// 2632 bytes are 14 packets of 188.
				readBuffer = new byte[1316*2];
				file.read(readBuffer, 0, readBuffer.length);

				// A sync byte counts only if another 0x47 follows one packet later, or it lies in
				// the last packet.
				if ((readBuffer[0] & 0xff) != 0x47) {//the file does not start with a sync byte, so try to find the real packet start
					int j = 0;
					
					while (readBuffer[j] != 0x47) j++;
					
					if (j < readBuffer.length && (j >= readBuffer.length - packetSize || readBuffer[j + packetSize] == 0x47)) {

					} else {
						packetSize = -1;
						throw new DSJException("transport stream sync loss", -40);
					}
				}


				// Probing is over; parsing restarts from the file start.
				file.seek(0);
				bytesRead = 0;


				// Each iteration handles the first unfinished phase in order: PSI, PMT, PES PIDs,
				// stream types, video headers, audio header, duration, restart, delivery. Each
				// continue skips the pause wait.
				while (running && bytesRead != -1) {
					try {
						bytesRead = file.read(readBuffer, 0, readBuffer.length);
						// End of file before the PIDs are known ends the constructor's first wait
						// and restarts its current timeout.
						if ((bytesRead < 0) && !pesPidsKnown) {
							bytesRead = 0;
							if (!psiParsed && !pesParsed) {//end of file reached without PSI/PES data
								psiParsed = true;
								pesParsed = true;
							} else {
								pesPidsKnown = ((pidValues[2] > 0) || (pidValues[4] > 0));
								if (!pesPidsKnown) bytesRead = -1;
							}
							file.seek(0);
							waitedMillis = 0L;
						}
						
						if (!psiParsed) {
							byte[] header = streamParser.getHeader(51, readBuffer);//PSI == program specific information
							if (header != null) {
								pmtPids = streamParser.getIntValues(51, header, 0, packetSize, 511);
								if (pmtPids != null) {
									psiParsed = true;
									pidValues[0] = pmtPids[0];//only the first PMT pid is used
								}
							}
							continue;
						} else if (!pesParsed && pmtPids != null) {
							int pid = streamParser.parseInt(50, readBuffer, 0, readBuffer.length, 504);
							if (pid == pmtPids[0]) {
								int[] pids = streamParser.getIntValues(52, readBuffer, 0, packetSize, 520);
								int[] streamTypes = streamParser.getIntValues(52, readBuffer, 0, packetSize, 521);
								if (pids != null && streamTypes != null) {
									for (i = 0; i < pids.length; i++) {
										// The first video stream is kept, while each later audio
										// stream overwrites the previous one.
										if (isVideoStreamType(streamTypes[i]) && (pidValues[2] < 0)) {//only the first video stream is taken
											pidValues[2] = pids[i];
											pidValues[3] = streamTypes[i];
										} else if (isAudioStreamType(streamTypes[i])) {
											pidValues[4] = pids[i];
											pidValues[5] = streamTypes[i];
										}
									}
									pesParsed = true;
									pesPidsKnown = ((pidValues[2] > 0) && (pidValues[4] > 0));
									pidsComplete = ((pidValues[2] < 0|| pidValues[3] >= 0) && (pidValues[4] < 0|| pidValues[5] >= 0));
								}
							}
							continue;
						} else if (!pesPidsKnown) {
							pidValues = streamParser.fillValues(50, readBuffer, 0, readBuffer.length, 502, pidValues);
							pesPidsKnown = ((pidValues[2] > 0) && (pidValues[4] > 0));
							continue;
						} else if (!pidsComplete) {//fill in the stream type(s) specified in the PMT
							byte[] header = streamParser.getHeader(52, readBuffer);
							if (header != null) {
								pidValues = streamParser.fillValues(52, header, 0, header.length, 503, pidValues);
								pidsComplete = ((pidValues[2] < 0|| pidValues[3] >= 0) && (pidValues[4] < 0|| pidValues[5] >= 0));
							}
							continue;
						} else if (!mpeg2SeqHeaderFound) {

							if (readBuffer.length == packetSize) {
								readBuffer = new byte[packetSize*7];//larger buffer for the header search
							}

							if (!seqHeaderFound) {
								// The findExtensionHeader result is kept in sequenceHeader and the
								// combined one in extensionHeader, which createGraph copies into
								// the format block.
								sequenceHeader = findExtensionHeader(readBuffer, pidValues[2], headerCount++);
								seqHeaderFound = sequenceHeader != null;
							} else {
								extensionHeader = findSequenceHeader(readBuffer, pidValues[2]);
								mpeg2SeqHeaderFound = extensionHeader != null;
								if (mpeg2SeqHeaderFound) extraDataSize = extensionHeader.length;
							}
							continue;
						} else if  (pidValues[4] > 0 && !audioHeaderFound) {//fill in the audio mediatype parameters
							// Only the first packet of the buffer is checked against the audio
							// PID.
							int pid = ((readBuffer[1] & 0x3f) << 8)|(readBuffer[2] & 0xff);
							if (pid == pidValues[4]) {
								byte[] audioHeader = audioParser.getHeader(30, readBuffer);
								if (audioHeader != null) {
									// Two big-endian 16-bit values from the audio header are
									// stored in pidValues[6] and [7].
									pidValues[6] = ((audioHeader[0] & 0xff) << 8) | (audioHeader[1] & 0xff);
									pidValues[7] = ((audioHeader[2] & 0xff) << 8) | (audioHeader[3] & 0xff);
									audioHeaderFound = true;
								}
							}
							continue;
						} else {
							// The duration scan runs once; the next pass rewinds, and running =
							// false ends the loop after the continue.
							if (duration <= 0 && !durationScanned) {
								durationScanned = true;
								scanDuration(readBuffer);
							} else if (!restarted) {
								DSJUtils.logln("reset and start");
								file.seek(0L);
								restarted = true;
								bytesRead = 0;
								running = false;
								continue;
							} else {
								while (graph == null && !graph.getActive()) {
									sleep(20);
								}
								
								if (packetSize != 188) {//repack into 188 byte packets
									byte[] b = null;
									for (int j = 0, k = 0; j < readBuffer.length; j += packetSize) {
										try {
											System.arraycopy(readBuffer, j, b, k, 188);
											k += 188;
										} catch (Exception ex) {
											System.out.println(j+"  "+k+"  "+b.length);
										}
									}
									cjs.putSample(new JSampleBuffer(b, 0, b.length, -1, sampleIndex++, -1, 0));
								} else {
									cjs.putSample(new JSampleBuffer(readBuffer, 0, readBuffer.length, -1, sampleIndex++, -1,  0));
								}


								updateSourceTime(readBuffer);
							}
						}
						// Waits on the StreamReader itself, the same monitor signal() notifies.
						synchronized(this) {
							while (sourcePaused && graph.getActive()) {
								wait();
							}
						}
					} catch (Exception ix) {}
				}
			} catch (Exception xi) {
				// Any failure ends the thread; the constructor only notices through packetSize or
				// its timeouts.
				return;
			}

			DSJUtils.logln("TSFileSource: eof");
		}
	}
}
