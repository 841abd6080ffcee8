/*
 * Sets up the app process at launch: it declares a Koin dependency graph, starts Koin with it,
 * then registers a background sync job with WorkManager. The database singleton is the source of
 * every DAO, and those DAOs, the preferences and the API client are injected into the view models
 * by type through get(). Koin is started in onCreate, so the graph exists before any screen asks
 * for a view model. The sync job runs under the WorkManager configuration that this class
 * provides.
 */
package com.jallatec.cnvdpcmobile

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.jallatec.cnvdpcmobile.data.local.AppDatabase
import com.jallatec.cnvdpcmobile.data.local.AppPreferences
import com.jallatec.cnvdpcmobile.data.local.ChoiceDao
import com.jallatec.cnvdpcmobile.data.local.CompanyDao
import com.jallatec.cnvdpcmobile.data.local.ExpenseDao
import com.jallatec.cnvdpcmobile.data.local.SyncLogDao
import com.jallatec.cnvdpcmobile.data.remote.PcApiClient
import com.jallatec.cnvdpcmobile.sync.PeriodicSyncWorker
import com.jallatec.cnvdpcmobile.ui.capture.CaptureViewModel
import com.jallatec.cnvdpcmobile.ui.entries.EntriesListViewModel
import com.jallatec.cnvdpcmobile.ui.login.LoginViewModel
import com.jallatec.cnvdpcmobile.ui.notsupported.NotSupportedViewModel
import com.jallatec.cnvdpcmobile.ui.synclog.SyncLogViewModel
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class PcFieldApp : Application(), Configuration.Provider {
    // WorkManager initialises itself on demand from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // A single is created once, on its first request, and then shared. A viewModel entry gives
        // one instance per ViewModel owner.
        val appModule = module {
            // Database
            single { AppDatabase.get(this@PcFieldApp) }
            single { get<AppDatabase>().expenseDao() }
            single { get<AppDatabase>().syncLogDao() }
            single { get<AppDatabase>().companyDao() }
            single { get<AppDatabase>().choiceDao() }

            // Auth / Network
            single { AppPreferences(this@PcFieldApp) }
            single { PcApiClient(get()) }

            // ViewModels
            viewModel { LoginViewModel(get(), get(), get()) }
            viewModel { EntriesListViewModel(get(), get(), get()) }
            viewModel { SyncLogViewModel(get()) }
            // The caller passes editUuid as an injection parameter when it requests this view
            // model. get<Context>() resolves to the application that androidContext registers
            // below.
            viewModel { (editUuid: String?) -> CaptureViewModel(
                expenseDao = get(),
                prefs = get(),
                appContext = get<Context>(),
                companyDao = get(),
                api = get(),
                choiceDao = get(),
                editUuid = editUuid
            ) }
            viewModel { NotSupportedViewModel(get(), get()) }
        }

        startKoin {
            androidContext(this@PcFieldApp)
            modules(appModule)
        }

        // Schedule periodic sync worker (15 min, on any connected network)
        val syncConstraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        val periodicSync = PeriodicWorkRequest.Builder(
            PeriodicSyncWorker::class.java,
            15L,
            TimeUnit.MINUTES
        )
            .setConstraints(syncConstraints)
            .build()
        // With KEEP, an existing "periodic_sync" job stays in place and this request is dropped.
        // Relaunching the app therefore does not restart or duplicate the schedule.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "periodic_sync", ExistingPeriodicWorkPolicy.KEEP, periodicSync
        )
    }
}
