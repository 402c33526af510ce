/*
 * Orders releases by descending versionCode: 5 sorts before 3 because the arguments are swapped.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.LauncherRelease

class SystemInboxVersionComparator : java.util.Comparator<LauncherRelease> {
    override fun compare(left: LauncherRelease, right: LauncherRelease): Int =
        compareValues(right.versionCode, left.versionCode)
}
