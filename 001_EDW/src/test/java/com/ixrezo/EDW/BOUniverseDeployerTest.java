/*
 * Calls BOUniverseDeployer.deploy directly. Each case writes a repository file and an archive file
 * as id.property lines, logs on to the repository file, deploys with default import options, and
 * then rereads the repository to see what was written. assertBroken expects a
 * BODeploymentException whose message contains the given text. The object manager and session are
 * released in finally, so a failed deploy still logs off before the repository is read.
 */
package com.ixrezo.EDW;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.businessobjects.sdk.biar.BIARFactory;
import com.businessobjects.sdk.biar.om.IObjectManager;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of BOUniverseDeployer.deploy, on repository and archive files of the stand-in SDK. */
public class BOUniverseDeployerTest {

	/**
	 * Two connections, 201 and 202, with different titles; tests append further entries as plain
	 * text.
	 */
	private static final String CONNECTIONS = "201.kind=MetaData.DataConnection\n201.title=Warehouse\n"
			+ "202.kind=MetaData.DataConnection\n202.title=Staging\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File repository;

	/**
	 * The title is set equal to the CUID, so containsValue(cuid) finds the universe either way.
	 * For example, universe(1, "U", "9", "") yields 1.kind=Universe, 1.cuid=U, 1.title=U and
	 * 1.connections=9, and more is appended unchanged.
	 */
	private static String universe(int id, String cuid, String connections, String more) {
		return id + ".kind=Universe\n" + id + ".cuid=" + cuid + "\n" + id + ".title=" + cuid + "\n" + id
				+ ".connections=" + connections + "\n" + more;
	}

	/**
	 * The repository field is set before deploy runs, so repository() can still reread the file
	 * after deploy throws.
	 */
	private Properties deploy(String repositoryText, String archiveText, String connStr) throws Exception {
		repository = tmp.newFile();
		Files.write(repository.toPath(), repositoryText.getBytes());
		File archive = tmp.newFile();
		Files.write(archive.toPath(), archiveText.getBytes());

		// The repository file's path is passed where logon takes the CMS name; the password is
		// null.
		IEnterpriseSession session = CrystalEnterprise.getSessionMgr().logon("u", null, repository.getPath(), "a");
		BIARFactory factory = BIARFactory.getFactory();
		IObjectManager objMgr = factory.createOM(session);
		try {
			new BOUniverseDeployer(objMgr, (IInfoStore) session.getService("InfoStore")).deploy(archive.getPath(),
					factory.createImportOptions(), connStr);
		} finally {
			objMgr.dispose();
			session.logoff();
		}
		return repository();
	}

	private Properties repository() throws Exception {
		Properties props = new Properties();
		try (FileReader reader = new FileReader(repository)) {
			props.load(reader);
		}
		return props;
	}

	/**
	 * The AssertionError from fail is not a BODeploymentException, so it escapes the catch and
	 * fails the test.
	 */
	private void assertBroken(String message, String repositoryText, String archiveText, String connStr)
			throws Exception {
		try {
			deploy(repositoryText, archiveText, connStr);
			fail("deployed although: " + message);
		} catch (BODeploymentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void connectionNameMustMatchExactlyOneConnection() throws Exception {
		// In the archive, the universe points at connection 9, which the repository lacks, so the
		// named connection has to be found in the repository.
		String archive = universe(1, "U", "9", "");
		// Zero title matches, two title matches, and an archive with no universe at all each break
		// the deployment.
		assertBroken("No connections with name 'Other'", CONNECTIONS, archive, "Other");
		assertBroken("2 connections have the name 'Warehouse'",
				CONNECTIONS + "203.kind=MetaData.DataConnection\n203.title=Warehouse\n", archive, "Warehouse");
		assertBroken("No universe exists", CONNECTIONS, "9.kind=MetaData.DataConnection\n", "Warehouse");
	}

	@Test
	public void newUniverseNeedsANamedConnectionAndKnownOnesKeepTheirs() throws Exception {
		assertBroken("Universe NEW is new, but no connection string is specified", CONNECTIONS,
				universe(1, "NEW", "9", ""), "");

		// With an empty connStr, a universe already in the repository keeps its repository
		// connection 202 and does not take the archive's 9.
		Properties repo = deploy(CONNECTIONS + universe(301, "OLD", "202", ""), universe(1, "OLD", "9", ""), "");
		assertEquals("202", repo.getProperty("301.connections"));
	}

	@Test
	public void lockedRemoteUniverseIsNotDeployed() throws Exception {
		// A locker id that resolves to a User entry in the repository blocks the deployment.
		String users = "7.kind=User\n7.title=jsmith\n";
		assertBroken("The remote universe OLD is LOCKED!", CONNECTIONS + users
				+ universe(301, "OLD", "202", "301.locker=7\n"), universe(1, "OLD", "9", ""), "Warehouse");
		// A locker id that names no user does not lock.
		Properties repo = deploy(CONNECTIONS + universe(301, "OLD", "202", "301.locker=8\n"),
				universe(1, "OLD", "9", ""), "Warehouse");
		// The unlocked universe is deployed and reset to 201, the connection titled Warehouse.
		assertEquals("201", repo.getProperty("301.connections"));
	}

	@Test
	public void coreUniverseIsDroppedOnlyWhenNoDerivedUniverseSharesItsConnections() throws Exception {
		// CORE derives universe 2, which uses connection 8 rather than 9, so CORE is dropped.
		// SHARED derives universe 4, which shares connection 9, so SHARED is kept. OUTSIDE derives
		// 99, which is not in the archive, so it is dropped. Connection 9 from the archive is
		// removed too, which leaves only 201 and 202, hence the count of 2.
		String archive = universe(1, "CORE", "9", "1.derived=2\n") + universe(2, "DERIVED", "8", "")
				+ universe(3, "SHARED", "9", "3.derived=4\n") + universe(4, "SAME", "9", "")
				+ universe(5, "OUTSIDE", "9", "5.derived=99\n") + "9.kind=MetaData.DataConnection\n";
		Properties repo = deploy(CONNECTIONS, archive, "Warehouse");
		for (String kept : new String[] { "DERIVED", "SHARED", "SAME" }) {
			assertTrue(kept, repo.containsValue(kept));
		}
		assertFalse(repo.containsValue("CORE"));
		assertFalse(repo.containsValue("OUTSIDE"));
		assertEquals(2, repo.values().stream().filter("MetaData.DataConnection"::equals).count());
	}

	@Test
	public void commitWithErrorsFailsButWritesTheOtherUniverses() throws Exception {
		String remote = universe(301, "GOOD", "202", "") + universe(302, "BAD", "999", "");
		// Both universes already exist and keep their repository connections; BAD points at 999,
		// which is no connection entry. The commit reports errors, yet GOOD's new note is written
		// and BAD keeps 999.
		assertBroken("Commit failed with errors", CONNECTIONS + remote,
				universe(1, "GOOD", "9", "1.note=new\n") + universe(2, "BAD", "9", ""), "");
		Properties repo = repository();
		assertEquals("new", repo.getProperty("301.note"));
		assertEquals("999", repo.getProperty("302.connections"));
	}
}
