/*
 * Wraps four database reads for the JNLP servlet, each inside its own JTA user transaction. All
 * four methods follow the same order: look up the transaction, begin it, call a procedure helper
 * with the data source, roll back and rethrow on any throwable, then commit and unpack the result.
 * The transaction and data source are resolved from JNDI on first use and kept in fields that all
 * request threads share.
 */
package cl.pelnorex.desktopfx.jee.jnlp;

import cl.pelnorex.desktopfx.jee.ObjectGetCalls;
import cl.pelnorex.desktopfx.jee.PluginMaxProcedure;
import cl.pelnorex.desktopfx.jee.PluginXmlProcedure;
import cl.pelnorex.desktopfx.jee.StartupCall;
import cl.pelnorex.desktopfx.jee.ws.ObjectGetResult;
import cl.pelnorex.desktopfx.jee.ws.PluginMaxResult;
import cl.pelnorex.desktopfx.jee.ws.PluginXmlPlugin;
import cl.pelnorex.desktopfx.jee.ws.PluginXmlResult;
import cl.pelnorex.desktopfx.jee.ws.StartupResult;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

final class JnlpDatabase
{
    /**
     * Both fields stay null unless the container injects them, and the lookup methods below fill
     * them on demand. volatile makes a value stored by one request thread visible to the others.
     */
    @Resource(name="userTransaction")
    private volatile UserTransaction transaction;

    @Resource(name="DesktopFxDataSource")
    private volatile DataSource dataSource;

    JnlpDatabase(Logger logger)
    {
        if (logger == null) {
            throw new NullPointerException("logger is null");
        }
    }

    /**
     * Returns the newest modification time the procedure reports for the likeId filter, in epoch
     * milliseconds. The value is passed through JnlpConfig.truncateToSecond, the same helper the
     * servlet applies to If-Modified-Since. When no time is reported it returns 0, so the
     * servlet's Math.max falls back to the WAR build time.
     */
    final long findMaxModified(String likeId) throws Exception
    {
        UserTransaction tx = lookupTransaction();
        tx.begin();
        PluginMaxResult maxResult = null;
        try {
            DataSource source = lookupDataSource();
            maxResult = PluginMaxProcedure.getPluginMax(source, likeId);
        }
        catch (Throwable error) {
            // Catching Throwable rolls the transaction back for errors as well as exceptions, and
            // the original is then rethrown unchanged.
            tx.rollback();
            throw error;
        }
        tx.commit();
        Date maxModified;
        if ((maxModified = maxResult.getMaxModified()) != null) {
            return JnlpConfig.truncateToSecond(maxModified.getTime());
        }
        return 0L;
    }

    final List<PluginXmlPlugin> listPlugins(String likeId) throws Exception
    {
        UserTransaction tx = lookupTransaction();
        tx.begin();
        PluginXmlResult pluginsResult = null;
        try {
            pluginsResult = new PluginXmlProcedure().getPluginXml(lookupDataSource(), likeId);
        }
        catch (Throwable error) {
            tx.rollback();
            throw error;
        }
        tx.commit();
        return pluginsResult.getPlugins();
    }

    final byte[] fetchStartup(String userName, String serialNumber, String answer, byte[] requestBytes) throws Exception
    {
        // BEWARE: Hard-coded profile code (the anonymous profile).
        Integer anonymousProfileCode = 9999999;
        UserTransaction tx = lookupTransaction();
        tx.begin();
        StartupResult startupResult = null;
        try {
            startupResult = StartupCall.startup(lookupDataSource(), userName, anonymousProfileCode, serialNumber, answer, requestBytes);
        }
        catch (Throwable error) {
            tx.rollback();
            throw error;
        }
        tx.commit();
        return startupResult.getBytes();
    }

    final byte[] fetchObject(String userName, String serialNumber, int repositoryId, String objectId) throws Exception
    {
        // BEWARE: Hard-coded profile code (the anonymous profile).
        Integer anonymousProfileCode = 9999999;
        // BEWARE: Hard-coded scope code.
        Integer scopeCode = -2;
        UserTransaction tx = lookupTransaction();
        tx.begin();
        ObjectGetResult objectGetResult = null;
        try {
            objectGetResult = ObjectGetCalls.fetchObjectGet(lookupDataSource(), userName, anonymousProfileCode, serialNumber, scopeCode, repositoryId, objectId);
        }
        catch (Throwable error) {
            tx.rollback();
            throw error;
        }
        tx.commit();
        return objectGetResult.getBytes();
    }

    /**
     * The first call looks up the standard java:comp/UserTransaction name. doLookup throws
     * NamingException when nothing is bound there, and a null result becomes an
     * IllegalStateException. Concurrent first calls may each perform the lookup and store a value.
     */
    private UserTransaction lookupTransaction() throws NamingException
    {
        if (transaction == null) {
            transaction = InitialContext.doLookup("java:comp/UserTransaction");
            if (transaction == null) {
                throw new IllegalStateException("UserTransaction is not available");
            }
        }
        return transaction;
    }

    private DataSource lookupDataSource() throws NamingException
    {
        if (dataSource == null) {
            // Uses the same DesktopFxDataSource name as the @Resource annotation, under the
            // component environment context.
            dataSource = InitialContext.doLookup("java:comp/env/DesktopFxDataSource");
            if (dataSource == null) {
                throw new IllegalStateException("DesktopFxDataSource is not available");
            }
        }
        return dataSource;
    }
}
