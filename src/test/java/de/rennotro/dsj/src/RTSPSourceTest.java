package de.rennotro.dsj.src;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;

/** RTSPSource against the RTSP server of GStreamer (RtpPeers.rtspServer), which prints "rtcp" for each RTCP packet it gets. */
class RTSPSourceTest extends SourceTestBase {

	@TempDir
	static File dir;
	static Process server;
	static String url;
	static final StringBuffer serverOut = new StringBuffer();

	@BeforeAll
	static void startServer() throws Exception {
		server = RtpPeers.rtspServer(dir, serverOut, "127.0.0.1", 0);
		url = "rtsp://127.0.0.1:" + serverOut.substring(0, serverOut.indexOf("\n"));
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	private static int[] play(int flags) throws Exception {
		RTSPSource s = new RTSPSource(url + "/clip", flags, null);
		DSGraph g = s.createGraph(0);
		DSMediaType v = s.getMediaTypes()[0];
		assertEquals(320, v.getWidth());
		assertEquals(240, v.getHeight());
		assertEquals(44100, s.getMediaTypes()[1].getSampleRate());
		g.play();
		Thread.sleep(3000);
		int[] rec = RtpPeers.pulled(g);
		s.closeSource(true);
		g.dispose();
		return rec;
	}

	@Test
	void udpDeliversTheStreamAndSendsReceiverReports() throws Exception {
		RtpPeers.assertClipTiming(play(0));
		assertTrue(serverOut.indexOf("rtcp") >= 0, "RTCP at the server");
	}

	@Test
	void interleavedTcpDeliversTheStream() throws Exception {
		RtpPeers.assertClipTiming(play(RTSPSource.FORCE_TCP));
	}

	/** The live mount over interleaved TCP: every H.264 frame, 40 ms apart, and MPEG audio, a frame of 1152 samples at 44.1 kHz each. */
	@Test
	void interleavedTcpDeliversALiveMountWithMpegAudio() throws Exception {
		RTSPSource s = new RTSPSource(url + "/live", RTSPSource.FORCE_TCP, null);
		DSGraph g = s.createGraph(0);
		assertEquals(0x50, s.getSourceFilter(DSMediaType.MT_AUDIO).getMediaType().getSubType());
		g.play();
		Thread.sleep(3000);
		int[] rec = RtpPeers.pulled(g);
		s.closeSource(true);
		g.dispose();
		int video = 0, last = -1, audio = 0, first = 0, end = 0;
		for(int i = 0; i < rec.length; i += 3) {
			int t = rec[i + 2];
			if(rec[i] == 1) {
				if(audio++ == 1) first = t;
				end = t;
			} else if((rec[i + 1] >>> 24 & 32) == 0) {
				if(last >= 40) assertEquals(40, t - last, "video at " + t);
				last = t;
				video++;
			}
		}
		assertTrue(video > 50, "video samples: " + video);
		assertTrue(audio > 50, "audio samples: " + audio);
		assertEquals(1152 * 1000 / 44100f, (end - first) / (float)(audio - 2), 0.3f);
	}

	/** Tunnelled over HTTP to a server that asks for credentials, Basic and then Digest: the right ones play both streams, wrong ones are refused.
	 *  Then plain RTSP with the GET_PARAMETER ping each second (dsj:ping=1), which carries the credentials too. */
	@Test
	void tunnelledPlayWithCredentials() throws Exception {
		for (String method : new String[] {"BASIC", "DIGEST"}) {
			File own = new File(dir, method);
			own.mkdir();
			StringBuffer out = new StringBuffer();
			Process p = RtpPeers.rtspServer(own, out, "127.0.0.1", 0, method);
			try {
				String at = "@127.0.0.1:" + out.substring(0, out.indexOf("\n")) + "/clip";
				Exception e = assertThrows(Exception.class, () -> new RTSPSource("http://user:wrong" + at, 0, null));
				assertTrue(e.getMessage().indexOf("401") >= 0, e.getMessage());
				for (String u : new String[] {"http://user:pass" + at, "rtsp://user:pass" + at + "?dsj:ping=1"}) {
					RTSPSource s = new RTSPSource(u, 0, null);
					DSGraph g = s.createGraph(0);
					g.play();
					Thread.sleep(2000);
					int[] rec = RtpPeers.pulled(g);
					s.closeSource(true);
					g.dispose();
					int[] n = new int[2];
					for (int i = 0; i < rec.length; i += 3) n[rec[i]]++;
					assertTrue(n[0] > 20 && n[1] > 20, u + ": " + n[0] + " video, " + n[1] + " audio samples");
				}
			} finally {
				p.destroy();
			}
		}
	}

	/** A seek into the second half of a Matroska file (seekable at the server) received to its end, so that no packet of the old place comes after the seek,
	 *  over UDP, interleaved TCP and the HTTP tunnel: both streams go on with second-half samples only, video key frames included (a plain colour's are some
	 *  70 bytes). The times go on from where the stream was received (RTPChannel.seekTo): from the file's end at 3 s for the 2 s from the key frame at 1 s.
	 *  The server sends the new place's first packets, video last, 100 ms before its answer. The buffer is the 200 ms a live source takes. MP3: the AAC
	 *  handler drops the few bytes of silent AAC frames. */
	@Test
	void seeksIntoTheSecondHalf() throws Exception {
		ffmpeg(new File(dir, "halves.mkv").getPath(), Stream.concat(Stream.of(halves("320x240", 1)), Stream.of("-t", "3", "-c:v", "libx264", "-bf", "0", "-g", "25",
				"-pix_fmt", "yuv420p", "-c:a", "libmp3lame", "-ar", "24000", "-q:a", "0")).toArray(String[]::new));
		RTSPSource.setMinBufferTime(200);
		for(int f : new int[] {0, RTSPSource.FORCE_TCP, -1}) {
			RTSPSource s = new RTSPSource((f < 0 ? url.replace("rtsp:", "http:") : url) + "/halves", Math.max(f, 0), null);
			DSGraph g = s.createGraph(0);
			try {
				for(int i = 0; i < 50 && s.getSourceTime() < 2900; i++, Thread.sleep(100)) g.play();
				for(int[] v : after(seekIntoSecondHalf(g, 2200, 6000), 0, 1200)) assertTrue((v[1] & 0xffffff) < 100, (v[1] & 0xffffff) + " bytes at " + v[2] + ", flags " + f);
			} finally {
				s.closeSource(true);
				g.dispose();
			}
		}
	}

	@Test
	void describeOfAnUnknownPathFails() {
		Exception e = assertThrows(Exception.class, () -> new RTSPSource(url + "/nothing", 0, null));
		assertTrue(e.getMessage().indexOf("404") > 0, e.getMessage());
	}

	@Test
	void referenceMovieOverHttpIsReadToItsEnd() throws Exception {
		ByteArrayOutputStream movie = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(movie);
		d.writeInt(0);
		d.writeBytes("rdrf");
		d.writeInt(0);
		d.writeBytes("url ");
		d.writeInt(url.length() + 5);
		d.writeBytes(url + "/clip");
		byte[] b = movie.toByteArray();
		try (ServerSocket server = new ServerSocket(0)) {
			Thread t = new Thread(() -> {
				try (Socket c = server.accept()) {
					c.getInputStream().read(new byte[4096]);
					OutputStream out = c.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes());
					out.write(b, 0, 8);
					out.flush();
					Thread.sleep(500);
					out.write(b, 8, b.length - 8);
				} catch (Exception e) {}
			});
			t.start();
			assertEquals(url + "/clip", RTSPSource.parseReferenceMovie("http://127.0.0.1:" + server.getLocalPort() + "/x_ref.mov"));
		}
	}
}
