/*
 * Reads an MPEG transport stream file, or the clips of a BDMV playlist, and feeds blocks of seven
 * packets into a compressed source filter of a DirectShow graph. Construction starts a
 * PrescanThread that detects the packet width (188 or 192 bytes), parses the PAT and PMT to choose
 * the video and audio PIDs, extracts the codec header the format block needs and scans the PCR
 * range for the duration. Meanwhile openFile polls the flags that thread sets, in 100 ms steps,
 * until each phase completes or its timeout runs out. Both threads share the pids array, those
 * flags, elapsedMs and the single fileAccess handle. createGraph must run after construction: it
 * packs the PIDs and header into the format block, inserts the filter and rewinds the file. Data
 * then reaches the filter through read() on request, and also from the prescan thread when the
 * video stream type sets neither the MPEG-2 nor the MPEG-4/H.264 flag.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.sink.TSNetworkSink;
import de.rennotro.dsj.util.BitstreamParser;
import de.rennotro.dsj.util.MPEGProgram;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Reader for MPEG2Transport / AVCHD file Sources.
 * Read operation is pull (client request), source data assumed to contain
 * the correct number of 188 byte transport packets (plus optional 4 byte prefix) 
 * per buffer as configured by method <code>DSMediaType.setDataSize(int)</code>.
 * @see de.rennotro.dsj.DSMediaType#setDataSize(int)
 */
public class TSFileSource extends Source implements MPEGSource {
	/**
	 * Path actually opened by the prescan and the duration scan; for a playlist it is the first
	 * clip, not the .MPL file.
	 */
	private String filePath;
	
	/**
	 * Packet stride in bytes: 0 until the prescan measures it, then 188 or 192; -1 marks a file
	 * rejected as not a transport stream, which makes openFile throw.
	 */
	private int syncWidth = 0;
	/**
	 * Length of the codec header copied into the format block after the 16 PID bytes; -1 while no
	 * header has been found, in which case createGraph builds a 22-byte block.
	 */
	private int formatLength = -1;
	/**
	 * Chooses the default video geometry set in createGraph: 720x576 at 25 fps when true, 720x480
	 * at 29.97 fps otherwise.
	 */
	private boolean isPal = true;
	private DSMediaType mediaType;

	private RandomAccessFile fileAccess;
	
	/**
	 * PCR values of the video PID at the start and end of the file, filled by scanDuration; both
	 * stay -1 until it finds them.
	 */
	private int firstPcr = -1, lastPcr = -1;
	
	/**
	 * elapsedMs is the poll counter of openFile's waiting loops; the prescan thread also resets it
	 * to 0 on a rewind and to -timeoutMs to grant extra time, and closeSource sets it to timeoutMs
	 * to end any wait.
	 */
	private long timeoutMs = 10000, elapsedMs;
	/**
	 * Progress flags written by the prescan thread and polled by openFile. Despite its name,
	 * videoPidSeen is set once a PAT is parsed, and pesSeen once a PMT is parsed; running keeps
	 * the prescan loop alive.
	 */
	private boolean videoPidSeen, pesSeen, pidsResolved, 
						mpeg2Stream, nonMpeg2Stream, aacAudio, 
						ac3Audio, videoHeaderFound, tablesComplete, 
						extHeaderFound, seqHeaderFound,	aacHeaderFound,
						ac3HeaderFound, mpaHeaderFound, resetDone, 
						running = true, hasProgramFlag, resolvePrograms,
						readFromStart, durationScanned;
	private int bytesLastRead, debugLevel = DSEnvironment.getDebugLevel();
	
	/**
	 * lastPos is the file position after the last block holding a video PCR, used to scale seeks;
	 * bytesRead totals the prescan's reads for the timeout message.
	 */
	private long lastPos, bytesRead;
	
	/**
	 * Block of seven packets: sized for the detected stride during the prescan, then replaced with
	 * 7*188 bytes by openFile for read(), which drops any 4-byte prefixes.
	 */
	private byte[] packetBuffer;
	
	/**
	 * pmtPid is the PMT PID requested by the caller, or -1 to accept the first usable program;
	 * programsResolved counts MPEGProgram entries whose streams have been set.
	 */
	private int pmtPid = -1, programsResolved;
	/**
	 * pids layout: [0] PMT PID, [2]/[3] video PID and stream type, [4]/[5] audio PID and stream
	 * type, [6]/[7] two audio configuration words. streamPids and programIds come from the PAT,
	 * elementPids and elementTypes from the selected PMT, and videoSize from an H.264 SPS.
	 */
	private int[] pids, streamPids, programIds, videoSize, elementPids, elementTypes;
	/**
	 * Nonzero error code set by the prescan thread; openFile turns it into a DSJException.
	 */
	private int prescanError;
	
	private Vector programs = new Vector();
	private DSGraph graph;
	private int startOffset = 0;
	/**
	 * Counts blocks searched for an MPEG-2 extension header; findExtensionHeader falls back to a
	 * default header after 100.
	 */
	private int frameIndex;

	private BitstreamParser videoParser;
	private TSNetworkSink networkSink;

	/**
	 * seqHeader holds the MPEG-2 sequence header with the extension header appended; altHeader
	 * holds the MPEG-4 VOL or H.264 SPS used instead.
	 */
	private byte[] seqHeader, extHeader, altHeader, audioHeaderBuf;

	/**
	 * Clips of the playlist being played; playlistIndex is -1 for a plain file.
	 */
	private PlaylistClip[] playlistItems;
	private int playlistIndex = -1;
	/**
	 * Sequence number for the samples the prescan thread pushes.
	 */
	private int sampleCount;

	
	/**
	 * Every PID slot starts at -1 so unresolved PIDs can be told apart; openFile blocks until the
	 * prescan has resolved the stream, or throws.
	 */
	public TSFileSource(String fileName, PropertyChangeListener pcl) throws Exception {
		this.sourceType = TSFILE;
		this.transport = PULL;
		this.path = fileName;
		this.pcl = pcl;
		pids = new int[8];
		for (int i = 0; i < pids.length; i++) pids[i] = -1;
		this.streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		this.audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		openFile(fileName);
	}


	/**
	 * Bit 0x800 of flags sets hasProgramFlag, which drops the audio requirement and leaves the
	 * audio slots out of the format block; bit 0x10 makes openFile wait until every program's PMT
	 * is parsed. A given program fixes the only PMT PID the prescan will accept.
	 */
	public TSFileSource(String fileName, MPEGProgram program, int flags, PropertyChangeListener pcl) throws Exception {
		this.sourceType = TSFILE;
		this.transport = PULL;
		this.path = fileName;
		this.pcl = pcl;
		hasProgramFlag = ((flags & 0x800) != 0);
		resolvePrograms = ((flags & 0x10) != 0);
		pids = new int[8];
		for (int i = 0; i < pids.length; i++) pids[i] = -1;
		this.streamParser = BitstreamParser.createForType(BitstreamParser.MPEG2);
		this.audioParser = BitstreamParser.createForType(BitstreamParser.MPA);
		if (program != null) {
			pmtPid = program.getPMT_PID();
			pids[0] = pmtPid;
		}
		openFile(fileName);
	}
	
