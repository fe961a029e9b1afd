/*
 * Reads and writes encoder parameters named by string through six native calls, each taking a mode
 * code: -1 asks whether a parameter is supported, -2 whether it is modifiable, 0 the current
 * value, 1 the default and 2 the variant type. Numeric results below -1 are error codes turned
 * into DSJException, while string results carry an error as text containing HR_0x followed by hex
 * digits. Every public method first checks the wrapper is not released.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

/**
 * wrapper for the ICodecAPI interface as exposed by filters.
 * <p/>
 * Parameters are addressed by String names.
 */
public class ICodecAPI extends COMObject {

	ICodecAPI(DSFilter f, long nativePointer) {
		filter = f;
		clsid = "{901db4c7-31ce-41a2-85dc-8fa0bf41b8da}";
		this.nativePointer = nativePointer;
	}
	
	public boolean isSupported(String paramPrefix) {
		checkNotReleased();
		// Support and modifiability are reported by a return of exactly 0; any other value, error
		// codes included, yields false.
		return nativeGetICDANumValue(nativePointer, paramPrefix, -1) == 0;
	}
		
	public boolean isModifiable(String paramPrefix) {
		checkNotReleased();
		return nativeGetICDANumValue(nativePointer, paramPrefix, -2) == 0;
	}
	
	public double[] getParameterRange(String paramPrefix) {
		checkNotReleased();
		double[] res; 
		if((res = nativeGetICDARange(nativePointer, paramPrefix, 0)) == null) {
			throw new DSJException("Failed to get range", DSJException.E_UNKNOWN);			
		}
		// A one-element array carries an error code instead of a range, meaning the parameter has
		// a value list; getParameterValues covers that case.
		if(res.length == 1) {
			throw new DSJException("Values are enumerated " + DSJException.hresultToHexString((int)res[0]), (int)res[0]);
		}
		return res;
	}

    public String[] getParameterValues(String paramPrefix) {
        checkNotReleased();
        String[] res;
        if((res = nativeGetICDAValues(nativePointer, paramPrefix, 0)) == null) {
            throw new DSJException("Failed to get values", DSJException.E_POINTER);
        }
        // Mirror of the range case: a single string holds a hex error code, meaning the parameter
        // has a range rather than a list.
        if(res.length == 1) {
            throw new DSJException("Values are linear " + DSJException.hresultToHexString(Integer.parseInt(res[0], 16)), Integer.parseInt(res[0], 16));
        }
        return res;
    }

	public int getVariantType(String paramPrefix) {
		checkNotReleased();
		double ret = -1;
		// -1 is let through and returned as the type; only values below it raise.
		if((ret = nativeGetICDANumValue(nativePointer, paramPrefix, 2)) < -1) {
			throw new DSJException("getDefaultValue_num failed " + DSJException.hresultToHexString((int)ret), (int)ret);						
		}
		// A type of 0 prompts a second lookup: first the value list in mode 2, whose first entry
		// is parsed as a decimal type, then the range in mode 2, cast from its first element; if
		// both throw DSJException, 0 is returned.
		if(ret == 0) {
		    try {
		      String[] vals = nativeGetICDAValues(nativePointer, paramPrefix, 2);
		      if(vals == null) throw new DSJException("Failed to get values", DSJException.E_POINTER);
		      return Integer.parseInt(vals[0]);
		    } catch(DSJException e) {
		        try {
		            double[] rng = nativeGetICDARange(nativePointer, paramPrefix, 2);		            
		            return (int)rng[0];
		        } catch(DSJException de) { }
		    }
		}
		return (int)ret;		
	}
	
	/**
	 * get numerical default value for specified setting-parameter
	 */
	public double getDefaultValue_num(String paramPrefix) throws DSJException {
		checkNotReleased();
		double ret = -1;
		// -1 itself is not an error here, so a default of -1 is returned as is.
		if((ret = nativeGetICDANumValue(nativePointer, paramPrefix, 1)) < -1) {
			throw new DSJException("getDefaultValue_num failed " + DSJException.hresultToHexString((int)ret), (int)ret);
		}
		return ret;
	}
	
