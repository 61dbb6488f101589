/*
 * Holds a contact's id, display name and list of phone numbers.
 */
package com.mitetia.carlauncher.data

data class Contact(
    val id: Long,
    val name: String,
    val numbers: List<String>
)