	/**
	 * Sets up a DirectShow graph ready to be connected to any number of Renderer or
	 * Transform filters.
	 * @param graphType type of graph to build
	 *
	 * @return a newly created <code>DSGraph</code> representing the Filter chain 
	 */
	public DSGraph createGraph(int graphType) {
		return createGraph(graphType, null, null);
	}
	
	/**
	 * Sets up a DirectShow graph ready to be connected to any number of Renderer or
	 * Transform filters. Additionally hands over intermediate transform
	 * filters that are added to the graph.
	 * @param graphType type of graph to build
	 * @param videoFilter first transform filter for video stream
	 * @param audioFilter first transform filter for audio stream
	 *
	 * @return a newly created <code>DSGraph</code> representing the Filter chain 
	 */
	public DSGraph createGraph(int graphType, DSFilterInfo videoFilter, DSFilterInfo audioFilter) {
		// Without a PMT PID the stream was never resolved, so no graph is built.
		if (pids[0] < 0) return null;
		DSGraph g = DSGraph.createFilterGraph(graphType, pcl);

		// A filter named "none" is skipped; a failure to add either filter is reported and the
		// graph is still built.
		if (videoFilter != null && !videoFilter.getName().equalsIgnoreCase("none")) {
			try {
				g.addFilterToGraph(videoFilter);
			} catch (Exception e) {
				reportError(-12, 12);
			}
		} 
		
		if (audioFilter != null && !audioFilter.getName().equalsIgnoreCase("none")) {
			try {
				g.addFilterToGraph(audioFilter);
			} catch (Exception e) {
				reportError(-12, 12);
			}
		}
		return createGraph(g);
	}
	
	public DSGraph createGraph(DSGraph g) {
		graph = g;
		// Defaults that a width and height parsed from a header below may replace.
		mediaType.configureVideoType(720, isPal ? 576 : 480, 24, isPal ? 25 : 29.97f);
		
		// Each sample carries seven 188-byte packets, matching what read() returns.
		mediaType.setDataSize(7*188);
		// Format block: eight 16-bit big-endian PIDs in bytes 0-15, then the codec header; with no
		// header the block is 22 bytes.
		byte[] ph = new byte[formatLength < 0 ? 22 : 16 + formatLength];
		
		// index advances even for skipped slots, so with hasProgramFlag the audio PID and type
		// bytes stay zero. Example: pids[2] = 0x1011 gives ph[4] = 0x10 and ph[5] = 0x11; an
		// unresolved -1 gives 0xFF, 0xFF.
		for (int i = 0, index = 0; i < pids.length; i++, index += 2) {
			if (hasProgramFlag && (i == 4 || i == 5)) continue;
			ph[index] = (byte)(pids[i] >> 8);
			ph[index+1] = (byte)pids[i];
		}

		mediaType.setFormatBlock(ph);

		// An MPEG-2 sequence header supplies the picture size itself; otherwise an MPEG-4 VOL or
		// H.264 SPS is copied, and the size comes from videoSize when an SPS was parsed.
		if (seqHeader != null) {
			System.arraycopy(seqHeader, 0, ph, 16, formatLength);
			// If parsing fails, the defaults set above stay.
			try {
				mediaType.setWidth(streamParser.parseInt(BitstreamParser.MPEG_SEQ, seqHeader, 0, formatLength, BitstreamParser.SEQ_WIDTH));
				mediaType.setHeight(streamParser.parseInt(BitstreamParser.MPEG_SEQ, seqHeader, 0, formatLength, BitstreamParser.SEQ_HEIGHT));
			} catch(Exception e) {}
		} else if (altHeader != null) {
			System.arraycopy(altHeader, 0, ph, 16, formatLength);
			if (videoSize != null) {
				mediaType.setWidth(videoSize[0]);
				mediaType.setHeight(videoSize[1]);
			}
		}

		// The filter pulls its data from this source through read().
		this.cjs = graph.insertCompressedSourceFilter(2, mediaType, this);

		this.graph.addPropertyChangeListener(this.cjs);
		if (pcl != null) this.graph.addPropertyChangeListener(pcl);
		filters = new CompressedJavaSource[] {this.cjs};
		// an MPEG-2 prescan reads the same file until it has scanned the duration and gone back to the start
		if (mpeg2Stream) try { streamReader.join(timeoutMs); } catch (InterruptedException e) {}
		// Rewinds the shared handle to the first sync byte so read() starts at the beginning,
		// after waiting at most timeoutMs for the prescan thread to stop moving it.
		try { this.fileAccess.seek(startOffset); } catch (Exception e) {}
		this.graph.setupComplete();
		return graph;
	}
	

	/**
	 * Setting elapsedMs to the timeout ends any wait still running in openFile, and clearing
	 * running stops the prescan loop before the filter and the file are released.
	 */
	public void closeSource(boolean force) {
		this.elapsedMs = this.timeoutMs;
		running = false;
		try { streamReader.finish(); } catch(Exception e) {}
		try { this.cjs.shutDown(force); } catch (Exception e) {}
		sendEvent(12);
		try { fileAccess.close(); } catch (Exception e) {}
	}
	
