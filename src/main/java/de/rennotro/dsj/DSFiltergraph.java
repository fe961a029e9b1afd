package de.rennotro.dsj;

import de.rennotro.dsj.com.COMObject;
import de.rennotro.dsj.rc.J2DControls;
import de.rennotro.dsj.rc.RendererControls;
import de.rennotro.dsj.sink.FileSink;
import de.rennotro.dsj.sink.Sink;
import de.rennotro.dsj.src.Source;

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
import java.awt.GraphicsEnvironment;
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
import java.beans.PropertyChangeListenerProxy;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;

/**
 * Base class of the DirectShow filter graph wrappers.
 */
public class DSFiltergraph extends Canvas {
	
	static {
		// loadDLL must come first, since initMethodIDs is itself native and needs the library. The
		// static fields set here are declared further down without initializers, so the values
		// assigned in this block are the ones that remain; debugLevel stays 0 until applyFlags
		// reads the requested level.
		DSEnvironment.loadDLL();
		xmlSetup = DSEnvironment.getXMLSetup();
		initMethodIDs();
		debugLevel = 0;
	}
	
	static Document xmlSetup;
	/**
	 * -1 means no native instance, and clearHandle puts it back. Most methods pass getHandle() to
	 * native code rather than this field; setAviExportOptions is the one that reads the field
	 * directly.
	 */
	long handle = -1;
	private long lastPaintTime;
	/**
	 * videoWidth and videoHeight are the playback buffer size read by refreshFormat, possibly
	 * widened for anamorphic media; refreshFormat and rebuildBuffer copy them into mediaWidth and
	 * mediaHeight, which getPreferredSize and goFullScreen use.
	 */
	int videoWidth, videoHeight, mediaWidth, mediaHeight;
	
	/**
	 * Command selector passed with commandArray to handleMovieTransport: setRate uses 1, step uses
	 * 4 and stop uses 64.
	 */
	int transportFlags;
	/**
	 * getImage and getData return null while this equals 1.
	 */
	int displayMode;
	/**
	 * Sleep of the render thread between passes when it does not wait for frame notifications.
	 * setRate and the RenderThread constructor derive it as 1000 / frame rate and replace anything
	 * outside 20..100 ms by 32, so 25 fps gives 40 while 60 fps (16 ms) gives 32.
	 */
	int frameIntervalMs = 40;
	/**
	 * Position and size of the video inside the full screen frame, computed by goFullScreen and
	 * also used by addNotify and getPreferredSize while fullScreen is set.
	 */
	private int fullScreenX, fullScreenY;
	int fullScreenWidth, fullScreenHeight;
	/**
	 * Screen offset of the view component from its enclosing Frame, passed to setDestRect for the
	 * VMR7 and EVR targets; the unlocked path of setBounds computes it only while both values are
	 * still 0.
	 */
	private int offsetX, offsetY;
	/**
	 * Flags actually in use after applyFlags. Tests against 0xe (J2D, JAVA_POLL, JAVA_POLL_RGB)
	 * throughout this class tell whether frames go to a Java side PixelBuffer rather than a native
	 * window target.
	 */
	int outFlags;
	private int destX, destY;
	/**
	 * Rectangle the video occupies after aspect fitting and centering in setBounds or
	 * RenderPanel.setBounds; RenderPanel.paint scales the frame to boundsWidth by boundsHeight.
	 */
	int boundsX, boundsY, boundsWidth, boundsHeight;
	/**
	 * A value of 0 or below makes getPreferredSize fall back to the media size.
	 */
	int prefWidth = -1, prefHeight = -1;
	
	/**
	 * Bit 1 left, 2 middle, 4 right, kept by handleMouseEvent across native messages so that moves
	 * with a button held become drags.
	 */
	private int mouseButtons;
	/**
	 * rateState is -1 stopped, 0 paused, 1 running; callbackIndex is the next slot to fill in
	 * eventRing.
	 */
	private int rateState = 1, callbackIndex;	
	/**
	 * eventCount counts native graph events 13 and 14; DispatchThread waits until it reaches
	 * minEventCount, or about 2 s pass, before marking the graph ready. backgroundRGB stays -1
	 * until a background color is read.
	 */
	int eventCount, minEventCount = 1, backgroundRGB = -1;
	/**
	 * Counts paint failures that follow each other within 2 s; more than 10 make redraw or paint
	 * dispose the graph.
	 */
	private int renderErrorCount;
	/**
	 * Bit 0 mirrors the aspect lock, bit 1 anamorphic (applyFlags sets both as 3), bit 2 full
	 * screen; the value is handed to setDestRect and doPaint.
	 */
	int displayFlags;
	/**
	 * Event code a caller waits for through waitForPendingEvent; nativeCallback clears
	 * eventPending when a message with this code arrives, and -1 means none.
	 */
	int pendingEventType = -1;
	private static int debugLevel;
	
	public boolean audioOnly;
	/**
	 * applyFlags assigns nativeRender, directRenderMode, forceGdi, javaAutoDraw and javaPoll
	 * together with the mode fields below from the highest set bit of the lower flag byte, each
	 * matching one value of that bit.
	 */
	boolean noAudio, fullScreen, ready, active, released, 
		directRenderMode, nativeRender, forceGdi, javaAutoDraw, javaPoll;
	private boolean modeThree;
	boolean headless, vmr7, vmr9, d3d9, evrMode;
	private boolean mode7Flag;
	boolean hasAudioStream, transparentRead;
	private boolean useAlpha, loopEnabled = false;
	/**
	 * aspectLocked starts true, so setBounds letterboxes until lockAspectRatio(false); audio-only
	 * graphs unlock it in initImageBuffer.
	 */
	boolean started, renderedOnce, backgroundSet, vmrPending, aspectLocked = true;
	private boolean addedOnce;
	boolean sinkConnected, hasFrameRect;
	private boolean clickPending;
	boolean needsRedraw;
	private boolean subGraph;
	boolean gdExportEvents;
	private boolean shiftDown, ctrlDown;
	/**
	 * disposed makes the release part of dispose and disposeOnExit run once.
	 */
	boolean disposed, jawtInitialized;
	private boolean bufferingPending, directDraw;
	/**
	 * frameWait (FRAME_LOCKED) makes the render thread wait for frameReady, which nativeCallback
	 * sets on FRAME_NOTIFY and KF_NOTIFY, instead of sleeping frameIntervalMs.
	 */
	boolean suspended, anamorphic, frameReady, frameWait;
	private boolean capturing;
	/**
	 * eventPending is polled by waitForPendingEvent; waitForPreview makes setRate re-apply the
	 * time when a stopped MOVIE starts again.
	 */
	boolean eventPending, waitForPreview;
	
	/**
	 * Width divided by height of the video, e.g. 640x480 gives 1.333; used for fitting when the
	 * media is not anamorphic.
	 */
	float aspectRatio = 1.0f;
	/**
	 * -1 means not fetched yet; see getFrameRate and resetFrameRate.
	 */
	private float frameRateCache = -1f;
	/**
	 * Numerator and denominator of the display aspect, e.g. 16 and 9, taken from the format,
	 * guessed in refreshFormat, or set by SUBCLASS_EVENT 23/24.
	 */
	float mediaAspectNum = 1.0f, mediaAspectDen = 1.0f;
	float volume = 1.0f;
	
	String label;
	
	/**
	 * Command block for handleMovieTransport: index 0 holds the rate times 1000, index 4 the step
	 * count or the stop code 7.
	 */
	int[] commandArray = new int[8];
	/**
	 * Filled by getFormatInfo: [0] width (-1 when no sink is connected), [1] height, [2] bit
	 * depth, [5] and [6] aspect numerator and denominator, [7] YUV type; refreshFormat overwrites
	 * the initial values.
	 */
	int[] formatInfo = new int[] {320, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Last windowed bounds x, y, width, height passed to setBounds; setBounds ignores a call with
	 * identical values, and leaving full screen restores them.
	 */
	int[] savedBounds = new int[4];
	/**
	 * Five slots of three ints that nativeCallback fills round robin with the code and two values
	 * of each forwarded graph event; a listener receives the slot array itself, which is
	 * overwritten five events later, so values it keeps must be copied.
	 */
	private int[][] eventRing = new int[5][3];
	/**
	 * Filled by getMovieInfo: [0] duration in ms, [1] positive when getInfo should print a frame
	 * rate, [3] video four-character code or subtype, [4] capture subtype, [6] wave format tag
	 * written by getAudioProperties, [7] seek capability bits for queryCapability.
	 */
	long[] movieInfo = new long[8];
	/**
	 * Backing bytes of frameImage, replaced whenever the image is rebuilt; getData hands this
	 * array out.
	 */
	private byte[] pixelBytes;
	
	DSMediaType videoType, audioType;
	
	DSAudioStream audioStream;
		
	/**
	 * Event types carried as the new value of each PropertyChangeEvent, with the event parameter
	 * as the old value. GE_DEVICE_LOST and GE_DEVICE_CONNECTED are sent as the parameter of a
	 * GRAPH_ERROR, not as a type.
	 */
	public static final int	CLOSED = -1, 
		ACTIVATING = 0,
		INITIALIZED = 1,
		IP_READY = 2,
		TRANSPORT = 3,
		DV_STATE_CHANGED = 4,
		FORMAT_CHANGED = 5,
		CAP_STATE_CHANGED = 6,
		EXPORT_PROGRESS = 7,
		LOOP = 8,
		DONE = 9,
		FRAME_NOTIFY = 10,
		GRAPH_EVENT = 11,
		GRAPH_ERROR = 12,
		BDA_SCAN_PROGRESS = 13,
		BDA_SCANNED_FREQ = 14,
		BDA_SIG_REC = 15,
		PLAYLIST_PARSED = 16,
		BUFFERING = 17,
		BUFFER_COMPLETE = 18,
		KF_NOTIFY = 19,
		MOUSE_EVENT = 20,
		KEY_EVENT = 21,
		CLOSING = 22,
		HDV_STATE_CHANGED = 30,
		SBE_REC_STATE_CHANGED = 35,
		ENTER_FS = 40,
		EXIT_FS = 41,
		NIO_UPDATE = 45,
		GRAPH_CHANGED = 50,
		FILTER_CHANGED = 51,
		SIZE_CHANGED = 52,
		DVD_FORMAT_CHANGED = 53,
		TIME_FORMAT_CHANGED = 54,
		TS_BUFFER_FILLED = 66,
		EPG = 67,
		BDA_PRG_CHANGED = 68,
		
		SUBCLASS_EVENT = 100,
		EXT_API_EVENT = 101,
		EXPORT_STARTED = 103,
		EXPORT_FINISHING = 104,
		EXPORT_DONE = 105,
		SAVE_STARTED = 106,
		SAVE_DONE = 107,
		INDEXER_STARTED = 108,
		INDEXER_DONE = 109,
		
		DES_ERROR = 120,
		SOURCE_STATE_CHANGED = 150,
		SOURCE_USER_DATA = 151,
		SOURCE_ERROR = 152,
		SOURCE_STATE_NOTIFY = 153,
		
		SINK_STATE_CHANGED = 155,
		SINK_ERROR = 157,
		
		RTMP_EVENT = 160,
		RTMP_STATE_CHANGED = 161,
		RTMP_SO_CHANGED = 162,
		
		RTCP_EVENT = 170,
		
		SERVICE_EVENT = 180,
		SERVICE_ERROR = 181,
		
		VIDEO_BUFFER_REQUEST = 800,
		OVERLAY_BUFFER_REQUEST = 801,
		AUDIO_BUFFER_REQUEST = 802,
		COMP_BUFFER_FILLED = 803,
		SAMPLE_BUFFER_FILLED = 804,
		
		COMP_VIDEO_BUFFER_REQ = 805,
		COMP_AUDIO_BUFFER_REQ = 806,
		
		SYNC_BUFFER_REQ = 809,
		ASYNC_BUFFER_REQ = 810,
		ASYNC_BUFFER_GET = 811,
		STREAM_SEEK = 812,
		RESTART_REQ = 813,
		
		TRANS_IN_PLACE = 820,
		LOCK_BUFFER = 821,
		TABLE_RECEIVED = 822,
		STILL_IMG_RECEIVED = 823,
		
		GE_DEVICE_LOST = 50,
		GE_DEVICE_CONNECTED = 51,
		
		GE_REF_REC_STOPPED = 501;
	
	/**
	 * Values of type, chosen by the subclass; several methods branch or cast on them.
	 */
	public static final int MOVIE = 0, DVD = 1, GRAPH = 2, DV = 3, CAPTURE = 4, SBE = 5, BDA = 6, EDITABLE = 7, HDV = 8; 
	
	/**
	 * applyFlags reads the lower byte by its highest set bit, so aliases such as J2D and
	 * JAVA_AUTODRAW or VMR9 and VMR_EMBED select the same mode; EVR (0x90) and NULL (0x81) both
	 * land on bit 7 and are told apart by the lower bits.
	 */
	public static final int RENDER_NATIVE = 0x000000,
		DD7 = 0x00, D3D9 = 0x01, JAVA_AUTODRAW = 0x02, J2D = 0x02, JAVA_POLL = 0x04, JAVA_POLL_RGB = 0x08, 
		HEADLESS = 0x10, 
		VMR_EMBED = 0x20, VMR9 = 0x20, OVERLAY = 0x40, VMR7 = 0x40, 
		NATIVE_FORCE_GDI = 0x80,
		NULL = 0x81, EVR = 0x90,
		DELIVER_AUDIO = 0x100, JAVASOUND = 0x100,
		INIT_PAUSED = 0x200,
		DVD_MENU_ENABLED = 0x400, MOUSE_ENABLED = 0x400, NO_AMW = 0x400,
		INIT_MUTED = 0x1000, 
		NO_SYNC = 0x2000, 
		FRAME_CALLBACK = 0x8000, YUV = 0x10000, YUV_ORG = 0x20000,
		RGB32 = 0x20000,
		ANAMORPHIC = 0x40000,  FRAME_LOCKED = 0x80000, 
		
		E_INIT_HEADLESS = -2, E_CANT_PUMP_AUDIO = 2;
	
	public static final int PREVIEW = 1;
		
	/**
	 * Tested against EXT_API_EVENT codes in nativeCallback: bit 16 set marks a sub graph, and
	 * codes with both 0x10000 and 0x1000 set go into the second switch.
	 */
	public static final int MGD = YUV, DECKLINK = 0x11000, VPJ = 0x11001;
	
	/**
	 * Delivery targets for routeEvent: GD queues to DispatchThread, CALLER calls listeners on the
	 * current thread, SWING uses the Swing event thread and ONESHOT starts a new thread per event.
	 */
	public static final int GD = 0, CALLER = 1, SWING = 2, ONESHOT = 4;
	
	public int type;
	
	private long flagTimestamp;
	
	/**
	 * Parallel arrays: listenerSlots[i] holds the one directly called listener for event type
	 * listenerTypes[i]; registering another proxy for the same name replaces it.
	 */
	private int[] listenerTypes = new int[] {TS_BUFFER_FILLED, SAMPLE_BUFFER_FILLED, TABLE_RECEIVED};
	private PropertyChangeListener[] listenerSlots = new PropertyChangeListener[listenerTypes.length];
	
	private BufferedImage frameImage;
	private EventQueue eventQueue;
	private PaintEvent paintEvent;
	private RenderThread renderThread;
	private FullScreenKeyDispatcher keyDispatcher;
	private Frame fullScreenFrame;
	
	/**
	 * General listeners in registration order; dispose empties the list right after sending
	 * CLOSED.
	 */
	Vector listeners = new Vector();
	/**
	 * Java wrappers for native filters, matched by filterPointer so that repeated lookups return
	 * the same DSFilter object.
	 */
	private Vector filterCache;
	/**
	 * Buffers created by insertSampleAccessFilter and insertTransInPlaceFilter, looked up by id
	 * when native code reports data.
	 */
	Vector sampleBuffers;
	/**
	 * propertyPages holds filters with open property pages, comObjects the COM wrappers released
	 * on dispose.
	 */
	private Vector propertyPages, comObjects;
	private RenderPanel renderPanel;
	private GraphicsDevice fullScreenDevice;
	private Sink sink;
	private RendererControls rendererControls;
	private Rectangle2D.Double frameRect;
	private Container savedParent;
	/**
	 * Monitor shared by getTime, getRate, setBounds and the native release steps of dispose;
	 * created lazily by getLock.
	 */
	private Object lock;
	
	JavaOverlayFilter overlayFilter;
	DispatchThread dispatchThread;
	
	/**
	 * Graphics cached on the first directDraw redraw and reused for every later doPaint from the
	 * render thread.
	 */
	private Graphics paintGraphics;
		
	/**
	 * Creates a filter graph of the type matching the given path.
	 * @param mediaPath one of:<br /><ul>
	 * <li>a path to a graph file (extension grf or xgr)</li>
	 * <li>a media file</li>
	 * <li>a stream URL (http, icy or mms)</li>
	 * <li><i>capture</i> for a capture setup</li>
	 * <li><i>DV</i> for a DV setup</li>
	 * <li><i>HDVTape</i> for a HDV tape setup</li>
	 * <li>a path to an IFO file, <i>dvd</i>, an empty string or <code>null</code> for DVD playback.
	 *  "null" as last path element is only valid when passed in alone.</li></ul>
	 * @param mode option flags
	 * @param eventListener a PropertyChangeListener to receive events
	 */
	public static DSFiltergraph createDSFiltergraph(String mediaPath, int mode, PropertyChangeListener eventListener) throws DSJException {
		DSFiltergraph obj = null;
	
		// Rejects paths whose last "/" element is "null", e.g. "media/null", before any other
		// check.
		if(mediaPath != null && mediaPath.indexOf("/") > 0 && mediaPath.substring(mediaPath.lastIndexOf("/")+1).equalsIgnoreCase("null"))
			throw new DSJException("Invalid path: "+mediaPath+", null is only valid for DVD construction when passed in alone", DSJException.E_INVALID_FILE);
		
		// null, "" or "dvd" in any case build a DVD graph.
		if(mediaPath == null || mediaPath.length() == 0 || mediaPath.equalsIgnoreCase("dvd")) {
			obj = new DSDvd(0, mode, eventListener);
		} else {
			try {
				if(mediaPath.equalsIgnoreCase("DV")) {
					obj = new DSDVCam(mode, eventListener);
				} else if(mediaPath.equalsIgnoreCase("HDVTape")) {
					obj = new DSHDVTape(mode, eventListener);
				}  else if(mediaPath.equalsIgnoreCase("capture")) {
					obj = new DSCapture(mode, eventListener);
				} else if(mediaPath.indexOf("http") >= 0 || mediaPath.indexOf("icy") >= 0 || mediaPath.indexOf("mms") >= 0) {
					obj = new DSMovie(mediaPath, mode, eventListener);
				} else if(mediaPath.substring(mediaPath.lastIndexOf("."), mediaPath.length()).equalsIgnoreCase(".grf") ||
						mediaPath.substring(mediaPath.lastIndexOf("."), mediaPath.length()).equalsIgnoreCase(".xgr")) {
					obj = new DSGraph(mediaPath, mode, eventListener);
				} else if(mediaPath.substring(mediaPath.lastIndexOf("."), mediaPath.length()).equalsIgnoreCase(".IFO")) {
					// A DSJException from the DVD constructor passes through unchanged; any other
					// exception is wrapped as E_INVALID_FILE.
					try {obj = new DSDvd(mediaPath, 0, mode, null, null, eventListener);} catch (DSJException de) {throw de;} catch (Exception e) {throw new DSJException("Invalid path: "+e.getMessage(), DSJException.E_INVALID_FILE);}
				} else {
					// Any other dotted path is treated as a media file.
					obj = new DSMovie(mediaPath, mode, eventListener);
				}
			} catch (StringIndexOutOfBoundsException ie) {
				throw new DSJException("Invalid path: "+mediaPath, DSJException.E_INVALID_FILE);
			}
		}		
		return obj;
	}
	
	public long getID() {
		return getHandle();
	}
	
	/**
	 * Splits the creation flags into the render mode fields.
	 * @param flags creation flags
	 * @return flags in use (EVR is dropped where not available)
	 */
	final int applyFlags(int flags) {
		// redraw will not dispose the graph for render errors within 5000 ms of this time.
		flagTimestamp = System.currentTimeMillis();
		
		// highest render mode bit set in the lower byte
		int m = -1;
		// Finds the highest set bit of the lower byte; m stays -1 when none is set. E.g. 0x20
		// (VMR9) gives 5, 0x90 (EVR) gives 7, and 0x06 gives 2, so JAVA_POLL wins over J2D.
		for(int i = 7; i >= 0; i--) {
			if((flags & (1 << i)) != 0) {
				m = i;
				break;
			}
		}
		// A lower byte of 0 selects native rendering; directRenderMode below is true for m of -1,
		// 0 and 1, so it covers native, D3D9 and Java autodraw.
		nativeRender = (flags & 0xff) == 0;
		d3d9 = m == 0;
		javaAutoDraw = m == 1;
		directRenderMode = m <= 1;
		javaPoll = m == 2;
		modeThree = m == 3;
		headless = m == 4;
		vmr9 = m == 5;
		vmr7 = m == 6;
		// Bit 7 is split by the remaining bits: 0x80 alone forces GDI, 0x81 (NULL) sets mode7Flag,
		// 0x90 (EVR) sets evrMode, and any other combination with bit 7 sets none of the three.
		forceGdi = (m == 7) & (flags & 0x7f) == 0;
		mode7Flag = (m == 7) & (flags & 0x7f) == 1; 
		evrMode = (m == 7) & (flags & 0xff) == EVR;
		
		// Below OS version 6, or for a type other than MOVIE, DVD, GRAPH, SBE or BDA, EVR is
		// dropped: the mask 0xffff00 clears the render byte, so the recursive call sets every
		// field for native rendering while the option bits are kept. type must therefore be set
		// before this is called.
		if(evrMode && !(DSEnvironment.getOSVersion() >= 6 && (type == MOVIE || type == DVD || type == GRAPH || type == SBE || type == BDA))) {
			DSJUtils.logln("EVR only available on Vista and Windows 7 / not for this subclass");
			
			int fallback = flags & 0xffff00;
			applyFlags(fallback);
			return fallback;
		}
		
		// DELIVER_AUDIO enables the DSAudioStream, INIT_PAUSED sets vmrPending which
		// RenderPanel.paint consumes once for MOVIE graphs, and MOUSE_ENABLED allocates frameRect,
		// which gates mouse and key forwarding in nativeCallback.
		hasAudioStream = (flags & DELIVER_AUDIO) != 0;
		vmrPending = (flags & INIT_PAUSED) != 0;
		hasFrameRect = (flags & MOUSE_ENABLED) != 0;
		if(hasFrameRect) frameRect = new Rectangle2D.Double();
		// Raw YUV reading (transparentRead) is possible only for modes below 3, native included;
		// otherwise YUV_ORG, the same value as RGB32, selects 32 bit pixels.
		transparentRead = m < 3 && (flags & YUV) != 0;
		if(!transparentRead) useAlpha = (flags & YUV_ORG) != 0;
		anamorphic = (flags & ANAMORPHIC) != 0;
		if(nativeRender || d3d9) {
			// For native and D3D9 modes FRAME_LOCKED also forces FRAME_CALLBACK, since the render
			// thread then waits for frame notifications instead of sleeping.
			frameWait = (flags & FRAME_LOCKED) != 0;			
			if(frameWait && (flags & FRAME_CALLBACK) == 0) flags |= FRAME_CALLBACK;
		}		
		// Bit 0 for the aspect lock, plus bit 1 for anamorphic output.
		displayFlags = anamorphic ? 3 : 1;			 		
		outFlags = flags;
		
		// debugLevel is static, shared by all graphs, and refreshed from the environment each time
		// flags are applied.
		debugLevel = DSEnvironment.getRequestedDebugLevel();
		return outFlags;
	}
	
	/**
	 * Starts the event dispatch thread if no listener has done so yet.
	 */
	final void startEventThread() {
		// Starts a thread only if no listener is registered yet and none runs;
		// addPropertyChangeListener starts one otherwise, so a graph gets a single DispatchThread.
		if(listeners.size() == 0 && dispatchThread == null) {
			dispatchThread = new DispatchThread(this);
			dispatchThread.start();
		}
	}

	/**
	 * Sets up the rendering path for the selected render mode.
	 */
	final void initRendering() {		
		// Skipped for a zero dimension, keeping the previous ratio.
		if(videoHeight > 0 && videoWidth > 0) aspectRatio = videoWidth / (float)videoHeight;
		
		if(audioOnly) {
			// For audio-only graphs initImageBuffer only unlocks the aspect ratio.
			initImageBuffer();
		} else if(nativeRender || forceGdi || d3d9) {
			// The same PaintEvent is posted for every non-direct redraw, so paint then runs on the
			// AWT event thread.
			eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			paintEvent = new PaintEvent(this, PaintEvent.UPDATE, new Rectangle(0, 0, 1, 1));
			
			try {
				// pick the draw strategy from the Java version
				String v = System.getProperty("java.version");
				// Examples: "1.6.0_10" splits into 1, 6 and 0_10, giving update 0 and up2 10, so
				// directDraw; "1.5.0_22" leaves it false; "11.0.2" has s[0] "11" and draws
				// directly; "17" has no s[1], and the resulting exception also sets directDraw.
				String[] s = v.split("\\.");
				int update, minor = Integer.parseInt(s[1]);
				if(s[2].indexOf("_") != -1) update = Integer.parseInt(s[2].substring(0,s[2].indexOf("_"))); 
				else update = Integer.parseInt(s[2]);
				int up2 = 0;
				try {up2 = Integer.parseInt(v.substring(v.lastIndexOf("_") + 1));} catch(Exception e) {}
				// Java 1.6 with update > 0 (or _10 and later), Java 1.7 and later, and Java 9 and
				// later ("11.0.2"), draw directly from the render thread. The DrawDirect
				// preference overrides this choice.
				if((minor == 6) && (update > 0 || up2 >= 10))  directDraw = true;
				else if(minor >= 7 || !s[0].equals("1"))	directDraw = true;
				
				try {
					// The DrawDirect preference wins unless it reads "unknown"; a value that does
					// not parse is ignored and the version based choice stays.
					String mode = DSEnvironment.getJavaPreference("DrawDirect");
					if(!mode.equalsIgnoreCase("unknown")) {
						directDraw = Integer.parseInt(mode) != 0;
					}
				} catch(Exception ne) {}
				
			} catch (Exception ie) {
				directDraw = true;	
			}
			// JAWT is loaded from the running Java installation; a nonzero result is thrown as a
			// DSJException carrying that code.
			String path = System.getProperty("java.home")+"\\bin\\jawt.dll";
			DSJUtils.logln(4, "initing JAWT");
			int failed = initJAWT(path);
			if(failed != 0) throw new DSJException("failed to load JAWT library from:"+path+", "+failed, failed);
					
			// The alpha byte is masked off so doPaint receives 0xRRGGBB; backgroundSet records
			// that the canvas background was set here.
			backgroundSet = true;
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try { backgroundRGB = getBackground().getRGB() & 0xffffff; } catch(NullPointerException ne) {}
			// For MOVIE and EDITABLE graphs in native or D3D9 mode, moving or resizing a paused
			// canvas re-applies the current time through setTimeValue; the resize case also needs
			// a time above 0. Exceptions, e.g. after disposal, are ignored.
			if((nativeRender || d3d9) && (type == MOVIE || type == EDITABLE)) {
				
				final DSFiltergraph gr = this; 

				addComponentListener(new ComponentAdapter() {
					public final void componentResized(ComponentEvent e) {
						try {
							if(gr.isDisplayable() && gr.active && gr.getRate() == 0 && gr.getTime() > 0) {
								gr.setTimeValue(gr.getTime());
							}
						} catch(Exception me) {}
					}
					public final void componentMoved(ComponentEvent e) {
						try {
							if(gr.isDisplayable() && gr.active && gr.getRate() == 0) {
								gr.setTimeValue(gr.getTime());
							}
						} catch(Exception he) {}
					}
				});
			}
		} else if(javaAutoDraw || javaPoll || modeThree) {
			// Java drawing modes get a PixelBuffer and a RenderPanel.
			initImageBuffer();
		} else if(vmr9 || vmr7 || evrMode) {
			// VMR and EVR render into the canvas window, so it is sized to the video before JAWT
			// is loaded.
			setSize(new Dimension(videoWidth, videoHeight));
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try { backgroundRGB = getBackground().getRGB() & 0xffffff; } catch(NullPointerException ne) {}
			String path = System.getProperty("java.home")+"\\bin\\jawt.dll";
			int failed = initJAWT(path);
			if(failed != 0) throw new DSJException("failed to load JAWT library from:"+path+", "+failed, failed);
		}
	}
	
	/**
	 * Starts the video render thread.
	 */
	final void startRenderThread() {
		// The RenderThread constructor calls getFrameRate, which throws unless active is set, and
		// run loops only while started is true, so startGraph has to have run first.
		renderThread = new RenderThread();
		renderThread.start();
		renderThread.setRunning(true);
		// In native mode the canvas is shown with AWT repaints on; when directDraw is chosen,
		// repaint events are then ignored because redraw paints from the render thread.
		if(nativeRender) {
			setIgnoreRepaint(false); 
			setVisible(true);
		}
		if(directDraw) setIgnoreRepaint(true);
	}
	
	/**
	 * Makes sure the frame image exists in native and D3D9 render modes.
	 */
	final void ensureImage() {		
		// Failures are swallowed; callers that need the image call getImage themselves.
		if((nativeRender || d3d9) && frameImage == null) 	{
			try { getImage(); }
			catch(Exception ie) {}
		}
	}
	
	/**
	 * Returns the current frame as a BufferedImage.
	 * @return BufferedImage of the current frame, <code>null</code> where not available
	 */
	public BufferedImage getImage() throws DSJException {
		// These modes have no readable frame image; raw YUV (transparentRead) is read through
		// getData instead.
		if(displayMode == 1 || vmr7 || headless || mode7Flag
				|| evrMode	|| !active || audioOnly || transparentRead) return null;
		// Waits at most about 400 ms and continues even when the graph is not ready.
		awaitReady();
		// Java buffer modes: native code writes frames into the PixelBuffer's NIO buffer, so J2D
		// returns it as is while the poll modes (0xc) refresh it first.
		if((getOutFlags() & 0xe) != 0) {
			if((getOutFlags() & 0xc) != 0)
				((PixelBuffer)frameImage).refresh();
			return frameImage;
		} 
		// Native and D3D9 share frames through the file "<process dir><handle>.dat". When it is
		// missing, control parameter -1 is sent and the open is retried once; a second failure
		// becomes E_FILE_NOT_FOUND.
		if(nativeRender || d3d9) {
			if(frameImage == null) {
				RandomAccessFile r;
				try {
					r = new RandomAccessFile(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+getHandle()+".dat", "r");
				} catch (FileNotFoundException fe) {
					nativeSetControlParameter(getHandle(), -1, 0, 0);
					try {
						r = new RandomAccessFile(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+getHandle()+".dat", "r");
					} catch(Exception ne) {
						throw new DSJException("getImage: can't access mapped file: "+ne.toString(), DSJException.E_FILE_NOT_FOUND);
					}
				}
				try {
					// 32 bits per pixel with useAlpha (YUV_ORG), otherwise 24.
					frameImage = new PixelBuffer(this, r, videoWidth, videoHeight, useAlpha ? 32 : 24);					
					pixelBytes = ((PixelBuffer)frameImage).getPixelBytes();
				} catch (Exception e) {e.printStackTrace();}
			}
			// Construction errors are only printed, so the image can still be null here.
			if(frameImage == null) return null;
			((PixelBuffer)frameImage).refresh();
			return frameImage;
		}
		// The remaining modes, e.g. VMR9, copy the frame into pixelBytes with fillBuffer.
		frameImage.flush();
		int res = fillBuffer(getHandle(), pixelBytes, 0, pixelBytes.length);
		// In VMR9 mode a negative result other than -1 carries the new format: r in the top bits,
		// then 12 bits of width and 12 bits of height.
		if(res < 0 && vmr9 && res != -1) {
			// negative result carries the new frame format
			int d = -res;
			// Worked example: for 720x576 with bit 2 in r, d = (4 << 28) | (720 << 14) | 576 =
			// 1085538880 and fillBuffer returns its negative; the fields decode back to r 4
			// (ABGR), w 720, h 576. Sizes above 4000 are rejected.
			int r = d >> 28, w = (d >> 14) & 0xfff, h = d & 0xfff;
			if(w > 4000 || h > 4000) throw new DSJException("Error while grabbing frame: "+d, d);
			frameImage = new BufferedImage(w, h, (r & 4) != 0 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte buf = (DataBufferByte)frameImage.getWritableTile(w, h).getDataBuffer();
			pixelBytes = buf.getData();
			// The buffer now matches the new format, so the recursive call grabs the frame again.
			return getImage();
		} else if(res == -1) throw new DSJException("Error while grabbing frame: ", res);
		return frameImage;
	}
	
	/**
	 * Returns the pixel data of the current frame.
	 * @return byte[] backing frame data
	 * @see DSFiltergraph#getImage()
	 */
	public byte[] getData() {
		if(displayMode == 1 || vmr7 || headless || mode7Flag
				|| evrMode || !active || audioOnly) return null;
		
		// Raw YUV: Java poll modes update the PixelBuffer over the whole array; native and D3D9
		// allocate width*height*depth/8 bytes once, e.g. 640*480*16/8 = 614400, and fill them,
		// ignoring errors. Other modes fill pixelBytes as a side effect of getImage.
		if(transparentRead) {
			if(!nativeRender && !d3d9) {
				if((outFlags & 0xc) != 0) ((PixelBuffer)frameImage).update(pixelBytes.length);
			} else {
				if(this.pixelBytes == null) pixelBytes = new byte[videoWidth *  videoHeight * getBitDepth() / 8];
				try {fillBuffer(getHandle(), pixelBytes, 0, pixelBytes.length);} catch (Exception re) {}
			}
		} else getImage();
		
		return pixelBytes;
	}	
	
	/**
	 * Starts playback.
	 */
	public void play() {
		setRate(1.0f);
	}
	
	/**
	 * Stops playback.
	 */
	public void stop() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		// A CAPTURE graph without an active capture releases its COM objects before it stops.
		if(type == CAPTURE && !capturing) {
			((DSCapture)this).releaseComObjects();
		}
		
		// -1 marks stopped; setRate reads the previous value to re-apply the time when a stopped
		// MOVIE starts.
		rateState = -1;
		transportFlags = 64;					//stop command
		commandArray[4] = 7;
		commandArray[0] = 0;
		handleMovieTransport(getHandle(), commandArray, transportFlags);
	}
	
	/**
	 * Pauses playback.
	 */
	public void pause() {
		setRate(0.0f);
	}
	
	/**
	 * Sets the playback rate. Not all filters support all rates.
	 * @param rate playback rate (1.0f is the same as calling <code>play()</code>, 0 pauses)
	 */
	public void setRate(float rate) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Unsupported non-zero rates return silently; pausing with 0 always goes through.
		if(rate != 0 && !isRateSupported()) return;		
		
		int prevRateState = rateState;
		rateState = rate != 0 ? 1 : 0;
		transportFlags = 1;
		// Rate in thousandths, e.g. 1.5 gives 1500 and 0.25 gives 250.
		commandArray[0] = (int)(rate * 1000);
		
		int res;
		
		if((res = handleMovieTransport(getHandle(), commandArray, transportFlags)) < 0) {
			// -2 means the media refuses the rate; other negative values are HRESULTs.
			if(res == -2) throw new DSJException("Media does not support desired rate: "+String.valueOf(rate), DSJException.E_INVALID_PB_RATE);
			else if(res < 0) throw new DSJException("Failed to start graph: "+DSJException.hresultToHexString(res), res);
		} else {
			// Example at 25 fps: rate 2 gives 1000/50 = 20 ms, which is kept; rate 4 gives 10,
			// replaced by 32; rate 0.5 and a pause use the plain 40 ms.
			if(rate >= 1.0f) {
				frameIntervalMs = (int)(1000f / (getFrameRate() * rate));
			} else frameIntervalMs = (int)(1000f / getFrameRate());
			frameIntervalMs = frameIntervalMs < 20 ? 32 : frameIntervalMs > 100 ? 32 : frameIntervalMs;
		}
		if(prevRateState < 0 && type == MOVIE && waitForPreview) setTimeValue(getTime());
	}	
	
