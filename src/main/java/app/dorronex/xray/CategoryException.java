/*
 * Exception that carries a category string. VpnStartTask logs this string in place of the class
 * name when a start fails.
 */
package app.dorronex.xray;

import kotlin.jvm.internal.Intrinsics;

public final class CategoryException extends Exception {

    public final String category;

    public CategoryException(String category) {
        super();
        Intrinsics.checkNotNullParameter(category, "category");
        this.category = category;
    }
}
