package unnamed;

import java.util.Vector;

/** State of the in-game menu: its pages and the page shown. */
public class MenuModel {

    /**
     * Pages are kept in tab order; current is an index into this vector and must stay below its
     * size.
     */
    public Vector panels = new Vector();

    public int current = 0;
}
