package net.obvirix.cloudfoundry.knownjars;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Leaves out of a WAR the WEB-INF/lib jars that the catalog already knows.
 */
public class WarFileShrinker {

  private static final String LIB = "WEB-INF/lib/";

  private final KnownJarCatalog catalog;

  public WarFileShrinker(KnownJarCatalog catalog) {
    this.catalog = catalog;
  }

  /**
   * Returns a shrunk copy in a temporary file, or the WAR itself when the catalog knows none of
   * its jars.
   */
  public File shrink(File warFile) throws IOException {
    try (ZipFile war = new ZipFile(warFile)) {
      Map<String, String> libraries = new HashMap<String, String>();
      for (ZipEntry entry : Collections.list(war.entries())) {
        String jarName = jarName(entry);
        if (jarName != null)
          libraries.put(jarName, sha1Hex(war.getInputStream(entry).readAllBytes()));
      }
      Set<String> known = catalog.getKnownLibraries(libraries);
      if (known.isEmpty())
        return warFile;

      File shrunk = File.createTempFile("shrunk", ".war");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(shrunk))) {
        for (ZipEntry entry : Collections.list(war.entries())) {
          if (known.contains(jarName(entry)))
            continue;
          out.putNextEntry(new ZipEntry(entry.getName()));
          war.getInputStream(entry).transferTo(out);
          out.closeEntry();
        }
      }
      return shrunk;
    }
  }

  /**
   * The file name of a jar directly under WEB-INF/lib, else null.
   */
  private String jarName(ZipEntry entry) {
    String name = entry.getName();
    if (!name.startsWith(LIB) || !name.endsWith(".jar") || name.indexOf('/', LIB.length()) >= 0)
      return null;
    return name.substring(LIB.length());
  }

  private String sha1Hex(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new UnsupportedOperationException(e);
    }
  }

}
