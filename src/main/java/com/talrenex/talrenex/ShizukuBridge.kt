/*
 * Process-wide volatile slots shared across threads: pending channel results and the Shizuku
 * availability flag.
 */
package com.talrenex.talrenex

import io.flutter.plugin.common.MethodChannel

object ShizukuBridge {
    @Volatile
    var permissionResult: MethodChannel.Result? = null

    @Volatile
    var progressUpdate: MethodChannel.Result? = null

    @Volatile
    var shizukuAvailable: Boolean = false

}
