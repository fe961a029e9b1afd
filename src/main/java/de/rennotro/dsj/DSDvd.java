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
* <p>Establishes a DirectShow DVD Graph       
* <p>Some limitations regarding frame rate, frame size, aspect, etc for non-subpicture capable renderers.
**/

public class DSDvd extends DSFiltergraph {  
  
  public final static int NAV_SELECT = 2;
  
  public final static int NAV_LEFT = 3;
  
  public final static int NAV_RIGHT = 4;
  
  public final static int NAV_UP = 5;
  
  public final static int NAV_DOWN = 6;
  
  public final static int NAV_TITLE_MENU = 7;
  
  public final static int NAV_ROOT = 8;
  
  public final static int DVD_MENU_Title = 2;
  
  public final static int DVD_MENU_Root = 3;
  
  public final static int DVD_MENU_Subpicture = 4;
  
  public final static int DVD_MENU_Audio = 5;
  
  public final static int DVD_MENU_Angle = 6;
  
  public final static int DVD_MENU_Chapter = 7;
  
  
  public final static int DVD_AUDIO = 0;
  
  public final static int DVD_SUBPICTURE = 1;
  
  public final static int DVD_MENU_LANGUAGE = 2;
  
  
  public final static int DVD_AUD_EXT_NotSpecified = 0;
  
  public final static int DVD_AUD_EXT_Captions = 1;
  
  public final static int DVD_AUD_EXT_VisuallyImpaired = 2;
  
  public final static int DVD_AUD_EXT_DirectorComments1 = 3;
  
  public final static int DVD_AUD_EXT_DirectorComments2 = 4;
  
  
  public final static int DVD_SP_EXT_NotSpecified = 0;
  
  public final static int DVD_SP_EXT_Caption_Normal = 1;
  
  public final static int DVD_SP_EXT_Caption_Big = 2;
  
  public final static int DVD_SP_EXT_Caption_Children = 3;
  
  public final static int DVD_SP_EXT_CC_Normal = 5;
  
  public final static int DVD_SP_EXT_CC_Big = 6;
  
  public final static int DVD_SP_EXT_CC_Children = 7;
  
  public final static int DVD_SP_EXT_Forced = 9;
  
  public final static int DVD_SP_EXT_DirectorComments_Normal = 13;
  
  public final static int DVD_SP_EXT_DirectorComments_Big = 14;
  
  public final static int DVD_SP_EXT_DirectorComments_Children = 15;
  
  
  
  public final static int DVD_ResetOnStop = 1;
  
  public final static int DVD_NotifyParentalLevelChange = 2;
  
  public final static int DVD_HMSF_TimeCodeEvents = 3;
  
  public final static int DVD_AudioDuringFFwdRew = 4;
  
  public final static int DVD_EnableNonblockingAPIs = 5;
  
  public final static int DVD_CacheSizeInMB = 6;
  
  public final static int DVD_EnablePortableBookmarks = 7;
  
  public final static int DVD_EnableExtendedCopyProtectErrors = 8;
  
  public final static int DVD_NotifyPositionChange = 9;
  
  public final static int DVD_IncreaseOutputControl = 10;
  
  public final static int DVD_EnableStreaming = 11;
  
  public final static int DVD_EnableESOutput = 12;
  
  public final static int DVD_EnableTitleLength = 13;
  
  public final static int DVD_DisableStillThrottle = 14;
  
  public final static int DVD_EnableLoggingEvents = 15;
  
  public final static int DVD_MaxReadBurstInKB = 16;
  
  public final static int DVD_ReadBurstPeriodInMS = 17;
  
  public final static int UOP_Play_Title_Or_AtTime = 0x01;
  
  public final static int UOP_Play_Chapter = 0x02;
  
  public final static int UOP_Play_Title = 0x04;
  
  public final static int UOP_Stop = 0x08;
  
  public final static int UOP_ReturnFromSubMenu = 0x10;
  
  public final static int UOP_Play_Chapter_Or_AtTime = 0x20;
  
  public final static int UOP_PlayPrev_Or_Replay_Chapter = 0x40;
  
  public final static int UOP_PlayNext_Chapter = 0x80;
  
  public final static int UOP_Play_Forwards = 0x100;
  
  public final static int UOP_Play_Backwards = 0x200;
  
  public final static int UOP_ShowMenu_Title = 0x400;
  
  public final static int UOP_ShowMenu_Root = 0x800;
  
  public final static int UOP_ShowMenu_SubPic = 0x1000;
  
  public final static int UOP_ShowMenu_Audio = 0x2000;
  
  public final static int UOP_ShowMenu_Angle = 0x4000;
  
  public final static int UOP_ShowMenu_Chapter = 0x8000;
  
  public final static int UOP_Resume = 0x10000;
  
  public final static int UOP_Select_Or_Activate_Button = 0x20000;
  
