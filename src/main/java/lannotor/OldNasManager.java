/*
 * Mounts a remote share onto a local directory by running the system mount command through sudo,
 * copies a file or a directory tree into it, and unmounts it again. The static factories build an
 * instance that holds the share URI, the protocol, the mount directory and an option map with the
 * credentials. mount, unmount and copyToNas each return a Status built from reachability, free
 * space, write access and an OperationStatus. The isMounted flag ties them together: mount sets it
 * only when df lists the mount directory, unmount keeps it only while df still lists it, and
 * copyToNas mounts and later unmounts around the copy when the share was not already mounted.
 */
package lannotor;

import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.HashMap;

import lannotor.model.Status;
import lannotor.model.Status.OperationStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class OldNasManager {

	/**
	 * InetAddress.isReachable reads this value as a timeout in milliseconds.
	 */
	private static final int DEFAULT_TIMEOUT = 10;
	private URI nasUri;
	/**
	 * The factories put "rw", "username" and "password" here, and mount copies the last two into
	 * the -o argument.
	 */
	private HashMap<String, String> options = new HashMap<String, String>();
	private FileSystemProtocol protocol;
	/**
	 * The local mount point is a fresh temporary directory from the URI constructor, or the path
	 * given to the mountPath factory; a successful unmount deletes it.
	 */
	private File directory = null;
	private boolean isMounted = false;

	public File getDirectory() {
		return directory;
	}

	/**
	 * This leaves nasUri, protocol and directory null. It is also the fallback for a malformed
	 * URI, and mount on such an instance returns FAILED_TO_REACH because isReachable returns false
	 * for a null URI.
	 */
	private OldNasManager() {

	}

	private OldNasManager(URI nasUri, FileSystemProtocol protocol) {
		this.protocol = protocol;
		this.nasUri = nasUri;
		// directory is still null from its initializer at this point, so every instance built this
		// way gets its own new temporary directory.
		if (directory == null)
			directory = createDirectory();
	}

	public enum FileSystemProtocol {
		CIFS("cifs");

		private final String protocol;

		private FileSystemProtocol(String text) {
			this.protocol = text;
		}

		@Override
		public String toString() {
			return protocol;
		}

	}

	/**
	 * A malformed URI yields an empty manager instead of an exception, so callers find out only
	 * when mount reports failure.
	 */
	private static OldNasManager createRawManager(String nasUri, FileSystemProtocol protocol) {
		OldNasManager manager = new OldNasManager();
		try {
			manager = new OldNasManager(new URI(nasUri), protocol);
			// This replaces the map from the field initializer, so each manager starts with only
			// the "rw" entry.
			manager.options = new HashMap<String, String>();
			manager.options.put("rw", "");

		} catch (URISyntaxException e) {
			manager = new OldNasManager();
		}
		return manager;
	}

	/**
	 * The mount directory, with any missing parents, is created before the URI is parsed, so it
	 * exists on disk even when a malformed URI makes this return an empty manager.
	 */
	private static OldNasManager createRawManager(String nasUri, FileSystemProtocol protocol, String mountPath) {
		OldNasManager manager = new OldNasManager();
		manager.directory = new File(mountPath);
		if (!manager.directory.exists())
			manager.directory.mkdirs();
		try {
			manager.nasUri = new URI(nasUri);
			manager.protocol = protocol;
			manager.options = new HashMap<String, String>();
			manager.options.put("rw", "");

		} catch (URISyntaxException e) {
			manager = new OldNasManager();
		}
		return manager;
	}

	/**
	 * The credentials are stored even in the empty manager that a malformed URI produces.
	 */
	public static OldNasManager createCifsManager(String nasUri, String userName, String password) {
		OldNasManager cifsManager = createRawManager(nasUri, FileSystemProtocol.CIFS);
		cifsManager.options.put("username", userName);
		cifsManager.options.put("password", password);
		return cifsManager;
	}

	public static OldNasManager createCifsManager(String nasUri, String userName, String password, String mountPath) {
		OldNasManager cifsManager = createRawManager(nasUri, FileSystemProtocol.CIFS, mountPath);
		cifsManager.options.put("username", userName);
		cifsManager.options.put("password", password);
		return cifsManager;
	}

	/**
	 * The share is counted as mounted only if a df line contains the mount directory's absolute
	 * path. A mount command that exits without that line leaves the status at OPERATION_FAILED and
	 * isMounted false.
	 */
	public Status mount() {
		Boolean isReachable = isReachable();
		OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;
		Long remainedSpace = null;
		Boolean isCopyAvailable = null;
		if (!isReachable) {
			operationStatus = OperationStatus.FAILED_TO_REACH;
			return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
		}
		String[] cmd = {};
		if (nasUri != null) {
			switch (protocol) {
			case CIFS:
				cmd = new String[] { "sudo", "mount", "-t", "cifs", nasUri.toString(), "-o", String.format("username=%s,password=%s,uid=1000,rw",
						options.get("username"), options.get("password")), directory.getAbsolutePath() };
				break;

			}

			// The directory is recreated because a successful unmount deletes it, so a later
			// remount still has a mount point.
			directory.mkdirs();
			Runtime run = Runtime.getRuntime();
			Process pr = null;
			try {
				pr = run.exec(cmd);
				// Waiting for mount to exit makes the free-space and write readings come after the
				// mount attempt, not during it.
				pr.waitFor();
				remainedSpace = this.directory.getFreeSpace();
				isCopyAvailable = this.directory.canWrite();
				pr = run.exec("df");
				pr.waitFor();

				InputStream stream = pr.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				String line = "";
				while ((line = reader.readLine()) != null) {
					// This is a plain substring test; for example /tmp/abc matches a df line
					// ending in /tmp/abc, and also one ending in /tmp/abc2.
					if (line.contains(this.directory.getAbsolutePath())) {
						operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
						this.isMounted = true;
						break;
					}
				}

			} catch (IOException e) {
				operationStatus = OperationStatus.FAILED_TO_MOUNT;
				operationStatus.setMessage(e.toString());
			} catch (InterruptedException e) {
				operationStatus = OperationStatus.FAILED_TO_MOUNT;
				operationStatus.setMessage(e.toString());
			}

		} else {
			operationStatus = OperationStatus.INVALID_URI;
		}
		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	/**
	 * This runs sudo umount on the mount point and echoes its standard output. It then treats any
	 * df line that still contains the path as failure. On success it deletes the mount directory
	 * and reports FAILED_TO_REMOVE_DIRECTORY if the directory remains. isReachable is never
	 * checked and stays null.
	 */
	public Status unmount() {

		Boolean isReachable = null;
		OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;
		long remainedSpace = 0;
		Boolean isCopyAvailable = null;
		// Only the in-memory flag is consulted, so a directory mounted by other means reports
		// IS_NOT_MOUNTED.
		if (!isMounted) {
			operationStatus = OperationStatus.IS_NOT_MOUNTED;
			return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
		}
		Runtime run = Runtime.getRuntime();
		String[] cmd = { "sudo", "umount", this.directory.getAbsolutePath() };

		Process pr = null;
		try {
			pr = run.exec(cmd);
			pr.waitFor();

			InputStream streamTmp = pr.getInputStream();
			BufferedReader readerTmp = new BufferedReader(new InputStreamReader(streamTmp));
			String lineTmp;
			while ((lineTmp = readerTmp.readLine()) != null) {
				System.out.println(lineTmp);
			}
			// These readings are taken before the directory is deleted below.
			remainedSpace = this.directory.getFreeSpace();
			isCopyAvailable = this.directory.canWrite();
			pr = run.exec("df");
			pr.waitFor();

			InputStream stream = pr.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			String line = "";
			operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
			while ((line = reader.readLine()) != null) {
				if (line.contains(this.directory.getAbsolutePath())) {
					operationStatus = OperationStatus.OPERATION_FAILED;
				}
			}
			// isMounted stays true only when df still lists the path.
			this.isMounted = operationStatus == OperationStatus.OPERATION_FAILED;
			if (operationStatus == OperationStatus.OPERATION_SUCCESSFUL) {
				FileUtils.deleteDirectory(directory);
				if (directory.exists())
					operationStatus = OperationStatus.FAILED_TO_REMOVE_DIRECTORY;
			}

		} catch (IOException e) {
			operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			operationStatus.setMessage(e.toString());
		} catch (InterruptedException e) {
			operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			operationStatus.setMessage(e.toString());
		}

		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	/**
	 * The copy is verified byte for byte for a single file, but only by the existence of the
	 * destination for a directory. Failure paths return before the unmount step, so a mount made
	 * here stays in place with isMounted true.
	 */
	public Status copyToNas(String srcPath, String dstPath) {

		// This stays false when the share was already mounted, because the reachability check is
		// skipped.
		Boolean isReachable = false;
		long remainedSpace = 0;
		Boolean isCopyAvailable = null;
		OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;
		boolean needsUnmount = !isMounted;
		if (!isMounted) {
			isReachable = isReachable();
			if (!isReachable) {
				operationStatus = OperationStatus.FAILED_TO_REACH;
				return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
			}
			Status mountStatus = mount();
			// The flag is tested instead of mountStatus, because mount sets isMounted only after
			// df confirms the mount.
			if (!isMounted) {
				operationStatus = OperationStatus.FAILED_TO_MOUNT;
				operationStatus.setMessage(mountStatus.toString());
				return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
			}

		}
		StringUtils.strip(dstPath, "/");
		try {
			File sourceFile = new File(srcPath);
			// dstPath is resolved under the mount directory; for example, "a/b.txt" becomes
			// <mount>/a/b.txt, and missing parents are created by the copy.
			File dstFile = new File(this.directory, dstPath);
			if (sourceFile.isDirectory()) {
				FileUtils.copyDirectory(sourceFile, dstFile);
			} else {
				FileUtils.copyFile(sourceFile, dstFile);
			}
			// && binds tighter than ||, so this fails when the destination is missing, or when the
			// source is a file whose contents differ.
			if (!dstFile.exists() || sourceFile.isFile() && !FileUtils.contentEquals(sourceFile, dstFile)) {
				operationStatus = OperationStatus.FAILED_TO_COPY;
				return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
			} else {
				operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
			}

		} catch (IOException e) {
			operationStatus = OperationStatus.FAILED_TO_COPY;
			operationStatus.setMessage(e.toString());
			return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);

		}
		// The successful status is replaced only when the unmount leaves isMounted true.
		if (needsUnmount) {
			unmount();
			if (isMounted) {
				operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			}
		}
		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	private File createDirectory() {
		return Files.createTempDir();
	}

	/**
	 * A null URI, an unknown host or an I/O error during the probe all give false.
	 */
	private boolean isReachable() {
		if (this.nasUri == null)
			return false;
		try {
			return InetAddress.getByName(nasUri.getHost()).isReachable(OldNasManager.DEFAULT_TIMEOUT);
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

	}

}
