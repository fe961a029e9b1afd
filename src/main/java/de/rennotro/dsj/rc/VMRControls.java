package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Vector;

/**
 * RendererControls for the video mixing renderers.
 * 
 */
public class VMRControls extends RendererControls {

	/**
	 * Graph ID used as the handle for every native call.
	 */
	private long handle;
	private boolean overlayActive;

	/**
	 * Never below 4 after construction.
	 */
	private int inputCount = 4;

	private byte[] grabBuffer, overlayBitmap;
	
	private int overlayWidth, overlayHeight;

	/**
	 * Four floats per proc amp property at offset property*4, with min at +0 and max at +1:
	 * contrast 0-1, brightness 4-5, hue 8-9, saturation 12-13. Filled by setupVMRControls.
	 */
	private float[] procAmpRanges = new float[16];
	public static final int MixerPref9_BiLinearFiltering 		= 0x00000010;
	public static final int MixerPref9_PointFiltering    		= 0x00000020;
	public static final int MixerPref9_AnisotropicFiltering    	= 0x00000040;
	public static final int MixerPref9_PyramidalQuadFiltering   = 0x00000080;
	public static final int MixerPref9_GaussianQuadFiltering     = 0x00000100;
	public static final int MixerPref9_RenderTargetRGB  		= 0x00001000;
	public static final int MixerPref9_RenderTargetYUV 			= 0x00002000;
	public static final int MixerPref9_DynamicSwitchToBOB 		= 0x00100000;
	final public static int MixerPref9_DynamicDecimateBy2 		= 0x00200000;

	public static final int[] MixerPref9
		= new int[] {MixerPref9_BiLinearFiltering, MixerPref9_PointFiltering, MixerPref9_AnisotropicFiltering, MixerPref9_PyramidalQuadFiltering, 
			MixerPref9_GaussianQuadFiltering, MixerPref9_RenderTargetRGB, MixerPref9_RenderTargetYUV, MixerPref9_DynamicSwitchToBOB, MixerPref9_DynamicDecimateBy2};

	public int type;


	// constructor, called from RendererControls.getControls
	VMRControls(DSFiltergraph master) {
		super(master);
		handle = master.getID();
		type = super.type = VMR;
		
		long result;
		// Any negative setup result aborts construction, and the value is not used otherwise.
		if ((result = setupVMRControls(handle, procAmpRanges)) < 0) throw new DSJException("VMRControls: initialization failed", DSJException.E_NOT_AVAILABLE); 
		// A missing or non-numeric VMR_Inputs preference falls back to 4, and smaller values are
		// raised to 4.
		try {inputCount = Integer.valueOf(DSEnvironment.getXMLPreference("VMR_Inputs")); } catch (Exception e) {inputCount = 4;}
		inputCount = inputCount < 4 ? 4 : inputCount;
		// IMG is static, so the most recently built VMRControls sets it for all users.
		IMG = inputCount;
	}

	
	
	
	/**
	 * Connect a media file to a VMR input. 
	 * 
	 * @param path the path to the input file.
	 * @param inputIndex the input index (beginning from 0)
	 * @param mode passed on to the native implementation.
	 * @return <tt>true</tt> in case of success, <tt>false</tt> upon failure.
	 */
	public boolean addFileSource(String path, int inputIndex, int mode) {
		// The check lets every index up to and including inputCount reach the native side.
		if (inputIndex > inputCount) return false;
		boolean success = addVMRFileSource(handle, path, inputIndex, mode);
		if (!success) return false;
		// Only a change on input 0 notifies the graph.
		if (inputIndex == 0) graph.graphChanged();
		return true;
	}
	
	/**
	 * Connect the output of a filter to a VMR input.
	 * @param source the FilterInfo describing the upstream filter.
	 * @param inputIndex the input index (beginning from 0).
	 * @param mode not used, 0 is passed on.
	 * @return <tt>true</tt> in case of success, <tt>false</tt> upon failure.
	 */
	public boolean addFilterSource(DSFilterInfo source, int inputIndex, int mode) {
		if (inputIndex > inputCount) return false;
		return addVMRFilterSource(handle, source, inputIndex, 0);
	}
	
	/**
	 * Add the output of another Filtergraph to a VMR input.
	 * @param source the other filtergraph.
	 * @param inputIndex the input index (beginning from 0).
	 * @param mode not used, 0 is passed on.
	 * @return <tt>true</tt> in case of success, <tt>false</tt> upon failure.
	 */
	public boolean addGraphSource(DSFiltergraph source, int inputIndex, int mode) {
		if (inputIndex > inputCount) return false;
		return addVMRGraphSource(handle, source.getID(), inputIndex, 0);
	}
	
