// Stand-in for the vendor SDK's HTTP helper (its request object and send call), which cannot be
// had. Real HTTP over javax.microedition.io; it always connects directly: the SDK's carrier
// gateway switch (viaGateway, gatewayHost) is accepted and not used.
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpRequest {
  public String url;
  public String method;
  public String data;
  public Hashtable headers;

  public HttpRequest(String url, String method, String data, Hashtable headers) {
    this.url = url;
    this.method = method;
    this.data = data;
    this.headers = headers;
  }

  // Answers {"respCode": Integer, "contType": String ("" when none), "data": byte[] body}.
  public static Hashtable send(HttpRequest req, boolean viaGateway, String gatewayHost)
      throws IOException {
    boolean post = HttpConnection.POST.equals(req.method);
    String target = req.url;
    if (!post && req.data != null && req.data.length() > 0) {
      target = target + "?" + req.data;
    }
    HttpConnection conn = null;
    OutputStream out = null;
    InputStream in = null;
    try {
      conn = (HttpConnection) Connector.open(target);
      conn.setRequestMethod(req.method);
      Enumeration keys = req.headers.keys();
      while (keys.hasMoreElements()) {
        String name = (String) keys.nextElement();
        conn.setRequestProperty(name, (String) req.headers.get(name));
      }
      if (post) {
        byte[] body = req.data.getBytes("UTF-8");
        conn.setRequestProperty("Content-Length", String.valueOf(body.length));
        out = conn.openOutputStream();
        out.write(body);
        out.flush();
      }
      Hashtable response = new Hashtable();
      response.put("respCode", new Integer(conn.getResponseCode()));
      String type = conn.getType();
      response.put("contType", type == null ? "" : type);
      in = conn.openInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int read;
      while ((read = in.read(chunk)) != -1) {
        bytes.write(chunk, 0, read);
      }
      response.put("data", bytes.toByteArray());
      return response;
    } finally {
      try {
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
      }
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
      }
      try {
        if (conn != null) {
          conn.close();
        }
      } catch (IOException e) {
      }
    }
  }
}
