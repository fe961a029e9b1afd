/*
 * Tests HTTPAudioSink and MJPGSink on a headless graph with one compressed source made by
 * source(). The sink is attached either listening on a free port or posting to a local
 * ServerSocket. Samples pushed into the source are then checked against the bytes received by a
 * raw socket client or by postServer. The helpers get, line and postServer speak just enough
 * HTTP/1.0 by hand, and the 3 second socket timeouts make a missing answer fail rather than hang.
 * One test checks HttpRequestReader.createAvcDecoderConfig directly, and the AAC test needs ffmpeg
 * on the path.
 */
package de.rennotro.dsj.sink;

import static org.junit.jupiter.api.Assertions.*;

import de.rennotro.dsj.CompressedJavaSource;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSMediaType;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.src.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HTTPAudioSink and MJPGSink serve what the graph delivers to HTTP clients. */
class HTTPSinksTest {

	static int freePort() throws Exception {
		// The port number is returned after the probe socket closes, so the sink can bind it.
		try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	/** A graph with one compressed source of the given type; the stand-in hands its samples to the sink. */
	static CompressedJavaSource source(DSGraph g, DSMediaType mt) {
		// The source uses Source's defaults, and setupComplete runs at once so the caller can put
		// samples straight away.
		CompressedJavaSource cjs = g.insertCompressedSourceFilter(0, mt, new Source() {});
		g.setupComplete();
		return cjs;
	}

	static Socket get(int port, String request) throws Exception {
		Socket s = new Socket(InetAddress.getLocalHost(), port);
		// Reads give up after 3 s with SocketTimeoutException, which the last test relies on for
		// the unanswered client.
		s.setSoTimeout(3000);
		// A request line and the empty line ending the headers; no headers are sent.
		s.getOutputStream().write((request + " HTTP/1.0\r\n\r\n").getBytes());
		return s;
	}

	static String line(InputStream in) throws Exception {
		StringBuilder b = new StringBuilder();
		// Reads one byte at a time up to '\n', dropping '\r', so it returns a header line without
		// its line ending.
		for (int c; (c = in.read()) != '\n';) if (c != '\r') b.append((char)c);
		return b.toString();
	}

	/** A server that answers a POST's headers at once, then reads up to limit bytes of the body ('!' when the read fails). */
	static Thread postServer(ServerSocket server, String answer, int limit, ByteArrayOutputStream body) {
		Thread t = new Thread(() -> {
			try (Socket c = server.accept()) {
				InputStream in = c.getInputStream();
				while (line(in).length() > 0);
				// The status goes out before the body is read, so the sink's constructor can see
				// the answer while its post is still open.
				c.getOutputStream().write(("HTTP/1.0 " + answer + "\r\n\r\n").getBytes());
				// The timeout is set only after answering; a failed or timed-out read appends '!'
				// to body, so the assertion shows it.
				c.setSoTimeout(3000);
				// Stopping at limit lets the thread end even while the sink keeps posting.
				for (int b; body.size() < limit && (b = in.read()) >= 0;) body.write(b);
			} catch (Exception e) { body.write('!'); }
		});
		t.start();
		return t;
	}

	@Test
	void audioSinkServesTheGraphsMuLawALawAndG726InPackets() throws Exception {
		for (int subType : new int[] {1431126864, 1095582544, 909260615}) {
			// Of the three subtypes, only the third is treated as G.726, for content type and
			// packet size.
			boolean g726 = subType == 909260615;
			DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
			DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, subType, 0);
			mt.setSampleRate(8000);
			mt.setNumChannels(1);
			CompressedJavaSource cjs = source(g, mt);
			int port = freePort();
			HTTPAudioSink sink = new HTTPAudioSink(g, port, DSFilterInfo.doNotRender(), 0);
			// A method other than GET is answered 501.
			Socket options = get(port, "OPTIONS /audio");
			assertEquals("HTTP/1.0 501 Not Implemented", line(options.getInputStream()));
			Socket client = get(port, "GET /audio");
			InputStream in = client.getInputStream();
			assertEquals("HTTP/1.0 200 OK", line(in));
			String h;
			ByteArrayOutputStream headers = new ByteArrayOutputStream();
			while ((h = line(in)).length() > 0) headers.write((h + "\n").getBytes());
			Thread.sleep(200); // the sink adds its client after the answer
			assertTrue(headers.toString().contains(g726 ? "Content-Type: audio/G726-32\n" : "Content-Type: audio/basic\n"), headers.toString());
			byte[] sent = new byte[600];
			for (int i = 0; i < sent.length; i++) sent[i] = (byte)(i * 7);
			// Three samples of 200 bytes each, slices 0–200, 200–400 and 400–600 of one array.
			for (int i = 0; i < 3; i++) cjs.putSample(new JSampleBuffer(sent, i * 200, i * 200 + 200, i * 25, i, 25, 1));
			// whole packets of 240 bytes (G726: 192) go out, the rest waits for more
			byte[] got = new byte[g726 ? 576 : 480];
			new DataInputStream(in).readFully(got);
			assertArrayEquals(java.util.Arrays.copyOf(sent, got.length), got);
			sink.close();
			g.dispose();
		}
	}

