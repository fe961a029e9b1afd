/*
 * Opens an MPEG transport stream file, or the first clip of an AVCHD playlist, and hands it to a
 * compressed source filter in a graph one block of packets at a time. The constructors call
 * openStream, which starts a StreamReader thread and then polls, in 100 ms steps against a shared
 * elapsedMs counter, the flags that thread sets. The thread sets those flags as it finds the
 * packet width, the PAT, the PMT, the codec headers, the duration and any further programs. The
 * thread ends after seeking back to the first packet, so read() then serves playback from the same
 * RandomAccessFile. createGraph packs the PIDs and the collected codec header into the media
 * type's format block, and setSourceTime seeks using the span found by the PCR scan.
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
import de.rennotro.dsj.util.MPEGSource;

import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * mts transport stream source 
 */

public class TSFileSource extends Source implements MPEGSource {
	
	/**
	 * One clip of a playlist: the directory shared by all clips and a file name built from five
	 * bytes of the entry plus the .MTS suffix.
	 */
	final class PlaylistItem {
		private String fileName;
		private String directory;
				
		/**
		 * Throws unless the entry starts with the byte 0x50; parsePlaylist relies on that
		 * exception to skip entries that are not valid play items.
		 */
		private PlaylistItem(String dir, byte[] data, int offset) throws Exception {				
			if (data[offset] != 0x50) 
				throw new Exception(); // invalid play item
			directory = dir;
			fileName = (new String(data, offset+1, 5) + ".MTS");
		}
	}
	
	/**
	 * Background prescan that works through the stream in stages, one buffer per loop pass: packet
	 * width and first sync byte, then PAT, PMT, codec headers, audio headers, duration, other
	 * programs and finally a reset. Each stage ends its pass with continue, so a stage only sees
	 * buffers read after the previous stage finished. All results go into fields of the enclosing
	 * source, which openStream polls from the constructing thread.
	 */
	final class StreamReader extends ChannelReceiver {		
		private TSFileSource tsfs = TSFileSource.this;
		/**
		 * 5000 bytes are handed to the packet-width probe; the same length also decides how many
		 * bytes are skipped afterwards to reach a packet boundary.
		 */
		private byte[] readBuffer = new byte[5000];
		
		StreamReader() {
			super();
			running = true;
		}
		