  public final static int UOP_Still_Off = 0x40000;
  
  public final static int UOP_Pause_On = 0x80000;
  
  public final static int UOP_Select_Audio_Stream = 0x100000;
  
  public final static int UOP_Select_SubPic_Stream = 0x200000;
  
  public final static int UOP_Select_Angle = 0x400000;
  
  public final static int UOP_Select_Karaoke_Audio_Presentation_Mode = 0x800000;
  
  public final static int UOP_Select_Video_Mode_Preference = 0x1000000;
  
  
  public final static int DVD_DOMAIN_FirstPlay = 0;
  
  public final static int DVD_DOMAIN_VideoManagerMenu = 1;
  
  public final static int DVD_DOMAIN_VideoTitleSetMenu = 2;
  
  public final static int DVD_DOMAIN_Title = 3;
  
  public final static int DVD_DOMAIN_Stop = 4;
  
  
  /** Buttons have the same id as in the stream as well as a position in display coordinates */
  public final static int BM_DISPLAY = 0;
  
  /** Buttons have the same id as in the stream as well as a position in unspecified coordinates
      with up to 16 bit precision (=dvd navigator coordinates) */
  public final static int BM_SOURCE = 1;
    
  private int aspectX;
  private int aspectY;
  private int sourceWidth, sourceHeight;
  private int preferredWidth, preferredHeight;
  private int buttonMode;
  private float scaleX = 1, scaleY = 1;
  private boolean subpictureEnabled;
  
  // dvd errors
  public final static int InvalidDVD1_0Disc = 1;
  public final static int FormatNotSupported = 2;
  public final static int IllegalNavCommand = 3;
  public final static int Open = 4;
  public final static int Seek = 5;
  public final static int Read = 6;
   
  private int[][] streamIds = new int[5][];
  private int[] chapterCounts; 
  
  /**
   * Initialize without an explicit DVD path.
   * @param renderHint 0 create new window, 1 insert into java.awt.Component provided via SetRenderTarget(), 2 DX window, 3 JPanel
   * @param propListener object to receive events
   */
  public DSDvd(int renderHint, int renderSubPicture, PropertyChangeListener propListener) throws DSJException {   
    if (propListener!=null) this.addPropertyChangeListener(propListener);
    buildDvdGraph(renderHint, "None", renderSubPicture, null, null); 
    // The event thread is started only after the graph was built; if buildDvdGraph throws, no
    // event thread runs.
    startEventThread();
  }
  
  /**
   * Initialize without an explicit DVD path, using the given decoder filters.
   * @param renderHint 0 create new window, 1 insert into java.awt.Component provided via SetRenderTarget(), 2 DX window, 3 JPanel
   * @param propListener object to receive events
   */
  public DSDvd(int renderHint, int renderSubPicture, DSFilterInfo audioFilterF, DSFilterInfo spFilterF, PropertyChangeListener propListener) throws DSJException {   
    if (propListener!=null) this.addPropertyChangeListener(propListener);
    buildDvdGraph(renderHint, "None", renderSubPicture, audioFilterF, spFilterF);
    startEventThread();
  }
  
  /**
   * Initialize using a path to a DVD directory structure as well as decoder filters.
   * @param myDVDPath path to a DVD brand directory structure
   * @param renderHint 0 create new window, 1 insert into java.awt.Component provided via SetRenderTarget(), 2 DX window, 3 JPanel
   * @param propListener object to receive events
   */
  public DSDvd(String myDVDPath, int renderHint, int renderSubPicture, 
                DSFilterInfo audioFilterF, DSFilterInfo spFilterF,
                PropertyChangeListener propListener) throws Exception {   
    if (propListener!=null) this.addPropertyChangeListener(propListener);
    File f = new File(myDVDPath);
    if (!f.exists()) throw new IOException(myDVDPath + " - directory not found");
    // A path to a file is replaced by its parent directory, so a file inside the DVD folder is
    // accepted too.
    if (!f.isDirectory()) myDVDPath = f.getParent();
       
    buildDvdGraph(renderHint, myDVDPath, renderSubPicture, audioFilterF, spFilterF);
    startEventThread();
  }
  
