/*
 * Mounts a remote share onto a private temporary directory using shell commands supplied by
 * subclasses, copies local files or folders into it, and unmounts it again. Each method reports
 * its outcome as a Status built from reachability, writability, free space and an operation code.
 * mount() and unMount() decide success by searching the disk-free command's output for the
 * directory's absolute path. Both update the isMounted flag, which copyToNas() reads to decide
 * whether it must mount first and unmount afterwards.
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
import java.net.UnknownHostException;
import java.util.HashMap;

import lannotor.model.Status;
import lannotor.model.Status.OperationStatus;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This base class provides following operations for NAS managers
 * 
 * mount() , unMount() copyToNas()
 * 
 * 
 */
public abstract class AbstractNasManager
{

  /**
   * This method mounts a given URI to Nas Manager temporary directory
   * 
   * @return specific status codes depending on the executed operations
   * 
   */
  public Status mount()
  {
    // A null URI counts as unreachable. A negative answer ends the call before anything is created
    // or executed.
    Boolean isReachable = isReachable(nasUri);
    Status.OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;
    Long remainedSpace = null;
    Boolean isCopyAvailable = null;

    if (!isReachable)
    {
      operationStatus = OperationStatus.FAILED_TO_REACH;
      return new Status(isReachable, isCopyAvailable, remainedSpace,
        operationStatus);
    }

    if (nasUri == null)
    {
      operationStatus = OperationStatus.INVALID_URI;
      return new Status(isReachable, isCopyAvailable, remainedSpace,
        operationStatus);
    }

    // Recreates the mount point, which a successful unMount() deletes, so the same path can be
    // used again.
    directory.mkdirs();
    String[] cmd = getMountCommand();

    Runtime run = Runtime.getRuntime();
    Process pr;
    try
    {
      // The command array is passed to exec as separate arguments without whitespace splitting.
      // waitFor blocks until the command exits, whatever its exit code.
      pr = run.exec(cmd);
      pr.waitFor();
      // These are read after the mount command has exited, so they describe whatever file system
      // now sits at the directory path.
      remainedSpace = directory.getFreeSpace();
      isCopyAvailable = directory.canWrite();
      pr = run.exec(getDiskFreeCommand());
      pr.waitFor();

      InputStream stream = pr.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

      String line;
      // Success needs a disk-free line containing the directory's absolute path. For a directory
      // /tmp/123, any line containing "/tmp/123" is enough. With no match the result stays
      // OPERATION_FAILED and isMounted is unchanged.
      while ((line = reader.readLine()) != null)
      {
        if (line.contains(directory.getAbsolutePath()))
        {
          operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
          isMounted = true;
          break;
        }
      }
    }
    catch (IOException e)
    {
      // A failure to start or await either process gives FAILED_TO_MOUNT, with the exception text
      // attached to the status value.
      operationStatus = OperationStatus.FAILED_TO_MOUNT;
      operationStatus.setMessage(e.toString());
    }
    catch (InterruptedException e)
    {
      operationStatus = OperationStatus.FAILED_TO_MOUNT;
      operationStatus.setMessage(e.toString());
    }
    return new Status(isReachable, isCopyAvailable, remainedSpace,
      operationStatus);
  }

  /**
   * This method unmounts the mounted directory of nas
   * 
   * 
   * @return specific status codes depending on the executed operations
   * 
   * @see Status
   */
  public Status unMount()
  {
    Boolean isReachable = null;
    Status.OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;
    long remainedSpace = 0;
    Boolean isCopyAvailable = null;

    // Nothing runs without a confirmed mount. Reachability is not probed here and is reported as
    // null.
    if (!isMounted)
    {
      operationStatus = OperationStatus.IS_NOT_MOUNTED;
      return new Status(isReachable, isCopyAvailable, remainedSpace,
        operationStatus);
    }

    Runtime run = Runtime.getRuntime();
    String cmd = getUnMountCommand();
    Process pr;
    try
    {
      // The unmount command is a single string, which exec splits on whitespace. Its output is
      // echoed to standard output.
      pr = run.exec(cmd);
      pr.waitFor();
      InputStream streamTmp = pr.getInputStream();
      BufferedReader readerTmp = new BufferedReader(new InputStreamReader(streamTmp));
      String lineTmp;
      while ((lineTmp = readerTmp.readLine()) != null)
      {
        System.out.println(lineTmp);
      }

      remainedSpace = directory.getFreeSpace();
      isCopyAvailable = directory.canWrite();
      pr = run.exec(getDiskFreeCommand());
      pr.waitFor();

      InputStream stream = pr.getInputStream();
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

      // Success is assumed, then withdrawn if any disk-free line still contains the directory
      // path.
      operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
      String line;
      while ((line = reader.readLine()) != null)
      {
        if (line.contains(directory.getAbsolutePath()))
        {
          operationStatus = OperationStatus.OPERATION_FAILED;
        }
      }

      // The flag stays true only when the path is still listed, so a later copyToNas() will not
      // mount again.
      isMounted = (operationStatus == OperationStatus.OPERATION_FAILED);

      if (operationStatus == OperationStatus.OPERATION_SUCCESSFUL)
      {
        // The directory is deleted only after the unmount is confirmed. If it still exists
        // afterwards, the result is FAILED_TO_REMOVE_DIRECTORY.
        FileUtils.deleteDirectory(directory);

        if (directory.exists())
        {
          operationStatus = OperationStatus.FAILED_TO_REMOVE_DIRECTORY;
        }
      }
    }
    catch (IOException e)
    {
      operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
      operationStatus.setMessage(e.toString());
    }
    catch (InterruptedException e)
    {
      operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
      operationStatus.setMessage(e.toString());
    }

    return new Status(isReachable, isCopyAvailable, remainedSpace,
      operationStatus);

  }

