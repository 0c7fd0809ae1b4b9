/**
 * Holds twelve zero-filled int arrays of lengths 4, 9, 8 and 17, grouped by letter, and exposes
 * each through a static getter taking the instance. The getters return the arrays themselves, so
 * writes by one caller are seen by every later caller using the same instance. The public
 * constructor only delegates to the private one, so the arrays start as zeros.
 */
public final class Tables {
    private int[] tableA4 = new int[4];
    private int[] tableB4 = new int[4];
    private int[] tableC4 = new int[4];
    private int[] tableD4 = new int[4];
    private int[] tableE9 = new int[9];
    private int[] tableF9 = new int[9];
    private int[] tableG9 = new int[9];
    private int[] tableH8 = new int[8];
    private int[] tableI8 = new int[8];
    private int[] tableJ17 = new int[17];
    private int[] tableK17 = new int[17];
    private int[] tableL17 = new int[17];

    private Tables() {}

    public Tables(Board b) {
        this();
    }

    public static int[] getTableJ17(Tables t) {
        return t.tableJ17;
    }

    public static int[] getTableL17(Tables t) {
        return t.tableL17;
    }

    public static int[] getTableK17(Tables t) {
        return t.tableK17;
    }

    public static int[] getTableA4(Tables t) {
        return t.tableA4;
    }

    public static int[] getTableB4(Tables t) {
        return t.tableB4;
    }

    public static int[] getTableC4(Tables t) {
        return t.tableC4;
    }

    public static int[] getTableD4(Tables t) {
        return t.tableD4;
    }

    public static int[] getTableE9(Tables t) {
        return t.tableE9;
    }

    public static int[] getTableF9(Tables t) {
        return t.tableF9;
    }

    public static int[] getTableG9(Tables t) {
        return t.tableG9;
    }

    public static int[] getTableH8(Tables t) {
        return t.tableH8;
    }

    public static int[] getTableI8(Tables t) {
        return t.tableI8;
    }
}
