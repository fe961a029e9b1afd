package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;

/**
 * RendererControls for DirectDraw based renderers.
 * 
 */
public class DirectDrawControls extends RendererControls {

	/**
	 * Graph ID taken from the master in the constructor. It is the handle passed to every native
	 * call of this instance.
	 */
	private long graphId;
	public int type;

	private BufferedImage overlayImage;
	/**
	 * Holds the key colour's 24-bit RGB, or a negative value when no key is set, so it can never
	 * be mistaken for a real key.
	 */
	private long colorKeyRgb = -1;
	private int backgroundRgb = -1;
	private Color keyColor;
	
	/**
	 * Size last seen by displayResized. A call with the same width and height does nothing.
	 */
	private int lastWidth, lastHeight;
	
	/**
	 * rects[0] is the video output rectangle and rects[1] the overlay region, each stored as x, y,
	 * w, h.
	 */
	private int[][] rects = new int[2][4];
	

	DirectDrawControls(DSFiltergraph master) {
		super(master);
		graphId = master.getID();
		type = DDR;

		// A failure here is swallowed. rects[0] then keeps zero size and backgroundRgb keeps -1.
		try {
			rects[0][2] = (int)master.getMediaDimension().getWidth(); // video renderer output rect
			rects[0][3] = (int)master.getMediaDimension().getHeight();
			backgroundRgb = master.getBackground().getRGB();
		} catch (Exception e) {}
	}

	/**
	 * Set the renderer's output rectangle (absolute).
	 * 
	 * @param dest destination rectangle number. 
	 * @param x/y/w/h destination rectangle.  
	 */
	public void setOutputRect(int dest, int x, int y, int w, int h) {
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		params[0] = dest;
		params[1] = x;
		params[2] = y;
		params[3] = w;
		params[4] = h;
		// Task 4 sets the output rectangle, with params[0..4] holding dest, x, y, w, h.
		controlRenderer(graphId, 4, params);
	}
	
	/**
	 * Set an overlay image.<br>
	 * If supplied with null, the current overlay will be removed.
	 * 
	 * @param bi image to be drawn to the overlay, must have an alpha channel.
	 * @param roi region of interest of overlay to be shown (set to null for full image).
	 * @param colorKey color key, may be null.
	 * @param alpha alpha transparency value.
	 * 
	 * @return true.
	 * 
	 */
	public synchronized boolean setOverlayImage(BufferedImage bi, int[] roi, Color colorKey, float alpha) {
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);

		overlayImage = bi;
		if (bi == null) {
			// The native removal is skipped when the graph has no parent, but overlayImage is
			// cleared either way.
			if (graph.getParent() != null) nativeSetOverlay(graphId, graph, null, null, 0, 0f, backgroundRgb, graph.isFullScreen());
			return true;
		}
		if (!bi.getColorModel().hasAlpha()) throw new DSJException("DirectDrawControls: supplied overlay image has no alpha channel", DSJException.E_FORMAT_MISMATCH);

		rects[1][0] = roi == null ? 0 : roi[0];
		rects[1][1] = roi == null ? 0 : roi[1];
		rects[1][2] = roi == null ? bi.getWidth() : roi[2];
		rects[1][3] = roi == null ? bi.getHeight() : roi[3];
		
		if (colorKey != null) {
			keyColor = colorKey;
			colorKeyRgb = colorKey.getRGB() & 0xFFFFFF;
		} else colorKeyRgb = -2323L; // negative value: no color key


		
		// raw bytes of the overlay raster
		WritableRaster wr = bi.getWritableTile(bi.getWidth(), bi.getHeight());
		// The cast requires a byte-backed raster. Any other raster is first copied into a
		// 4-byte ABGR image.
		if (!(wr.getDataBuffer() instanceof DataBufferByte)) {
			BufferedImage conv = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = conv.createGraphics();
			g.drawImage(bi, 0, 0, null);
			g.dispose();
			wr = conv.getRaster();
		}
		byte[] down = ((DataBufferByte)wr.getDataBuffer()).getData();

		
		// Full image bounds come first, then the region. A 640x480 image with no roi sends
		// {0,0,640,480,0,0,640,480}.
		if (graph.getParent() != null) nativeSetOverlay(graphId, graph, down, 
			new int[]{0, 0, bi.getWidth(), bi.getHeight(), 
				roi == null ? 0 : roi[0], 
				roi == null ? 0 : roi[1],
				roi == null ? bi.getWidth() : roi[2], 
				roi == null ? bi.getHeight() : roi[3]},
				colorKeyRgb, alpha, backgroundRgb, graph.isFullScreen());
		
		return true;
	}

	
	public void displayResized(int x, int y, int w, int h) {
		// A move without a size change does not reapply the overlay.
		if (overlayImage == null || (w == lastWidth && h == lastHeight)) return;
		lastWidth = w;
		lastHeight = h;
		if (!graph.isFullScreen()) setOverlayImage(overlayImage, new int[]{x, y, w, h}, keyColor, 0f);
		else {
			// In full screen the upper 16 bits of x act as a flag, and only the low 16 bits go on
			// as x (0x10020 gives x 32). Without the flag the size is still recorded but nothing
			// is redrawn.
			if ((x >> 16) != 0) setOverlayImage(overlayImage, new int[]{x & 0xFFFF, y, w, h}, keyColor, 0f);
		}
	}

	// ********************* Native Implementation **************************

	native boolean nativeSetOverlay(long graphId, DSFiltergraph source, byte[] bitmap, int[] rect, long colorKey, float alpha, int backgroundColor, boolean fullScreen);
	native boolean controlRenderer(long graphId, int task, int[] params);

}