		@Override
		public final void run() {
			try {
				tsfs.file = new RandomAccessFile(new File(tsfs.filePath), "r");
				
				// syncWidth 0 means the width is still unknown. Any probe result other than 188 or
				// 192 marks the file with -1, which openStream's first wait turns into an
				// exception.
				if (tsfs.syncWidth == 0) {
					tsfs.file.read(readBuffer, 0, readBuffer.length);
					tsfs.syncWidth = tsfs.streamParser.parseInt(50, readBuffer, 0, readBuffer.length, 500);
					if (tsfs.syncWidth != 188 && tsfs.syncWidth != 192) {
						DSJUtils.logln(2, "TSFileSource, syncWidth: "+tsfs.syncWidth);
						tsfs.syncWidth = -1;
						throw new DSJException("Not a transport stream file", -40);
					}
				}
				
				// The parser needs the packet width before any of its later PAT, PMT or PCR
				// lookups.
				tsfs.streamParser.setParserParameter(40, tsfs.syncWidth);
				DSJUtils.logln(2, "TSFileSource, syncWidth: "+tsfs.syncWidth);
				
				// Moves past the probe to the next packet boundary. For 188-byte packets npk is 26
				// and skip is 26*188+188-5000 = 76, leaving the position at 5076 = 27*188; for
				// 192-byte packets skip is 184, leaving 5184 = 27*192.
				int i = 0 , npk = readBuffer.length / tsfs.syncWidth;
				int skip = npk * tsfs.syncWidth + tsfs.syncWidth - readBuffer.length;
				
				while (i++ < skip) tsfs.file.read();	
				
				// The working buffer holds 14 packets: 14*188 = 2632 or 14*192 = 2688 bytes.
				tsfs.buffer = new byte[tsfs.syncWidth == 188 ? 2632 : 2688];
				tsfs.file.read(tsfs.buffer, 0, tsfs.buffer.length);
				
				// find the first sync byte
				if ((tsfs.buffer[0]&0xff) != 0x47) {
					// Looks for the first offset whose byte and the byte one packet later are both
					// 0x47. If no such pair lies in the buffer, the width becomes -1 so openStream
					// fails.
					for (i = 0; i < tsfs.buffer.length-tsfs.syncWidth
							&& !(tsfs.buffer[i] == 0x47 && tsfs.buffer[i+tsfs.syncWidth] == 0x47); i++);
					if (i >= tsfs.buffer.length-tsfs.syncWidth
							|| (i < tsfs.buffer.length-tsfs.syncWidth && tsfs.buffer[i+tsfs.syncWidth] != 0x47)) { 	 
						tsfs.syncWidth = -1;
						throw new DSJException("transport stream sync loss "+i, -40);
					}
					// startOffset is only assigned here, so a buffer that already starts with 0x47
					// keeps offset 0.
					tsfs.startOffset = i;
				}
		
				// Every later pass, rewind and reset goes back to startOffset, the position taken
				// as the first packet.
				tsfs.file.seek(tsfs.startOffset);
				tsfs.lastReadCount = 0;
				
				// Ends when a stage clears running, when a read returns -1 after the PES PIDs are
				// known, or when requestStop is called.
				while (tsfs.running && tsfs.lastReadCount != -1 && !stopRequested) {
					try {
						// openStream sets parsing after choosing a video parser, so the header
						// search restarts from the first packet.
						if (tsfs.parsing) {
							tsfs.file.seek(tsfs.startOffset);
							tsfs.parsing = false;
						}
						tsfs.lastReadCount = tsfs.file.read(tsfs.buffer, 0, tsfs.buffer.length);
						tsfs.bytesRead += tsfs.lastReadCount;
						// End of file before the PES PIDs are known sets the count back to 0 so
						// the loop does not end. It also marks PAT and PMT as found when neither
						// was seen, and zeroes elapsedMs, which restarts the timeout of
						// openStream's current wait.
						if (tsfs.lastReadCount < 0 && !tsfs.pesPidsFound) {
							tsfs.lastReadCount = 0;
							if (!tsfs.patFound && !tsfs.pmtFound) { 
								// end of file reached: let openStream stop waiting for PAT / PMT
								tsfs.patFound = tsfs.pmtFound = true;
							}						
							tsfs.elapsedMs = 0;
						}
						
						if (!tsfs.patFound) {
							byte[] patData = tsfs.streamParser.getHeader(51, tsfs.buffer);
							// The PMT PIDs and program numbers come back as parallel arrays. The
							// first PMT PID becomes the default choice, and one MPEGProgram is
							// recorded per entry.
							if (patData != null) {
								tsfs.programPmtPids = tsfs.streamParser.getIntValues(51, 
										patData, 0, patData.length, 511);
								if (tsfs.programPmtPids != null) {
									tsfs.programNumbers = tsfs.streamParser.getIntValues(51, 
											patData, 0, patData.length, 512);
									if (tsfs.debugLevel > 4)	tsfs.streamParser.parseInt(51, patData, 0, patData.length, -1);
										
									// Parameter 52 tells the parser which PID to treat as the PMT;
									// the PMT and program stages change it while trying programs.
									tsfs.streamParser.setParserParameter(52, tsfs.programPmtPids[0]);
									tsfs.patFound = true;
									// Rewinds so the PMT search also sees packets that came before
									// the PAT.
									tsfs.file.seek(tsfs.startOffset);
									tsfs.pids[0] = tsfs.programPmtPids[0];
									for (i = 0; i<tsfs.programPmtPids.length; i++)
										tsfs.programs.add(new MPEGProgram(tsfs.programNumbers[i], tsfs.programPmtPids[i]));
								}
							}
							continue;
						}
						
						if (!tsfs.pmtFound) {
							byte[] header = null;
							// With a PMT PID requested through the constructor, only that PID is
							// tried. The chosen PID ends up in pids[0]; when nothing matches in
							// this buffer, the stage simply runs again on the next one.
							if (tsfs.requestedPmtPid < 0) {
								// use the first program whose PMT is found, skipping program_info_length 0x7f if there are several
								for (i = 0; i<tsfs.programPmtPids.length; i++) {
									tsfs.streamParser.setParserParameter(52, tsfs.programPmtPids[i]);
									if ((header = tsfs.streamParser.getHeader(52, tsfs.buffer)) != null &&
											(tsfs.programPmtPids.length <= 1 || tsfs.streamParser.parseInt(52, header, 0, header.length, 515) != 0x7f)) {
										tsfs.pids[0] = tsfs.programPmtPids[i];
										DSJUtils.logln(3, "Using program at idx: "+i+", PMT PID: "+tsfs.programPmtPids[i]);
										break;
									}
									// Clearing header keeps a rejected PMT from being used after
									// the loop ends without a match.
									header = null;
								}
							} else {
								tsfs.streamParser.setParserParameter(52, tsfs.requestedPmtPid);
								if ((header = tsfs.streamParser.getHeader(52, tsfs.buffer)) != null) {
									tsfs.pids[0] = tsfs.requestedPmtPid;
								}
							}
							
							if (header != null) {
								tsfs.pmtFound = true;
								if (tsfs.debugLevel > 3) 		tsfs.streamParser.getIntValues(52, 
																	header, 0, header.length, -1);
								// The four arrays are indexed in parallel, one entry per
								// elementary stream.
								tsfs.elementaryPids = tsfs.streamParser.getIntValues(52, 
										header, 0, header.length, 502);
								tsfs.streamTypes = tsfs.streamParser.getIntValues(52, 
										header, 0, header.length, 503);
								tsfs.elementInfoLengths = tsfs.streamParser.getIntValues(52, 
										header, 0, header.length, 506);
								tsfs.formatIdentifiers = tsfs.streamParser.getIntValues(52, 
										header, 0, header.length, 507);
								
								// Classifies each stream. A later video stream overwrites pids[2]
								// and pids[3]. Only the audio stream whose running count equals
								// selectedAudioIndex fills pids[4] and pids[5], so index 1 picks
								// the second audio stream; audioStreamCount grows only for audio
								// types because && short-circuits. A type 0x06 stream tagged HEVC
								// or CVEH counts as video and stores its format identifier as the
								// type.
								for (i = 0; i<tsfs.elementaryPids.length; i++) {
									try {
										if (TSFileSource.isVideoStreamType(tsfs.streamTypes[i])) {
											tsfs.pids[2] = tsfs.elementaryPids[i];
											tsfs.pids[3] = tsfs.streamTypes[i];
										} else if (TSFileSource.isAudioStreamType(tsfs.streamTypes[i]) && tsfs.audioStreamCount++ == tsfs.selectedAudioIndex) {
											tsfs.pids[4] = tsfs.elementaryPids[i];
											tsfs.pids[5] = tsfs.streamTypes[i];
										} else if (tsfs.streamTypes[i] == 0x06 && (tsfs.formatIdentifiers[i] == DSJUtils.subTypeFromFCC("HEVC") || tsfs.formatIdentifiers[i] == DSJUtils.subTypeFromFCC("CVEH"))) {
											tsfs.pids[2] = tsfs.elementaryPids[i];
											tsfs.pids[3] = tsfs.formatIdentifiers[i];
											tsfs.hevc = true;
										}
									} catch( Exception ex) { ex.printStackTrace(); }
								}
								
								// Attaches the parsed streams to the MPEGProgram with the chosen
								// PMT PID and counts it as resolved, so the later program
								// resolution skips it.
								MPEGProgram pro = null;
								for (i = 0; i<tsfs.programs.size(); i++) {
									pro = (MPEGProgram)tsfs.programs.get(i);
									if (pro.getPMT_PID() == tsfs.pids[0]) {
										pro.setStreams(tsfs.elementaryPids, tsfs.streamTypes, tsfs.elementInfoLengths, tsfs.formatIdentifiers);
										tsfs.resolvedPrograms++;
										break;
									}
								}
									
								// pesPidsFound needs a video PID plus an audio PID unless audio is
								// skipped. pidsIdentified holds when each known PID also has a
								// stream type, with audio ignored when skipped.
								tsfs.pesPidsFound = (tsfs.pids[2] > 0 && (tsfs.pids[4] > 0 || tsfs.skipAudio));
								tsfs.pidsIdentified = ((tsfs.pids[2] < 0 || tsfs.pids[3] >= 0) && 
										(tsfs.skipAudio || tsfs.pids[4] < 0 || tsfs.pids[5] >= 0));
								
								// Stream types 0x01 and 0x02 select the MPEG-1/2 path. Types 0x10
								// and 0x1b select the MPEG-4/AVC path, with a type-4 parser for
								// 0x10 and the AVC parser for 0x1b. Setting elapsedMs negative
								// doubles openStream's next wait.
								if (tsfs.pids[3] == 0x01 || tsfs.pids[3] == 0x02) tsfs.mpeg2 = true; 
								else if (tsfs.pids[3] == 0x10 || tsfs.pids[3] == 0x1b) { 
									tsfs.mpeg4Video = true;
									if (tsfs.pids[3] == 0x10) tsfs.mpeg4Parser = BitstreamParser.createForType(4);
									if (tsfs.pids[3] == 0x1b && tsfs.avcParser == null)
										tsfs.avcParser = BitstreamParser.createForType(8);
									tsfs.elapsedMs = -timeoutMs;
								} else if (tsfs.pids[3] >= 0xe0 && tsfs.pids[3] <= 0xef) { 
									// Values 0xe0 to 0xef in the type slot: 0xe0 takes the type-4
									// parser and the doubled wait, the others take the MPEG-2
									// path.
									if (tsfs.pids[3] == 0xe0) {
										tsfs.mpeg4Parser = BitstreamParser.createForType(4);
										tsfs.elapsedMs = -timeoutMs;
									} else tsfs.mpeg2 = true;
								} else if (tsfs.pids[3] == DSJUtils.subTypeFromFCC("HEVC") 
										|| tsfs.pids[3] == DSJUtils.subTypeFromFCC("CVEH")) {
									// HEVC goes down the MPEG-4 path with a type-18 parser. The
									// first time the parser is created, the file is rewound so the
									// header search starts at the first packet.
									tsfs.hevc = true;
									tsfs.mpeg4Video = true;
									if (tsfs.hevcParser == null) {
										tsfs.hevcParser = BitstreamParser.createForType(18);
										try { tsfs.file.seek(tsfs.startOffset); } catch (Exception ex) { }
									}
								}
								
								// Audio type 0x0f selects AAC, and 0x81 or 0x06 selects AC-3. Any
								// other audio type leaves both false, and a known audio PID is
								// then treated as MPEG audio.
								if (tsfs.pids[5] == 0x0f) tsfs.aac = true;
								else if (tsfs.pids[5] == 0x81 || tsfs.pids[5] == 0x06) tsfs.ac3 = true; 
							}
							continue;
						}
						
						// MPEG-2 path, one stage per pass: extension header, sequence header,
						// audio format, duration, other programs, reset.
						if (tsfs.mpeg2) {
							if (!tsfs.seqHeaderFound) {		
								if (tsfs.buffer.length == tsfs.syncWidth) tsfs.buffer = new byte[tsfs.syncWidth*7];
								
								if (!tsfs.extHeaderFound) {
									// ih counts attempts before this one, so from the 102nd pass
									// on a fixed default extension header is used instead of
									// searching.
									int ih = tsfs.extHeaderTries++;
									tsfs.extHeader = null;
									
									if (ih > 100) {
										DSJUtils.logln("this is likely mpeg1, using default extension header");
										tsfs.extHeader = new byte[] {0,0,1,(byte)0xb5,0x14,(byte)0x82,0,1,0,0,0,0,0,0};
									} else for (i=0; i<tsfs.buffer.length; i++) if (isStartCode(tsfs.buffer, i) && (tsfs.buffer[i+3]&0xff) == 0xb5) {
										int vl = 10;
								
										if ((tsfs.buffer[i+4]>>4) == 1) vl = 10;
										else if ((tsfs.buffer[i+4]>>4) == 2) vl = 9;
										else if ((tsfs.buffer[i+4]>>4) == 8) vl = 8;
										
										byte[] eh = new byte[vl];
										System.arraycopy(tsfs.buffer, i, eh, 0, eh.length);
										tsfs.extHeader = eh;
										break;
									}	
									tsfs.extHeaderFound = tsfs.extHeader != null;
									
								} else {								
									tsfs.seqHeader = null;
									int vl;
						
									// Stops 10 bytes before the end so byte i+10 can be read. The
									// length starts at 11 and adds 8 for each of the two low bits
									// set in byte i+10, but is replaced by the distance to the
									// next start code when there is one. For a header at 100 with
									// the next start code at 240, 140 bytes are copied, and the
									// extension header is appended after them.
									for (i=0; i<tsfs.buffer.length-10; i++) if (isStartCode(tsfs.buffer, i) && (tsfs.buffer[i+3]&0xff) == 0xb3) {
										vl = 11;
										if (((tsfs.buffer[i+10]>>1)&1) != 0) vl += 8;
										if ((tsfs.buffer[i+10]&1) != 0) 	vl += 8;
										for (int j=i+4; j<tsfs.buffer.length; j++) if (isStartCode(tsfs.buffer, j)) { vl = j-i; break; }
										byte[] sh = new byte[vl + tsfs.extHeader.length];
										System.arraycopy(tsfs.buffer, i, sh, 0, vl);
										System.arraycopy(tsfs.extHeader, 0, sh, sh.length-tsfs.extHeader.length, tsfs.extHeader.length);
										tsfs.seqHeader = sh;
										break;
									}	
									
									// formatLength covers the sequence header plus the extension
									// header; createGraph copies that many bytes into the format
									// block.
									tsfs.seqHeaderFound = tsfs.seqHeader != null;
									if (tsfs.seqHeaderFound) {
										tsfs.formatLength = tsfs.seqHeader.length;
										int ar = 0;
										// A parsed aspect code of 1 to 3 selects a row of
										// pixelAspects for the media type's extended fields 11 and
										// 12; 0 or larger codes leave them unset.
										if ((ar = tsfs.streamParser.parseInt(2, tsfs.seqHeader, 0, tsfs.seqHeader.length, 1003)) > 0 && ar < 4) {
											tsfs.mediaType.setExtendedField(11, Source.pixelAspects[ar][0]);
											tsfs.mediaType.setExtendedField(12, Source.pixelAspects[ar][1]);
										}
										if (DSEnvironment.getDebugLevel() > 5) try {
											tsfs.streamParser.parseInt(2, tsfs.seqHeader, 0, tsfs.formatLength, -1);
										}
										catch (Exception ex) {  }
									}
								}
								continue;
								
							} else { // seq header found
								if (!tsfs.skipAudio && tsfs.pids[4] > 0) { 
									if (!tsfs.ac3 && !tsfs.mpaFound) {
										byte[] header = null;
										// MPEG audio checks only the first packet of each buffer
										// and takes pids[6] and pids[7] from header bytes 0-1 and
										// 2-3, high byte first.
										if (((tsfs.buffer[1]&0x1f)<<8 | (tsfs.buffer[2]&0xff)) == tsfs.pids[4] && null != (header = tsfs.audioParser.getHeader(30, tsfs.buffer))) {
											tsfs.pids[6] = ((header[0]&0xff)<<8 | (header[1]&0xff)); 
											tsfs.pids[7] = ((header[2]&0xff)<<8 | (header[3]&0xff));
											tsfs.mpaFound = true;
										}
									} else if (tsfs.ac3 && !tsfs.ac3Found) {
										int pid;
										byte[] header = null;
										for (i=0; i<tsfs.buffer.length; i += tsfs.syncWidth) {
											// AC-3 checks every packet of the buffer. It stores
											// the top two bits of header byte 4 in pids[6] and a
											// parsed header value in pids[7].
											if ((pid = (tsfs.buffer[i+1]&0x1f)<<8 | (tsfs.buffer[i+2]&0xff)) == tsfs.pids[4] && null != (header = tsfs.audioParser.getHeader(17000, tsfs.buffer, i, i+tsfs.syncWidth))) {
												DSJUtils.dump(3, "AC3 frame header", header);
												tsfs.pids[6] = ((header[4] & 0xFF)>>6);
												tsfs.pids[7] = tsfs.audioParser.parseInt(17000, header, 0, header.length, 17053);
												tsfs.ac3Found = true;
												break;
											}
										}
									}
									continue;
								} else if (tsfs.duration <= 0 && !tsfs.durationScanned) {
									// scan the file for the first and last PCR of the video PID
									tsfs.durationScanned = true;
									// Uses a second RandomAccessFile so the main file position is
									// left alone. Each buffer whose parsed PID equals the video
									// PID and whose parsed PCR is not -1 counts: the first sets
									// firstPcr, and later ones set lastPcr and endFilePos, the
									// position just after that buffer. With firstPcr 1000 and
									// lastPcr 61000, duration is 60000.
									RandomAccessFile scanFile = null;
									try {
										scanFile = new RandomAccessFile(new File(tsfs.filePath), "r");
										byte[] scanBuffer = new byte[tsfs.buffer.length];
										scanFile.seek(tsfs.startOffset);
										int pid, pcr;
										int r = 0;
										while(r != -1) {
											r = scanFile.read(scanBuffer, 0, scanBuffer.length);
											if ((pid = tsfs.streamParser.parseInt(50, scanBuffer, 0, scanBuffer.length, 508)) == tsfs.pids[2] && (pcr = tsfs.streamParser.parseInt(50, scanBuffer, 0, scanBuffer.length, 510)) != -1) {
												if (tsfs.firstPcr == -1) {
													tsfs.firstPcr = pcr;
													scanFile.getFilePointer();
												}
												else {
													tsfs.lastPcr = pcr;
													tsfs.endFilePos = scanFile.getFilePointer();
												}
											}
										}
										// If fewer than two PCRs were seen, duration stays at or
										// below 0 and the scan is not repeated.
										tsfs.duration = tsfs.lastPcr-tsfs.firstPcr;
									} catch (Exception ex) { }
									// Closed on both the success and the failure path; close
									// errors are ignored.
									try { if (scanFile != null) scanFile.close(); } catch (Exception ex) { }
									continue;
								} else if (tsfs.resolvePrograms && tsfs.resolvedPrograms < tsfs.programs.size()) {
									// resolve other programs while waiting for graph setup
									try {
										MPEGProgram pro = null;
										byte[] header;
										// Tries each program that has no streams yet against the
										// current buffer, counting every one it resolves.
										for (i = 0; i<tsfs.programs.size(); i++) {
											pro = (MPEGProgram)tsfs.programs.get(i);
											if (pro.getStreams() == null) {
												tsfs.streamParser.setParserParameter(52, pro.getPMT_PID());
												if ((header = tsfs.streamParser.getHeader(52, tsfs.buffer)) != null) {
													pro.setStreams(
															tsfs.streamParser.getIntValues(52, header, 0, header.length, 502),
															tsfs.streamParser.getIntValues(52, header, 0, header.length, 503),
															tsfs.streamParser.getIntValues(52, header, 0, header.length, 506),
															tsfs.streamParser.getIntValues(52, header, 0, header.length, 507)
														);
													tsfs.resolvedPrograms++;
												}
											}
										}
										
										// Within 100 bytes of the end, the main file is rewound so
										// the search can continue from the first packet.
										if (tsfs.file.getFilePointer() >= tsfs.file.length()-100) tsfs.file.seek(tsfs.startOffset);
									} catch (Exception ex) { }
									
									// Puts the selected PMT PID back into the parser after the
									// per-program changes above.
									tsfs.streamParser.setParserParameter(52, tsfs.pids[0]);
									continue;
								
								} else if (!tsfs.resetDone) {
									// Last stage: rewinds to the first packet and clears running,
									// which ends the loop and the thread, so read() starts from
									// startOffset.
									DSJUtils.logln(4, "reset and start");
									tsfs.file.seek(tsfs.startOffset);
									tsfs.resetDone = true;
									tsfs.lastReadCount = 0;
									tsfs.running = false;
									continue;
								}									
							}
						
						} else if (tsfs.mpeg4Video) {
							// MPEG-4 path, stage order: video header for type 0x10 or 0x1b, HEVC
							// parameter sets, AAC or AC-3 config, duration, other programs, reset.
							if (!tsfs.hevc && !tsfs.headerFound) {
								if (tsfs.pids[3] == 0x10) {
									tsfs.formatData = tsfs.mpeg4Parser.getHeader(16, tsfs.buffer);
									tsfs.headerFound = tsfs.formatData != null;
									if (tsfs.headerFound) {
										// The parsed length, or the full header length when the
										// parser returns a negative value, is kept in formatLength
										// and also written into byte 0 of formatData.
										tsfs.formatLength = tsfs.mpeg4Parser.parseInt(16, tsfs.formatData, 4323);
										if (tsfs.formatLength < 0) tsfs.formatLength = tsfs.formatData.length;
										tsfs.formatData[0] = (byte)tsfs.formatLength;
									}
								} else if (tsfs.pids[3] == 0x1b) {
									int vh_pos, pid, pid2;
									// Visits every packet of the video PID and every offset in it
									// where DSJUtils.MPEGStart matches. A header whose first byte
									// is not 0x47, with nal_type 7 and a nonzero nal_ref, makes
									// headers 106 and 105 to be read from that spot.
									for (i=0; i<tsfs.buffer.length; i += tsfs.syncWidth) {
										if ((pid = (tsfs.buffer[i+1]&0x1f)<<8 | (tsfs.buffer[i+2]&0xff)) == tsfs.pids[2]
											|| (tsfs.syncWidth >= 192 && (pid2 = (tsfs.buffer[1]&0x3f)<<8 | (tsfs.buffer[2]&0xff)) == tsfs.pids[2])) {
											for (vh_pos = i; vh_pos<i+tsfs.syncWidth-3; vh_pos++)	{ 
												if (DSJUtils.MPEGStart(tsfs.buffer, vh_pos)) {
													byte[] avch = tsfs.avcParser.getHeader(102, tsfs.buffer, vh_pos);
													if (tsfs.formatData == null && avch != null && avch[0] != 0x47) {
														int nal_ref = tsfs.avcParser.parseInt(102, avch, 0, 1, 8000);
														int nal_type = tsfs.avcParser.parseInt(102, avch, 0, 1, 8001);
														int seq_header_start = tsfs.avcParser.parseInt(102, avch, 0, 1, 8002);
														if (nal_type == 0x07 && nal_ref != 0) {
															byte[] avc = tsfs.avcParser.getHeader(106, tsfs.buffer, seq_header_start);
															byte[] avc_pps = tsfs.avcParser.getHeader(105, tsfs.buffer, seq_header_start+1);
															DSJUtils.dump(5, "sps_pps ", avc_pps, 0, avc_pps.length);
															if (DSEnvironment.getDebugLevel() > 4) tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, -1);
	
															int alp_w = tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8035);
															int alp_h = tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8036);
															int frame_mbs_only =  tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8037);		
														
															int cpfl = tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8040);
															// Width is (alp_w+1)*16 and height is
															// (alp_h+1)*16*(2-frame_mbs_only). With alp_w 119,
															// alp_h 67 and frame_mbs_only 1 this gives
															// 1920x1088. When cpfl is above 0, twice the left
															// and right values come off the width, and 2 or 4
															// times the top and bottom values come off the
															// height (4 when frame_mbs_only is 0). A bottom
															// value of 4 thus gives 1088-8 = 1080.
															tsfs.videoSize = new int[] { ((alp_w+1) *16), ((alp_h+1) *16)*(2-frame_mbs_only)};
															// A computed 1888x2880 is replaced by 1440x1080.
															if (tsfs.videoSize[0] == 1888 && tsfs.videoSize[1] == 2880) {
																tsfs.videoSize[0] = 1440;
																tsfs.videoSize[1] = 1080;
															}
															if (cpfl > 0) {
																int cl = 2* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8041);
																int cr = 2* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8042);
																tsfs.videoSize[0] -= cl+cr;
										
																int t, b; 
																if (frame_mbs_only > 0) {
																	t = 2* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8043);
																	b = 2* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8044);
																} else {
																	t = 4* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8043);
																	b = 4* tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8044);
																}
																tsfs.videoSize[1] -= t+b;
															}
															
															int trp;
															// A trp of 1 to 15 is written into byte 0 of both
															// headers and passed to setPixelAspect. A trp of 255
															// passes two further parsed values instead; any
															// other value leaves the aspect unset.
															if ((trp = tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8060)) > 0 && trp < 16) {
																avc[0] = (byte)trp;
																avc_pps[0] = (byte)trp;
																TSFileSource.setPixelAspect(tsfs.mediaType, tsfs.videoSize[0], tsfs.videoSize[1], trp, -1, -1);
															} else if (trp == 255) {
																TSFileSource.setPixelAspect(tsfs.mediaType, tsfs.videoSize[0], tsfs.videoSize[1], trp, 
																	tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8038),
																	tsfs.avcParser.parseInt(104, avc_pps, 5, avc_pps.length, 8039));
															} 
										
