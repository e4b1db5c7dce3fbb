/*
 * Takes photos and looks up the device location for a ComponentActivity, and hands each result
 * back as a JSON string through a one-shot callback. capture and geo each store their callback in
 * camDone or geoDone. A second request made while one is pending gets an empty answer at once. The
 * camera path runs: permission, shoot, TakePicture, prepare on a worker thread, then back on the
 * main thread to either the "more?" dialog or finishCamera. The location path runs: permission,
 * locate, then finishGeo with a fresh cached fix, a new fix or a 12-second timeout. The launchers
 * are registered in property initializers, so the object must be built before the activity reaches
 * STARTED.
 */
package ru.cytelio.efir.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.math.max

import org.json.JSONArray
import org.json.JSONObject

class FieldTools(private val act: ComponentActivity) {

    private val camPerm = act.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) shoot() else finishCamera()
    }
    /**
     * Decoding and re-encoding run on a worker thread, and the result is posted back to the main
     * thread, where shots and the dialog are used. The dialog stops being offered once 20 shots
     * are collected. A cancelled or empty capture ends the session with whatever shots already
     * exist.
     */
    private val takePicture = act.registerForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val f = shotFile
        if (saved && f != null && f.length() > 0) {
            thread {
                val prepared = prepare(f)
                Handler(Looper.getMainLooper()).post {
                    if (prepared != null) shots.add(prepared)
                    if (camMultiple && shots.size < 20) askMore() else finishCamera()
                }
            }
        } else {
            finishCamera()
        }
    }

    private val geoPerm = act.registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res.values.any { it }) locate() else finishGeo(null)
    }

    /**
     * A non-null value means a request is pending. The finish methods clear it before calling it,
     * so each callback fires at most once even when several fixes or the timeout arrive.
     */
    private var camDone: ((String) -> Unit)? = null
    private var geoDone: ((String) -> Unit)? = null
    private val geoHandler = Handler(Looper.getMainLooper())
    /**
     * Posted in locate and removed in finishGeo, so a fix that arrives first cancels the pending
     * timeout.
     */
    private val geoTimeout = Runnable { finishGeo(null) }
    private val shots = ArrayList<JSONObject>()
    private var camMultiple = false
    private var shotFile: File? = null

    private fun askMore() {
        AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Снимков: ${shots.size}")
            .setMessage("Сделать ещё снимок?")
            .setPositiveButton("Ещё снимок") { _, _ -> shoot() }
            .setNegativeButton("Готово") { _, _ -> finishCamera() }
            .setOnCancelListener { finishCamera() }
            .show()
    }

    /**
     * Returns early when nothing is pending, so repeated calls do nothing. shots is emptied after
     * it is copied, so the next session starts clean.
     */
    private fun finishCamera() {
        val d = camDone ?: return
        camDone = null
        val arr = JSONArray()
        shots.forEach { arr.put(it) }
        shots.clear()
        EventLog.log("native_camera_done", mapOf("n" to arr.length()))
        d(arr.toString())
    }

    private fun finishGeo(loc: Location?) {
        val d = geoDone ?: return
        geoDone = null
        geoHandler.removeCallbacks(geoTimeout)
        EventLog.log("native_geo", mapOf("ok" to (loc != null)))
        // A missing location is delivered as the JSON literal null. Otherwise an object with lat,
        // lon and acc is delivered, where acc is the accuracy in metres.
        d(if (loc == null) "null" else JSONObject()
            .put("lat", loc.latitude).put("lon", loc.longitude).put("acc", loc.accuracy.toDouble())
            .toString())
    }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(act, p) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    private fun locate() {
        val lm = act.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) { finishGeo(null); return }
        // A provider whose state check throws is treated as disabled rather than failing the whole
        // lookup.
        val providers = listOf("gps", "network").filter {
            try { lm.isProviderEnabled(it) } catch (_: Exception) { false }
        }
        if (providers.isEmpty()) { finishGeo(null); return }

        // Use the most accurate recent (under 2 minutes) cached fix if there is one.
        providers.mapNotNull {
            try { lm.getLastKnownLocation(it) } catch (_: Exception) { null }
        }.filter { System.currentTimeMillis() - it.time < 120_000 }
            .minByOrNull { it.accuracy }?.let { finishGeo(it); return }

        // Otherwise ask every provider for a fresh fix and give up after 12 seconds.
        geoHandler.postDelayed(geoTimeout, 12_000)
        // Every enabled provider is asked at once, and the first non-null fix wins through
        // finishGeo. On API 30 and above a null result is ignored, so the 12-second timeout still
        // decides the outcome.
        providers.forEach { p ->
            try {
                if (Build.VERSION.SDK_INT >= 30) {
                    val exec = ContextCompat.getMainExecutor(act)
                    lm.getCurrentLocation(p, null, exec) { l -> if (l != null) finishGeo(l) }
                } else {
                    lm.requestSingleUpdate(p, object : LocationListener {
                        override fun onLocationChanged(l: Location) { finishGeo(l) }
                        override fun onProviderEnabled(provider: String) {}
                        override fun onProviderDisabled(provider: String) {}
                        @Deprecated("") override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
                    }, Looper.getMainLooper())
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Returns null on any failure, and the caller then simply adds nothing to shots. The original
     * capture date is kept, or the current time is used when the file has none.
     */
    private fun prepare(file: File): JSONObject? {
        return try {
            val srcExif = ExifInterface(file.absolutePath)
            val dt = srcExif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
                ?: SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date())
            val rot = when (srcExif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            var sample = 1
            // Picks the largest power-of-two subsample that still leaves the long side at least
            // MAX_PX. For example, 8000 px gives sample 2, which decodes to 4000 px. 4000 px gives
            // sample 1, because 4000/2 is below 2560.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PX) sample *= 2
            var bmp = BitmapFactory.decodeFile(file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample })
            val longSide = max(bmp.width, bmp.height)
            // Exact downscale after subsampling. For example, 4000x3000 gives k=0.64, which yields
            // 2560x1920.
            if (longSide > MAX_PX) {
                val k = MAX_PX.toFloat() / longSide
                bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * k).toInt(), (bmp.height * k).toInt(), true)
            }
            // The rotation is applied to the pixels themselves. Only date and device tags are
            // written to the new file, so no orientation tag is left for viewers to apply twice.
            if (rot != 0f) {
                val m = Matrix().apply { postRotate(rot) }
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }

            val out = File(file.parentFile, "p-" + file.name)
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            ExifInterface(out.absolutePath).apply {
                setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, dt)
                setAttribute(ExifInterface.TAG_DATETIME, dt)
                setAttribute(ExifInterface.TAG_MAKE, Build.MANUFACTURER)
                setAttribute(ExifInterface.TAG_MODEL, Build.MODEL)
                saveAttributes()
            }
            val bytes = out.readBytes()
            // Both files are removed, and the photo survives only as the Base64 string in the
            // returned JSON.
            file.delete(); out.delete()
            // Turns the yyyy:MM:dd HH:mm:ss date into yyyyMMdd-HHmmss for the file name. The
            // trailing index is 1 for the first shot of a session.
            val stamp = dt.replace(":", "").replace(" ", "-")
            JSONObject()
                .put("name", "photo-$stamp-${shots.size + 1}.jpg")
                .put("mime", "image/jpeg")
                .put("taken", dt)
                .put("camera", true)
                .put("dataB64", Base64.encodeToString(bytes, Base64.NO_WRAP))
        } catch (e: Exception) {
            NatLog.now("nat_camera_prepare_fail", TinodeLink.errDesc(e))
            null
        }
    }

    private fun shoot() {
        try {
            val dir = File(act.cacheDir, "cam").apply { mkdirs() }
            // Leftover files in the cache folder are wiped only at the start of a session, so
            // files from the current session are not touched.
            if (shots.isEmpty()) dir.listFiles()?.forEach { it.delete() }
            val f = File(dir, "shot-" + System.currentTimeMillis() + ".jpg")
            shotFile = f
            // The authority must match a FileProvider declared for this path, or getUriForFile
            // throws and the session ends.
            val uri = FileProvider.getUriForFile(act, act.packageName + ".files", f)
            takePicture.launch(uri)
        } catch (e: Exception) {
            NatLog.now("nat_camera_fail", TinodeLink.errDesc(e))
            finishCamera()
        }
    }

    fun capture(optsJson: String, done: (String) -> Unit) {
        // A capture already in progress gets an empty array immediately, and its callback is left
        // untouched.
        if (camDone != null) { done("[]"); return }
        camMultiple = try { JSONObject(optsJson).optBoolean("multiple", false) }
            catch (_: Exception) { false }
        shots.clear()
        camDone = done
        EventLog.log("native_camera_open", mapOf("multiple" to camMultiple))
        if (has(Manifest.permission.CAMERA)) shoot() else camPerm.launch(Manifest.permission.CAMERA)
    }

    fun geo(done: (String) -> Unit) {
        // A lookup already in progress gets null immediately.
        if (geoDone != null) { done("null"); return }
        geoDone = done
        // Either location permission is enough. If the user grants only one in the request dialog,
        // geoPerm still calls locate.
        if (has(Manifest.permission.ACCESS_FINE_LOCATION) ||
            has(Manifest.permission.ACCESS_COARSE_LOCATION)) locate()
        else geoPerm.launch(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION))
    }

    companion object {
        /**
         * The upper limit, in pixels, for the long side of each prepared photo.
         */
        const val MAX_PX = 2560
        const val MAX_SHOTS = 20
    }
}