	@Test
	void audioSinkPostsTheGraphsAudioAndRefusesAnAnswerThatIsNot200() throws Exception {
		// The second answer puts an extra header line into the status string, giving a 401 with an
		// authentication challenge.
		for (String answer : new String[] {"200 OK", "401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"dsj\""}) {
			try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// A limit of 480, two packets, lets the server thread finish without waiting for
				// close.
				Thread t = postServer(server, answer, 480, body);
				DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
				DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 1431126864, 0);
				mt.setSampleRate(8000);
				mt.setNumChannels(1);
				CompressedJavaSource cjs = source(g, mt);
				String url = "http://127.0.0.1:" + server.getLocalPort() + "/audio";
				if (answer.startsWith("401")) {
					// A status other than 200 makes the constructor throw IOException.
					assertThrows(java.io.IOException.class, () -> new HTTPAudioSink(g, url, "user", "wrong", DSFilterInfo.doNotRender(), 0));
				} else {
					HTTPAudioSink sink = new HTTPAudioSink(g, url, "user", "pass", DSFilterInfo.doNotRender(), 0);
					byte[] sent = new byte[600];
					for (int i = 0; i < sent.length; i++) sent[i] = (byte)(i * 7);
					for (int i = 0; i < 3; i++) cjs.putSample(new JSampleBuffer(sent, i * 200, i * 200 + 200, i * 25, i, 25, 1));
					// Waits up to 5 s for the server to have read its 480 bytes.
					t.join(5000);
					// whole packets of 240 bytes
					assertArrayEquals(java.util.Arrays.copyOf(sent, 480), body.toByteArray());
					sink.close();
				}
				g.dispose();
			}
		}
	}

	@Test
	void audioSinkPostsShortSamplesInWholePacketsAndCloseEndsThePost() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// No limit, so the server reads until the sink ends the connection.
			Thread t = postServer(server, "200 OK", Integer.MAX_VALUE, body);
			DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
			DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 1431126864, 0);
			mt.setSampleRate(8000);
			mt.setNumChannels(1);
			CompressedJavaSource cjs = source(g, mt);
			// No user name or password.
			HTTPAudioSink sink = new HTTPAudioSink(g, "http://127.0.0.1:" + server.getLocalPort() + "/audio", null, null, DSFilterInfo.doNotRender(), 0);
			byte[] sent = new byte[350];
			for (int i = 0; i < sent.length; i++) sent[i] = (byte)(i * 7 + 1);
			// 100 bytes, then 50 more: still short of a 240-byte packet
			int[] ends = {100, 150, 350};
			// Slices 0–100, 100–150 and 150–350, 350 bytes in all: one 240-byte packet with 110
			// bytes left over.
			for (int i = 0; i < 3; i++) cjs.putSample(new JSampleBuffer(sent, i == 0 ? 0 : ends[i - 1], ends[i], i * 25, i, 25, 1));
			Thread.sleep(300); // the graph hands the samples on in its own thread
			sink.close();
			// The join returns once the server's read sees the end of the stream that close
			// causes.
			t.join(5000);
			// the post ends at close, with one whole packet in it
			assertArrayEquals(java.util.Arrays.copyOf(sent, 240), body.toByteArray());
			g.dispose();
		}
	}

	@Test
	void sinksServeTheNextClientWhileOneSendsNoRequest() throws Exception {
		// Runs once with MJPGSink and once with HTTPAudioSink.
		for (boolean mjpg : new boolean[] {true, false}) {
			DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
			// Video size and audio fields are set on both types, so one type object serves either
			// sink.
			DSMediaType mt = mjpg ? new DSMediaType(DSMediaType.MT_VIDEO, 1196444237, 0) : new DSMediaType(DSMediaType.MT_AUDIO, 1431126864, 0);
			mt.setWidth(320);
			mt.setHeight(240);
			mt.setSampleRate(8000);
			mt.setNumChannels(1);
			source(g, mt);
			int port = freePort();
			JSink sink = mjpg ? new MJPGSink(g, port, new DSFilterInfo("MJPEG Compressor", "{}"), null, 0) : new HTTPAudioSink(g, port, DSFilterInfo.doNotRender(), 0);
			// This connection never sends a request; the next client must still get its 200 OK
			// within its 6 s timeout.
			Socket silent = new Socket(InetAddress.getLocalHost(), port);
			Socket client = get(port, mjpg ? "GET /cam.mjpg" : "GET /audio");
			client.setSoTimeout(6000);
			assertEquals("HTTP/1.0 200 OK", line(client.getInputStream()));
			sink.close();
			silent.close();
			g.dispose();
		}
	}

	@Test
	void avcDecoderConfigIsWholeOnEveryCallForTheMediaType() {
		DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, 875967048, 0);
		// access unit delimiter, SPS (profile 0x42, level 0x1e), PPS, IDR slice
		byte[] frame = {0, 0, 0, 1, 9, (byte)0xf0, 0, 0, 0, 1, 0x67, 0x42, (byte)0xc0, 0x1e, (byte)0xab, (byte)0xcd,
				0, 0, 0, 1, 0x68, (byte)0xce, 0x3c, (byte)0x80, 0, 0, 0, 1, 0x65, (byte)0x88, (byte)0x84, 0};
		byte[] first = HttpRequestReader.createAvcDecoderConfig(mt, frame);
		// Version 1, the SPS's profile 0x42 and level 0x1e, then 0xff and 0xe1, then the SPS
		// length 6 (bytes 0x67 to 0xcd).
		assertArrayEquals(new byte[] {1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe1, 0, 6}, java.util.Arrays.copyOf(first, 8));
		// A second call for the same media type must return the same whole record.
		assertArrayEquals(first, HttpRequestReader.createAvcDecoderConfig(mt, frame));
	}

	@Test
	void audioSinkServesAdtsAacAsAuHeaderAndFrame(@TempDir Path dir) throws Exception {
		File aac = dir.resolve("a.aac").toFile();
		// Makes a 0.3 s sine tone at 44100 Hz encoded as ADTS AAC; the test fails if ffmpeg is
		// missing or exits nonzero.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=sample_rate=44100:duration=0.3", "-c:a", "aac", "-f", "adts", aac.getPath()).start().waitFor());
		byte[] adts = Files.readAllBytes(aac.toPath());
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		DSMediaType mt = new DSMediaType(DSMediaType.MT_AUDIO, 255, 0);
		mt.configureAudioType(44100, 16, 1, 64000);
		mt.setFormatBlock(new byte[] {0x12, 0x08});
		CompressedJavaSource cjs = source(g, mt);
		int port = freePort();
		HTTPAudioSink sink = new HTTPAudioSink(g, port, DSFilterInfo.doNotRender(), 0);
		Socket client = get(port, "GET /audio");
		DataInputStream in = new DataInputStream(client.getInputStream());
		assertEquals("HTTP/1.0 200 OK", line(in));
		while (line(in).length() > 0);
		// As in the first audio test, this gives the sink time to add the client before samples
		// arrive.
		Thread.sleep(200);
		// one ADTS frame a sample; the sink keeps the first and serves the others as AU header section and raw frame
		for (int i = 0, at = 0, len; i < 4; i++, at += len) {
			// The ADTS frame length is 13 bits across bytes 3 to 5; bytes 0x01, 0x70, 0x20 give
			// 2048 + 896 + 1 = 2945.
			len = ((adts[at + 3] & 3) << 11) | ((adts[at + 4] & 0xff) << 3) | ((adts[at + 5] & 0xff) >> 5);
			cjs.putSample(new JSampleBuffer(java.util.Arrays.copyOfRange(adts, at, at + len), 0, len, i * 23, i, 23, 1));
			// The first frame is kept, so nothing is read for it.
			if (i == 0) continue;
			// 16 bits of AU headers, then one header holding the raw frame's size shifted left by
			// 3. A 300-byte frame without its 7-byte ADTS header gives 293 << 3 = 2344.
			assertEquals(16, in.readUnsignedShort());
			assertEquals((len - 7) << 3, in.readUnsignedShort());
			byte[] got = new byte[len - 7];
			in.readFully(got);
			assertArrayEquals(java.util.Arrays.copyOfRange(adts, at + 7, at + len), got);
		}
		sink.close();
		g.dispose();
	}

	@Test
	void mjpgSinkServesTheGraphsFramesAsMultipart() throws Exception {
		DSGraph g = DSGraph.createFilterGraph(DSFiltergraph.HEADLESS, null);
		DSMediaType mt = new DSMediaType(DSMediaType.MT_VIDEO, 1196444237, 0);
		mt.setWidth(320);
		mt.setHeight(240);
		CompressedJavaSource cjs = source(g, mt);
		int port = freePort();
		MJPGSink sink = new MJPGSink(g, port, new DSFilterInfo("MJPEG Compressor", "{}"), null, 0);
		// A request for a path other than the stream's; the end of the test checks it gets no
		// answer.
		Socket other = get(port, "GET /other.html");
		Socket client = get(port, "GET /cam.mjpg");
		InputStream in = client.getInputStream();
		assertEquals("HTTP/1.0 200 OK", line(in));
		while (line(in).length() > 0);
		byte[][] frames = {{(byte)0xFF, (byte)0xD8, 1, 2, 3}, {(byte)0xFF, (byte)0xD8, 4, 5}};
		// Gives the sink time to add the client before the frames go in.
		Thread.sleep(300);
		for (int i = 0; i < 2; i++) cjs.putSample(new JSampleBuffer(frames[i], 0, frames[i].length, i * 40, i, 40, 1));
		for (int i = 0; i < 2; i++) {
			// Each part is a boundary, content type, length, blank line and the frame bytes, and
			// the next boundary line follows the bytes directly.
			assertEquals("--myboundary", line(in));
			assertEquals("Content-Type: image/jpeg", line(in));
			assertEquals("Content-Length: " + frames[i].length, line(in));
			assertEquals("", line(in));
			byte[] got = new byte[frames[i].length];
			new DataInputStream(in).readFully(got);
			assertArrayEquals(frames[i], got);
		}
		// a request for an unknown path gets no answer
		assertThrows(SocketTimeoutException.class, () -> other.getInputStream().read());
		sink.close();
		g.dispose();
	}
}
