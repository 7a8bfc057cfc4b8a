/*
 * The remote view of the stateful bean: ping returns the serving node's name, and removeStateful
 * runs the bean's removal callback method.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface StatefulTimeoutRemote extends EJBObject {
    String ping() throws RemoteException;

    void removeStateful() throws RemoteException;
}
