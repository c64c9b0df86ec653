package app.stream;

import java.net.NetworkInterface;
import java.net.SocketException;

public abstract class NetworkUtils
{
	/**
	 * The interface's hardware address as upper-case hex pairs joined by colons, "" when there is none.
	 */
	public static String getMacAddress(String interfaceName)
	{
		NetworkInterface ni;
		byte[] mac;
		StringBuilder sb;
		
		try {
			ni = NetworkInterface.getByName(interfaceName);
			mac = ni == null ? null : ni.getHardwareAddress();
		}
		catch (SocketException e) {
			AppLog.logError(e);
			mac = null;
		}
		sb = new StringBuilder();
		if (mac != null) {
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(":");
				}
				sb.append(String.format("%02X", b));
			}
		}
		return sb.toString();
	}
}
