package net.obvirix.cloudfoundry.knownjars;

import java.util.Map;
import java.util.Set;

/**
 * Tells which of a WAR's jars the server already holds.
 */
public interface KnownJarCatalog {

  /**
   * Takes jar file name -> SHA-1 hex of its bytes, and returns the names the server knows.
   */
  Set<String> getKnownLibraries(Map<String, String> librariesInWarFile);

}
