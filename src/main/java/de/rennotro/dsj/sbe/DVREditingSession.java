package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJException;

import java.io.File;

/**
 * Editing session that appends file sections to a target file through native code.
 */
public class DVREditingSession {

	private long sessionPointer;
	private int appendCount;
	
	/**
	 * Initialize editing session.<br>
	 * 
	 * @param targetFile file to write to, must not exist yet
	 * @param tmpDir second argument passed to the native session
	 * @throws DSJException if the target file exists or the session could not be created
	 */
	public DVREditingSession(String targetFile, String tmpDir) throws DSJException {
		File targetFilef = new File(targetFile);
		if (targetFilef.exists()) throw new DSJException("target file exists!",DSJException.E_INVALID_ARG);
		sessionPointer = -1;
		appendCount = 0;
		
		// Result is unused; the call is kept so the environment is set up before the native
		// session is created.
		DSEnvironment.getVersionInfo();
		
		sessionPointer = createSession(targetFile, tmpDir);
		// A negative value from the native call is an error code, passed on in the exception both
		// as hex text and as its value; a non-negative value is the session handle.
		if(sessionPointer < 0)
			throw new DSJException("failed to initialize session "+DSJException.hresultToHexString((int)sessionPointer), 
					(int)sessionPointer);
	}
	
	/**
	 * Append given file section to the target file.<br>
	 * Start and end both 0 appends the whole file, otherwise the section must be at least 3 seconds long.
	 * 
	 * @param templateFile file to append
	 * @param start start time in ms.
	 * @param end end time in ms.
	 * @throws DSJException if the session is invalid, the section is too short or appending fails.
	 */
	public void append(String templateFile, int start, int end) throws DSJException {
		if(sessionPointer < 0)
			throw new DSJException("invalid session pointer", DSJException.E_INVALID_ARG);
		// Start and end both 0 means the whole file. Any other pair needs at least 3000 ms, so
		// start 1000 with end 3500 is rejected, and end before start is rejected as well.
		if((start != 0 || end != 0) && end - start < 3000)
			throw new DSJException("unsufficient duration, length must be at least 3 sec.", DSJException.E_INVALID_ARG);
		
		int ret;
		if((ret = nativeAppend(sessionPointer, templateFile, start, end)) < 0)
			throw new DSJException("failed to append file "+DSJException.hresultToHexString(ret), ret);
		// Only counted after the native call reports success.
		appendCount++;
		
	}
	
	/**
	 * Finish editing session.
	 */
	public void closeSession() {
		// The pointer stays valid after close, so a second closeSession call is passed to native
		// code again.
		if(sessionPointer < 0)
			throw new DSJException("invalid session pointer", DSJException.E_INVALID_ARG);
		close(sessionPointer);
	}
	
	/**
	 * Returns the current length as reported by the native session.
	 * 
	 * @return current length
	 */
	public int getCurrentLength() {
		if(sessionPointer < 0)
			throw new DSJException("invalid session pointer", DSJException.E_INVALID_ARG);
		return nativeGetCurrentLength(sessionPointer);
	}

	//native API
	native long createSession(String targetFile, String tmpDir);
	native int nativeAppend(long pointer, String templateFile, int start, int end);
	native void close(long pointer);
	native int nativeGetCurrentLength(long pointer);
	
}