	/**
	 * get numerical current value for specified setting-parameter
	 */
	public double getValue_num(String paramPrefix) throws DSJException {
		checkNotReleased();		
		double ret = -1;
		if((ret = nativeGetICDANumValue(nativePointer, paramPrefix, 0)) < -1) {
			throw new DSJException("getValue_num failed " + DSJException.hresultToHexString((int)ret), (int)ret);			
		}		
		return ret;
	}

	/**
	 * get String default value for specified setting-parameter
	 */
	public String getDefaultValue_str(String paramPrefix) throws DSJException {
		checkNotReleased();		
		String ret = nativeGetICDAStrValue(nativePointer, paramPrefix, 1);
		// The code is read from index 5 on, so the marker must start the string; e.g.
		// HR_0x80004005 parses to 2147500037 and the int cast gives -2147467259.
		if(ret.indexOf("HR_0x") != -1) {
		    long err = Long.parseLong(ret.substring(5).trim(), 16);
		    throw new DSJException("getDefaultValue_str failed " + DSJException.hresultToHexString((int)err), (int)err);					   
		}
		return ret;
	}

	/**
	 * get String current value for specified setting-parameter
	 */
	public String getValue_str(String paramPrefix) throws DSJException {
		checkNotReleased();
		String ret = nativeGetICDAStrValue(nativePointer, paramPrefix, 0);
        if(ret.indexOf("HR_0x") != -1) {
            long err = Long.parseLong(ret.substring(5).trim(), 16);
            throw new DSJException("getValue_str failed " + DSJException.hresultToHexString((int)err), (int)err);                       
        }
        return ret;	    
	}

	/**
	 * set value for specified setting-parameter
	 */
	public void setValue_num(String paramPrefix, int variantType, double val) {
		checkNotReleased();
		int ret = -1;
		// variantType goes to the native side unchanged; getVariantType reports the type a
		// parameter uses.
		if((ret = nativeSetICDANumValue(nativePointer, paramPrefix, variantType, val)) < -1) {
			throw new DSJException("setValue_num " + DSJException.hresultToHexString(ret), ret);
		}
	}
	
    /**
    * set value for specified setting-parameter
    */
    public void setValue_str(String paramPrefix, int variantType, String s) {
        checkNotReleased();
        int ret = -1;
        if((ret = nativeSetICDAStrValue(nativePointer, paramPrefix, variantType, s)) < -1) {
            throw new DSJException("setValue_str failed " + DSJException.hresultToHexString(ret), ret);
        }
    }
	
	/**
	 * reset all(!) parameters to their default value
	 * @throws DSJException
	 */
	public void setAllDefaults() throws DSJException {
		checkNotReleased();		
		int ret = -1;
		// Reuses the numeric setter with a null prefix and zero type and value rather than a
		// separate native entry point.
		if((ret = nativeSetICDANumValue(nativePointer, null, 0, 0)) < -1) {
			throw new DSJException("setAllDefaults failed " + DSJException.hresultToHexString(ret), ret);
		}
	}
	
	/**
	 * gmode takes the codes used in this class: -1, -2, 0, 1 and 2; the setters take the variant
	 * type instead.
	 */
	native double nativeGetICDANumValue(long ptr, String prefix, int gmode);
	native String nativeGetICDAStrValue(long ptr, String prefix, int gmode);
	native int nativeSetICDANumValue(long ptr, String prefix, int varType, double val);
	native int nativeSetICDAStrValue(long ptr, String prefix, int varType, String val);
	native double[] nativeGetICDARange(long ptr, String prefix, int gmode);
    native String[] nativeGetICDAValues(long ptr, String prefix, int gmode);    

}
