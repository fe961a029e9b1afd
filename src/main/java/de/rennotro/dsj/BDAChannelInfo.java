package de.rennotro.dsj;

import java.util.Vector;

/**
 * Holds one tuned service. SID, PID, TSID and NIT stay -1 until a source sets them.
 */
public class BDAChannelInfo {
	String name, provider;
	int ChID, freq, SID = -1, PID = -1, TSID = -1, bandwidth, symbolrate, qam, FEC = 34, NIT = -1, network, polarization;
	String descID;
	private int serviceType;
	private Vector streams;

	BDAChannelInfo() {
		
	}
	
	BDAChannelInfo(int network) {
		this.network =network;	
	}
		
	/**
	 * tSchannels needs at least 9 entries. Index 5 is bandwidth for network 0 and symbol rate for
	 * 1 and 2. Index 6 (polarization) is read only for 1, index 7 (QAM) for 1 and 2. Any other
	 * network leaves these at zero.
	 */
	public BDAChannelInfo(String name, String provider, int[] tSchannels) {
		this.name = name;
		this.provider = provider;

		ChID = tSchannels[0];
		freq = tSchannels[1];
		SID = tSchannels[2];
		TSID = tSchannels[3];
		FEC = tSchannels[4];
		
		network = tSchannels[8];
		
		switch (network) {
		  case 0:
			bandwidth = tSchannels[5];
			break;
		  case 1:
			symbolrate = tSchannels[5];
			polarization = tSchannels[6];
			qam = tSchannels[7];
			break;
		  case 2:
			symbolrate = tSchannels[5];
			qam = tSchannels[7];
			break;
		}	
	}

	void setAttribute(String key, String value) {
		// With a word before the first space, only the part from the space on is kept. For example
		// "x Provider.Name" matches as "Provider.Name" after trimming.
		if (key.indexOf(" ") > 0) key = key.substring(key.indexOf(" "), key.length());
		key = DSJUtils.cleanString(key.trim());
		value = DSJUtils.cleanString(value.trim());
		value = value.replace('?', ' ');
		
		if (key.equalsIgnoreCase("Description.ID")) {
			descID = value;
			// Expects "NIT:TSID:SID", e.g. "1:1025:28106" gives NIT 1, TSID 1025, SID 28106.
			// descID keeps the raw text even when fewer than three parts or a non-number makes
			// parsing throw.
			String[] tsIDs = value.split(":");
			NIT = Integer.valueOf(tsIDs[0]); TSID = Integer.valueOf(tsIDs[1]); SID = Integer.valueOf(tsIDs[2]);		
		} else if (key.equalsIgnoreCase("Description.Name")) {
			name = value;
		} else if (key.equalsIgnoreCase("Provider.Name")) {
			provider = value;
		} else if (key.equalsIgnoreCase("ID")) {
			// Expects "channel,frequency", e.g. "5,177500" gives ChID 5 and freq 177500.
			String[] chFreq = value.split(",");
			ChID = Integer.valueOf(chFreq[0]); freq = Integer.valueOf(chFreq[1]);				
		} else if (key.equalsIgnoreCase("Provider.NetworkName")) {
			// the network name is not stored
		} else if (key.equalsIgnoreCase("Description.ServiceType")) {
			serviceType = Integer.parseInt(value);
		}	
	}
	
	void addStream(int type, int subType, int pid) {
		// Created on the first add, so getStreams returns null until a stream exists.
		if (streams == null) streams = new Vector();
		streams.add(new Stream(type, subType));
	}
	
	/**
	 * Returns the program as a String object
	 * @return String - program name
	 */
	public String getProgramName() { 
		return name; 
	}

	/**
	 * Returns the program's providerName as a String object 
	 * @return String - programs broadcaster
	 */
	public String getProvider() {
		return provider;	
	}

	/**
	 * Returns the number of the channel the progrm is broadcast on
	 * @return int - channel number
	 */
	public int getChannelNumber() {
		return ChID;
	}

	/**
	 * Returns the frequency of the channel the progrm is broadcast on
	 * @return int - channel frequency
	 */
	public int getFrequency() {
		return freq;
	}

	/**
	 * Returns the broadcast bandwidth of the channel
	 * @return int - bandwidth
	 */
	public int getBandWidth() {
		return bandwidth;
	}
	
	/**
	 * Returns the service ID assigned to the program
	 * @return int - service ID
	 */
	public int getSID() {
		return SID;
	}

	/**
	 * Returns the program ID assigned to the program
	 * @return int - program ID
	 */
	public int getPID() {
		return PID;
	}

