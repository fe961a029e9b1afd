/*
 * Checks BitstreamParser on codec and container headers, and AtomParser on an MP4 file, using
 * media that ffmpeg writes into a temp directory or byte arrays built by hand. Each test gets a
 * parser from createForType or a concrete parser class. It finds a header with getNextHeaderStart
 * or getHeader, then reads fields with parseInt, parseLong, parseString or getIntValues, each
 * naming the header kind and the field by numeric IDs. Several tests walk a file frame by frame,
 * adding each parsed length to the offset, and require the walk to stop exactly at the file's end,
 * so every frame length is checked at once. Unknown type IDs must raise DSJException code -5.
 */
package de.rennotro.dsj.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

class BitstreamParserTest {

	@TempDir
	Path dir;

	/** Media made by ffmpeg from lavfi test sources. */
	private byte[] ffmpeg(String name, String... args) throws Exception {
		File out = dir.resolve(name).toFile();
		// Four fixed arguments plus the output path at the end: "ffmpeg -loglevel error -y", the
		// given args, then the file under dir.
		String[] cmd = new String[args.length + 5];
		cmd[0] = "ffmpeg"; cmd[1] = "-loglevel"; cmd[2] = "error"; cmd[3] = "-y";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 1] = out.getPath();
		// inheritIO puts ffmpeg's errors into the test output; a non-zero exit fails the test
		// before the file is read.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return Files.readAllBytes(out.toPath());
	}

	/**
	 * VIDEO gives five frames: 0.5 s at 10 fps, 64x48.
	 */
	private static final String[] TONE = {"-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=0.3", "-ac", "2"};
	private static final String[] VIDEO = {"-f", "lavfi", "-i", "testsrc=size=64x48:rate=10:duration=0.5"};

	private static String[] join(String[] a, String... b) {
		String[] c = new String[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	void mpegAudioFrameHeader() throws Exception {
		// With no ID3v2 tag and no Xing frame, the file opens directly with audio frames, which
		// the header-at-0 checks below rely on.
		byte[] mp3 = ffmpeg("a.mp3", join(TONE, "-b:a", "128k", "-id3v2_version", "0", "-write_xing", "0"));
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.MPA);
		int at = p.getNextHeaderStart(BitstreamParser.MPA_HEADER, mp3, 0, mp3.length);
		assertTrue(at >= 0);
		assertEquals(44100, p.parseInt(BitstreamParser.MPA_HEADER, mp3, at, mp3.length, BitstreamParser.MPA_SAMPLERATE));
		assertEquals(128, p.parseInt(BitstreamParser.MPA_HEADER, mp3, at, mp3.length, BitstreamParser.MPA_BITRATE));
		// MPEG-2 and MPEG-2.5 layer III: each frame length leads to the next header, up to the file end
		for (int rate : new int[] {22050, 8000}) {
			mp3 = ffmpeg("a" + rate + ".mp3", "-f", "lavfi", "-i", "sine=sample_rate=" + rate + ":duration=0.5", "-b:a", "16k", "-id3v2_version", "0", "-write_xing", "0");
			at = p.getNextHeaderStart(BitstreamParser.MPA_HEADER, mp3, 0, mp3.length);
			assertEquals(0, at);
			assertEquals(rate, p.parseInt(BitstreamParser.MPA_HEADER, mp3, at, mp3.length, BitstreamParser.MPA_SAMPLERATE));
			assertEquals(16, p.parseInt(BitstreamParser.MPA_HEADER, mp3, at, mp3.length, BitstreamParser.MPA_BITRATE));
			// The walk stops at the file end, at a byte that is not 0xff, or on a non-positive
			// length; at 8000 Hz and 16 kbit/s each frame is 72 * 16000 / 8000 = 144 bytes.
			for (int len; at < mp3.length && (mp3[at] & 0xff) == 0xff && (len = p.parseInt(BitstreamParser.MPA_HEADER, mp3, at, mp3.length, 3011)) > 0;) at += len;
			assertEquals(mp3.length, at);
		}
	}

	@Test
	void mpegAudioHeaderParser() throws Exception {
		// the other MPEG audio parser: MPEG-2 and MPEG-2.5 layer III frames are found, 72 * 16000 / rate bytes long
		BitstreamParser p = new MpegAudioHeaderParser();
		byte[] mp3 = null;
		for (int rate : new int[] {22050, 8000}) {
			mp3 = ffmpeg("h" + rate + ".mp3", "-f", "lavfi", "-i", "sine=sample_rate=" + rate + ":duration=0.5", "-b:a", "16k", "-id3v2_version", "0", "-write_xing", "0");
			assertEquals(0, p.getNextHeaderStart(BitstreamParser.MPA_HEADER, mp3, 0, mp3.length));
			// At 22050 Hz the length is 72 * 16000 / 22050 = 52 by integer division; at 8000 Hz it
			// is 144.
			assertEquals(72 * 16000 / rate, p.parseInt(BitstreamParser.MPA_HEADER, mp3, 0, mp3.length, 3011));
		}
		// the format blob (field 32) of a layer III stream carries the layer III code, 4, in both parsers
		assertEquals(4, DSJUtils.readShort_LE(p.getHeader(32, mp3), 0));
		assertEquals(4, DSJUtils.readShort_LE(BitstreamParser.createForType(BitstreamParser.MPA).getHeader(32, mp3), 0));
	}

	@Test
	void aacAudioSpecificConfig() throws Exception {
		// AAC LC, 44.1 kHz (index 4), 2 channels
		byte[] asc = {0x12, 0x10};
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.AAC);
		assertEquals(44100, p.parseInt(BitstreamParser.AAC_ASC, asc, 0, 2, BitstreamParser.ASC_SAMPLE_RATE));
		assertEquals(2, p.parseInt(BitstreamParser.AAC_ASC, asc, 0, 2, 5203));
		// an ADTS stream as ffmpeg writes it (ID 0): each frame length leads to the next header, up to the end
		byte[] adts = ffmpeg("a.aac", join(TONE, "-c:a", "aac", "-f", "adts"));
		int at = 0, len;
		while (at < adts.length && (len = p.parseInt(3, adts, at, 10, 5218)) > 0) at += len;
		assertEquals(adts.length, at);
	}

	@Test
	void avcSequenceParameterSet() throws Exception {
		byte[] es = ffmpeg("v.h264", join(VIDEO, "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "h264"));
		int s = 0;
		while((es[s] != 0 || es[s + 1] != 0 || es[s + 2] != 1 || (es[s + 3] & 0x1f) != 7)) s++;
		// as MP4 sources hand it on: 2 length bytes, then the NAL from its header byte
		byte[] sps = new byte[64];
		// The two leading bytes stay zero as the length field; the 62 bytes copied may run past
		// the SPS into later data, and the reads start at index 3, just after the header byte.
		System.arraycopy(es, s + 3, sps, 2, sps.length - 2);
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.H264);
		// macroblocks minus 1: 64x48 is 4x3
		assertEquals(3, p.parseInt(104, sps, 3, sps.length, BitstreamParser.AVC_WIDTH_MBS));
		assertEquals(2, p.parseInt(104, sps, 3, sps.length, BitstreamParser.AVC_HEIGHT_MBS));
		// 10 frames/s: time_scale / (2 * num_units_in_tick), 32 bit fields at unaligned bit offsets
		assertEquals(10.0, p.parseInt(104, sps, 3, sps.length, 8048) / (2.0 * p.parseInt(104, sps, 3, sps.length, 8047)));
	}

	@Test
	void mpegTransportStream() throws Exception {
		byte[] ts = ffmpeg("v.ts", join(VIDEO, "-c:v", "mpeg2video", "-f", "mpegts"));
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.MPEG2);
		byte[] pat = p.getHeader(BitstreamParser.TS_PAT, ts);
		// The first PMT PID listed; ffmpeg's default PMT start PID is 0x1000.
		int pmtPid = p.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PIDS)[0];
		assertEquals(0x1000, pmtPid);
		// The parser is told the PMT's PID before getHeader is asked for the PMT.
		p.setParserParameter(BitstreamParser.TS_PMT, pmtPid);
		byte[] pmt = p.getHeader(BitstreamParser.TS_PMT, ts);
		// One stream on PID 0x100, of stream type 2, MPEG-2 video.
		assertArrayEquals(new int[] {0x100}, p.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS));
		assertArrayEquals(new int[] {2}, p.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_TYPES));
		byte[] seq = p.getHeader(BitstreamParser.MPEG_SEQ, ts);
		assertEquals(64, p.parseInt(BitstreamParser.MPEG_SEQ, seq, 0, seq.length, BitstreamParser.SEQ_WIDTH));
		assertEquals(48, p.parseInt(BitstreamParser.MPEG_SEQ, seq, 0, seq.length, BitstreamParser.SEQ_HEIGHT));
		// two programs: the PAT lists both and no more
		ts = ffmpeg("two.ts", join(join(VIDEO, TONE), "-map", "0:v", "-map", "1:a", "-c:v", "mpeg2video", "-c:a", "mp2",
				"-program", "st=0", "-program", "st=1", "-f", "mpegts"));
		pat = p.getHeader(BitstreamParser.TS_PAT, ts);
		assertArrayEquals(new int[] {1, 2}, p.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PRG_NRS));
		assertArrayEquals(new int[] {0x1000, 0x1001}, p.getIntValues(BitstreamParser.TS_PAT, pat, 0, pat.length, BitstreamParser.TS_PMT_PIDS));
		// M2TS, 192 byte packets: the PMT lists its two streams and no more
		byte[] m2ts = ffmpeg("a.m2ts", join(join(VIDEO, TONE), "-c:v", "mpeg2video", "-c:a", "mp2", "-f", "mpegts", "-mpegts_m2ts_mode", "1"));
		// A fresh parser with 192-byte packets: M2TS puts 4 extra bytes before each 188-byte
		// packet.
		p = BitstreamParser.createForType(BitstreamParser.MPEG2);
		p.setParserParameter(BitstreamParser.TS_PKT_LENGTH, 192);
		p.setParserParameter(BitstreamParser.TS_PMT, 0x100);
		pmt = p.getHeader(BitstreamParser.TS_PMT, m2ts);
		assertArrayEquals(new int[] {0x1011, 0x1100}, p.getIntValues(BitstreamParser.TS_PMT, pmt, 0, pmt.length, BitstreamParser.TS_PES_PIDS));
		// a packet whose PCR base is 2^32 (13 h 15 min in), in milliseconds
		byte[] pcr = new byte[188];
		// 0x41 sets payload start and PID 0x100, 0x30 marks adaptation field plus payload, 7 is
		// that field's length, 0x10 its PCR flag, and 0x80 is the PCR base's top bit, 2^32; at 90
		// kHz that is 4294967296 / 90 = 47721858 ms.
		pcr[0] = 0x47; pcr[1] = 0x41; pcr[3] = 0x30; pcr[4] = 7; pcr[5] = 0x10; pcr[6] = (byte)0x80;
		assertEquals((1L << 32) / 90, p.parseInt(BitstreamParser.TS_PKT, pcr, 0, pcr.length, 510));
	}

	@Test
	void hevcSequenceParameterSet() throws Exception {
		byte[] es = ffmpeg("v.hevc", join(VIDEO, "-c:v", "libx265", "-x265-params", "log-level=error", "-f", "hevc"));
		int s = 0, e;
		while(es[s] != 0 || es[s + 1] != 0 || es[s + 2] != 1 || ((es[s + 3] >> 1) & 0x3f) != 33) s++;
		for(e = s + 3; es[e] != 0 || es[e + 1] != 0 || es[e + 2] != 1; e++);
		// Skips the start code and the two-byte NAL header, up to the next start code.
		byte[] sps = java.util.Arrays.copyOfRange(es, s + 5, e);
		BitstreamParser p = BitstreamParser.createForType(18);
		assertEquals(64, p.parseInt(3, sps, 0, sps.length, 8050));
		assertEquals(48, p.parseInt(3, sps, 0, sps.length, 8051));
	}

	@Test
	void mpeg4VideoObjectLayer() throws Exception {
		byte[] es = ffmpeg("v.m4v", join(VIDEO, "-c:v", "mpeg4", "-f", "m4v"));
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.MPEG4);
		byte[] vol = p.getHeader(BitstreamParser.MPEG4_VOL, es);
		assertEquals(64, p.parseInt(BitstreamParser.MPEG4_VOL, vol, 0, vol.length, BitstreamParser.VOL_WIDTH));
		assertEquals(48, p.parseInt(BitstreamParser.MPEG4_VOL, vol, 0, vol.length, BitstreamParser.VOL_HEIGHT));
		// at 16 fps (a time increment resolution of 16) the pictures' time increments take four bits: 0, 1, 2, ...
		es = ffmpeg("v16.m4v", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=16:duration=0.5", "-c:v", "mpeg4", "-f", "m4v");
		vol = p.getHeader(BitstreamParser.MPEG4_VOL, es);
		// The result is unused: parsing the VOL here makes the parser take the time increment
		// resolution, which sizes the VOP field read below.
		p.parseInt(BitstreamParser.MPEG4_VOL, vol, 0, vol.length, BitstreamParser.VOL_WIDTH);
		// Adding 4 moves past the current start code so the next search finds the following VOP.
		for (int i = 0, at = 0; i < 3; i++, at += 4) {
			at = p.getNextHeaderStart(BitstreamParser.MPEG4_VOP, es, at, es.length);
			assertEquals(i, p.parseInt(BitstreamParser.MPEG4_VOP, es, at, es.length, BitstreamParser.VOP_TIME_INCREMENT));
		}
		// asked only for the resolution (30 at 30 fps), both MPEG-4 parsers then read the time increments in five bits
		es = ffmpeg("v30.m4v", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=30:duration=0.2", "-c:v", "mpeg4", "-f", "m4v");
		for (BitstreamParser q : new BitstreamParser[] {p, new Mpeg4VideoHeaderParser()}) {
			vol = q.getHeader(BitstreamParser.MPEG4_VOL, es);
			assertEquals(30, q.parseInt(BitstreamParser.MPEG4_VOL, vol, 0, vol.length, BitstreamParser.VOP_TIME_INCREMENT_RESOLUTION));
			for (int i = 0, at = 0; i < 3; i++, at += 4) {
				at = q.getNextHeaderStart(BitstreamParser.MPEG4_VOP, es, at, es.length);
				assertEquals(i, q.parseInt(BitstreamParser.MPEG4_VOP, es, at, es.length, BitstreamParser.VOP_TIME_INCREMENT));
			}
		}
	}

	@Test
	void h263CustomPictureFormat() throws Exception {
		// 64x48 is not among H.263's standard picture sizes, so the picture header carries a
		// custom format.
		byte[] es = ffmpeg("v.h263", join(VIDEO, "-c:v", "h263p", "-f", "h263"));
		BitstreamParser p = BitstreamParser.createForType(14);
		assertEquals(64, p.parseInt(14000, es, 0, es.length, 14010));
		assertEquals(48, p.parseInt(14000, es, 0, es.length, 14011));
	}

	@Test
	void ac3SyncFrame() throws Exception {
		byte[] es = ffmpeg("a.ac3", join(TONE, "-ar", "48000", "-c:a", "ac3", "-f", "ac3"));
		BitstreamParser p = BitstreamParser.createForType(17);
		byte[] h = p.getHeader(17000, es, 0, es.length);
		assertEquals(48000, p.parseInt(17000, h, 0, h.length, 17050));
		assertEquals(2, p.parseInt(17000, h, 0, h.length, 17053));
	}

	@Test
	void amrTableOfContents() {
		// CMR 15, then frames FT 1 (more follow) and FT 2
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.AMR);
		// 0xF0: CMR 15; 0x8C: F=1, FT=1, Q=1; 0x14: F=0, FT=2, Q=1, so the ToC ends after two
		// entries.
		byte[] payload = {(byte)0xF0, (byte)0x8C, 0x14, 0, 0};
		assertEquals(15, p.parseInt(BitstreamParser.AMR_CMR_H, payload, 0, 1, BitstreamParser.AMR_CMR_V));
		byte[] toc = p.getHeader(BitstreamParser.AMR_TOC, payload);
		assertEquals(2, toc.length);
		assertEquals(1, p.parseInt(BitstreamParser.AMR_TOC, toc, 0, 2, BitstreamParser.AMR_FT));
		assertEquals(2, p.parseInt(BitstreamParser.AMR_TOC, toc, 1, 2, BitstreamParser.AMR_FT));
		// a ToC whose last entry still announces more frames is refused
		assertNull(p.getHeader(BitstreamParser.AMR_TOC, new byte[] {(byte)0xF0, (byte)0x8C}));
	}

	@Test
	void asfFileProperties() throws Exception {
		byte[] asf = ffmpeg("a.asf", join(TONE, "-c:a", "wmav2"));
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.ASF);
		byte[] fp = p.getHeader(BitstreamParser.ASF_FILE_PROPS, asf);
		// The size field must equal the bytes ffmpeg actually wrote.
		assertEquals(asf.length, p.parseLong(BitstreamParser.ASF_FILE_PROPS, fp, 0, fp.length, BitstreamParser.ASF_FILE_SIZE));
	}

	@Test
	void matroskaEbmlHeader() throws Exception {
		byte[] mkv = ffmpeg("v.mkv", join(VIDEO, "-c:v", "mpeg4"));
		// the EBML header's content, after its ID and one size byte
		byte[] h = java.util.Arrays.copyOfRange(mkv, 5, 5 + (mkv[4] & 0x7f));
		BitstreamParser p = BitstreamParser.createForType(13);
		assertEquals("matroska", p.parseString(0, h, 0, h.length, 15004));
		assertEquals(1, p.parseInt(0, h, 0, h.length, 15000));
	}

	@Test
	void quickTimeRtpHeader() {
		// version 0, no payload description, payload id 5
		byte[] pkt = {0, 0, 0, 5, 0, 0, 0, 0, 1, 2, 3};
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.QT);
		byte[] h = p.getHeader(BitstreamParser.QT_RTP, pkt);
		// Only the 8-byte header is returned, without the 3 payload bytes.
		assertEquals(8, h.length);
		assertEquals(5, p.parseInt(BitstreamParser.QT_RTP, h, 0, h.length, BitstreamParser.QT_RTP_PAYLOAD_ID));
	}

	@Test
	void dvbEitSection() {
		byte[] eit = {0x4E, (byte)0xF0, 0x0F, 0x12, 0x34, (byte)0xC3, 0, 0, 0x00, 0x01, 0x00, 0x02, 0, 0x4E};
		BitstreamParser p = BitstreamParser.createForType(48);
		// getHeader returns the very array given, and null for header kind 14001.
		assertSame(eit, p.getHeader(14000, eit));
		assertEquals(0x1234, p.parseInt(14000, eit, 0, eit.length, 14101));
		assertEquals(1, p.parseInt(14000, eit, 0, eit.length, 14102));
		assertEquals(2, p.parseInt(14000, eit, 0, eit.length, 14106));
		assertNull(p.getHeader(14001, eit));
	}

	@Test
	void rtpHeader() {
		// 0xe0 holds the marker bit and payload type 0x60 = 96; bytes 4 to 7 give timestamp 0x3e8
		// = 1000.
		byte[] rtp = {(byte)0x80, (byte)0xe0, 0x12, 0x34, 0, 0, 0x03, (byte)0xe8, 0x11, 0x22, 0x33, 0x44, 1, 2};
		BitstreamParser p = BitstreamParser.createForType(BitstreamParser.RTP);
		assertEquals(96, p.parseInt(BitstreamParser.RTP_HEADER, rtp, 0, rtp.length, BitstreamParser.RTP_PAYLOAD));
		assertEquals(1, p.parseInt(BitstreamParser.RTP_HEADER, rtp, 0, rtp.length, BitstreamParser.RTP_MARKER));
		assertEquals(0x1234, p.parseInt(BitstreamParser.RTP_HEADER, rtp, 0, rtp.length, BitstreamParser.RTP_SEQ_NR));
		assertEquals(1000, p.parseInt(BitstreamParser.RTP_HEADER, rtp, 0, rtp.length, BitstreamParser.RTP_TIME));
		assertEquals(0x11223344, p.parseInt(BitstreamParser.RTP_HEADER, rtp, 0, rtp.length, BitstreamParser.RTP_SSRC));
		// the same packet behind a TCP interleave wrapper
		byte[] tcp = new byte[rtp.length + 4];
		// The 4 wrapper bytes stay zero; only the offset tells the parser where the RTP header
		// starts.
		System.arraycopy(rtp, 0, tcp, 4, rtp.length);
		assertEquals(0x1234, p.parseInt(BitstreamParser.RTP_HEADER, tcp, 4, tcp.length, BitstreamParser.RTP_SEQ_NR));
		assertEquals(0x11223344, p.parseInt(BitstreamParser.RTP_HEADER, tcp, 4, tcp.length, BitstreamParser.RTP_SSRC));
		// an RTCP sender report, length field 6 (32 bit words minus one): 28 bytes, then a second packet
		byte[] sr = {(byte)0x80, (byte)200, 0, 6, 0x11, 0x22, 0x33, 0x44, (byte)0x83, (byte)0xaa, 0x7e, (byte)0x80, 0, 0, 0, 0,
				0, 0, 0x03, (byte)0xe8, 0, 0, 0, 5, 0, 0, 0x01, (byte)0xf4, (byte)0x81, (byte)202, 0, 1, 0x11, 0x22, 0x33, 0x44};
		// (6 + 1) * 4 = 28 bytes, so the following packet (type 202) is left out.
		byte[] h = p.getHeader(BitstreamParser.RTCP, sr);
		assertEquals(28, h.length);
		assertEquals(5, p.parseInt(BitstreamParser.RTCP, h, 0, h.length, BitstreamParser.RTCP_PCNT));
		// Bytes 24 to 27 hold 0x1f4 = 500 octets; bytes 20 to 23 hold 5 packets.
		assertEquals(500, p.parseInt(BitstreamParser.RTCP, h, 0, h.length, BitstreamParser.RTCP_BCNT));
		assertEquals(0x83aa7e80L, p.parseLong(BitstreamParser.RTCP, h, 0, h.length, BitstreamParser.RTCP_NTP_M_L));
		assertEquals(1000, p.parseLong(BitstreamParser.RTCP, h, 0, h.length, BitstreamParser.RTCP_RTP_TIME_L));
	}

	@Test
	void flvFileHeader() throws Exception {
		byte[] flv = ffmpeg("v.flv", join(VIDEO, "-c:v", "flv"));
		BitstreamParser p = BitstreamParser.createForType(12);
		int at = p.getNextHeaderStart(12, flv, 0, flv.length);
		assertEquals(0, at);
		byte[] h = p.getHeader(12, flv, at, flv.length);
		assertNotNull(h);
		assertEquals(0, p.parseInt(12, h, 0, h.length, 12001));
		assertEquals(1, p.parseInt(12, h, 0, h.length, 12002));
	}

	@Test
	void mp4BoxTree() throws Exception {
		ffmpeg("v.mp4", join(join(VIDEO, TONE), "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac"));
		AtomParser ap = AtomParser.createForFile(dir.resolve("v.mp4").toFile());
		try {
			Atom moov = ap.getAtom("moov", 0);
			assertNotNull(moov);
			assertEquals("mvhd", moov.getChildByIndex(0).getID());
			assertEquals("trak", moov.getNextChild(moov.getChildByIndex(0)).getID());
			// the walk over the children passes both tracks and ends
			StringBuilder ids = new StringBuilder();
			Atom c = moov.getChildByIndex(0);
			// Capped at 10 steps so a walk that never returns null cannot loop forever; assertNull
			// then shows it ended before the cap.
			for (int i = 0; c != null && i < 10; i++, c = moov.getNextChild(c)) ids.append(c.getID()).append(' ');
			assertNull(c);
			assertTrue(ids.toString().startsWith("mvhd trak trak "), ids.toString());
		} finally {
			// Closed in finally so the file is released even when an assertion fails.
			ap.close();
		}
	}

	@Test
	void unknownTypesAreRefused() {
		// Both factories refuse an unknown type with code -5.
		assertEquals(-5, assertThrows(DSJException.class, () -> BitstreamParser.createForType(99)).getErrorCode());
		assertEquals(-5, assertThrows(DSJException.class, () -> AtomParser.createForType("xxxx")).getErrorCode());
	}
}
