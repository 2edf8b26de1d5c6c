/*
 * One titled section of rule text.
 */
package com.teltedor.model

data class UserRule(val agreementTitle: String?, val agreementText: String?)
