/*
 * Pairs a top list with the source it came from.
 */
package com.pritatec.app

import com.pritatec.app.data.TopList
import com.pritatec.app.data.TopListSource

data class ChartRow(val source: TopListSource, val list: TopList)
