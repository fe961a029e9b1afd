/*
 * A BufferedImage whose pixels are copied in from raw frame memory, either a direct buffer it
 * allocates (mode 0) or a memory-mapped file or buffer (mode 1). readPixels copies the raw bytes
 * into d. At 24 and 32 bits d is the raster's own backing array, so the image changes in place,
 * and at lower depths it is a separate array. setFlags decides whether rows are copied in reverse
 * order and whether each row is mirrored, and it should be called before readPixels.
 */
package de.rennotro.dsj;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

final class MappedBufferedImage
    extends BufferedImage
{
    private WritableRaster r;
    /**
     * t is a one-pixel scratch area used by swapRowHalves, so its four bytes cover the largest
     * pixel.
     */
    private byte[] d; private byte[] t = new byte[4];
    private int stride, height, dsize, depth, smode, bpp;
    private int poffs = -1;
    private boolean swapW = false, swapH = false;
    
    private ByteBuffer buff; 
    private MappedByteBuffer mbuff;
    private RandomAccessFile f;
    private FileChannel fc;

    MappedBufferedImage(int width, int height, int depth) 
    {       
        super(width, height, (depth > 24 ? BufferedImage.TYPE_4BYTE_ABGR :
                                                                BufferedImage.TYPE_3BYTE_BGR));
        // For 640x480 at 24 bits, stride is 1920 and dsize is 921600 bytes, the same as the
        // capacity of the direct buffer.
        buff = ByteBuffer.allocateDirect((width*height*depth)/8);
        stride = (width*depth)/8;
        this.height = height;
        this.depth = depth;
        bpp = this.depth/8;
        dsize = width*height*bpp;
           
        swapW = this.depth >= 24;
        
        if(this.depth >= 24)
        {
	        // A BufferedImage has a single tile, its raster, so d ends up as the array that backs
	        // the image itself.
	        this.r = this.getWritableTile(width, height);
	        d = ((java.awt.image.DataBufferByte)r.getDataBuffer()).getData();
        }
        else
        	d = new byte[dsize];
        smode = 0;          
    }
    
    MappedBufferedImage(DSFiltergraph graph, RandomAccessFile mf,
                        int rawW, int rawH, int bpp)
                throws Exception 
    {   
        super( (int)graph.getMediaDimension().getWidth(),
                rawH, (bpp > 24 ? BufferedImage.TYPE_4BYTE_ABGR :
                                                        BufferedImage.TYPE_3BYTE_BGR));

        // When this output flag is set, the media width replaces the raw width given by the
        // caller.
        if((graph.getOutFlags() & 0x40000) != 0)
        	rawW = (int)graph.getMediaDimension().getWidth();
        
        f = mf;
        fc = f.getChannel();                
        int factor = 1;
        if(graph.type == DSFiltergraph.CAPTURE && rawW < 1024) factor = 9;
        // The read-only mapping covers one frame, or nine frames' worth for capture graphs
        // narrower than 1024 pixels.
        mbuff = fc.map(FileChannel.MapMode.READ_ONLY, 0, (rawW*rawH*bpp/8)*factor);
        stride = (rawW*bpp)/8;
        this.height = rawH;
        this.depth = bpp;
        this.bpp = this.depth/8;
        dsize = rawW*rawH*this.bpp;            
        swapW = this.depth >= 24;
        
        if(this.depth >= 24)
        {
	        this.r = this.getWritableTile(rawW, rawH);
	        d = ((java.awt.image.DataBufferByte)r.getDataBuffer()).getData();
        }
        else
        	d = new byte[dsize];

        smode = 1;
    }
    
    MappedBufferedImage(MappedByteBuffer mb, int width, int height, int bpp) throws Exception {
        
        super(width, height, bpp > 24 ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
       
        mbuff = mb;
        stride = (width*bpp)/8;
        this.height = height;
        this.depth = bpp;
        this.bpp = this.depth/8;
        dsize = width*height*this.bpp;
        swapW = this.depth >= 24;
        
        if(this.depth >= 24)
        {
	        this.r = this.getWritableTile(width, height);
	        d = ((java.awt.image.DataBufferByte)r.getDataBuffer()).getData();
        }
        else
        	d = new byte[dsize];

        smode = 1;
    }
    
    final MappedByteBuffer getMappedBuffer() { return mbuff; }
    
    final byte[] getPixels(){ return d; }
    
    public final int readPixels()  
    {  
        return readPixels(-1);

    }
    
    public final int readPixels(int fillLimit) 
    {   
    	if(smode == 0)
    	{
	        // A fill size that differs from dsize is only logged.
	        if(poffs == -1 && fillLimit != -1 && fillLimit != dsize)
	        {
	            DSJUtils.logln(5, "NIOImage - size mismatch: " + fillLimit + " - expected: " + dsize);
	            poffs = Math.round(fillLimit/(((float)height)*bpp)) - stride/bpp;
	            poffs *= bpp;
	        }

            try
            {
                int i,j;
                if(!swapW)
                {
	                buff.position(0);
	                if(depth >= 24)
	                	buff.get(d);
	                else
	                	buff.get(d,0,dsize);
                }
                else
                {
                    // copy rows in reverse order (bottom-up source)
                    i = dsize-stride; j = 0;
                    while(i >= 0)
                    {
                        // A position beyond the buffer's limit stops the copy, and a short read
                        // skips only that row, so a partly filled buffer leaves the remaining rows
                        // unchanged.
                        try{
                        	buff.position(i);
                        }catch(IllegalArgumentException iae){ break; }
                        try
                        {
                        	buff.get(d, j, stride);
                        }
                        catch(BufferUnderflowException bue){}
                        i -= stride;
                        j += stride;
                    }
                }
                // Channels are reordered only for 32-bit frames. 24-bit data is copied unchanged
                // into the BGR raster.
                if(depth == 32) reorderChannels();
            }catch(Exception e){ e.printStackTrace();}        
    	}
        else if (smode == 1)
        {	
            try
            {
                int i,j;
                if(!swapW)
                {
	                mbuff.position(0);
	                if(depth >= 24)
	                	mbuff.get(d);
	                else
	                	mbuff.get(d,0,dsize);
                }
                else
                {
                    // copy rows in reverse order (bottom-up source)
                    i = dsize-stride; j = 0;
                    while(i >= 0)
                    { 
                        mbuff.position(i); 
                        mbuff.get(d, j, stride);
                        i -= stride; j+= stride;
                    }             
                }
            	
                // Rows are mirrored only in mapped mode. Mode 0 ignores the flag.
                if(swapH) swapRowHalves();
                if(depth == 32) reorderChannels();
            }catch(Exception e) { e.printStackTrace(); }    
        }
        return 0;
    }
    
    private void reorderChannels()
    {
        byte tmp;
        for(int i = 0; i < dsize; i+=4)
        {
            tmp = (byte)(255-d[i+3]);
            d[i+3] = d[i+2];
            d[i+2] = d[i+1];
            d[i+1] = d[i];
            d[i] = tmp;
        }
    }
    
    // mirrors every row horizontally, pixel by pixel
    private void swapRowHalves()
    {
        int i, j, k, lim = stride>>1;
        for(j=0; j < height; j++)
        {
            k = j*stride;
            // With stride 12 and bpp 3, lim is 6, so pixel 0 swaps with pixel 3 and pixel 1 with
            // pixel 2.
            for(i=0; i < lim; i+=bpp)
            {
                System.arraycopy(d, k+i, t, 0, bpp);
                System.arraycopy(d, stride+k-bpp-i, d, k+i, bpp);
                System.arraycopy(t, 0, d, stride+k-bpp-i, bpp);
            }
        }
    }
    
    final void setFlags(int flags)
    {
        // Bit 2 turns on mirroring. A clear bit 1 means reversed row order at 24 bits and above,
        // and the meaning is inverted below 24 bits.
        swapH = (flags & 2) != 0;      
        swapW = (flags & 1) == 0;       
        if(depth < 24) { swapW = !swapW; }
    }
    
   final void release()
   {
       // In mode 0 the direct buffer is emptied and a collection is requested. In mapped mode the
       // channel and the file are closed, and failures are ignored.
       if(smode != 1) { 
    	   buff.clear();
    	   buff.limit(0);
    	   System.gc();
       }
       else
       {
    	   try {
    	   fc.close();
    	   }catch(Exception e){}
    	   try {
    	   f.close();
    	   }catch(Exception e){}
       }
   }
    
   final ByteBuffer getBuffer(){ return buff; } 
}
