package lannotor;

import lannotor.model.Status;

/**
 * Provides interface for NAS management to mount/unmount and copy files to NAS
 * 
 */
public interface INasManager
{
  Status mount();

  Status unMount();

  Status copyToNas(String srcPath, String dstPath);

  String getMountPath();
}
