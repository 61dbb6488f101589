package com.mitetia.carlauncher.data

/**
 * One call-log row for display. Name may be null, but number never is.
 */
data class CallLogEntry(
    val id: Long,
    val name: String?,
    val number: String,
    val type: Int,          // CallLog.Calls.TYPE_INCOMING / OUTGOING / MISSED
    val date: Long,
    val duration: Long,     // durata chiamata
)
