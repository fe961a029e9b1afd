/*
 * Reads a fragmented MP4 stream on a background thread and feeds its samples into the video and
 * audio filters inherited from MPEG4Source. The reader walks top-level boxes. A moov sets the time
 * scale, duration and tracks. Each moof rebuilds the per-track sample tables, and the following
 * mdat is cut into samples by those tables, video first and then audio. queueSample stamps each
 * sample with a time derived from running sample counts and puts the stored parameter-set sample
 * ahead of key frames; when a filter throws, samples wait in startupBuffer. When a segment's boxes
 * end, the reader asks the HttpSegmentSource for the next segment, and a negative answer sends
 * end-of-stream samples.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The sample tables are valid only between a moof and the mdat that follows it: parseMoof fills
 * them and the mdat branch of the reader consumes them.
 */
final class MP4FragSource extends MPEG4Source {

	private HttpSegmentSource psrc;
	private FragmentReader fr;
	/**
	 * Holds either one whole non-mdat box, header included, or one media sample at a time;
	 * parseMoof replaces it with a larger array when a table lists a bigger sample.
	 */
	private byte[] buffer = new byte[65536];
	private FileOutputStream fos;

	/**
	 * Samples delivered from the current mdat, per track; reset to zero at the start of each mdat.
	 */
	private int videoSampleCount,  audioSampleCount;
	/**
	 * Running sample indices across all fragments, used as the index of each JSampleBuffer.
	 */
	private int videoSampleIndex,  audioSampleIndex;
	/**
	 * Sample counts of all finished fragments, not times; time stamps multiply them by a
	 * per-sample duration.
	 */
	private int audioDuration,  videoDuration;
	private int maxSampleSize;
	/**
	 * All bits set means the non-sync bit 0x10000 is set, so no first key frame is assumed until a
	 * trun supplies this field.
	 */
	private int firstSampleFlags = 0xffffffff;
	/**
	 * True until the first key frame; while true, each video sample gets flag 4.
	 */
	private boolean syncPending = true;
	/**
	 * Video sample duration in milliseconds; nothing shown changes it, so video times assume 25
	 * samples per second.
	 */
	private int frameDuration = 40;
	private int timeScale = 1000;
	protected boolean endOfStream;

	/* sample tables from the trun boxes of the last moof, per track (0 video, 1 audio) */
	private int[][] sampleSizes = new int[2][];
	/* per-sample flags from the trun boxes, if present */
	private int[][] sampleCtsOffsets = new int[2][];


	/**
	 * Fragmented MP4 source.
	 * @param psrc
	 * @throws Exception
	 */
	MP4FragSource(HttpSegmentSource psrc, InputStream fin, int options, int btime, PropertyChangeListener pcl) throws Exception {
		super(options, pcl);
		String name = "dsj_MP4FragSource (" + DSEnvironment.getJarVersion() + ")";
		sourceType = 9;
		this.pcl = pcl;
		this.flags = options;
		srcInstance = this;
		this.psrc = psrc;
		// Minimum buffer time defaults to 4000 ms when btime is zero or negative; the reader
		// throttles against it.
		setMinBufferTime(btime > 0 ? btime : 4000);
		if(fin instanceof BufferedInputStream) bufIn = (BufferedInputStream)fin;
		else bufIn = new BufferedInputStream(fin);
		fr = new FragmentReader(bufIn);
		// Parsing starts at once on a new thread, so tracks and media types from parseMoov appear
		// asynchronously.
		new Thread(fr).start();			
	}


	/**
	 * Duration comes from the segment source, not from the mvhd value parsed into duration.
	 */
	public final int getSourceDuration() {
		return psrc.getSourceDuration();
	}

	/**
	 * Seeking is delegated to the segment source; any exception it throws is dropped.
	 */
	public final void setSourceTime(int millis) {
		try { psrc.setSourceTime(millis); } catch (Exception e) {}
	}

	public final int getSourceTime() {
		// Keeps the largest of sourceTime and all filter times, so this method never lowers the
		// value.
		for(int i = 0; i<filters.length; i++) sourceTime = Math.max(sourceTime, filters[i].getTime());
		return sourceTime;
	}

