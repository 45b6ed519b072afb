// Stand-in for the frontend's storage keys (fleet.frontend.core).
package fleet.frontend.core

import fleet.kernel.StorageKey

val frontendDbStorageKey = StorageKey("frontend")
