package de.rennotro.dsj;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds one sample copied out of a direct ByteBuffer that the native filter graph writes into,
 * plus its time, length and flags.
 */
public class DSSampleBuffer extends SampleBuffer {
	/** doesn't skip repeated times*/
	public static final int IGNORE_EQUAL_TIMES 		= 0b00000100;
	/** collects repeated times - fills buffer up*/
	public static final int COLLECT_EQUAL_TIMES 	= 0b00001000;
	/** enables access to the direct ByteBuffer */
	public static final int DIRECT_ACCESS 			 		= 0b00010000;
	public static final int THREAD_DS			 			= 0b00100000;
	public static final int THREAD_SWING			 		= 0b01000000;
	/** sample data is not copied to java arrays */
	public static final int NO_DATA_COPY			 		= 0b10_0000_0000;
	
	/** internal direct byte buffer */
	private ByteBuffer directBuffer;
	private Object transformer;

	/** flags supplied with the constructor */
	private int flags;
	private int accessMode;
	private boolean repeatsTime;
	private boolean skipRepeats = true;
	private boolean collectRepeats;
	private int bufferSize;
	private long graphHandle;
	private long filterId, bufferId;
	private int sampleLength;
	private int sampleTime;

	/** time of the first sample read, that time is reported as 0 */
	private int firstTime = -1;
	private int readLength = -1;
	private int pendingBytes;
	private byte[] tempSample;
	private DSFiltergraph filterGraph;
	private DSFilter filter;
	private Handshake semaphore;
	
	DSSampleBuffer(long graphHandle, long saFID, long baseID, int size, int flags, int accessMode) {
		filterGraph = DSEnvironment.getGraph(graphHandle);
		this.graphHandle = graphHandle;
		this.filterId = saFID;
		this.bufferId = baseID;
		this.bufferSize = size;
		this.flags = flags;
		if((this.flags&DIRECT_ACCESS)!=0) semaphore = new Handshake();
		collectRepeats = ((this.flags&IGNORE_EQUAL_TIMES)!=0);
		// Repeated times are dropped only when neither IGNORE_EQUAL_TIMES nor COLLECT_EQUAL_TIMES
		// is given.
		skipRepeats = ((this.flags&(IGNORE_EQUAL_TIMES|COLLECT_EQUAL_TIMES))==0);
		this.accessMode = accessMode;
		if((this.flags&NO_DATA_COPY)!=0) {
			getMediaType();
		}else {
			if (this.bufferSize<0) throw new DSJException("can't insert sample access filter", -1);
			// A size of 1 means derive it from the video format as width*height*(bitDepth/8), e.g.
			// 640x480 at 24 bit gives 921600 bytes. A size of 2 means a fixed 44100.
			if(bufferSize==1) {
				if(filterGraph.getMediaDimension().getWidth()!=0 && filterGraph.getMediaDimension().getHeight()!=0 && filterGraph.getBitDepth()!=0)
					bufferSize = (int) (filterGraph.getMediaDimension().getWidth() * filterGraph.getMediaDimension().getHeight() * (filterGraph.getBitDepth()/8));
				else {
					DSMediaType mediaType = getMediaType();
					bufferSize = mediaType.getWidth() * mediaType.getHeight() * (mediaType.getBitDepth()/8);
				}
			}else if(bufferSize==2) {
				bufferSize = 44100;
			}
			// Any result of 256 or less, including 0 from an unknown format, becomes 8192.
			if(bufferSize<=256)  bufferSize = 8192;
			System.out.println("SIZE "+size+" "+bufferSize+" "+getMediaType());
	
			// The direct buffer gets twice bufferSize, while the native side is told bufferSize.
			directBuffer = ByteBuffer.allocateDirect(bufferSize<<1);
			filterGraph.setCompressedBuffer(this.graphHandle, baseID, directBuffer, bufferSize, accessMode);
			sampleData = new byte[bufferSize];
			tempSample = new byte[bufferSize];
			// Exceptions are ignored here, so an unavailable media type leaves the repeat settings
			// from the flags unchanged.
			try {
				getMediaType();
				if(mediaType.getSubType()==125) skipRepeats = true;
				if(mediaType.getSubType()==-1926246133 || mediaType.getSubType()==-1979357524) {
					skipRepeats = false;
					collectRepeats = true;
				}
			}catch (Exception e) {
				// media type may not be available yet
			}
		}
	}

