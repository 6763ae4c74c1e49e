/*
 * Holds the clauses of one provider query. QueryBuilder collects them, and build copies each one
 * into a fresh QueryParams, mapping the builder's orderBy onto sortOrder. The table name is fixed
 * when the builder is created. The other builder fields are public and may be set directly or
 * through setFilter and setLimit.
 */
package com.lorvivel.devicedata;

/**
 * The parts of one provider query.
 */
public class QueryParams {

    public String tableName;
    public String[] projection;
    public String selection;
    public String[] selectionArgs;
    public String groupBy;
    public String having;
    public String sortOrder;
    public String limit;

    public static class QueryBuilder {
        /**
         * Final, so a builder always targets the table it was created for.
         */
        private final String tableName;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        public String groupBy;
        public String having;
        public String orderBy;
        public String limit;

        public QueryBuilder(String tableName) {
            this.tableName = tableName;
        }

        /** Only rows whose id is above the given one. */
        public void setFilter(int id) {
            // Replaces any earlier selection. For id 40 the query keeps rows with id 41 and up.
            // The id is passed as a bound argument, not written into the text.
            selection = "id > ?";
            selectionArgs = new String[]{String.valueOf(id)};
        }

        public void setLimit(int limit) {
            // Kept as text, so 25 becomes "25". It stays null when never set.
            this.limit = String.valueOf(limit);
        }

        public QueryParams build() {
            QueryParams params = new QueryParams();
            params.tableName = tableName;
            // The arrays are shared, not copied, so changing the builder's arrays after build also
            // changes these params.
            params.projection = projection;
            params.selection = selection;
            params.selectionArgs = selectionArgs;
            params.groupBy = groupBy;
            params.having = having;
            params.sortOrder = orderBy;
            params.limit = limit;
            return params;
        }
    }
}
