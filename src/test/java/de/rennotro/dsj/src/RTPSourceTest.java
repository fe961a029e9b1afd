package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJService;

class RTPSourceTest {

	@TempDir
	File dir;

	static final Consumer<RTPSource> VIDEO = s -> assertEquals(320, s.getMediaTypes()[0].getWidth());

	/** ffmpeg sends the clip as RTP to 127.0.0.1 and writes its SDP. */
	private Process send(int videoPort, int audioPort, File sdp) throws Exception {
		return sendRtp(sdp, "-i", RtpPeers.clip(dir, 2).getPath(),
				"-map", "0:v", "-c", "copy", "-f", "rtp", "rtp://127.0.0.1:" + videoPort,
				"-map", "0:a", "-c", "copy", "-f", "rtp", "rtp://127.0.0.1:" + audioPort);
	}

	/** ffmpeg sends what args name as RTP in real time; returns once it has written its SDP. */
	private static Process sendRtp(File sdp, String... args) throws Exception {
		// Leaves room for 4 leading arguments and 2 trailing ones.
		String[] cmd = new String[args.length + 6];
		cmd[0] = "ffmpeg"; cmd[1] = "-loglevel"; cmd[2] = "error"; cmd[3] = "-re";
		System.arraycopy(args, 0, cmd, 4, args.length);
		cmd[cmd.length - 2] = "-sdp_file"; cmd[cmd.length - 1] = sdp.getPath();
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		// Waits up to 5 s for ffmpeg to write the SDP.
		for(int i = 0; i < 50 && sdp.length() == 0; i++) Thread.sleep(100);
		return p;
	}

	/** Plays the source's graph once it has buffered, the way a caller waits for event 18; check sees the source once its graph is built.
	 *  The source opens the SDP, or the URLs at ports when they are given. */
	private static int[] play(String sdp, int millis, Consumer<RTPSource> check, int... ports) throws Exception {
		final CountDownLatch buffered = new CountDownLatch(1);
		PropertyChangeListener pcl = e -> { if(Integer.valueOf(18).equals(e.getNewValue())) buffered.countDown(); };
		RTPSource s = ports.length == 0 ? new RTPSource(sdp, 0, pcl)
				: new RTPSource(new String[] {"127.0.0.1:" + ports[0], "127.0.0.1:" + ports[1]}, ports, 0, pcl);
		DSGraph g = s.createGraph(0);
		check.accept(s);
		assertTrue(buffered.await(5, TimeUnit.SECONDS), "buffered");
		g.play();
		Thread.sleep(millis);
		int[] rec = RtpPeers.pulled(g);
		s.closeSource(true);
		g.dispose();
		return rec;
	}

	@Test
	void deliversTheStreamsOfAnSdpFile() throws Exception {
		int port = RtpPeers.freePort();
		File sdp = new File(dir, "clip.sdp");
		// The test holds the RTCP ports, the odd port after each RTP port, so it can see what the
		// source sends there.
		DatagramSocket rtcp0 = new DatagramSocket(port + 1), rtcp1 = new DatagramSocket(port + 3);
		Process ffmpeg = send(port, port + 2, sdp);
		try {
			RtpPeers.assertClipTiming(play(sdp.getPath(), 3000, VIDEO));
			assertTrue(receiverReport(rtcp0) && receiverReport(rtcp1), "RTCP of the source at each stream's RTCP port");
		} finally {
			ffmpeg.destroy();
			rtcp0.close();
			rtcp1.close();
		}
	}

	/** Whether a packet other than a sender report (ffmpeg's) came to the socket. */
	private static boolean receiverReport(DatagramSocket s) throws Exception {
		s.setSoTimeout(2000);
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		for(int i = 0; i < 20; i++) {
			s.receive(p);
			// Packet type 200 is an RTCP sender report, which ffmpeg sends. Any other type came
			// from the source.
			if((p.getData()[1] & 0xff) != 200) return true;
		}
		return false;
	}

