/*
 * Remote view: true if one message was consumed, false if none arrived.
 */
package com.example.company.ejb;

import java.rmi.RemoteException;

import javax.ejb.Remote;

@Remote
public interface StatelessSessionConsumerEjbBeanRemote {

    boolean consumeFromQueue() throws RemoteException;

}
