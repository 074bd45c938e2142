/*
 * The first test checks that a message reachable only through its topic and wildcard topic can be
 * garbage collected. It also checks that a message reports its topic's colour, or its wildcard
 * topic's colour when one is set. The second test marshals a SparkplugPayload with JAXB and checks
 * that its UUID appears in the XML.
 */
package de.zentevex.mqttfx.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.lang.ref.WeakReference;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * Plain cases of the entity classes: messages and their topics, the Sparkplug payload as XML.
 */
class EntitiesTest {

    @Test
    void topicsKeepNoDroppedMessageAndPassTheirColourOn() throws Exception {
        Topic topic = new Topic("a/b", "#111111");
        Topic wildcard = new Topic("a/#", "#222222");
        Message kept = new Message();
        kept.setTopic(topic);
        Message keptByWildcard = new Message();
        keptByWildcard.setTopic(topic);
        keptByWildcard.setWildcardTopic(wildcard);
        // The message is made in a separate method, so no local variable in this frame keeps it
        // reachable.
        WeakReference<Message> dropped = dropped(topic, wildcard);
        // System.gc is only a request, so the loop tries up to 50 times with 20 ms pauses until
        // the weak reference is cleared.
        for (int i = 0; i < 50 && dropped.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(dropped.get(), "a cleared message is still kept by its topics");
        topic.setColor("#333333");
        wildcard.setColor("#444444");
        // kept has only a topic and follows it. keptByWildcard has both and follows the wildcard
        // topic.
        assertEquals("#333333", kept.getColor());
        assertEquals("#444444", keptByWildcard.getColor());
    }

    private static WeakReference<Message> dropped(Topic topic, Topic wildcard) {
        Message message = new Message();
        message.setTopic(topic);
        message.setWildcardTopic(wildcard);
        return new WeakReference<>(message);
    }

    @Test
    void sparkplugPayloadWritesAsXml() throws Exception {
        SparkplugPayload payload = SparkplugPayload.with("payload");
        StringWriter xml = new StringWriter();
        // The JAXBElement gives the payload the root element name "payload" for marshalling.
        JAXBContext.newInstance(SparkplugPayload.class).createMarshaller()
                .marshal(new JAXBElement<>(new QName("payload"), SparkplugPayload.class, payload), xml);
        assertTrue(xml.toString().contains(payload.getUUID()), xml.toString());
    }
}
