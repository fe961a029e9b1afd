/*
 * Holds the tuning and identity data of one broadcast channel, filled either from a native int
 * array by the public constructor or from key/value text pairs passed to setAttribute, plus an
 * optional list of elementary streams added through addStream. SID, PID, TSID and NIT start at -1
 * until set. toString formats the values, choosing which tuning fields to print by the network
 * type. equals and equalBroadcast compare two channels by their identifiers.
 */
package de.rennotro.dsj;

import java.util.Vector;

/**
 * Contains the attributes of a receivable channel.
 */
public class BDAChannelInfo {
	String name, provider, descID;
	int network, SID = -1, PID = -1, TSID = -1, NIT = -1, FEC = 0x22, ChID, freq, bandwidth, symbolrate, qam, polarization;
	private int serviceType;
	private Vector streams;
	
	
	BDAChannelInfo(){}
		
	BDAChannelInfo(int network){
		this.network = network;
	}

	/**
	 * nativeData needs at least nine entries: 0 ChID, 1 freq, 2 SID, 3 TSID, 4 FEC, 5 bandwidth or
	 * symbol rate, 6 polarization, 7 QAM, 8 network type.
	 */
	public BDAChannelInfo(String name, String provider, int[] nativeData){
		this.name = name;
		this.provider = provider;
		ChID = nativeData[0];
		freq = nativeData[1];
		SID = nativeData[2];
		TSID = nativeData[3];
		FEC = nativeData[4];
		network = nativeData[8];
		// Network 0 reads only bandwidth, 1 reads symbol rate, polarization and QAM, 2 reads
		// symbol rate and QAM; any other value leaves these fields at 0.
		switch(network){
		case 0: {
			bandwidth = nativeData[5];
			break;
		}
		case 1: {
			symbolrate = nativeData[5];
			polarization = nativeData[6];
			qam = nativeData[7];
			break;
		}
		case 2: {
			symbolrate = nativeData[5];
			qam = nativeData[7];
		}
		default: break;
		}
	}

	void setAttribute(String key, String val) {
		// Only a space after the first character cuts the key, and the cut keeps the space, which
		// trim then removes; "3 Description.Name" becomes "Description.Name".
		if(key.indexOf(" ") > 0) key = key.substring(key.indexOf(" "), key.length());
		key = DSJUtils.normalize(key.trim());
		val = DSJUtils.normalize(val.trim());
		
		// Question marks in the value are stored as spaces in every field set below.
		String val2 = val.replace('?', ' ');
		
		if(key.equalsIgnoreCase("Description.ID")) {
			descID = val2;
			// The value must be "NIT:TSID:SID", e.g. "1:1025:28006" gives NIT 1, TSID 1025, SID
			// 28006; fewer parts or non-numeric parts throw.
			String[] tmp = val2.split(":");
			NIT = Integer.valueOf(tmp[0]).intValue();
			TSID = Integer.valueOf(tmp[1]).intValue();
			SID = Integer.valueOf(tmp[2]).intValue();
		}else if(key.equalsIgnoreCase("Description.Name")) {
			name = val2;
		}else if(key.equalsIgnoreCase("Provider.Name")) {
			this.provider = val2;
		}else if(key.equalsIgnoreCase("Provider.NetworkName")) {
			// ignored
		}else if(key.equalsIgnoreCase("Description.ServiceType")) {
			this.serviceType = Integer.parseInt(val2);
		}else if(key.equalsIgnoreCase("ID")) {
			// The value must be "channel,frequency", e.g. "5,562000" sets ChID 5 and freq 562000.
			String[] tmp = val2.split(",");
			ChID = Integer.valueOf(tmp[0]).intValue();
			freq = Integer.valueOf(tmp[1]).intValue();
		}
	}
	
	void addStream(int cat_info, int pid, int payloadType){
		// The stream list is created lazily, so getStreams returns null until the first stream is
		// added.
		if(streams == null) streams = new Vector();
		Stream stream = new Stream(cat_info, pid);
		streams.add(stream);
	}

	/**
	 * Returns the program name.
	 */
	public String getProgramName(){
		return name;
	}

	/**
	 * Returns the provider name.
	 */
	public String getProvider(){
		return provider;
	}

	/**
	 * Returns the channel number.
	 */
	public int getChannelNumber(){
		return ChID;
	}

	/**
	 * Returns the frequency.
	 */
	public int getFrequency(){
		return freq;
	}

	/**
	 * Returns the bandwidth.
	 */
	public int getBandWidth(){
		return bandwidth;
	}

