/*
 * Loads a file into a source filter and reports the current file name, turning a negative load
 * status into a DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IFileSourceFilter extends COMObject {

	IFileSourceFilter(DSFilter source, long instancePointer) {
		filter = source;
		clsid = "{56a868a6-0ad4-11ce-b03a-0020af0ba770}";
		nativePointer = instancePointer;
	}
	
	public String getCurrentFile() throws DSJException {
		checkNotReleased();
				
		// The native string is returned unchecked, so whatever native code gives, including null,
		// reaches the caller.
		String toReturn = nativeGetCurrentFile(nativePointer);
		
		return toReturn;
	}
	
	public void load(String sFile) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeLoad(nativePointer, sFile);
		if(toReturn < 0) throw new DSJException("Failed to load file: "+DSJException.hresultToHexString(toReturn), toReturn);
		
	}

	native String nativeGetCurrentFile(long handle);
	native int nativeLoad(long handle, String name);
	
}
