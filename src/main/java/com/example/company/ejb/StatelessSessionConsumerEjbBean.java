/*
 * Stateless EJB that, on each remote call, looks up a queue connection factory and an input queue
 * through JNDI, receives at most one message, logs its body as text and then closes what it
 * opened. init must run before the receive, and closeResources runs on every exit path, including
 * after naming or JMS failures, which are logged and rethrown as RemoteException. The JMS objects
 * are kept in fields rather than locals so the close step can reach whatever init managed to
 * create.
 */
package com.example.company.ejb;

import java.rmi.RemoteException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.Stateless;
import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

@Stateless
public class StatelessSessionConsumerEjbBean implements StatelessSessionConsumerEjbBeanRemote {

    // globally defined so can always be closed / tidied-up
    private String INPUT_Q = "jndi/INPUT.Q";
    private String conFactory = "jms/XA_Connection_Factory";       // connection factory JNDI name
    private QueueConnection connection;
    private Session session;
    private MessageConsumer messageConsumer;
    private InitialContext jndiContext;

    private void init() throws NamingException, JMSException {

        jndiContext = new InitialContext();
        QueueConnectionFactory connectionFactory = (QueueConnectionFactory) jndiContext.lookup(conFactory);
        connection = connectionFactory.createQueueConnection();
        session = connection.createSession(false, Session.SESSION_TRANSACTED);
        Destination destination = (Destination) jndiContext.lookup(INPUT_Q);
        messageConsumer = session.createConsumer(destination);

        // The consumer gets no messages until the connection is started, so this comes after
        // consumer creation and before receive.
        connection.start();

    }

    @Override
    public boolean consumeFromQueue() throws RemoteException {

        try {

            init();

            // wait up to 1000ms to receive the message
            Message message = messageConsumer.receive(1000);
            // Null means the one-second wait ended with nothing on the queue, and false tells the
            // caller that no message was consumed.
            if (message == null) {
                // nothing on the queue
                closeResources();
                return false;

            // messages can be either TextMessage or BytesMessage
            } else {
                String text;
                if (message instanceof TextMessage) {
                    text = ((TextMessage) message).getText();
                } else {    // BytesMessage
                    // Any message that is not a TextMessage is cast to BytesMessage, and the
                    // buffer is sized to the whole body so one readBytes call fills it.
                    byte[] bytes = new byte[(int) ((BytesMessage) message).getBodyLength()];
                    ((BytesMessage) message).readBytes(bytes);
                    // The bytes are decoded with the platform default charset.
                    text = new String(bytes);
                
                }

                Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.INFO, "consumed message: " + text);

            }

            closeResources();

            return true;

        } catch (NamingException ex) {
            // A failure while closing is attached to the original exception as suppressed, so the
            // first failure is still the one logged and rethrown.
            try { closeResources(); } catch (JMSException | NamingException closeEx) { ex.addSuppressed(closeEx); }
            Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, "NamingException encountered whilst trying to consume from the input queue", ex);
            throw new RemoteException(ex.getMessage());
        } catch (JMSException ex) {
            try { closeResources(); } catch (JMSException | NamingException closeEx) { ex.addSuppressed(closeEx); }
            Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName()).log(Level.SEVERE, "JMSException encountered whilst trying to consume from the input queue", ex);
            throw new RemoteException(ex.getMessage());
        }


    }

    /*
        Tidy-up all resources before finishing
     */
    private void closeResources() throws JMSException, NamingException {

        // Resources are closed in reverse order of creation, and the null checks let this run
        // after init failed part way.
        if ( messageConsumer != null ) messageConsumer.close();
        if ( session != null ) session.close();
        if ( connection != null ) connection.close();
        if ( jndiContext != null ) jndiContext.close();
    }
}
