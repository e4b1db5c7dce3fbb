/*
 * Drives MainActivity through its two JavaScript interfaces: WebBridge under "EfirNative" and
 * FieldBridge under "EfirField". Robolectric shadows stand in place of the WebView, content
 * resolver, location, widgets and downloads. Each test calls open() to build the activity and
 * load() to simulate a main-frame page load, because several bridge calls are judged by the page's
 * origin. Results meant for the page are read as the last evaluated JavaScript. Asynchronous work
 * is awaited by until(), which idles the main looper and polls for up to ten seconds. Tests that
 * need the server start the local Stand, seed it with post() and inspect it with devices().
 */
package ru.cytelio.efir.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.appwidget.AppWidgetManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stand.Stand
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The main screen as the page drives it through its two bridges. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set only by open(), so any use of act, bridge or field before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ctl: ActivityController<MainActivity>
    private val act get() = ctl.get()
    /**
     * Both bridges are looked up on every access. After a second open() they therefore refer to
     * the new activity's WebView.
     */
    private val bridge get() = shadowOf(act.web).getJavascriptInterface("EfirNative") as WebBridge
    private val field get() = shadowOf(act.web).getJavascriptInterface("EfirField") as FieldBridge

    /** FileProvider keeps each authority's roots in a static cache; every test app has its own cache dir. */
    @Before
    fun freshFileRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun open(intent: Intent? = null) {
        // A null intent gives a plain launch. setup() runs the whole create, start and resume
        // sequence before returning.
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** The page at [url] has loaded in the main frame. */
    private fun load(url: String) {
        val c = shadowOf(act.web).webViewClient
        // Starts and finishes are sent in the order a real main-frame load produces them. The
        // activity's client sees url in both calls.
        c.onPageStarted(act.web, url, null)
        c.onPageFinished(act.web, url)
    }

    /**
     * orEmpty lets a test compare against "" when nothing has been evaluated yet.
     */
    private fun js(): String = shadowOf(act.web).lastEvaluatedJavascript.orEmpty()

    /**
     * One ACTION_DOWN at (1, 1) with zero times. It counts as the user input that getContacts
     * needs.
     */
    private fun touch() = act.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))

    private fun until(what: String, ok: () -> Boolean) {
        // The deadline is fixed once, on entry. A condition met on the third poll returns after
        // roughly 100 ms of sleeping.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs first, so a condition satisfied by already-posted work returns without
            // any sleep.
            ShadowLooper.idleMainLooper()
            if (ok()) return
            // Fails with the given label only after the deadline has passed. Until then the loop
            // sleeps 50 ms so background threads can progress.
            assertTrue("not reached: $what", System.currentTimeMillis() < end)
            Thread.sleep(50)
        }
    }

    private fun post(path: String, body: JSONObject): JSONObject =
        (URL(Stand.BASE + path).openConnection() as HttpURLConnection).run {
            // The JSON is written raw, with no content type set. Reading inputStream throws on an
            // error status, which fails the test.
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
            JSONObject(inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
        }

    /** Push devices the server holds for a space: token → login. */
    private fun devices(space: String): JSONObject {
        val a = JSONObject(URL("${Stand.BASE}/stand/state").readText()).getJSONArray("spaces")
        // first() throws if the server lists no such space. The returned object maps each device
        // token to the login it is registered for.
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("space") == space }.getJSONObject("devices")
    }

    /**
     * NO_WRAP keeps the encoded text on one line, so it compares exactly with the bridge's
     * dataB64.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)

    @Test
    fun loginAndSpacesMoveThePushRegistration() {
        Stand.ensureRunning()
        open(); load(Space.HOME)
        var token: String? = null
        PushToken.get(app) { token = it }
        // The device token arrives through a callback at some later point, so the test polls for
        // it.
        until("device token") { token != null }
        val t = token!!

        bridge.setAuth("ann", "tok-ann-main")
        // Setting auth on the home page is enough to store the login in the activity's
        // preferences.
        assertEquals("ann", act.prefs().getString("login", null))
        // Registered, and noted as such (the sync's thread notes it after the reply).
        until("main registered") { devices("main").optString(t) == "ann" && Spaces.isRegistered(Space.MAIN, Spaces.regKey(t, "ann", true)) }

        // A space's own page logs in: the app moves there and the device follows it.
        load("https://team.site.example/messenger/")
        // A space's own page has just loaded, so this setAuth is expected to switch Space.origin
        // to that page's origin.
        bridge.setAuth("ann", "tok-ann-team")
        assertEquals("https://team.site.example", Space.origin())
        // The move has to show on the server twice: the device appears under team and is gone from
        // main.
        until("moved to team") { devices("team").optString(t) == "ann" && !devices("main").has(t) }

        // A foreign page and garbage change nothing.
        load("https://evil.test/")
        bridge.setAuth("eve", "x")
        bridge.setSpaces("""[{"origin":"https://team.site.example","login":"eve"}]""")
        load(Space.HOME)
        bridge.setSpaces("{")
        // The team token survives, so neither the foreign page's setAuth nor the unparsable list
        // replaced it. pageIsHub stays false because no list was accepted.
        assertEquals("tok-ann-team", act.prefs().getString("authToken", null))
        assertFalse(act.pageIsHub)

        // The hub's pool registers every space in it; a space dropped from it is unregistered.
        val main = JSONObject().put("origin", Space.MAIN).put("login", "ann").put("authToken", "tok-ann-main")
        val team = JSONObject().put("origin", "https://team.site.example").put("login", "ann").put("authToken", "tok-ann-team")
        bridge.setSpaces(JSONArray().put(main).put(team).toString())
        // Only a valid pool sent from the home page makes it the hub and registers the device in
        // both spaces.
        until("both registered") { act.pageIsHub && devices("main").optString(t) == "ann" && devices("team").optString(t) == "ann" }
        bridge.setSpaces(JSONArray().put(main).toString())
        until("team dropped") { !devices("team").has(t) }
        // After the drop, the locally known spaces shrink to main as well.
        assertEquals(listOf("main"), Spaces.all().map { it.space })
        // Back in the pool the same day, it is registered again.
        bridge.setSpaces(JSONArray().put(main).put(team).toString())
        until("team back") { devices("team").optString(t) == "ann" }
    }

    @Test
    fun notificationTapsReachThePage() {
        // A chat of another space: outside the hub the app moves to that space, then the page opens it.
        open(Intent().putExtra("open_topic", "grpX").putExtra("open_space", "team"))
        // The open request from the launch intent is handled in posted work, so the looper is
        // idled first. The app then moves to the team origin and loads its messenger page.
        ShadowLooper.idleMainLooper()
        assertEquals("https://team.site.example", Space.origin())
        assertEquals("https://team.site.example/messenger/", shadowOf(act.web).lastLoadedUrl)
        load("https://team.site.example/messenger/")
        // The open call is checked only once the page has finished loading. The
        // "window.__efirOpenTopic &&" guard turns it into a no-op on pages that do not define the
        // function.
        assertEquals("window.__efirOpenTopic && window.__efirOpenTopic(\"grpX\",\"team\")", js())
        // The page rings itself for calls of its own space only.
        assertTrue(MainActivity.pageShowsCall("team"))
        // With the current space being team, a call for team is shown by the page, and a call with
        // no space is not.
        assertFalse(MainActivity.pageShowsCall(null))
        // A web call accepted outside the page shows over the lock screen.
        ctl.newIntent(Intent().putExtra("call_topic", "usrBob").putExtra("call_id", "5").putExtra("accepted", true))
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(act).showWhenLocked)
        assertEquals("window.__efirAcceptCall && window.__efirAcceptCall(\"usrBob\",\"5\",\"\")", js())
        // The page reports the call as started; the false argument is the same flag that later
        // selects the speaker route. Only callEnded clears the lock-screen display.
        bridge.callStarted(false)
        ctl.newIntent(Intent().putExtra("hangup_call", true))
        ShadowLooper.idleMainLooper()
        assertEquals("window.__efirHangup && window.__efirHangup()", js())
        bridge.callEnded()
        assertFalse(shadowOf(act).showWhenLocked)
    }

    @Test
    fun settingsAndWindowControls() {
        open(); load(Space.HOME)
        bridge.setSecure(true)
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // The choice outlives the screen.
        open()
        // The reopened activity is a fresh instance, so the secure flag must have been stored
        // outside the activity.
        assertTrue(act.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        bridge.openAppSettings()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).nextStartedActivity.action)
        bridge.openFullScreenSettings()
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(act).nextStartedActivity.action)

        bridge.setSwipeZone(true)
        // Enabling the swipe zone adds exactly one gesture-exclusion rectangle, and disabling it
        // removes all of them.
        assertEquals(1, act.web.systemGestureExclusionRects.size)
        bridge.setSwipeZone(false)
        assertTrue(act.web.systemGestureExclusionRects.isEmpty())

        bridge.requestInsets()
        // The insets arrive as a JSON object whose first key is top.
        assertTrue(js().startsWith("window.__efirInsets && window.__efirInsets({\"top\":"))

        // The speaker of a web call, and the audio handed back when it ends.
        val am = app.getSystemService(AudioManager::class.java)
        bridge.callStarted(true)
        bridge.setSpeaker(true)
        // A started call plus setSpeaker(true) routes audio to the speaker and puts AudioManager
        // in communication mode. setSpeaker(false) moves it to the earpiece.
        assertEquals(CallAudio.Kind.SPEAKER, CallAudio.currentKind())
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
        bridge.setSpeaker(false)
        assertEquals(CallAudio.Kind.EARPIECE, CallAudio.currentKind())
        bridge.callEnded()
        // Ending the call must hand the mode back as MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, am.mode)

        // Back: the page keeps it when it says so; otherwise the app goes to the background.
        act.onBackPressedDispatcher.onBackPressed()
        // Back runs a script whose callback decides what happens. The string "true" is the page's
        // JSON-encoded answer, and it means the page handled back itself.
        shadowOf(act.web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        ShadowLooper.idleMainLooper()
        assertFalse(shadowOf(act).isTaskMovedToBack)
        act.onBackPressedDispatcher.onBackPressed()
        shadowOf(act.web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        ShadowLooper.idleMainLooper()
        // A "false" answer moves the task to the background instead.
        assertTrue(shadowOf(act).isTaskMovedToBack)
    }

    @Test
    fun shareSaveAndOpenFiles() {
        Stand.ensureRunning()
        val doc = Uri.parse("content://ru.cytelio.efir.test/doc.txt")
        shadowOf(app.contentResolver).registerInputStream(doc, ByteArrayInputStream("hello".toByteArray()))
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, doc))
        // The shared stream is read asynchronously, so the test waits for pendingShare before
        // loading the page.
        until("share read") { act.pendingShare != null }
        load(Space.HOME)
        // The page is only told that a share waits. It then pulls the data through
        // getPendingShare, with file bytes as base64.
        assertEquals("window.__efirShare && window.__efirShare()", js())
        val share = JSONObject(bridge.getPendingShare())
        assertEquals("look", share.getString("text"))
        val f = share.getJSONArray("files").getJSONObject(0)
        assertEquals("doc.txt", f.getString("name"))
        assertEquals(b64("hello"), f.getString("dataB64"))
        // Taken once.
        assertEquals("", bridge.getPendingShare())

        val saved = ByteArrayOutputStream()
        // Receives what the first inserted Downloads row writes. saveFile turns the slash in
        // "a/b.txt" into "_", both in the toast and in DISPLAY_NAME.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/1"), saved)
        bridge.saveFile(b64("hi"), "a/b.txt", "")
        until("saved") { ShadowToast.getTextOfLatestToast() == "Сохранено в «Загрузки»: a_b.txt" }
        assertEquals("hi", saved.toString())
        assertEquals("a_b.txt", shadowOf(act.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Broken base64: nothing is written, though the next row could take it.
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/2"), saved)
        // An unchanged insert count after the failure proves no row was created for bytes that
        // could not be decoded.
        val rows = shadowOf(act.contentResolver).insertStatements.size
        bridge.saveFile("%%%", "x.txt", "")
        until("refused") { ShadowToast.getTextOfLatestToast() == "Не удалось сохранить файл" }
        assertEquals(rows, shadowOf(act.contentResolver).insertStatements.size)

        // A server attachment opens in a chooser; a URL off the server is ignored.
        val url = post("/stand/file", JSONObject().put("name", "report.pdf").put("mime", "application/pdf").put("dataB64", b64("%PDF")))
            .getString("url")
        // The file is fetched from the server into cacheDir/open under its own name. An
        // ACTION_VIEW intent with the given type is then wrapped in a chooser.
        bridge.openUrl(url, "report.pdf", "")
        var chooser: Intent? = null
        until("opened") { shadowOf(act).nextStartedActivity?.also { chooser = it } != null }
        // getParcelableExtra without a class argument is deprecated, hence the suppression.
        @Suppress("DEPRECATION")
        val view = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("%PDF", File(app.cacheDir, "open/report.pdf").readText())
        // The path looks like an attachment path but the host is not the server. The call should
        // start nothing.
        bridge.openUrl("https://evil.test/v0/file/t/1/x.pdf", "x.pdf", "")
        ShadowLooper.idleMainLooper()
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun cameraLocationAndQr() {
        open(); load(Space.HOME)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Unreadable options mean one shot.
        field.capture("not json")
        // Options that cannot be parsed still lead to a single camera capture.
        ShadowLooper.idleMainLooper()
        val shot = shadowOf(act).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val out = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output URI's last segment names a file under cache/cam. The test writes a 64 by 48
        // JPEG there, as a camera app would.
        File(app.cacheDir, "cam/" + out.lastPathSegment).outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // The result intent is null because the photo is read from that file, not from the result
        // data.
        shadowOf(act).receiveResult(shot.intent, Activity.RESULT_OK, null)
        until("shot sent") { js().startsWith("window.__efirCamera") }
        // Quotes are escaped because the JSON reaches the page as a JS string literal. The file
        // name starts with "photo-".
        assertTrue(js(), js().contains("\\\"camera\\\":true") && js().contains("photo-"))
        field.capture("{}")
        ShadowLooper.idleMainLooper()
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // A cancelled capture still answers the page, with an empty list.
        until("cancel sent") { js() == "window.__efirCamera && window.__efirCamera(\"[]\")" }

        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        field.geo()
        // With both providers off, the page receives "null" rather than waiting forever.
        until("no fix") { js() == "window.__efirGeo && window.__efirGeo(\"null\")" }
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; accuracy = 8f; time = System.currentTimeMillis()
        })
        field.geo()
        // With GPS on and a last known fix dated now, the reported fix carries the latitude 55.75.
        until("fix") { js().startsWith("window.__efirGeo") && js().contains("55.75") }

        // QR: the bridge thread waits for the scanner's answer.
        var qr: String? = null
        // takeQr blocks its caller until the scanner answers, so it runs on its own thread while
        // the main thread delivers the result. join waits at most 5 s.
        val t = thread { qr = bridge.takeQr() }
        until("scanner") { shadowOf(act).peekNextStartedActivityForResult() != null }
        val scan = shadowOf(act).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
        shadowOf(act).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "efir:join/abc"))
        t.join(5000)
        assertEquals("efir:join/abc", qr)
    }

    /** The phone book, as the contacts provider gives it. */
    class Book : ContentProvider() {
        /**
         * Every query returns the same three rows, whatever its arguments are. Two of the rows
         * share a name.
         */
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply {
                addRow(arrayOf("Анна", "+7 900 000-00-01")); addRow(arrayOf("Анна", "+7 900 000-00-02"))
                addRow(arrayOf("Борис", "+7 901 000-00-03"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun contactsGoOnlyToTheTrustedPageRightAfterInput() {
        // Registered under the contacts authority, so the app's phone-number query reaches Book.
        Robolectric.setupContentProvider(Book::class.java, "com.android.contacts")
        open(); load(Space.HOME)
        // Without a recent touch the page gets an empty list, even from the home page.
        assertEquals("[]", bridge.getContacts())
        touch()
        // Not allowed yet: the app asks, the page gets nothing this time.
        assertEquals("[]", bridge.getContacts())
        ShadowLooper.idleMainLooper()
        // The touch made the app request exactly READ_CONTACTS.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Once permission is granted, the same touch still counts. Rows sharing a name are merged:
        // three rows become two entries, the first with two phones.
        val book = JSONArray(bridge.getContacts())
        assertEquals(2, book.length())
        assertEquals("Анна", book.getJSONObject(0).getString("name"))
        assertEquals(2, book.getJSONObject(0).getJSONArray("phones").length())
        load("https://evil.test/")
        touch()
        // A touch on a foreign page still yields nothing.
        assertEquals("[]", bridge.getContacts())
    }

    @Test
    fun homeBlockShowsOnTheWidgetUntilLogout() {
        open(); load(Space.HOME)
        val wm = shadowOf(AppWidgetManager.getInstance(app))
        // Creates a widget bound to HomeWidget, so setHome has an instance to update.
        val id = wm.createWidget(HomeWidget::class.java, R.layout.widget_efir)
        fun text(v: Int) = wm.getViewFor(id).findViewById<TextView>(v)
        // Total unread 7 and two chats. The second chat has unread 0 and no topic.
        bridge.setHome("""{"unread":7,"chats":[{"name":"Анна","unread":2,"topic":"usrAnn","space":"team"},{"name":"Проект","unread":0}]}""")
        until("widget filled") { text(R.id.w_name1).text.toString() == "Анна" }
        assertEquals("7", text(R.id.w_unread).text.toString())
        assertEquals("2", text(R.id.w_cnt1).text.toString())
        // A zero count hides that row's badge, and with only two chats the third row is hidden.
        assertEquals(View.GONE, text(R.id.w_cnt2).visibility)
        assertEquals(View.GONE, wm.getViewFor(id).findViewById<View>(R.id.w_row3).visibility)
        // A row opens its chat.
        wm.getViewFor(id).findViewById<View>(R.id.w_row1).performClick()
        // Tapping a row launches the app with that chat's topic and space, the same extras a
        // notification tap uses.
        val tap = shadowOf(app).nextStartedActivity
        assertEquals("usrAnn", tap.getStringExtra("open_topic"))
        assertEquals("team", tap.getStringExtra("open_space"))

        bridge.unregister()
        // Unregistering clears the widget: the rows and the unread total both become GONE.
        until("widget emptied") { wm.getViewFor(id).findViewById<View>(R.id.w_row1).visibility == View.GONE }
        assertEquals(View.GONE, text(R.id.w_unread).visibility)
    }

    @Test
    fun updateCheckOffersTheServersNewerBuild() {
        Stand.ensureRunning()
        open(); load(Space.HOME)
        // Stores a fake APK on the Stand server and returns its download URL.
        val apk = post("/stand/file", JSONObject().put("name", "efir-2.28.apk").put("dataB64", b64("PK"))).getString("url")
        // Announces a version one above the running build, which makes checkUpdate offer it in a
        // dialog.
        post("/stand/app", JSONObject().put("versionCode", BuildConfig.VERSION_CODE + 1).put("versionName", "2.28").put("url", apk))
        bridge.checkUpdate()
        until("offer") { ShadowAlertDialog.getLatestAlertDialog() != null }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(offer).message.contains("2.28"))
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val dm = shadowOf(act.getSystemService(DownloadManager::class.java))
        // Accepting the offer enqueues exactly one DownloadManager request.
        assertEquals(1, dm.requestCount)

        // The same version code as the build counts as up to date and only shows a toast.
        post("/stand/app", JSONObject().put("versionCode", BuildConfig.VERSION_CODE).put("url", apk))
        bridge.checkUpdate()
        until("up to date") { ShadowToast.getTextOfLatestToast() == "У вас последняя версия Эфира" }
    }
}
