/*
 * Holds shared keys for broadcast actions, the preferences file name and a fixed save folder.
 */
package com.ws.statussaver.utils

object Constants {
    const val BROADCAST_REFRESH_SAVE = "refresh_data_save"
    const val BROADCAST_REFRESH_RECENT = "refresh_data_recent"
    const val PREFNAME = "StatusSaver"
    const val savePath="/storage/emulator/0/DCIM/StatusSaver"
}
