/*
 * Gives ContextSuspendImpl a suspending entry point that just calls its connect.
 */
package com.midadex.bytes.ui.dialog

import dialog.ContextSuspendImpl

internal suspend fun ContextSuspendImpl.connectOnCreate() {
    connect()
}
