package de.rennotro.dsj;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DSSampleBuffer extends SampleBuffer {
	
	private DSFiltergraph g;
	private ByteBuffer byteBuff;
	
	private boolean sameTime;
	private boolean ignoreSameTimes = true, waitForCopyCompletion;
	private int sampleSize, sampleLength2, sampleTime;
	private int firstTime = -1;
	private int sampleCopyLength = -1;
	// number of bytes collected in cpBuffer for samples with equal times
	private int pendingLength;
	private int ioMode, getMode;
	private long graphId, bufferId, filterId;
	private DSFilter saf;
	private byte[] cpBuffer;
	private Object transformer;
	
	private TimedLock lock;
	
	public static final int IGNORE_EQUAL_TIMES = 4;
	public static final int COLLECT_EQUAL_TIMES = 8;
	public static final int DIRECT_ACCESS = 16;
	public static final int THREAD_DS = 32;
	public static final int THREAD_SWING = 64;
	public static final int NO_DATA_COPY = 512;
	

	DSSampleBuffer(long graphId, long filterId, long bufferId, int sampleSize, int getMode, int ioMode) {
		
		this.g = DSEnvironment.getGraph(graphId);
		this.graphId = graphId;
		this.filterId = filterId;
		this.bufferId = bufferId;
		
		this.sampleSize = sampleSize;
		this.getMode = getMode;
		if((this.getMode&DIRECT_ACCESS)!=0)
			lock = new TimedLock();
		
		// IGNORE_EQUAL_TIMES turns on waitForCopyCompletion, so equal-time samples are not
		// collected; with neither IGNORE nor COLLECT set, equal times are dropped in read.
		waitForCopyCompletion = (this.getMode&IGNORE_EQUAL_TIMES)!=0;
		ignoreSameTimes = (this.getMode&(IGNORE_EQUAL_TIMES|COLLECT_EQUAL_TIMES))==0;
		
		this.ioMode = ioMode;
		
		// With NO_DATA_COPY no arrays or native buffer are set up; only the media type is loaded.
		if((this.getMode&NO_DATA_COPY)!=0) {
			//initialized only for media type
			getMediaType();
			return;
		}
		
		if(this.sampleSize<0)
			throw new DSJException("can't insert sample access filter", DSJException.E_UNKNOWN);
		
		// A size of 1 means the full video frame size (width*height*bytes per pixel), e.g. 640x480
		// at 24 bit gives 921600. A size of 2 means a fixed 44100 bytes.
		if(this.sampleSize==1)
			this.sampleSize = (int)(g.getMediaDimension().getWidth()*g.getMediaDimension().getHeight()*(g.getBitDepth()/8));
		else if(this.sampleSize==2)
			this.sampleSize = 44100;
		
		// Anything at or below 256 bytes, including 0, is raised to 8192.
		if(this.sampleSize<=256)
			this.sampleSize = 8192;

		// The direct buffer is twice the sample size, so one delivery may overrun the nominal size
		// without overflowing it.
		byteBuff = ByteBuffer.allocateDirect(this.sampleSize<<1);
		
		g.setCompressedBuffer(graphId, bufferId, byteBuff, this.sampleSize, ioMode);
		sample = new byte[this.sampleSize];
		cpBuffer = new byte[this.sampleSize];
		// Media type lookup failures are swallowed, so the flags above keep their values from
		// getMode.
		try {
			getMediaType();
			if(mediaType.getSubType()==125) {
				ignoreSameTimes = true;
			}
			if(mediaType.getSubType()==DSMediaType.AST_VORBIS || mediaType.getSubType()==DSMediaType.AST_VORBIS_ENC) {
				ignoreSameTimes = false;
				waitForCopyCompletion = true;
			}
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * Creates an instance around an existing buffer for an intercepted stream
	 * @param graphId id of the graph this buffer belongs to
	 * @param byteBuff buffer
	 * @param bufferId id of this buffer
	 * @param filterId id of the associated filter
	 * @param sampleSize size of the sample arrays
	 * @param getMode flags
	 */
	DSSampleBuffer(long graphId, ByteBuffer byteBuff, long bufferId, long filterId, int sampleSize, int getMode) {
		this.g = DSEnvironment.getGraph(graphId);
		this.graphId = graphId;
		this.filterId = filterId;
		
		this.sampleSize = sampleSize;
		this.getMode = getMode;
		// Intercepted streams always run on the DirectShow thread and use io mode 1.
		this.getMode |= THREAD_DS;
		this.ioMode = 1;
		if(this.sampleSize<0)
			throw new DSJException("can't intercept stream "+this.sampleSize, DSJException.E_UNKNOWN);
		
		this.byteBuff = byteBuff;
		this.bufferId = bufferId;
		sample = new byte[this.sampleSize];
		cpBuffer = new byte[this.sampleSize];
		try {
			getMediaType();
			if(mediaType.getSubType()==125)
				ignoreSameTimes = true;
		} catch (Exception e) {
		}
	}

	public DSMediaType getMediaType() {
		if(mediaType==null)
			mediaType=loadMediaType();
		return mediaType;
	}
	
		
	private DSMediaType loadMediaType() {
		saf = g.getOrListFilter(filterId);
		if(saf==null) {
			DSJUtils.logln(2, "saf is null");
			return null;
		}
			
		DSFilter.DSPin pin = saf.getPin(1, 0);
		return pin.getConnectionMediaType();
	}
	
	
	/**
	 * Sets the object that transforms the samples in place.
	 * @param transformer the JTransInPlaceFilter used by applyTransform
	 */
	final void setCallbackTarget(Object transformer) {
		this.transformer = transformer;
	}

	public byte[] getSample() {
		if((getMode&(NO_DATA_COPY|DIRECT_ACCESS))==0)
			return sample;
		return null;
	}
	
	public int getSampleLength() {
		// A negative sampleLength2 falls back to the allocated size; otherwise a positive
		// sampleLength wins.
		if(sampleLength2<0) return sampleSize;
		if(sampleLength>0)
			return sampleLength;
		return sampleLength2;
	}
	
	public int getSampleTime() { 
		return sampleTime; 
	}

	long getID() {
		return bufferId;
	}
	
	public long getFilterID() {
		return filterId;
	}
	
	public DSFilter getFilter() {
		if(ioMode==2) return g.findFilterByName("dsj_TransInPlace_"+getID());
		if(ioMode==1) return g.findFilterByName("dsj_Dump");
		return g.findFilterByName("dsj_SampleAccessFilter_"+getID());
	}
	

	int getFlags() {
		return getMode;
	}
	
	/**
	 * Creates a new sample buffer containing the current content.
	 * @return sample buffer containing the current content or
	 * null for DIRECT_ACCESS or NO_DATA_COPY
	 */
	public JSampleBuffer persist() {
		if((getMode&(NO_DATA_COPY|DIRECT_ACCESS))!=0) return null;
		JSampleBuffer s = new JSampleBuffer(sample, 0, sampleLength2, sampleTime, sequenceNumber, -1, sampleFlags);
		s.setMediaType(getMediaType());
		return s;
	}

	
	public ByteBuffer getByteBuffer() {
		if((getMode&DIRECT_ACCESS)==0)
			throw new DSJException("SampleAccessFilter not set up with DIRECT_ACCESS flag", DSJException.E_UNSUPPORTED);
		return byteBuff;
	}

	
	public void lock(boolean lock) {
		try {
			if(lock) {
				// Waits at most 15 ms. With no lock (no DIRECT_ACCESS) the NullPointerException is
				// caught and a lock is created, so that first call neither locks nor unlocks.
				if(!this.lock.acquire(15L)) {
					throw new DSJException("can't lock buffer", DSJException.E_CANT_LOCK);
				}
			} else {
				if(!this.lock.release(15L)) {
					throw new DSJException("can't unlock buffer", DSJException.E_CANT_LOCK);
				}
			}
		} catch(InterruptedException ie) {
		} catch(NullPointerException ne) {
			this.lock = new TimedLock();
		}
	}
	
	
	final void applyTransform() throws DSJException {
		if(ioMode!=2 || transformer==null) return;
		JTransInPlaceFilter tr = (JTransInPlaceFilter)transformer;
		int[] i = tr.transform(this);
		if(i==null) return;

		// i[0] is the start offset and i[1] the end offset; the end must stay below the buffer
		// capacity and not before the start.
		if(i[0]<0||i[0]+i[1]>=byteBuff.capacity()||i[1]-i[0]<0)
			throw new DSJException("transform - invalid parameter", DSJException.E_INVALID_ARG);
		
		byteBuff.position(i[0]);
		byteBuff.put(sample, i[0], i[1]-i[0]);
		
		// The native side is told only once per sample; sampleLength is then set to -1 so a second
		// call does not notify again.
		if(sampleLength>=0) {
			g.callbackDone(graphId, 820, (int)getID(), getSampleLength());
			sampleLength = -1;
		}
	}
	
	
	/**
	 * Reloads the media type and reallocates the sample arrays for a new sample size.
	 * @param i new sample size
	 */
	final void handleSizeChange(int i) {
		DSMediaType t = loadMediaType();
		// The stored media type is replaced only when the new one differs; arrays are reallocated
		// either way, which discards their content.
		if(!t.compare(mediaType, 0))
			mediaType = t;
		g.postEventTo("DSSampleBuffer - size changed", DSFiltergraph.SIZE_CHANGED, DSFiltergraph.GD);
		sampleSize = i;
		sample = new byte[sampleSize];
		cpBuffer = new byte[sampleSize];
		pendingLength = 0;
		DSJUtils.logln(1, "DSSampleBuffer, size changed: "+sampleSize+"\nmediaType:\n"+mediaType);
	}
	

	/**
	 * 
	 * @param time sample time
	 * @param sizeFlags sample size in the lower 24 bits, sample flags above
	 */
	synchronized boolean read(int time, int sizeFlags) {
		// the first time received is treated as zero
		if(firstTime<0)
			firstTime = time;
		// Times equal to the first time are reported as 0, e.g. first time 5000 gives 0 and a
		// later 5040 stays 5040.
		if(time== firstTime) time = 0;

		if((getMode&(NO_DATA_COPY|DIRECT_ACCESS))!=0) {
			// Lower 24 bits hold the size, so one sample can be at most 16777215 bytes.
			sampleLength2 = sizeFlags&0x00FFFFFF;
			sampleTime = time;
			if((getMode&DIRECT_ACCESS)!=0)
				try { lock(false); } catch(Exception e) {}
			return true;
		}
		//equal times - nothing to do
		if(time>0&&time==srcTime&&ignoreSameTimes) return false;

		sameTime = time>0&&time==srcTime;	
		sequenceNumber++;
		sampleCopyLength = sizeFlags&0x00FFFFFF;
		// Only six flag bits above the size are kept.
		sampleFlags = (sizeFlags>>24)&0x3F;
		
		// With flag 0x100 the sample is counted and its length and flags are recorded, but no
		// bytes are copied.
		if((getMode&0x100)!=0) {
			return true;
		}
		if(sampleCopyLength>sample.length) {
			g.postEventTo("DSSampleBuffer - size mismatch - read "+sampleCopyLength+" bytes, buffer length is: "+sample.length, DSFiltergraph.GRAPH_ERROR, DSFiltergraph.SWING);
			sample = new byte[sampleCopyLength + pendingLength];
			cpBuffer = java.util.Arrays.copyOf(cpBuffer, sampleCopyLength + pendingLength);
		}
		try {
			byteBuff.position(0);
			// Equal-time samples are appended to cpBuffer and not reported yet; cpBuffer grows
			// with the sample array above, keeping the bytes already collected.
			if(sameTime&&!waitForCopyCompletion) {
				// collect samples with equal times in the copy buffer
				byteBuff.get(cpBuffer, pendingLength, sampleCopyLength);
				pendingLength += sampleCopyLength;
				return false;
			}
			// A new time flushes the collected bytes as the sample under the previous time, then
			// starts a new collection with the current data, so output lags one time step.
			if(pendingLength>0) {
				System.arraycopy(cpBuffer, 0, sample, 0, pendingLength);
				sampleLength2 = pendingLength;
				sampleTime = srcTime;
				srcTime = time;
				pendingLength = 0;
				byteBuff.get(cpBuffer, 0, sampleCopyLength);
				pendingLength += sampleCopyLength;
				return true;
			}
			sampleLength2 = sampleCopyLength;
			sampleTime = time;
			srcTime = time;
			byteBuff.get(sample, 0, sampleCopyLength);
			return true;
		} catch(BufferUnderflowException ie) {
			System.err.println("DSSampleBuffer - BufferUnderflow...");
			if(sampleSize==0) {
				sample = new byte[sampleCopyLength];
				cpBuffer = new byte[sampleCopyLength];
			}
		} catch(BufferOverflowException oe) {
			System.err.println("DSSampleBuffer - BufferOverflow...");
			if(sampleSize==0) {
				sample = new byte[sampleCopyLength];
				cpBuffer = new byte[sampleCopyLength];
			}
		} catch(ArrayIndexOutOfBoundsException iae) {
			sample = new byte[sampleCopyLength];
			cpBuffer = new byte[sampleCopyLength];
		} catch(IndexOutOfBoundsException idoe) {
			// For major type 0, collection is stopped and dropped, so later samples are copied
			// directly.
			if(getMediaType().getMajorType()==DSMediaType.MT_VIDEO) {
				pendingLength = 0;
				waitForCopyCompletion = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
			DSJUtils.logln("DSSampleBuffer: "+e.toString());
		}
		return false;
	}

}
