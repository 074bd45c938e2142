/*
 * Orders messages by plain topic name using case-sensitive String ordering. A null message, topic
 * or topic name compares equal to anything.
 */
package de.zentevex.mqttfx.entities;

import java.util.Comparator;

public class MessageTopicComparator implements Comparator<Message> {

    @Override
    public int compare(Message o1, Message o2) {
        if ((o1 == null) || (o2 == null) ||
            (o1.getTopic() == null) ||
            (o2.getTopic() == null) ||
            (o1.getTopic().getName() == null) ||
            (o2.getTopic().getName() == null)) {
            return 0;
        }

        return o1.getTopic().getName().compareTo(o2.getTopic().getName());
    }
}
