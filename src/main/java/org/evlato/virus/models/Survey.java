/*
 * Holds the fields shared by every survey record, named after the survey table columns.
 */
package org.evlato.virus.models;

public class Survey {
    /**
     * id, temp_history, check_in, check_out and proximity_covid start at -1, while the symptom
     * flags start at 0 and temp starts at 0.0.
     */
    public int id = -1;
    public String tvuid = null;
    public String name = null;
    public int temp_history = -1;

    public String symptoms = null;

    public String status = null;
    public String covid_test = null;

    public long check_in = -1;
    public long check_out = -1;

    public int proximity_covid = -1;

    public int sore_throat = 0;
    public int joint_pain = 0;
    public int trouble_breathing = 0;
    public int headache = 0;
    public int phlegm = 0;
    public int dry_cough = 0;
    public int tired = 0;
    public double temp = 0.0;

    public Survey() {
        super();
    }
}
