/*
 * A command-line driver for the consumer bean. main starts an embedded EJB container and binds a
 * fresh instance under "inject", which makes the container fill its three annotated fields. Only
 * after that can send post messages or the loop call the bean.
 */
package com.example.company.ejb;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.embeddable.EJBContainer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;

/**
 * Runs the bean in the embedded container: sends each argument as a text message to the input
 * queue, then consumes until the queue is empty, printing each result.
 */
public class ConsumerExample {

    @EJB
    StatelessSessionConsumerEjbBeanRemote consumer;

    @Resource(name = "jms/XA_Connection_Factory")
    QueueConnectionFactory connectionFactory;

    @Resource(name = "jndi/INPUT.Q")
    Queue queue;

    void send(String text) throws JMSException {
        // The try-with-resources closes the connection, and closing a JMS connection also closes
        // its session and producer.
        try (QueueConnection connection = connectionFactory.createQueueConnection()) {
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createProducer(queue).send(session.createTextMessage(text));
        }
    }

    public static void main(String[] args) throws Exception {
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            ConsumerExample example = new ConsumerExample();
            container.getContext().bind("inject", example);
            for (String arg : args) {
                example.send(arg);
            }
            boolean consumed;
            // A do-while always calls the bean at least once, so an empty queue still prints one
            // false.
            do {
                consumed = example.consumer.consumeFromQueue();
                System.out.println(consumed);
            } while (consumed);
        } finally {
            // The container is closed in finally so it shuts down even when a send throws.
            container.close();
        }
    }
}
