/*
 * A Hashtable whose getString returns the value's toString, or null.
 */
package unnamed;

import java.util.Hashtable;

public class Parameters extends Hashtable {

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }
}
