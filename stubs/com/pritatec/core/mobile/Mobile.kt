// Stand-in for the MiliCore library (com.pritatec.core.mobile), the maker's own music core that
// aggregates online music services and is not available here. This file replaces its entry point:
// Mobile.start reads the user's catalog from the data directory and starts the loopback server.
package com.pritatec.core.mobile

import java.io.File

object Mobile {
    /**
     * Starts a core on 127.0.0.1 (a free port, a new random token) serving `dataDir/catalog.json`.
     * Throws IllegalStateException when the catalog is missing, unreadable or names missing files.
     */
    @JvmStatic
    fun start(dataDir: String): Core = Core(Catalog.load(File(dataDir)))
}
