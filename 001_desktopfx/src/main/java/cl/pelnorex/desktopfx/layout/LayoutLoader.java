package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.app.DesktopCore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

/**
 * Loads the layouts of a channel from the server's layout URI ("&lt;layout URI&gt;/&lt;NAME&gt;", as the
 * LayoutServlet serves them), compiles them and keeps them by name.
 */
public final class LayoutLoader
{
  private final DesktopCore core;
  private final URI layoutURI;
  private final Map<String, Layout> layouts;
  private volatile boolean verifyLayoutSignatures;

  public LayoutLoader(DesktopCore core, URI layoutURI)
  {
    if (layoutURI == null)
      throw new NullPointerException("layoutURI is null");

    this.core = core;
    this.layoutURI = layoutURI.toString().endsWith("/") ? layoutURI : URI.create(layoutURI + "/");
    this.layouts = new ConcurrentHashMap<>();
  }

  /**
   * Returns the compiled layout of the given name, fetching it from the server the first time.
   *
   * @param name the layout name
   * @return the layout
   * @throws Exception if the layout cannot be fetched or compiled
   */
  public Layout getLayout(String name) throws Exception
  {
    if (name == null || name.isEmpty())
      throw new NullPointerException("layout name is null or empty");

    Layout layout = layouts.get(name);

    if (layout == null)
    {
      layout = Layout.compile(fetch(name), verifyLayoutSignatures);
      layouts.put(name, layout);
    }

    return layout;
  }

  /**
   * Checks if the signatures of the layouts are verified when they are compiled (off by default).
   */
  public boolean getVerifyLayoutSignatures()
  {
    return verifyLayoutSignatures;
  }

  public void setVerifyLayoutSignatures(boolean verifyLayoutSignatures)
  {
    this.verifyLayoutSignatures = verifyLayoutSignatures;
  }

  private String fetch(String name) throws IOException
  {
    URLConnection connection = layoutURI.resolve(name).toURL().openConnection();
    connection.setRequestProperty("Accept-Encoding", "gzip");

    if (core != null)
      core.initHttpSecurityHeaders(connection);

    try (InputStream input = connection.getInputStream();
         InputStream body = "gzip".equalsIgnoreCase(connection.getContentEncoding()) ? new GZIPInputStream(input) : input)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(4000);
      body.transferTo(bytes);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
