/*
 * Wraps a codec parameter interface whose parameters are named by string ids. Numeric and string
 * reads share a getType code: 0 is the current value, 1 the default, 2 the variant type, and -1
 * and -2 ask whether a parameter is supported or modifiable. Failures arrive in-band as numbers
 * below -1, as a single-element array, or as a string carrying an "HR_0x" marker. setAllDefaults
 * reuses the numeric setter with a null id.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;

public class ICodecAPI extends COMObject {

	ICodecAPI(DSFilter source, long instancePointer) {
		filter = source;
		clsid = "{901db4c7-31ce-41a2-85dc-8fa0bf41b8da}";
		handle = instancePointer;
	}
	
	
	public boolean isSupported(String id) {
		checkNotReleased();
		// A native result of exactly 0.0 means supported; every other value, failure codes
		// included, gives false.
		if(nativeGetICDANumValue(handle, id, -1) == 0.0) return true;
		else return false;
	}

	public boolean isModifiable(String id) {
		checkNotReleased();
		if(nativeGetICDANumValue(handle, id, -2) == 0.0) return true;
		else return false;
	}

	public double[] getParameterRange(String id) {
		checkNotReleased();
		double[] toReturn = nativeGetICDARange(handle, id, 0);
		if(toReturn == null) throw new DSJException("Failed to get range", -1);
		// A one-element array carries a code rather than a min/max range; the parameter then has
		// listed values instead, readable with getParameterValues.
		if(toReturn.length == 1) throw new DSJException("Values are enumerated "+DSJException.hresultToHexString((int)toReturn[0]), (int)toReturn[0]);
		return toReturn;
	}
	
	public String[] getParameterValues(String id) {
		checkNotReleased();
		String[] toReturn = nativeGetICDAValues(handle, id, 0);
		if(toReturn == null) throw new DSJException("Failed to get values", -43);
		// A single element is a hexadecimal code string instead of a value list, meaning the
		// parameter has a range and not enumerated values.
		if(toReturn.length == 1) throw new DSJException("Values are linear "+DSJException.hresultToHexString(Integer.parseInt(toReturn[0], 16)), Integer.parseInt(toReturn[0], 16));
		return toReturn;
	}
	
	public int getVariantType(String id) {
		checkNotReleased();
		double varType = nativeGetICDANumValue(handle, id, 2);
		if(varType < -1.0) 	throw new DSJException("getDefaultValue_num failed "+DSJException.hresultToHexString((int)varType), (int)varType);
		// A result of 0.0 gives no usable type, so the type is looked up from the first element of
		// the value list (parsed as decimal) and, if that throws a DSJException, from the first
		// element of the range; if both throw, 0 is returned.
		if(varType == 0.0) {
			try {
				String[] valList = nativeGetICDAValues(handle, id, 2);
				if(valList == null) throw new DSJException("Failed to get values", -43);
				return Integer.parseInt(valList[0]);
			} catch(DSJException e) {
				try {
					double[] valRange = nativeGetICDARange(handle, id, 2);
					return (int)valRange[0];	
				} catch(DSJException e1) {}
			}
		}
		return (int)varType;
	}
	
	public double getDefaultValue_num(String id) throws DSJException {
		checkNotReleased();
		double toReturn = nativeGetICDANumValue(handle, id, 1); 
		if(toReturn < -1.0) 	throw new DSJException("getDefaultValue_num failed "+DSJException.hresultToHexString((int)toReturn), (int)toReturn);
		return toReturn;
	}
	
	public double getValue_num(String id) throws DSJException {
		checkNotReleased();
		double toReturn = nativeGetICDANumValue(handle, id, 0); 
		if(toReturn < -1.0) 	throw new DSJException("getValue_num failed "+DSJException.hresultToHexString((int)toReturn), (int)toReturn);
		return toReturn;
	}

	public String getDefaultValue_str(String id) throws DSJException {
		checkNotReleased();
		String toReturn = nativeGetICDAStrValue(handle, id, 1);  
		if(toReturn.indexOf("HR_0x") != -1) {
			// The digits after the five-character marker are parsed as a long, because codes from
			// 0x80000000 upward do not fit a positive int; for example "HR_0x80000000" gives
			// 2147483648, which the cast turns into -2147483648.
			long errCode = Long.parseLong(toReturn.substring(5).trim(), 16);
			throw new DSJException("getDefaultValue_str failed "+DSJException.hresultToHexString((int)errCode), (int)errCode);
		}
		return toReturn;
	}
	
	public String getValue_str(String id) throws DSJException {
		checkNotReleased();
		String toReturn = nativeGetICDAStrValue(handle, id, 0);  
		if(toReturn.indexOf("HR_0x") != -1) {
			long errCode = Long.parseLong(toReturn.substring(5).trim(), 16);
			throw new DSJException("getValue_str failed "+DSJException.hresultToHexString((int)errCode), (int)errCode);
		}
		return toReturn;
	}
	
	public void setValue_num(String id, int varType, double value) {
		checkNotReleased();
		int errCode = nativeSetICDANumValue(handle, id, varType, value);
		if(errCode < -1) throw new DSJException("setValue_num "+DSJException.hresultToHexString(errCode), errCode);
	}
	
	public void setValue_str(String id, int varType, String value) {
		checkNotReleased();
		int errCode = nativeSetICDAStrValue(handle, id, varType, value);
		if(errCode < -1) throw new DSJException("setValue_str failed "+DSJException.hresultToHexString(errCode), errCode);
	}
	
	public void setAllDefaults() throws DSJException {
		checkNotReleased();
		// A null id with type 0 and value 0.0 makes the numeric setter reset every parameter to
		// its default.
		int errCode = nativeSetICDANumValue(handle, null, 0, 0.0);
		if(errCode < -1) throw new DSJException("setAllDefaults failed "+DSJException.hresultToHexString(errCode), errCode);
	}


	native double nativeGetICDANumValue(long handle, String id, int getType);
	native String nativeGetICDAStrValue(long handle, String id, int getType);
	native int nativeSetICDANumValue(long handle, String id, int varType, double value);
	native int nativeSetICDAStrValue(long handle, String id, int varType, String value);
	native double[] nativeGetICDARange(long handle, String id, int varType);
	native String[] nativeGetICDAValues(long handle, String id, int varType);
}
