/*
 * Base type for the optional services a filtergraph can host. The static create method picks a
 * concrete service by matching the start of a key string, stores that key and hands the service to
 * DSEnvironment for scheduled shutdown. The default initialize, shutdown, parameter and control
 * methods do nothing, and shutdown returns true. Listeners get integer property changes through
 * firePropertyChange, and isCompatible checks a handle against checksum using the key's last
 * group.
 */
package de.rennotro.dsj;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

public class DSJService {
    
    boolean ready;
    int handle;
    int serviceId;
    /**
     * Expected value of the sum that isCompatible computes from the key and a handle.
     */
    long checksum;
    /**
     * Created on the first addPropertyChangeListener call; until then firePropertyChange returns
     * at once.
     */
    private Vector listeners;
    
        // Parameter IDs
    public static final String PRS = "{8E0AAC36-B433-4a24-82BA-AE541983D8DA}";
    public static final String SRS = "{678A93D7-E520-4207-B895-5A2FC770D0DB}";
    
    public static final int PRS_FILE = 0;
    public static final int PRS_SRC_IP = 1;
    public static final int PRS_DEST_IP = 2;
    public static final int PRS_PUBLISH_IP = 3;
    public static final int PRS_RTSP_CLIENT_IP = 4;
    
    public static final int SRS_FILE = 0;
    public static final int SRS_DIR = 1;
    public static final int SRS_SUB = 2;
    
    public static final int PRS_IN = 0;
    public static final int PRS_OUT = 1;
    public static final int PRS_LOOPS = 3;
    
    public static final int SRS_TEXT_DUR = 1;
    
        /** RTSP protocol. */
    public final static int PRS_RTSP = 0;
    /** HTTP protocol. */
    public final static int PRS_HTTP = 1;
    
    public static final int SRS_SRC_INTERLACED = 0;
    public static final int SRS_ENABLE_SUBS = 1;
    
    static public final int CLOSED =  			1;
    
    /** general transport control */
    static public final int TRANSPORT = 0;
    
        // transport codes
    static public final int RUN    =    0x00;
    static public final int PAUSE  =    0x01;
    
    /**
     * Assigned only in create; isCompatible reads its last group.
     */
    private String key;
    
    DSJService() {
        
    }
    
    DSJService(DSFiltergraph g) throws DSJException {
        
    }
    
    /**
     * Any non-null graph with a negative ID is rejected first. The recording key also needs a
     * graph of type GRAPH, so passing null there throws. The replay key needs no graph. Any other
     * key returns null and nothing is scheduled.
     */
    static DSJService create(DSFiltergraph g, String key, int id) throws DSJException {
        if(g != null && g.getID() < 0) throw new DSJException("Invalid filtergraph", DSJException.E_INVALID_ARG);


        DSJService s = null;
        if(key.indexOf("{678A93D7-E520") != -1) {
            if(g == null || g.type != DSFiltergraph.GRAPH) throw new DSJException("Requested service only available with DSGraph instances", DSJException.E_INVALID_ARG);
            s = new RecordingService(g, id);
        } else if(key.indexOf("{8E0AAC36-B433") != -1) {
            s = new PcapReplayService();
        }
        // Only a service that was actually created gets its key and a scheduled shutdown.
        if(s != null) {
            s.key = key;
            DSEnvironment.scheduleServiceShutdown(s);
        }
        return s;
    }
    
   /**
    * Initializes the service - throws an Exception to denote failure.
    */  
    public void initialize() throws Exception {}
    
    
   /**
    * Shuts the service down. Returns true by default.
    */
    public boolean shutdown() throws Exception {
        return true;
    }
    
    
    public void setParameter_bool(int id, boolean value) {
        
    }
    
    public void setParameter_int(int id, int value) {
        
    }
    
    public void setParameter_String(int id, String value) {
        
    }
    
    public void controlService(int where, int code, int value) {
        
    }
    
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (listeners == null) {
            listeners = new Vector();
        }
        // A listener that is already registered is not added again, so it is notified once per
        // change.
        if (!listeners.contains(pcl)) {
            listeners.add(pcl);
        }
    }
    
    String getServiceName() {
        return "DSJService";
    }
    /**
     * The new value comes first here, but the event is built with the old value before the new
     * one.
     */
    final void firePropertyChange(int newV, int old, String type) {
        if(listeners ==  null) return;
        PropertyChangeEvent ev = new PropertyChangeEvent(this, type, new Integer(old), new Integer(newV));
        for (int i = 0; i < listeners.size(); i++) {
            PropertyChangeListener tmp = (PropertyChangeListener) listeners.get(i);
            tmp.propertyChange(ev);
        }
    }
    
    int getDelay() {
        return 15000;
    }
    
    final boolean isCompatible(int handle) {
        // Handle 0 never matches, whatever the checksum.
        if(handle == 0) return false;
        // value of the last group of the key, without the closing brace
        int ind = key.lastIndexOf("-");
        long check = (Long.valueOf(key.substring(ind+1, key.length()-1), 16)).longValue();
        int inv = ~handle;
        return ((check + ((long)handle << 32 | inv)) == checksum);
    }
}
