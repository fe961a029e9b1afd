/*
 * Builds and shows a modal Swing dialog in which the user picks a video and an audio capture
 * filter from the two arrays in filters, plus an output pin, a media format and a frame rate, and
 * returns the chosen indices. showDialog lays out the panels and fills the device combos, then
 * wires listeners in a chain: picking a device refills its pin combo, picking a pin refills its
 * format combo, and picking a format or frame rate writes the choice back through
 * setPreferredFormat and setPreferredFrameRate on the pin info objects. Static fields carry state
 * between showDialog, its listeners and AudioLockBorder, whose lock icon toggles audioLinked;
 * while linked, choosing a video device also selects an audio device whose path begins the same
 * way. The result is read only after the modal setVisible call returns.
 */
package de.rennotro.dsj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CaptureConfigDialog {
	/**
	 * cancelled and confirmed are reset on each showDialog call, but audioLinked is not, so the
	 * lock state carries over to the next dialog. updatingFrameRate is raised while a listener
	 * replaces the spinner model, so the spinner listener does not store those values as a user
	 * choice.
	 */
	static boolean cancelled = false, confirmed = false, audioLinked = true, updatingFrameRate = false;
	/**
	 * Static so that the border's mouse listener can reach them as well as the listeners inside
	 * showDialog.
	 */
	static JComboBox videoCombo, audioCombo;
	static JCheckBox renderAudioCheck;
	
	/**
	 * filters[0] holds video devices and filters[1] audio devices; combo indices line up with
	 * these arrays because items are added in array order, one per filter.
	 */
	private static DSFilterInfo[][] filters;
	/**
	 * Captured at class initialisation and restored once the dialog closes, so the look and feel
	 * set in showDialog applies only while the dialog is open.
	 */
	private static LookAndFeel originalLookAndFeel = UIManager.getLookAndFeel();
	private static String title = " dsj - capture device configuration";
	
	/**
	 * Blocks until the modal dialog closes, then returns null if cancelled, otherwise {video
	 * index, audio index, 1 if the render-audio box is checked else 0}.
	 */
	static int[] showDialog(Frame parent, DSFilterInfo[][] filters) {
		try {
			// Any failure to set this look and feel is ignored and the current one stays in use.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e) { }
		
		// The title may be overridden by the CDC_title preference; on an exception the field keeps
		// its current value.
		try {	title = DSEnvironment.getPreferenceOrDefault("CDC_title", " dsj - capture device configuration"); } catch (Exception e) { }
		
		CaptureConfigDialog.filters = filters;
		// Reset here because the static fields would otherwise still hold the previous dialog's
		// outcome.
		cancelled = confirmed = false;
		final JDialog dialog = new JDialog(parent, title, true);
		dialog.getContentPane().setLayout(new BorderLayout());
		
		JPanel main = new JPanel(new BorderLayout());
		
		/*************** video panel - begin */
		JPanel video = new JPanel(new BorderLayout());
		video.setBorder(new TitledBorder("Video"));
		// One-column grid shared by several panels; rows are added as components are added.
		GridLayout gridL = new GridLayout(0, 1);
		gridL.setVgap(5); gridL.setHgap(5);
		videoCombo = new JComboBox();
		JPanel vidFiltPanel = new JPanel(gridL);
		vidFiltPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		vidFiltPanel.add(videoCombo);
		video.add("North", vidFiltPanel);
		JPanel vidConfigPanel = new JPanel(new BorderLayout());
			JPanel vidLabels = new JPanel(gridL);
			vidLabels.setBorder(new EmptyBorder(3, 10, 3, 10));
			vidLabels.add(new JLabel("output pin", JLabel.CENTER));
			vidLabels.add(new JLabel("format", JLabel.CENTER));
			vidLabels.add(new JLabel("custom", JLabel.CENTER));
			vidConfigPanel.add("West", vidLabels);
		JPanel vidCombo = new JPanel(gridL);
		vidCombo.setBorder(new EmptyBorder(3, 3, 3, 3));
			JPanel pinFpsPanel = new JPanel(new BorderLayout());
			final JComboBox videoOutputPinCombo = new JComboBox();
			pinFpsPanel.add("Center", videoOutputPinCombo);
				// This 5..30 model is only a start value; the pin and format listeners replace it
				// with the selected format's frame rate range.
				final JSpinner fpsSpinner = new JSpinner(new SpinnerNumberModel(15, 5, 30, 1));
				final JTextField spinnerField = ((JSpinner.DefaultEditor)fpsSpinner.getEditor()).getTextField();
				// The text field is made read-only, so the value can change only through the
				// spinner arrows or code.
				spinnerField.getCaret().setVisible(false);
				spinnerField.setEditable(false); spinnerField.setDisabledTextColor(Color.black);	
				JPanel fpsPanel = new JPanel(new BorderLayout());
				fpsPanel.add("West", new JLabel("  fps  "));
				fpsPanel.add("Center", fpsSpinner);
			pinFpsPanel.add("East", fpsPanel);
				
			vidCombo.add(pinFpsPanel);
			final JComboBox formatCombo = new JComboBox();
			vidCombo.add(formatCombo);
			renderAudioCheck = new JCheckBox("render DV/MPEG/Crossbar audio");
			renderAudioCheck.setFocusPainted(false);
			vidCombo.add(renderAudioCheck);
			vidConfigPanel.add("Center", vidCombo);
		video.add("Center", vidConfigPanel);
		/*************** video panel - end */
		
		main.add("Center", video);
		
		/*************** audio panel - begin */
		JPanel audio = new JPanel(new BorderLayout());		
		// The trailing spaces widen the title so that the lock icon, drawn at x=40, sits in the
		// title line.
		audio.setBorder(new AudioLockBorder("Audio           "));		
		audioCombo = new JComboBox();
		JPanel audFiltPanel = new JPanel(gridL);
		audFiltPanel.setBorder(new EmptyBorder(3, 3, 3, 3));
		audFiltPanel.add(audioCombo);
		audio.add("North", audFiltPanel);
		JPanel audConfigPanel = new JPanel(new BorderLayout());
			JPanel audLabels = new JPanel(gridL);
			audLabels.setBorder(new EmptyBorder(3, 10, 3, 10));
			audLabels.add(new JLabel("output pin", JLabel.CENTER));
			audLabels.add(new JLabel("format", JLabel.CENTER));
			// The rigid area gives the audio grid a third row like the video grid, so the rows of
			// the two panels align.
			audLabels.add(Box.createRigidArea(new Dimension(10, 10)));
			audConfigPanel.add("West", audLabels);
		JPanel audCombo = new JPanel(gridL);
		audCombo.setBorder(new EmptyBorder(3, 3, 3, 3));
			final JComboBox audioPinCombo = new JComboBox();
			audCombo.add(audioPinCombo);
			final JComboBox audioFormatCombo = new JComboBox();
			audCombo.add(audioFormatCombo);
			audCombo.add(Box.createRigidArea(new Dimension(10, 10)));
			audConfigPanel.add("Center", audCombo);
		audio.add("Center", audConfigPanel);
		/*************** audio panel - end */
		
		main.add("South", audio);

		dialog.getContentPane().add("North", Box.createRigidArea(new Dimension(150, 10)));
		dialog.getContentPane().add("Center", main);
		
		JPanel cp = new JPanel();
		JButton open = new JButton("open");
		open.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				confirmed = true;
				dialog.setVisible(false);
				dialog.dispose();
			}
		});
		JButton cancel = new JButton("cancel");
		cancel.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Cancel selects the last entry of each device combo before closing; showDialog
				// still returns null because cancelled is set.
				videoCombo.setSelectedIndex(videoCombo.getItemCount() - 1);
				audioCombo.setSelectedIndex(audioCombo.getItemCount() - 1);
				dialog.setVisible(false);
				cancelled = true;
				dialog.dispose();
			}
		});
		cp.add(open);
		cp.add(cancel);
		dialog.getContentPane().add("South", cp);
			
		// Duplicate names get a numeric suffix. The scan runs backwards over existing items for
		// one containing the name; if that item's last underscore is within its last three
		// characters, the number after it plus one is used, else 2. Example: with "Cam" and
		// "Cam_2" already added, another "Cam" first hits "Cam_2", giving "Cam_3". The test is a
		// substring match, so a name contained in a longer name also counts.
		for (int i = 0; i < filters[0].length; i++) {
			boolean added = false;
			for (int j = videoCombo.getItemCount() - 1; j >= 0; j--) {
				if (videoCombo.getItemAt(j).toString().indexOf(filters[0][i].getName()) != -1) {
					int suffix = 2;
					String s = videoCombo.getItemAt(j).toString();
					if (s.indexOf("_") != -1 && s.lastIndexOf("_") >= s.length() - 3) {
						try {	suffix = Integer.parseInt(s.substring(s.lastIndexOf("_") + 1)) + 1; } catch(Exception e) { }
					}
					videoCombo.addItem(filters[0][i].getName() + "_" + suffix);							
					added = true;
					break;
				}
			}
			if (!added) videoCombo.addItem(filters[0][i].getName());		
		}
		// Same suffix numbering for audio devices.
		for (int i = 0; i < filters[1].length; i++) {
			boolean added = false;
			for (int j = audioCombo.getItemCount() - 1; j >= 0; j--) {
				if (audioCombo.getItemAt(j).toString().indexOf(filters[1][i].getName()) != -1) {
					int suffix = 2;
					String s = audioCombo.getItemAt(j).toString();
					if (s.indexOf("_") != -1 && s.lastIndexOf("_") >= s.length() - 3) {
						try {	suffix = Integer.parseInt(s.substring(s.lastIndexOf("_") + 1)) + 1; } catch(Exception e) { }
					}
					audioCombo.addItem(filters[1][i].getName() + "_" + suffix);		
					added = true;
					break;
				}
			}
			if (!added) audioCombo.addItem(filters[1][i].getName());		
		}
		
		// Registered after both combos are filled, so the addItem calls above never reach this
		// listener.
		videoCombo.addActionListener(new ActionListener() {		
			public final void actionPerformed(ActionEvent event) {
				videoOutputPinCombo.removeAllItems();
				boolean vidAndAudio = false;
				try {
					// Adds every pin name and looks for MT_STREAM or MT_INTERLEAVED formats, which
					// mark a stream that carries audio with the video. The break leaves only the
					// inner format loop, so all pins are still listed.
					for (int i = 0; i < filters[0][videoCombo.getSelectedIndex()].getDownstreamPins().length; i++) {
						videoOutputPinCombo.addItem(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i].getName());
						for (int j = 0; j < filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i].getFormats().length; j++) {
							DSMediaType t = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[i].getFormats()[j];
							if (t.getMajorType() == DSMediaType.MT_STREAM || t.getMajorType() == DSMediaType.MT_INTERLEAVED) { 
								vidAndAudio = true; break;
							}
						}
					}
					
					// The render-audio box is enabled when such a mixed stream exists, or when the
					// device has a crossbar with more than one output and some pin offers an
					// MT_AUDIO format.
					renderAudioCheck.setEnabled(vidAndAudio || 
						(filters[0][videoCombo.getSelectedIndex()].getCrossBarInfo() != null && 
						 filters[0][videoCombo.getSelectedIndex()].getCrossBarInfo().getCrossBarOutputs().length > 1 &&
						 hasAudioPin(filters[0][videoCombo.getSelectedIndex()])));
	
					if (audioLinked) {
						
						// When linked and no audio device matches but the video device can deliver
						// audio itself, the box is checked and the last audio entry is selected;
						// otherwise the box is cleared and the matching device is selected, or the
						// last entry if there is no match.
						int i = findMatchingAudioIndex(videoCombo.getSelectedIndex());
						if (renderAudioCheck.isEnabled() && i == -1) {							
							renderAudioCheck.setSelected(true);
							audioCombo.setSelectedIndex(audioCombo.getItemCount() - 1);
						} else {
							renderAudioCheck.setSelected(false);
							audioCombo.setSelectedIndex(i >= 0 ? i : audioCombo.getItemCount() - 1);
						}
					}
				} catch (Exception e) { }					
			}
		});
		audioCombo.addActionListener(new ActionListener() {		
			public final void actionPerformed(ActionEvent event) {
				audioPinCombo.removeAllItems();
				try {
					// Any exception, for example from an index of -1, is swallowed and the pin
					// combo stays empty.
					for (int i = 0; i < filters[1][audioCombo.getSelectedIndex()].getDownstreamPins().length; i++) {
						audioPinCombo.addItem(filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[i].getName());
					}
				} catch (Exception e) { } 
			}
		});
		
		videoOutputPinCombo.addActionListener(new ActionListener() {		
			public final void actionPerformed(ActionEvent event) {
				// Disabling first makes the formatCombo listener return early on the events fired
				// by removeAllItems, addItem and setSelectedIndex, so the pin's stored format and
				// frame rate are not overwritten while they are restored.
				formatCombo.setEnabled(false);
				formatCombo.removeAllItems();
				int index = videoOutputPinCombo.getSelectedIndex();
				try {
					DSMediaType[] ta = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[index].getFormats();
					for (int i = 0; i < ta.length; i++) {
						float fps; 
						DSMediaType t  = (DSFilterInfo.DSMediaFormat)ta[i];
						// Each label ends with the format's maximum frame rate, shown without
						// decimals when its string contains ".0": 30.0 becomes "30", while 29.97
						// stays "29.97".
						if (String.valueOf(fps = ((DSFilterInfo.DSMediaFormat)t).getFrameRateRange()[1]).indexOf(".0") != -1) {
							formatCombo.addItem(t.getDisplayString() + ", " + (int)fps);
						} else {
							formatCombo.addItem(t.getDisplayString() + ", " + fps);						
						}
					}
					// Restores the pin's stored preferred format; that selection then chooses the
					// format whose range drives the spinner below.
					formatCombo.setSelectedIndex(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[index].getPreferredFormat());
					try {
						DSMediaType[] tas = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getFormats();
						DSFilterInfo.DSMediaFormat t = (DSFilterInfo.DSMediaFormat)tas[formatCombo.getSelectedIndex()];
						// Raised while the model and value are replaced, so the spinner's change
						// listener does not record these values as a preference.
						updatingFrameRate = true;
						SpinnerNumberModel sModel = new SpinnerNumberModel();
						// Bounds are rounded here, whereas the formatCombo listener truncates them
						// with (int).
						sModel.setMinimum(new Integer(Math.round(t.getFrameRateRange()[0])));
						sModel.setMaximum(new Integer(Math.round(t.getFrameRateRange()[1])));
						fpsSpinner.setModel(sModel);
						// A stored preferred frame rate above 0 wins; otherwise the format's own
						// rate is shown. The formatCombo listener stores -1, so a newly chosen
						// format falls back to its own rate.
						if (filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getPreferredFrameRate() > 0) 
							fpsSpinner.setValue(new Integer(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getPreferredFrameRate()));
						else
							fpsSpinner.setValue(new Integer(Math.round(t.getFrameRate())));
						
						fpsSpinner.setToolTipText("min.: " + t.getFrameRateRange()[0] + ", max.: " + t.getFrameRateRange()[1]);
						// The spinner is disabled when minimum equals maximum, meaning the format
						// has a single fixed rate.
						fpsSpinner.setEnabled(t.getFrameRateRange()[0] < t.getFrameRateRange()[1]);												
						updatingFrameRate = false;
					} catch(Exception e) { e.printStackTrace(); }
					// Re-enabled only if the format list was filled without an exception.
					formatCombo.setEnabled(true);	
				} catch (Exception e) { }					
			}
		});
		
		audioPinCombo.addActionListener(new ActionListener() {		
			public final void actionPerformed(ActionEvent event) {
				audioFormatCombo.setEnabled(false);
				audioFormatCombo.removeAllItems();
				int index = audioPinCombo.getSelectedIndex();
				// After removeAllItems the selected index can be -1; the first pin is used then.
				if(index < 0) index = 0;
				try {
					for (int i = 0; i < filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[index].getFormats().length; i++) {
						DSMediaType t  = filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[index].getFormats()[i];
						audioFormatCombo.addItem(t.getDisplayString());							
					}
					audioFormatCombo.setSelectedIndex(filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[index].getPreferredFormat());						
					audioFormatCombo.setEnabled(true);
				} catch (Exception e) { }					
			}
		});
		
		formatCombo.addActionListener(new ActionListener() {	
			public final void actionPerformed(ActionEvent event) {
				// Returns while the pin listener is refilling the combo, because it disables the
				// combo during that time.
				if (!formatCombo.isEnabled()) return;
				try {
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].setPreferredFormat(formatCombo.getSelectedIndex());
					// -1 clears any custom frame rate, so the block below shows the new format's
					// default rate.
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].setPreferredFrameRate(-1.0F);
				} catch(Exception e) { e.printStackTrace(); }
				
				try {
					DSMediaType[] tas = filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getFormats();
					DSFilterInfo.DSMediaFormat t = (DSFilterInfo.DSMediaFormat)tas[formatCombo.getSelectedIndex()];						
					updatingFrameRate = true;
					SpinnerNumberModel sModel = new SpinnerNumberModel();
					// (int) truncates, so a range of 7.5 to 30 gives a minimum of 7.
					sModel.setMinimum(new Integer((int)(t.getFrameRateRange()[0])));
					sModel.setMaximum(new Integer((int)(t.getFrameRateRange()[1])));
					fpsSpinner.setModel(sModel);
					if (filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getPreferredFrameRate() > 0) 
						fpsSpinner.setValue(new Integer(filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].getPreferredFrameRate()));
					else
						fpsSpinner.setValue(new Integer((int)(t.getFrameRate())));
					
					fpsSpinner.setToolTipText("min.: " + t.getFrameRateRange()[0] + ", max.: " + t.getFrameRateRange()[1]);
					fpsSpinner.setEnabled(t.getFrameRateRange()[0] < t.getFrameRateRange()[1]);	
					updatingFrameRate = false;
				} catch(Exception e) { e.printStackTrace(); }
			}
		});
		
		audioFormatCombo.addActionListener(new ActionListener() {	
			public final void actionPerformed(ActionEvent event) {
				// Same guard as for the video format combo: ignore events fired while the audio
				// pin listener refills it.
				if (!audioFormatCombo.isEnabled()) return;
				try {
					filters[1][audioCombo.getSelectedIndex()].getDownstreamPins()[audioPinCombo.getSelectedIndex()].setPreferredFormat(audioFormatCombo.getSelectedIndex());
				} catch(Exception e) { }					
			}
		});		
		
		// Selecting index 0 runs the video listener, which fills the pin combo and through it the
		// format combo and spinner.
		videoCombo.setSelectedIndex(0);
		audioCombo.setSelectedIndex(0);
		
		// Added after the initial selections; checking or clearing the box selects the last audio
		// entry.
		renderAudioCheck.addActionListener(new ActionListener() {			
			public final void actionPerformed(ActionEvent e) {
				audioCombo.setSelectedIndex(audioCombo.getItemCount()-1);							
			}
		});
		
		fpsSpinner.addChangeListener(new ChangeListener() {			
			public final void stateChanged(ChangeEvent e) {
				// Ignores changes while formats are loading or while a listener is setting the
				// spinner model and value.
				if (!formatCombo.isEnabled() || updatingFrameRate) return;
				try {
					filters[0][videoCombo.getSelectedIndex()].getDownstreamPins()[videoOutputPinCombo.getSelectedIndex()].setPreferredFrameRate(Float.parseFloat(fpsSpinner.getValue().toString()));						
				} catch(Exception ex) { ex.printStackTrace(); }
			}
		});		
		
		dialog.pack();
		// Centred on the screen when the parent is not visible, otherwise centred over the parent.
		if (!parent.isVisible()) dialog.setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()/2 - dialog.getWidth()/2), (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()/2 - dialog.getHeight()/2));
		else dialog.setLocation(parent.getX() + (parent.getWidth()/2 - dialog.getWidth()/2), parent.getY() + (parent.getHeight()/2 - dialog.getHeight()/2));
		
		dialog.setResizable(false);	
		
		dialog.addWindowListener(new WindowAdapter() {
			public final void windowClosing(WindowEvent e) {
				// Closing through the window's close button counts as cancel unless open was
				// already pressed.
				if (confirmed) return;
				cancelled = true;
			}
		});
		// Running the video listener once more, now that every listener is attached, reapplies the
		// linked audio choice and the render-audio state for the first video device.
		try {	if (audioLinked) videoCombo.setSelectedIndex(0); } catch(Exception e) { }
		dialog.setVisible(true);
		try {
			UIManager.setLookAndFeel(originalLookAndFeel);
		} catch (Exception e) { }
		
		
		// Read after the modal setVisible call has returned, so it reflects the final state of the
		// combos and check box.
		return cancelled ? null : new int[] { videoCombo.getSelectedIndex(), audioCombo.getSelectedIndex(), renderAudioCheck.isSelected() ? 1 : 0 }; 
	}
	
	// finds the audio device whose path starts like the video device's path
	private final static int findMatchingAudioIndex(int videoIndex) {
		String path = filters[0][videoIndex].getPath();
		// With a path containing the \\?\ prefix, the first 20 characters are compared, otherwise
		// the first 5, ignoring case. The first matching audio device wins; a path too short for
		// substring throws, and that device is skipped. Returns -1 when none matches.
		boolean hasDevicePrefix = path.indexOf("\\\\?\\") != -1;
		for (int j = 0; j < filters[1].length; j++) {
			try {
				if (hasDevicePrefix && filters[1][j].getPath().substring(0, 20).equalsIgnoreCase(path.substring(0, 20))) return j;
				else if (!hasDevicePrefix && filters[1][j].getPath().substring(0, 5).equalsIgnoreCase(path.substring(0, 5))) return j;
			} catch (Exception e) { }
		}
		return -1;
	}
	
	/**
	 * True if any downstream pin offers an MT_AUDIO format; any exception yields false.
	 */
	private final static boolean hasAudioPin(DSFilterInfo fi) {
		try {
			for (int j = 0; j < fi.getDownstreamPins().length; j++) {
				DSFilterInfo.DSPinInfo dpi = fi.getDownstreamPins()[j];
				for (int i = 0; i < dpi.getFormats().length; i++) if (dpi.getFormats()[i].getMajorType() == DSMediaType.MT_AUDIO) return true;
			}
			return false;
		} catch (Exception e) { return false; }
	}
	
	/**
	 * Reads a classpath resource rooted at "/" into a buffer sized by available(). If that throws,
	 * for example when getResourceAsStream returns null for a missing resource, it tries the name
	 * as a file relative to the working directory. May return null.
	 */
	final static Image loadImage(String name) {
		Image img = null;
		try {
			InputStream stream = CaptureConfigDialog.class.getResourceAsStream("/" + name);
			byte[] imageData = new byte[stream.available()];
			int offset = 0;
			while (offset < imageData.length) {
				int bytesRead = stream.read(imageData, offset, stream.available());
				if (bytesRead<0) break; // reached end of file
				offset += bytesRead;
			}
			img = Toolkit.getDefaultToolkit().createImage(imageData);
		} catch (Exception e) {
			try {
				img = Toolkit.getDefaultToolkit().createImage((new File(name)).getAbsolutePath());
			} catch (Exception e2) { }
		}
		return img;
	}
	
	/**
	 * TitledBorder that also draws a closed or open lock icon after the title; clicking the icon
	 * toggles audioLinked.
	 */
	final static class AudioLockBorder extends TitledBorder {
		private Image lockImage, unlockImage;
		private boolean listenerAdded;
		/**
		 * Click target in the component's own coordinates, next to the icon drawn at (40, 5) with
		 * size 26x8.
		 */
		private Rectangle hitArea = new Rectangle(51, 3, 26, 12);
		
		private AudioLockBorder(String title) {
			super(title);
			lockImage = loadImage("img/lock.gif");
			unlockImage = loadImage("img/lock_open.gif");			
			Image img = lockImage;
		}
		
		public boolean isBorderOpaque() {
			return true;
		}
		
		public final void paintBorder(final Component c, Graphics g, int x, int y, int w, int h) {
			super.paintBorder(c, g, x, y, w, h);			
			g.drawImage(audioLinked ? lockImage : unlockImage, 40, 5, 26, 8, null);
			// The border learns its component only when painted, so the mouse listener is attached
			// on the first paint; listenerAdded keeps later repaints from adding more listeners.
			if (listenerAdded) return;
			
			g.drawImage(unlockImage, 40, 5, 26, 8, null);
			g.drawImage(lockImage, 40, 5, 26, 8, null);
			
			g.drawImage(audioLinked ? lockImage : unlockImage, 40, 5, 26, 8, null);
			c.addMouseListener(new MouseAdapter() {
				public final void mousePressed(MouseEvent e) {
					if (hitArea.contains(new Point(e.getX(), e.getY()))) {
						audioLinked = !audioLinked;

						// Re-linking repeats the matching used by the video listener; unlinking
						// leaves the current audio selection as it is.
						if (audioLinked) {
							int i = findMatchingAudioIndex(videoCombo.getSelectedIndex());
							if (renderAudioCheck.isEnabled() && i == -1) {							
								renderAudioCheck.setSelected(true);
								audioCombo.setSelectedIndex(audioCombo.getItemCount() - 1);
							} else {
								renderAudioCheck.setSelected(false);
								audioCombo.setSelectedIndex(i);
							}
						}
						// Repaint so that paintBorder draws the icon for the new audioLinked
						// state.
						c.repaint();
					}
				}
			});
			listenerAdded = true;
		}
	}
	
}