  private void buildDvdGraph(int renderHint, String myDVDPath, int renderSubPicture, DSFilterInfo audioFilterF, DSFilterInfo spFilterF) throws DSJException {
    type = 1;
    
    // The 0x40000 bit is always added before applyFlags runs. The resulting value goes to
    // setupDSDvd and is the base that outFlags is rebuilt from when no audio stream is reported.
    int subCd = renderSubPicture | 0x40000;
    subCd = applyFlags(subCd);
    
    
    // Only decoders the caller left null are looked up in the configuration; filters passed in are
    // used as given.
    if (audioFilterF == null || spFilterF == null) {
      Node nd = DSEnvironment.getClassNode("DSDvd", DSDvd.xmlSetup);
      if (audioFilterF == null) {
        try {
          // Any failure here falls back to DSFilterInfo.doNotRender() instead of aborting
          // construction: a missing class node, a missing element, a missing attribute, or an
          // unknown filter name.
          audioFilterF = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(nd, "mpegdecoder", null, false).getAttribute("name"));
        } catch(Exception e) {
          audioFilterF = DSFilterInfo.doNotRender();
        }
      }
      
      if (spFilterF == null) {
        try {
          spFilterF = DSFilterInfo.filterInfoForName(XMLUtils.getElementByName(nd, "ac3decoder", null, false).getAttribute("name"));
        } catch(Exception e) {
          spFilterF = DSFilterInfo.doNotRender();
        }
      }
    }

    
    // The frame interval is 32 ms for canvas rendering and 70 ms otherwise.
    frameIntervalMs = nativeRender? 32: 70;
       
    handle = initInstance(1);
    
    setName(String.valueOf(handle));
    
    initializeGraph(handle, DSEnvironment.getDebugLevelCap());
    this.setBackground(Color.black);
   
   
    // Exceptions thrown across the native boundary are rethrown as DSJException with code -1. The
    // instance is marked released first.
    try {
      displayMode = setupDSDvd(handle, myDVDPath, renderHint, subCd, audioFilterF, spFilterF);
    } catch(Exception e) {
      released = true;
      throw new DSJException("DSDvd, unknown error in dll: " + e.toString(), DSJException.E_UNKNOWN); 
    }
      
    // Native failures are negative codes. -1 and -10 throw without calling dispose(). -150 (no
    // disc) and every other code dispose the graph before throwing. Unrecognised codes are
    // reported as hex HRESULTs.
    if (displayMode < 0) {
      released = true;
      if (displayMode == DSJException.E_UNKNOWN) {
        throw new DSJException("DSDvd, unknown error in dll", DSJException.E_UNKNOWN);
      } else if (displayMode == DSJException.E_FILTER_NOT_FOUND) {
        throw new DSJException("DSDvd, could not build DVD Graph. No decoder found.", DSJException.E_FILTER_NOT_FOUND);
      } else if (displayMode == DSJException.E_NO_DISC) {
        dispose();
        throw new DSJException("DSDvd, no disc.", DSJException.E_NO_DISC);
      } else {
        dispose();
        throw new DSJException("DSDvd, failed to build DVD Graph: "+DSJException.hresultToHexString(displayMode), displayMode);
      }
    }
    
    // This blocks the constructing thread for 3.5 seconds after a successful setup and before
    // initDvd is called.
    try {
      Thread.currentThread().sleep(3500);
    } catch(Exception e) {}
   
    displayMode = initDvd(handle, hasFrameRect);
    if (displayMode < 0) {
      released = true;
      throw new DSJException("DSDvd, unknown error in dll: " + displayMode, displayMode);
    }
    
    // When bit 0x02 of the initDvd result is set, no audio stream is created, and outFlags becomes
    // subCd with bit 0x100 cleared.
    if ((displayMode & 0x02) != 0) {
      hasAudioStream = false;
      outFlags = subCd & ~0x100;
    }
    
    if (hasAudioStream) {
      try{
        audioStream = new DSAudioStream();
      } catch(Exception e) {
        throw new DSJException("error in dll, can't deliver audio.", DSJException.E_CANT_PUMP_AUDIO); 
      }
    }
    
