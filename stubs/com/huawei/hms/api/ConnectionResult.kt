// Stand-in for Huawei Mobile Services (com.huawei.hms:base): the result codes of the availability
// check.
package com.huawei.hms.api

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}
