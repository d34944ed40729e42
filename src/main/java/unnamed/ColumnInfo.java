package unnamed;

/** The column names of a table, as read by SipAccountDatabase.readColumnNames. */
public final class ColumnInfo {
    public final MutableMapBuilder columns;

    public ColumnInfo(MutableSetBuilder names) {
        this.columns = names.backing;
    }
}
