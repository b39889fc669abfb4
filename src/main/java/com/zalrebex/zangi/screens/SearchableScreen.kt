/*
 * A fragment base class that builds its own root layout in code: a white, clickable RelativeLayout
 * holding an app bar whose toolbar becomes the activity's support action bar. When isSwipeEnabled
 * is set, a touch listener on the root lets the user drag the screen to the right; a release far
 * enough along slides it out and calls closeScreen, and otherwise it slides back. When
 * isSearchEnabled is set, onCreateOptionsMenu adds a search action view and forwards every query
 * change to the overridable onSearchTextChanged. onCreateView must run before barPosition is set
 * or setSearchVisible has any effect, because both rely on views it creates.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.zangi.ViewUtils
import com.zalrebex.zangi.screens.phone.CallState
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.x2one.flow.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.sdk25.coroutines.onTouch

open class SearchableScreen : BaseScreenFragment() {

    /**
     * Read lazily from the platform's dimen resource the first time barPosition is set to
     * STATUS_BAR_BOTTOM; it falls back to 0 when the identifier is not found.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        resources.getIdentifier("status_bar_height","dimen","android").
                let { id ->
                    if (id > 0) {
                        resources.getDimensionPixelSize(id)
                    } else
                        0
                }
    }

    enum class BarPosition {
        NONE,
        STATUS_BAR_BOTTOM
    }

    private enum class MenuItemId {
        SEARCH_MENU_ID
    }

    lateinit var mainView:RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar

    private var searchMenuItem: MenuItem? = null
    private var searchText: SearchView.SearchAutoComplete? = null
    private var closeButton: ImageView? = null


    var barPosition: BarPosition = BarPosition.NONE
        set(value) {
            // The setter replaces appBar's layout params, so it throws if it is used before
            // onCreateView has initialised the lateinit appBar.
            val barLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT)
            when (value) {
                BarPosition.STATUS_BAR_BOTTOM -> {
                    barLP.setMargins(0,STATUS_BAR_HEIGHT,0,0)
                }
                else -> barLP.setMargins(0,0,0,0)
            }

            appBar.layoutParams = barLP

            field = value
        }

    /**
     * Drag state shared by the touch listener; the start coordinates are reset to 0 after every
     * release.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    private var isDragging = false

    /**
     * isSearchEnabled is only read in onCreateOptionsMenu, so it must be set before the menu is
     * created; isSwipeEnabled is checked on each touch event.
     */
    var isSwipeEnabled = false
    var isSearchEnabled = false

    /**
     * Pixel thresholds, converted from dp when the fragment is constructed.
     */
    val horizontalSlop = ViewUtils.dpToPx(20)
    val verticalSlop = ViewUtils.dpToPx(30)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainView = RelativeLayout(context)
        mainView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
        mainView.backgroundColor = ContextCompat.getColor(context!!,R.color.color_white)
        mainView.isClickable = true

        // mainView must already be assigned here, because addAppBar attaches the bar to it.
        addAppBar()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && activity != null) {
            activity?.window?.statusBarColor =  ContextCompat.getColor(context!!,R.color.status_bar_color)
        }

        // Swiping right drags the screen aside; far enough closes it, otherwise it slides back
        mainView.onTouch {_,event ->
            if (CallState.isActive || !isSwipeEnabled) {
                // The whole gesture is ignored during an active call or while swiping is disabled.
                return@onTouch
            }

            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    dragStartX = event.rawX
                    dragStartY = event.rawY
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                    // A tap that never passed the slop only clears the start point.
                    if (!isDragging) {
                        dragStartX = 0f
                        dragStartY = 0f
                        return@onTouch
                    }
                    isDragging = false
                    // Close threshold example: with width 1080 and a drag start of 200, the
                    // threshold is (1080 - 200) / 4 = 220, so a view at x 150 animates back by
                    // -150 to 0, while one at x 300 slides out.
                    if (mainView.x < (mainView.width - dragStartX) / 4) {
                        mainView.animate()?.translationXBy(-mainView.x)
                                ?.setDuration(200)?.start()
                    } else {
                        // The slide-out runs for 200 ms and closeScreen fires when it ends; the
                        // cancel callback is empty, so a cancelled animation leaves the screen
                        // open.
                        mainView.animate()?.setListener(object : Animator.AnimatorListener, android.view.animation.Animation.AnimationListener {
                            override fun onAnimationStart(animation: android.view.animation.Animation?) {
                            }

                            override fun onAnimationStart(p0: Animator) {
                            }

                            override fun onAnimationRepeat(animation: android.view.animation.Animation?) {
                            }

                            override fun onAnimationRepeat(p0: Animator) {
                            }

                            override fun onAnimationEnd(animation: android.view.animation.Animation?) {
                                closeScreen()
                            }

                            override fun onAnimationEnd(p0: Animator) {
                                closeScreen()
                            }

                            override fun onAnimationCancel(p0: Animator) {
                            }
                        })?.translationXBy(mainView.width.toFloat())
                                ?.setDuration(200)?.start()
                    }
                    dragStartX = 0f
                    dragStartY = 0f
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                    // Before a drag starts, the start point is the touch-down position; once
                    // dragging, it is the point where the slop was passed.
                    val dx = event.rawX - dragStartX
                    val dy = event.rawY - dragStartY

                    if (isDragging) {
                        // The drag is aborted when vertical movement beats horizontal movement or
                        // goes past verticalSlop in either direction. Setting dragStartX to the
                        // view width makes later dx values negative for on-screen touches, so the
                        // same gesture cannot restart a drag.
                        when  {
                            dy > dx
                                    || dy > verticalSlop
                                    || dy < -verticalSlop -> {
                                isDragging = false
                                dragStartX = mainView.width.toFloat()
                                mainView.animate()?.translationXBy(-mainView.x)
                                       ?.setDuration(200)?.start()
                                return@onTouch
                            }
                        }
                        // The view follows the finger's offset from the drag start, so it begins
                        // near x 0 rather than jumping by the slop distance.
                        mainView.x = event.rawX - dragStartX
                    } else {
                        // A drag starts only after a rightward move of more than horizontalSlop;
                        // the start point is then reset to the current position.
                        if (dx > horizontalSlop) {
                            dragStartX = event.rawX
                            dragStartY = event.rawY
                            isDragging = true
                        }
                    }
                    // Clamps the view so it never moves left of its resting position.
                    if (mainView.x < 0) {
                        mainView.x = 0f
                    }
                }
            }
        }


        return mainView
    }

    /**
     * Clearing the text and toggling enabled happen only once the menu item exists; before
     * onCreateOptionsMenu the fields are null and the visibility changes do nothing.
     */
    fun setSearchVisible(visible: Boolean) {
        if (searchMenuItem != null) {
            searchText?.isEnabled = visible
            searchText?.setText(null)
        }

        if (visible) {
            searchText?.visibility = View.VISIBLE
            closeButton?.visibility = View.VISIBLE
        } else {
            searchText?.visibility = View.GONE
            closeButton?.visibility = View.GONE
        }
    }

    open fun onSearchTextChanged(s:String) {

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (isSearchEnabled) {
            // The item id comes from ConversationFragment.MenuId, and findItem below must look up
            // that same id.
            menu?.add(0, ConversationFragment.MenuId.SEARCH_MENU_ID.ordinal,
                    0, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            searchMenuItem = menu?.findItem(ConversationFragment.MenuId.SEARCH_MENU_ID.ordinal)
            // The SearchView is created in code, assigned as the action view and then read back
            // through a cast.
            searchMenuItem?.actionView = SearchView(context)
            val searchView = searchMenuItem?.actionView as SearchView?
            searchView?.setOnQueryTextFocusChangeListener({v,hasFocus ->
                if (!hasFocus)
                    // When the query field loses focus, the show-as-action flags are applied
                    // again.
                    searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            })

            // search_src_text, search_edit_frame and search_close_btn are ids of child views
            // inside the support SearchView layout.
            searchText = searchView?.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)


            val searchEditFrame = searchView?.findViewById<LinearLayout>(R.id.search_edit_frame)
            searchEditFrame?.run {
                val params= (layoutParams as LinearLayout.LayoutParams)
                // Horizontal margins are zeroed while the vertical ones are kept, and the edit
                // frame's params object is then given to the text field itself.
                params.setMargins(0, params.topMargin, 0, params.bottomMargin)
                searchText?.layoutParams = params
            }

            // The safe call skips evaluating its arguments when searchText is null, so the !!
            // inside is only reached for a non-null field.
            searchText?.setPadding(0,searchText!!.paddingTop,0,searchText!!.paddingBottom)
            searchText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            searchText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.color_white_trans_9))
            searchText?.setHint(R.string.search)

            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Every text change is passed to the subclass hook; returning false leaves the
                // SearchView's default handling in place.
                override fun onQueryTextChange(s: String): Boolean {
                    onSearchTextChanged(s)
                    return false
                }

            })

            // Searchable info is attached only when both the search service and the view are
            // available.
            if (searchManager != null && searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }

            closeButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
            closeButton?.setColorFilter(ContextCompat.getColor(context!!, R.color.color_white))
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The bar uses a theme-wrapped context, and its toolbar is built and added before the bar is
     * attached to mainView.
     */
    fun addAppBar() {
        appBar = AppBarLayout(ContextThemeWrapper(context, R.style.AppTheme_AppBarOverlay))
        appBar.id = R.id.appbar_id
        appBar.backgroundColor = resources.getColor(R.color.app_main_color)

        val barLP = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        appBar.layoutParams = barLP

        setupToolbar()
        mainView.addView(appBar)
    }

    /**
     * The activity is cast to AppCompatActivity, which throws for any other activity type. The
     * toolbar is then made the support action bar with the home and up affordances shown, and it
     * is built from appBar's themed context.
     */
    fun setupToolbar() {
        toolBar = Toolbar(appBar.context)
        toolBar.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
        toolBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar.setContentInsetsRelative(0,0)

        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)

        (activity as AppCompatActivity).setSupportActionBar(toolBar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // This is what makes the fragment receive onCreateOptionsMenu, where the search item is
        // added.
        setHasOptionsMenu(true)

        appBar.addView(toolBar)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
