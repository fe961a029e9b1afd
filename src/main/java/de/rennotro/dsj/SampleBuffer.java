package de.rennotro.dsj;

/**
* Class encapsulating a sample from the stream.
*/

public class SampleBuffer {
	
	/** A sync point in the stream */
	public static final int SF_KEYFRAME 	   	= 0x0001;
	/** This sample breaks the continuity of the stream. */
	public static final int SF_DISCONTINUITY 	= 0x0002;
	/** Preroll sample. */
	public static final int SF_PREROLL       	= 0x0004;
	/** The order of the samples has been modified. */
	public static final int SF_FRAMEREORDERED	= 0x0008;
	/** The sample carries no valid time stamp. */
	public static final int SF_NOSTAMP				= 0x0010;
	/** Codec specific flag. */
	public static final int SF_CODECSPECIFIC	= 0x0020;
	/** Previously delivered data should be discarded. */
	public static final int SF_FLUSH					= 0x0040;
	/** Notify the renderer of "end of stream". */
	public static final int SF_EOS						= 0x0080;
	
	

 	byte[] sample;
	/**
	 * -1 means no length has been set, so getSampleLength falls back to the buffer length.
	 */
	int sampleLength = -1;
 	int sequenceNumber, srcTime, delta, userData, sampleFlags;
	DSMediaType mediaType;
	
	SampleBuffer() {}
	
	/** 
	* Returns sequential byte buffer with current stream-sample
	*	@return byte-data (length maybe bigger than actual data)
	*/
	public byte[] getSample() { return sample; }
	 
	/** 
	* Returns the current sample time
	*	@return normalized sample time
	*/
	public int getSampleTime() { return srcTime; }
	 
	/** 
	* Delta from sample-to-sample time
	*	@return delta from last sample time
	*/
	public int getDeltaTime() { return delta; }
	 
	 /**
	 * Modifies the sample's delta-time.
	 */
 	public void setDeltaTime(int delta) { this.delta = delta;} 
	
	/** 
	* Combination of zero or more flags from the above list.
	*	@return sample property flags
	*/
	public int getSampleFlags() { return sampleFlags; }
	
	/** 
	* Count of samples delivered
	*	@return sample counter
	*/
	public int getSequenceNumber() { return sequenceNumber; }
	
	/**
	* Length of sample data - buffer may be bigger. Returns 0 if there is no buffer.
	*/
	public int getSampleLength() { 
		try { 
			// Only a positive set length overrides the buffer length; 0 or negative values fall
			// back to it.
			if (sampleLength > 0) return sampleLength; 
			else return sample.length; 
		} catch (NullPointerException exc) { }
		return 0;
	}
	
	/**
	* Sets the effective length of a sample. Defaults to the length of 
	* the byte buffer. Only meaningful if a different length is to be assigned.
	*/
	public void setSampleLength(int length) { sampleLength = length; }
	
	/** 
	* Returns any int data associated with the sample. The value defaults to 0.
	*	@return sample user-data
	*/
	public int getUserData() { return userData; }
	
	public DSMediaType getMediaType() { return mediaType; }
}
