/*
 * Where the stand-ins of stubs/ keep their data: the system property stubs.dir, by default
 * <java.io.tmpdir>/stubs.
 */
package standin

import java.io.File

object Stubs {
  def dir(sub: String): File = new File(System.getProperty("stubs.dir", System.getProperty("java.io.tmpdir") + "/stubs"), sub)
}
