/*
 * Listens on a multicast group and port taken from a URL and keeps the latest announced session
 * description. The nested SapReceiver thread opens the socket, joins the group when the address is
 * multicast, and loops over received packets until stop sets the flag and closes the socket. The
 * closing makes the blocked receive throw, which the thread treats as a normal end. getSessionInfo
 * returns whatever the last parsed packet held, or null before any arrives.
 */
package de.rennotro.dsj.src;

import de.rennotro.dsj.DSJUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

final class SapListener {

    private String sessionInfo = null;
    private InetAddress group;
    private int port = 9875;
    private MulticastSocket socket;
    private boolean stopped;

    SapListener(String url) throws Exception {
        // A null URL or one of three characters or fewer keeps the default group and port.
        if (url == null || url.length() <= 3) {
            group = InetAddress.getByName("224.2.127.254");
        } else {
            group = InetAddress.getByName(DSJUtils.parseURL(url, 1, "224.2.127.254"));
            port = Integer.parseInt(DSJUtils.parseURL(url, 2, "9875"));
        }
    }

    final String getSessionInfo() {
        return sessionInfo;
    }

    final void stop() {
        stopped = true;
        try {
            socket.close();
        } catch (Exception ex) {
        }
    }

    final class SapReceiver extends Thread {

        public SapReceiver() {
        }

        public final void run() {
            try {
                socket = new MulticastSocket(port);
                if (group.isMulticastAddress()) socket.joinGroup(group);

                DatagramPacket p = new DatagramPacket(new byte[1516], 1516);

                while (!stopped) {
                    socket.receive(p);
                    DSJUtils.dump(6, "SAP receive", p.getData(), 0, p.getLength());
                    try {
                        String s = new String(p.getData(), 0, p.getLength());
                        // Only the text from "v=" onward is kept. A packet without it makes
                        // substring throw, which the inner catch drops, so the previous session
                        // info stays.
                        sessionInfo = s.substring(s.indexOf("v="));
                    } catch (Exception ex) {
                    }
                }
            } catch (Exception ex) {
                // The message text of the exception is checked for "closed", as after stop, and
                // the thread ends quietly. Other errors are logged.
                if (ex.toString().indexOf("closed") != -1) {
                    SapListener.this.stop();
                } else {
                    DSJUtils.logln(1, "SAPListener: " + ex.toString());
                }
            }
        }
    }
}
