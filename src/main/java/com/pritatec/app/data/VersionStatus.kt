/*
 * Enumerates the four possible results of a version status check.
 */
package com.pritatec.app.data

enum class VersionStatus {
    UP_TO_DATE,

    UPDATE_AVAILABLE,

    NO_RELEASE,

    ERROR,
}
