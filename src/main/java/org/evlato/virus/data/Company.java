/*
 * Names the company table and its five columns, _ID included, for the database helper and for
 * queries. projection lists the same columns in table order, so a cursor built from it reads them
 * at indexes 0 to 4.
 */
package org.evlato.virus.data;

import android.provider.BaseColumns;

/**
 * API Contract for the TrackVirus app.
 */
public final class Company {

    private Company() {
    }

    public static String[] projection = {
            CompanyDetails._ID,
            CompanyDetails.COLUMN_COMPANY_NAME,
            CompanyDetails.COLUMN_COMPANY_ID,
            CompanyDetails.COLUMN_COMPANY_DEPARTMENT,
            CompanyDetails.COLUMN_COMPANY_EMPLOYEE,
    };

    public static class CompanyDetails implements BaseColumns {
        public final static String TABLE_NAME = "company";

        public final static String COLUMN_COMPANY_NAME = "name";
        public final static String COLUMN_COMPANY_ID = "company_id";
        public final static String COLUMN_COMPANY_DEPARTMENT = "department";
        public final static String COLUMN_COMPANY_EMPLOYEE = "employee";
    }
}
