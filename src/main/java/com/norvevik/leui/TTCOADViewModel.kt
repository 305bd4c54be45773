/*
 * Holds the firmware update screen's observable state for data binding: the chosen file path and
 * its name, progress and its percent text, the elapsed time text, the reset command and the
 * connection, reset-service and programming flags. Path and time change through updateFilePath and
 * updateTime, which post their values and so may be called from any thread.
 */
package com.norvevik.leui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.ixreno.utils.TimeUtil
import java.io.File

class TTCOADViewModel : ViewModel() {
    private val _filepath: MutableLiveData<String?> = MutableLiveData<String?>(null)
    val filepath: LiveData<String?> = _filepath

    /**
     * Keeps the text after the last '/': "/a/b/fw.bin" gives "fw.bin", and a path with no '/'
     * gives itself, since lastIndexOf returns -1.
     */
    val filename = Transformations.map(_filepath) { path: String? ->
        if (path == null) {
            null
        } else {
            val index = path.lastIndexOf('/')
            path.substring(index + 1)
        }
    }

    val progress: MutableLiveData<Int?> = MutableLiveData(0)
    val resetCmd = MutableLiveData("CC333CC30001")
    val isContainsResetService = MutableLiveData<Boolean?>(false)

    val isProgramming = MutableLiveData<Boolean?>(false)

    private val _milliseconds = MutableLiveData<Long?>(0L)
    /**
     * The value is never null here, because it starts at 0 and updateTime only posts non-null
     * values.
     */
    val time: LiveData<String?> = Transformations.map(_milliseconds) { milliseconds: Long? ->
            TimeUtil.msToDuration(milliseconds!!)
        }

    val progressPercent: LiveData<String?> = Transformations.map(progress) { progress: Int? -> "${progress}%" }

    val isConnected = MutableLiveData<Boolean>(false)

    val isFileExists: Boolean
        get() = if (filepath.value == null) {
            false
        } else {
            File(filepath.value!!).exists()
        }

    fun updateFilePath(path: String?) {
        _filepath.postValue(path)
    }

    fun updateTime(milliseconds: Long) {
        _milliseconds.postValue(milliseconds)
    }
}
