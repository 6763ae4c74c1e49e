/*
 * A survey record that adds a phone number, null until set.
 */
package org.evlato.virus.models;

public class ConsumerSurvey extends Survey {
    public String phone = null;

    public ConsumerSurvey() {
        super();
    }
}
