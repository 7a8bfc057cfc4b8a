/*
 * An Arquillian test that starts two manually controlled containers, node-1 and node-2, and
 * deploys the same EAR to each. It then installs an EJB client selector with remoting connections
 * to both nodes. The test method runs as a client: it builds a proxy to the stateless manager,
 * asks it for a stateful session, and logs the node that answered and the affinity of each proxy.
 * Setup must run in this order: start the containers, deploy, then configure the client. Teardown
 * reverses it.
 */
package org.jboss.repro.stateful.timeout;

import java.util.Arrays;
import java.util.Properties;

import javax.ejb.EJBObject;

import org.jboss.arquillian.container.test.api.ContainerController;
import org.jboss.arquillian.container.test.api.Deployer;
import org.jboss.arquillian.container.test.api.Deployment;
import org.jboss.arquillian.container.test.api.RunAsClient;
import org.jboss.arquillian.container.test.api.TargetsContainer;
import org.jboss.arquillian.junit.Arquillian;
import org.jboss.arquillian.test.api.ArquillianResource;
import org.jboss.ejb.client.Affinity;
import org.jboss.ejb.client.ClusterAffinity;
import org.jboss.ejb.client.ContextSelector;
import org.jboss.ejb.client.EJBClient;
import org.jboss.ejb.client.EJBClientConfiguration;
import org.jboss.ejb.client.EJBClientContext;
import org.jboss.ejb.client.PropertiesBasedEJBClientConfiguration;
import org.jboss.ejb.client.StatelessEJBLocator;
import org.jboss.ejb.client.remoting.ConfigBasedEJBClientContextSelector;
import org.jboss.shrinkwrap.api.ShrinkWrap;
import org.jboss.shrinkwrap.api.spec.EnterpriseArchive;
import org.jboss.shrinkwrap.api.spec.JavaArchive;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(Arquillian.class)
public class StatefulTimeoutManagerTest {
    private static final Logger log = LoggerFactory.getLogger(StatefulTimeoutManagerTest.class);

    /**
     * With default Java EE naming, these archive names give the application name "ear" and module
     * name "ejb" that the locators in create() use.
     */
    private static final String EAR_NAME = "ear.ear";
    private static final String JAR_NAME = "ejb.jar";

    /**
     * Holds the client context that was current on the test thread before init replaces the
     * selector.
     */
    private EJBClientContext initialContext;

    @ArquillianResource
    private ContainerController controller;

    @ArquillianResource
    private Deployer deployer;

    /**
     * With managed=false, Arquillian does not deploy this archive on its own. init deploys it
     * through the Deployer once node-1 is running.
     */
    @Deployment(name = "deployment-1", managed = false)
    @TargetsContainer("node-1")
    private static EnterpriseArchive deployment1() {
        return createEarDeployment();
    }


    @Deployment(name = "deployment-2", managed = false)
    @TargetsContainer("node-2")
    private static EnterpriseArchive deployment2() {
        return createEarDeployment();
    }

    /**
     * Both deployments are built the same way: an EAR with one EJB jar that holds this whole
     * package, so beans, interfaces and this test class all travel together.
     */
    private static EnterpriseArchive createEarDeployment() {
        return ShrinkWrap.create(EnterpriseArchive.class, EAR_NAME)
                .addAsModule(createEjbDeployment());
    }

    private static JavaArchive createEjbDeployment() {
        return ShrinkWrap.create(JavaArchive.class, JAR_NAME)
                .addPackage(StatefulTimeoutEjb.class.getPackage());
    }

    /**
     * Scans the sources in order and skips any that are null or empty. From the first non-empty
     * one, it returns preferred if it matches ignoring case, or else that source's first element,
     * and later sources are never read. For example, prefer("node-2", null, {"node-1","NODE-2"})
     * returns "node-2", while prefer("node-3", {"node-1"}, {"node-3"}) returns "node-1". If every
     * source is null or empty, it throws IllegalStateException.
     */
    private static final String prefer(final String preferred, final String[]... valuesSources) {
        for (final String[] values : valuesSources) {
            if (values == null || values.length == 0) {
                continue;
            }

            for (final String value : values) {
                if (preferred.equalsIgnoreCase(value)) {
                    log.info("Preferred: {} from: {}", preferred, Arrays.asList(values));
                    return preferred;
                }
            }

            return values[0];
        }

        throw new IllegalStateException("Unable to select a node");
    }

    @Before
    public void init() {
        // Both containers must be running before their unmanaged deployments can be pushed.
        controller.start("node-1");
        controller.start("node-2");

        deployer.deploy("deployment-1");
        deployer.deploy("deployment-2");

        // Remember the client context current for the testcase Thread
        initialContext = EJBClientContext.getCurrent();

        // Configure connections to node-1 and node-2
        final Properties p = new Properties();
        // Sets up two named connections, node1 at localhost:9080 and node2 at localhost:10080,
        // with SSL turned off through the XNIO option for every connection.
        p.put("remote.connections", "node1,node2");
        p.put("remote.connection.node1.port", "9080");
        p.put("remote.connection.node1.host", "localhost");
        p.put("remote.connection.node2.port", "10080");
        p.put("remote.connection.node2.host", "localhost");
        p.put("remote.connectionprovider.create.options.org.xnio.Options.SSL_ENABLED", "false");

        // Set the EJB clients context
        final EJBClientConfiguration cc = new PropertiesBasedEJBClientConfiguration(p);
        final ContextSelector<EJBClientContext> selector = new ConfigBasedEJBClientContextSelector(cc);
        // The selector is global, so every EJB proxy created after this point uses these two
        // connections.
        EJBClientContext.setSelector(selector);
    }

    @After
    public void teardown() {
        EJBClientContext.setConstantContext(initialContext);

        // Undeploys while the containers are still up, then stops them.
        deployer.undeploy("deployment-1");
        deployer.undeploy("deployment-2");

        controller.stop("node-1");
        controller.stop("node-2");
    }

    /**
     * Works only on proxies made by the EJB client library, because it reads the locator such a
     * proxy carries.
     */
    private <T extends EJBObject> Affinity getAffinity(final T manager) {
        return EJBClient.getLocatorFor(manager).getAffinity();
    }


    @Test
    @TargetsContainer("node-1")
    @RunAsClient
    public void create() throws Exception {
        try {
            final ClusterAffinity clusterAffinity = new ClusterAffinity("ejb");
            new StatelessEJBLocator<>(StatefulTimeoutManagerRemote.class, "ear",
                    "ejb", "StatefulTimeoutManagerEjb",
                    "", clusterAffinity);

            // This constructor takes no affinity, so the proxy is not pinned to a node or cluster.
            // The empty string is the distinct name.
            final StatelessEJBLocator<StatefulTimeoutManagerRemote> locatorAffinityNone = new StatelessEJBLocator<>(StatefulTimeoutManagerRemote.class, "ear",
                    "ejb", "StatefulTimeoutManagerEjb",
                    "");

            final StatefulTimeoutManagerRemote manager = EJBClient.createProxy(locatorAffinityNone);
            log.info("Manager: {}", manager);
            log.info("Manager affinity: {}", getAffinity(manager));

            // The manager creates the session on the server side. The returned reference is an EJB
            // client proxy too, so its affinity can be read below.
            final StatefulTimeoutRemote statefulTimeout = manager.createStatefulTimeout();
            log.info("Pinged node: {}", statefulTimeout.ping());
            log.info("Stateful affinity: {}", getAffinity(statefulTimeout));
        } catch (final Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
