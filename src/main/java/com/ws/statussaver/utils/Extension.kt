/*
 * Activity extensions that keep a save path and a count in the private preferences file named by
 * Constants.PREFNAME, build the default DCIM save folder, and check whether a package is
 * installed.
 */
package com.ws.statussaver.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment

fun Activity.setPath(value: String) {
    val sharedPref = getSharedPreferences(
        Constants.PREFNAME, Context.MODE_PRIVATE
    )
    sharedPref.edit().putString("path", value).apply()
}

fun Activity.getPath(): String {
    val sharedPref = getSharedPreferences(
        Constants.PREFNAME, Context.MODE_PRIVATE
    )
    // When no path has been saved, the default is the DCIM StatusSaver folder from
    // getConstantPath.
    return sharedPref.getString("path", getConstantPath()) ?: ""
}


fun Activity.getIntValue(): Int {
    val sharedPref = getSharedPreferences(
        Constants.PREFNAME, Context.MODE_PRIVATE
    )
    // -1 signals that no count has been stored yet.
    return sharedPref.getInt("count", -1)
}

fun Activity.setIntValue(count: Int) {
    val sharedPref = getSharedPreferences(
        Constants.PREFNAME, Context.MODE_PRIVATE
    )
    sharedPref.edit().putInt("count", count).apply()
}

fun Activity.getConstantPath(): String {
    val dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
    return "$dirPath/StatusSaver"
}

fun Activity.appInstalledOrNot(uri: String): Boolean {
    val pm = packageManager
    return try {
        // A lookup that throws NameNotFoundException means the package is absent, giving false.
        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
