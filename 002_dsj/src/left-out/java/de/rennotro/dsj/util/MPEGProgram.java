/*
 * Holds one MPEG transport stream program: its number, PMT PID, the PIDs and stream types of its
 * elementary streams, optional per-stream descriptors and a list of IP destinations. Streams come
 * from explicit arrays, from alternating pid/type pairs, or from a parsed PMT section in
 * setTableData.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJUtils;

public class MPEGProgram {
	private int programNr, pmtPid;
	/**
	 * Row 0 holds stream PIDs and row 1 the matching stream types, index by index.
	 */
	private int[][] streams;
	/**
	 * Parallel arrays; each key packs a PID in its upper 16 bits and a descriptor type in its
	 * lower 16, e.g. 0x01000005 is PID 256, type 5.
	 */
	private int[] descriptorKeys, descriptorValues;
	private String ipDestinations;
	
	public MPEGProgram(int programNr, int pmtPid) {
		this.programNr = programNr;
		this.pmtPid = pmtPid;
	}
	
	public void setStreams(int[] pids, int[] types, int[] descriptorKeys, int[] descriptorValues) {
		// types must not be longer than pids, or the copy throws.
		streams = new int[2][pids.length];
		System.arraycopy(pids, 0, streams[0], 0, pids.length);
		System.arraycopy(types, 0, streams[1], 0, types.length);
		
		// A null key array leaves any descriptors already stored unchanged; non-null arrays are
		// kept by reference.
		if (descriptorKeys == null) return;
		
		this.descriptorKeys = descriptorKeys;
		this.descriptorValues = descriptorValues;
	}
	
	public int getProgramNr() {return programNr;}
	public int getPMT_PID() {return pmtPid;}
	public int[][] getStreams() {return streams;}
	
	/**
	 * Returns row 0 as descriptor types and row 1 as values for that PID, or null if none match.
	 */
	public int[][] getDescriptors(int pid) {
		if (descriptorKeys == null) return null;
	
		int lc = 0;
		for (int i = 0; i < descriptorKeys.length; i++) {
			if ((descriptorKeys[i] >> 16) == pid) lc++;
		}
		if (lc == 0) return null;
		
		int cnt = 0;
		int[][] descriptors = new int[2][lc];
		for (int i = 0; i < descriptorKeys.length; i++) {
			if ((descriptorKeys[i] >> 16) == pid) {
				descriptors[0][cnt] = (descriptorKeys[i] & 0xFFFF);
				descriptors[1][cnt++] = descriptorValues[i];
			}
		}
		
		return descriptors;
	}
	
	public String toString() {
		String rv = new String("MPEGProgram\n   prg.nr.:" + programNr + "\n   pmt pid.:" + pmtPid +"\n");
		if (streams == null) return rv;
		
		for (int i = 0; i < streams[0].length; i++) {
			rv = rv + "      stream " + i + ", pid: " + streams[0][i] + ", type: " + streams[1][i] + "\n";
			int[][] dsc = getDescriptors(streams[0][i]);
			if (dsc != null) for (int j = 0; j < dsc[0].length; j++) rv = rv + "            desc. type: " + dsc[0][j] + ", value: " + DSJUtils.toFCC_BE(dsc[1][j]) + "\n";
		}
		return rv;
	}
	
	public void addIPDestination(String destination) {
		// Destinations are stored comma-joined, so one containing a comma comes back from
		// getIPDestinations as several entries.
		if (ipDestinations == null) {
			ipDestinations = destination; 
			return;
		} 
		ipDestinations = ipDestinations + "," + destination;		
	}

	public String[] getIPDestinations() {
		if (ipDestinations == null) return null;
		return ipDestinations.split(",");
	}
	
	void setTableData(int type, byte[] data) {
		// Swaps bytes 1 with 2 and 3 with 4 in the caller's array before building the packet.
		byte tmp = data[1];
		data[1] = data[2];
		data[2] = tmp;
		tmp = data[3];
		data[3] = data[4];
		data[4] = tmp;
		
		// prefix the table with a transport packet header carrying the PMT PID
		byte[] credo = new byte[data.length + 4];
		credo[0] = 'G';
		credo[1] = (byte)(pmtPid >> 8);
		credo[2] = (byte)(pmtPid);
		credo[3] = 0;
		System.arraycopy(data, 0, credo, 4, data.length);
		
		BitstreamParser bp = BitstreamParser.createForType(2);
	    
	    // The program number and stream PID/type lists read here replace the current ones;
	    // descriptors are left as they were.
	    programNr = bp.parseInt(52, credo, 0, credo.length, 509);
	    setStreams(bp.getIntValues(52, credo, 0, credo.length, 502), 
	    		   bp.getIntValues(52, credo, 0, credo.length, 503), null, null);
	}
	
	void setStreamInfo(int[] descr) {
		// descr alternates PID and type, e.g. {256, 27, 257, 15} gives PIDs [256, 257] and types
		// [27, 15]; its length must be even.
		streams = new int[2][descr.length/2];
		int sc = 0;
		for (int i = 0; i < descr.length; i+=2) {
			streams[0][sc] = descr[i];
			streams[1][sc++] = descr[i+1];
		}
	}
}
