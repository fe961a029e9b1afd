package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * RendererControls provide a minimum set of methods to display overlays and configure output.
 * Specialized classes are provided in order to expose additional control options of
 * individual renderers.
 * 
 */
public class RendererControls {
	
	/**
	 * These values match the low 7 bits of the graph's out flags decoded in getControls.
	 */
	public static final int DDR = 0;
	/**
	 * Not final: the VMRControls constructor overwrites this static with its input count.
	 */
	public static int IMG = 1;
	public static final int J2D = 2;
	public static final int VMR = 32;
	
	public int type;

	/**
	 * Scratch array reused by every native call of one instance, so each call overwrites the
	 * previous arguments.
	 */
	int[] params = new int[8];
	DSFiltergraph graph;
	
	RendererControls() { }
	
	RendererControls(DSFiltergraph master) {
		graph = master;
	}
	
	/**
	 * Get the RendererControls available for a given filtergraph.
	 * 
	 * @param master the filtergraph for which RendererControls need to be retrieved  
	 * 
	 * @return RendererControls matching, not null.
	 */
	public static RendererControls getControls(DSFiltergraph master) {
		// Only the low 7 bits select the renderer, so flags 0x82 map to 2 and give J2DControls.
		int type = master.getOutFlags() & 0x7F;
		RendererControls rc = null;
		// Audio-only graphs always get J2DControls, whatever the flags say.
		if (master.audioOnly) return new J2DControls(master);
		switch (type) {
		case 0 : {
			rc = new DirectDrawControls(master);
		}; break;
		case 2 : rc = new J2DControls(master); break;
		case 32: rc = new VMRControls(master); break;
		// Any other type throws, so the method never returns null.
		default: throw new DSJException("Renderer has no controls", DSJException.E_CTRL_NOT_SUPPORTED); 
		}
		return rc;
	}
		
	/**
	 * Set the overlay Image.<br>
	 * If supplied with <tt>null</tt>, the current overlay will be removed.
	 *
	 * @param bi image to be drawn to the overlay
	 * @param roi region of interest of overlay to be shown (set to null for full image)
	 * @param color color key, may not be supported by all renderers
	 * @param alpha alpha transparency value, may not be supported by all renderers
	 * 
	 * @return <tt>false</tt> here, subclasses report whether dispatching worked.
	 * 
	 */
	public synchronized boolean setOverlayImage(BufferedImage bi, int[] roi, Color color, float alpha) { return false; }

	/**
	 * Set the renderer's output rectangle (absolute).
	 * 
	 * @param dest destination rectangle number.
	 * @param x/y/w/h destination rectangle.  
	 */
	public void setOutputRect(int dest, int x, int y, int w, int h) {
		return;
	}

	/**
	 * Post a display resize update.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void displayResized(int x, int y, int w, int h) {
		return;
	}
	
}
