package de.rennotro.dsj;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class represents VideoProcAmp, CameraControl and audio input mixer parameters of a capture device.
 * Can provide JComponents for changing these settings.
 */
public class CaptureDeviceControls{
	/**
	 * Brightness
	 */
	public static final int BRIGHTNESS = 1;
	/**
	 * Contrast
	 */
	public static final int CONTRAST = 2;
	/**
	 * Hue
	 */
	public static final int HUE = 3;
	/**
	 * Saturation
	 */
	public static final int SATURATION = 4;
	/**
	 * Sharpness
	 */
	public static final int SHARPNESS = 5;
	/**
	 * Gamma
	 */
	public static final int GAMMA = 6;
	/**
	 * ColorEnable (GrayScale)
	 */
	public static final int COLORENABLE = 7;
	/**
	 * Whitebalance
	 */
	public static final int WHITEBALANCE = 8;
	/**
	 * Backlight Compensation
	 */
	public static final int BACKLIGHTCOMPENSATION = 9;
	/**
	 * Gain
	 */
	public static final int GAIN = 10;
	/**
	 * Pan
	 */
	public static final int PAN = 11;
	/**
	 * Tilt
	 */
	public static final int TILT = 12;
	/**
	 * Roll
	 */
	public static final int ROLL = 13;
	/**
	 * Zoom
	 */
	public static final int ZOOM = 14;
	/**
	 * Exposure
	 */
	public static final int EXPOSURE = 15;
	/**
	 * Iris
	 */
	public static final int IRIS = 16;
	/**
	 * Focus
	 */
	public static final int FOCUS = 17;
	/**
	 * Master Volume
	 */
	public static final int MASTER_VOL = 18;
	/**
	 * Master Pan
	 */
	public static final int MASTER_PAN = 19;
	/**
	 * Input Source Select
	 */
	public static final int INPUT_SELECT = 20;
			
	/**
	 * Audio input parameter "gain" */
	public static final int INPUT_LEVEL = 21;
	/**
	 * Audio input parameter "pan" */
	public static final int BALANCE = 22;
	/**
	 * Audio input parameter "bass" */
	public static final int BASS = 23;
	/**
	 * Audio input parameter "treble" */
	public static final int TREBLE = 24;
	
	/**
	 * deviceType values: MECHANICAL allows only the audio parameters (18 and up); any other value
	 * allows only the video and camera ones (below 18).
	 */
	public static final int DIGITAL = 0;
	public static final int MECHANICAL = 1;
	
	private int deviceType;
	private long handle; 
	/**
	 * Five ints per parameter, indexed param*5: min, max, step, default low word, default high
	 * word. The array must cover index param*5+4 for every parameter used.
	 */
	int[] limits;
	private Vector audioInputs;
		
	private String[] paramNames = new String[]{"","Brightness", "Contrast", "Hue", "Saturation", "Sharpness", "Gamma", "Color enable", "Whitebalance", "Backlight Compensation", 
			"Gain", "Pan", "Tilt", "Roll", "Zoom", "Exposure", "Iris", "Focus", "Master volume", "Master pan", "Input select", "Input gain", "Pan", "Bass", "Treble"};
	
	/**
	 * Get min, max, stepping size and default (low and high word) for a parameter.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @return the parameter range
	 */
	public int[] getParameterRange(int param){
		int[] lim = new int[5];
		// Copies the five entries, so changes to the result do not affect limits.
		System.arraycopy(limits, param*5, lim, 0, 5);
		return lim;
	}
	
	/**
	 * Get current value of specified parameter.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @return current value
	 * @throws DSJException if the parameter is not supported
	 */
	public int getCurrentValue(int param){
		// min equal to max marks a parameter the device does not report.
		if(limits[param*5+1]-limits[param*5]==0) throw new DSJException("CaptureDeviceControls"+": parameter "+paramNames[param]+" not supported", DSJException.E_NOT_AVAILABLE);
		if(deviceType==MECHANICAL && param<18 || deviceType!=MECHANICAL && param>=18)
			throw new DSJException("CaptureDeviceControls"+": parameter "+paramNames[param]+" not supported", DSJException.E_NOT_AVAILABLE);
		// Params 1 to 10 go to the video proc amp, 11 to 17 to camera control as 1 to 7, and the
		// rest to the audio mixer as param-20. MASTER_VOL thus becomes -2; INPUT_LEVEL becomes 1.
		if(param<11){
			return getVProcValue(handle, param);
		} else if(param>=11 && param<18){
			return getCamCtrlValue(handle, param-10);
		}
		return getAudioMixerValue(handle, param-20);
	}

