/*
 * Reuses the injected fields and send of ConsumerExample by extending it and binding itself into
 * the container. The first test hooks a handler onto the bean's logger and checks three things: an
 * empty queue gives false, two queued messages give true twice and log in order, and the queue
 * then reads empty again. The second test sets an unknown initial context factory and expects
 * RemoteException.
 */
package com.example.company.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import javax.ejb.embeddable.EJBContainer;
import javax.jms.BytesMessage;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.naming.Context;

import org.junit.Test;

public class StatelessSessionConsumerEjbBeanTest extends ConsumerExample {

    @Test
    public void consumesTextAndBytesMessagesUntilTheQueueIsEmpty() throws Exception {
        EJBContainer container = EJBContainer.createEJBContainer();
        List<String> logged = new ArrayList<>();
        // publish is overridden to collect the unformatted message text rather than write to a
        // stream.
        Handler handler = new StreamHandler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
        };
        Logger logger = Logger.getLogger(StatelessSessionConsumerEjbBean.class.getName());
        logger.addHandler(handler);
        try {
            container.getContext().bind("inject", this);
            // Nothing has been sent yet, so the first call must find the queue empty.
            assertFalse(consumer.consumeFromQueue());

            send("text body");
            try (QueueConnection connection = connectionFactory.createQueueConnection()) {
                Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
                BytesMessage message = session.createBytesMessage();
                message.writeBytes("bytes body".getBytes());
                session.createProducer(queue).send(message);
            }
            assertTrue(consumer.consumeFromQueue());
            assertTrue(consumer.consumeFromQueue());
            // Order matches send order, and the text and bytes bodies use the same log format.
            assertEquals(Arrays.asList("consumed message: text body", "consumed message: bytes body"), logged);
            assertFalse(consumer.consumeFromQueue());
        } finally {
            // Loggers are global to the JVM, so the handler is removed to keep later tests from
            // appending to this list.
            logger.removeHandler(handler);
            container.close();
        }
    }

    @Test(expected = RemoteException.class)
    public void namingFailureComesBackAsRemoteException() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "no.such.Factory");
        try {
            // The bean is built with new, outside the container, so the call runs with the bogus
            // factory property in effect.
            new StatelessSessionConsumerEjbBean().consumeFromQueue();
        } finally {
            // The property is cleared in finally so other tests in the same JVM get the normal
            // naming setup.
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
