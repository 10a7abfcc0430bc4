package lannotor;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

public class NasManager
{

  /**
   * Factory method for creating nas managers depending on the operation system
   * running
   * 
   * @param nasUri
   * @param userName
   * @param password
   * @param protocol
   * @return implementation of the INasManager Interface
   * @throws URISyntaxException
   * @throws NullPointerException
   */
  public static INasManager createManager(String nasUri, String userName,
    String password, FileSystemProtocol protocol) throws URISyntaxException
  {
    // A null or empty URI, user name or password raises NullPointerException. The protocol is not
    // checked.
    if (StringUtils.isEmpty(nasUri) || StringUtils.isEmpty(userName) ||
        StringUtils.isEmpty(password))
    {
      throw new NullPointerException();
    }
    String osName = System.getProperty("os.name");
    // Any os.name containing "Windows" selects the Windows manager; every other system gets the
    // Unix one. A malformed URI throws URISyntaxException.
    if (osName.contains("Windows"))
    {
      return new WindowsNasManager(new URI(nasUri), userName, password, protocol);
    }
    return new UnixNasManager(new URI(nasUri), userName, password, protocol);
  }
}
