/*
 * Composites video frames and an optional overlay for Java2D rendering. The constructor builds an
 * ARGB buffer and its Graphics2D, sized to the media or, for audio-only graphs, 320x240.
 * setOutputRect and setOverlayImage only store the image and the rectangles in rects, row 0 for
 * video and row 1 for the overlay. composite reads them on each paint and draws into the caller's
 * Graphics.
 */
package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * RendererControls for Java2D based rendering.
 * 
 */
public class J2DControls extends RendererControls {

	private BufferedImage buffer, sourceImage, overlayImage;
	private Graphics2D g;
	public int type;

	private int[][] rects = new int[2][4];
	

	J2DControls(DSFiltergraph master) {
		super(master);
		master.getID();
		// Sets both this class's own type field and the hidden base-class field, so either one
		// reads J2D.
		type = super.type = J2D;

		try {
			if (!master.audioOnly) {
				sourceImage = master.getImage();
				buffer = new BufferedImage((int)master.getMediaDimension().getWidth(), (int)master.getMediaDimension().getHeight(), BufferedImage.TYPE_INT_ARGB);
				g = buffer.createGraphics();
				AffineTransform transf = new AffineTransform(g.getTransform());
				rects[0][2] = (int)master.getMediaDimension().getWidth();
				rects[0][3] = (int)master.getMediaDimension().getHeight();
			} else {
				buffer = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
				g = buffer.createGraphics();
				AffineTransform transf = new AffineTransform(g.getTransform());
				rects[0][2] = (int)master.asComponent().getBounds().getWidth();
				rects[0][3] = (int)master.asComponent().getBounds().getHeight();
			}
		} catch (Exception e) {e.printStackTrace();}
	}


	public void composite(Graphics g) {
		if (!graph.audioOnly) {
			if (overlayImage != null) {
				// Video goes into the buffer before the overlay so the overlay lands on top; the
				// buffer is then scaled to the component's current bounds.
				this.g.drawImage(sourceImage, rects[0][0], rects[0][1], rects[0][2], rects[0][3], null);
				this.g.drawImage(overlayImage, rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
				g.drawImage(buffer, 0, 0, (int)graph.asComponent().getBounds().getWidth(), (int)graph.asComponent().getBounds().getHeight(), null);
			} else g.drawImage(sourceImage, rects[0][0], rects[0][1], rects[0][2], rects[0][3], null);
		} else {
			// Only a width change rebuilds the buffer, and the rebuild also replaces the
			// Graphics2D kept in the field.
			if ((buffer == null) || (buffer.getWidth() != graph.asComponent().getSize().getWidth())) {
				buffer = new BufferedImage((int)graph.asComponent().getSize().getWidth(), (int)graph.asComponent().getSize().getHeight(), BufferedImage.TYPE_INT_ARGB);
				this.g = buffer.createGraphics();
			}
			// Clearing the overlay area first keeps earlier overlay pixels from showing through
			// transparent parts.
			this.g.clearRect(rects[1][0], rects[1][1], rects[1][2], rects[1][3]);
			if (overlayImage != null) {
				this.g.drawImage(overlayImage, rects[1][0], rects[1][1], rects[1][2], rects[1][3], null);
			}
			g.drawImage(buffer, 0, 0, (int)graph.asComponent().getBounds().getWidth(), (int)graph.asComponent().getBounds().getHeight(), null);
		}	

	}

	
	public void setOutputRect(int dest, int x, int y, int w, int h) {
		// Numbers above 1 return before the active check.
		if (dest > 1) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		rects[dest][0] = x;
		rects[dest][1] = y;
		rects[dest][2] = w;
		rects[dest][3] = h;
	}
	

	public boolean setOverlayImage(BufferedImage bi, int[] roi, Color colorKey, float alpha) {
		if (!graph.getActive()) throw new DSJException("Graph not active", DSJException.E_NOT_ACTIVE);
		
		overlayImage = bi;
		// Null removes the overlay but leaves rects[1] as it was; colorKey and alpha are never
		// used here.
		if (bi == null) return true;
		
		// Without roi the whole image is used; a 640x480 overlay gives 0, 0, 640, 480.
		rects[1][0] = roi == null ? 0 : roi[0];
		rects[1][1] = roi == null ? 0 : roi[1];
		rects[1][2] = roi == null ? bi.getWidth() : roi[2];
		rects[1][3] = roi == null ? bi.getHeight() : roi[3];
		
		return true;
	}

}
