/*
 * Sets up the app's single activity, which starts an alarm resync on a background thread and then
 * shows a Compose navigation graph with four routes beginning at "table". The table, picker and
 * settings screens share one TideViewModel, while the alarms screen gets its own AlarmsViewModel.
 */
package com.dormeno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dormeno.app.alarm.AlarmScheduler
import com.dormeno.app.ui.AlarmsScreen
import com.dormeno.app.ui.AlarmsViewModel
import com.dormeno.app.ui.SettingsScreen
import com.dormeno.app.ui.StationPickerScreen
import com.dormeno.app.ui.TideTableScreen
import com.dormeno.app.ui.TideViewModel
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-sync the scheduled alarms off the main thread.
        thread {
            // Uses applicationContext so the background work does not hold a reference to this
            // activity.
            AlarmScheduler(applicationContext).resync()
        }
        enableEdgeToEdge()
        setContent {
            DormeNoApp()
        }
    }
}

@Composable
fun DormeNoApp() {
    Surface(modifier = Modifier) { AppNavHost() }
}

@Composable
private fun AppNavHost() {
    val nav = rememberNavController()
    // Created outside any destination, so it is scoped to the activity and the same instance
    // reaches every screen that takes it.
    val vm: TideViewModel = viewModel()
    NavHost(navController = nav, startDestination = "table") {
        composable("table") {
            TideTableScreen(
                vm,
                onOpenSettings = { nav.navigate("settings") },
                onOpenPicker = { nav.navigate("picker") },
                onOpenAlarms = { nav.navigate("alarms") },
            )
        }
        composable("picker") {
            // Both callbacks only pop the picker, returning to whichever screen opened it.
            StationPickerScreen(vm, onBack = { nav.popBackStack() }, onDone = { nav.popBackStack() })
        }
        composable("settings") {
            SettingsScreen(vm, onBack = { nav.popBackStack() })
        }
        composable("alarms") {
            // Created inside the destination, so it is scoped to this back stack entry and cleared
            // once the alarms screen is popped.
            val alarmsVm: AlarmsViewModel = viewModel()
            AlarmsScreen(alarmsVm, onBack = { nav.popBackStack() })
        }
    }
}
