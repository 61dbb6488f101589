/*
 * Gives the app's UI tests a common Robolectric setup. Before each test it grants the launcher's
 * permissions and puts the process-wide repositories back to their start values. Each test then
 * arranges the device, such as contacts, call-log rows, Bluetooth shadows or Telecom calls, before
 * launching MainActivity and driving it through the compose rule. The helpers that change state
 * wait for idle, so the assertion that follows sees the recomposed UI.
 */
package com.mitetia.carlauncher

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.Phone
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.IInCallAdapter
import com.mitetia.carlauncher.bluetooth.MediaNotificationListener
import com.mitetia.carlauncher.ui.NavDest
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.lang.reflect.Proxy

/**
 * The app on a Robolectric device with its permissions granted; each test sets the device's state,
 * then launches MainActivity as the launcher does. The repositories are process-wide objects, so
 * each test starts them as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The rule starts no activity, because each test launches MainActivity itself after arranging
     * the device state the activity reads on start.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun freshProcess() {
        // These are the same six permissions MainActivity requests, granted up front so that no
        // path depends on the permission prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
        )
        // Repository fields survive from one test to the next in the same JVM, so each is reset
        // before the next launch.
        CallRepository.callState.value = CallState.IDLE
        CallRepository.callerNumber.value = null
        CallRepository.callerName.value = null
        CallRepository.activeCall = null
        BtRepository.connectedAddresses.value = emptySet()
        BtRepository.discoveredDevices.value = emptyList()
        BtRepository.isScanning.value = false
        MediaRepository.controller = null
        MediaRepository.nowPlaying.value = null
        MediaRepository.isPlaying.value = false
        MediaNotificationListener.instance = null
        // The view-model factory keeps the first Application it saw; each test has a new one.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    fun open(dest: NavDest) {
        compose.onNodeWithText(dest.label).performClick()
        compose.waitForIdle()
    }

    /** Where the node with [text] starts on the screen, to compare the order of rows. */
    fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    fun broadcast(intent: Intent) {
        // waitForIdle lets the broadcast's receivers and the recomposition they trigger finish
        // before the test asserts.
        app.sendBroadcast(intent)
        compose.waitForIdle()
    }

    /** Every activity the app started since the last call, oldest first. */
    fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Serves the device's contacts and call log, with the rows that a test inserts. */
    fun deviceProviders() {
        // Each authority gets its own DeviceProvider instance and so its own in-memory database,
        // which means contact rows and call-log rows never share a database.
        for (authority in listOf(ContactsContract.AUTHORITY, CallLog.AUTHORITY)) {
            Robolectric.buildContentProvider(DeviceProvider::class.java).create(ProviderInfo().apply { this.authority = authority })
        }
    }

    /** A Telecom call as the system hands it to the in-call service; [requests] gets what the app asks of it. */
    fun telecomCall(number: String, state: Int, requests: MutableList<String>): Call {
        // A dynamic proxy takes the place of the binder interface: every method call records only
        // its name and returns null, so the list shows which requests reached Telecom and in what
        // order.
        val binder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            requests += method.name; null
        } as IInCallAdapter
        // The constructor is invoked by reflection with a null Phone and a fixed id, so every call
        // built here carries the same id.
        val call = ReflectionHelpers.callConstructor(
            Call::class.java, from(Phone::class.java, null), from(String::class.java, "call-1"),
            from(InCallAdapter::class.java, InCallAdapter(binder)), from(String::class.java, app.packageName),
            from(Int::class.javaPrimitiveType, 35),
        )
        // The details carry only a tel: handle with the number, which later checks compare with
        // the repository's caller number.
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).build())
        shadowOf(call).setState(state)
        return call
    }
}

/** The device's contacts phones or call log, in the device's columns and grammar, in an in-memory SQLite database. */
class DeviceProvider : ContentProvider() {
    /**
     * Each provider instance opens its own in-memory database, so rows last only as long as the
     * provider and do not carry into the next test.
     */
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE phones (contact_id INTEGER, display_name TEXT, data1 TEXT)")
        execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)")
    }

    private fun table(uri: Uri) = if (uri.authority == CallLog.AUTHORITY) "calls" else "phones"

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        if (uri.pathSegments[0] == "phone_lookup") {
            db.query("phones", projection, "data1 = ?", arrayOf(uri.lastPathSegment!!), null, null, null)
        } else if (uri.authority == CallLog.AUTHORITY) {
            // As on the device, the call log takes strict SQL grammar and its row limit as a URI parameter.
            SQLiteQueryBuilder().apply {
                // The projection map lists only the six call-log columns, so a projection naming
                // any other plain column is rejected. A URI without the limit parameter passes
                // null, which means no LIMIT.
                tables = "calls"; isStrictGrammar = true
                projectionMap = listOf("_id", "name", "number", "type", "date", "duration").associateWith { it }
            }.query(db, projection, selection, args, null, null, sort, uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY))
        } else {
            // Other URIs run a plain query on their authority's table, with no limit.
            db.query(table(uri), projection, selection, args, null, null, sort)
        }
    override fun insert(uri: Uri, values: ContentValues?): Uri { db.insert(table(uri), null, values); return uri }
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
