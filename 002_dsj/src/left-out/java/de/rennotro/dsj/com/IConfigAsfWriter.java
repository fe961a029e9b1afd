/*
 * Configures an ASF writer filter through one native call selected by an index code, carrying
 * either an int or a string. Codes 0 to 5 write the index mode, the profile (as a numeric id, a
 * GUID string or profile text), writer flags and the multipass reset; 16 and 20 read back the
 * index mode and a flag. Results below -1 become a DSJException.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class IConfigAsfWriter extends COMObject {

    /**
     * Flag numbers passed as the param argument of getASFWriterParam and setASFWriterParam.
     */
    public static final int AUTOINDEX = 0x00000001;
    public static final int MULTIPASS = 0x00000002;
    public static final int DONTCOMPRESS = 0x00000003;

    IConfigAsfWriter(DSFilter source, long instancePointer) {
		filter = source;
		clsid = "{7989ccaa-53f0-44f0-884a-f3b03f6ae066}";
		handle = instancePointer;
	}
	
	public void setProfile(int id) { 
		handleAsfParameter(1, id, null);
	}
	
	public void setProfile(String gu8ProfileGUID) { 
		handleAsfParameter(2, 0, gu8ProfileGUID);
	}

	public void setProfile(java.io.File asfProFile) throws DSJException, java.io.IOException {
		StringBuffer sb = new StringBuffer();
        java.io.FileInputStream in = new java.io.FileInputStream(asfProFile.getAbsoluteFile());
        int read = 0, lastRead = -1;
        byte[] ab = new byte[1];
        // keep printable characters only and collapse runs of spaces
        while((read = in.read()) >= 0) {
          // Only bytes 32 to 125 are kept, so line breaks and tabs vanish, and a space is skipped
          // when the last kept byte was also a space.
          if (read >= 32 && read < 126 && (read != 32 || lastRead != 32)) {
            ab[0] = (byte)read;
            sb.append(new String(ab));
            lastRead = read;
          }
        }
        in.close();
		// The cleaned profile text goes to native code as a string under code 3.
		handleAsfParameter(3, 0, sb.toString());
		sb.setLength(0);
	}
	
	public int getIndexMode() { 
		return handleAsfParameter(16, 0, null);
	}

	public void setIndexMode(int index) throws DSJException { 
		handleAsfParameter(0, index, null);
	}

	public boolean getASFWriterParam(int flag) {
		if(handleAsfParameter(20, flag, null) > 0) return true;
		return false;
	}
	
	public void setASFWriterParam(int param, boolean state) {
		// The flag number and on/off state are packed into one int: MULTIPASS (2) set to true
		// gives (2 << 1) | 1 = 5.
		handleAsfParameter(4, (param << 1) | (state ? 1 : 0), null);
	}
	
	public void resetMultiPassState() {
		handleAsfParameter(5, 0, null);
	}
	
	
	private int handleAsfParameter(int index, int intValue, String strValue) throws DSJException {
		checkNotReleased();
				
		int toReturn = nativeHandleIASFParameter(handle, index, intValue, strValue);
		if(toReturn < -1) throw new DSJException("Call to IConfigAsfWriter failed "+ DSJException.hresultToHexString(toReturn), toReturn);
		
		return toReturn;
	}
		
	
	native int nativeHandleIASFParameter(long handle, int index, int intValue, String strValue);
}
