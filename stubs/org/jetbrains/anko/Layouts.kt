// Stands in for Anko (org.jetbrains.anko, not served by Maven Central): the view-building DSL the app calls (AnkoComponent/AnkoContext, layouts, views, lparams, RelativeLayout rules).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

/** Builds a view tree inside an [AnkoContext]. */
interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

/** Holds the one root view a component builds, for the owner it is built for. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    companion object {
        /**
         * With [setContentView] the root view is also put into the owner: added to it when the owner
         * is a ViewGroup, set as the content when it is an Activity.
         */
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> =
                OwnedAnkoContext(ctx, owner, setContentView)
    }
}

private class OwnedAnkoContext<T>(
        override val ctx: Context,
        override val owner: T,
        private val setContentView: Boolean
) : AnkoContext<T> {
    private var root: View? = null

    override val view: View
        get() = root ?: throw IllegalStateException("No view was built in this AnkoContext")

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(root == null) { "An AnkoContext holds a single root view" }
        if (params != null) view.layoutParams = params
        root = view
        if (setContentView) {
            when (owner) {
                is ViewGroup -> owner.addView(view)
                is Activity -> owner.setContentView(view)
            }
        }
    }

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
    }

    override fun removeView(view: View) {
        if (view === root) {
            root = null
            (view.parent as? ViewGroup)?.removeView(view)
        }
    }
}

@PublishedApi
internal val ViewManager.managerContext: Context
    get() = when (this) {
        is ViewGroup -> context
        is AnkoContext<*> -> ctx
        else -> throw IllegalArgumentException("Views can't be added to $this")
    }

/** Adds [view] to this parent (a ViewGroup takes its default layout params) and returns it. */
@PublishedApi
internal fun <T : View> ViewManager.addChild(view: T): T {
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}

/** RelativeLayout whose children get RelativeLayout params through [lparams]. */
open class DslRelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(
            width: Int = wrapContent,
            height: Int = wrapContent,
            init: RelativeLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = RelativeLayout.LayoutParams(width, height)
        params.init()
        this.layoutParams = params
        return this
    }
}

/** LinearLayout whose children get LinearLayout params through [lparams]. */
open class DslLinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(
            width: Int = wrapContent,
            height: Int = wrapContent,
            init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = LinearLayout.LayoutParams(width, height)
        params.init()
        this.layoutParams = params
        return this
    }
}

inline fun ViewManager.relativeLayout(init: DslRelativeLayout.() -> Unit): RelativeLayout =
        addChild(DslRelativeLayout(managerContext).apply(init))

inline fun Context.relativeLayout(init: DslRelativeLayout.() -> Unit): RelativeLayout =
        DslRelativeLayout(this).apply(init)

inline fun ViewManager.verticalLayout(init: DslLinearLayout.() -> Unit): LinearLayout =
        addChild(DslLinearLayout(managerContext).apply { orientation = LinearLayout.VERTICAL }.apply(init))

inline fun Context.verticalLayout(init: DslLinearLayout.() -> Unit): LinearLayout =
        DslLinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.apply(init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView =
        addChild(TextView(managerContext).apply(init))

inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
        addChild(ImageView(managerContext).apply(init))

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar =
        addChild(ProgressBar(managerContext).apply(init))

inline fun ViewManager.view(init: View.() -> Unit): View =
        addChild(View(managerContext).apply(init))

fun RelativeLayout.LayoutParams.alignParentStart() = addRule(RelativeLayout.ALIGN_PARENT_START)

fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)

fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)

fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)

/** Places the view after [view], which must have an id. */
fun RelativeLayout.LayoutParams.endOf(view: View) = addRule(RelativeLayout.END_OF, idOf(view))

/** Places the view before [view], which must have an id. */
fun RelativeLayout.LayoutParams.startOf(view: View) = addRule(RelativeLayout.START_OF, idOf(view))

fun RelativeLayout.LayoutParams.startOf(id: Int) = addRule(RelativeLayout.START_OF, id)

private fun idOf(view: View): Int {
    require(view.id != View.NO_ID) { "$view has no id to anchor to" }
    return view.id
}
