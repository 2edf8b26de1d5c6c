/*
 * An invited friend's phone number with a timestamp.
 */
package com.teltedor.model

data class RewardUserListInfo(val phone: String?, val superiorIdUpdateTime: Long?)
