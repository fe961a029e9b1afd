/*
 * Forwards MPEG transport stream packets over UDP, keeping only packets whose PID is in the list
 * reconfigure builds and packing seven 188-byte packets into each 1316-byte datagram. fill carries
 * a partly filled datagram from one sampleReceived call to the next, so a datagram can hold
 * packets of several samples.
 */
package de.rennotro.dsj.sink;

import de.rennotro.dsj.DSGraph;
import de.rennotro.dsj.DSJUtils;
import de.rennotro.dsj.JSampleBuffer;
import de.rennotro.dsj.util.MPEGProgram;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends the transport stream packets of the given programs (with PAT and PMTs) to a UDP address "host:port".
 */
public class TSNetworkSink {
	private DSGraph graph;
	private DatagramSocket socket = new DatagramSocket();
	private InetAddress host;
	private int port, flags, fill;
	private int[] pids;
	private byte[] out = new byte[1316];

	public TSNetworkSink(DSGraph graph, String address, MPEGProgram[] programs, int flags) throws Exception {
		this.graph = graph;
		reconfigure(address, programs, flags);
	}

	public synchronized void reconfigure(String address, MPEGProgram[] programs, int flags) throws Exception {
		String a = address.indexOf("//") < 0 ? address : address.substring(address.indexOf("//") + 2);
		host = InetAddress.getByName(a.substring(0, a.lastIndexOf(':')));
		port = Integer.parseInt(a.substring(a.lastIndexOf(':') + 1).replace("/", ""));
		this.flags = flags;
		// Null pids lets every packet pass.
		pids = null;
		if(programs == null) return;
		int n = 1;
		for(int i = 0; i < programs.length; i++) n += 1 + (programs[i].getStreams() == null ? 0 : programs[i].getStreams()[0].length);
		// Slot 0 stays 0, the PAT PID; then come each program's PMT PID and its stream PIDs.
		pids = new int[n];
		n = 1;
		for(int i = 0; i < programs.length; i++) {
			pids[n++] = programs[i].getPMT_PID();
			int[][] s = programs[i].getStreams();
			for(int k = 0; s != null && k < s[0].length; k++) pids[n++] = s[0][k];
		}
	}

	public synchronized void sampleReceived(JSampleBuffer sample) {
		byte[] d = sample.getSample();
		for(int i = 0; i + 188 <= sample.getSampleLength(); i += 188) {
			// Packets without the 0x47 sync byte are skipped; the PID is the low 13 bits of bytes
			// 1 and 2, and trailing bytes short of a full packet are ignored.
			if(d[i] != 0x47 || !wanted(((d[i+1] & 0x1f) << 8) | (d[i+2] & 0xff))) continue;
			System.arraycopy(d, i, out, fill, 188);
			fill += 188;
			if(fill == out.length) {
				try {
					socket.send(new DatagramPacket(out, fill, host, port));
				} catch(Exception e) {
					DSJUtils.logln(1, "TSNetworkSink: "+e.toString());
				}
				// Reset even after a failed send, so those seven packets are dropped.
				fill = 0;
			}
		}
	}

	private boolean wanted(int pid) {
		if(pids == null) return true;
		for(int i = 0; i < pids.length; i++) if(pids[i] == pid) return true;
		return false;
	}
}
