/*
 * Wraps a native DirectShow filtergraph, identified by a long handle, in an AWT Canvas that can
 * play, seek, resize, go full screen and connect sinks, with the media work done by native
 * methods. parseFlags reduces the flags to a single render mode held in the bitNSet fields.
 * initDisplay, addNotify, setBounds and the RefreshThread then either paint natively on this
 * canvas or feed a Swing VideoPanel from fillBuffer. Native code reports back through
 * nativeCallback, which turns event codes into PropertyChangeEvents delivered on the calling
 * thread, the Swing thread, a new thread or the queued PropertyEventThread. A cache of DSFilter
 * wrappers keyed by native filter pointer backs the filter methods, and dispose tears everything
 * down while holding the shared lock object.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.rc.J2DControls;
import de.rennotro.dsj.rc.RendererControls;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.Sink;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Common base class for access to DirectShow filtergraphs.
 */
public class DSFiltergraph extends Canvas {
	/**
	 * Setup document fetched once in the static initializer, after the native library has been
	 * loaded.
	 */
	static Document xmlSetup;
	/**
	 * Native graph handle, -1 meaning none; clearHandle puts it back to -1 at the end of dispose.
	 * setAviExportOptions passes this field directly, while every other native call here takes its
	 * handle from getHandle().
	 */
	long handle = -1L;
	/**
	 * Current frame size; refreshFormat copies it from formatInfo, and initDisplay turns its ratio
	 * into scale.
	 */
	int width, height;
	/**
	 * Intrinsic media size, used by getPreferredSize and the full-screen sizing; refreshFormat and
	 * reinitBuffers copy it from width and height.
	 */
	int mediaWidth, mediaHeight;
	/**
	 * transportCmd is the command code handed to handleMovieTransport together with cmdArgs: 1
	 * sets the rate, 4 steps frames, 64 stops. A sourceKind of 1 makes getImage and getData return
	 * null.
	 */
	int transportCmd, sourceKind;
	/**
	 * Sleep time of the refresh loop in milliseconds. setRate and the RefreshThread constructor
	 * derive it from the frame rate and replace any value outside 20..100 with 32.
	 */
	int frameInterval = 40;
	/**
	 * Top-left corner of the video inside the full-screen frame, computed by goFullScreen and
	 * reapplied by addNotify while full screen.
	 */
	private int fsX, fsY;
	int fsWidth, fsHeight;
	/**
	 * Offset of this component from its frame, or from the highest sibling in a BorderLayout
	 * frame, in screen pixels; setBounds computes it and passes it to setDestRect.
	 */
	private int jawtX, jawtY;
	/**
	 * The flags exactly as passed to parseFlags; paint, dispose and getOutFlags test raw bits of
	 * it.
	 */
	int outFlags;
	/**
	 * Destination origin passed to setDestRect in bit6Set mode after clipping against jawtX and
	 * jawtY.
	 */
	private int clipX, clipY;
	/**
	 * Last image rectangle computed by setBounds or VideoPanel.setBounds; VideoPanel.paint scales
	 * the frame to destWidth by destHeight.
	 */
	int destX, destY, destWidth, destHeight;
	/**
	 * Preferred-size hint from setPreferredSize; values of 0 or less mean the media size is used.
	 */
	int prefWidthOverride = -1, prefHeightOverride = -1;
	/**
	 * Bit mask of held mouse buttons (1, 2, 4 for buttons 1 to 3), kept by mouseEvent; while
	 * non-zero, native move events are delivered as drags.
	 */
	private int mouseButtons;
	/**
	 * 1 while playing, 0 when paused, -1 after stop or dispose; compressed buffer requests are
	 * only forwarded while it is 0 or more.
	 */
	private int playState = 1;
	/**
	 * 24-bit RGB of the background handed to doPaint; -1 until a background colour has been read.
	 */
	int bgColor = -1;
	/**
	 * Read from the environment in parseFlags; above 256 paint logs its caller thread, above 1
	 * paint prints its exceptions.
	 */
	private static int debugLevel;
	public boolean audioOnly;
	public boolean videoOnly;
	public boolean isFullScreen;
	/**
	 * active gates nearly every public call; disposed ends the helper threads; windowed is true
	 * for render modes 0, 1 and no flags, where getActive and the event thread also wait for
	 * running.
	 */
	boolean active, disposed, windowed;
	/**
	 * At most one bitNSet field is true, the one matching the highest set bit in the low byte of
	 * the flags; noFlags is true when that byte is zero.
	 */
	boolean noFlags, bit7Set, bit1Set, bit2Set;
	private boolean bit3Set;
	boolean bit4Set, bit6Set, bit5Set, bit0Set;
	/**
	 * Set from DELIVER_AUDIO; DSAudioStream clears it when the native audio format reports status
	 * 0.
	 */
	boolean hasAudioStream;
	/**
	 * True when YUV was requested in a mode below bit 3; getData and the refresh loop then fill
	 * raw bytes without building an image.
	 */
	boolean frameGrab;
	private boolean loop = false;
	/**
	 * running keeps the RefreshThread loop alive and releases the event thread in windowed modes;
	 * painted is set after each refresh pass and polled by dispose.
	 */
	boolean running, painted, jawtReady, aspectLocked = true;
	/**
	 * Set at the end of the first full addNotify; a later addNotify in no-flags mode then only
	 * resets the destination and resumes refreshing.
	 */
	private boolean vmrReady;
	boolean sinkConnected, mouseEnabled;
	/**
	 * clickPending is set by a native double click so the following release does not add a single
	 * click; subGraph is set by native event 101.
	 */
	private boolean clickPending, subGraph;
	/**
	 * When true, EXPORT_DONE and SAVE_DONE are queued on the event thread instead of the Swing
	 * thread.
	 */
	boolean notifyOnUi;
	/**
	 * shiftDown and ctrlDown track modifier keys for keyEvent; disposing stops re-entry into
	 * dispose; bufferingFlag pairs BUFFERING with BUFFER_COMPLETE; useDirectDraw makes the refresh
	 * thread paint through doPaint itself.
	 */
	private boolean shiftDown, ctrlDown, disposing, bufferingFlag, useDirectDraw;
	/**
	 * While true, nativeCallback drops every event and the event thread holds its queue.
	 */
	boolean callbacksPaused;
	/**
	 * Width divided by height, e.g. 640 by 360 gives 1.778; the aspect-locked fitting uses it to
	 * derive one side from the other.
	 */
	float scale = 1f;
	/**
	 * Native frame rate cache; -1 means it has not been asked yet.
	 */
	private float cachedFrameRate = -1f;
	float volume = 1f;
	String label;
	/**
	 * Argument slots for handleMovieTransport: index 0 carries rate times 1000 (0 for stop), index
	 * 4 the frame count for a step or 7 for stop.
	 */
	int[] cmdArgs = new int[8];
	/**
	 * Filled by getFormatInfo: [0] width (-1 when no sink is connected), [1] height, [2] bits per
	 * pixel, [5] and [6] aspect ratio numerator and denominator.
	 */
	int[] formatInfo = new int[]{320, 1, 0, 0, 0, 0, 0, 0};
	/**
	 * x, y, width and height of the last bounds set outside full screen, restored when leaving
	 * full screen.
	 */
	int[] savedBounds = new int[4];
	/**
	 * Filled by getMovieInfo: [0] duration in milliseconds, [1] above 0 when a frame rate is
	 * known, [7] capability bits tested by queryCapability.
	 */
	long[] movieInfo = new long[8];
	DSAudioStream audioStream;

	// event types
	/** Filtergraph state: filtergraph closed. */
	public static final int CLOSED = -1;
	/** Filtergraph state: filtergraph activating. */
	public static final int ACTIVATING = 0;
	/** Filtergraph state: movie ready. */
	public static final int INITIALIZED = 1;
	/** Filtergraph state: IP ready. */
	public static final int IP_READY = 2;
	/** DV state changed. */
	public static final int DV_STATE_CHANGED = 4;
	/** Filtergraph state: format has changed. */
	public static final int FORMAT_CHANGED = 5;
	/** Filtergraph state: Capture filter state changed. */
	public static final int CAP_STATE_CHANGED = 6;
	/** Filtergraph state: progress during export. */
	public static final int EXPORT_PROGRESS = 7;
	/** Filtergraph info event: Filtergraph looped. */
	public static final int LOOP = 8;
	/** Filtergraph state: done playing. */
	public static final int DONE = 9;
	/** Notification that frame is ready */
	public static final int FRAME_NOTIFY = 10;
	/** Graph event. */
	public static final int GRAPH_EVENT = 11;
	/** Graph error. */
	public static final int GRAPH_ERROR = 12;
	/** DVB tuning state: scan progress */
	public static final int BDA_SCAN_PROGRESS = 13;
	/** DVB tuning state: scanning found frequency */
	public static final int BDA_SCANNED_FREQ = 14;
	/** DVB tuning state */
	public static final int BDA_SIG_REC = 15;
	/** Filtergraph state: playlist parsed. */
	public static final int PLAYLIST_PARSED = 16;
	/**	Filtergraph state: Buffering multimedia data */
	public static final int BUFFERING = 17;
	/**	Filtergraph state: Buffering completed */
	public static final int BUFFER_COMPLETE = 18;
	/** Mouse event */
	public static final int MOUSE_EVENT = 20;
	/** Keyboard event */
	public static final int KEY_EVENT = 21;
	/** Filtergraph is being disposed. */
	public static final int CLOSING = 22;
	/** HDV state changed. */
	public static final int HDV_STATE_CHANGED = 30;
	/** Filtergraph info: Entering fullscreen. */
	public static final int ENTER_FS = 40;
	/** Filtergraph info: Exiting fullscreen. */
	public static final int EXIT_FS = 41;
	/** Export started. */
	public static final int EXPORT_STARTED = 103;
	/** Export about to finish. */
	public static final int EXPORT_FINISHING = 104;
	/** Export has finished. */
	public static final int EXPORT_DONE = 105;
	/** Capture save started. */
	public static final int SAVE_STARTED = 106;
	/** Capture save has finished. */
	public static final int SAVE_DONE = 107;
	/** Capture stream indexer started. */
	public static final int INDEXER_STARTED = 108;
	/** Capture stream indexer done. */
	public static final int INDEXER_DONE = 109;
	/** Transport stream buffer filled. */
	public static final int TS_BUFFER_FILLED = 66;
	/** EPG section arrived */
	public static final int EPG = 67;
	/** Graph has changed. */
	public static final int GRAPH_CHANGED = 50;
	/** Filter has changed. */
	public static final int FILTER_CHANGED = 51;
	/** Size has changed. */
	public static final int SIZE_CHANGED = 52;
	/** Subclass specific event. */
	public static final int SUBCLASS_EVENT = 100;
	/** Graph source state changed. */
	public static final int SOURCE_STATE_CHANGED = 150;
	/** RTMP events. */
	public static final int RTMP_EVENT = 160;
	/** Video buffer needed */
	public static final int VIDEO_BUFFER_REQUEST = 800;
	/** Overlay buffer needed */
	public static final int OVERLAY_BUFFER_REQUEST = 801;
	/** Audio buffer needed */
	public static final int AUDIO_BUFFER_REQUEST = 802;
	/** Sink filter done with buffer */
	public static final int COMP_BUFFER_FILLED = 803;
	/** Sample access filter done with buffer */
	public static final int SAMPLE_BUFFER_FILLED = 804;
	/** Compressed video buffer needed */
	public static final int COMP_VIDEO_BUFFER_REQ = 805;
	/** Compressed audio buffer needed */
	public static final int COMP_AUDIO_BUFFER_REQ = 806;
	/** Sync buffer request */
	public static final int SYNC_BUFFER_REQ = 809;
	/** Async buffer request */
	public static final int ASYNC_BUFFER_REQ = 810;
	/** Async buffer get */
	public static final int ASYNC_BUFFER_GET = 811;
	/** Stream seek */
	public static final int STREAM_SEEK = 812;

	/**
	 * These reuse the numbers 50 and 51 of GRAPH_CHANGED and FILTER_CHANGED, so the value alone
	 * does not tell the two sets apart.
	 */
	public static final int GE_DEVICE_LOST = 50;
	public static final int GE_DEVICE_CONNECTED = 51;

	public static final int GE_REF_REC_STOPPED = 501;

	/** This DSFiltergraph instance is a movie. */
	public static final int MOVIE = 0;
	/** This DSFiltergraph instance is a DVD. */
	public static final int DVD = 1;
	/** This DSFiltergraph instance is a graph loaded or built from scratch. */
	public static final int GRAPH = 2;
	/**	This DSFiltergraph instance is DV capture. */
	public static final int DV = 3;
	/** This DSFiltergraph instance is general capture. */
	public static final int CAPTURE = 4;
	/**	This DSFiltergraph instance is SBE capture. */
	public static final int SBE = 5;
	/**	This DSFiltergraph instance is BDA capture. */
	public static final int BDA = 6;
	/** This DSFiltergraph instance is an editable movie. */
	public static final int EDITABLE = 7;
	/** This DSFiltergraph instance is HDV capture. */
	public static final int HDV = 8;
	//-----------------------------------------------------
	/** Use native renderer. */
	public static final int RENDER_NATIVE = 0;
	/** DirectDraw renderer. */
	public static final int DD7 = 0;
	/** Direct3D renderer. */
	public static final int D3D9 = 0x1;
	/** Java2D rendering, painted automatically. */
	public static final int JAVA_AUTODRAW = 0x2;
	/** Java2D rendering. */
	public static final int J2D = 0x2;
	/** Frames are polled by the application. */
	public static final int JAVA_POLL = 0x4;
	/** Frames are polled by the application as RGB. */
	public static final int JAVA_POLL_RGB = 0x8;
	/** No rendering to screen. */
	public static final int HEADLESS = 0x10;
	/**	VMR9 renderer, embedded. */
	public static final int VMR_EMBED = 0x20;
	/** VMR9 renderer. */
	public static final int VMR9 = 0x20;
	/** Overlay. */
	public static final int OVERLAY = 0x40;
	/** VMR7 renderer. */
	public static final int VMR7 = 0x40;
	/** Force GDI for the native renderer. */
	public static final int NATIVE_FORCE_GDI = 0x80;
	/**	Make decoded audio available through getAudioStream(). */
	public static final int DELIVER_AUDIO = 0x100;
	/** Initialize the movie in paused state */
	public static final int INIT_PAUSED = 0x200;
	/** DVD menus are navigable by mouse */
	public static final int DVD_MENU_ENABLED = 0x400;
	/** Forward mouse and key events from the renderer to the component's listeners. */
	public static final int MOUSE_ENABLED = 0x400;
	/** Initialize the movie in muted state */
	public static final int INIT_MUTED = 0x1000;
	/** Initialize without sync. */
	public static final int NO_SYNC = 0x2000;
	/** Enable frame callbacks. */
	public static final int FRAME_CALLBACK = 0x8000;
	/** Grab raw frame data instead of images with the Java renderers. */
	public static final int YUV = 0x10000;
	/**	Initializing headless mode failed. */
	public static final int E_INIT_HEADLESS = -2;
	/** Audio can't be delivered. */
	public static final int E_CANT_PUMP_AUDIO = 2;

	/** BDA signal strength */
	public static final int BDA_SIG_STRENGTH = 15;
	// window styles
	public static final int GD = 0;
	public static final int CALLER = 1;
	public static final int SWING = 2;
	public static final int ONESHOT = 4;

	/**
	 * One of the kind constants MOVIE to HDV; stop, connectSink, adjustProfile and others cast
	 * this to DSCapture, DSDVCam or DSMovie based on it.
	 */
	public int type;

