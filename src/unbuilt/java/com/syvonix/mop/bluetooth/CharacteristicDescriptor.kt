/*
 * Holds one descriptor's UUID, optional permission, value and Base64 flag.
 */
package com.syvonix.mop.bluetooth

data class CharacteristicDescriptor(
    val uuid: String,
    val permission: DescriptorPermission?,
    val value: String?,
    val isBase64: Boolean?
)
