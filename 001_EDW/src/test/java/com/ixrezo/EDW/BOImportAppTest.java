/*
 * Runs BOImportApp's main in a JVM of its own on a copied repository properties file and an
 * example archive, then checks the exit status, the rewritten repository, the log file and the
 * captured console output. run turns key=value settings into a properties file and passes it to
 * launch, which fills the repository, log and console fields that each test reads afterwards.
 * repository() reads the file that the last run copied, so it is only meaningful after run.
 */
package com.ixrezo.EDW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** BOImportApp as the program runs: main in a JVM of its own, on the stand-in SDK's files. */
public class BOImportAppTest {

	/**
	 * A relative path, resolved against the working directory of the test JVM and of the child
	 * JVM, which inherits it. The archive path also appears in the expected log text, so its form
	 * must not change.
	 */
	private static final String EXAMPLE = "../stubs/bo-sdk/example/";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File repository;
	private File log;
	private String console;

	/**
	 * Each call copies a fresh repository, so one test's deployment never leaks into another.
	 * Settings are joined one per line, then $REPO, $LOG and $BIAR are replaced with real paths
	 * before the file is written.
	 */
	private int run(String... settings) throws Exception {
		repository = tmp.newFile();
		Files.copy(Paths.get(EXAMPLE + "repository.properties"), repository.toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		log = new File(tmp.getRoot(), "deploy.log");
		File props = tmp.newFile();
		Files.write(props.toPath(), String.join("\n", settings).replace("$REPO", repository.getPath())
				.replace("$LOG", log.getPath()).replace("$BIAR", EXAMPLE + "universes.biar").getBytes());
		return launch(props.getPath());
	}

	/**
	 * The child's stderr is merged into stdout and written to a temp file, which becomes console
	 * once the process exits. The status is narrowed to a signed byte because exit statuses can
	 * arrive as 0 to 255; System.exit(-3) comes back as 253, and (byte) 253 is -3.
	 */
	private int launch(String propertiesFile) throws Exception {
		File out = tmp.newFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), BOImportApp.class.getName(), propertiesFile)
				.redirectErrorStream(true).redirectOutput(out).start();
		int status = process.waitFor();
		console = new String(Files.readAllBytes(out.toPath()));
		return (byte) status;
	}

	private Properties repository() throws IOException {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(repository)) {
			props.load(reader);
		}
		return props;
	}

	@Test
	public void deploysTheExampleAndLogsEachStepToTheFileOnly() throws Exception {
		// Status 0 is a full deployment; the same settings file also turns console logging off,
		// because log.console is absent.
		assertEquals(0, run("userName=Administrator", "CMS=$REPO", "authentication=secEnterprise",
				"importBiarLocation=$BIAR", "connStr=EDW Warehouse", "log.level=INFO", "log.filepath=$LOG"));

		Properties repo = repository();
		assertEquals("AUNV.Sales", repo.getProperty("301.cuid"));
		assertEquals("201", repo.getProperty("301.connections"));
		assertEquals("AUNV.Finance", repo.getProperty("302.cuid"));
		assertEquals("201", repo.getProperty("302.connections"));
		// After deployment, neither the core universe's CUID nor the archive's other connection
		// name may remain anywhere in the repository.
		assertFalse(repo.containsValue("AUNV.Core"));
		assertFalse(repo.containsValue("Dev Warehouse"));

		String text = new String(Files.readAllBytes(log.toPath()));
		for (String line : new String[] { "Logon to '" + repository + "' successfully as 'Administrator'",
				"Import '" + EXAMPLE + "universes.biar' successfully!",
				"Found connections with name 'EDW Warehouse' [201]", "Found core universe(s): [10]",
				"Resetting the connection of the universe ('Sales', 11, AUNV.Sales) to [201]",
				"Successfully deleted the following objects: [10]",
				"Successfully deleted the following objects: [5, 6]", "Committed successfully:",
				"Successfully deployed the universes" }) {
			assertTrue(line, text.contains(line));
		}
		// With only log.filepath set, every message goes to the file and the child prints nothing.
		assertEquals("", console);
	}

	@Test
	public void brokenRuleExitsWithMinus3AndLogsWarningsToFileAndConsoleByDefault() throws Exception {
		// No log.level is given here; -3 is the status for a deployment rule that does not hold.
		assertEquals(-3, run("userName=u", "CMS=$REPO", "authentication=a", "importBiarLocation=$BIAR",
				"connStr=Nowhere", "log.filepath=$LOG", "log.console=TRUE"));
		String warning = "No connection defined with name 'Nowhere'";
		assertTrue(console.contains(warning));
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains(warning));
		// "Logon to" is an INFO message. It is missing from the console while the warning is
		// present, which shows that INFO is filtered out at the level used when log.level is
		// absent.
		assertFalse(console.contains("Logon to"));
	}

	@Test
	public void archiveThatCannotBeReadExitsWithMinus2() throws Exception {
		// With no log.filepath, the error reaches the console only; an unreadable archive gives
		// -2.
		assertEquals(-2, run("userName=u", "CMS=$REPO", "authentication=a", "importBiarLocation=missing.biar"));
		assertTrue(console.contains("ERROR BOImportApp.deploy() - Failed to deploy universes with exception"));
	}

	@Test
	public void missingRequiredSettingStopsBeforeDeploying() throws Exception {
		// An empty userName counts as undefined and stops the run with status 1, before any logon.
		assertEquals(1, run("CMS=$REPO", "authentication=a", "importBiarLocation=$BIAR", "userName="));
		assertTrue(console.contains("No value is defined for parameter userName"));
		assertTrue(console.contains("Bad configuration!"));
		// Launched directly without run, because the point is that the properties file itself does
		// not exist; that gives -1.
		assertEquals(-1, launch("missing.properties"));
	}
}