	/**
	 * Find out if a parameter is currently controlled automatically by the capture device.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @return current auto mode (true) or manual mode (false) or no auto support (false)
	 */
	public boolean getAuto(int param){
		if(limits[param*5+1]-limits[param*5]==0) return false;
		if(deviceType!=MECHANICAL && param>=11 && param<18){
			// A negated index asks the native side for the flags word; bit 0 set means automatic
			// mode.
			return (getCamCtrlValue(handle, -(param-10))&0x1)!=0;
		} else if(deviceType!=MECHANICAL && param<11){
			return ((getVProcValue(handle, -param))&0x1)!=0;
		}
		return false;
	}

	/**
	 * Set a parameter to be controlled automatically by the capture device.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @param auto auto mode (true) or manual mode (false)
	 */
	public void setAuto(int param, boolean auto){
		boolean succ = true;
		if(deviceType!=MECHANICAL) succ = setAutoControl(handle, param, auto);
		if(!succ) throw new DSJException("CaptureDeviceControls"+": parameter "+paramNames[param]+" can not be controlled automatically", DSJException.E_NOT_AVAILABLE);
		
	}

	/**
	 * Set a parameter value.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @param value value within supported limits */
	public void setParameterValue(int param, int value){
		if(limits[param*5+1]-limits[param*5]==0) throw new DSJException("CaptureDeviceControls"+": parameter "+paramNames[param]+" can not be controlled", DSJException.E_NOT_AVAILABLE);
		// Only the low 16 bits are checked against max, which lets a default carry a high word, as
		// resetDefaults passes. Values of 0 or less are checked only against min.
		if(value<limits[param*5] || value>0 && (value&0xFFFF)>limits[param*5+1]) throw new DSJException("CaptureDeviceControls"+": value out of range for pparameter "+paramNames[param], DSJException.E_OUT_OF_RANGE);
		
		if(deviceType==MECHANICAL && param<18 || deviceType!=MECHANICAL && param>=18)
			throw new DSJException("CaptureDeviceControls"+": parameter "+paramNames[param]+" not supported", DSJException.E_NOT_AVAILABLE);
		
		if(param<11){
			setVProcValue(handle, param, value);
			return;
		} else if(param>=11 && param<18){
			setCamCtrlValue(handle, param-10, value);
			return;
		}
		int result;
		if((result = setAudioMixerValue(handle, param-20, value))!=0){
			throw new DSJException("CaptureDeviceControl"+", cant set audio parameter: "+DSJException.hresultToHexString(result), DSJException.E_NOT_AVAILABLE);
		}
	}

