/*
 * A survey record that adds an employee id, null until set.
 */
package org.evlato.virus.models;

public class EmployeeSurvey extends Survey {
    public String employee_id = null;

    public EmployeeSurvey() {
        super();
    }
}
