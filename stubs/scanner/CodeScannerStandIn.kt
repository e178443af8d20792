// Stands in for Google's code scanner (play-services-code-scanner) and its module install (ModuleInstall),
// which need Play services. As Robolectric shadows, GmsBarcodeScanning.getClient hands back a scanner whose
// startScan() succeeds with a Barcode carrying [CodeScannerStandIn.text] (or fails when it is null), and the
// module install succeeds at once, so the app's flow after the scan runs as with the library.
package stubs.scanner

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallClient
import com.google.android.gms.common.moduleinstall.ModuleInstallResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object CodeScannerStandIn {
    /** Text of the next scanned code; null makes the scan fail. */
    @Volatile var text: String? = null

    fun barcode(raw: String): Barcode = Barcode(Proxy.newProxyInstance(BarcodeSource::class.java.classLoader,
        arrayOf(BarcodeSource::class.java)) { _, m, _ ->
        when (m.name) {
            "getRawValue", "getDisplayValue" -> raw
            "getFormat" -> Barcode.FORMAT_QR_CODE
            "getValueType" -> Barcode.TYPE_TEXT
            else -> null
        }
    } as BarcodeSource)

    val scanner = object : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> = text?.let { Tasks.forResult(barcode(it)) }
            ?: Tasks.forException(MlKitException("scan failed", MlKitException.UNKNOWN))
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    val moduleInstall: ModuleInstallClient = Proxy.newProxyInstance(ModuleInstallClient::class.java.classLoader,
        arrayOf(ModuleInstallClient::class.java)) { _, m, _ ->
        if (m.name == "installModules") Tasks.forResult(ModuleInstallResponse(0, true)) else null
    } as ModuleInstallClient
}

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = CodeScannerStandIn.scanner
    }
}

@Implements(ModuleInstall::class)
class ShadowModuleInstall {
    companion object {
        @JvmStatic @Implementation
        fun getClient(context: Context): ModuleInstallClient = CodeScannerStandIn.moduleInstall
    }
}
