/*
 * Holds one company row in fields that mirror the company table's columns.
 */
package org.evlato.virus.models;

public class Company {

    public int id;
    public String name;

    public String company_id;
    public String department;
    public String employee;

    public Company(int id, String name, String company_id, String department, String employee) {
        this.id = id;
        this.name = name;

        this.company_id = company_id;
        this.department = department;
        this.employee = employee;
    }

    /**
     * Used when no row id is known yet; id is left at Java's default of 0.
     */
    public Company(String name, String company_id, String department, String employee) {
        this.name = name;

        this.company_id = company_id;
        this.department = department;
        this.employee = employee;
    }
}
