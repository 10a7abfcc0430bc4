/*
 * Manages a remote share mounted over a per-instance temporary directory, driven by command
 * strings that subclasses supply. mount() runs the mount command and confirms the mount by finding
 * the directory's absolute path in the disk-free command's output. unMount() runs the unmount
 * command, confirms that the path is gone and deletes the directory. copyToNas() mounts on demand,
 * copies a file or folder to a path inside the directory, verifies the copy, and unmounts only
 * what it mounted. The private isMounted flag carries state between these calls, and every result
 * is a Status.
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

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This base class provides following operations on NAS
 * 
 * mount() , unMount() copyToNas()
 * 
 * 
 */
public abstract class AbstractNasManager2
{

  /**
   * This method mounts a given URI to Nas Manager temporary directory
   * 
   * @return specific status messages
   * 
   */
  public Status mount()
  {
    // Checked first, with a null URI counting as unreachable. A negative answer returns
    // FAILED_TO_REACH with free space and writability still null.
    final Boolean isReachable = isNasManagerReachable(nasUri);
    Status.OperationStatus operationStatus =
      Status.OperationStatus.OPERATION_FAILED;
    Long remainedSpace = null;
    Boolean isCopyAvailable = null;

    if (!isReachable)
    {
      return failToReachStatus(isReachable, remainedSpace, isCopyAvailable);
    }

    if (nasUri == null)
    {
      operationStatus = Status.OperationStatus.INVALID_URI;
    }
    else
    {

      // mkdirs restores the mount point if a previous unMount() removed it, and does nothing if
      // the directory exists.
      directory.mkdirs();
      // The command is a single string, so exec splits it on whitespace into a program and its
      // arguments.
      final String cmd = getMountCommand();
      final Runtime run = Runtime.getRuntime();
      try
      {
        Process pr = run.exec(cmd);
        pr.waitFor();
        // Measured after the mount command has exited, so they describe the file system now found
        // at the directory path.
        remainedSpace = directory.getFreeSpace();
        isCopyAvailable = directory.canWrite();
        pr = run.exec(getDiskFreeCommand());
        pr.waitFor();
        final InputStream stream = pr.getInputStream();
        final BufferedReader reader =
          new BufferedReader(new InputStreamReader(stream));

        String line;
        // The first disk-free line containing the directory's absolute path marks success and sets
        // isMounted. For a directory /tmp/42, a line listing the share at /tmp/42 is enough. With
        // no such line the result stays OPERATION_FAILED.
        while ((line = reader.readLine()) != null)
        {
          if (line.contains(directory.getAbsolutePath()))
          {
            operationStatus = Status.OperationStatus.OPERATION_SUCCESSFUL;
            isMounted = true;
            break;
          }
        }
      }
      catch (final IOException e)
      {
        // An exception while starting or awaiting either process gives FAILED_TO_MOUNT, carrying
        // the exception text.
        operationStatus = Status.OperationStatus.FAILED_TO_MOUNT;
        operationStatus.setMessage(e.toString());
      }
      catch (final InterruptedException e)
      {
        operationStatus = Status.OperationStatus.FAILED_TO_MOUNT;
        operationStatus.setMessage(e.toString());
      }
    }
    final Status status =
      new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
    return status;
  }

  /**
   * Wraps the given values in a FAILED_TO_REACH status. mount() passes its still-empty free space
   * and writability.
   */
  private Status failToReachStatus(final Boolean isReachable, final Long remainedSpace,
    final Boolean isCopyAvailable)
  {
    final Status.OperationStatus operationStatus =
      Status.OperationStatus.FAILED_TO_REACH;
    final Status status =
      new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
    return status;
  }

