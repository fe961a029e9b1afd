/*
 * Holds one digital broadcast channel's tuning and service identifiers, filled either in one step
 * from a name, a provider and an int array, or piece by piece through setAttribute key/value
 * calls. Integer identifiers start at -1 so that unset values can be told apart, and the network
 * code decides which physical fields apply and which are printed by toString. addStream collects
 * streams into a list that is only created on the first call.
 */
package de.rennotro.dsj;

import java.util.Vector;

public class BDAChannelInfo
{
	String name, provider;
	String descID;
	int SID = -1;
	int PID = -1;
	int TSID = -1;
	int NIT = -1;
	int FEC = 0x22;
	int ChID, freq;
	int network;
	int bandwidth, symbolrate, qam, polarization;
	private Vector streams;
	private int serviceType;
	
	BDAChannelInfo(){}
	
	BDAChannelInfo(int network){
		this.network = network;
	}
	
	/**
	 * info needs at least nine entries; index 5 is the bandwidth for network 0 and the symbol rate
	 * for networks 1 and 2, and any other network leaves these fields at 0.
	 */
	public BDAChannelInfo(String name, String provider, int[] info){
		this.name = name;
		this.provider = provider;
		ChID = info[0];
		freq = info[1];
		SID = info[2];
		TSID = info[3];
		FEC = info[4];
		
		network = info[8];
		
		switch(network){
		 case 0:
			bandwidth = info[5];	 
			break;
		 case 1:
			 symbolrate = info[5];
			 polarization = info[6];
			 qam = info[7];
			 break;
		 case 2:
			 symbolrate = info[5];
			 qam = info[7];
			 break;
		}
	}

	void setAttribute(String key, String value){
		// Drops any word before the first space, e.g. "7 Description.Name" becomes "
		// Description.Name", and trim then removes the leading space.
		if(key.indexOf(" ") > 0) {
			key = key.substring(key.indexOf(" "), key.length());
		}
		
		key = DSJUtils.a_3(key.trim());
		value = DSJUtils.a_3(value.trim());
		value = value.replace('?', ' ');

		if(key.equalsIgnoreCase("Description.ID")){
			descID = value;
			// Expects "NIT:TSID:SID", e.g. "1:2:3" gives NIT 1, TSID 2, SID 3; fewer parts or
			// non-numeric text throws.
			String[] ids = value.split(":");
			NIT = Integer.valueOf(ids[0]).intValue();
			TSID = Integer.valueOf(ids[1]).intValue();
			SID = Integer.valueOf(ids[2]).intValue();
		} else if(key.equalsIgnoreCase("Description.Name")){
			name = value;			
		} else if(key.equalsIgnoreCase("Provider.Name")){
			provider = value;
		} else if(key.equalsIgnoreCase("ID")){
			// "5,474000" gives channel 5 and frequency 474000.
			String[] ids = value.split(",");
			ChID = Integer.valueOf(ids[0]).intValue();
			freq = Integer.valueOf(ids[1]).intValue();
		} else if(key.equalsIgnoreCase("Provider.NetworkName")){
		} else if(key.equalsIgnoreCase("Description.ServiceType")){
			serviceType = Integer.parseInt(value);
		}
	}
	
	void addStream(int pid, int ptype, int enc){
		// The list is created lazily, so getStreams returns null until a stream has been added.
		if(streams == null) {
			streams = new Vector();
		}
		streams.add(new Stream(pid, ptype));
	}
	
	public String getProgramName(){
		return name;
	}
	
	public String getProvider(){
		return provider;
	}
	
	public int getChannelNumber(){
		return ChID;
	}
	
	public int getFrequency(){
		return freq;
	}
	
	public int getBandWidth(){
		return bandwidth;
	}
	
	public int getSID(){
		return SID;
	}
	
	public int getPID(){
		return PID;
	}

	public int getTSID(){
		return TSID;
	}

	public int getQAM(){
		return qam;
	}

	public int getServiceType(){
		return serviceType;
	}

	final Vector getStreams(){
		return streams;
	}
	
	public String toString(){
		StringBuffer s = new StringBuffer();
		s.append("ChannelNr: "+ChID+", frequency: "+freq+"\n");
		s.append("Program name: "+name+"\n");
		s.append("Provider: "+provider+"\n");
		s.append("TSID: "+TSID+"\n"); 
		s.append("SID: "+SID+"\n"); 
		// Network 0 or 3 prints the bandwidth and every other value prints the symbol rate; FEC
		// and polarization appear only for network 1.
		if(network==0||network==3)s.append("bandwidth: "+bandwidth+"\n");
		else
			s.append("symbolrate: "+symbolrate+"\n");
		if(network==1){
			s.append("FEC: "+FEC+"\n");
			s.append("polarization: "+polarization+"\n");
		}
		return s.toString();
	}

	final class Stream{
		int pid, type;
		
		Stream(int pid, int type){
			this.pid = pid;
			this.type = type;
		}
	}
}
