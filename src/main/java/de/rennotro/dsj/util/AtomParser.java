/*
 * Finds and logs nested length-prefixed atoms in a file or in byte arrays. createForFile checks
 * the four-character code at byte 8 against ftypes and opens the file read-only. createForType
 * checks a given code but opens nothing, so only the byte-array and Atom-based methods work on
 * that parser. The file search reads top-level atoms in turn and passes each container's in-memory
 * payload to the Atom-based search, which recurses depth-first. Containers over 16 KB are searched
 * only in their first 16 KB, and other large payloads are not read. The dump methods log each atom
 * with its offsets, indenting children three spaces per level.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AtomParser {
	private File file;
	private RandomAccessFile raf;
	/**
	 * Compared ignoring case; each code is four characters, with trailing spaces where the code is
	 * shorter, as in "qt  ".
	 */
	public static String[] ftypes = {"3g2a", "3ge6", "3gg6", "3gp4", "3gp5", "3gp6", "3gr6", "3gs6", "3gm9", "3gh9", "CAEP", "CDes", "M4A ", "M4B ", "M4P ", "M4V ", "MPPI", "ROSS", "avc1", "caqv", "da0a", "da0b", "da1a", "da1b", "da2a", "da2b", "da3a", "da3b", "dmb1", "dv1a", "dv1b", "dv2a", "dv2b", "dv3a", "dv3b", "dvr1", "dvt1", "isc2", "iso2", "iso3", "iso4", "isom", "mj2s", "mjp2", "mp21", "mp41", "mp42", "mp71", "niko", "odcf", "opf2", "opx2", "pana", "qt  ", "sdv "};

	private AtomParser(String ftyp){}

	/**
	 * Opens the file read-only; after close or finalize releases it, the file-based methods throw
	 * NullPointerException.
	 */
	private AtomParser(String ftyp, File file) throws IOException{
		this.file = file;
		this.raf = new RandomAccessFile(this.file, "r");
	}

	public static AtomParser createForType(String fTypeAt04) throws DSJException{
		if(isKnownType(fTypeAt04))
			return new AtomParser(fTypeAt04);
		else
			throw new DSJException("AtomParser - undefined type: "+fTypeAt04, DSJException.E_UNDEFINED);
	}

	/**
	 * Reads the first 12 bytes and turns the int at byte 8 into a code, padding it with spaces to
	 * four characters so that codes like "qt  " can match.
	 */
	public static AtomParser createForFile(File file) throws IOException{
		FileInputStream fis = new FileInputStream(file);
		byte[] chkb = new byte[12];
		fis.read(chkb);
		fis.close();
		int tSize = DSJUtils.readInt(chkb, 8);
		String tm = DSJUtils.toFCC_BE(tSize);
			if(tm.length() < 4){
				for(int i = tm.length(); i < 4; i++)
					tm += " ";
			}
		if(isKnownType(tm))
			return new AtomParser(tm, file);
		else
			throw new DSJException("AtomParser - undefined type: "+tm, DSJException.E_UNDEFINED);
	}

	private static boolean isKnownType(String atom){
		for(int i = 0; i < ftypes.length; i++){
			if(atom.equalsIgnoreCase(ftypes[i])) return true;
		}
		return false;
	}

	public void close(){
		if(raf != null) try{ raf.close(); } catch(Exception e){}
		raf = null;
	}

	protected void finalize(){
		if(raf != null) try{ raf.close(); } catch(Exception e){}
		raf = null;
	}

	/**
	 * The 4 bytes before the found type code are taken as the size, and size - 8 bytes after the
	 * code are copied, none if the size is below 8. Returns null when the code is absent, lies
	 * before byte 4, or its size runs past the array.
	 */
	public Atom getAtom(String fourCC, byte[] data, int offset){
		int aPos = DSJUtils.findFCC(data, offset, fourCC, true);
		if(aPos < 4) return null;
		int aSize = DSJUtils.readInt(data, aPos - 4);
		if(aSize < 0 || aSize > data.length - (aPos - 4)) return null;
		byte[] d = new byte[Math.max(0, aSize - 8)];
		System.arraycopy(data, aPos + 4, d, 0, d.length);

		return new Atom(null, aPos, aSize, fourCC, d);
	}

	/**
	 * Scans atoms from offset until fourCC is found, checking each atom before descending into it;
	 * a top-level match keeps its file position as its offset.
	 */
	public Atom getAtom(String fourCC, int offset) throws Exception{
		if(this.raf == null) throw new NullPointerException();

		boolean done = false;
		int atomSize;
		int atomStart = offset;
		this.raf.seek(offset);

		// At end of file readBigEndianInt gives -1, so the size is negative and the loop ends.
		while(!done && (atomSize = readBigEndianInt(this.raf) - 8) >= 0){
			int type = readBigEndianInt(this.raf);
			byte[] data = null;
			// Atoms over 16 KB other than "free" are never read whole. For a container, the first
			// 16 KB is searched and the pointer is moved back so that skipBytes passes over the
			// full payload. A placeholder stands in as data.
			if(atomSize > 1024*16 && type != DSJUtils.subTypeFromFCC("free", true)){
				if(isContainerType(DSJUtils.toFCC_BE(type))){
					/* only the first 16 KB of a large container are searched */
					data = new byte[1024*16];
					this.raf.readFully(data);
					Atom a = getAtom(fourCC, new Atom(null, 0, data.length, type, data));
					if(a != null) return a;
					this.raf.seek(this.raf.getFilePointer() - data.length);
				}
				data = "data not read".getBytes();
				this.raf.skipBytes(atomSize);
			}else{
				// Stops if the declared size runs past the end of the file; the read loop is
				// needed because read may return fewer bytes than asked.
				if(atomSize > this.raf.length() - this.raf.getFilePointer()) break;
				data = new byte[atomSize];
				int dPos = 0;
				while(dPos < data.length){
					int read = this.raf.read(data, dPos, data.length-dPos);
					dPos += read;
				}
			}

			if(DSJUtils.toFCC_BE(type).equalsIgnoreCase(fourCC)){
				return new Atom(null, atomStart, atomSize + 8, type, data);
			}

			Atom atom = new Atom(null, atomStart, atomSize + 8, type, data);

			if(atom.isContainer()){
				Atom ca = getAtom(fourCC, atom);
				if(ca != null) return ca;
			}

			atomStart += atomSize + 8;
			if(atomStart >= this.file.length()) done = true;
		}
		return null;
	}

	/**
	 * Searches startAtom's payload depth-first in memory, checking each child before its own
	 * children; children over 16384 bytes follow the same 16 KB rule as the file search.
	 */
	public Atom getAtom(String fourCC, Atom startAtom){
		// Inside stsd these codes are found by a raw byte search of the payload rather than by
		// walking a child list.
		if(startAtom.getType() == DSJUtils.subTypeFromFCC("stsd", true)){
			boolean isDecompressor = (fourCC.equalsIgnoreCase("gama") || fourCC.equalsIgnoreCase("fiel") ||
									fourCC.equalsIgnoreCase("mjpt") || fourCC.equalsIgnoreCase("mjht") ||
									fourCC.equalsIgnoreCase("esds") || fourCC.equalsIgnoreCase("pasp") ||
									fourCC.equalsIgnoreCase("colr") || fourCC.equalsIgnoreCase("clap"));
			if(isDecompressor){
				int aPos = DSJUtils.findFCC_BE(startAtom.getData(), fourCC);
				if(aPos < 4) return null;
				int aSize = DSJUtils.readInt(startAtom.getData(), aPos - 4);
				if(aSize < 8 || aSize - 8 > startAtom.getData().length - (aPos + 4)) return null;
				byte[] d = new byte[aSize - 8];
				System.arraycopy(startAtom.getData(), aPos + 4, d, 0, aSize - 8);

				return new Atom(startAtom, aPos - 4, aSize - 8, DSJUtils.subTypeFromFCC(fourCC), d);
			}
		}
		int dOffset = 0;
		byte[] data = startAtom.getData();
		Atom atom;

		// Each step needs a full 8-byte header; a size field of 16 gives 8 payload bytes and moves
		// dOffset on by 16.
		while(dOffset <= data.length - 8){
			int atomSize = DSJUtils.readInt(data, dOffset) - 8;
			if(atomSize < 0) break;
			int type = DSJUtils.readInt(data, dOffset + 4);
			byte[] d = null;
			if(atomSize > 16384){
				if(isContainerType(DSJUtils.toFCC_BE(type))){
					/* only the first 16 KB of a large container are searched */
					d = new byte[Math.min(16384, data.length-(dOffset+8))];
					System.arraycopy(data, dOffset + 8, d, 0, d.length);
					Atom a = getAtom(fourCC, new Atom(startAtom, 0, d.length, type, d));
					if(a != null) return a;
				}
				d = "data not read".getBytes();
			}else{
				if(atomSize > data.length - (dOffset + 8)) break;
				d = new byte[atomSize];
				System.arraycopy(data, dOffset + 8, d, 0, atomSize);
			}

			atom = new Atom(startAtom, dOffset, atomSize + 8, type, d);

			// The type is compared before the bounds check below, so a matching atom over 16384
			// bytes is returned with placeholder data.
			if(DSJUtils.toFCC_BE(type).equalsIgnoreCase(fourCC)) return atom;

			if(atomSize > data.length - (dOffset + 8)) break;
			dOffset += atomSize + 8;

			if(atom.isContainer()){
				Atom ca = getAtom(fourCC, atom);
				if(ca != null) return ca;
			}
		}
		return null;
	}

	/**
	 * Expects the file pointer at the start of the file, as on a fresh parser, since atomStart
	 * counts from 0. Atoms over 64 KB other than "free" are skipped, and the children of
	 * containers are logged indented.
	 */
	public void dump() throws Exception{
		if(this.raf == null) throw new NullPointerException();

		boolean done = false;
		int atomSize;
		int atomStart = 0;

		while(!done && (atomSize = readBigEndianInt(this.raf) - 8) >= 0){
			int type = readBigEndianInt(this.raf);
			byte[] data = null;
			if(atomSize > 1024*64 && type != DSJUtils.subTypeFromFCC("free", true)){
				data = "    skip".getBytes();
				this.raf.skipBytes(atomSize);
			}else{
				if(atomSize > this.raf.length() - this.raf.getFilePointer()) break;
				data = new byte[atomSize];
				int dPos = 0;
				while(dPos < data.length){
					int read = this.raf.read(data, dPos, data.length - dPos);
					dPos += read;
				}
			}

            Atom cAtom = new Atom(null, atomStart, atomSize + 8, type, data);
			DSJUtils.logln(cAtom.toString());

            if(cAtom.isContainer()) dumpChildren(cAtom, 1);

			atomStart += atomSize + 8;
			if(atomStart >= this.file.length()) done = true;
		}
	}

	/**
	 * dataSize is the first atom's own size field, so the loop ends once dOffset passes that atom,
	 * logging only it and its children. Payloads over 64 KB or running past the array get a
	 * placeholder.
	 */
	public void dump(byte[] data, int offset) throws Exception{
        Atom cAtom = null;
		boolean done = false;
		int dOffset = offset;
		int dataSize = DSJUtils.readInt(data, offset);
		int atomSize;

		while(!done && dOffset >= 0 && dOffset <= data.length - 8 && (atomSize = DSJUtils.readInt(data, dOffset) - 8) >= 0){
			int type = DSJUtils.readInt(data, dOffset + 4);
			byte[] atomData = null;
			if(atomSize > 1024*64 || atomSize > data.length - (dOffset + 8)){
				atomData = "    skip".getBytes();
			}else{
				atomData = new byte[atomSize];
				System.arraycopy(data, dOffset + 8, atomData, 0, atomSize);
			}

            cAtom = new Atom(null, dOffset, atomSize + 8, type, atomData);
			DSJUtils.logln(cAtom.toString());

            if(cAtom.isContainer()) dumpChildren(cAtom, 1);
			if(atomSize > data.length - (dOffset + 8)) break;
			dOffset += atomSize + 8;

			if(dOffset >= offset + dataSize) done = true;
		}
	}

	public void dump(Atom atom){
       dumpChildren(atom, 0);
    }

    /**
     * offset holds a child's payload size, not a position. The position is advanced before
     * recursing, and a child whose size runs past the payload is logged and then ends the walk.
     */
    private void dumpChildren(Atom container, int level){
        int dOffset = 0;
        byte[] data = container.getData();

        Atom cAtom;

		while(dOffset <= data.length - 8){
			int offset = DSJUtils.readInt(data, dOffset) - 8;
			if(offset < 0) { break; }

			int type = DSJUtils.readInt(data, dOffset + 4);
			byte[] atomData = null;
			if(offset > 1024*64 || offset > data.length - (dOffset + 8)){
				atomData = "data not read".getBytes();
			}else{
				atomData = new byte[offset];
				System.arraycopy(data, dOffset + 8, atomData, 0, offset);
			}

            cAtom = new Atom(container, dOffset, offset + 8, type, atomData);
			for(int i = 0; i < level; i++) DSJUtils.log("   ");
			DSJUtils.logln(cAtom.toString());
			if(offset > data.length - (dOffset + 8)) break;
			dOffset += offset + 8;

			if(cAtom.isContainer()) dumpChildren(cAtom, level + 1);
		}
	}

	/**
	 * Combines four bytes, most significant first. A -1 from read at end of file fills the result
	 * with sign bits, giving -1; an IOException also gives -1.
	 */
	private static int readBigEndianInt(RandomAccessFile raf){
		try{
			int result = 0;
			for(int i = 0; i < 4; i++)
		    		result |= (raf.read() << 8 * (3 - i));
			return result;
		}catch(IOException ioe) {
            return -1;
        }
	}

	/**
	 * Same list as Atom.isContainer; it lets a large atom be judged by its type before any Atom
	 * exists for it.
	 */
	private static boolean isContainerType(String fCC){
		return (fCC.equalsIgnoreCase("moov") || fCC.equalsIgnoreCase("clip") || fCC.equalsIgnoreCase("dinf") || fCC.equalsIgnoreCase("edts") || fCC.equalsIgnoreCase("matt") || fCC.equalsIgnoreCase("mdia") || fCC.equalsIgnoreCase("minf") || fCC.equalsIgnoreCase("tapt") || fCC.equalsIgnoreCase("stbl") || fCC.equalsIgnoreCase("trak") || fCC.equalsIgnoreCase("udta") || fCC.equalsIgnoreCase("mvex") || fCC.equalsIgnoreCase("moof") || fCC.equalsIgnoreCase("traf") || fCC.equalsIgnoreCase("mfra") || fCC.equalsIgnoreCase("meta") || fCC.equalsIgnoreCase("ipro") || fCC.equalsIgnoreCase("sinf") || fCC.equalsIgnoreCase("iinf") || fCC.equalsIgnoreCase("ilst"));
	}
}
