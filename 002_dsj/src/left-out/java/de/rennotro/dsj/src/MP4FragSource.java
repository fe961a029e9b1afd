/*
 * Reads fragmented MP4 data on a background thread and passes each media sample to a video or an
 * audio source filter. The constructor wraps the input in a buffered stream and starts a
 * FragmentReader. The reader reads box headers in a loop. A moov box sets the time scale, the
 * duration and the track data. A moof box fills the shared per-track sample size and flag tables.
 * The mdat box that follows is then read one sample at a time from those tables, and each sample
 * goes to emitSample. emitSample builds a timestamp from running sample bases, re-sends parameter
 * sets before key frames, and holds in startupBuffer any sample whose putSample call throws.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.JSampleBuffer;

import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MP4FragSource - reads fragmented MP4 segments and feeds the samples to the source filters.
 */
final class MP4FragSource extends MPEG4Source{
    /**
     * Scratch buffer shared by box payloads and single samples; each sample is read into it from
     * offset 0. After each moof it is replaced by a larger array when maxSampleSize exceeds its
     * length.
     */
    private byte[]							buffer						= new byte[65536];

    private FragmentReader reader;
	/**
	 * The sample bases count the samples of earlier fragments and are added to the per-fragment
	 * indices for timestamps. firstSampleFlags holds the trun first-sample-flags field, or -1 (all
	 * bits set, so never a key frame) when the field is absent; it is reset after every mdat.
	 */
	private int audioSampleBase, videoSampleBase, firstSampleFlags =-1;
	/**
	 * Fixed video frame length in ms, used for every video timestamp: sample 50 of the stream is
	 * stamped 50*40 = 2000 ms.
	 */
	private int videoFrameDuration = 40;
	/**
	 * Time scale from mvhd, used only to convert the movie duration to ms; a stored 0 is replaced
	 * by 1000.
	 */
	private int timeScale = 1000;
	private int maxSampleSize;
	private int videoSampleIndex, audioSampleIndex;
	private int videoSampleCount, audioSampleCount;
	/**
	 * Stays true until the first key frame is read; until then emitSample ORs flag 4 into every
	 * video sample.
	 */
	private boolean syncFlagPending = true;
	private FileOutputStream fos;
	protected boolean endOfSegments;
	/**
	 * Index 0 is video and index 1 is audio. readSampleTable fills these from trun, and each moof
	 * clears them, so a track without a valid table is skipped in the next mdat.
	 */
	private int[][] sampleSizes = new int[2][];
	private int[][] sampleFlags = new int[2][];

	private SegmentSource segmentSource;
    
 	MP4FragSource(SegmentSource source, InputStream in, int sourceOptions, int rh, PropertyChangeListener pcl) throws Exception {
 		super(sourceOptions, pcl);
 		float[] tester = new float[]{1, 1, 1, 1};
 		String versionInfo = "dsj_MP4FragSource ("+DSEnvironment.getJarVersion()+")";
 		dispatchPriority = 9;
 		this.pcl = pcl;
 		this.sourceOptions = sourceOptions;
 		srcInstance = this;
 		this.segmentSource = source;
        // rh is the minimum buffer time in ms; zero or a negative value falls back to 4000 ms.
        if(rh > 0) setMinBufferTime(rh);
        else setMinBufferTime(4000);
    	if(in instanceof BufferedInputStream) bufIn = (BufferedInputStream)in;
    	else bufIn = new BufferedInputStream(in);

 		// The reader thread starts at once and reads the fields set above, so they must be
 		// assigned before this point.
 		reader = new FragmentReader(bufIn);
    	new Thread(reader).start();
	}
	
	/**
	 * Duration and seeking are handed to the segment source; setSourceTime ignores any exception
	 * it throws.
	 */
	@Override
	public final int getSourceDuration(){
		return segmentSource.getSourceDuration();
	}