	DSSampleBuffer(long graphHandle, ByteBuffer transfer, long byteBufferId, long filterId, int size, int flags) {
		filterGraph = DSEnvironment.getGraph(graphHandle);
		this.graphHandle = graphHandle;
		this.filterId = filterId;
		this.bufferSize = size;
		this.flags = flags;
		// This constructor always adds THREAD_DS and uses access mode 1, so getFilter looks up
		// "dsj_Dump".
		this.flags |= THREAD_DS;
		accessMode = 1;
		if(this.bufferSize<0) throw new DSJException("can't intercept stream "+bufferSize, -1);

		directBuffer = transfer;
		bufferId = byteBufferId;
		sampleData = new byte[size];
		tempSample = new byte[size];
		try {
			getMediaType();
			if(mediaType.getSubType()==125) skipRepeats = true;
		}catch (Exception e) {
		}

	}
	
	/**
	 * Returns the media type of the data stored in this buffer.
	 * @see #queryMediaType()
	 */
	@Override
	public DSMediaType getMediaType() {
		// Cached after the first non-null result. A null from queryMediaType is retried on the
		// next call.
		if(mediaType==null) mediaType = queryMediaType();
		return mediaType;
	}

	/**
	 * Queries the connection media type from a pin of the filter hosting this buffer.
	 * @see #getMediaType()
	 */
	private DSMediaType queryMediaType() {
		filter = filterGraph.filterForID(filterId);
		if(filter==null) {
			DSJUtils.logln(2, "saf is null");
			return null;
		}
		DSFilter.DSPin p = filter.getPin(1, 0);
		return p.getConnectionMediaType();
	}

	final void setTransformer(Object f) {
		transformer = f;
	}

	/**
	 * Returns the current audio or video sample.
	 * Use {@link #persist()} to obtain a copy of the sample.
	 * @see #getSampleLength()
	 */
	@Override
	public byte[] getSample() {
		// Returns the live array, which the next read overwrites. Returns null in DIRECT_ACCESS or
		// NO_DATA_COPY mode.
		return (flags&(DIRECT_ACCESS | NO_DATA_COPY))==0 ? sampleData : null;
	}
	
	/**
	 * Returns the length of the sample in bytes.
	 * @see #getSample()
	 */
	@Override
	public int getSampleLength() {
		// A negative sampleLength falls back to bufferSize. A positive modifiedLength takes
		// precedence over the read length.
		if(sampleLength<0) return bufferSize;
		if(modifiedLength>0) return modifiedLength;
		return sampleLength;
	}

	/**
	 * Returns the time of the sample.
	 * ({@inheritDoc})
	 */
	@Override
	public int getSampleTime() {
		return sampleTime;
	}

	/**
	 * Returns the ID of this buffer. 
	 */
	long getID() {
		return bufferId;
	}

	/**
	 * Returns the instance ID of the filter hosting the buffer.
	 */
	public long getFilterID() {
		return filterId;
	}
	
	/**
	 * Returns the filter hosting the buffer.
	 */
	public DSFilter getFilter() {
		// The access mode chooses which filter name is looked up.
		return (accessMode==2) ? 
				filterGraph.findFilterByName("dsj_TransInPlace_"+getID()) :
					((accessMode==1) ? filterGraph.findFilterByName("dsj_Dump") : filterGraph.findFilterByName("dsj_SampleAccessFilter_"+getID()));
	}