	/** AAC alone from an SDP, at the rate of its configuration, is buffered and played at the default buffer time. */
	@Test
	void deliversAnAudioOnlySdpAtTheDefaultBuffer() throws Exception {
		int port = RtpPeers.freePort();
		File sdp = new File(dir, "a.sdp");
		Process ffmpeg = sendRtp(sdp, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=6",
				"-c:a", "aac", "-f", "rtp", "rtp://127.0.0.1:" + port);
		try {
			int[] rec = play(sdp.getPath(), 2000, s -> assertEquals(44100, s.getMediaTypes()[0].getSampleRate()));
			for(int i = 0; i < rec.length; i += 3) assertEquals(1, rec[i]);
			// Over 40 AAC frames must arrive in the 2 s played.
			assertTrue(rec.length / 3 > 40, "audio samples: " + rec.length / 3);
		} finally {
			ffmpeg.destroy();
		}
	}

	/** MPEG-1 video and MP2 (six frames to a packet) sent to two ports and opened by URLs: both streams play. */
	@Test
	void deliversMpegVideoAndAudioOpenedByUrls() throws Exception {
		int port = RtpPeers.freePort();
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6",
				"-f", "lavfi", "-i", "sine=frequency=440:duration=6", "-map", "0:v", "-c:v", "mpeg1video", "-f", "rtp", "rtp://127.0.0.1:" + port,
				"-map", "1:a", "-c:a", "mp2", "-b:a", "64k", "-f", "rtp", "rtp://127.0.0.1:" + (port + 2)).inheritIO().start();
		try {
			int[] rec = play(null, 2000, s -> {}, port, port + 2);
			int[] n = new int[2];
			// Stream indexes must be 0 or 1, or the count throws.
			for(int i = 0; i < rec.length; i += 3) n[rec[i]]++;
			assertTrue(n[0] > 20 && n[1] > 20, "video and audio samples: " + n[0] + ", " + n[1]);
		} finally {
			ffmpeg.destroy();
		}
	}

	/** H.263+ (RFC 4629, H263-2000) with no a=framesize in its SDP reports the size its pictures have. */
	@Test
	void h263PlusReportsTheSizeOfItsPictures() throws Exception {
		int port = RtpPeers.freePort();
		File sdp = new File(dir, "h.sdp");
		Process ffmpeg = sendRtp(sdp, "-f", "lavfi", "-i", "testsrc=size=176x144:rate=25:duration=6",
				"-c:v", "h263p", "-g", "25", "-f", "rtp", "rtp://127.0.0.1:" + port);
		try {
			// With a=framesize gone, the size can only come from the pictures.
			String text = new String(Files.readAllBytes(sdp.toPath())).replaceAll("a=framesize.*\r?\n", "");
			play(text, 1000, s -> assertEquals("176x144", s.getMediaTypes()[0].getWidth() + "x" + s.getMediaTypes()[0].getHeight()));
		} finally {
			ffmpeg.destroy();
		}
	}

	/** An SDP whose first media is turned down (port 0) plays the video that follows it. */
	@Test
	void sdpWithATurnedDownMediaPlaysTheOther() throws Exception {
		int port = RtpPeers.freePort();
		File sdp = new File(dir, "v.sdp");
		Process ffmpeg = sendRtp(sdp, "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=6",
				"-c:v", "mpeg4", "-g", "25", "-f", "rtp", "rtp://127.0.0.1:" + port);
		try {
			// Inserts a media with port 0 before the video, so the video is the second media.
			String text = new String(Files.readAllBytes(sdp.toPath())).replace("m=video", "m=audio 0 RTP/AVP 0\r\nm=video");
			int[] rec = play(text, 1000, VIDEO);
			assertTrue(rec.length / 3 > 10, "video samples: " + rec.length / 3);
		} finally {
			ffmpeg.destroy();
		}
	}

	@Test
	void sdpWithoutMediaIsRefused() {
		DSJException e = assertThrows(DSJException.class, () -> new RTPSource("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=x\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n", 0, null));
		assertEquals(-39, e.getErrorCode());
	}

	/** The video RTP of ffmpeg, captured into a pcap (Ethernet, IPv4, UDP to port) with a copy of each packet from another source half way
	 *  to the next, replayed by the service to the same port from the first source only, at the pace of the capture. */
	@Test
	void pcapReplayServiceFeedsAnRtpSource() throws Exception {
		int port = RtpPeers.freePort();
		File sdp = new File(dir, "v.sdp"), pcap = new File(dir, "v.pcap");
		DatagramSocket in = new DatagramSocket(port);
		in.setSoTimeout(1000);
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-re", "-i", RtpPeers.clip(dir, 2).getPath(), "-an", "-c", "copy",
				"-f", "rtp", "rtp://127.0.0.1:" + port, "-sdp_file", sdp.getPath()).inheritIO().start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 1600 bytes hold the 16-byte record header, 42 header bytes and a packet of up to 1500
		// bytes.
		ByteBuffer b = ByteBuffer.allocate(1600).order(ByteOrder.LITTLE_ENDIAN);
		// The pcap global header, 24 bytes: magic, version 2.4, zone 0, accuracy 0, snapshot
		// length 65535, link type 1 (Ethernet).
		out.write(b.putInt(0xa1b2c3d4).putShort((short)2).putShort((short)4).putInt(0).putInt(0).putInt(65535).putInt(1).array(), 0, 24);
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		long first = -1, last = 0;
		byte[] prev = null;
		try {
			// The capture ends when no packet has come for 1 s.
			while(true) {
				in.receive(p);
				long us = System.nanoTime() / 1000;
				if(prev != null) record(out, b, (last + us) / 2, 0x7f000002, port, prev);
				// Copied, because p's buffer is reused by the next receive.
				record(out, b, us, 0x7f000001, port, prev = Arrays.copyOf(p.getData(), p.getLength()));
				if(first < 0) first = us;
				last = us;
			}
		} catch(java.net.SocketTimeoutException end) {
			in.close();
			ffmpeg.destroy();
		}
		Files.write(pcap.toPath(), out.toByteArray());

		DSJService service = DSEnvironment.getService(null, DSJService.PRS, 0);
		service.setParameter_String(DSJService.PRS_FILE, pcap.getPath());
		service.setParameter_String(DSJService.PRS_SRC_IP, "127.0.0.1");
		service.setParameter_String(DSJService.PRS_PUBLISH_IP, "127.0.0.1:" + port);
		service.setParameter_int(DSJService.PRS_LOOPS, 0);
		final long[] end = new long[1];
		final CountDownLatch done = new CountDownLatch(1);
		service.addPropertyChangeListener(e -> { if(Integer.valueOf(180).equals(e.getNewValue())) { end[0] = System.nanoTime() / 1000; done.countDown(); } });
		long start = System.nanoTime() / 1000;
		service.initialize();
		int[] rec = play(sdp.getPath(), 3000, VIDEO);
		assertTrue(done.await(10, TimeUnit.SECONDS), "replay ended");
		service.shutdown();
		int video = 0;
		for(int i = 0; i < rec.length; i += 3) if(rec[i] == 0) video++;
		assertTrue(video > 50, "video samples: " + video);
		// The replay is paced rather than sent at once: it must take over 90% of the captured
		// span, so a 2,000,000 µs capture needs more than 1,800,000 µs.
		assertTrue(end[0] - start > (last - first) * 9 / 10, "replay of " + (last - first) + " us took " + (end[0] - start));
	}

	/** Writes a pcap record at time us of an Ethernet frame with IPv4 from src to 127.0.0.1 and UDP to port. */
	private static void record(ByteArrayOutputStream out, ByteBuffer b, long us, int src, int port, byte[] data) {
		int n = data.length;
		b.clear();
		// The record header (time in seconds and µs, captured and original length) is little
		// endian like the file header. n + 42 is 14 Ethernet + 20 IPv4 + 8 UDP bytes.
		b.order(ByteOrder.LITTLE_ENDIAN).putInt((int)(us / 1000000)).putInt((int)(us % 1000000)).putInt(n + 42).putInt(n + 42);
		// The frame is in network byte order: 12 zero MAC bytes and ethertype 0x800. 0x4500 is
		// IPv4 with a 20-byte header and 0x4011 is TTL 64 with UDP. Both checksums are 0. The IPv4
		// length n + 28 and the UDP length n + 8 count the headers.
		b.order(ByteOrder.BIG_ENDIAN).put(new byte[12]).putShort((short)0x800)
			.putShort((short)0x4500).putShort((short)(n + 28)).putInt(0).putShort((short)0x4011).putShort((short)0).putInt(src).putInt(0x7f000001)
			.putShort((short)40000).putShort((short)port).putShort((short)(n + 8)).putShort((short)0).put(data, 0, n);
		out.write(b.array(), 0, b.position());
	}

	@Test
	void missingPcapFileIsRefused() throws Exception {
		DSJService service = DSEnvironment.getService(null, DSJService.PRS, 0);
		service.setParameter_String(DSJService.PRS_FILE, new File(dir, "none.pcap").getPath());
		assertThrows(FileNotFoundException.class, service::initialize);
	}
}