															// Once formatData is set, its null check keeps later
															// matches in this loop from replacing it.
															tsfs.formatData = avc;
															tsfs.formatLength = tsfs.formatData.length;

															tsfs.headerFound = true;
														}
													}
												}
											}
										}	
									}
								}
								continue;
							} else if (tsfs.hevc && !tsfs.headerFound) {
								// Each of VPS, SPS and PPS is kept from the first buffer that
								// yields it, so they may come from different passes. The video
								// size is parsed from the SPS, and only VPS and SPS are required
								// before the record is built.
								if (tsfs.vpsHeader == null) {
									tsfs.vpsHeader = tsfs.hevcParser.getHeader(32, tsfs.buffer, 0, tsfs.buffer.length);
								}
								if (tsfs.spsHeader == null) {
									tsfs.spsHeader = tsfs.hevcParser.getHeader(33, tsfs.buffer, 0, tsfs.buffer.length);
									if (tsfs.spsHeader != null) {
										tsfs.videoSize =  new int[] { 
											tsfs.hevcParser.parseInt(3, tsfs.spsHeader, 5, tsfs.spsHeader.length, 8050),
											tsfs.hevcParser.parseInt(3, tsfs.spsHeader, 5, tsfs.spsHeader.length, 8051)
										};	
									}
								} 
								if (tsfs.ppsHeader == null) {
									tsfs.ppsHeader = tsfs.hevcParser.getHeader(34, tsfs.buffer, 0, tsfs.buffer.length);
								}
								
								tsfs.headerFound = tsfs.vpsHeader != null && tsfs.spsHeader != null;
								if (tsfs.headerFound) {
									// The record is six fixed bytes, then for each header a 0xe1
									// byte (byte 5 for the first header), a two-byte length and
									// the header minus its first three bytes, giving 5 plus the
									// full header lengths. With VPS 27, SPS 50 and PPS 10 bytes
									// the offsets run 6+2+24 = 32, +1+2+47 = 82, +1+2+7 = 92,
									// which equals 5+27+50+10.
									tsfs.formatLength = 5;
									tsfs.formatLength += (tsfs.vpsHeader.length-3)+3;
									tsfs.formatLength += (tsfs.spsHeader.length-3)+3;
									if (tsfs.ppsHeader != null) tsfs.formatLength += (tsfs.ppsHeader.length-3)+3;
									
									tsfs.formatData = new byte[tsfs.formatLength];
									tsfs.formatData[0] = 0x1;
									tsfs.formatData[1] = 0x1;
									tsfs.formatData[2] = 0x0;
									tsfs.formatData[3] = (byte)0xba;
									tsfs.formatData[4] = (byte)0xff;
									tsfs.formatData[5] = (byte)0xe1;
									DSJUtils.writeShort((short)(tsfs.vpsHeader.length-3), tsfs.formatData, 6);
									System.arraycopy(tsfs.vpsHeader, 3, tsfs.formatData, 8, tsfs.vpsHeader.length-3);
									int p = 8+(tsfs.vpsHeader.length-3);
									tsfs.formatData[p++] = (byte)0xe1;
									DSJUtils.writeShort((short)(tsfs.spsHeader.length-3), tsfs.formatData, p);
									p+=2;
									System.arraycopy(tsfs.spsHeader, 3, tsfs.formatData, p, tsfs.spsHeader.length-3);
									p+= (tsfs.spsHeader.length-3);
									if (tsfs.ppsHeader != null) {
										tsfs.formatData[p++] = (byte)0xe1;
										DSJUtils.writeShort((short)(tsfs.ppsHeader.length-3), tsfs.formatData, p);
										p+=2;
										System.arraycopy(tsfs.ppsHeader, 3, tsfs.formatData, p, tsfs.ppsHeader.length-3);
									}
									DSJUtils.dump(2, "mp4Data", tsfs.formatData);
								}
								continue;
								
							} else if (tsfs.aac && !tsfs.aacFound) {
								int pid;
								byte[] aac = null;
								// Visits each packet of the audio PID, pausing 2 ms before every
								// header attempt.
								for (i=0; i<tsfs.buffer.length; i += tsfs.syncWidth) {
									if ((pid = (tsfs.buffer[i+1]&0x1f)<<8 | (tsfs.buffer[i+2]&0xff)) == tsfs.pids[4]) {
										try { Thread.sleep(2); } catch (Exception ex) { }
										if (null != (aac = tsfs.audioParser.getHeader(3, tsfs.buffer, i, i+tsfs.syncWidth))) {
											int aacot = 1+tsfs.audioParser.parseInt(3, aac, 0, aac.length, 5214);
											int aacsi = tsfs.audioParser.parseInt(3, aac, 0, aac.length, 5215);
											int aacci = tsfs.audioParser.parseInt(3, aac, 0, aac.length, 5217);
											// Packs aacot (the parsed value plus 1) into the top 5
											// bits, aacsi into the next 4 and aacci into the next
											// 4 of a 16-bit value. For aacot 2, aacsi 4 and aacci
											// 2, the high byte is 16|2 = 0x12 and the low byte is
											// 2<<3 = 0x10, giving 0x1210.
											tsfs.pids[6] = (((aacot<<3) | (aacsi>>1))<<8) | (((aacsi&1)<<7) | (aacci<<3)); 
											tsfs.pids[7] = 0;
											tsfs.aacFound = true;
											if (tsfs.debugLevel > 4) {
												DSJUtils.dump("aac header", aac);
												tsfs.audioParser.parseInt(3, aac, 0, aac.length, -1);
												// aacHeader is only built above debug level 4, for
												// the parser's debug output.
												tsfs.aacHeader = new byte [] { (byte)(aacot<<3 | aacsi>>1), (byte)((aacsi&1)<<7|aacci<<3), 0, 0 };
												tsfs.audioParser.parseInt(2, tsfs.aacHeader, 0, tsfs.aacHeader.length, -1);
											}
											break;
										}
									}
								}
								continue;
							} else if (tsfs.ac3 && !tsfs.ac3Found) {
								int pid;
								byte[] header = null;
								// Same AC-3 extraction as on the MPEG-2 path, with a 2 ms pause
								// per packet of the audio PID.
								for (i=0; i<tsfs.buffer.length; i += tsfs.syncWidth) {
									if ((pid = (tsfs.buffer[i+1]&0x1f)<<8 | (tsfs.buffer[i+2]&0xff)) == tsfs.pids[4]) {
										try { Thread.sleep(2); } catch (Exception ex) { }
										if (null != (header = tsfs.audioParser.getHeader(17000, tsfs.buffer, i, i+tsfs.syncWidth))) {
											DSJUtils.dump(3, "AC3 frame header", header);
											tsfs.pids[6] = ((header[4] & 0xFF)>>6);
											tsfs.pids[7] = tsfs.audioParser.parseInt(17000, header, 0, header.length, 17053);
											tsfs.ac3Found = true;
											break;
										}
									}
								}
								continue;
							} else if (tsfs.duration <= 0 && !tsfs.durationScanned) {
								// scan the file for the first and last PCR of the video PID, as on the MPEG-2 path
								tsfs.durationScanned = true;
								RandomAccessFile scanFile = null;
								try {
									// Same separate-handle PCR scan as on the MPEG-2 path;
									// durationScanned stops the scan from running twice even when
									// duration stays at or below 0.
									scanFile = new RandomAccessFile(new File(tsfs.filePath), "r");
									byte[] scanBuffer = new byte[tsfs.buffer.length];
									scanFile.seek(tsfs.startOffset);
									int pid, pcr;
									int r = 0;
									while(r != -1) {
										r = scanFile.read(scanBuffer, 0, scanBuffer.length);
										if ((pid = tsfs.streamParser.parseInt(50, scanBuffer, 0, scanBuffer.length, 508)) == tsfs.pids[2] && (pcr = tsfs.streamParser.parseInt(50, scanBuffer, 0, scanBuffer.length, 510)) != -1) {
											if (tsfs.firstPcr == -1) tsfs.firstPcr = pcr;
											else {
												tsfs.lastPcr = pcr;
												tsfs.endFilePos = scanFile.getFilePointer();
											}
										}
									}
									tsfs.duration = tsfs.lastPcr-tsfs.firstPcr;
								} catch (Exception ex) { }
								try { if (scanFile != null) scanFile.close(); } catch (Exception ex) { }
								continue;
							} else if (tsfs.resolvePrograms && tsfs.resolvedPrograms < tsfs.programs.size()) {
								// resolve other programs while waiting for graph setup
								try {
									MPEGProgram pro = null;
									byte[] header;
									for (i = 0; i<tsfs.programs.size(); i++) {
										pro = (MPEGProgram)tsfs.programs.get(i);
										if (pro.getStreams() == null) {
											tsfs.streamParser.setParserParameter(52, pro.getPMT_PID());
											if ((header = tsfs.streamParser.getHeader(52, tsfs.buffer)) != null) {
												pro.setStreams(
														tsfs.streamParser.getIntValues(52, header, 0, header.length, 502),
														tsfs.streamParser.getIntValues(52, header, 0, header.length, 503),
														tsfs.streamParser.getIntValues(52, header, 0, header.length, 506),
														tsfs.streamParser.getIntValues(52, header, 0, header.length, 507)
													);
												tsfs.resolvedPrograms++;
											}
										}
									}
									
									// Rewinds the main file near its end so later passes can still
									// meet the missing PMTs.
									if (tsfs.file.getFilePointer() >= tsfs.file.length()-100) tsfs.file.seek(tsfs.startOffset);
								} catch (Exception ex) { }
								
								// Puts the selected PMT PID back into the parser after trying
								// other programs.
								tsfs.streamParser.setParserParameter(52, tsfs.pids[0]);
								continue;
							} else if (!tsfs.resetDone) {
								DSJUtils.logln(4, "reset and start");
								// Rewinds to the first packet and clears running, ending the
								// prescan thread before playback reads.
								tsfs.file.seek(tsfs.startOffset);
								tsfs.resetDone = true;
								tsfs.lastReadCount = 0;
								tsfs.running = false;
								continue;
							}
						}
						// Reached when no stage claimed the pass, for example a stream on neither
						// video path. It polls every 20 ms until a graph is set and active or a
						// stop is requested, and then reads on.
						while (tsfs.graph == null || !tsfs.graph.getActive())	{
							if (stopRequested) break;
							Thread.sleep(20);									
						}
					} catch (Exception e) { 
	// An error in one pass is printed, and the loop goes on with the next read.
	e.printStackTrace();	}
				}
				
			} catch (Exception e) {
				// A missing file is reported through setError(-9); other errors are only logged.
				if (e.toString().indexOf("FileNotFound") != -1) tsfs.setError(-9);
				else DSJUtils.logln(-1, "TSFileSource, prescan: "+e.toString());
			}
		}
	}

	/**
	 * Path of the file the reader opens; for a playlist, the first clip under BDMV/STREAM.
	 */
	private String filePath;

	private DSMediaType mediaType;
	/**
	 * Shared by the reader thread, read(), setSourceTime, createGraph and openPlaylistItem; its
	 * position is the read cursor for all of them.
	 */
	private RandomAccessFile file;
	private DSGraph graph;
	
	private boolean pal = true;
	/**
	 * Progress flags written by the reader thread as its stages complete and read by openStream's
	 * wait loops.
	 */
	private boolean patFound, pmtFound, pesPidsFound, 
					mpeg2, mpeg4Video, hevc, aac, ac3, headerFound, 
					pidsIdentified, extHeaderFound, seqHeaderFound, aacFound, 
					ac3Found, mpaFound, resetDone, durationScanned;
		
	/**
	 * Cleared to end the reader loop: by the reset stage, stopPrescan, keepWaiting and
	 * closeSource.
	 */
	private boolean running = true;
	private boolean skipAudio;
	private boolean resolvePrograms, parsing;

	/**
	 * Limit for each wait in openStream, counted in elapsedMs by 100 ms steps. The reader can set
	 * elapsedMs to 0 or to -timeoutMs to lengthen the wait in progress, and closeSource sets it to
	 * timeoutMs to end it.
	 */
	private long timeoutMs = 10000;
	private long elapsedMs, endFilePos, bytesRead;
	
	/**
	 * syncWidth is 0 while unknown, 188 or 192 once probed, and -1 when the file cannot be used.
	 * formatLength -1 means no codec header, which gives createGraph a 22-byte format block.
	 */
	private int syncWidth = 0, formatLength = -1;
	private int extHeaderTries, lastReadCount;
	/**
	 * Both stay -1 until the PCR scan finds a matching buffer; read() measures sourceTime from
	 * firstPcr.
	 */
	private int firstPcr = -1, 	lastPcr = -1;

	private int debugLevel = DSEnvironment.getDebugLevel();

	/**
	 * requestedPmtPid -1 lets the PMT stage choose a program itself.
	 */
	private int requestedPmtPid = -1, resolvedPrograms;
	private int startOffset = 0;
	/**
	 * playlistIndex is -1 for a single file; otherwise it is the index of the clip being read.
	 */
	private int playlistIndex = -1, audioStreamCount, selectedAudioIndex;
	/**
	 * Static, so it only affects sources opened afterwards; openStream copies it into
	 * selectedAudioIndex.
	 */
	private static int requestedAudioIndex = 0;

	// pids: 0 PMT PID, 2/3 video PID / stream type, 4/5 audio PID / stream type, 6/7 audio format info
	private int[] pids, programPmtPids, programNumbers, videoSize;	

	/**
	 * buffer is reused by every read, and read() returns this same array, so its contents change
	 * with the next call.
	 */
	private byte[] buffer, seqHeader, extHeader, formatData, 
					aacHeader, vpsHeader, spsHeader, ppsHeader;

	private PlaylistItem[] playlistItems;
	private BitstreamParser avcParser, hevcParser, mpeg4Parser;
    
	/**
	 * One MPEGProgram per PAT entry, in PAT order; getPrograms and broadcast work from this list.
	 */
	private Vector programs = new Vector();
	
	private TSNetworkSink networkSink;
	
	/**
	 * Blocks until openStream has finished its prescan, or throws. All eight pid slots start at
	 * -1, meaning unknown.
	 */
	public TSFileSource(String src, PropertyChangeListener pcl) throws Exception { 
		this.containerType = 3;
		this.sampleType = 2;
		this.path = src;
		this.pcl = pcl;			
		pids = new int[8];
		for (int i = 0; i<pids.length; i++) pids[i] = -1;		
		streamParser = BitstreamParser.createForType(2);	
		audioParser = BitstreamParser.createForType(3);	
		openStream(src);
	}
	
	public TSFileSource(String src, MPEGProgram program, int options, PropertyChangeListener pcl) throws Exception { 
		this.containerType = 3;
		this.sampleType = 2;
		this.path = src;
		this.pcl = pcl;			

		// Option bit 0x800 skips audio, and bit 0x10 makes openStream wait until the streams of
		// every program are resolved.
		skipAudio = (options & 0x800) != 0;
		resolvePrograms = (options & 0x10) != 0;
		
		pids = new int[8];
		for (int i = 0; i<pids.length; i++) pids[i] = -1;
		streamParser = BitstreamParser.createForType(2);	
		audioParser = BitstreamParser.createForType(3);	
		// A given program pins the PMT PID, so the PMT stage tries only that one.
		if (program != null) {
			this.requestedPmtPid = program.getPMT_PID();
			this.pids[0] = requestedPmtPid;
		}
		openStream(src);
	}

	@Override
	public DSGraph createGraph(int options) {
		return createGraph(options, null, null);
	}
	
	@Override
	public DSGraph createGraph(int options, DSFilterInfo renderer, DSFilterInfo sink) {
		// Returns null while no PMT PID is known. A renderer or sink named none is left out, and a
		// failing add is reported as error -12.
		if (pids[0] < 0) return null;
		DSGraph graph = DSGraph.createFilterGraph(options, pcl);
		if (renderer != null && !renderer.getName().equalsIgnoreCase("none")) 
			try { graph.addFilterToGraph(renderer); } catch (Exception e) { notifyError(-12, 12); }
		if (sink != null && !sink.getName().equalsIgnoreCase("none")) 
			try { graph.addFilterToGraph(sink); }  catch (Exception e) { notifyError(-12, 12); }
		
		return createGraph(graph);	
	}	
	
	public DSGraph createGraph(DSGraph graph) {
		this.graph = graph;
		// Starts from 720 by 576 (or 480) video at 25 (or 29.97) frames and a data size of 1316,
		// seven 188-byte packets. Width and height are replaced below when a header supplied them.
		mediaType.configureVideoType(720, pal ? 576 : 480, 24, pal ? 25.0f : 29.97f);
		mediaType.setDataSize(1316);
		// The first 16 bytes hold the eight pid slots as 16-bit values, high byte first, so -1
		// becomes ff ff. With skipAudio, slots 4 and 5 stay zero because h still advances. The
		// codec header follows at byte 16.
		byte[] formatBlock = new byte[formatLength < 0 ? 22 : 16+formatLength];
		int i = 0, h = 0;
		for (i = 0, h = 0; i<pids.length; i++, h+=2) {
			if (skipAudio && (i == 4 || i == 5)) continue;
			formatBlock[h] = (byte)(pids[i]>>8);
			formatBlock[h+1] = (byte)pids[i];
		}
		mediaType.setFormatBlock(formatBlock);
		
		// An MPEG-2 sequence header takes precedence over formatData; the width and height are
		// parsed from it.
		if (seqHeader != null) {
			System.arraycopy(seqHeader, 0, formatBlock, 16, formatLength);
			try { 
				mediaType.setWidth(streamParser.parseInt(2, seqHeader, 0, formatLength, 1000)); 
				mediaType.setHeight(streamParser.parseInt(2, seqHeader, 0, formatLength, 1001)); 
			} catch (Exception ex) { }
		} else if (formatData != null) {
			System.arraycopy(formatData, 0, formatBlock, 16, formatLength);
			if (videoSize != null) {
				mediaType.setWidth(videoSize[0]);
				mediaType.setHeight(videoSize[1]);
			}
		}
		
		// cjs is the filter that pulls data through read(); it also listens to the graph's
		// property changes.
		cjs = this.graph.insertCompressedSourceFilter(2, mediaType, this);
		this.graph.addPropertyChangeListener(cjs);
		if (pcl != null) this.graph.addPropertyChangeListener(pcl);
		this.filters = new CompressedJavaSource[] {cjs};
		this.graph.setupComplete();
		
		// Rewinds so playback starts at the first packet wherever prescan left the file.
		try { file.seek(this.startOffset); } catch (Exception e) { }

		return this.graph;
	}
	
	@Override
	public void closeSource(boolean immediate) {
		// Setting elapsedMs to timeoutMs ends any wait loop still running in openStream. The
		// reader is stopped before the filter is shut down and the file is closed.
		elapsedMs = timeoutMs; 
		running = false;
		try { streamReader.requestStop(); } catch (Exception e) { }
		try { cjs.shutDown(immediate); } catch (Exception e) { }
		sendEvent(12);
		try { file.close(); } catch (Exception e) { }
	}

	@Override
	public DSMediaType[] getMediaTypes() {
		if (mediaType != null) return new DSMediaType[] { mediaType };
		return null;
	}
	
	public static void setAudioStreamIndex(int idx) {
		requestedAudioIndex = idx;
	}
	// ***--- TSFileSource specific methods ---***---
	private void openStream(String uri) throws Exception {
		selectedAudioIndex = requestedAudioIndex;
		try {
			// Takes the name after the last '/' or, when the path has no '/', after the last
			// backslash. A folder named AVCHD is redirected to its playlist, and any .mpl path is
			// parsed and replaced by the first clip under BDMV/STREAM. Failures are logged, and
			// the path is then opened as it stands.
			String fileName = uri.substring(uri.lastIndexOf(uri.indexOf("/") != -1 ? "/" : "\\")+1, uri.length());		
			if (fileName.equalsIgnoreCase("AVCHD")) {
				uri += "/BDMV/PLAYLIST/00000.MPL";
			}
			if (uri.toLowerCase().indexOf(".mpl") != -1) {
				playlistItems = parsePlaylist(new File(uri));
				playlistIndex = 0;
				uri = uri.substring(0, uri.indexOf("BDMV")+4)+"/STREAM/"+playlistItems[0].fileName;
			}
		} catch (Exception e) {
			DSJUtils.logln(-1, "error reading AVCHD paths "+e.toString());
		}
		
		DSJUtils.logln(4, "opening "+uri);
		mediaType = new DSMediaType(2, 125, 3);
		this.filePath = uri;
		
		// A new reader is started unless one exists and running is still set.
		if (streamReader == null || !running) {
			streamReader = new StreamReader();
			streamReader.start();
		}
		boolean prescanDone = false;
		// First wait, for PAT and PMT or the timeout. A syncWidth of -1 from the reader throws at
		// once, and a nonzero errorCode leaves the loop without prescanDone, which throws below.
		do	{
			if ((patFound && pmtFound) || elapsedMs >= timeoutMs) { prescanDone = true; break; }
			else if (syncWidth < 0) throw new DSJException("Not a transport stream file", -40);
			
			try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }	
		} while (errorCode == 0);

		if (!prescanDone) throw new DSJException("TSFileSource, error on prescan: "+errorCode, errorCode);
			
		elapsedMs = 0; 
		// Second wait, for the PES PIDs. Afterwards the flag is relaxed to any known video or
		// audio PID, or skipAudio.
		while (!pesPidsFound && elapsedMs < timeoutMs) {
			try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }	
		}
		pesPidsFound = pids[2] > 0 || pids[4] > 0 || skipAudio;

		if (!pesPidsFound) {
			stopPrescan();
			throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs, bytes read: "+bytesRead, -1);
		}
		elapsedMs = 0; 
		// Third wait, for the stream types. On timeout, a known video or audio PID is enough to
		// continue.
		while (!pidsIdentified && elapsedMs < timeoutMs) {
			try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }	
		}
		if (elapsedMs >= timeoutMs) {
			if (pids[2] > 0 || pids[4] > 0) pesPidsFound = true;
			else {
				stopPrescan();
				throw new DSJException("TSFileSource: timeout! Could not determine PES PIDs", -1);
			}
		}

		// MPEG-2 waits for the sequence header but goes on without it once the timeout passes.
		if (mpeg2) {
			if (!seqHeaderFound) {
				DSJUtils.logln("TSFileSource: found MPEG2 stream, waiting for sequence header");
				elapsedMs = 0; 
				while (!seqHeaderFound && elapsedMs < timeoutMs) {
					try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
				}
			}
		}

		if (mpeg4Video) {
			// Rewinds and sets parsing, which also makes the reader rewind, so the header search
			// covers the stream from the first packet. elapsedMs is not reset first, so this wait
			// continues from the previous count unless the reader lengthened it.
			file.seek(startOffset);
			DSJUtils.logln(1, "TSFileSource: found non MPEG2 stream types, reading bitstream");
			if (!hevc) {
				if (pids[3] == 0x10 && mpeg4Parser == null) mpeg4Parser = BitstreamParser.createForType(4);
				if (pids[3] == 0x1b && avcParser == null) avcParser = BitstreamParser.createForType(8);
				parsing = true;
				while (!headerFound && elapsedMs < timeoutMs) {
					try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
				}	
				if (!keepWaiting(headerFound)) throw new DSJException("TSFileSource: TIMEOUT! video_object_layer / SPS info not found", -1240);
			} else {
				if (hevcParser == null) hevcParser = BitstreamParser.createForType(18);
				parsing = true;
				while (!headerFound && elapsedMs < timeoutMs) {
					try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
				}	
				if (!keepWaiting(headerFound)) throw new DSJException("TSFileSource: TIMEOUT! HEVC decoder configuration record not found", -1240);
			}
			
			elapsedMs = 0;

			// MPEG audio on the MPEG-4 path waits a quarter of the timeout, 2500 ms by default.
			// After that it falls back to fixed values in pids[6] and pids[7].
			if (pids[4] > 0 && !aac && !ac3) {
				DSJUtils.logln(1, "TSFileSource: waiting for mpa header");
				while (!mpaFound && elapsedMs < timeoutMs/4) {
					try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
				}
				if (!mpaFound) {
					DSJUtils.logln(1, "TSFileSource: no mpa header, using defaults");
					pids[6] = 0xfffa;
					pids[7] = 5189;
					mpaFound = true;
				}
			}
		}	
						
		// AAC and AC-3 replace the audio parser with type 5 or 17 before waiting; a timeout
		// without the header throws.
		if (aac && !skipAudio) {
			file.seek(startOffset);
			audioParser = BitstreamParser.createForType(5);
			while (!aacFound && elapsedMs < timeoutMs) {
				try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
			}	
			if (!keepWaiting(aacFound)) throw new DSJException("TSFileSource: TIMEOUT! AAC headers not found", -1240);
			elapsedMs = 0;
		}
		if (ac3 && !skipAudio) {
			file.seek(startOffset);
			audioParser = BitstreamParser.createForType(17);
			while (!ac3Found && elapsedMs < timeoutMs) {
				try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
			}	
			if (!keepWaiting(ac3Found)) throw new DSJException("TSFileSource: TIMEOUT! AC3 headers not found", -1240);
			elapsedMs = 0;
		}
		
		// Waits until every PAT program has streams or the timeout passes, then clears the flag so
		// the reader's resolution stage is skipped.
		if (resolvePrograms) {
			DSJUtils.logln(1, "TSFileSource: resolving additional programs");
			while (resolvedPrograms < programs.size() && elapsedMs < timeoutMs) {
				try { elapsedMs += 100; Thread.currentThread().sleep(100); } catch (InterruptedException e) { }
			}
			resolvePrograms = false;
		}
		
		// read() fills a 2632-byte buffer, 14 packets of 188 bytes, because for 192-byte packets
		// it drops the 4 bytes after each packet.
		buffer = new byte[2632];
		if (pesPidsFound || pidsIdentified) {
			DSJUtils.logln(2, "basic TS params: ");
			DSJUtils.logln(2, "PMT: "+DSJUtils.decHex(pids[0]));						
			DSJUtils.logln(2, "video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));						
			DSJUtils.logln(2, "audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));						
		}
	}

	public int getPMT_PID() {
		return pids[0];
	}
	
	/**
	 * Video and audio PIDs, with -1 where none was found; getStreamTypes returns the matching
	 * types in the same order.
	 */
	public int[] getProgramPIDs() {
		return new int[] { pids[2], pids[4] };
	}
	
	public int[] getStreamTypes() {
		return new int[] { pids[3], pids[5] };
	}

	public MPEGProgram[] getPrograms() {
		// Copies the program list into a new array.
		MPEGProgram[] temp = new MPEGProgram[programs.size()];
		programs.copyInto(temp);
		return temp;
	}

	// *--- multiplex networking***---
	public void broadcast(String ip, MPEGProgram[] select, int mode) throws Exception {
		// Creates the network sink on the first call and reconfigures it on later ones; read()
		// forwards each filled buffer to it. Exceptions are printed, not thrown.
		try {
			if (networkSink == null)
				networkSink = new TSNetworkSink(graph, ip, select, mode); 
			else 
				networkSink.reconfigure(ip, select, mode); 
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	/**
	 * Used when openStream gives up: ends the reader loop and closes the file.
	 */
	private void stopPrescan() {
		running = false;
		try { streamReader.requestStop(); } catch (Exception e) { }
		try { file.close(); } catch (Exception e) { }
	}
	
	// returns false (and stops reading) when the timeout has elapsed without the awaited result
	private boolean keepWaiting(boolean test) {
		if (elapsedMs >= timeoutMs && !test) {
			running = false;
			if (pesPidsFound || pidsIdentified) {
				DSJUtils.logln("basic TS params: ");
				DSJUtils.logln("PMT: "+DSJUtils.decHex(pids[0]));						
				DSJUtils.logln("video PID: "+DSJUtils.decHex(pids[2])+", streamtype: "+DSJUtils.decHex(pids[3]));						
				DSJUtils.logln("audio PID: "+DSJUtils.decHex(pids[4])+", streamtype: "+DSJUtils.decHex(pids[5]));						
			}
			return false;
		}
		return true;
	}

	@Override
	public byte[] read() {
		try {
			int i, pid, pcr, sc = 0;
			// For 192-byte packets, reads 188 bytes at a time and skips the following 4, so 14
			// packets consume 2688 file bytes. A read returning -1 ends the fill.
			if (syncWidth != 188) {
				for (int rb = 0; rb < buffer.length && sc != -1; rb += 188) {
					try { 
						sc = file.read(buffer, rb, 188);
						file.seek(file.getFilePointer()+4); 
					} catch (IOException e) { break; }
				}
			} else file.read(buffer, 0, buffer.length);

			// resync to the first sync byte
			if ((buffer[0]&0xff) != 0x47) {
				// Stops at the first offset where that byte or the byte one packet later is 0x47.
				// It moves the rest of the buffer to the front and refills the last i bytes from
				// the file.
				for (i = 0; buffer[i] != 0x47
							&& i < (buffer.length-syncWidth) && buffer[i+syncWidth] != 0x47; i++);
				System.arraycopy(buffer, i, buffer, 0, buffer.length-i);
				file.read(buffer, buffer.length-i, buffer.length-(buffer.length-i));
			}
			
			// Streams with fewer than two programs pause 1 ms per read.
			if (programPmtPids.length < 2) {
				try { Thread.currentThread().sleep(1); } catch (Exception ie) { }
			}

			// When this buffer yields a PCR for the video PID, sourceTime becomes that PCR minus
			// firstPcr.
			if ((pid = streamParser.parseInt(50, buffer, 0, buffer.length, 508)) == pids[2] 
					&& (pcr = streamParser.parseInt(50, buffer, 0, buffer.length, 510)) != -1) {
				sourceTime = pcr - firstPcr;
			}
			// At end of file, a playlist moves to the next clip and reads again; after the last
			// clip it starts over at clip 0 if the graph loops. A single file rewinds to
			// startOffset when looping. Otherwise null ends the stream.
			if (file.getFilePointer() >= file.length()) {
				try { Thread.currentThread().sleep(50); } catch (InterruptedException e) { }
				if (playlistIndex >= 0) {
					if (playlistIndex++ < playlistItems.length-1) {
						openPlaylistItem(playlistIndex);
						try { Thread.currentThread().sleep(50); } catch (InterruptedException e) { }
						return read();
					} else {
						if (graph.getLoop()) {
							playlistIndex = 0;
							openPlaylistItem(playlistIndex);
							try { Thread.currentThread().sleep(50); } catch (InterruptedException e) { }
							return read();
						}
						return null;
					}
				}
				if (graph.getLoop()) file.seek(startOffset);
				else return null;
			}
			if (networkSink != null) networkSink.sampleReceived(new JSampleBuffer(buffer, 0, buffer.length, 0, 0, 0, 0));
		} catch(Exception e) {
			// Any failure sleeps 50 ms and returns null.
			try { Thread.currentThread().sleep(50); } catch (InterruptedException e1) { }
			return null;
		}	
		
		return buffer;
	}

	@Override
	public void setSourceTime(int milis) {
		// Maps a time to a byte position by proportion. With milis 15000 and duration 60000 the
		// fraction is 0.25, and with endFilePos 40000000 the seek goes to 10000000. Bytes are then
		// skipped up to the next 0x47, which becomes byte 0 of the refilled buffer.
		float fraction = (float)milis/duration; // duration == lastPcr - firstPcr
		try {
			filters[0].flushBuffers(milis);
			file.seek((long)(endFilePos*fraction));
			while(file.read() != 0x47);
			buffer[0] = 0x47;
			file.read(buffer, 1, buffer.length-1);
			sourceTime = milis;
		} catch (Exception e) { e.printStackTrace(); }
	}

	@Override
	public int getSourceTime() {
		return sourceTime;
	}

	private static boolean isStartCode(byte[] data, int off) {
		// True when off has at least three bytes after it and the bytes there are 00 00 01.
		if (off < data.length-3 && data[off] == 0 && data[off+1] == 0 && data[off+2] == 1) return true;
		return false;
	}
	
	private void openPlaylistItem(int index) {
		try {
			file.close();
			DSJUtils.logln(4, "opening next playlist item "+index);
			// Swaps the shared file for the clip at index and leaves the position on its first
			// 0x47 byte, ready for read().
			file = new RandomAccessFile(new File(playlistItems[index].directory+"/"+playlistItems[index].fileName), "r");					
			while(file.read() != 0x47);
			file.seek(file.getFilePointer()-1);
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	private PlaylistItem[] parsePlaylist(File playListFile) throws Exception {
		// Reads the whole playlist, sizing the array by available(). Clips are looked up in the
		// STREAM folder beside BDMV.
		FileInputStream fin = new FileInputStream(playListFile);
		byte[] b = new byte[fin.available()];
		int pos = 0;
		while (pos < b.length) pos += fin.read(b, pos, b.length-pos);							
		String dir = "";		
		if (playListFile.getAbsolutePath().indexOf("BDMV") != -1) dir = playListFile.getAbsolutePath().substring(0, playListFile.getAbsolutePath().indexOf("BDMV")+4)+"/STREAM/";
		int idx = DSJUtils.findFCC_BE(b, "MPLS");
		if (idx < 0) throw new DSJException("no MPLS header", -1);
		
		// The play item count is read with readInt_LE 65 bytes past the MPLS marker. It must lie
		// between 0 and length/82+1, so a 1000-byte file allows at most 13 items.
		int num_play_items = DSJUtils.readInt_LE(b, idx+61+4);
		if (num_play_items < 0 || num_play_items > b.length / 82 + 1) throw new DSJException("invalid play item count", -1);
		PlaylistItem[] fileEntries = new PlaylistItem[num_play_items];
		// Entries start 69 bytes past the marker and are 82 bytes apart: idx+69, idx+151, idx+233
		// and so on.
		pos = idx+65+4;
		
		// an entry is only counted when it is a valid play item
		int count = 0;
		// An invalid entry is skipped but still advances pos by 82. The array is trimmed to the
		// valid count, and having no valid entry throws.
		while (count < fileEntries.length && pos >= 0 && pos + 6 <= b.length) {
			try { fileEntries[count] = new PlaylistItem(dir, b, pos); count++; } catch (Exception e) { }
			pos += 82;
		}
		if (count == 0) throw new DSJException("no valid play items", -1);
		if (count < fileEntries.length) {
			PlaylistItem[] found = new PlaylistItem[count];
			System.arraycopy(fileEntries, 0, found, 0, count);
			fileEntries = found;
		}
		
		int pidx = -1;
		if ((pidx = DSJUtils.findFCC_BE(b, "PLEX")) > 0) {
			int afl = DSJUtils.readInt(b, pidx-4);
			int aux_pos = pidx + 50 + 5;
			readBcdValue(b, aux_pos);  
			aux_pos = pidx+336+5;
			while (aux_pos < afl+pidx) {
				readBcdValue(b, aux_pos);
				aux_pos += 66;
			}
		} 
		
		return fileEntries;
	}
	
	/**
	 * Joins the BCD values as digits, adding a separator only after odd indices from 3 up to the
	 * second-last. For seven values 1 to 7 the result is 1234.56.7.
	 */
	private static String readBcdValue(byte[] data, int pos) {
		StringBuffer sb = new StringBuffer();
		int[] vals = DSJUtils.readBCD(data, pos, 7);
		for (int i = 0; i<vals.length; i++) {
			sb.append(String.valueOf(vals[i]));
			if (i > 2 && (i-1)%2 == 0 && i < vals.length-1) sb.append(i == 7 ? ", " : ".");
		}
		return sb.toString();
	}
}
