/*
 * A remote home whose create() starts a new stateful session and returns its remote view.
 */
package org.jboss.repro.stateful.timeout;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface StatefulTimeoutHome extends EJBHome {
    StatefulTimeoutRemote create() throws CreateException, RemoteException;

}
