package lannotor;

/**
 * Enum types of file system protocols
 * supporting CIFS
 * 
 * 
 */
public enum FileSystemProtocol
{
  CIFS("cifs");

  FileSystemProtocol(String protocol)
  {
    this.protocol = protocol;
  }

  @Override
  public String toString()
  {
    // Gives the lowercase protocol name, "cifs", not the constant name.
    return this.protocol;
  }

  private final String protocol;
}
