/*
 * Displays a single GIPHY result over a dimmed full-screen background and opens an action bottom
 * sheet at the same moment. The sheet offers send, plus either save or delete depending on whether
 * storage already holds that GIF. onCreateView reads the result from the fragment arguments,
 * builds the view in code and makes a background tap remove the fragment and go back. A tapped
 * sheet position is looked up in stringResources to pick the action in performAction, which also
 * goes back. onDestroy notifies whatever listener was passed to setListener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.interfaces.ItemClickListener2
import com.zalrebex.zangi.core.common.FileUtils
import com.zalrebex.zangi.core.common.Logger
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.util.GiphyResult
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.contacts.ActionBottomSheet
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequest
import com.x2one.flow.R
import java.io.File

class GiphyPreviewFragment : BaseScreenFragment() {

    /**
     * Receives onDestroyed from onDestroy; it may stay null, and then nothing is notified.
     */
    private var listener: OnDestroyListener? = null

    interface OnDestroyListener {
        fun onDestroyed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument must be present and be a GiphyResult, since the non-null cast throws
        // otherwise. It also replaces any value set earlier through setGiphyResult, so the
        // arguments decide what is shown.
        giphyResult = arguments?.get("giphyResult") as GiphyResult
        val contentView = createContentView()
        contentView.isClickable = true
        // A tap on the dimmed area outside the GIF removes this fragment and then triggers the
        // activity's back handling.
        contentView.setOnClickListener { view ->
            getActivity()!!.supportFragmentManager.beginTransaction().remove(this).commit()
            getActivity()!!.onBackPressed()
        }
        return contentView
    }

    fun setListener(listener: OnDestroyListener?) {
        this.listener = listener
    }

    /**
     * Has effect only before onCreateView, which overwrites the field from the arguments.
     */
    fun setGiphyResult(giphyResult: GiphyResult?) {
        this.giphyResult = giphyResult
    }

    private var giphyResult: GiphyResult? = null
    private var imageRequest: ImageRequest? = null
    /**
     * Runs parallel to the sheet's item list: index i holds the string id of item i, which is how
     * performAction turns a tapped position into an action. It is filled in createContentView, so
     * performAction depends on that having run.
     */
    private lateinit var stringResources: ArrayList<Int>
    private var activity: AppCompatActivity? = null
    private var actionDialog: ActionBottomSheet? = null
    /**
     * Read once, when the fragment is constructed. Sending in performAction requires it to be
     * non-null.
     */
    private val conversation: SmsConversation? = Engine.getInstance().messagingService.currentConversation

    private fun createContentView(): View {
        val context = context

        val view = LinearLayout(context)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setBackgroundColor(context!!.resources.getColor(R.color.parcent_80_black_transparent_color))
        view.layoutParams = params
        view.isClickable = true

        val giphyView = SimpleDraweeView(context)
        val giphyWidth = 350
        val gw = dpToPixels(giphyWidth, context)
        val giphyLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, gw)
        giphyLayoutParams.gravity = Gravity.CENTER
        giphyView.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
        giphyView.isClickable = true
        if (giphyResult != null) {
            val resultId = giphyResult!!.id
            // Without an id nothing is loaded, and the view stays empty at its fixed height.
            if (resultId != null) {
                // Prefer the locally saved file, otherwise load from the remote urls
                if (FileUtils.getGiphyFile(resultId)?.absolutePath != null && File(FileUtils.getGiphyFile(resultId)?.absolutePath).exists()) {
                    giphyView.controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(ImageRequest.fromFile(File(FileUtils.getGiphyFile(resultId)?.absolutePath)))
                            .setAutoPlayAnimations(true).build()
                    imageRequest = ImageRequest.fromUri(resultId)
                } else {
                    // The thumbnail shows as a low-resolution placeholder until the full GIF
                    // arrives, and both animate automatically.
                    giphyView.controller = Fresco.newDraweeControllerBuilder()
                            .setLowResImageRequest(ImageRequest.fromUri(giphyResult?.urlThumb))
                            .setImageRequest(ImageRequest.fromUri(giphyResult?.urlGif))
                            .setAutoPlayAnimations(true).build()
                    imageRequest = ImageRequest.fromUri(giphyResult?.urlGif)
                }
            }
        }
        giphyView.layoutParams = giphyLayoutParams

        view.addView(giphyView)
        activity = getActivity() as AppCompatActivity?

        val dataSet = ArrayList<BottomSheetAdapter.Item>()
        val resultId = giphyResult?.id
        stringResources = ArrayList()

        // A non-null result means the GIF is already saved, which decides whether the second item
        // offers delete or save.
        val isExists = BaseScreenFragment.getStorageService().getSavedGiphy(resultId)
        // Item 0 is always send. For a saved GIF the list becomes [send_gif, delete_gif], so
        // tapping position 1 deletes it; for an unsaved GIF position 1 saves it.
        stringResources.add(0, R.string.send_gif)
        dataSet.add(0, BottomSheetAdapter.Item(R.drawable.ic_action_send, R.string.send_gif))
        if (isExists != null) {
            stringResources.add(1, R.string.delete_gif)
            dataSet.add(1, BottomSheetAdapter.Item(R.drawable.ic_action_delete, R.string.delete_gif))
        } else {
            stringResources.add(1, R.string.save_gif)
            dataSet.add(1, BottomSheetAdapter.Item(R.drawable.ic_action_save, R.string.save_gif))
        }
        val adapter = BottomSheetAdapter(getContext(), dataSet)
        // Dismisses this fragment's previous sheet and any ActionBottomSheet found under the same
        // empty tag, so a recreated view does not stack a second sheet.
        actionDialog?.dismissAllowingStateLoss()
        (activity?.supportFragmentManager?.findFragmentByTag("") as? ActionBottomSheet)?.dismissAllowingStateLoss()
        actionDialog = ActionBottomSheet()
        val bundle = Bundle()
        bundle.putBoolean("DimAmountMinValue", true)
        actionDialog?.arguments = bundle
        // The sheet reports the tapped position, and that position is passed straight to
        // performAction.
        actionDialog?.setItemClickListener(ItemClickListener2{performAction(it) })
        actionDialog?.setAdapter(adapter)
        actionDialog?.show(activity?.supportFragmentManager, "")

        return view
    }

    /**
     * id is a list position, not a resource id. Whether storage holds the GIF decides the fourth
     * sendGif argument: true when it is not saved, false when it is. The pending message goes out
     * with the GIF and is then cleared so it is not sent twice. Every branch ends by going back.
     */
    private fun performAction(id: Int) {
        when (stringResources[id]) {
            R.string.send_gif -> {
                val savedGiphy = BaseScreenFragment.getStorageService().getSavedGiphy(giphyResult?.id)
                if (savedGiphy == null) {
                    Logger.i("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id == null")
                    Engine.getInstance().messagingService.sendGif(giphyResult, conversation!!.conversationJid, conversation!!.hasGroupInfo(), true, ConversationManager.getPendingMessage())
                    ConversationManager.setPendingMessage(null)
                } else {
                    Logger.i("GIPHY ", "bottom menu clic ->     send_gif     ->   giphyResult?.id != null")
                    Engine.getInstance().messagingService.sendGif(giphyResult, conversation!!.conversationJid, conversation!!.hasGroupInfo(), false, ConversationManager.getPendingMessage())
                    ConversationManager.setPendingMessage(null)
                }
            }
            R.string.save_gif -> {
                Logger.i("GIPHY ", "bottom menu click ->     save_gif ")
                Engine.getInstance().messagingService.saveGif(giphyResult)
            }
            R.string.delete_gif -> {
                Logger.i("GIPHY ", "bottom menu clic ->     delete_gif ")
                Engine.getInstance().messagingService.deleteGif(giphyResult)
            }
        }
        getActivity()!!.onBackPressed()

    }

    private fun dpToPixels(dp: Int, context: Context): Int {
        val r = context.resources
        // Scales by the display's logical density. For example, a density of 2.0 turns 350 dp into
        // 700 px.
        return Math.round(dp * r.displayMetrics.density)
    }

    /**
     * Notifies the listener only after the base class finishes its own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        listener?.onDestroyed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
