/*
 * Declares an empty final class with no members.
 */
package com.dalrerio.tv;

public final class MainActivity$$ExternalSyntheticBackport0 {}