	final int bufferLevel() {
		// Counts queued samples, not bytes or milliseconds.
		return startupBuffer.size();
	}

	protected static void init() {}


	/**
	 * Reads the fragment duration from mehd and each trex default set, storing none of them.
	 */
	private static void parseMvex(byte[] buf, int o, int l) { 
		DSJUtils.dump(7, "MVEX ", buf, o, l);
		// The search yields the type field; the box starts four bytes earlier at its size field.
		int mehdOff = DSJUtils.findFCC_BE(buf, "mehd") - 4;
		int mehdSize = 0;
		int frmDur = 0;

		if(mehdOff > 0) {
			mehdSize = DSJUtils.readInt(buf, mehdOff);
			byte version = buf[mehdOff+8];
			int flags = DSJUtils.readInt(buf, mehdOff+9, 3);
			// Version 0 stores the fragment duration in 4 bytes, version 1 in 8; the long is
			// narrowed to int.
			frmDur = (int)DSJUtils.readLong(buf, mehdOff+12, version == 0 ? 4 : 8);
		}

		/* can be multiple trex boxes; their defaults are read but not used */
		int toff = mehdOff > 0 ? mehdOff + mehdSize : 8;

		while(toff < o+l && (toff = DSJUtils.findFCC(buf, toff, "trex", true) - 4) >= 0) {
			int size = DSJUtils.readInt(buf, toff);
			int flags = DSJUtils.readInt(buf, toff+9, 3);
			int trackID = DSJUtils.readInt(buf, toff+12);
			int dfltSDIX = DSJUtils.readInt(buf, toff+16);
			int dfltSDur = DSJUtils.readInt(buf, toff+20);
			int dfltSize = DSJUtils.readInt(buf, toff+24);
			toff += 28;
		}
	}



	/**
	 * Reads the sample sizes (and sample flags, if present) of a trun box into the track's tables.
	 * @return total size of the samples, or -1 if the table holds no per-sample values or is invalid
	 */
	private int readSampleTable(int trackIdx, byte[] trun, int off, int scount, int flags) {
		// Each optional per-sample field adds four bytes to an entry: 0x100 duration, 0x200 size,
		// 0x400 flags, 0x800 composition offset; flags 0x300 give 8-byte entries.
		int stride = 0;
		if((flags & 0x100) != 0) stride += 4;		
		if((flags & 0x200) != 0) stride += 4;
		if((flags & 0x400) != 0) stride += 4;
		if((flags & 0x800) != 0) stride += 4;
		// Without per-sample sizes the mdat cannot be split, and this return also keeps a zero
		// stride out of the division below.
		if((flags & 0x200) == 0) {
			return -1;
		}
		// Rejects counts whose entries would run past the array; e.g. off 100 and stride 8 in a
		// 65536-byte buffer allow at most 8178 samples.
		if(scount < 0 || off < 0 || scount > (trun.length - off - 8) / stride) {
			DSJUtils.logln(3, "error reading size table, sample count: " + scount);
			return -1;
		}

		sampleSizes[trackIdx] = new int[scount];
		// This array exists only if the trun carries per-sample flags; the reader then tests each
		// sample instead of firstSampleFlags.
		sampleCtsOffsets[trackIdx] = (flags & 0x400) != 0 ? new int[scount] : null;

		int total = 0;
		int tableOff = off;
		for(int k = 0; k<scount; k++) {
			// Fields appear in flag order, so the size sits after a four-byte duration when one is
			// present.
			sampleSizes[trackIdx][k] = DSJUtils.readInt(trun, tableOff + (((flags & 0x100) != 0) ? 4 : 0));
			// A size outside 1..1000000 drops this track's size table, so the next mdat delivers
			// no samples for it.
			if(sampleSizes[trackIdx][k] <= 0 || sampleSizes[trackIdx][k] > 1000000) {
				DSJUtils.logln(3, "error reading size table: " + sampleSizes[trackIdx][k]);
				sampleSizes[trackIdx] = null;
				return -1;
			}
			// Flags follow the size: at +8 with a duration field, at +4 without.
			if((flags & 0x400) != 0) sampleCtsOffsets[trackIdx][k] = DSJUtils.readInt(trun, tableOff + (((flags & 0x100) != 0) ? 8 : 4));

			// maxSampleSize spans all tracks and fragments and never shrinks.
			maxSampleSize = Math.max(maxSampleSize, sampleSizes[trackIdx][k]);
			total += sampleSizes[trackIdx][k];
			tableOff += stride;
		}
		DSJUtils.logln(7, "total size " + total + " max sample size: " + maxSampleSize);
		return total;
	}



