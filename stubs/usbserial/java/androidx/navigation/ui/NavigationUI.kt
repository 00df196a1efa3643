// Stand-in for navigation-ui-ktx (not served): the three Kotlin calls MainActivity makes, handed on to navigation-ui.
package androidx.navigation.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Takes only ids; the library also accepts an optional drawer and fallback.
 */
fun AppBarConfiguration(topLevelDestinationIds: Set<Int>) = AppBarConfiguration.Builder(topLevelDestinationIds).build()

fun AppCompatActivity.setupActionBarWithNavController(navController: NavController, configuration: AppBarConfiguration) =
    NavigationUI.setupActionBarWithNavController(this, navController, configuration)

fun BottomNavigationView.setupWithNavController(navController: NavController) =
    NavigationUI.setupWithNavController(this, navController)
