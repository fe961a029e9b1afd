/*
 * Copies one packet into a reusable byte array that grows when needed; only the first getLength
 * bytes of getData are valid.
 */
package de.rennotro.dsj.src.rtp;

final class PacketBuffer {

	private byte[] data;
	private int length;

	PacketBuffer(int len){
		data = new byte[500];
	}

	final void fill(byte[] b, int start, int end){
		length = end - start;
		try{				
			System.arraycopy(b, start, data, 0, end-start);
		}catch(Exception e){
			// The new size is max(length, double the old size), so a 700-byte packet into 500
			// bytes gives 1000.
			data = new byte[length > data.length<<1 ? length : data.length<<1];
			System.arraycopy(b, start, data, 0, length);
		}
	}

	final byte[] getData(){
		return data;
	}

	final int getLength(){
		return length;
	}
}
