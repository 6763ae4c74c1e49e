/*
 * Defines the names of three survey tables and their columns. Base holds the columns all three
 * share. Consumer adds phone, Self extends Consumer to add str_date, and Employee adds employee_id
 * instead of phone. Each projection array lists one table's columns in the order the helper's
 * CREATE statement declares them, so cursor column indexes follow that order.
 */
package org.evlato.virus.data;

import android.provider.BaseColumns;

/**
 * API Contract for the TrackVirus app.
 */
public final class Surveys {

    /**
     * Nineteen names: _ID, the shared Base columns and phone, which sits fourth, right after
     * tvuid.
     */
    public static String[] projectionConsumerSurvey = {
            Consumer._ID,
            Consumer.COLUMN_NAME,
            Consumer.COLUMN_TVUID,
            Consumer.COLUMN_PHONE,
            Consumer.COLUMN_TEMP_HISTORY,
            Consumer.COLUMN_SYMPTOMS,
            Consumer.COLUMN_PROXIMITY_COVID,
            Consumer.COLUMN_CHECK_IN,
            Consumer.COLUMN_CHECK_OUT,
            Consumer.TIRED,
            Consumer.DRY_COUGH,
            Consumer.PHLEGM,
            Consumer.HEADACHE,
            Consumer.TROUBLE_BREATHING,
            Consumer.JOINT_PAIN,
            Consumer.SORE_THROAT,
            Consumer.TEMP,
            Consumer.STATUS,
            Consumer.COVID_TEST,
    };

    /**
     * The consumer list plus str_date at the end, twenty entries in all. Self inherits phone and
     * the Base names through Consumer.
     */
    public static String[] projectionSelfSurvey = {
            Self._ID,
            Self.COLUMN_NAME,
            Self.COLUMN_TVUID,
            Self.COLUMN_PHONE,
            Self.COLUMN_TEMP_HISTORY,
            Self.COLUMN_SYMPTOMS,
            Self.COLUMN_PROXIMITY_COVID,
            Self.COLUMN_CHECK_IN,
            Self.COLUMN_CHECK_OUT,
            Self.TIRED,
            Self.DRY_COUGH,
            Self.PHLEGM,
            Self.HEADACHE,
            Self.TROUBLE_BREATHING,
            Self.JOINT_PAIN,
            Self.SORE_THROAT,
            Self.TEMP,
            Self.STATUS,
            Self.COVID_TEST,
            Self.STR_DATE,
    };

    /**
     * Nineteen entries like the consumer list, with employee_id in the fourth slot where the
     * consumer list has phone.
     */
    public static String[] projectionEmployeeSurvey = {
            Employee._ID,
            Employee.COLUMN_NAME,
            Employee.COLUMN_TVUID,
            Employee.COLUMN_EMPLOYEE_ID,
            Employee.COLUMN_TEMP_HISTORY,
            Employee.COLUMN_SYMPTOMS,
            Employee.COLUMN_PROXIMITY_COVID,
            Employee.COLUMN_CHECK_IN,
            Employee.COLUMN_CHECK_OUT,
            Employee.TIRED,
            Employee.DRY_COUGH,
            Employee.PHLEGM,
            Employee.HEADACHE,
            Employee.TROUBLE_BREATHING,
            Employee.JOINT_PAIN,
            Employee.SORE_THROAT,
            Employee.TEMP,
            Employee.STATUS,
            Employee.COVID_TEST,
    };

    /**
     * No instances are made; the class only carries static names.
     */
    private Surveys() {
    }

    /**
     * Shared column names, with _ID coming from BaseColumns. Base has no TABLE_NAME, so each
     * subclass declares its own.
     */
    public static class Base implements BaseColumns {
        public final static String COLUMN_NAME = "name";
        public final static String COLUMN_TVUID = "tvuid";
        public final static String COLUMN_TEMP_HISTORY = "temp_history";
        public final static String COLUMN_SYMPTOMS = "symptoms";
        public final static String COLUMN_PROXIMITY_COVID = "proximity_covid";
        public final static String COLUMN_CHECK_IN = "check_in";
        public final static String COLUMN_CHECK_OUT = "check_out";
        public final static String TIRED = "tired";
        public final static String DRY_COUGH = "dry_cough";
        public final static String PHLEGM = "phlegm";
        public final static String HEADACHE = "headache";
        public final static String TROUBLE_BREATHING = "trouble_breathing";
        public final static String JOINT_PAIN = "joint_pain";
        public final static String SORE_THROAT = "sore_throat";
        public final static String TEMP = "temp";
        public final static String STATUS = "status";
        public final static String COVID_TEST = "covid_test";
    }

    public static class Consumer extends Base {
        public final static String TABLE_NAME = "consumer_surveys";

        public final static String COLUMN_PHONE = "phone";
    }

    /**
     * Self declares its own TABLE_NAME, which hides Consumer's. Static fields bind to the class
     * named in the expression, so Surveys.Self.TABLE_NAME is self_surveys while
     * Surveys.Consumer.TABLE_NAME stays consumer_surveys.
     */
    public static class Self extends Consumer {
        public final static String TABLE_NAME = "self_surveys";

        public final static String STR_DATE = "str_date";
    }

    public static class Employee extends Base {
        public final static String TABLE_NAME = "employee_surveys";

        public final static String COLUMN_EMPLOYEE_ID = "employee_id";
    }
}