	@Override
	public final void setSourceTime(int time){		
		try{
			segmentSource.setSourceTime(time);
		}catch(Exception e){}
	}

	/**
	 * Takes the maximum of the stored value and every filter's time, so the reported source time
	 * never goes backwards.
	 */
	@Override
	public final int getSourceTime(){
		for(int i = 0; i < filters.length; i++){
			sourceTime = Math.max(sourceTime, filters[i].getTime());
		}
		return sourceTime;
	}
	
	final class FragmentReader extends Thread{
		private InputStream in;
		private int nextSegment;

		private FragmentReader(InputStream in){
			this.in = in;
			running = true;
		}

		/**
		 * Loops until n bytes are read into b from offset 0; end of stream returns -1 even when
		 * some bytes have already been read.
		 */
		private int readFully(byte[] b, int n) throws IOException{
			int r = 0;
			while(r < n){
				int c = in.read(b, r, n-r);
				if(c < 0) return -1;
				r += c;
			}
			return r;
		}

		@Override
		public final void run(){
			long start = System.currentTimeMillis();
			while(running){
				// While paused, polls every 500 ms without reading.
				if(paused){
					try{Thread.sleep(500);}catch(InterruptedException ie){}
					continue;
				}
				try{
					int len, len2, pos, segmentLength;
					int poss, tmpInt, poss2, i2, cnctd;
					readLoop:
					while(!paused && (len2 = readFully(buffer, 8)) >= 0){
						segmentLength = DSJUtils.readInt(buffer, 0);
						tmpInt = DSJUtils.readInt(buffer, 4);
						DSJUtils.logln(7,"reading "+segmentLength+" bytes, type: "+DSJUtils.hex(tmpInt)+" "+DSJUtils.toFCC_BE(tmpInt));
						// ftyp and styp payloads are read past and ignored.
						if(tmpInt == DSJUtils.subTypeFromFCC("ftyp",true) || tmpInt == DSJUtils.subTypeFromFCC("styp",true)){
							in.read(buffer, 0, segmentLength-8);
							continue;
						}
						// The mdat payload is not buffered as a whole. It is read sample by
						// sample, all video samples from table 0 first and then all audio samples,
						// so the data is taken to be laid out in that order.
						if(tmpInt == 0x6d646174){ //mdat, read until no more samples for this fragment
							int byteCount = 0;
							cnctd = 0;
							audioSampleIndex = videoSampleIndex = 0;
							while(sampleSizes[0] != null && videoSampleIndex < sampleSizes[0].length){
								if(paused) break readLoop;
								pos = 0;
								while(pos < sampleSizes[0][videoSampleIndex] && !paused){
									try{
										len = in.read(buffer, pos, sampleSizes[0][videoSampleIndex]-pos);
										pos += len;
									}catch(Exception ae){
										DSJUtils.dump(7,"MP4Frag read error, sample size: "+sampleSizes[0][videoSampleIndex],buffer,0,128);
										ae.printStackTrace();
										break;
									}
								}
								byteCount += pos;
								tmpInt = 0;
								
								// A clear 0x10000 bit marks a sync sample. Per-sample flags
								// 0x02000000 give a key frame, while 0x01010000 do not. Without a
								// flag table, only sample 0 can be a key frame, and only when
								// firstSampleFlags has the bit clear.
								if(sampleFlags[0] != null){ //we have flags in sample table
									tmpInt = ((sampleFlags[0][videoSampleIndex] & 0x10000) == 0)?1:0;
								}else if((firstSampleFlags & 0x10000) == 0 && videoSampleIndex == 0){
									tmpInt = 1;
								}

								if(tmpInt == 1){ //key frame
									// For avc3 before a video filter exists, the key frame starts
									// with length-prefixed NAL units: i2 is the first length and
									// poss2 is the second, each checked against the sample size.
									// With i2=20 and poss2=4, fw is 48 bytes and 32 bytes are
									// copied to offset 16.
									if(((videoType.getSubType() == DSJUtils.subTypeFromFCC("avc3")) && videoFilter == null)
											&& (i2 = DSJUtils.readInt(buffer, 0)) >= 0 && i2 <= sampleSizes[0][videoSampleIndex]-8
											&& (poss2 = DSJUtils.readInt(buffer, i2+4)) >= 0 && poss2 <= sampleSizes[0][videoSampleIndex]-8-i2){
										byte[] fw = new byte[16+8+i2+poss2];
										System.arraycopy(buffer, 0, fw, 16, i2+poss2+8);
										videoType.setFormatBlock(fw);
										videoType.setSubType(DSJUtils.subTypeFromFCC("avc1"));

										// avcsb keeps the in-band parameter sets so that
										// emitSample can send a copy ahead of later key frames.
										avcsb = new JSampleBuffer(fw, 16, fw.length, 0, 0, -1, 32);

										try{
											// The SPS copy skips the 4-byte length prefix;
											// buffer[5] is the H.264 profile_idc byte that follows
											// the NAL header, and 100 is the High profile.
											byte[] sps = new byte[i2+2];
											System.arraycopy(buffer, 4, sps, 0, i2+2);
											int integrated = 0;
											if((buffer[5]&255) == 100){
												integrated = 1;
											} else if((buffer[6]&192) != 0){
												integrated = 1;
											}
											videoType = configureFromSPS(videoType, sps, integrated, 1);
											// Records filtersBuilt, then waits up to 16 x 100 ms
											// (about 1.6 s) for createSourceFilter to raise it.
											poss = filtersBuilt;
											createSourceFilter(videoType);
											int timeout = 0;
											while(filtersBuilt == poss && timeout++ < 16){
												try {
													Thread.currentThread().sleep(100);
												} catch (InterruptedException e){}
											}
										} catch (Exception e){DSJUtils.logln(-1,"MPEG4 - in read sps: "+e.getMessage());}
									}
									syncFlagPending = false;
								}
								
								((MP4FragSource)srcInstance).emitSample(0, buffer, sampleSizes[0][videoSampleIndex], tmpInt);
								++videoSampleIndex;
								// Backpressure: 12000 ms buffered with a 4000 ms minimum gives
								// cnctd 3, so each sample waits 15 ms and the end of the mdat
								// waits 150 ms.
								if(videoFilter != null) cnctd = videoFilter.getBufferedTime()/getMinBufferTime();
								if(cnctd > 2){
									try{Thread.sleep(5*cnctd);}catch(Exception e){}
								}
							}
							while(sampleSizes[1] != null && audioSampleIndex < sampleSizes[1].length){
								pos = 0;
								while(pos < sampleSizes[1][audioSampleIndex] && !paused){
									try{
										len = in.read(buffer, pos, sampleSizes[1][audioSampleIndex]-pos);
										pos += len;
									}catch(Exception ae){
										ae.printStackTrace();
										break;
									}
								}
								byteCount += pos;
								((MP4FragSource)srcInstance).emitSample(1, buffer, sampleSizes[1][audioSampleIndex], 0);
								++audioSampleIndex;
								if(audioFilter != null) cnctd = audioFilter.getBufferedTime()/getMinBufferTime();
								if(cnctd > 2){
									try{Thread.sleep(5*cnctd);}catch(Exception e){}
								}
							}
							DSJUtils.logln(7,"mdat done "+byteCount+" "+segmentLength+" ");
							if(cnctd > 2){
								try{Thread.sleep(cnctd*50);}catch(Exception e){}
							}
							// Advancing the bases lets the next fragment's timestamps continue
							// from this one.
							audioSampleBase += audioSampleIndex;
							videoSampleBase += videoSampleIndex;
							firstSampleFlags = -1;
							// Leaves readLoop after a single mdat, so the next segment is
							// requested before more boxes are read.
							break;
						} else{
							// Any other box is read whole into buffer with its header at offsets 0
							// to 7, so the offsets below are measured from the box start.
							i2 = 8;
							while(i2 < segmentLength){
								try{
									len2 = in.read(buffer, i2, segmentLength-i2);
									i2 += len2;
								}catch(Exception e){
									DSJUtils.dump("MP4Frag - non mdat read error at: "+len2+", "+segmentLength+", "+e.toString(), buffer, 0, 16);
									break;
								} 
							}				
						} 
						switch(tmpInt){
							case 0x6D6F6F66: //moof						
								poss = 0;
								// tmpInt now holds the moof size and bounds the traf search.
								DSJUtils.logln(7,"parsing moof, size: "+(tmpInt = DSJUtils.readInt(buffer, poss)));
								int tfhdFlags;
								sampleSizes[0] = sampleSizes[1] = null;
								sampleFlags[0] = sampleFlags[1] = null;
								// The mfhd sequence number sits at +12, after the size, the type
								// and the version/flags word.
								poss = DSJUtils.findFCC_BE(buffer, "mfhd")-4;
								int mfhdSize = DSJUtils.readInt(buffer, poss);
								int mfhdSeqNr = DSJUtils.readInt(buffer, poss+12);
								DSJUtils.logln(7,"    mfhd atom for seqNr: " + mfhdSeqNr+" at: "+poss+" size: "+mfhdSize);
								poss += mfhdSize;
								int trackID;
								
								int trafSize;
								int trafDataSize = 0, tsize;
								i2 = poss;
								// In each traf, tfhd is located first. Optional tfad and tfdt
								// boxes may follow, and trun is used only when it starts exactly
								// at poss, which is why every find result is compared with poss+4.
								while(i2 < tmpInt && (poss = DSJUtils.findFCC(buffer, i2, "traf", true)-4) >= 0){
									trafSize = DSJUtils.readInt(buffer, poss);
									tsize = DSJUtils.readInt(buffer, poss);
									poss = DSJUtils.findFCC(buffer, poss, "tfhd", true)-4;
									tsize = DSJUtils.readInt(buffer, poss);
									// Read as a full 32-bit word, so the version byte is included
									// in the logged flags.
									tfhdFlags = DSJUtils.readInt(buffer, poss+8);								
									trackID = DSJUtils.readInt(buffer, poss+12);
									
									DSJUtils.logln(7,"          tfhd atom for trackID: "+trackID+" size: "+tsize +" flags: "+tfhdFlags);
									
									poss += tsize;
									if(DSJUtils.findFCC(buffer, poss, "tfad", true) == poss+4){
										tsize = DSJUtils.readInt(buffer, poss);
										DSJUtils.logln(7,"              tfad atom size: "+tsize);
										poss += tsize;										
									}

									if(DSJUtils.findFCC(buffer, poss, "tfdt", true) == poss+4){
										tsize = DSJUtils.readInt(buffer, poss);
										DSJUtils.logln(7,"              tfdt atom size: "+tsize);
										poss += tsize;										
									}
									
									if(DSJUtils.findFCC(buffer, poss, "trun", true) != (poss+4)){
										tsize = -1; //gracefully handle 'trun' not found
									}else{
										tsize = DSJUtils.readInt(buffer, poss);
										DSJUtils.logln(7,"              trun atom size: "+tsize+", container size "+trafSize);
										//parse the 'trun' atom
										byte[] stsz = buffer;
										// trun has 24-bit flags at +9 and the sample count at +12.
										// Optional fields start at +16: the data offset (0x1) is
										// skipped, and the first-sample flags (0x4) are kept.
										int sampleFlags = DSJUtils.readInt(buffer, poss+9, 3);
										int sampleCount = DSJUtils.readInt(buffer, poss+12);
										int readPos = poss+16;
										DSJUtils.logln(7,"building fragment sample table, for tID "+trackID+" ("+((trackID==videoTrackID)?"video)":"audio)")+", num samples: "+sampleCount+", flags "+DSJUtils.hex(sampleFlags));								
	
										if((sampleFlags&1) != 0){
											DSJUtils.readInt(buffer, readPos);
											readPos += 4;
										}
										if((sampleFlags&4) != 0){
											firstSampleFlags = DSJUtils.readInt(buffer, readPos);
											readPos += 4;
											DSJUtils.logln(7,"firstSampleFlags "+firstSampleFlags);
										}
										// Any track whose ID is not videoTrackID is stored in the
										// audio slot.
										tsize = readSampleTable((trackID==videoTrackID)?0:1, buffer, readPos, sampleCount, sampleFlags);
									}

									trafDataSize += tsize;
									// A traf without trun adds -1 to trafDataSize, which is only
									// logged.
									i2 += trafSize;
								}
								DSJUtils.logln(7,"total media bytes in fragment "+trafDataSize);
								if(maxSampleSize > buffer.length) buffer = new byte[maxSampleSize];
								break;
							case 0x6D6F6F76: //moov
								tmpInt = 0;
								poss = 0;
								DSJUtils.logln(7,"parsing moov, size: "+(tmpInt = DSJUtils.readInt(buffer, poss)));
								DSJUtils.dump(7,buffer,0,tmpInt);
								// mvhd has its version at +8, then 3 flag bytes. Version 0 skips
								// two 4-byte times before the time scale and a 32-bit duration;
								// version 1 skips 16 bytes and reads a 64-bit duration. A time
								// scale of 90000 with a duration of 900000 gives 10000 ms.
								poss = DSJUtils.findFCC_BE(buffer, "mvhd")-4;
								tmpInt = DSJUtils.readInt(buffer, poss);
								byte version = buffer[poss+8];
								poss += 9;

								tmpInt = DSJUtils.readInt(buffer, poss, 3);
								poss += 3;
								if(version == 0){
									poss += 8;
									timeScale = DSJUtils.readInt(buffer, poss);
									if(timeScale == 0) timeScale = 1000;
									poss += 4;
									duration = DSJUtils.readInt(buffer, poss);
									duration = (int)((long)duration*1000/timeScale);
								}else{
									poss += 16;
									timeScale = DSJUtils.readInt(buffer, poss);
									if(timeScale == 0) timeScale = 1000;
									poss += 4;
									duration = (int)((long)DSJUtils.readLong(buffer, poss)*1000/timeScale);
								}
								DSJUtils.logln(4,"timeScale: "+timeScale+", ms: "+duration);
								
								poss = DSJUtils.findFCC_BE(buffer, "mvex");
								int mvexPos = poss;
								if(poss != -1){
									DSJUtils.logln(4,"mvex at: "+mvexPos);
									poss -= 4;
									tmpInt = DSJUtils.readInt(buffer, poss);
									parseMvex(buffer, poss, tmpInt);
								}
								
								// Only the first trak found is passed to readTrack.
								poss = DSJUtils.findFCC_BE(buffer, "trak");
								DSJUtils.logln(4,"trak at: "+poss);
								if (poss != -1){
									tmpInt = DSJUtils.readInt(buffer, poss-4);
									((MPEG4Source)srcInstance).readTrack(buffer, poss, tmpInt);									
								}

								// mdatRead is true only when both trak and mvex were found; after
								// moov the read loop ends in either case.
								mdatRead = poss != -1 && mvexPos != -1;
								break readLoop;																
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					break;
				}
				// Each pass that finishes unpaused requests the next segment. A negative result
				// sets endOfSegments.
				if(!paused){
					nextSegment = segmentSource.getNextSegment();
					if(nextSegment < 0){
						endOfSegments = true;
					}
				}
			}
			// Clearing running returns here. Leaving the loop because of an exception instead
			// sends event 11 and closes the source.
			if(!running) return;
			sendEvent(11);
			DSJUtils.logln(2,"MP4FragSource - read eof");
			if(writeToFile){
				try{
					if(fos != null) fos.close();
				}catch(IOException ioe){}
			}
			closeSource(true);
			try{
				Thread.sleep(1000);
			}catch(Exception e){}
		}
		
		

		private void parseMvex(byte[] buffer, int pos, int size){
			DSJUtils.dump(7,"MVEX ", buffer, pos, size);
			int tmpInt = 0;
			int tmpInt2 = DSJUtils.findFCC_BE(buffer, "mehd")-4;
			if(tmpInt2 > 0){
				tmpInt = DSJUtils.readInt(buffer, tmpInt2);
				byte version = buffer[tmpInt2+8];
				int mehdFlags = DSJUtils.readInt(buffer, tmpInt2+9, 3); //24 bit
				DSJUtils.readLong(buffer, tmpInt2+12, (version == 0)?4:8); //we don't need the duration for now
			}

			// The trex scan starts after mehd, or at offset 8 without it. Fields sit at fixed
			// offsets (track ID +12, defaults +16, +20, +24), and the scan resumes 28 bytes past
			// each trex start.
			tmpInt2 = (tmpInt2 > 0)?tmpInt2+tmpInt:8;

			while(tmpInt2 < pos+size && (tmpInt = DSJUtils.findFCC(buffer, tmpInt2, "trex", true)-4) >= 0){
				int trexSize = DSJUtils.readInt(buffer, tmpInt);
				int flags = DSJUtils.readInt(buffer, tmpInt+9, 3);
				int trackID = DSJUtils.readInt(buffer, tmpInt+12);
				int defaultSampleDescriptionIndex = DSJUtils.readInt(buffer, tmpInt+16);
				int defaultSampleDuration = DSJUtils.readInt(buffer, tmpInt+20);
				int defaultSampleSize = DSJUtils.readInt(buffer, tmpInt+24);
				tmpInt2 = tmpInt+28;
			}
		}

		/**
		 * trun flag bits 0x100 (duration), 0x200 (size), 0x400 (flags) and 0x800 (composition
		 * offset) each add 4 bytes per entry. Flags 0x701 give 12-byte entries with the size at +4
		 * and the flags at +8. Because 0x200 is required, the flags offset is always one word past
		 * the size.
		 */
		private int readSampleTable(int trackID, byte[] buffer, int start, int numSamples, int flags){
			int entrySize = 0;
			if((flags&256) != 0) entrySize += 4;
			if((flags&512) != 0) entrySize += 4;
			if((flags&1024) != 0) entrySize += 4;
			if((flags&2048) != 0) entrySize += 4;
			
			if((flags&512) == 0) return -1;
			// Checked in long arithmetic so that a large count cannot overflow past the buffer
			// test.
			if(numSamples < 0 || start < 0 || (long)start + (long)numSamples*entrySize > buffer.length){
				DSJUtils.logln(3,"error reading size table, sample count: "+numSamples);
				return -1;
			}
			sampleSizes[trackID] = new int[numSamples];

			if((flags&1024) != 0){
				sampleFlags[trackID] = new int[numSamples];
			}
			int cc = 0;
			int index = start;					
			for(int i = 0; i < sampleSizes[trackID].length; i++){
				sampleSizes[trackID][i] = DSJUtils.readInt(buffer, index+(((flags&256) != 0)?4:0));
				// A size of 0 or above 1000000 discards the table and returns -1, so that track's
				// samples are not read from the next mdat.
				if(sampleSizes[trackID][i] == 0 || sampleSizes[trackID][i] > 1000000){
					DSJUtils.logln(3,"error reading size table: "+sampleSizes[trackID][i]);
					sampleSizes[trackID] = null;
					return -1;
				}
				if((flags&1024) != 0){ //0x400: sample-flags-present
					sampleFlags[trackID][i] = DSJUtils.readInt(buffer, index+(((flags&256) != 0)?8:4));
				}					
				// maxSampleSize only grows; it sizes the shared buffer after each moof.
				maxSampleSize = Math.max(maxSampleSize, sampleSizes[trackID][i]);
				cc += sampleSizes[trackID][i];
				index += entrySize;
			}
			DSJUtils.logln(7,"total size "+cc+" max sample size: "+maxSampleSize);
			return cc;
		}			
	}

	protected static void noOp(){}
	
	private JSampleBuffer emitSample(int idx, byte[] data, int size, int flags){
		// A negative size sends a one-byte video sample flagged 128 at index*40+10 ms instead of
		// real data.
		if(size < 0){
			videoFilter.putSample(new JSampleBuffer(new byte[1], -1, -1, ((videoSampleBase+videoSampleIndex)*40)+10, 0, -1, 128));
			return null;
		}else if(graphBuilt && startupBuffer.size() > 0){
			if((DSEnvironment.getOSVersion() >= 7) && (graph != null) && (graph.findFilterByName("Microsoft DTV-DVD Video Decoder") != null)){
				if(avcsb != null && startupBuffer.contains(avcsb)){
					startupBuffer.remove(avcsb);
					DSJUtils.logln(6,"removed sps sample for MS DTV-DVD");
				}			
				for(int i = 0; i < startupBuffer.size(); i++){
					JSampleBuffer buf = (JSampleBuffer)startupBuffer.get(i);
					if((buf.getSampleFlags()&0x20) != 0){
						startupBuffer.remove(i);
					}
				}
				sendParameterSets = false;
			}

			while(startupBuffer.size() > 0){
				JSampleBuffer buf;
				try{
					// While either filter still has no graph, the flush waits 100 ms per pass; a
					// NullPointerException ends the flush.
					if((videoFilter != null && videoFilter.getGraph() == null) || (audioFilter != null && audioFilter.getGraph() == null)){
						try{
							Thread.currentThread().sleep(100);
						}catch(Exception ie){}
					}else{
						buf = (JSampleBuffer)startupBuffer.remove(0);
						if(buf.getMediaType().getMajorType() == 0) videoFilter.putSample(buf);
						else audioFilter.putSample(buf);
					}
				}catch(NullPointerException npe){
					break;
				}
			}
		}
		int t = 0;
		if(idx == 0){ //video
			// Base 250 with index 3 gives 253*40 = 10120 ms.
			t = ((videoSampleBase+videoSampleIndex)*videoFrameDuration);

			// A parameter-set copy stamped 20 ms earlier (0 ms at t=0) is sent before key frames
			// and before the first two samples of each fragment.
			if((((flags&1) != 0) || videoSampleIndex <= 1) && avcsb != null){
				JSampleBuffer newBuf = avcsb.copy();
				newBuf.setSampleTime((t > 0)?t-20:0);
				if(sendParameterSets){
					try{				
						videoFilter.putSample(newBuf);
					}catch(Exception e){
						startupBuffer.add(newBuf);
					}
				}
			}
		}else{ //audio
			// Assumes 1024 audio samples per frame: at 48000 Hz a frame lasts 21.33 ms, so frame
			// 300 lands at 6400 ms.
			t = (int)((audioSampleBase+audioSampleIndex)*(1000f/((float)audioType.getSampleRate()/(float)(1024))));
		}
		
		int sampleNum;
		// These counters run across all fragments, unlike the per-fragment indices.
		if(idx == 0) sampleNum = videoSampleCount++;
		else sampleNum = audioSampleCount++;
		JSampleBuffer sb = new JSampleBuffer(data, 0, size, t, sampleNum, -1, flags);
		sb.setMediaType((idx == 0)?videoType:audioType);
		try{
			if(idx == 0){
				if(syncFlagPending){
					sb.setSampleFlags(sb.getSampleFlags()|4);
				}
				videoFilter.putSample(sb);
			}else{
				audioFilter.putSample(sb);
			}
		}catch(Exception e){
			startupBuffer.add(sb);

		}
		return sb;
	}
}
