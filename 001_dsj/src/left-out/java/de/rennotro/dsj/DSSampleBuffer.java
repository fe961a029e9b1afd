/*
 * Receives media samples from a native sample access filter through a direct ByteBuffer registered
 * with the filtergraph, and gathers them into byte arrays. The constructor sizes and registers the
 * buffer and looks up the connection media type. read is then called once per delivered part with
 * its timestamp and packed length, copying the bytes either into a or into pendingData while parts
 * share a timestamp. After read returns true, getSampleLength, getSampleTime and persist describe
 * the sample in a, and resize reallocates both arrays and drops pending bytes.
 */
package de.rennotro.dsj;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Interface for SampleBuffer type infiltrator filters
 */

public class DSSampleBuffer extends SampleBuffer {
	
    private DSFiltergraph graph;
    
	private ByteBuffer buffer; 
	
	private boolean transportStream, sameSample;
	
    private int bufferSize, sampleLength, sampleTime, dataLength=-1,  pendingLength,  flags;

    private long graphID, sampleID, filterID;
    
	private DSFilter filter;

    private byte[] pendingData;
    
    
	DSSampleBuffer(long graphID, long filterID, long sampleID, int bufferSize, int flags) {
		this.graph = DSEnvironment.getGraph(graphID);
		this.graphID = graphID;
		this.filterID = filterID;
		this.sampleID = sampleID;
		this.bufferSize = bufferSize;
		this.flags = flags;
		
		// A negative size is rejected. A size of 1 asks for one uncompressed frame from the
		// graph's dimensions and bit depth, so 640*480 at 24 bits gives 921600. A size of 2 asks
		// for 44100 bytes, and any result of 256 or less, 0 included, becomes 8192.
		if (this.bufferSize<0) 
			throw new DSJException("can't insert sample access filter", -1);
		else if (bufferSize==1) 
			this.bufferSize = (int)(graph.getMediaDimension().getWidth() * graph.getMediaDimension().getHeight() * (graph.getBitDepth()/8));
		else if (bufferSize==2) 
			this.bufferSize = 44100; 
		
		if (this.bufferSize<=256) this.bufferSize = 8192;
		
		// The direct buffer gets twice the working size, while the arrays filled from it get the
		// working size itself.
		buffer = ByteBuffer.allocateDirect(this.bufferSize << 1);	
		graph.setCompressedBuffer(this.graphID, sampleID, buffer, this.bufferSize);
		a = new byte[this.bufferSize];
		pendingData = new byte[this.bufferSize];
		
		// A failed lookup is ignored, which leaves transportStream false and a_3 null, so
		// getMediaType queries again on its next call.
		try {
			getMediaType();
			if (a_3.getSubType() == DSMediaType.VST_MPEG2_TRANSPORT) 
				transportStream = true;
		}
		catch (Exception e) {
		}
	}
	

	public DSMediaType getMediaType() {
		return a_3 == null ? a_3 = queryMediaType() : a_3;
	}
	

	/**
	 * Reads the type from pin 1, 0 of the filter found by filterID on every call, with no caching;
	 * getMediaType adds the cache.
	 */
	private DSMediaType queryMediaType() {
		DSFilter.DSPin pin;
		filter = graph.b(filterID);
		
		if (filter == null) System.out.println("saf is null");	
		pin = filter.getPin(1, 0);
		
		return pin.getConnectionMediaType();
	}
	
	
	public int getSampleLength() {
		return sampleLength<0 ? bufferSize : sampleLength;
	}
	

	public int getSampleTime() {
		return sampleTime;
	}
	

	/*
	 * The sample ID of this buffer.
	 */
	long getID() {
		return sampleID;
	}
	
	/*
	 * The ID of the sample access filter using this buffer
	 */
	public long getFilterID() {
		return filterID;
	}

	/*
	 * Any flags set on this buffer
	 */
	int getFlags() {
		return flags;
	}
	
	
	public JSampleBuffer persist() {
		JSampleBuffer jsb;
		jsb = new JSampleBuffer(a, 0, sampleLength, sampleTime, a_2, -1, sampleFlags);
		if (a_3 != null) jsb.setMediaType(a_3);
		return jsb;
	}