	/**
	 * Returns the transport stream ID assigned to the program
	 * @return int - transport stream ID
	 */
	public int getTSID() {
		return TSID;
	}
	
	public int getQAM() {
		return qam;
	}
	
	public int getServiceType() {
		return serviceType;
	}
	
	final Vector getStreams() {
		return streams;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("ChannelNr: " + ChID + ", frequency: " + freq + "\n");
		sb.append("Program name: " + name + "\n");
		sb.append("Provider: " + provider + "\n");
		sb.append("TSID: " + TSID + "\n");
		sb.append("SID: " + SID + "\n");
		// Networks 0 and 3 print bandwidth, all others symbol rate. FEC and polarization print
		// only for 1 and 2, QAM only for 2.
		if (network == 0 || network == 3) sb.append("bandwidth: " + bandwidth + "\n");
		else sb.append("symbolrate: " + symbolrate + "\n");
		if (network == 1 || network == 2) {
			sb.append("FEC: " + FEC + "\n");
			sb.append("polarization: " + polarization + "\n");
		}
		if (network == 2) sb.append("QAM: " + qam + "\n");
		
		if (streams != null && streams.size() > 0) {
			for (int i=0; i<streams.size(); i++) {
				Stream str = (Stream)streams.get(i);
				sb.append("  " + str.getComponentTypeName());
				// A stream type of 0 or below prints no type name. The codes are MPEG-2 systems
				// stream types.
				if (str.streamType > 0) sb.append(" (" + 
					(str.streamType == 0x01 ? "ISO_IEC_11172_2_VIDEO" : 
						(str.streamType == 0x02 ? "ISO_IEC_13818_2_VIDEO" : 
							(str.streamType == 0x03 ? "ISO_IEC_11172_3_AUDIO" : 
								(str.streamType == 0x04 ? "ISO_IEC_13818_3_AUDIO" :
									(str.streamType == 0x05 ? "ISO_IEC_13818_1_PRIVATE_SECTION" : 
										(str.streamType == 0x06 ? "ISO_IEC_13818_1_PES" : 
											(str.streamType == 0x07 ? "ISO_IEC_13522_MHEG" : 
												(str.streamType == 0x08 ? "ANNEX_A_DSM_CC" : 
													(str.streamType == 0x09 ? "ITU_T_REC_H_222_1" : 
														(str.streamType == 0x0A ? "ISO_IEC_13818_6_TYPE_A" : 
															(str.streamType == 0x0B ? "ISO_IEC_13818_6_TYPE_B" : 
																(str.streamType == 0x0C ? "ISO_IEC_13818_6_TYPE_C" : 
																	(str.streamType == 0x0D ? "ISO_IEC_13818_6_TYPE_D" : 
																		(str.streamType == 0x0E ? "ISO_IEC_13818_1_AUXILIARY" : 
																			(str.streamType == 0x0F ? "ISO_IEC_13818_1_RESERVED" : 
																				(str.streamType == 0x10 ? "USER_PRIVATE" : 
																					(str.streamType == 0x80 ? "ISO_IEC_USER_PRIVATE" : 
																						(str.streamType == 0x81 ? "DOLBY_AC3_AUDIO" : "unknown")))))))))))))))))) + ")");
				sb.append(", PID: " + str.pid + "\n");
			}
		}
		
		return sb.toString();
	}

	/**
	 * This overloads rather than overrides Object.equals. Collections and hashing therefore still
	 * use identity. Two entries match on frequency, SID and TSID; name and provider are ignored.
	 */
	public boolean equals(BDAChannelInfo e) {
		if (getFrequency()==e.getFrequency()&&getSID()==e.getSID()&&getTSID()==e.getTSID()) return true;
		return false;
	}
	
	/**
	 * True for any two services carried in the same transport stream.
	 */
	public boolean equalBroadcast(BDAChannelInfo e) {
		if (getTSID()==e.getTSID()) return true;
		return false;
	}
	
	class Stream {
		int streamType, componentType, pid;
		
		// upper 16 bits carry the stream type, lower 16 bits the component type
		Stream(int ct, int pid) {
			// ct packs stream type above bit 16 and component type below. For example 0x00020001
			// gives stream type 2 and component 1 (Audio).
			this.componentType = ct &0xFFFF;
			this.streamType = ct >> 16;
			this.pid = pid;
		}
		
		final String getComponentTypeName() {
			switch (componentType) {
			  case -1:
				return "NotSet";
			  case 0:
				return "Video";
			  case 1:
				return "Audio";
			  case 2:
				return "Text";
			  case 3:
				return "Data";
			  case 4:
				return "Other";
			}
			return "unknown";
		}
	}
}
