// Stand-in for the frontend's icon reader (frontend.icons): resources of the class path.
package frontend.icons

import fleet.compose.theme.ResourceReader

class FrontendResourceReader : ResourceReader {
  override fun read(path: String): ByteArray? = javaClass.classLoader.getResourceAsStream(path)?.use { it.readBytes() }
}
