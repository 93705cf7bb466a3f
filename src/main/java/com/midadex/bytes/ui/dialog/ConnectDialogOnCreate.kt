package com.midadex.bytes.ui.dialog

import i6.ContextSuspendImpl

internal suspend fun ContextSuspendImpl.connectOnCreate() {
    // Delegates straight to connect() and suspends for as long as it does.
    connect()
}
