/*
 * JUnit rule giving each test a fresh share folder on local disk; tests copy through a manager,
 * then check the result with read, and use the static write to prepare source files.
 */
package lannotor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * The share //localhost/lannotor-test, served by stubs/mount.cifs and stubs/net
 * from /srv/nas/lannotor-test: made before each test and removed after it.
 */
public class NasShare extends ExternalResource {
	public static final String URI = "//localhost/lannotor-test";
	public final File folder = new File("/srv/nas/lannotor-test");

	@Override
	protected void before() throws IOException {
		// Creates missing parents and succeeds if the folder already exists.
		FileUtils.forceMkdir(folder);
	}

	@Override
	protected void after() {
		FileUtils.deleteQuietly(folder);
	}

	public String read(String name) throws IOException {
		// The name is resolved under the folder, so nested paths such as folder/a.txt work.
		return FileUtils.readFileToString(new File(folder, name), StandardCharsets.UTF_8);
	}

	public static File write(File file, String content) throws IOException {
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}
}
