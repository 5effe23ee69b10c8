package values;

import java.util.ArrayList;

/** A list of values. */
public final class ValueList extends ArrayList<Object> {
}
