package de.rennotro.dsj;

/**
 * One EPG event of a DSBDAGraph, created by the native side into the Vector of getEPG.
 * program and descID are colon-separated ids: getEPG reads the TSID second in program, the SID third in descID.
 */
public class EPGData {
	public String program, descID, programName;
	public long gpsStart;

	EPGData(String program, String descID, long gpsStart) {
		this.program = program;
		this.descID = descID;
		this.gpsStart = gpsStart;
	}

	/**
	 * programName stays null until this is called; the constructor leaves it unset.
	 */
	void setProgramName(String name) {
		programName = name;
	}
}
