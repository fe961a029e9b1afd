package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

import java.util.Vector;

/**
 * controller for a table of contents generator
 */
public class TOCGenerator extends DMOVideoEffect {
	
	private Vector entries;
	
	TOCGenerator(DSFilter filter, long ptr, DSMediaType type) {
		super(filter, ptr, type);
	}
	
	/**
	 * get table of contents
	 * The check "MFPKEY_TOCGENERATOR_TOCREADY" has to succeed before the table can be read.  
	 *  
	 * @throws DSJException
	 */
	public TOCEntry[] getTableOfContents() throws DSJException {
		checkNotReleased();
		// The TOCREADY parameter must be at least 1 before the native read.
		if(getParameter("MFPKEY_TOCGENERATOR_TOCREADY") < 1) {
			throw new DSJException("TOC not ready", -43);
		}
		// The list is replaced before each native read, because addEntry appends to it during
		// nativeGetTOC. Entries keep the order in which they arrive.
		entries = new Vector();
		int res;
		if((res = nativeGetTOC(nativePointer)) < 0) {
			throw new DSJException("failed to get TOC " + DSJException.hresultToHexString(res), res);			
		}
		TOCEntry[] toc = new TOCEntry[entries.size()];
		entries.copyInto(toc);
		return toc;
	}
	
	// called from native code while the TOC is collected; skips duplicate entries
	private void addEntry(String title, int b, int e, int tn) {
		// Duplicates are matched on start, end and thumbnail times only, so an entry with a
		// different title but equal times is still dropped. The first arrival wins.
		for(int i = 0; i < entries.size(); i++) {
			TOCEntry tmpE = (TOCEntry)entries.get(i);
			if(tmpE.getStartTime() == b &&
					tmpE.getEndTime() == e &&
					tmpE.getThumbnailTime() == tn) return;
		}
		entries.add(new TOCEntry(title, b, e, tn));
	}
	
	/**
	 * chapter-data
	 */
	public class TOCEntry {
		
		private String title;
		private int startTime, endTime, thumbnailTime; 
		
		TOCEntry(String title, int start, int end, int thumbNailTime) {
			this.title = title;
			this.startTime = start;
			this.endTime = end;
			this.thumbnailTime = thumbNailTime;
		}

		public String getTitle() {
			return title;
		}

		public int getStartTime() {
			return startTime;
		}

		public int getEndTime() {
			return endTime;
		}

		public int getThumbnailTime() {
			return thumbnailTime;
		}
		
		public String toString() {
			return "TOCEntry, title: " + title + ", startTime: " + startTime + ", endTime: " + endTime;
		}
	
	}
	
	
}
