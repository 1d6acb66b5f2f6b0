package com.garvebex.pine.towerdefense;

// Wrapper class for Android Manifest properties

public final class Manifest
{
	public static final class permission
	{
		/**
		 * Fully qualified permission name; its prefix is the app package name.
		 */
		public static final String C2D_MESSAGE = "com.garvebex.pine.towerdefense.permission.C2D_MESSAGE";
	}
}
