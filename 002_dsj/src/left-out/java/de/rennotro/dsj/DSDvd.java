package de.rennotro.dsj;

import de.rennotro.dsj.xml.XMLUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * Plays DVDs, either from a drive or from a DVD structure on disk, through a DirectShow filter graph
 * and handles DVD navigation, stream selection and bookmarks.
 */
public class DSDvd extends DSFiltergraph {
	// navigation commands for navigate(int)
	public static final int NAV_SELECT			= 0x0002;
	public static final int NAV_LEFT			= 0x0003;
	public static final int NAV_RIGHT			= 0x0004;
	public static final int NAV_UP				= 0x0005;
	public static final int NAV_DOWN			= 0x0006;
	public static final int NAV_TITLE_MENU		= 0x0007;
	public static final int NAV_ROOT			= 0x0008;
	// menus for showMenu(int)
	public static final int DVD_MENU_Title		= 2;
	public static final int DVD_MENU_Root		= 3;
	public static final int DVD_MENU_Subpicture	= 4;
	public static final int DVD_MENU_Audio		= 5;
	public static final int DVD_MENU_Angle		= 6;
	public static final int DVD_MENU_Chapter	= 7;

	// stream types
	public static final int DVD_AUDIO			= 0;
	public static final int DVD_SUBPICTURE		= 1;
	public static final int DVD_MENU_LANGUAGE			= 2;

	// audio language extensions
	public static final int DVD_AUD_EXT_NotSpecified= 0x0000;
	public static final int DVD_AUD_EXT_Captions	= 0x0001;
	public static final int DVD_AUD_EXT_VisuallyImpaired= 0x0002;
	public static final int DVD_AUD_EXT_DirectorComments1= 0x0003;
	public static final int DVD_AUD_EXT_DirectorComments2= 0x0004;

	// subpicture language extensions
	public static final int DVD_SP_EXT_NotSpecified	= 0x0000;
	public static final int DVD_SP_EXT_Caption_Normal= 0x0001;
	public static final int DVD_SP_EXT_Caption_Big		= 0x0002;
	public static final int DVD_SP_EXT_Caption_Children= 0x0003;
	public static final int DVD_SP_EXT_CC_Normal		= 0x0005;
	public static final int DVD_SP_EXT_CC_Big			= 0x0006;
	public static final int DVD_SP_EXT_CC_Children	= 0x0007;
	public static final int DVD_SP_EXT_Forced			= 0x0009;
	public static final int DVD_SP_EXT_DirectorComments_Normal= 0x000D;
	public static final int DVD_SP_EXT_DirectorComments_Big	= 0x000E;
	public static final int DVD_SP_EXT_DirectorComments_Children= 0x000F;

	// options for setDVDControlOption(int, int)
	public static final int DVD_ResetOnStop				          = 1;
	public static final int DVD_NotifyParentalLevelChange		  = 2;
	public static final int DVD_HMSF_TimeCodeEvents				  = 3;
	public static final int DVD_AudioDuringFFwdRew				  = 4;
	public static final int DVD_EnableNonblockingAPIs			  = 5;
	public static final int DVD_CacheSizeInMB                     = 6;
	public static final int DVD_EnablePortableBookmarks           = 7;
	public static final int DVD_EnableExtendedCopyProtectErrors   = 8;
	public static final int DVD_NotifyPositionChange              = 9;
	public static final int DVD_IncreaseOutputControl             = 10;
	public static final int DVD_EnableStreaming                   = 11;
	public static final int DVD_EnableESOutput                    = 12;
	public static final int DVD_EnableTitleLength                 = 13;
	public static final int DVD_DisableStillThrottle              = 14;
	public static final int DVD_EnableLoggingEvents               = 15;
	public static final int DVD_MaxReadBurstInKB                  = 16;
	public static final int DVD_ReadBurstPeriodInMS               = 17;

