package de.rennotro.dsj.src;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpSegmentSource extends NetworkSource{
	String errorMessage;
	
	protected HttpSegmentSource() throws Exception{
		super();
	}
	
	protected int getNextSegment(){
		return -1;
	}
	
	protected void childSourceClosed(int rCode, String msg){
	}
	
	protected void downloadSegments(String[] segments, int nr){
		// the target directory is created from the first segment and reused for the following ones
		File destDir = null;
		// Each segment is fetched on its own, so a failed one is printed and the next is still
		// tried.
		for(int i = 0; i < nr; i++){
			try{
				int last = 0;
				byte[] buffer = new byte[1560];
				URL url = new URL(segments[i]);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				InputStream socketIn = connection.getInputStream();
				if(i == 0){
					// Directory name runs from the last "/" to the last "." of the first segment's
					// path, e.g. "/a/clip.ts" gives "clip"; without a later "." substring throws.
					destDir = new File(url.getPath().substring(url.getPath().lastIndexOf("/") + 1, url.getPath().lastIndexOf(".")));
					if(!destDir.exists())
						destDir.mkdirs();
				}
				// The file name keeps its leading "/" and is resolved against destDir.
				File file = new File(destDir, url.getPath().substring(url.getPath().lastIndexOf("/")));
				file.createNewFile();
				FileOutputStream fileOut = new FileOutputStream(file);
				// Reads until the stream reports -1 or a read fails.
				while(last != -1){
					try{
						if((last = socketIn.read(buffer)) >= 0){
							fileOut.write(buffer, 0, last);
							fileOut.flush();
						}
					} catch(IOException iex){
						iex.printStackTrace();
						last = -1;
					}
				}
				fileOut.close();
				socketIn.close();
				connection.disconnect();
			} catch(Exception ex){ex.printStackTrace();}
		}
	}
	
}