	/**
	 * Passes a sample to the video or audio filter, or queues it while the graph is not ready.
	 * @param tidx track index (0 video, 1 audio)
	 * @param buffer sample data
	 * @param scount sample size, negative to signal the end of the stream
	 * @param sflags sample flags
	 * @return the sample, or null at the end of the stream
	 */
	private JSampleBuffer queueSample(int tidx, byte[] buffer, int scount, int sflags) {
		/* end of stream */
		if(scount < 0) {
			// End of stream sends a one-byte sample with flag 128 stamped 10 ms after the last
			// time; 500 video samples give 500*40+10 = 20010 ms.
			if(tidx == 0) videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, (videoDuration + videoSampleCount)*40 + 10, 0, -1, 128));
			else audioFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, (int) ((audioDuration + audioSampleCount)*(1000.0f/(audioType.getSampleRate()/1024.0f))) + 10, 0, -1, 128));
			return null;
		}

		/* hand over the samples queued before the graph was built */
		if(graphBuilt && startupBuffer.size() > 0) {
			// On OS version 7 or later with that decoder in the graph, the queued parameter-set
			// sample and samples flagged 0x20 are taken out, and no further parameter sets are
			// sent.
			if(DSEnvironment.getOSVersion() >= 7 && graph != null && graph.findFilterByName("Microsoft DTV-DVD Video Decoder") != null) {
				if(avcsb != null && startupBuffer.contains(avcsb)) {
					startupBuffer.remove(avcsb);
					DSJUtils.logln(6, "removed sps sample for MS DTV-DVD");
				}
				for(int k = 0; k<startupBuffer.size(); k++)
					if((((JSampleBuffer)startupBuffer.get(k)).getSampleFlags() & 0x20) != 0)
						startupBuffer.remove(k);
				sendParameterSets = false;
			}
			// Queued samples go out in arrival order, waiting in 100 ms steps while either filter
			// has no graph yet.
			while(startupBuffer.size() > 0) {
				if((videoFilter != null && videoFilter.getGraph() == null) || (audioFilter != null && audioFilter.getGraph() == null)) {
					try { Thread.currentThread().sleep(100); } catch (Exception e) {}
					continue;
				}
				try {
					// A NullPointerException ends the flush; the remaining samples stay queued for
					// the next call.
					JSampleBuffer tmp = (JSampleBuffer)startupBuffer.remove(0);
					if(tmp.getMediaType().getMajorType() == DSMediaType.MT_VIDEO) videoFilter.putSample(tmp);
					else audioFilter.putSample(tmp);
				}
				catch(NullPointerException e) { break; }
			}
		}

		int time;
		if(tidx == 0) {
			// E.g. after two fragments of 50 samples, the fourth sample of the current one (count
			// 3) gets (100+3)*40 = 4120 ms.
			time = (videoDuration + videoSampleCount)*frameDuration;
			/* the sps sample goes ahead of key frames and the first samples */
			if(((sflags & 1) != 0 || videoSampleCount <= 1) && avcsb != null) {
				// A copy of the parameter-set sample precedes key frames and the first two samples
				// of each mdat, stamped 20 ms earlier or at 0.
				JSampleBuffer tmp = avcsb.copy();
				tmp.setSampleTime(time > 0 ? time - 20 : 0);
				if(sendParameterSets) {
					try { videoFilter.putSample(tmp); }
					catch (Exception e) { startupBuffer.add(tmp); }
				}
			}
		} else {
			// Each audio sample counts as 1024 PCM samples: at 48000 Hz that is 1000/(48000/1024)
			// ≈ 21.33 ms, so count 100 maps to 2133 ms.
			time = (int) ((audioDuration + audioSampleCount)*(1000.0f/(audioType.getSampleRate()/1024.0f)));
		}

		int idx = tidx == 0 ? videoSampleIndex++ : audioSampleIndex++;
		JSampleBuffer jsb = new JSampleBuffer(buffer, 0, scount, time, idx, -1, sflags);
		jsb.setMediaType(tidx == 0 ? videoType : audioType);

		// Any exception from putSample, a null filter included, parks the sample in startupBuffer
		// until the next flush after graphBuilt.
		try { 
			if(tidx == 0) {
				// The reader clears syncPending just before queueing the first key frame, so that
				// frame itself lacks flag 4.
				if(syncPending == true) jsb.setSampleFlags(jsb.getSampleFlags() | 4);
				videoFilter.putSample(jsb);
			} else {
				audioFilter.putSample(jsb);
			}
		} catch (Exception e) { startupBuffer.add(jsb); }
		return jsb;
	}

	/* everything but ftyp and styp boxes gets read */
	private boolean isMediaAtom(int type) {
		return type != DSJUtils.subTypeFromFCC("ftyp", true) && type != DSJUtils.subTypeFromFCC("styp", true);
	}



	/*---------------------------------------------------- content reader thread ---------------------------------------------------------*/

	final class FragmentReader extends Thread {

		/**
		 * Last value from getNextSegment; a negative value triggers end of stream.
		 */
		private int seg;
		private InputStream in;

		private FragmentReader(InputStream in) {
			this.in = in;
			running = true;				
		}

		/**
		 * Returns n only when all n bytes arrived; end of stream returns -1 even after a partial
		 * read.
		 */
		private int readFully(byte[] b, int n) throws IOException {
			int r = 0;
			while(r < n) {
				int c = in.read(b, r, n - r);
				if(c < 0) return -1;
				r += c;
			}
			return r;
		}

		/**
		 * skip may return 0 before the end, so a single read decides: end of stream stops,
		 * otherwise that byte counts as skipped.
		 */
		private void skipBytes(long n) throws IOException {
			while(n > 0) {
				long s = in.skip(n);
				if(s <= 0) {
					if(in.read() < 0) return;
					s = 1;
				}
				n -= s;
			}
		}

		/**
		 * Each outer pass reads boxes until the stream ends, an mdat or moov completes, or a pause
		 * arrives, then fetches the next segment; an exception ends the thread.
		 */
		public final void run() {
			while(running) {
				if(sourcePaused == true) { try { Thread.sleep(500); } catch (InterruptedException e) {} continue; }
				try {
					int ss = 0;
					int size = 0;
					int type = 0;

					readloop:
						while(sourcePaused == false && (ss = readFully(buffer, 8)) >= 0) {
							// Box header: 4-byte big-endian size including the header, then the
							// type.
							size = DSJUtils.readInt(buffer, 0);
							type = DSJUtils.readInt(buffer, 4);
							DSJUtils.logln(7, "reading " + size + " bytes, type: " + DSJUtils.hex(type) + " " + DSJUtils.toFCC_BE(type));
							// Non-mdat boxes must fit in buffer, and larger ones are skipped minus
							// the 8 header bytes already read; an mdat is only ever read sample by
							// sample.
							if(type != 0x6d646174 && size > buffer.length) {
								DSJUtils.logln(2, "MP4Frag - box exceeds buffer, skipping " + size + " bytes, type: " + DSJUtils.toFCC_BE(type));
								skipBytes((long)size - 8);
								continue;
							}
							if(isMediaAtom(type)) {
								int off = 8;
								int slp = 0;
								/* mdat */												
								if(type == 0x6d646174) {
									/* all video samples of the fragment first, then the audio samples */
									videoSampleCount = audioSampleCount = 0;
									int tmp = 0;
									int read = 0;
									// The mdat is read strictly in sequence, with the video table
									// first and then the audio table, so its layout must match
									// that order.
									while(sampleSizes[0] != null && videoSampleCount < sampleSizes[0].length) {
										// A pause leaves the read loop at once, with the rest of
										// the mdat unread.
										if(sourcePaused == true) break readloop;
										read = 0;
										while(read < sampleSizes[0][videoSampleCount] && sourcePaused == false) {
											try { read += in.read(buffer, read, sampleSizes[0][videoSampleCount]-read); } 
											catch(Exception e) { 
												DSJUtils.dump(7, "MP4Frag read error, sample size: " + sampleSizes[0][videoSampleCount], buffer, 0, 128);
												e.printStackTrace();
												break;  
											}
										}
										tmp+= read;
										int sampleFlags = 0;
										// With per-sample flags, a clear non-sync bit 0x10000
										// marks a key frame (flag 1); otherwise only the first
										// sample can be marked, from firstSampleFlags.
										if(sampleCtsOffsets[0] != null) {
											sampleFlags |= (sampleCtsOffsets[0][videoSampleCount] & 0x10000) == 0 ? 1 : 0x00;
										} else if((firstSampleFlags & 0x10000) == 0 && videoSampleCount == 0) {
											sampleFlags |= 1;
										}
										if(sampleFlags == 1) 
											syncPending = false;

										((MP4FragSource)srcInstance).queueSample(0, buffer, sampleSizes[0][videoSampleCount], sampleFlags);
										videoSampleCount++;
										// slp is the buffered time in whole multiples of the
										// minimum: with 4000 ms minimum and 13000 ms buffered, slp
										// is 3 and each sample waits 15 ms.
										if(videoFilter != null) slp = videoFilter.getBufferedTime()/getMinBufferTime();
										if(slp > 2) {
											try { Thread.sleep(5*slp); } catch (Exception e) {}
										}
									}

									while(sampleSizes[1] != null && audioSampleCount < sampleSizes[1].length) {
										read = 0;
										while(read < sampleSizes[1][audioSampleCount] && sourcePaused == false) {
											try { read += in.read(buffer, read, sampleSizes[1][audioSampleCount]-read); }
											catch(Exception e) { e.printStackTrace(); break; } 
										}
										tmp+= read;
										((MP4FragSource)srcInstance).queueSample(1, buffer, sampleSizes[1][audioSampleCount], 0);
										audioSampleCount++;

										if(audioFilter != null) slp = audioFilter.getBufferedTime()/getMinBufferTime();
										if(slp > 2) {
											try { Thread.sleep(5*slp); } catch (Exception e) {}
										}
									}
									DSJUtils.logln(7, "mdat done " + tmp + " " + size + " ");
									// After the fragment, a full buffer waits ten times longer
									// (150 ms for slp 3), using the last slp computed.
									if(slp > 2) {
										try { Thread.sleep(slp*50); } catch (Exception e) {}
									}

									// Completed counts move into the totals that later time stamps
									// build on.
									audioDuration += audioSampleCount;
									videoDuration += videoSampleCount;
									// First-sample flags apply to one fragment only.
									firstSampleFlags = 0xffffffff;
									// Bytes still buffered after both tables are used up are
									// discarded, so they are not read as a box header.
									if(in.available() > 0) {
										DSJUtils.logln(2, "error! draining pipe, still available: " + in.available());
										while(in.available() > 0) in.read();
									}
									// Leaving the read loop after an mdat makes the thread request
									// the next segment.
									break;
								}

								// The body is read after the 8 header bytes already in buffer, so
								// parsers see the whole box from offset 0.
								try { 
									while(off < size) off += (ss = in.read(buffer, off, size-off));
								} catch (Exception e) { 
									DSJUtils.dump("MP4Frag - non mdat read error at: " + ss + ", " + size + ", " + e.toString(), buffer, 0, 16);
								}
								// A moof supplies the tables for the next mdat; a moov sets up
								// tracks and also ends the loop so the next segment is fetched.
								if(type == 0x6d6f6f66) parseMoof(MP4FragSource.this);
								else if(type == 0x6d6f6f76) {
									parseMoov(MP4FragSource.this);
									break;
								}

							} else {
								in.read(buffer, 0, size-8);
							}
						}

				} catch (Exception e) { e.printStackTrace(); break; }

				// No segment is requested while paused.
				if(sourcePaused == false) {
					seg = psrc.getNextSegment();
					// A negative segment sends an end-of-stream sample on both tracks, and the
					// outer loop keeps running.
					if(seg < 0) {
						endOfStream = true;
						try { 
							DSJUtils.logln(7, "sending EOS");
							((MP4FragSource)srcInstance).queueSample(0, null, -1, 128);
							((MP4FragSource)srcInstance).queueSample(1, null, -1, 128);
						} catch (Exception e) {}
					}
				}
			}

			// Reached after an exception broke the loop while running stayed true: it reports
			// event 11 and closes the source.
			if(running) {
				sendEvent(11);	
				DSJUtils.logln(2, "MP4FragSource - read eof");
				if(dumpEnabled) try { fos.close(); } catch (IOException e) {}
				closeSource(true);
				try { Thread.sleep(1000); } catch (Exception e) { }
			}
		}		
	}	



	/*------------------------------------------------- boxes start here ----------------------------------------------------*/	

	private static void parseMoov(MP4FragSource mp4src) throws Exception {
		int size = DSJUtils.readInt(mp4src.buffer, 0);
		DSJUtils.logln(7, "parsing moov, size: " + size);
		DSJUtils.dump(7, mp4src.buffer, 0, 32);
		// mvhd fields are read at 4-byte widths: version and flags, creation and modification
		// times, time scale, duration.
		int mvhd = DSJUtils.findFCC_BE(mp4src.buffer, "mvhd") - 4;
		int mvhdSize = DSJUtils.readInt(mp4src.buffer, mvhd); 
		int off = mvhd + 8;
		int version = (int)mp4src.buffer[off++];
		int flags = DSJUtils.readInt(mp4src.buffer, off, 3);
		off += 3;
		int crdate = DSJUtils.readInt(mp4src.buffer, off);
		off += 4;
		int mdate = DSJUtils.readInt(mp4src.buffer, off);
		off += 4;
		mp4src.timeScale = DSJUtils.readInt(mp4src.buffer, off);
		off += 4;
		mp4src.duration = DSJUtils.readInt(mp4src.buffer, off);
		// The long product avoids overflow: 900000 units at 90000 per second gives 10000 ms.
		mp4src.duration = (int)(mp4src.duration*1000L/mp4src.timeScale);

		DSJUtils.logln(4, "timeScale: " + mp4src.timeScale + ", ms: " + mp4src.duration);	
	
		off = mvhd + mvhdSize;
		
		int moov = 0;
		if((moov = DSJUtils.findFCC_BE(mp4src.buffer, "mvex")) != -1) {
			DSJUtils.logln(4, "mvex at: " + moov);
			moov -= 4;
			int mvexSize = DSJUtils.readInt(mp4src.buffer, moov);
			parseMvex(mp4src.buffer, moov, mvexSize);
		}

		/* the search position advances by the size of each trak found */
		int trak;
		int trakSize;
		// Tracks are searched from the end of mvhd, and each trak is passed to readTrack.
		for(int pos = off; pos < size && (trak = DSJUtils.findFCC(mp4src.buffer, pos, "trak", true) - 4) >= 0; pos += trakSize) {
			trakSize = DSJUtils.readInt(mp4src.buffer, trak); 
			// A size of zero or less would stall the search position, so the loop stops.
			if(trakSize <= 0) break;
			((MPEG4Source)mp4src.srcInstance).readTrack(mp4src.buffer, trak, trakSize);
		}
		mp4src.mdatRead = true;
	}


	private static void parseMoof(MP4FragSource mp4src) throws Exception {
		int size = DSJUtils.readInt(mp4src.buffer, 0);		
		DSJUtils.logln(7, "parsing moof, size: " + size);

		int off = DSJUtils.findFCC_BE(mp4src.buffer, "mfhd") - 4;

		// miflags holds the mfhd box size, which places the traf search after mfhd; the sequence
		// number at +12 is only logged.
		int miflags = DSJUtils.readInt(mp4src.buffer, off);
		int segment = DSJUtils.readInt(mp4src.buffer, off + 12);
		DSJUtils.logln(7, "    mfhd atom for seqNr: " + segment + " at: " + off + " size: " + miflags);

		int total = 0;
		// After this clearing, a track without a usable trun delivers no samples from the next
		// mdat.
		mp4src.sampleSizes[0] = mp4src.sampleSizes[1] = null;
		mp4src.sampleCtsOffsets[0] = mp4src.sampleCtsOffsets[1] = null;
		int tid = 0;
		int traf;
		int trackLength;
		/* the search position advances by the size of each traf found */
		for(int pos = off + miflags; pos < size && (traf = DSJUtils.findFCC(mp4src.buffer, pos, "traf", true) - 4) >= 0; pos += trackLength) {
			trackLength = DSJUtils.readInt(mp4src.buffer, traf);
			// A size of zero or less would stall the search position, so the loop stops.
			if(trackLength <= 0) break;
			/* tfhd */
			int tfhd = DSJUtils.findFCC(mp4src.buffer, traf, "tfhd", true) - 4;
			int tfhdSize = DSJUtils.readInt(mp4src.buffer, tfhd);
			DSJUtils.logln(7, "          tfhd atom for trackID: " + (tid = DSJUtils.readInt(mp4src.buffer, tfhd + 12)) + " size: " + tfhdSize + " flags: " + DSJUtils.readInt(mp4src.buffer, tfhd+8));
			// tfad and then tfdt are recognised only directly after tfhd, and trun only directly
			// after them.
			int tempOffset = tfhd + tfhdSize;
			/* optional tfad */
			if(DSJUtils.findFCC(mp4src.buffer, tempOffset, "tfad", true) == tempOffset + 4) {
				int tfadSize = DSJUtils.readInt(mp4src.buffer, tempOffset);
				DSJUtils.logln(7, "              tfad atom size: " + tfadSize);
				tempOffset += tfadSize;
			}
			/* optional tfdt */
			if(DSJUtils.findFCC(mp4src.buffer, tempOffset, "tfdt", true) == tempOffset + 4) {
				int tfdtSize = DSJUtils.readInt(mp4src.buffer, tempOffset);
				DSJUtils.logln(7, "              tfdt atom size: " + tfdtSize);
				tempOffset += tfdtSize;
			}
			/* trun */
			int sCount;
			if(DSJUtils.findFCC(mp4src.buffer, tempOffset, "trun", true) == tempOffset + 4) {
				int tsize = DSJUtils.readInt(mp4src.buffer, tempOffset);
				DSJUtils.logln(7, "              trun atom size: " + tsize + ", container size " + trackLength);

				// The 24 flag bits sit at +9 and the sample count at +12.
				int tflags = DSJUtils.readInt(mp4src.buffer, tempOffset + 9, 3); tempOffset += 12;
				int scount = DSJUtils.readInt(mp4src.buffer, tempOffset); tempOffset += 4;

				DSJUtils.logln(7, "building fragment sample table, for tID " + tid + " (" + (tid == mp4src.videoTrackID ? "video)" : "audio)") + ", num samples: " + scount + ", flags " + DSJUtils.hex(tflags));
				/* data offset, not used */
				if((tflags & 0x01) != 0) {
					int dataOffset = DSJUtils.readInt(mp4src.buffer, tempOffset);
					tempOffset += 4;
				}

				// The default of all bits set is overridden for this fragment; one field serves
				// both tracks.
				if((tflags & 0x04) != 0) {
					mp4src.firstSampleFlags = DSJUtils.readInt(mp4src.buffer, tempOffset);
					tempOffset += 4;
					DSJUtils.logln(7, "firstSampleFlags " + mp4src.firstSampleFlags);
				}

				// Any track ID other than the video track fills the audio table.
				sCount = mp4src.readSampleTable(tid == mp4src.videoTrackID ? 0 : 1, mp4src.buffer, tempOffset, scount, tflags);
			} else {
				sCount = -1;
			}
			// Only logged; a failed table adds -1.
			total += sCount;
		}

		DSJUtils.logln(7, "total media bytes in fragment " + total);

		// The buffer grows so every sample of the next mdat fits, and it never shrinks.
		if(mp4src.maxSampleSize > mp4src.buffer.length) mp4src.buffer = new byte[mp4src.maxSampleSize];
		return;
	}
}
