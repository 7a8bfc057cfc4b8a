/*
 * The remote business view of the manager bean: it creates a stateful session, or runs the leak or
 * no-leak scenario.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface StatefulTimeoutManagerRemote extends EJBObject {
    StatefulTimeoutRemote createStatefulTimeout() throws RemoteException;

    void leak() throws RemoteException;

    void noLeak() throws RemoteException;
}
