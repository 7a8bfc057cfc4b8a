/*
 * A stateful session bean with a 10-second idle timeout that logs each container lifecycle
 * callback to standard output. Its only business method, ping, reports which server node handled
 * the call.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJBException;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateful;
import javax.ejb.StatefulTimeout;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Clients can reach it through the home interface or the business remote interface. With SUPPORTS,
 * calls join the caller's transaction if there is one and otherwise run without one.
 */
@RemoteHome(StatefulTimeoutHome.class)
@Remote(StatefulTimeoutRemote.class)
@Stateful
@StatefulTimeout(value = 10, unit = TimeUnit.SECONDS)

@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class StatefulTimeoutEjb implements SessionBean {
    /**
     * Matches the no-argument StatefulTimeoutHome.create(), so the container runs it when a client
     * creates a session through the home.
     */
    public void ejbCreate() {
        System.out.println("ejbCreate: " + this);
    }

    @Override
    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        System.out.println("setSessionContext: " + this);
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        System.out.println("ejbRemove: " + this);
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        System.out.println("ejbActivate: " + this);
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        System.out.println("ejbPassivate: " + this);
    }

    /**
     * Runs after construction. The annotation asks for a new transaction of its own.
     */
    @PostConstruct
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void create() {
        System.out.println("createStatefulTimeout: " + this);
    }

    /**
     * Runs as the pre-destroy callback. Because StatefulTimeoutRemote declares it, clients can
     * also call it as an ordinary business method.
     */
    @PreDestroy
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void removeStateful() {
        System.out.println("removeStateful: " + this);
    }

    public String ping() throws RemoteException {
        // Falls back to "N/A" when the property is not set on the serving JVM.
        String nodeName = System.getProperty("jboss.node.name", "N/A");
        System.out.println("Pinged: " + nodeName);
        return nodeName;
    }
}
