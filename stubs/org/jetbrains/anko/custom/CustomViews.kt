// Stands in for Anko (org.jetbrains.anko.custom, not served by Maven Central): ankoView, which builds any view type inside the DSL.
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.addChild
import org.jetbrains.anko.managerContext

/** Creates a view with [factory] (themed with [theme] when it is not 0), runs [init] on it and adds it here. */
inline fun <T : View> ViewManager.ankoView(factory: (ctx: Context) -> T, theme: Int, init: T.() -> Unit): T {
    val ctx = if (theme != 0) ContextThemeWrapper(managerContext, theme) else managerContext
    return addChild(factory(ctx).apply(init))
}
