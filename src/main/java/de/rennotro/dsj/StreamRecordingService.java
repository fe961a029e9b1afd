/*
 * Records the graph's source to a Matroska file through a JSink. The constructor derives a
 * timestamped file name. The setParameter calls adjust the name, the folder and the flags, and
 * initialize then opens the file, builds the sink and attaches it to every source filter. Pause
 * and run detach and reattach the sink, and shutdown detaches it and closes it.
 */
package de.rennotro.dsj;

import de.rennotro.dsj.sink.JSink;
import de.rennotro.dsj.src.Source;

final class StreamRecordingService 
    extends DSJService 
{
    private DSGraph g;
    private Source s;
    private JSink sink = null;
    private DSMediaType sampleType = new DSMediaType(DSMediaType.MT_TEXT, 0, 0);
    private String file = "";
    private String folder = ".";
    private boolean extFlag = false;
    private int samplePeriod = -1;
    /**
     * The pattern gives the suffix of the default name, as in <name>_yyyy_MM_dd_HH_mm_ss.mkv.
     */
    private static java.text.DateFormat diFormat =
        new java.text.SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    
    StreamRecordingService(DSFiltergraph g, int recFlags)
        throws DSJException 
    {
        super(g);
        this.g = (DSGraph)g;
        this.s = this.g.getSource();
       
        // handle carries the recording flags, which are passed unchanged to JSink.create, so flag
        // changes only take effect before initialize.
        handle = recFlags;

        if(s == null) throw new DSJException("Source not found", DSJException.E_POINTER);
        file = DSJUtils.parseURL(s.getPath(), 1, "")+"_"+diFormat.format(new java.util.Date())+".mkv";
        checksum = 99161256022235L;
    }
    
    public void initialize() throws Exception 
    {   
        DSMediaType[] ext = null;
        if(s.getSourceFilter(DSMediaType.MT_VIDEO) != null ||
            s.getSourceFilter(DSMediaType.MT_AUDIO) != null)
        {
        	DSMediaType type = s.getSourceFilter(DSMediaType.MT_VIDEO) == null ? null : s.getSourceFilter(DSMediaType.MT_VIDEO).getMediaType();
        	try
        	{
                // When there is no video filter, type is null and the resulting exception is
                // swallowed, so the interlace setting is dropped quietly.
                if(extFlag) type.setExtendedField(DSMediaType.VX_INTERLACE, 1);
        	}catch(Exception e){}
        	ext = new DSMediaType[2];
            ext[0] = type;
            // Audio is left out when flag bit 0x800 is set or when there is no audio filter.
            ext[1] = s.getSourceFilter(DSMediaType.MT_AUDIO) == null ||
            		 (handle & 0x800) != 0
            								? null : s.getSourceFilter(DSMediaType.MT_AUDIO).getMediaType();              
            // The file is opened here, so SRS_FILE and SRS_DIR must be set before initialize to
            // take effect.
            sink = JSink.create(13, g, new java.io.FileOutputStream(folder+"/"+file),
                                                                ext, handle);                	
        }
        else if(s.getSourceFilter(DSMediaType.MT_STREAM) != null)
        	sink = JSink.create(15, g, new java.io.FileOutputStream(folder+"/"+file),
                    new DSMediaType[]{s.getSourceFilter(DSMediaType.MT_STREAM).getMediaType()}, handle);                	
        
        // If no sink could be created, sink stays null and filters are given null. shutdown then
        // returns false.
        for(int i = 0; i < s.getSourceFilters().length; i++)
        {
            s.getSourceFilters()[i].setSink(sink);
        }

        DSJUtils.logln(4, "will record to "+folder+"/"+file);
        ready = true;
    }
    
    public boolean shutdown() 
    {
        if(!ready) return false;
        if(sink == null) return false;
        // Filters are detached before close, so they stop handing samples to a sink that is
        // closing.
        for(int i = 0; i < s.getSourceFilters().length; i++)
        {
            s.getSourceFilters()[i].setSink((JSink)null);
        }
        sink.close();
        DSJUtils.logln(4, "SRS - service closed");
        firePropertyChange(DSFiltergraph.SERVICE_EVENT, CLOSED, null);
        return true;
    }
    
    @Override
    public void setParameter_bool(int id, boolean value) 
    {
        switch(id)
        {
            case SRS_SRC_INTERLACED:
                extFlag = value;
                return;
            case SRS_ENABLE_SUBS:
                // Bit 1 is set whatever the value is, and nothing here clears it.
                handle = handle | 1;
            	return;
        }
    }
    
    @Override
    public void setParameter_int(int id, int value) 
    {
        switch(id)
        {
            case SRS_TEXT_DUR:
                samplePeriod = value;
            	return;
        }
    }
    
    @Override
    public void setParameter_String(int id, String value) 
    {
        switch(id)
        {
            case SRS_FILE:   
                file = value;
                return;
            case SRS_DIR:           
                folder = value;
                try{
                    if(!new java.io.File(folder).exists()) new java.io.File(folder).mkdirs();
                }catch(Exception e){}
                return;
            case SRS_SUB:
            	// The subtitle text becomes a text sample, using the platform's default charset,
            	// with a duration of samplePeriod (-1 unless SRS_TEXT_DUR was set). It needs a
            	// sink, so it only works after a successful initialize.
            	JSampleBuffer mb = new JSampleBuffer(sampleType, value.getBytes());
            	mb.setSampleTime(samplePeriod);
                sink.sampleReceived(mb);
                return;
        }
    }
    
    @Override
    public void controlService(int command, int p1, int p2)
    {
        switch(command)
        {
            case TRANSPORT:
                if(p1 == PAUSE)
                {
                    for(int i = 0; i < s.getSourceFilters().length; i++)
                        s.getSourceFilters()[i].setSink((JSink)null);
                    
                    sink.setSinkOption(4097, -1);
                }
                else if(p1 == RUN)
                {
                    sink.setSinkOption(4096, -1);
                    for(int i = 0; i < s.getSourceFilters().length; i++)
                        s.getSourceFilters()[i].setSink(sink);
                }
                return;
        }
    }
    
    @Override
    String getServiceName() {
        return "StreamRecordingService";
    }
}