	/**
	 * Returns the media types that can potentially be decoded by this source.
	 * 
	 * @return array of <code>DSMediatTypes</code>
	 */
	public DSMediaType[] getMediaTypes() {
		return (mediaType != null) ? new DSMediaType[]{mediaType} :  null;
	}
	
	
	/**
	 * Runs the startup handshake: it starts the prescan thread, then waits in 100 ms steps, each
	 * phase bounded by timeoutMs, for the PAT and PMT, the PIDs, the codec headers and the
	 * optional program tables. It throws DSJException when the file is not a transport stream or a
	 * required step times out.
	 */
	private void openFile(String fileName) throws Exception {
		try {
		// A path whose last segment is "AVCHD" is redirected to its first playlist; the separator
		// searched is "/" when the path contains one, else a backslash.
		if (fileName.substring(fileName.lastIndexOf(fileName.indexOf("/") == -1 ? "\\" : "/")+1, fileName.length()).equalsIgnoreCase("AVCHD")) {
			fileName += "/BDMV/PLAYLIST/00000.MPL";
		}
		// For a playlist, the first clip in BDMV/STREAM is opened instead; errors here are only
		// logged, and the name as changed so far is used.
		if (fileName.toLowerCase().indexOf(".mpl") != -1) {
			playlistItems = readPlaylist(new File(fileName));
			playlistIndex = 0;
			fileName = fileName.substring(0, fileName.indexOf("BDMV") + 4) + "/STREAM/" +  PlaylistClip.getFileName(playlistItems[0]);
		}
		} catch (Exception e) {
			DSJUtils.logln(-1, "error reading AVCHD paths "+ e.toString());
		}
		
		DSJUtils.logln(4, "opening "+fileName);
		mediaType = new DSMediaType(DSMediaType.MT_STREAM, DSMediaType.SST_MPEG_TS, DSMediaType.MPEG2_VIDEO_INFO);
		this.filePath = fileName;
	
		// Only one prescan thread is started here, and it opens fileAccess itself.
		if (streamReader == null || !running) {
			streamReader = new PrescanThread();
			streamReader.start();
		}
		// Phase 1, PAT and PMT: a rejected file (syncWidth -1) or a prescan error ends the wait at
		// once with an exception, while a timeout falls through to the later checks.
		while (!(videoPidSeen && pesSeen)) {
			if (elapsedMs >= timeoutMs) break;
			if(syncWidth < 0) throw new DSJException("Not a transport stream file", DSJException.E_INVALID_FILE); 
			
			try {
				elapsedMs += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) { }
			if (prescanError != 0) throw new DSJException("TSFileSource, error on prescan: "+prescanError, prescanError);
		}
		
		elapsedMs = 0;
		// Phase 2: waits for the strict resolution the prescan computes, a video PID plus an audio
		// PID or hasProgramFlag.
		while (!pidsResolved && elapsedMs < timeoutMs) {
			try {
				elapsedMs += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) { }
		}	
		// Relaxed afterwards: one positive video or audio PID, or hasProgramFlag, is enough to go
		// on.
		pidsResolved = (pids[2] > 0 || pids[4] > 0 || hasProgramFlag);
		if (!pidsResolved) {
			stopPrescan();
			throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs, bytes read: "+bytesRead, DSJException.E_UNKNOWN);
		}
		

		elapsedMs = 0;
		// Phase 3: waits until every PID found has a stream type; on timeout a positive PID still
		// lets opening proceed.
		while (!tablesComplete && elapsedMs < timeoutMs) {
			try {
				elapsedMs += 100;
				Thread.currentThread().sleep(100);
			} catch (InterruptedException ie) { }
		}	
		
		if (elapsedMs >= timeoutMs) {
			if (pids[2] > 0 || pids[4] > 0) pidsResolved = true;
			else {
				stopPrescan();
				throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", DSJException.E_UNKNOWN);
			}
		}

		// Phase 4, for MPEG-2: the format block needs the sequence header; a timeout here is not
		// an error, and createGraph then uses altHeader or no header.
		if (mpeg2Stream && !seqHeaderFound) {
			DSJUtils.logln("TSFileSource: found MPEG2 stream, waiting for sequence header");
			elapsedMs = 0;
			while (!seqHeaderFound && elapsedMs < timeoutMs) {
				try {
					elapsedMs += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}
		}
		// Phase 5, for MPEG-4 and H.264: rewinds the shared handle and sets readFromStart so the
		// prescan thread searches for the video header from the first packet. elapsedMs is not
		// reset before this wait, so it keeps counting from the previous phase.
		if (nonMpeg2Stream) {
			fileAccess.seek(this.startOffset);
			DSJUtils.logln(1,"TSFileSource: found non MPEG2 stream types, reading bitstream");
			
			if (pids[3] == 16 && videoParser == null) videoParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if (pids[3] == 27 && videoParser == null) {
				videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			}
			readFromStart = true;
		
			while (!videoHeaderFound && elapsedMs < timeoutMs) {
				try {
					elapsedMs += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}	
			// checkTimeout fails only when time ran out without the header.
			if (!checkTimeout(videoHeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! video_object_layer / SPS info not found", DSJException.E_MP4_NO_VOL);
			elapsedMs = 0;
			
			// Audio that is neither AAC nor AC-3 gets a quarter of the timeout (2500 ms with the
			// 10000 ms default) to yield an MPA header; otherwise fixed default audio words are
			// stored.
			if (pids[4] > 0 && !(aacAudio || ac3Audio)) {
				DSJUtils.logln(1,"TSFileSource: waiting for mpa header");
				while (!mpaHeaderFound && elapsedMs < timeoutMs/4) {
					try {
						elapsedMs += 100;
						Thread.currentThread().sleep(100);
					} catch (InterruptedException ie) { }
				}
				if (!mpaHeaderFound) {
					DSJUtils.logln(1,"TSFileSource: no mpa header, using defaults");
					pids[6] = 0xFFFA;
					pids[7] = 0x1445;
					mpaHeaderFound = true;
				}
			}
		}
		// AAC and AC-3 headers are required unless hasProgramFlag is set; each wait rewinds the
		// shared handle and swaps the audio parser the prescan thread uses.
		if (aacAudio && !hasProgramFlag) {	
			fileAccess.seek(this.startOffset);
			audioParser = BitstreamParser.createForType(BitstreamParser.AAC);
			while (!aacHeaderFound && elapsedMs < timeoutMs) {
				try {
					elapsedMs += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}	
			if (!checkTimeout(aacHeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AAC headers not found", -1240);
			elapsedMs = 0;
		}
		
		if (ac3Audio && !hasProgramFlag) {
			fileAccess.seek(this.startOffset);
			audioParser = BitstreamParser.createForType(17);
			while (!ac3HeaderFound && elapsedMs < timeoutMs) {
				try {
					elapsedMs += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}	
			if (!checkTimeout(ac3HeaderFound)) throw new DSJException("TSFileSource: TIMEOUT! AC3 headers not found", -1240);
			elapsedMs = 0;
		}
		
		// Optional wait until every program in the PAT has its streams; a timeout is tolerated,
		// and clearing the flag stops the prescan from updating programs.
		if (resolvePrograms) {
			DSJUtils.logln(1,"TSFileSource: resolving additional programs");
			while (programsResolved < programs.size() && elapsedMs < timeoutMs) {
				try {
					elapsedMs += 100;
					Thread.currentThread().sleep(100);
				} catch (InterruptedException ie) { }
			}
			resolvePrograms = false;
		}
		
		// read() fills this with seven 188-byte packets whatever the stride, because it drops each
		// 4-byte prefix.
		packetBuffer = new byte[7*188]; // 7 TS packets
	
		if (pidsResolved || tablesComplete) {
			DSJUtils.logln(2,"basic TS params: ");
			DSJUtils.logln(2,"PMT: "+DSJUtils.decHex(pids[0]));
			DSJUtils.logln(2,"video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));
			DSJUtils.logln(2,"audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));
		}
	}
	
	public int getPMT_PID() {
		return pids[0];
	}
	
	/**
	 * Video and audio PIDs in that order; -1 marks one that was not found.
	 */
	public int[] getProgramPIDs() {
		return new int[]{pids[2], pids[4]};
	}
	
	/**
	 * Stream types in the same order as getProgramPIDs.
	 */
	public int[] getStreamTypes() {
		return new int[]{pids[3], pids[5]};
	}
	
	/**
	 * Programs listed in the PAT; only those whose PMT was parsed have their streams set.
	 */
	public MPEGProgram[] getPrograms() {
		MPEGProgram[] mps = new MPEGProgram[programs.size()];
		programs.copyInto(mps);
		return mps;
	}
	
	/**
	 * The first call creates the network sink on the current graph and later calls reconfigure it;
	 * read() forwards each block to it. Failures are printed, not thrown.
	 */
	public void broadcast(String ipAddress, MPEGProgram[] programs, int duration) throws Exception {
		try {
			if (networkSink == null) {
				networkSink = new TSNetworkSink(graph, ipAddress, programs, duration);
			} else {
				networkSink.reconfigure(ipAddress, programs, duration);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Ends the prescan loop and closes the shared handle before openFile throws.
	 */
	private void stopPrescan() {
		running = false;
		try { streamReader.finish(); } catch(Exception e) {}
		try { fileAccess.close(); } catch (Exception e) {}
	}
	
	/**
	 * Returns true unless the wait timed out with the condition still false; in that case it also
	 * stops the prescan loop and logs the PIDs found so far.
	 */
	private boolean checkTimeout(boolean condition) {
		if (!(elapsedMs >= timeoutMs && !condition)) return true;
		running = false;
		if (pidsResolved || tablesComplete) {
			DSJUtils.logln("basic TS params: ");
			DSJUtils.logln("PMT: "+DSJUtils.decHex(pids[0]));
			DSJUtils.logln("video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));
			DSJUtils.logln("audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));
		}
		return false;
	}
	
	/**
	 * Read Operation.
	 * 
	 * @return byte array containing stream data
	 */
	public byte[] read() {
		// At end of file, a playlist advances to its next clip, wraps to the first clip when the
		// graph loops, or ends; a plain file rewinds to startOffset when looping. The end is
		// signalled by a one-byte JSampleBuffer with the 128 argument and a null return.
		try {
			if (fileAccess.getFilePointer() >= fileAccess.length()) {
				try {
					Thread.currentThread().sleep(50);
				} catch (InterruptedException ie) { }

				if (playlistIndex >= 0) {
					// The comparison happens before the increment: with 3 clips, index 1 gives 1 <
					// 2, so clip 2 opens; index 2 fails, becomes 3, and is reset to 0 when
					// looping.
					if (playlistIndex++ < playlistItems.length-1) {
						openPlaylistItem(playlistIndex);
						try {
							Thread.currentThread().sleep(50);
						} catch (InterruptedException ie) {}
						// The recursion reads the first block of the newly opened clip.
						return read();
					} else if (graph.getLoop()) {
						playlistIndex = 0;
						openPlaylistItem(playlistIndex);
						try {
							Thread.currentThread().sleep(50);
						} catch (InterruptedException ie) {}
						return read();
					} else {
						cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
						return null;
					}
				} else if (!graph.getLoop()) {
					cjs.putSample(new JSampleBuffer(new byte[1], -1, -1, 0, -1, -1, 128));
					return null;
				} else {
					fileAccess.seek(startOffset);
				}
			}
			
			int read = 0;
			// With 192-byte packets, each 188-byte packet is read and the 4 bytes after it are
			// skipped; since the pointer starts on a sync byte, those are the next packet's
			// prefix. read grows by 188 per pass even on a short read, so seven passes fill 1316
			// bytes.
			if (syncWidth != 188) {
				int lastRead = 188;
				while (read < packetBuffer.length && lastRead != -1) {
					try {
						lastRead = fileAccess.read(packetBuffer, read, 188);
						fileAccess.seek(fileAccess.getFilePointer() + 4);
						read += 188;
					} catch (IOException e) {
						break;
					}
				}
			} else {
				// 188-byte packets are read in one call of 1316 bytes.
				fileAccess.read(packetBuffer, 0, packetBuffer.length);
			}
			
			// Pauses 1 ms when the PAT listed fewer than two programs.
			if (streamPids.length < 2) {
				try {
					Thread.currentThread().sleep(1);
				} catch (Exception e) {}
			}
			
			// Keeps sourceTime in step with the video PCRs in this block.
			updatePcr(packetBuffer);
			
			if (networkSink != null) {
				networkSink.sampleReceived(new JSampleBuffer(packetBuffer, 0, packetBuffer.length, 0, 0, 0, 0));
			}
			
			// The same field array is returned each time and overwritten by the next call.
			return packetBuffer;
		} catch (Exception e) {
			// Any I/O error yields null after a 50 ms pause.
			try {
				Thread.currentThread().sleep(50);
			} catch (InterruptedException ie) { }
			return null;
		}
	}

	
	/**
	 * Positions the source at the given timecode.
	 * @param ms timecode to seek to
	 */
	public void setSourceTime(int ms) {
		// Seeks by proportion: the fraction ms/duration scales lastPos, and the result is moved
		// back to a packet boundary counted from startOffset. Example: startOffset 4, syncWidth
		// 192 and pos 1000 give 996 % 192 = 36, so the seek goes to 964.
		float f = (float)ms / (float)duration;
		try {
			// Buffered samples are flushed before the jump.
			filters[0].flushBuffers(ms);
			long pos = (long)((float)lastPos * f);
			fileAccess.seek(pos - (pos - startOffset) % syncWidth);
			sourceTime = ms;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the currently played time of the media file.
	 * @return current timecode
	 */
	public int getSourceTime() {
		return sourceTime;
	}
	
	/**
	 * Walks the block in 188-byte steps; for each packet on the video PID that has a PCR (the
	 * parser returns -1 when there is none), sourceTime becomes that PCR minus firstPcr, so the
	 * last such packet in the block wins.
	 */
	private void updatePcr(byte[] tsPacket) {
		
		for (int i = 0; i + 188 <= tsPacket.length; i += 188) {
			int pid = streamParser.parseInt(BitstreamParser.TS_PKT, tsPacket, i, tsPacket.length, 508);
			if (pid != pids[2]) continue;
			int pcr = streamParser.parseInt(BitstreamParser.TS_PKT, tsPacket, i, tsPacket.length, 510);
			if (pcr == -1) continue;
			sourceTime = pcr - firstPcr;
		}
	}
	
	/**
	 * True at a 00 00 01 start code; offset must leave room for the code byte at offset+3.
	 */
	private static boolean isPacketStart(byte[] buffer, int offset) {
		return (offset < buffer.length - 3 && buffer[offset] == 0 && buffer[offset+1] == 0 && buffer[offset+2] == 1);
	}
	
	/**
	 * Replaces the shared handle with the next clip and skips to its first 0x47 sync byte,
	 * stepping back one so the next read starts on it. Failures are only printed.
	 */
	private void openPlaylistItem(int index) {
		try {
			fileAccess.close();
			DSJUtils.logln(4, "opening next playlist item "+index);
			fileAccess = new RandomAccessFile(new File(PlaylistClip.getBasePath(playlistItems[index])+"/"+PlaylistClip.getFileName(playlistItems[index])), "r");
			while (fileAccess.read() != 0x47);
			fileAccess.seek(fileAccess.getFilePointer() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Background scanner: it detects the stride and the first sync byte, then loops over blocks of
	 * seven packets, and on each pass does the next unfinished step (PAT, PMT, codec headers,
	 * duration, audio header, program tables), rewinding to startOffset where a step must cover
	 * the file again. MPEG-2 and MPEG-4/H.264 streams end the loop after a final rewind; other
	 * video types go on to push blocks into the filter.
	 */
	final class PrescanThread extends ReceiverThread {
		/**
		 * 5000 bytes, used only to detect the stride.
		 */
		private byte[] buffer = new byte[5000];
	
		PrescanThread() {
			// Sets running so the loop runs even if an earlier stop cleared it.
			running = true;
		}
		
		public final void run() {	
			try {
				fileAccess = new RandomAccessFile(new File(filePath), "r");
				// A stride already known is kept; otherwise it is measured from the first 5000
				// bytes, and anything but 188 or 192 rejects the file.
				if (syncWidth == 0) {
					fileAccess.read(buffer, 0, buffer.length);
					syncWidth = streamParser.parseInt(BitstreamParser.TS_PKT, buffer, 0, buffer.length, BitstreamParser.TS_SYNC_WIDTH);
					if (syncWidth != 188 && syncWidth != 192) {
						DSJUtils.logln(2,"TSFileSource, syncWidth: "+syncWidth);
						syncWidth = -1;
						throw new DSJException("Not a transport stream file", DSJException.E_INVALID_FILE);
					} 
				} 
	
				streamParser.setParserParameter(BitstreamParser.TS_PKT_LENGTH, syncWidth);
				DSJUtils.logln(2,"TSFileSource, syncWidth: "+syncWidth);
				
				// Skips to the next packet boundary after the 5000 bytes. Example: for 188, 26*188
				// + 188 - 5000 = 76, so reading resumes at 5076 = 27*188; for 192 it skips 184 to
				// reach 5184.
				int skip = (buffer.length/syncWidth)*syncWidth+syncWidth-buffer.length;
				int skipped = 0;
				while (skipped++ < skip) {
					fileAccess.read();
				}
				
				packetBuffer = new byte[syncWidth == 188? 7*188 : 7*192]; // 7 TS packets
				
				fileAccess.read(packetBuffer, 0, packetBuffer.length);
				// If the block does not start on a sync byte, looks for an offset with 0x47 there
				// and again one stride later; that offset becomes startOffset, which every later
				// rewind seeks to. Finding no such pair rejects the file.
				if ((packetBuffer[0] & 0xFF) != 0x47) {
					int off = 0;
					while (off < packetBuffer.length - syncWidth && !(packetBuffer[off] == 0x47 && packetBuffer[off+syncWidth] == 0x47)) off++;
					if (off >= packetBuffer.length - syncWidth) {
						syncWidth = -1;
						throw new DSJException("transport stream sync loss "+off, DSJException.E_INVALID_FILE);
					} 
					else startOffset = off;
				} 
				
				
				fileAccess.seek(startOffset);
				bytesLastRead = 0;
				// Main loop: ends on a stop, on termination, or at an end of file that the
				// handling below does not turn into a rewind.
				while (running && bytesLastRead != -1 && (!terminated)) {
					try {
						// Set by openFile so the header search restarts at the first packet.
						if (readFromStart) {
							fileAccess.seek(startOffset);
							readFromStart = false;
						}
						bytesLastRead = fileAccess.read(packetBuffer, 0, packetBuffer.length);
						bytesRead += bytesLastRead;
					
						// End of file before the PIDs are resolved: the first time, PAT and PMT
						// are marked seen so openFile's first wait ends; later, the loop stops if
						// no PID was found. Either way the file is rewound and elapsedMs cleared
						// for another full timeout.
						if (bytesLastRead < 0 && !pidsResolved) {
							bytesLastRead = 0;
							if (!(videoPidSeen || pesSeen)) videoPidSeen = pesSeen = true;
							else if (!(pidsResolved = pids[2] > 0 || pids[4] > 0 || hasProgramFlag)) bytesLastRead = -1;
							fileAccess.seek(startOffset);
							elapsedMs = 0;
						}
						
						// PAT step: records every program's PMT PID and number, points the parser
						// at the first PMT PID, and rewinds so the PMT search covers the file from
						// the start.
						if(!videoPidSeen) { //look for pat
							byte[] pat;
							if((pat = streamParser.getHeader(BitstreamParser.TS_PAT, packetBuffer)) != null) {
								streamPids = streamParser.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PIDS);
								if(streamPids != null) {
									programIds = streamParser.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PRG_NRS);
									if(debugLevel > 4) streamParser.parseInt(BitstreamParser.TS_PAT, pat, 0, pat.length, -1);
									streamParser.setParserParameter(BitstreamParser.TS_PMT, streamPids[0]);
									videoPidSeen = true;
									fileAccess.seek(startOffset);
									pids[0] = streamPids[0];
									for (int i = 0; i < streamPids.length; i++) programs.add(new MPEGProgram(programIds[i], streamPids[i]));
								}
							}
						} else if(!pesSeen) { //look for pmt
							byte[] pmt = null;
							// Tries each PMT PID and keeps the first one that parses in this
							// block; with several programs, one whose parser value 515 equals 127
							// is passed over.
							if (pmtPid < 0) { //no exact PID was requested, using first parsable
								for (int i = 0; i < streamPids.length; i++) {
									streamParser.setParserParameter(BitstreamParser.TS_PMT, streamPids[i]);
									if ((pmt = streamParser.getHeader(BitstreamParser.TS_PMT, packetBuffer)) != null && (streamPids.length <= 1 || streamParser.parseInt(BitstreamParser.TS_PMT, pmt, 0, pmt.length, 515) != 127)) {
										pids[0] = streamPids[i];
										DSJUtils.logln(3, "Using program at idx: "+i+", PMT PID: "+streamPids[i]);
										break;
									}
									pmt = null;
								}
							} else {
								// A requested PMT PID is the only one accepted.
								streamParser.setParserParameter(BitstreamParser.TS_PMT, pmtPid);
								if ((pmt = streamParser.getHeader(BitstreamParser.TS_PMT, packetBuffer)) != null) {
									pids[0] = pmtPid;
								}
							}
							// No PMT in this block, so the next block is read.
							if (pmt == null) continue;
							pesSeen = true;
							if (debugLevel > 3) streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, -1);
							elementPids = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS);
							elementTypes = streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_TYPES);
							// Each video or audio element overwrites its slot, so the last of each
							// kind in the PMT wins; other types are ignored.
							for (int i = 0; i < elementPids.length; i++) {
								try {
									if(isVideoStreamType(elementTypes[i])) {
										pids[2] = elementPids[i];
										pids[3] = elementTypes[i];
									} else if(isAudioStreamType(elementTypes[i])) {
										pids[4] = elementPids[i];
										pids[5] = elementTypes[i];
									}
								} catch (Exception e) {}
							}
							
							// The chosen program gets its streams and counts as resolved.
							for (int i = 0; i < programs.size(); i++) { // set streams of the selected program
								MPEGProgram prg = (MPEGProgram)programs.get(i);
								if (prg.getPMT_PID() == pids[0]) {
									prg.setStreams(elementPids, elementTypes);
									programsResolved++;
									break;
								}
							}
							
							// pidsResolved needs a video PID and either an audio PID or
							// hasProgramFlag; tablesComplete needs a stream type for every PID
							// found.
							pidsResolved = pids[2] > 0 && (pids[4] > 0 || hasProgramFlag);
							tablesComplete = (pids[2] < 0 || pids[3] >= 0) && (hasProgramFlag || pids[4] < 0 || pids[5] >= 0);
							detectStreamTypes();
	
						} else {
							// MPEG-2 steps, one per block: extension header, sequence header,
							// duration scan, audio header, other programs, then a final rewind
							// that stops the loop.
							if(mpeg2Stream) {
								if(!seqHeaderFound) {
									// Keeps at least seven packets in the block being searched.
									if (packetBuffer.length == syncWidth) {
										packetBuffer = new byte[7*syncWidth];
									}
									if (!extHeaderFound) {
										// The extension header is found first because
										// findSequenceHeader appends it.
										extHeader = findExtensionHeader(packetBuffer, pids[2], frameIndex++);
										extHeaderFound = (extHeader != null);
									} else {
										seqHeader = findSequenceHeader(packetBuffer, pids[2]);
										seqHeaderFound = (seqHeader != null);
										if(seqHeaderFound) {
											formatLength = seqHeader.length;
											if (DSEnvironment.getDebugLevel() > 5) try { streamParser.parseInt(BitstreamParser.MPEG_SEQ, seqHeader, 0, formatLength, -1); }catch (Exception e) {}
										}
									}
									continue;
								} else if (!durationScanned) { // duration not yet scanned
									durationScanned = true;
									// Reads the whole file on a separate handle, leaving the
									// shared position untouched.
									scanDuration(packetBuffer);
									continue;
								} else if(!hasProgramFlag && pids[4] > 0 && !(mpaHeaderFound || ac3HeaderFound)) {
									if (!(ac3Audio || mpaHeaderFound)) {	
										// Only the block's first packet is checked. The PID is the
										// low 13 bits of bytes 1-2: 0x41, 0x00 gives 0x100.
										int pid = ((packetBuffer[1] & 0x1F) << 8) | (packetBuffer[2] & 0xFF);
										if (pid == pids[4]) {
											byte[] header = audioParser.getHeader(BitstreamParser.MPA_HEADER, packetBuffer);
											if (header != null) {
												// The first four header bytes become two 16-bit
												// words in pids[6] and pids[7].
												pids[6] = ((header[0] & 0xFF) << 8) | (header[1] & 0xFF);
												pids[7] = ((header[2] & 0xFF)<< 8) | (header[3] & 0xFF);
												mpaHeaderFound = true;
											}
										}
									} else if (ac3Audio) {
										if (!ac3HeaderFound) {
											// AC-3: each packet on the audio PID is tried; pids[6]
											// takes the top two bits of header byte 4, and pids[7]
											// a value parsed from the header.
											for (int i = 0; i < packetBuffer.length; i+=syncWidth) {
												int pid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);			
												if (pid == pids[4]) {
													byte[] header = audioParser.getHeader(17000, packetBuffer, i, i+syncWidth);
													if (header != null) {
														DSJUtils.dump(3, "AC3 frame header", header);
														pids[6] = (header[4] & 0xFF)>>6;
														pids[7] =  audioParser.parseInt(17000, header, 0, header.length, 17053);
														ac3HeaderFound = true;
														break;
													}
												}
											}
										}
									}
									continue;
								} else if (resolvePrograms && programsResolved < programs.size()) {
									updateProgramStreams(packetBuffer);
									continue;
								} else if (!resetDone) {
									DSJUtils.logln(4, "reset and start");
									fileAccess.seek(startOffset);
									resetDone = true;
									bytesLastRead = 0;
									running = false;
									continue;
								}
							} else if(nonMpeg2Stream) {
								if (!videoHeaderFound) {
									if (pids[3] == 16) { // mpeg 4
										// MPEG-4: the VOL header's length replaces its first byte,
										// falling back to the array length when the parser gives
										// none.
										altHeader = videoParser.getHeader(BitstreamParser.MPEG4_VOL, packetBuffer);
										videoHeaderFound = (altHeader != null);
										if (videoHeaderFound) {
											formatLength = videoParser.parseInt(BitstreamParser.MPEG4_VOL, altHeader, BitstreamParser.VOL_LENGTH);
											if (formatLength < 0) formatLength = altHeader.length;
											altHeader[0] = (byte)formatLength;
										}
										continue;
									} else if (pids[3] == 27) { // h264
										// H.264: each packet on the video PID is searched for
										// start codes until an SPS NAL unit with a nonzero
										// reference indicator is found.
										for (int i = 0; i <packetBuffer.length; i+=syncWidth) {
											int pid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);
											if (pid == pids[2] || syncWidth >= 192 && ((((packetBuffer[1] & 0x3F) << 8) | (packetBuffer[2] & 0xFF)) == pids[2])) {
												int lim = i+syncWidth;
												for (int j = i; j < lim-3; j++) {
													if (DSJUtils.MPEGStart(packetBuffer, j)) {
														byte[] captureBuf = videoParser.getHeader(102, packetBuffer, j);
														if (altHeader == null && captureBuf != null && captureBuf[0] != 0x47) {
															int nalFlag = videoParser.parseInt(102, captureBuf, 0, 1, BitstreamParser.AVC_NAL_NRI);
															int nalType = videoParser.parseInt(102, captureBuf, 0, 1, BitstreamParser.AVC_NAL_TYPE);
															int offset = videoParser.parseInt(102, captureBuf, 0, 1, 8002);
															if (nalType == 0x7 && nalFlag != 0) {
																byte[] sps = videoParser.getHeader(106, packetBuffer, offset);
																byte[] sps_pps = videoParser.getHeader(105, packetBuffer, offset + 1);
																DSJUtils.dump(5, "sps_pps ", sps_pps, 0, sps_pps.length);
																
																if (DSEnvironment.getDebugLevel() > 4) videoParser.parseInt(104, sps_pps, 5, sps_pps.length, -1);
																int width = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, BitstreamParser.AVC_WIDTH_MBS);
																int height = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, BitstreamParser.AVC_HEIGHT_MBS);
																int fMbOnly = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8037);
																// Macroblock counts become pixels, and field coding
																// doubles the height. Example: 119 and 33 with the
																// frame-only flag 0 give 120*16 = 1920 by 34*16*2 =
																// 1088.
																videoSize = new int[]{(width+1)<<4, ((height+1)<<4)*(2-fMbOnly)};
																// This one computed size is replaced by 1440x1080.
																if (videoSize[0] == 1888 && videoSize[1] == 2880) {
																	videoSize[0] = 1440; videoSize[1] = 1080;
																}
																
																// A parser value from 1 to 15 is stored in the first
																// byte of both header copies.
																int tarIdx = videoParser.parseInt(104, sps_pps, 5, sps_pps.length, 8060);
																if (tarIdx > 0 && tarIdx < 16) {
																	sps[0] = (byte)tarIdx;
																	sps_pps[0] = (byte)tarIdx;
																}
																
																altHeader = sps;
																formatLength = altHeader.length;
																videoHeaderFound = true;
															}
														}
													}
												}
											}
										}
									}
									continue;
								} else if (aacAudio && !aacHeaderFound) {
									// AAC: the first header on the audio PID gives the profile,
									// the sampling-frequency index and the channel configuration.
									for (int i = 0; i < packetBuffer.length; i+=syncWidth) {
										int pid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);			
										if (pid == pids[4]) {
											try { Thread.currentThread().sleep(2); } catch (Exception e) {}
											byte[] header = audioParser.getHeader(3, packetBuffer, i, i+syncWidth);
											if (header != null) {
												int profile = 1+ audioParser.parseInt(3, header, 0, header.length, 5214); 
												int sampleFrequencyIndex = audioParser.parseInt(3, header, 0, header.length, 5215);
												int channelConfiguration = audioParser.parseInt(3, header, 0, header.length, 5217);
												// Packs them into two bytes: the profile in the top
												// 5 bits, the index across the next 4, and the
												// channels in the 4 after that. Example: profile 2,
												// index 4 and 2 channels give 0x12 and 0x10, so
												// 0x1210.
												pids[6] = (((profile<<3) | (sampleFrequencyIndex>>1)) << 8 ) | (((sampleFrequencyIndex & 1)<<7) | (channelConfiguration<<3));
												pids[7] = 0;
																							
												aacHeaderFound = true;
												if (debugLevel > 4) {
													DSJUtils.dump("aac header", header);
													audioParser.parseInt(3, header, 0, header.length, -1);
													audioHeaderBuf = new byte[4];
													audioHeaderBuf[0] = (byte)((profile<<3) | (sampleFrequencyIndex>>1));
													audioHeaderBuf[1] = (byte)(((sampleFrequencyIndex & 1)<<7) | (channelConfiguration<<3));
													audioParser.parseInt(BitstreamParser.AAC_ASC, audioHeaderBuf, 0, audioHeaderBuf.length, -1);
												}
												break;
											}
										}
									}
									continue;
								} else if (ac3Audio && !ac3HeaderFound) {
									// AC-3 is handled as in the MPEG-2 branch.
									for (int i = 0; i <packetBuffer.length; i+=syncWidth) {
										int pid = ((packetBuffer[i+1] & 0x1F) << 8) | (packetBuffer[i+2] & 0xFF);			
										if (pid == pids[4]) {
											try { Thread.currentThread().sleep(2); } catch (Exception e) {}
											byte[] header = audioParser.getHeader(17000, packetBuffer, i, i+syncWidth);
											if (header != null) {
												DSJUtils.dump(3, "AC3 frame header", header);
												pids[6] = (header[4] & 0xFF)>>6;
												pids[7] =  audioParser.parseInt(17000, header, 0, header.length, 17053);
												ac3HeaderFound = true;
												break;
											}
										}
									}
									continue;
								} else if (!durationScanned) { // duration not yet scanned
									durationScanned = true;
									scanDuration(packetBuffer);
									continue;
								} else if (resolvePrograms && programsResolved < programs.size()) {
									updateProgramStreams(packetBuffer);
									continue;
								} else if (!resetDone) {
									DSJUtils.logln(4, "reset and start");
									fileAccess.seek(startOffset);
									resetDone = true;
									bytesLastRead = 0;
									running = false;
									continue;
								}
							}
							
							// From here blocks are streamed: wait for an active graph, then hand
							// each block to the filter.
							while((graph == null || !graph.getActive()) && !terminated) { Thread.currentThread().sleep(20); }
							// Drops the 4 bytes after each 188; 7 strides of 192 give 7*188 = 1316
							// bytes.
							if (syncWidth != 188) {
								byte[] passBuf = new byte[7*188];
								int passLen = 0;
								for (int i = 0; i <packetBuffer.length; i+=syncWidth) {
									try {
										System.arraycopy(packetBuffer, i, passBuf, passLen, 188);
										passLen += 188;
									} catch (Exception e) {
										System.out.println(i+"  "+passLen+"  "+passBuf.length);
									}
								}
								cjs.putSample(new JSampleBuffer(passBuf, 0,  passBuf.length, -1, sampleCount++, -1, 0));
							} else {
								cjs.putSample(new JSampleBuffer(packetBuffer, 0,  packetBuffer.length, -1, sampleCount++, -1, 0));
							}
							
							updatePcr(packetBuffer);
						
							// Blocks on this thread's monitor while the source is paused and the
							// graph is active.
							synchronized (this) {
								while (!terminated && sourcePaused && graph.getActive()) this.wait();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// A missing file becomes prescanError for openFile; other errors are only logged.
				if (e.toString().indexOf("FileNotFound") != -1) {
					prescanError = DSJException.E_FILE_NOT_FOUND;
				} else {
					DSJUtils.logln(-1, "TSFileSource, prescan: "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Returns the bytes from the first 00 00 01 B5 start code in the block, 8 to 10 of them
	 * depending on the high bits of the next byte, or null if there is none. After more than 100
	 * blocks without one, it returns a fixed 14-byte header so MPEG-2 setup can go on.
	 */
	private byte[] findExtensionHeader(byte[] buffer, int videoPid, int frameNo) {
		if (frameNo > 100) {
			DSJUtils.logln("this is likely mpeg1, using default extension header");
			return new byte[]{0, 0, 1, (byte)0xB5, 0x14, (byte)0x82, 0, 1, 0, 0, 0, 0, 0, 0};// mpeg1 header
		}
		
		int next = 0;
		for (int i = 0; i < buffer.length; i++) {
			if (!isPacketStart(buffer, i)) continue;
			if (buffer[i+3] == (byte)0xB5) {
				if ((buffer[i+4]>>4) == 1) {
					next = 10;
				} else if ((buffer[i+4]>>4) == 2) {
					next = 9;
				} else if ((buffer[i+4]>>4) == 8) {
					next = 8;
				} else {
					next = 10;
				}
			} else {
				continue;
			}

			byte[] ext = new byte[next];
			System.arraycopy(buffer, i, ext, 0, ext.length);

			return ext;
		}
		
		return null;
	}

	/**
	 * Looks for a 00 00 01 B3 start code inside a packet on the video PID (the PID read at the
	 * packet's stride boundary) and returns it up to the next start code with extHeader appended,
	 * or null. extHeader must already be set.
	 */
	private byte[] findSequenceHeader(byte[] buffer, int videoPid) {
		int end;
		for (int i = 0; i < buffer.length - 10; i++) {
			if (!isPacketStart(buffer, i) || (((buffer[i - i % syncWidth + 1] & 0x1F) << 8) | (buffer[i - i % syncWidth + 2] & 0xFF)) != videoPid) continue;
			if (buffer[i+3] == (byte)0xB3) {
		
				// Without a later start code, the length is the fixed part plus 8 bytes for each
				// of the two flag bits; a later start code overrides it.
				end = 8+3;
				
				// quantiser matrix flags
				if ((buffer[i+10] >> 1 & 1) != 0) end+= 8;
				if ((buffer[i+10] & 1) != 0) end+= 8;
				
				for (int ii = i+4; ii < buffer.length; ii++) { // seek for next start code
					if (isPacketStart(buffer, ii)) {
						end = ii-i;
						break;
					}
				}
			
				byte[] seq = new byte[end+extHeader.length];
				System.arraycopy(buffer, i, seq, 0, end);
				System.arraycopy(extHeader, 0, seq, seq.length-extHeader.length, extHeader.length);
			
				return seq;
		
			}
		}
		return null;
	}

	/**
	 * Maps PMT stream types to flags: video 1 or 2 sets mpeg2Stream; 16 (MPEG-4) or 27 (H.264)
	 * sets nonMpeg2Stream and creates the parser; 224 creates only an MPEG-4 parser; 225 to 239
	 * set mpeg2Stream. Audio 15 sets aacAudio, and 129 or 6 sets ac3Audio.
	 */
	private void detectStreamTypes() {
		if (pids[3] == 1 || pids[3] == 2) {
			mpeg2Stream = true;			
		} else if (pids[3] == 16 || pids[3] == 27) {
			nonMpeg2Stream = true;
			if (pids[3] == 16) videoParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
			if (this.pids[3] == 27 && videoParser == null) {
				videoParser = BitstreamParser.createForType(BitstreamParser.AVC);
			}
			// Setting elapsedMs to -timeoutMs doubles the time the current openFile wait allows.
			elapsedMs = -timeoutMs; // extra time
		} else if (pids[3] >= 224 && pids[3] <= 239) {
			if (pids[3] == 224) {
				videoParser = BitstreamParser.createForType(BitstreamParser.MPEG4);
				elapsedMs = -timeoutMs; // extra time
			} else {
				mpeg2Stream = true;	
			}
		}
		if (pids[5] == 15) {
			aacAudio = true;
		} else if (pids[5] == 129 || pids[5] == 6) {
			ac3Audio = true;
		}
	}
	
	/**
	 * Scans the whole file on its own handle and buffer, so neither the shared position nor the
	 * field block changes. The first video PCR becomes firstPcr, each later one updates lastPcr
	 * and lastPos (the position after its block), and duration is their difference. Errors are
	 * swallowed and leave the values as they were.
	 */
	private void scanDuration(byte[] packetBuffer) {
		RandomAccessFile scanAccess = null;
		packetBuffer = new byte[packetBuffer.length];
		try {
			scanAccess = new RandomAccessFile(new File(filePath), "r");
			scanAccess.seek(startOffset);
			int read = 0;
			while(read != -1) {
				read = scanAccess.read(packetBuffer, 0, packetBuffer.length);
				// Packets are walked at the stride, and a short last read stops at its last full
				// packet.
				for (int i = 0; i + 188 <= read; i += syncWidth) {
				int pid = streamParser.parseInt(BitstreamParser.TS_PKT, packetBuffer, i, packetBuffer.length, 508);
				if (pid != pids[2]) continue;
				int val = streamParser.parseInt(BitstreamParser.TS_PKT, packetBuffer, i, packetBuffer.length, 510);
				if (val == -1) continue;
				if (this.firstPcr == -1) {
					firstPcr = val;
					scanAccess.getFilePointer();
				}
				else {
					lastPcr = val;
					lastPos = scanAccess.getFilePointer();
				}
				}
			}
			duration = lastPcr - firstPcr;
		} catch (Exception e) {
		} finally {
			try { if (scanAccess != null) scanAccess.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * Parses, from this block, the PMT of each program that still has no streams. Near the end of
	 * the file it rewinds so the search wraps; the parser is pointed back at the selected PMT
	 * afterwards, because this loop retargets it.
	 */
	private void updateProgramStreams(byte[] packetBuffer) {
		try {
			byte[] pmt;
			MPEGProgram prg;
			for (int i = 0; i < programs.size(); i++) {
				prg = (MPEGProgram)programs.get(i);
				if (prg.getStreams() == null) { 
					streamParser.setParserParameter(BitstreamParser.TS_PMT, prg.getPMT_PID());
					if ((pmt = streamParser.getHeader(BitstreamParser.TS_PMT, packetBuffer)) != null) {
						prg.setStreams(streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS),
										streamParser.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_TYPES));
						programsResolved++;
					}
				}
			}
			if (fileAccess.getFilePointer() >= fileAccess.length()-100) {
				fileAccess.seek(startOffset);
			}
		}catch (Exception e) {}
		streamParser.setParserParameter(BitstreamParser.TS_PMT, pids[0]); //restore TS parser state
	}

	
	/**
	 * Reads the whole playlist file, finds the MPLS tag and a little-endian clip count 65 bytes
	 * past it, then reads clip entries at an 82-byte stride starting 69 bytes past it. Entries not
	 * starting with 'P' are skipped, and the array is trimmed to those found.
	 */
	private PlaylistClip[] readPlaylist(File file) throws Exception {
		FileInputStream fs = new FileInputStream(file);
		
		byte[] mplsData = new byte[fs.available()];
		for (int off = 0; off < mplsData.length; off += fs.read(mplsData, off, mplsData.length-off));
		String basePath = "";
		// Clips are resolved in the BDMV/STREAM folder beside the playlist; with no BDMV in the
		// path, the base is empty.
		if (file.getAbsolutePath().indexOf("BDMV") != -1) {
			basePath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("BDMV")+4)+"/STREAM/";
		}
		int mplsHdr;
		if ((mplsHdr = DSJUtils.findFCC_BE(mplsData, "MPLS")) < 0) throw new DSJException("no MPLS header", DSJException.E_UNKNOWN);
		int plCount = DSJUtils.readInt_LE(mplsData, 65+mplsHdr);
		
		int ofs = 65+4+mplsHdr;
		// Rejects counts larger than the data could hold: with 400 bytes after ofs, at most 400/82
		// + 1 = 5.
		if (plCount < 0 || plCount > (mplsData.length - ofs) / 82 + 1) throw new DSJException("invalid MPLS playlist count", DSJException.E_UNKNOWN);
	
		PlaylistClip[] playlist = new PlaylistClip[plCount];
		
		int found = 0;
		for (; found < playlist.length && ofs < mplsData.length; ofs+= 82) {
			try {
				playlist[found] = new PlaylistClip(basePath, mplsData, ofs);
			} catch (Exception e) {
				continue;
			}
			found++;
		}
		if (found < playlist.length) {
			PlaylistClip[] clips = new PlaylistClip[found];
			System.arraycopy(playlist, 0, clips, 0, found);
			playlist = clips;
		}
		
		int plexHdr;
		if ((plexHdr = DSJUtils.findFCC_BE(mplsData, "PLEX")) > 0) {
			int plexSize = DSJUtils.readInt(mplsData, plexHdr-4);
			readTimecode(mplsData, 31+plexHdr+24);
			for (int i = plexHdr+31+310; i < plexHdr+plexSize; i += 66) {
				readTimecode(mplsData, i);
			}
		}
		
		return playlist;
	}
	
	private static String readTimecode(byte[] data, int at) {
		StringBuffer sb = new StringBuffer();
		int[] time = DSJUtils.readBCD(data, at, 7);
		for (int k = 0; k < time.length; k++) {
			sb.append(String.valueOf(time[k]));
			if (k > 2 && ((k-1)%2 == 0) && k < time.length-1) {
				sb.append(k == 7 ? ", " : ".");
			}
		}
		return sb.toString();
	}
	
	/**
	 * A clip entry: a 'P' marker byte, then a five-character name, opened as that name plus ".MTS"
	 * in basePath.
	 */
	static final class PlaylistClip {
		private String basePath;
		private String fileName;
		
		private PlaylistClip(String baseP, byte[] data, int at) throws Exception {
			if (data[at] != 'P') throw new Exception();
			basePath = baseP; 
			fileName = new String(data, at+1, 5)+".MTS";
		}
		
		static String getFileName(PlaylistClip pc) {
			return pc.fileName;
		}
		
		static String getBasePath(PlaylistClip pc) {
			return pc.basePath;
		}
	}
	
}
