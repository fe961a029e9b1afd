/*
 * Extracts RTP and RTCP headers from raw packet bytes and reads single fields out of them.
 * getHeader takes a packet, which may start with the four-byte TCP interleave frame, and returns a
 * copy of the RTCP packet or of the fixed 12-byte RTP header. parseInt and parseLong then read one
 * field from such a header at a given offset, chosen by a field code, or log every field when the
 * code is negative. Whether a packet is taken as RTCP or RTP depends on whether its type byte,
 * with the marker bit masked off, falls in the RTCP range 200..204.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

import java.util.Date;

final class RtpRtcpParser extends BitstreamParser {

	/**
	 * Marks the instance as the RTP parser through the field inherited from BitstreamParser.
	 */
	RtpRtcpParser() {
		this.parserType = RTP;
	}

	/*
	 * Returns the RTCP (s == 2) or RTP (s == 32) header of a packet, with or without
	 * the 4 byte TCP interleave wrapper ("$"), or null if the packet is not recognized.
	 */
	public final byte[] getHeader(int s, byte[] p) {

		// Always zero here; every index check below is written relative to it.
		int offset = 0;
		byte[] rtcp, rtp = null;

		switch(s) {
		case RTCP: 		// assume RTCP with or without TCP wrapper

			// Wrapped RTCP: byte 0 is '$', the channel byte's high nibble is zero, byte 4 shows
			// version 2 with padding clear, and byte 5 holds a type in 200..204, for which the
			// helper returns false.
			if (p.length >= offset+8 && ((p[offset] == 0x24 && ((p[offset+1] >> 4) == 0) && (p[offset+4] & 0xf0) == 0x80) && !isValidRtcpType((p[offset+5] & 0x7f)))) {
				// RTCP with TCP wrapper
				int len = (DSJUtils.readInt(p, offset+6, 2)+1)*4;
				// The length field counts 32-bit words minus one, so a field of 6 gives (6+1)*4 =
				// 28 bytes; if fewer bytes follow the 4-byte frame, null is returned instead of a
				// partial copy.
				if (len < 0 || len > p.length - (offset+4)) return null;
				rtcp = new byte[len];
				System.arraycopy(p, offset+4, rtcp, 0, len);
				return rtcp;
			}
			// Unwrapped RTCP is checked only for the top version bit and the RTCP type range in
			// byte 1.
			if (p.length >= offset+4 && ((p[offset] & 0x80) != 0 && !isValidRtcpType((p[offset+1] & 0x7f)))) {
				// "naked" RTCP
				int len = (DSJUtils.readInt(p, offset+2, 2)+1)*4;
				if (len < 0 || len > p.length - offset) return null;
				rtcp = new byte[len];
				System.arraycopy(p, offset, rtcp, 0, len);
				return rtcp;
			}
			return null;

		case RTP: 		// assume RTP with or without TCP wrapper
			// A framed RTP packet must hold the 4-byte frame plus 12 header bytes; unlike the
			// unframed case, its payload type is not compared with the RTCP range.
			if (p.length >= offset+16 && p[offset] == 0x24 && ((p[offset+1] >> 4) == 0) && (p[offset+4] & 0xf0) == 0x80) {
				// Only the fixed 12-byte header is copied; any CSRC entries and extension data
				// that follow are left out.
				rtp = new byte[12];
				System.arraycopy(p, offset+4, rtp, 0, 12);
				return rtp;
			}
			// Unframed RTP is accepted only when byte 1 lies outside the RTCP range, so RTCP
			// packets are not taken as RTP.
			if (p.length >= offset+12 && ((p[offset] & 0x80) != 0 && isValidRtcpType((p[offset+1]& 0x7f)))) {
				rtp = new byte[12];
				System.arraycopy(p, offset, rtp, 0, 12);
				return rtp;
			}
			return null;
		}
		return null;
	}

	
	/* Returns false if the type byte (marker bit masked off) lies in 72..76, i.e. RTCP packet types 200..204 */
	private static boolean isValidRtcpType(int flag) {
		if (flag < 72 || flag > 76) return true;
		return false;
	}

	/**
	 * Computes the fields in header order and returns as soon as code f matches; an unhandled code
	 * falls through to -1, and a negative f logs every field before returning -1. ln is used only
	 * by the RTCP dump.
	 */
	public final int parseInt(int s, byte[] h, int ro, int ln, int f) {

		int i, offset = ro;

		switch(s) {
		case RTP_HEADER:
		case RTP:

			i = h[offset] & 0x20;
			// Padding and marker are returned as 0 or 1, not as the raw masked bit.
			if (f == RTP_PAD) return (i == 0) ? 0 : 1;
			i = h[offset] & 0xf;
			if (f == RTP_CC) return i;
			i = h[offset+1] & 0x80;
			if (f == RTP_MARKER) return i == 0 ? 0 : 1;
			i = h[offset+1] & 0xff;
			// Masks off the marker bit, which leaves the 7-bit payload type.
			i &= 0x7f;
			if (f == RTP_PAYLOAD) return i;
			i = ((h[offset+2] & 0xff) << 8) | (h[offset+3] & 0xff);
			if (f == RTP_SEQ_NR) return i;
			// Timestamps and SSRCs at or above 2^31 come back negative in the int.
			i = ((h[offset+4] & 0xff) << 24) | ((h[offset+5] & 0xff) << 16);
			i |= ((h[offset+6] & 0xff) << 8) | (h[offset+7] & 0xff);
			if (f == RTP_TIME) return i;
			i = ((h[offset+8] & 0xff) << 24) | ((h[offset+9] & 0xff) << 16);
			i |= ((h[offset+10] & 0xff) << 8) | (h[offset+11] & 0xff);
			if (f == RTP_SSRC) return i;

			if (f < 0) {
				DSJUtils.dump("RTP header: ", h, offset, 12);
				DSJUtils.logln("    rtp_padded: "+ ((h[offset] & 0x20) != 0));
				DSJUtils.logln("    rtp_contr_src: "+ (h[offset] & 0xf));
				DSJUtils.logln("    rtp_marker_set: "+ ((h[offset+1] & 0x80) != 0));
				DSJUtils.logln("    rtp_seq_number: " + (((h[offset+2] & 0xff) << 8) | (h[offset+3] & 0xff)));
				DSJUtils.logln("    rtp_timeStamp: "+ ((((h[offset+4] & 0xff) << 24) | ((h[offset+5] & 0xff) << 16)) | ((h[offset+6] & 0xff) << 8) | (h[offset+7] & 0xff)));
				DSJUtils.logln("    rtp_ssrc: "+ ((((h[offset+8] & 0xff) << 24) | ((h[offset+9] & 0xff) << 16)) | ((h[offset+10] & 0xff) << 8) | (h[offset+11] & 0xff)));
			}
			break;

		case RTCP:

			// The whole second byte is returned, so a sender report reads 200 here.
			i = h[offset+1] & 0xff;
			if (f == RTCP_TYPE) return i;
			i = DSJUtils.readInt(h, offset+2, 2);
			if (f == RTCP_LENGTH) return i;
			// Offsets 4..27 follow the sender report layout: SSRC, NTP seconds, NTP fraction, RTP
			// timestamp, packet count and byte count.
			i = DSJUtils.readInt(h, offset+4, 4);
			if (f == RTCP_SSRC_I) return i;
			i = DSJUtils.readInt(h, offset+8, 4);
			if (f == RTCP_NTP_M_I) return i;
			i = DSJUtils.readInt(h, offset+12, 4);
			if (f == RTCP_NTP_L_I) return i;
			i = DSJUtils.readInt(h, offset+16, 4);
			if (f == RTCP_RTP_TIME_I) return i;
			i = DSJUtils.readInt(h, offset+20, 4);
			if (f == RTCP_PCNT) return i;
			i = DSJUtils.readInt(h, offset+24, 4);
			if (f == RTCP_BCNT) return i;

			if (f < 0) {
				DSJUtils.dump("RTCP:\n", h, 0, ln);
				DSJUtils.logln("    rtcp_type: "+ (h[offset+1] & 0xff));
				DSJUtils.logln("    rtcp_length: "+ DSJUtils.readInt(h, offset+2, 2));
				DSJUtils.logln("    rtcp_ssrc: "+ DSJUtils.readInt(h, offset+4, 4));
				DSJUtils.logln("    rtcp_ntp_M_I: "+ DSJUtils.readInt(h, offset+8, 4));
				DSJUtils.logln("    rtcp_ntp_L_I: "+ DSJUtils.readInt(h, offset+12, 4));
				DSJUtils.logln("    rtcp_rtpTime: "+DSJUtils.readInt(h, offset+16,  4));
				DSJUtils.logln("    rtcp_packet_count: "+ DSJUtils.readInt(h, offset+20, 4));
				DSJUtils.logln("    rtcp_byte_count: "+DSJUtils.readInt(h, offset+24,  4));
			}
			break;
		}
		return -1;
	}

	
	/**
	 * Reads the same RTCP words as parseInt but masks them to unsigned longs, so 0xFFFFFFFF reads
	 * as 4294967295 instead of -1; unmatched codes return -1.
	 */
	public final long parseLong(int s, byte[] h, int ro, int ln, int f) {
		
		int offset = ro;
		long l;
		
		switch(s) {
		case RTCP:
			l = DSJUtils.readLong(h, offset+4, 4) & 0xffffffffL;
			if (f == RTCP_SSRC_L) return l;
			l = DSJUtils.readLong(h, offset+8, 4) & 0xffffffffL;
			if (f == RTCP_NTP_M_L) return l;
			l = DSJUtils.readLong(h, offset+12, 4) & 0xffffffffL;
			if (f == RTCP_NTP_L_L) return l;
			l = DSJUtils.readLong(h, offset+16, 4) & 0xffffffffL;
			if (f == RTCP_RTP_TIME_L) return l;

			if (f < 0) {
				DSJUtils.dump("RTCP:\n", h, 0, ln);
				DSJUtils.logln("    rtcp_ssrc_L: " + (l = DSJUtils.readLong(h, offset+4, 4) & 0xffffffffL));
				DSJUtils.logln("    rtcp_ntp_M_L: " + (l = DSJUtils.readLong(h, offset+8, 4) & 0xffffffffL));
				// Keeps the NTP seconds before l is overwritten, for the date line; for example,
				// 2208988800 maps to the Java epoch.
				long ntpSeconds = l;
				DSJUtils.logln("    rtcp_ntp_L_L: " + (l = DSJUtils.readLong(h, offset+12, 4) & 0xffffffffL));
				// NTP seconds count from 1900, Java time from 1970
				DSJUtils.logln("    " + (new Date((ntpSeconds - 2208988800L) * 1000L)).toString());
				DSJUtils.logln("    rtcp_rtpTime_L: " + (l = DSJUtils.readLong(h, offset+16, 4) & 0xffffffffL));
			}
			break;
		}
		return -1l;
	}

}
