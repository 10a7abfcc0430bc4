/*
 * Checks OldNasManager end to end against the stubbed share: one test drives mount, copy and
 * unmount by hand, the other copies twice without mounting, using a mount path inside the test's
 * temporary folder.
 */
package lannotor;

import static lannotor.NasShare.write;
import static lannotor.model.Status.OperationStatus.OPERATION_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OldNasManagerTest {
	@Rule
	public NasShare share = new NasShare();
	@Rule
	public TemporaryFolder source = new TemporaryFolder();

	@Test
	public void mountsCopiesAndUnmountsOnItsTemporaryFolder() throws Exception {
		File file = write(source.newFile("one.txt"), "one");
		// Without a mount path argument the manager chooses its own directory, which is reached at
		// the end through getDirectory.
		OldNasManager manager = OldNasManager.createCifsManager(NasShare.URI, "demo", "my secret");

		assertEquals(OPERATION_SUCCESSFUL, manager.mount().getOperationStatus());
		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(file.getPath(), "/one.txt").getOperationStatus());
		assertEquals(OPERATION_SUCCESSFUL, manager.unmount().getOperationStatus());
		assertEquals("one", share.read("one.txt"));
		// Unmount is expected to remove that directory as well.
		assertFalse(manager.getDirectory().exists());
	}

	@Test
	public void copiesTwiceOnOneManagerWithAMountPath() throws Exception {
		File file = write(source.newFile("one.txt"), "one");
		String mountPath = new File(source.getRoot(), "mnt").getPath();
		OldNasManager manager = OldNasManager.createCifsManager(NasShare.URI, "demo", "secret", mountPath);

		// No mount call comes first; copyToNas succeeds on its own, and a second copy on the same
		// manager must succeed too.
		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(file.getPath(), "/a").getOperationStatus());
		// A destination without a leading slash lands at the share root just like /a.
		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(file.getPath(), "b").getOperationStatus());
		assertEquals("one", share.read("a"));
		assertEquals("one", share.read("b"));
	}
}
