package org.evlato.virus.models;

public class SelfSurvey extends ConsumerSurvey {

    /**
     * Null until set; only self surveys store str_date.
     */
    public String str_date = null;

    public SelfSurvey() {
        super();
    }
}