	/**
	 * Returns the transport state (-1 stopped, 0 paused, 1 running), not the playback rate.
	 */
	int getState() {
		return rateState;
	}
	
	/**
	 * Returns whether rate changes are supported, overridden by subclasses.
	 */
	boolean isRateSupported() { 
		return true;
	}
	
	boolean keepsTimeValue() {
		return false;
	}
	
	/**
	 * Sets the media time in milliseconds.
	 * @param time position in milliseconds
	 */
	public void setTimeValue(int time) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		// Valid range is 0 to getDuration() inclusive, in ms.
		if(time < 0 || time > getDuration()) throw new DSJException("Invalid time", DSJException.E_INVALID_ARG);
		int res;
		if((res = nativeSetTime(getHandle(), time)) < 0) throw new DSJException("Failed to set time "+DSJException.hresultToHexString(res), res);
	}
	
	/**
	 * Returns the media time in milliseconds.
	 */
	public int getTime() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		synchronized(getLock()) {
			// active is checked again under the lock because dispose releases the native graph
			// while holding the same lock; a caller that waited for it returns 0 instead of
			// reaching the released instance.
			if(!active) return 0;
			return nativeGetTime(getHandle());
		}
	}
	
	/**
	 * Returns the current playback rate.
	 */
	public float getRate() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		synchronized(getLock()) {
			if(!active) return 0;
			return nativeGetRate(getHandle());
		}
	}
		
	/**
	 * Steps frames.
	 * @param direction number / direction of frames to step
	 */
	public void step(int direction) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		transportFlags = 4;
		// transportFlags 4 sends the step count in commandArray[4]; in native mode update(handle)
		// follows on the native side.
		commandArray[4] = direction;
		handleMovieTransport(getHandle(), commandArray, transportFlags);
		if(nativeRender) update(getHandle());
	}
	
	/**
	 * Switches looping on or off (movie, editable and graph types only).
	 * @param loop <code>true</code> activates looping, <code>false</code> switches it off. 
	 */
	public void setLoop(boolean loop) throws DSJException {
		// Other types return silently, even when inactive.
		if(!(type == MOVIE || type == EDITABLE || type == GRAPH )) return;
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		loopEnabled = loop;
		nativeSetLooping(getHandle(), loopEnabled);
	}	
	
	/**
	 * Returns whether looping is activated.
	 */
	public boolean getLoop() {
		return loopEnabled;
	}
		
	/**
	 * Returns the media dimensions.
	 */
	public Dimension getMediaDimension() {
		// Anamorphic media report the coded width formatInfo[0], since refreshFormat may have
		// widened mediaWidth to the display aspect.
		return new Dimension(anamorphic ? formatInfo[0] : mediaWidth, mediaHeight);
	}
	
	/**
	 * Returns the playback buffer dimensions.
	 */
	public Dimension getDisplaySize() {
		return new Dimension(videoWidth, videoHeight);
	}
	
	/**
	 * Sets the view component bounds, keeping the aspect ratio if it is locked.
	 */
	public void setBounds(int x, int y, int width, int height) throws DSJException {
		// Windowed calls with the same bounds as last time return at once; in full screen every
		// call is processed and none is saved.
		if(!fullScreen) {
			if(x == savedBounds[0] && y == savedBounds[1] &&
					width == savedBounds[2] && height == savedBounds[3]) return;
		}
		synchronized(getLock()) {
			if(!active || audioOnly) return;
			// A zero width or height is ignored.
			if(width == 0 || height == 0) return;
			
			if(!fullScreen) { 
				savedBounds[0] = x;
				savedBounds[1] = y;
				savedBounds[2] = width;
				savedBounds[3] = height;
			}
			
			int res = 0;
			
			// Unlocked: the component takes exactly the requested bounds, and VMR7/EVR offsets are
			// measured once, while both are still 0.
			if(!aspectLocked) {	
				super.setBounds(x, y, width, height);
				if((vmr7 || evrMode) && offsetX == 0 && offsetY == 0) {
					try {
						offsetX = asComponent().getLocationOnScreen().x - findFrame(asComponent()).getLocationOnScreen().x;
						offsetY = asComponent().getLocationOnScreen().y - findFrame(asComponent()).getLocationOnScreen().y;
					} catch(Exception ne) {}
				}
				
				if(nativeRender || forceGdi || vmr9 || vmr7 || evrMode) setDestRect(getHandle(), x, y, width, height, offsetX, offsetY, displayFlags);
				boundsX = x;
				boundsY = y;
				boundsWidth = width;
				boundsHeight = height;
				if(hasFrameRect) frameRect.setRect(x, y, width, height);
			} else {
				// Locked: fit inside the requested box along the dimension that changed most.
				// Example: 640x480 video (1.333) into 800x400: width changed by 160, height by 80,
				// so width first gives height 600, too tall, so height 400 and width 533; the
				// video is then centred at x + 133.
				boundsWidth = width;
				boundsHeight = height;
				// scale along the dimension that changed most compared to the media size
				if((type == DVD && anamorphic) || Math.abs(width - videoWidth) > Math.abs(height - videoHeight)) {
					boundsWidth = width;
					// Anamorphic media use the media aspect, e.g. width 1024 at 16:9 gives height
					// 576.
					boundsHeight = anamorphic ? (int)(width / mediaAspectNum * mediaAspectDen) : (int)(width / aspectRatio);
					if(boundsHeight > height) {
						boundsHeight = height;
						boundsWidth = anamorphic ? (int)(height / mediaAspectDen * mediaAspectNum) : (int)(height * aspectRatio);						
					}
				} else {
					boundsHeight = height;
					boundsWidth = anamorphic ? (int)(height / mediaAspectDen * mediaAspectNum) : (int)(height * aspectRatio);
					if(boundsWidth > width) {
						boundsWidth = width;
						boundsHeight = anamorphic ? (int)(width / mediaAspectNum * mediaAspectDen) : (int)(width / aspectRatio);
					}
				}
				// The comparisons keep x and y when the fitted size exceeds the request.
				boundsX = boundsWidth > width ? x : x + (width - boundsWidth) / 2;
				boundsY = boundsHeight > height ? y : y + (height - boundsHeight) / 2;
				super.setBounds(boundsX, boundsY, boundsWidth, boundsHeight);
				// frameRect keeps the whole requested box, not the fitted video; handleMouseEvent
				// overwrites it with the on-screen bounds before use.
				if(hasFrameRect) {
					frameRect.setRect(x, y, width, height);
				}
				
				if(vmr7 || evrMode) {
					Frame fr;
					Component comp = null;
					try {
						fr = findFrame(asComponent());
					
						// In a BorderLayout frame with other children the vertical offset is
						// measured from the topmost child instead of the frame; failures to read
						// screen locations leave the old offsets.
						if(fr.getLayout() instanceof BorderLayout && fr.getComponentCount() > 1) {
							comp = asComponent();
							// topmost component in the frame determines the vertical offset
							for(int i = 0; i < fr.getComponentCount(); i++)
								if(fr.getComponent(i).getLocationOnScreen().y < comp.getLocationOnScreen().y)
									comp = fr.getComponent(i);
							if(!comp.equals(this)) {
								offsetX = asComponent().getLocationOnScreen().x - fr.getLocationOnScreen().x;
								offsetY = asComponent().getLocationOnScreen().y - comp.getLocationOnScreen().y; 
							} else {
								offsetX = asComponent().getLocationOnScreen().x - fr.getLocationOnScreen().x;
								offsetY = asComponent().getLocationOnScreen().y - fr.getLocationOnScreen().y;
							}
						} else {
							offsetX = asComponent().getLocationOnScreen().x - fr.getLocationOnScreen().x;
							offsetY = asComponent().getLocationOnScreen().y - fr.getLocationOnScreen().y;
						}
					} catch(Exception ee) {}
					
					// destX and destY place the video relative to the requested box, adding the
					// frame offset when it is smaller than the box position; at position 0 the
					// offset is used whenever it exceeds the fitted position.
					destX = boundsX - x + (offsetX < x ? offsetX : 0);
					destY = boundsY - y + (offsetY < y ? offsetY : 0); 
					if(x == 0 && offsetX > boundsX) destX = offsetX;
					if(y == 0 && offsetY > boundsY) destY = offsetY;	
					res = setDestRect(getHandle(), destX, destY, boundsWidth, boundsHeight, offsetX, offsetY, displayFlags);
				} else if(nativeRender || forceGdi || vmr9) {
					res = setDestRect(getHandle(), boundsX, boundsY, boundsWidth, boundsHeight, offsetX, offsetY, displayFlags);
				}				
			
				// On a negative result GRAPH_ERROR -5000 goes out on a new thread and the renderer
				// controls are not told of the new size.
				if(res < 0) {	
					DSJUtils.logln(5, "setBounds: error on resizeing: "+DSJException.hresultToHexString(res));
					dispatchEvent(-5000, GRAPH_ERROR, ONESHOT);
					return;
				}
				
				// Decided from os.name on every call; on other systems native mode repaints at
				// once through update(Graphics), which returns early while repaints are ignored.
				boolean vista = System.getProperty("os.name").indexOf("Vista") != -1 || System.getProperty("os.name").toLowerCase().indexOf("windows 7") != -1;
				if(nativeRender && !vista) update(getGraphics());
				if(rendererControls != null) 
					rendererControls.displayResized(boundsX, boundsY, boundsWidth, boundsHeight);
			}
		}
	}
	
	/**
	 * Reestablishes the playback canvas when the component is added to a container.
	 */
	public void addNotify() throws DSJException {
		// super.addNotify creates the peer before any native setup uses the window.
		super.addNotify();
		if(audioOnly) return;
		// A connected sink whose flags lack bit 0 keeps the view inactive; connectSink pauses the
		// render thread for the same case.
		if(sink != null && (sink.flags & 1) == 0) return;
		if(nativeRender) { 			
			if(renderThread == null) 	return;
			// Native mode re-added after the first time: the destination is reset to the full
			// video size and the render thread resumed, skipping the setup below.
			if(addedOnce) {	
				setDestRect(getHandle(), 0, 0, videoWidth, videoHeight, this.offsetX, offsetY, displayFlags);
				renderThread.setRunning(true);
				return;
			}
		}
		if(vmr9 || vmr7 || evrMode) {
			// The first attach in VMR9 mode creates the ABGR frame buffer that getImage fills.
			if(vmr9 && !addedOnce) {
				try { 
					frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_4BYTE_ABGR);
					DataBufferByte buf = (DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer();
					pixelBytes = buf.getData();
				} catch(Exception ne) {}
			}
			// 200 ms pause before setupVMR, which gets the title of the enclosing Frame; a failure
			// there disposes the graph and throws.
			try {Thread.currentThread().sleep(200);} catch(Exception ie) {}
			int res = 0;
			if((res = setupVMR(getHandle(), getWindowTitle(this), fullScreen ? fullScreenWidth : videoWidth, fullScreen ? fullScreenHeight :  videoHeight)) < 0) {
				dispose();
				throw new DSJException("Could not set up VMR "+DSJException.hresultToHexString(res), res);
			}
			// In full screen the computed full screen rectangle is applied through setBounds.
			if(!fullScreen) {
				try {
					int x = asComponent().getLocationOnScreen().x;
					int frameX = findFrame(asComponent()).getLocationOnScreen().x;
					int y = asComponent().getLocationOnScreen().y;
				} catch (Exception e) {}
			} else setBounds(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);
			// VMR9 movies re-apply the time after setup.
			if(vmr9 && type == MOVIE) {
				try {setTimeValue(getTime());} catch (Exception ie) {}
			}
		}
		addedOnce = true;
		try {
			// Without a render thread this throws and is ignored.
			if((nativeRender || d3d9) && renderThread.isPausedFor(renderThread)) renderThread.setRunning(true);
		} catch (Exception re) {}
	}
	
	/**
	 * Pauses rendering when the component is removed from its container.
	 */
	public void removeNotify() {
		try {
			// Without a render thread the exception is ignored.
			renderThread.setRunning(false);	
		} catch (Exception ne) {}
		// Native window modes, with no Java buffer, get a -1 destination rectangle before the peer
		// goes away.
		if(active && (outFlags & 0xe) == 0) {
			setDestRect(getHandle(), -1, -1, -1, -1, 0, 0, displayFlags);
		}
		super.removeNotify();
	}
	
	/**
	 * Re-fetches the video format.
	 */
	final int refreshFormat() throws DSJException {
		// res holds the flags the native side actually delivers.
		int res = getFormatInfo(getHandle(), formatInfo);
		// Raw YUV was asked for but is not delivered: outFlags becomes res, GRAPH_ERROR -34 is
		// sent on the dispatch thread, and raw reading is switched off.
		if(transparentRead && (res & YUV) == 0) {
			outFlags = res;
			dispatchSimpleEvent(-34, GRAPH_ERROR);
			transparentRead = false;
		}
		// Width -1 signals no connected sink; the graph is marked released and disposed before
		// throwing.
		if(formatInfo[0] == -1) {
			released = true;
			dispose();
			throw new DSJException("Sink not connected, can't run this graph", DSJException.E_SINK_CONNECT);
		}
		
		videoWidth = formatInfo[0];
		videoHeight = formatInfo[1];
		
		// A DSGraph fed from a Java video source takes width and height from its format block
		// (2-byte values at offsets 12 and 14) for format type 0, or widens the width by the
		// extended aspect fields for type 3; any failure keeps the native values.
		if(this instanceof DSGraph && ((DSGraph)this).getSource() != null) {
			try {
				CompressedJavaSource csc;
				if((csc = ((DSGraph)this).getSource().getSourceFilter(DSMediaType.MT_VIDEO)) != null) {
					if(csc.getMediaType().getFormatType() == 0) {
						int width = DSJUtils.readInt(csc.getMediaType().getFormatBlock(), 12, 2);
						int height = DSJUtils.readInt(csc.getMediaType().getFormatBlock(), 14, 2);
						if(width > 0 && width != videoWidth) {
							videoWidth = width;
							float f = width / (float)(height > 0 ? height : videoHeight);
							// A ratio between 1.7 and 1.8, e.g. 1280/720 = 1.78, is recorded as
							// 16:9.
							if(f > 1.7f && f < 1.8f) {
								formatInfo[5] = 16;
								formatInfo[6] = 9;
							}
						}
						if(height > 0 && height != videoHeight) videoHeight = height;
					} else if(csc.getMediaType().getFormatType() == 3) {
						int aw = csc.getMediaType().getExtendedField(DSMediaType.VX_ASPECT_X);
						int ah = csc.getMediaType().getExtendedField(DSMediaType.VX_ASPECT_Y);				
						if(aw > 0  && ah > 0) {
							// Example: width 720 with aspect fields 16 and 9 becomes 1280; a
							// vertical field of 11 is stored as 9.
							videoWidth = (int)(videoWidth * (aw / (float)ah));
							formatInfo[5] = aw;
							formatInfo[6] = ah == 11 ? 9 : ah;
						}
					}
				}
			} catch(Exception e) {}
		}
		if(formatInfo[5] > 0 && formatInfo[6] > 0) {
			mediaAspectNum = formatInfo[5];
			mediaAspectDen = formatInfo[6];
			// Anamorphic native-window output takes its width from the height: 576 at 16:9 gives
			// 1024.
			if(anamorphic && (outFlags & 0xe) == 0) {
				videoWidth = (int)(videoHeight / mediaAspectDen * mediaAspectNum);
			}
		} else {
			// Without aspect fields the ratio is guessed: below 1.35, e.g. 720x576 = 1.25, gives
			// 4:3, above 1.7 gives 16:9, and in between the previous values stay. A height of 0
			// makes the ratio infinite and thus 16:9.
			if(videoWidth / (float)videoHeight < 1.35) {
				mediaAspectNum = 4.0f;
				mediaAspectDen = 3.0f;
			} else if(videoWidth / (float)videoHeight > 1.7f) {
				mediaAspectNum = 16.0f;
				mediaAspectDen = 9.0f;
			} 
		}
		// The media size takes the adjusted sizes.
		this.mediaWidth = this.videoWidth;
		this.mediaHeight = this.videoHeight;
		
		return res;
	}
	
	/**
	 * Returns the YUV format in use, -1 if the graph does not deliver YUV.
	 */
	public int getYUVType() {
		// formatInfo[7] is only reported while YUV output is in use.
		if((getOutFlags() & YUV) != 0)
			return formatInfo[7];
		return -1;
	}
	
	public Dimension getMinimumSize() {
		return new Dimension(1, 1);
	}
	
	/**
	 * Sets the value returned by getPreferredSize() (does not resize the view component).
	 */
	public void setPreferredSize(Dimension dim) {
		// Only the values getPreferredSize reports change; without a RenderPanel the forwarding
		// call throws and is ignored.
		prefWidth = (int)dim.getWidth();
		prefHeight = (int)dim.getHeight();
		try {
			renderPanel.setPreferredSize(dim);
		} catch (Exception he) {}
	}
	
	/**
	 * Returns the preferred size of the playback component.
	 */
	public Dimension getPreferredSize() {
		// Java drawing modes delegate to the RenderPanel, which reports the same
		// prefWidth/prefHeight or media size.
		if(!audioOnly && (getOutFlags() & 0xe) != 0) return renderPanel.getPreferredSize();
		
		Dimension d;
		if(!fullScreen) d = new Dimension(prefWidth <= 0 ? mediaWidth : prefWidth, prefHeight <= 0 ? mediaHeight : prefHeight);
		else d = super.getPreferredSize();
		return d;
	}	

	/**
	 * Returns the bit depth of the video image.
	 */
	public int getBitDepth() {
		return formatInfo[2];	
	}

	/**
	 * Returns the size of one frame in bytes.
	 */
	public int getDataSize() {
		// E.g. 640*480*(24/8) = 921600 bytes; the depth is divided by 8 first in integer math, so
		// 12 bits count as 1 byte per pixel.
		return videoWidth * videoHeight * (formatInfo[2] / 8);
	}

	/**
	 * Returns the duration in milliseconds.
	 */
	public int getDuration() {
		return (int)movieInfo[0];
	}

	/**
	 * Returns the frame rate of the media, 25 if it can not be determined.
	 */
	public float getFrameRate() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Fetched once; a negative native result is replaced by 25, which is cached too until
		// resetFrameRate.
		if(frameRateCache < 0) frameRateCache = nativeGetFrameRate(getHandle());
		if(frameRateCache < 0) frameRateCache = 25;
		return frameRateCache;
	}
	
	/**
	 * Invalidates the cached frame rate.
	 */
	final void resetFrameRate() {
		frameRateCache = -1;
	}
	
	/**
	 * Returns the effective frame rate.
	 */
	public float getEffectiveFrameRate() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		return nativeGetEffectiveFrameRate(getHandle());
	}
	
	/**
	 * Sets the audio volume (values at or below 0.05 are raised to 0.05).
	 */
	public void setVolume(float volume) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Volume 0..1 maps linearly to -10000..0: 0.5 sends -5000, and the 0.05 floor sends about
		// -9500.
		if(volume <= 0.05) volume = 0.05f;
		this.volume = volume;
		int res;
		if((res = 	nativeSetVolume(getHandle(), 0, (int)(volume * 10000 - 10000))) < -10000) {
			throw new DSJException("Failed to set volume - "+DSJException.hresultToHexString(res), res);
		}
	}
	
	/**
	 * Mutes audio.
	 */
	final void muteVolume(float volume) {
		// Sends -10000, the bottom of the scale setVolume uses, leaving the stored volume
		// unchanged.
		nativeSetVolume(getHandle(), 0, -10000);
	}
	
	/**
	 * Returns the audio volume.
	 */
	public float getVolume() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long l;
		if((l = nativeGetVolume(getHandle(), 0)) < -10000) throw new DSJException("Failed to get volume - "+DSJException.hresultToHexString((int)l), (int)l);
		// Inverse of setVolume: -5000 reads as 0.5.
		return (l + 10000) / 10000f;
	}
	
	/**
	 * Sets the audio balance.
	 */
	public void setPan(float pan) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		int res;
		// Pan scaled by 10000, e.g. -0.5 sends -5000; results below -10000 are errors.
		if ((res = nativeSetVolume(getHandle(), 1, (int)(pan * 10000))) < -10000) {
			throw new DSJException("Failed to set pan - "+DSJException.hresultToHexString(res), res);
		}
	}
	
	/**
	 * Returns the audio balance.
	 */
	public float getPan() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		long l;
		if ((l = nativeGetVolume(getHandle(), 1)) < -10000) {
			throw new DSJException("Failed to get pan - "+DSJException.hresultToHexString((int)l), (int)l);
		}
		return l / 10000f;
	}
	
	/**
	 * Queries the seeking capabilities of the media.
	 * @param caps capability bits
	 */
	public boolean queryCapability(int caps) {
		// True when any, not all, of the requested bits are set.
		if((movieInfo[7] & caps) != 0) return true;
		return false;
	}
	
	/**
	 * Releases the graph and all objects associated with it. The instance can not be used afterwards.
	 */
	public void dispose() {
		// A cleared handle makes a repeated call return here.
		if(getHandle() == -1) return;
		// CAPTURE and DV first suspend events, remove the sink and wait 500 ms; other types only
		// mark the sink disconnected.
		if(sink != null) {
			sink.connected = false;
			if(type == CAPTURE || type == DV) {
				setSuspended(true);
				removeSink();
				try {Thread.currentThread().sleep(500);} catch (InterruptedException ie) {}
			}
		}
		
		// AWT repaints are switched off before teardown so no paint reaches the native side.
		if(nativeRender || d3d9) setIgnoreRepaint(true);

		// Clearing active first makes getTime and getRate return 0 under the lock, ends
		// DispatchThread's loop and lets a waiting render thread leave its pause.
		active = false;
		started = false;
		// A paused render thread is woken so it sees started false and ends.
		if(renderThread != null && renderThread.isPausedFor(renderThread)) {
			renderThread.setRunning(true);
		}
				
		// A second call repeats the steps above but stops here.
		if(disposed) return;
		
    	DSJUtils.logln(2, "\nJava - dispose(): "+getHandle()+"  "+Thread.currentThread());
    	// CLOSING goes to listeners on the calling thread before anything is released.
    	dispatchEvent(-1, CLOSING, CALLER);	
    	releaseComObjects();
		disposed = true;
		
		boolean rendererReleased = false;

		try {if(hasAudioStream && audioStream != null) audioStream.closeStream();} catch (Exception ne) {}
		
    	try {
    		// Native canvases are hidden, disabled and renamed "-1"; J2D hides its RenderPanel.
    		if(nativeRender && !audioOnly && !headless) {
    			setVisible(false); 
    			setName("-1");
				setEnabled(false);
				try {getGraphics().dispose();} catch(Exception ne) {}
    		} else if(javaAutoDraw) {
    			try {
    				renderPanel.setVisible(false);
    				renderPanel.getGraphics().dispose();
    			}
    			catch(Exception ne) {}
    		}
    	} catch (Exception ne) {}
    	
    	// The cast fails for a plain BufferedImage and is ignored.
    	try { if(frameImage != null) ((PixelBuffer)frameImage).release();} catch(Exception ue) {}
    	// Stopping runs under the lock, so time and rate queries wait for it.
    	synchronized(getLock()) {
        	rateState = -1;
	    	setWaiting(true);
	    	renderedOnce = false;
	    	closePropertyPages();
	    	stopDS(getHandle());
    	}
    	
    	try {
	    	if(!released && !audioOnly && !headless) {
				// When the low five flag bits are below 4, waits up to 10 × 5 ms for a render
				// pass, since renderedOnce was just cleared.
				if((getOutFlags() & 0x1f) < 4) {
					// give the render thread a moment to finish its current pass
					int timeout = 0;
					while(!renderedOnce && timeout < 10) {Thread.currentThread().sleep(5); timeout++;}
				}
				
				// The view component leaves its parent; rendererReleased prevents a second removal
				// at the end.
				if(null != (asComponent()).getParent()) {
					(asComponent()).getParent().remove(asComponent());
					if(nativeRender) super.removeNotify();
					else if(renderPanel != null) renderPanel.removeNotify();
					rendererReleased = true;
				}
	    	}
    	} catch(Exception fe) {}
    	
    	synchronized(getLock()) {
	    	// Native release under the lock; released then stops DispatchThread and render thread
	    	// waits.
	    	releaseGraph(getHandle(), false, DSEnvironment.getEnvironmentFlags());	
	    	
	    	released = true;
	    	
	    	try {
	    		// Only with both OVERLAY and MOUSE_ENABLED are all mouse and motion listeners
	    		// removed from the view component.
	    		if((getOutFlags() & (OVERLAY | MOUSE_ENABLED)) == (OVERLAY | MOUSE_ENABLED)) {
	    			while((asComponent()).getMouseListeners().length > 0) (asComponent()).removeMouseListener(asComponent().getMouseListeners()[0]);
	    			while((asComponent()).getMouseMotionListeners().length > 0) (asComponent()).removeMouseMotionListener(asComponent().getMouseMotionListeners()[0]);
	    		}
	    	} catch(Exception ke) {}
    					
	    	DSEnvironment.unregisterGraph(this);
	    	
	    	// Clears the dispatch queue and wakes the thread so it can end.
	    	if(dispatchThread != null) dispatchThread.shutdown();
	    	if(frameImage != null) {
	    		frameImage.flush();
	    		pixelBytes = null;
				try { ((PixelBuffer)frameImage).release(); } catch(Exception ue) {}
	    	}
	    	// The handle is cleared only after the last native call.
	    	clearHandle();
	    	
	    	// CLOSED is the last event listeners receive; the list is emptied right after.
	    	dispatchEvent(-1, CLOSED, CALLER);	
	    	listeners.removeAllElements();	    	
    	}
    	
    	// If the component was not removed above, e.g. in headless mode, removal is tried again,
    	// ignoring errors.
    	if(!rendererReleased) {
	    	try {
				(asComponent()).getParent().remove(asComponent());
			} catch(Exception fe) {}
    	}
    	
    	onDisposed();
    }
	
	/**
	 * Hook for subclasses, called at the end of dispose.
	 */
	void onDisposed() {}
	
	/**
	 * Clears the handle.
	 */
	void clearHandle() {
		handle = -1;
	}
		
	/**
	 * Releases the graph when the JVM exits.
	 */
    final void disposeOnExit() {
    	// Same sink handling as dispose, without the 500 ms wait.
    	if(sink != null) {
			sink.connected = false;
			if(type == CAPTURE || type == DV) {	
				setSuspended(true);
				removeSink();
			}
		}  
			
		// Only an active, not yet disposed graph with a handle is released at exit.
		if(getHandle()== -1 || !active || disposed) return;
		DSJUtils.logln(2, "dispose on jvm exit");

		if(nativeRender || d3d9) setIgnoreRepaint(true);

		// Native mode stops unless both YUV and YUV_ORG are set, D3D9 stops only MOVIE graphs, and
		// every other mode stops; mapped pixel buffers are released.
		if(nativeRender) {
			if((outFlags & (YUV | YUV_ORG)) != (YUV | YUV_ORG)) stop();
			if(frameImage != null) ((PixelBuffer)frameImage).release();
		} else if(d3d9) {
			if(type == MOVIE) stop(); 
			if(frameImage != null ) ((PixelBuffer)frameImage).release();
		} else stop();

		active = false;
		started = false;
		if(renderThread != null && renderThread.isPausedFor(renderThread)) {
			renderThread.setRunning(true);
		}
		if(disposed) return;
	
		releaseComObjects();
		disposed = true;
		
    	dispatchEvent(-1, CLOSING, CALLER);

		try {if(hasAudioStream && audioStream != null) audioStream.closeStream();} catch (Exception ne) {}
		
		// setWaiting is a subclass hook, empty in this class; the 100 ms pause precedes the native
		// stop.
		setWaiting(true);
		try {Thread.currentThread().sleep(100);} catch (Exception ie) {}
		synchronized(getLock()) {
	    	closePropertyPages();
	    	stopDS(getHandle());
	    	// releaseGraph is told it runs at JVM exit; unlike dispose, this path does not
	    	// unregister the graph or clear the handle.
	    	releaseGraph(getHandle(), true, DSEnvironment.getEnvironmentFlags());
		}
    	if(dispatchThread != null) dispatchThread.shutdown();
    	dispatchEvent(-1, CLOSED, CALLER);	
    	listeners.removeAllElements();
    	
    	onDisposed();
    }
   
    /**
     * Empty here; dispose, disposeOnExit and connectSink call it so subclasses can react.
     */
    void setWaiting(boolean wait) {}
    
    /**
     * Releases cached filters and registered COM objects.
     */
    private void releaseComObjects() {
    	// Each cached filter is detached with -1; a failing entry is skipped so the rest are still
    	// released, and both lists are emptied.
    	if(filterCache != null) {
    		for(int i = 0; i < filterCache.size(); i++) {
    			try {
    				((DSFilter)filterCache.get(i)).detach(-1);
    			} catch(Exception ee) {}
    		}
    		filterCache.removeAllElements();
    	}
    	
		if(comObjects != null) {
			for(int i = 0; i < comObjects.size(); i++) {
				try {
					((COMObject)comObjects.get(i)).release();	
				} catch(Exception e) {}
			}
			comObjects.removeAllElements();
		}
	}
    
    /**
     * Closes open property pages.
     */
    private void closePropertyPages() {
    	if(propertyPages != null) {
			// Entries are removed before the cast, so a non-filter entry is dropped without
			// closing anything.
			while(propertyPages.size() > 0) {
				 try {((DSFilter)propertyPages.remove(0)).closePropPage();} catch (ClassCastException ce) {}
			}
		}
    }
    
    /**
	 * Registers / deregisters an open property page.
	 * @param cmd -1 = remove, else add
	 * @param technModus unused
	 * @param tech property page owner
	 */
    final void trackPropertyPage(int cmd, int technModus, Object tech) {
    	try {
	    	// Removing before any page was tracked throws on the null list and is ignored.
	    	if(cmd == -1) {
	    		propertyPages.remove(tech);
	    	} else {
				if(propertyPages == null) {
					propertyPages = new Vector();
				}
				propertyPages.add(tech);
			}
    	} catch(Exception ae) {}
    }
    
    /**
     * Registers a COM object to be released when the graph is disposed.
     * @param obj object to release on dispose
     */
    public void register(COMObject obj) {
    	// Duplicates, by equals, are ignored so each object is released once.
    	if(comObjects != null && comObjects.contains(obj)) return;
    	
    	if(comObjects == null) comObjects = new Vector();
    	comObjects.add(obj);
    }
    
    /**
	 * Switches to full screen.
	 * @param device graphics device - if null, the default device is used.
	 * @param mode options (bit 0 off = letterbox scaling, bit 1 = filled borders, upper bits = background color)
	 */
    public synchronized void goFullScreen(GraphicsDevice device, int mode) {
    	
    	if(!active || headless || audioOnly || fullScreen) return; 
    	// Playback state is remembered and restored at the end; DVDs and WMV3 or WM9_ASF movies
    	// are not paused meanwhile.
    	boolean play = getRate() != 0;
    	boolean letterBox = (mode & 0x01) == 0;
    	if(!(this instanceof DSDvd) &&
			  	!(type == MOVIE && (((DSMovie)this).getStreamType().equalsIgnoreCase("WM9_ASF") ||
				  					((DSMovie)this).getVideoCodec().equalsIgnoreCase("WMV3")))) {
			setRate(0);
    	}
    	
    	try {        	
        	// setPausedFor always marks the thread paused; it stops at its next pause check and is
        	// resumed at the end.
        	renderThread.setPausedFor(renderThread, true);
    	} catch(NullPointerException ne) {}
    	
    	// The parent is saved so leaveFullScreen can re-add the component.
    	savedParent = asComponent().getParent();
    	
    	if(nativeRender || forceGdi || vmr9 || vmr7 || d3d9 || evrMode) {
    		nativeGoFullScreen(getHandle(), asComponent());
    	}
    	
    	// VMR7 and EVR leave window handling to the native side: only an escape key listener is
    	// added, and EVR also gets a frame 4 pixels wider and 1 taller than the screen with an
    	// invisible cursor. This path returns without setting displayFlags bit 2 or resuming the
    	// render thread.
    	if(vmr7 || evrMode) {
    		fullScreen = true; 
    		
    		final DSFiltergraph gr = this;
    		KeyAdapter ka = new KeyAdapter() {
    			public final void keyPressed(KeyEvent ke) {
    				if(ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
    					if(gr.fullScreen) 		gr.leaveFullScreen();
    				}
    			}
    		};
	    	addKeyListener(ka);
	    	
	    	if(evrMode) {
	    		fullScreenDevice = device == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : device;
	
	    		fullScreenFrame = new Frame(fullScreenDevice.getDefaultConfiguration());
	
		    	fullScreenFrame.setSize(new Dimension((int)(fullScreenDevice.getDefaultConfiguration().getBounds().getWidth()+4),
		    			(int)(fullScreenDevice.getDefaultConfiguration().getBounds().getHeight()+1)));			
		    	fullScreenFrame.setPreferredSize(new Dimension((int)(fullScreenDevice.getDefaultConfiguration().getBounds().getWidth()+4),
		    			(int)(fullScreenDevice.getDefaultConfiguration().getBounds().getHeight()+1)));	    		
		    	
		    	fullScreenFrame.pack();    		
		    	fullScreenFrame.setVisible(true);			    
		    	
		    	// invisible cursor
		    	Image im = loadImage("img/spacer.gif");
		    	Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(0, 0), "no");
		    	fullScreenFrame.pack();    		
	    		fullScreenFrame.setCursor(cursor);
		    	fullScreenFrame.addKeyListener(ka);
		    	setCursor(cursor);		    	
		    	fullScreenFrame.setVisible(true);	 
	    	}  	
	    	
    		if(play) setRate(1.0f);
    				    	
    		dispatchSimpleEvent(-1, ENTER_FS);  
    		
    		return;
    	}
		
    	fullScreen = true; 		    	
		
    	fullScreenDevice = device == null ? GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice() : device;

    	GraphicsConfiguration gc = fullScreenDevice.getDefaultConfiguration();
    	fullScreenFrame = new Frame(gc);
    	fullScreenFrame.setLayout(new BorderLayout());
    	// Bits 8 and up of mode give the bar color: mode 0x00FF0002 means green bars (0x00FF00),
    	// filled (bit 1 set) and letterboxed (bit 0 clear).
    	Color bgColor = new Color(mode >> 8);
    	fullScreenFrame.setBackground(bgColor);
    	int screenWidth = (int)gc.getBounds().getWidth();
    	int screenHeight = (int)gc.getBounds().getHeight();
    	int screenX = fullScreenFrame.getX();
    	fullScreenFrame.getY();
    	
    	// Letterboxing scales to the screen width, otherwise the media size is kept. Example:
    	// 640x480 on 1920x1080: height 480*3 = 1440 is too tall, so height 1080 and width 1440,
    	// centred at x 240.
    	fullScreenWidth = letterBox ? screenWidth : mediaWidth;
    	fullScreenHeight = 0;
    	    	
    	// With an equal aspect the height uses the default toolkit's screen width; anamorphic
    	// media take the height from the width and the media aspect, e.g. 1920 at 16:9 gives 1080.
    	if(!anamorphic) {
    		if(mediaWidth / (float)mediaHeight == screenWidth / (float)screenHeight) {			// same aspect, just scale
    			fullScreenHeight = letterBox ? (int)(mediaHeight * Toolkit.getDefaultToolkit().getScreenSize().getWidth() / (float)mediaWidth) : mediaHeight;
    		} else fullScreenHeight = letterBox ? (int)(mediaHeight * (fullScreenWidth / (float)mediaWidth)) : mediaHeight;
    		
    		if(fullScreenHeight > screenHeight) {
    			fullScreenHeight = screenHeight;
        		fullScreenWidth = (int)(mediaWidth * (fullScreenHeight / (float)mediaHeight));
    		}  
    	} else fullScreenHeight = (int) (fullScreenWidth / mediaAspectNum * mediaAspectDen);
    	
    	// The frame is made 4 pixels wider and 1 taller than the screen.
    	fullScreenFrame.setSize(new Dimension(screenWidth+4, screenHeight+1));	
    	fullScreenFrame.setBounds(screenX, 0, screenWidth + 4, screenHeight + 1);
    	
    	// Centred: e.g. height 810 on a 1080 screen gives y 135.
    	fullScreenY = (screenHeight - fullScreenHeight) / 2;
    	fullScreenX = screenX + (screenWidth - fullScreenWidth) / 2;
    	
    	// Native modes get the rectangle through setDestRect, Java modes through the RenderPanel's
    	// dimensions.
    	if(nativeRender || forceGdi || vmr9 || vmr7 || d3d9 || evrMode) {
        	setDestRect(getHandle(), fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight, 0, 0, displayFlags);
    	}
    	else renderPanel.setDimensions(fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight);

    	asComponent().setSize(new Dimension(fullScreenWidth, fullScreenHeight));
    	
    	// Free vertical space is split into north and south bars of half each: filled JPanels in
    	// the bar color when bit 1 is set, invisible rigid areas otherwise; the side bars below
    	// add 2 pixels each.
    	if(screenHeight - fullScreenHeight > 0) {
    		if((mode & 2) != 0) {
    			JPanel lb = new JPanel();
    			lb.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight)/  2));
    			lb.setBackground(bgColor);
    			fullScreenFrame.add(BorderLayout.NORTH, lb);
    			lb = new JPanel();
    			lb.setPreferredSize(new Dimension(screenWidth, (screenHeight - fullScreenHeight)/  2));
    			lb.setBackground(bgColor);
    			fullScreenFrame.add(BorderLayout.SOUTH, lb);
    		} else {
    			fullScreenFrame.add(BorderLayout.NORTH, Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2)));
    			fullScreenFrame.add(BorderLayout.SOUTH, Box.createRigidArea(new Dimension(screenWidth, (screenHeight - fullScreenHeight) / 2)));
    		}
    	}
    	
		fullScreenFrame.add(BorderLayout.CENTER, asComponent());
		
    	if(screenWidth - fullScreenWidth > 0) {
    		if((mode & 2) != 0) {
    			JPanel lb = new JPanel();
    			lb.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
    			lb.setBackground(bgColor);
    			fullScreenFrame.add(BorderLayout.WEST, lb);
    			lb = new JPanel();
    			lb.setPreferredSize(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight));
    			lb.setBackground(bgColor);
    			fullScreenFrame.add(BorderLayout.EAST, lb);
    		} else {
    			fullScreenFrame.add(BorderLayout.WEST, Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
    			fullScreenFrame.add(BorderLayout.EAST, Box.createRigidArea(new Dimension((screenWidth - fullScreenWidth) / 2 + 2, fullScreenHeight)));
    		}
    	}
    	
    	// Must happen before pack and setVisible, since AWT refuses it once the frame is
    	// displayable.
    	fullScreenFrame.setUndecorated(true);
    	
    	// escape key leaves full screen
    	if(keyDispatcher == null) keyDispatcher = new FullScreenKeyDispatcher();
    	// The same dispatcher is reused and removes itself when escape leaves full screen.
    	KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
    	
    	// invisible cursor
    	Image im = loadImage("img/spacer.gif");    	
    	Cursor cursor = Toolkit.getDefaultToolkit().createCustomCursor(im, new Point(0, 0), "no");
    	
    	fullScreenFrame.setCursor(cursor);
    	
    	fullScreenFrame.pack();
    	
    	fullScreenFrame.setVisible(true);   
    	
    	if(play) setRate(1.0f);
    	
		dispatchSimpleEvent(-1, ENTER_FS);
		
		try {renderThread.setRunning(true);}
		catch(NullPointerException ne) {}	
		
		// Bit 16 is ORed into x when the renderer controls are told of the full screen size.
		if(nativeRender && rendererControls != null) 
			rendererControls.displayResized(fullScreenX | 0x10000, fullScreenY, fullScreenWidth, fullScreenHeight);
		
		// Bit 2 marks full screen for native drawing; leaveFullScreen clears it again.
		displayFlags |= 0x4;
    }
    
    /**
     * Returns from full screen.
     */
	public synchronized void leaveFullScreen() {	
		if(!fullScreen || !active) return; 

		// Modes that render through the render thread pause it while the component moves.
		if(!javaPoll && !modeThree && !vmr9 && !vmr7 && !evrMode)  {	
			renderThread.setRunning(false);
		}
		boolean play = getRate() != 0;
			
		// VMR7/EVR: the native side restores the window, and the EVR frame is hidden now and
		// disposed later on the event thread. setBounds runs while fullScreen is still set, so the
		// saved bounds are applied without being compared or overwritten.
		if(vmr7 || evrMode) {
			
			nativeLeaveFullScreen(getHandle(), asComponent());
			if(evrMode) {				
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				fullScreenFrame.setVisible(false);
				Runnable disposeFrame = new Runnable() {
					public final void run() {
						getFullScreenFrame(DSFiltergraph.this).dispose();  		
					}
				};
				SwingUtilities.invokeLater(disposeFrame);
			}
			setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
			fullScreen = false;
			if(play) setRate(1.0f);
			return;
		}
		
		try {
			fullScreenFrame.setVisible(false);
			// VMR9 clears the flag before re-adding, so setBounds calls during re-layout are
			// treated as windowed and saved; other modes clear it afterwards.
			if(vmr9) fullScreen = false;
			if(savedParent != null)  {				
				try {
					// In J2D mode the component is the RenderPanel, whose setPreferredSize stores
					// the graph's preferred size.
					if(!javaAutoDraw) asComponent().setSize(new Dimension(savedBounds[2], savedBounds[3]));
					else ((RenderPanel)asComponent()).setPreferredSize(new Dimension(savedBounds[2], savedBounds[3]));
					asComponent().setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
					savedParent.add(asComponent());
					if(vmr9 && anamorphic) findFrame(asComponent()).pack();
				} catch(Exception fe) {}
			}
			if(nativeRender || forceGdi || vmr9 || d3d9) nativeLeaveFullScreen(getHandle(), asComponent());
			
			fullScreen = false;
			dispatchSimpleEvent(-1, EXIT_FS);
			if(play) setRate(1.0f);
			displayFlags &= 0xfffb;
			
		} catch(Exception fe) {}	
		
		// Resumed for all modes except javaPoll, modeThree and VMR9.
		if(!javaPoll && !modeThree && !vmr9) renderThread.setRunning(true);	
	
		Runnable disposeFrame = new Runnable() {
			public final void run() {
				getFullScreenFrame(DSFiltergraph.this).dispose();  		
			}
		};
		// Disposal is deferred to the event thread, after the frame has been hidden.
		SwingUtilities.invokeLater(disposeFrame);  
	}
	
	/**
	 * Returns the full screen window.
	 */
	public Frame getFullScreenWindow() {
		return fullScreenFrame;
	}
	
	/**
	 * Logs the filters in the graph.
	 * @param connections <code>true</code> to also dump the filters' connections
	 */
	public void dumpGraph(boolean connections) {
		DSFilter filters[] = null;
		
		if((filters = listFilters()) == null) return;
		for(int i = 0; i < filters.length; i++) {
			try {
				DSJUtils.logln(i + ": " + filters[i].getName());
				if(connections) {
					filters[i].dumpConnections();
				}
			} catch(Exception ne) {}
		}
	}
	
	/**
	 * Lists the filters in the graph.
	 * @return DSFilter[] (Null Renderers excluded), <code>null</code> if the filters can not be read
	 */
	public DSFilter[] listFilters() throws DSJException {
		// GRAPH graphs may be listed while inactive.
		if(!active && type != GRAPH) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		Vector list = new Vector();
		// Native code fills the list with three strings per filter: name, pointer and pin name.
		if(getFilters(getHandle(), list) == false) return null;
		if(filterCache == null) filterCache = new Vector();
		
		DSFilter[] filters;
		int size = 0;
		// Array size is the count of strings other than "Null Renderer" divided by 3. Example: 9
		// strings with one "Null Renderer" name give 8 / 3 = 2 slots.
		for(int i = list.size() - 1; i >= 0; i--) {
			if(!list.get(i).toString().equalsIgnoreCase("Null Renderer")) size++;
		}
		// entries come in triples: name, pointer, pin name
		filters = new DSFilter[size / 3];
		
		int c = 0;
		// Triples are walked from last to first, so the array order is the reverse of the native
		// listing.
		for(int i = list.size() - 3; i >= 0; i -= 3) {
			long pointer = 0;
			// An unparsable pointer stays 0.
			try {pointer = new Long(list.get(i + 1).toString().trim());} catch (Exception ne) {}
			String pinName = list.get(i + 2).toString().trim();
			DSFilter res;
			
			// A filter already cached is returned as the same object.
			if((res = findFilterByPointer(pointer)) != null) {
				if(!list.get(i).toString().equalsIgnoreCase("Null Renderer")) filters[c++] = res;
			} else {
				if(list.get(i).toString().equalsIgnoreCase("Null Renderer")) continue; 
				// The native "Grabber" appears as "dsj_Sink"; the Java source filters get kind 0
				// for video and 1 for audio.
				if(list.get(i).toString().equalsIgnoreCase("Grabber")) {
					filters[c] = new DSFilter(this, "dsj_Sink");
				} else if(list.get(i).toString().equalsIgnoreCase("dsj_JavaSourceFilter")) {
					filters[c] = new JavaSourceFilter(getHandle(), 0, pointer);
				} else if(list.get(i).toString().equalsIgnoreCase("dsj_JavaAudioSource")) {
					filters[c] = new JavaSourceFilter(getHandle(), 1, pointer);
				} else {
					try {
						// Names containing ":\" are built directly from the name, and names with
						// "\?" are device paths.
						if(list.get(i).toString().indexOf(":\\") > 0) {
							filters[c] = new DSFilter(this, new String(list.get(i).toString().getBytes()));
						} else if(list.get(i).toString().indexOf("\\?") >= 0) {
							String path = new String(list.get(i).toString().getBytes()).trim();				// a device path
							// A device path containing "}\{" but not ending in "}" is completed
							// from the capture device list with logging silenced; the last
							// matching device wins.
							if(path.indexOf("}\\{") > 0 && path.substring(path.length()-1).equalsIgnoreCase("}") == false) {
								// complete a truncated device path from the device list
								int s = DSEnvironment.getDebugLevel();
								DSEnvironment.setDebugLevel(0);
								DSFilterInfo[][] info = DSCapture.queryDevices(0);
								for(int i2 = 0; i2 < info[0].length; i2++) {
									if(info[0][i2].getPath().indexOf(path) != -1) path = info[0][i2].getPath();
								}
								DSEnvironment.setDebugLevel(s);
							}
							filters[c] = new DSFilter(this, path);										
						} else {
							// Otherwise the name is looked up as filter info, falling back to a
							// plain name.
							DSFilterInfo info = null;
							try {info = new DSFilterInfo(new String(list.get(i).toString().getBytes()), null);} catch(Exception ne) {}
							if(info != null) filters[c] = new DSFilter(this, info);
							else filters[c] = new DSFilter(this, new String(list.get(i).toString().getBytes()));
						}
					} catch (Exception ae) {ae.printStackTrace();}		
				}
				// c advances even if construction failed, leaving a null slot that the pruning
				// below skips.
				try {filters[c].filterPointer = pointer; filters[c].pinName = pinName; filterCache.add(filters[c]);} catch(Exception ee) {}
				c++;
			}
		}
		// drop cached filters that are no longer in the graph
		try {
			// Cached filters whose pointer no longer appears in the result are removed.
			for(int i = 0; i < filterCache.size(); i++) {
				boolean found = false;
				for(int i2 = 0; i2 < filters.length; i2++) {
					if(filters[i2] == null) continue;
					if(filters[i2].filterPointer == ((DSFilter)filterCache.get(i)).filterPointer) {
						found = true;
						break;
					}
				}
				if(found == false) filterCache.remove(i);
			}
		} catch(Exception ke) {ke.printStackTrace();}
		
		list.removeAllElements();
		return filters;
	}
	
	/**
	 * Returns the cached filter with the given pointer.
	 * @param pointer native filter pointer
	 * @return DSFilter or <code>null</code>
	 */
	final DSFilter findFilterByPointer(long pointer) {
		// An empty cache is filled first; listFilters throws for an inactive non-GRAPH graph.
		if(filterCache == null) listFilters();
		DSFilter filter;
		for(int i = 0; i < filterCache.size(); i++) {
			filter = ((DSFilter)filterCache.get(i));
			if(filter.filterPointer == pointer) return (DSFilter)filterCache.get(i);
		}
		return null;
	}
	
	/**
	 * Adds a filter to the cache.
	 * @param filter filter to add
	 */
	final void trackFilter(DSFilter filter) {
		if(filterCache == null) listFilters();
		// A new pointer is added; a known pointer keeps the cached object, except when it is the
		// only entry, which is then replaced by the new one.
		if(findFilterByPointer(filter.filterPointer) == null) {
			filterCache.add(filter);
		} else if(filterCache.size() == 1 && ((DSFilter)filterCache.get(0)).filterPointer == filter.filterPointer) {
			filterCache.remove(0);
			filterCache.add(filter);
		}
	}
	
	/**
	 * Releases the COM objects served by the filter and removes it from the cache.
	 * @param filter filter to remove
	 */
	private void untrackFilter(DSFilter filter) {
		// COM objects served by this filter are released and dropped; the index is reset after
		// each removal since later entries shift.
		if(comObjects != null) {
			for(int i = 0; i < comObjects.size(); i++) {
				try {
					COMObject obj;
					if((obj = (COMObject)comObjects.get(i)).getServer() != null &&
							obj.getServer().equals(filter)) {
						obj.release();
						comObjects.remove(obj);
						i = 0;
					}
				} catch(Exception ee) {}
			}
		}
		
		if(filterCache == null) return;
		// Removed by equality or, failing that, by pointer; the filter is then detached and its
		// pointer set to -1.
		if(filterCache.contains(filter)) filterCache.remove(filter);
		else if(findFilterByPointer(filter.filterPointer) != null) 
			filterCache.remove(findFilterByPointer(filter.filterPointer));
		filter.detach(-1);
		filter.filterPointer = -1;
	}
	
	/**
	 * Looks the pointer up in the cache, re-listing the filters if it is not found.
	 */
	final DSFilter getOrListFilter(long pointer) {
		DSFilter filter;
		if((filter = findFilterByPointer(pointer)) == null) {
			listFilters();
			filter = findFilterByPointer(pointer);
		}
		return filter;
	}
	
	/**
	 * Adds a filter to the graph.
	 * @param info filter information.
	 */
	public DSFilter addFilterToGraph(DSFilterInfo info) throws DSJException {
		if(!active && !isAudioOnlyHack()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		long result;
		// Names containing "WMProfile" pass the whole info to native code; others are added by
		// name and CLSID.
		if(info.name.indexOf("WMProfile") != -1) {
			result = addFilterForInfo(getHandle(), info);
		} else {		
			result = addFilter(getHandle(), info.name, info.CLSID, null, 0);
		}
		// A positive result is the native filter pointer.
		if(result > 0) {
			DSFilter filter = new DSFilter(this, info);
			filter.filterPointer = result;			
			trackFilter(filter);
			// In GRAPH mode with bits 0x50 (HEADLESS or VMR7/OVERLAY) an added "Video Renderer"
			// becomes the graph's video renderer.
			if(type == GRAPH && (outFlags & 0x50) != 0 && info.getName().indexOf("Video Renderer") != -1) {
				((DSGraph)this).setVideoRenderer(filter);
			}		
			return filter;
		}
		
		// Results below -1000 are shown as hex HRESULTs, others as plain numbers.
		throw new DSJException("failed to add filter: "+info.getName()+", "+(result < -1000 ? DSJException.hresultToHexString((int)result) : String.valueOf(result)), DSJException.E_CANT_ADD_FILTER);
	}	
	
	/**
	 * Returns the filter with the given name.
	 * @param filterName filter name
	 * @return DSFilter or <code>null</code>
	 */
	public DSFilter findFilterByName(String filterName) throws DSJException {
		// A GRAPH graph may look up a "DTV-DVD Video" filter while inactive, when that text is
		// found after position 0.
		if(!active && !isAudioOnlyHack() && !(type == GRAPH && filterName.indexOf("DTV-DVD Video") > 0)) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		long pointer;
		// "dsj_Sink" is looked up natively as "Grabber"; a new wrapper for an uncached pointer is
		// returned without being cached.
		if((pointer = findFilterByName(getHandle(), filterName.indexOf("dsj_Sink") != -1 ? "Grabber" : filterName)) > 0) {
			if(findFilterByPointer(pointer) != null) {
				return findFilterByPointer(pointer);
			}
			DSFilterInfo filterInfo;
			try {
				filterInfo = DSFilterInfo.filterInfoForName(filterName);
			} catch(Exception e) {filterInfo = new DSFilterInfo(filterName, null);}
			DSFilter filter = new DSFilter(this, filterInfo);
			filter.filterPointer = pointer;
			return filter;
		}
		return null;
	}
	
	/**
	 * Returns the video (0) or audio renderer of the graph.
	 */
	public DSFilter findRenderer(int isAudio) {
		long pointer;
		if((pointer = nativeFindRenderer(getHandle(), isAudio)) > 0) {
			if(findFilterByPointer(pointer) != null){
				return findFilterByPointer(pointer);
			}
			// Uncached renderers get a wrapper named "dsj_Sink" for video (0) or the default sound
			// device name otherwise, also not cached.
			DSFilter filter = new DSFilter(this, new DSFilterInfo(isAudio == 0 ? "dsj_Sink" : "Default DirectSound Device", null));
			filter.filterPointer = pointer;
			return filter;
		}
		return null;
	}
	
	/**
	 * Removes the filters downstream of and including the given filter.
	 * @param markerFilter first filter to remove
	 * @param reconnect passed on to the native removal
	 */
	public void tearDown(DSFilter markerFilter, final boolean reconnect) throws DSJException {
		if(!active && !isAudioOnlyHack()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		if((markerFilter.getName().indexOf("dsj_Sink") != -1)){ 
			// The sink is removed by its native name "Grabber" with pointer -1; with reconnect the
			// render thread is paused first.
			if(reconnect) renderThread.setRunning(false);

			nativeRemoveFilter(getHandle(), ("Grabber"), -1, 1, reconnect);
		} else {
			nativeRemoveFilter(getHandle(), markerFilter.getName(), markerFilter.getPointer(), 1, reconnect);
		}
		// Only a reconnecting teardown drops the filter from the cache.
		if(reconnect) untrackFilter(markerFilter);		
	}

	/**
	 * Removes a filter from the graph.
	 * @param filter filter to remove.
	 * @param fastMode passed on to the native removal
	 */
	public void removeFilter(DSFilter filter, boolean fastMode) throws DSJException {
		if(!active && !isAudioOnlyHack()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();
		// The sink always goes through tearDown with reconnect; other filters use mode 0 and are
		// untracked only after a non-negative result.
		if((filter.getName().indexOf("dsj_Sink") != -1)){
			tearDown(filter, true);
		} else {
			int res;
			if((res = nativeRemoveFilter(getHandle(), filter.getName(), filter.getPointer(), 0, fastMode)) < 0) 
				throw new DSJException("Failed to remove filter "+DSJException.hresultToHexString(res), res);
			untrackFilter(filter);
		}
	}
	
	/**
	 * Reloads a filter.
	 * @param filter filter to reload.
	 */
	public void reloadFilter(DSFilter filter) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		reloadFilter(getHandle(), filter.getName());
	}
	
	/**
	 * Inserts a filter between two filters of the graph and connects it.
	 * @param fromFilter upstream filter
	 * @param toFilter downstream filter
	 * @param filterInfo filter to insert 
	 * @return the inserted filter or <code>null</code>
	 */
	public DSFilter insertFilter(DSFilter fromFilter, DSFilter toFilter, DSFilterInfo filterInfo) throws IllegalArgumentException, DSJException {
		if(fromFilter == null || toFilter == null || filterInfo == null) throw new IllegalArgumentException("insertFilter: no parameter can be null");
		awaitReady();
		int res;
		
		if((res = nativeInsertFilter(getHandle(), 
				fromFilter.getFilterInfo(), fromFilter.getPointer(), 
				toFilter.getFilterInfo(), toFilter.getPointer(),
				filterInfo)) < 0) {					
			throw new DSJException("Could not insert filter: "+DSJException.hresultToHexString(res), res);
		}
		
		// A positive result is the inserted filter's pointer; 0 returns null.
		if(res > 0) {
			DSFilter filter = new DSFilter(this, filterInfo);
			filter.filterPointer = res;
			trackFilter(filter);
			return filter;
		} else return null;
	}
	
	/**
	 * Replaces the audio renderer.
	 * @param filterInfo filter info for the audio renderer, <code>null</code> or "none" for a Null Renderer
	 */
	public void setAudioRenderer(DSFilterInfo filterInfo) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		// Refused while a sink is connected.
		if(sinkConnected) throw new DSJException("Can't change renderer, wrong state", DSJException.E_WRONG_STATE);
		
		int res;
		
		awaitReady();

		// null or "none" installs the Null Renderer.
		String filterName = "Null Renderer";
		if(filterInfo != null && !filterInfo.getName().equalsIgnoreCase("none")) filterName = filterInfo.getName();
		if((res = nativeSetAudioRenderer(getHandle(), filterName)) < 0) {
			throw new DSJException("setAudioRenderer failed: "+DSJException.hresultToHexString(res), res);
		}
	}	
	
	/**
	 * Inserts the overlay filter. Only one overlay filter per graph is allowed.
	 * @param overlayFlags overlay flags
	 */
	public JavaOverlayFilter insertOverlayFilter(int overlayFlags) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		awaitReady();

		// Uniqueness is checked by a name lookup.
		if(findFilterByName("dsj_JavaOverlayFilter") != null) {
			throw new DSJException("no more than 1 overlay filter per graph", DSJException.E_UNSUPPORTED);
		} else if((overlayFlags & 0x40) != 0 && type == CAPTURE && capturing && !((DSCapture)this).recording) {
			((DSCapture)this).record();
			// Flag 0x40 on a capturing CAPTURE graph that is not recording: recording runs for 500
			// ms, is marked off and the graph stopped before insertion; playback restarts
			// afterwards.
			try {Thread.currentThread().sleep(500);
			} catch(Exception ie) {}
			
			((DSCapture)this).recording = false;
			stop();
		}
		
		int res = nativeInsertOverlay(getHandle(), overlayFlags);	
		if(res < 0) {
			throw new DSJException("failed to insert overlay: "+DSJException.hresultToHexString(res), res);
		}
		
		// The non-negative result identifies the overlay for the JavaOverlayFilter.
		overlayFilter = new JavaOverlayFilter(getHandle(), res, overlayFlags);
		
		if((overlayFlags & 0x40) != 0 && type == CAPTURE && capturing) {
			play();
		}
		
		return overlayFilter;
	}
	
	/**
	 * Sets the reference clock to the clock of the given filter, or to the default clock if filter is <code>null</code>.
	 * @param filter a filter or null. 
	 * @return <code>true</code>
	 */
	public boolean setClockSource(DSFilter filter) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		int res;
		// "def" with pointer -1 selects the default clock; unsync sends "none".
		String name = filter == null ? "def" : filter.getName();

		if((res = nativeSetClockSource(getHandle(), name, filter == null ? -1 : filter.getPointer())) < 0) {
			throw new DSJException("can't set reference clock: "+DSJException.hresultToHexString(res), res);
		}
		
		return true;
	}
	
	/**
	 * Waits for the pending event.
	 * @return 0 for success, -1 for timeout.
	 */
	final int waitForPendingEvent(int timeout) {
		int count = 0;
		// Polls every 10 ms, up to 200 times, about 2 s.
		while(eventPending && count++ < 200) {
			try {Thread.currentThread().sleep(10);} catch (InterruptedException ie) {}
		}
		DSJUtils.logln(2, "received wanted event "+pendingEventType);
		pendingEventType = -1;
		// pendingEventType is reset in both cases.
		if(count >= 200) return -1;		
		return 0;
	}
	
	/**
	 * Switches off the reference clock.
	 */
	public void unsync() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		int res;
		
		if((res = nativeSetClockSource(getHandle(), "none", -1)) < 0) {
			throw new DSJException("can't switch off reference clock: "+DSJException.hresultToHexString(res), res);
		}
	}
	
	/**
	 * Overridden by subclasses that allow filter operations on inactive graphs.
	 */
	boolean isAudioOnlyHack() {
		return false;
	}
	
	/**
	 * Inserts a sample access filter.
	 * @param inputFilter upstream filter
	 * @param inputPin pin on that filter
	 * @param outputFilter downstream filter, <code>null</code> to connect a dump filter
	 * @param flags access flags
	 */
	public DSSampleBuffer insertSampleAccessFilter(DSFilter inputFilter, DSFilter.DSPin inputPin, 
			DSFilter outputFilter, int flags) {
		if(sampleBuffers == null) sampleBuffers = new Vector();
		long[] results = new long[8];
		
    	// With an output filter, flags are masked to 0x21f; for a dump the full flags go to native
    	// code and bits 16-23 become the buffer flags, e.g. 0x00050003 gives 5.
    	if(outputFilter != null) {
    		results[2] = flags & 0x21f;
    	} else { 
    		results[2] = flags;
    		flags = (flags >> 16) & 0xff;
    	}
    	String pin = "none";
    	try {pin = inputPin.getName();} catch(Exception ne) {}
    	// "none" and -1 stand for a missing pin or output filter.
    	int ret = nativeInsertAccessPoint(getHandle(), inputFilter.getName(), inputFilter.getPointer(), pin, 
				outputFilter != null ? outputFilter.getName() : "none", outputFilter != null ? 
						outputFilter.getPointer() : -1, results);
		// 667 means the access point exists already; its known buffer, or null, is returned.
		if(ret == 667) return findSampleBuffer((int)results[0]);	
		
		if(ret == 666) throw new DSJException("no MPEG2 Demultiplexer", DSJException.E_UNSUPPORTED);
		
		// results[0] packs the id in the low 32 bits and the filter pointer in the high 32:
		// 0x0000123400000007 gives id 7 and pointer 0x1234.
		int name = (int)results[0];
		int ptr = (int)(results[0] >> 32);
    	// -1 to -3 are plain errors, -4 and below HRESULTs.
    	if(ret < 0 && ret > -4) throw new DSJException("can't insert sample access filter: "+ret, DSJException.E_UNKNOWN);
    	else if(ret <= -4) throw new DSJException("can't insert sample access filter: "+DSJException.hresultToHexString(ret), ret);
		
		DSFilter filter = new DSFilter(this, 
				outputFilter == null ? "dsj_Dump" 
						: "dsj_SampleAccessFilter_"+String.valueOf(name));
		filter.filterPointer = ptr;
		
		trackFilter(filter);
		DSSampleBuffer buffer;
		// Buffer mode 1 for a dump, 0 between filters; HDV graphs start playing after insertion.
		sampleBuffers.add(buffer = new DSSampleBuffer(getHandle(), ptr, name, ret, flags, outputFilter == null ? 1 : 0));
		if(type == HDV) setRate(1);
		return buffer;
	}
	
	private DSSampleBuffer findSampleBuffer(long name) {
		// Linear search by id; sampleBuffers exists only after a buffer was inserted.
		for(int i = 0; i < sampleBuffers.size(); i++) {
			DSSampleBuffer sb = (DSSampleBuffer)sampleBuffers.get(i);
			if(sb.getID() == name) return sb;
		}
		return null;
	}
	
	/**
	 * Inserts a transform in place filter backed by the given Java filter.
	 * @param inputFilter upstream filter
	 * @param inputPin pin on that filter
	 * @param outputFilter downstream filter
	 * @param jf Java side of the transform
	 * @param flags unused
	 */
	public DSFilter insertTransInPlaceFilter(DSFilter inputFilter, DSFilter.DSPin inputPin,  DSFilter outputFilter, final JTransInPlaceFilter jf, int flags) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		if(sampleBuffers == null) sampleBuffers = new Vector();
		// results[1] -2 and results[2] 32 are request values to native code; the reply packs id
		// and pointer in results[0] as for sample access.
		long[] results = new long[4];
		results[1] = -2;
		results[2] = 32;
    	
    	String pin = "none";
    	try {pin = inputPin.getName();} catch(Exception ne) {}
		int res = nativeInsertAccessPoint(getHandle(), inputFilter.getName(), inputFilter.getID(), pin, outputFilter.getName(), outputFilter.getID(), results);
    	
		int name = (int)results[0];
		int ptr = (int)(results[0] >> 32);
    	if(res < 0 && res > -4) throw new DSJException("can't insert TransInPlace filter: "+res, DSJException.E_UNKNOWN);
    	else if(res <= -4) throw new DSJException("can't insert TransInPlace  filter: "+DSJException.hresultToHexString(res), res);
		
		// A fixed CLSID and the pins "Input" and "Output" describe the in-place filter.
		DSFilter filter = new DSFilter(this, 
				"dsj_TransInPlace_"+String.valueOf(name),
				"{DFFE689D-4B9A-4cf8-A4F9-5DE13FD32FAB}",
				ptr);
		filter.getFilterInfo().addPins("Input", "Output");
		
		trackFilter(filter);
		final DSSampleBuffer buffer;
		// The buffer gets jf as callback target, and nativeCallback calls applyTransform on it for
		// TRANS_IN_PLACE messages.
		jf.attach(this, filter);
		buffer = new DSSampleBuffer(getHandle(), ptr, name, 
				res, 32, 2);
		buffer.setCallbackTarget(jf);
		sampleBuffers.add(buffer);
		
		return filter;
    }
	
	/**
	 * Connects the given pin to a dump filter.
	 * @param pin pin to connect.
	 * @param mediaType media type descriptor
	 * @return DSFilter
	 */
	public DSFilter connectDump(DSFilter.DSPin pin, String mediaType) throws DSJException {
		DSFilter filter = pin.getFilter();
		long l;
		// A positive result is the dump filter's pointer; it gets a single "Input" pin and is
		// cached.
		if((l = nativeConnectDump(getHandle(), filter.getName(), filter.getID(), pin.getIndex(), mediaType)) > 0) {
			DSFilter f = new DSFilter(this, 
					"dsj_Dump", 
					"{1209bb63-e9d1-4f03-ac-25-426367deb524}",
					l);
			f.getFilterInfo().addPins("Input", null);
			
			trackFilter(f);
			
			return f;
		} else throw new DSJException("Failed to connect Dump "+DSJException.hresultToHexString((int)l), (int)l);
	}
	
	public DSFilter addColorSpaceConverter(int outFlags, int transportFlags) {
		long l;
		// The outFlags parameter, not the field, is passed on; a positive result is the
		// converter's pointer.
		if((l = nativeAddCSC(getHandle(), outFlags, 0)) > 0) {
			DSFilter f = new DSFilter(this, 
					"dsj_ColorSpaceConverter", 
					"{B473959E-8EC3-4cac-B5D0-AD8F711D4569}",
					l);
			f.getFilterInfo().addPins("XForm In", "XForm Out");
			
			trackFilter(f);
			
			return f;
		} else throw new DSJException("Failed to add ColorSpaceConverter "+DSJException.hresultToHexString((int)l), (int)l);
	}
		
	/**
	 * Returns the flags in use.
	 */
	public int getOutFlags() {
		return outFlags;
	}
	
	/**
	 * Returns a description of the media.
	 */
	public String getInfo() {
		if(type == GRAPH) {
			// GRAPH: the duration is refreshed when unknown and the subtype of the first video
			// source filter is used; missing source filters return an empty string.
			if(movieInfo[0] <= 0) movieInfo[0] = getDuration();
			if(((DSGraph)this).getSource() != null) {				
				Source src = ((DSGraph)this).getSource();				
				if(src.getSourceFilters() == null) return "";
				for(int i = 0; i < src.getSourceFilters().length; i++) {
					try {
						if(src.getSourceFilters()[i].getMediaType().getMajorType() == DSMediaType.MT_VIDEO) {
							movieInfo[3] = src.getSourceFilters()[i].getMediaType().getSubType();
							break;
						}
					} catch(Exception ne) {}
				}
			}
		}
		
		if(!audioOnly) {
			// getAudioProperties also stores the wave format tag in movieInfo[6].
			int[] fmt = getAudioProperties();
			
			// Capture and DV name the subtype in movieInfo[4]; GRAPH values 1 to 299 are named as
			// subtype indexes, others shown as four-character codes.
			String vinfo = movieInfo[3] != 0 ? "video: "+DSJUtils.toFCC((int)movieInfo[3])
					: "";
			if(type == CAPTURE || type == DV) {
				vinfo = "video: "+DSEnvironment.getSubTypeName((int)movieInfo[4], 0);
			} else if(type == GRAPH && movieInfo[3] > 0 && movieInfo[3] < 300) {
				vinfo = "video: "+DSEnvironment.getSubTypeName((int)movieInfo[3], 0);
			}
			
			// Aspect only when both parts are set, frame rate only when movieInfo[1] is positive,
			// audio only with a nonzero sample rate.
			return new String(vinfo
			    +"\nwidth: "+videoWidth+", height: "+videoHeight
			    +(formatInfo[5] == 0 || formatInfo[6] == 0 ? "" : "\naspect: "+formatInfo[5]+":"+formatInfo[6])
				+"\nbitDepth: "+(formatInfo[2]  )
				+(movieInfo[1] > 0 ? "\nframeRate: "+getFrameRate() : "")
				+(fmt == null || fmt[0] == 0 ? "" : ("\naudio: "+(movieInfo[6] != 0 ? DSEnvironment.getWaveFormatName((int)movieInfo[6]) : "")+", "+fmt[0]+" Hz, "+fmt[1]+" bit, "+fmt[2]+" ch."))
				+"\nduration: "+movieInfo[0]
				+ "ms (" +DSJUtils.msecToSMPTE((int)movieInfo[0], -1f, false)+")");
		}
		
		int[] fmt;
		// Audio-only graphs report format and duration only.
		if((fmt = getAudioProperties()) != null && fmt[0] != 0) {
			String ainfo = new String("audio: "+fmt[0]+" Hz, "
					+fmt[1]+" bit, "+fmt[2]+" ch.");
			return ainfo
				+"\nduration: "+movieInfo[0]
				  + "ms (" +DSJUtils.msecToSMPTE((int)movieInfo[0], -1f, false)+")";
		} else return "";
	}	
	
	/**
	 * Returns the view component.
	 * @return Component
	 */
	public Component asComponent() {
		// Native window modes, headless and mode7Flag return the canvas; Java drawing modes return
		// the RenderPanel, which is null until initImageBuffer builds it.
		if(headless || mode7Flag || audioOnly) return this;
		if(audioOnly || (nativeRender || forceGdi || vmr9 || vmr7 || d3d9 || evrMode)) return this;
		else return renderPanel;
	}
	
	/**
	 * Adds a <code>PropertyChangeListener</code>.
	 * Proxies for SAMPLE_BUFFER_FILLED, TS_BUFFER_FILLED or TABLE_RECEIVED are called directly
	 * for these events.
	 * @param listener  The <code>PropertyChangeListener</code> to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if(listener instanceof PropertyChangeListenerProxy) {
			String name = ((PropertyChangeListenerProxy)listener).getPropertyName();
			// Proxies go only to the direct slot for their property name, not to the general list;
			// an unknown name maps to -1 and matches no slot.
			setupPropertyChangeListener(listener, name.equalsIgnoreCase("SAMPLE_BUFFER_FILLED") ? SAMPLE_BUFFER_FILLED
					: (name.equalsIgnoreCase("TS_BUFFER_FILLED") ? TS_BUFFER_FILLED : 
						 (name.equalsIgnoreCase("TABLE_RECEIVED") ? TABLE_RECEIVED : -1)));
		} else if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
		// The first registration starts the dispatch thread.
		if(dispatchThread == null) {
			dispatchThread = new DispatchThread(this);
			dispatchThread.start();
		}
	}
	
	/**
	 * Removes a <code>PropertyChangeListener</code>.
	 * @param listener  The <code>PropertyChangeListener</code> to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		// Directly called proxies stay in their slots.
		if(listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Registers a listener that is called directly for the given event type.
	 */
	private void setupPropertyChangeListener(PropertyChangeListener listener, int type) {
		for(int i = 0; i < listenerTypes.length; i++) {
			if(listenerTypes[i] == type) {
				listenerSlots[i] = listener;
				break;
			}
		}
	}
	
	/**
	 * Returns the directly called listener for the given event type.
	 */
	private PropertyChangeListener getListenerForType(int type) {
		for(int i = 0; i < listenerTypes.length; i++) {
			if(listenerTypes[i] == type) return listenerSlots[i];
		}
		return null;
	}
	
	final void dispatchEvent(int param, int type, int postTo) {
		dispatchEventWithSource(param, type, postTo, -1);
	}
	
	/**
	 * Sends an event to the listeners.
	 * @param param event value
	 * @param type event type
	 * @param postTo target thread (GD, CALLER, SWING, ONESHOT)
	 * @param source -1 for all listeners, 1 for CompressedJavaSource listeners only
	 */
	private void dispatchEventWithSource(int param, int type, int postTo, final int source) {
		// Nothing is built without general listeners, even if direct slots are set. The old value
		// is the parameter, the new value the type, and the propagation id the graph id.
		if(listeners.size() == 0) return;
		PropertyChangeEvent event;
		(event = new PropertyChangeEvent(this, toString(), new Integer(param), new Integer(type))).
			setPropagationId(String.valueOf(getID()));
		routeEvent(event, postTo, source);
	}
	
	private void routeEvent(final PropertyChangeEvent event, int postTo, final int source) {
		switch(postTo) {
			case GD:
				// GD needs the dispatch thread, which addPropertyChangeListener starts with the
				// first listener.
				dispatchThread.enqueue(event);
				return;
			case CALLER:
				// CALLER runs synchronously; source 1 (equal to CALLER) limits delivery to
				// CompressedJavaSource listeners, and listener exceptions reach the caller.
				for(int i = 0; i < listeners.size(); i++) {
					PropertyChangeListener mel = (PropertyChangeListener)listeners.elementAt(i);
					if(source < 0)  mel.propertyChange(event);
					else if(source == CALLER && mel instanceof CompressedJavaSource) mel.propertyChange(event);
				}
				return;
			case SWING: {
				Runnable run = new Runnable() {
					public final void run()  {
			    		for(int i = 0; i < listeners.size(); i++) {
			    			// SWING delivers to all listeners, ignoring source, and swallows each
			    			// listener's exception.
			    			try {((PropertyChangeListener)listeners.elementAt(i)).propertyChange(event);} catch(Exception e) {}
			    		}
					}
				};
				SwingUtilities.invokeLater(run);
				return;
			}
			case ONESHOT: {
				Runnable run = new Runnable() {
					public final void run()  {
			    		for(int i = 0; i < listeners.size(); i++) {
			    			PropertyChangeListener mel = (PropertyChangeListener)listeners.elementAt(i);
			    			if(source < 0)  mel.propertyChange(event);
							else if(source == CALLER && mel instanceof CompressedJavaSource) mel.propertyChange(event);
			    		}
					}
				};
				// ONESHOT starts a new thread per event and applies the same source filter as
				// CALLER.
				new Thread(run).start();
				break;
			}
			default:
				break;
		}
	}
	
	final void dispatchSimpleEvent(int param, int type) {
		dispatchEventWithSource(param, type, GD, -1);
	}	
	
	final void postEventTo(final Object obj, final int type, int postTo) {		
		if(listeners.size() == 0) return;
		try {
			final PropertyChangeEvent event;
			(event = new PropertyChangeEvent(this, toString(), obj, new Integer(type))).
				setPropagationId(String.valueOf(getID()));
			// obj becomes the old value; postTo values other than GD, CALLER and SWING deliver
			// nothing, and an exception ends delivery silently.
			if(postTo == GD) {
				dispatchThread.enqueue(event);
				return;
			}
			if(postTo == CALLER) {
				for(int i = 0; i < listeners.size(); i++) {
					((PropertyChangeListener)listeners.elementAt(i)).propertyChange(event);
				}
				return;
			}
			if(postTo == SWING) {
				Runnable rinv = new Runnable() {
					public final void run() {
						for(int i = 0; i < listeners.size(); i++) {
							((PropertyChangeListener)listeners.elementAt(i)).propertyChange(event);
						}
						// After SWING delivery of a sample buffer, callbackDone hands it back to
						// native code with its id and sample time.
						if(type == SAMPLE_BUFFER_FILLED) {
				    		try {
								DSSampleBuffer sb = (DSSampleBuffer)obj;
								callbackDone(getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
								return;
							} catch(Exception e) {
								return;
							}
				    	}
					}
				};
				SwingUtilities.invokeLater(rinv);
			}
		} catch(Exception se) {}
	}
	
	private void initImageBuffer() {
		try {
			if(audioOnly) {
				aspectLocked = false;
				return;
			}
			
			// Buffers exist for 24 and 32 bits, or for raw reading at 16 bits or less; the NIO
			// buffer is given to native code so frames arrive without a copy.
			if(getBitDepth() == 24) {
				frameImage = new PixelBuffer(videoWidth, videoHeight, 24);
			} else if(getBitDepth() == 32) {
				frameImage = new PixelBuffer(videoWidth, videoHeight, 32);
			} else if(transparentRead && getBitDepth() <= 16)
				frameImage = new PixelBuffer(videoWidth, videoHeight, getBitDepth());
			
			ByteBuffer b = ((PixelBuffer)frameImage).getNIOBuffer();
			setNIOBuffer(getHandle(), b, 0);
			pixelBytes = ((PixelBuffer)frameImage).getPixelBytes();
			
			// The RenderPanel is built on the Swing event thread: directly when already there,
			// else through invokeAndWait; if that fails it is built on the current thread.
			if(javaAutoDraw && SwingUtilities.isEventDispatchThread()) {					
				renderPanel = new RenderPanel();
			} else {
				final DSFiltergraph gr = this;
				Runnable creator = new Runnable() {					
					public final void run() {
						setRenderPanel(gr, gr.new RenderPanel());
					}
				};
				
				try {
					if(!SwingUtilities.isEventDispatchThread()) {
						SwingUtilities.invokeAndWait(creator);
						return;
					}
					gr.renderPanel = gr.new RenderPanel();
				} catch (Exception ie) {
					gr.renderPanel = gr.new RenderPanel();
				}
			}
		} catch(Exception ie) {}
	}
	
	final void rebuildBuffer() {
		mediaWidth = videoWidth;
		mediaHeight = videoHeight;
		
		// Java modes replace the PixelBuffer and register its NIO buffer again.
		if((getOutFlags() & 0xe) != 0) {
			if(getBitDepth() == 24) {
				frameImage = new PixelBuffer(videoWidth, videoHeight, 24);
			} else if(getBitDepth() == 32) {
				frameImage = new PixelBuffer(videoWidth, videoHeight, 32);
			} else if(transparentRead && getBitDepth() <= 16)
				frameImage = new PixelBuffer(videoWidth, videoHeight, getBitDepth());
			
			ByteBuffer b = ((PixelBuffer)frameImage).getNIOBuffer();
			setNIOBuffer(getHandle(), b, 0);
			DataBufferByte buf = (DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer();
			pixelBytes = buf.getData();
			return;
		}
		
		// Native and D3D9 remap the existing mapping at the new size, or open the shared .dat file
		// when none exists.
		if(nativeRender || d3d9) {
			if(frameImage != null) {
				try {
					frameImage = new PixelBuffer(((PixelBuffer)frameImage).getMapping(), videoWidth, videoHeight, 
							this.useAlpha ? 32 : 24);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pixelBytes = ((PixelBuffer)frameImage).getPixelBytes();
			} else {
				RandomAccessFile r;
				try {
					r = new RandomAccessFile(DSEnvironment.getProperty(DSEnvironment.SP_PROCESS_DIR)+getHandle()+".dat", "r");
					frameImage = new PixelBuffer(this, r, videoWidth, videoHeight, this.useAlpha ? 32 : 24);	
					pixelBytes = ((PixelBuffer)frameImage).getPixelBytes();
					getImage();
				} catch (Exception e1) {}
			}
		} else if(vmr9) {
			try { 
				// VMR9 gets a new ABGR buffer.
				frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_4BYTE_ABGR);
				DataBufferByte buf = (DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer();
				pixelBytes = buf.getData();
			} catch(Exception ne) {}
		}
	}
	
	/**
	 * Locks the aspect ratio on resizes.
	 */
	public void lockAspectRatio(boolean lock) {
		aspectLocked = lock;
		// displayFlags bit 0 follows the lock; the mask 0xfffe clears it.
		if(lock) displayFlags |= 1;
		else displayFlags &= 0xfffe;
	}
	
	/**
	 * Returns whether the aspect ratio is locked on resizes.
	 */
	public boolean getAspectLocked() {
		return aspectLocked;
	}
	
	/**
	 * Returns the aspect ratio as {horizontal, vertical}.
	 */
	public int[] getAspectRatio() {
		// E.g. aspect 1.333 without format fields gives {133, 100}.
		if(formatInfo[5] > 0) return new int[] {formatInfo[5], formatInfo[6]};
		else if(aspectRatio > 0) return new int[] {(int)(aspectRatio * 100), 100};
		else return new int[] {-1, -1};
	}
	
	/**
	 * Flips the image.
	 * @param dir flip mode
	 * @return applied flip mode
	 */
	public int flipImage(int dir) {
		// Native window modes hand the flip to native code (control 1); only bit 2 of dir also
		// flips the Java buffer, and Java modes report just bit 0.
		if((audioOnly || headless || vmr7 || evrMode || transparentRead)) return 0;

		if((getOutFlags() & 0xe) == 0) {
			nativeSetControlParameter(getHandle(), 1, 0, dir);			
			if((dir & 4) == 0) return dir;
		}
		
		try {
			if(frameImage == null) getImage();
			((PixelBuffer)frameImage).setFlip(dir);
		} catch(Exception fe) {}
		if((getOutFlags() & 0xe) == 0)  return dir;
		else return dir & 1;
	}
	
	final String getWindowTitle(Component target) {
		// Full screen passes no title; a component without a Frame ancestor yields " " when the
		// walk runs past the top.
		if(fullScreen) return null;
		try {
			if(target instanceof Frame) 
				return ((Frame)target).getTitle();
			else return getWindowTitle(target.getParent());
		} catch(NullPointerException e) {
			return " ";
		}
	}
	
	final Frame findFrame(Component target) {		
		// Returns null when no ancestor is a Frame.
		while(!(target instanceof Frame)) {  
			if (target.getParent() == null)
				return null;
			else
				target = target.getParent();
		}
		return (Frame)target;
	}
	
	final DSFilterInfo resolveProfile(DSFilterInfo filterInfo) {		
		// EDITABLE graphs recompute audioOnly and noAudio from their track types first.
		if(type == EDITABLE) {
			audioOnly = (((DSMovie)this).getIndTrackType(0, 0) == null) && ((DSMovie)this).getIndTrackType(0, 1) != null;
			noAudio = (((DSMovie)this).getIndTrackType(1, 0) == null) &&  ((DSMovie)this).getIndTrackType(0, 0) != null;
		}			
		
		if(filterInfo == null) {
			filterInfo = defaultProfile();
		} else if(filterInfo.getName().equalsIgnoreCase("WMProfile")) {
			try {
				// A numeric path selects a stock profile; noAudio needs 21 or 22 and audioOnly 14
				// to 20, otherwise the default profile is used.
				int prof = new Integer(filterInfo.getPath());				
			
				if((noAudio && !(prof == 21 || prof == 22)) || (audioOnly && !(prof >= 14 && prof <= 20))) {
					filterInfo = defaultProfile();
				} else {									
					return filterInfo;
				}
			} catch (NumberFormatException ne) {
				try {
					// fill in unset frame dimensions of a profile given as text
					int mpos;
					// Text profiles get unset sizes filled in: biwidth="0" becomes biwidth="640"
					// for a 640 pixel video. The offsets 9 and 10 skip the attribute name with its
					// quote, and the replacement drops one character of the old value.
					if((mpos = filterInfo.getPath().indexOf("biwidth=")) > 0) {
						int w = Integer.valueOf(filterInfo.getPath().substring(mpos + 9, filterInfo.getPath().indexOf("\"", mpos + 9)));
						if(w <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(filterInfo.getPath().substring(0, mpos + 9));
							sb.append(String.valueOf(videoWidth));
							sb.append(filterInfo.getPath().substring(mpos + 10, filterInfo.getPath().length()));
							filterInfo.setPath(sb.toString());
						}
					}
					if((mpos = filterInfo.getPath().indexOf("biheight=")) > 0) {
						int h = Integer.valueOf(filterInfo.getPath().substring(mpos + 10, filterInfo.getPath().indexOf("\"", mpos + 10)));
						if(h <= 0) {
							StringBuffer sb = new StringBuffer();
							sb.append(filterInfo.getPath().substring(0, mpos + 10));
							sb.append(String.valueOf(videoHeight));
							sb.append(filterInfo.getPath().substring(mpos + 11, filterInfo.getPath().length()));
							filterInfo.setPath(sb.toString());
						}
					}
					// A missing waveformatex sets wmProfileFlags bit 0, a missing videoinfoheader
					// bit 1.
					if((mpos = filterInfo.getPath().indexOf("waveformatex")) < 0) filterInfo.wmProfileFlags |= 1;
					if((mpos = filterInfo.getPath().indexOf("videoinfoheader")) < 0) filterInfo.wmProfileFlags |= 2;
				} catch(Exception e) {}
				return filterInfo;
			}
		} else filterInfo = defaultProfile();
		
		return filterInfo;
	}
	
	long getHandle() { 
		// -1 in this class.
		return -1;
	}
	
	final Object getLock() {
		// Created on first use.
		if(lock == null) lock = new Object();
		return lock;
	}

	/**
	 * Re-reads the media info after the graph changed.
	 */
	public void graphChanged() {
		getMovieInfo(getHandle(), movieInfo);
	}
	
	/**
	 * Returns the audio stream, <code>null</code> if audio is not delivered to Java.
	 */
	 public DSAudioStream getAudioStream() {
    	 awaitReady();
    	 if(hasAudioStream) return audioStream;
    	 return null;
     }
	 
	 public boolean getActive() {
		// Direct render modes report active only after startGraph set started.
		if(active && directRenderMode) return started;
		else return active;
	}
	 
	 /**
	  * Waits up to 400 ms for the graph to become ready.
	  */
	 final boolean awaitReady() {
		  int count = 0;
		  // At most 20 waits of 20 ms.
		  try {
			  while(!ready  && count++ < 20) Thread.currentThread().sleep(20);
		  } catch (Exception ie) {}
		  return ready;
	  }
	
	 /**
	  * Returns the renderer controls.
	  */
	 public RendererControls getRendererControls() throws DSJException {
		 if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		 // Controls are created once and cached.
		 if(rendererControls != null) return rendererControls;
		 rendererControls = RendererControls.getControls(this);
		 return rendererControls;
	 }
	
	/**
	 * Connects a sink.
	 * @param s sink to connect
	 * @return native connection result
	 */
	public int connectSink(Sink s) throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// One sink per graph, and a sink already connected elsewhere is refused.
		if(sink != null || s.connected)
			throw new DSJException("Sink already connected", DSJException.E_WRONG_STATE);
		
		awaitReady();
		
		// Events queued so far are dropped, and new ones held while the sink is being connected.
		setSuspended(true);
		
		// WM paths with encoder info get their profile resolved; missing parent folders of file
		// outputs are created, and a bare file name without parent is skipped.
		if(s.majorType == Sink.FILE || s.majorType == Sink.WM_NETWORK) {
			if(s.getOutputPath() != null && s.getVideoEncoderInfo() != null && DSJUtils.isWindowsMediaPath(s.getOutputPath())) {
				s.setVideoEncoder(resolveProfile(s.getVideoEncoderInfo()));
			}
			try {
				if(s.majorType == Sink.FILE && !new File(s.getOutputPath()).getParentFile().exists()) {
					new File(s.getOutputPath()).getParentFile().mkdirs();
				}
			} catch (Exception e) {}
		}
		
		// A DSGraph without a Java source calls the setWaiting hook with false before the 100 ms
		// pause.
		if(this instanceof DSGraph && 
				((DSGraph)this).getSource() == null) setWaiting(false);
		try {Thread.currentThread().sleep(100);} catch (Exception ie) {}
		
		int res;
		// On failure events are resumed before throwing.
		if((res = nativeConnectSink(getHandle(), s)) < 0)  {
			setSuspended(false);
    		throw new DSJException("Can't connect sink: "+(res < -1000 ? DSJException.hresultToHexString(res) : String.valueOf(res)), DSJException.E_SINK_CONNECT);
    	}
		s.connected = true;
		sink = s;
		// sinkConnected is true for any non-negative result; 1 also marks capturing.
		sinkConnected = res >= 0;
		capturing = res == 1;
		
    	// File sinks: MOVIE and DVD report EXPORT_STARTED, capturing CAPTURE graphs go to state 1,
    	// DV graphs to state 1 in device mode 1 and 3 otherwise.
    	if(sinkConnected && s instanceof FileSink) {
    		if(type == MOVIE || type == DVD) {
    			dispatchSimpleEvent(-1, EXPORT_STARTED);
    		} else if(type == CAPTURE && res == 1) {
   				((DSCapture)this).setState(1);
   				((DSCapture)this).recording = false;
   				dispatchEvent(-1, CAP_STATE_CHANGED, SWING);
   			} else if(type == DV && res == 1) {
   				int mode = ((DSDVCam)this).getDeviceMode();
   				((DSDVCam)this).setState(mode == 1 ? 1 : 3);
   				dispatchEvent(-1, DV_STATE_CHANGED, SWING);
   			}
		}
    	// Sinks without flag bit 0 pause the render thread; removeSink resumes it.
    	if((s.flags & 1) == 0) {
	    	try {renderThread.setRunning(false);} catch(Exception ne) {}
    	}
    	
    	if(s.majorType == Sink.FILE && type == GRAPH) {
			((DSGraph)this).exportRunning = true;
    		((DSGraph)this).requestProgress();
    	}
    	
    	// Events resume only now, then playback starts.
    	setSuspended(false);
    	play();
    		
    	return res;
	}
	
	/**
	 * Removes the connected sink.
	 * @return true if there was a sink to remove, false otherwise.
	 */
	public boolean removeSink() throws DSJException {
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// false when nothing is connected.
		if(!(sinkConnected && sink != null)) return false;
		
		// A capturing CAPTURE graph that is not recording records for 500 ms first.
		if(type == CAPTURE && capturing && !((DSCapture)this).recording) {
			((DSCapture)this).record();
			try {Thread.currentThread().sleep(500);} catch(Exception ie) {}
			((DSCapture)this).recording = false;
		}		

		stop();
		
		int res;
		// Any nonzero result throws and leaves the sink connected.
		if((res = nativeRemoveSink(getHandle())) != 0) {
			throw new DSJException("can't remove sink " + DSJException.hresultToHexString(res), res);
		}
		
		sinkConnected = false;
		capturing = false;
    	if((sink.flags & 1) == 0) {
	    	try {renderThread.setRunning(true);} catch(Exception ne) {}
    	}
		sink.connected = false;
	
		// File and dump sinks report EXPORT_DONE, and CAPTURE or DV return to state 0.
		if(!sinkConnected && (sink.majorType == Sink.FILE || sink.majorType == Sink.DUMP)) {
			dispatchSimpleEvent(-1, EXPORT_DONE);
			if(type == CAPTURE) {
				((DSCapture)this).setState(0);
				dispatchEvent(-1, CAP_STATE_CHANGED, SWING);
			} else if(type == DV) {
				((DSDVCam)this).setState(0);
				dispatchEvent(-1, DV_STATE_CHANGED, SWING);
			}
		}
		sink = null;
		return true;
	}
	
	/**
	 * Sets AVI export options.
	 */
	public void setAviExportOptions(int flags, int index, int keyFrameRate, boolean leaveTmpSave, int tmpBuffer) { 
		if(!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Reads the handle field directly.
		nativeSetAviOptions(handle, flags, index, keyFrameRate, leaveTmpSave, tmpBuffer);
	}
	
	public boolean isSubGraph() {
		return subGraph;
	}

	final void setSuspended(boolean suspend) {
		suspended = suspend;
		// Suspending drops every event queued so far; resuming hands on those queued meanwhile.
		if(suspend) try {dispatchThread.clearQueue();} catch (Exception ne) {}
		// Native code is told as well: control 0, param 1 to suspend and 0 to resume. While
		// suspended nativeCallback drops all but graph events (type 11), and DispatchThread holds
		// back non-graph events.
		nativeSetControlParameter(getHandle(), 0, 0, suspend ? 1 : 0);
	}
	
	/**
	 * Called from native code.
	 * @param params message type, event code, then event values
	 */
	void nativeCallback(final int[] params) {
		// Type 11 messages still pass when suspended so graph state keeps updating.
		if(suspended && params[0] != 11) return;
		// Message type 0: params[1] is the event code and params[2..4] its values; a matching
		// pendingEventType ends waitForPendingEvent.
		if(params[0] == 0) {
			if(params[1] == pendingEventType) eventPending = false;
			switch(params[1]) {
				// Code 1 reports TRANSPORT 0 then DONE.
				case 1:
					dispatchEvent(0, TRANSPORT, GD);
					dispatchSimpleEvent(-1, DONE);
					return;
				case TRANSPORT:
					// Rate in thousandths back to units: 1000 gives 1.
					dispatchEvent(params[2] / 1000, TRANSPORT, GD);
					return;
				case EXPORT_PROGRESS:
					dispatchEvent(params[2], EXPORT_PROGRESS, SWING);
					return;
				case FRAME_NOTIFY:
				case KF_NOTIFY:				
					// frameReady releases a render thread waiting in frameWait mode.
					frameReady = true;
					dispatchEvent(params[2], params[1], GD);
					return;
				case NIO_UPDATE:
		    		// params[3] is the byte count; FRAME_NOTIFY follows only in Java buffer modes
		    		// with FRAME_CALLBACK.
		    		if((getOutFlags() & 0xc) == 0) ((PixelBuffer)frameImage).update(params[3]);
					if((getOutFlags() & FRAME_CALLBACK) != 0 &&
							(getOutFlags() & 0xe) != 0)
						dispatchEvent(params[2], FRAME_NOTIFY, GD);
					return;
				case FILTER_CHANGED:
					try {
						// An unknown pointer leaves target null; the exception is swallowed.
						DSFilter target = findFilterByPointer((long)params[2]);
						target.refresh();
					} catch (Exception he) {}				
					return;
				case SIZE_CHANGED:
					// BDA graphs ignore size changes. Others refresh the format and rebuild the
					// frame buffer by kind: plain images as 24 bit BGR, Java modes as a new
					// PixelBuffer with NIO registration, native and D3D9 through rebuildBuffer.
					if(type != BDA) {
						refreshFormat();
						if(frameImage != null) {
							if(!(frameImage instanceof PixelBuffer)) {
								frameImage = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_3BYTE_BGR);
								DataBufferByte buf = (DataBufferByte)frameImage.getWritableTile(videoWidth, videoHeight).getDataBuffer();
								pixelBytes = buf.getData();
							}  else if ((outFlags & 0xe) != 0) {
								frameImage = new PixelBuffer(videoWidth, videoHeight, getBitDepth());
								ByteBuffer b = ((PixelBuffer)frameImage).getNIOBuffer();
								setNIOBuffer(getHandle(), b, 0);
								pixelBytes = ((PixelBuffer)frameImage).getPixelBytes();
							} else if(frameImage != null) {
								rebuildBuffer();
							}
						}
						// Java modes reset the RenderPanel's preferred size, which stores it on
						// the graph.
						if((outFlags & 0xe) != 0) ((JComponent)asComponent()).setPreferredSize(new Dimension(videoWidth, videoHeight));
						
						dispatchEvent(-1, FORMAT_CHANGED, SWING);
						return;
					}
					break;
				// Width in the high 16 bits, height in the low: 0x02D00240 gives 720x576.
				// Rebuilding and reconnecting run on the Swing thread with events suspended;
				// failure sends GRAPH_ERROR -16 and disposes.
				case DVD_FORMAT_CHANGED: {
					final DSDvd dvd = (DSDvd)this;			
					Runnable menuSwitchRun = new Runnable() {
			    		public final void run()  {
							videoWidth = params[2] >> 16 & 0xffff;
							videoHeight = params[2] & 0xffff;
							suspended = true;
							rebuildBuffer();
							int res;
							if((res = dvd.reconnectFilters()) < 0) {
								dispatchEvent(-16, GRAPH_ERROR, SWING);
								dispose();
								DSJUtils.logln("DVD - failed to reconnect filters on format change: "+res);
								return;
							}
							suspended = false;
							dispatchEvent(-1, FORMAT_CHANGED, SWING);
			    		}
			    	};	
					SwingUtilities.invokeLater(menuSwitchRun);
					return;
				}
				case TS_BUFFER_FILLED:
				case SAMPLE_BUFFER_FILLED:
				case TRANS_IN_PLACE:
				case TABLE_RECEIVED:
					try {
						DSSampleBuffer buffer;
						if((buffer = findSampleBuffer(params[4])) == null) return;
					 		
						// A negative params[2] announces a new size in params[3]; otherwise both
						// go to read, and a false result skips delivery.
						if(params[2] < 0) { 
							buffer.handleSizeChange(params[3]);
							return;
						}
						if(!buffer.read(params[3], params[2])) return;
						// Bits 5 and 6 of the buffer flags pick the target for postEventTo: 0 GD,
						// 1 CALLER, 2 SWING.
						int asyncMode = (buffer.getFlags() & 0x60) >> 5;
						// A direct listener for the type is called on this native callback thread,
						// bypassing the general listeners.
						if(params[1] == TS_BUFFER_FILLED || params[1] == SAMPLE_BUFFER_FILLED || params[1] == TABLE_RECEIVED) {
							PropertyChangeListener mel;
							if((mel = getListenerForType(params[1])) != null) {
								int eventType = params[1];
								PropertyChangeEvent evt;
								(evt = new PropertyChangeEvent(this, toString(), buffer, new Integer(eventType))).
									setPropagationId(String.valueOf(getID()));
								mel.propertyChange(evt);
								return;
							}
						} else if(params[1] == TRANS_IN_PLACE) {
							buffer.applyTransform();
							return;
						}
						
						postEventTo(buffer, params[1], asyncMode);
						return;
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				case EXPORT_FINISHING:
					dispatchEvent(-1, EXPORT_FINISHING, SWING);
					return;
				// EXPORT_DONE and SAVE_DONE finish on the Swing thread, waiting for it when called
				// from elsewhere, before listeners are told; SAVE_DONE with a save path reopens
				// the saved file, else the export is cancelled.
				case EXPORT_DONE:
				case SAVE_DONE: {
					sinkConnected = false;
					Runnable exportRun = new Runnable() {
						public final void run() {
							DSMovie graph = (DSMovie)DSEnvironment.getGraph(getID());
							setSuspended(true);
							if(params[1] == SAVE_DONE && graph.savePath != null) {
								graph.releaseAndReopen(graph.savePath);
							} else {
								graph.nativeCancelExport(getHandle());
							}
							setSuspended(false);
						}
					};
					try {
						if(!SwingUtilities.isEventDispatchThread()) SwingUtilities.invokeAndWait(exportRun);
						else SwingUtilities.invokeLater(exportRun);
					} catch (Exception e) {}
					// gdExportEvents moves these events to the dispatch thread.
					if(!gdExportEvents) dispatchEvent(-1, params[1], SWING);
					else dispatchEvent(-1, params[1], GD);
					// VMR7 and EVR graphs are disposed after an export ends.
					if(!vmr7 && !evrMode) return;
					dispose();
					return;
				}
				case DES_ERROR:
					dispatchEvent(params[2], DES_ERROR, GD);
					return;
				case SOURCE_STATE_NOTIFY:
					// Source state 17 switches the DSGraph into buffering; nothing is forwarded.
					if(params[2] == 17) ((DSGraph)this).setBuffering(true);
					break;
				case 254:
					dispatchEvent(params[2], GRAPH_ERROR, GD);
					return;
				case 255:
					dispatchSimpleEvent(-1, LOOP);
					return;
				case VIDEO_BUFFER_REQUEST:
					// Bit 2 of params[3] asks for synchronous delivery on this thread.
					dispatchEvent(params[2], VIDEO_BUFFER_REQUEST, (params[3] & 4) != 0 ? CALLER : GD);
					return;
				case OVERLAY_BUFFER_REQUEST:
					dispatchEvent(params[2], OVERLAY_BUFFER_REQUEST, GD);
					return;
				case AUDIO_BUFFER_REQUEST:
					dispatchEvent(params[2], AUDIO_BUFFER_REQUEST, (params[3] & 4) != 0 ? CALLER : GD);
					return;
				case COMP_BUFFER_FILLED:
					dispatchEvent(params[2], COMP_BUFFER_FILLED, GD);
					return;
				case COMP_VIDEO_BUFFER_REQ:
					// Not forwarded while stopped.
					if(rateState >= 0) dispatchEventWithSource(-1, COMP_VIDEO_BUFFER_REQ, CALLER, 1);
					return;
				case COMP_AUDIO_BUFFER_REQ:
					dispatchEventWithSource(-1, COMP_AUDIO_BUFFER_REQ, CALLER, 1);
					return;
				case 807:
				case 808:
					dispatchEvent(-1, params[1], CALLER);
					return;
				case SYNC_BUFFER_REQ:
				case ASYNC_BUFFER_GET:
				case STREAM_SEEK:
				case RESTART_REQ:
					dispatchEventWithSource(params[2], params[1], CALLER, 1);
					return;
				case ASYNC_BUFFER_REQ:
					// Before startGraph sets started, a one-shot thread delivers instead of the
					// dispatch thread.
					dispatchEventWithSource(params[2], params[1], started ? GD : ONESHOT, 1);
					return;
				case LOCK_BUFFER: {
					DSSampleBuffer buffer;
					if((buffer = findSampleBuffer(params[4])) == null) return;
					buffer.lock(true);
					return;
				}
				default: 
					break;
			}			
			return;
		}
		// Message type 11: native graph events, params[1] the code and params[2..3] its values.
		if(params[0] == 11) {
			if(params[1] == pendingEventType) eventPending = false;
			switch(params[1]) {
				// 13 and 14 count toward minEventCount; 14 also closes a pending buffering phase
				// with BUFFER_COMPLETE.
				case 13: 
					eventCount++;
					break;
				case 14: 
					eventCount++;					
					if(bufferingPending) {
						dispatchEvent(0, BUFFER_COMPLETE, SWING);
						bufferingPending = false;
					}
					break;
				case 17:
					dispatchEvent(0, BUFFERING, SWING);
					bufferingPending = true;
					break;
				// Code 18 for VMR7/EVR: bounds restored on the Swing thread and playback resumed
				// unless at the end without looping.
				case 18: {
					if(!vmr7 && !evrMode) break;
					Runnable restoreRun = new Runnable() {
						public final void run() {
							setBounds(savedBounds[0], savedBounds[1], savedBounds[2], savedBounds[3]);
							fullScreen = false;
							if(getTime() != getDuration() || getLoop()) setRate(1.0f);
						}
					};
					SwingUtilities.invokeLater(restoreRun);
					return;
				}
				// Code 31 reports device lost (params[3] 0) or connected through GRAPH_ERROR; a
				// lost device disposes the graph on the Swing thread.
				case 31: {
					dispatchSimpleEvent(params[3] == 0 ? GE_DEVICE_LOST : GE_DEVICE_CONNECTED, GRAPH_ERROR);
					Runnable disposeRun = new Runnable() {
						public final void run() {
							dispose();
						}
					};
					if(params[3] == 0) SwingUtilities.invokeLater(disposeRun);
					return;
				}
				case 269:
					DSDvd.handleDiscEvent();
					return;
				default:
					break;
			}
			// keep the last graph events in a ring buffer
			try {
				// params[1..3] go into the current slot; codes 13, 14 and 17, and 18 outside
				// VMR7/EVR, reach this point too since they only break out of the switch.
				System.arraycopy(params, 1, eventRing[callbackIndex], 0, 3); 
				postEventTo(eventRing[callbackIndex++], GRAPH_EVENT, GD);
				if(callbackIndex >= eventRing.length) callbackIndex = 0;						
				return;
			} catch (Exception ke) {
				return;
			}
		}
		// Mouse and key messages are handled only with MOUSE_ENABLED, on the Swing thread.
		if(params[0] == MOUSE_EVENT && hasFrameRect) {
			SwingUtilities.invokeLater(new Runnable() {
	    		public final void run()  {
					handleMouseEvent(DSFiltergraph.this, params);
				}
			});
			return;
		}
		if(params[0] == KEY_EVENT && hasFrameRect) {
			SwingUtilities.invokeLater(new Runnable() {
	    		public final void run()  {
					handleKeyEvent(DSFiltergraph.this, params);
				}
			});
			return;
		}
		// Codes 23 and 24 report aspect changes, 24 after a full format refresh; Java modes get a
		// new PixelBuffer when params[3] differs from the image width.
		if(params[0] == SUBCLASS_EVENT) {
			if(params[1] == 23 || params[1] == 24) {
				if(params[1] == 24) refreshFormat();
				if((getOutFlags() & 0xe) != 0 && params[3] != frameImage.getWidth()) {
					frameImage = new PixelBuffer(params[3], videoHeight, getBitDepth());
					ByteBuffer b = ((PixelBuffer)frameImage).getNIOBuffer();
					setNIOBuffer(getHandle(), b, 0);
					pixelBytes = ((DataBufferByte)frameImage.getWritableTile(params[3], videoHeight).getDataBuffer()).getData();
				}
				// params[2] packs numerator << 8 | denominator: 0x1009 is 16:9. Anamorphic 16:9
				// derives the width from the height, e.g. 576 gives 1024; other aspects use the
				// coded width.
				if(mediaAspectNum != params[2] >> 8 || params[1] == 24) {
					mediaAspectNum = params[2] >> 8;
					mediaAspectDen = params[2] & 0xff;
					if(anamorphic) {
						if(mediaAspectNum == 16.0f) {
							videoWidth = (int)(formatInfo[1] / mediaAspectDen * mediaAspectNum);
						} else {
							videoWidth = formatInfo[0];
						}
						if(!javaAutoDraw) {
							setPreferredSize(new Dimension(videoWidth, videoHeight));
						} else {
							renderPanel.updateAspect();
							renderPanel.setDimensions(-1, -1, videoWidth, videoHeight);
							renderPanel.setPreferredSize(new Dimension(videoWidth, videoHeight));
						}
						dispatchSimpleEvent(-1, FORMAT_CHANGED);
						return;
					}
					if(javaAutoDraw) {
						renderPanel.updateAspect();
						dispatchSimpleEvent(-1, FORMAT_CHANGED);
					}
					return;
				}
			}
			// Other subclass codes, and aspect reports without a change, are forwarded with param
			// -1 on the dispatch thread.
			dispatchSimpleEvent(-1, params[1]);
			return;
		}
		if(params[0] == EXT_API_EVENT) {
			// Bit 16 of the code marks a sub graph.
			if((params[1] & 0x10000) == MGD) subGraph = true;
			if((params[1] & 0x11000) == DECKLINK) {
				switch(params[1]) {
					case VPJ:
						dispatchSimpleEvent(params[2], params[1]);
						return;
					case 0x11002: {
						// bytes packed big endian into the ints following params[1]
						int len = (params[2] >> 24 & 0xf) + 3;
						// len takes the low 4 bits of the top byte plus 3, and the bytes start
						// with params[2] itself: 0x01AABBCC gives len 4 and the bytes 01 AA BB CC.
						// Delivered synchronously.
						byte[] bs = new byte[len];
						for(int i = 0; i < len; i++) {
							bs[i] = (byte)(params[2 + i / 4] >> 8 * (3 - i % 4));
						}
						postEventTo(bs, params[1], CALLER);
						break;
					}
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Returns whether media of the given type is present.
	 * @param mediaType 1 for audio, anything else for video
	 */
	public boolean hasMediaOfType(int mediaType) {
		// Media type 1 asks for audio, anything else for video.
		if(mediaType == 1) {
			if(!noAudio) return true;
			return false;
		} else	if(!audioOnly) return true;
			return false;
	}
	
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	/**
	 * Returns the audio format as {sample rate, bits per sample, channels}.
	 */
	public int[] getAudioProperties() {
		// Native order is [0] wave format tag, [1] channels, [2] sample rate, [5] bits; the result
		// is reordered to {rate, bits, channels}.
		int[] fmt = getAudioFormatInt(getHandle());
		
		if(movieInfo != null) movieInfo[6] = fmt[0];
		return new int[] {fmt[2], fmt[5], fmt[1]};
	}
	
	/**
	 * Sends an event to the listeners on the given thread.
	 * @param e event
	 * @param type target thread (GD, CALLER, SWING, ONESHOT)
	 */
	public void setEvent(PropertyChangeEvent e, int type) {
		// Delivered to all general listeners, ignoring source.
		routeEvent(e, type, -1);
	}

	static native String getDLLVersion();
	
	native static void initMethodIDs();
	
	native long initInstance(int mode);
	
	native boolean initializeGraph(long handle, int mode);	
	
	native boolean releaseGraph(long handle, boolean onexit, int envMode);
	
	native long setNIOBuffer(long handle, ByteBuffer nioBuffer, int bufferLen);
	
	native int getBufferSize(long handle);
	
	native int getFormatInfo(long handle, int[] formatInfo);
	
	native int getMovieInfo(long handle, long[] movieInfo);
	
	native int fillBuffer(long handle, byte[] pixelData, int offset, int length);
	
	/**
	 * Registers and starts the graph.
	 * @param handle native instance
	 */
	final void startGraph(long handle) {
		// noAudio comes from the native graph and audio-only graphs get a 400x1 canvas. started
		// becomes true only after startDS, which releases DispatchThread in direct render modes
		// and lets the render thread loop.
		noAudio = !hasAudio(handle);
		if(audioOnly) setSize(new Dimension(400, 1));
		DSEnvironment.registerGraph(this);
		if(filterCache != null) listFilters();
		startDS(handle);
		started = true;
	}
	
	native void startDS(long handle);
	
	native void stopDS(long handle);
	
	native int handleMovieTransport(long handle, int[] commandArray, int flags);
	
	native int nativeGetTime(long handle);
	
	native int nativeSetTime(long handle, int time);
	
	native float nativeGetRate(long handle);
	
	native float nativeGetFrameRate(long handle);
	
	native float nativeGetEffectiveFrameRate(long handle);
	
	native int nativeSetVolume(long handle, int balanceFlag, int value);
	
	native long nativeGetVolume(long handle, int balanceFlag);
	
	native int nativeSetLooping(long handle, boolean loop);
	
	native void nativeGoFullScreen(long handle, Component comp);
	
	native void nativeLeaveFullScreen(long handle, Component comp);
	
	native void update(long handle);
	
	native int setDestRect(long handle, int x, int y, int width, int height,
			int ofx, int ofy, int flags);
	
	native int initJAWT(String library);	
	
	native int setupVMR(long handle, String windowTitle, int width, int height);
	
	public void update(Graphics g) {
		// Skipped while inactive, ignoring repaints or in mode7Flag.
		if(!active || getIgnoreRepaint() || mode7Flag) return;
		
		try {
			super.update(g);
		} catch (Exception ne) {}
	}
	
	/**
	 * Draws the current frame, directly or through the event queue.
	 */
	public void redraw() {
		// Only native, D3D9 and GDI modes draw here, and not while suspended or undisplayable.
		if(!active || !(nativeRender || d3d9 || forceGdi) || audioOnly || suspended) return; 
		if(!isDisplayable()) return;
		int res = 0;
		if(directDraw) {
			// The first direct call only caches the Graphics; drawing starts on the next pass.
			if(paintGraphics == null) {
				paintGraphics = getGraphics();
				return;
			}
			res = doPaint(paintGraphics, backgroundRGB, displayFlags);
		}
		else {
			// Otherwise the shared PaintEvent is queued and paint draws on the AWT thread; res
			// stays 0 on this path.
			try {eventQueue.postEvent(paintEvent);} catch (Exception ie) {}
		}
		// Failures below -100 within 2 s of the previous one accumulate; more than 10, or -5000,
		// dispose the graph once 5 s have passed since applyFlags. E.g. 11 failures 40 ms apart
		// dispose it.
		if(res < -100) {
			if(System.currentTimeMillis() - lastPaintTime < 2000) {
				renderErrorCount++;
			} else renderErrorCount = 1;

			if((renderErrorCount > 10 || res == -5000) && 
					(System.currentTimeMillis() - flagTimestamp) > 5000) {
				dispatchEvent(-5000, GRAPH_ERROR, ONESHOT);
				DSJUtils.logln(1, "Error in rendering system "+DSJException.hresultToHexString(res));
				dispose();
			}
			lastPaintTime = System.currentTimeMillis();
		}  		
	}
	
	public void paint(Graphics g) {
		if(!active || !isDisplayable() || audioOnly || mode7Flag) {
			return;
		}
		
		int res = 0;
		try {
			// After VMR9 setup the native VMR is refreshed instead of painting.
			if(vmr9 && addedOnce) refreshVMR(getHandle());
			else {
				// Any bit of 0x7e set means a mode other than native or D3D9, so nothing is
				// painted here.
				if(getIgnoreRepaint() || (this.outFlags & 0x7e) > 1) return;
				// With directDraw the render thread paints, so calls on the AWT event thread are
				// ignored.
				if(directDraw && Thread.currentThread().getName().indexOf("AWT-EventQueue") != -1) return;
				if(debugLevel > 256) System.out.println(getHandle()+" paint called by: "+Thread.currentThread().getName());
				if((res = doPaint(g, backgroundRGB, displayFlags)) < -100) {
					if(System.currentTimeMillis() - lastPaintTime < 2000) {
						renderErrorCount++;
					} else renderErrorCount = 1;
					// Same error counting as redraw, but without the 5 s grace and delivered on
					// this thread.
					if(renderErrorCount > 10) {
						dispatchEvent(-5000, GRAPH_ERROR, CALLER);
						DSJUtils.logln("Error in rendering system "+DSJException.hresultToHexString(res));
						dispose();
					}
					lastPaintTime = System.currentTimeMillis();
				}	
			}
		} catch (Exception e) {			
			if(debugLevel > 1) e.printStackTrace();
		}
	} 
	
	native int doPaint(Graphics g, int color, int flags);
	
	native boolean refreshVMR(long handle);
	
	native void getAudioFormat(long handle, int[] formatInfo);
	
	native int[] getAudioFormatInt(long handle);
	
	native int readAudio(long handle, byte[] dataBuffer, int bufferLength);
	
	native boolean hasAudio(long handle);
	
	native boolean getFilters(long handle, Vector filterList);
	
	native long addFilter(long handle, String name, String CLSID, String filterName, int flags);
	
	native long addFilterForInfo(long handle, DSFilterInfo fi);
	
	native long findFilterByName(long handle, String name);
	
	native long nativeFindRenderer(long handle, int isAudio);
	
	native boolean reloadFilter(long handle, String name);
	
	native int nativeRemoveFilter(long handle, String filterName, long pointer, int mode, boolean reconnect);
	
	native int connect(long handle, String from_name, String from_pin, String to_name, String to_pin, boolean direct);
	
	static native int setFilterParameter(long handle, String filterName, long pointer, String parameterName, String sourceFilterName, byte[] value);
	
	native long getNativeDevicePointer(long handle, int pt);
	
	native int nativeConnectSink(long handle, Sink sink);
	
	native int nativeRemoveSink(long handle);
	
	native boolean nativeSetAviOptions(long handle, int flags, int index, int keyFrameRate, boolean leaveTmpSave, int tmpBuffer);
	
	native int nativeInsertOverlay(long handle, int flags);
	
	native int nativeInsertFilter(long handle, DSFilterInfo prevFilterInfo, long ptr,
			DSFilterInfo nextFilterInfo, long ptr2, DSFilterInfo inserted);
	
	native long nativeConnectDump(long handle, String name, long filterPointer, int pinIndex, String mediaType);
	
	native long nativeAddCSC(long handle, int outFlags, int flags); 
	
	native int nativeSetClockSource(long handle, String clockFilterName, long pointer);
	
	native int nativeInsertAccessPoint(long handle, String inputFilterName, long inputFilterID, 
			 String inputPinName, String outputFilterName, long outputFilterID, long[] results);
	
	native long setCompressedBuffer(long handle, long cbPointer, ByteBuffer send, int type, int length);
	 	 
	native int nativeSetAudioRenderer(long handle, String audioFilterName);
	
	native int nativeSetStringParam(long handle, int type, int subType, String param);
		
	native synchronized int nativeSetParameter(long handle, int type, int subType, int param);
	
	native int nativeSetControlParameter(long handle, int mod, int index, int param);
	
	native int nativeGetParameter(long handle, int subType, int typeFlags);
	
	native int nativeGetObjectParameters(long handle, int type, int subType, Vector strings);
	
	synchronized native int nativeSetMultiParameter(long handle, int[] typeAndSubType, String strings);
	
	native int[] nativeGetMultiParameter(long handle, int type, int subType);
	
	native int nativeSendRawCommand(long handle, int type, int subType, byte[] command);
	
	native int callbackDone(long handle, int type, int id, int time);
	
	/**
	 * Loads an image from the class path, falling back to the file system.
	 * @param name resource name
	 */
	private Image loadImage(String name) {
		InputStream is;
		Image im = null;
		try {
			is = getClass().getResourceAsStream("/"+name);
			// The size comes from available(); a missing resource throws and the name is tried as
			// a file path relative to the working directory.
			byte[] b = new byte[is.available()];
			int off = 0;
			int read;
			
			while(off < b.length && (read = is.read(b, off, is.available())) >= 0)
				off += read;
			im = Toolkit.getDefaultToolkit().createImage(b);
		} catch (Exception re) {
			try {
				im = Toolkit.getDefaultToolkit().createImage(new File(name).getAbsolutePath());
			} catch (Exception ie) {}
		}
		return im;
	}
	
	final DSFilterInfo defaultProfile() {		
		DSJUtils.logln(3, "profile fallback, using default WMV8 profile");
		
		if(type == EDITABLE) {
			audioOnly = (((DSMovie)this).getIndTrackType(0, 0) == null) && ((DSMovie)this).getIndTrackType(0, 1) != null;
			noAudio = (((DSMovie)this).getIndTrackType(1, 0) == null) &&  ((DSMovie)this).getIndTrackType(0, 0) != null;
		}
		
		// Audio-only and video-only media read text profiles from the class path; media with both
		// get DSFilterInfo.doNotRender().
		if(audioOnly) return DSFilterInfo.filterInfoForProfile(readProfileText("img/audio.prx"));
		else if(noAudio) return DSFilterInfo.filterInfoForProfile(readProfileText("img/video.prx"));	
		else return DSFilterInfo.doNotRender();
	}
	
	static boolean isWmFile(String path) {
		// Matches anywhere after the first character, case insensitive.
		if((path.toLowerCase().indexOf(".asf") > 0) || (path.toLowerCase().indexOf(".wma") > 0)
				|| (path.toLowerCase().indexOf(".wmv") > 0)) return true;
		return false;
	}
		
	/**
	 * Reads a profile as text, dropping non printable characters and repeated blanks.
	 */
	final String readProfileText(String name) {
		String s = null;
		InputStream is;
		
		try {
			is = getClass().getResourceAsStream("/"+name);
			byte[] b = new byte[is.available()];
			int off = 0, read;

			while(off < b.length && (read = is.read(b, off, is.available())) >= 0)
				off += read;
			
			StringBuffer sb = new StringBuffer();
			int prev = -1;
			for(int i = 0; i < b.length; i++) {
				// Keeps bytes 32 to 125 and drops a space after a space: "a  \n  b" becomes "a b".
				if(b[i] < 32 || b[i] >= 126 || (b[i] == 32 && prev == 32)) continue; 
				sb.append(new String(new byte[] {b[i]}));	
				prev = b[i];
			}
			s = sb.toString();
			sb.setLength(0);
			is.close();
		} catch (Exception re) {
			try {
				StringBuffer sb = new StringBuffer();
				FileInputStream  fis = new FileInputStream(new File(name).getAbsoluteFile());				
				
				int i = 0, prev = -1;				
				while((i = fis.read()) >= 0) {
					if(i < 32 || i >= 126 || (i == 32 && prev == 32)) continue; 
					sb.append(new String(new byte[] {(byte)i}));	
					prev = i;
				}
				s = new String(sb.toString());
				sb.setLength(0);
				fis.close();
			} catch (Exception ie) {ie.printStackTrace();}
		}
		
		return s;
	}
		
	/**
	 * Delivers events on its own thread.
	 */
	final class DispatchThread extends Thread {
		/**
		 * owner is the graph passed in, outerGraph the enclosing one; both callers here pass the
		 * graph itself.
		 */
		private DSFiltergraph owner;
		private Vector pendingEvents = new Vector();
		private boolean idle, notified;
		private final DSFiltergraph outerGraph;
		
		DispatchThread(DSFiltergraph owner) {
			outerGraph = DSFiltergraph.this;
			this.owner = owner;
			
			try {
				// SP_DISPATCH_PRIORITY sets the priority unless -1, which selects the minimum; an
				// unreadable value keeps the default.
				int prio = Integer.parseInt(DSEnvironment.getProperty(DSEnvironment.SP_DISPATCH_PRIORITY));
				if(prio != -1) {
					setPriority(prio);
					return;
				}
				setPriority(Thread.MIN_PRIORITY);
			} catch (Exception ne) {}
		}			
		
		/**
		 * Queues an event and wakes the thread.
		 */
		final void enqueue(PropertyChangeEvent ev) {
			// Queues, then wakes the thread.
			pendingEvents.add(ev);
			setWaiting(true);
		}
		
		/**
		 * Drops pending events and wakes the thread so it can end.
		 */
		final void shutdown() {
			// Wakes the thread so run can see the released graph and end.
			pendingEvents.removeAllElements();
			setWaiting(true);
		}
		
		final void clearQueue() {
			pendingEvents.removeAllElements();
		}
		
		/**
		 * @param wake <code>true</code> wakes the thread, <code>false</code> lets it wait
		 */
		private synchronized void setWaiting(boolean wake) {
			// The thread is named on the first call, once the handle is known.
			if(!notified) {
				super.setName("DSFiltergraph@"+Long.toHexString(outerGraph.getHandle())+"_DispatchThread");
				notified = true;
			}
			// The assignment records idle as !wake; going idle returns here, waking leaves idle
			// false and notifies. This and the wait in run hold the same monitor, so a wake
			// between them is not lost.
			if(idle = !wake) return;
			idle = !wake;
			if(wake) notify();
		}
		
		public final void run() {
			// Until the graph is active, ACTIVATING (new value 0) goes to all listeners every 100
			// ms, directly from this thread.
			PropertyChangeEvent evt = new PropertyChangeEvent(owner, owner.toString(), new Integer(-1), new Integer(0));
			evt.setPropagationId(String.valueOf(owner.getID()));
			// report ACTIVATING until the graph is up
			while(!outerGraph.active && !outerGraph.released && !outerGraph.disposed) {
				for(int i = 0; i < outerGraph.listeners.size(); i++) {
					try {((PropertyChangeListener)outerGraph.listeners.elementAt(i)).propertyChange(evt);
					} catch (Exception ie) {}
				}
				
				try {
					if(!outerGraph.active) sleep(100);
				} catch (InterruptedException ie) {}
			}
				
			// A graph released during startup ends the thread; direct render modes then wait for
			// started.
			if(outerGraph.released || outerGraph.getHandle() == -1) return;			
			while(outerGraph.directRenderMode && !outerGraph.started) {
				try {
					sleep(20);
				} catch (InterruptedException ie) {}
				if(outerGraph.released || outerGraph.getHandle() == -1) return;
			}
			
			PropertyChangeEvent evt2 = new PropertyChangeEvent(outerGraph, 
					outerGraph.toString(), new Integer(-1), new Integer(1));
			evt2.setPropagationId(String.valueOf(outerGraph.getID()));
			// Waits up to 51 × 40 ms for minEventCount graph events, then marks ready and queues
			// INITIALIZED (new value 1) as the first event.
			int timeout = 0;
			try {
				while(outerGraph.eventCount < outerGraph.minEventCount && timeout++ <= 50) Thread.sleep(40);
			} catch (Exception ke) {}
			
			outerGraph.ready = true;
			
			pendingEvents.add(evt2);
			while(outerGraph.active && !outerGraph.released) {
				while(pendingEvents.size() > 0) {
					if(owner.type == BDA) {
						// BDA graphs hold delivery until initialized.
						while(!((DSBDAGraph)owner).initialized) {
							try {Thread.sleep(50);} catch (InterruptedException ie) {}
						}
					}
					try {
						evt = (PropertyChangeEvent)pendingEvents.remove(0);
						int type = DSJUtils.getEventType(evt);
						// While suspended, non-graph events move to the back of the queue, so the
						// loop keeps cycling until resumed.
						if(type != GRAPH_EVENT && outerGraph.suspended) {
							pendingEvents.add(evt);
							continue;
						}
						for(int i = 0; i < outerGraph.listeners.size(); i++) {
							PropertyChangeListener mel = (PropertyChangeListener)outerGraph.listeners.elementAt(i);
							// Types 805 to 812 go only to CompressedJavaSource listeners.
							if(type < COMP_VIDEO_BUFFER_REQ || type > STREAM_SEEK || mel instanceof CompressedJavaSource) {
								mel.propertyChange(evt);
							}
						}
						
						// hand the sample buffer back to native code
						if(DSJUtils.getEventType(evt) == SAMPLE_BUFFER_FILLED) {
				    		try {
								DSSampleBuffer sb = (DSSampleBuffer)evt.getOldValue();
								outerGraph.callbackDone(outerGraph.getHandle(), SAMPLE_BUFFER_FILLED, (int)sb.getID(), sb.getSampleTime());
							} catch(Exception e) {}
				    	}
						continue;
					} catch(Exception me) {DSJUtils.logErr(2, me, "GD run");}	
					// An exception ends the current drain; remaining events wait for the next
					// wake.
					break;
				}
				// Marks idle and waits until enqueue, shutdown or the end of the graph.
				setWaiting(false);
				synchronized(this) {
					while(idle && pendingEvents.isEmpty() && outerGraph.active && !outerGraph.released) {
						try {
							wait();
						} catch (InterruptedException ie) {}
					}
				}
			}
		}
	}	

	/**
	 * Video render thread.
	 */
	final class RenderThread extends Thread {
		private boolean paused;
		private final DSFiltergraph gr;
		
		RenderThread() {
			gr = DSFiltergraph.this;
			// Same rule as setRate: 25 fps gives 40 ms.
			frameIntervalMs = (int)(1000f / getFrameRate());
			if(frameIntervalMs < 20 || frameIntervalMs > 100) frameIntervalMs = 32;
			
			// Named after the native handle.
			setPriority(Thread.MAX_PRIORITY);
			super.setName("DSFiltergraph@"+Long.toHexString(getHandle())+"_RenderThread");
		}		
		
		/**
		 * @param run <code>true</code> resumes a paused thread, <code>false</code> pauses a running one
		 */
		final synchronized void setRunning(boolean run) {
			// Acts only on a change: run true resumes a paused thread with notify, run false
			// pauses a running one.
			if(paused != run) return;
			paused = !run;
			if(run) notify();
		}
		
		public final void run() {			
			// Ends once started is false, which dispose sets.
			while(gr.started) {
				try {
					// Native modes draw through redraw, raw reading polls getData, a showing
					// RenderPanel is repainted and other modes pull the frame with getImage.
					if(gr.nativeRender || gr.forceGdi || gr.d3d9) gr.redraw();	
					else if(gr.transparentRead) gr.getData();
					else if(getRenderPanelOf(gr) != null && getRenderPanelOf(gr).isShowing()) getRenderPanelOf(gr).repaint();
					else gr.getImage();
					gr.needsRedraw = false;
					gr.renderedOnce = true;
					// In frameWait mode it polls every 3 ms until nativeCallback sets frameReady,
					// then consumes it.
					if(gr.frameWait) {
						while(gr.active && !gr.frameReady) sleep(3);	
						gr.frameReady = false;
					} else sleep(gr.frameIntervalMs);
					// Paused threads wait here until setRunning(true) or the graph becomes
					// inactive or released.
					synchronized(this) {
						while(paused && gr.active && !gr.released) wait();
					}
				} catch(InterruptedException fx) {} catch (Exception fe) {DSJUtils.logln(4, fe.toString());}
			}			
		}
		
		boolean isPausedFor(RenderThread thread) {
			return thread.paused;
		}
		
		boolean setPausedFor(RenderThread thread, boolean paused) {
			// Always sets paused to true, whatever the argument.
			thread.paused = true;
			return true;
		}
	}

	/**
	 * Leaves full screen on escape.
	 */
	final class FullScreenKeyDispatcher implements KeyEventDispatcher {
		private final DSFiltergraph gr;
		
		private FullScreenKeyDispatcher() {
			gr = DSFiltergraph.this;
		}
		
		public final boolean dispatchKeyEvent(KeyEvent ke) {
			// Only key releases count; escape in full screen leaves it, unregisters this
			// dispatcher and consumes the event.
			if(ke.getID() != KeyEvent.KEY_RELEASED) return false;
			
			if(ke.getKeyCode() == KeyEvent.VK_ESCAPE && gr.fullScreen) {
				gr.leaveFullScreen();		
				KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(getKeyDispatcherOf(gr));
				return true;
			}
			return false;
		}
	}

	/**
	 * View component for the Java drawing modes.
	 */
	final class RenderPanel extends JPanel {
		private int panelWidth, panelHeight;
		private float aspect = 1; 
		private final DSFiltergraph gr;
		
		private RenderPanel() {
			gr = DSFiltergraph.this;
			setBackground(DSEnvironment.getDefaultGraphBackground());
			try { backgroundRGB = getBackground().getRGB() & 0xffffff; } catch(NullPointerException ne) {}
			
			// Anamorphic panels are (height / 9) * 16 wide: 576 gives 1024.
			panelWidth = anamorphic ? videoHeight / 9 << 4 : videoWidth;
			panelHeight = videoHeight;
			setPreferredSize(new Dimension(panelWidth, panelHeight));
			
			// A non-anamorphic 16 part aspect sets aspect = (width / 16 * 9) / height in integer
			// steps, e.g. 720x576 gives 405 / 576 = 0.703 and a panel height of 405.
			if(anamorphic || getAspectRatio()[0] != 16) return;
			aspect = (float)((panelWidth / 16 * 9)) / panelHeight;
			panelHeight *= aspect;
		}
	
		final void setDimensions(int x, int y, int width, int height) {
			panelWidth = width;
			panelHeight = height;
		}
		
		final void updateAspect() {
			// Same scale from the media aspect: 720 at 16:9 gives 405 / 576 = 0.703, and
			// panelHeight is multiplied by it on each call.
			aspect = (panelWidth / gr.mediaAspectNum * gr.mediaAspectDen) / panelHeight;
			panelHeight *= aspect;			
		}
		
		public final void setBounds(int x, int y, int width, int height) {
			if(!gr.fullScreen) {
				gr.savedBounds[0] = x;
				gr.savedBounds[1] = y;
				gr.savedBounds[2] = width;
				gr.savedBounds[3] = height;
			}
			
			// The parent repaints to clear the old area.
			try {getParent().repaint();} catch (Exception ize) {}
			// Mirrors the graph's setBounds fit, then scales the height by aspect for
			// non-anamorphic media.
			if(!gr.aspectLocked) {				
				super.setBounds(x, y, width, height);			
				gr.boundsWidth = width;
				gr.boundsHeight = height;
				gr.boundsHeight *= aspect;
				return;
			}
			gr.boundsWidth = width;
			gr.boundsHeight = height;
			
			if(Math.abs(width - gr.videoWidth) > Math.abs(height - gr.videoHeight)) {
				gr.boundsWidth = width;
				gr.boundsHeight = gr.anamorphic ? (int)(width / gr.mediaAspectNum * gr.mediaAspectDen) : (int)(width / gr.aspectRatio);
				if(gr.boundsHeight > height) {
					gr.boundsHeight = height;
					gr.boundsWidth = gr.anamorphic ? (int)(height / gr.mediaAspectDen * gr.mediaAspectNum) : (int)(height * gr.aspectRatio);						
				}
			} else {
				gr.boundsHeight = height;
				gr.boundsWidth = gr.anamorphic ? (int)(height / gr.mediaAspectDen * gr.mediaAspectNum) : (int)(height * gr.aspectRatio);
				if(gr.boundsWidth > width) {
					gr.boundsWidth = width;
					gr.boundsHeight = gr.anamorphic ? (int)(width / gr.mediaAspectNum * gr.mediaAspectDen) : (int)(width / gr.aspectRatio);
				}
			}
			if(!gr.anamorphic) gr.boundsHeight *= aspect;
		
			gr.boundsX = gr.boundsWidth > width ? x : x + (width - gr.boundsWidth) / 2;
			gr.boundsY = gr.boundsHeight > height ? y : y + (height - gr.boundsHeight) / 2;
			
			super.setBounds(gr.boundsX, gr.boundsY, gr.boundsWidth, gr.boundsHeight);
			if(getRendererControlsOf(gr) != null) {
				getRendererControlsOf(gr).displayResized(gr.boundsX, gr.boundsY, gr.boundsWidth, gr.boundsHeight);
			}
		}		
		
		/**
		 * Stores only the graph's preferred size; the JPanel's own preferred size is untouched.
		 */
		public final void setPreferredSize(Dimension dim) {
			gr.prefWidth = (int)dim.getWidth();
			gr.prefHeight = (int)dim.getHeight();
		}
		
		public final Dimension getMinimumSize() {
			return new Dimension(1, 1);
		}
		
		public final Dimension getPreferredSize() {
			if(gr.audioOnly) super.getPreferredSize();
			Dimension d;
			if(!gr.fullScreen) d = new Dimension(gr.prefWidth > 0 ? gr.prefWidth : gr.mediaWidth, gr.prefHeight > 0 ? gr.prefHeight : gr.mediaHeight);
			else d = new Dimension(gr.fullScreenWidth, gr.fullScreenHeight);
			return d;
		}
		
		public final void paint(Graphics g) {
			super.paintComponent(g);
			try {
				if(gr.audioOnly) {
					if(getRendererControlsOf(gr) != null) 
						((J2DControls)getRendererControlsOf(gr)).composite(g);
					return;
				} 
				
				if(gr.javaAutoDraw && gr.active) {
					// The first paint of a MOVIE created with INIT_PAUSED sends parameter 0/1/0
					// once.
					if(gr.vmrPending && gr.type == MOVIE) {
						gr.nativeSetParameter(gr.getHandle(), 0, 1, 0);
						gr.vmrPending = false;
					}
					if(getRendererControlsOf(gr) != null)  
						((J2DControls)getRendererControlsOf(gr)).composite(g);
					else g.drawImage(getFrameImageOf(gr), 0, 0, gr.boundsWidth, gr.boundsHeight, this);
				} else {
					// placeholder graphic
					g.setColor(Color.black);
					// Without video a black area with dark gray rectangles is drawn.
					g.fillRect(0, 0, panelWidth, panelHeight);
					g.setColor(Color.darkGray.darker());
					g.fillRect(panelWidth / 2 - 90, panelHeight / 2 - 80, 50, 160);
					g.fillRect(panelWidth / 2 + 40, panelHeight / 2 - 80, 50, 160);
					g.fillRect(panelWidth / 2 - 90, panelHeight / 2 - 25, 140, 50);
					g.fillRect(panelWidth / 2 - 15, panelHeight / 2 - 105, 30, 70);
					g.fillRect(panelWidth / 2 - 15, panelHeight / 2 + 35, 30, 70);
					g.setColor(Color.black);
				}
			} catch (Exception e) {e.printStackTrace();}
		}
	}
    
	/**
	 * Audio delivered to Java as an InputStream.
	 */    
	public class DSAudioStream extends InputStream {
		private int hasAudioFormat, channels, sampleRate, frameSize, bufferSize = -1, 
			lastReadCount = -1, readPos = -1, bitsPerSample;
		private byte[] buffer;
		private boolean closed;
		private int[] formatArray = new int[8]; 
		private PipedInputStream pipeIn;
		private PipedOutputStream pipeOut;
		private final DSFiltergraph gr;
		
		DSAudioStream() {
			gr = DSFiltergraph.this;
			gr.getAudioFormat(gr.getHandle(), formatArray);
			hasAudioFormat = formatArray[0];
			// Format [0] 0 means no audio, which turns hasAudioStream off and leaves bufferSize
			// -1.
			if(hasAudioFormat == 0) { 
				hasAudioStream = false; 
				return;
			} 
			channels = formatArray[1];
			sampleRate = formatArray[2];
			frameSize =  formatArray[4];
			bitsPerSample = formatArray[5];
			// The sample rate is used as a byte count: 44100 Hz gives 44100, and capture or DV
			// with 2 channels 88200.
			bufferSize = sampleRate;
			if(type == CAPTURE|| type == DV) bufferSize *= channels;
		}
		
		public int getBufferSize() {
			return bufferSize;
		}
		
		public AudioFormat getFormat() {
			return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 
					sampleRate, bitsPerSample, channels, channels * bitsPerSample / 8, 
					sampleRate / frameSize, false);
		}
		
		public int available() {
			// Reports a full buffer only while playing.
			if(gr.getRate() > 0) return bufferSize; else return 0;
		}
		
		public int read() throws IOException {			
			return -1;
		}
		
		public int read(byte[] buf) throws DSJException {
			if(!gr.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(closed) return -1;
			
			return read(buf, 0, buf.length);
		}
		
		/**
		 * Returns -1 once the stream is closed.
		 */
		public int read(byte[] buf, int off, int len) throws DSJException {
			if(!gr.active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
			if(closed) return -1;
			
			try {
				int r = 0, waiting = 0;
				if(buf.length < bufferSize) {
					if(buffer == null) buffer = new byte[bufferSize];
					// Small buffers: an internal buffer is refilled when drained, polling
					// readAudio up to 50 times while it returns 0. Example with 8820 bytes read
					// and 4096 requested each time: 4096, 4096, then 628.
					if(lastReadCount < 0 || readPos >= lastReadCount) {
						lastReadCount = 0;
						while(lastReadCount == 0 && waiting++ < 50) 
							lastReadCount = gr.readAudio(gr.getHandle(), buffer, bufferSize);
						readPos = 0;
						if(lastReadCount <= 0) return lastReadCount < 0 ? -1 : 0;
						if(len > lastReadCount) len = lastReadCount;
						
						System.arraycopy(buffer, readPos, buf, off, len);
						readPos += len;						
						return len;
					} else {
						if(readPos + len > lastReadCount) {
							System.arraycopy(buffer, readPos, buf, off, lastReadCount - readPos);
							r = lastReadCount - readPos;
							readPos = lastReadCount;
							return r;
						} else {
							System.arraycopy(buffer, readPos, buf, off, len);
							readPos += len;
							return len;
						}
					}
				} else {
					// Large requests go through a pipe of twice the request: readAudio is called
					// until the pipe holds len - off bytes, and a negative read ends the stream.
					if(len - off > bufferSize) {
						if(pipeIn == null) {
							buffer = new byte[bufferSize];
							pipeOut = new PipedOutputStream(); 
							pipeIn = new PipedInputStream(pipeOut, (len - off) << 1);
						}
						if(buffer == null || buffer.length < len - off) buffer = new byte[(len - off) << 1];
						int avail = pipeIn.available();
						while(avail < len - off) {
							if((r = gr.readAudio(gr.getHandle(), buffer, bufferSize)) < 0) return -1; 
							avail += r;
							pipeOut.write(buffer, 0, r);
						}
						return (r = pipeIn.read(buf, off, len));
					} else {
						// Otherwise it reads straight into buf when off is 0 and len is large
						// enough, else into a temporary buffer clipped to len; bufferSize grows
						// when native code returns more.
						byte[] target = (off == 0 && len >= bufferSize) ? buf : new byte[bufferSize];
						lastReadCount = 0;
						while(lastReadCount == 0 && waiting++ < 50) 
							lastReadCount = gr.readAudio(gr.getHandle(), target, bufferSize);
						if(lastReadCount > bufferSize) bufferSize = lastReadCount;
						if(lastReadCount == 0) {
							// After 50 empty polls the requested range is zero-filled and reported
							// as full.
							for(int i = off; i < off + len; i++) buf[i] = 0x00; 
							return len;
						}
						if(target != buf && lastReadCount > 0) {
							if(lastReadCount > len) lastReadCount = len;
							System.arraycopy(target, 0, buf, off, lastReadCount);
						}
					}
				}
			} catch(Exception ne) {
				// A closed pipe is expected and not printed; the last read count is returned after
				// errors.
				String s = ne.toString();
				if(s.indexOf("Pipe closed") == -1) ne.printStackTrace();
			}
			return lastReadCount;
		}
		
		final void closeStream() {
			// Later reads return -1.
			closed = true;
			if(pipeIn != null) {
				try {
					pipeIn.close();
					pipeOut.close();
				} catch(Exception ne) {ne.printStackTrace();}
			}
		}
	}

	static Frame getFullScreenFrame(DSFiltergraph g) {
		return g.fullScreenFrame;
	}
	
	static RenderPanel setRenderPanel(DSFiltergraph g, RenderPanel panel) {
		g.renderPanel = panel;
		return panel;
	}
	
	/**
	 * Turns a native mouse message into AWT mouse events on the view component.
	 */
	static void handleMouseEvent(DSFiltergraph gr, int[] root) {
		if(!gr.active) return;
		try {
			// frameRect is refreshed to the component's screen bounds only in full screen or with
			// an active visible window; otherwise the message is dropped.
			if(gr.fullScreen || (gr.asComponent().isVisible() && SwingUtilities.getWindowAncestor(gr.asComponent()).isActive())) 
				gr.frameRect.setRect(gr.asComponent().getLocationOnScreen().x, gr.asComponent().getLocationOnScreen().y, 
				(int)gr.asComponent().getBounds().getWidth(), (int)gr.asComponent().getBounds().getHeight());
			else return;						
		} catch (Exception ie) {return;}

		// Screen coordinates become component coordinates: x 500 with the component at 300 gives
		// 200.
		if(gr.frameRect.contains(root[2], root[3])) {
			int x = root[2]- (int)gr.frameRect.getX();
			int y = root[3] - (int)gr.frameRect.getY();
 
			switch(root[1]) {
				case 1:
					// Codes 1 to 3 press left, middle and right; each sets its bit in
					// mouseButtons.
					gr.mouseButtons |= 1;
					MouseEvent mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
					
	    			// Listeners are called directly; only when there are none, outside full
	    			// screen, is the event posted to the AWT queue.
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mousePressed(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					break;
				case 2:
					gr.mouseButtons |= 2;
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mousePressed(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					break;
				case 3:
					gr.mouseButtons |= 4;
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mousePressed(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					break;
				case 4:
				case 5:
				case 6:
					// double clicks
					gr.clickPending = true;
					// Codes 4 to 6 are double clicks; clickPending stops the following release
					// from adding a single click.
					int button = root[1] == 4 ? MouseEvent.BUTTON1 : 
						(root[1]== 5 ? MouseEvent.BUTTON2 : MouseEvent.BUTTON3);
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 2, false, button);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mouseClicked(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
					break;
				case 7:
					// Codes 7 to 9 release a button, the masks 6, 5 and 3 clearing its bit, and
					// add a single click unless a double click came first.
					gr.mouseButtons &= 6;
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mouseReleased(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					if(!gr.clickPending) {
						mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
						for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
				  			gr.asComponent().getMouseListeners()[i].mouseClicked(mad);
		    			}
	    			
	    				if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
					}
					gr.clickPending = false;
					break;
				case 8:
					gr.mouseButtons &= 5;
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mouseReleased(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					if(!gr.clickPending) {
						mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON2);
						for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
				  			gr.asComponent().getMouseListeners()[i].mouseClicked(mad);
		    			}
	    			
	    				if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
					}
					gr.clickPending = false;
					break;
				case 9:
					gr.mouseButtons &= 3;
					mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
					
	    			for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
			  			gr.asComponent().getMouseListeners()[i].mouseReleased(mad);
	    			}
	    			
	    			if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
	    			
					if(!gr.clickPending) {
						mad = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON3);
						for(int i = 0; i < gr.asComponent().getMouseListeners().length; i++) {
				  			gr.asComponent().getMouseListeners()[i].mouseClicked(mad);
		    			}
	    			
	    				if(gr.asComponent().getMouseListeners().length == 0 && !gr.fullScreen)
	    					Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(mad);
					}
					gr.clickPending = false;
					break;
				case 10:
					// Code 10 is a move, reported as a drag while any button is held.
					if(gr.mouseButtons != 0) {
						MouseEvent me = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), 0, x, y, 1, false, 0);
						for(int i = 0; i < gr.asComponent().getMouseMotionListeners().length; i++) {
				  			gr.asComponent().getMouseMotionListeners()[i].mouseDragged(me);
		    			}	
						if(gr.asComponent().getMouseMotionListeners().length == 0 && !gr.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);
					} else {
						MouseEvent me = new MouseEvent(gr.asComponent(), MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 1, false, 0);
						for(int i = 0; i < gr.asComponent().getMouseMotionListeners().length; i++) {
				  			gr.asComponent().getMouseMotionListeners()[i].mouseMoved(me);
		    			}
						if(gr.asComponent().getMouseMotionListeners().length == 0 && !gr.fullScreen)
							Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(me);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Turns a native key message into AWT key events on the view component.
	 */
	static void handleKeyEvent(DSFiltergraph gr, int[] root) {
		// Bit 31 of root[2] set means release and bit 29 Alt; Shift and Ctrl state comes from
		// earlier messages for those keys.
		boolean press = ((root[2] >> 31) & 1) == 0;
		boolean altDown = ((root[2] >> 29) & 1) == 1;
		
		if(root[1] == KeyEvent.VK_SHIFT) {
			gr.shiftDown = press;
		}
		if(root[1] == KeyEvent.VK_CONTROL) {
			gr.ctrlDown = press;
		}
		int mod =  (gr.shiftDown ? KeyEvent.SHIFT_DOWN_MASK : 0) | 
					(gr.ctrlDown ? KeyEvent.CTRL_DOWN_MASK : 0) | 
					(altDown ? KeyEvent.ALT_DOWN_MASK : 0);
		// keyChar is the low byte of the key code.
		KeyEvent ke = new KeyEvent(gr.asComponent(), press ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, System.currentTimeMillis(), mod, root[1], (char)(root[1] & 0xff), KeyEvent.KEY_LOCATION_STANDARD);

		// Listeners are called directly and nothing is posted to the AWT queue.
		for(int i = 0; i < gr.asComponent().getKeyListeners().length; i++) {
			if(((root[2] >> 31) & 1) == 0) gr.asComponent().getKeyListeners()[i].keyPressed(ke);
			else gr.asComponent().getKeyListeners()[i].keyReleased(ke);
		}
	}
	
	static RendererControls getRendererControlsOf(DSFiltergraph g) {
		return g.rendererControls;
	}
	
	static BufferedImage getFrameImageOf(DSFiltergraph gr) {
		return gr.frameImage;
	}
	
	static RenderPanel getRenderPanelOf(DSFiltergraph gr) {
		return gr.renderPanel;
	}
	
	static FullScreenKeyDispatcher getKeyDispatcherOf(DSFiltergraph g) {
		return g.keyDispatcher;
	}
	
}
