/*
 * Reads a table of contents from the underlying COM video effect and returns it as an array of
 * entries. getTableOfContents first checks that the object is valid and that the TOC-ready
 * parameter is set. It then calls the native reader, which hands each entry back through addEntry
 * into the shared entries Vector. Any entry whose start, end and thumbnail times repeat an earlier
 * entry is dropped.
 */
package de.rennotro.dsj.com;

import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSJException;
import de.rennotro.dsj.DSMediaType;

import java.util.Vector;

/**
 * Video effect that produces a table of contents for the stream it processes.
 */
public class TOCGenerator extends DMOVideoEffect {

	/**
	 * Collects entries during one getTableOfContents call and is replaced at the start of each
	 * call.
	 */
	private Vector entries;

	TOCGenerator (DSFilter filter, long comID, DSMediaType mt) {
	 
		super(filter, comID, mt);
		
	}

	public TOCEntry[] getTableOfContents() throws DSJException {
		
		checkValid();
		
		// A ready value below 1, such as 0, fails with code -43 before any native call.
		if(getParameter("MFPKEY_TOCGENERATOR_TOCREADY") < 1) throw new DSJException("TOC not ready", -43);
		
		// Must exist before the native call, because addEntry reads and appends to it.
		entries = new Vector();
		int result = 0;
		// A negative native result is a failure and is reported as a hex string; zero or a
		// positive value counts as success.
		if((result = nativeGetTOC(comPointer)) < 0) throw new DSJException("failed to get TOC "+DSJException.hresultToHexString(result), result);
			
		TOCEntry[] toc = new TOCEntry [entries.size()];
		entries.copyInto(toc);
		
		return toc;
	
	}
	
	/* called from native code while the TOC is read, skips duplicate entries */
	private void addEntry(String title, int start, int end, int thumb) {
		
		for(int i = 0; i < entries.size(); i++) {
			TOCEntry en = (TOCEntry) entries.get(i);
			// The title is ignored here, so two entries with equal times but different titles keep
			// only the first.
			if(en.startTime == start && en.endTime == end && en.thumbnailTime == thumb) return;
		}
		
		entries.add(new TOCEntry(title, start, end, thumb));
		
	}

	/**
	 * A single entry of the table of contents.
	 */
	public class TOCEntry {
		
		private String title;
		private int startTime;
		private int endTime;
		private int thumbnailTime;
		
		TOCEntry(String title, int startTime, int endTime, int thumbnailTime) {
		
			this.title = title;
			this.startTime = startTime;
			this.endTime = endTime;
			this.thumbnailTime = thumbnailTime;
		}
		
		public String getTitle() {return title;}
		public int getStartTime() {return startTime;}
		public int getEndTime() {return endTime;}
		public int getThumbnailTime() {return thumbnailTime;}

		@Override
		public String toString() {return "TOCEntry, title: "+title+", startTime: "+startTime+", endTime: "+endTime;}
		
	}

}
