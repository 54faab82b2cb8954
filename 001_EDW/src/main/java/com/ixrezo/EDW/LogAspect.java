/*
 * An AspectJ aspect that writes a log4j trail of a universe deployment without changing what the
 * deployer does. Each advice wraps a BOImportApp or BOUniverseDeployer method, or an SDK call such
 * as archive import, logon, commit, update or delete. Each message goes through the static
 * helpers, which prefix it with the join point's short signature and describe SDK objects by
 * title, ID and CUID. The only shared state is the static logger. deleteAllIds is the one advice
 * that touches the call itself: it replaces the iterator argument so it can count the items.
 */
package com.ixrezo.EDW;

import com.businessobjects.sdk.biar.BIARException;
import com.businessobjects.sdk.biar.IImportOptions;
import com.businessobjects.sdk.plugin.desktop.universe.IUniverse;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.ICommitErrors;
import com.crystaldecisions.sdk.occa.infostore.ICommitResult;
import com.crystaldecisions.sdk.occa.infostore.ICommitResultInfo;
import com.crystaldecisions.sdk.occa.infostore.ICommitWarnings;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.plugin.desktop.user.IUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LogAspect {
	/**
	 * One log4j logger, named after this aspect, receives every message, so all of these entries
	 * share one category whichever class they describe.
	 */
	private static Logger log = Logger.getLogger(LogAspect.class);

	/**
	 * An empty connStr means the repository's current connection is kept, giving "with the current
	 * connection used in the repository."; "conn1" gives "with this connection 'conn1'". connStr
	 * must be non-null because length() is called on it.
	 */
	protected static String connectionInfo(String connStr) {
		StringBuilder builder = new StringBuilder();
		if (connStr.length() == 0) {
			builder.append("with the current connection used in the repository.");
		} else {
			builder.append("with this connection '").append(connStr).append("'");
		}
		
		return builder.toString();
	}

	public static void error(JoinPoint jp, String message) {
		// The message becomes "<short signature> - <message>", for example
		// "BOUniverseDeployer.deploy(..) - ...", so each line names the advised method.
		log.error(joinPointName(jp) + " - " + message);
	}

	public static void error(JoinPoint jp, String message, Throwable ex) {
		log.error(joinPointName(jp) + " - " + message, ex);
	}

	/**
	 * An SDKException from getCUID is swallowed and "NA" returned instead, so building a log
	 * message never fails on the CUID.
	 */
	protected static String getCuid(IInfoObject obj) {
		try {
			return obj.getCUID();
		} catch (SDKException e) {
			// Nothing to do;
		}

		return "NA";
	}

	public static void info(JoinPoint jp, String message) {
		log.info(joinPointName(jp) + " - " + message);
	}

	public static void info(JoinPoint jp, String message, Throwable ex) {
		log.info(joinPointName(jp) + " - " + message, ex);
	}

	public static String joinPointName(JoinPoint jp) {
		return jp.getSignature().toShortString();
	}

	protected static String objectInfo(IInfoObject obj) {
		// For title "Sales", ID 42 and a failing CUID lookup, this builds "('Sales', 42, NA)".
		StringBuilder builder = new StringBuilder();
		builder.append("('")
		.append(obj.getTitle())
		.append("', ")
		.append(obj.getID())
		.append(", ")
		.append(getCuid(obj))
		.append(")");
		
		return builder.toString();
	}

	protected static String universeAndConnectionInfo(IUniverse unv, String connStr) {
		// A universe description followed by the connection sentence, for example "('Sales', 42,
		// NA) with this connection 'conn1'".
		return objectInfo(unv) + " " + connectionInfo(connStr);
	}

	public static void warn(JoinPoint jp, String message) {
		log.warn(joinPointName(jp) + " - " + message);
	}

	public static void warn(JoinPoint jp, String message, Throwable ex) {
		log.warn(joinPointName(jp) + " - " + message, ex);
	}

	/********************
	 * Exception Advices
	 **************************************/

	@AfterThrowing(pointcut = "execution(void *..BOImportApp.deploy(..))", throwing = "ex")
	public void afterDeployThrowing(JoinPoint jp, Throwable ex) {
		// This runs only when BOImportApp.deploy ends by throwing. After-throwing advice does not
		// catch, so the exception still reaches the caller once it is logged with its stack trace.
		error(jp, "Failed to deploy universes with exception", ex);
	}

	@AfterReturning(pointcut = "execution(java.util.Set *..BOUniverseDeployer.getDataConnectionIds(String)) && args(connStr)", returning = "connIds")
	public void afterGetDataConnectionIds(JoinPoint jp, Set<Integer> connIds, String connStr) {
		// connStr is bound from the method argument by args(connStr). An empty result is a
		// warning, because no connection has that name.
		if (connIds.size() == 0) {
			warn(jp, "No connection defined with name '" + connStr + "'");
		} else {
			info(jp, "Found connections with name '" + connStr + "' " + connIds);
		}
	}

	@AfterReturning(pointcut = "execution(*..IInfoObject *..BOUniverseDeployer.getInfoObjectByCUID(String)) && args(cuid)", returning = "obj")
	public void afterGetInfoObjectByCUID(JoinPoint jp, String cuid, IInfoObject obj) {
		// A null return means the CUID matched nothing in the repository, which is logged as a
		// warning rather than an error.
		if (obj == null) {
			warn(jp, "No infoObject found for CUID '" + cuid + "'");
		} else {
			info(jp, "Found the infoObject for CUID '" + cuid + "'");
		}
	}

	@AfterReturning(pointcut = "execution(java.util.List *..BOUniverseDeployer.getLocalUniverses())", returning = "universes")
	public void afterGetLocalUniverses(JoinPoint jp, List<IUniverse> universes) {
		// Each universe goes on its own line so a long list stays readable in the log.
		if (universes.size() == 0) {
			warn(jp, "No universe found in the biar file!");
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("Found ").append(universes.size()).append(" universe(s) in the biar file:\n");
			for (IUniverse unv : universes) {
				builder.append(objectInfo(unv)).append("\n");
			}
			info(jp, builder.toString());
		}

	}

	/**
	 * This is a call pointcut, so it fires at every woven call site of getLockerID, not only
	 * inside the deployer.
	 */
	@AfterReturning(pointcut = "call(int *..IUniverse.getLockerID()) && target(remoteUnv)", returning = "lockerId")
	public void afterGetLockerIDReturning(JoinPoint jp, IUniverse remoteUnv, int lockerId) {
		StringBuilder builder = new StringBuilder();
		builder.append("The locker id for ").append(objectInfo(remoteUnv)).append(" is ").append(lockerId);
		info(jp, builder.toString());
	}

	/**
	 * This matches only getProperty calls made inside BOImportApp.validateParameter, through the
	 * validateParameter pointcut. An empty value is warned about but still returned as is.
	 */
	@AfterReturning(pointcut = "validateParameter() && call(String *..Properties.getProperty(String)) && args(key)", returning = "value")
	public void afterGetParameterValue(JoinPoint jp, String key, String value) {
		if (value.length() == 0) {
			warn(jp, "No value is defined for parameter " + key + " in the properties file!");
		}
	}

	/**
	 * A null user means no lock and is only logged as info. A locker is a warning, and the user is
	 * described like any other info object.
	 */
	@AfterReturning(pointcut = "execution(*..IUser *..BOUniverseDeployer.getRemoteUniverseLocker(*..IUniverse)) && args(remoteUnv)", returning = "user")
	public void afterGetRemoteUniverseLockerReturning(JoinPoint jp, IUniverse remoteUnv, IUser user) {
		StringBuilder builder = new StringBuilder();
		builder.append("Remote universe ").append(objectInfo(remoteUnv));
		if (user == null) {
			builder.append(" is NOT locked!");
			info(jp, builder.toString());
		} else {
			builder.append(" is locked by ").append(objectInfo(user));
			warn(jp, builder.toString());
		}
	}

	@AfterReturning(pointcut = "call(java.util.Set *..IUniverse.getDataConnections())", returning = "conns")
	public void afterGetUniverseDataConnections(JoinPoint jp, Set<?> conns) {
		// Both the count and the set's own toString are logged, so the log shows how many
		// connections there are and which ones.
		info(jp, "Get " + conns.size() + " connection(s): " + conns);
	}

	/**
	 * This runs only when importArchive returns normally. A thrown exception is handled by the
	 * next advice instead.
	 */
	@AfterReturning(pointcut = "call(void *..IObjectManager.importArchive(String, *..IImportOptions)) && args(biarPath, options)")
	public void afterImportArchiveReturning(JoinPoint jp, String biarPath, IImportOptions options) {
		info(jp, "Import '" + biarPath + "' successfully!");
	}

	/**
	 * Declaring the throwing parameter as BIARException limits this advice to that exception type.
	 * Other exceptions from importArchive propagate without being logged here.
	 */
	@AfterThrowing(pointcut = "call(void *..IObjectManager.importArchive(String, *..IImportOptions)) && args(biarPath, options)", throwing = "ex")
	public void afterImportArchiveThrowing(JoinPoint jp, String biarPath, IImportOptions options, BIARException ex) {
		info(jp, "Failed to import '" + biarPath + "' with the exception:", ex);
	}

	/**
	 * Only the user name, CMS and authentication method go into the message. The other bound
	 * arguments are not written.
	 */
	@AfterReturning(pointcut = "call(* *..ISessionMgr.logon(String, String, String, String)) && args(userName, password, cms, authentication)")
	public void afterLogonCmsServer(JoinPoint jp, String userName, String password, String cms, String authentication) {
		StringBuilder builder = new StringBuilder();
		builder.append("Logon to '").append(cms)
		.append("' successfully as '")
		.append(userName).append("' using '")
		.append(authentication).append("' method");
		info(jp, builder.toString());
	}

	/**
	 * The log level follows the result. Any error or a fatal exception gives error, otherwise any
	 * warning gives warn, otherwise info. For example, 0 errors, 2 warnings and no exception give
	 * "Committed with warnings:", then "Total Errors: 0", "Total Warnings: 2" and two numbered CMS
	 * messages, logged at warn.
	 */
	@AfterReturning(pointcut = "call(*..ICommitResult *..IObjectManager.commit(..))", returning = "result")
	public void afterObjectManagerCommit(JoinPoint jp, ICommitResult result) {
		StringBuilder builder = new StringBuilder();
		
		ICommitErrors errors = result.getErrors();
		SDKException ex = result.getFatalException();
		ICommitWarnings warnings = result.getWarnings();

		if (errors.size() > 0 || ex != null)
			builder.append("Errors or exceptions in committing:");
		else {
			if (warnings.size() > 0) {
				builder.append("Committed with warnings:");
			} else {
				builder.append("Committed successfully:");
			}
		}
		builder.append("\n");
		builder.append("\t Total Errors: ").append(errors.size()).append("\n");
		appendCommitResultDetails(builder, errors);
		builder.append("\t Total Warnings: ").append(warnings.size()).append("\n");
		appendCommitResultDetails(builder, warnings);

		if (errors.size() > 0 || ex != null) {
			// When a fatal exception exists it is passed as the Throwable, so its stack trace
			// appears under the summary.
			if (ex == null) {
				error(jp, builder.toString());
			} else {
				error(jp, builder.toString(), ex);
			}
		} else {
			if (warnings.size() > 0) {
				warn(jp, builder.toString());
			} else {
				info(jp, builder.toString());
			}
		}
	}
	
	/**
	 * An iterator can be read only once, so it is first drained into a list, and the real
	 * deleteAllIds then runs with a fresh iterator over that list. If the call returned 2 for 3
	 * captured IDs, the mismatch is logged as an error. The original return value is passed back
	 * unchanged either way.
	 */
	@Around("call(int *..IObjectManager.deleteAllIds(*..Iterator)) && args(iterator)")
	public int aroundDeleteAllIds(ProceedingJoinPoint pjp, Iterator iterator) throws Throwable{
		List captured = new ArrayList();
		while(iterator.hasNext()) {
			captured.add(iterator.next());
		}
		// proceed returns Object, so the cast to Integer unboxes deleteAllIds' int result.
		int deleted = (Integer) pjp.proceed(new Object[]{captured.iterator()});
		if (captured.size() == deleted) {
			info(pjp, "Successfully deleted the following objects: " + captured);
		} else {
			error(pjp, "Failed deleting the following objects: " + captured + ", but only deleted " + deleted+".");
		}
		
		return deleted;
	}

	/**
	 * An empty set is only informational here, unlike the warnings for missing connections or
	 * universes.
	 */
	@AfterReturning(pointcut = "execution(*..Set *..BOUniverseDeployer.getCoreUniversesWithDifferentConnection(..))", returning = "coreIds")
	public void afterReturningCoreUniverseIds(JoinPoint jp, Set<Integer> coreIds) {
		if (coreIds.size() == 0) {
			info(jp, "Not found core universe!");
		} else {
			info(jp, "Found core universe(s): " + coreIds);
		}
	}

	/**
	 * This reports the universes left in the list after core universes are removed, one
	 * tab-indented line each.
	 */
	@AfterReturning(pointcut = "execution(*..List *..BOUniverseDeployer.stripCoreUniverses(..))", returning = "unvList")
	public void afterStrippingCoreUniverses(JoinPoint jp, List<IUniverse> unvList) {
		if (unvList.size() == 0) {
			error(jp, "No core universe exists after stripping core universes!");
		} else {
			StringBuilder builder = new StringBuilder();
			builder.append("There are still ").append(unvList.size()).append(" universe(s)\n");
			for (IUniverse unv : unvList) {
				builder.append("\t").append(objectInfo(unv)).append("\n");
			}
			info(jp, builder.toString());
		}
	}

	/**
	 * This runs only when deploy returns normally, so a success message never follows a failed
	 * deployment.
	 */
	@AfterReturning(pointcut = "execution(void *..BOUniverseDeployer.deploy(String, *..IImportOptions,String)) && args(biarPath, options, connStr)")
	public void afterUniverseDeploy(JoinPoint jp, String biarPath, IImportOptions options, String connStr) {
		StringBuilder builder = new StringBuilder();
		builder.append("Successfully deployed the universes in the file '").append(biarPath).append("'");
		info(jp, builder.toString());
	}

	/**
	 * A universe is described with its title, ID and CUID. Any other info object is logged by
	 * title only.
	 */
	@AfterReturning(pointcut = "call(void *..IObjectManager.update(*..IInfoObject)) && args(obj)")
	public void afterUpdateInfoObject(JoinPoint jp, IInfoObject obj) {
		if (obj instanceof IUniverse) {
			info(jp, "Update universe " + objectInfo(obj) + " successfully!");
		} else {
			info(jp, "Update InfoObject '" + obj.getTitle() + "' successfully!");
		}
	}

	/**
	 * Like the getProperty advice, this is limited to calls inside validateParameter and logs only
	 * when the key is absent.
	 */
	@AfterReturning(pointcut = "validateParameter() && call(boolean *..Properties.containsKey(Object)) && args(key)", returning = "existed")
	public void afterValidatingParameterExistence(JoinPoint jp, Object key, boolean existed) {
		if (!existed) {
			warn(jp, "Parameter " + key + " doesn't exists in the properties file!");
		}
	}

	/**
	 * Each element is cast to ICommitResultInfo and numbered from 1. The commit advice passes both
	 * its error and warning collections here.
	 */
	protected void appendCommitResultDetails(StringBuilder builder, List<?> results) {
		int resultCount = results.size();
		ICommitResultInfo info;
		for (int i = 0; i < resultCount; i++) {
			info = (ICommitResultInfo) results.get(i);
			builder.append("\t ").append(i + 1).append(": ").append(info.getCMSMessage()).append("\n");
		}
	}

	/*********************
	 * Before Advices for BOUniverseDeployer Methods
	 *****************************/
	@Before("execution(java.util.Set *..BOUniverseDeployer.getDataConnectionIds(String)) && args(connStr)")
	public void beforeGetDataConnectionIds(JoinPoint jp, String connStr) {
		// This logs before the lookup starts, so it pairs with the after-returning message that
		// reports the IDs found.
		info(jp, "Determining the ID of connection '" + connStr + "'");
	}

	@Before("execution(*..IInfoObject *..BOUniverseDeployer.getInfoObjectByCUID(String)) && args(cuid)")
	public void beforeGetInfoObjectByCUID(JoinPoint jp, String cuid) {
		info(jp, "Retrieve the infoObject from the repository with CUID '" + cuid + "'");
	}

	/**
	 * This is logged on entry only. The boolean outcome of the removal is not reported by this
	 * aspect.
	 */
	@Before("execution(boolean *..BOUniverseDeployer.removeAllConnectionObjects())")
	public void beforeRemoveAllConnectionObjects(JoinPoint jp) {
		info(jp, "Removing all connection objects ...");
	}

	/**
	 * The set of core universe IDs to remove is logged before removal begins.
	 */
	@Before("execution(boolean *..BOUniverseDeployer.removeCoreUniverses(*..Set)) && args(coreIds)")
	public void beforeRemoveCoreUniverses(JoinPoint jp, Set<Integer> coreIds) {
		info(jp, "Removing all core universes " + coreIds);
	}

	/**
	 * The universe is described by objectInfo, and the target connection IDs are logged with the
	 * set's toString.
	 */
	@Before("execution(void *..BOUniverseDeployer.resetConnection(*..IUniverse, *..Set)) && args(localUnv, dataConns)")
	public void beforeResetConnection(JoinPoint jp, IUniverse localUnv, Set<Integer> dataConns) {
		StringBuilder builder = new StringBuilder();
		builder.append("Resetting the connection of the universe ").append(objectInfo(localUnv))
				.append(" to ").append(dataConns);
		info(jp, builder.toString());
	}

	/**
	 * This is the start-of-deployment counterpart to the success message. Here the connection
	 * sentence says whether the BIAR's universes keep the repository connection or use connStr.
	 */
	@Before("execution(void *..BOUniverseDeployer.deploy(String, *..IImportOptions,String)) && args(biarPath, options, connStr)")
	public void beforeUniverseDeploy(JoinPoint jp, String biarPath, IImportOptions options, String connStr) {
		StringBuilder builder = new StringBuilder();
		builder.append("Deploying the universes in the file '").append(biarPath).append("' ")
		.append(connectionInfo(connStr));
		info(jp, builder.toString());
	}

	/******************
	 * Pointcuts
	 *******************************************/
	@Pointcut("withincode(boolean *..BOImportApp.validateParameter(*..Properties, String))")
	public void validateParameter() {
	}

}
