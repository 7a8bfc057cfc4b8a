/*
 * A remote home for the stateless manager; create() returns its remote business view.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface StatefulTimeoutManagerHome extends EJBHome {
    StatefulTimeoutManagerRemote create() throws CreateException, RemoteException;
}
