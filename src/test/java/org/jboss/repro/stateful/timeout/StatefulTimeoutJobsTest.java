/*
 * Tests the application's jobs on one WildFly node, started once for the whole class: the servlet's
 * two paths and an unserved one, and a remote client's removeStateful and idle-timeout calls on a
 * session that the manager created. The deployment is a WAR that holds the beans and the servlet,
 * as the build's own WAR does.
 */
package org.jboss.repro.stateful.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.NoSuchObjectException;
import java.util.Properties;

import org.jboss.arquillian.container.test.api.ContainerController;
import org.jboss.arquillian.container.test.api.Deployer;
import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.container.test.api.TargetsContainer;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.junit.InSequence;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.ejb.client.ContextSelector;
import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.PropertiesBasedEJBClientConfiguration;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.jboss.ejb.client.remoting.ConfigBasedEJBClientContextSelector;
import org.jboss.repro.stateful.timeout.http.StatefulServlet;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.spec.WebArchive;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Arquillian.class)
@RunAsClient
public class StatefulTimeoutJobsTest {
    /**
     * Both the servlet calls and the remote EJB connection set up in start() use port 9080; the
     * "web/" context path follows from the archive name web.war.
     */
    private static final String BASE_URL = "http://localhost:9080/web/";

    /**
     * Arquillian injects this and the deployer; because the container and the deployment are not
     * managed automatically, the tests must start, deploy, undeploy and stop them in order.
     */
    @ArquillianResource
    private ContainerController controller;

    @ArquillianResource
    private Deployer deployer;

    /** The selector that start() replaces; stop() puts it back. */
    private static ContextSelector<EJBClientContext> initialSelector;

    @Deployment(name = "web", managed = false, testable = false)
    @TargetsContainer("node-1")
    private static WebArchive deployment() {
        return ShrinkWrap.create(WebArchive.class, "web.war")
                .addPackage(StatefulTimeoutEjb.class.getPackage())
                .addPackage(StatefulServlet.class.getPackage());
    }

    @Test
    @InSequence(1)
    public void start() {
        controller.start("node-1");
        deployer.deploy("web");

        final Properties p = new Properties();
        p.put("remote.connections", "node1");
        p.put("remote.connection.node1.port", "9080");
        p.put("remote.connection.node1.host", "localhost");
        p.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");
        // setSelector returns the selector it replaces, which is saved so that stop() can restore
        // the process-wide EJB client context after the run.
        initialSelector = EJBClientContext.setSelector(new ConfigBasedEJBClientContextSelector(new PropertiesBasedEJBClientConfiguration(p)));
    }

    /**
     * leak, noLeak and otherPathIsNotFound share sequence 2, so they run after start() in no fixed
     * order among themselves.
     */
    @Test
    @InSequence(2)
    public void leak() throws Exception {
        assertEquals(HttpURLConnection.HTTP_OK, get("leak"));
    }

    @Test
    @InSequence(2)
    public void noLeak() throws Exception {
        assertEquals(HttpURLConnection.HTTP_OK, get("noleak"));
    }

    @Test
    @InSequence(2)
    public void otherPathIsNotFound() throws Exception {
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get("other"));
    }

    @Test
    @InSequence(3)
    public void clientRemovesStateful() throws Exception {
        // ping() is expected to return the name of the node serving the session, which here can
        // only be node-1.
        final StatefulTimeoutRemote statefulTimeout = manager().createStatefulTimeout();
        assertEquals("node-1", statefulTimeout.ping());
        statefulTimeout.removeStateful();
    }

    @Test
    @InSequence(4)
    public void idleSessionTimesOut() throws Exception {
        final StatefulTimeoutRemote statefulTimeout = manager().createStatefulTimeout();
        statefulTimeout.ping();
        // The failure message names a 10-second timeout; waiting 12 seconds leaves a 2-second
        // margin before the second ping.
        Thread.sleep(12_000);
        try {
            statefulTimeout.ping();
            fail("The session outlived its 10-second timeout");
        } catch (final NoSuchObjectException expected) {
            // The EJB 2 view's form of NoSuchEJBException.
        }
    }

    @Test
    @InSequence(5)
    public void stop() {
        // Undeploying before the container stops reverses the order in start().
        deployer.undeploy("web");
        controller.stop("node-1");
        EJBClientContext.setSelector(initialSelector);
    }

    private static StatefulTimeoutManagerRemote manager() {
        // The locator names no application, module "web" (the war's name), bean
        // "StatefulTimeoutManagerEjb" and an empty distinct name, and the call goes through the
        // selector installed in start().
        return EJBClient.createProxy(new StatelessEJBLocator<>(StatefulTimeoutManagerRemote.class, "",
                "web", "StatefulTimeoutManagerEjb", ""));
    }

    private static int get(final String path) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            // Only the status code is checked and the body is never read; the finally block
            // releases the connection even when getResponseCode throws.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