	final void resize(int newSize) {
		DSMediaType dsmt = queryMediaType();
		// The cached type is replaced only when the level 0 specs differ: width, height and depth
		// for video, or channels, rate, bit rate and depth for audio.
		if (!dsmt.compare(a_3, 0)) a_3 = dsmt;
		graph.a("DSSampleBuffer - size changed", 52, 0);
		bufferSize = newSize;
		a = new byte[bufferSize];
		pendingData = new byte[bufferSize];
		// Pending bytes of an unfinished sample are dropped along with the old arrays.
		pendingLength = 0;
		DSJUtils.logln(1, "DSSampleBuffer, size changed: "+bufferSize +"\nmediaType:\n"+a_3);
	}
	

	synchronized boolean read(int timestamp, int packedLen) {
		/* only MPEG2 transport frames the same sample... */
		if (timestamp>0 && transportStream && timestamp == srcTime) return false;
		
		// A part with the same positive timestamp as the previous part continues that sample; for
		// transport streams such parts already returned false above.
		sameSample = timestamp > 0 && timestamp == srcTime;
		a_2++;
		/* lower 24 bits hold the length, upper bits the sample flags */
		dataLength = packedLen & 0x00FFFFFF;
		// For packedLen 0x02000400, dataLength is 1024 and sampleFlags is 2.
		sampleFlags = packedLen >> 24; 
		
		/* BUFFERONLY flag */
		if ((flags & 0x00000100) != 0) return true;
		
		// Only a grows here, so the direct copy into a below fits the part.
		if (dataLength > a.length) {
			graph.a("DSSampleBuffer - size mismatch - read "+dataLength+" bytes, buffer length is: "+a.length, 12, 2);
			a = new byte[dataLength];
		}
		
		try { 
			// Each part is read from the start of the shared buffer.
			buffer.position(0);
			if (!sameSample) {
				// A new timestamp completes the pending sample. With 500 bytes pending at 40 and
				// then 300 bytes arriving at 80, a gets the 500 bytes with sampleTime 40, and the
				// 300 bytes wait in pendingData under srcTime 80.
				if (pendingLength > 0) {
					System.arraycopy(pendingData, 0, a, 0, pendingLength);
					sampleLength = pendingLength;
					sampleTime = srcTime;
					srcTime = timestamp;
					pendingLength = 0;
					
					buffer.get(pendingData, 0, dataLength);
					pendingLength += dataLength;
					return true;
				}
				else {
					// With nothing pending, the part counts as a whole sample and goes straight
					// into a.
					sampleLength = dataLength;
					sampleTime = srcTime = timestamp;
					buffer.get(a, 0, dataLength);
					return true;
				}
			}
			else /* previous sample not done yet, keep appending to the pending data */ {
				// Appending past pendingData's length raises IndexOutOfBoundsException, which is
				// handled below by reallocating both arrays at pendingLength + dataLength and
				// dropping this sample.
				buffer.get(pendingData, pendingLength, dataLength);
				pendingLength += dataLength;
			}


		}
		catch(BufferUnderflowException fe) {
			System.err.println("DSSampleBuffer - BufferUnderflow...");
			if (bufferSize == 0) {
				a = new byte[dataLength];
				pendingData = new byte[dataLength];
			}
		}
		catch(BufferOverflowException fe) {
			System.err.println("DSSampleBuffer - BufferOverflow...");
			if (bufferSize == 0) {
				a = new byte[dataLength];
				pendingData = new byte[dataLength];
			}
		}
		catch(IndexOutOfBoundsException ae) {
			a = new byte[pendingLength + dataLength];
			pendingData = new byte[pendingLength + dataLength];
			pendingLength = 0;
		}
		catch (Exception e) { 
			System.err.println("DSSampleBuffer: "+e.toString());
		}
		// Appended parts and failed reads return false, so callers do not take a as holding a new
		// sample.
		return false;
	}
}