  /**
   * This method unmounts the mounted directory of nas
   * 
   * 
   * @return specific status messages
   * 
   * @see Status
   */
  public Status unMount()
  {
    Boolean isReachable = null;
    Status.OperationStatus operationStatus =
      Status.OperationStatus.OPERATION_FAILED;
    long remainedSpace = 0;
    Boolean isCopyAvailable = null;

    // Without a confirmed mount nothing runs, and IS_NOT_MOUNTED is returned with free space 0 and
    // reachability null.
    if (!isMounted)
    {
      operationStatus = Status.OperationStatus.IS_NOT_MOUNTED;
      final Status status =
        new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
      return status;
    }

    final Runtime run = Runtime.getRuntime();
    final String cmd = getUnMountCommand();
    Process pr;
    try
    {
      pr = run.exec(cmd);
      pr.waitFor();
      final InputStream streamTmp = pr.getInputStream();
      final BufferedReader readerTmp =
        new BufferedReader(new InputStreamReader(streamTmp));
      String lineTmp;
      // The unmount output is read after the process has exited and printed line by line.
      while ((lineTmp = readerTmp.readLine()) != null)
      {
        System.out.println(lineTmp);
      }

      remainedSpace = directory.getFreeSpace();
      isCopyAvailable = directory.canWrite();
      pr = run.exec(getDiskFreeCommand());
      pr.waitFor();

      final InputStream stream = pr.getInputStream();
      final BufferedReader reader =
        new BufferedReader(new InputStreamReader(stream));

      // Success is assumed, then withdrawn if any disk-free line still names the directory,
      // meaning the share is still mounted.
      operationStatus = Status.OperationStatus.OPERATION_SUCCESSFUL;
      String line;
      while ((line = reader.readLine()) != null)
      {
        if (line.contains(directory.getAbsolutePath()))
        {
          operationStatus = Status.OperationStatus.OPERATION_FAILED;
        }
      }

      // The flag mirrors that check: true while the path is still listed, false otherwise.
      isMounted = operationStatus == Status.OperationStatus.OPERATION_FAILED;

      if (operationStatus == Status.OperationStatus.OPERATION_SUCCESSFUL)
      {
        // The recursive delete runs only after a confirmed unmount. A directory that survives it
        // gives FAILED_TO_REMOVE_DIRECTORY.
        FileUtils.deleteDirectory(directory);

        if (directory.exists())
        {
          operationStatus =
            Status.OperationStatus.FAILED_TO_REMOVE_DIRECTORY;
        }
      }
    }
    catch (final IOException e)
    {
      operationStatus = Status.OperationStatus.FAILED_TO_UNMOUNT;
      operationStatus.setMessage(e.toString());
    }
    catch (final InterruptedException e)
    {
      operationStatus = Status.OperationStatus.FAILED_TO_UNMOUNT;
      operationStatus.setMessage(e.toString());
    }

    final Status status =
      new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
    return status;

  }

