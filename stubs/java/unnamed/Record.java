// Stand-in for the vendor SDK's JSON object class (one flat object of a reply), which cannot be
// had. Filled by RecordList; values are kept as their text (numbers, true/false literal).
package unnamed;

import java.util.Hashtable;

public class Record {
  Hashtable values = new Hashtable();

  // The value as text; null when absent or JSON null.
  public String getString(String key) {
    return (String) values.get(key);
  }

  public Object getValue(String key) {
    return values.get(key);
  }
}
