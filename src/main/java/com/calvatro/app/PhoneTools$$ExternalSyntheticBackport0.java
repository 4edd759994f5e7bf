/*
 * Declares an empty public final class with no fields or methods.
 */
package com.calvatro.app;

public final class PhoneTools$$ExternalSyntheticBackport0 {
}
