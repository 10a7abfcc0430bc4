/*
 * Supplies the Unix commands and settings that AbstractNasManager uses: sudo mount -t cifs with
 * the credentials, sudo umount on the mount directory, and df. The constructor stores the URI,
 * protocol and credentials in inherited fields, and the mount directory is read from the base
 * class when the commands are built.
 */
package lannotor;

import java.net.URI;
import java.util.HashMap;

public class UnixNasManager extends AbstractNasManager implements INasManager {

	public UnixNasManager(URI nasUri, String userName, String password, FileSystemProtocol protocol) {
		super();
		this.nasUri = nasUri;
		this.protocol = protocol;
		this.options.put("username", userName);
		this.options.put("password", password);
		this.options.put("rw", "");
	}

	@Override
	protected String[] getMountCommand() {
		String[] cmd = {};
		switch (this.protocol) {
		case CIFS:
			// The credentials are passed inside one comma-separated -o argument, together with
			// uid=1000 and rw.
			cmd = new String[] { "sudo", "mount", "-t", "cifs", this.nasUri.toString(), "-o", String.format("username=%s,password=%s,uid=1000,rw",
					options.get("username"), options.get("password")), this.directory.getAbsolutePath() };
			break;

		}
		return cmd;
	}

	@Override
	protected URI getNasURI() {
		return nasUri;
	}

	@Override
	protected String getUnMountCommand() {
		// This is returned as one string, unlike the array form of the mount command.
		return String.format("sudo umount %s", this.directory.getAbsolutePath());
	}

	@Override
	protected String getDiskFreeCommand() {
		return "df";
	}

	@Override
	protected HashMap<String, String> getOptions() {
		return this.options;
	}

	@Override
	public String getMountPath() {
		
		return this.directory.getAbsolutePath();
	}

}
