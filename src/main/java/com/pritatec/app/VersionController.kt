/*
 * Opens the about panel and runs a version check, mapping the checker's status to a remote
 * version, an info note or an error, and passing all three to the reducer as one VersionLoaded
 * action.
 */
package com.pritatec.app

import com.pritatec.app.data.RemoteVersion
import com.pritatec.app.data.VersionChecker
import com.pritatec.app.data.VersionStatus
import kotlinx.coroutines.launch

// 检查更新：结果交 reducer。
fun MiliPage.openAbout() {
    showAbout = true
    if (!versionChecked && !versionLoading) checkVersion()
}

fun MiliPage.checkVersion() {
    if (versionLoading) return
    // The versionLoading flag blocks overlapping checks, and old results are cleared first so
    // nothing stale shows while loading.
    versionLoading = true
    versionError = ""
    versionNote = ""
    remoteVersion = null
    scope.launch {
        val check = VersionChecker.check(clientVersion)
        val remote: RemoteVersion?
        var note = ""
        val error: String
        when (check.status) {
            VersionStatus.UPDATE_AVAILABLE -> {
                remote = check.remote
                error = ""
            }
            VersionStatus.UP_TO_DATE -> {
                remote = null
                note = check.message.ifBlank { "已是最新版本" }
                error = ""
            }
            VersionStatus.NO_RELEASE -> {
                remote = null
                note = check.message.ifBlank { "还没有发布版本" }
                error = ""
            }
            // On ERROR the note stays empty, so only the error text is dispatched.
            VersionStatus.ERROR -> {
                remote = null
                error = check.message.ifBlank { "检查更新失败" }
            }
        }
        dispatch(MiliUiAction.VersionLoaded(remote, note, error))
    }
}
