/*
 * Locates and decodes MPEG structures in a byte buffer: program stream start codes and headers,
 * transport packets with their PAT and PMT sections, and PES headers. getHeader copies out the
 * first matching structure, parseInt reads one field from a located structure, and getIntValues
 * and fillValues collect stream lists, with the request code choosing the field and negative
 * requests logging instead. State carries across calls: packetSize, set by setParserParameter or
 * detectPacketSize, drives packet alignment, and pmtPid, learned from the PAT on a first TS_PMT
 * lookup, filters later PMT lookups. inputFormat 0 means offsets point at whole transport packets
 * with their 4 byte header.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Arrays;
import java.util.zip.CRC32;

final class MpegStreamParser extends BitstreamParser {

	/**
	 * Transport packet length in bytes, 188 until a parameter or detectPacketSize changes it; the
	 * PAT scan in getHeader only accepts sync bytes at multiples of this value.
	 */
	private int packetSize = 188;
	/**
	 * Milliseconds per frame for converting GOP frame counts; 1000/30 is 33 by integer division.
	 * setParserParameter id 1004 replaces it.
	 */
	private int frameDuration = 1000/30;
	/**
	 * PID of the PMT, -1 until set by setParserParameter or read from the PAT in getHeader.
	 */
	private int pmtPid = -1;
	/**
	 * Parallel to streamTypeCodes index for index; logPmt prints the name whose code matches a
	 * stream type byte.
	 */
	private String[] streamTypeNames = {"custom", "MPEG-1 video", "MPEG-2 video", "MPEG-2 MOTO", "MPEG-1 audio",
										"MPEG-2 audio", "PRIVATE_SECTIONS", "PES_PRIVATE", "ISO/IEC 13818-7 Audio", 
										"MP4V", "MP4A", "H264", " ? ", "private",  "a52", "spu", "lpcm", "sdds",
										"dts", "A52 vls", "DVD_SPU", "SDDS", "MP4 generic", "priv. ES"};
	private int[] streamTypeCodes = {	0, 1, 2, 0x80, 3, 4, 5, 6, 15, 16, 17, 0x1B, 0x68, 0xA0, 
										0x81, 0x82, 0x83, 0x84, 0x85, 0x91, 0x92, 0x94, 18, 0xEA};
	/**
	 * Indexed by the 4 bit frame rate field of a sequence header; 16 entries cover every nibble,
	 * and -1 marks indices without a value.
	 */
	private int[] frameRateTable = {0, 2398, 2400, 2500, 2997, 3000, 5000, 5994, 6000, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Indexed by the 4 bit aspect ratio field the same way.
	 */
	private int[] aspectRatioTable = {0, 11, 43, 169, 2211, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Candidate packet lengths, tried in this order by detectPacketSize.
	 */
	private int[] packetSizes = new int[]{188, 192, 208};
	/**
	 * Feedback taps for computeCrc: a 1 at index ix makes stage ix take the feedback bit XORed in.
	 */
	private int[] crcTaps = new int[]{1,1,1,0,1,1,0,1,1,0,1,1,1,0,0,0,1,0,0,0,0,0,1,1,0,0,1,0,0,0,0,0,1};
	/**
	 * Shift register shared by all computeCrc calls, which is why that method is synchronized.
	 */
	private int[] crcRegister = new int[32];
	
	MpegStreamParser() {
		new CRC32();
		this.parserType = MPEG2;
	}
	
	/**
	 * Unknown ids are ignored. TS_PKT_LENGTH must match the stream, or the packet-aligned scans
	 * skip every packet.
	 */
	public final void setParserParameter(int id, int value) {
		switch (id) {
		case TS_PKT_LENGTH:
			packetSize = value;
			break;
		case TS_PMT:
			pmtPid = value;
			break;
		case 1004:
			frameDuration = value;
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Returns a copy of the first structure of the requested kind, or null. Start code markers map
	 * to the byte after 00 00 01, transport markers select a packet by PID, and program stream
	 * markers copy from one start code to the next.
	 */
	public final byte[] getHeader(int marker, final byte[] temp, int tLen, int request) {
		switch (marker) {
		case MPEG_PIC:
			return findPesPacket(temp, 0);
		case MPEG_SEQ:
			return findPesPacket(temp, 0xB3);
		case MPEG_EXT:
			return findPesPacket(temp, 0xB5);
		case MPEG_SEQEND:
			return findPesPacket(temp, 0xB7);
		case MPEG_GOP:
			return findPesPacket(temp, 0xB8);
		case MPEG_PACKET:
			return findPesPacket(temp, 0xBA);
		case TS_PAT:
			return findTransportPacket(temp, marker, 0);
		case TS_PMT:
			// Without a known PMT PID this call only stores the PID read from the PAT and returns
			// null, so a second TS_PMT call is needed to get the PMT packet.
			if (pmtPid < 0) {
				// locate the PAT (PID 0) and read the PMT PID from it
				int pid = -1;
				for (int i = 0; i < temp.length - 10; i++) {
					if ((temp[i]&0xFF) != 0x47 || i%this.packetSize != 0 
							|| (((temp[i+1]&0x3F)<<8)|(temp[i+2]&0xFF)) != 0) continue;
					int off = i+4;
					// Adaptation field control above 1 means an adaptation field follows the
					// header; its length byte and contents are skipped.
					if (((temp[i+3]&0x30)>>4) > 1) off += 1+(temp[i+4]&0xFF);
					// If the PID bytes lie past the buffer, readPid gives -1, leaving pmtPid
					// unset.
					pid = readPid(temp, off);
					break;
				}
				pmtPid = pid;
				return null;
			}
			return findTransportPacket(temp, marker, pmtPid);
		// Markers 53 and 54 fetch the packets on PIDs 1 and 17.
		case 53:
			return findTransportPacket(temp, marker, 1);
		case 54:
			return findTransportPacket(temp, marker, 17);
			
		case PS_PACK:
		case PS_SYS:
		case PS_MAP:
			// For each start code the span up to the next start code is copied if its stream id is
			// 0xBA, 0xBB or 0xBC for the marker; a pack header at 20 followed by a start code at
			// 34 gives 14 bytes.
			for (int ti = 0; ti < temp.length - 10; ti++) {
				if (isStartCode(temp, ti)) {
					int strType = temp[ti+3]&0xFF;
					int end = ti+4;
					// The end never passes temp.length - 10, so the last structure in the buffer
					// is cut short there.
					while (end < temp.length - 10)
						if (isStartCode(temp, end)) break;
						else end++;
					switch (marker) {
					case PS_PACK:
						if (strType == 0xBA) {
							byte[] result = new byte[end - ti];
							System.arraycopy(temp, ti, result, 0, result.length);
							return result;
						}
						break;
					case PS_SYS:
						if (strType == 0xBB) {
							byte[] result = new byte[end - ti];
							System.arraycopy(temp, ti, result, 0, result.length);
							return result;
						}
						break;
					case PS_MAP:
						if (strType == 0xBC) {
							byte[] result = new byte[end - ti];
							System.arraycopy(temp, ti, result, 0, result.length);
							return result;
						}
						break;
					default:
						continue;
					}
				}
			}
			return null;
		default:
			// Any other marker is used directly as the start code byte.
			return findPesPacket(temp, marker);
		}
		
	}
	
	/**
	 * Returns the first sync-aligned packet on the given PID with trailing 0xFF stuffing removed;
	 * when no packet matches, the loop ends and the default case returns null.
	 */
	private byte[] findTransportPacket(final byte[] temp, int marker, int pid) {
		int curPid = 0;
		switch (marker) {
		case TS_PAT:
		case TS_PMT:
		case 53:
		case 54:
			for (int i = 0; i < temp.length - 10; i++) {
				if ((temp[i]&0xFF) != 0x47) continue;
				try {
					// A sync byte only counts if the bytes one and two packet lengths on are 0x47
					// too, each check applying only while that position is inside the buffer.
					if (i+this.packetSize < temp.length && (temp[i+this.packetSize]&0xFF) != 0x47 
						|| i+2*this.packetSize < temp.length && (temp[i+2*this.packetSize]&0xFF) != 0x47) {
						continue;
					}
				} catch (Exception ex) {
					if (temp.length > 192) return null;
				}
				// The 13 bit PID is the low 5 bits of byte 1 followed by byte 2.
				if (((curPid = ((temp[i+1]&0x1F)<<8)|(temp[i+2]&0xFF)) != pid)) continue;
				int newSize = this.packetSize > i+temp.length ? temp.length-i : this.packetSize;
				int end = i+this.packetSize-1;
				if (end >= temp.length) end = temp.length-1;
				// strip trailing stuffing bytes
				while (end > i && (temp[end]&0xFF) == 0xFF) {
					end--; newSize--;
				}
				byte[] result = new byte[newSize];
				try {
					System.arraycopy(temp, i, result, 0, result.length);
				} catch (Exception ex) {
					// A copy that would run past the buffer gives null instead of a partial
					// packet.
					return null;
				}
				return result;
			}
		default:
			return null;
		}
	}

	/**
	 * Stream type 0xC0 also accepts ids 0xC0 to 0xDF and 0xE0 accepts 0xE0 to 0xEF. The copy is 11
	 * bytes from the start code except for sequence headers.
	 */
	private byte[] findPesPacket(final byte[] temp, int streamType) {
		for (int i = 0; i < temp.length - 4; i++) {
			if (isStartCode(temp, i)) {
				if ((temp[i+3]&0xFF) == streamType 
						|| streamType == 0xC0 && (temp[i+3]&0xFF) >= 0xC0 && (temp[i+3]&0xFF) < 0xC0+0x20
						|| streamType == 0xE0 && (temp[i+3]&0xFF) >= 0xE0 && (temp[i+3]&0xFF) < 0xE0+0x10) {
					int end = 11;
					if (streamType == 0xB3 && temp.length >= 32 && i+10 < temp.length) { // sequence header: extends to the next start code
						// Each of these two flag bits in byte 10 adds 8 bytes, but the scan below
						// replaces the length whenever a later start code exists.
						if (((temp[i+10]>>1)&1) != 0) end +=8;
						if ((temp[i+10]&1) != 0) end +=8;
						for (int pts_i = i+4; pts_i < temp.length; pts_i++) {
							if (isStartCode(temp, pts_i)) {
								end = pts_i-i;
								break;
							}
						}
					}
					// Example: a start code 8 bytes before the end with length 11 gives null
					// rather than a partial copy.
					if (end > temp.length - i) return null;
					byte[] result = new byte[end];
					System.arraycopy(temp, i, result, 0, result.length);
					return result;
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads the field chosen by request from the structure at ti; negative requests log fields for
	 * several markers, and any unmatched request returns -1.
	 */
	public final int parseInt(int marker, final byte[] temp, int ti, int tLen, int request) {
		switch(marker) {
		case MPEG_SEQ: {
			// Width is byte 4 and the high nibble of byte 5, height the low nibble of byte 5 and
			// byte 6; bytes 2D 02 40 give 720 and 576.
			int xPix = (temp[ti+4]&0xFF)<<4|(temp[ti+5]&0xF0)>>4; 
			if (request == SEQ_WIDTH) return xPix; 
			int yPix = (temp[ti+5]&0x0F)<<8|(temp[ti+6]&0xFF);
			if (request == SEQ_HEIGHT) return yPix;
			// Aspect index is the high nibble of byte 7 and frame rate index its low nibble.
			int aspect = (temp[ti+7]&0xFF)>>4;
			if (request == SEQ_AR_IX) return aspect;
			if (request == SEQ_AR) return this.aspectRatioTable[aspect];
			int frame = temp[ti+7]&0x0F;
			if (request == SEQ_FR_IX) return frame;
			if (request == SEQ_FR) return this.frameRateTable[frame];
			if (request == -1) {
				DSJUtils.dump(-1, "seq.Header at: "+ti, temp, ti, Math.min(ti+16, tLen));
				DSJUtils.logln("");
				DSJUtils.logln(-1, "   width: "+xPix);
				DSJUtils.logln(-1, "   height: "+yPix);
				DSJUtils.logln(-1, "   aspect idx: "+aspect);
				DSJUtils.logln(-1, "   frameRate idx: "+frame);
			}
			
			return -1;
		}
		case MPEG_GOP: {
			if (request < 0) DSJUtils.logln("GOP Header at "+ti);
			// The time code packs 5 bits of hours, 6 of minutes, a marker bit, 6 of seconds and 6
			// of frames into bytes 4 to 7.
			int hours = ((temp[ti+4]&0xFF)>>2)&0x1F;
			if (request == 1006) return hours;
			int mins = ((temp[ti+4]&0x03)<<4)|((temp[ti+5]&0xFF)>>4);
			if (request == 1007) return mins;
			int secs = ((temp[ti+5]&0xFF&0x07)<<3) | ((temp[ti+6]&0xFF)>>5);
			if (request == 1008) return secs;
			int frames = ((temp[ti+6]&0xFF&0x1F)<<1) | ((temp[ti+7]&0xFF)>>7);
			if (request == 1009) return frames;
			// Example: 0:01:02 frame 15 at 33 ms per frame gives 60000 + 2000 + 495 = 62495 ms.
			if (request == 1010) return (hours*3600000 + mins*60000 + secs*1000 + frames*frameDuration);
			if (request < 0) DSJUtils.logln(hours+":"+mins+":"+secs+":"+frames);
			return -1;
		}
		
		case TS_PKT:
			// Except for size detection, ti must point at a 0x47 sync byte.
			if ((temp[ti]&0xFF) != 0x47 && request != TS_SYNC_WIDTH) return -1;
			switch(request) {
			case TS_SYNC_WIDTH:
				return detectPacketSize(temp, tLen);
			case 508:
				return ((temp[ti+1]&0x3F)<<8)|(temp[ti+2]&0xFF);
			case 510:
				int adaptation = ((temp[ti+3]&0x30))>>4;
				// Without an adaptation field, or with its PCR flag clear, there is no PCR and -1
				// is returned.
				if (adaptation <= 1 || ((temp[ti+5]>>4)&0x1) == 0) return -1;
				// The 33 bit PCR base is assembled in a long from bytes 6 to 10; dividing the 90
				// kHz count by 90 gives milliseconds, so 900000 gives 10000.
				long base = (long)(temp[ti+6]&0xFF)<<25 | (temp[ti+7]&0xFF)<<17 | (temp[ti+8]&0xFF)<<9
						| (temp[ti+9]&0xFF)<<1 | (temp[ti+10]&0x80)>>7;
				return (int)(base/90);
			default:
				return -1;
			}
			
		case TS_PAT: {
			// parsePat is called so request -1 logs the table; its returned array is not kept.
			parsePat(temp, ti, tLen, request);
			// For inputFormat 0 the pointer_field follows the header at ti; otherwise the start is
			// -1 and only becomes an index if temp[ti] is a sync byte.
			int remaining = inputFormat == 0 ? ti : -1;
			if ((temp[ti]&0xFF) == 0x47) {
				remaining += 4;
				int adapt = (temp[ti+3]&0x30)>>4;
				if (adapt > 1) remaining += 1+(temp[ti+4]&0xFF);
			}
			if (remaining < 0 || remaining >= temp.length) return -1;
			// The pointer_field counts bytes to skip before the section.
			int pointer = temp[remaining]&0xFF;
			remaining++;
			int sectionStart = remaining+pointer;
			if (sectionStart + 2 >= temp.length) return -1;
			// Example: section_length 13 gives (13-5)/4-1 = 1 program and a CRC at sectionStart +
			// 8 + 4.
			int sectionLen = ((temp[sectionStart+1]&0xF)<<8)|(temp[sectionStart+2]&0xFF);
			// offset of the CRC_32 behind the program loop
			int crcOffset = sectionStart+8+(((sectionLen-5)/4-1)<<2);
			if (crcOffset < sectionStart || crcOffset > temp.length - 4) return -1;
			// 504 returns the stored CRC and 505 the one computed over the section bytes before
			// it, so a caller can compare the two.
			if (request == 504) return DSJUtils.readInt(temp, crcOffset);
			if (request == 505) return (int)computeCrc(temp, sectionStart, crcOffset-sectionStart);
			return -1;
		}
			
		case TS_PMT:
			// With transport packets, requests 508, 509 and 515 read fixed offsets from ti, 514
			// reads the 12 bit program_info_length, and -1 logs the table.
			if (inputFormat == 0) {
				switch (request) {
				case -1:
					if (pmtPid >= 0) {
						int pid = pmtPid;
					}
					logPmt(temp, ti, tLen);
					break;
				case 508:
					return ((temp[ti+1]&0x3F)<<8)|(temp[ti+2]&0xFF);
				case 509:
					return ((temp[ti+7]&0x3F)<<8)|(temp[ti+8]&0xFF);
				case 515:
					return (temp[ti+5])&0xFF;
				default:
					break;
				}
				// pmtOffset skips the 4 byte header and the pointer byte, and with an adaptation
				// field its length plus 2.
				int pmtOffset = inputFormat == 0 && (temp[ti]&0xFF) == 0x47 ? ti+4 : 0;
				pmtOffset++;
				int adaptation = (temp[ti+3]&0x30)>>4;
				if (adaptation > 1) pmtOffset += 2+(temp[ti+4]&0xFF);
				if (request == 514) return ((temp[pmtOffset+10]&0xF)<<8)|(temp[pmtOffset+11]&0xFF);
			} else if (request < 0) {
				if (pmtPid >= 0) {
					int pid = pmtPid;
				}
				logPmt(temp, 0, tLen);
			}
			return -1;
			
		// Marker 55 decodes a PES header: with transport packets ti first moves past the header
		// and any adaptation field, otherwise it steps back one byte. Requests 650 and 651 return
		// stream id and packet length.
		case 55: {
			if (inputFormat == 0) {
				int adapt = (temp[ti+3]&0x30)>>4;
				if (adapt > 1) ti += 1+(temp[ti+4]&0xFF);
				ti += 4;
			} else ti--;
			
			if (request < 0) DSJUtils.log("PES header\n");
			final int ptype = temp[ti+3]&0xFF;
			if (request == 650) return ptype;
			if (request < 0) DSJUtils.logln("    Stream ID: "+DSJUtils.decHex(ptype));
			final int plen = (temp[ti+4]&0xFF)<<8|(temp[ti+5]&0xFF);
			if (request == 651) return plen;
			if (request < 0) DSJUtils.logln("    Packet length: "+plen);
			// These stream ids carry no optional PES header, so their flags and PTS are not
			// logged.
			if (ptype == 0xBC || ptype == 0xBE || ptype == 0xBF || ptype == 0xF0 
					|| ptype == 0xF1 || ptype == 0xFF || ptype == 0xF2 || ptype == 0xF8) {
				if (ptype != 0xDE) {
					if (request < 0) DSJUtils.logln("data");
				} else if (request < 0) DSJUtils.logln("padding");
			} else if (request < 0) {
				DSJUtils.logln("    PTS, DTS: "+((temp[ti+7]&0xFF)>>6));
				DSJUtils.logln("    ESCR flag: "+((temp[ti+7]&0x20)>>5));
				DSJUtils.logln("    ES rate flag: "+((temp[ti+7]&0x10)>>4));
				DSJUtils.logln("    PES CRC flag: "+((temp[ti+7]&0x02)>>1));
				DSJUtils.logln("    PES Ext flag: "+(temp[ti+7]&0x01));
				final int headerLen = temp[ti+8]&0xFF; 
				DSJUtils.logln("    Header length: "+headerLen);
				int fieldOffs = ti+9;
				// The PTS is read when the high bit of the 2 bit PTS_DTS flags is set.
				if ((((temp[ti+7]&0xFF)>>6)&0x02) != 0) {
					final long pts = ((temp[ti+9]&0xE0)>>1)<<29
							|(temp[ti+10]&0xFF)<<22
							|((temp[ti+11]&0xFE)>>1)<<14
							|(temp[ti+12]&0xFF)<<7
							|(temp[ti+13]&0xFE)>>1;
					// pts*1000/9 gives ten thousand units per millisecond: PTS 90000 gives
					// 10000000, printed as 1 second.
					final long refTime = pts*1000/9; 
					DSJUtils.logln("      PTS: "+pts + ", refTime: "+refTime+" - "
							+(int)((refTime/10000)/3600000)+":"
							+(int)(((refTime/10000)/60000)%60)+":"
							+(int)(((refTime/10000)%60000)/1000)+":"
							+ Math.round((refTime%10000000)));
				}
				
				// For stream id 0xBD the DVB data after the optional header, at ti + 9 + header
				// length, is logged.
				if (ptype == 0xBD) parseDvbPrivateData(temp, fieldOffs+headerLen, tLen, request);
			}
			return -1;
		}
		
		case PS_MAP:
			// The map is read from fixed bit positions in temp, whatever ti is.
			return parseProgramStreamMap(temp, request);
			
		case MPEG_ES_A:
		case MPEG_ES_V:
			// Request 0 returns the stream id byte after the start code.
			if (request == 0) return temp[ti+3]&0xFF;
			return -1;
		default:
			return -1;
		}
	}
	
	/**
	 * Finds the first 0x47, then takes the first candidate length whose later multiples up to
	 * locPtr are 0x47, stopping early after several hits, and stores it in packetSize; a sync at 0
	 * with 0x47 at 188 and 376 selects 188. No sync byte at all ends in the handler with -1.
	 */
	private int detectPacketSize(final byte[] locTemp, int locPtr) {
		try {
		int pos = 0;
		while((locTemp[pos++]&0xFF) != 0x47) {}
		final int sync = pos-1;
		boolean ok;
		int cand, ix = 0;
		for (pos = 0; pos < this.packetSizes.length; pos++) {
			ok = false;
			for (cand = sync; cand < locPtr - this.packetSizes[pos]; ) {
				cand += this.packetSizes[pos];
				if ((locTemp[cand]&0xFF) == 0x47) {
					ok = true;
					if (ix++ > 4) break;
				} else if (cand > 0) { ok = false; break;}
			}
			if (ok) {
				this.packetSize = this.packetSizes[pos];
				return this.packetSize;
			}
		}
		
		return -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}
	}

	 /**
	  * Returns PIDs, program numbers or stream types from a PAT, PMT or program stream map; other
	  * markers or requests give null.
	  */
	 public final int[] getIntValues(int marker, final byte[] temp, int ti, int tLen, int request) {
		switch (marker) {
		case TS_PAT:
			return parsePat(temp, ti, tLen, request);
		case TS_PMT: {
			int[] result = null;
			int tiM = inputFormat == 0 ? ti+4 : ti;
			// The adaptation field and then any 0x00 or 0xFF bytes are skipped to reach the table
			// id.
			if (inputFormat == 0) {
				int adaptation = (temp[ti+3]&0x30)>>4;
				if (adaptation > 1) tiM += 2+(temp[ti+4]&0xFF);
				while (temp[tiM] == 0 || temp[tiM] == -1) tiM++;
			}
			// With a known PMT PID, a packet on another PID gives null.
			if (pmtPid > 0) {
				int pid = ((temp[ti+1]&0x1F)<<8)|(temp[ti+2]&0xFF);
				if (pid != pmtPid) return null;
			}
			final int pil = ((temp[tiM+10]&0xF)<<8)|(temp[tiM+11]&0xFF);
			
			switch (request) {
			case -1:
				logPmt(temp, 0, tLen);
				break;
			case TS_PES_PIDS:
			case TS_PES_TYPES:
			case TS_ES_PID:
			case TS_ES_STREAMTYPE: {
				int count = 0;
				// A first pass counts entries up to the section end, stopping at PID 0x1FFF or
				// type 0xFF; a second pass fills the array. Each entry spans 5 bytes plus its
				// ES_info_length, so with length 6 the next one starts 11 bytes on.
				for (int pmtOffset = tiM+12+pil; pmtOffset < temp.length - 5 && pmtOffset < tiM-1+(((temp[tiM+1]&0xF)<<8)|(temp[tiM+2]&0xFF)); pmtOffset++) {
					int streamType = temp[pmtOffset]&0xFF;
					int sPid = ((temp[pmtOffset+1]&0x1F)<<8)|(temp[pmtOffset+2]&0xFF);
					int esil = ((temp[pmtOffset+3]&0xF)<<8)|(temp[pmtOffset+4]&0xFF);
					pmtOffset += 4+esil;
					if (sPid == 0x1FFF || streamType == 0xFF) break;
					count++;
				}
				result = new int[count];
				int pmtOffset = tiM+12+pil;
				for (int cx = 0; cx < result.length; cx++) {
					if (request == TS_ES_STREAMTYPE || request == TS_PES_TYPES) result[cx] = temp[pmtOffset]&0xFF;
					if (request == TS_ES_PID || request == TS_PES_PIDS) result[cx] = ((temp[pmtOffset+1]&0x1F)<<8)|(temp[pmtOffset+2]&0xFF);
					int len = ((temp[pmtOffset+3]&0xF)<<8)|(temp[pmtOffset+4]&0xFF);
					pmtOffset += 4+len; pmtOffset++;
				}
				break;
			}
			default:
				break;
			}
			return result;
		}
		case PS_MAP: {
			int[] values = null;
			// Byte offset of the ES map length field, and the ES map length, read from the map
			// header.
			final int mapLen = parseProgramStreamMap(temp, PS_MAP_ESMAPSTART);
			final int mapInfoLen = parseProgramStreamMap(temp, PS_MAP_ESMAPLENGTH);
			
			switch (request) {
			case PS_MAP_PID:
			case PS_MAP_STREAMTYPE: {
				int l = 0;
				// Entries are counted, then read; each holds a stream type, a stream id and a 16
				// bit info length, and ix jumps 4 + len bytes counting the loop increment.
				for (int ix = mapLen+1; ix < mapLen+mapInfoLen; ix++) {
					if (((ix<<3)+16)/8 >= temp.length) break;
					int len = readBits(temp, (ix<<3)+16, 16);
					ix += 4+len-1;
					l++;
				}
				values = new int[l];
				int i = 0;
				for (int ix = mapLen+1; ix < mapLen+mapInfoLen; ix++) {
					if ((ix<<3)/8 >= temp.length) break;
					int offs = ix<<3;
					if (request == PS_MAP_STREAMTYPE) values[i] = readBits(temp, offs, 8);
					offs += 8;
					if (request == PS_MAP_PID) values[i] = readBits(temp, offs, 8);
					offs += 8;
					int len = readBits(temp, offs, 16);
					ix += 4+len-1;
					i++;
				}
				break;
			}
			default:
				break;
			}
			return values;
		}
		default:
			return null;
		}
	}
	 
	 /**
	  * Fills values in place: slots 2 and 3 get a video PID and stream id, slots 4 and 5 an audio
	  * PID and id, and slots already above 0 are kept, so the first match wins. The array needs at
	  * least 6 slots.
	  */
	 public final int[] fillValues(int marker, final byte[] temp, int ti, int tLen, int request, int[] values) {
		switch (marker) {
		case TS_PKT:
			switch (request) {
			case TS_PES_PIDS:
				for (int i = 0; i < temp.length - 10; i++) {
					if ((temp[i]&0xFF) == 0x47 && (i%packetSize == 0)) {
						int pid = ((temp[i+1]&0x1F)<<8)|(temp[i+2]&0xFF);
						// Only packets with payload_unit_start set and PID 1 to 1999 count; byte 7
						// is the PES stream id when the payload follows the 4 byte header
						// directly.
						if (pid !=0 && pid < 2000 && ((temp[i+1]&0x40)>>6) != 0) {
							int type = temp[i+7]&0xFF;
							if (values[2] <=0 && ((type >= 0xE0 && type <= 0xEF) || (type == 0x01) || (type == 0x02) 
									|| (type == 0x10) || (type == 0x1B) || type == 0x68)) {
								values[2] = pid;
								values[3] = type;
							}
							if (values[4] <=0 && ((type >= 0xC0 && type <= 0xDF) || type == 0x03 || type == 0x04 
									|| (type >= 0x81 && type <= 0x83) || (type == 0x06))
									&& (pid != values[2])) {
								values[4] = pid;
								values[5] = type;
							}
						}
					}
				}
				return values;
			default:
				return values;
			}
		case TS_PMT:
			switch (request) {
			case TS_PES_TYPES: {
				// Starts at offset 8 or later, skips 0x00 and 0xFF bytes, then copies the stream
				// type for the PIDs already in slots 2 and 4.
				int tiM = ti < 8 ? 8 : ti;
				while (temp[tiM] == 0 || temp[tiM] == -1) tiM++;
				final int pil = ((temp[tiM+10]&0xF)<<8)|(temp[tiM+11]&0xFF);
				for (tiM += 12+pil; tiM < tLen-4; tiM += 5+(((temp[tiM+3]&0x0F)<<8)|(temp[tiM+4]&0xFF))) {
					int sPid = ((temp[tiM+1]&0x1F)<<8)|(temp[tiM+2]&0xFF);
					if (sPid == values[2]) values[3] = temp[tiM]&0xFF;
					if (sPid == values[4]) values[5] = temp[tiM]&0xFF;
				}
				return values;
			}
			default:
				return values;
			}
		default:
			break;
		}
		return values;
	 }
	 
	/**
	 * offset is the pointer_field position. Request -1 logs the PAT; TS_PMT_PIDS and
	 * TS_PMT_PRG_NRS read entries from offset+9, the first entry when pointer_field is 0.
	 */
	private int[] parsePat(final byte[] temp, int ti, int tLen, int request) {
		int[] result = null;
		int offset = inputFormat == 0 ? ti : -1;
		if ((temp[ti]&0xFF) == 0x47) {
			offset += 4;
			int adapt = (temp[ti+3]&0x30)>>4;
			if (adapt > 1) offset += 1+(temp[ti+4]&0xFF);
		}
		
		switch (request) {
		case -1: {
			DSJUtils.dump("PAT:      ", temp, ti, tLen);
			int pos = offset;
			DSJUtils.logln("    pointer_field: "+(temp[pos]&0xFF)+"\n");
			int pointer = temp[pos]&0xFF;
			pos++;
			int section = pos+pointer;
			if (section + 7 >= temp.length) break;
			DSJUtils.logln("    table_ID: "+(section < 0 ? "0" : String.valueOf(temp[section]&0xFF)));
			DSJUtils.logln("    section_syntax_indicator: "+((temp[section+1]&0xFF)>>7));
			final int sectionLen = ((temp[section+1]&0xF)<<8)|(temp[section+2]&0xFF);
			DSJUtils.logln("    section_length: "+sectionLen);
			DSJUtils.logln("    transport_stream_id: "+(((temp[section+3]&0xFF)<<8)|(temp[section+4]&0xFF)));
			DSJUtils.logln("    version_nr: "+((temp[section+5]&0x3E)>>1));
			DSJUtils.logln("    current_next: "+(temp[section+5]&0x01));
			DSJUtils.logln("    section_number: "+(temp[section+6]&0xFF));
			DSJUtils.logln("    last_section_number: "+(temp[section+7]&0xFF));
			section += 8;
			// each program entry is 4 bytes; the 4 byte CRC closes the section
			int programs = (sectionLen-5)/4-1;
			for (int p = section; p < section+(programs<<2) && p + 3 < temp.length; p += 4) {
				int programNumber = ((temp[p]&0xFF)<<8)|(temp[p+1]&0xFF);
				int programMapPid = ((temp[p+2]&0x1F)<<8)|(temp[p+3]&0xFF);
				DSJUtils.logln("      program_number: "+programNumber);
				DSJUtils.logln("      program_map_PID: "+programMapPid);
			}
			DSJUtils.logln("");
			break;
		}
		case TS_PMT_PIDS:
		case TS_PMT_PRG_NRS: {
			int count = 0;
			// Counting stops at the section length or at PID 0x1FFF or program 0xFFFF, and the
			// loop below reads that many 4 byte entries.
			for (int p = offset+9; p >= 0 && p + 3 < temp.length && p < offset+(((temp[offset+2]&0xF)<<8)|(temp[offset+3]&0xFF)); p += 4) {
				int programNumber = ((temp[p]&0xFF)<<8)|(temp[p+1]&0xFF);
				int programMapPid = ((temp[p+2]&0x1F)<<8)|(temp[p+3]&0xFF);
				if (programMapPid == 0x1FFF || programNumber == 0xFFFF) break;
				count++;
			}
			result = new int[count];
			int p = offset+9;
			int cx = 0;
			while (p < offset+9+(count<<2)) {
				if (request == TS_PMT_PRG_NRS) result[cx] = ((temp[p]&0xFF)<<8)|(temp[p+1]&0xFF);
				if (request == TS_PMT_PIDS) result[cx] = ((temp[p+2]&0x1F)<<8)|(temp[p+3]&0xFF);
				p += 4;
				cx++;
			}
			break;
		}
		default:
			break;
		}
		return result;
	}
 	
	/**
	 * Walks the map in bits from bit 32, right after the start code, returning the field named by
	 * marker as soon as it is read; -1 logs every field and returns -1. PS_MAP_ESMAPSTART gives
	 * the index of the last byte of the ES map length field.
	 */
	private int parseProgramStreamMap(final byte[] temp, int marker) {
		int pos = 32;
		int mapLen = readBits(temp, pos, 16);
		if (marker == PS_MAP_LENGTH) return mapLen;
		if (marker == -1) DSJUtils.logln(-1, "    program_stream_map_length: "+mapLen);
		
		pos +=16;
		int marker1 = readBits(temp, pos, 1);
		if (marker == PS_MAP_CURRNEXT) return marker1;
		if (marker == -1) DSJUtils.logln(-1, "    current_next_indicator: "+marker1);
		
		// Skips current_next_indicator and two reserved bits.
		pos +=1+2;
		
		int version= readBits(temp, pos, 5);
		if (marker == PS_MAP_VERSION) return version;
		if (marker == -1) DSJUtils.logln(-1, "    program_stream_map_version: "+version);
		
		// Skips the version and 7 reserved bits to reach the marker bit.
		pos +=5+7; 
		if (readBits( temp, pos, 1) != 1) { // marker bit
			System.err.println("marker bit not set!");
		}
		pos +=1;
		int infoLen = readBits( temp, pos, 16);
		if (marker == PS_MAP_INFOLENGTH) return infoLen;
		if (marker == -1) DSJUtils.logln(-1, "    program_stream_info_length: "+infoLen);
		pos += 16;
		pos += infoLen<<3;
		
		int map_elen = readBits( temp, pos, 16);
		if (marker == PS_MAP_ESMAPSTART) return (pos +16)/8-1; 
		if (marker == PS_MAP_ESMAPLENGTH) return map_elen;
		
		if (marker == -1) DSJUtils.logln(-1, "    program_stream_es_map_length: "+map_elen);
		
		pos += 16;
		int offset = pos/8;
		final int end = offset+map_elen;
	
		try {
			while (offset < end && pos/8 < temp.length) {
				int streamType = readBits( temp, pos, 8);
				if (marker == -1) DSJUtils.logln(-1, "\n        stream_type: "+streamType);
				pos += 8;
				int elType = readBits( temp, pos, 8);
				if (marker == -1) DSJUtils.logln(-1, "        stream_id: "+elType);
				pos += 8;
				int es_info_len = readBits( temp, pos, 16);
				if (marker == -1) DSJUtils.logln(-1, "        stream_info_length: "+es_info_len);
				pos += 16;
				pos += es_info_len<<3;
				// offset advances 4 + es_info_len bytes per entry in step with pos until the ES
				// map length is used up; read errors end the loop quietly.
				offset += 4+es_info_len-1;
				offset++;
			}
		} catch (Exception ex) {}
		if (marker == -1) DSJUtils.logln("");
		
	
		return -1;
	}
	
	
	/**
	 * Skips leading 0x00 and 0xFF bytes, the transport header and any adaptation field, logs the
	 * PMT header fields, then lists streams until 4 bytes before the last non-0xFF byte below
	 * locChunkStart.
	 */
	private void logPmt(final byte[] locTemp, int locPtr, int locChunkStart) {
		while (locPtr >= 0 && (locTemp[locPtr] == 0 || locTemp[locPtr] == -1)) locPtr++;
		int offset = inputFormat == 0 && (locTemp[locPtr]&0xFF) == 0x47 ? locPtr+4 : 0;
		int pmtPID = ((locTemp[locPtr+1]&0xF)<<8)|locTemp[locPtr+2]&0xFF;
		DSJUtils.dump("PMT on PID: "+pmtPID, locTemp, locPtr, locTemp.length);
		
		int adaptation = inputFormat == 0 ? (locTemp[locPtr+3]&0x30)>>4 : 1;
		if (adaptation > 1) offset += 2+(locTemp[locPtr+4]&0xFF);
		if (inputFormat == 0) 
			while (locTemp[offset] == 0 || locTemp[offset] == -1) offset++;
		
		DSJUtils.logln("\n");
		
		if (offset >= 0) DSJUtils.logln("   Table ID: "+(locTemp[offset]&0xFF));
		DSJUtils.logln("   section_syntax indicator: "+(((locTemp[offset+1]&0xFF)>>7)&0x01));
		DSJUtils.logln("   section length: "+(((locTemp[offset+1]&0xF)<<8)|(locTemp[offset+2]&0xFF)));
		DSJUtils.logln("   prg nr: "+(((locTemp[offset+3]&0xFF)<<8)|(locTemp[offset+4]&0xFF)));
		DSJUtils.logln("   version nr: "+(((locTemp[offset+5])&0x3E)>>1));
		DSJUtils.logln("   current_next: "+((locTemp[offset+5])&0x01));
		DSJUtils.logln("   section number: "+(locTemp[offset+6]&0xFF));
		DSJUtils.logln("   last section: "+(locTemp[offset+7]&0xFF));
		DSJUtils.loglnDecHex(1, "PCR_PID", ((locTemp[offset+8]&0x1F)<<8)|(locTemp[offset+9]&0xFF));
		
		final int prgi_len = ((locTemp[offset+10]&0xF)<<8)|(locTemp[offset+11]&0xFF);
		DSJUtils.logln("   prg info length: "+prgi_len);
		
		// the stream loop ends 4 bytes (CRC) before the last non-stuffing byte
		int maxLen = locChunkStart - 4;
		// Example: with locChunkStart 188 and the last non-0xFF byte at 120, streams are listed up
		// to offset 116.
		for (int endOff = locChunkStart-1; endOff > offset+12+prgi_len; endOff--) {
			if (locTemp[endOff] != -1) {
				maxLen = endOff-4;		
				break;
			}
		}
		
		for (offset += 12+prgi_len; offset < maxLen; offset +=5) {
			DSJUtils.log("      stream type: "+(locTemp[offset]&0xFF));
			String type = "unknown";
			try {
				for (int i3 = 0; i3 < streamTypeCodes.length; i3++)
					if ((locTemp[offset]&0xFF) == streamTypeCodes[i3]) {
						type = streamTypeNames[i3];
						break;
					}
				DSJUtils.logln(" ("+type+")");
			} catch (Exception ex) {
				DSJUtils.logln("");
			}
			final int elemPid = ((locTemp[offset+1]&0x1F)<<8)|(locTemp[offset+2]&0xFF);
			DSJUtils.loglnDecHex(2, "elementary PID", elemPid);
			final int esil = ((locTemp[offset+3]&0xF)<<8)|(locTemp[offset+4]&0xFF);
			DSJUtils.logln("      ES_info_length: "+esil);
			// Each entry moves 5 bytes in the loop header plus its descriptor bytes here.
			offset += esil;
		}
		DSJUtils.logln("");
	}
	
	
	
	/**
	 * Reads the 13 bit PID 11 and 12 bytes past the pointer_field, the first program's map PID
	 * when pointer_field is 0; an index past the array gives -1.
	 */
	private static int readPid(byte[] pat, int pmtPidIndex) {
		try {
			return ((pat[pmtPidIndex+11]&0x1F)<<8)|(pat[pmtPidIndex+12]&0xFF);
		} catch (Exception ex) {
			return -1;
		}
	}

	// bitwise CRC-32 over len bytes, register preset to all ones
	private synchronized long computeCrc(final byte[] temp, int off, int len) {
		final int shift = len<<3;
		long result = 0;
		Arrays.fill(crcRegister, 1);
		int first, test, curByte = 0, mask = 128;
		// Bits are taken most significant first; each is XORed with stage 31 and shifted in,
		// tapped stages taking the XOR. With len 0 the all-ones preset is returned.
		for (int i = 0; i < shift; i++) {
			// mask>>>curByte picks bit 7 - curByte of the current byte, and off moves on after
			// every 8 bits.
			test = (temp[off]&mask>>>curByte++)!=0 ? 1 : 0;
			curByte &=7;
			if(curByte == 0) off++;
			first = test^crcRegister[31]; 
			for (int ix = 31; ix > 0; ix--)
				crcRegister[ix] = 
					this.crcTaps[ix] == 1 ? crcRegister[ix-1]^first : crcRegister[ix-1]; 
			crcRegister[0] = first;
		}
		// Stage 31 becomes the most significant bit of the result.
		for (int i = 0;  i < 32; i++)
			result = result<<1 | crcRegister[31-i];
		return result;
	}

	  
	/**
	 * Logs DVB private data at ti: identifiers 0x10 to 0x1F are walked as data units up to end,
	 * others as a sub stream header. Every path returns -1.
	 */
	private static int parseDvbPrivateData(final byte[] temp, int ti, int end, int marker) {
		if (marker < 0) DSJUtils.dump("DVB private data\n        ", temp, ti, ti+16);
		int identifier = temp[ti++]&0xFF;
		if (marker < 0) {
			DSJUtils.log("data_identifier: "+identifier);
			if (identifier >= 0x10 && identifier <= 0x1F) DSJUtils.logln(" (EBU data)");
			else if (identifier == 0x20) DSJUtils.logln(" (DVB subtitling)");
			else if (identifier == 0x21) DSJUtils.logln(" (DVB synchronous data stream)");
			else if (identifier == 0x22) DSJUtils.logln(" (DVB synchronized data stream)");
			else DSJUtils.logln("");
		}
		if (identifier >= 0x10 && identifier <= 0x1F) {
			while (ti < end) {
				int data_unit_id = temp[ti++]&0xFF;
				if (marker < 0) DSJUtils.logln("data_unit_id: "+data_unit_id);
				int data_unit_length = temp[ti++]&0xFF;
				if (marker < 0) DSJUtils.logln("data_unit_length: "+data_unit_length);
				switch(data_unit_id) {
				case 0x02:
				case 0x03:
					int field_parity = (temp[ti]&0x20)>>5;
					if (marker < 0) DSJUtils.logln("    field_parity: "+field_parity);
					
					int line_offset = temp[ti++]&0x1F;
					if (marker < 0) DSJUtils.logln("    line_offset: "+line_offset);
					
					int framing_code = temp[ti++]&0xFF;
					if (marker < 0) DSJUtils.logln("    framing_code: "+framing_code);
					
					int magazine_and_packet = (((temp[ti++]&0xFF))<<8)|(temp[ti++]&0xFF);
					if (marker < 0) DSJUtils.logln("    magazine_and_packet_address: "+magazine_and_packet);
					
					
					DSJUtils.dump(temp, ti, ti+40);
					// Units 2 and 3 skip the bytes left after the 4 already read; other unit ids
					// only pass their id and length bytes.
					ti += data_unit_length-4;
					break;
				default:
					// other data units are skipped
				}
				// A zero length unit ends the walk.
				if (data_unit_length == 0) return -1;
			}
			return -1;
			
		} else {
			int sub_stream_id = temp[ti++]&0xFF;
			if (marker < 0) DSJUtils.logln("        sub_stream_id: "+sub_stream_id);
			int pts_extension_flag = (temp[ti]&0x80)>>7;
			if (marker < 0) DSJUtils.logln("        PTS_extension_flag: "+pts_extension_flag);
			int output_data_rate_flag = (temp[ti]&0x40)>>6;
			if (marker < 0) DSJUtils.logln("        output_data_rate_flag: "+output_data_rate_flag);
			int header_len = temp[ti++]&0xF;
			if (marker < 0) DSJUtils.logln("        PES_data_packet_header_length: "+header_len);
			if (pts_extension_flag == 1) {
				int pts_extension = ((temp[ti++]&0x80)>>7)|temp[ti++]&0xFF;
				if (marker < 0) DSJUtils.logln("        PTS_extension: "+pts_extension);
			}
			if (output_data_rate_flag == 1) {
				int output_data_rate = (temp[ti++]&0xF)>>4 | temp[ti++]&0xFF | temp[ti++]&0xFF | temp[ti]&0xFF;
				if (marker < 0) DSJUtils.logln("        output_data_rate: "+output_data_rate);
			}
		}
		return -1;
	}
	
}