	// UOP bits, see getUOPs()
	public static final int UOP_Play_Title_Or_AtTime = 0x00001;
	public static final int UOP_Play_Chapter = 0x00002;
	public static final int UOP_Play_Title = 0x00004;
	public static final int UOP_Stop = 0x00008;
	public static final int UOP_ReturnFromSubMenu = 0x00010;
	public static final int UOP_Play_Chapter_Or_AtTime = 0x00020;
	public static final int UOP_PlayPrev_Or_Replay_Chapter = 0x00040;
	public static final int UOP_PlayNext_Chapter = 0x00080;
	public static final int UOP_Play_Forwards = 0x00100;
	public static final int UOP_Play_Backwards = 0x00200;
	public static final int UOP_ShowMenu_Title = 0x00400;
	public static final int UOP_ShowMenu_Root = 0x00800;
	public static final int UOP_ShowMenu_SubPic = 0x01000;
	public static final int UOP_ShowMenu_Audio = 0x02000;
	public static final int UOP_ShowMenu_Angle = 0x04000;
	public static final int UOP_ShowMenu_Chapter = 0x08000;
	public static final int UOP_Resume = 0x10000;
	public static final int UOP_Select_Or_Activate_Button = 0x20000;
	public static final int UOP_Still_Off = 0x40000;
	public static final int UOP_Pause_On = 0x80000;
	public static final int UOP_Select_Audio_Stream = 0x100000;
	public static final int UOP_Select_SubPic_Stream = 0x200000;
	public static final int UOP_Select_Angle = 0x400000;
	public static final int UOP_Select_Karaoke_Audio_Presentation_Mode = 0x800000;
	public static final int UOP_Select_Video_Mode_Preference = 0x1000000;

	// domains returned by getCurrentDomain()
	public static final int DVD_DOMAIN_FirstPlay = 0;
	public static final int DVD_DOMAIN_VideoManagerMenu = 1;
	public static final int DVD_DOMAIN_VideoTitleSetMenu = 2;
	public static final int DVD_DOMAIN_Title = 3;
	public static final int DVD_DOMAIN_Stop = 4;

    /** Button mapping relative to video window area. */
    public static final int BM_DISPLAY = 0;
    /** Button mapping relative to video source area. */
    public static final int BM_SOURCE = 1;


	/** aspect as numerator */
	private int aspectNumerator;
	/** aspect as denominator */
	private int aspectDenominator;
	/** original dvd video width */
	private int sourceWidth;
	/** original dvd video height */
	private int sourceHeight;
	/** preferred display width */
	private int preferredWidth;
	/** preferred display height */
	private int preferredHeight;
	/** @see #setButtonMapping(int) */
	private int buttonMappingMode;
	/** scale of x position (picture to button match) */
	private float scaleX = 1;
    /** scale of y position (picture to button match) */
    private float scaleY = 1;
	/** subpicture display enabled */
	private boolean subpictureOn;

	public static final int InvalidDVD1_0Disc = 1;
	public static final int FormatNotSupported = 2;
	public static final int IllegalNavCommand = 3;
	public static final int Open = 4;
	public static final int Seek = 5;
	public static final int Read = 6;

	/** Stream ids per stream type (DVD_AUDIO, DVD_SUBPICTURE, DVD_MENU_LANGUAGE). */
	private int[][] streamIds = new int[5][];
	/** chapter counts per title */
	private int[] chapterCounts;

	/**
	 * Creates a DSDvd object for DVD-playback from the drive.<br/>
	 * Decoders are taken from the class settings, or are not rendered if none are configured.
	 * @param rendererMode renderer mode
	 * @param deliver output mode
	 * @param pcl PropertyChangeListener for DVD-events, may be null.
	 * @throws DSJException If the DVD graph cannot be built or no disc is present.
	 */
	public DSDvd(int rendererMode, int deliver, PropertyChangeListener pcl) throws DSJException {
        // The listener is registered before the graph is built, so events raised during setup
        // already reach it.
        if(pcl != null) this.addPropertyChangeListener(pcl);

		initialize(rendererMode, "None", deliver, null, null);
		finishSetup();
	}


	/**
	 * Creates a DSDvd object for DVD-playback from the drive.<br/>
	 * Decoders that are null are taken from the class settings.
	 * @param rendererMode renderer mode
	 * @param outputMode output mode
	 * @param mpegDecoder DSFilterInfo for the Mpeg Video decoder
	 * @param ac3Decoder DSFilterInfo for the AC3 decoder
	 * @param pcl PropertyChangeListener for DVD-events, may be null.
	 * @throws DSJException If the DVD graph cannot be built or no disc is present.
	 */
	public DSDvd(int rendererMode, int outputMode, DSFilterInfo mpegDecoder, DSFilterInfo ac3Decoder, PropertyChangeListener pcl) throws DSJException {
        if(pcl != null) this.addPropertyChangeListener(pcl);

		initialize(rendererMode, "None", outputMode, mpegDecoder, ac3Decoder);
		finishSetup();
	}


