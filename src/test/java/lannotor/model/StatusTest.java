/*
 * Checks the Status objects that OldNasManager returns, both their values and how they serialize
 * through toJson and JAXB XML, including fields the failing call never set.
 */
package lannotor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.xml.bind.JAXB;

import lannotor.OldNasManager;
import lannotor.model.Status.OperationStatus;

import org.junit.Test;

public class StatusTest {
	@Test
	public void failedMountTellsTheMountsStatusAndReadsAsJsonAndXml() throws Exception {
		// The share does not exist, so the copy fails at mount while the host stays reachable.
		Status status = OldNasManager.createCifsManager("//localhost/no-such-share", "demo", "secret")
				.copyToNas("one.txt", "/x");
		StringWriter xml = new StringWriter();
		JAXB.marshal(status, xml);

		assertEquals(OperationStatus.FAILED_TO_MOUNT, status.getOperationStatus());
		// The FAILED_TO_MOUNT constant's own message is JSON naming OPERATION_FAILED, unlike the
		// toJson output checked below.
		assertTrue(status.getOperationStatus().getMessage().contains("\"operationStatus\":\"OPERATION_FAILED\""));
		assertTrue(status.toJson().contains("\"operationStatus\":\"FAILED_TO_MOUNT\""));
		assertTrue(status.toJson().contains("\"isReachable\":true"));
		// JAXB writes the root element as NasStatus.
		assertTrue(xml.toString().contains("<NasStatus>"));
		assertTrue(xml.toString().contains("<operationStatus>FAILED_TO_MOUNT</operationStatus>"));
		assertTrue(xml.toString().contains("<isReachable>true</isReachable>"));
	}

	@Test
	public void unsetFieldsReadAsFalseAndZero() {
		// A string that is not a share URI gives the unreachable case.
		OldNasManager manager = OldNasManager.createCifsManager("not a uri", "demo", "secret");
		Status status = manager.mount();

		assertEquals(OperationStatus.FAILED_TO_REACH, status.getOperationStatus());
		assertFalse(status.isCopyAvailable());
		// With a delta of 0, the unset space must be exactly zero.
		assertEquals(0, status.getRemainedSpace(), 0);
		// Unmounting a manager that never reached the host reports reachability as false.
		assertFalse(manager.unmount().getReachabilityStatus());
	}
}
