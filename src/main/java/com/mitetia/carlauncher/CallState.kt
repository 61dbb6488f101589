package com.mitetia.carlauncher

/** High-level telephony call state exposed to the UI layer. */
enum class CallState { IDLE, RINGING, ACTIVE }
