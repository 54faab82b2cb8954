/*
 * Command-line tool that reads a properties file, configures log4j from it, then logs on to a CMS
 * and imports a BIAR archive through BOUniverseDeployer. main loads the file named by the first
 * argument and calls configLogging. It then constructs the app, whose constructor validates the
 * settings and copies them into fields that deploy later reads. run turns the outcome into an exit
 * status: 0 on success, -2 for SDK or archive errors and -3 for deployment failures, while main
 * uses -1 for an unreadable properties file.
 */
package com.ixrezo.EDW;

import com.businessobjects.sdk.biar.BIARException;
import com.businessobjects.sdk.biar.BIARFactory;
import com.businessobjects.sdk.biar.IImportOptions;
import com.businessobjects.sdk.biar.om.IObjectManager;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.framework.CrystalEnterprise;
import com.crystaldecisions.sdk.framework.IEnterpriseSession;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class BOImportApp {

	/**
	 * Keys that init requires to be present and non-empty; password, includeSecurity and connStr
	 * are optional.
	 */
	private static final List<String> PARAM_LIST = Arrays.asList("userName",
			"CMS", "authentication", "importBiarLocation");

	private String biarPath;
	private boolean includeSecurity;
	private String userName;
	private String password;
	private String cmsServer;
	private String authentication;
	/**
	 * Repository connection name passed to the deployer; empty means each universe reuses the
	 * connections of its existing remote copy.
	 */
	private String connStr;

	private final static String LOG_FILEPATH = "log.filepath";
	private final static String LOG_CONSOLE = "log.console";

	public static void main(String[] args) {
		// Without a properties file path nothing can be configured, so usage is printed and the
		// process exits with -1.
		if (args.length < 1) {
			printUsage();
			System.exit(-1);
		}
		int status = 0;
		try {
			String propertiesFileName = args[0];
			Properties config = new Properties();
			try (InputStream in = new FileInputStream(propertiesFileName)) {
				config.load(in);
			}
			configLogging(config);
			BOImportApp app = new BOImportApp(config);
			status = app.run();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			status = -1;
		} catch (IOException e) {
			e.printStackTrace();
			status = -1;
		}

		System.exit(status);
	}

	private static void configLogging(Properties config) throws IOException {
		// Console output stays on unless a log file is given; with a file, console is kept only
		// when log.console is "true" in any case. For example, log.filepath set and log.console
		// absent gives output "LogFile".
		boolean logfile = config.containsKey(LOG_FILEPATH);
		boolean console = true;
		if (logfile) {
			console = config.containsKey(LOG_CONSOLE)
					&& config.getProperty(LOG_CONSOLE).equalsIgnoreCase("true");
		}

		String output;
		if (console && logfile) {
			output = "Console,LogFile";
		} else if (logfile) {
			output = "LogFile";
		} else {
			output = "Console";
		}

		// The bundled log4j.properties is loaded from the classpath and its log.level, log.output
		// and log.filepath entries are overridden from the config; a missing resource throws
		// FileNotFoundException, which main turns into status -1.
		Properties props = new Properties();
		InputStream is = BOImportApp.class.getClassLoader().getResourceAsStream(
				"log4j.properties");
		if (is==null) {
			throw new FileNotFoundException("Cannot find log4j.properties");
		}
		try {
			props.load(is);
		} finally {
			is.close();
		}

		// An absent or empty log.level falls back to WARN.
		String level = "WARN";
		if (config.containsKey("log.level")) {
			String value = config.getProperty("log.level");
			if (value.length() > 0) {
				level = value;
			}
		}
		props.put("log.level", level);

		props.put("log.output", output);
		if (logfile) {
			props.put(LOG_FILEPATH, config.getProperty(LOG_FILEPATH));
		}

		// Turns off log4j's automatic default configuration so only the properties built here
		// apply.
		System.getProperties().put("log4j.defaultInitOverride", "true");
		PropertyConfigurator.configure(props);
	}

	private static void printUsage() {
		System.out
				.println("Usage: java -jar bo-universe.jar;biarengine.jar com.ixrezo.EDW.BOImportApp propertiesFile");
	}

	/**
	 * A key is valid only when it is present with a non-empty value.
	 */
	private static boolean validateParameter(Properties config, String key) {
		return config.containsKey(key)
				&& config.getProperty(key).length() != 0;
	}

	private static boolean validateParameterList(Properties config,
			List<String> keys) {
		for (String key : keys) {
			if (!validateParameter(config, key)) {
				return false;
			}
		}
		return true;
	}

	public BOImportApp(Properties config) {
		init(config);
	}

	/**
	 * Logs on with the configured credentials and builds a BIAR object manager on that session,
	 * which BOUniverseDeployer uses together with the InfoStore service.
	 */
	private void deploy() throws SDKException, BIARException {
		IEnterpriseSession entSession = CrystalEnterprise.getSessionMgr()
				.logon(userName, password, cmsServer, authentication);
		IInfoStore infoStore = (IInfoStore) entSession.getService("InfoStore");

		BIARFactory factory = BIARFactory.getFactory();
		IObjectManager objMgr = factory.createOM(entSession);
		BOUniverseDeployer deployer = new BOUniverseDeployer(objMgr, infoStore);

		IImportOptions options = factory.createImportOptions();
		// Unresolved CUIDs in the archive do not abort the import; security is included only when
		// includeSecurity was "true".
		options.setFailUnresolvedCUIDs(false);
		options.setIncludeSecurity(includeSecurity);
		
		try {
			deployer.deploy(biarPath, options, connStr);
		} finally {
			objMgr.dispose();
			entSession.logoff();
		}
	}

	private void init(Properties config) {
		// A missing or empty required key stops construction with a RuntimeException, which main
		// does not catch.
		if (!validateParameterList(config, PARAM_LIST)) {
			throw new RuntimeException("Bad configuration!");
		}

		userName = config.getProperty("userName");
		password = config.getProperty("password");
		cmsServer = config.getProperty("CMS");
		authentication = config.getProperty("authentication");

		biarPath = config.getProperty("importBiarLocation");
		// Any other value, including an absent key, leaves security excluded.
		includeSecurity = "true".equalsIgnoreCase(config.getProperty("includeSecurity"));

		if (config.containsKey("connStr")) {
			connStr = config.getProperty("connStr");
		} else {
			// A missing connStr becomes empty rather than null, so the deployer reuses remote
			// connections.
			connStr = "";
		}
	}

	/**
	 * Runtime exceptions other than BODeploymentException are not caught here and propagate out of
	 * main.
	 */
	private int run() {
		int status = 0;
		try {
			deploy();
		} catch (SDKException e) {
			status = -2;
		} catch (BIARException e) {
			status = -2;
		} catch (BODeploymentException e) {
			status = -3;
		}
		return status;
	}

}
