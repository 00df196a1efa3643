// Stand-in for navigation-ui (not served): the top-level set, action bar title and bottom navigation hookup.
package androidx.navigation.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import com.google.android.material.bottomnavigation.BottomNavigationView

/** Destinations in [topLevelDestinations] show no up button. */
class AppBarConfiguration(val topLevelDestinations: Set<Int>)

/** Titles the action bar with each destination's label; the up button shows below the top level. */
fun AppCompatActivity.setupActionBarWithNavController(
    navController: NavController,
    configuration: AppBarConfiguration
) {
    navController.addOnDestinationChangedListener { _, destination, _ ->
        val bar = supportActionBar ?: return@addOnDestinationChangedListener
        destination.label?.let { bar.title = it }
        bar.setDisplayHomeAsUpEnabled(destination.id !in configuration.topLevelDestinations)
    }
}

/** An item navigates to the destination of its id; each destination change checks its item. */
fun BottomNavigationView.setupWithNavController(navController: NavController) {
    setOnItemSelectedListener { item ->
        val options = NavOptions.Builder()
            .setLaunchSingleTop(true)
            .setPopUpTo(navController.graph.startDestination, false)
            .build()
        try {
            navController.navigate(item.itemId, null, options)
            navController.currentDestination?.let { inHierarchy(it, item.itemId) } ?: false
        } catch (e: IllegalArgumentException) {
            false
        }
    }
    navController.addOnDestinationChangedListener { _, destination, _ ->
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            if (inHierarchy(destination, item.itemId)) item.isChecked = true
        }
    }
}

private fun inHierarchy(destination: NavDestination, id: Int): Boolean {
    var d: NavDestination? = destination
    while (d != null) {
        if (d.id == id) return true
        d = d.parent
    }
    return false
}
