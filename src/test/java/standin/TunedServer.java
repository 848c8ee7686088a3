package standin;

/** The backend stand-in with two knobs for tests: its seed can be changed, and answers to one request can be held back. */
public class TunedServer extends BackendServer {

    /** Requests whose body contains this text are answered after {@link #holdMs}. */
    public volatile String hold = "\u0000";
    public volatile long holdMs;

    @Override
    Reply handle(String method, String target, String host, String body) throws Exception {
        if (body.contains(hold)) Thread.sleep(holdMs);
        return super.handle(method, target, host, body);
    }

    /** Sets column col of the seed table's row (e.g. "CHEM", 0, "n_sale_return", "1"). */
    public synchronized void set(String tab, int row, String col, String value) {
        Tab t = tabs.get(tab);
        t.rows.get(row)[t.col(col)] = value;
    }

    /** Adds a row ("a|b|c") to a seed table. */
    public synchronized void add(String tab, String row) {
        tabs.get(tab).rows.add(row.split("\\|", -1));
    }
}
