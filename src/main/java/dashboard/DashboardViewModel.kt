/*
 * Holds one fixed string in LiveData typed read-only, so this type offers no way to set it.
 */
package dashboard

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DashboardViewModel : ViewModel() {
    val text: LiveData<String> = MutableLiveData("Flash options")
}