	/**
	 * Returns the flags supplied with the DSSampleBuffer constructor as int.
	 * @see #IGNORE_EQUAL_TIMES
	 * @see #COLLECT_EQUAL_TIMES
	 * @see #DIRECT_ACCESS
	 * @see #THREAD_SWING
	 */
	int getFlags() {
		return flags;
	}

	/**
	 * Returns a snapshot of the current sample.
	 * If this buffer was created with {@link #DIRECT_ACCESS} or {@link #NO_DATA_COPY} as flags parameter this returns null.
	 * @return A snapshot JSampleBuffer of the current state of this buffer.
	 */
	public JSampleBuffer persist() {
		if((flags&(DIRECT_ACCESS | NO_DATA_COPY))!=0) return null;
		JSampleBuffer js = new JSampleBuffer(sampleData, 0, sampleLength, this.sampleTime, sampleCount, -1, sampleFlags);
		js.setMediaType(getMediaType());
		return js;
	}

	/**
	 * Returns the direct buffer the sample data is transferred through.
	 * @throws DSJException if the buffer was not set up with the DIRECT_ACCESS flag.
	 */
	public ByteBuffer getByteBuffer() {
		if((flags&DIRECT_ACCESS)==0) throw new DSJException("SampleAccessFilter not set up with DIRECT_ACCESS flag", -4);
		return directBuffer;
	}

	/**
	 * Locks or releases the current sample.
	 * @param b true to lock
	 */
	public void lock(boolean b) {
		try {
			if(b && !semaphore.offer(0xF))
				throw new DSJException("can't lock buffer", -500);
			if(!b && !semaphore.take(0xF))
				throw new DSJException("can't unlock buffer", -500);
		} catch (InterruptedException e) {
		}catch (NullPointerException arg0) {
			semaphore = new Handshake();
		}
	}

	/**
	 * Applies transform on direct ByteBuffer.
	 * Internal.
	 */
	final void applyTransform() throws DSJException {
		// The transformer returns {start, end}. A null result means nothing is written back.
		if(accessMode==2 && transformer!=null) {
			JTransInPlaceFilter f = (JTransInPlaceFilter)transformer;
			int[] sl = f.transform(this);
			if(sl==null) return;
			int start = sl[0];
			int len = sl[1];
			if(start<0 || start+len>=directBuffer.capacity() || (len-start)<0)
				throw new DSJException("transform - invalid parameter", -39);
			directBuffer.position(start);
			// Copies sampleData from start up to end back to the same offset in the direct buffer.
			directBuffer.put(sampleData, start, len-start);
			// Native code is notified only when modifiedLength was set, and modifiedLength is then
			// reset to -1.
			if(modifiedLength<0) return;
			filterGraph.callbackDone(graphHandle, 820, (int)getID(), getSampleLength());
			modifiedLength = -1;
		}
	}

	/**
	 * Re-queries the media type and reallocates the sample arrays.
	 * @param how_much the new buffer size
	 */
	final void resizeBuffers(int how_much) {

		DSMediaType mt = queryMediaType();
		if(!mt.compare(mediaType, 0)) mediaType = mt;
		filterGraph.notifyMessage("DSSampleBuffer - size changed", 52, 0);
		bufferSize = how_much;
		sampleData = new byte[bufferSize];
		tempSample = new byte[bufferSize];
		pendingBytes = 0;
		DSJUtils.logln(1, "DSSampleBuffer, size changed: "+bufferSize+"\nmediaType:\n"+mediaType);
	}

