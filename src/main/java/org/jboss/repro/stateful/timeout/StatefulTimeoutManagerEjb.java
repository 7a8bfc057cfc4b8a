/*
 * A stateless bean that creates StatefulTimeoutEjb sessions through an injected remote home and
 * hands them to remote callers. leak creates and pings a session, then returns without calling
 * anything else on it, so only the bean's idle timeout ends it. noLeak does the same and then
 * calls removeStateful on the session.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;

import javax.annotation.PostConstruct;
import javax.ejb.CreateException;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.Remote;
import javax.ejb.RemoteHome;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;

/**
 * Like the stateful bean, it has both a home and a business remote view, and the class-level
 * SUPPORTS attribute applies to its business methods.
 */
@RemoteHome(StatefulTimeoutManagerHome.class)
@Remote(StatefulTimeoutManagerRemote.class)
@Stateless
@TransactionManagement(TransactionManagementType.CONTAINER)
@TransactionAttribute(TransactionAttributeType.SUPPORTS)
public class StatefulTimeoutManagerEjb implements SessionBean {
    /**
     * The container injects the home of the stateful bean. All business calls share it to create
     * sessions.
     */
    @EJB
    private StatefulTimeoutHome statefulTimeoutHome;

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

    @PostConstruct
    public void created() {
        System.out.println("created: " + this);
    }

    public void leak() throws RemoteException {
        System.out.println("leak: " + this);

        // The reference is dropped when the method returns, so the session waits on its 10-second
        // timeout.
        StatefulTimeoutRemote bean = createStatefulTimeout();
        bean.ping();
    }

    /**
     * A RemoteException from ping or removeStateful is rethrown unchecked, with a message, as
     * IllegalStateException.
     */
    public void noLeak() {
        try {
            System.out.println("noLeak: " + this);

            StatefulTimeoutRemote bean = createStatefulTimeout();
            bean.ping();
            bean.removeStateful();
        } catch (RemoteException e) {
            throw new IllegalStateException("Unable to remove bean", e);
        }
    }

    /**
     * The method declares RemoteException but never throws it. Both CreateException and
     * RemoteException from create() come out as IllegalStateException with the original as cause.
     */
    public StatefulTimeoutRemote createStatefulTimeout() throws RemoteException {
        System.out.println("createStatefulTimeout: " + this);
        try {
            return statefulTimeoutHome.create();
        } catch (CreateException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
