/*
 * Reads ISO base media (MP4/QuickTime-style) files and byte buffers as trees of atoms, each an
 * 8-byte header (big-endian size including the header, then a four-character type) followed by its
 * payload. A parser is built from a file whose brand passes the ftypes check, or from a brand name
 * alone. Lookups go from the file walk into the recursive walk over an Atom's payload, and the
 * dump methods follow the same path. Payloads above a size limit are skipped or searched only in a
 * window, so large media data is never loaded.
 */
package de.rennotro.dsj.util;

import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSJUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class AtomParser {

	/**
	 * Brand codes accepted by the factory methods, compared case-insensitively, so "qt  " keeps
	 * its two trailing spaces to match a padded four-character code.
	 */
	public static String[] ftypes = {"3g2a", "3ge6", "3gg6", "3gp4", "3gp5", "3gp6", "3gr6", "3gs6", "3gm9", "3gh9",
		"CAEP", "CDes", "M4A ", "M4B ", "M4P ", "M4V ", "MPPI", "ROSS", "avc1", "caqv", "da0a", "da0b", "da1a", 
		"da1b", "da2a", "da2b", "da3a", "da3b", "dmb1", "dv1a", "dv1b", "dv2a", "dv2b", "dv3a", "dv3b", 
		"dvr1", "dvt1", "isc2", "iso2", "iso3", "iso4", "isom", "mj2s", "mjp2", "mp21", "mp41", "mp42", "mp71", 
		"niko", "odcf", "opf2", "opx2", "pana", "qt  ", "sdv "};

	private File file;
	private RandomAccessFile raf;
	
	/**
	 * Leaves raf and file null, so only the byte-array and Atom methods work on such a parser; the
	 * file-based getAtom and dump() throw NullPointerException.
	 */
	private AtomParser(String type) {		
	}
	
	private AtomParser(String type, File file) throws IOException {
		this.file = file;
		raf = new RandomAccessFile(file, "r");
	}
	
	public static AtomParser createForType(String type) throws DSJException {
		if (isValidType(type)) {
			return new AtomParser(type);
		} else throw new DSJException("AtomParser - undefined type: " + type, -5);
	}
	
	public static AtomParser createForFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		// Only the first 12 bytes are needed: size, "ftyp" and the major brand at offset 8.
		byte[] head = new byte[12]; fis.read(head); fis.close();
		String type = DSJUtils.toFCC_BE(DSJUtils.readInt(head, 8)); int pos;		
		// If the converted brand is shorter than four characters, it is padded with spaces so it
		// can still equal a list entry such as "qt  ".
		if (type.length() < 4) {for (pos = type.length(); pos < 4; pos++) type += " ";}
		if (isValidType(type)) {
			return new AtomParser(type, file);
		} else throw new DSJException("AtomParser - undefined type: " + type, -5);
	}

	private static boolean isValidType(String type) {
		for (int i = 0; i < ftypes.length; i++) if (type.equalsIgnoreCase(ftypes[i])) return true;
		return false;
	}
	
	public void close() {
		// Safe to call more than once, because raf is cleared after the first close and close
		// errors are ignored.
		if (raf != null) {try {raf.close();} catch (Exception e) {} raf = null;}
	}
	
	protected void finalize() {
		if (raf != null) {try {raf.close();} catch (Exception e) {} raf = null;}
	}
	
	/**
	 * Searches byte array for specified atom 
     * @param key target atom FourCC
     * @param src array containing raw atom data
     * @param datapos position to start the search at
     * @return Atom or null, if no such atom
	 */
	public Atom getAtom(String key, byte[] src, int datapos) {
		// loc is the offset of the type code, so the size field sits at loc-4 and the payload
		// starts at loc+4.
		int loc = DSJUtils.findFCC(src, datapos, key, true);
		if (loc < 4 || loc > src.length) return null;
		
		int size = DSJUtils.readInt(src, loc-4);
		// Rejects atoms whose declared size runs past the array; for example, a size of 20 at
		// loc-4 needs 20 bytes from there and yields a 12-byte payload.
		if (size < 0 || size > src.length - (loc-4)) return null;
				
		byte[] adata = new byte[Math.max(0, size - 8)];
		System.arraycopy(src, loc+4, adata, 0, adata.length);
		
		return new Atom(null, loc, size, key, adata);
	}

	/**
	 * Searches file for specified atom 
     * @param key target FourCC
     * @param stpos Stream position of atom (header) start
     * @return Atom or null, if no such atom
	 */
	public Atom getAtom(String key, int stpos) throws Exception{
		// Requires a parser built by createForFile.
		if (raf == null) throw new NullPointerException();
		raf.seek(stpos);
		
		boolean eof = false; byte[] adata; int asiz, apos = stpos;
		// asiz is the payload length; at end of file all four reads return -1, which gives -1, so
		// asiz is negative and the loop ends.
		while (!eof && (asiz = readBigEndianInt(raf) - 8) >= 0) {
			int atype = readBigEndianInt(raf);
			
			// Large non-"free" atoms are not read whole; a container is searched only in its first
			// 16384 payload bytes, so a 1,000,000-byte moov exposes just that window to the child
			// search.
			if (asiz > 16384 && atype != DSJUtils.subTypeFromFCC("free", true)) {
				if (isContainerType(DSJUtils.toFCC_BE(atype))) {
					adata = new byte[16384]; int rem = 16384; 
					raf.readFully(adata);
					Atom rv = getAtom(key, new Atom(null, 0, adata.length, atype, adata));
					if (rv != null) return rv;
					// Rewinds to the payload start so the skip below covers the whole payload, not
					// the payload minus the window.
					raf.seek(raf.getFilePointer() - 16384);
				} 
				// Placeholder payload for skipped atoms, so callers that get such an atom back
				// must not treat its data as real.
				adata = "data not read".getBytes();
				raf.skipBytes(asiz);
			} else {
				adata = new byte[asiz];
				int rem = adata.length; 
				raf.readFully(adata);
			}
			
			if (DSJUtils.toFCC_BE(atype).equalsIgnoreCase(key)) {
				return new Atom(null, apos, asiz+8, atype, adata);
			} 
		
			Atom current = new Atom(null, apos, asiz+8, atype, adata);
			if (current.isContainer()) {
				Atom rv = getAtom(key, current); 
				if (rv != null) return rv;
			}
							
			// apos tracks each header start independently of the file pointer and ends the walk
			// once it reaches the file length.
			eof = (apos += asiz+8) >= file.length();
		}
		return null;
	}

	/**
	 * Searches parent data payload for atom specified by key and uses
	 * parent's data length to validate atom size
     * @param key target FourCC
     * @param parent parent container atom
     * @return Atom or null, if no such atom
	 */
	public Atom getAtom(String key, Atom parent) {
		byte[] pdata, adata; int apos = 0, asiz; Atom current = null;
		
		// Inside stsd these atoms sit within sample entries rather than as direct children, so
		// they are found by a raw search for the key in the payload instead of the size-by-size
		// walk.
		if ((parent.getType() == DSJUtils.subTypeFromFCC("stsd", true)) && 
				(key.equalsIgnoreCase("gama") || key.equalsIgnoreCase("fiel") || key.equalsIgnoreCase("mjpt") || 
						key.equalsIgnoreCase("mjht") || key.equalsIgnoreCase("esds") || key.equalsIgnoreCase("pasp") ||
						key.equalsIgnoreCase("colr") || key.equalsIgnoreCase("clap"))) {
			apos = DSJUtils.findFCC_BE(parent.getData(), key);
			if (apos < 4 || apos > parent.getData().length) return null;
			asiz = DSJUtils.readInt(parent.getData(), apos-4);
			// Requires at least a full header and a payload that fits after the type code.
			if (asiz < 8 || asiz - 8 > parent.getData().length - (apos+4)) return null;
			pdata = new byte[asiz - 8 ];
			System.arraycopy(parent.getData(), apos+4, pdata, 0, asiz - 8);
			
			return new Atom(parent, apos-4, asiz - 8, DSJUtils.subTypeFromFCC(key), pdata);
		} 

		pdata = parent.getData(); 
		// The bounds check keeps a whole 8-byte header inside pdata; a size field below 8
		// (including 0) ends the walk.
		while (apos >= 0 && apos <= pdata.length - 8 && (asiz = DSJUtils.readInt(pdata, apos) - 8) >= 0) {
			int atype = DSJUtils.readInt(pdata, apos + 4);
			
			// As in the file walk, only the first 16384 bytes of a large container are searched,
			// and fewer if the parent's payload ends sooner.
			if (asiz > 16384) {
				if (isContainerType(DSJUtils.toFCC_BE(atype))) {
					byte[] pd = new byte[Math.min(16384, pdata.length - (apos + 8))];
					System.arraycopy(pdata, apos + 8, pd, 0, pd.length);
					Atom rv = getAtom(key, new Atom(parent, 0, pd.length, atype, pd));
					if (rv != null) return rv;
				} 
				adata = "data not read".getBytes();
			} else {
				// Stops at a truncated child instead of copying past the end of the parent.
				if (asiz > pdata.length - (apos + 8)) break;
				adata = new byte[asiz];
				System.arraycopy(pdata, apos + 8, adata, 0, asiz);			
			}
			current = new Atom(parent, apos, asiz + 8, atype, adata);
			if (DSJUtils.toFCC_BE(atype).equalsIgnoreCase(key)) return current;
		
			// Advanced before recursing so the sibling walk continues correctly if the child
			// search fails.
			apos += asiz+8;
			if (current.isContainer()) {
				Atom rv = getAtom(key, current);
				if (rv != null) return rv;
			}
		}
		return null;
	}
	
	public void dump() throws Exception {
		if (raf == null) throw new NullPointerException();
		
		boolean eof = false; byte[] adata; int asiz, apos = 0; 
		while (!eof && (asiz = readBigEndianInt(raf) - 8) >= 0) {
			int atype = readBigEndianInt(raf);
			
			// Same walk as the file lookup, but with a 65536-byte limit and logging every
			// top-level atom with its children indented.
			if (asiz > 65536 && atype != DSJUtils.subTypeFromFCC("free", true)) {
				adata = "    skip".getBytes();
				raf.skipBytes(asiz);
			} else {
				adata = new byte[asiz];
				int rem = adata.length; 
				raf.readFully(adata);				
			}
		
			Atom current = new Atom(null, apos, asiz + 8, atype, adata);
			DSJUtils.logln(current.toString());
			
			if (current.isContainer()) dumpChildren(current, 1);
			
			eof = (apos += asiz+8) >= file.length();
		}
	}

	public void dump(byte[] buf,  int off) throws Exception {
		// len is the size of the atom at off; after that first atom apos equals off+len, so only
		// that atom and its children are logged.
		boolean eof = false; byte[] adata; int asiz, apos = off, len = DSJUtils.readInt(buf, off); 
		while (!eof && apos >= 0 && apos <= buf.length - 8 && (asiz = DSJUtils.readInt(buf, apos) - 8) >= 0) {
			int atype = DSJUtils.readInt(buf, apos + 4);
			
			if (asiz > 65536 || asiz > buf.length - (apos + 8)) {
				adata = "    skip".getBytes();
			} else {
				adata = new byte[asiz];
				System.arraycopy(buf, apos + 8, adata, 0, asiz);			
			}
		
			Atom current = new Atom(null, apos, asiz + 8, atype, adata);
			DSJUtils.logln(current.toString());
			
			if (current.isContainer()) dumpChildren(current, 1);
			
			eof = (apos += asiz+8) >= off + len;
		}
	}

	public void dump(Atom parent) {dumpChildren(parent, 0);}
	
	private void dumpChildren(Atom parent, int level){
		int apos = 0, asiz; byte[] pdata = parent.getData(); byte[] adata; 
		while (apos >= 0 && apos <= pdata.length - 8 && (asiz = DSJUtils.readInt(pdata, apos) - 8) >= 0) {
			int atype = DSJUtils.readInt(pdata, apos + 4);
			
			// Oversized or truncated children are logged with a placeholder payload and not
			// descended into; their size still advances apos.
			if (asiz > 65536 || asiz > pdata.length - (apos + 8)) {
				adata = "data not read".getBytes();
			} else {
				adata = new byte[asiz];
				System.arraycopy(pdata, apos + 8, adata, 0, asiz);			
			}
		
			Atom current = new Atom(parent, apos, asiz + 8, atype, adata);
			// Three spaces of indentation per nesting level.
			for (int i = 0; i < level; i++) 
				DSJUtils.log("   ");
			
			DSJUtils.logln(current.toString());			
			apos += asiz+8;
			if (current.isContainer()) dumpChildren(current, level+1);
		}
	}
	
	
	private static int readBigEndianInt(RandomAccessFile raf) {
		try {
			int rv = 0;
			for (int i = 0; i < 4; i++) { 
				 // Assembles four bytes most-significant first; an IOException yields -1, which
				 // callers treat like end of data.
				 rv |= (raf.read() << (8 * (3 - i)));
			}
			return rv;
		} catch (IOException e) {}
		return -1;
	}
	
	/**
	 * Types whose oversized payloads are still searched in a window; this list is checked only in
	 * the large-atom branches, while recursion otherwise uses Atom.isContainer().
	 */
	private static boolean isContainerType(String type) {
		if (type.equalsIgnoreCase("moov") ||
				type.equalsIgnoreCase("clip") || 
				type.equalsIgnoreCase("dinf") || 
				type.equalsIgnoreCase("edts") || 
				type.equalsIgnoreCase("matt") || 
				type.equalsIgnoreCase("mdia") || 
				type.equalsIgnoreCase("minf") || 
				type.equalsIgnoreCase("tapt") || 
				type.equalsIgnoreCase("stbl") || 
								
				type.equalsIgnoreCase("trak") || 
				type.equalsIgnoreCase("udta") || 	
				type.equalsIgnoreCase("mvex") || 
				
				type.equalsIgnoreCase("moof") || 
				type.equalsIgnoreCase("traf") || 
				type.equalsIgnoreCase("mfra") || 
				
				type.equalsIgnoreCase("meta") || 	
				type.equalsIgnoreCase("ipro") || 	
				type.equalsIgnoreCase("sinf") || 	
				type.equalsIgnoreCase("iinf") || 
				type.equalsIgnoreCase("ilst")) return true;
		return false;
	}
}
