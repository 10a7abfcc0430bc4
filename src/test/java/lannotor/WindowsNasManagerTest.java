/*
 * Tests WindowsNasManager, built directly from a URI, by copying a file onto the share without an
 * explicit mount, then mounting, checking the drive letter and unmounting twice.
 */
package lannotor;

import static lannotor.NasShare.write;
import static lannotor.model.Status.OperationStatus.IS_NOT_MOUNTED;
import static lannotor.model.Status.OperationStatus.OPERATION_SUCCESSFUL;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs `net use` from stubs/, which the build puts first on the PATH of the test JVM. */
public class WindowsNasManagerTest {
	@Rule
	public NasShare share = new NasShare();
	@Rule
	public TemporaryFolder source = new TemporaryFolder();

	@Test
	public void copiesOntoTheDriveThenMountsAndUnmountsIt() throws Exception {
		File file = write(source.newFile("one.txt"), "one");
		INasManager manager = new WindowsNasManager(new URI(NasShare.URI), "nas_user", "my secret", FileSystemProtocol.CIFS);

		// copyToNas needs no prior mount call, and the file must appear in the share folder.
		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(file.getPath(), "one.txt").getOperationStatus());
		assertEquals("one", share.read("one.txt"));
		assertEquals(OPERATION_SUCCESSFUL, manager.mount().getOperationStatus());
		// After mount the mount path is the drive letter Z: rather than a directory.
		assertEquals("Z:", manager.getMountPath());
		assertEquals(OPERATION_SUCCESSFUL, manager.unMount().getOperationStatus());
		// Repeating unMount reports IS_NOT_MOUNTED.
		assertEquals(IS_NOT_MOUNTED, manager.unMount().getOperationStatus());
	}
}
