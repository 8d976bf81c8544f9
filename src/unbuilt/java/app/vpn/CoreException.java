/*
 * Checked exception carrying a non-null failure category, such as runXray-permission built by
 * invokeCore.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class CoreException extends Exception {
	public final String category;

	public CoreException(String category) {
		super();
		Intrinsics.checkNotNullParameter(category, "category");
		this.category = category;
	}
}
