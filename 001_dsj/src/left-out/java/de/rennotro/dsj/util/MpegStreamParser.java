/*
 * Extracts headers and single fields from MPEG program and transport streams held in byte arrays.
 * getHeader takes a numeric code and returns a copied slice of b: a start-code unit, a TS packet
 * on a given PID, or a pack header, system header or stream map. Such slices then go to parseInt,
 * getIntValues or fillValues with a property code, to read one int, to build an int array or to
 * fill the caller's array. Two fields carry state across calls: packetSize, set by
 * setParserParameter(40) or detectPacketSize and used to step and align TS scans, and pmtPid,
 * which getHeader(52) must find in the PAT before a later getHeader(52) can return a PMT packet.
 * In several methods property -1 logs the decoded fields through DSJUtils instead of returning
 * them.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

final class MpegStreamParser extends BitstreamParser {
	
	/**
	 * Per instance, so each parser keeps its own PMT PID. It stays -1 until a PAT packet is found, and
	 * each type 52 call retries the scan until then.
	 */
	private int pmtPid = -1;
	
	/**
	 * TS packet length in bytes, 188 at first. Scans step by it and accept a sync byte only at
	 * offsets divisible by it, so buffers are expected to begin on a packet boundary.
	 */
	private int packetSize = 188;
	/**
	 * Parallel to streamTypeCodes: logPmt finds a code's index there and prints the name at the
	 * same index, so both arrays must keep the same length (23) and order.
	 */
	private String[] streamTypeNames = {"custom", "MPEG-1 video", "MPEG-2 video", "MPEG-2 MOTO", "MPEG-1 audio", "MPEG-2 audio", "MP4V", "MP4A", "ISO/IEC 13818-7 Audio", "H264", " ? ", "private", "a52", "spu", "lpcm", "sdds", "dts", "A52 vls", "DVD_SPU", "SDDS", "PES_PRIVATE", "MP4 generic", "priv. ES"};
	private int[] streamTypeCodes = {0, 1, 2, 0x80, 3, 4, 0x10, 0x11, 0x0f, 0x1b, 0x68, 0xa0, 0x81, 0x82, 0x83, 0x84, 0x85, 0x91, 0x92, 0x94, 0x06, 0x12, 0xea};
	
	/**
	 * Indexed by the 4-bit frame rate code of a sequence header, and parseSequenceHeader(1004)
	 * returns the entry; for example code 4 gives 2997. Codes 9 to 15 map to -1.
	 */
	private int[] frameRates = {0, 2398, 2400, 2500, 2997, 3000, 5000, 5994, 6000, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Indexed by the 4-bit aspect code, and property 1002 returns the entry; codes 5 to 15 give
	 * -1.
	 */
	private int[] aspectRatios = {0, 11, 43, 169, 2211, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Candidates for detectPacketSize, tried in this order; the first that fits is taken.
	 */
	private int[] packetSizes = {188, 192, 208};
	
	MpegStreamParser() {
		type = 2;
	}
	
	/**
	 * Only property 40 is handled: it sets packetSize, and other codes are ignored.
	 */
	public final void setParserParameter(int prop, int val) {
		switch (prop) {
			case 40:
				this.packetSize = val;
		}
	}
	
	/**
	 * Returns a copy of the first unit in b that matches code tp, or null. Code 1 searches for
	 * stream id 0, codes 2 to 32 for the id shown, and any unlisted code uses tp itself as the id.
	 * Code 51 returns the first TS packet on PID 0, code 52 needs two calls (see pmtPid), and
	 * codes 60 to 62 return whole units.
	 */
	public final byte[] getHeader(int tp, byte[] b) {
		switch (tp) {
			case 1: return findPesPacket(b, 0);
			case 2: return findPesPacket(b, 0xB3);
			case 4: return findPesPacket(b, 0xB5);
			case 8: return findPesPacket(b, 0xB7);
			case 16: return findPesPacket(b, 0xB8);
			case 32: return findPesPacket(b, 0xBA);
			case 51: return findTsPacket(b, tp, 0);
			case 52:
				// the first call only reads the PMT PID from the PAT (PID 0)
				if (pmtPid < 0) {
					int pid = -1;
					for (int i = 0; i < b.length-10; i++) {
						// A PAT packet is a 0x47 sync byte on a packet boundary whose PID field is
						// 0. An adaptation field control value above 1 means an adaptation field
						// follows the 4-byte header, so o also skips its length byte and its
						// length.
						if ((b[i]&0xFF) == 0x47 && (i % packetSize) == 0 && (((b[i+1]&0x3F)<<8)|(b[i+2]&0xFF)) == 0) {
							int o = i+4;
							if (((b[i+3]&0x30)>>4) > 1) o += 1+(b[i+4]&0xFF);
							pid = readPmtPid(b, o);
							break;
						}
					}
					// This is stored even when no PAT was found or readPmtPid failed; -1 keeps the
					// next type 52 call in the scanning branch.
					pmtPid = pid;
					return null;
				}
				return findTsPacket(b, tp, pmtPid);
			case 60:
			case 61:
			case 62:
				// pack header (0xBA), system header (0xBB) or program stream map (0xBC) up to the next start code
				for (int i = 0; i < b.length-10; i++) {
					if (isStartCode(b, i)) {
						int sc = b[i+3]&0xFF;
						int j;
						// The unit runs from i up to the next start code; if none follows, it ends
						// 10 bytes before the end of b.
						for (j = i+4; j < b.length-10 && !isStartCode(b, j); j++);
						// Start codes of other kinds are passed over, and the outer loop resumes
						// at i+1, not at j.
						if ((tp == 60 && sc == 0xBA) || (tp == 61 && sc == 0xBB) || (tp == 62 && sc == 0xBC)) {
							byte[] pack = new byte[j-i];
							System.arraycopy(b, i, pack, 0, pack.length);
							return pack;
						}
					}
				}
				return null;
			default: return findPesPacket(b, tp);
		}
	}	
	
	/**
	 * Walks b one packetSize at a time and returns the first packet whose PID field equals parm,
	 * with trailing 0xFF bytes removed, or null if none matches. Codes other than 51 and 52 return
	 * null.
	 */
	private byte[] findTsPacket(byte[] b, int tp, int parm) {
		byte[] pack= null;
		switch(tp) {
			case 51:
			case 52:
				for (int i = 0; i < b.length-10; i+=packetSize) {
					if ((b[i]&0xFF) != 0x47) {
						// When sync is lost, i runs forward to the next 0x47 byte, which need not
						// lie on a packet boundary.
						for(; (b[i]&0xFF) != 0x47 && i < b.length-10; i++);
						// Steps back one packet so that the next pass examines the sync byte just found.
						i -= packetSize;
					} else {
						int pid = ((b[i+1]&0x3F)<<8)|(b[i+2]&0xFF);
						if (pid == parm) {
							// The last packet in b may be shorter than packetSize. Example: for a
							// 188-byte packet whose last 20 bytes are 0xFF, the copy is 168 bytes;
							// the sync byte is always kept.
							int pl = Math.min(packetSize, b.length-i);
							int k = i+pl-1;
							// cut trailing stuffing bytes
							for (; k > i && (b[k]&0xFF) == 0xFF; k--, pl--);
							pack = new byte[pl];
							System.arraycopy(b, i, pack, 0, pack.length);
							break;
						}
					}
				}
				break;
		}
		
		return pack;
	}
	
	/**
	 * Returns a copy that starts at the first start code whose id byte equals tp. For tp 0xC0 any
	 * id from 0xC0 to 0xDF matches, and for tp 0xE0 any id from 0xE0 to 0xEF. The copy is 11
	 * bytes, cut short at the end of b.
	 */
	private byte[] findPesPacket(byte[] b, int tp) {
		byte[] pack= null;
		for (int i = 0; i < b.length-4; i++) {
			if (isStartCode(b, i) && ((b[i+3]&0xFF) == tp || (tp == 0xC0 && (b[i+3]&0xFF) >= 0xC0 && (b[i+3]&0xFF) < 0xE0) ||
											(tp == 0xE0 && (b[i+3]&0xFF) >= 0xE0 && (b[i+3]&0xFF) < 0xF0))) {
				int hl = 11;
				// For a 0xB3 unit with at least 32 bytes left, two flag bits of byte 10 each add 8
				// bytes. That length is replaced by the distance to the next start code whenever
				// one follows.
				if (tp == 0xB3 && b.length-i >= 32) {
					if (((b[i+10]>>1)&0x01) != 0) hl += 8;
					if ((b[i+10]&0x01) != 0) hl += 8;
					for (int j = i+4; j < b.length; j++) {
						if (isStartCode(b, j)) {
							hl = j-i;
							break;
						}
					}					
				}
				hl = Math.min(hl, b.length-i);
				pack = new byte[hl];
				System.arraycopy(b, i, pack, 0, pack.length);
				break;
			}
		}
		return pack;
	}
	
	/**
	 * Reads one int chosen by unit type tp and property prop. It returns -1 when the pair is not
	 * handled or the field is absent. Type 16 only logs the GOP time code, type 50 reads from the
	 * TS packet at offset, and type 52 reads from a packet at index 0.
	 */
	public final int parseInt(int tp, byte[] b, int offset, int len, int prop) {
		int h = -1;
		switch (tp) {
			case 2: return parseSequenceHeader(b, offset, len, prop);
			case 16:
				if (prop < 0) DSJUtils.logln("GOP ");
				int h1 = (b[4]>>2)&0x05;
				int h2 = (((b[4]&0x03)<<4)|(b[5]>>4));
				int m = (((b[5]&0xFF)&0x07)<<3)|((b[6]&0xFF)>>5);
				int s = (((b[6]&0xFF)&0x1F)<<1)|((b[7]&0xFF)>>7);
				DSJUtils.logln(h1+":"+h2+":"+m+":"+s);
				break;
			case 50:
				if ((b[offset]&0xFF) == 0x47) {
					switch (prop) {
						case 500: h = detectPacketSize(b, len); break;
						case 504: 
							h = (int)(((b[offset+1]&0x3F)<<8)|(b[offset+2]&0xFF));
							break;
						case 505: 
							if ((((b[offset+3]&0x30)>>4) > 1 && ((b[offset+5]>>4)&0x01) != 0)) {
								// The 33-bit PCR base is spread over bytes 6 to 10 and counts at
								// 90 kHz, so dividing by 90 gives milliseconds; a base of 900000
								// yields 10000. It is read only when an adaptation field is
								// present and its PCR flag (bit 4 of byte 5) is set.
								long pcr = (((long)(b[offset+6]&0xFF))<<25)|(((long)(b[offset+7]&0xFF))<<17)|(((long)(b[offset+8]&0xFF))<<9)|(((long)(b[offset+9]&0xFF))<<1)|((b[offset+10]&0x80)>>7);
								h = (int)(pcr/90);
							}
							break;
					}
				}
				break;
			case 52:
				if (prop == 504) {
					h = ((b[1]&0x3F)<<8)|(b[2]&0xFF);
					break;
				}
				// All logging below, the PMT dump included, happens only when the packet carries
				// an adaptation field.
				if ((b[3]&0x30)>>4 > 1) {					
					DSJUtils.logln("    Adaption field on PID: "+pmtPid);
					for (int i = 0; i < 4; i++) DSJUtils.log(DSJUtils.hex(b[i])+"  ");
					DSJUtils.logln("    adapt.field length: "+(b[4]&0xFF));
					DSJUtils.logln("    random access: "+((b[5]>>6)&0x01));					
					DSJUtils.logln("    private data: "+((b[5]>>1)&0x01));					
					DSJUtils.logln("    PCR present: "+((b[5]>>4)&0x01));
					if (((b[5]>>4)&0x01) != 0) {
						DSJUtils.log("      PCR on PID "+pmtPid+": ");
						for (int i = 6; i < 12; i++) DSJUtils.log(DSJUtils.hex(b[i])+"  ");
						DSJUtils.logln("");
						long pnb = (((long)(b[6]&0xFF))<<25)|(((long)(b[7]&0xFF))<<17)|(((long)(b[8]&0xFF))<<9)|(((long)(b[9]&0xFF))<<1)|((b[10]&0x80)>>7);
						int pne = (int)((((b[10]&1)<<8))|(b[11]&0xFF));
						// Scaled to ten-thousandths of a millisecond: a base of 90000 gives
						// 10000000, which prints as 0:0:1:0.
						long pcr = pnb*10000/90;
						DSJUtils.logln("       PCR_base: "+pnb+"  PCR_ext: "+pne+" - "+((int)((pcr/10000)/3600000))+":"+((int)(((pcr/10000)/60000)%60))+":"+((pcr/10000)%60000)/1000+":"+Math.round(pcr%10000000));
					}
					
					// The offset points past the 4-byte header, the adaptation field length byte,
					// the field itself and one more byte. logPmt then skips any 0 or 0xFF bytes
					// before the table id.
					logPmt(b, 2+(b[4]&0xFF)+4, packetSize, pmtPid); 
				}
				break;
			case 62: return parseProgramStreamMap(b, prop);
			case 0xC0: case 0xE0: 
				// For a start-code unit at offset, property 0 returns its stream id byte.
				if (prop == 0) h = (b[offset+3]&0xFF); 
				break;
		}
		return h;
	}
	
	/**
	 * Returns an int array chosen by tp and prop, or null for codes that are not handled. Type
	 * 0x33 reads PAT packets, 0x34 reads PMT stream lists and 0x3E reads program stream maps.
	 */
	public final int[] getIntValues(int tp, byte[] b, int offset, int len, int prop) {
		int[] res = null;
		int o = offset;
		switch(tp) {
			case 0x33:
				// A TS packet is recognised by the sync byte at offset, and o then moves past the
				// header and any adaptation field. Without the sync byte, o stays at offset.
				if ((b[offset]&0xFF) == 0x47) {
					o+=4;
					if (((b[offset+3]&0x30)>>4) > 1) o += 1+(b[offset+4]&0xFF);
				}
				switch (prop) {
					case -1: 
						int l = b.length;
						int p = o;
						if ((b[p]&0xFF) == 0x47) {
							o += 4;
							if (((b[p+3]&0x30)>>4) > 1) o += 1+(b[p+4]&0xFF);
						}
						DSJUtils.log("\nPAT: "); for (int i = o; i < l; i++) DSJUtils.log(DSJUtils.hex(b[i])+" ");
						DSJUtils.logln("\n");

						DSJUtils.logln("    Table ID: "+(b[o]&0xFF));
						DSJUtils.logln("    section_syntax indicator: "+(b[o+1]>>7));
						DSJUtils.logln("    section length: "+(((b[o+1]&0x0F)<<8)|(b[o+2]&0xFF)));
						DSJUtils.logln("    version nr: "+((b[o+5]&0x20)>>1));
						DSJUtils.logln("    current_next: "+(b[o+5]&0x01));
						DSJUtils.logln("    section number: "+(b[o+6]&0xFF));
						DSJUtils.logln("    last section: "+(b[o+7]&0xFF)); 
						// Each program entry is 4 bytes: a 16-bit program number and a 13-bit PID.
						// A PID of 0x1FFF or a program number of 0xFFFF, as 0xFF stuffing
						// produces, ends the list.
						for (int i = o+9; i < l-4; i+=4) {
							int prgNr = (((b[i]&0xFF)<<8)|(b[i+1]&0xFF));
							int pid = (((b[i+2]&0x1F)<<8)|(b[i+3]&0xFF));
							if (pid == 0x1FFF || prgNr == 0xFFFF) break;
							else {
								DSJUtils.logln("      Program nr.: "+prgNr);
								DSJUtils.logln("      Program map PID.: "+pid);
							}
						}
						DSJUtils.logln("");
						break;
					case 0x1FF:
					case 0x200:							
						o += 9;
						int lc = 0;
						// Counts the entries first to size the array. Example: two entries
						// followed by 0xFF stuffing give lc = 2, so the array holds two program
						// numbers (0x200) or two PIDs (0x1FF).
						for (int i = o; i < b.length-4; i+=4) {
							int prgNr = (((b[i]&0xFF)<<8)|(b[i+1]&0xFF));
							int pid = (((b[i+2]&0x1F)<<8)|(b[i+3]&0xFF));
							if (pid == 0x1FFF || prgNr == 0xFFFF) break;
							else {
								lc++;
							}
						}	
						
						res = new int[lc];
						lc = 0;
						for (int i = o; i < o+(4*res.length); i+=4) {
							if (prop == 0x200) res[lc] = (((b[i]&0xFF)<<8)|(b[i+1]&0xFF));
							if (prop == 0x1FF) res[lc] = (((b[i+2]&0x1F)<<8)|(b[i+3]&0xFF));
							lc++;
						}
						break;
				}
			
				
				break;
			case 0x34: return parsePidList(b, offset, prop);
			case 0x3E: return getProgramStreamIds(b, offset, len, prop);
		}
		
		return res;
	}
	
	/**
	 * Fills slots of the caller's array val and returns it, so val needs at least six elements.
	 * Slots 2 and 3 take a video PID and its code, and slots 4 and 5 take an audio PID and its
	 * code.
	 */
	public final int[] fillValues(int tp, byte[] b, int offset, int length, int prop, int[] val) {
		switch(tp) {
			case 50:
				switch(prop) {
					case 502: 
						for (int i = 0; i < b.length-10; i++) {
							if ((b[i]&0xFF) == 0x47 && (i % packetSize) == 0) {
								int pid = ((b[i+1]&0x3F)<<8)|(b[i+2]&0xFF);
								if (pid != 0 && pid < 0x7d0) {	// 2000
									// Only packets with payload_unit_start set (bit 6 of byte 1)
									// are examined. When no adaptation field precedes the payload,
									// d is the id byte after a PES start code, and it is compared
									// against both stream id ranges and stream type codes.
									int ely = (b[i+1]&0x40)>>6;
									if (ely != 0) {
										int d = b[i+7]&0xFF;
										// A slot is filled only while it holds 0 or less, so the
										// first match wins and callers must clear slots 2 and 4
										// beforehand. An audio match must also differ from the
										// video PID.
										if (val[2] <= 0 && ((d >= 224 && d <= 239) || d == 1 || d == 2 || d == 16 || d == 27 || d == 104)) {
											val[2] = pid;val[3] = d;
										}
										if (val[4] <= 0 && ((d >= 192 && d <= 223) || d == 3 || d == 4 || d == 129 || d == 130 || d == 131 || d == 6) && pid != val[2]) {
											val[4] = pid; val[5] = d;						
										}
									}
								}
							}
						}
				}
				break;
			case 0x34:
				switch(prop) {
					case 503:
						// o skips 0 and 0xFF bytes to reach the PMT table id. The ES list starts
						// after the 12-byte fixed part plus program_info_length, and each entry is
						// 5 bytes plus its ES_info_length. When an entry's PID equals slot 2 or
						// slot 4, its stream type is written to slot 3 or slot 5.
						offset = offset < 8 ? 8 : offset;
						int o = offset;
						for (; o < b.length && (b[o] == 0 || b[o] == -1); o++);
						// A buffer too short to reach program_info_length leaves val unchanged.
						if (o+11 >= b.length) break;
						final int pil = ((b[o+10]&0x0F)<<8)|(b[o+11]&0xFF);
						final int end = Math.min(length, b.length);
						for (int i = o+12+pil; i < end-4; i+=5+(((b[i+3]&0x0F)<<8)|(b[i+4]&0xFF))) {
							int pid = (((b[i+1]&0x1F)<<8)|(b[i+2]&0xFF));
							if (pid == val[2]) val[3] = (b[i]&0xFF);						
							if (pid == val[4]) val[5] = (b[i]&0xFF);
						}						
				}
				break;
		}
		
		return val;
	}
		
	/**
	 * Reads one field of a video sequence header at offset. Example: bytes 4 to 6 of 0x2D 0x02
	 * 0x40 give width 0x2D0 = 720 and height 0x240 = 576. Properties 1000 to 1005 return as soon
	 * as their field is read, -1 logs all fields, and every other code returns -1.
	 */
	private int parseSequenceHeader(byte[] b, int offset, int len, int prop) {
		int w = (((b[offset+4]&0xFF)<<4)|((b[offset+5]&0xF0)>>4));
		if (prop == 1000) return w;
		int h = (((b[offset+5]&0x0F)<<8)|(b[offset+6]&0xFF));
		if (prop == 1001) return h;
		int ai = ((b[offset+7]&0xFF)>>4);
		if (prop == 1003) return ai;
		if (prop == 1002) return aspectRatios[ai];
		int fi = (b[offset+7]&0x0F);
		if (prop == 1005) return fi;
		if (prop == 1004) return frameRates[fi];
		
		if (prop == -1) {
			DSJUtils.logln(-1, "seq.Header at: "+offset);
			int d = (int)Math.min(offset+16, len);
			for (int i = offset; i < d; i++) DSJUtils.log(DSJUtils.hex((b[i]))+"  ");
			DSJUtils.logln("");
			DSJUtils.logln(-1, "   width: "+w);
			DSJUtils.logln(-1, "   height: "+h);
			DSJUtils.logln(-1, "   aspect idx: "+ai);
			DSJUtils.logln(-1, "   frameRate idx: "+fi);
		}
		
		return -1;
	}
	
	/**
	 * Lists the stream types (521) or the elementary PIDs (520) of a PMT packet at offset. Any
	 * other property, or a buffer too short to reach program_info_length, returns null.
	 */
	private static int[] parsePidList(byte[] b, int offset, int property) {
		int[] ps = null;
		
		int o = offset+4;
		if (((b[offset+3]&0x30)>>4) > 1) o += 2+(b[offset+4]&0xFF);			
		for (; o < b.length && (b[o] == 0 || b[o] == -1); o++);			
		if (o+11 >= b.length) return null;
		final int pil = ((b[o+10]&0x0F)<<8)|(b[o+11]&0xFF);
		
		switch (property) {
			case 521:
			case 520: 
				int lc = 0;
				// ES entries end where the 4 CRC bytes of the section begin.
				final int esEnd = o+3+(((b[o+1]&0x0F)<<8)|(b[o+2]&0xFF))-4;
				// Each entry spans 5 bytes plus its ES_info_length: the body adds that length plus
				// 4 and the loop adds 1. Example: section_length 23 with program_info_length 0
				// gives esEnd = o+22, so the two 5-byte entries at o+12 and o+17 are counted.
				for (int i = o+12+pil; i < b.length-5 && i < esEnd; i++) {
					int sid = (int)(b[i]&0xFF);
					int pid = (int)(((b[i+1]&0x1F)<<8)|(b[i+2]&0xFF));
					i+=(((b[i+3]&0x0F)<<8)|(b[i+4]&0xFF))+4;
					
					if (pid == 0x1FFF || sid == 0xFF) break;
					lc++;
				}		
				
				// Returns one entry for each stream counted.
				ps = new int[lc];
				// The second pass steps the same way from the first entry and reads exactly as
				// many entries as were counted.
				int i = o+12+pil;
				for (lc = 0; lc < ps.length; lc++) {
					if (property == 521) ps[lc] = (int)(b[i]&0xFF);
					if (property == 520) ps[lc] = (int)(((b[i+1]&0x1F)<<8)|(b[i+2]&0xFF));
					i+=(((b[i+3]&0x0F)<<8)|(b[i+4]&0xFF))+4;
					i++;
				}
				break;
		}
		
		return ps;
	}
	
	/**
	 * Finds the first 0x47 byte, then tries each size in packetSizes. A size is taken when at
	 * least one step lands below length and every landing is 0x47. Example: length 1000 with sync
	 * at 0 checks 188, 376, 564, 752 and 940 for size 188. A buffer with no sync byte throws in
	 * the first loop, and the catch turns that into -1.
	 */
	private int detectPacketSize(byte[] b, int length) {
		try {
			int i = 0;
			for (;(b[i++]&0xFF) != 0x47;);
			i--;
			
			// a size is accepted when every following packet starts with the sync byte
			for (int c = 0; c < packetSizes.length; c++) {
				boolean detected = false;
				int k = i;
				while (k < length-packetSizes[c]) {
					k += packetSizes[c];
					if ((b[k]&0xFF) == 0x47) {
						detected = true;
						continue;
					}
					// After the first step k is at least one packet size, so any miss rejects the
					// size at once.
					if (k > 0) {
						detected = false;
						break;
					}
				}
				
				if (detected) {
					// A detected size also replaces packetSize for later scans.
					packetSize = packetSizes[c];
					return packetSizes[c];
				}
			}
			
			return -1;
		} catch (Exception e) { e.printStackTrace(); }
		
		
		return -1;
	}
	
	

	/**
	 * Reads the program stream map at b[0], counting o in bits and starting at bit 32, just past
	 * the 4-byte start code. Properties 620 to 625 return as soon as their field is reached, -1
	 * logs every field and every ES entry, and all other paths return -1.
	 */
	private int parseProgramStreamMap(byte[] b, int property) {
		int res = -1;
		int o = 32, le = 0;
		
		le = getBits2(b, o, 16);
		if (property == 620) return le;
		if (property == -1) DSJUtils.logln(-1, "    program_stream_map_length: "+le);
		
		o += 16;
		int b1 = getBits2(b, o, 1);
		if (property == 621) return b1;
		if (property == -1) DSJUtils.logln(-1, "    current_next_indicator: "+b1);
		// Moves past current_next_indicator and the two bits after it.
		o += 3;
		
		b1 = getBits2(b, o, 5);
		if (property == 622) return b1;
		if (property == -1) DSJUtils.logln(-1, "    program_stream_map_version: "+b1);
		o+=5;
		
		// Seven bits are passed over before the marker bit at bit 63; if that bit is not 1, only a
		// notice is printed.
		o+=7;
						
		b1 = getBits2(b, o, 1);
		if (b1 != 1) System.err.println("marker bit not set!");
		o++;
	
		
		int psil = getBits2(b, o, 16);
		if (property == 623) return psil;
		if (property == -1) DSJUtils.logln(-1, "    program_stream_info_length: "+psil);
		o += (16+(psil<<3));
	
		
		
		int esl = getBits2(b, o, 16);
		// Returns the byte index of the last byte of es_map_length. Example: with
		// program_stream_info_length 0, o is 80 here, so the result is 11 and the ES entries start
		// at byte 12.
		if (property == 624) return ((o+16)/8)-1;
		if (property == 625) return esl;
		if (property == -1) DSJUtils.logln(-1, "    program_stream_es_map_length: "+esl);
		o += 16;
		
		int ns = ((o/8)+esl);
		try {
			// Each ES entry is 4 bytes plus its stream_info_length; i counts bytes and o counts
			// bits. Reads past the end of b are swallowed by the catch.
			for (int i = o/8; i < ns && o/8 < b.length; ) {
				int st = getBits2(b, o, 8);
				if (property == -1) DSJUtils.logln(-1, "\n        stream_type: "+st);
				o += 8;			
				int id = getBits2(b, o, 8);
				if (property == -1) DSJUtils.logln(-1, "        stream_id: "+id);
				o += 8;
				int sil = getBits2(b, o, 16);
				if (property == -1) DSJUtils.logln(-1, "        stream_info_length: "+sil);
				o += 16+(sil<<3);
				i += 4;
				i += sil-1;
				i++;				
			}
		} catch (Exception e) {;}
		if (property == -1) DSJUtils.logln("");
		return res;
	}
	
	/**
	 * Returns the stream types (627) or stream ids (626) of the program stream map entries in b.
	 * The first entry and the list length come from properties 624 and 625, and other codes return
	 * null.
	 */
	private int[] getProgramStreamIds(byte[] b, int offset, int infoPos, int type) {
		int[] res = null;
		int sios = parseProgramStreamMap(b, 624);
		int sil = parseProgramStreamMap(b, 625);
		int br = 0;
		switch(type) {
			case 627: case 626:
				int lc = 0;
				br = sios+1;
				// The first pass only counts entries: it reads each entry's info length at byte
				// i+2 and steps i by 4 plus that length. Example: es_map_length 8 holding two
				// entries of info length 0 gives two values.
				for (int i = br; i < br+sil && ((i<<3)+16)/8 < b.length; ) { lc++;
					int string_length = getBits2(b, ((i<<3)+16), 16);			
					i+=4;
					i+=string_length-1;
					i++;
				}
				
				res = new int[lc];
				br = sios+1;
				lc = 0;
				for (int i = br; i < br+sil && (i<<3)/8 < b.length && lc < res.length; ) { 
					if (type == 627) res[lc] = getBits2(b, (i<<3), 8);
					if (type == 626) res[lc] = getBits2(b, (i<<3)+8, 8);
					
					int string_length = getBits2(b, (i<<3)+16, 16);			
					i+=4;
					i+=string_length-1;
					i++;
					
					lc++;					
				}
				break;
		}
		
		return res;
	}

	/**
	 * Logs a PMT section from b: first the header fields, then each ES entry with its stream type
	 * named through streamTypeCodes, or "unknown". Only the first pkgSize bytes of b are
	 * considered.
	 */
	private void logPmt(byte[] b, int offset, int pkgSize, int pmtPid) {
		DSJUtils.log("\n    PMT on PID: "+pmtPid+"\n    ");
		int off = offset;
		for (; off < b.length && (b[off] == 0 || b[off] == -1); off++);
		if (off+11 >= b.length) return;
		
		DSJUtils.logln("\n");
		DSJUtils.logln("   Table ID: "+(b[off]&0xFF));
		DSJUtils.logln("   section_syntax indicator: "+((b[off+1]&0xFF)>>7));
		DSJUtils.logln("   section length: "+(((b[off+1]&0x0F)<<8)|(b[off+2]&0xFF)));
		DSJUtils.logln("   prg nr: "+(((b[off+3]&0xFF)<<8)|(b[off+4]&0xFF)));
		DSJUtils.logln("   version nr: "+((b[off+5]&0x20)>>1));
		DSJUtils.logln("   current_next: "+(b[off+5]&0x01));
		DSJUtils.logln("   section number: "+(b[off+6]&0xFF));
		DSJUtils.logln("   last section: "+(b[off+7]&0xFF)); 						
		DSJUtils.loglnDecHex(1, "PCR_PID", (int)(((b[off+8]&0x1F)<<8)|(b[off+9]&0xFF)));
		
		int pil = (((b[off+10]&0x0F)<<8)|(b[off+11]&0xFF));
		DSJUtils.logln("   prg info length: "+pil);
		
		// the stream list ends before the CRC and any trailing stuffing bytes
		int size = Math.min(pkgSize, b.length);
		int l = size-4, ela = off+12+pil;						
		// Scanning back from the last byte, the first byte that is not 0xFF is taken as the end of
		// the CRC. l stays at size-4 if no such byte lies after the ES list start.
		for (int i = size-1; i > off+12+pil; i--) if (b[i] != -1) {l = i-4; break;}						
		for (int i = ela; i < l; ) {																	
			DSJUtils.log("      stream type: "+(b[i]&0xFF));
											
			int t = 0;							
			String sm = "unknown";
				
			try {
				for (; t < streamTypeCodes.length; t++) if ((b[i]&0xFF) == streamTypeCodes[t]) {sm = streamTypeNames[t]; break;}																
				DSJUtils.logln(" ("+sm+")");
			} catch (Exception e) {
				DSJUtils.logln("");																								
			}								
				
			
			DSJUtils.loglnDecHex(2, "elementary PID", ((b[i+1]&0x1F)<<8)|(b[i+2]&0xFF));							
			int esPil = ((b[i+3]&0x0F)<<8)|(b[i+4]&0xFF);
			DSJUtils.logln("      ES_info_length: "+esPil);							
			// Advances 5 bytes plus ES_info_length to the next entry.
			i += 4;i+=esPil;i++;
		}
			
		DSJUtils.logln("");
	}

	/**
	 * Reads the 13-bit PID at offset+11 and offset+12. When offset is the pointer field of a PAT
	 * payload and that pointer field is 0, this is the PID of the first program entry. Returns -1
	 * if b is too short.
	 */
	private static int readPmtPid(byte[] b, int offset) {
		int pid = -1;
		try {
			pid = ((b[offset+11]&0x1F)<<8)|(b[offset+12]&0xFF); 
		} catch (Exception e) {
			;	//	ignored
		}
		
		return pid;
	}
}
