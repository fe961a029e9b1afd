/*
 * Prepares MPEG-4 video for an RTP channel in one of two format flavours chosen by mpeg2VideoInfo,
 * which the constructor reads from an XML preference or, when that is "unknown", from the
 * registry. Codec setup comes either from the SDP config through setSDPCodecInfo and parseConfig,
 * or from the stream in prescan; both extract the VOL header, set the picture size, store a format
 * block with 16 leading zero bytes and set ready. handlePacket needs ready: it first sends the
 * stored header or config as its own packet, then forwards each packet, marking key frames and
 * optionally adding the VOL or trimming user data. handleSample splits outgoing samples into
 * chunks of at most 1436 bytes.
 */
package de.rennotro.dsj.src.rtp;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.SampleBuffer;
import de.rennotro.dsj.ext.Registry;
import de.rennotro.dsj.util.BitstreamParser;

/**
 * RTP handler for MPEG-4 video (video/MP4V-ES).
 */
final class Mpeg4VideoHandler extends RTPHandler {

	private int packetCount = 0;
	private byte[] visualObjectSeq;
	private byte[] config;
	private byte[] header;
	private byte[] outBuffer = new byte[32768];
	private boolean mpeg2VideoInfo;
	private boolean headerSeen, frameStarted, readUserData, skipUserData, omitVol, cutVos;
	private int frameNumerator;

	Mpeg4VideoHandler(DSMediaType stream, RTPChannel channel) {
		this.channel = channel;
		this.mediaType = stream;
		try{
			// Any exception in this block leaves mpeg2VideoInfo false, so format type 0 is used.
			String formatPref = DSEnvironment.getXMLPreference("Source_MP4V_Format");
			if(formatPref.equalsIgnoreCase("unknown")) {
				DSEnvironment.getVersionInfo();
				String ffdshowMp4vPref = "SOFTWARE\\GNU\\ffdshow" + ((System.getProperty("os.arch").indexOf("64") != -1) ? "64" : "");
				Registry.setAccessLevel(1);
				if(DSEnvironment.getOSVersion() >= 7) mpeg2VideoInfo = (Registry.isSubKeyAccessible(1, ffdshowMp4vPref, "mp4v") != 0) || (Registry.getSubKeyValue_Int(1, ffdshowMp4vPref, "mp4v") == 0);
			}else {
				mpeg2VideoInfo = (formatPref.equalsIgnoreCase("MPEG2VideoInfo"));
			}
		}catch(Exception e) {}
		
		if(mpeg2VideoInfo) this.mediaType.setFormatType(3);
		else this.mediaType.setFormatType(0);
		 
		try{
			cutVos = DSEnvironment.getXMLPreference("Source_MP4V_CutVOS").equalsIgnoreCase("true");
		}catch(Exception e) {}
		
		// prime parser
		parser = BitstreamParser.createForType(BitstreamParser.MPEG4);
	}
	
