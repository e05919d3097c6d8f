package mp3tag.userAnalyzer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.StringJoiner;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Gives the usage data senders the property handler and the machine's hardware address.
 */
public abstract class AbstractMacAnalyzer {
    protected static IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * The hardware address of the first up, non-loopback interface that has one, as hex pairs joined
     * by "-"; empty when there is none.
     */
    public static String getMacAddress() throws SocketException {
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            final byte[] mac = networkInterface.getHardwareAddress();
            if (networkInterface.isUp() && !networkInterface.isLoopback() && mac != null && mac.length > 0) {
                final StringJoiner joiner = new StringJoiner("-");
                for (byte b : mac) {
                    joiner.add(String.format("%02X", b));
                }
                return joiner.toString();
            }
        }
        return "";
    }
}
