/*
 * Exercises the CIFS manager returned by NasManager.createManager against the stubbed share,
 * through the INasManager interface. Tests cover copying a file and then a folder on one manager,
 * a mount that df can see with a single successful unmount, and the statuses reported for a
 * missing password, an unreachable host, an unknown share and a destination that escapes the
 * share.
 */
package lannotor;

import static lannotor.NasShare.write;
import static lannotor.model.Status.OperationStatus.FAILED_TO_COPY;
import static lannotor.model.Status.OperationStatus.FAILED_TO_MOUNT;
import static lannotor.model.Status.OperationStatus.FAILED_TO_REACH;
import static lannotor.model.Status.OperationStatus.IS_NOT_MOUNTED;
import static lannotor.model.Status.OperationStatus.OPERATION_SUCCESSFUL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnixNasManagerTest {
	@Rule
	public NasShare share = new NasShare();
	@Rule
	public TemporaryFolder source = new TemporaryFolder();

	/**
	 * Only the URI varies between tests; user, password and protocol are fixed.
	 */
	private INasManager createManager(String uri) throws Exception {
		return NasManager.createManager(uri, "nas_user", "my secret", FileSystemProtocol.CIFS);
	}

	@Test
	public void copiesAFileAndThenAFolderOnOneManager() throws Exception {
		File file = write(source.newFile("one.txt"), "one");
		File folder = source.newFolder("folder");
		write(new File(folder, "a.txt"), "a");
		write(new File(folder, "b.txt"), "b");
		INasManager manager = createManager(NasShare.URI);

		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(file.getPath(), "/one.txt").getOperationStatus());
		// A folder source is copied with its contents, so a.txt and b.txt appear under folder on
		// the share.
		assertEquals(OPERATION_SUCCESSFUL, manager.copyToNas(folder.getPath(), "folder").getOperationStatus());
		assertEquals("one", share.read("one.txt"));
		assertEquals("a", share.read("folder/a.txt"));
		assertEquals("b", share.read("folder/b.txt"));
		// Successful copies leave no mount directory behind, even though mount was never called.
		assertFalse(new File(manager.getMountPath()).exists());
	}

	@Test
	public void mountsWhereDfSeesItAndUnmountsOnce() throws Exception {
		INasManager manager = createManager(NasShare.URI);

		assertEquals(OPERATION_SUCCESSFUL, manager.mount().getOperationStatus());
		Process df = new ProcessBuilder("df").start();
		// df must list the mount path once mount has succeeded.
		assertTrue(IOUtils.toString(df.getInputStream(), StandardCharsets.UTF_8).contains(manager.getMountPath()));
		assertEquals(OPERATION_SUCCESSFUL, manager.unMount().getOperationStatus());
		// A second unMount reports IS_NOT_MOUNTED instead of succeeding again.
		assertEquals(IS_NOT_MOUNTED, manager.unMount().getOperationStatus());
	}

	@Test
	public void failsOnAMissingPasswordAnUnknownHostOrShareAndADestinationOutsideTheShare() throws Exception {
		File file = write(source.newFile("one.txt"), "one");
		try {
			// An empty password makes createManager throw NullPointerException, so no manager is
			// returned.
			NasManager.createManager(NasShare.URI, "nas_user", "", FileSystemProtocol.CIFS);
			fail("an empty password is refused");
		} catch (NullPointerException expected) {
		}
		// The reserved .invalid domain never resolves, which gives the unreachable case.
		assertEquals(FAILED_TO_REACH, createManager("//no-such-host.invalid/x").mount().getOperationStatus());
		assertEquals(FAILED_TO_MOUNT,
				createManager("//localhost/no-such-share").copyToNas(file.getPath(), "/one.txt").getOperationStatus());

		INasManager manager = createManager(NasShare.URI);
		// The path /../x climbs above the share root, and the copy must fail.
		assertEquals(FAILED_TO_COPY, manager.copyToNas(file.getPath(), "/../x").getOperationStatus());
		// The failed copy leaves the share mounted, so unMount still succeeds.
		assertEquals(OPERATION_SUCCESSFUL, manager.unMount().getOperationStatus());
	}
}