	/**
	 * Frame image; in most modes data is its backing byte array, so fillBuffer writes straight
	 * into the image's raster.
	 */
	private BufferedImage img;
	/**
	 * redraw posts the single paintEvent, covering a 1 by 1 area, to this queue for every refresh
	 * in non-direct-draw canvas modes.
	 */
	private EventQueue eventQueue;
	private PaintEvent paintEvent;
	private RefreshThread refreshThread;
	private FullScreenKeyDispatcher fsKeyDispatcher;
	private Frame fsFrame;
	/**
	 * Registered PropertyChangeListeners, read by every dispatch path and emptied at the end of
	 * dispose.
	 */
	Vector listeners = new Vector();
	/**
	 * DSFilter wrappers keyed by filterPointer, created lazily by listFilters and pruned of
	 * filters no longer in the graph on each listing.
	 */
	private Vector filterCache;
	/**
	 * DSSampleBuffers created by insertSampleAccessFilter and looked up by id when native
	 * SAMPLE_BUFFER_FILLED callbacks arrive.
	 */
	private Vector sampleBuffers;
	private Vector propPages;
	/**
	 * Swing component shown instead of this canvas in audio-only mode and in modes 1 to 3.
	 */
	private VideoPanel panel;
	private GraphicsDevice device;
	private Sink sink;
	private RendererControls rendererControls;
	/**
	 * Screen rectangle used to hit-test native mouse coordinates; only allocated when
	 * MOUSE_ENABLED is set, and refreshed by mouseEvent on each event.
	 */
	private Rectangle2D.Double mouseRect;
	/**
	 * Parent the component is re-added to when leaving full screen.
	 */
	private Container fsParent;
	private Object lock;
	private JavaOverlayFilter overlayFilter;
	PropertyEventThread propThread;
	/**
	 * Graphics cached by the first direct-draw redraw and reused by every later one.
	 */
	private Graphics paintGraphics;
	private byte[] data;

	static {
		// The native library must load before initMethodIDs, itself a native call, can run.
		DSEnvironment.loadDLL();
		xmlSetup = DSEnvironment.getXMLSetup();
		initMethodIDs();
		debugLevel = 0;
	}

	/**
	 * Creates the matching filtergraph for a path: DVD for null, "" or "dvd", DV, HDV tape or capture
	 * for the respective keywords, DSGraph for .grf and .xgr files, DSMovie else.
	 */
	public static DSFiltergraph createDSFiltergraph(String path, int flags, PropertyChangeListener listener) {
		// Rejects paths whose last "/" segment is "null" in any case, e.g. "C:/clips/null" throws
		// with code -40.
		if(path != null && path.indexOf("/") > 0 && path.substring(path.lastIndexOf("/") + 1).equalsIgnoreCase("null")) {
			throw new DSJException("Invalid path: " + path + ", null is only valid for DVD construction when passed in alone", -40);
		}
		DSFiltergraph graph;
		// null, "" and "dvd" in any case fall through to the DVD branch at the end.
		if(path != null && path.length() != 0 && !path.equalsIgnoreCase("dvd")) {
			try {
				if(path.equalsIgnoreCase("DV")) {
					graph = new DSDVCam(flags, listener);
				} else if(path.equalsIgnoreCase("HDVTape")) {
					graph = new DSHDVTape(flags, listener);
				} else if(path.equalsIgnoreCase("capture")) {
					graph = new DSCapture(flags, listener);
				} else if(path.indexOf("http") < 0 && path.indexOf("icy") < 0 && path.indexOf("mms") < 0) {
					String ext = path.substring(path.lastIndexOf("."), path.length());
					if(ext.equalsIgnoreCase(".grf") || ext.equalsIgnoreCase(".xgr")) {
						graph = new DSGraph(path, flags, listener);
					} else if(ext.equalsIgnoreCase(".IFO")) {
						graph = new DSDvd(0, flags, listener);
					} else {
						graph = new DSMovie(path, flags, listener);
					}
				} else {
					graph = new DSMovie(path, flags, listener);
				}
			} catch(StringIndexOutOfBoundsException e) {
				throw new DSJException("Invalid path: " + path, -40);
			}
		} else {
			graph = new DSDvd(0, flags, listener);
		}
		return graph;
	}

	/**
	 * Same value as getHandle(); used as the propagation id of every fired event and as the key
	 * for DSEnvironment.getGraph.
	 */
	public long getID() {
		return getHandle();
	}

	/** Derives the renderer mode from the highest set bit of the low byte of the flags. */
	final void parseFlags(int flags) {
		int highest = -1;
		for(int bit = 7; bit >= 0; bit--) {
			if((flags & 1 << bit) != 0) {
				highest = bit;
				break;
			}
		}
		noFlags = (flags & 0xff) == 0;
		bit0Set = highest == 0;
		bit1Set = highest == 1;
		// Highest bits of -1, 0 or 1 count as windowed.
		windowed = highest <= 1;
		bit2Set = highest == 2;
		bit3Set = highest == 3;
		bit4Set = highest == 4;
		bit5Set = highest == 5;
		bit6Set = highest == 6;
		bit7Set = highest == 7;
		hasAudioStream = (flags & DELIVER_AUDIO) != 0;
		mouseEnabled = (flags & MOUSE_ENABLED) != 0;
		if(mouseEnabled) {
			mouseRect = new Rectangle2D.Double();
		}
		// YUV only yields raw grabbing in modes below 3, including the no-flags case of -1.
		frameGrab = highest < 3 && (flags & YUV) != 0;
		outFlags = flags;
		debugLevel = DSEnvironment.a_2();
	}

	/**
	 * Chooses the display setup from the mode. With a low-byte highest bit of 1 to 3 it allocates
	 * Java buffers. With 5 or 6 it sizes the canvas, reads the background and loads JAWT without
	 * setupJAWT's extras. With 4 it does nothing. No flags, bit 0 and bit 7 take the path through
	 * the event queue, the direct-draw decision and setupJAWT.
	 */
	final void initDisplay() {
		if(height > 0 && width > 0) {
			// Computed before any branch, e.g. 640 by 480 gives scale 1.333; with a zero dimension
			// scale keeps its last value.
			scale = (float) width / height;
		}
		if(audioOnly) {
			initBuffers();
			return;
		}
		if(!noFlags && !bit7Set && !bit0Set) {
			if(!bit1Set && !bit2Set && !bit3Set) {
				if(bit5Set || bit6Set) {
					setSize(new Dimension(width, height));
					setBackground(DSEnvironment.a_4());
					try{bgColor = getBackground().getRGB() & 0xFFFFFF;}catch(NullPointerException e){;}
					String jawtPath = System.getProperty("java.home") + "\\bin\\jawt.dll";
					if(!initJAWT(jawtPath)) {
						throw new DSJException("JAWT library not found at:" + jawtPath, -1);
					}
				}
				return;
			}
			initBuffers();
			return;
		}
		eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		paintEvent = new PaintEvent(this, PaintEvent.UPDATE, new Rectangle(0, 0, 1, 1));
		try {
			// Reads the "1.x.y_nn" layout: "1.6.0_10" gives minor '6', micro '0' and update 10, so
			// direct drawing is turned on, while "1.6.0_07" leaves it off; a missing or unparsable
			// update counts as 0.
			String version = System.getProperty("java.version");
			char minor = version.charAt(2);
			char micro = version.charAt(4);
			int update = 0;
			try {
				update = Integer.parseInt(version.substring(version.lastIndexOf("_") + 1));
			} catch(Exception e) {}
			if(minor >= '6' && (micro > '0' || update >= 10)) {
				useDirectDraw = true;
			}
			try {
				// A "DrawDirect" preference other than "unknown" overrides the version decision, 0
				// turning direct drawing off and any other number turning it on; parse failures
				// keep the earlier decision.
				String pref = DSEnvironment.getJavaPreference("DrawDirect");
				if(!pref.equalsIgnoreCase("unknown")) {
					useDirectDraw = Integer.parseInt(pref) != 0;
				}
			} catch(Exception e) {}
		} catch(Exception e) {}
		setupJAWT();
	}

	/**
	 * Loads jawt.dll from the running JRE's bin folder and throws code -1 if that fails, then
	 * marks JAWT ready and records the background colour for doPaint.
	 */
	private void setupJAWT() {
		String jawtPath = System.getProperty("java.home") + "\\bin\\jawt.dll";
		DSJUtils.logln(1, "initing JAWT");
		if (!initJAWT(jawtPath)) {
			throw new DSJException("JAWT library not found at:" + jawtPath, -1);
		}
		jawtReady = true;

		this.setBackground(DSEnvironment.a_4());
		try{bgColor = this.getBackground().getRGB() & 0xFFFFFF;}catch(NullPointerException e){;}

		// For native and bit-0 movies, moving or resizing while the rate is 0 sets the time to its
		// current value again, so the native renderer is sent a seek at the new geometry.
		if((noFlags || bit0Set) && (type == MOVIE || type == EDITABLE)) {
			addComponentListener(new ComponentAdapter() {
				public final void componentResized(ComponentEvent e) {
					if(isDisplayable() && active && getRate() == 0) {	// reset on resize if paused
						setTimeValue(getTime());
					}
				}

				public final void componentMoved(ComponentEvent e) {
					if(isDisplayable() && active && getRate() == 0) {	// reset on move if paused
						setTimeValue(getTime());
					}
				}
			});
		}
	}

	/**
	 * Starts the refresh thread first so setRunning has a live thread; setRunning only changes
	 * anything when it flips the paused state. Direct-draw mode disables AWT repaints after the
	 * no-flags branch enabled them, so the refresh thread alone paints.
	 */
	final void startRefresh() {
		refreshThread = new RefreshThread();
		refreshThread.start();
		refreshThread.setRunning(true);
		if(noFlags) {
			setIgnoreRepaint(false);
			setVisible(true);
		}
		if(useDirectDraw) {
			setIgnoreRepaint(true);
		}
	}

	/**
	 * Grabs the current frame.
	 * @return the frame, null if no image can be delivered in the current mode
	 */
	public BufferedImage getImage() {
		// Returns null in modes with no Java image: source kind 1, bit 4, inactive, audio only or
		// raw grabbing. In no-flags mode the BGR image is created lazily at the current size.
		if(sourceKind == 1 || bit4Set || !active || audioOnly || frameGrab) return null;
		if(noFlags && img == null) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			data = ((DataBufferByte)img.getWritableTile(width, height).getDataBuffer()).getData();
		}
		if(img == null) return null;
		img.flush();
		// fillBuffer fills data, which aliases the image raster, so the image reflects the new
		// frame without a copy.
		int res = fillBuffer(getHandle(), data, 0, data.length);
		if(res < 0 && bit5Set && res != -1) {
			// negative result encodes the new frame format: flags, width and height
			int format = -res;
			// Example: format 0x414002D0 gives flags 4 (ABGR image), width (0x414002D0 >> 14) &
			// 0xfff = 1280 and height 0x2D0 = 720. The image and data are rebuilt at that size and
			// the grab repeats into the new buffer; sizes above 4000 throw with the format as the
			// code.
			int imgFlags = format >> 28;
			int w = format >> 14 & 0xfff;
			int h = format & 0xfff;
			if(w <= 4000 && h <= 4000) {
				img = new BufferedImage(w, h, (imgFlags & 4) != 0 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
				data = ((DataBufferByte)img.getWritableTile(w, h).getDataBuffer()).getData();
				return getImage();
			}
			throw new DSJException("Error while grabbing frame: ", format);
		}
		// -1 is the plain failure code; other negatives outside bit5Set mode fall through and the
		// stale image is returned.
		if(res == -1) {
			throw new DSJException("Error while grabbing frame: ", res);
		}
		return img;
	}

	/**
	 * Grabs the current frame's raw data.
	 * @return the frame data, null if no data can be delivered in the current mode
	 */
	public byte[] getData() {
		// Returns the shared buffer, which the next grab overwrites. In raw-grab mode fillBuffer
		// writes bytes only; otherwise getImage fills the image, whose raster data may also be.
		if(sourceKind == 1 || bit4Set || !active || audioOnly) return null;
		if(!frameGrab) {
			getImage();
		} else {
			fillBuffer(getHandle(), data, 0, data.length);
		}
		return data;
	}

	/** (Re-)starts the movie with original play rate. */
	public void play() {
		setRate(1.f);
	}

	/**
	* Stops the movie.
	*/
	public void stop() {
		// For a capture graph in state 2, record() is called first. The stop command is 64 with 7
		// in slot 4 and rate slot 0.
		if(!active)throw new DSJException("Graph not active", -2);
		if(type == CAPTURE && ((DSCapture)this).getState() == 2) {
			((DSCapture)this).record();
		}
		playState = -1;
		transportCmd = 64; cmdArgs[4] = 7; cmdArgs[0] = 0;
		handleMovieTransport(getHandle(), cmdArgs, transportCmd);
	}

	/** Pauses the movie. */
	public void pause() {
		setRate(0f);
	}

	/** Set the rate (= playback speed of the movie).
	 *
	 * @param   rate	the new rate
	 */
	public void setRate(float rate) {
		// Rate 0 (pause) is always sent; other rates need isSeekable. The rate goes to native as
		// thousandths, e.g. 1.5 becomes 1500. A native -2 throws code -110, and other negative
		// results leave frameInterval unchanged.
		if(!active)throw new DSJException("Graph not active", -2);
		if(rate == 0 || isSeekable()) {
			playState = rate != 0 ? 1 : 0;
			transportCmd = 1; cmdArgs[0] = (int) (1000*rate);
			int success = 0;
			if ((success = handleMovieTransport(getHandle(), cmdArgs, transportCmd)) < 0) {
				if (success == -2)throw new DSJException("Media does not support desired rate: " + String.valueOf(rate), -110);
			} else {
				// Example at 25 fps: rate 2 gives 1000/50 = 20 ms, kept; rate 4 gives 10 ms,
				// replaced by 32. Rates below 1, pause included, use the plain 1000/25 = 40 ms.
				if (rate >= 1) frameInterval = (int) (1000/(this.getFrameRate() * rate));
				else frameInterval = (int) (1000/this.getFrameRate());

				frameInterval = frameInterval < 20 || frameInterval > 100 ? 32 : frameInterval;
			}
		}
	}

	/** Returns the playstate
	 *
	 * @return the state
	 */
	int getState() {
		return playState;
	}

	/**
	 * Checks if the media supports seeking at all.
	 *
	 * @return 	true if the media is seekable, false else
	 */
	boolean isSeekable() {
		// Base graphs are always seekable; this package-private method can be overridden to refuse
		// non-zero rates in setRate.
		return true;
	}

	/**
	 * Sets a movie to a new presentation time in milliseconds.
	 *
	 * @param   ms	the new time in milliseconds
	 */
	public void setTimeValue(int ms) {
		if(!active)throw new DSJException("Graph not active", -2);
		this.nativeSetTime(getHandle(), ms);
	}

	/**
	 * Returns the current time value in milliseconds.
	 *
	 * @return  the time in milliseconds
	 */
	public int getTime() {
		if(!active)throw new DSJException("Graph not active", -2);
		// Holding lockObject keeps the native time query from overlapping setBounds, dispose or
		// disposeOnExit, which take the same lock.
		synchronized(lockObject()) {
			return nativeGetTime(getHandle());
		}
	}

	/** Returns the instantaneous rate of the movie.
	 *
	 * @return  the current rate
	 */
	public synchronized float getRate() {
		// Synchronized on the instance, the same monitor as goFullScreen and leaveFullScreen,
		// which call it while holding it.
		if(!active)throw new DSJException("Graph not active", -2);
		return nativeGetRate(getHandle());
	}

	/**
	 * Steps the movie by the given number of frames.
	 */
	public void step(int frames) {
		if(!active)throw new DSJException("Graph not active", -2);
		// Transport command 4 steps by the count in slot 4; in no-flags mode the native update is
		// then called with the handle.
		transportCmd = 4; cmdArgs[4] = frames;
		handleMovieTransport(getHandle(), cmdArgs, transportCmd);
		if(noFlags)this.update(getHandle());
	}

	/**
	 * Specifies whether the movie should be repeated on completion.
	 * Works only with movie, editable and graph instances.
	 *
	 * @param   loop	<i>true</i> to loop <i>false</i> to stop on completion.
	 */
	public void setLoop(boolean loop) {
		// Other graph kinds ignore the call silently, even when inactive, since this test comes
		// before the active check.
		if(type != MOVIE && type != EDITABLE && type != GRAPH) return;
		if(!active)throw new DSJException("Graph not active", -2);
		this.loop = loop;
		this.nativeSetLooping(getHandle(), this.loop);
	}

	/**
	 * @return	true if movie is looping, false else
	 */
	public boolean getLoop() {
		return loop;
	}