  /**
   * This method copies files to the mounted directory of nas
   * 
   * 
   * @return specific status codes depending on the executed operations
   * 
   * @see Status
   */
  public Status copyToNas(String srcPath, String dstPath)
  {
    Boolean isReachable = false;
    long remainedSpace = 0;
    Boolean isCopyAvailable = null;
    Status.OperationStatus operationStatus = OperationStatus.OPERATION_FAILED;

    // Captured before any mounting, so only a mount made by this call is undone at the end.
    final boolean needsUnmount = !isMounted;

    if (!isMounted)
    {
      // Reachability is probed only when a mount is needed. When the share is already mounted, the
      // returned status reports false.
      isReachable = isReachable(getNasURI());
      if (!isReachable)
      {
        operationStatus = OperationStatus.FAILED_TO_REACH;
        return new Status(isReachable, isCopyAvailable, remainedSpace,
          operationStatus);
      }

      Status mountStatus = mount();
      // The mount's outcome is judged by isMounted, and the mount status text is attached to
      // FAILED_TO_MOUNT.
      if (!isMounted)
      {
        operationStatus = OperationStatus.FAILED_TO_MOUNT;
        operationStatus.setMessage(mountStatus.toString());
        return new Status(isReachable, isCopyAvailable, remainedSpace,
          operationStatus);
      }
    }
    StringUtils.strip(dstPath, File.pathSeparator);
    try
    {
      File sourceFile = new File(srcPath);
      // Resolved against the mount directory. A value such as "../etc", which leaves the
      // directory, is rejected with an IOException and reported as FAILED_TO_COPY.
      File dstFile = new File(directory, dstPath);
      if (!isInsideDirectory(dstFile))
      {
        throw new IOException("Destination path is outside of the mount directory: " +
                              dstPath);
      }
      if (sourceFile.isDirectory())
        FileUtils.copyDirectory(sourceFile, dstFile);
      else
        FileUtils.copyFile(sourceFile, dstFile);
      // The copy counts only if the target exists and, for a regular-file source, has equal bytes.
      // A directory source is checked for existence alone.
      if (!(dstFile.exists() &&
            (!sourceFile.isFile() || FileUtils
              .contentEquals(sourceFile, dstFile))))
      {
        operationStatus = OperationStatus.FAILED_TO_COPY;
        return new Status(isReachable, isCopyAvailable, remainedSpace,
          operationStatus);
      }
      else
      {
        operationStatus = OperationStatus.OPERATION_SUCCESSFUL;
      }
    }
    catch (IOException e)
    {
      // Failures return here, before the unmount below, leaving isMounted as it is.
      operationStatus = OperationStatus.FAILED_TO_COPY;
      operationStatus.setMessage(e.toString());
      return new Status(isReachable, isCopyAvailable, remainedSpace,
        operationStatus);
    }

    if (needsUnmount)
    {
      // The result is read from isMounted, not from the returned Status.
      unMount();
      if (isMounted)
      {
        operationStatus = OperationStatus.FAILED_TO_UNMOUNT;
      }
    }

    return new Status(isReachable, isCopyAvailable, remainedSpace,
      operationStatus);
  }

  /**
   * Canonical paths resolve ".." segments and links first. With base /tmp/abc, /tmp/abc/x passes
   * and /tmp/abcd/x fails, because the separator must follow the prefix.
   */
  private boolean isInsideDirectory(File file) throws IOException
  {
    String base = directory.getCanonicalPath();
    String target = file.getCanonicalPath();
    return target.equals(base) || target.startsWith(base + File.separator);
  }

  /**
   * Returns false for a null URI, an unknown host or any I/O error. Otherwise it returns whether
   * the host answers within DEFAULT_TIMEOUT.
   */
  private boolean isReachable(URI nasUri)
  {
    if (nasUri == null)
      return false;

    try
    {
      InetAddress address = InetAddress.getByName(nasUri.getHost());
      return address.isReachable(DEFAULT_TIMEOUT);

    }
    catch (UnknownHostException e)
    {
      return false;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  /**
   * Milliseconds allowed for InetAddress.isReachable.
   */
  private final int DEFAULT_TIMEOUT = 3000;
  /**
   * Each instance gets its own temporary directory at construction, and it serves as the mount
   * point.
   */
  protected File directory = Files.createTempDir();

  private boolean isMounted;

  HashMap<String, String> options = new HashMap<String, String>();

  protected abstract String[] getMountCommand();

  protected abstract URI getNasURI();

  protected abstract String getUnMountCommand();

  /**
   * The output must list mounted file systems with their mount points. Both mount() and unMount()
   * search it.
   */
  protected abstract String getDiskFreeCommand();

  protected abstract HashMap<String, String> getOptions();

  /**
   * This variable holds the type of protocol for creating file system paths
   * 
   */
  protected FileSystemProtocol protocol;

  protected URI nasUri;
}