	/**
	 * Remove an input of the VMR.
	 * @param inputIndex the input to remove (beginning from 0).
	 * @param mode not used, 0 is passed on.
	 * @return <tt>true</tt> in case of success, <tt>false</tt> upon failure.
	 */
	public boolean removeSource(int inputIndex, int mode) {
		if (inputIndex > inputCount) return false;
		// Removal connects the doNotRender filter info to the input.
		return addVMRFilterSource(handle, DSFilterInfo.doNotRender(), inputIndex, 0);
	}
	
	/**
	 * Display the renderer's property page.
	 */
	public void showVMRPropertyPage() {
		// Task -1 opens the property page.
		controlRenderer(handle, -1, params);
	}
	
	
	/**
	 * Query the number of inputs the VMR is serving.
	 * @return the number of inputs.
	 */
	public int getNumberOfInputs() {
		return inputCount;
	}

	/**
	 * Specify input alpha value.
	 *  
	 * @param inputIndex the input to change (beginning from 0).
	 * @param alpha 0 (transparent) - 1 (opaque).
	 */
	public void setAlpha(int inputIndex, float alpha) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		// Alpha goes over as truncated hundredths, so 0.755 becomes 75.
		params[1] = (int)(alpha*100);
		controlRenderer(handle, 1, params);
	}
	
	/**
	 * Specify input 'z-order'.
	 *
	 * @param inputIndex the input to change (beginning from 0).
	 * @param z z-order value.
	 */
	public void setZOrder(int inputIndex, int z) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		params[1] = z;
		controlRenderer(handle, 2, params);
	}
	
	/**
	 * Specify an input's output rectangle.
	 * 
	 * @param inputIndex the input to change (beginning from 0).
	 * @param x, y, w, h coordinates and dimension.
	 */
	public void setOutputRect(int inputIndex, int x, int y, int w, int h) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		params[1] = x;
		params[2] = y;
		params[3] = w;
		params[4] = h;
		controlRenderer(handle, 4, params);
	}

	
	/**
	 * Get the range values of one proc amp property
	 * (0 contrast, 1 brightness, 2 hue, 3 saturation), the first two being min and max.
	 * @return the four range values of the property.
	 */
	public float[] getVProcAmpRanges(int inputIndex) {
		float[] pa = new float[4];
		// The argument selects a property block, not an input. 0 copies [0..3] and 3 copies
		// [12..15], and values above 3 throw ArrayIndexOutOfBoundsException.
		System.arraycopy(procAmpRanges, (inputIndex << 2), pa, 0, 4);
		return pa;
	}

	/**
	 * Specify an input's contrast value.
	 * @param inputIndex the input to change (beginning from 0).
	 */
	public void setContrast(int inputIndex, float contrast) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// Checked against block 0, so the same range applies to every input.
		if ((contrast < procAmpRanges[0]) || (contrast > procAmpRanges[1])) throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE); 
		params[0] = inputIndex;
		params[1] = 0;
		// Task 8 with a property of 0 to 3 writes the value in truncated thousandths, so 1.2345
		// becomes 1234.
		params[2] = (int)(contrast*1000f);
		controlRenderer(handle, 8, params);
	}

	public float getContrast(int inputIndex) {
		if (inputIndex > inputCount) return -1;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		// A negative property number asks for a read (-4 contrast, -1 brightness, -2 hue, -3
		// saturation). The result comes back in params[2] in thousandths.
		params[1] = -4;
		controlRenderer(handle, 8, params);
		return params[2] / 1000f;
	}
	
	/**
	 * Specify brightness value.
	 * 
	 * Valid range is reported in getVProcAmpRanges
	 * @param inputIndex the input to change.
	 */
	public void setBrightness(int inputIndex, float brightness) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if ((brightness < procAmpRanges[4]) || (brightness > procAmpRanges[5])) throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE); 
		params[0] = inputIndex;
		params[1] = 1;
		params[2] = (int)(brightness*1000f);
		controlRenderer(handle, 8, params);
	}
	
	public float getBrightness(int inputIndex) {
		if (inputIndex > inputCount) return -1;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		params[1] = -1;
		controlRenderer(handle, 8, params);
		return params[2] / 1000f;
	}
	
	/**
	 * Specify hue value.
	 * 
	 * Valid range is reported in getVProcAmpRanges
	 * @param inputIndex the input to change.
	 */
	public void setHue(int inputIndex, float hue) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if ((hue < procAmpRanges[8]) || (hue > procAmpRanges[9])) throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE); 
		params[0] = inputIndex;
		params[1] = 2;
		params[2] = (int)(hue*1000f);
		controlRenderer(handle, 8, params);
	}
	
	public float getHue(int inputIndex) {
		if (inputIndex > inputCount) return -1;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		params[1] = -2;
		controlRenderer(handle, 8, params);
		return params[2] / 1000f;
	}
	
	/**
	 * Specify saturation value.
	 * 
	 * Valid range is reported in getVProcAmpRanges
	 * @param inputIndex the input to change.
	 */
	public void setSaturation(int inputIndex, float saturation) {
		if (inputIndex > inputCount) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		if ((saturation < procAmpRanges[12]) || (saturation > procAmpRanges[13])) throw new DSJException("VMRControls: value out of range", DSJException.E_OUT_OF_RANGE); 
		params[0] = inputIndex;
		params[1] = 3;
		params[2] = (int)(saturation*1000f);
		controlRenderer(handle, 8, params);
	}
	
	public float getSaturation(int inputIndex) {
		if (inputIndex > inputCount) return -1;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = inputIndex;
		params[1] = -3;
		controlRenderer(handle, 8, params);
		return params[2] / 1000f;
	}

	/**
	 * Grab one frame.
	 * <p>
	 * If the native side reports a larger frame size, the buffer is resized and the grab is retried.
	 * 
	 * @return a byte[] containing the frame.
	 */
	public byte[] grabBitmap() {
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The first grab assumes 4 bytes per pixel, so 640x480 gives 1,228,800 bytes. If the media
		// size can't be read, the buffer stays null.
		if (grabBuffer == null) 
			try {grabBuffer = new byte[(int)(graph.getMediaDimension().getWidth() * graph.getMediaDimension().getHeight() * 4)];} catch (Exception ex) {}
		int res = grabBMP(handle, grabBuffer, 0, grabBuffer.length);
	
		// -1 is a plain error. Any other negative value carries the size the native side needs.
		if (res < 0 && res != -1) {
			res = -res;
			// required size packed as bytes per pixel, width and height
			int x = res >> 28, y = (res >> 14)  & 0xFFF, z = res & 0xFFF;
			// A dimension above 4000 aborts instead of allocating.
			if (y > 4000 || (z > 4000 && graph.getActive())) throw new DSJException("Error while grabbing frame: ", -res);
			grabBuffer = new byte[y * z * x];
			// Retries with the new buffer. It recurses again for as long as the native side
			// reports a size.
			return grabBitmap();
		}
		
		if (res == -1) throw new DSJException("Error while grabbing frame: ", res);
		return grabBuffer;
	}

	/**
	 * Specify mixing preferences of mixing renderers.
	 * @param mixingPrefs mixing pref value.
	 */
	public void setMixingPrefs(int mixingPrefs) {
		// The low 4 bits are cleared before sending, so 0x1013 goes out as 0x1010. Task 32 sets
		// the prefs.
		params[0] = (mixingPrefs & 0xFFFFFFF0);
		params[1] = -1;
		int res;
		if ((res = controlRenderer(handle, 32, params)) < 0) 
			throw new DSJException("setMixingPrefs failed: "+DSJException.hresultToHexString(res), res);
	}

	/**
	 * Get the current mixing prefs.
	 * @return mixingPrefs in effect
	 */
	public int getMixingPrefs() {
		int res;
		// Task 64 reads the prefs. A non-negative result is the prefs value itself.
		if ((res = controlRenderer(handle, 64, params)) < 0) 
			throw new DSJException("getMixingPrefs failed: "+DSJException.hresultToHexString(res), res);
		return res;

	}
	
	/**
	 * Query the list of available deinterlacers.
	 * @return list of available deinterlacers.
	 */
	public String[] getAvailableDeinterlacers( int flags) {
		Vector v = new Vector();
		int res;
		// -1 means no VideoInfo2 and -2 means a non-interlaced type; both throw code -39. Names
		// are filled into v.
		if ((res = VMRDeinterlace(handle, flags, null, v)) == -1) 
			throw new DSJException("No VideoInfo2", DSJException.E_INVALID_ARG);
		else if (res == -2)
			throw new DSJException("Mediatype not flagged as interlaced", DSJException.E_INVALID_ARG);
		String[] s = new String[v.size()];
		v.toArray(s);
		return s;
	}
	
	/**
	 * Enable deinterlacing.
	 * <p>
	 * The graph is stopped while the deinterlacer is set and played afterwards.
	 * @param pref preference to be used.
	 * @param deinterlacer name of the deinterlacer to set.
	 */
	public void setDeinterlacingMode(int pref, String deinterlacer) {
		// The graph is always played afterwards, even when setting fails, and the exception comes
		// only after play.
		graph.stop();
		// 0x100 marks a set request.
		int res = VMRDeinterlace(handle, 0x100 | pref, deinterlacer, null);
		graph.play();
		if (res < 0) throw new DSJException("Can't set Deinterlacer", res);
	}

	/**
	 * Query the deinterlacing mode in use.
	 * @param flags flags passed on to the native implementation.
	 * @return name of the deinterlacing mode.
	 */
	public String getDeinterlacingMode(int flags) {
		Vector v = new Vector();
		// 0x200 marks a query. The mode is the first vector entry, and an empty vector throws.
		VMRDeinterlace(handle, 0x200 | flags, null, v);
		return v.get(0).toString();
	}

	
	
	public synchronized boolean setOverlayImage(BufferedImage bi, int[] roi, Color colorKey, float alpha) {
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		if (bi == null) {
			// Removal returns false even though it succeeded.
			renderAlphaBitmap(handle, null, null, -1, -1f);
			overlayActive = false;
			return false;
		}
		if (!bi.getColorModel().hasAlpha()) throw new DSJException("VMRControls: supplied overlay image has no alpha channel", DSJException.E_FORMAT_MISMATCH);
		// While an overlay is active, updates must keep its size. Pass null first to change
		// dimensions.
		if (overlayActive && (bi.getWidth() != overlayWidth || bi.getHeight() != overlayHeight))
			throw new DSJException("VMRControls: updated image differs in format", DSJException.E_FORMAT_MISMATCH);
		
		try {
			// getData returns the image's own byte array, so the conversion below rewrites the
			// caller's image in place.
			overlayBitmap = ((DataBufferByte)bi.getWritableTile(bi.getWidth(), bi.getHeight()).getDataBuffer()).getData();
		} catch (Exception e) {throw new DSJException("VMRControls: incompatible image buffer", DSJException.E_FORMAT_MISMATCH);}
		// Other byte layouts are rewritten in A, B, G, R order, assuming 4 bytes per pixel. A
		// width of 100 gives a 400-byte stride.
		if (bi.getType() != BufferedImage.TYPE_4BYTE_ABGR && bi.getType() != BufferedImage.TYPE_4BYTE_ABGR_PRE) {
			int w = bi.getWidth() << 2, line = 0;
			byte[] abgr = new byte[4], original = new byte[4];

			for (int yi = 0; yi < bi.getHeight(); yi ++) {
				for (int xi = 0; xi < w; xi += 4) {
					System.arraycopy(overlayBitmap, line + xi, original, 0, 4);
					try {
						// rewrite each pixel in alpha, blue, green, red order
						abgr[0] = (byte)bi.getColorModel().getAlpha(original); 
						abgr[1] = (byte)bi.getColorModel().getBlue(original);
						abgr[2] = (byte)bi.getColorModel().getGreen(original);
						abgr[3] = (byte)bi.getColorModel().getRed(original);

						overlayBitmap[line + xi] = abgr[0];
						overlayBitmap[line + xi + 1] = abgr[1];
						overlayBitmap[line + xi + 2] = abgr[2];
						overlayBitmap[line + xi + 3] = abgr[3];
					} catch (Exception e) {throw new DSJException("VMRControls: incompatible image buffer", DSJException.E_FORMAT_MISMATCH);}
				}
				line += w;
			}
		}
		overlayWidth = bi.getWidth();
		overlayHeight = bi.getHeight();
		// 65536 in the first slot marks an update of an active overlay and 0 a new one. Full
		// bounds follow, then the region.
		int[] coords = new int[]{overlayActive ? 65536 : 0, 0, bi.getWidth(), bi.getHeight(), 
			(roi == null ? 0 : roi[0]), (roi == null ? 0 : roi[1]), 
			(roi == null ? bi.getWidth() : roi[2]), (roi == null ? bi.getHeight() : roi[3])};
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		// The key is sent as full ARGB, or -1 when null. A failed call leaves the overlay marked
		// inactive, so the next image is sent as new.
		overlayActive = renderAlphaBitmap(handle, overlayBitmap, coords, colorKey == null ? -1 : colorKey.getRGB(), alpha);
		return overlayActive;
	}

	// ********************* Native Implementation **************************

	native long setupVMRControls(long graphId, float[] procAmps);
	native int controlRenderer(long graphId, int task, int[] params);
	native boolean addVMRFileSource(long graphId, String file, int input, int mode);
	native boolean addVMRFilterSource(long graphId, DSFilterInfo source, int input, int mode);
	native boolean addVMRGraphSource(long graphId, long source, int input, int mode);
	native boolean renderAlphaBitmap(long graphId, byte[] bmBuffer, int[] coordInfo, int colorKey, float alpha);
	native int grabBMP(long graphId, byte[] buffer, int pos, int maxLen);
	native int VMRDeinterlace(long graphID, int pref, String dname, Vector l);
}
