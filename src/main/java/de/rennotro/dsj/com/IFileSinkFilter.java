/*
 * Sets and reads the output file name and write mode of a file-writing filter. Each method checks
 * the wrapper is still live, calls native code with the stored pointer, and raises a negative
 * status as a DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IFileSinkFilter extends COMObject {

  	/**
  	 * Mode flag for setMode; getMode returns the flags currently set.
  	 */
  	public static final int AM_FILE_OVERWRITE = 0x00000001;

	IFileSinkFilter(DSFilter source, long instancePointer) {
		filter = source;
		clsid = "{00855B90-CE1B-11D0-BD4F-00A0C911CE86}";
		nativePointer = instancePointer;
	}
	
	public String getCurrentFile() throws DSJException {
		checkNotReleased();
				
		// The native string is passed to the caller as is, with no status check.
		String toReturn = nativeGetCurrentFile(nativePointer);
		
		return toReturn;
	}
	
	public void setFile(String sFile) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeSetFile(nativePointer, sFile);
		if(toReturn < 0) throw new DSJException("Failed to load file: "+DSJException.hresultToHexString(toReturn), toReturn);
		
	}

	public int getMode() throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeGetMode(nativePointer);
		if(toReturn < 0) throw new DSJException("Failed to get mode: "+DSJException.hresultToHexString(toReturn), toReturn);
		
		return toReturn;
	}
	
	public void setMode(int mode) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeSetMode(nativePointer, mode);
		if(toReturn < 0) throw new DSJException("Failed to set mode: "+DSJException.hresultToHexString(toReturn), toReturn);
	}

	native String nativeGetCurrentFile(long handle);
	native int nativeSetFile(long handle, String sFileName);
	native int nativeGetMode(long handle);
	native int nativeSetMode(long handle, int flags); 
}