  /**
   * This method copies files to the mounted directory
   * 
   * 
   * @return specific status messages
   * 
   * @see Status
   */
  public Status copyToNas(final String srcPath, final String dstPath)
  {
    Boolean isReachable = false;
    long remainedSpace = 0;
    Boolean isCopyAvailable = null;
    Status.OperationStatus operationStatus =
      Status.OperationStatus.OPERATION_FAILED;

    // Records whether the share was unmounted on entry. Only in that case does this call unmount
    // after copying.
    final boolean needsUnmount = !isMounted;

    if (!isMounted)
    {
      isReachable = isNasManagerReachable(getNasURI());
      if (!isReachable)
      {
        operationStatus = Status.OperationStatus.FAILED_TO_REACH;
        final Status status =
          new Status(isReachable, isCopyAvailable, remainedSpace,
            operationStatus);
        return status;
      }

      // The outcome is read from isMounted. On failure, the mount status text is carried on
      // FAILED_TO_MOUNT.
      final Status mountStatus = mount();
      if (!isMounted)
      {
        operationStatus = Status.OperationStatus.FAILED_TO_MOUNT;
        operationStatus.setMessage(mountStatus.toString());
        final Status status =
          new Status(isReachable, isCopyAvailable, remainedSpace,
            operationStatus);
        return status;
      }
    }
    StringUtils.strip(dstPath, File.pathSeparator);
    try
    {
      final File sourceFile = new File(srcPath);
      // Taken relative to the mount directory, so "backup/a.txt" becomes <directory>/backup/a.txt.
      // A path escaping the directory raises an IOException, which is caught below.
      final File dstFile = new File(directory, dstPath);
      if (!isInsideDirectory(dstFile))
      {
        throw new IOException("Destination path is outside of the mount directory: " +
                              dstPath);
      }
      if (sourceFile.isDirectory())
        FileUtils.copyDirectory(sourceFile, dstFile);
      else
        FileUtils.copyFile(sourceFile, dstFile);
      // Success needs an existing target and, for a regular-file source, equal contents. For a
      // directory source only the top folder's existence is checked.
      if (!(dstFile.exists() && (!sourceFile.isFile() || FileUtils
        .contentEquals(sourceFile, dstFile))))
      {
        operationStatus = Status.OperationStatus.FAILED_TO_COPY;
        final Status status =
          new Status(isReachable, isCopyAvailable, remainedSpace,
            operationStatus);
        return status;
      }
      else
      {
        operationStatus = Status.OperationStatus.OPERATION_SUCCESSFUL;
      }
    }
    catch (final IOException e)
    {
      // Any copy or path error returns FAILED_TO_COPY immediately, so the unmount step below is
      // not reached.
      operationStatus = Status.OperationStatus.FAILED_TO_COPY;
      operationStatus.setMessage(e.toString());
      final Status status =
        new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
      return status;
    }

    if (needsUnmount)
    {
      // The unmount's Status is not used. A still-set isMounted flag reports FAILED_TO_UNMOUNT
      // instead.
      unMount();
      if (isMounted)
      {
        operationStatus = Status.OperationStatus.FAILED_TO_UNMOUNT;
      }
    }

    final Status status =
      new Status(isReachable, isCopyAvailable, remainedSpace, operationStatus);
    return status;
  }

  /**
   * True when the canonical target equals the canonical directory or lies beneath it. The appended
   * separator keeps a sibling such as /tmp/ab2 from matching the base /tmp/ab.
   */
  private boolean isInsideDirectory(final File file) throws IOException
  {
    final String base = directory.getCanonicalPath();
    final String target = file.getCanonicalPath();
    return target.equals(base) || target.startsWith(base + File.separator);
  }

  /**
   * Resolves the URI's host and asks whether it answers within DEFAULT_TIMEOUT. Null URIs, unknown
   * hosts and I/O errors all give false.
   */
  private boolean isNasManagerReachable(final URI nasUri)
  {
    if (nasUri == null)
      return false;

    try
    {
      final InetAddress address = InetAddress.getByName(nasUri.getHost());
      return address.isReachable(DEFAULT_TIMEOUT);

    }
    catch (final UnknownHostException e)
    {
      return false;
    }
    catch (final IOException e)
    {
      return false;
    }
  }

  /**
   * Timeout in milliseconds for the reachability probe.
   */
  private final int DEFAULT_TIMEOUT = 3000;

  /**
   * Created once per instance at construction. It is the mount point and is deleted by a
   * successful unMount().
   */
  protected File directory = Files.createTempDir();

  /**
   * Starts false. mount() sets it to true on a confirmed mount, and unMount() sets it from its
   * disk-free check.
   */
  private boolean isMounted;

  HashMap<String, String> options = new HashMap<String, String>();

  /**
   * A single command string that must mount the share at directory, so that the disk-free output
   * then lists that path.
   */
  protected abstract String getMountCommand();

  protected abstract URI getNasURI();

  protected abstract String getUnMountCommand();

  /**
   * mount() and unMount() scan this command's output line by line for the directory's absolute
   * path.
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