	/**
	 * Creates a DSDvd object that will be used to play back a DVD-structure on disk.<br/>
	 * If <i>fileName</i> points to a file, its parent directory is used.<br/>
	 * @param fileName Path to a VIDEO_TS directory or to a file in it.
	 * @param rendererMode renderer mode
	 * @param outputMode output mode
	 * @param mpegDecoder DSFilterInfo for the Mpeg Video decoder
	 * @param ac3Decoder DSFilterInfo for the AC3 decoder
	 * @param pcl PropertyChangeListener for DVD-events, may be null.
	 * @throws Exception If the path does not exist or the DVD graph cannot be built.
	 */
	public DSDvd(String fileName, int rendererMode, int outputMode, DSFilterInfo mpegDecoder, DSFilterInfo ac3Decoder, PropertyChangeListener pcl) throws Exception {
        if(pcl != null) this.addPropertyChangeListener(pcl);

		File f;
		if(!(f = new File(fileName)).exists()) throw new IOException(fileName + " - directory not found");
		// A path to a file inside the DVD structure is reduced to its parent directory.
		if(!f.isDirectory()) fileName = f.getParent();
		initialize(rendererMode, fileName, outputMode, mpegDecoder, ac3Decoder);
		finishSetup();
	}


	private void initialize(int rendererMode, String fileName, int outputMode, DSFilterInfo mpegDecoder, DSFilterInfo ac3Decoder) throws DSJException {
		type = 1;
		// Bit 0x40000 is always ORed into the caller's output mode before it is resolved, so every
		// DSDvd graph is set up with it whatever the caller passed.
		outputMode = resolveOutputMode(0x40000 | outputMode);
		if(mpegDecoder == null || ac3Decoder == null) {
			Node code = DSEnvironment.getClassNode("DSDvd", configKey);
			if(mpegDecoder == null) {
				try {
					mpegDecoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(code, "mpegdecoder", null, false).getAttribute("name"));
				} catch(Exception e){mpegDecoder = DSFilterInfo.doNotRender();}
			}
			if(ac3Decoder == null) {
				try {
					ac3Decoder = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(code, "ac3decoder", null, false).getAttribute("name"));
				} catch(Exception e){ac3Decoder = DSFilterInfo.doNotRender();}
			}
		}

		sizeMode = rendererVmr9 ? 32 : 70;

		// The native instance must exist before initializeGraph is called. The component name is
		// the handle as a string.
		instanceHandle = initInstance(1);
		setName(String.valueOf(instanceHandle));

		initializeGraph(instanceHandle, DSEnvironment.getRequestedDebugLevel());
		setBackground(java.awt.Color.black);

		try{
			// Any exception from the native setup is turned into a DSJException with code -1 after
			// marking the build as failed.
			f = setupDSDvd(instanceHandle, fileName, rendererMode, outputMode, mpegDecoder, ac3Decoder);
		} catch(Exception e) {
			buildFailed = true;
			throw new DSJException("DSDvd, unknown error in dll: " +e.toString(), -1);
		}

		/* ::::::::::::::::::::::::::::::: ERROR HANDLING ::::::::::::::::::::::::::::::: */
		if(f < 0) {
			buildFailed = true;
			if(f == -1)
				throw new DSJException("DSDvd, unknown error in dll", -1);
			else if(f == -10)
			throw new DSJException("DSDvd, could not build DVD Graph. No decoder found.", -10);
			else if(f == -150) {
			dispose();
			throw new DSJException("DSDvd, no disc.", -150);
			}
			dispose();
			throw new DSJException("DSDvd, failed to build DVD Graph: " +DSJException.hresultToHexString(f), f);
		}

	    // Blocks the constructing thread for a fixed 3.5 seconds between building the graph and
	    // reading the DVD state; an interrupt is swallowed and only cuts the wait short.
	    try{Thread.currentThread().sleep(3500);
		} catch(Exception e){}

		 /* ::::::::::::::::::::::::::: DVD-STATE HANDLING ::::::::::::::::::::::::::::: */
		f = initDvd(instanceHandle, mouseInput);

		if(f < 0) {
			buildFailed = true;
			throw new DSJException("DSDvd, unknown error in dll: " +f, f);
		} else if((f & 2) != 0) {
			deliverAudio = false;
			outputFlags = (outputMode & ~0x100);
		}

		if(deliverAudio) {
			try {
				audioStream = new DSAudioStream();
			} catch(Exception e) {
				// A failure to create the audio stream is reported as code -20. The native graph
				// stays built at this point.
				throw new DSJException("error in dll, can't deliver audio.", -20);
			}
		}

		/* ::::::::::::::::::::::: MOVIE-SIZE AND RENDERER-SETUP ::::::::::::::::::::::: */
		if(noVideoRenderer) {
			getMovieInfo(instanceHandle, movieInfo); // duration is in movieInfo[0]
			startEventHandling(instanceHandle);
			graphActive = true;
			return;
		} else if(!rendererVmr7Windowed && !rendererVmr9Windowed && !rendererEvrWindowed) {
			outputFlags = readOutputFlags();
			formatControl = (outputFlags & 0x10000) != 0;

			videoWidth = videoFormat[0];
			videoHeight = videoFormat[1];

			initialWidth = videoWidth;
			initialHeight = videoHeight;

			sourceWidth = videoFormat[3];
			sourceHeight = videoFormat[4];
			// 625 lines marks a PAL source; anything else is treated as NTSC.
			final boolean pal = videoFormat[8] == 625;

			aspectNumerator = videoFormat[5];
			aspectDenominator = videoFormat[6];

			getMovieInfo(instanceHandle, movieInfo);// duration is in movieInfo[0]

			updateVideoSize();
			// For 16:9 material the preferred size is widened: PAL 1024x576 and NTSC 848x480, both
			// about 1.78:1. For other aspects preferredWidth and preferredHeight stay 0.
			if(aspectNumerator == 16) {
				preferredWidth = pal ? 1024 : 848;
				preferredHeight = pal ? 576 : 480;
				setPreferredSize(new Dimension(preferredWidth, preferredHeight));
			}

			if(mouseInput) installMouseListeners();

			startEventHandling(instanceHandle);
			graphActive = true;
			// The renderer is set up only after graphActive is true and event handling has
			// started.
			if(!noVideoRenderer && (rendererVmr9 || rendererVmr7 || rendererEvr)) setupRenderer();

		} else {
			outputFlags = readOutputFlags();

		    videoHeight = Math.abs(videoFormat[1]);
			videoWidth = Math.abs(videoFormat[0]);

			initialWidth = videoWidth;
			initialHeight = videoHeight;
			sourceWidth = videoFormat[3] <= 0 ? videoWidth : videoFormat[3];
			sourceHeight = videoFormat[4] <= 0 ? videoWidth : videoFormat[4];
			aspectNumerator = videoFormat[5];
			aspectDenominator = videoFormat[6];
			final boolean pal = videoFormat[8] == 625;

			if(aspectNumerator == 16) {
				preferredWidth = pal ? 1024 : 848;
				preferredHeight = pal ? 576 : 480;
				setPreferredSize(new Dimension(preferredWidth, preferredHeight));
			}

			getMovieInfo(instanceHandle, movieInfo);
			updateVideoSize();
			installMouseListeners();
			startEventHandling(instanceHandle);
			graphActive = true;
		}
	}


	/**
	 * Invalidates the native instance handle.
	 */
	@Override
	final void clearInstance() {
		// -1 marks the native instance as gone, and later native calls get that value.
		this.instanceHandle = -1;
	}


	@Override
	public String getInfo() {
		return "DVD "+
		"\nwidth: " + videoWidth + ", height: " + videoHeight +
		"\naspect: " + aspectNumerator + ":" + aspectDenominator +
		"\nbitDepth: " + videoFormat[2] + "\nduration: " + movieInfo[0];
	}


	public void showMenu(int i) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// The native result replaces the menu argument; negative values are errors.
		i = nativeSetParameter(instanceHandle, -1, 0, i);
		if(i < 0) throw new DSJException("can't go to menu: "+ DSJException.hresultToHexString(i), i);
	}


	public void chapterStep(int steps) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Transport command 8 is shared with playChapter. Here the step count goes in the argument
		// slot.
		transportCommand = 8;
		transportArgs[4] = steps;
		handleMovieTransport(instanceHandle, transportArgs, transportCommand);
	}


	public int gotoTitle(int title) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		transportCommand = 16;
		transportArgs[4] = title;
		int i = handleMovieTransport(instanceHandle, transportArgs, transportCommand);
		if(i < 0) throw new DSJException("go to title failed: "+ DSJException.hresultToHexString(i), i);
		// Returns transportArgs[4] as left by the native call, not necessarily the title that was
		// requested.
		return transportArgs[4];
	}


	public void selectButton(int i, boolean action) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Only buttons 1 to 36 are accepted. With action set, bit 0x100 asks the navigator to
		// activate and not just select the button: button 3 becomes 0x103.
		if(i <=0 || i > 36) throw new DSJException("Invalid button index", -2);
		if(action) i |= 0x100;
		i = nativeSetParameter(instanceHandle, -1, 4, i);
		if(i < 0) throw new DSJException("can't select button: "+ DSJException.hresultToHexString(i), i);
	}


	public int getNumChapters() {
		// Chapter counts are loaded once on first use. The load throws if the graph is not active.
		if(chapterCounts == null) loadChapters();
		int sum = 0;
		for(int i=0; i<chapterCounts.length; i++) {
			sum+= chapterCounts[i];
		}
		return sum;
	}


	/**
	 * @param i
	 * @return Number of chapters in Title <i>i</i>.
	 */
	public int getNumChapters(int i) {
		if(chapterCounts == null) loadChapters();
		// Title index is zero based into the loaded counts. An out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return chapterCounts[i];
	}


	/**
	 * @return Number of titles on media.
	 */
	public int getNumTitles() {
		// Before chapter counts have been loaded, the title count comes from movieInfo[2] without
		// a native call.
		if(chapterCounts == null) return (int)movieInfo[2];
		return chapterCounts.length;
	}


	private void loadChapters() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		Vector<Object> v = new Vector<Object>();
		int i = nativeGetObjectParameters(instanceHandle, 16, 0, v);
		if(i < 0) throw new DSJException("Failed to get chapter info: "+ DSJException.hresultToHexString(i), i);
		// The first element returned by the native call is the int array of chapter counts per
		// title.
		chapterCounts = (int[])v.get(0);
	}


	/** The chapter index is zero based. */
	public void playChapter(int i) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		transportCommand = 8;
		// Chapters are one based for the navigator: index 0 plays chapter 1.
		transportArgs[4] = i+1;
		int k = handleMovieTransport(instanceHandle, transportArgs, transportCommand);
		if(k < 0) throw new DSJException("play chapter failed: "+ DSJException.hresultToHexString(k), k);
	}

	final int getDvdFormat() {
		return dvdFormatChange(instanceHandle);
	}


	native int dvdFormatChange(long instance);


	private void installMouseListeners() {
		final Component c = asComponent();
		c.addMouseMotionListener(
			new MouseMotionAdapter() {
				@Override
				public final void mouseMoved(MouseEvent e) {
					// BM_DISPLAY passes component coordinates unchanged. BM_SOURCE rescales to the
					// preferred size and then by scaleX/scaleY. Example: component 512 wide,
					// preferredWidth 1024, scaleX 0.703 (720/1024): x 256 becomes 256 * 2 * 0.703
					// = 360. Navigation errors are swallowed so they never escape the AWT event
					// thread.
					if(buttonMappingMode == BM_DISPLAY) {
						try{navigateAt(0, e.getX(), e.getY());
						} catch(Exception ex) {};
						return;
					}
					try{navigateAt(0,
						(int)(e.getX() * ((double)preferredWidth / c.getSize().getWidth()) * scaleX),
						(int)(e.getY() * ((double)preferredHeight / c.getSize().getHeight()) * scaleY));
					} catch(Exception ex) {};
				}
		});

		c.addMouseListener (
			new MouseAdapter() {
				@Override
				public final void mousePressed(MouseEvent e) {
					// Only the primary button activates; other buttons are ignored.
					if(e.getButton() == 1) {
						if(buttonMappingMode == BM_DISPLAY) {
							try{navigateAt(1, e.getX(), e.getY());
							} catch(Exception ex) {};
							return;
						}
						try{navigateAt(1,
							(int)(e.getX() * ((double)preferredWidth / c.getSize().getWidth()) * scaleX),
							(int)(e.getY() * ((double)preferredHeight / c.getSize().getHeight()) * scaleY));
						} catch(Exception ex) {};
					}
				}
		});
	}


	public void navigate(int code) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Public callers may use codes 0 to 8 only. Negative codes are kept for stopDVD, playDVD
		// and stillOff, which call the native navigate directly.
		if(code < 0 || code > 8) {
			throw new DSJException("Invalid nav type", -39);
		}
		navigateAt(code, 0, 0);
	}


	final int navigateAt(int code, int x, int y) throws DSJException {
		int i = navigate(instanceHandle, code, x, y);
		if(i < 0) {
			throw new DSJException("DVD navigation failed: "+ DSJException.hresultToHexString(i), i);
        }
		return i;
	}


	static void doNothing() {
	}


	/**
	 * Switches between mapping mouse positions relative to the window area (<i>BM_DISPLAY</i>)
	 * and relative to the source video (<i>BM_SOURCE</i>).<br/>
	 * Has no effect unless the output mode supports it.
	 * @param mode - BM_DISPLAY or BM_SOURCE
	 */
	public void setButtonMapping(int mode) {
		// Calls are ignored unless one of the output flag bits in 0x4b0 is set; mode and scales
		// then keep their previous values.
		if((outputFlags & 0x4b0) == 0) return;
		buttonMappingMode = mode;
		switch(mode) {
			case BM_DISPLAY :
				scaleY = scaleX = 1;
				break;
			case BM_SOURCE :
				// The scale maps preferred display coordinates back to source pixels. A 720-pixel
				// source at preferred width 1024 gives scaleX 0.703.
				// Without a preferred size (non-16:9 material) the source size is used.
				if(preferredWidth == 0 || preferredHeight == 0) {
					preferredWidth = sourceWidth;
					preferredHeight = sourceHeight;
				}
				scaleX = (float)sourceWidth / (float)preferredWidth;
				scaleY = (float)sourceHeight / (float)preferredHeight;
				break;
			default :
				break;
		}
	}


	/**
	 * Sends the DVD to the stop domain.
	 *
	 * @throws DSJException if device or interface fail
	 */
	public void stopDVD() throws DSJException{
		 // The result is checked only after the one-second wait, so a failed stop still delays the
		 // caller.
		 int i = navigate(instanceHandle, -2, 0, 0);

		 // give the navigator time to reach the stop domain
		 try{Thread.currentThread().sleep(1000);
		 }catch(InterruptedException ie){}

		 if(i < 0) throw new DSJException("DVD failed to go to stop domain: "+ DSJException.hresultToHexString(i), i);
	}


    /**
     * Resume from any domain.
     * @return the native result code
     */
	public int playDVD() throws DSJException {
		int ret = navigate(instanceHandle, -1, 0, 0);

		if(ret < 0) throw new DSJException("DVD failed to resume playback: "+ DSJException.hresultToHexString(ret), ret);

		return ret;
	}


	/**
	 * Causes a video still-frame to be turned off, i.e. normal DVD-playback continues.
	 */
	public void stillOff() {
		int ret = navigate(instanceHandle, -3, 0, 0);

		if(ret < 0) throw new DSJException("DVD stillOff failed: "+ DSJException.hresultToHexString(ret), ret);
	}


	/**
	 * Returns the DVD streams available for the given stream type.<br/>
	 * Currently: DVD_AUDIO, DVD_SUBPICTURE, DVD_MENU_LANGUAGE.<br/>
	 * The stream ids are kept for <i>selectStream(..)</i> and <i>setDefaultStream(..)</i>.
	 */
	public String[] getStreams(int i) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		Vector<Object> v = new Vector<Object>();
		int k = nativeGetObjectParameters(instanceHandle, i, 0, v);
		if(k < 0) throw new DSJException("Failed to get streams: "+ DSJException.hresultToHexString(k), k);
	    String[] s = new String[v.size()];
	    // The ids are stored at the stream type index, which must be within the 5-slot array.
	    streamIds[i] = new int[v.size()];
		for(int l=0; l<v.size(); l++) {
	      	// Each native entry has the form "name_hexid". "Name_1A" gives the display name "Name"
	      	// and the stored id 26. An entry without an underscore throws
	      	// ArrayIndexOutOfBoundsException.
	      	s[l] = v.get(l).toString().split("_")[0].trim();
			streamIds[i][l] = Integer.parseInt(v.get(l).toString().split("_")[1].trim(), 16);
		}
		return s;
	}


	/** @see #getStreams(int) */
	public int getSelectedStream(int i) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int k = nativeGetParameter(instanceHandle, i, 0);
		// Menu language ids are mapped back to their position in the getStreams list. If the id is
		// not in the list, the raw id is returned.
		if(i == DVD_MENU_LANGUAGE) { // stream Ids more usable as list index
			if(streamIds[DVD_MENU_LANGUAGE] == null) getStreams(DVD_MENU_LANGUAGE);
			for(int l=0; l<streamIds[DVD_MENU_LANGUAGE].length; l++)
				if(k == streamIds[DVD_MENU_LANGUAGE][l]) {k = l; break;}
		} else if(i == DVD_SUBPICTURE && k >= 0) { // subpicture mode in bit 8
			// Bit 0x100 set means subpicture display is off. Only the low byte is kept as the
			// stream index.
			subpictureOn = (k&0x100) == 0;
			k&= 0xFF;
		}
		if(k < 0) throw new DSJException("Failed to get selected stream: "+ DSJException.hresultToHexString(k), k);
		return k;
	}


    /** Parameter refers to language code index, typically one of those returned by <i>getStreams(..)</i> */
	public void selectStream(int type, int code) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		if(type == DVD_MENU_LANGUAGE) {
			if(streamIds[type] == null) getStreams(DVD_MENU_LANGUAGE);
			if(streamIds[type] == null || code >= streamIds[type].length) throw new DSJException("Menu language-codes not available or index out of range", -39);
			// Menu language is selected by list index, which is translated here to the native id
			// collected by getStreams.
			code = streamIds[type][code];
		}
		int i = nativeSetParameter(instanceHandle, 0, type, code);

		if(i < 0) throw new DSJException("Failed to select stream: "+ DSJException.hresultToHexString(i), i);
	}


    /** Enables/disables subpicture display */
	public void setSubpictureState(boolean on) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeSetParameter(instanceHandle, 0, 10, on ? 1 : 0);

		if(i < 0) throw new DSJException("Failed to set subpicture state: "+ DSJException.hresultToHexString(i), i);
	}


    /** @see #setSubpictureState(boolean) */
	public boolean getSubpictureState() throws DSJException {
		// The subpicture state is refreshed as a side effect of reading the selected subpicture
		// stream.
		getSelectedStream(DVD_SUBPICTURE);
		return subpictureOn;
	}


    /**
     * Sets the default stream of the given type. The DVD is stopped and resumed for this.<br/>
     * @param type stream type
     * @param code - Language code index, typically one of those returned by <i>getStreams(..)</i>
     * @param ext language extension
     */
	public void setDefaultStream(int type, int code, int ext) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		if(streamIds[type] == null) getStreams(type);
		if(streamIds[type] == null || type > streamIds.length || code >= streamIds[type].length) {
			throw new DSJException("language-codes not available or index out of range", -39);
		}

		// The awaited event and flag are set before stopDVD so the stop notification cannot arrive
		// before anyone waits for it. Waiting longer than 2 seconds fails with -950, and the DVD
		// then stays stopped.
		pendingEvent = 274;
		waitingForEvent = true;
		stopDVD();
		if(waitForEvent(2000) < 0) { // wait for the stop
			throw new DSJException("Failed to stop DVD, timeout", -950);
		}

		// The language extension goes into the upper 16 bits: id 0x1A with extension 1 becomes
		// 0x1001A.
		code = streamIds[type][code] | (ext << 16);

		int i = nativeSetParameter(instanceHandle, 1, type, code);
		if(i < 0) throw new DSJException("Failed to set default stream: "+ DSJException.hresultToHexString(i), i);

		// Playback is resumed only when setting the default succeeded. On failure the DVD is left
		// in the stop domain.
		playDVD();
	}


	/**
	 * Get the current domain the DVD is in, one of the DVD_DOMAIN_ constants.
	 * @throws DSJException if operation fails
	 * @return current domain
	 */
	public int getCurrentDomain() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeGetParameter(instanceHandle, 20, 0);
		if(i < 0) throw new DSJException("Failed to get domain: "+ DSJException.hresultToHexString(i), i);
		return i;
	}


	/**
	 * Get the duration of the title.
	 * @throws DSJException if operation fails
	 * @return title duration
	 */
	public int getTitleDuration() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeGetParameter(instanceHandle, 22, 0);
		if(i < 0) throw new DSJException("Failed to get title duration: "+ DSJException.hresultToHexString(i), i);
		return i;
	}


	/**
	 * Get the time since the start of the title.
	 *
	 * @throws DSJException if operation fails
	 * @return time since the start of the title.
	 */
	public int getTitleTime() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeGetParameter(instanceHandle, 23, 0);
		if(i < 0) throw new DSJException("Failed to get title time: "+ DSJException.hresultToHexString(i), i);
		return i;
	}


	/**
	 * Get the UOP's for the DVD.
	 *
	 * @throws DSJException if operation fails
	 * @return Current UOP bit mask, see the UOP_ constants.
	 */
	public int getUOPs() {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeGetParameter(instanceHandle, 21, 0);
		if(i < 0) throw new DSJException("Failed to get UOPs: "+ DSJException.hresultToHexString(i), i);
		return i;
	}


	/**
	 * Saves a bookmark of the current DVD state to <i>dsj/dvd/latest.dvds</i> in the dsj directory.<br/>
	 * If <i>dvds</i> is not null, the bookmark file is also copied there.
	 *
	 * @param dvds optional file to copy the bookmark to
	 * @throws IOException
	 * @throws DSJException
	 */
	public void saveBookmark(String dvds) throws IOException, DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		String props = DSEnvironment.getProperty(2);
		try{
			if(!(new File(props+"/dsj/dvd")).exists())
			new File(props+"/dsj/dvd").mkdirs();
		} catch(Exception e){}
		// The native call writes the bookmark to dsj/dvd/latest.dvds. The directory is created
		// first, and errors while creating it are ignored.
		int i = nativeSetParameter(instanceHandle, -1, 2, 0);

		if(i < 0) throw new DSJException("Failed to set bookmark: "+ DSJException.hresultToHexString(i), i);

		// The copy happens only after the native save succeeded, so the file copied is the fresh
		// bookmark.
		if(dvds != null) DSJUtils.copyFile(new File(props + "/dsj/dvd/latest.dvds").getAbsoluteFile(), new File(dvds).getAbsoluteFile(), true);
	}


	/** Restores the information saved by 'saveBookmark(..)'.<br/>
	 * If <i>dvds</i> is not null, it is first copied to <i>dsj/dvd/latest.dvds</i> in the dsj directory.<br/>
	 *
	 * @param dvds optional bookmark (<i>.dvds</i>) file to restore
	 * @throws IOException
	 * @throws DSJException
	 */
	public void restoreBookmark(String dvds) throws IOException, DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		if(dvds != null) {
			String props = DSEnvironment.getProperty(2);
			// The given file is copied over latest.dvds before the native restore, which always
			// reads that fixed file.
			DSJUtils.copyFile(new File(dvds).getAbsoluteFile(), new File(props + "/dsj/dvd/latest.dvds").getAbsoluteFile(), true);
		}
		int i = nativeSetParameter(instanceHandle, -1, 3, 0);

		if(i < 0) throw new DSJException("Failed to restore bookmark: "+ DSJException.hresultToHexString(i), i);
	}


	/**
	 * Sets a time in the current title to start playback.
	 * @param time Time offset
	 * @throws DSJException if the operation fails
	 */
	public void playAtTime(int time) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		int i = nativeSetParameter(instanceHandle, -1, 5, time);

		if(i < 0) throw new DSJException("Failed to set title time: "+ DSJException.hresultToHexString(i), i);
	}


	/**
	 * Sets a time in a title to start playback.
	 * @param title Title number to set time offset in
	 * @param time Time offset relative to start of title
	 * @throws DSJException if the operation fails
	 */
	public void playAtTimeInTitle(int title, int time) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Title goes in the top 8 bits and time in the low 24 bits: title 2 and time 0x100 give
		// 0x02000100. Time bits above 24 are dropped.
		int i = nativeSetParameter(instanceHandle, -1, 6, (title << 24) |(time & 0xFFFFFF));

		if(i < 0) throw new DSJException("Failed to set title time: "+ DSJException.hresultToHexString(i), i);
	}


	/** Plays the previous or next chapter.
	 *
	 * @param dir forward if greater than 0, backward otherwise
	 * @param absolute flag passed on to the navigator
	 * @param title Title number
	 * @throws DSJException if operation fails
	 */
	public void playPrevNextChapter(int dir, boolean absolute, int title) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Title goes from bit 8 up, bit 0 gives the direction and bit 0x10 the absolute flag:
		// title 3, forward, absolute gives 0x311.
		int tt = (title << 8)|(dir > 0 ? 1 : 0)|(absolute ? 0x10 : 0);
		int i = nativeSetParameter(instanceHandle, -1, 7, tt);

		if(i < 0) throw new DSJException("Failed to set chapter: "+ DSJException.hresultToHexString(i), i);
	}


	public void setDVDControlOption(int opt, int val) throws DSJException {
		if(!graphActive) throw new DSJException("Graph not active", -2);
		// Target 2 sends the option and value to the navigator unchanged; see the DVD_ option
		// constants.
		int i = nativeSetParameter(instanceHandle, 2, opt, val);

		if(i < 0) throw new DSJException("Failed to set option: "+ DSJException.hresultToHexString(i), i);
	}


	native int setupDSDvd(long instance, String dvdPath, int mode, int outputMode, DSFilterInfo mpegDecoder, DSFilterInfo ac3Decoder);
	native int  initDvd(long instance, boolean mouseInput);
	native int  navigate(long instance, int code, int pos_x, int pos_y);

	@Override
	final long getHandle() {
		return instanceHandle;
	}
}
