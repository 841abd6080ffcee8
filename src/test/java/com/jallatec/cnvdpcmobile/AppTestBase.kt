package com.jallatec.cnvdpcmobile

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jallatec.cnvdpcmobile.data.local.AppDatabase
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.remote.LoginRequest
import com.jallatec.cnvdpcmobile.data.remote.PcApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * The app as its users start it (PcFieldApp, then MainActivity) against the petty-cash stand-in in
 * stubs/, which is started once per test JVM unless pc.api.baseUrl already names a server.
 */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    val app: Application get() = ApplicationProvider.getApplicationContext()

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    @Before
    fun clearStoredState() = runBlocking {
        startStub()
        get<AppPreferences>().clearSession()
        withContext(Dispatchers.IO) { get<AppDatabase>().clearAllTables() }
    }

    @After
    fun closeApp() {
        scenario?.close()
        // Koin may be started once per process and every test starts PcFieldApp again.
        stopKoin()
    }

    fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it }

    /** Signs in to the stand-in and stores the session with the given role, as sign-in would. */
    fun storeSession(role: String = "driver") = runBlocking {
        val res = get<PcApiClient>().login(LoginRequest("driver1", "drive123"))
        val employee = res.employee!!
        get<AppPreferences>().saveSession(res.token!!, employee.id, employee.name, role)
    }

    fun waitForText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun startStub() {
        if (System.getProperty("pc.api.baseUrl") != null) return
        val java = System.getProperty("java.home") + "/bin/java"
        val stub = ProcessBuilder(java, "stubs/PcApiStub.java", "0", "stubs").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { stub.destroy() })
        val port = Regex("127\\.0\\.0\\.1:(\\d+)").find(stub.inputStream.bufferedReader().readLine())!!.groupValues[1]
        System.setProperty("pc.api.baseUrl", "http://127.0.0.1:$port/cnvd/pettycash/api/v1")
    }
}
