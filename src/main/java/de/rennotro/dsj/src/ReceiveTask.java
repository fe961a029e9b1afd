/*
 * Receives one datagram per run on the socket shared with MdnsBrowser, skips packets sent from
 * this host, parses DNS-format responses and hands an _http service's host and port to the
 * browser's listener. Each run schedules a fresh task to receive again unless the browser's
 * stopped flag is set, so receiving is a chain of one-shot tasks rather than a loop. The tasks
 * share the browser's receive buffer and its parseMode and stopped flags. Timeouts and index
 * errors continue the chain; any other exception ends it.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSJUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.TimerTask;

final class ReceiveTask extends TimerTask {

    private MdnsBrowser browser;

    ReceiveTask(MdnsBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void run() {
        try {
        	// Blocks for at most the 5000 ms socket timeout set by MdnsBrowser; a timeout lands in
        	// the SocketTimeoutException handler, which starts the next receive at once.
        	this.browser.socket.receive(this.browser.receivePacket);
            // Packets whose sender address equals this host's address, such as our own
            // looped-back query, are ignored, and the next receive waits a second.
            if(((InetSocketAddress)this.browser.receivePacket.getSocketAddress()).getAddress().getHostAddress().equals(InetAddress.getLocalHost().getHostAddress())) {
            	if (!this.browser.stopped) {
            		DSEnvironment.schedule(new ReceiveTask(this.browser), 1000, -1);
            	}
            	return;
            }
            // With parseMode off, the first question name is read and the packet is parsed only if
            // its first label contains "_http"; the other branch parses every packet without this
            // check.
            if (!this.browser.parseMode) {
                int offset = 0;
                // The receive buffer is reused, so only this packet's received bytes are copied.
                byte[] d = Arrays.copyOf(this.browser.receivePacket.getData(), this.browser.receivePacket.getLength());
                int l = d.length;

                // The six 16-bit header fields fill 12 bytes, so the first name starts at offset
                // 12, the same layout buildQuery writes.
                short transId = DSJUtils.readShort(d, offset);
                offset += 2;
                short flags = DSJUtils.readShort(d, offset);
                offset += 2;
                short questions = DSJUtils.readShort(d, offset);
                offset += 2;
                short answers = DSJUtils.readShort(d, offset);
                offset += 2;
                short authorities = DSJUtils.readShort(d, offset);
                offset += 2;
                short additionals = DSJUtils.readShort(d, offset);
                offset += 2;

                // A length byte pointing past the data makes new String throw an
                // IndexOutOfBoundsException, which is caught below and skips the packet.
                int len = d[offset++] & 0xff;
                String service = new String(d, offset, len);
                offset += len;
                len = d[offset++] & 0xff;
                String protocol = new String(d, offset, len);
                offset += len;
                len = d[offset++] & 0xff;
                String domain = new String(d, offset, len);
                offset += len;
                
                // For example, a reply echoing the question _http._tcp.local has first label
                // "_http" and is parsed.
                if (service.indexOf("_http") != -1) {
                	this.parseResponse(d, l);
                }
            } else {
                byte[] d = Arrays.copyOf(this.browser.receivePacket.getData(), this.browser.receivePacket.getLength());
                this.parseResponse(d, d.length);
            }
            if (!this.browser.stopped) {
            	DSEnvironment.schedule(new ReceiveTask(this.browser), 0, -1);
            }
        } catch(SocketTimeoutException ste) {
        	if (!this.browser.stopped) {
        		DSEnvironment.schedule(new ReceiveTask(this.browser), 0, -1);
        	}
        } catch(IndexOutOfBoundsException ioe) {
        	// truncated or malformed packet, skip it and keep receiving
        	this.browser.parseMode = false;
        	if (!this.browser.stopped) {
        		DSEnvironment.schedule(new ReceiveTask(this.browser), 0, -1);
        	}
        } catch(Exception ex) {
            if (ex.toString().indexOf("closed") == -1) 
                ex.printStackTrace();
        }
    }

    /**
     * Walks the answer records for the service label, then the additional records for an IPv4
     * address and an SRV port, and reports only when all three were found.
     */
    private void parseResponse(byte[] data, int length) {
        String s = "";
        String s2;
        String host = null;
        int port = -1;
        int offset = 0;
        short transId = DSJUtils.readShort(data, offset);
        offset += 2;
        // The flags are read as an int so the value can equal 0x8400, a response with the
        // authoritative-answer bit set and a zero result code.
        int flags = DSJUtils.readInt(data, offset, 2);
        // Cleared before the flag check, so parseMode is off even for packets that are skipped.
        this.browser.parseMode = false;
        
        // only authoritative responses are parsed
        if (flags != 0x8400) 
            return;
        offset += 2;
        short questions = DSJUtils.readShort(data, offset);
        offset += 2;
        short answers = DSJUtils.readShort(data, offset);
        offset += 2;
        short authorities = DSJUtils.readShort(data, offset);
        offset += 2;
        short additionals = DSJUtils.readShort(data, offset);
        offset += 2;

        int len;
        for(int i = 0; i < answers; i++) {
            // A name byte whose top bits are 11 starts a 2-byte compression pointer, which takes
            // the place of the whole name here.
            if ((data[offset] & 0xF0) == 0xC0) {
                offset += 2;
            } else {
                // Only for the first of several answers, one extra leading label or pointer is
                // skipped before the three labels.
                if (answers > 1 && i == 0) {
                    if ((data[offset] & 0xF0) == 0xC0) {
                        len = 2;
                    } else {
                        len = data[offset++] & 0xff;
                        new String(data, offset, len);
                    }
                    offset += len;
                }

                // This label is kept in s and checked for "_http" once all records have been read.
                if ((data[offset] & 0xF0) == 0xC0) {
                    len = 2;
                } else {
                    len = data[offset++] & 0xff;
                    s = new String(data, offset, len);
                }
                offset += len;

                if ((data[offset] & 0xF0) == 0xC0) {
                    len = 2;
                } else {
                    len = data[offset++] & 0xff;
                    new String(data, offset, len);
                }
                offset += len;

                if ((data[offset] & 0xF0) == 0xC0) {
                    len = 2;
                } else {
                    len = data[offset++] & 0xff;
                    new String(data, offset, len);
                }
                offset += len;
                // After the first answer's uncompressed name, one more byte is skipped: the zero
                // length that ends the name.
                if (i == 0) offset++;
            }
            
            // Fixed fields after each name: type, class, 4-byte TTL and the rdata length.
            short kind = DSJUtils.readShort(data, offset);
            offset += 2;
            short sclass = DSJUtils.readShort(data, offset);
            offset += 2;
            int ttl = DSJUtils.readInt(data, offset);
            offset += 4;
            short length2 = DSJUtils.readShort(data, offset);
            offset += 2;
            s2 = "";
            if (length2 > 3) {
                s2 = new String(data, offset, length2 - 2);
            }
            // The offset moves past the whole rdata whether or not it was turned into text for the
            // log.
            offset += length2;
            DSJUtils.logln(2, "type " + kind + ", cl " + sclass + ", ttl " + ttl + 
        			", data length " + length2 + ", " +  s2);
        }
        for(int i = 0; i < additionals; i++) {
            // Each additional record has its own try, so an error is printed and the loop
            // continues from the offset reached.
            try {
                DSJUtils.dump(data, offset, length);

                // Only the first additional record may begin with a plain label, which is skipped
                // along with a 2-byte pointer after it; the other records are assumed to start
                // with a 2-byte pointer.
                if ((i == 0) && ((data[offset] & 0xF0) != 0xC0)) {
                    len = data[offset++] & 0xff;
                    new String(data, offset, len);
                    offset += len + 2;
                } else
                    offset += 2;

                short kind = DSJUtils.readShort(data, offset);
                offset += 2;
                short cclass = DSJUtils.readShort(data, offset);
                offset += 2;
                int ttl = DSJUtils.readInt(data, offset);
                offset += 4;
                short length2 = DSJUtils.readShort(data, offset);
                offset += 2;

                // Type 0x0001 is an IPv4 A record and 0x001c an IPv6 AAAA record; an AAAA record
                // is only stepped over.
                if ((kind == 0x0001) || (kind == 0x001c)) {
                    s2 = new String(data, offset, length2);
                	if (kind == 0x0001) {
                		s2 = String.valueOf(data[offset++] & 0xff) + "." +
                			String.valueOf(data[offset++] & 0xff) + "." +
                			String.valueOf(data[offset++] & 0xff) + "." +
                			String.valueOf(data[offset++] & 0xff);
                		InetAddress lh = InetAddress.getLocalHost();
                		String host2 = lh.getHostAddress().toString();
                		if (lh.isLoopbackAddress() || host2.lastIndexOf(".") == -1 || s2.indexOf(host2.substring(0, host2.lastIndexOf("."))) != -1) 
                			host = s2;
                	} else offset += length2;
                } else if (kind == 0x0021) {
                    // SRV rdata holds priority, weight, port and target name; the first two are
                    // read and dropped.
                    DSJUtils.readShort(data, offset);
                    offset += 2;
                    DSJUtils.readShort(data, offset);
                    offset += 2;
                    port = DSJUtils.readInt(data, offset, 2);
                    DSJUtils.logln(2, "port " + port);
                    offset += 2;
                    if ((data[offset] & 0xF0) == 0xC0) {
                        offset += 2;
                    } else {
                        len = data[offset++] & 0xff;
                        new String(data, offset, len);
                        offset += len + 2;
                    }
                } else {
                    offset += length2;
                }
            } catch(Exception ex) {
            	ex.printStackTrace();
            }
        }
        // At most one report per packet; a later matching A record or SRV record overwrites host
        // or port.
        if ((s.indexOf("_http") != -1) & host != null & port > 0) {
        	DSJUtils.logln(2, "dns-sd: found _http service at " + host + ":" + port);
        	browser.listener.onServiceFound(host, port);
        }
    }
}
