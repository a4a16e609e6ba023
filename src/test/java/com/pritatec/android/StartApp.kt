/*
 * Starts the app on the catalog in the mili.catalog directory, or MiliTest's default if none is
 * given. It waits for boot state 2 or chart rows, then prints each page text that holds a letter
 * or digit.
 */
package com.pritatec.android

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: `mvn -B test -Dtest=StartApp -Dmili.catalog=DIR`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        MiliTest.installCatalog(File(System.getProperty("mili.catalog") ?: MiliTest.catalog.path))
        MiliTest.launch()
        MiliTest.waitFor { MiliTest.page.bootState == 2 || MiliTest.page.chartRows.isNotEmpty() }
        MiliTest.page.texts().filter { text -> text.any { it.isLetterOrDigit() } }.forEach(::println)
    }
}