	/**
	 * Fills Buffer.
	 * @param srcLength the length of the available buffer in the lower 24 bits, sample flags above.
	 * @return true if sample data has been filled.
	 */
	synchronized boolean read(int sampleTime, int srcLength) {
		// Only a sample whose time equals the first time seen is reported as 0. Later times are
		// not offset.
		if(firstTime<0) firstTime = sampleTime;
		// the first sample's time is reported as 0
		if(sampleTime==firstTime) sampleTime = 0;
		// In these modes only length and time are recorded, and the data stays in the direct
		// buffer.
		if((flags&(DIRECT_ACCESS | NO_DATA_COPY))!=0) {
			this.sampleLength = srcLength&0x00FFFFFF;
			this.sampleTime = sampleTime;
			if((flags&DIRECT_ACCESS)!=0) {
				try {
					lock(false);
				}catch (Exception e) {}
			}
			return true;
		}
		// A repeat is the same nonzero time as the previous sample, so time 0 never counts as a
		// repeat.
		this.repeatsTime = (sampleTime>0 && sampleTime==srcTime);
		if((sampleTime>0 && sampleTime==srcTime) && skipRepeats) return false;
		sampleCount++;
		// srcLength packs the byte count in the low 24 bits and six flag bits above them, e.g.
		// 0x05000400 gives 1024 bytes and flags 5.
		readLength = srcLength & 0x00FFFFFF;
		sampleFlags = (srcLength >> 24)  & 0x3F;
		// With bit 0x100 set, the sample is counted and reported without copying any data.
		if((flags&0x100)!=0) return true;
		// Both arrays grow here, and bytes already collected in tempSample are kept.
		if(readLength>sampleData.length) {
			filterGraph.notifyMessage(
					"DSSampleBuffer - size mismatch - read "+readLength+" bytes, buffer length is: "+sampleData.length, 12, 2);
			sampleData = new byte[readLength + pendingBytes];
			tempSample = Arrays.copyOf(tempSample, readLength + pendingBytes);
		}
		try {
			// Every read starts at the beginning of the direct buffer.
			directBuffer.position(0);
			// Same-time samples are appended to tempSample and nothing is reported until the time
			// changes.
			if((sampleTime>0 && sampleTime==srcTime) && !collectRepeats) {
				directBuffer.get(tempSample, pendingBytes, readLength);
				pendingBytes += readLength;
				return false;// keep collecting samples with the same time
			}

			// When the time changes, the collected group is emitted under the previous time, and
			// the new sample starts the next group. Output therefore lags one group behind.
			if(pendingBytes>0) {
				System.arraycopy(tempSample, 0, sampleData, 0, pendingBytes);
				sampleLength = pendingBytes;
				this.sampleTime = srcTime;
				srcTime = sampleTime;
				pendingBytes = 0;
				directBuffer.get(tempSample, 0, Math.min(readLength, directBuffer.remaining()));
				pendingBytes += readLength;
				return true;
			}

			sampleLength = readLength;
			this.sampleTime = sampleTime;
			srcTime = sampleTime;
			// Limiting the count to remaining() keeps the copy inside the direct buffer.
			directBuffer.get(sampleData, 0, Math.min(readLength, directBuffer.remaining()));
			return true;

		} catch (BufferUnderflowException arg0) {
			System.err.println("DSSampleBuffer - BufferUnderflow...");
			if(bufferSize==0) {
				sampleData = new byte[readLength];
				tempSample = new byte[readLength];
			}
		}catch (BufferOverflowException arg0) {
			System.err.println("DSSampleBuffer - BufferOverflow...");
			if(bufferSize==0) {
				sampleData = new byte[readLength];
				tempSample = new byte[readLength];
			}
		}catch (ArrayIndexOutOfBoundsException arg0) {
			// The arrays are resized to the announced length, and this sample is lost.
			sampleData = new byte[readLength];
			tempSample = new byte[readLength];
		}catch(IndexOutOfBoundsException arg0) {
			// For major type 0, pending bytes are dropped and collecting is switched off, which
			// stops further accumulation.
			if(getMediaType().getMajorType()==0) {
				pendingBytes = 0;
				collectRepeats = true;
			}
		}catch(Exception e) {
			e.printStackTrace();
			DSJUtils.logln("DSSampleBuffer: "+e.toString());
		}
		// Every failed copy reports no new sample.
		return false;
	}
}