	public final void setSDPCodecInfo(String fmtp) {
		// Parameters starting with "_%" carry only the handler's own flags; each flag is parsed in
		// its own try so one failure does not block the others, and no config is read from such a
		// line.
		if(fmtp.length() > 2 && fmtp.substring(0, 2).equals("_%")) { // proprietary additions
			try{
				if(fmtp.indexOf("mp2Info") != -1) mpeg2VideoInfo = Boolean.valueOf(fmtp.substring(fmtp.indexOf("mp2Info=") + 8)).booleanValue();
				if(mpeg2VideoInfo) this.mediaType.setFormatType(3);
			}catch(Exception e) {}
			try{
				if(fmtp.indexOf("ommitVOL") != -1) omitVol = Boolean.valueOf(fmtp.substring(fmtp.indexOf("ommitVOL=") + 9)).booleanValue();
			}catch(Exception e) {}
			try{
				if(fmtp.indexOf("readUserData") != -1) readUserData = Boolean.valueOf(fmtp.substring(fmtp.indexOf("readUserData=") + 13)).booleanValue();
			}catch(Exception e) {}
			try{
				if(fmtp.indexOf("skipUserData") != -1) skipUserData = Boolean.valueOf(fmtp.substring(fmtp.indexOf("skipUserData=") + 13)).booleanValue();
			}catch(Exception e) {}
			return;
		}
		
		parseIntParam(fmtp, "profile-level-id");
		if(fmtp.indexOf("config=") != -1) {
			int endIndex;
			if((endIndex = DSJUtils.getNextLineBreak(fmtp, fmtp.indexOf("config=") + 7)) != -1)
				parseConfig(fmtp.substring(fmtp.indexOf("config=") + 7, endIndex));
			else
				parseConfig(fmtp.substring(fmtp.indexOf("config=") + 7));
		}
	}
	/**
	 * Set BITMAPINFO header from supplied config-data (SDP).
	 * 
	 * @param param hex-formated String containing config information. Anything beyond subsequent ";"'s is ignored
	 *
	 */
	final void parseConfig(String param) {
		if(param.length() == 0) {
			DSJUtils.logln("MP4V: alert - no config data");
			return;
		}
		if(param.indexOf(";") != -1) param = param.substring(0, param.indexOf(";"));
		// Two hex digits make one byte; an odd trailing digit is ignored, and a non-hex pair makes
		// Integer.parseInt throw out of this method.
		config = new byte[param.length() / 2];
		for(int i = 0; i < config.length; i++) config[i] = (byte)Integer.parseInt(param.substring(i << 1, (i << 1) + 2), 16);
		header = parser.getHeader(BitstreamParser.MPEG4_VOL, config);

		if(header != null) {
			if(DSEnvironment.getDebugLevel() > 3) parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, -1);
			parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VIDEO_OBJECT_TYPE_INDICATION);
			mediaType.setWidth(parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_WIDTH));
			mediaType.setHeight(parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_HEIGHT));
			// With a fixed VOP rate, the frame time is 1000 divided by resolution / increment,
			// truncated: 30000 and 1001 give 29.97 and a frame time of 33.
			frameNumerator = parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOP_TIME_INCREMENT_RESOLUTION);
			if(parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.FIXED_VOP_RATE) == 1) {
				float frameRate = (float)frameNumerator / (float)parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.FIXED_VOP_TIME_INCREMENT);
				mediaType.setFrameTime((int)(1000f / frameRate));
			}
			
			byte[] bInfo;
			try{
				if(!mpeg2VideoInfo) {
					int hLen = parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_LENGTH);
					if(hLen > header.length) hLen = header.length; 
					bInfo = new byte[hLen + 16];
					System.arraycopy(header, 0, bInfo, 16, hLen);
					mediaType.setFormatBlock(bInfo);
					DSJUtils.dump(5, "MP4V - sdp, VideoInfo", bInfo);
					ready = true;
				}else {
					// MPEG2VideoInfo flavour: the whole config, or with cutVos its first 9 bytes
					// followed by the VOL header in a block 4 bytes shorter than the config; a
					// copy that overruns the block throws, is logged below, and leaves ready
					// unchanged.
					int vosLen = config.length;
					if(cutVos) vosLen -= 4;
					bInfo = new byte[vosLen + 16];
					if(!cutVos) System.arraycopy(config, 0, bInfo, 16, vosLen);
					else { 
						System.arraycopy(config, 0, bInfo, 16, 9);
						System.arraycopy(header, 0, bInfo, 16 + 9, header.length);
					}
					mediaType.setFormatBlock(bInfo);
					DSJUtils.dump(5, "MP4V - sdp, MPEG2VideoInfo", bInfo);
					ready = true;
				}
			}catch(Exception e) {
				DSJUtils.logln("MP4V, setConfig: " + e.toString());
			}
		}

	}
	
	public final String getMIMEType() {
		return "video/MP4V-ES";
	}
	
	public final boolean prescan(byte[] rtpPayload, int sampleType) {
		if(ready) return true;
		if(header == null) {
			header = parser.getHeader(BitstreamParser.MPEG4_VOL, rtpPayload);
			if(header != null) {
				if(DSEnvironment.getDebugLevel() > 3)parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, -1);
				mediaType.setWidth(parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_WIDTH));
				mediaType.setHeight(parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_HEIGHT));
				int len = parser.parseInt(BitstreamParser.MPEG4_VOL, header, 0, header.length, BitstreamParser.VOL_LENGTH);
				if(len > header.length) len = header.length;
				if(len < 0) len = 0;
				while(len > 1 && ((header[len - 1] == 1 && header[len - 2] == 0) || (header[len - 1] == 0))) len--;
				// The loop above drops trailing zero bytes and trailing 00 01 pairs, so a header
				// ending 0x20 00 00 01 loses its last three bytes; if anything was dropped, the
				// header is read again from the payload and cut to that length.
				if(len < header.length) {
					header = new byte[len];
					System.arraycopy(parser.getHeader(BitstreamParser.MPEG4_VOL, rtpPayload), 0, header, 0, len);
				}
				if(!mpeg2VideoInfo) {
					byte[] bInfo = new byte[len + 16];
					System.arraycopy(header, 0, bInfo, 16, len);
					mediaType.setFormatBlock(bInfo);
					DSJUtils.dump(5, "MP4V - from stream", bInfo);
					// The plain flavour is ready as soon as width and height are positive; the
					// other flavour also waits for the VOSS and VOS headers below.
					ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0;
				}else{
					ready = mediaType.getWidth() > 0 && mediaType.getHeight() > 0 && visualObjectSeq != null && config != null;
				}
			}
		}

		if(mpeg2VideoInfo) {
			// Each piece is captured from the first payload that contains it and kept afterwards;
			// a config already set from SDP is not replaced.
			if(visualObjectSeq == null)	visualObjectSeq = parser.getHeader(BitstreamParser.MPEG4_VOSS, rtpPayload);
			if(config == null) config = parser.getHeader(BitstreamParser.MPEG4_VOS, rtpPayload);
			if(visualObjectSeq != null && config != null && header != null) {
				DSJUtils.dump(5, "VOSS from stream ", visualObjectSeq);
				DSJUtils.dump(5, "VOS from stream ", config);
				// The block is VOSS, then VOS, then, unless cutVos is set, the four bytes 00 00 01
				// 00, then the VOL header.
				int padding = cutVos ? 0 : 4;
				byte[] bInfo = new byte[visualObjectSeq.length + config.length + header.length + padding + 16];
				System.arraycopy(visualObjectSeq, 0, bInfo, 16, visualObjectSeq.length);
				System.arraycopy(config, 0, bInfo, 16 + visualObjectSeq.length, config.length);
				if(padding > 0) { System.arraycopy(new byte[] {0,0,1,0}, 0, bInfo, 16 + visualObjectSeq.length + config.length, padding); }
				System.arraycopy(header, 0, bInfo, 16 + visualObjectSeq.length + config.length + padding, header.length);
				mediaType.setFormatBlock(bInfo);
				// config then holds the full block without its 16-byte prefix, so the first packet
				// sent by handlePacket carries the whole sequence.
				config = new byte[bInfo.length - 16];
				System.arraycopy(bInfo, 16, config, 0, config.length);
				ready = true;
			}
		}
		return ready;
	}
	
	public final boolean handlePacket(byte[] rtpData, int dataStart, int length, int seqNr, int timeStamp, int sampleType) {
		// Returns false only when finished or not ready; every other path, including dropped or
		// failing packets, returns true.
		if(finished) return false;
		if(!ready) return false;
		try{
			// Packets failing DSJUtils.MPEGStart at index 0 are dropped but still reported as
			// handled.
			if(!DSJUtils.MPEGStart(rtpData, 0)) {
				DSJUtils.logln(2, "MP4V, no startcode");
				return true;
			}
			// The first forwarded packet is preceded by a separate packet with sample type 33 that
			// holds the VOL header or, for MPEG2VideoInfo, the full config.
			if(packetCount++ == 0) {
				if(!mpeg2VideoInfo) {
					ensureOutBuffer(header.length);
					System.arraycopy(header, 0, outBuffer, 0, header.length);
					channel.sendPacket(outBuffer, 0, header.length, timeStamp, seqNr, 33);
				}else {
					ensureOutBuffer(config.length);
					System.arraycopy(config, 0, outBuffer, 0, config.length);
					channel.sendPacket(outBuffer, 0, config.length, timeStamp, seqNr, 33);
				}
			}
			
			frameStarted = false;
			byte[] h;
			int ph = -1;
			// A packet counts as a key frame if a VOSS header lies in its first 32 bytes or the
			// two bits after its first four bytes are zero; bit 0 of sampleType is then set.
			if((h = parser.getHeader(BitstreamParser.MPEG4_VOSS, rtpData, 0, 32)) != null || DSJUtils.getBits(rtpData, 32, 2) == 0) { // treat as key frame
				headerSeen = true;
				sampleType |= 1;
				if(!mpeg2VideoInfo) {
					ensureOutBuffer(header.length + rtpData.length);
					int off = 0;
					if(!omitVol) {
						System.arraycopy(header, 0, outBuffer, 0, header.length);
						off	= header.length;
					}
					// With skipUserData, only the data from dataStart up to the first user-data
					// start is sent: with dataStart 0 and user data at 120, 120 bytes follow the
					// header.
					if(skipUserData && (ph = parser.getNextHeaderStart(BitstreamParser.MPEG4_UD, rtpData, 0, rtpData.length)) >= 0) {
						System.arraycopy(rtpData, dataStart, outBuffer, off, ph - dataStart);
					}else {
						System.arraycopy(rtpData, dataStart, outBuffer, off, length); 
					}
					channel.sendPacket(outBuffer, 0, off + ((ph < 0) ? length : ph - dataStart), timeStamp, seqNr, sampleType);
				}else{
					if(skipUserData && (ph = parser.getNextHeaderStart(BitstreamParser.MPEG4_UD, rtpData, 0, rtpData.length)) >= 0) {
						channel.sendPacket(rtpData, dataStart, ph, timeStamp, seqNr, sampleType);
					}else {
						channel.sendPacket(rtpData, dataStart, length, timeStamp, seqNr, sampleType); 
					}
				}
				// send user data info as graph event
				if(readUserData) {
					try{
						byte[] tmpUData;
						// The first pass counts user-data starts, searching one byte past the
						// previous hit so it is not found again; the second pass copies each one
						// without its first four bytes, so two blocks give a two-element array for
						// the graph event.
						int offset = 0, ii = 0;
						// run thru data to see number of UDATAs
						while(offset != -1) {
							offset = parser.getNextHeaderStart(BitstreamParser.MPEG4_UD, rtpData, offset + (ii == 0 ? 0 : 1), rtpData.length);
							if(offset != -1) ii++;
						}
						if(ii > 0) {
							tmpUData = null;
							byte[][] uData = new byte[ii][];
							offset = 0;
							for(int i = 0; i < uData.length;) {
								offset = parser.getNextHeaderStart(BitstreamParser.MPEG4_UD, rtpData, offset + ((i == 0) ? 0 : 1), rtpData.length);
								tmpUData = parser.getHeader(BitstreamParser.MPEG4_UD, rtpData, offset, rtpData.length);
								uData[i++] = new byte[tmpUData.length - 4];
								System.arraycopy(tmpUData, 4, uData[i-1], 0, tmpUData.length - 4); 
							}
							channel.fireGraphEvent(uData, DSFiltergraph.SOURCE_USER_DATA);
						}
					}catch(Exception e) {
						DSJUtils.logln("MP4V, failed to parse / send user data " + e.toString());
					}
				}
				return true;
			}

			// no key frame seen yet
			if(!headerSeen) sampleType |= 4;
			if(skipUserData && (ph = parser.getNextHeaderStart(BitstreamParser.MPEG4_UD, rtpData, 0, rtpData.length)) >= 0) {
				channel.sendPacket(rtpData, dataStart, ph, timeStamp, seqNr, sampleType);
			}else {
				channel.sendPacket(rtpData, dataStart, length, timeStamp, seqNr, sampleType);
			}
		}catch(ArrayIndexOutOfBoundsException e) {
			DSJUtils.logln(2, "MP4V, invalid packet: " + e.toString());
		}catch(Exception e) {
			DSJUtils.logErr(e, null);
		}
		return true;
	}

	private void ensureOutBuffer(int size) {
		// Grows to at least double the current size without keeping the contents, so callers copy
		// data in only after calling: 32768 with a need of 40000 becomes 65536.
		if(outBuffer.length < size) outBuffer = new byte[Math.max(size, outBuffer.length << 1)];
	}
	
	public final byte[][] handleSample(SampleBuffer incoming, int headerSpace) {
		// The chunk count is length / 1436 + 1, and each chunk has headerSpace free bytes in
		// front: 3000 bytes give chunks of 1436, 1436 and 128.
		byte[][] samples = new byte[ incoming.getSampleLength()/1436  + 1][]; 
		int offset = 0;
		for(int i = 0; i < samples.length; i++) {
			int sLen = Math.min(incoming.getSampleLength() - offset, 1436);
			samples[i] = new byte[sLen + headerSpace];
			System.arraycopy(incoming.getSample(), offset, samples[i], headerSpace, sLen);
			offset += sLen;
		}
		return samples;
	}
	
}
