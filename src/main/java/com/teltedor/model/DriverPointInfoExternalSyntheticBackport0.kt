/*
 * Declares an empty class with no fields or methods.
 */
package com.teltedor.model

class DriverPointInfoExternalSyntheticBackport0 {
}