	/** Returns the native size of the frame.
	 * @return  size
	 */
	public Dimension getMediaDimension() {
		return new Dimension(mediaWidth, mediaHeight);
	}

	/** Returns the display size of the frame.
	 * @return  size
	 */
	public Dimension getDisplaySize() {
		return new Dimension(width, height);
	}

	/** Adjusts the position and size of the image being displayed.
	* With locked aspect ratio the image is fitted and centered into the bounds.
	*
	* @param   x		left border
	* @param   y		top border
	* @param   w		width
	* @param   h		height
	*/
	public void setBounds(int x, int y, int w, int h) {
		// Repeated identical bounds outside full screen return before taking the lock. Inside,
		// zero width or height, inactive graphs and audio-only graphs are ignored.
		if (!isFullScreen && x == savedBounds[0] && y == savedBounds[1] && w == savedBounds[2] && h == savedBounds[3]) return;
		synchronized(lockObject()) {
			if (!active || audioOnly || w == 0 || h == 0) {
				return;
			}

			// Full-screen bounds are not saved, so savedBounds keeps the windowed geometry that
			// leaveFullScreen restores.
			if (!isFullScreen) {
				savedBounds[0] = x; savedBounds[1] = y; savedBounds[2] = w; savedBounds[3] = h;
			}

			if (!aspectLocked) {
				super.setBounds(x, y, w, h);
				// With a free aspect, bit6Set computes the frame offset only while both values are
				// 0; a failed screen lookup, e.g. before showing, leaves them 0 for the next call.
				if (bit6Set && jawtX == 0 && jawtY == 0) {
					try {
						jawtX = asComponent().getLocationOnScreen().x - getFrameOf(asComponent()).getLocationOnScreen().x;
						jawtY = asComponent().getLocationOnScreen().y - getFrameOf(asComponent()).getLocationOnScreen().y;
					} catch (Exception e){;}
				}
				if (noFlags || bit7Set || bit5Set || bit6Set) {
					this.setDestRect(getHandle(), x, y, w, h, jawtX, jawtY, this.aspectLocked);
				}
				destX = x; destY = y; destWidth = w; destHeight = h;
				if (mouseEnabled) {
					mouseRect.setRect(x, y, w, h);
				}
			} else {
				// Fits scale into the requested box. Example: scale 1.778, native size 640 by 360,
				// request 800 by 600. The height difference (240) beats the width difference
				// (160), so height 600 is tried, giving width 1066, which is too wide. Width
				// becomes 800 and height 450, and centring gives destY = y + 75.
				destWidth = w;
				destHeight = h;
				if (Math.abs(w-width) > Math.abs(h-height)) {
					destWidth = w;
					destHeight = (int) ((float) w / scale);
					if (destHeight > h) {
						destHeight = h;
						destWidth = (int) ((float) h * scale);
					}
				} else {
					destHeight = h;
					destWidth = (int) ((float) h * scale);
					if (destWidth > w) {
						destWidth = w;
						destHeight = (int) ((float) w / scale);
					}
				}
				destX = (destWidth > w) ? x : x + ((w - destWidth)/2);
				destY = (destHeight > h) ? y : y + ((h - destHeight)/2);
				int res = 0;

				super.setBounds(destX, destY, destWidth, destHeight);
				// The mouse rectangle keeps the requested box rather than the fitted image.
				if (mouseEnabled) {
					mouseRect.setRect(x, y, w, h);
				}
				if (bit6Set) {
					Frame f = null;
					try {
						f = getFrameOf(asComponent());
						// In a BorderLayout frame with several components, the vertical offset is
						// measured from the top of the highest component instead of the frame; any
						// exception keeps the previous offsets.
						if (f.getLayout() instanceof BorderLayout && f.getComponentCount() > 1) {
							Component com = asComponent();
							for (int i = 0; i < f.getComponentCount(); i++) {
								if (f.getComponent(i).getLocationOnScreen().y < com.getLocationOnScreen().y) com = f.getComponent(i);
							}
							if (!com.equals(this)) {
								jawtX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
								jawtY = asComponent().getLocationOnScreen().y - com.getLocationOnScreen().y;
							} else {
								jawtX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
								jawtY = asComponent().getLocationOnScreen().y - f.getLocationOnScreen().y;
							}
						}	else {
							jawtX = asComponent().getLocationOnScreen().x - f.getLocationOnScreen().x;
							jawtY = asComponent().getLocationOnScreen().y - f.getLocationOnScreen().y;
						}
					} catch (Exception e){;}

					// The offset is added only when it lies left of or above the box; for a box at
					// x = 0 with jawtX 8 and destX 0, clipX is replaced by 8.
					clipX = (destX - x) + (jawtX < x ? jawtX : 0);
					clipY = (destY - y) + (jawtY < y ? jawtY : 0);

					if (x == 0 && jawtX > destX) clipX = jawtX;
					if (y == 0 && jawtY > destY) clipY = jawtY;
					res = this.setDestRect(getHandle(), clipX, clipY, destWidth, destHeight, jawtX, jawtY, this.aspectLocked);
				} else if (noFlags || bit7Set || bit5Set) {
					res = this.setDestRect(getHandle(), destX, destY, destWidth, destHeight, jawtX, jawtY, this.aspectLocked);
				}
				// A negative native result skips the repaint and the renderer-controls
				// notification.
				if (res < 0) {
					return;
				}
				// In no-flags mode an explicit update follows, except when os.name contains
				// "Vista".
				if (noFlags && !(System.getProperty("os.name").indexOf("Vista") != -1)) {
					this.update(this.getGraphics());
				}
				if (rendererControls != null)rendererControls.displayResized(destX, destY, destWidth, destHeight);
			}
		}
	}

	/**
	 * Runs when the component gets its peer. Audio-only graphs and sinks without bit 0 in their
	 * flags skip display setup. A no-flags graph that is already set up only resets its
	 * destination to the full frame and resumes refreshing.
	 */
	public void addNotify() {
		super.addNotify();

		if (audioOnly) return;
		if(sink != null && (sink.flags & 1) == 0) return;
		if (noFlags && vmrReady) {
			this.setDestRect(getHandle(), 0, 0, width, height, jawtX, jawtY, this.aspectLocked);
			refreshThread.setRunning(true);
			return;
		}
		if (bit5Set || bit6Set) {
			// The first bit5Set setup prepares an ABGR frame buffer of the current size;
			// allocation errors are ignored.
			if(bit5Set && !vmrReady){
				try {
					img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
					data = ((DataBufferByte)img.getWritableTile(width, height).getDataBuffer()).getData();
				} catch (Exception e) {}
			}

			try{Thread.sleep(200);} catch (Exception e) {}
			// The native setup gets the enclosing frame's title, which is null in full screen, and
			// the full-screen size when full screen. A negative result disposes the graph and
			// throws code -18.
			int res = this.setupVMR(getHandle(), getTitleOf(this), isFullScreen ? fsWidth : width, isFullScreen ? fsHeight : height);
			if (res < 0) {
				this.dispose();
				throw new DSJException("Could not set up VMR", -18);
			}
			if (!isFullScreen) {
				// throws while the component is not showing yet
				try {
					asComponent().getLocationOnScreen();
					getFrameOf(asComponent()).getLocationOnScreen();
					asComponent().getLocationOnScreen();
				} catch (Exception e) {}
			} else {
				// A peer created while full screen takes the full-screen rectangle computed by
				// goFullScreen.
				setBounds(fsX, fsY, fsWidth, fsHeight);
			}
		}
		// Every mode that reaches this point counts as set up; native and bit-0 modes then resume
		// a refresh thread left paused, and a missing thread is ignored.
		vmrReady = true;
		try{ if ((noFlags || bit0Set) && isPaused(refreshThread))refreshThread.setRunning(true);} catch (Exception e){;}
	}

	public void removeNotify() {
		// Refreshing is paused before the peer goes away; the catch covers a graph whose refresh
		// thread was never started.
		try{refreshThread.setRunning(false);}catch(Exception e){;}
		super.removeNotify();
	}

	/**	Update format info after a format change. */
	final void refreshFormat() {
		// A width of -1 means no sink is connected. disposed is set before dispose() so dispose
		// skips its wait for a painted frame and its parent removal, then code -14 is thrown.
		getFormatInfo(getHandle(), formatInfo);
		if(formatInfo[0] == -1) {
			this.disposed = true;
			this.dispose();
			throw new DSJException("Sink not connected, can't run this graph", -14);
		}
		width = formatInfo[0];
		height = formatInfo[1];
		mediaWidth = width;
		mediaHeight = height;
	}

	public Dimension getMinimumSize() {
		return new Dimension(1,1);
	}

	/**
	 * Size hint to override the movie's intrinsic size in <code> getPreferredSize() </code>.
	 *
	 * @param   hint	size hint
	 */
	public void setPreferredSize(Dimension hint) {
		// The hint is stored for getPreferredSize; forwarding it fails silently when there is no
		// panel.
		prefWidthOverride = (int) hint.getWidth();
		prefHeightOverride = (int) hint.getHeight();
		try {
			panel.setPreferredSize(hint);
		} catch (Exception e) {}
	}

	/**
	 * Returns the preferred size of the instance: the size hint if set, the movie's size else.
	 */
	public Dimension getPreferredSize() {
		// Canvas modes return the hint or the media size, and the Canvas default while full
		// screen; modes 1 to 4 ask the panel.
		if(bit0Set || noFlags || bit7Set || bit5Set || bit6Set) {
			Dimension d = null;
			if (!isFullScreen) {
				d = new Dimension(prefWidthOverride > 0 ? prefWidthOverride : mediaWidth, prefHeightOverride > 0 ? prefHeightOverride : mediaHeight);
			} else {
				d = super.getPreferredSize();
			}
			return d;
		}
		return panel.getPreferredSize();
	}

	/**
	 * @return 	the bit depth of the video stream
	 */
	public int getBitDepth() {
		return formatInfo[2];
	}

	/**
	 * @return 	size of a video frame in bytes
	 */
	public int getDataSize() {
		// Example: 640 by 480 at 24 bits gives 640 * 480 * 3 = 921600 bytes.
		return width * height * (formatInfo[2]/8);
	}

	 /**
	 * Returns the duration of the movie in milliseconds.
	 *
	 * @return  duration in milliseconds
	 */
	public int getDuration() {
		return (int)movieInfo[0];
	}

	/**
	 * Returns the native video frame rate of the movie, 25 if unknown.
	 *
	 * @return  the frame rate
	 */
	public float getFrameRate() {
		if(!active )throw new DSJException("Graph not active", -2);
		// The native rate is asked only while the cache is negative; a negative native answer is
		// replaced by 25 and cached, so it is not asked again until resetFrameRate.
		if(cachedFrameRate < 0) {
			cachedFrameRate = this.nativeGetFrameRate(getHandle());
		}
		if(cachedFrameRate < 0) {
			cachedFrameRate = 25;
		}
		return cachedFrameRate;
	}

	/**
	 * Clears the cache so the next getFrameRate asks native again.
	 */
	final void resetFrameRate() {
		cachedFrameRate = -1f;
	}

	/**
	 * Returns the effective frame rate played back.
	 *
	 * @return  the effective frame rate
	 */
	public float getEffectiveFrameRate() {
		if(!active )throw new DSJException("Graph not active", -2);
		return this.nativeGetEffectiveFrameRate(getHandle());
	}

	/**
	 * Sets the volume level.
	 *
	 * @param   aVolume	desired level (0.05 - 1.0)
	 */
	public void setVolume(float aVolume) {
		if(!active )throw new DSJException("Graph not active", -2);
		// Levels at or below 0.05 are raised to 0.05, then mapped linearly to the native scale:
		// 1.0 sends 0, 0.5 sends -5000, 0.05 sends -9500.
		if(aVolume <= .05) aVolume = .05f;
		this.volume = aVolume;
		this.nativeSetVolume(getHandle(), (int)( 10000*aVolume - 10000 ));
	}

	/**
	 * Always sends -10000, which getVolume reads back as 0, whatever level is given; the volume
	 * field keeps the last set level.
	 */
	final void mute(float level){
		this.nativeSetVolume(getHandle(), -10000);
	}

	/**
	 * Returns the current volume level.
	 *
	 * @return  value between 0 and 1
	 */
	public float getVolume() {
		if(!active )throw new DSJException("Graph not active", -2);
		long vol = nativeGetVolume(getHandle());
		// Inverse of the setVolume mapping: native -5000 gives (−5000 + 10000) / 10000 = 0.5.
		return (vol + 10000)/10000f;
	}

