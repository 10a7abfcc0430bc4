/*
 * Copies a local path to a CIFS share through the NasManager factory without explicit mount or
 * unmount calls, printing the resulting status; nas.uri and nas.src override defaults.
 */
package tv.telvaza.example;

import java.net.URISyntaxException;

import lannotor.FileSystemProtocol;
import lannotor.INasManager;
import lannotor.NasManager;

public class CIFSNasExample2 {

	public static void main(String[] args) throws InterruptedException {
		INasManager manager;
		try {
			manager = NasManager.createManager(System.getProperty("nas.uri", "//192.168.169.170/nas2"),
					"nas_user", "<PASSWORD>",FileSystemProtocol.CIFS);
			System.out.println(manager.copyToNas(System.getProperty("nas.src", "D:\\Software"), "/12345")
					.getOperationStatus());
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

}