    // In headless, the format query, preferred size, mouse handling and render thread are all
    // skipped. Only movie info is read and the graph started.
    if (headless) {
      getMovieInfo(handle, movieInfo);
      startGraph(handle);
      active = true;
      return;
    }
    
    
    // This branch takes formatInfo values as they come. The else branch takes absolute values of
    // width and height and falls back to them when the source size is zero or negative.
    if (!vmr7 && !vmr9 && !evrMode) {
      outFlags = refreshFormat();
      transparentRead = (outFlags & 0x10000) != 0;
     
      videoWidth = formatInfo[0];
      videoHeight = formatInfo[1];
      mediaWidth = videoWidth;
      mediaHeight = videoHeight;
      sourceWidth = formatInfo[3];
      sourceHeight = formatInfo[4];
      // A formatInfo[8] of 625 selects 1024x576 instead of 848x480. Both are roughly 16:9:
      // 1024/576 = 1.78 and 848/480 = 1.77.
      boolean standardFps = formatInfo[8] == 625;
      aspectX = formatInfo[5];
      aspectY = formatInfo[6];

   
      getMovieInfo(handle, movieInfo);
      initRendering();
   
      // 16:9 content gets a widescreen preferred size
      if (aspectX == 16) {
        preferredWidth = standardFps ? 1024 : 848;     
        preferredHeight = standardFps ? 576 : 480; 
        this.setPreferredSize(new Dimension(preferredWidth, preferredHeight));
     }
   
      // Mouse navigation listeners are installed here only when hasFrameRect is set. The else
      // branch always installs them.
      if (hasFrameRect) initImageBuffer();
      
      startGraph(handle);
      active = true;
      
      // The render thread starts only for canvas, panel or d3d9 rendering.
      if (!headless && (nativeRender || javaAutoDraw || d3d9)) startRenderThread();
    } else {
      outFlags = refreshFormat();
      videoHeight = Math.abs(formatInfo[1]);
      videoWidth = Math.abs(formatInfo[0]);
      mediaWidth = videoWidth;
      mediaHeight = videoHeight;
      sourceWidth = formatInfo[3] <= 0? videoWidth: formatInfo[3];
      sourceHeight = formatInfo[4] <= 0? videoHeight: formatInfo[4];
      aspectX = formatInfo[5];
      aspectY = formatInfo[6];
      boolean standardFps = formatInfo[8] == 625;
      // The preferred size is chosen the same way as in the first branch.
      if (aspectX == 16) {
        preferredWidth = standardFps ? 1024 : 848;     
        preferredHeight = standardFps ? 576 : 480; 
        this.setPreferredSize(new Dimension(preferredWidth, preferredHeight));
      }
      
      getMovieInfo(handle, movieInfo);
      initRendering();
      
      initImageBuffer();
      startGraph(handle);
      active = true;
    }
  }
  
  final void clearHandle() {
    handle = -1;
  }
  
  public String getInfo() {
    return String.valueOf("DVD \nwidth: "+videoWidth+", height: "+videoHeight+"\naspect: "+aspectX+":"+aspectY+"\nbitDepth: "+formatInfo[2]+"\nduration: "+movieInfo[0]);
  }
  
  /**
   * Navigate to a DVD side menu<br>
   * DVD_MENU_Title, DVD_MENU_Root, DVD_MENU_Subpicture, DVD_MENU_Audio, DVD_MENU_Angle, DVD_MENU_Chapter<br>
   * @param menu
   */
  public void showMenu(int menu) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    
    int hr;
    if ((hr = this.nativeSetParameter(handle, -1, 0, menu)) < 0) {
      throw new DSJException("can't go to menu: "+DSJException.hresultToHexString(hr), hr);
    }
  }
  
  /**
   * chapterStep
   * @param i number of chapters to step
   */
  public void chapterStep(int i) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
     
    playPrevNextChapter(i, false, Math.abs(i));
  }
  
  /**
   * gotoTitle
   * @param t title number
   */
  public int gotoTitle(int t) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
     
    transportFlags = 16;
    commandArray[4] = t;

    int hr;
    if ((hr = handleMovieTransport(handle, commandArray, transportFlags)) < 0) {
      throw new DSJException("go to title failed: "+DSJException.hresultToHexString(hr), hr);
    }
    
    // This returns commandArray[4] as it stands after the native call. That is t unless the call
    // wrote a different value into the array.
    return commandArray[4];
  }
  
  /**
   * Select a button on the screen based on the current button mode. <br>
   * See setButtonMapping() for details. You can also select buttons with the mouse.<br>
   * Multiple buttons per stream are supported (up to 36).
   */
  public void selectButton(int buttonID, boolean actualButton) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    
    // Valid ids are 1 to 36. Bit 0x100 is set on top of the id when actualButton is true, so the
    // id must stay below 0x100.
    if ((buttonID <= 0) || (buttonID > 36)) throw new DSJException("Invalid button index", -2);
    
    if (actualButton) buttonID |= 0x100;
    
    int hr;
    if ((hr = this.nativeSetParameter(handle, -1, 4, buttonID)) < 0) {
      throw new DSJException("can't select button: "+DSJException.hresultToHexString(hr), hr);
    }
  }
  
  
  /**
   * @return total number of chapters available
   */
  public int getNumChapters() {
    // Chapter counts are fetched on first use. That fetch throws DSJException if the graph is not
    // active.
    if (chapterCounts == null) closePropertyPages();
    
    int sum = 0;
    for (int i = 0; i < chapterCounts.length; i++) {
      sum += chapterCounts[i];
    }
    return sum;
  }
  
  /**
   * Get number of chapters for title t, where 0 is first title.
   * @return total number of chapters available for title t
   */
  public int getNumChapters(int t) {
    // t is 0-based. An index outside the fetched counts throws ArrayIndexOutOfBoundsException.
    if (chapterCounts == null) closePropertyPages();
    return chapterCounts[t];
  }
  
  /**
   * @return number of titles
   */
  public int getNumTitles() {
    // This does not trigger a fetch. Until chapter counts have been loaded, the title count comes
    // from movieInfo[2].
    if (chapterCounts == null) {
	  return (int)movieInfo[2];
	} else {
      return chapterCounts.length;
	}
  }
  
  
  /**
   * Gets info about titles and chapters.
   */
  private void closePropertyPages() {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    
    Vector num = new Vector();
    int hr;
    if ((hr = this.nativeGetObjectParameters(handle, 16, 0, num)) < 0) {
      throw new DSJException("Failed to get chapter info: "+DSJException.hresultToHexString(hr), hr);
    }
    
    // The first element of the result vector is expected to be the int[] of chapter counts per
    // title, in title order.
    chapterCounts = (int[])num.get(0);
  }
  
  /**
   * play chapter p in current title
   */
  public void playChapter(int p) throws DSJException {
	if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
	 
	transportFlags = 8;
	// The native side is given a 1-based chapter number.
	commandArray[4] = p+1; // p is 0 based

	int hr;
	if ((hr = this.handleMovieTransport(handle, commandArray, transportFlags)) < 0) {
	  throw new DSJException("play chapter failed: "+DSJException.hresultToHexString(hr), hr);
	}
  }
  
  final int reconnectFilters() {
    return dvdFormatChange(handle);
  }
  native int dvdFormatChange(long handle);

  /** Called on the DVD warning event (269), which carries nothing to act on: it is logged. */
  static void handleDiscEvent() {
    DSJUtils.logln(2, "DVD warning event");
  }
  
  private void initImageBuffer() {
    final Component c = asComponent();
    
    c.addMouseMotionListener(new MouseMotionAdapter() {
      public final void mouseMoved(MouseEvent e) {
        // In BM_DISPLAY mode, raw component coordinates go to the navigator. Action 0 is sent on
        // move and action 1 on press.
        if (getButtonMode(DSDvd.this) == DSDvd.BM_DISPLAY) {
          // Navigation failures are swallowed so they never propagate into the AWT event thread.
          try{ sendNavigation(0, e.getX(), e.getY()); } catch(Exception ex) {}
        } else {
          // The x value is x * (preferredWidth / componentWidth) * scaleX. With scaleX =
          // sourceWidth / preferredWidth this reduces to x * sourceWidth / componentWidth. For
          // example, x = 512 on a 1024-wide component with a 720-wide source gives 512 * 1.0 *
          // 0.703 = 360. getWidth() returns a double, so the division does not truncate.
          try{ sendNavigation(0, (int)(e.getX()*(DSDvd.getPreferredWidth(DSDvd.this)/c.getSize().getWidth())*DSDvd.getScaleX(DSDvd.this)), 
                                 (int)(e.getY()*(DSDvd.getPreferredHeight(DSDvd.this)/c.getSize().getHeight())*DSDvd.getScaleY(DSDvd.this)));
          } catch(Exception ex) {}
        }
      }
    });
    
    c.addMouseListener(new MouseAdapter() {      
      public final void mousePressed(MouseEvent e) {
        // Only the primary button triggers a selection.
        if (e.getButton() != MouseEvent.BUTTON1) return;
        if (getButtonMode(DSDvd.this) == DSDvd.BM_DISPLAY) {
          try{sendNavigation(1, e.getX(), e.getY()); } catch(Exception ex) {}
        } else {
          try{ sendNavigation(1, (int)(e.getX()*(DSDvd.getPreferredWidth(DSDvd.this)/c.getSize().getWidth())*DSDvd.getScaleX(DSDvd.this)), 
                                 (int)(e.getY()*(DSDvd.getPreferredHeight(DSDvd.this)/c.getSize().getHeight())*DSDvd.getScaleY(DSDvd.this)));
          } catch(Exception ex) {}
        }
      }
    });
  }
  
  /**
   * Handy for menu navigation.<br>
   * See the NAV_ constants.<br>
   * 
   * @param nav type of navigation
   */
  public void navigate(int nav) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    
   
    // Values 0 to 8 are accepted. 0 and 1 are the hover and activate actions the mouse handlers
    // send with coordinates; this method always sends them at 0,0.
    if ((nav < 0) || (nav > 8))  throw new DSJException("Invalid nav type", DSJException.E_INVALID_ARG);
    
    sendNavigation(nav, 0, 0);
  }

  final int sendNavigation(int nav, int x, int y) throws DSJException {
    int hr;
    if ((hr = navigate(handle, nav, x, y)) < 0) throw new DSJException("DVD navigation failed: "+DSJException.hresultToHexString(hr), hr);
    
    // This is reached only with a non-negative result.
    return hr;
  }
  
  native int setupDSDvd(long handle, String path, int renderFlags, int subPictureRenderFlags, DSFilterInfo audioFilterF, DSFilterInfo spFilterF);
  native int initDvd(long handle, boolean useDDsurface);
  native int navigate(long handle, int param, int x, int y);
  
  /**
  * @return handle used in native calls
  */
  final long getHandle() {
    return handle;
  }
  
  
  static void releaseComObjects() {}
  
  
  static int getButtonMode(DSDvd pw) {
	return pw.buttonMode;  
  }
  
  static int getPreferredWidth(DSDvd pw) {
    return pw.preferredWidth;  
  }
  static float getScaleX(DSDvd pw) {
    return pw.scaleX;  
  }
  
  static int getPreferredHeight(DSDvd pw) {
    return pw.preferredHeight;  
  }
  static float getScaleY(DSDvd pw) {
    return pw.scaleY;  
  }
  
  /**
  * @param mode if set to BM_SOURCE buttons will react to the same coordinates used by DVD Navigator 
  *             if set to BM_DISPLAY you have to use the same coordinates as when using glass panel
  */
  public void setButtonMapping(int mode) {
    // The call is ignored entirely, including the mode, unless outFlags has any of the bits in
    // 0x4b0 set. A mode other than the two constants is stored but leaves the scale factors
    // unchanged.
    if ((outFlags & 0x4b0) == 0) return;

    buttonMode = mode;

    switch(mode) {
      case BM_DISPLAY:
        scaleY = 1;
        scaleX = 1;
      break;

      case BM_SOURCE:
        // The factors are computed from the current sizes. For example, a 720x576 source with a
        // 1024x576 preferred size gives scaleX = 0.703 and scaleY = 1.0. Without a preferred size
        // (non-16:9 material) the source size is used.
        if (preferredWidth == 0 || preferredHeight == 0) {
          preferredWidth = sourceWidth;
          preferredHeight = sourceHeight;
        }
        scaleX = (float)sourceWidth/preferredWidth;
        scaleY = (float)sourceHeight/preferredHeight;
      break;
    }
  }
  
  /**
  * Turn DVD off.
  */
  public void stopDVD() throws DSJException {
    // There is no active check here. The one-second sleep happens before the result is checked, so
    // a failed stop also blocks for one second.
    int hr = navigate(handle,-2, 0, 0);
    
    try{Thread.currentThread().sleep(1000);} catch(InterruptedException ie){}
    
    if (hr < 0) throw new DSJException("DVD failed to go to stop domain: "+DSJException.hresultToHexString(hr), hr);
    
  }
  
  /**
  * Starts DVD playback if DVD is stopped or resumes
  * playback when paused.
  * @return result of the native call
  */
  public int playDVD() throws DSJException {
    int hr = navigate(handle,-1, 0, 0);
    if (hr < 0) throw new DSJException("DVD failed to resume playback: "+DSJException.hresultToHexString(hr), hr);

	return hr;
  }
  
  /**
  * Turn off still frame.
  */
  public void stillOff() {
    int hr = navigate(handle,-3, 0, 0);
    if (hr < 0) throw new DSJException("DVD stillOff failed: "+DSJException.hresultToHexString(hr), hr);
  }
  
  
  /**
  * DVD.AUDIO, DVD.SUBPICTURE, DVD.MENU_LANGUAGE - return linguistic codes and keep their matching IDs
  *
  */
  public String[] getStreams(int streamType) throws DSJException {   
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    Vector num = new Vector();
    int hr;
    if ((hr = this.nativeGetObjectParameters(handle, streamType, 0, num)) < 0) {
      throw new DSJException("Failed to get streams: "+DSJException.hresultToHexString(hr), hr);
    }
    
    String[] langs = new String[num.size()];
    // Ids are cached per stream type and replaced on every call. streamIds has 5 slots, so
    // streamType must be 0 to 4.
    this.streamIds[streamType] = new int[num.size()];
	
    for (int i = 0; i < num.size(); i++) {
	  // Each entry is expected to be "<language>_<hex id>". For example, "xx_1A" yields "xx" with
	  // id 26. An entry without "_" throws ArrayIndexOutOfBoundsException.
	  langs[i] = num.get(i).toString().split("_")[0].trim();
	  this.streamIds[streamType][i] = Integer.parseInt(num.get(i).toString().split("_")[1].trim(), 16);
	}
	
    return langs;
  }
  
  /**
  * gets stream index within set determined by getStreams(). E.g. the value is 0 if the first stream is active.
  * @param streamType DVD.AUDIO, DVD.SUBPICTURE, DVD.MENU_LANGUAGE
  * @return the stream index (as returned by getStreams())
  */
  public int getSelectedStream(int streamType) throws DSJException {
	if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

	int hr = this.nativeGetParameter(handle, streamType, 0);
	// For menu languages, the native result is a language id and is mapped back to its index in
	// the cached list. If no entry matches, the raw id is returned.
	if (streamType == DSDvd.DVD_MENU_LANGUAGE) {
	  if (this.streamIds[streamType] == null) this.getStreams(DSDvd.DVD_MENU_LANGUAGE);		
	  for (int i = 0; i < this.streamIds[streamType].length; i++) {
	    if (hr == this.streamIds[streamType][i]) {
		  hr = i;
		  break;
		}
	  }
	} else if (streamType == DSDvd.DVD_SUBPICTURE && hr >= 0) {
	  // For subpicture, bit 0x100 set means subpicture is off. The stream index is the low byte.
	  subpictureEnabled = (hr & 0x100) == 0;
	  hr = hr & 0xFF;
	} 
	
    if (hr < 0) throw new DSJException("Failed to get selected stream: "+DSJException.hresultToHexString(hr), hr);

    return hr;
  }
  
  /**
  * selects a stream; for DVD.MENU_LANGUAGE the index is mapped to the language id
  * @param streamType  DVD.AUDIO, DVD.SUBPICTURE, DVD.MENU_LANGUAGE
  * @param streamIndex the stream index set by getStreams()
  */
  public void selectStream(int streamType, int streamIndex) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
	if (streamType == DSDvd.DVD_MENU_LANGUAGE) {
	  if (this.streamIds[streamType] == null) this.getStreams(DSDvd.DVD_MENU_LANGUAGE);
	  if ((this.streamIds[streamType] == null) || (streamIndex >= this.streamIds[streamType].length)) throw new DSJException("Menu language-codes not available or index out of range", DSJException.E_INVALID_ARG);
	  // Menu languages are selected by id, so the index is replaced by the cached id before the
	  // native call.
	  streamIndex = this.streamIds[streamType][streamIndex];
	} 
        
    int hr = this.nativeSetParameter(handle, 0, streamType, streamIndex);          
    if (hr < 0) throw new DSJException("Failed to select stream: "+DSJException.hresultToHexString(hr), hr);
  }
  
  /**
  * Enable / disable subpicture
  */
  public void setSubpictureState(boolean enable) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    int hr = this.nativeSetParameter(handle, 0, 10, enable ? 1 : 0);
    if (hr < 0) throw new DSJException("Failed to set subpicture state: "+DSJException.hresultToHexString(hr), hr);
  }
  
  /**
  * Get status of subpicture.
  */
  public boolean getSubpictureState() throws DSJException {
    // subpictureEnabled is refreshed only as a side effect of getSelectedStream for the subpicture
    // type.
    getSelectedStream(1);
    return subpictureEnabled;
  }
  
  /**
  * sets a default audio, subpicture or menu language stream
  * @param dvdStream  DVD.AUDIO, DVD.SUBPICTURE, DVD.MENU_LANGUAGE
  * @param langIndex index of the language (as returned by getStreams())
  * @param extension language extension, see DVD_AUD_EXT_ and DVD_SP_EXT_
  */
  public void setDefaultStream(int dvdStream, int langIndex, int extension) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
	
	// Ids are fetched on demand, since the option value is built from the cached id rather than
	// from the index.
	if (this.streamIds[dvdStream] == null) {
      this.getStreams(dvdStream);
	}
	
    if ((this.streamIds[dvdStream] == null) || (dvdStream >= this.streamIds.length) || (langIndex >= this.streamIds[dvdStream].length)) {
      throw new DSJException("language-codes not available or index out of range", DSJException.E_INVALID_ARG);
	}
     
    // The pending event is registered before stopping, so an event that arrives during stopDVD's
    // one-second sleep is still caught by the wait. Together, the stop and the wait can block for
    // about three seconds.
    this.pendingEventType = 274; this.eventPending = true;
    this.stopDVD();
    if (this.waitForPendingEvent(2000) < 0) throw new DSJException("Failed to stop DVD, timeout", DSJException.E_TIMEOUT);
    
    // The language id goes in the low 16 bits and the extension from bit 16 up. For example, id
    // 0x1A with extension 3 gives 0x3001A.
    int opt = this.streamIds[dvdStream][langIndex] | (extension << 16);
    
    int hr = this.nativeSetParameter(handle, 1, dvdStream, opt);        
    if (hr < 0) throw new DSJException("Failed to set default stream: "+DSJException.hresultToHexString(hr), hr);
	
	// Playback is restarted only when setting the default succeeded; every failure path above
	// throws and leaves the DVD stopped.
	this.playDVD();
  }
  
  /**
  * Get current domain, see DSDvd.DVD_DOMAIN_...
  */
  public int getCurrentDomain() {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	int hr = this.nativeGetParameter(handle, 20, 0);
    if (hr < 0) throw new DSJException("Failed to get domain: "+DSJException.hresultToHexString(hr), hr);
	
	return hr;
  }
  
  /**
  * Get title duration.
  */
  public int getTitleDuration() {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	int hr = this.nativeGetParameter(handle, 22, 0);
    if (hr < 0) throw new DSJException("Failed to get title duration: "+DSJException.hresultToHexString(hr), hr);
	
	return hr;
  }
  
  /**
  * Get current time in title.
  */
  public int getTitleTime() {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	int hr = this.nativeGetParameter(handle, 23, 0);
    if (hr < 0) throw new DSJException("Failed to get title time: "+DSJException.hresultToHexString(hr), hr);
	
	return hr;
  }
  
  /**
  * Get UOPs. See DSDvd.UOP_...<br>
  * Use <br>
  * result & DSDvd.UOP_Select_Or_Activate_Button == 0<br>
  * to determine if menu navigation is possible.
  */
  public int getUOPs() {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	int hr = this.nativeGetParameter(handle, 21, 0);
    if (hr < 0) throw new DSJException("Failed to get UOPs: "+DSJException.hresultToHexString(hr), hr);
	
	return hr;
  }
  
  /**
  * Saves a bookmark to the default location and, if a path is given, copies it there.
  * @param path to the file to save to. If "null", save to default location only.
  */
  public void saveBookmark(String path) throws IOException, DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
    
    String baseDir = DSEnvironment.getProperty(DSEnvironment.SP_TMP_DIR);
	try{
	  // A failure to create the directory is ignored. The native save still runs, but the later
	  // copy may then fail with IOException.
	  if (!(new File(baseDir+"/dsj/dvd").exists())) (new File(baseDir+"/dsj/dvd")).mkdirs();
	} catch (Exception e) {} 

 	int hr = this.nativeSetParameter(handle, -1, 2, 0);
    if (hr < 0) throw new DSJException("Failed to set bookmark: "+DSJException.hresultToHexString(hr), hr);
	
	
	// The copy comes after the native save. The native call takes no path, so the copy is what
	// exports the default file dsj/dvd/latest.dvds.
	if (path != null) DSJUtils.copyFile((new File(baseDir+"/dsj/dvd/latest.dvds")).getAbsoluteFile(), (new File(path)).getAbsoluteFile(), true);	
  }
  
  /**
  * Sets a previously saved bookmark.
  * @param path to the file to restore from. If "null", restore last bookmark.
  */
  public void restoreBookmark(String path) throws IOException, DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
	if (path != null) {
	  String baseDir = DSEnvironment.getProperty(DSEnvironment.SP_TMP_DIR);
	  // The given file overwrites the default bookmark before the native restore runs, because the
	  // native call takes no path either.
	  DSJUtils.copyFile((new File(path)).getAbsoluteFile(), (new File(baseDir+"/dsj/dvd/latest.dvds")).getAbsoluteFile(), true);	
	}
 	int hr = this.nativeSetParameter(handle, -1, 3, 0);
    if (hr < 0) throw new DSJException("Failed to restore bookmark: "+DSJException.hresultToHexString(hr), hr);
  
  }
  
  /**
  * Go to specified time.
  */
  public void playAtTime(int seconds) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	int hr = this.nativeSetParameter(handle, -1, 5, seconds);
    if (hr < 0) throw new DSJException("Failed to set title time: "+DSJException.hresultToHexString(hr), hr);
  }
  
  /**
  * Go to specified time in specified title.
  */
  public void playAtTimeInTitle(int title, int seconds) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
 	// The title goes in the top 8 bits and the seconds in the low 24 bits, so seconds above
 	// 16777215 are truncated. For example, title 2 at 90 s gives 0x0200005A.
 	int hr = this.nativeSetParameter(handle, -1, 6, (title<<24) | (seconds&0xFFFFFF));
    if (hr < 0) throw new DSJException("Failed to set title time: "+DSJException.hresultToHexString(hr), hr);
  }
  
  /**
  * Go to previous, next or current chapter.
  * @param direction only whether it is > 0 is passed on
  * @param relativeToTitle regard positions relative to title rather than to chapter start points
  * @param steps chapters to move
  */
  public void playPrevNextChapter(int direction, boolean relativeToTitle, int steps) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
      
    // Bit 0 holds the direction (1 when direction > 0), bit 4 holds relativeToTitle, and steps
    // start at bit 8. For example, forward, relative to title, 3 steps gives 0x311.
    int d = ((relativeToTitle ? 0x10 : 0) | (direction > 0 ? 1 : 0)) | (steps << 8);
    
 	int hr = this.nativeSetParameter(handle, -1, 7, d);
    if (hr < 0) throw new DSJException("Failed to set chapter: "+DSJException.hresultToHexString(hr), hr);
  }
  
  /**
  * Set general DVD options.<br>
  * @param option see DSDvd.DVD_...
  * @param value value of the option
  */
  public void setDVDControlOption(int option, int value) throws DSJException {
    if (!active) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
	
	int hr = this.nativeSetParameter(handle, 2, option, value);          
    if (hr < 0) throw new DSJException("Failed to set option: "+DSJException.hresultToHexString(hr), hr);
  }
}