	/**
	 * Returns the service ID number.
	 */
	public int getSID(){
		return SID;
	}

	/**
	 * Returns the PID.
	 */
	public int getPID(){
		return PID;
	}

	/**
	 * Returns the transport stream ID.
	 */
	public int getTSID(){
		return TSID;
	}

	public int getQAM() {
		return qam;
	}

	public int getServiceType(){
		return serviceType;
	}

	final Vector getStreams(){
		return streams;
	}

	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("ChannelNr: "+ ChID +", frequency: "+ freq + "\n");
		sb.append("Program name: "+ name + "\n");
		sb.append("Provider: "+ provider + "\n");
		sb.append("TSID: "+ TSID + "\n");
		sb.append("SID: "+ SID + "\n");
		// Network types 0 and 3 print bandwidth, all others symbol rate; FEC and polarization
		// print only for types 1 and 2, QAM only for 2.
		if( network == 0 || network == 3 )
			sb.append("bandwidth: "+ bandwidth + "\n");
		else	sb.append("symbolrate: "+ symbolrate + "\n");
		if( network == 1 || network == 2){
			sb.append("FEC: "+ FEC + "\n");
			sb.append("polarization: "+ polarization + "\n");
		}
		if(network == 2)  sb.append("QAM: "+ qam + "\n");
		if(streams != null && streams.size() > 0){
			for(int n = 0; n < streams.size(); n++){
				Stream str = (Stream)streams.get(n);
				sb.append("  "+str.categoryName());
				// Stream type 0 prints no type name; positive values map to a name, and unlisted
				// values print "unknown".
				if(str.streamType > 0){
					sb.append(" ("+
					(str.streamType == 1 ? "ISO_IEC_11172_2_VIDEO" :
					(str.streamType == 2 ? "ISO_IEC_13818_2_VIDEO" :
					(str.streamType == 3 ? "ISO_IEC_11172_3_AUDIO" :
					(str.streamType == 4 ? "ISO_IEC_13818_3_AUDIO" :
					(str.streamType == 5 ? "ISO_IEC_13818_1_PRIVATE_SECTION" :
					(str.streamType == 6 ? "ISO_IEC_13818_1_PES" :
					(str.streamType == 7 ? "ISO_IEC_13522_MHEG" :
					(str.streamType == 8 ? "ANNEX_A_DSM_CC" :
					(str.streamType == 9 ? "ITU_T_REC_H_222_1" :
					(str.streamType == 10 ? "ISO_IEC_13818_6_TYPE_A" :
					(str.streamType == 11 ? "ISO_IEC_13818_6_TYPE_B" :
					(str.streamType == 12 ? "ISO_IEC_13818_6_TYPE_C" :
					(str.streamType == 13 ? "ISO_IEC_13818_6_TYPE_D" :
					(str.streamType == 14 ? "ISO_IEC_13818_1_AUXILIARY" :
					(str.streamType == 15 ? "ISO_IEC_13818_1_RESERVED" :
					(str.streamType == 16 ? "USER_PRIVATE" :
					(str.streamType == 0x80 ? "ISO_IEC_USER_PRIVATE" :
					(str.streamType == 0x81 ? "DOLBY_AC3_AUDIO" :
					"unknown"))))))))))))))))))+")");
				}
				sb.append(", PID: "+str.pid + "\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Channels match when frequency, SID and TSID are all equal; name, provider and streams are
	 * not compared.
	 */
	public boolean equals(BDAChannelInfo obj){
		if(!(getFrequency() == obj.getFrequency()
			&& getSID() == obj.getSID()
			&& getTSID() == obj.getTSID())) return false;
		return true;
	}

	/**
	 * Matches on the transport stream ID alone, so different services of one transport stream
	 * count as equal.
	 */
	public boolean equalBroadcast(BDAChannelInfo obj){
		if(getTSID() != obj.getTSID()) return false;
		else return true;
	}

	class Stream{
		int category, streamType, pid;

		Stream(int cat_info, int pid){
			// The low 16 bits give the category and the bits above give the stream type;
			// 0x00030001 yields category 1 (Audio) and stream type 3.
			category = cat_info & 0xFFFF;
			streamType = cat_info >> 16;
			this.pid = pid;
		}

		final String categoryName(){
			switch(category){
			case 0: return "Video"; 
			case 1: return "Audio";
			case 2: return "Text";
			case 3: return "Data";
			case 4: return "Other";
			case -1: return "NotSet";
			default: return "unknown";
			}
		}
	}
}
