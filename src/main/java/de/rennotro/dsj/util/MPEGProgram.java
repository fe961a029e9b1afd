/*
 * Holds one MPEG program: its number, its PMT PID, its streams as parallel rows of PIDs and stream
 * types, and a comma-joined list of destinations. Streams come from setStreams, from
 * setStreamInfo's interleaved pairs, or from setTableData. setTableData wraps a table section in a
 * packet header and has BitstreamParser extract the program number, PIDs and types.
 */
package de.rennotro.dsj.util;

/**
 * Container class for MPEG programs.
 */
public class MPEGProgram{

	private int programNr;
	private int pmtPid;
	private int[][] streams;
	private String ipDestinations;

	/**
	 * MPEG program container.
	 * Streams are kept as a dual-row int array with PID numbers as first
	 * and stream-types as second row.
	 *
	 * @param programNr the program's number within the stream
	 * @param pmtPid the program's Program Map Table PID
	 */
	public MPEGProgram(int programNr, int pmtPid){
		this.programNr = programNr;
		this.pmtPid = pmtPid;
	}

	/**
	 * The row length comes from pid, so type should have the same length.
	 */
	public void setStreams(int[] pid, int[] type){
		this.streams = new int[2][pid.length];
		System.arraycopy(pid, 0, this.streams[0], 0, pid.length);
		System.arraycopy(type, 0, this.streams[1], 0, type.length);
	}

	public int getProgramNr(){
		return this.programNr;
	}

	public int getPMT_PID(){
		return this.pmtPid;
	}

	public int[][] getStreams() {
		return streams;
	}

	public String toString(){
		String s = new String("MPEGProgram\n   prg.nr.:"+this.programNr+"\n   pmt pid.:"+this.pmtPid+"\n");
		if(this.streams == null) return s;
		for(int i = 0; i < this.streams[0].length; i++)
			s += "      stream "+i+", pid: "+this.streams[0][i]+", type: "+this.streams[1][i]+"\n";
		return s;
	}

	public void addIPDestination(String ipPort){
		if(this.ipDestinations == null) this.ipDestinations = ipPort;
		else this.ipDestinations += ","+ipPort;
	}

	public String[] getIPDestinations(){
		if(this.ipDestinations == null) return null;
		return this.ipDestinations.split(",");
	}

	/**
	 * Swaps bytes 1 and 2 and bytes 3 and 4 of pdata in place, so the caller's array changes. It
	 * then prepends the 0x47 sync byte, the PMT PID as two bytes and a zero; PID 0x100 gives 47 01
	 * 00 00.
	 */
	void setTableData(int tempPMT, byte[] pdata) {
		byte temp = pdata[1];
		pdata[1] = pdata[2];
		pdata[2] = temp;
		temp = pdata[3];
		pdata[3] = pdata[4];
		pdata[4] = temp;

		byte[] tableData = new byte[4+pdata.length];
		tableData[0] = 0x47;
		tableData[1] = (byte)(this.pmtPid >> 8);
		tableData[2] = (byte)this.pmtPid;
		tableData[3] = 0;

		System.arraycopy(pdata, 0, tableData, 4, pdata.length);

		BitstreamParser parser = BitstreamParser.createForType(BitstreamParser.MPEG2);

		programNr = parser.parseInt(BitstreamParser.TS_PMT, tableData, 0, tableData.length, 0x1fd);

		int[] pids = parser.getIntValues(BitstreamParser.TS_PMT, tableData, 0, tableData.length, BitstreamParser.TS_PES_PIDS);
		int[] types = parser.getIntValues(BitstreamParser.TS_PMT, tableData, 0, tableData.length, BitstreamParser.TS_PES_TYPES);
		setStreams(pids, types);
	}

	/**
	 * info must hold PID and type pairs and so have even length; {0x100, 2, 0x101, 4} gives PIDs
	 * {0x100, 0x101} and types {2, 4}.
	 */
	void setStreamInfo(int[] info) {
		streams = new int[2][info.length/2];

		for(int i = 0, k = 0; i < info.length; i+=2){
			streams[0][k] = info[i];
			streams[1][k++] = info[i+1];
		}
	}
}