	/**
	 * Tests for capabilities of the graph.
	 *
	 * @param   capability	capability flags
	 */
	public boolean queryCapability(int capability) {
		// True if any requested bit is set, e.g. capability 0x3 is true when either bit 0 or bit 1
		// is present in movieInfo[7].
		if((movieInfo[7] & capability) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Disposes the Filtergraph.
	 */
	public void dispose(){
		// Clearing active and running before the re-entry guard lets the refresh and event threads
		// end their loops even if dispose is already in progress.
		if(getHandle() == -1) {
			return;
		}

		this.active = false;
		this.running = false;

		if(disposing) return;
		disposing = true;

		boolean remove = false;
		// Everything below holds lockObject, so getTime and setBounds cannot reach native code
		// during the teardown. CLOSING goes to listeners on the calling thread before the
		// onShutdown hook runs.
		synchronized(lockObject()){
			playState = -1;
			DSJUtils.logln(2, "\nJava - dispose(): " + getHandle() + "  " + Thread.currentThread() );
			fire(-1, CLOSING, 1);
			onShutdown(true);
			try {
				// Hides the canvas and strips component listeners from canvas-mode movies, or
				// hides the panel in bit-1 mode; any failure is ignored and teardown continues.
				if (noFlags && !audioOnly && !bit4Set) {
					this.setVisible(false);
					this.setIgnoreRepaint(true);
					setName("-1");
					setEnabled(false);
					try {if(type == MOVIE || type == EDITABLE) {
						while(getComponentListeners().length > 0) {
							removeComponentListener(getComponentListeners()[0]);
						}
					}
					} catch (Exception e) {}

					try {
						getGraphics().dispose();
					} catch (Exception e) {}
				} else if (bit1Set) {
					try {
						panel.setVisible(false);
						panel.getGraphics().dispose();
					} catch (Exception e) {}
				}
			} catch (Exception e) {}

			painted = false;

			// Property pages close and the native graph stops before the component leaves its
			// parent.
			releasePropPages();
			stopDS(getHandle());

			try {
				if(!disposed && !audioOnly && !bit4Set){
					// For render modes 0 to 3, painted was just cleared, so this gives the refresh
					// thread up to about 50 ms to finish a pass before the component is removed.
					if((getOutFlags() & 0x1f) < 4) {
						for(int i = 0; !painted && i < 10; i++) {
							Thread.sleep(5);
						}
					}

					if(this.asComponent().getParent() != null) {
						this.asComponent().getParent().remove(this.asComponent());
						if(noFlags) super.removeNotify();
						else if(panel != null)panel.removeNotify();
						remove = true;
					}
				}
			} catch (Exception e) {}

			// Released with isAppExit false; disposeOnExit uses true.
			releaseGraph(getHandle(), false, DSEnvironment.getEnvironmentFlags());

			disposed = true;
			try {
				// Mouse listeners are stripped only when both the MOUSE_ENABLED and VMR7 bits are
				// set in the flags.
				if ((this.getOutFlags() & (MOUSE_ENABLED | VMR7)) == (MOUSE_ENABLED | VMR7)) {
					while(this.asComponent().getMouseListeners().length > 0) {
						this.asComponent().removeMouseListener(this.asComponent().getMouseListeners()[0]);
					}
					while(this.asComponent().getMouseMotionListeners().length > 0) {
						this.asComponent().removeMouseMotionListener(this.asComponent().getMouseMotionListeners()[0]);
					}
				}
			} catch(Exception e) {
				;
			}

			DSEnvironment.unregisterGraph(this);

			// Clearing the queue also wakes the event thread so it sees the graph inactive and
			// ends.
			if(propThread != null) propThread.clear();
			if(img != null) {
				img.flush();
				data = null;
			}
			// CLOSED reaches listeners before the handle is cleared and the listener list is
			// emptied.
			fire(-1, CLOSED, 1);
			clearHandle();
			listeners.removeAllElements();
		}
		// Also removes the component from its parent when the locked branch did not, e.g. for
		// audio-only or already-disposed graphs.
		if(!remove) {
			try {
				this.asComponent().getParent().remove(this.asComponent());
			} catch(Exception e) {
				;
			}
		}
	}

	/**
	 * Hook called by dispose and disposeOnExit with true, and by connectSink for DSGraph with
	 * false before the sink is attached; empty here.
	 */
	void onShutdown(boolean doStop) {
		;
	}

	void clearHandle() {
		handle = -1;
	}

	/**
	 * JVM-exit shutdown: stops playback first, waits 100 ms after CLOSING, and releases the graph
	 * with isAppExit true. Unlike dispose, it leaves the component tree and the handle untouched.
	 */
	final void disposeOnExit() {
		if(getHandle() == -1) return;
		if(!active || disposing) return;

		DSJUtils.logln(2, "dispose on jvm exit");
		stop();

		active = false;
		this.running = false;
		this.setIgnoreRepaint(true);

		if(disposing) return;
		disposing = true;

		fire(-1, CLOSING, 1);
		onShutdown(true);

		try{ Thread.sleep(100);} catch (Exception e){;}

		synchronized(lockObject()){
			releasePropPages();
			stopDS(getHandle());
			releaseGraph(getHandle(), true, DSEnvironment.getEnvironmentFlags());
		}
		fire(-1, CLOSED, 1);
		listeners.removeAllElements();
	}

	/**
	 * Each page is removed before it is closed, so the list drains even if pages are registered
	 * again.
	 */
	private void releasePropPages() {
		if(propPages != null && propPages.size() > 0) {
			while(propPages.size() > 0) ((DSFilter)propPages.remove(0)).closePropPage();
		}
	}

	/**
	 * Registers (command != -1) or unregisters (command == -1) an open filter property page.
	 */
	final void registerPropPage(int command, int state, Object page) {
		// Command -1 removes the page; removing before any registration hits a null list and the
		// exception is swallowed. Any other command adds it, creating the list on first use.
		try {
			if(command == -1) propPages.remove(page);
			else {
				if(propPages == null) propPages = new Vector();
				propPages.add(page);
			}
		} catch(Exception e) {}
	}

	/**
	 * Makes the graph display in full screen mode.
	 *
	 * @param   device	the GraphicsDevice to go fullscreen on
	 * @param   maskRGB 24 bit RGB mask color in the upper bits; bit 0 keeps the media size, bit 1 fills the mask with panels
	 */
	public synchronized void goFullScreen(GraphicsDevice device, int maskRGB) {
		// ip remembers whether playback was running so it can be resumed afterwards; non-DVD
		// graphs are paused and the refresh thread is parked during the switch.
		if(!active || bit4Set || audioOnly) return;
		boolean ip = this.getRate() != 0;
		boolean useFSRes = (maskRGB & 1) == 0;
		if (!(this instanceof DSDvd))setRate(0);
		try {pause(refreshThread, true);} catch(NullPointerException e) {}
		fsParent = asComponent().getParent();
		if(noFlags || bit7Set || bit5Set || bit6Set || bit0Set) {
			nativeGoFullScreen(getHandle(), asComponent());
		}
		// bit6Set mode only goes native full screen: Escape on the component leaves it, and no
		// frame is built.
		if(bit6Set) {
			isFullScreen = true;

			this.addKeyListener(new KeyAdapter() { public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE && isFullScreen) leaveFullScreen();
			}
			});

			if(ip) setRate(1.f);
			fire(-1,ENTER_FS );
			return;
		}

		isFullScreen = true;
		this.device = device;
		GraphicsConfiguration conf = this.device.getDefaultConfiguration();

		fsFrame = new Frame(conf);
		fsFrame.setLayout(new BorderLayout());
		// The mask colour is the upper 24 bits, e.g. maskRGB 0x00FF0001 gives colour 0x00FF00 and,
		// with bit 0 set, keeps the media size.
		Color c = new Color(maskRGB >> 8);
		fsFrame.setBackground(c);

		int screenWidth = (int) conf.getBounds().getWidth();
		int screenHeight = (int) conf.getBounds().getHeight();
		int fsOffsetX = fsFrame.getX();
		fsFrame.getY();
		fsWidth = useFSRes ? screenWidth : mediaWidth;
		fsHeight = 0;

		// Example on 1920 by 1080 with media 640 by 480: width 1920 gives height 1440, which is
		// too tall. The height is capped at 1080 and the width becomes 640 * 2.25 = 1440. Centring
		// puts fsX at 240 plus the frame's x and fsY at 0.
		if (((float)mediaWidth / mediaHeight) == ((float)screenWidth / screenHeight)) {
			fsHeight = useFSRes ? (int) (this.mediaHeight * Toolkit.getDefaultToolkit().getScreenSize().getWidth() / (float) this.mediaWidth) : mediaHeight;
		} else {
			fsHeight = useFSRes ? (int) (mediaHeight * ((float)fsWidth / mediaWidth)) : mediaHeight;
		}

		if ( fsHeight > screenHeight) {
			fsHeight = screenHeight;
			fsWidth  = (int) (mediaWidth * ((float)fsHeight / mediaHeight));
		}

		// The frame is 4 pixels wider and 1 taller than the screen; the 2-pixel extra on each side
		// bar below accounts for the width.
		fsFrame.setSize(new Dimension(screenWidth+4, screenHeight+1));
		fsFrame.setBounds(fsOffsetX, 0, screenWidth+4, screenHeight+1);

		fsY = (screenHeight - fsHeight)/2;
		fsX = fsOffsetX + ((screenWidth - fsWidth)/2);

		if(noFlags || bit7Set || bit5Set || bit6Set || bit0Set) {
			this.setDestRect(getHandle(), fsX, fsY, fsWidth, fsHeight, 0, 0, this.aspectLocked);
		} else {
			panel.setPanelSize(this.fsX, this.fsY, this.fsWidth, this.fsHeight);
		}
		this.asComponent().setSize(new Dimension(fsWidth, fsHeight));

		// Letterbox bars of (screenHeight - fsHeight) / 2 go north and south. With bit 1 of
		// maskRGB they are panels painted in the mask colour; otherwise they are empty rigid areas
		// showing the frame's background, which is the same colour.
		if(screenHeight - fsHeight > 0) {
			if((maskRGB & 2) != 0) {
				JPanel l = new JPanel();
				l.setPreferredSize(new Dimension(screenWidth, (screenHeight - fsHeight) / 2));
				l.setBackground(c);
				fsFrame.add("North", l);

				JPanel ll = new JPanel();
				ll.setPreferredSize(new Dimension(screenWidth, (screenHeight - fsHeight) / 2));
				ll.setBackground(c);
				fsFrame.add("South", ll);
			} else {
				fsFrame.add("North", Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fsHeight) / 2)));
				fsFrame.add("South", Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fsHeight) / 2)));
			}
		}
		fsFrame.add("Center", this.asComponent());

		if(screenWidth - fsWidth > 0) {
			if((maskRGB & 2) != 0) {
				JPanel l = new JPanel();
				l.setPreferredSize(new Dimension((screenWidth - fsWidth) / 2 + 2, fsHeight));
				l.setBackground(c);
				fsFrame.add("West", l);

				JPanel ll = new JPanel();
				ll.setPreferredSize(new Dimension((screenWidth - fsWidth) / 2 + 2, fsHeight));
				ll.setBackground(c);
				fsFrame.add("East", ll);
			} else {
				fsFrame.add("West", Box.createRigidArea(new Dimension((screenWidth - fsWidth) / 2 + 2, fsHeight)));
				fsFrame.add("East", Box.createRigidArea(new Dimension((screenWidth - fsWidth) / 2 + 2, fsHeight)));
			}
		}

		fsFrame.setUndecorated(true);

		// The dispatcher leaves full screen on an Escape release and removes itself then; the same
		// instance is reused on later calls.
		if(fsKeyDispatcher == null) fsKeyDispatcher = new FullScreenKeyDispatcher();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(fsKeyDispatcher);

		// The cursor is built from a bundled image; the "no" name and the spot at (0, 0) go to
		// createCustomCursor.
		Image cursorImg = loadImage("img/spacer.gif");
		Cursor cur = Toolkit.getDefaultToolkit().createCustomCursor(cursorImg, new Point(0, 0), "no");
		fsFrame.setCursor(cur);
		fsFrame.pack();
		fsFrame.setVisible(true);

		if(ip) setRate(1.f);
		fire(-1, ENTER_FS);
		try {refreshThread.setRunning(true);} catch(NullPointerException e) {}
		// In no-flags mode the renderer controls get the full-screen rectangle with 0x10000 OR-ed
		// into x.
		if(noFlags && rendererControls != null)rendererControls.displayResized(0x10000 | fsX, fsY, fsWidth, fsHeight);
	}

	/**
	 * Breaks out of full screen mode.
	 */
	public synchronized void leaveFullScreen() {
		// Refreshing is parked except in modes 2, 3, 5 and 6, and the current play state is read
		// before the switch.
		if(!isFullScreen || !active) return;
		if(!(bit2Set || bit3Set || bit5Set || bit6Set))refreshThread.setRunning(false);
		boolean ip = this.getRate() != 0;
		// bit6Set restores the saved windowed bounds through setBounds and resumes playback only
		// if it was running.
		if(bit6Set) {
			nativeLeaveFullScreen(getHandle(), asComponent());
			setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
			isFullScreen = false;
			if(ip) this.setRate(1.f);
			return;
		}

		try {
			fsFrame.setVisible(false);
			if(bit5Set) isFullScreen = false;
			if(fsParent != null){
				try {
					// In bit-1 mode the component is the VideoPanel, which gets the saved size as
					// its preferred size; in other modes the size is set directly.
					if (!bit1Set) asComponent().setSize(new Dimension(savedBounds[2], savedBounds[3]));
					else {
						((VideoPanel)this.asComponent()).setPreferredSize(new Dimension(savedBounds[2], savedBounds[3]));
					}
					asComponent().setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
					fsParent.add(this.asComponent());
				} catch(Exception e) {}
			}
			fsFrame.dispose();
			if(noFlags || bit7Set || bit5Set || bit0Set) {
				this.nativeLeaveFullScreen(getHandle(), asComponent());
			}

			isFullScreen = false;
			fire(-1, EXIT_FS);
			// The rate is set to 1 unconditionally, so a graph that was paused before going full
			// screen plays after leaving it; any exception aborts the rest silently.
			setRate(1.f);
			if(ip) setRate(1.f);
		} catch (Exception e) {}

		// Refreshing resumes in the same modes where it was parked, except that mode 6 returned
		// earlier.
		if(!(this.bit2Set || this.bit3Set || bit5Set)) refreshThread.setRunning(true);
	}

	/**
	 * @return	the full screen window, null if none was created
	 */
	public Frame getFullScreenWindow() {
		return fsFrame;
	}



	// ---------------------------------  (Pure) Filter Methods  ------------------------------------------------------------------------------------------------------------------

	/** Prints the filters in the graph to System.out.
	 *
	 * @param   connections	if true, also dump each filter's connections
	 */
	public void dumpGraph(boolean connections) {
		// Prints index and name per filter; a failing filter is skipped without stopping the dump.
		DSFilter[] f = this.listFilters();

		for(int i = 0; i < f.length; i++) {
			try {
				System.out.println(i + ": " + f[i].getName());
				if(connections) f[i].dumpConnections();
			} catch(Exception e) {}
		}
	}

	/** List all filters in the graph (except null renderers).
	*
	* @return  All filters in the Filtergraph, null if they can't be retrieved
	*/
	public DSFilter[] listFilters() {
		// GRAPH instances may be listed while inactive; listing returns null when the native call
		// fails.
		if(!active && type != GRAPH)throw new DSJException("Graph not active", -2);

		Vector v = new Vector();
		if(!getFilters(getHandle(), v)) return null;

		if(filterCache == null)filterCache = new Vector();

		// Counts non-"Null Renderer" entries across names and pointer strings, then halves.
		// Example: three filters, one a null renderer, give 6 entries, 5 counted and 2 slots.
		int k = 0;
		for(int i = v.size()-1; i >= 0; i--) {
			if(!v.get(i).toString().equalsIgnoreCase("Null Renderer")) k++;
		}

		// the vector holds name / pointer pairs
		DSFilter[] filters = new DSFilter[k/2];
		k = 0;

		long fptr;
		// Walks the pairs from the end, so the array comes out in reverse native order; a pointer
		// that fails to parse is taken as 0.
		for(int i = v.size()-2; i >= 0; i-=2) {
			fptr = 0;
			try{fptr = (new Long(v.get(i+1).toString().trim())).longValue();}catch(Exception e){;}

			DSFilter cached;
			// A cached wrapper for the same pointer is reused, so repeated listings return the
			// same DSFilter objects.
			if((cached = findFilter(fptr)) != null) {
				if(!v.get(i).toString().equalsIgnoreCase("Null Renderer")) {
					filters[k] = cached;
					k++;
				}
			} else if(!v.get(i).toString().equalsIgnoreCase("Null Renderer")) {
				// Special native names map to sink and Java source wrappers; names containing
				// ":\\" or "\\?" are treated as paths, and all others are looked up as filter info
				// by name, falling back to the bare name.
				if(v.get(i).toString().equalsIgnoreCase("Grabber")) {
					filters[k] = new DSFilter( this, "dsj_Sink");
				} else if(v.get(i).toString().equalsIgnoreCase("dsj_JavaSourceFilter")) {
					filters[k] = new JavaSourceFilter(getHandle(), 0, fptr);
				} else if(v.get(i).toString().equalsIgnoreCase("dsj_JavaAudioSource")) {
					filters[k] = new JavaSourceFilter(getHandle(), 1, fptr);
				} else {
					try {
						if(v.get(i).toString().indexOf(":\\") > 0) {
							filters[k] = new DSFilter(this, new String(v.get(i).toString().getBytes()));
						} else if(v.get(i).toString().indexOf("\\?") >= 0) {
							String path = new String(v.get(i).toString().getBytes()).trim();

							// complete truncated device paths from the device list
							if(path.indexOf("}\\{") > 0) {
								// A device path containing "}\\{" but not ending in "}" is
								// completed from the first device list entry whose path contains
								// it, the last match winning; the debug level is set to 0 during
								// the query and restored afterwards.
								if(!path.substring(path.length()-1).equalsIgnoreCase("}")) {
									int debugMode = DSEnvironment.getDebugLevel();
									DSEnvironment.setDebugLevel(0);
									DSFilterInfo[][] fi = DSCapture.queryDevices(0);

									for(int ii = 0; ii < fi[0].length; ii++) {
										if(fi[0][ii].getPath().indexOf(path) != -1) {
											path = fi[0][ii].getPath();
										}
									}
									DSEnvironment.setDebugLevel(debugMode);
								}
							}
							filters[k] = new DSFilter(this, path);
						} else {
							DSFilterInfo fi = null;

							try {
								fi = new DSFilterInfo(new String(v.get(i).toString().getBytes()), null);
							} catch(Exception e) {}

							if(fi != null) {
								filters[k] = new DSFilter(this, fi);
							} else {
								filters[k] = new DSFilter(this, new String(v.get(i).toString().getBytes()));
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Each new wrapper gets its pointer and joins the cache; a slot left null by a
				// construction failure is skipped by the exception and still consumes its index.
				try {filters[k].filterPointer = fptr;
					filterCache.add( filters[k]);
				}catch(Exception e) {}
				k++;
			}
		}

		// Entries whose pointer no longer appears in this listing are dropped; i-- revisits the
		// index that the removal shifted.
		try {	// remove filters no longer in the graph from the cache
			for(int i = 0; i < filterCache.size(); i++) {
				boolean isStale = true;
				for(int j = 0; j < filters.length; j++) {
					if(filters[j] != null && filters[j].filterPointer == ((DSFilter)filterCache.get(i)).filterPointer) {
						isStale = false;
						break;
					}
				}

				if(isStale) filterCache.remove(i--);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		v.removeAllElements();

		return filters;
	}

	/**
	 * Linear search by native pointer, listing the graph first if the cache does not exist yet;
	 * returns null when no wrapper matches.
	 */
	final DSFilter findFilter(long filterPointer) {
		if(filterCache == null) this.listFilters();

		for(int i = 0; i < filterCache.size(); i++) {
			if(((DSFilter)filterCache.get(i)).filterPointer == filterPointer) return ((DSFilter)filterCache.get(i));
		}
		return null;
	}

	/**
	 * Adds unknown filters. When the cache holds exactly one entry with the same pointer, that
	 * entry is replaced by f; in other cases the existing wrapper is kept.
	 */
	final void addToCache(DSFilter f) {
		if(filterCache == null) this.listFilters();

		if(this.findFilter(f.filterPointer) == null) {
			filterCache.add(f);
		} else if(filterCache.size() == 1 && ((DSFilter)filterCache.get(0)).filterPointer == f.filterPointer) {
			filterCache.remove(0);
			filterCache.add(f);
		}
	}

	/**
	 * Removes by equality first and falls back to matching the pointer; nothing happens before the
	 * cache exists.
	 */
	private void removeFromCache(DSFilter f) {
		if(filterCache == null) return;

		if(filterCache.contains(f)) filterCache.remove(f);
		else if (findFilter(f.filterPointer) != null)filterCache.remove(this.findFilter(f.filterPointer));
	}

	/**
	 * A cache miss triggers one fresh listing, which picks up filters added natively, before
	 * giving up with null.
	 */
	final DSFilter getOrFind(long fptr) {
		DSFilter cand;
		if((cand = this.findFilter(fptr)) == null) {
			this.listFilters();
			cand = findFilter(fptr);
		}
		return cand;
	}

	/**
	 * Add a filter to the graph.
	 *
	 * @param   filter	DSFilterInfo of the filter to add
	 *
	 * @return  the newly added filter, null if it couldn't be added
	 */
	public DSFilter addFilterToGraph(DSFilterInfo filter) {
		if(!active && type != GRAPH)throw new DSJException("Graph not active", -2);

		// A positive native pointer means success; the new wrapper is cached so later listings and
		// callbacks reuse it.
		long fptr = addFilter(getHandle(), filter.getName(), filter.getCLSID());
		DSFilter f = null;
		if(fptr > 0) {
			f = new DSFilter(this, filter);
			f.filterPointer = fptr;
			addToCache(f);
		}
		return f;
	}

	/**
	 * Find filter of given name.
	 * @param	filterName			the filter's name in the graph
	 */
	public DSFilter findFilterByName(String filterName) {
		if(!active )throw new DSJException("Graph not active", -2);
		// Returns the cached wrapper when there is one; otherwise a new wrapper is built from the
		// name and is not cached.
		long fptr = findFilterByName(getHandle(), filterName);
		if(fptr > 0) {
			if(findFilter(fptr) != null) return findFilter(fptr);
			DSFilter f = new DSFilter(this, DSFilterInfo.filterInfoForName(filterName));
			f.filterPointer = fptr;
			return f;
		}
		return null;
	}

	/**
	 * Find a renderer filter.
	 * @param	rendererType	0 for the null renderer, else the default DirectSound device
	 */
	public DSFilter findRenderer(int rendererType) {
		// Unlike most filter methods it has no active check, and a wrapper found this way is not
		// cached.
		long fptr = nativeFindRenderer(getHandle(), rendererType);
		if(fptr > 0) {
			if(findFilter(fptr) != null) return findFilter(fptr);
			DSFilter f = new DSFilter(this, new DSFilterInfo(rendererType == 0 ? "Null Renderer" : "Default DirectSound Device", null));
			f.filterPointer = fptr;
			return f;
		}
		return null;
	}

	/**
	 * Tears down a filter.
	 *
	 * @param   filter	filter to be removed from the graph
	 */
	public void tearDown(DSFilter filter, boolean reconnect) {
		if(!active )throw new DSJException("Graph not active", -2);
		// Native flag 1 selects teardown where removeFilter passes 0; the filter is addressed by
		// name and its cache entry dropped.
		nativeRemoveFilter(getHandle(),  filter.getName(), 1, reconnect);
		removeFromCache(filter);
	}

	/**
	 * Remove a filter from the graph.
	 * @param   filter	filter to be removed from the graph
	 */
	public void removeFilter(DSFilter filter, boolean reloadIfNeeded) {
		if(!active )throw new DSJException("Graph not active", -2);
		nativeRemoveFilter(getHandle(), filter.getName(), 0, reloadIfNeeded);
		removeFromCache(filter);
	}

	/**
	 * Reload a filter.
	 * @param   filter	filter to be reloaded
	 */
	public void reloadFilter(DSFilter filter) {
		if(!active )throw new DSJException("Graph not active", -2);
		reloadFilter(getHandle(), filter.getName());
	}

	/**
	 * Insert a filter between two existing graph filters.
	 *
	 * @param   upstream	filter after which the new filter will be inserted
	 * @param   downstream	filter before which the new filter will be inserted
	 * @param   info		filter to be inserted
	 * @return  the newly inserted DSFilter object (may be null)
	 */
	public DSFilter insertFilter(DSFilter upstream, DSFilter downstream, DSFilterInfo info) {
		if(upstream == null || downstream == null || info == null)throw new IllegalArgumentException("insertFilter: no parameter can be null");
		int res = 0;
		// A negative native result is an HRESULT and throws, a positive one is the new filter's
		// pointer, and 0 yields null without a wrapper.
		if((res = nativeInsertFilter(getHandle(), upstream.getFilterInfo(), downstream.getFilterInfo(), info)) < 0) {
			throw new DSJException("Could not insert filter: " + DSJException.hresultToHexString(res), res);
		}

		if(res > 0) {
			DSFilter f = new DSFilter(this, info);
			f.filterPointer = res;
			addToCache(f);
			return f;
		}
		return null;
	}

	/**
	 * Use another audio renderer.
	 * @param	newRendererInfo			filterInfo of the renderer
	 */
	public void setAudioRenderer(DSFilterInfo newRendererInfo) {
		if(!active )throw new DSJException("Graph not active", -2);
		// The audio renderer cannot be changed while a sink is connected (code -51).
		if(sinkConnected)throw  new DSJException("Can't change renderer, wrong state", -51);

		int res;
		if ((res = nativeSetAudioRenderer(getHandle(), newRendererInfo.getName()))<0) {
			throw new DSJException("setAudioRenderer failed: " + DSJException.hresultToHexString(res), res);
		}
	}

	/**
	 * Insert an overlay filter.
	 * @param	overlay			flags
	 */
	public JavaOverlayFilter insertOverlayFilter(int overlay) {
		// The new wrapper replaces any earlier overlayFilter reference; there is no active check.
		int filterID = nativeInsertOverlay(getHandle(), overlay);
		overlayFilter = new JavaOverlayFilter(getHandle(), filterID);
		return overlayFilter;
	}

	/**
	 * Insert a sample access filter.
	 * @param	reference			an existing filter within the graph
	 * @param	samplePin			the pin to insert at
	 * @param	insertionPoint		the downstream filter
	 * @param	flags				sample access flags
	 */
	public DSSampleBuffer insertSampleAccessFilter(DSFilter reference, DSFilter.DSPin samplePin, DSFilter insertionPoint, int flags) {
		if(sampleBuffers == null) sampleBuffers = new Vector();
		long[] result = new long[4];
		// Slot 2 passes the low five bits of the flags to native; the pin name stays "none" when
		// samplePin is null or has no name.
		result[2] = flags & 31;
		String pinName = "none";
		try {
			pinName = samplePin.getName();
		} catch(Exception e) {}

		int res = nativeInsertAccessPoint(getHandle(), reference.getName(), pinName, insertionPoint.getName(), result );
		// low word: buffer id, high word: filter pointer
		int bufferID = (int) result[0];
		// Example: result[0] = 0x0000123400000005 gives buffer id 5 and filter pointer 0x1234.
		int filterPtr = (int) (result[0] >> 32);

		// Results -1 to -3 throw with code -1, and -4 or below are HRESULTs thrown with that code.
		if(res < 0 && res > -4) throw new DSJException("can't insert sample access filter: " + res, -1);

		if(res <= -4) throw new DSJException("can't insert sample access filter: " + DSJException.hresultToHexString(res), res);

		DSFilter f;
		(f = new DSFilter(this, "dsj_SampleAccessFilter_" + String.valueOf(bufferID))).filterPointer = filterPtr;

		addToCache(f);
		// The buffer is registered so nativeCallback can find it by id when SAMPLE_BUFFER_FILLED
		// arrives.
		DSSampleBuffer sb = new DSSampleBuffer(getHandle(), filterPtr, bufferID, res, flags);
		sampleBuffers.add(sb);
		return sb;
	}

	/**
	 * Linear search by id; returns null when no buffer matches.
	 */
	private DSSampleBuffer findSampleBuffer(long id) {
		for(int i = 0; i < sampleBuffers.size(); i++) {
			DSSampleBuffer sb = (DSSampleBuffer)sampleBuffers.get(i);
			if( sb.getID() == id)return sb;
		}
		return null;
	}

	/**
	 * @return	outflags set for instance
	 */
	public int getOutFlags() {
		return outFlags;
	}

	// ---------------------------------------  utility methods ---------------------------------------------------------------------------------
	/** Returns media format information.
	*
	* @return  information on media format
	*/
	public String getInfo() {
		// The aspect line needs both formatInfo[5] and [6] non-zero, and the frame-rate line needs
		// movieInfo[1] above 0; getFrameRate throws if the graph is inactive.
		return new String("width: " + width + ", height: " + height
				+ (formatInfo[5] !=0  && formatInfo[6] != 0 ? "\naspect: "+formatInfo[5]+":"+formatInfo[6] : "" )
				+ "\n"
				+"bitDepth: " + formatInfo[2]
				+ "\nduration: " + movieInfo[0]
				+ (movieInfo[1] > 0 ? "\nframeRate: " + this.getFrameRate() : "")
				);
	}

	/** Provides the Filtergraph as a Component.
	 *
	 * @return the graph as Component.
	 */
	public Component asComponent() {
		// bit4Set mode returns a new empty JPanel on every call, so no two calls give the same
		// component.
		if (bit4Set) {
			return new JPanel();
		}
		// Audio-only graphs and modes 1 to 3 use the panel; canvas modes return this instance.
		if(audioOnly || !(noFlags || bit7Set || bit5Set || bit6Set || bit0Set)) return panel;
		return this;
	}

	/**
	 * Registers a PropertyChangeListener with this Filtergraph.
	 * @param	listener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		// Duplicate listeners are ignored; the first registration starts the event thread, which
		// queued events need.
		if ( ! listeners.contains(listener)) listeners.add(listener);
		if(propThread == null) {
			propThread = new PropertyEventThread();
			propThread.start();
		}
	}

	/**
	 * Explicit-priority fire; jgBit -1 delivers to all listeners.
	 */
	final void fire(int loVal, int refVal, int priority) {
		fireEvent(loVal, refVal,  priority, -1);
	}

	/**
	 * Nothing is built when no listener is registered. The old value carries the data, the new
	 * value the event type, and the propagation id is the graph id.
	 */
	private void fireEvent(int loVal, int refVal, int priority, int jgBit) {
		if(listeners.size() == 0) return;

		PropertyChangeEvent evt = new PropertyChangeEvent(this, this.toString(), new Integer(loVal), new Integer(refVal));
		evt.setPropagationId(String.valueOf(this.getID()));
		dispatch(evt, priority, jgBit);
	}

	/** priority 0: event thread, 1: calling thread, 2: event dispatch thread, 4: new thread */
	private void dispatch(final PropertyChangeEvent evt, int priority, final int jgBit) {
		// Priority 0 needs the event thread started by addPropertyChangeListener; its thread
		// filters by type instead of using jgBit.
		switch(priority) {
		case 0:
			propThread.enqueue(evt);
			break;
		// Runs on the caller's thread, often the native callback thread; listener exceptions
		// propagate to the caller. jgBit 1 limits delivery to CompressedJavaSource listeners.
		case 1:
			for(int i = 0; i < listeners.size(); i++){
				PropertyChangeListener pcl = (PropertyChangeListener) listeners.elementAt(i);
				if(jgBit < 0) {
					pcl.propertyChange(evt);
				} else if(jgBit == 1 && pcl instanceof CompressedJavaSource) {
					pcl.propertyChange(evt);
				}
			}
			break;
		// Delivery on the Swing thread to all listeners regardless of jgBit, each listener's
		// exception swallowed.
		case 2:
			SwingUtilities.invokeLater(new Runnable(){ public void run() {
					for(int i = 0; i < listeners.size(); i++){
						try {
							((PropertyChangeListener) listeners.elementAt(i)).propertyChange(evt);
						} catch(Exception e) {;}
					}} });
			break;
		// A new thread per event, with the same jgBit filtering as priority 1.
		case 4:
			Runnable r = new Runnable(){ public void run() {
				for(int i = 0; i < listeners.size(); i++){
					PropertyChangeListener pcl = (PropertyChangeListener) listeners.elementAt(i);
					if(jgBit < 0) {
						pcl.propertyChange(evt);
					} else if(jgBit == 1 && pcl instanceof CompressedJavaSource) {
						pcl.propertyChange(evt);
					}
				}
			} };
			new Thread(r).start();
			break;
		// Any other priority drops the event silently.
		default:
			break;
		}
	}

	/** Fires to all listeners via the event thread.
	 *
	 * @param   loVal	the old value
	 * @param   refVal	the new value (event type)
	 */
	final void fire(int loVal, int refVal) {
		// Two-argument fire always queues on the event thread.
		fireEvent(loVal, refVal, 0, -1);
	}

	/**
	 * The object becomes the old value and the event type the new value. Priority 0 queues it, and
	 * the event thread calls callbackDone for sample buffers after its listeners. Priority 1
	 * delivers synchronously and leaves callbackDone to the caller. Priority 2 runs listeners and
	 * then callbackDone on the Swing thread. Other priorities send nothing. All exceptions are
	 * swallowed.
	 */
	final void fireObject(final Object s, final int loVal, int priority) {
		if(listeners.size() == 0) return;

		try {
			final PropertyChangeEvent evt = new PropertyChangeEvent(this, this.toString(), s, new Integer(loVal));
			evt.setPropagationId(String.valueOf(this.getID()));

			if(priority == 0) {
				propThread.enqueue(evt);
				return;
			}
			if(priority == 1) {
				for(int i = 0; i < listeners.size(); i++){
					((PropertyChangeListener) listeners.elementAt(i)).propertyChange(evt);
				}
				return;
			}
			if(priority == 2){
				SwingUtilities.invokeLater(new Runnable(){ public void run() {
						for(int i = 0; i < listeners.size(); i++){
							((PropertyChangeListener) listeners.elementAt(i)).propertyChange(evt);
						}
						if(loVal == SAMPLE_BUFFER_FILLED) {
							try {
								DSSampleBuffer sb = (DSSampleBuffer)s;
								callbackDone(getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
							} catch(Exception e) {;}
						}
					}});
			}
		} catch(Exception e) {;}
	}

	/**
	 * Audio-only graphs get a panel and a free aspect. Mode 3 gets a separate raw array of width *
	 * height * bytes per pixel plus an image that does not share it.
	 */
	private void initBuffers() {
		try {
			if (audioOnly) {
				panel = new VideoPanel();
				this.aspectLocked = false;
				return;
			}
			if(bit3Set) {
				data = new byte[width * height * (this.getBitDepth()/8)];
				img = new BufferedImage(width, height, (getBitDepth() == 32) ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
				return;
			}
			// 24-bit frames get BGR and 32-bit get ABGR, with data aliasing the raster. Raw
			// grabbing at 16 bits or less keeps a separate array, e.g. 640 by 480 at 16 bits gives
			// 614400 bytes, and creates no panel.
			if(this.getBitDepth() == 24) {
				img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			} else if(this.getBitDepth() == 32) {
				img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
			} else if(frameGrab && this.getBitDepth() <= 16) {
				img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
				data = new byte[width * height * this.getBitDepth() / 8];
				return;
			}
			data = ((DataBufferByte)img.getWritableTile(width, height).getDataBuffer()).getData();
			panel = new VideoPanel();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the buffers for the current size without creating a panel, then syncs the media
	 * size; the raw 16-bit branch returns before that sync.
	 */
	final void reinitBuffers() {
		if(this.getBitDepth() == 24) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
		} else if(this.getBitDepth() == 32) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		} else if(frameGrab && this.getBitDepth() <= 16) {
			img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			data = new byte[width * height * this.getBitDepth() / 8];
			return;
		}
		data = ((DataBufferByte)img.getWritableTile(width, height).getDataBuffer()).getData();
		mediaWidth = width;
		mediaHeight = height;
	}

	/**
	 * Lock aspect ratio of the display.
	 * @param	flag		true to lock, false for free resize
	 */
	public void lockAspectRatio(boolean flag) {
		// Takes effect on the next setBounds; the current layout is left as it is.
		this.aspectLocked = flag;
	}

	/**
	 * @return	true if ratio is locked, false else
	 */
	public boolean getAspectLocked() {
		return aspectLocked;
	}

	/**
	 * Get the original aspect ratio.
	 * @return	width and height of the ratio, {-1, -1} if not known
	 */
	public int[] getAspectRatio() {
		// Prefers the native ratio; otherwise scale in hundredths, e.g. 640 by 480 gives {133,
		// 100}, and before any size is known scale 1 gives {100, 100}.
		return formatInfo[5] > 0 ?  new int[]{formatInfo[5], formatInfo[6]} : ((scale > 0 ) ? new int[]{(int)(scale * 100), 100} : new int[]{-1, -1});
	}

	/**
	 * Walks up the parents to the first Frame and returns its title; null while full screen, and "
	 * " when the chain ends without a Frame.
	 */
	final String getTitleOf(Component com) {
		if(isFullScreen) return null;

		try {
			if (com instanceof Frame)return ( (Frame) com).getTitle();
			else return getTitleOf(com.getParent());
		} catch (NullPointerException e) {}
		return " ";
	}

	/**
	 * Returns null when the top ancestor is not a Frame; callers wrap their use in try blocks.
	 */
	final Frame getFrameOf(Component com) {
		if(com instanceof Frame) return (Frame)com;
		else if (com.getParent() == null) return null;
		return getFrameOf(com.getParent());
	}

	final DSFilterInfo adjustProfile(DSFilterInfo fi) {
		// For editable movies audioOnly and videoOnly are re-derived from the track types on every
		// call.
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			videoOnly = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}

		if(fi == null) return this.defaultFilterInfo();
		if(fi.getName().equalsIgnoreCase("WMProfile")) {
			try {
				// A numeric profile is kept only if it suits the content: video-only content
				// accepts 21 or 22, audio-only content accepts 14 to 20. For example, "15" with
				// video-only content falls back to the default.
				int i = new Integer(fi.getPath()).intValue();
				if(videoOnly && (i != 21 && i != 22)) return defaultFilterInfo();
				else if(audioOnly && (i < 14 || i > 20)) return defaultFilterInfo();
				return fi;
			} catch(NumberFormatException e) {
				// profile given as xml: fill in missing frame size, mark missing streams
				try {
					int idx = -1;
					int bi;
					// Offset 9 skips `biwidth="`, and a value of 0 or less is replaced by the
					// frame width, e.g. biwidth="0" becomes biwidth="640"; the replacement drops
					// exactly one character after the quote.
					if((idx = fi.getPath().indexOf("biwidth=")) > 0) {
						if((bi = Integer.valueOf(fi.getPath().substring(idx+9, fi.getPath().indexOf("\"", idx+9)))) <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(fi.getPath().substring(0, idx+9)); sb.append(String.valueOf(width)); sb.append(fi.getPath().substring(idx+10, fi.getPath().length()));
							fi.setPath(sb.toString());
						}
					}
					if((idx = fi.getPath().indexOf("biheight=")) > 0) {
						if((bi = Integer.valueOf(fi.getPath().substring(idx+10, fi.getPath().indexOf("\"", idx+10)))) <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(fi.getPath().substring(0, idx+10)); sb.append(String.valueOf(height)); sb.append(fi.getPath().substring(idx+11, fi.getPath().length()));
							fi.setPath(sb.toString());
						}
					}
					// Profiles without a waveformatex section get wmProfileFlags bit 1, and those
					// without a videoinfoheader section get bit 2.
					if((idx = fi.getPath().indexOf("waveformatex")) < 0) {
						fi.wmProfileFlags |= 1;
					}
					if((idx = fi.getPath().indexOf("videoinfoheader")) < 0) {
						fi.wmProfileFlags |= 2;
					}
				} catch(Exception es) {}
				return fi;
			}
		}else {
			return defaultFilterInfo();
		}
	}


	// ------------------------------------------------------------------------------------ private -------------------------------------------------------------------------

	long getHandle() {
		// The base class returns -1, the no-graph value that makes dispose and disposeOnExit
		// return at once; every native call here except setAviExportOptions takes its handle from
		// this method.
		return -1;
	}

	/**
	 * Created lazily on first use; getTime, setBounds, dispose and disposeOnExit synchronize on
	 * it.
	 */
	final Object lockObject() {
		if(lock == null) lock = new Object();
		return lock;
	}

	public void graphChanged() {
		// Refreshes movieInfo, which holds the duration, the frame-rate flag and the capability
		// bits.
		getMovieInfo(getHandle(), movieInfo);
	}

	public DSAudioStream getAudioStream() {
		// null unless DELIVER_AUDIO was set and the stream did not clear the flag.
		return hasAudioStream ? audioStream : null;
	}

	/**
	 * @return	true if the filtergraph is active (and, for windowed modes, running)
	 */
	public boolean getActive() {
		// In windowed modes an active graph also needs running; other modes report active alone.
		return active && windowed ? running : active;
	}

	/** Returns the controls for the renderer.
	 *
	 * @return  the renderer controls
	 */
	public RendererControls getRendererControls() {
		if(!active)throw new DSJException("Graph not active", -2);
		if(rendererControls != null) return rendererControls;
		// Created on the first call and returned from the cache afterwards.
		rendererControls = RendererControls.getControls(this);
		return rendererControls;
	}

	/** Connect a sink and start playing.
	 *
	 * @param   sink	the Sink
	 *
	 * @return result of the native connection, &gt;= 0 on success
	 */
	public int connectSink(Sink sink) {
		if(!active)throw new DSJException("Graph not active", -2);
		// A sink can be attached to one graph at a time (code -51).
		if(sink.connected) {
			throw new DSJException("Sink already connected", -51);
		}

		// For major types 0 and 2 with an output path and video encoder, the encoder is replaced
		// by adjustProfile's choice when DSJUtils.b accepts the path.
		if((sink.majorType == 2 || sink.majorType == 0) && sink.getOutputPath() != null && sink.getVideoEncoderInfo() != null && DSJUtils.b(sink.getOutputPath())) {
			sink.setVideoEncoder(adjustProfile(sink.getVideoEncoderInfo()));
		}

		if (this instanceof DSGraph) {
			onShutdown(false);
		}

		int success = 0;
		try{ Thread.sleep(100);} catch (Exception e){;}

		// A negative native result throws code -14; 0 or more marks both the sink and this graph
		// as connected.
		if ((success = nativeConnectSink(this.getHandle(), sink))< 0) {
			throw new DSJException("Can't connect sink: " + success, -14);
		}

		sink.connected = true;
		this.sink = sink;
		sinkConnected = success >= 0;

		// File sinks announce export start for movies and DVDs. Capture and DV graphs change state
		// only when native returns 1: capture goes to state 1, and DV goes to 1 or 3 depending on
		// the device mode.
		if (sinkConnected && sink instanceof FileSink) {
			if (type == MOVIE || type == DVD) {
				fire(-1, EXPORT_STARTED);
			} else if (type == CAPTURE && success == 1) {
				((DSCapture)this).setState(1);
				fire(-1, CAP_STATE_CHANGED);
			} else if (type == DV && success == 1) {
				int setupMode = ((DSDVCam)this).getDeviceMode();
				((DSDVCam)this).setState(setupMode == 1 ? 1 : 3);
				fire(-1, DV_STATE_CHANGED);
			}
		}
		// Sinks without bit 0 in their flags take the frames instead of the display, so refreshing
		// is parked; addNotify likewise skips display setup for them.
		if ((sink.flags & 1) == 0) {
			try{ refreshThread.setRunning(false);} catch (Exception e){;}
		}
		// Playback always starts at rate 1 once the sink is connected.
		play();
		return success;
	}

	/**
	 * Remove any sink attached.
	 * @return true if removed, false if not
	 */
	public boolean removeSink() {
		if(!active)throw new DSJException("Graph not active", -2);
		if(!sinkConnected || sink == null) return false;

		// Native returns whether the sink is still connected, so false means success. The sink
		// reference is dropped either way, and EXPORT_DONE fires only on success.
		sinkConnected = nativeRemoveSink(this.getHandle());
		if((sink.flags & 1) == 0) {
			try{ refreshThread.setRunning(true);} catch (Exception e){;}
		}
		sink.connected = false;
		sink = null;
		if(!sinkConnected)fire(-1, EXPORT_DONE);

		return !sinkConnected;
	}

	/**
	 * Sets AVI export options.
	 */
	public void setAviExportOptions(int codec, int quality, int keyframeRate, boolean flag, int option) {
		if(!active)throw new DSJException("Graph not active", -2);
		nativeSetAviOptions(handle, codec, quality, keyframeRate, flag, option);
	}

	/**
	 * @return true if graph is a sub-graph
	 */
	public boolean isSubGraph() {
		return subGraph;
	}

	/**
	 * Queued events are discarded and native control parameter 0 gets 1 to pause or 0 to resume.
	 */
	final void setCallbacksPaused(boolean paused) {
		this.callbacksPaused = paused;
		try {
			propThread.clearPending();
		} catch(Exception e) {}
		nativeSetControlParameter(getHandle(), 0, 0, paused ? 1 : 0);
	}

	/**
	* Native callback receiver.
	*/
	void nativeCallback(final int[] event) {
		// event[0] selects the kind (0 for notifications, GRAPH_EVENT, MOUSE_EVENT, KEY_EVENT,
		// SUBCLASS_EVENT), event[1] the code and event[2] to event[4] the arguments. Everything is
		// dropped while callbacks are paused.
		if(callbacksPaused) return;

		if(event[0] == 0) {
			switch(event[1]) {
			case 1:
				fire(-1, DONE);
				return;
			case EXPORT_PROGRESS:
				fire(event[2], EXPORT_PROGRESS, 2);
				return;
			case FRAME_NOTIFY:
				fire(event[2], FRAME_NOTIFY, 0);
				return;
			case FILTER_CHANGED:
				try {
					// event[2] is the filter pointer. The cached wrapper has a_6 cleared and its
					// info marked changed; an unknown pointer ends in the swallowed exception.
					DSFilter filter = findFilter((long) event[2]);
					filter.a_6 = null;
					filter.getFilterInfo().changed();
				} catch(Exception e) {}
				return;
			case SIZE_CHANGED:
				// refreshFormat may dispose and throw if no sink is connected; an existing image
				// is rebuilt as BGR at the new size before FORMAT_CHANGED is sent on the Swing
				// thread.
				refreshFormat();
				if(img != null) {
					img = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
					data = ((DataBufferByte)img.getWritableTile(width, height).getDataBuffer()).getData();
				}
				fire(-1, FORMAT_CHANGED, 2);
				return;
			case 101:
				subGraph = true;
				return;
			case EXPORT_FINISHING:
				fire(-1, EXPORT_FINISHING, 2);
				return;
			case EXPORT_DONE:
			case SAVE_DONE:
			{
				sinkConnected = false;
				// Runs on the Swing thread and waits for it. A SAVE_DONE with a save path hands
				// that path to a_16; otherwise the export is cancelled natively.
				Runnable pp = new Runnable(){ public void run() {
					DSMovie movie = (DSMovie) DSEnvironment.getGraph(getID());
					if(event[1] == SAVE_DONE && movie.savePath != null) {
						movie.a_16( movie.savePath);
						return;
					}
					movie.nativeCancelExport(getHandle());
				}};
				try {
					SwingUtilities.invokeAndWait(pp);
				}catch(Exception e) {
				}
				// notifyOnUi queues the notice on the event thread instead of the Swing thread;
				// bit6Set graphs dispose afterwards.
				if(!notifyOnUi)fire(-1, event[1], 2);else fire(-1, event[1], 0);
				if(bit6Set) {
					dispose();
				}
				return;
			}
			case 254:
				fire(event[2], GRAPH_ERROR, 0);
				return;
			case 255:
				fire(-1, LOOP);
				return;
			case VIDEO_BUFFER_REQUEST:
				fire(-1, VIDEO_BUFFER_REQUEST, 0);
				return;
			case OVERLAY_BUFFER_REQUEST:
				fire(event[2], OVERLAY_BUFFER_REQUEST, 0);
				return;
			case AUDIO_BUFFER_REQUEST:
				fire(event[2], AUDIO_BUFFER_REQUEST, 0);
				return;
			case COMP_BUFFER_FILLED:
				fire(event[2], COMP_BUFFER_FILLED, 0);
				return;
			case SAMPLE_BUFFER_FILLED:
				try {
					// event[4] is the buffer id, event[2] a length or a negative marker, and
					// event[3] a further argument. Unknown ids are ignored, and a failed read
					// fires nothing.
					DSSampleBuffer sb = findSampleBuffer(event[4]);
					if(sb == null) return;
					if(event[2] < 0){
						sb.a(event[3]);
						return;
					}
					if(!sb.read(event[3], event[2])) return;
					// Bits 5 and 6 of the buffer flags pick the delivery: 0x20 gives mode 1,
					// synchronous with callbackDone here; 0x40 gives mode 2, the Swing thread; 0
					// uses the event thread. Mode 3 sends nothing.
					int mode = (sb.getFlags() & 0x60) >> 5;

					fireObject(sb, SAMPLE_BUFFER_FILLED, mode);
					if(mode == 1) callbackDone(getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
				} catch(Exception e) {
					e.printStackTrace();
				}
				return;
			case COMP_VIDEO_BUFFER_REQ:
				// Compressed requests are delivered synchronously, only to CompressedJavaSource
				// listeners, and only while the graph is not stopped.
				if(playState >= 0) fireEvent(-1, COMP_VIDEO_BUFFER_REQ, 1, 1);
				return;
			case COMP_AUDIO_BUFFER_REQ:
				if(playState >= 0) fireEvent(-1, COMP_AUDIO_BUFFER_REQ, 1, 1);
				return;
			case 807:
			case 808:
				fire(-1, event[1], 1);
				return;
			case SYNC_BUFFER_REQ:
			case ASYNC_BUFFER_GET:
			case STREAM_SEEK:
				fireEvent(event[2], event[1], 1, 1);
				return;
			case ASYNC_BUFFER_REQ:
				// Uses the event thread while running and a fresh thread otherwise.
				fireEvent(event[2], event[1], running ? 0 : 4, 1);
				return;
			default:
				return;
			}
		}
		if(event[0] == GRAPH_EVENT) {
			switch(event[1]) {
			// BUFFER_COMPLETE fires only after a BUFFERING was reported, then the pairing resets.
			case 14:
				if(bufferingFlag) {
					fire(0, BUFFER_COMPLETE, 2);
					bufferingFlag = false;
				}
				break;
			case 17:
				fire(0, BUFFERING, 2);
				bufferingFlag = true;
				break;
			case 18:
				// In bit6Set mode the windowed bounds are restored on the Swing thread and
				// playback restarts unless the time equals the duration without looping; the event
				// is not forwarded.
				if(bit6Set) {
					SwingUtilities.invokeLater(new Runnable(){ public void run() {
						setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
						isFullScreen = false;
						if(getTime() != getDuration() || getLoop()) {
							setRate(1.f);
						}
					}});
					return;
				}
				break;
			case 31:
			{
				// Sends GRAPH_ERROR with GRAPH_CHANGED as old value when event[3] is 0, followed
				// by a dispose on the Swing thread, or with FILTER_CHANGED otherwise; no
				// GRAPH_EVENT follows.
				fire(event[3] == 0 ? GRAPH_CHANGED : FILTER_CHANGED, GRAPH_ERROR);
				Runnable ro = new Runnable() {
					public void run() {
						dispose();
					}
				};
				if(event[3] == 0) {
					SwingUtilities.invokeLater(ro);
				}
				return;
			}
			default:
				break;
			}
			// All other graph events reach listeners with the native code as the old value.
			fire(event[1], GRAPH_EVENT);
			return;
		}
		// Mouse and key events are only forwarded when MOUSE_ENABLED was set, and they are handled
		// on the Swing thread.
		if(event[0] == MOUSE_EVENT && mouseEnabled) {
			SwingUtilities.invokeLater(new Runnable(){ public void run() {
				mouseEvent(DSFiltergraph.this, event);
			}});
			return;
		}
		if(event[0] == KEY_EVENT && mouseEnabled) {
			SwingUtilities.invokeLater(new Runnable(){ public void run() {
				keyEvent(DSFiltergraph.this, event);
			}});
			return;
		}
		if(event[0] == SUBCLASS_EVENT) {
			// event[1] becomes the event type of a queued event.
			fire(-1, event[1]);
		}
	}

	/**
	 * Check for content of specified type.
	 * @param	index		1 for audio, else video
	 * @return	true if the content has media of the type
	 */
	public boolean hasMediaOfType(int index) {
		// Index 1 asks for audio, present unless the content is video-only; any other index asks
		// for video, present unless audio-only.
		if(index == 1) {
			if(!videoOnly) return true;
			return false;
		}
		if(!audioOnly) return true;
		return false;
	}

	/**
	 * @return	<i>true</i> if graph is currently full screen, <i>false</i> else
	 */
	public boolean isFullScreen() {
		return this.isFullScreen;
	}

	/**
	 * Informs about the active audio output format.
	 * @return	array of audio format values
	 */
	public int[] getAudioProperties() {
		int[] h = new int[8];
		this.getAudioFormat(this.getHandle(), h);

		// The slots match those DSAudioStream reads, giving {sample rate, bits per sample,
		// channels}.
		return new int[] {h[2], h[5], h[1]};
	}

	public void setEvent(PropertyChangeEvent evt, int priority) {
		// Exposes the priority codes of dispatch to callers for an already-built event, delivered
		// to all listeners.
		dispatch(evt, priority, -1);
	}

	static native String getDLLVersion();
	static native void initMethodIDs();
	native long initInstance(int flags);
	native boolean initializeGraph(long handle, int flags);
	synchronized native boolean releaseGraph(long handle, boolean isAppExit, int globalFlags);
	native int getBufferSize(long handle);
	native int getFormatInfo(long handle, int[] ret);
	native int getMovieInfo(long handle, long[] ret);
	native int fillBuffer(long handle, byte[] buffer, int offset, int length);

	/**
	 * Registration lets callbacks find this graph by id, and an existing filter cache is refreshed
	 * against the new graph. running is set after the native start so the refresh and event
	 * threads only proceed once the graph runs.
	 */
	final void attachGraph(long inputHandle) {
		videoOnly = !this.hasAudio(inputHandle);
		// Audio-only graphs get a 400 by 1 size.
		if(audioOnly)this.setSize(new Dimension(400, 1));
		DSEnvironment.registerGraph(this);
		if(filterCache != null) this.listFilters();
		startDS(inputHandle);
		running = true;
	}

	native void startDS(long handle);
	native void stopDS(long handle);
	native int handleMovieTransport(long handle, int[] args, int doCMD);
	native int nativeGetTime(long handle);
	native void nativeSetTime(long handle, int whichTime);
	native float nativeGetRate(long handle);
	native float nativeGetFrameRate(long handle);
	native float nativeGetEffectiveFrameRate(long handle);
	native int nativeSetVolume(long handle, int volume);
	native long nativeGetVolume(long handle);
	native int nativeSetLooping(long handle, boolean trueOrFalse);
	native void nativeGoFullScreen(long handle, Component com);
	native void nativeLeaveFullScreen(long handle, Component com);
	native void update(long handle);
	native int setDestRect(long handle, int x, int y, int w, int h, int canvasX, int canvasY, boolean asp);
	native boolean initJAWT(String loc);
	native int setupVMR(long handle, String id, int width, int height);

	public void update(Graphics g) {
		// Skipped while inactive or while repaints are ignored; exceptions from the Canvas update
		// are swallowed.
		if(!active|| getIgnoreRepaint()) return;
		try{super.update(g);} catch(Exception e){}
	}

	/**
	 * Redraw triggered by the refresh thread.
	 */
	public void redraw() {
		// Only canvas modes (no flags, bit 0, bit 7) are redrawn here; audio-only and
		// callback-paused graphs are skipped.
		if(!active || !(noFlags || bit0Set || bit7Set) || audioOnly || callbacksPaused) return;

		if(!isDisplayable()) return;

		if(useDirectDraw){
			// The first direct-draw call only caches a Graphics and draws nothing; later calls
			// paint natively on the refresh thread.
			if(paintGraphics == null) {
				paintGraphics = getGraphics();
				return;
			}
			doPaint(paintGraphics, bgColor);
			return;
		}

		// Other canvas modes post the shared paint event so AWT calls paint on its event thread.
		try{eventQueue.postEvent(paintEvent);} catch(Exception e){}
	}

	public void paint(Graphics g) {
		if(!active || !isDisplayable()) return;

		try {
			// A ready bit-5 renderer is asked to refresh natively instead of painted through
			// doPaint.
			if(bit5Set && vmrReady) {
				refreshVMR(getHandle());

				return;
			}

			if (getIgnoreRepaint()) return;
			// Any of bits 1 to 6 set in the flags, e.g. 0x20, means a non-canvas renderer and
			// nothing is drawn here.
			if((outFlags & 0x7e) > 1) return;

			if (useDirectDraw && Thread.currentThread().getName().indexOf("AWT-EventQueue") != -1) {
				return;	// painting is done from the refresh thread
			}

			if(debugLevel > 256) {
				System.out.println(this.getHandle() + " paint called by: " + Thread.currentThread().getName());
			}
			doPaint(g, bgColor);
		} catch(Exception e) {
			if(debugLevel > 1)e.printStackTrace();
		}
	}

	native void doPaint(Graphics g, int bgColor);
	native boolean refreshVMR(long handle);
	native void getAudioFormat(long handle, int[] ret);
	native int readAudio(long handle, byte[] buffer, int length);
	native boolean hasAudio(long handle);
	native boolean getFilters(long handle, Vector v);
	native long addFilter(long handle, String unique, String filterPath);
	native long findFilterByName(long handle, String name);
	native long nativeFindRenderer(long handle, int which);
	native boolean reloadFilter(long handle, String filter);
	native boolean nativeRemoveFilter(long handle, String filter, int flags, boolean ics);
	native int connect(long handle, String onput, String oin, String into, String iin, boolean keepPointer);
	static native int setFilterParameter(long handle, String filterName, long filterPointer, String paramName, String paramValue);
	native long getNativeDevicePointer(long handle, int devIx);
	native int nativeConnectSink(long handle, Sink sink);
	native boolean nativeRemoveSink(long handle);
	native boolean nativeSetAviOptions(long handle, int codec, int quality, int keyframes, boolean flag, int option);
	native int nativeInsertOverlay(long handle, int flags);
	native int nativeInsertFilter(long handle, DSFilterInfo from, DSFilterInfo to, DSFilterInfo info);
	native int nativeInsertAccessPoint(long handle, String refFilter, String refPinID, String insertionID, long[] result);
	native long setCompressedBuffer(long memPointer, long handle, ByteBuffer sample, int requestID);
	native int nativeSetAudioRenderer(long handle, String devName);
	native int nativeSetStringParam(long handle, int kind, int index, String value);
	synchronized native int nativeSetParameter(long handle, int command, int flag, int value);
	native int nativeSetControlParameter(long handle, int command, int flag, int value);
	native int nativeGetParameter(long handle, int command, int valueType);
	synchronized native int nativeSetMultiParameter(long handle, int[] values, String stringValues);
	native int nativeSendRawCommand(long handle, int kind, int op, byte[] bytes);
	native int callbackDone(long handle, int what, int memPointer, int time);

	/**
	 * Reads the resource fully using available() as the size; if that fails, e.g. the resource is
	 * missing, the name is tried as a file relative to the working directory.
	 */
	private Image loadImage(String file) {
		Image img = null;
		try{
			InputStream is = this.getClass().getResourceAsStream("/" + file);
			byte[] _img = new byte[is.available()];
			int offset = 0; int read = 0;

			while(offset < _img.length && (read = is.read(_img, offset, is.available())) >= 0) {
				offset += read;
			}
			img = Toolkit.getDefaultToolkit().createImage(_img);
		} catch(Exception e){
			try {
				img = Toolkit.getDefaultToolkit().createImage(new File(file).getAbsolutePath());
			} catch(Exception ee){;}
		}
		return img;
	}

	final DSFilterInfo defaultFilterInfo() {
		// Audio-only and video-only content get the bundled audio or video profile; mixed content
		// gets DSFilterInfo.doNotRender().
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			videoOnly = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		if(audioOnly) return DSFilterInfo.filterInfoForProfile(readProfile("img/audio.prx"));
		else if(videoOnly) return DSFilterInfo.filterInfoForProfile(readProfile("img/video.prx"));
		else return DSFilterInfo.doNotRender();
	}

	final DSFilterInfo filterInfoFor(String file) {
		if(type == EDITABLE) {
			audioOnly = ((DSMovie)this).getIndTrackType(0, 0) == null && ((DSMovie)this).getIndTrackType(0, 1) != null;
			videoOnly = ((DSMovie)this).getIndTrackType(1, 0) == null && ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		// File names containing "wma" or "WMA" also take the audio profile, even with video
		// present.
		if(audioOnly || file.indexOf("wma") != -1 || file.indexOf("WMA") != -1) return DSFilterInfo.filterInfoForProfile(readProfile("img/audio.prx"));
		else if(videoOnly) return DSFilterInfo.filterInfoForProfile(readProfile("img/video.prx"));
		return DSFilterInfo.doNotRender();
	}

	/**
	 * Matches the extension anywhere after the first character, e.g. "clip.wmv.bak" counts.
	 */
	static boolean isAsfName(String name) {
		if(name.toLowerCase().indexOf(".asf") > 0 || name.toLowerCase().indexOf(".wma")  > 0 || name.toLowerCase().indexOf(".wmv")  > 0) return true;
		return false;
	}

	static boolean isAudioName(String name) {
		if(name.toLowerCase().indexOf(".wav") > 0 || name.toLowerCase().indexOf(".wma")  > 0 || name.toLowerCase().indexOf(".mp3")  > 0
		|| name.toLowerCase().indexOf(".m4a") > 0 || name.toLowerCase().indexOf(".mka")  > 0) return true;
		return false;
	}

	/** Reads a profile, keeping printable characters only and collapsing repeated spaces. */
	private String readProfile(String path) {
		// Bytes 32 to 125 are kept, so line breaks vanish and lines join; a second space in a row
		// is dropped, e.g. "a  b" becomes "a b". If the resource read fails, the file path is read
		// byte by byte, and null is returned when both fail.
		StringBuffer sb;
		String result = null;

		try{
			InputStream is = this.getClass().getResourceAsStream("/" + path);
			byte[] _inbuffer = new byte[is.available()];

			int offset = 0; int read = 0;
			while(offset < _inbuffer.length && (read = is.read(_inbuffer, offset, is.available())) >= 0) {
				offset += read;
			}
			sb = new StringBuffer();
			int last = -1;
			for(int i = 0; i < _inbuffer.length; i++) {
				if(_inbuffer[i] >= 32 && _inbuffer[i] < 126 && !(_inbuffer[i] == 32 && last == 32)) {
					sb.append(new String(new byte[]{_inbuffer[i]}));
					last = _inbuffer[i];
				}
			}
			result = sb.toString();
			sb.setLength(0);
			is.close();
		} catch(Exception e){
			try{
				sb = new StringBuffer();
				FileInputStream fis = new FileInputStream(new File( path).getAbsoluteFile());
				int last = -1; int nb = 0;
				while((nb = fis.read()) >= 0) {
					if(nb >= 32 && nb < 126 && !(nb == 32 && last == 32)) {
						sb.append(new String(new byte[]{(byte) nb})); last = nb;
					}
				}
				result = new String(sb.toString());
				sb.setLength(0);
				fis.close();
			} catch(Exception ee) {
				ee.printStackTrace();
			}
		}

		return result;
	}

	/** Forwards a native mouse event to the component's mouse listeners or the system event queue. */
	static void mouseEvent(DSFiltergraph instance, int[] me) {
		// Runs on the Swing thread. Outside full screen, events are dropped unless the component
		// is visible and its window is active.
		if(!instance.active) return;

		try {
			if(!instance.isFullScreen && (!instance.asComponent().isVisible() || !SwingUtilities.getWindowAncestor(instance.asComponent()).isActive())) return;

			// The hit rectangle is refreshed from the current screen position each time; any
			// failure, e.g. while not showing, drops the event.
			instance.mouseRect.setRect(instance.asComponent().getLocationOnScreen().x, instance.asComponent().getLocationOnScreen().y, (int)instance.asComponent().getBounds().getWidth(), (int)instance.asComponent().getBounds().getHeight());
		}catch(Exception ege) { return; }

		MouseEvent ev = null;
		// me[2] and me[3] are screen coordinates, turned into component coordinates, e.g. a
		// component at (100, 50) and a point at (160, 90) give (60, 40). Listeners are called
		// directly; when there are none and the graph is not full screen, the event is posted to
		// the system queue.
		if(instance.mouseRect.contains(me[2], me[3])) {
			int x = me[2]-(int)instance.mouseRect.getX();
			int y = me[3]-(int)instance.mouseRect.getY();
			// Codes 1 to 3 press buttons 1 to 3, 4 to 6 are double clicks, 7 to 9 release, and 10
			// moves.
			switch(me[1]) {
			case(1):
				instance.mouseButtons |= 1;
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mousePressed(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				break;
			case(2):
				instance.mouseButtons |= 2;
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mousePressed(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				break;
			case(3):
				instance.mouseButtons |= 4;
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mousePressed(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				break;
			case(4):
			case(5):
			case(6):
				// Double clicks report clickCount 2 and suppress the single click that the next
				// release would add.
				instance.clickPending = true;
				int b = (me[1] == 4 ? MouseEvent.BUTTON1 : (me[1] == 5 ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3));
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, b);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseClicked(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				break;
			case(7):
				// Masks 6, 5 and 3 clear the bits of buttons 1, 2 and 3 respectively.
				instance.mouseButtons &= (6);
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseReleased(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				if(!instance.clickPending) {
					ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
					for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseClicked(ev);
					if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				}
				instance.clickPending = false;
				break;
			case(8):
				instance.mouseButtons &= (5);
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseReleased(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				if(!instance.clickPending) {
					ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
					for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseClicked(ev);
					if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				}
				instance.clickPending = false;
				break;
			case(9):
				instance.mouseButtons &= (3);
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
				for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseReleased(ev);
				if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				if(!instance.clickPending) {
					ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
					for(int i = 0; i < instance.asComponent().getMouseListeners().length; i++) instance.asComponent().getMouseListeners()[i].mouseClicked(ev);
					if(instance.asComponent().getMouseListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				}
				instance.clickPending = false;
				break;
			case(10):
				// Any held button turns the move into a drag.
				if(instance.mouseButtons != 0) {
					ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, x, y, 1, false, 0);
					for(int i = 0; i < instance.asComponent().getMouseMotionListeners().length; i++) instance.asComponent().getMouseMotionListeners()[i].mouseDragged(ev);
					if(instance.asComponent().getMouseMotionListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
					return;
				}
				ev = new MouseEvent(instance.asComponent(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 1, false, 0);
				for(int i = 0; i < instance.asComponent().getMouseMotionListeners().length; i++) instance.asComponent().getMouseMotionListeners()[i].mouseMoved(ev);
				if(instance.asComponent().getMouseMotionListeners().length == 0 && !instance.isFullScreen) Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
				break;
			default:
				break;
			}
		}
	}

	/**
	* Forwards a native key event to the component's key listeners.
	*/
	static void keyEvent(DSFiltergraph instance, int[] ke) {
		// ke[1] is the key code and ke[2] carries flags: bit 31 set means release, bit 29 an
		// extended key.
		boolean pressed = ((ke[2]>>31) & 1) == 0;
		boolean extended = ((ke[2]>>29) & 1) == 1;

		if(ke[1] == KeyEvent.VK_SHIFT) instance.shiftDown = pressed;
		if(ke[1] == KeyEvent.VK_CONTROL) instance.ctrlDown = pressed;

		// 64 and 128 are InputEvent's SHIFT_DOWN_MASK and CTRL_DOWN_MASK; the extended flag maps
		// to 512, the value of ALT_DOWN_MASK. The key char is the code's low byte.
		int modifiers = (instance.shiftDown ? 64 : 0) | (instance.ctrlDown ? 128 : 0) | (extended ? 512 : 0);
		KeyEvent evt = new KeyEvent(instance.asComponent(), pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, ke[1], (char)(ke[1] & 255), 1);

		// Only key listeners are called; nothing is posted to the system queue.
		for(int i = 0; i < instance.asComponent().getKeyListeners().length; i++) {
			if(((ke[2]>>31) & 1) == 0) instance.asComponent().getKeyListeners()[i].keyPressed(evt);
			else instance.asComponent().getKeyListeners()[i].keyReleased(evt);
		}
	}

	static RendererControls rendererControlsOf(DSFiltergraph instance) {
		return instance.rendererControls;
	}

	static BufferedImage frameImageOf(DSFiltergraph instance) {
		return instance.img;
	}

	static VideoPanel panelOf(DSFiltergraph instance) {
		return instance.panel;
	}

	static FullScreenKeyDispatcher dispatcherOf(DSFiltergraph instance) {
		return instance.fsKeyDispatcher;
	}

	static boolean isPaused(RefreshThread thread) {
		return thread.paused;
	}

	/**
	 * Sets paused directly whatever flag is, without notifying; the refresh loop parks at its next
	 * check until setRunning(true) wakes it.
	 */
	static boolean pause(RefreshThread thread, boolean flag) {
		thread.paused = true;
		return true;
	}

	/**
	 * InputStream over decoded PCM pulled from native readAudio in chunks of bufferSize bytes.
	 */
	public class DSAudioStream extends InputStream {
		private byte[] buffer;
		private int[] formatArgs = new int[8];
		private int status, channels, sampleRate, rateDivisor, sampleBits;
		private int bufferSize = -1, filled = -1, readPos = -1;
		private final DSFiltergraph owner;

		DSAudioStream() {
			owner = DSFiltergraph.this;
			getAudioFormat(owner.getHandle(), formatArgs);

			status = formatArgs[0];
			// Status 0 means no deliverable audio and turns off hasAudioStream, so getAudioStream
			// returns null.
			if(status == 0) {
				hasAudioStream = false;
				return;
			}
			channels = formatArgs[1];
			sampleRate = formatArgs[2];
			rateDivisor = formatArgs[4];
			sampleBits = formatArgs[5];
			// The chunk size equals the sample rate in bytes, e.g. 44100 for 44.1 kHz.
			bufferSize = sampleRate;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		public AudioFormat getFormat() {
			// Signed little-endian PCM; the frame size is channels * bits / 8, e.g. 2 channels of
			// 16 bits give 4, and the frame rate is sampleRate divided by rateDivisor.
			return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, sampleBits, channels, channels*sampleBits/8, sampleRate/rateDivisor, false);
		}

		public int available() {
			// One chunk while the rate is above 0, else 0; getRate throws on an inactive graph.
			return owner.getRate() > 0 ? bufferSize : 0;
		}

		public int read() {
			// Single-byte reads always report end of stream; only the array forms deliver data.
			return -1;
		}

		public int read(byte[] buffer) {
			if(!owner.active )throw new DSJException("Graph not active", -2);
			return read(buffer, 0, buffer.length);
		}

		public int read(byte[] buffer, int offset, int length) {
			if(!owner.active )throw new DSJException("Graph not active", -2);
			try {
				int tries = 0;
				// Targets smaller than a chunk are served from an internal chunk. Example:
				// 44100-byte chunks read 4096 bytes at a time copy successive slices, and the last
				// call returns the remaining 3140 bytes before a fresh chunk is fetched.
				if(buffer.length < bufferSize) {
					// smaller target: serve from an internal buffer of bufferSize
					if(this.buffer == null) this.buffer = new byte[bufferSize];
					if(filled >= 0 && readPos < filled) {
						if(readPos + length > filled) {
							System.arraycopy(this.buffer, readPos, buffer, offset, filled - readPos);
							int usedFilled = filled - readPos;
							readPos = filled;
							return usedFilled;
						}
						System.arraycopy(this.buffer, readPos, buffer, offset, length);
						readPos += length;
						return length;
					}
					filled = 0;
					// Native is retried up to 50 times while it returns 0 bytes; a negative result
					// becomes -1, as end of stream.
					while( filled == 0 && tries++ < 50) {
						filled = owner.readAudio(owner.getHandle(), this.buffer, bufferSize);
					}
					readPos = 0;
					if(filled <= 0) return filled < 0 ? -1 : 0;
					if(length > filled) length = filled;
					System.arraycopy(this.buffer, readPos, buffer, offset, length);
					readPos += length;
					return length;
				}
				filled = 0;
				// Large reads at offset 0 go straight into the caller's array; others use a
				// temporary chunk. bufferSize grows when native returns more than asked.
				byte[] target = (offset == 0 && length >= bufferSize) ? buffer : new byte[bufferSize];
				if(DSEnvironment.c() >= 6) {
					while( filled == 0 && tries++ < 50) {
						filled = owner.readAudio(owner.getHandle(), target, bufferSize);
					}
					if(filled > bufferSize) bufferSize = filled;
				} else {
					while( filled == 0 && tries++ < 50) {
						filled = owner.readAudio(owner.getHandle(), target, bufferSize);
					}
					if(filled > bufferSize) bufferSize = filled;
				}
				// When no data arrives after the retries, the requested range is zeroed and
				// reported as read, giving silence rather than blocking.
				if(filled == 0) {
					for(int i = offset; i < offset + length; i++) {
						buffer[i] = 0;
					}
					return length;
				}
				if(target != buffer && filled > 0) {
					if(filled > length) filled = length;
					System.arraycopy(target, 0, buffer, offset, filled);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			return filled;
		}
	}

	final class FullScreenKeyDispatcher implements KeyEventDispatcher {
		private final DSFiltergraph owner;

		FullScreenKeyDispatcher() {
			owner = DSFiltergraph.this;
		}

		public final boolean dispatchKeyEvent(KeyEvent ke) {

			// Only releases are examined; every other key event passes through to normal dispatch.
			if(ke.getID() != KeyEvent.KEY_RELEASED) {
				return false;
			}

			// Escape in full screen leaves it and unregisters this dispatcher, consuming the
			// event.
			if(ke.getKeyCode() == KeyEvent.VK_ESCAPE && owner.isFullScreen) {
				owner.leaveFullScreen();
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(dispatcherOf(owner));
				return true;
			}
			return false;
		}
	}

	/** Delivers queued property change events to the listeners. */
	final class PropertyEventThread extends Thread {
		private boolean waiting;
		private Vector queue = new Vector();
		private final DSFiltergraph owner;

		PropertyEventThread() {
			owner = DSFiltergraph.this;
			// Priority 1 is Thread.MIN_PRIORITY.
			this.setPriority(1);
		}

		final void enqueue(PropertyChangeEvent e) {
			queue.add(e);
			signal(true);
		}

		final void clear() {
			queue.removeAllElements();
			signal(true);
		}

		final void clearPending() {
			queue.removeAllElements();
		}

		/**
		 * signal(true) clears waiting and notifies; signal(false) only sets waiting. The run loop
		 * arms waiting before it waits, and enqueue's signal(true) disarms it, so an event added
		 * during draining still ends the wait.
		 */
		synchronized private void signal(boolean flag) {
			if((waiting = !flag) == true) return;
			waiting = !flag;
			if(flag)notify();
		}

		public final void run(){
			PropertyChangeEvent evt = new PropertyChangeEvent(this, this.toString(), new Integer(-1), new Integer(0));
			evt.setPropagationId(String.valueOf(owner.getID()));

			// Until the graph becomes active, every 100 ms listeners get an event from this thread
			// with new value 0; disposal during that time ends the thread.
			while(!owner.active && !owner.disposed) {
				for(int i = 0; i < owner.listeners.size(); i++){
					((PropertyChangeListener) owner.listeners.elementAt(i)).propertyChange(evt);
				}
				try{sleep(100);} catch(InterruptedException e){}
			}

			if(owner.disposed) return;

			// Windowed modes also wait for running before the single event with new value 1 is
			// sent, this time from the graph.
			while(owner.windowed && !owner.running) {
				try{sleep(20);} catch(InterruptedException e){}
			}

			evt = new PropertyChangeEvent(owner, owner.toString(), new Integer(-1), new Integer(1));
			evt.setPropagationId(String.valueOf(owner.getID()));

			for(int i = 0; i < owner.listeners.size(); i++) {
				((PropertyChangeListener) owner.listeners.elementAt(i)).propertyChange(evt);
			}

			while(owner.active && !owner.disposed) {
				// Events are delivered in queue order. Types 805 to 812 reach only
				// CompressedJavaSource listeners, and sample buffers are returned to native with
				// callbackDone after their listeners ran.
				while(queue.size() > 0 && !owner.callbacksPaused) {
					evt = (PropertyChangeEvent) queue.remove(0);
					int eType = DSJUtils.getEventType(evt);
					for(int j = 0; j < owner.listeners.size(); j++){
						PropertyChangeListener pcl = ((PropertyChangeListener) owner.listeners.elementAt(j));

						if(eType < COMP_VIDEO_BUFFER_REQ || eType > STREAM_SEEK || pcl instanceof CompressedJavaSource) {
							pcl.propertyChange(evt);
						}
					}

					if(DSJUtils.getEventType(evt) == SAMPLE_BUFFER_FILLED) {
						try {
							DSSampleBuffer sb = (DSSampleBuffer)evt.getOldValue();
							owner.callbackDone(owner.getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
						} catch(Exception e) {;}
					}
				}
				signal(false);

				synchronized(this) {
					while(waiting && (queue.isEmpty() || owner.callbacksPaused) && owner.active && !owner.disposed) {
						try{wait();} catch(InterruptedException ex){}
					}
				}
			}
		}
	}

	/** Periodically repaints or grabs frames while the graph is running. */
	final class RefreshThread extends Thread {
		private boolean paused;
		private final DSFiltergraph owner;

		RefreshThread() {
			owner = DSFiltergraph.this;
			// Example: 25 fps gives 40 ms; 60 fps gives 16 ms, outside 20 to 100, so 32 is used.
			// getFrameRate throws on an inactive graph.
			frameInterval = (int) (1000/getFrameRate());
			if(frameInterval < 20 || frameInterval > 100)frameInterval = 32;
			this.setPriority(10);
		}

		/**
		 * Acts only when the call flips the state: false parks the loop at its next check, true
		 * clears paused and wakes a parked loop.
		 */
		synchronized final void setRunning(boolean state) {
			if(paused != state) return;
			paused = !state;
			if(state) notify();
		}

		public final void run() {
			// A 20 ms head start before the first pass.
			try{sleep(20);}catch(Exception e){}

			while(owner.running) {
				try {
					// Canvas modes redraw; panel modes repaint the panel when it is showing and
					// otherwise still grab into the image; raw mode fills bytes.
					if (owner.noFlags || owner.bit7Set || owner.bit0Set) {
						owner.redraw();
					} else if(!owner.frameGrab) {
						if(panelOf(owner).isShowing()) {
							panelOf(owner).repaint();
						} else {
							owner.getImage();
						}
					} else{
						owner.getData();
					}

					// Set on every pass so dispose can tell that a pass has completed.
					owner.painted = true;
					sleep(owner.frameInterval);

					synchronized(this) {
						// Parks only while the graph is still active and not disposed, so dispose
						// ends the wait.
						while(paused && owner.active && !owner.disposed) {
							wait();
						}
					}
				} catch (InterruptedException e) {
				} catch(Exception e) {
					DSJUtils.logln(4, e.toString());
				}
			}
		}
	}

	/**
	 * Swing surface for audio-only and modes 1 to 3; in mode 1 it draws the frame from getImage
	 * when the refresh thread repaints it.
	 */
	private final class VideoPanel extends JPanel {
		private int panelWidth, panelHeight;
		private final DSFiltergraph owner;

		private VideoPanel() {
			owner = DSFiltergraph.this;
			this.setBackground(DSEnvironment.a_4());

			try{bgColor = getBackground().getRGB() & 0xFFFFFF;}catch(NullPointerException e){}
			panelWidth = width;
			panelHeight = height;

			setPreferredSize(new Dimension(width, height));
		}

		/**
		 * Only the size is kept; it bounds the placeholder drawing.
		 */
		final void setPanelSize(int x, int y, int w, int h) {
			panelWidth = w;
			panelHeight = h;
		}

		/**
		 * Saves bounds outside full screen, repaints the parent to clear the old area, then fits
		 * scale the same way as the canvas setBounds, without native calls.
		 */
		public final void setBounds(int x, int y, int w, int h) {
			if(!owner.isFullScreen) {
				savedBounds[0] = x; savedBounds[1] = y; savedBounds[2] = w; savedBounds[3] = h;
			}

			try{this.getParent().repaint();}catch(Exception e){}

			if (!aspectLocked) {
				super.setBounds(x, y, w, h);
				destWidth = w;
				destHeight = h;
				return;
			}
			destWidth = w;
			destHeight = h;
			if (Math.abs(w - width) > Math.abs(h - height)) {
				destWidth = w;
				destHeight = (int) ((float) w / scale);
				if (destHeight > h) {
					destHeight = h;
					destWidth = (int) ((float) h * scale);
				}
			} else {
				destHeight = h;
				destWidth = (int) ((float) h * scale);
				if (destWidth > w) {
					destWidth = w;
					destHeight = (int) ((float) w / scale);
				}
			}
			destX = (destWidth > w) ? x : x + ((w - destWidth) / 2);
			destY = (destHeight > h) ? y : y + ((h - destHeight) / 2);
			super.setBounds(destX, destY, destWidth, destHeight);
		}

		public final Dimension getMinimumSize() {
			return new Dimension(1, 1);
		}

		public final Dimension getPreferredSize() {
			if (audioOnly) return super.getPreferredSize();
			else if(!isFullScreen) return new Dimension(prefWidthOverride > 0 ? prefWidthOverride : mediaWidth, prefHeightOverride > 0 ? prefHeightOverride : mediaHeight);
			// In full screen the size computed by goFullScreen is preferred.
			return new Dimension(fsWidth, fsHeight);
		}

		public final void paint(Graphics g) {
			super.paintComponent(g);
			try {
				// Audio-only panels show only what the renderer controls composite.
				if(audioOnly) {
					if(rendererControlsOf(owner) != null) ((J2DControls)rendererControlsOf(owner)).composite(g);
					return;
				}
				// Mode 1 grabs the current frame on each paint, ignoring grab errors; renderer
				// controls composite it when present, otherwise the image is scaled to the
				// destination size.
				if(bit1Set && active) {
					try{getImage();}catch(DSJException e){}
					if(rendererControlsOf(owner) != null) {
						((J2DControls)rendererControlsOf(owner)).composite(g);
						return;
					}
					g.drawImage(frameImageOf(owner), 0, 0, destWidth, destHeight, this);
				} else {
					// placeholder graphic
					g.setColor(Color.black);
					// Black background with five dark grey bars centred on the panel, spanning 180
					// by 210 pixels around the centre.
					g.fillRect(0,0,panelWidth, panelHeight);
					g.setColor(Color.darkGray.darker());

					g.fillRect(panelWidth/2-90, panelHeight/2-80, 50, 160);
					g.fillRect(panelWidth/2+40, panelHeight/2-80, 50, 160);
					g.fillRect(panelWidth/2-90, panelHeight/2-25, 140, 50);
					g.fillRect(panelWidth/2-15, panelHeight/2-105, 30, 70);
					g.fillRect(panelWidth/2-15, panelHeight/2+35, 30, 70);
					g.setColor(Color.black);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