	/**
	 * Reset a parameter to default.
	 * @param param the parameter in question (one of the parameter constants of this class) 
	 */
	public void resetDefaults(int param){
		// Builds the value from the default low and high words, e.g. low 5 with high 1 gives
		// 0x10005. Failures are printed, not thrown.
		try {setParameterValue(param, limits[param*5+3]|(limits[param*5+4]<<16));} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Sets the pan/tilt mode.
	 * @param mode the pan/tilt mode
	 */
	public void setPanTiltMode(int mode){
		setCamCtrlValue(handle, 0, mode);
	}
	
	public int getPanTiltMode(){
		return getCamCtrlValue(handle, 0);
	}
	
	public boolean selectAudioInput(int idx){
		boolean suc = activateAudioInput(handle, idx);
		// When the switch succeeds, the native call refills limits for the new input, so later
		// range checks use that input's values.
		if(suc) getAudioInputMixer(handle, idx, limits);
		return suc;
	}

	/**
	 * Get a JComponent for a specific parameter. Might be JSliders for e.g. brightness, saturation, pan, tilt, 
	 * JComboBoxes for audio inputs or JCheckboxes for parameters like color_enable etc.
	 * @param param the parameter in question (one of the parameter constants of this class)
	 * @param orientation if the independent variable is on x or y axis with JSliders (JSlider.HORIZONTAL or JSlider.VERTICAL)  
	 * @param circumscribe whether to label the component with the parameter name
	 * @return JComponent or null if the parameter can not be controlled
	 */
	public JComponent getController(final int param, int orientation, boolean circumscribe){
		if(limits[param*5+1]==limits[param*5]) return null;

		// A slider is used when the range is wider than one, or when min is above 0. A 0..1 or
		// -1..0 range falls through to the checkbox branch.
		if((Math.abs(limits[param*5+1]-limits[param*5])>1 || limits[param*5]>0) && param!=INPUT_SELECT){
			final JSlider slider = new JSlider(orientation, limits[param*5], limits[param*5+1], limits[param*5]);
			try{
				slider.setValue(getCurrentValue(param));
			} catch(Exception e){System.err.println(e.toString());}
			
			slider.setMinorTickSpacing(limits[param*5+2]);
			slider.setSnapToTicks(true);
			// A parameter that is under automatic control starts with its slider disabled. The
			// change listener writes only while the slider is enabled.
			slider.setEnabled(!getAuto(param));
			// Only video and camera parameters get the right-click auto and reset menu.
			if(param<INPUT_SELECT){
				slider.addMouseListener(new MouseAdapter(){
	                public void mousePressed(MouseEvent e) {
	                	if (e.getButton() == MouseEvent.BUTTON3) showPopup(CaptureDeviceControls.this, slider, param, e);
	                }
				});
			}
			if(circumscribe) slider.setBorder(new TitledBorder(paramNames[param]));
			slider.addChangeListener(new ChangeListener(){
				public void stateChanged(ChangeEvent event) {
					try{
						if(slider.isEnabled()) setParameterValue(param, slider.getValue());
					} catch (DSJException e){
					}
				}
			});
			return slider;
		} else if(limits[param*5+1]-limits[param*5]==1 && param!=INPUT_SELECT){
			final JCheckBox	checkBox = new JCheckBox((circumscribe?paramNames[param]:""), getCurrentValue(param)==1);
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setParameterValue(param, (checkBox.isSelected()?1:0));	
				}
			});
			return checkBox;
		} else if(param==INPUT_SELECT && audioInputs.size()>0){
			final JComboBox	combo = new JComboBox(audioInputs);
			if(circumscribe) {
				combo.setBorder(new TitledBorder(paramNames[param])); 
				combo.setBackground(null);
			}
			combo.setSelectedIndex(limits[param*5+3]);
			combo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					selectAudioInput(combo.getSelectedIndex());
				}
			});
			return combo;
		}
		return null;
	}
	
	public String[] getAudioInputNames(){
		try{
			// A null audioInputs makes this throw, and the catch returns null.
			String[] s = new String[audioInputs.size()];
			audioInputs.toArray(s);
			return s;
		} catch(Exception e){}
		return null;
	}
	
	public CaptureDeviceControls(int deviceType, long handle, int[] limits, Vector audioInputs){
		this.deviceType = deviceType;
		this.handle = handle;
		this.limits = limits;
		this.audioInputs = audioInputs;		
	}

	/** Releases the controls; the device handle is not used afterwards. */
	final void release(int param){
		handle = -1;
	}

	public static native boolean getVProcControls(long graphHandle, int[] limits);
	native boolean setVProcValue(long graphHandle, int param, int value);
	native int getVProcValue(long graphHandle, int param);

	native boolean setCamCtrlValue(long graphHandle, int param, int value);
	native boolean setAutoControl(long graphHandle, int param, boolean auto);
	native int getCamCtrlValue(long graphHandle, int param);
	
	static native int getAudioInputs(long graphHandle, int[] maxs, Vector names);
	static native boolean getAudioInputMixer(long graphHandle, int inIdx, int[] limits);
	native int setAudioMixerValue(long graphHandle, int param, int value);
	native int getAudioMixerValue(long graphHandle, int param);
	native boolean activateAudioInput(long graphHandle, int param);
	
	static void showPopup(final CaptureDeviceControls controls, final JComponent component, final int param, MouseEvent e){
		final JPopupMenu p = new JPopupMenu();
		p.add(new JCheckBoxMenuItem("auto", (controls.getAuto(param))));
		((JCheckBoxMenuItem)p.getSubElements()[0]).addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean state = false;
				try{
					controls.setAuto(param, !controls.getAuto(param));
					state = controls.getAuto(param);
				} catch(Exception e1){e1.printStackTrace();}
				((JCheckBoxMenuItem)p.getSubElements()[0]).setState(state);
				// When auto has just been turned off, the slider is resynced to the device's
				// current value.
				if(!state){
					((JSlider)component).setValue(controls.getCurrentValue(param));
				}
				component.setEnabled(!state);
				p.setVisible(false);
			}
		});
		if(component instanceof JSlider){
			p.add(new JMenuItem("reset defaults"));
			((JMenuItem)p.getSubElements()[1]).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					controls.resetDefaults(param);
					boolean state = controls.getAuto(param);
					component.setEnabled(!state);
					((JSlider)component).setValue(controls.limits[param*5+3]);
					((JCheckBoxMenuItem)p.getSubElements()[0]).setState(state);
					p.setVisible(false);
				}
			});
		}
		p.show(component, e.getX()+2, e.getY());
	}
}
