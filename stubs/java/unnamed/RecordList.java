// Stand-in for the vendor SDK's JSON array class, which cannot be had: its own small reader for
// an array of flat objects, [ {"k": "v", "n": 1, "b": true, "z": null}, ... ]. Bad input throws.
package unnamed;

import java.util.Vector;

public class RecordList {
  private Vector records = new Vector();
  private String text;
  private int pos;

  public RecordList(String json) {
    text = json;
    skipSpace();
    expect('[');
    skipSpace();
    if (text.charAt(pos) == ']') {
      return;
    }
    while (true) {
      records.addElement(readRecord());
      skipSpace();
      char c = text.charAt(pos++);
      if (c == ']') {
        return;
      }
      if (c != ',') {
        throw new IllegalArgumentException("bad array at " + pos);
      }
    }
  }

  public int count() {
    return records.size();
  }

  public Object get(int i) {
    return records.elementAt(i);
  }

  private Record readRecord() {
    Record record = new Record();
    skipSpace();
    expect('{');
    skipSpace();
    if (text.charAt(pos) == '}') {
      pos++;
      return record;
    }
    while (true) {
      skipSpace();
      String key = readString();
      skipSpace();
      expect(':');
      skipSpace();
      String value = text.charAt(pos) == '"' ? readString() : readLiteral();
      if (value != null) {
        record.values.put(key, value);
      }
      skipSpace();
      char c = text.charAt(pos++);
      if (c == '}') {
        return record;
      }
      if (c != ',') {
        throw new IllegalArgumentException("bad object at " + pos);
      }
    }
  }

  private String readString() {
    expect('"');
    StringBuffer buffer = new StringBuffer();
    char c;
    while ((c = text.charAt(pos++)) != '"') {
      if (c == '\\') {
        c = text.charAt(pos++);
        if (c == 'n') {
          c = '\n';
        } else if (c == 'r') {
          c = '\r';
        } else if (c == 't') {
          c = '\t';
        } else if (c == 'b') {
          c = '\b';
        } else if (c == 'f') {
          c = '\f';
        } else if (c == 'u') {
          c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
          pos += 4;
        }
      }
      buffer.append(c);
    }
    return buffer.toString();
  }

  // A number, true, false or null, kept as its text; null for JSON null.
  private String readLiteral() {
    int start = pos;
    char c;
    while ((c = text.charAt(pos)) != ',' && c != '}' && c != ']' && c > ' ') {
      pos++;
    }
    String literal = text.substring(start, pos);
    if (literal.length() == 0) {
      throw new IllegalArgumentException("bad value at " + pos);
    }
    return literal.equals("null") ? null : literal;
  }

  private void expect(char c) {
    if (text.charAt(pos++) != c) {
      throw new IllegalArgumentException("expected " + c + " at " + pos);
    }
  }

  private void skipSpace() {
    while (pos < text.length() && text.charAt(pos) <= ' ') {
      pos++;
    }
  }
}
