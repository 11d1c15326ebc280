/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.unity3d.player;

public final /* synthetic */ class AllowlistAppBlocker$$ExternalSyntheticBackport0
{
}
