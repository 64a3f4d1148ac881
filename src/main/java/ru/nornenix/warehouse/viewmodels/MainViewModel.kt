/*
 * Turns a link into a WebAppUriResponse, which the UI observes through webAppUri as a Resource of
 * status, data and error. getWebAppUri posts ERROR at once for a null link. Otherwise it posts
 * LOADING, fetches JSON through RequestUtils.loadUri on the IO dispatcher, and switches to the
 * main thread to post SUCCESS or ERROR.
 */
package ru.nornenix.warehouse.viewmodels

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.nornenix.warehouse.DLog
import ru.nornenix.warehouse.models.Resource
import ru.nornenix.warehouse.models.Status
import ru.nornenix.warehouse.models.WebAppUriResponse
import ru.nornenix.warehouse.network.RequestUtils

class MainViewModel : ViewModel() {

    private val _webAppUri = MutableLiveData<Resource<WebAppUriResponse, Throwable>>()
    val webAppUri: LiveData<Resource<WebAppUriResponse, Throwable>>
        get() = _webAppUri

    fun getWebAppUri(context: Context?, link: String?) {
        if (link == null) {
            // A null link fails synchronously, with no LOADING state and no coroutine launched.
            _webAppUri.value =
                Resource(
                    Status.ERROR,
                    null,
                    RuntimeException("Ошибка при получении ссылки")
                )
            return
        }
        viewModelScope.launch {
            try {
                // Posted on viewModelScope's main dispatcher before the request, so observers can
                // show progress.
                _webAppUri.value = Resource(Status.LOADING, null, null)
                withContext(Dispatchers.IO) {
                    val json = RequestUtils.loadUri(context, link)
                    DLog.d(CoroutineScope::class.java.simpleName, "json $json")
                    // LiveData.value must be set on the main thread, hence the switch back from
                    // IO.
                    withContext(Dispatchers.Main) {
                        if (json != null) {
                            val webAppUriResponse =
                                WebAppUriResponse(
                                    json
                                )
                            _webAppUri.value =
                                Resource(
                                    Status.SUCCESS,
                                    webAppUriResponse,
                                    null
                                )
                        } else {
                            // A null result, for example when no Context was passed, is reported
                            // with the same message as a null link.
                            val exception = (RuntimeException("Ошибка при получении ссылки"))
                            _webAppUri.value = Resource(
                                Status.ERROR,
                                null,
                                exception
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Exceptions thrown by the request or by building WebAppUriResponse land here and
                // are posted as ERROR.
                _webAppUri.value = Resource(
                    Status.ERROR,
                    null,
                    e
                )
            }
        }
    }
}
