/*
 * Hosts the app's Compose navigation graph inside a single activity. On first composition it reads
 * the stored token and then the employee role. A null or blank token starts at login, a non-blank
 * role starts at the entries list, and anything else starts at the not-supported screen. A spinner
 * shows until that choice is made. Screens get navigation callbacks instead of the controller, and
 * login, logout and the not-supported exit pop back-stack entries so Back does not return to the
 * screen being left.
 */
package com.jallatec.cnvdpcmobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.ui.capture.CaptureScreen
import com.jallatec.cnvdpcmobile.ui.entries.EntriesListScreen
import com.jallatec.cnvdpcmobile.ui.login.LoginScreen
import com.jallatec.cnvdpcmobile.ui.notsupported.NotSupportedScreen
import com.jallatec.cnvdpcmobile.ui.synclog.SyncLogScreen
import com.jallatec.cnvdpcmobile.ui.theme.CnvdPcTheme
import kotlinx.coroutines.flow.first
import org.koin.android.ext.android.inject

private const val ROUTE_LOGIN            = "login"
private const val ROUTE_ENTRIES          = "entries"
private const val ROUTE_CAPTURE          = "capture"
/**
 * The entries list builds this route by interpolating the uuid into "capture/$uuid", so both must
 * keep the same shape.
 */
private const val ROUTE_CAPTURE_EDIT     = "capture/{uuid}"
private const val ROUTE_SYNC_LOG         = "sync_log"
private const val ROUTE_NOT_SUPPORTED    = "not_supported"

class MainActivity : ComponentActivity() {
    /**
     * Koin resolves this lazily, on its first access in onCreate.
     */
    private val prefs: AppPreferences by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CnvdPcTheme { PcFieldNavHost(prefs) } }
    }
}

@Composable
private fun PcFieldNavHost(prefs: AppPreferences) {
    val navController = rememberNavController()
    // Null means the route is not decided yet; the graph is built only once this is set, so it
    // starts at the final route.
    var startDestination by remember { mutableStateOf<String?>(null) }

    // Pick the start route from the stored token and role.
    LaunchedEffect(Unit) {
        val token = prefs.token.first()
        if (token.isNullOrBlank()) {
            startDestination = ROUTE_LOGIN
            return@LaunchedEffect
        }
        val role = prefs.employeeRole.first()
        // For example, a token "abc" with a blank role leads to the not-supported screen.
        startDestination = if (!role.isNullOrBlank()) ROUTE_ENTRIES else ROUTE_NOT_SUPPORTED
    }

    // The local copy lets the compiler smart-cast the delegated state to non-null.
    val dest = startDestination
    if (dest == null) {
        CircularProgressIndicator()
        return
    }

    NavHost(navController, dest) {
        composable(ROUTE_LOGIN) {
            LoginScreen(
                onLoginSuccess = {
                    navController.navigate(ROUTE_ENTRIES) {
                        // Popping login inclusively means Back from the entries list leaves the
                        // app instead of reopening login.
                        popUpTo(ROUTE_LOGIN) { inclusive = true }
                    }
                },
                onNonPcRole = {
                    navController.navigate(ROUTE_NOT_SUPPORTED) {
                        popUpTo(ROUTE_LOGIN) { inclusive = true }
                    }
                }
            )
        }
        composable(ROUTE_ENTRIES) {
            EntriesListScreen(
                onNewCapture = { navController.navigate(ROUTE_CAPTURE) },
                onEditEntry  = { uuid -> navController.navigate("capture/$uuid") },
                onOpenSyncLog = { navController.navigate(ROUTE_SYNC_LOG) },
                onLogout     = {
                    navController.navigate(ROUTE_LOGIN) { popUpTo(0) { inclusive = true } }
                }
            )
        }
        composable(ROUTE_CAPTURE) {
            CaptureScreen(
                onBack  = { navController.popBackStack() },
                onSaved = { navController.popBackStack() }
            )
        }
        composable(
            ROUTE_CAPTURE_EDIT,
            arguments = listOf(navArgument("uuid") { type = NavType.StringType })
        ) { backStackEntry ->
            CaptureScreen(
                onBack  = { navController.popBackStack() },
                onSaved = { navController.popBackStack() },
                uuid    = backStackEntry.arguments?.getString("uuid")
            )
        }
        composable(ROUTE_SYNC_LOG) {
            SyncLogScreen(
                onBack = { navController.popBackStack() }
            )
        }
        composable(ROUTE_NOT_SUPPORTED) {
            NotSupportedScreen(
                onBack = {
                    navController.navigate(ROUTE_LOGIN) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }
    }
}
