/*
 * Maps a share on Windows with net use *, which picks a free drive letter. A StreamGrabber reads
 * the letter from the command output and keeps it in mountedDirectory and mountedFile. mount
 * counts the share as mounted only when the drive has at least 100000000 bytes free and is
 * writable. unMount counts it as gone only when the drive then shows zero free space and no write
 * access. copyToNas mounts on demand, copies and verifies, then unmounts only a mount it made
 * itself. isMounted is the state shared by these calls.
 */
package lannotor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;

import lannotor.model.Status;
import lannotor.model.Status.OperationStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class WindowsNasManager implements INasManager {
	/**
	 * This must stay a compile-time constant because StreamGrabber uses it as a switch case label.
	 */
	public static final String DRIVE = "Drive";
	/**
	 * InetAddress.isReachable reads this as milliseconds.
	 */
	private final int DEFAULT_TIMEOUT = 3000;
	private File mountedFile;
	private boolean isMounted;
	private HashMap<String, String> options = new HashMap<String, String>();
	private FileSystemProtocol protocol;
	private URI nasUri;
	/**
	 * This holds a drive string such as "Z:" parsed from the net use output, or null when no
	 * output line contained the keyword.
	 */
	private String mountedDirectory;

	public WindowsNasManager(URI nasUri, String userName, String password, FileSystemProtocol protocol) {
		this.nasUri = nasUri;
		this.protocol = protocol;
		this.options.put("username", userName);
		this.options.put("password", password);
	}

	@Override
	public Status unMount() {
		long remainedSpace = 0;
		Boolean isReachable = false;
		Boolean isCopyAvailable = false;
		if (!isMounted) {
			return notMountedStatus(remainedSpace, isReachable, isCopyAvailable);
		}
		OperationStatus operationStatus;
		try {
			runUnMountCommand();
			// After the delete, the drive root should report 0 free bytes and no write access, and
			// the check that follows relies on that.
			remainedSpace = this.mountedFile.getFreeSpace();
			isCopyAvailable = this.mountedFile.canWrite();
			operationStatus = checkMountedFileSpaceAndWriteAbilityAfterUnMount(remainedSpace, isCopyAvailable);
			this.isMounted = operationStatus == OperationStatus.OPERATION_FAILED;
		} catch (IOException e) {
			operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			operationStatus.setMessage(e.toString());
		} catch (InterruptedException e) {
			operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			operationStatus.setMessage(e.toString());
		}

		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	private Status notMountedStatus(long remainedSpace, Boolean isReachable, Boolean isCopyAvailable) {
		return new Status(isReachable, isCopyAvailable, remainedSpace, OperationStatus.IS_NOT_MOUNTED);
	}

	/**
	 * Standard output is read only after the process exits, and it is printed unchanged.
	 */
	private void runUnMountCommand() throws IOException, InterruptedException {
		Runtime run = Runtime.getRuntime();
		String cmd = getUnMountCommand();
		Process pr = run.exec(cmd);
		pr.waitFor();

		InputStream streamTmp = pr.getInputStream();
		BufferedReader readerTmp = new BufferedReader(new InputStreamReader(streamTmp));
		String lineTmp;
		while ((lineTmp = readerTmp.readLine()) != null) {
			System.out.println(lineTmp);
		}
	}

	@Override
	public Status copyToNas(String srcPath, String dstPath) {
		Boolean isReachable = false;

		Boolean isCopyAvailable = false;
		OperationStatus operationStatus;

		// This is computed before mount runs, so only a mount made in this call is undone at the
		// end.
		Boolean needsUnMount = !isMounted;
		long remainedSpace = 0;

		if (!isMounted) {
			// The result is only recorded in the status; mount repeats the check itself, and its
			// status carries the failure reason.
			isReachable = isReachable(nasUri);
			Status mountStatus = mount();
			if (!isMounted) {
				return mountFailureStatus(isReachable, isCopyAvailable, remainedSpace, mountStatus);
			}
			needsUnMount = true;
		}
		StringUtils.strip(dstPath, File.pathSeparator);
		try {
			File sourceFile = new File(srcPath);
			File dstFile = new File(this.mountedFile, dstPath);
			doCopy(sourceFile, dstFile);
			if (!dstFile.exists() || sourceFile.isFile() && !FileUtils.contentEquals(sourceFile, dstFile)) {
				// A verification failure carries a null message, while an I/O failure below
				// carries the exception message.
				return failedToCopyStatus(isReachable, isCopyAvailable, remainedSpace, null);
			} else {
				operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
			}
		} catch (IOException e) {
			return failedToCopyStatus(isReachable, isCopyAvailable, remainedSpace, e.getMessage());
		}
		if (needsUnMount) {
			unMount();
			if (isMounted) {
				operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
			}
		}
		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	private Status failedToCopyStatus(Boolean isReachable, Boolean isCopyAvailable, long remainedSpace, String msg) {
		OperationStatus operationStatus = OperationStatus.FAILED_TO_COPY;
		operationStatus.setMessage(msg);
		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	private Status mountFailureStatus(Boolean isReachable, Boolean isCopyAvailable, long remainedSpace, Status mountStatus) {
		OperationStatus operationStatus = OperationStatus.FAILED_TO_MOUNT;
		operationStatus.setMessage(mountStatus.toString());
		return new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
	}

	@Override
	public Status mount() {
		Boolean isReachable = isReachable(nasUri);
		Long remainedSpace = null;
		Boolean isCopyAvailable = null;
		if (!isReachable) {
			return reachabilityFailureStatus(isReachable, remainedSpace, isCopyAvailable);
		}
		OperationStatus operationStatus;
		if (nasUri != null) {
			try {
				runMountCommandAndGetMountedDirectory();
				// A null mountedDirectory makes new File throw NullPointerException, which the two
				// handlers below do not catch.
				mountedFile = new File(this.mountedDirectory);
				remainedSpace = this.mountedFile.getFreeSpace();
				isCopyAvailable = this.mountedFile.canWrite();
				operationStatus = checkMountedFileSpaceAndWriteAbility(remainedSpace, isCopyAvailable);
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

	private OperationStatus checkMountedFileSpaceAndWriteAbility(Long remainedSpace, Boolean isCopyAvailable) {
		OperationStatus operationStatus;
		// The threshold is in bytes. For example, a writable drive with 50000000 bytes free gives
		// FAILED_TO_MOUNT and leaves isMounted false, even though net use mapped the drive.
		if (remainedSpace >= 100000000 && isCopyAvailable) {
			operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
			this.isMounted = true;
		} else {
			operationStatus = OperationStatus.FAILED_TO_MOUNT;
		}
		return operationStatus;
	}

	private OperationStatus checkMountedFileSpaceAndWriteAbilityAfterUnMount(long remainedSpace, Boolean isCopyAvailable) {
		OperationStatus operationStatus;
		// Both readings must show an unmapped drive; for example, 0 bytes free but still writable
		// counts as OPERATION_FAILED.
		if (remainedSpace == 0 && !isCopyAvailable) {
			operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
		} else {
			operationStatus = OperationStatus.OPERATION_FAILED;
		}
		return operationStatus;
	}

	/**
	 * The error stream is drained on its own thread so the process cannot block on a full pipe.
	 * Only the output grabber is joined, because it alone carries the drive letter, and joining it
	 * after waitFor ensures the last line has been parsed.
	 */
	private void runMountCommandAndGetMountedDirectory() throws IOException, InterruptedException {
		String[] cmd = getMountCommand();
		Runtime run = Runtime.getRuntime();
		Process pr = run.exec(cmd);
		StreamGrabber errorGobbler = new StreamGrabber(pr.getErrorStream(), "ERROR");
		StreamGrabber outputGobbler = new StreamGrabber(pr.getInputStream(), "OUTPUT", WindowsNasManager.DRIVE);
		errorGobbler.start();
		outputGobbler.start();
		pr.waitFor();
		outputGobbler.join();
		this.mountedDirectory = outputGobbler.getResponse();
	}

	private Status reachabilityFailureStatus(Boolean isReachable, Long remainedSpace, Boolean isCopyAvailable) {
		return new Status(isReachable, isCopyAvailable, remainedSpace, OperationStatus.FAILED_TO_REACH);
	}

	/**
	 * This runs fsutil volume diskfree and stops at the first line containing "free". It parses
	 * the text after that line's first colon as a long and sets isMounted when the value is above
	 * 1000000. Text that is not a plain number makes Long.valueOf throw NumberFormatException.
	 */
	private void runDiskFreeCommand(Runtime run) throws IOException, InterruptedException {
		Process pr;
		pr = run.exec(getDiskFreeCommand());
		pr.waitFor();

		InputStream stream = pr.getInputStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = "";
		while ((line = reader.readLine()) != null) {
			if (!line.contains("free"))
				continue;
			String num = line.substring(line.indexOf(':') + 1, line.length()).trim();
			System.out.println(num);
			if (Long.valueOf(num) > 1000000) {
				this.isMounted = true;
			}
			break;
		}
	}

	private void doCopy(File sourceFile, File dstFile) throws IOException {
		if (sourceFile.isDirectory()) {
			FileUtils.copyDirectory(sourceFile, dstFile);
		} else {
			FileUtils.copyFile(sourceFile, dstFile);
		}
	}

	protected String[] getMountCommand() {
		String[] cmd = {};
		switch (this.protocol) {
		case CIFS:
			// The "*" asks net use for the next free drive letter, and the password follows the
			// /user: argument as a separate argument.
			cmd = new String[] { "net", "use", "*", formattedUrl(this.nasUri), "/user:" + options.get("username"), options.get("password") };
			break;
		}
		return cmd;
	}

	private String formattedUrl(URI nasUri) {
		// For example, "//host/share" becomes "\\host\share".
		return nasUri.toString().replace('/', '\\');
	}

	@Override
	public String getMountPath() {
		return this.mountedDirectory;
	}

	protected String getUnMountCommand() {
		// With mountedDirectory "Z:" this gives "net use Z: /delete".
		return String.format("net use %s /delete", this.mountedDirectory);
	}

	protected String getDiskFreeCommand() {
		// mountedFile is formatted through toString, so a drive "Z:" gives "fsutil volume diskfree
		// Z:".
		return String.format("fsutil volume diskfree %s", this.mountedFile);
	}

	private boolean isReachable(URI nasUri) {
		if (nasUri == null)
			return false;
		try {
			return InetAddress.getByName(nasUri.getHost()).isReachable(DEFAULT_TIMEOUT);
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

}
