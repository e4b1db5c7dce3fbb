// Stand-in for androidx profileinstaller's diagnostics callback, with its members in the form the
// fragments call them: it is told an install result (onResultReceived) and a diagnostic
// (onDiagnosticReceived).
package androidx.profileinstaller

import java.io.Serializable

object ProfileInstaller {
    interface DiagnosticsCallback {
        fun onResultReceived(data: Serializable?, code: Int)

        fun onDiagnosticReceived()
    }
}
