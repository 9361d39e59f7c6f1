// Replacement for oscP5's netP5.NetInfo (not served): only lan(), which the sketch calls.
package netP5;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetInfo {

	/** This machine's LAN address as text; the loopback address when it has none, never null. */
	public static String lan() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress a : Collections.list(ni.getInetAddresses())) {
					if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "127.0.0.1";
	}
}
