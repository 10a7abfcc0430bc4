/*
 * Resolves the host of a share URI taken from the nas.uri system property, or a built-in default,
 * prints its name, address and path, and then probes it twice with 3000 ms reachability checks.
 */
package lannotor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class Test2 {

	public static void main(String[] args) throws IOException, InterruptedException, URISyntaxException {
		URI uri=new URI(System.getProperty("nas.uri", "//192.168.169.170/nas2"));
		InetAddress address = InetAddress.getByName(uri.getHost());
		System.out.println("Name: "+address.getHostName());
		System.out.println("Addr: "+address.getHostAddress());
		System.out.println("Addr: "+uri.getPath());
		// The first probe resolves the host again, and the second reuses the address resolved
		// above.
		System.out.println("Reach: "+InetAddress.getByName(uri.getHost()).isReachable(3000));
		System.out.println("Reach: "+address.isReachable(3000));

	}

}
