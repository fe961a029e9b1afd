/*
 * Represents one length-prefixed atom: a 32-bit type code, its four-character form, a size that
 * includes the 8-byte header, an offset into the parent's payload, and the payload bytes.
 * Container atoms are recognised by a fixed list of type codes and browsed lazily. getChildByIndex
 * and getNextChild step through the size fields in the payload, then hand the chosen position to
 * parseChild, which copies that child's payload into a new Atom linked back to this one.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

public class Atom {
	private Atom parent;
	private int offset;
	private int size;
	private int type;
	private String fourCC;
	private byte[] data;

	Atom(Atom parent, int offset, int size, int type, byte[] data){
		this.parent = parent;
		this.offset = offset;
		this.size = size;
		this.type = type;
		this.fourCC = DSJUtils.toFCC_BE(type);
		this.data = data;
	}

	Atom(Atom parent, int offset, int size, String fcc, byte[] data){
		this.parent = null;
		this.offset = offset;
		this.size = size;
		this.type = DSJUtils.subTypeFromFCC(fcc, true);
		this.fourCC = fcc;
		this.data = data;
	}

	/**
	 * Matches the type against a fixed list of container codes, ignoring case; both child
	 * accessors return null for any other type.
	 */
	public boolean isContainer(){
		return (fourCC.equalsIgnoreCase("moov") || fourCC.equalsIgnoreCase("clip") || fourCC.equalsIgnoreCase("dinf") || fourCC.equalsIgnoreCase("edts") || fourCC.equalsIgnoreCase("matt") || fourCC.equalsIgnoreCase("mdia") || fourCC.equalsIgnoreCase("minf") || fourCC.equalsIgnoreCase("tapt") || fourCC.equalsIgnoreCase("stbl") || fourCC.equalsIgnoreCase("trak") || fourCC.equalsIgnoreCase("udta") || fourCC.equalsIgnoreCase("mvex") || fourCC.equalsIgnoreCase("moof") || fourCC.equalsIgnoreCase("traf") || fourCC.equalsIgnoreCase("mfra") || fourCC.equalsIgnoreCase("meta") || fourCC.equalsIgnoreCase("ipro") || fourCC.equalsIgnoreCase("sinf") || fourCC.equalsIgnoreCase("iinf") || fourCC.equalsIgnoreCase("ilst"));
	}

    public Atom getParent(){
        return parent;
    }

	public int getSize(){
		return this.size;
	}

	public int getType(){
		return this.type;
	}

	public String getID(){
		return this.fourCC;
	}

	public byte[] getData(){
		return this.data;
	}

	/**
	 * Skips index children by adding each one's size field; for index 2 it skips two children and
	 * stops at the third one's start. Returns null on a size below 8, a size running past the
	 * payload, or a position at or after size - 8.
	 */
	public Atom getChildByIndex(int index){
		if(!isContainer()) return null;

		int arrayPos = 0;
		int cIndex = -1;

		while(++cIndex != index && arrayPos < this.size){
			if(arrayPos > this.data.length - 4) return null;
			int cSize = DSJUtils.readInt(this.data, arrayPos);
			if(cSize < 8 || cSize > this.data.length - arrayPos) return null;
			arrayPos += cSize;
		}

		if(arrayPos >= this.size - 8) {
            return null;
        }

		return parseChild(arrayPos);
	}

	/**
	 * Walks the children until the position passes lastChild.offset; with children of sizes 16 and
	 * 24 and lastChild at 0, the walk stops at 16 and parses the child there. A null lastChild
	 * gives the first child.
	 */
	public Atom getNextChild(Atom lastChild){
		if(!isContainer()) return null;

		if(lastChild == null) return parseChild(0);
		if(!lastChild.getParent().equals(this)) throw new DSJException("not a child", DSJException.E_INVALID_ARG);

		int arrayPos = 0;

		while(arrayPos <= lastChild.offset && arrayPos < this.size){
			if(arrayPos > this.data.length - 8) return null;
			int cSize = DSJUtils.readInt(this.data, arrayPos);
			if(cSize < 8 || cSize > this.data.length - arrayPos) return null;
			arrayPos += cSize;
		}

		if(arrayPos >= this.size - 8) {
            return null;
        }

		return parseChild(arrayPos);
	}

	/**
	 * Reads the size and type at offset and copies size - 8 payload bytes; returns null when the
	 * header or payload does not fit in this atom's data.
	 */
	private Atom parseChild(int offset){
		if(offset < 0 || offset > this.data.length - 8) return null;
		int dSize = DSJUtils.readInt(this.data, offset) - 8;
		int type = DSJUtils.readInt(this.data, offset + 4);

		if(dSize < 0 || dSize > this.data.length - (offset + 8)) return null;

		byte[] d = new byte[dSize];

		System.arraycopy(this.data, offset + 8, d, 0, dSize);

		return new Atom(this, offset, dSize + 8, type, d);
	}

    /**
     * Adds the offset of every ancestor; a child at 8 inside a parentless atom at 32 gives 40.
     */
    private int absoluteOffset(){
        Atom lastA = this;

        int cOffset = this.offset;

        Atom cA = getParent();

        while(cA != null){
            cOffset += cA.offset;
            cA = cA.getParent();
        }

        return cOffset;
    }

	public String toString(){
		return new StringBuffer().append(this.fourCC).append(", size: ").append(this.size).append(", (").append(this.offset).append(" : ").append(absoluteOffset()).append(")").toString();
	}
}
